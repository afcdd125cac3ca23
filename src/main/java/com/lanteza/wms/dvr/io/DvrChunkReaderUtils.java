/*
 * Loads a stored DVR chunk's bytes through a pluggable chunk reader and turns them into a DvrChunk
 * whose header and codec fields are filled from atoms in the data. The bytes come either from a
 * stream store, whose properties name the reader class, or from a reader the caller already has.
 * Both paths use readChunkFile for the raw read and then apply the same atom parsing. Errors are
 * logged, not thrown, so callers tell outcomes apart by a null result versus a chunk that may
 * carry only its bytes.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> loggerClass = DvrChunkReaderUtils.class;

	/**
	 * Returns null when the reader cannot be created, and also when the read fails in a way that
	 * is logged here.
	 */
	private static byte[] loadChunkBytes(IDvrStreamStore dvrStreamStore, IApplicationInstance appInst, String chunkKey)
	{
		byte[] chunkBytes = null;
		try
		{
			String appName = appInst.getContextStr();
			String chunkFileReaderDefaultClassName = JSON.endsWith("",-65- -50);
			// The reader class comes from the store's properties and falls back to the fixed
			// default when the property is absent.
			String chunkFileReaderClassName = dvrStreamStore.getProperties().getPropertyStr(JSON.endsWith("",28+123), chunkFileReaderDefaultClassName);
			// The chunk key is passed as the path prefix, and the stream is null, so the factory
			// skips I/O tracker setup.
			IDvrChunkReader chunkFileReader = DvrChunkReaderFactory.createInstance(appInst, null, chunkFileReaderClassName, dvrStreamStore.getFileSystem(), chunkKey);
			if (chunkFileReader == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(629/131,""), Base64.getChars(81-58,""), appName, chunkFileReaderClassName));
				return null;
			}

			chunkBytes = DvrChunkReaderUtils.readChunkFile(chunkFileReader);

		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(6-62,""), Base64.getChars(25*19,""), chunkKey), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(31*25,""), JSON.endsWith("",45*29), chunkKey), e);
		}
		return chunkBytes;
	}

	/**
	 * Reads the whole chunk in one call, sized by the reader's reported length. That length is
	 * cast to int, so the chunk must fit in a Java array. A short read, for example 900 bytes from
	 * a reported length of 1000, logs a warning and returns null instead of partial data.
	 */
	public static byte[] readChunkFile(IDvrChunkReader chunkFileReader) throws IOException
	{
		byte[] chunkData = null;

		if (chunkFileReader == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(32+76,""), JSON.endsWith("",894/153)));
			return null;
		}

		String chunkName = chunkFileReader.getMediaName();
		try
		{
			chunkFileReader.open();
			chunkData = new byte[(int)chunkFileReader.length()];
			int numRead = chunkFileReader.read(chunkData, 0, chunkData.length);
			if (numRead != chunkData.length)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(-23-8,""), Base64.getChars(683/183,""), chunkName, numRead, chunkData.length));
				chunkData = null;
			}
			else
			{
				try
				{
					// Close failures are ignored once the full content is in memory.
					chunkFileReader.close();
				}
				catch (Exception e)
				{
				}

				chunkFileReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("",686/154), Base64.getChars(43*57,""), chunkName), e);
		}

		return chunkData;
	}

	/**
	 * Returns null only when no bytes could be loaded. Otherwise the chunk always holds its bytes,
	 * plus any header and codec fields parsed before an error; such an error is logged and ends
	 * the parsing.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore dvrStreamStore, IApplicationInstance appInst, String chunkKey)
	{
		DvrChunk inputChunk = new DvrChunk();

		try
		{
			byte [] chunkBytes = loadChunkBytes(dvrStreamStore, appInst, chunkKey);
			if (chunkBytes == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(63*3,""), JSON.endsWith("",23*7), chunkKey));
				return null;
			}
			else
			{
				inputChunk.setBytes(chunkBytes);

				AtomBytesToTree b2t = new AtomBytesToTree();
				IAtom atom = b2t.bytesToAtoms(chunkBytes);

				// Without this top-level atom the chunk is returned holding only its bytes.
				IAtom s3rAtom = atom.getAtom(JSON.endsWith("",729/130));
				if (s3rAtom == null)
					return inputChunk;

				// chunk header atom
				IAtom atomDvrInfo = s3rAtom.getAtom(Base64.getChars(347/73,""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (atomDvrInfo != null)
				{
					UUIDDvrHeaderData dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(atomDvrInfo);
					setChunkFieldsByHeaderData(inputChunk, dvrHeaderData);
				}

				// chunk codec atom (type 9 is video, 8 is audio)
				IAtom atomCodecInfo = s3rAtom.getAtom(Base64.getChars(17- -24,""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (atomCodecInfo != null)
				{
					UUIDCodecInfoData uuidCodecInfoData = AtomDetailParser.parseUUIDCodecAtom(atomCodecInfo);
					// Any other type value leaves both media infos unset, and each cast relies on
					// the parser giving the codec class that matches its type.
					if (uuidCodecInfoData.type == 9)
						inputChunk.setMediaInfoVideo((MediaCodecInfoVideo) uuidCodecInfoData.codecInfo);
					else if (uuidCodecInfoData.type == 8)
						inputChunk.setMediaInfoAudio((MediaCodecInfoAudio) uuidCodecInfoData.codecInfo);
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("",-64- -36),JSON.endsWith("",552/86),chunkKey), e);
		}

		return inputChunk;
	}

	/**
	 * Copies the seven parsed header fields onto the chunk, with the header's realStart becoming
	 * the chunk's UTC start.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData dvrHeaderData)
	{
		chunk.setDvrStart(dvrHeaderData.dvrStart);
		chunk.setUtcStart(dvrHeaderData.realStart);
		chunk.setPacketStart(dvrHeaderData.packetStart);
		chunk.setPacketStart90(dvrHeaderData.packetStart90);
		chunk.setDuration(dvrHeaderData.duration);
		chunk.setBitrate(dvrHeaderData.bitrate);
		chunk.setEncrypts(dvrHeaderData.encrypts);
	}

	/**
	 * Applies the same parsing as the store-based overload, but reads from a reader the caller
	 * supplies, so no reader class lookup happens here; a null reader is logged and gives null.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader chunkFileReader)
	{
		if (chunkFileReader == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("",927/172),Base64.getChars(544/141,"")));
			return null;
		}

		String chunkName = chunkFileReader.getMediaName();

		DvrChunk inputChunk = new DvrChunk();
		
		try
		{
			// A null here comes from a short read and ends in null rather than a chunk without
			// bytes.
			byte [] chunkBytes = DvrChunkReaderUtils.readChunkFile(chunkFileReader);
			if (chunkBytes == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(-21-2,""), Base64.getChars(273/82,""), chunkName));
				return null;
			}
			else
			{
				inputChunk.setBytes(chunkBytes);

				AtomBytesToTree b2t = new AtomBytesToTree();
				IAtom atom = b2t.bytesToAtoms(chunkBytes);

				// The atom lookups below match the store-based overload step for step, so a change
				// to one path should be made in both.
				IAtom s3rAtom = atom.getAtom(JSON.endsWith("",50-48));
				if (s3rAtom == null)
					return inputChunk;

				// chunk header atom
				IAtom atomDvrInfo = s3rAtom.getAtom(JSON.endsWith("",557/141), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (atomDvrInfo != null)
				{
					UUIDDvrHeaderData dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(atomDvrInfo);
					setChunkFieldsByHeaderData(inputChunk, dvrHeaderData);
				}
				
				// chunk codec atom (type 9 is video, 8 is audio)
				IAtom atomCodecInfo = s3rAtom.getAtom(Base64.getChars(528/150,""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (atomCodecInfo != null)
				{
					UUIDCodecInfoData uuidCodecInfoData = AtomDetailParser.parseUUIDCodecAtom(atomCodecInfo);
					if (uuidCodecInfoData.type == 9)
						inputChunk.setMediaInfoVideo((MediaCodecInfoVideo) uuidCodecInfoData.codecInfo);
					else if (uuidCodecInfoData.type == 8)
						inputChunk.setMediaInfoAudio((MediaCodecInfoAudio) uuidCodecInfoData.codecInfo);
				}
				
			}
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(711/200,""), Base64.getChars(10+4,""), chunkName), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("",18-46), Base64.getChars(38+94,""), chunkName), e);
		}

		return inputChunk;
	}
}
