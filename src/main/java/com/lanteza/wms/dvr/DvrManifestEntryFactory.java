/*
 * Rebuilds a DvrManifestEntry from the bytes an entry's serialize wrote. It reads a version byte
 * and a type int, then picks a layout by type: 8, 9 and 18 give a chunk entry with artifact and
 * encryptions, 0 an on-metadata entry, 999 a codec entry and 998 a time map entry. Each
 * variable-length part is an int length followed by that many bytes, and a length of 0 or below
 * means the part is absent. Unknown types, and any exception while reading, give null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] byteArray)
	{
		return deserialize(ByteBuffer.wrap(byteArray));
	}

	public static DvrManifestEntry deserialize(ByteBuffer bb)
	{
		DvrManifestEntry manifestEntry = null;

		try
		{
			byte version;
			int type;
			int index;
			long start;
			// These stay 0 for version 1 data, which has no packet or UTC time fields.
			long packetTime = 0;
			long utcTime = 0;

			//artifact info
			DvrChunkArtifact artifact = null;
			String container = null;
			String artifactName = null;
			int artifactSize = 0;

			//encryptions
			DvrEncryptionInfoHolder encryptions = null;
			byte[] bEncryptionInfo = null;

			byte[] metaBytes = null;

			//stop time
			long stop;

			//codec info
			MediaCodecInfoVideo videoCodec = null;
			MediaCodecInfoAudio audioCodec = null;
			int codecSize = 0;
			byte[] bCodec = null;

			//chunk index
			int chunkIndex = 0;

			//time map variables
			TimeMapRecord record = null;
			int recordSize = 0;

			int nameLength = 0;

			//version
			version = bb.get();

			//entry type
			type = bb.getInt();
			//get the type that we are deserializing
			switch(type)
			{
				// Three types share one layout; the type read is handed to the entry, so it is
				// written back unchanged.
				case 8:
				case 9:
				case 18:
				//-----------------------------------------------------------------
				// chunk deserialize
				index = bb.getInt();
				start = bb.getLong();
				stop = bb.getLong();

				// Version 1 data lacks these two longs, so reading them unconditionally would
				// shift every later field.
				if (version > 1)
				{
					packetTime = bb.getLong();
					utcTime = bb.getLong();
				}
				nameLength = bb.getInt();

				if (nameLength > 0)
				{
					byte[] b = new byte[nameLength];
					bb.get(b, 0, b.length);
					// new String(byte[]) decodes with the platform default charset.
					container = new String(b);
				}

				nameLength = bb.getInt();
				if (nameLength > 0)
				{
					byte[] b = new byte[nameLength];
					bb.get(b, 0, b.length);
					artifactName = new String(b);
				}

				// The size is read even when no artifact is built, keeping the buffer position
				// aligned for the encryption block.
				artifactSize = bb.getInt();

				// An artifact needs both names; if either length was 0 the entry gets a null
				// artifact.
				if (container != null && artifactName != null)
					artifact = new DvrChunkArtifact(container, artifactName, artifactSize);

				//drm information
				int encryptionSize = bb.getInt();

				if (encryptionSize > 0)
				{
					bEncryptionInfo = new byte[encryptionSize];
					bb.get(bEncryptionInfo, 0, bEncryptionInfo.length);

					encryptions = new DvrEncryptionInfoHolder();
					// The holder parses its own slice and logs rather than throws on failure, so a
					// bad block can give a holder with fewer items instead of a null entry.
					encryptions.deserialize(bEncryptionInfo);
				}

				manifestEntry = new DvrManifestChunkEntry(type, index, start, stop, packetTime, utcTime, artifact, encryptions);

				break;

			// Only this case returns directly; when the metadata length is 0 or below,
			// manifestEntry stays null and the method returns null.
			case 0:
				index = bb.getInt();
				start = bb.getLong();

				if(version > 1)
				{
					packetTime = bb.getLong();
					utcTime = bb.getLong();
				}

				//container name
				nameLength = bb.getInt();
				if (nameLength > 0)
				{
					byte[] b = new byte[nameLength];
					bb.get(b, 0, b.length);
					container = new String(b);
				}

				//artifact name
				nameLength = bb.getInt();
				if (nameLength > 0)
				{
					byte[] b = new byte[nameLength];
					bb.get(b, 0, b.length);
					artifactName = new String(b);
				}

				artifactSize = bb.getInt();
				if (container != null && artifactName != null)
					artifact = new DvrChunkArtifact(container, artifactName, artifactSize);

				//metadata
				int mdSize = bb.getInt();
				if (mdSize > 0)
				{
					metaBytes = new byte[mdSize];
					bb.get(metaBytes, 0, metaBytes.length);
					return new DvrManifestOnMetadataEntry(index, start, packetTime, utcTime, artifact, metaBytes);
				}

				break;

			// Unlike chunks, the codec layout has no stop time, and video is read before audio.
			case 999:
				index = bb.getInt();
				start = bb.getLong();

				if (version > 1)
				{
					packetTime = bb.getLong();
					utcTime = bb.getLong();
				}

				//video codec
				codecSize = bb.getInt();
				if (codecSize > 0)
				{
					bCodec = new byte[codecSize];
					bb.get(bCodec, 0, bCodec.length);
					videoCodec = new MediaCodecInfoVideo();
					// Each codec parses only its own slice, from offset 0 to the slice length.
					videoCodec.deserialize(bCodec, 0, bCodec.length);
				}

				//audio codec
				codecSize = bb.getInt();
				if (codecSize > 0)
				{
					bCodec = new byte[codecSize];
					bb.get(bCodec, 0, bCodec.length);
					audioCodec = new MediaCodecInfoAudio();
					audioCodec.deserialize(bCodec, 0, bCodec.length);
				}

				manifestEntry = new DvrManifestCodecEntry(index, start, packetTime, utcTime, audioCodec, videoCodec);
				break;

			case 998:
				index = bb.getInt();
				start = bb.getLong();

				if(version > 1)
				{
					// In version 2 data the chunk index comes before the packet and UTC times;
					// version 1 data leaves it at 0.
					chunkIndex = bb.getInt();

					packetTime = bb.getLong();
					utcTime = bb.getLong();
				}

				recordSize = bb.getInt();
				if (recordSize > 0)
				{
					byte[] b = new byte[recordSize];
					bb.get(b, 0, b.length);

					record = new TimeMapRecord();
					record.deserialize(b,0,recordSize);
				}

				// record stays null when the record length is 0 or below.
				manifestEntry = new DvrManifestTimeMapEntry(index, chunkIndex, start, packetTime, utcTime, record);
				break;

			// An unknown type leaves manifestEntry null, with the buffer positioned just after the
			// type.
			default:
				//Do not proceed
				break;
			}
		}
		catch (Exception ex)
		{
			// A read past the end of the buffer, such as a length larger than the bytes left,
			// throws BufferUnderflowException and lands here, giving null.
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(150/43, ""), ex);
			manifestEntry = null;
		}
		return manifestEntry;
	}
}
