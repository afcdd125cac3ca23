/*
 * Turns FLV-style audio, video and ID3 packets into MPEG transport stream bytes or raw elementary
 * audio buffers for a live segmented HTTP stream. Codec config has to arrive before frames.
 * audioCodecConfigIngest, or a config packet inside an audio list, stores the AAC config in
 * aacFrame. videoCodecConfigIngest stores H.264 or H.265 parameter sets in videoFrameContext,
 * which prepareVideoFrame reads. Each TS method fills the PID context for its stream (pid, stream
 * id, timestamps, sync flag) and passes the payload fragments to tsWrap. The contexts live across
 * calls, so continuity state carries over until resetCounters. An optional encryptor can replace
 * payloads and adjust each PID context before wrapping.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamPIDContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameResult;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamWaitingAudio;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketizerLive
{
	/**
	 * Default PIDs. getTSHeader writes them into the PMT and the wrap methods stamp them on PES
	 * packets, so any setter change should come before the header is produced.
	 */
	private int videoPid = 0x0100;
	private int audioPid = 0x0101;
	private int dataPid = 0x0102;
	private int ecmPid = 0x0200;

	/**
	 * Passed to fillPAT and fillPMT and advanced once per getTSHeader call; only resetCounters
	 * sets it back to zero.
	 */
	private long tsPacketCounter = 0;
	private boolean forceH264BaselineProfile = false;
	
	/**
	 * -1 keeps the profile decoded from the stream config; any value of 0 or more overwrites the
	 * profile object type of aacFrame before each 7-byte AAC header is written.
	 */
	private int forceAACProfile = -1;
	/**
	 * Last decoded AAC config, shared by audioPacketsToAAC, audioPacketsToTS and
	 * audioCodecConfigIngest. While it is null, AAC data packets are skipped.
	 */
	private AACFrame aacFrame = null;
	
	/**
	 * When false, getTSHeader passes -1 as the data PID to fillPMT; dataPacketsToTS does not read
	 * this flag.
	 */
	private boolean enableDataEvents = true;
	
	/**
	 * Applied only to the video PID context; the audio and data paths always set sendZeroLengthPES
	 * to false.
	 */
	private boolean alwaysSendZeroPacketLen = false;

	private ICupertinoEncryptor encryptor = null;

	/**
	 * Holds the parameter sets stored by videoCodecConfigIngest, plus the baseline flag and
	 * encryptor copied in on each videoPacketToTS call.
	 */
	private CupertinoTransportStreamVideoFrameContext videoFrameContext = new CupertinoTransportStreamVideoFrameContext();
	/**
	 * One context per PID, reused across calls so the continuity state of each stream carries on
	 * from one call to the next.
	 */
	private CupertinoTransportStreamPIDContext videoPidContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext audioPidContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext dataPidContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext ecmPidContext = new CupertinoTransportStreamPIDContext();
	
	/**
	 * Zeroes the header counter and the continuity of the video, audio and data contexts; the ECM
	 * context is not touched here.
	 */
	public void resetCounters()
	{
		tsPacketCounter = 0;
		videoPidContext.resetContinuity();
		audioPidContext.resetContinuity();
		dataPidContext.resetContinuity();
	}

	/**
	 * Uses the srcEncryptor argument, not the encryptor field. Each ECM PES fragment is wrapped on
	 * its own, so tmpFragments holds exactly one fragment per tsWrap call and is cleared
	 * afterwards. A null or empty fragment list returns null, because the result list is only
	 * created inside the loop.
	 */
	public List<PacketFragment> getECMPESBytes(ICupertinoEncryptor srcEncryptor)
	{
		List<PacketFragment> tsPacketList = null;

		ecmPidContext.isMediaData = false;
		ecmPidContext.sendZeroLengthPES = false;
		ecmPidContext.pts = -1L;
		ecmPidContext.dts = -1L;
		ecmPidContext.pcr = -1L;
		ecmPidContext.pid = ecmPid;
		// As a signed byte, -16 is 0xF0, the MPEG-2 ECM stream id; the other PES contexts use the
		// same signed-byte form.
		ecmPidContext.streamId = -16;
		ecmPidContext.signalSyncFrame = true;
		ecmPidContext.signalDiscontinuity = false;

		List<PacketFragment> pesFragments = srcEncryptor.getECMPESBytes(ecmPidContext, videoPid, audioPid, dataPid, ecmPid);

		if (pesFragments != null)
		{
			List<PacketFragment> tmpFragments = new ArrayList<PacketFragment>();
			for (PacketFragment pesFragment : pesFragments)
			{
				tmpFragments.add(pesFragment);
				byte[] tsBuf = CupertinoTransportStreamUtils.tsWrap(ecmPidContext, tmpFragments, pesFragment.getLen());
				if (tsPacketList == null)
					tsPacketList = new ArrayList<PacketFragment>();
				tsPacketList.add(new PacketFragment(tsBuf, 0, tsBuf.length));
				tmpFragments.clear();
			}
		}
		return tsPacketList;
	}
	
	/**
	 * Static pass-through, so callers can build the ID3 header for raw audio segments without a
	 * packetizer instance.
	 */
	public static byte[] getAudioID3TagHeader(long timecode, int dataSize, MediaCodecInfoAudio audioInfo, ICupertinoEncryptor srcEncryptor)
	{
		return CupertinoTransportStreamUtils.getAudioID3TagHeader(timecode, dataSize, audioInfo, srcEncryptor);
	}	
	
	/**
	 * Overload for callers with no codec detail or encryption; passes nulls through to fillPMT.
	 */
	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		return getTSHeader(videoCodec, null, audioCodec, null, null);
	}

	/**
	 * Builds two 188-byte TS packets: the PAT at offset 0 and the PMT at offset 188. Both use the
	 * same counter value, and the counter then advances once. The buffer is allocated before
	 * anything that can throw, so a failure is logged and a partly filled buffer is still
	 * returned.
	 */
	public byte[] getTSHeader(int videoCodec, MediaCodecInfoVideo videoInfo, int audioCodec, MediaCodecInfoAudio audioInfo, ICupertinoEncryptor srcEncryptor)
	{
		byte[] tsHeaderBuf = null;
		try
		{
			int offset = 0;
			tsHeaderBuf = new byte[188 * 2];

			// fill the PAT
			TransportStreamUtils.fillPAT(tsHeaderBuf, offset, tsPacketCounter);
			
			// fill the PMT
			
			int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
			int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec);
			offset += 188;
			
			TransportStreamUtils.fillPMT(tsHeaderBuf, offset, tsPacketCounter, false, videoPid, audioPid, enableDataEvents ? dataPid : -1, ecmPid, videoStreamType, audioStreamType,
					videoInfo, audioInfo, srcEncryptor);
			tsPacketCounter++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.endsWith("", -51 - 43), e);
		}
		return tsHeaderBuf;
	}

	/**
	 * Serializes the ID3 frames with a header and no trailing zero byte. Returns null when the tag
	 * is null or empty. The AAC and AC3 variants below do the same.
	 */
	public byte[] dataPacketsToMP3(ID3Frames mp3Tag)  
	{
		byte bufMp3[] = null;

		try	{
			if (mp3Tag != null && (mp3Tag.getSize() > 0)) 
			{
				boolean addHeader = true;
				boolean addZeroByte = false;
				bufMp3 = mp3Tag.serialize(addHeader, addZeroByte, 0);
			}
		}
		catch (Exception e)	{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.endsWith("", 62 - -17), e);
		}
		return bufMp3;
	}
	
	/**
	 * Concatenates the packet payloads after dropping each packet's first byte, which carries the
	 * codec field that FLVUtils reads elsewhere. The first pass sizes the output, the second
	 * copies into it. For example, packets of size 418 and 210 give 417 + 209 = 626 bytes. An
	 * empty list returns null.
	 */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> dataPackets) 
	{
		byte[] audioFrame = null;
		
		try
		{
			byte[] buf;

			int dataSize = 0;
			
			for(CupertinoPacketHolder packetHolder : dataPackets) {
				dataSize += (packetHolder.getPacket().getSize()-1);
			}
			
			if (dataSize > 0) 
			{
				audioFrame = new byte[dataSize];
				
				int outputOffset = 0;
				
				for(CupertinoPacketHolder packetHolder : dataPackets) 
				{
					AMFPacket amfPacket = packetHolder.getPacket();

					buf = amfPacket.getData();
					dataSize = amfPacket.getSize();
					
					System.arraycopy(buf, 1, audioFrame, outputOffset, (dataSize-1));
					outputOffset += (dataSize-1);
				}
			}
		}
		catch (Exception e)	{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.getChars(21 * 57, ""), e);
		}
		return audioFrame;
	}
	
	public byte[] dataPacketsToAAC(ID3Frames aacTag) 
	{
		byte bufAAC[] = null;

		try	{
			if (aacTag != null && (aacTag.getSize() > 0)) 
			{
				boolean addHeader = true;
				boolean addZeroByte = false;
				bufAAC = aacTag.serialize(addHeader, addZeroByte, 0);
			}
		}
		catch (Exception e)	{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.getChars(-3 + 44, ""), e);
		}

		return bufAAC;
	}
	
	public byte[] dataPacketsToAC3(ID3Frames ac3Tag) 
	{
		byte bufAC3[] = null;

		try	{
			if (ac3Tag != null && (ac3Tag.getSize() > 0)) 
			{
				boolean addHeader = true;
				boolean addZeroByte = false;
				bufAC3 = ac3Tag.serialize(addHeader, addZeroByte, 0);
			}
		}
		catch (Exception e)	{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.getChars(29 + 71, ""), e);
		}

		return bufAC3;
	}
	
	/**
	 * Same first-byte strip and two-pass concatenation as audioPacketsToMP3, with no codec check
	 * on the packets.
	 */
	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> dataPackets) 
	{
		byte[] audioFrame = null;
		
		try
		{
			byte[] buf;

			int dataSize = 0;
			
			for(CupertinoPacketHolder packetHolder : dataPackets) {
				dataSize += (packetHolder.getPacket().getSize()-1);
			}
			
			if (dataSize > 0) 
			{
				audioFrame = new byte[dataSize];
				
				int outputOffset = 0;
				
				for(CupertinoPacketHolder packetHolder : dataPackets) 
				{
					AMFPacket amfPacket = packetHolder.getPacket();

					buf = amfPacket.getData();
					dataSize = amfPacket.getSize();
					
					System.arraycopy(buf, 1, audioFrame, outputOffset, (dataSize-1));
					outputOffset += (dataSize-1);
				}
			}
		}
		catch (Exception e)	{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.getChars(895 / 165, ""), e);
		}
		return audioFrame;
	}

	/**
	 * Builds a raw AAC stream by prepending a 7-byte header to each frame. Non-AAC packets add
	 * nothing. The timecode fields of waitingAudio are filled, but only its fragments and size
	 * shape the result.
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> dataPackets) 
	{
		byte[] audioFrame = null;
		
		try
		{
			byte[] aacBuf;
			byte[] data;

			int dataSize = 0;
			
			CupertinoTransportStreamWaitingAudio waitingAudio = new CupertinoTransportStreamWaitingAudio();
			
			for(CupertinoPacketHolder packetHolder : dataPackets) 
			{
				AMFPacket amfPacket = packetHolder.getPacket();
				long absAudioTime = packetHolder.getTimecode90();

				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
				data = amfPacket.getData();
				dataSize = amfPacket.getSize();
				int codec = FLVUtils.getAudioCodec(firstByte);
				
				// FLV audio codec 10 is AAC. Second byte 0 is the sequence header, 1 is a raw
				// frame, and any other value is dropped.
				if (codec == 10 && secondByte != 0x01)
				{
					// config
					if (secondByte == 0x00)
						aacFrame = AACUtils.decodeAACCodecConfig(data, 2);

					continue;
				}
				else if (codec == 10 && aacFrame == null)
				{
					continue;
				}

				if(codec == 10) 
				{
					// data
					aacFrame.setSize(dataSize-2+7); // make room for header

					aacBuf = new byte[7];

					if (forceAACProfile >= 0)
						aacFrame.setProfileObjectType(forceAACProfile);
					
					AACUtils.frameToDTSBuffer(aacFrame, aacBuf, 0);
					
					byte[] data1 = data;
					int offset1 = 2;
					int len1 = dataSize - offset1;
					
					if (encryptor != null)
					{
						// The encryptor may return a replacement buffer; the fragment then covers
						// that whole buffer from offset 0. A null return keeps the clear payload.
						byte[] encData = encryptor.encryptAudioFrame(codec, data, offset1, len1, aacBuf.length);
						if (encData != null)
						{
							data1 = encData;
							offset1 = 0;
							len1 = encData.length;
						}
					}
					
					waitingAudio.fragments.add(new PacketFragment(aacBuf, 0, aacBuf.length));
					waitingAudio.size += aacBuf.length;

					waitingAudio.fragments.add(new PacketFragment(data1, offset1, len1));
					waitingAudio.size += len1;
					
					waitingAudio.codec = codec;
					waitingAudio.count++;
					if (waitingAudio.timecode == -1)
						waitingAudio.timecode = absAudioTime;
					waitingAudio.lastTimecode = absAudioTime;
				}
			}
			
			// Second pass: copies the header and payload fragments in order into one array of the
			// summed size.
			int dataLen = waitingAudio.size;

			if (dataLen > 0) 
			{
				audioFrame = new byte[dataLen];
				
				int outputOffset = 0;
				
				for(PacketFragment fragment : waitingAudio.fragments) 
				{
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), audioFrame, outputOffset, fragment.getLen());
					outputOffset += fragment.getLen();
				}
			}
		}
		catch (Exception e)	{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.getChars(25 - 20, ""), e);
		}
		return audioFrame;
	}

	/**
	 * Wraps one serialized ID3 payload as a single PES on the data PID, with pts set to the given
	 * timecode and no dts or PCR. -67 is 0xBD, private stream 1. Returns null when there are no
	 * frames or serialization yields null.
	 */
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode)  
	{
		byte[] tsBuf = null;

		try
		{
			if (id3Frames != null && (id3Frames.getSize() > 0)) 
			{
				boolean addHeader = true;
				boolean addZeroByte = false;
				
				byte[] pesData = id3Frames.serialize(addHeader, addZeroByte, 0);
				if (pesData == null)
					return null;
				
				List<PacketFragment> pesFragments = new ArrayList<PacketFragment>();
				pesFragments.add(new PacketFragment(pesData, 0, pesData.length));
				
				dataPidContext.sendZeroLengthPES = false;
	
				dataPidContext.pts = timecode;
				dataPidContext.dts = -1L;
				dataPidContext.pcr = -1L;
				dataPidContext.pid = dataPid;
				dataPidContext.streamId = -67;
				dataPidContext.signalSyncFrame = true;

				if (encryptor != null)
					encryptor.setupPIDContextForEncryption(dataPidContext, 18);
				
				tsBuf = CupertinoTransportStreamUtils.tsWrap(dataPidContext, pesFragments, pesData.length);
			}
		}
		catch (Exception e)	{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.getChars(31 - -4, ""), e);
		}
		return tsBuf;
	}	

	/**
	 * Gathers every usable audio packet in the list into one PES on the audio PID. AAC frames get
	 * a 7-byte header; codecs 1 and 2 are copied after their one header byte with nothing added. p
	 * is that header length, so AAC payloads start at p+1.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> dataPackets) 
	{
		byte[] tsBuf = null;
		byte[] aacBuf = null;

		int p = 1;
		int dataLen = 0;
		int offset = 0;

		int codec = -1;
							
		try
		{
			byte[] data = null;
			
			CupertinoTransportStreamWaitingAudio waitingAudio = new CupertinoTransportStreamWaitingAudio();
			
			for(CupertinoPacketHolder packetHolder : dataPackets) 
			{
				AMFPacket amfPacket = packetHolder.getPacket();
				long absAudioTime = packetHolder.getTimecode90();

				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
				data = amfPacket.getData();
				dataLen = amfPacket.getSize();

				codec = FLVUtils.getAudioCodec(firstByte);

				if (codec == 10 && secondByte != 0x01)
				{
					// config
					if (secondByte == 0x00)
						aacFrame = AACUtils.decodeAACCodecConfig(data, p+1);
					continue;
				}
				else if (codec == 10 && aacFrame == null)
				{
					continue;
				}
				
				if(codec == 10) 
				{
					// data
					aacFrame.setSize(dataLen-(p+1)+7); // make room for header

					aacBuf = new byte[7];

					if (forceAACProfile >= 0)
						aacFrame.setProfileObjectType(forceAACProfile);
					
					AACUtils.frameToDTSBuffer(aacFrame, aacBuf, 0);

					byte[] data1 = data;
					int offset1 = p+1;
					int len1 = dataLen - offset1;

					if (encryptor != null)
					{
						byte[] encData = encryptor.encryptAudioFrame(codec, data, offset1, len1, aacBuf.length);
						if (encData != null)
						{
							data1 = encData;
							offset1 = 0;
							len1 = encData.length;
						}
					}
					
					waitingAudio.fragments.add(new PacketFragment(aacBuf, 0, aacBuf.length));
					waitingAudio.size += aacBuf.length;

					waitingAudio.fragments.add(new PacketFragment(data1, offset1, len1));

					waitingAudio.size += len1;
					waitingAudio.codec = codec;
					waitingAudio.count++;
					if (waitingAudio.timecode == -1)
						waitingAudio.timecode = absAudioTime;
					waitingAudio.lastTimecode = absAudioTime;
				}
				else if (codec == 2 || codec == 1)
				{
					// data
					byte[] data2 = data;
					offset = p;
					int len2 = dataLen - offset;
					
					if (encryptor != null)
					{
						byte[] encData = encryptor.encryptAudioFrame(codec, data, offset, len2, 0);
						if (encData != null)
						{
							data2 = encData;
							offset = 0;
							len2 = encData.length;
						}
						
					}
					
					waitingAudio.fragments.add(new PacketFragment(data2, offset, len2));
					waitingAudio.size += len2;
					waitingAudio.codec = codec;
					waitingAudio.count++;
					if (waitingAudio.timecode == -1)
						waitingAudio.timecode = absAudioTime;
					waitingAudio.lastTimecode = absAudioTime;
				}
			}
			
			// The PES pts is the timecode of the first kept packet. For example, AAC packets at
			// 900, 2748 and 4596 in 90 kHz units give one PES with pts 900. -64 is 0xC0, the first
			// MPEG audio stream id.
			dataLen = waitingAudio.size;
			if (dataLen > 0) 
			{
				audioPidContext.sendZeroLengthPES = false;
				audioPidContext.pts = waitingAudio.timecode;
				audioPidContext.dts = -1L;
				audioPidContext.pcr = -1L;
				audioPidContext.pid = audioPid;
				audioPidContext.streamId = -64;
				audioPidContext.signalSyncFrame = true;

				if (encryptor != null)
				{
					encryptor.setupPIDContextForEncryption(audioPidContext, 8);
					// codec still holds the id from the last packet in the list, whether or not
					// that packet was kept.
					encryptor.encryptAudioFrames(codec, audioPidContext.pts, waitingAudio.fragments);
				}
				
				tsBuf = CupertinoTransportStreamUtils.tsWrap(audioPidContext, waitingAudio.fragments, dataLen);
			}
		}
		catch (Exception e)	{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.getChars(1059 / 220, ""), e);
		}
		return tsBuf;
	}
	
	/**
	 * Wraps one H.264 frame as a video PES, or returns null for anything else. Sequence headers
	 * must come through videoCodecConfigIngest instead.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder packetHolder) 
	{
		byte[] tsBuf = null;
		try
		{
			AMFPacket amfPacket = packetHolder.getPacket();
			int sz = amfPacket.getSize();
			
			// Five bytes cover the FLV video header: the frame/codec byte, the packet type and a
			// 3-byte composition offset.
			if (sz >= 5)
			{
				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
				
				int codec = FLVUtils.getVideoCodec(firstByte);
				// only H.264 frames (not sequence headers) are packetized
				if (codec != 7)
					return null;
				else if (codec == 7 && secondByte != 0x01)
					return null;

				byte[] videoData = amfPacket.getData();
				long absVideoTime = packetHolder.getTimecode90();
				
				boolean signalSyncFrame = FLVUtils.isVideoKeyFrame(amfPacket);
				
				// The composition offset is in milliseconds and the timestamps are in 90 kHz
				// units. For example, a timecode of 180000 with a 40 ms offset gives dts 180000
				// and pts 183600.
				int ctsOffsetMillis = FLVUtils.getVideoTimecodeOffset(videoData);
				int ctsOffset90 = ctsOffsetMillis * 90;
				
				long dts = absVideoTime;
				long pts = absVideoTime + ctsOffset90;
				
				videoFrameContext.forceH264BaselineProfile = forceH264BaselineProfile;
				videoFrameContext.encryptor = encryptor;
				
				CupertinoTransportStreamVideoFrameResult frameResult = CupertinoTransportStreamUtils.prepareVideoFrame(videoFrameContext, amfPacket);
				if (frameResult != null && frameResult.fragCount > 0)
				{
					videoPidContext.sendZeroLengthPES = alwaysSendZeroPacketLen;
					videoPidContext.pts = pts;
					videoPidContext.dts = dts;
					// The PCR is carried on the video PID and taken from dts. -32 is 0xE0, the
					// first video stream id.
					videoPidContext.pcr = dts;
					videoPidContext.pid = videoPid;
					videoPidContext.streamId = -32;
					videoPidContext.signalSyncFrame = signalSyncFrame;

					// The encryptor can change fragment lengths, so fragSize is summed again
					// before wrapping; otherwise the PES length would not match the payload.
					if (videoFrameContext.encryptor != null)
					{
						videoFrameContext.encryptor.encryptVideoFrame(codec, videoPidContext.pts, videoPidContext.dts, frameResult.pendingFragments);
						frameResult.fragSize = 0;
						for (PacketFragment fragment : frameResult.pendingFragments)
							frameResult.fragSize += fragment.getLen();
					}

					if (encryptor != null)
						encryptor.setupPIDContextForEncryption(videoPidContext, 9);
					
					tsBuf = CupertinoTransportStreamUtils.tsWrap(videoPidContext, frameResult.pendingFragments, frameResult.fragSize);
				}
			}
		}
		catch (Exception e)	{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.getChars(42 + 13, ""), e);
		}
		return tsBuf;
	}
	
	/**
	 * Stores the AAC config when the packet is an AAC sequence header (second byte 0). The config
	 * record starts after the two header bytes. Packets shorter than 2 bytes and other codecs are
	 * ignored.
	 */
	public void audioCodecConfigIngest(AMFPacket amfPacket)
	{
		try
		{
			int sz = amfPacket.getSize();

			if (sz >= 2)
			{
				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
				
				int codec = FLVUtils.getAudioCodec(firstByte);
	
				byte[] audioData = amfPacket.getData();
				@SuppressWarnings("unused")
				int dataLen = amfPacket.getSize();
	
				if (codec == 10 && secondByte != 0x01)
				{
					// config
					if (secondByte == 0x00)
						aacFrame = AACUtils.decodeAACCodecConfig(audioData, 2);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.endsWith("", 1024 / 233), e);
		}
	}
	
	/**
	 * Replaces the stored parameter sets when a video config packet arrives. The decoder config
	 * record starts after the 5-byte header, so offset 5 and length dataLen-5 are used. Codec 7 is
	 * parsed as AVCC, codec 12 as HVCC, and other codecs change nothing.
	 */
	public void videoCodecConfigIngest(AMFPacket amfPacket)
	{
		try
		{
			int sz = amfPacket.getSize();

			if (sz >= 2)
			{
				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
				
				int codec = FLVUtils.getVideoCodec(firstByte);
	
				byte[] videoData = amfPacket.getData();
				int dataLen = amfPacket.getSize();
				
				if (!FLVUtils.isVideoCodecConfig(firstByte, secondByte))
					return;
				
				switch(codec)
				{
					case 7:
					{
						// Both the split-out parameter sets and the decoded info are kept on
						// videoFrameContext for prepareVideoFrame to use on later frames.
						videoFrameContext.h264CodecConfigPart = H264Utils.breakApartAVCC(videoData, 5, dataLen-5);
						videoFrameContext.h26xCodecConfigInfo = H264Utils.decodeAVCC(videoData, 5, dataLen-5);
						break;
					}
					case 12:
					{
						videoFrameContext.h265CodecConfigPart = H265Utils.breakApartHVCC(videoData, 5, dataLen-5);
						videoFrameContext.h26xCodecConfigInfo = H265Utils.decodeHVCC(videoData, 5, dataLen-5);
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.getChars(23 - 11, ""), e);
		}
	}
	
	public boolean isForceH264BaselineProfile()
	{
		return forceH264BaselineProfile;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}
	
	public int getForceAACProfile()
	{
		return forceAACProfile;
	}

	/**
	 * Takes effect on the next AAC frame header written by either audio path.
	 */
	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public ICupertinoEncryptor getEncryptor()
	{
		return encryptor;
	}

	/**
	 * Read by every audio, data and video method; getECMPESBytes uses its own argument instead.
	 */
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

	public void setVideoPID(int pid)
	{
		videoPid = pid;
	}

	public void setAudioPID(int pid)
	{
		audioPid = pid;
	}

	public void setDataPID(int pid)
	{
		dataPid = pid;
	}

	public void setECMPID(int pid)
	{
		ecmPid = pid;
	}
	
	/**
	 * Copied into the video context on each frame, so a change applies from the next
	 * videoPacketToTS call.
	 */
	public void setAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen)
	{
		this.alwaysSendZeroPacketLen = alwaysSendZeroPacketLen;
	}

	public boolean getAlwaysSendZeroPacketLen()
	{
		return alwaysSendZeroPacketLen;
	}
}
