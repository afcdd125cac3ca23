/*
 * Buffers video, audio and data packets per source stream and releases them in packet-timecode
 * order after a delay. Before a packet is queued, its submit time comes from one of three
 * SorterTimecodeMaps, which record when each packet timecode was submitted. For that lookup to
 * hit, the matching add*SubmitTimecode call should come before the add*Packet call. The thread's
 * run loop calls flush every flushInterval ms. flush repeatedly takes the head packets with the
 * lowest packet timecode across all lists while any head was submitted more than bufferSize ms
 * ago. It then sends the collected packets outside the lock and triggers the session's sort-adder
 * workers. All queue access goes through lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderPacketSorterSession extends Thread
{
	/**
	 * TIMECODEMAPCOUNT caps the entries per timecode map. DEFAULTBUFFERSIZE and
	 * DEFAULTFLUSHINTERVAL are in milliseconds.
	 */
	public static final int TIMECODEMAPCOUNT = 500;
	public static final int DEFAULTBUFFERSIZE = 750;
	public static final int DEFAULTFLUSHINTERVAL = 75;

	class SorterStream
	{
		LinkedList<TranscoderPacketSorterHolder> videoPackets = null;
		LinkedList<TranscoderPacketSorterHolder> audioPackets = null;
		LinkedList<TranscoderPacketSorterHolder> dataPackets = null;
		String streamName = null;
		
		SorterStream(String streamName)
		{
			this.streamName = streamName;
		}
		
		/**
		 * Each list is copied into a new LinkedList, but the packet holders inside are shared with
		 * the original.
		 */
		public SorterStream clone()
		{
			SorterStream cloneStream = new SorterStream(streamName);
			if (audioPackets != null)
			{
				cloneStream.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
				cloneStream.audioPackets.addAll(audioPackets);
			}
			if (videoPackets != null)
			{
				cloneStream.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
				cloneStream.videoPackets.addAll(videoPackets);
			}
			if (dataPackets != null)
			{
				cloneStream.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
				cloneStream.dataPackets.addAll(dataPackets);
			}
			return cloneStream;
		}
	}
	
	/**
	 * Maps a packet timecode to the wall-clock milliseconds at which it was recorded. Its own
	 * timecodeLock guards it, separately from the session lock.
	 */
	class SorterTimecodeMap
	{
		List<Long> timecodes = new ArrayList<Long>();
		SortedMap<Long, Long> timecodeMap = new TreeMap<Long, Long>();
		Object timecodeLock = new Object();
		boolean debug = false;
		
		final void addTimecode(long timecode)
		{
			long systemTimecode = System.currentTimeMillis();

			Long systemTimecodeLong = new Long(systemTimecode);
			Long packetTimecodeLong = new Long(timecode);
			
			if (debug)
				System.out.println(JSON.endsWith("", -7 + 117)+packetTimecodeLong.longValue()+JSON.endsWith("", -34 - 54)+systemTimecodeLong.longValue()); 

			synchronized(timecodeLock)
			{
				timecodes.add(packetTimecodeLong);
				timecodeMap.put(packetTimecodeLong, systemTimecodeLong);
				
				// Entries are evicted in insertion order, not key order, until the map is back
				// under the outer timcodeMapCount. A timecode added twice appears twice in the
				// list but only once in the map, with the later wall-clock time, so evicting the
				// older copy drops the entry.
				while (timecodeMap.size() > timcodeMapCount)
				{
					Long key = timecodes.remove(0);
					timecodeMap.remove(key);
				}				
			}
			
			return;
		}
		
		/**
		 * Returns the wall-clock time for an exact key, otherwise for the nearest key, or -1 when
		 * the map is empty.
		 */
		final long findNearestTimecode(long srcSystemTime)
		{
			Long systemTimecodeLong = null;
			Long packetTimecodeLong = new Long(srcSystemTime);

			synchronized(timecodeLock)
			{
				systemTimecodeLong = timecodeMap.get(packetTimecodeLong);
				if (systemTimecodeLong == null)
				{
					if (timecodeMap.size() > 0)
					{
						SortedMap<Long, Long> tailSet = timecodeMap.tailMap(packetTimecodeLong);
						SortedMap<Long, Long> headSet = timecodeMap.headMap(packetTimecodeLong);
	
						// Because the exact key is absent here, the tail map holds only larger
						// keys and the head map only smaller ones. When one side is empty, the
						// other side's closest key is used.
						if (headSet.size() <= 0)
							systemTimecodeLong = tailSet.firstKey();
						else if (tailSet.size() <= 0)
							systemTimecodeLong = headSet.lastKey();
						else
						{
							Long tTimecodeA = tailSet.firstKey();
							Long tTimecodeB = headSet.lastKey();
							
							// The comparison is strict, so a tie goes to the lower key. With keys
							// 100 and 140, a query of 120 picks 100, while a query of 125 picks
							// 140.
							if (Math.abs(srcSystemTime-tTimecodeA.longValue()) < Math.abs(srcSystemTime-tTimecodeB.longValue()))
								systemTimecodeLong = tTimecodeA;
							else
								systemTimecodeLong = tTimecodeB;
						}
						// The chosen key is turned into its recorded wall-clock time, which is the
						// value returned.
						systemTimecodeLong = timecodeMap.get(systemTimecodeLong);
					}
				}
			}
			
			if (systemTimecodeLong != null)
				return systemTimecodeLong.longValue();
			
			return (long)-1;
		}
	}

	protected Map<String, SorterStream> sorterStreams = new HashMap<String, SorterStream>();
	protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap audioTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap dataTimecodeMap = new SorterTimecodeMap();
	
	protected Object lock = new Object();
	/**
	 * Read by every SorterTimecodeMap during eviction, so a change applies to all three maps on
	 * their next insert.
	 */
	protected int timcodeMapCount = TIMECODEMAPCOUNT;
	protected int bufferSize = DEFAULTBUFFERSIZE; //  in milliseconds, used to wait for the other stream synchronized
	protected int flushInterval = DEFAULTFLUSHINTERVAL;
	/**
	 * Guarded by lock. It is cleared only by shutdown and checked by run before and after each
	 * sleep.
	 */
	protected boolean running = true;
	protected String sorterName = null;
	/**
	 * Flush generation counter, stamped on each queued packet and incremented under lock by every
	 * flush call.
	 */
	protected long addIndex = 0;
	
	protected TranscoderSession transcoderSession = null;
	
	class SorterListHolder
	{
		LinkedList<TranscoderPacketSorterHolder> packets = null;
		SorterStream stream = null;
		int kind = 0;
		
		public SorterListHolder(SorterStream stream, int kind, LinkedList<TranscoderPacketSorterHolder> packets)
		{
			this.stream = stream;
			this.kind = kind;
			this.packets = packets;
		}
	}
	
	class SorterItemHolder
	{
		SorterListHolder list = null;
		TranscoderPacketSorterHolder packet = null;
		
		public SorterItemHolder(SorterListHolder list, TranscoderPacketSorterHolder packet)
		{
			this.list = list;
			this.packet = packet;
		}
	}

	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
		
		videoTimecodeMap.debug = false;
	}	
	
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	public void addVideoSubmitTimecode(long submitTimecode)
	{
		videoTimecodeMap.addTimecode(submitTimecode);
	}
	
	public void addAudioSubmitTimecode(long submitTimecode)
	{
		audioTimecodeMap.addTimecode(submitTimecode);
	}
	
	public void addDataSubmitTimecode(long submitTimecode)
	{
		dataTimecodeMap.addTimecode(submitTimecode);
	}
	

	/**
	 * If no mapping is found, the packet keeps whatever submitTimecode the caller set.
	 */
	public void addVideoPacket(String srcStreamName, TranscoderPacketSorterHolder newPacket)
	{
		long mappedSubmitTimecode = videoTimecodeMap.findNearestTimecode(newPacket.packetTimecode);
		if (mappedSubmitTimecode >= 0)
			newPacket.submitTimecode = mappedSubmitTimecode;

		synchronized(lock)
		{
			SorterStream sorterStream = sorterStreams.get(srcStreamName);
			
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(srcStreamName);
				sorterStreams.put(srcStreamName, sorterStream);
			}
			if (sorterStream.videoPackets == null)
				sorterStream.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
			
			// Raising the submit time to at least the previous tail's keeps each list
			// non-decreasing. flush relies on this, because it inspects only the head of each
			// list.
			if (sorterStream.videoPackets.size() > 0)
			{
				TranscoderPacketSorterHolder holder = sorterStream.videoPackets.get(sorterStream.videoPackets.size()-1);
				if (newPacket.submitTimecode < holder.submitTimecode)
					newPacket.submitTimecode = holder.submitTimecode;
			}
			
			newPacket.addIndex = addIndex;
			sorterStream.videoPackets.add(newPacket);
		}

		return;
	}
	
	/**
	 * Works the same way as addVideoPacket, but uses the audio map and list.
	 */
	public void addAudioPacket(String srcStreamName, TranscoderPacketSorterHolder newPacket)
	{
		long mappedSubmitTimecode = audioTimecodeMap.findNearestTimecode(newPacket.packetTimecode);
		if (mappedSubmitTimecode >= 0)
			newPacket.submitTimecode = mappedSubmitTimecode;

		synchronized(lock)
		{
			SorterStream sorterStream = sorterStreams.get(srcStreamName);
			
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(srcStreamName);
				sorterStreams.put(srcStreamName, sorterStream);
			}
			if (sorterStream.audioPackets == null)
				sorterStream.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
			
			if (sorterStream.audioPackets.size() > 0)
			{
				TranscoderPacketSorterHolder holder = sorterStream.audioPackets.get(sorterStream.audioPackets.size()-1);
				if (newPacket.submitTimecode < holder.submitTimecode)
					newPacket.submitTimecode = holder.submitTimecode;
			}
			
			newPacket.addIndex = addIndex;
			sorterStream.audioPackets.add(newPacket);
		}

		return;
	}
	
	/**
	 * Works the same way as addVideoPacket, but uses the data map and list.
	 */
	public void addDataPacket(String srcStreamName, TranscoderPacketSorterHolder newPacket)
	{
		long mappedSubmitTimecode = dataTimecodeMap.findNearestTimecode(newPacket.packetTimecode);
		if (mappedSubmitTimecode >= 0)
			newPacket.submitTimecode = mappedSubmitTimecode;

		synchronized(lock)
		{
			SorterStream sorterStream = sorterStreams.get(srcStreamName);
			
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(srcStreamName);
				sorterStreams.put(srcStreamName, sorterStream);
			}
			if (sorterStream.dataPackets == null)
				sorterStream.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
			
			if (sorterStream.dataPackets.size() > 0)
			{
				TranscoderPacketSorterHolder holder = sorterStream.dataPackets.get(sorterStream.dataPackets.size()-1);
				if (newPacket.submitTimecode < holder.submitTimecode)
					newPacket.submitTimecode = holder.submitTimecode;
			}
			
			newPacket.addIndex = addIndex;
			sorterStream.dataPackets.add(newPacket);
		}

		return;
	}

	
	public int getTimcodeMapCount()
	{
		return timcodeMapCount;
	}
	
	public void setTimcodeMapCount(int timcodeMapCount)
	{
		this.timcodeMapCount = timcodeMapCount;
	}
	
	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public int getFlushInterval()
	{
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public String getSorterName()
	{
		return sorterName;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}
	
	/**
	 * A single pass that releases every packet due at this moment. Packets that arrive during the
	 * pass are appended to the same lists and can be picked up if they are due.
	 */
	public void flush()
	{
		long systemTimecode = System.currentTimeMillis();
		// Cutoff for release. For example, at 10000 ms with bufferSize 750, any head submitted
		// before 9250 keeps the loop going.
		long submitTimecode = systemTimecode - (long)bufferSize;
		long minTimecode = -1;
		
		// make a copy of the packet list by reference because we may take a while to run through all the packets
		LinkedList<SorterListHolder> packetHolderSetCopy = new LinkedList<SorterListHolder>();
		
		synchronized(lock)
		{
			// The snapshot holds references to the live lists, not copies, so later removals act
			// on the real queues.
			Collection<SorterStream> groupRefs = sorterStreams.values();

			// list kinds: 18 data, 8 audio, 9 video
			for(Iterator<SorterStream> gri=groupRefs.iterator(); gri.hasNext();)
			{
				SorterStream sorterStream = gri.next();
	
				if (sorterStream.dataPackets != null)
					packetHolderSetCopy.add(new SorterListHolder(sorterStream, 18, sorterStream.dataPackets));
				if (sorterStream.audioPackets != null)
					packetHolderSetCopy.add(new SorterListHolder(sorterStream, 8, sorterStream.audioPackets));
				if (sorterStream.videoPackets != null)
					packetHolderSetCopy.add(new SorterListHolder(sorterStream, 9, sorterStream.videoPackets));
			}
			
			addIndex++;
		}
		
		// With no streams yet, the pass ends without touching the sort-adder workers.
		if (packetHolderSetCopy.size() <= 0)
			return;

		LinkedList<SorterItemHolder> sendList = new LinkedList<SorterItemHolder>();
		
		while(true)
		{
			boolean getMoreItems = false;
			synchronized(lock)
			{
				// keep looping while any list still holds a packet submitted before the buffer cutoff
				for(Iterator<SorterListHolder> li=packetHolderSetCopy.iterator(); li.hasNext();)
				{
					SorterListHolder slHolder = li.next();
					
					if (slHolder.packets.size() > 0)
					{
						TranscoderPacketSorterHolder packetHolder = slHolder.packets.peek();
						// One overdue head is enough. Once the loop continues, the lowest packet
						// timecode is taken even from lists whose heads are not yet due. For
						// example, an audio head at timecode 30 submitted at 9600 leaves before a
						// due video head at 40.
						if (packetHolder.submitTimecode < submitTimecode)
						{
							getMoreItems = true;
							break;
						}
					}
				}
			}
			
			if (!getMoreItems)
				break;

			// find the minimum collection of frames from the submission list
			long nextItemTimecode = -1;
			LinkedList<SorterListHolder> nextItemSl = new LinkedList<SorterListHolder>();
			
			synchronized(lock)
			{
				for(Iterator<SorterListHolder> li=packetHolderSetCopy.iterator(); li.hasNext();)
				{
					SorterListHolder slHolder = li.next();
					
					if (slHolder.packets.size() <= 0)
						continue;
					
					TranscoderPacketSorterHolder packetHolder = slHolder.packets.peek();
					// Finds the lowest head packet timecode. It collects every list whose head has
					// that timecode, so packets with equal timecodes in different lists are
					// released together.
					if (nextItemTimecode < 0 || packetHolder.packetTimecode < nextItemTimecode)
					{
						nextItemTimecode = packetHolder.packetTimecode;
						nextItemSl.clear();
					}
					if (packetHolder.packetTimecode == nextItemTimecode)
					{
						nextItemSl.add(slHolder);
					}				
				}
			}
			
			if (nextItemSl.size() <= 0)
				break;
			
			// The heads are removed in a separate locked step, so the chosen lists may have been
			// appended to meanwhile, but their heads stay the same.
			synchronized(lock)
			{
				for(Iterator<SorterListHolder> nli=nextItemSl.iterator(); nli.hasNext();)
				{
					SorterListHolder slHolder = nli.next();
					TranscoderPacketSorterHolder packetHolder = slHolder.packets.remove();
					sendList.add(new SorterItemHolder(slHolder, packetHolder));
				}
				nextItemSl.clear();				
			}
		}
		
		// Sending happens after all selection and outside the lock, in the merged timecode order
		// built above.
		if (sendList.size() > 0)
		{
			for(Iterator<SorterItemHolder> shi=sendList.iterator(); shi.hasNext();)
			{
				SorterItemHolder shHolder = shi.next();
				
				shHolder.packet.send();
			}
			
			for(Iterator<TranscoderWorkerSortAdder> sai=transcoderSession.getSortAdderWorkers().iterator(); sai.hasNext();)
			{
				TranscoderWorkerSortAdder sortAdderWorker = sai.next();
				sortAdderWorker.runIfNeeded();
			}
		}
	}

	/**
	 * An exception thrown by flush is logged and the loop keeps going. An interrupted sleep is
	 * ignored, so the loop ends only when running is cleared.
	 */
	public void run()
	{
		while(true)
		{
			try
			{
				flush();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).info(Base64.getChars(359 / 95, "")+sorterName+Base64.getChars(9 * 47, "")+e.toString());
			}
			
			synchronized(lock)
			{
				if (!running)
					break;
			}

			try
			{
				sleep(flushInterval);
			}
			catch(Exception e)
			{
			}
			
			synchronized(lock)
			{
				// Checking again after the sleep lets shutdown stop the thread without running one
				// more flush.
				if (!running)
					break;
			}
		}
	}
}
