/*
 * Live publishing stream that hands incoming audio, video and data, codec configuration, timecode
 * queries and packet access to a LiveReceiver created with it. The add and missing-count methods
 * read size and timecode fields inherited from MediaStream under its lock, then call the receiver
 * outside that lock. close and shutdown reach the receiver before the base stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{

	/**
	 * Created per instance. init binds it to this stream, and every delegating method below relies
	 * on that binding.
	 */
	protected ILiveReceiver liveReceiver = new LiveReceiver();

	@Override
	public void init(MediaStreamMap streams, int mediaStreamID, WMSProperties streamProperties)
	{
		// Base init runs first, so the properties and stream map exist before the receiver is
		// bound and configured.
		super.init(streams, mediaStreamID, streamProperties);
		liveReceiver.init(this);
		
		// The latency limit comes from a stream property and defaults to 8000 when unset. The
		// packet-rate limit below defaults to 200.
		int maximumLiveLatency = getProperties().getPropertyInt(JSON.endsWith("",106+17), 8000);
		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);

		int maximumPacketsPerSecond = getProperties().getPropertyInt(Base64.getChars(1028/209,""), 200);
		liveReceiver.setMaximumPacketsPerSecond(maximumPacketsPerSecond);

		// The receiver is given this stream's id as its source value.
		liveReceiver.setSrc(mediaStreamID);

		// A receiver that also provides metadata becomes the stream's metadata provider. Otherwise
		// the provider stays as the base init left it.
		if (liveReceiver instanceof IMediaStreamMetaDataProvider)
			setMetaDataProvider((IMediaStreamMetaDataProvider)liveReceiver);
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	/**
	 * Copies videoSize under the shared lock, then lets the receiver compute the count without
	 * holding the lock.
	 */
	public int getVideoMissing()
	{
		int vs=0;
		synchronized(lock)
		{
			vs=videoSize;			
		}
		return liveReceiver.getVideoMissing(vs);
	}

	public int getDataMissing()
	{
		int ds=0;
		synchronized(lock)
		{
			ds=dataSize;
		}
		
		return liveReceiver.getDataMissing(ds);
	}

	public int getAudioMissing()
	{
		int as=0;
		synchronized(lock)
		{
			as=audioSize;
		}
		return liveReceiver.getAudioMissing(as);
	}

	/**
	 * Reads video size and timecode together under the lock so the receiver gets a consistent
	 * pair, then passes the raw bytes with ts and cts.
	 */
	public void addVideoData(byte[] videoData, int ts, int cts)
	{
		int vs= 0;
		long vt= 0;
		synchronized(lock)
		{
			vs=videoSize;
			vt=videoTC;
		}
		liveReceiver.addVideoData(videoData, ts, cts, vs, vt);
	}

	/**
	 * Uses the same snapshot pattern for data size and timecode.
	 */
	public void addDataData(byte[] dataData, int ts, int cts)
	{
		long dt= 0;
		int ds=0;
		synchronized(lock)
		{
			dt=dataTC;
			ds=dataSize;
		}
		
		liveReceiver.addDataData(dataData, ts, cts, ds, dt);
	}

	/**
	 * Uses the same snapshot pattern for audio size and timecode.
	 */
	public void addAudioData(byte[] audioData, int ts, int cts)
	{
		long at= 0;
		int as=0;
		synchronized(lock)
		{
			at=audioTC;
			as=audioSize;
		}
		liveReceiver.addAudioData(audioData, ts, cts, as, at);
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public void trim()
	{
		liveReceiver.trim();
	}

	public void publish()
	{
	}

	@Override
	public void shutdown()
	{
		// The receiver shuts down before the base stream.
		liveReceiver.shutdown();
		super.shutdown();
	}

	@Override
	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		// Receiver logging values are updated only on a publishing, non-play stream. The RTP
		// session, when present, is updated in both cases.
		if (!isPlay())
		{
			liveReceiver.updateLoggingValues();
		}
		
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			RTPSession rtpSession = rtpStream.getSession();
			if (rtpSession != null)
			{
				rtpSession.updateLoggingValues();
			}
		}
	}

	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * The result can be null when no configuration is stored. LiveStreamTranscoderRunner handles
	 * null by retrying on a later packet.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, packet);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, packet);
	}
	
	public void flush()
	{
		liveReceiver.flush();
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String liveStreamPacketizerId)
	{
		return liveReceiver.getLiveStreamPacketizer(liveStreamPacketizerId);
	}
	
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int codecId)
	{
		liveReceiver.setVideoCodecId(codecId);
	}

	public void setPublishAudioCodecId(int codecId)
	{
		liveReceiver.setAudioCodecId(codecId);
	}

	public boolean isPublishStreamReady(boolean audioStreamExpected, boolean videoStreamExpected)
	{
		return liveReceiver.isPublishStreamReady(audioStreamExpected, videoStreamExpected);
	}
	
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		liveReceiver.addAudioExtraData(extraData);
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		liveReceiver.addVideoExtraData(extraData);
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		liveReceiver.addDataExtraData(extraData);
	}

}
