/*
 * Describes one chunk in a DVR manifest: the timing fields inherited from DvrManifestEntry, an
 * optional DvrChunkArtifact and an optional DvrEncryptionInfoHolder. serialize writes the binary
 * layout that DvrManifestEntryFactory reads back for chunk types. getManifestRepresentation builds
 * the text form from the common start fields, the stop time, the artifact fields and the Base64 of
 * the serialized encryptions.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> logClass = DvrManifestChunkEntry.class;
	protected DvrChunkArtifact artifact;
	/**
	 * Null means the entry carries no encryption data; serialize then writes a 0 length.
	 */
	protected DvrEncryptionInfoHolder encryptions = null;

	public DvrManifestChunkEntry(int type, int index, long dvrStartTimecode, long dvrStopTimecode, long packetStartTime, long utcStartTime, DvrChunkArtifact artifact)
	{
		// Passes null for the encryption holder.
		this(type, index, dvrStartTimecode, dvrStopTimecode, packetStartTime, utcStartTime, artifact, null);
	}

	public DvrManifestChunkEntry(int type, int index, long dvrStartTimecode, long dvrStopTimecode, long packetStartTime, long utcStartTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder drmInfo)
	{
		super(type,index,dvrStartTimecode,dvrStopTimecode,packetStartTime, utcStartTime);
		this.artifact = artifact;
		this.encryptions = drmInfo;
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public void setEncryptions(DvrEncryptionInfoHolder drmInfoHolder)
	{
		this.encryptions = drmInfoHolder;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return this.encryptions;
	}

	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// The order here must match the chunk case of DvrManifestEntryFactory.deserialize:
			// version, type, index, start, stop, packet time, UTC time, two length-prefixed names,
			// size, then the encryption block.
			dos.writeByte(SERIALIZE_CURRENT_VERSION);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			dos.writeLong(dvrStop);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);

			if (artifact != null)
			{
				// writeBytes writes one byte per char, so the length written is the char count of
				// the name.
				dos.writeInt(artifact.container.length());
				dos.writeBytes(artifact.container);

				dos.writeInt(artifact.artifact.length());
				dos.writeBytes(artifact.artifact);

				dos.writeInt(artifact.size);
			}
			else
			{
				// Three zero ints stand for an empty container name, an empty artifact name and a
				// size of 0; the reader then builds no artifact.
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
			}

			byte bArray[] = null;
			//encryptions
			if (encryptions != null)
			{
				// The holder's bytes are nested behind a length so the reader can slice them out
				// before parsing them.
				bArray = encryptions.serialize();
				dos.writeInt(bArray.length);
				dos.write(bArray);
			}
			else
			{
				dos.writeInt(0);
			}

		}
		catch (Exception ex)
		{
			// The exception is logged and not rethrown, so the stream may hold a partial entry.
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(19*59, ""), ex);
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		//stop
		String stopTextRepresentation = String.format(JSON.endsWith("", 63 * 51), JSON.endsWith("", 908 / 209), Long.valueOf(dvrStop));

		//artifacts
		String artifactsTextRepresentation = getArtifactsTextRepresentation();

		//encryptions
		String encryptionsTextRepresentation = getEncryptionsTextRepresentation();

		return getCommonInitialTextRepString() + stopTextRepresentation + artifactsTextRepresentation + encryptionsTextRepresentation + JSON.endsWith("", 119 - 102);
	}

	protected String getEncryptionsTextRepresentation()
	{
		String encryptionsTextRepresentation = "";
		// A null or empty holder adds nothing to the text.
		if (encryptions != null && !encryptions.isEmpty())
		{
			encryptionsTextRepresentation = String.format(Base64.getChars(112+93, ""), Base64.getChars(57-22, ""), Base64.encodeBytes(encryptions.serialize()));
		}
		return encryptionsTextRepresentation;
	}

	protected String getArtifactsTextRepresentation()
	{
		String artifactsTextRepresentation = "";
		// Without an artifact the text has no artifact part.
		if (artifact != null)
		{
			artifactsTextRepresentation = String.format(Base64.getChars(25*51, ""), Base64.getChars(70+32, ""), Integer.valueOf(artifact.size), Base64.getChars(653/155, ""), artifact.artifact);
		}
		return artifactsTextRepresentation;
	}

	@Override
	public String toString()
	{
		// Besides the raw fields, the duration is passed as stop minus start, along with the UTC
		// time in formatted form.
		return String.format(JSON.endsWith("", 122+55),
							Base64.getChars(966/153, ""),
							Integer.valueOf(type),
							Integer.valueOf(index),
							Long.valueOf(dvrStart),
							Long.valueOf(dvrStop),
							Long.valueOf(dvrStop - dvrStart),
							Long.valueOf(packetTime),
							Long.valueOf(utcTime),
							DebugUtils.formatUtcTime(utcTime));
	}
}
