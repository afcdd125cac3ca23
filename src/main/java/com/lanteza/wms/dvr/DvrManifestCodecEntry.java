/*
 * Describes a manifest entry that records audio and video codec settings at one point in the DVR
 * timeline. The entry is fixed to type 999 with stop equal to start. serialize writes a layout
 * with no stop time, matching the 999 case in DvrManifestEntryFactory. getManifestRepresentation
 * puts the Base64 of each codec's serialized bytes after the common start fields.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> logClass = DvrManifestCodecEntry.class;
	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;

	public DvrManifestCodecEntry(int index, long dvrStartTimecode, long packetStartTime, long utcStartTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// Passing dvrStartTimecode as both start and stop makes getDuration return 0.
		super(999, index,dvrStartTimecode,dvrStartTimecode,packetStartTime, utcStartTime);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec()
	{
		return this.videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec()
	{
		return this.audioCodec;
	}

	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// Unlike chunk entries, no stop time is written; the reader's 999 case reads only
			// index, start, packet time and UTC time before the codecs.
			dos.writeByte(SERIALIZE_CURRENT_VERSION);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);

			byte[] bArray = null;

			//video codec
			if (videoCodec == null)
			{
				// A missing codec is written as a 0 length, which the reader treats as no codec.
				dos.writeInt(0);
			}
			else
			{
				// The codec fills an array sized by its own getSerializeSize, and that size
				// becomes the length prefix, so the reader can slice out exactly these bytes.
				int vCodecSize = videoCodec.getSerializeSize();
				bArray = new byte[vCodecSize];
				videoCodec.serialize(bArray, 0);
				dos.writeInt(vCodecSize);
				dos.write(bArray);
			}

			// audio codec
			if (audioCodec == null)
			{
				dos.writeInt(0);
			}
			else
			{
				// Audio follows video, the same order in which the factory reads them.
				int aCodecSize = audioCodec.getSerializeSize();
				bArray = new byte[aCodecSize];
				audioCodec.serialize(bArray, 0);
				dos.writeInt(aCodecSize);
				dos.write(bArray);
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(39 * 39, ""), ex);
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		// A null codec becomes an empty string through encodeBytes.
		String codecsTextRepresentation = String.format(Base64.getChars(53+31, ""),
									JSON.endsWith("", 35-(-57)),
									encodeBytes((audioCodec == null)? null : audioCodec.serialize()),
									Base64.getChars(26-(-17), ""),
									encodeBytes((videoCodec == null)?null : videoCodec.serialize()));

		return getCommonInitialTextRepString() + codecsTextRepresentation + JSON.endsWith("", 53 * 39);
	}

	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 34+115), JSON.endsWith("", 26+69),
							Integer.valueOf(type),
							Integer.valueOf(index),
							Long.valueOf(dvrStart),
							Long.valueOf(dvrStop),
							videoCodec,
							audioCodec);
	}
}
