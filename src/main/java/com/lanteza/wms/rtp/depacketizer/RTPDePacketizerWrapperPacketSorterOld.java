/*
 * Holds incoming RTP packets in a map sorted by extended sequence number, and a background thread
 * passes each one to the wrapped depacketizer once its media timecode plus a buffer delay falls
 * behind a clock derived from wall time. The first RTP packet fixes the start wall time and start
 * timecode and starts the sender thread. After that, handleRTPPacket only fills the map, and the
 * sender drains it from the lowest key upward. RTCP packets go straight through. If the oldest
 * queued packet drifts past the resync threshold, the clock is rebased on that packet and packets
 * still too far out are dropped. Shutdown asks the thread to quit.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	/**
	 * Added to every RTP timestamp before it is converted to milliseconds. The field is static, so
	 * the offset applies to every instance at once.
	 */
	public static long debugTSOffset = 0;
	public static void setDebugTSOffset(long tsOffset)
	{
		System.out.println(Base64.getChars(46-34,"")+tsOffset);
		debugTSOffset = tsOffset;
	}

	/**
	 * Keeps the caller's array by reference along with offset and length, so the bytes are read
	 * again only when the sender delivers the packet.
	 */
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * -1 means no packet has been checked yet, so the first delivered packet never triggers a
		 * gap warning.
		 */
		private long lastSeq = -1;
	
		synchronized public void quit()
		{
			quitRequested = true;
		}
		
		public void run()
		{
			
			while(true)
			{
				try
				{
					long systemTimeMillis = System.currentTimeMillis();
					// The target timecode is the start timecode plus the wall time elapsed since
					// then. For example, a start of 10000 ms and 250 ms elapsed give 10250.
					long timecode = startTimecode + (systemTimeMillis - startSystemTimeMillis);
					
					boolean timeoutResync = false;
					String timeoutId = null;
					
					while(true)
					{
						PacketItem packetItem = null;

						synchronized(packetMap)
						{
							if (packetMap.size() != 0)
							{
								Long firstKey = packetMap.firstKey();
								PacketItem firstPacketItem = packetMap.get(firstKey);
								
								// With the defaults (delay 500, threshold 2000), a packet at 10000
								// against a target of 10600 gives a delta of 100. That is within
								// 2500 and 10500 < 10600, so the packet is sent. Against a target
								// of 13100 the delta is 2600, which forces a resync instead.
								long timecodeDelta = Math.abs(firstPacketItem.adjTimecode+bufferDelay - timecode);
								if (timecodeDelta > resyncThreshold+bufferDelay)
								{
									WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("",51-18)+streamId+""+firstPacketItem.rtpTrack.getTrackId()+Base64.getChars(39+23,"")+timecodeDelta);
									startSystemTimeMillis = System.currentTimeMillis();
									// Rebases the clock so this packet falls due almost at once.
									// packetItem stays null, so the inner loop ends and the drop
									// pass below runs.
									startTimecode = firstPacketItem.adjTimecode + bufferDelay;
									timeoutResync = true;
									timeoutId = firstPacketItem.rtpTrack.getTrackId();
								}
								else if (firstPacketItem.adjTimecode+bufferDelay < timecode)
								{
									packetItem = firstPacketItem; 
									packetMap.remove(firstKey);
								}
							}
						}
						
						// Nothing is due yet, or a resync was just triggered.
						if (packetItem==null)
							break;
						
						packetItem.rtpTrack.getRTPStream().touch();
						
						// Delivery runs under the stream's lock, outside the packetMap lock, so
						// producers can keep queuing while a packet is handled.
						synchronized(packetItem.rtpTrack.getRTPStream().getStreamLock())
						{
							packetizer.handleRTPPacket(packetItem.socketAddr, packetItem.rtpTrack, packetItem.bytes, packetItem.offset, packetItem.len);
						
							if (checkSequence)
							{
								if (lastSeq != -1 && packetItem.seq != lastSeq+1)
									WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("",283/44)+streamId+""+packetItem.rtpTrack.getTrackId()+JSON.endsWith("",508/124)+lastSeq+JSON.endsWith("",-29- -42)+packetItem.seq);
								lastSeq = packetItem.seq;
							}
						}
						
						// The quit flag is checked after each delivered packet. Without a quit
						// request the loop continues and drains further due packets in the same
						// pass.
						synchronized(this)
						{
							if (!quitRequested)
								continue;
							running = false;
						}
						break;
					}
					
					// The keys are snapshotted under the lock and then visited one by one. The
					// target is recomputed from the new base using the earlier systemTimeMillis,
					// so it sits slightly below startTimecode.
					if (timeoutResync)
					{
						int timeoutDropped = 0;

						List<Long> packetMapKeys = new ArrayList<Long>();

						synchronized(packetMap)
						{
							packetMapKeys.addAll(packetMap.keySet());
						}
						
						timecode = startTimecode + (systemTimeMillis - startSystemTimeMillis);

						for(Long key : packetMapKeys)
						{
							PacketItem packetItem = packetMap.get(key);
							if (packetItem == null)
								continue;
							
							long timecodeDelta = Math.abs(packetItem.adjTimecode+bufferDelay - timecode);
							// Packets within threshold plus delay of the new target are kept. Any
							// others, including those at exactly that distance, are removed and
							// counted.
							if (timecodeDelta < resyncThreshold+bufferDelay)
								continue;
							
							synchronized(packetMap)
							{
								packetMap.remove(key);
								timeoutDropped++;
							}
						}
						
						if (timeoutDropped > 0)
						{
							int queueSize = 0;
							
							synchronized(packetMap)
							{
								queueSize = packetMap.size();
							}
							
							WMSLoggerFactory.getLogger(null).warn(Base64.getChars(70+15,"")+streamId+""+timeoutId+Base64.getChars(742/246,"")+timeoutDropped+JSON.endsWith("",727/162)+queueSize);
						}
					}
					
					// Quit is checked both before and after the sleep so the thread ends without
					// waiting out another poll.
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
					
					sleep(pollInterval);
					
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
					
				}
				catch (Exception e)
				{
					// Any exception is logged and the outer loop keeps running. The thread ends
					// only through quit.
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",60-45)+streamId+JSON.endsWith("",23*57),e);
				}
			
			}
		}
	}
	
	public WMSProperties getProperties()
	{
		return packetizer.getProperties();
	}
	
	private IRTPDePacketizer packetizer = null;
	private RTPSequence sequence = new RTPSequence();
	private PacketSender sender = null;

	/**
	 * Keyed by the value from RTPSequence. A TreeMap makes firstKey the lowest sequence, and a
	 * repeated key replaces the earlier packet. The producer and the sender thread share it,
	 * always locking on the map itself.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	/**
	 * -1 marks "not started". The first RTP packet sets this field and startTimecode.
	 */
	private long startSystemTimeMillis = -1;
	private long startTimecode = -1;
	
	/**
	 * Milliseconds. init may override these defaults from the properties.
	 */
	private int bufferDelay = 500;
	private int pollInterval = 10;
	private int resyncThreshold = 2000;
	private boolean checkSequence = false;

	private WMSProperties properties = new WMSProperties();
	private String streamId = "";
	private boolean streamIdPending = true;
	
	public RTPDePacketizerWrapperPacketSorterOld()
	{
		super();
	}
	
	/**
	 * Returns the timecode span from the lowest to the highest sequence entry, or -1 when the map
	 * is empty. The result can be negative if timecodes do not rise with sequence.
	 */
	public long getPacketMapDuration()
	{
		long duration = -1;
		
		synchronized(packetMap)
		{
			if (packetMap.size()>0)
			{
				PacketItem firstItem = packetMap.get(packetMap.firstKey());
				PacketItem lastItem = packetMap.get(packetMap.lastKey());
				duration = lastItem.adjTimecode-firstItem.adjTimecode;
			}
		}

		return duration;
	}
	
	public void setDePacketizer(IRTPDePacketizer packetizer)
	{
		this.packetizer = packetizer;
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return packetizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// send rtcp packets right away
		packetizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}
	
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// The sequence tracker is updated first so that longValue below reflects this packet.
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);

		long clockRate = rtpTrack.getTimescale();
		// Reads the 32-bit RTP timestamp at header offset 4 and scales it to milliseconds. For
		// example, 180000 at a 90000 Hz clock gives 2000 ms.
		long timecode = Math.round((BufferUtils.byteArrayToLong(bytes, offset+4, 4)+debugTSOffset) * 1000.0 / clockRate);

		if (streamIdPending)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					streamId = appInstance.getContextStr()+""+rtpStream.getStreamName();
					streamIdPending = false;
				}
			}
		}
		
		// Only the first RTP packet starts the sender thread and sets the clock base.
		if (startSystemTimeMillis == -1)
		{
			startSystemTimeMillis = System.currentTimeMillis();
			startTimecode = timecode; 
			
			sender = new PacketSender();
			sender.setDaemon(true);
			sender.setName(JSON.endsWith("",13*45));
			sender.start();
		}
		
		PacketItem packetItem = new PacketItem();
		
		packetItem.socketAddr = socketAddr;
		packetItem.rtpTrack = rtpTrack;
		packetItem.bytes = bytes;
		packetItem.offset = offset;
		packetItem.len = len;
		packetItem.adjTimecode = timecode;
		packetItem.seq = sequence.longValue();
		
		synchronized(packetMap)
		{
			packetMap.put(new Long(sequence.longValue()), packetItem);
		}
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem pktProperties)
	{
		packetizer.init(rtpContext, pktProperties);

		// Each value falls back to its current setting. They come from properties merged by
		// setProperties, so that call has to come before init to take effect.
		bufferDelay = properties.getPropertyInt(Base64.getChars(30-1,""), bufferDelay);
		pollInterval = properties.getPropertyInt(JSON.endsWith("",-51-58), pollInterval);
		resyncThreshold = properties.getPropertyInt(JSON.endsWith("",53*19), resyncThreshold);
		checkSequence = properties.getPropertyBoolean(Base64.getChars(48-18,""), checkSequence);
		
		WMSLoggerFactory.getLogger(null).info(Base64.getChars(1127/213,"")+bufferDelay);
		WMSLoggerFactory.getLogger(null).info(Base64.getChars(114-109,"")+pollInterval);
		WMSLoggerFactory.getLogger(null).info(Base64.getChars(693/208,"")+checkSequence);
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		packetizer.setProperties(props);
		properties.putAll(props);
	}
	
	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		// quit only sets a flag. The sender exits on its next check, and the reference is cleared
		// here.
		packetizer.shutdown(rtpTrack);

		if (sender != null)
			sender.quit();

		sender=null;
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		packetizer.startup(rtpTrack);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return packetizer.getReceiverReportHandler();
	}

}
