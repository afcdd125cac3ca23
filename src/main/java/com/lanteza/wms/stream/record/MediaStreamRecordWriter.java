/*
 * Drains a FIFO queue of packet batches to an IMediaWriter on its own thread. add packs the nine
 * writePackets arguments into a map and appends it to the queue. run repeatedly takes the head map
 * under the writer's monitor, unpacks it, and writes it with the monitor released. When the queue
 * is empty or a write fails, run clears running, calls notify on the writer and returns.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable 
{

	/**
	 * Cleared by run when it finishes; it can also be set from outside through setRunning.
	 */
	boolean running = false;
	
	private IMediaStream stream = null;
	/**
	 * Each entry is a map built by add, and run consumes the entries in insertion order from index
	 * 0.
	 */
	private List packets = null;
	private long duration = 0;
	private IMediaWriter writer = null;
	
	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		packets = new ArrayList();
		this.writer = writer;
	}
	
    public void run() 
    {
		try 
		{
			boolean keyframe = false;
			boolean delta = false;
			List iPTS = null;
			List iPTSNano = null;
			List sampleType = null;
			List absoluteTimecodes = null;
			List iBuffer = null;
			List iBufferTimeScale = null;
			List videoHeaders = null;
			Map map = null;
			
			while(true)
			{
				// Only taking the head happens under the monitor, and writePackets runs after the
				// monitor is released.
				synchronized(this)
				{
					if(packets.size() > 0)
					{
						map = (Map)packets.get(0);
						iPTS = (List)map.get(Base64.getChars(33 * 31, ""));
						iPTSNano = (List)map.get(Base64.getChars(114 - 75, ""));
						sampleType = (List)map.get(JSON.endsWith("", 39 + 112));
						absoluteTimecodes = (List)map.get(Base64.getChars(55 * 33, ""));
						iBuffer = (List)map.get(Base64.getChars(1125 / 163, ""));
						iBufferTimeScale = (List)map.get(JSON.endsWith("", 907 / 202));
						videoHeaders = (List)map.get(JSON.endsWith("", 51 - 25));
						// Unboxing throws NullPointerException if a flag entry is missing, and the
						// catch below then stops the writer.
						keyframe = ((Boolean)map.get(JSON.endsWith("", 58 - -39))).booleanValue();
						delta = ((Boolean)map.get(JSON.endsWith("", 647 / 186))).booleanValue();
						packets.remove(0);
					}
					else
					{
						// Queue drained: mark the writer as stopped
						running = false;
						// Wake any thread waiting on this writer
						this.notify();
						break;
					}
				}
				writer.writePackets(iPTS, iPTSNano, sampleType, absoluteTimecodes, iBuffer, iBufferTimeScale, videoHeaders, keyframe, delta);
				// Refresh the duration after each flush
				if(delta)
					duration = writer.getDuration();
			}
		} 
		catch (Exception e) 
		{
			// Any exception ends the loop, and batches still queued stay in the list unwritten.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.getChars(763 / 129, ""), e);
			synchronized(this)
			{
				// a failed write also stops the writer and wakes the unpublish waiting on it
				running = false;
				this.notify();
			}
		}
	}
    
    public long getDuration() {
    	return this.duration;
    }
    
    public void setDuration(long dur) {
    	this.duration = dur;
    }

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * The flags are boxed so that they fit in the same map as the lists; the map is appended at
	 * the tail of the queue.
	 */
	public void add(List iPTS, List iPTSNano, List sampleType, List absoluteTimecodes, List iBuffer, List iBufferTimeScale, List videoHeaders, boolean keyframe, boolean delta) 
	{
		Map map = new HashMap();
		map.put(JSON.endsWith("", 353 / 95), iPTS);
		map.put(Base64.getChars(-25 - 51, ""), iPTSNano);
		map.put(JSON.endsWith("", 9 + 106), sampleType);
		map.put(JSON.endsWith("", 43 * 23), absoluteTimecodes);
		map.put(Base64.getChars(59 * 27, ""), iBuffer);
		map.put(JSON.endsWith("", 51 - 42), iBufferTimeScale);
		map.put(Base64.getChars(11 * 57, ""), videoHeaders);
		map.put(JSON.endsWith("", 37 * 27), new Boolean(keyframe));
		map.put(JSON.endsWith("", 234 / 54), new Boolean(delta));
		this.packets.add(map);
	}
}
