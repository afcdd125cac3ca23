/*
 * Reorders incoming RTP packets by their 16-bit sequence number before passing them to a wrapped
 * depacketizer. handleRTPPacket stamps each packet with its arrival time and files it, under a
 * shared lock, in both an arrival-ordered list and a sequence-keyed map. A daemon sender thread
 * wakes every flushTime milliseconds and delivers, in sequence order, packets once the oldest
 * pending one has waited bufferTime. Gaps found during delivery are marked lost so late arrivals
 * for them are dropped, and those marks expire after lostPacketLifetime. Other interface calls go
 * straight to the wrapped depacketizer, so setDePacketizer must be called before anything else.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	public static final boolean DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS = false;
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME = 10;
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME = 500;
	
    /**
     * Keeps a reference to the caller's buffer with offset and length, plus the arrival time that
     * drives the buffer delay.
     */
    class SortedRTPPacket
    {
    	int sequenceNumber = 0;
        SocketAddress address = null;
        RTPTrack track = null;
        byte data[] = null;
        int offset = 0;
        int length = 0;
        long arrivalTime = 0;
    }
    
    /**
     * A sequence number marked missing, timestamped so the mark can expire from the queue.
     */
    class LostPacket
    {
    	int sequenceNumber = 0;
    	long lostTime = 0;
    	
    	public LostPacket(int sequence,long lostTime)
    	{
    		this.sequenceNumber = sequence;
    		this.lostTime = lostTime;
    	}
    }
	
	/**
	 * lastSequence is -1 until the first delivery, then holds the next expected sequence number.
	 */
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		private int lastSequence = -1;
		
		/**
		 * The flag is checked before and after each sleep, so the thread finishes its current pass
		 * before stopping.
		 */
		public synchronized void quit()
		{
			quitRequested = true;
		}
		
		public void run()
		{
			List<String> outputList = new ArrayList<String>();
			List<SortedRTPPacket> deliveredList = new ArrayList<SortedRTPPacket>();
			while (true)
			{
				try
				{
					long now = System.currentTimeMillis();
					// Packets that arrived at or before this point have waited at least
					// bufferTime.
					long bufferTimePoint = now - bufferTime;
					long lostPacketExpire = now - lostPacketLifetime;
					SortedMap<Integer, SortedRTPPacket> packetsBySequenceSub = null;
					
					synchronized (lock)
					{
						if (lastSequence < 0)
							packetsBySequenceSub = packetsBySequence;
						else
						{
							// Starting at the next expected number holds back lower numbers; if
							// nothing is at or above it, the sequence has wrapped, so the whole
							// map is used. Example: lastSequence 65535 with keys {2, 3} gives an
							// empty tail, so 2 is delivered next.
							packetsBySequenceSub = packetsBySequence.tailMap(lastSequence);
							if (packetsBySequenceSub.size() <= 0)
								packetsBySequenceSub = packetsBySequence;
						}
						
						if (lostPacketQueue.size() > 0)
						{
							// The queue is filled in time order, so expiry stops at the first
							// unexpired mark.
							while (lostPacketQueue.size() > 0 && lostPacketQueue.peek().lostTime <= lostPacketExpire)
							{
								LostPacket oldLostPacket = lostPacketQueue.remove();
								lostPacketsBySequence.remove(new Integer(oldLostPacket.sequenceNumber));
							}
						}
						
						// deliver packets
						while (pendingPackets.size() > 0 && pendingPackets.peek().arrivalTime <= bufferTimePoint && packetsBySequenceSub.size() > 0)
						{
							// The loop is triggered by the oldest arrival but removes the lowest
							// sequence number, so an old packet can release a newer,
							// lower-numbered one.
							SortedRTPPacket pendingPacket = packetsBySequenceSub.remove(packetsBySequenceSub.firstKey());
							// Linear scan of the arrival list, matching by identity.
							pendingPackets.remove(pendingPacket);
							deliveredList.add(pendingPacket);
							
							// set current sequence
							if (lastSequence < 0)
							{
								lastSequence = pendingPacket.sequenceNumber;
							}
							else if (lastSequence != pendingPacket.sequenceNumber)
							{
								if (logPacketLoss)
								{
									outputList.add(Base64.getChars(113 + 8, "") + streamId + "" + pendingPacket.track.getTrackId() + Base64.getChars(742 / 107, "") + lastSequence + JSON.endsWith("", -29 - -7) + pendingPacket.sequenceNumber);
								}
								
								// Marks every number from the expected one up to the received one,
								// wrapping at 65536, at most maxLostPackets + 1 marks. Example:
								// expected 10, received 13 marks 10, 11 and 12.
								int nextSequence = lastSequence;
								int sequenceCount = 0;
								do
								{
									// mark gap packets with the time they were lost
									LostPacket lostPacket = new LostPacket(nextSequence, now);
									lostPacketsBySequence.put(new Integer(nextSequence), lostPacket);
									lostPacketQueue.add(lostPacket);
									
									nextSequence = (nextSequence + 1) % 65536;
									sequenceCount++;
								}
								while (nextSequence != pendingPacket.sequenceNumber && sequenceCount <= maxLostPackets);
							}
							
							// One past the delivered number, so 65535 wraps to 0.
							lastSequence = (pendingPacket.sequenceNumber + 1) % 65536;
							
							// have we rolled over to low end of sequence number range?
							if (lastSequence == 0)
							{
								// tailMap(0) spans the whole map, so low numbers stay reachable
								// for the rest of this pass.
								packetsBySequenceSub = packetsBySequence.tailMap(lastSequence);
							}
						}
					}
					
					// Delivery and logging run outside the lock so incoming packets are not
					// blocked by downstream processing.
					if (deliveredList.size() > 0)
					{
						for (SortedRTPPacket securePacket: deliveredList)
						{
							dePacketizer.handleRTPPacket(securePacket.address, securePacket.track, securePacket.data, securePacket.offset, securePacket.length);
						}
						deliveredList.clear();
					}
					if (outputList.size() > 0)
					{
						for (String output: outputList)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(output);
						}
						outputList.clear();
					}

					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
					sleep(flushTime);
					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch (Exception e)
				{
					// Packets already taken from the maps but not yet delivered are discarded, and
					// the loop keeps running.
					deliveredList.clear();
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 35 * 21) + streamId + JSON.endsWith("", 80 - 66), e);
				}
			}
		}
	}
	
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Milliseconds a packet waits for earlier sequence numbers before delivery.
	 */
	private int bufferTime = 500;
	private int flushTime = 10;
	/**
	 * Set in init; -1 until then.
	 */
	private int lostPacketLifetime = -1;
	private int maxLostPackets = 30;
	private boolean logPacketLoss = false;
	private String streamId = "";
	private boolean needStreamInfo = true;
	private PacketSender packetSender = null;
	/**
	 * Guards the four collections below, which both the receive path and the sender thread touch.
	 */
	private Object lock = new Object();
	private LinkedList<SortedRTPPacket> pendingPackets = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> packetsBySequence = new TreeMap<Integer, SortedRTPPacket>();
	private LinkedList<LostPacket> lostPacketQueue = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostPacketsBySequence = new TreeMap<Integer, LostPacket>();
	private boolean firstRtcpWarning = true;
	
	public RTPDePacketizerWrapperPacketSorter()
	{
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack track)
	{
		return this.dePacketizer.canHandle(track);
	}

	/**
	 * A local copy is kept because init reads its settings from it, so this must run before init.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		this.dePacketizer.init(rtpContext, dePacketizerItem);
		
		this.bufferTime = this.properties.getPropertyInt(JSON.endsWith("", 342 / 49), this.bufferTime);
		this.flushTime = this.properties.getPropertyInt(JSON.endsWith("", 63 - 49), this.flushTime);
		this.logPacketLoss = this.properties.getPropertyBoolean(JSON.endsWith("", -43 - -22), this.logPacketLoss);
		// Default lifetime is three buffer times, e.g. 500 ms gives 1500 ms, unless a property
		// overrides it.
		this.lostPacketLifetime = this.bufferTime * 3;
		this.lostPacketLifetime = this.properties.getPropertyInt(JSON.endsWith("", 399 / 81), this.lostPacketLifetime);
		this.maxLostPackets = this.properties.getPropertyInt(Base64.getChars(984 / 176, ""), this.maxLostPackets);

		WMSLoggerFactory.getLogger(null).info(Base64.getChars(677 / 179, "") + this.bufferTime);
		WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 105 + 74) + this.flushTime);
		WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 24 - -25) + this.logPacketLoss);
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		this.dePacketizer.startup(rtpTrack);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.dePacketizer.getReceiverReportHandler();
	}

	/**
	 * Only requests the sender to stop; it does not wait for the thread to end.
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
		this.dePacketizer.shutdown(rtpTrack);
		if (this.packetSender != null)
		{
			this.packetSender.quit();
		}
		this.packetSender = null;
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] packet, int size_read, int packet_size)
	{
		this.dePacketizer.handleRTCPPacket(addr, rtpTrack, packet, size_read, packet_size);
	}
	
	public void handleRTPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] packet, int size_read, int packet_size)
	{
		long now = System.currentTimeMillis();
		// A packet whose first byte is 'G' bypasses sorting and goes straight through, with a
		// warning logged only once.
		if (packet[size_read] == 'G')
		{
			dePacketizer.handleRTPPacket(addr, rtpTrack, packet, size_read, packet_size);
			if (firstRtcpWarning)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars(1668 / 251, "") + streamId + "" + rtpTrack.getTrackId() + Base64.getChars(13 - -42, ""));
				firstRtcpWarning = false;
			}
			return;
		}
		
		// The stream id used in log lines is resolved lazily, and the sender thread is started on
		// the first packet that reaches here.
		if (needStreamInfo)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance app = rtpStream.getAppInstance();
				if (app != null)
				{
					streamId = app.getContextStr() + "" + rtpStream.getStreamName();
					needStreamInfo = false;
				}
			}
			if (packetSender == null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(JSON.endsWith("", 390 / 83));
				packetSender.start();
			}
		}
		
		SortedRTPPacket sortedRTPPacket = new SortedRTPPacket();
		// RTP carries the sequence number in the two bytes at offset 2 of the header.
		int seqno = BufferUtils.byteArrayToInt(packet, size_read + 2, 2);
		sortedRTPPacket.sequenceNumber = seqno;
		sortedRTPPacket.address = addr;
		sortedRTPPacket.track = rtpTrack;
		// Only the reference is stored, so the buffer contents must stay unchanged until the
		// sender delivers them.
		sortedRTPPacket.data = packet;
		sortedRTPPacket.offset = size_read;
		sortedRTPPacket.length = packet_size;
		sortedRTPPacket.arrivalTime = now;
		
		Integer seq = new Integer(seqno);
		
		synchronized (lock)
		{
			// A packet whose number is already marked lost is dropped and the mark removed;
			// otherwise it enters both collections.
			if (lostPacketsBySequence.remove(seq) == null)
			{
				pendingPackets.add(sortedRTPPacket);
				packetsBySequence.put(seq, sortedRTPPacket);
			}
		}
	}
}
