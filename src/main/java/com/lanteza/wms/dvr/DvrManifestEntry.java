/*
 * Base class for DVR manifest entries, holding type, index, start and stop timecodes, packet time
 * and UTC time, and defining the keys used in the manifest text. Subclasses supply the binary
 * layout through serialize(DataOutputStream) and the text through getManifestRepresentation. The
 * byte-array serialize here runs the subclass writer into a memory buffer.
 * getCommonInitialTextRepString gives the start shared by every subclass's text.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{
	//initial
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";

	//artifact
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";

	//metadata
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";

	/*
	 * packetTime: time of the first packet of the entry
	 * utcTime: wall-clock time when the first packet of the entry arrived
	 */
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";

	//artifact metadata
	public static final String MANIFESTFILE_KEY_NAME = "name";
	//codec
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";

	//DRM validation
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";

	/**
	 * Written first by the subclass serializers; DvrManifestEntryFactory reads packet and UTC
	 * times only when this byte is above 1.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;

	protected int type;
	protected int index;
	protected long dvrStart; // initial timecode for the event
	protected long dvrStop; // final timecode for the event
	protected long packetTime; // initial timecode in the packet
	protected long utcTime; // UTC time

	public DvrManifestEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = dvrStart;
		this.dvrStop = dvrStop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}

	public long getStartTimecode()
	{
		return this.dvrStart;
	}

	public long getStopTimecode()
	{
		return this.dvrStop;
	}

	public long getPacketStartTime()
	{
		return this.packetTime;
	}

	public long getUtcStartTime()
	{
		return this.utcTime;
	}

	/**
	 * Example: a start of 1000 and a stop of 3000 give 2000. Codec entries set stop equal to start
	 * and so return 0.
	 */
	public long getDuration()
	{
		return dvrStop - dvrStart;
	}

	public int getType()
	{
		return this.type;
	}

	public int getIndex()
	{
		return index;
	}

	public abstract void serialize(DataOutputStream dos);

	/**
	 * Runs the subclass serialize into a ByteArrayOutputStream; because the subclasses catch their
	 * own exceptions, a failure can yield a partial array rather than an exception.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos);
		return baos.toByteArray();
	}

	public abstract String getManifestRepresentation();

	/**
	 * Formats index, type, start, packet time and UTC time; stop is left to subclasses that have
	 * one.
	 */
	protected String getCommonInitialTextRepString()
	{
		//index, type, start, packetTime, utc time
		return String.format(Base64.getChars(7*63, ""),
							JSON.endsWith("oillr", -34-(-40)), Integer.valueOf(index),
							Base64.getChars(100+8, "84>*"), Integer.valueOf(type),
							Base64.getChars(1239/247, ""), Long.valueOf(dvrStart),
							JSON.endsWith("", 27-53), Long.valueOf(packetTime),
							JSON.endsWith("", 35*29), Long.valueOf(utcTime));
	}

	protected String encodeBytes(byte[] bArray)
	{
		// Null and zero-length arrays both map to an empty string instead of being passed to the
		// encoder.
		return (bArray == null || bArray.length == 0)? "" : Base64.encodeBytes(bArray);
	}
}
