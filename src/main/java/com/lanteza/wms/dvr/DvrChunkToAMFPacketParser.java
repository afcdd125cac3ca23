/*
 * Turns stored DVR chunks, which are MP4 fragments carrying custom UUID boxes, back into packets,
 * and can also rewrite a chunk in place. Each method parses the chunk bytes into an atom tree and
 * reads the trun records of the track fragment. It then slices the media-data atom sequentially by
 * record size, because samples are stored back to back in trun order. The A/V path prepends
 * FLV-style tag headers and a codec-config packet. The data path copies payloads as they are.
 * Chunk times are in 100-ns units and are divided by 10000 to give milliseconds.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
    /**
     * Reads the codec box for the track type (9 video, 8 audio) and the codec id. It reads the
     * duration box for the fragment start time, sdtp for key-frame flags and trun for per-sample
     * size, duration and composition offset, and returns the config packet followed by one packet
     * per sample.
     */
    public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk chunk, long currentStartTimecode)
    {
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		byte[] b = chunk.getBytes();
		
		AtomBytesToTree atomParser = new AtomBytesToTree();
		IAtom root = atomParser.bytesToAtoms(b);
		IAtom moof = root.getAtom(Base64.getChars(335/92, ""));

		IAtom traf = moof.getAtom(Base64.getChars(865/247, ""));
		
		IAtom avCodecDataAtom = moof.getAtom(JSON.endsWith("", 11*3), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		UUIDCodecInfoData avCodecData = AtomDetailParser.parseUUIDCodecAtom(avCodecDataAtom);
		
		int type = avCodecData.type;
		
		IAtom durationAtom = traf.getAtom(Base64.getChars(77+83, ""), MP4FragmentWriter.DURATION_GUID_BYTES);
		
		UUIDDurationData duration = AtomDetailParser.parseUUIDDurationAtom(durationAtom);
		
		IAtom sdtpAtom = traf.getAtom(Base64.getChars(4+37, ""));
		byte[] sdtpData = AtomDetailParser.parseSdtpAtom(sdtpAtom).data;
		
		IAtom trunAtom = traf.getAtom(Base64.getChars(463/84, ""));
		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		// Example: a start time of 20,000,000 (2 s in 100-ns units) with currentStartTimecode 5000
		// gives an absolute timecode of 7000 ms.
		long timecode = currentStartTimecode + duration.startTime / 10000L;
		
		long relativePTSInMS = 0L;
		
		// The config packet, when present, comes first and shares the first sample's absolute
		// timecode with a relative time of 0.
		AMFPacket configPacket = buildCodecConfigPacket(avCodecData);
		if (configPacket != null){
			configPacket.setAbsTimecode(timecode);
			configPacket.setTimecode(relativePTSInMS);
			packets.add(configPacket);
		}
		
		int totalRecords = trunRecords.size();
		
		IAtom dataAtom = root.getAtom(Base64.getChars(-13-58, ""));
		byte[] raw = dataAtom.getData();
		
		// The read position in the raw payload advances by each record's size. This relies on trun
		// record order matching the byte order in the data atom.
		int offset = 0;
		
		 for (int i = 0; i < totalRecords; i++)
		 {
			TrunDataRecord rec = trunRecords.get(i);
			
			byte frameType = 0;
			byte[] buf = null;
			
			int headerSize = 0;
			
			// 9: video, 8: audio
			if (type == 9)
			{
				headerSize = 5;
				buf = new byte[headerSize + rec.size];
				
				// An sdtp value of 36 is treated as a key frame. The first header byte is then
				// 0x17 (frame type 1, codec 7), otherwise 0x27 (inter frame). buf[1] = 1 marks a
				// NAL-unit packet rather than a sequence header.
				frameType = (byte)(sdtpData[i] == 36 ? 0x17 : 0x27);
				
				buf[0] = frameType;
				buf[1] = 1;
				// The composition offset is converted to milliseconds and stored in 3 bytes. For
				// example, a ctts of 400,000 becomes 40.
				int ctts = (int)(rec.ctts/10000L);
				BufferUtils.longToByteArray(ctts, buf, 2, 3);
			}
			else if (type == 8)
			{
				// 10: AAC, 2: MP3
				if (avCodecData.codec == 10){	
					headerSize = 2;
					buf = new byte[headerSize + rec.size];
					// 0xAF is the FLV audio byte for AAC with rate, size and channel bits set;
					// buf[1] = 1 marks a raw AAC frame rather than an AudioSpecificConfig. 0x2F
					// below is the same layout with the MP3 format.
					buf[0] = (byte)0xAF;
					buf[1] = 1;
				}
				else if (avCodecData.codec == 2){	
					headerSize = 1;
					buf = new byte[headerSize + rec.size];
					buf[0] = (byte)0x2f;
				}
				else
				{
					headerSize = 1;
					buf = new byte[headerSize + rec.size];
					buf[0] = (byte)0x0;
				}
			}

			System.arraycopy(raw, offset, buf, headerSize, rec.size);
			offset += rec.size;
			
			AMFPacket packet = new AMFPacket();
			packet.setDataBuffer(buf);
			packet.setAbsTimecode(timecode);
			packet.setTimecode(relativePTSInMS);
			packet.setType(type);
			packets.add(packet);
			
			// The relative timecode of the next packet is the previous sample's duration, a delta
			// rather than a running total. With durations of 400,000 each, relative times go 0,
			// 40, 40, … while the absolute time rises by 40 per packet.
			relativePTSInMS = rec.duration/10000;
			timecode += relativePTSInMS;
		}
		
		return packets;
    }
	
	/**
	 * Same walk as the A/V method, but there is no sdtp, no config packet and no tag header: each
	 * payload is copied exactly as stored.
	 */
	public static List<AMFPacket> createAMFPacketsFromDataChunk(DvrChunk chunk, long currentStartTimecode)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();

		byte[] b = chunk.getBytes();
		
		AtomBytesToTree atomParser = new AtomBytesToTree();
		IAtom root = atomParser.bytesToAtoms(b);
		IAtom moof = root.getAtom(Base64.getChars(518/75, ""));

		IAtom traf = moof.getAtom(Base64.getChars(95+11, ">9-+"));
		
		IAtom avCodecDataAtom = moof.getAtom(Base64.getChars(4+109, "$':0"), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		UUIDCodecInfoData avCodecData = AtomDetailParser.parseUUIDCodecAtom(avCodecDataAtom);
		
		int type = avCodecData.type;

		IAtom durationAtom = traf.getAtom(JSON.endsWith(" #><", 27*47), MP4FragmentWriter.DURATION_GUID_BYTES);
		
		UUIDDurationData duration = AtomDetailParser.parseUUIDDurationAtom(durationAtom);
		
		IAtom trunAtom = traf.getAtom(JSON.endsWith("", 32+102));
		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		long timecode = currentStartTimecode + duration.startTime / 10000L;
		
		long relativePTSInMS = 0L;
		int totalRecords = trunRecords.size();
		
		IAtom dataAtom = root.getAtom(Base64.getChars(8+103, "\"40&"));
		byte[] raw = dataAtom.getData();
		
		int offset = 0;
		
		for (int i = 0; i < totalRecords; i++)
		{
			TrunDataRecord rec = trunRecords.get(i);
			
			byte[] buf = null;
			
			buf = new byte[rec.size];
			System.arraycopy(raw, offset, buf, 0, rec.size);
			offset += rec.size;
			
			AMFPacket packet = new AMFPacket();
			packet.setDataBuffer(buf);
			packet.setAbsTimecode(timecode);
			packet.setTimecode(relativePTSInMS);
			packet.setType(type);
			packets.add(packet);
			
			relativePTSInMS = rec.duration/10000;
			timecode += relativePTSInMS;
		}
				
		return packets;
	}
	
	/**
	 * Returns only the sample payloads, split by trun sizes, with no timing or type information.
	 */
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk chunk)
	{
		List<byte[]> packets = new ArrayList<byte[]>();

		byte[] b = chunk.getBytes();
		
		AtomBytesToTree atomParser = new AtomBytesToTree();
		IAtom root = atomParser.bytesToAtoms(b);
		IAtom moof = root.getAtom(JSON.endsWith("", 23*29));

		IAtom trun = moof.getAtom(Base64.getChars(58+110, "")).getAtom(Base64.getChars(-16-45, "760("));
		
		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trun).records;
		
		int totalRecords = trunRecords.size();
		
		IAtom dataAtom = root.getAtom(Base64.getChars(1434/249, ""));
		byte[] raw = dataAtom.getData();
		
		int offset = 0;
		
		for (int i = 0; i < totalRecords; i++)
		{
			TrunDataRecord rec = trunRecords.get(i);
			byte[] buf = new byte[rec.size];
			System.arraycopy(raw, offset, buf, 0, rec.size);
			offset += rec.size;
			packets.add(buf);
		}
				
		return packets;
	}

    /**
     * Removes every sample smaller than 6 bytes from the chunk's trun, sdtp and data atoms. The
     * first pass counts the samples to keep and the bytes to drop. The chunk bytes are replaced
     * only when at least one sample is removed.
     */
    public static void stripCodecConfigPackets(DvrChunk chunk)
    {
		byte[] b = chunk.getBytes();
		AtomBytesToTree atomParser = new AtomBytesToTree();
		IAtom root = atomParser.bytesToAtoms(b);
		IAtom traf = root.getAtom(JSON.endsWith("dedj", 59*11)).getAtom(JSON.endsWith("=8**", 45*13));

		IAtom trun = traf.getAtom(Base64.getChars(33*49, "% &:"));
		byte[] trunData = trun.getData();
		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trun).records;
		int totalRecords = trunRecords.size();
		
		IAtom sdtp = traf.getAtom(Base64.getChars(27*35, ""));
		byte[] sdtpData = sdtp.getData();
		
		boolean removeConfigs = false;
		int otherPktSize = 0;
		int keeperRecordCount = 0;
		for (int i = 0; i < totalRecords; i++)
		{
			TrunDataRecord rec = trunRecords.get(i);
			
			// records under 6 bytes are treated as codec config packets
			if (rec.size < 6)
			{
				removeConfigs = true;
				otherPktSize += rec.size;
			}
			else
			{
				keeperRecordCount += 1;					
			}
		}
		
		if (removeConfigs)
		{			
			IAtom primaryDataAtom = root.getAtom(Base64.getChars(602/142, "iags"));
			byte[] primaryRaw = primaryDataAtom.getData();
			
			byte[] newDataArray = new byte[primaryRaw.length - otherPktSize];
			
			// This assumes trun holds an 8-byte prefix (version/flags, then sample count) followed
			// by 12 bytes per record, and that sdtp holds a 4-byte prefix then one byte per
			// sample. Example: sizes 4, 1000, 800 give a 32-byte trun, a 6-byte sdtp and data 4
			// bytes shorter.
			int trunDataSize = 12;
			
			byte[] newTrunArray = new byte[8 + trunDataSize * keeperRecordCount];
			byte[] newSdtpArray = new byte[4 + keeperRecordCount];
			
			int srcIndex = 0;
			int dstIndex = 0;
			
			// The version and flags are copied unchanged, and only the sample count that follows
			// them is replaced.
			System.arraycopy(trunData, 0, newTrunArray, 0, 4);
			
			BufferUtils.intToByteArray(keeperRecordCount, newTrunArray, 4, 4);
			
			int trunRecordIndex = 8;
			int trunNewRecordIndex = 8;
			
			System.arraycopy(sdtpData, 0, newSdtpArray, 0, 4);
			
			int sdtpRecordIndex = 4;
			int sdtpNewRecordIndex = 4;
			
			for (int i = 0; i < totalRecords; i++)
			{
				TrunDataRecord rec = trunRecords.get(i);
				if (rec.size >= 6)
				{
					System.arraycopy(primaryRaw, srcIndex, newDataArray, dstIndex, rec.size);
					dstIndex += rec.size;
					
					//copy trun records
					System.arraycopy(trunData, trunRecordIndex, newTrunArray, trunNewRecordIndex, trunDataSize);
					trunNewRecordIndex += trunDataSize;

					// copy sdtp records
					System.arraycopy(sdtpData,sdtpRecordIndex,newSdtpArray,sdtpNewRecordIndex,1);
					sdtpNewRecordIndex += 1;
				}
				
				// Source positions advance for every record, while destination positions advance
				// only for the kept ones. This keeps the three arrays aligned sample by sample.
				srcIndex += rec.size;
				trunRecordIndex += trunDataSize;
				sdtpRecordIndex += 1;
			}
			trun.setData(newTrunArray);
			sdtp.setData(newSdtpArray);
			primaryDataAtom.setData(newDataArray);
			
			// The chunk bytes are rebuilt from the modified tree and stored back into the chunk.
			b = new AtomTreeToBytes().toBytes(root);
			chunk.setBytes(b);
		}
    }
    
    /**
     * Finds the DVR header UUID box, matched by its GUID bytes, inside the fragment box and parses
     * it into header fields.
     */
    public UUIDDvrHeaderData extractHeaderInfo(DvrChunk chunk)
    {
		byte[] b = chunk.getBytes();
		AtomBytesToTree atomParser = new AtomBytesToTree();
		IAtom root = atomParser.bytesToAtoms(b);
		IAtom uuid = root.getAtom(JSON.endsWith("", -18 - -15)).getAtom(Base64.getChars(-42+125, "&!<2"), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		UUIDDvrHeaderData data = AtomDetailParser.parseUUIDDvrHeader(uuid);
    	return data;
    }
    
    /**
     * Returns null when there is no codec data, no codec info, no config bytes, or a type or audio
     * codec it does not handle. A video header is 0x10 OR codec id (codec 7 gives 0x17) followed
     * by zeros, where buf[1] = 0 marks a sequence header. AAC uses 0xAF with 0 for the config, and
     * MP3 uses 0x2F.
     */
    private static AMFPacket buildCodecConfigPacket(UUIDCodecInfoData avCodecData)
    {
		AMFPacket packet = null;
		if (avCodecData != null)
		{
			IMediaCodecInfo codecInfo = avCodecData.codecInfo;
			if (codecInfo == null)
				return null;
			
			byte[] codecConfigData = codecInfo.getCodecConfig();
			if (codecConfigData == null)
				return null;
			
			int codecInfoSize = codecConfigData.length;
			packet = new AMFPacket();
			packet.setType(avCodecData.type);
			
			byte[] buf = null;
			int headerSize = 0;
			// 9: video, 8: audio
			if (avCodecData.type == 9){
				headerSize = 5;
				buf = new byte[headerSize + codecInfoSize];
				
				byte frameType = (byte)(0x10 | avCodecData.codec);
				buf[0] = frameType;
				buf[1] = 0;
				buf[2] = 0;
				buf[3] = 0;
				buf[4] = 0;
			}
			else if (avCodecData.type == 8){
				// 10: AAC, 2: MP3
				if (avCodecData.codec == 10){	
					headerSize = 2;
					buf = new byte[headerSize + codecInfoSize];
					buf[0] = (byte)0xAF;
					buf[1] = 0;
				}
				else if (avCodecData.codec == 2){	
					headerSize = 1;
					buf = new byte[headerSize + codecInfoSize];
					buf[0] = (byte)0x2f;
				}
			}
			
			if (buf == null)
				return null;
			
			if (codecInfoSize > 0)
				System.arraycopy(codecConfigData, 0, buf, headerSize, codecInfoSize);
			packet.setDataBuffer(buf);
		}
		return packet;
    }
}
