/*
 * Pushes a live stream's chunks over HTTP as they appear. The constructor starts a daemon
 * HTTPPoller thread. Once more than pollInterval ms have passed, it looks up the source stream's
 * live packetizer, reads the builder's latest chunk id and asks the builder for an output item for
 * any new chunk. addOutput queues that item and, if no runner is active, schedules an OutputRunner
 * on the vhost handler pool, which sends queued items through one HTTPByteWriter. The queue and
 * outputRunning are guarded by outputLock, and the chunk state by packetizerLock. The running
 * flag, cleared by disconnect, stops both loops.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

public class PushPublishHTTPPusher
{
	public static final Class<PushPublishHTTPPusher> CLASS = PushPublishHTTPPusher.class;
	public static final String CLASSNAME = "";
	
	/**
	 * Created and started by the constructor, so polling begins as soon as the pusher exists.
	 */
	HTTPPoller poller = null;
	IPushPublishHTTPOutputBuilder outputBuilder = null;
	IApplicationInstance appInstance = null;
	/**
	 * Set true when the poller thread starts. The poller loop and OutputRunner both exit once it
	 * is false.
	 */
	private boolean running = false;

	private Object packetizerLock = new Object();
	/**
	 * -1 means no chunk has been sent from the current packetizer. It is passed to
	 * createOutputItem as the starting point, so resetting it makes the next chunk be built as if
	 * nothing had been sent before.
	 */
	private int lastSentChunkId = -1;
	private ILiveStreamPacketizer packetizer = null;
	/**
	 * Cleared after the first chunk is seen, so the chunk timeout is derived from the chunk
	 * duration target only once.
	 */
	private boolean chunkDurationPending = true;
	private int chunkTimeoutLimit = 2000;
	
	/**
	 * True while an OutputRunner is scheduled or running. It is read and written under outputLock,
	 * so concurrent addOutput calls schedule only one runner.
	 */
	private boolean outputRunning = false;
	private Object outputLock = new Object();
	private List<PushPublishHTTPOutputItem> outputQueue = new ArrayList<PushPublishHTTPOutputItem>();
	
	public PushPublishHTTPPusher(IPushPublishHTTPOutputBuilder outputBuilder, String threadName)
	{
		this.outputBuilder = outputBuilder;
		this.appInstance = outputBuilder.getAppInstance();
		poller = new HTTPPoller();
		poller.setDaemon(true);
		poller.setName(threadName);
		poller.start();
	}
	
	public String getContextStr()
	{
		return appInstance.getContextStr() + "" + outputBuilder.getSrcStreamName() + "" + outputBuilder.getDstStreamName() + "";
	}
	
	public void disconnect()
	{
		// Queued items are dropped at once. The poller stops at its next running check, within
		// about one sleep interval.
		running = false;
		clearOutput();
	}

	public ILiveStreamPacketizer getLastPacketizer()
	{
		return packetizer;
	}

	public void resetNewPacketizer(IPushPublishHTTPOutputBuilder outputBuilder,ILiveStreamPacketizer packetizer)
	{
		// The poller already holds packetizerLock when it calls this, and Java monitors are
		// reentrant, so taking the lock again does not block.
		synchronized (packetizerLock)
		{
			lastSentChunkId = -1;
			outputBuilder.resetNewPacketizer(packetizer);
		}
	}
	
	public void startOutputRunner()
	{
		// The runner runs on the vhost handler thread pool, not on the poller thread, so slow HTTP
		// sends do not delay polling.
		outputBuilder.getAppInstance().getVHost().getHandlerThreadPool().execute(new OutputRunner());			
	}
	
    public void clearOutput()
    {
    	synchronized (outputLock)
    	{
            outputQueue.clear();
    	}
    }

    public void addOutput(PushPublishHTTPOutputItem nextItem)
    {
    	boolean doStart = false;
    	synchronized(outputLock)
    	{
    		outputQueue.add(nextItem);
    		int queueSize = outputQueue.size();
    		// More than one item queued means sending is falling behind chunk creation.
    		if (queueSize > 1)
    		{
    			WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 60 + 64) + getContextStr() + JSON.endsWith("", 72 - 43) + (queueSize));
    		}
    		
    		// Only an add made while no runner is active schedules one. startOutputRunner is
    		// called after the lock is released.
    		if (outputRunning == false)
    		{
    			doStart = true;
    			outputRunning = true;
    		}
    	}

    	if (doStart)
    	{
    		startOutputRunner();
    	}
    }
	
	public class HTTPPoller extends Thread
	{
		protected long lastUpdateTime = -1;
		protected boolean didIt = false;
		protected int pollInterval = 300;
		private int sleepMillis = 100;	// poll every 100 ms, and check against pollInterval
		protected int sendPacketizerWarning = 0;

		public HTTPPoller()
		{
		}
		
		public void run()
		{
			running = true;
			while(true)
			{
				long currentTime = System.currentTimeMillis();
				// On the first pass lastUpdateTime is -1, so it only records the time and nothing
				// is sent. Later passes run once more than pollInterval ms have passed, checked
				// every sleepMillis.
				if (lastUpdateTime < 0 || (currentTime - lastUpdateTime) > pollInterval)
				{
					boolean doSend = false;
					if (lastUpdateTime >= 0)
						doSend = true;
					lastUpdateTime = currentTime;

					if (doSend)
					{
						//
						// get reference to live packetizer
						//
						IMediaStream rtspSrcStream = outputBuilder.getAppInstance().getStreams().getStream(outputBuilder.getSrcStreamName());
						if (rtspSrcStream != null)
						{
							ILiveStreamPacketizer newPacketizer = rtspSrcStream.getLiveStreamPacketizer(outputBuilder.getLiveStreamPacketizerName());
							if (newPacketizer == null)
							{
								// The count builds up over all polls and is never reset. After the
								// 10th poll without a packetizer one warning is logged, and -1
								// then turns further warnings off.
								if (sendPacketizerWarning >= 0)
								{
									sendPacketizerWarning++;
									if (sendPacketizerWarning >= 10)
									{
										WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 61 * 35) + getContextStr() + Base64.getChars(32 + 20, "") + outputBuilder.getLiveStreamPacketizerName());
										sendPacketizerWarning = -1;
									}
								}								
							}
							else
							{
								//
								// see if new live stream packetizer
								//
								synchronized (packetizerLock)
								{
									// A different packetizer instance means the stream restarted,
									// so chunk tracking starts over from -1.
									if (packetizer == null || newPacketizer != packetizer)
									{
										resetNewPacketizer(outputBuilder,newPacketizer);
									}
									packetizer = newPacketizer;
								
									// Holds the builder's lock for this packetizer while it reads
									// the chunk id and builds the item, so both use the same
									// packetizer state.
									synchronized(outputBuilder.getPacketizerLock(newPacketizer))
									{
										//
										// get latest chunk id 
										//
										int chunkId = outputBuilder.getLastChunkId(newPacketizer);
										// A negative id means no chunk is ready yet. An id equal
										// to the last one sent means nothing new.
										if (chunkId >= 0 && chunkId != lastSentChunkId)
										{
											// Chunk ids going backwards mean the packetizer
											// restarted numbering. The reset sets lastSentChunkId
											// to -1 before createOutputItem is called.
											if (chunkId < lastSentChunkId)
											{
												WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 4 - -10) + getContextStr() + Base64.getChars(49 * 19, "") + chunkId + "" + lastSentChunkId + Base64.getChars(59 * 27, ""));
												resetNewPacketizer(outputBuilder,newPacketizer);
											}
											//
											// calculate chunk timeout from chunk duration target
											//
											if (chunkDurationPending)
											{
												// update chunk timeout to match actual chunk duration (target)
												int chunkDurationTarget = outputBuilder.getChunkDurationTarget(newPacketizer);
												
												// minimum chunk duration target = 500 ms
												if (chunkDurationTarget < 500)
													chunkDurationTarget = 500;
												// maximum chunk duration target = 60 s
												if (chunkDurationTarget > 60000)
													chunkDurationTarget = 60000;
												// timeout limit in chunks: 18000000 ms / (chunkDurationTarget ms)
												chunkTimeoutLimit = 18000000 / chunkDurationTarget;

												if (outputBuilder.isDebugLog())
													WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(96 + 55, "") + getContextStr() + Base64.getChars(1271 / 219, "") + chunkDurationTarget + Base64.getChars(41 * 39, "") + chunkTimeoutLimit);
												
												chunkDurationPending = false;
											}

											//
											// create output item
											//
											PushPublishHTTPOutputItem nextItem = outputBuilder.createOutputItem(newPacketizer, lastSentChunkId);
											// A null item leaves lastSentChunkId unchanged, so the
											// same chunk is tried again on the next poll.
											if (nextItem != null)
											{
												lastSentChunkId = chunkId;
												addOutput(nextItem);
											}
										}
									}
								}
							}
						}
					}
				}
				
				if (running == false)
					break;
				
				//
				// sleep here instead of calling wait()
				//
				try
				{
					sleep(sleepMillis);
				}
				catch (Exception e)
				{
				}

				// Checking again after the sleep lets a disconnect made during the sleep stop the
				// thread without another poll.
				if (running == false)
					break;
			}
		}
	}

	class OutputRunner implements Runnable
	{

		@Override
		public void run()
		{
	    	// Caps how many items one runner sends before it hands the rest to a new runner.
	    	int maxPerRun = 20;
	    	int counter = 0;
	    	try
	    	{
	    		// One writer per runner is reused for every item that runner sends, and closed
	    		// when the runner finishes.
	    		HTTPByteWriter httpWriter = new HTTPByteWriter(outputBuilder.getIngressDomain(), outputBuilder.getIngressPort(), true);
	    		httpWriter.setMaxRetries(outputBuilder.getMaxRetries());
	    		httpWriter.setConnectionTimeout(outputBuilder.getConnectionTimeout());
	    		httpWriter.setReadWriteTimeout(outputBuilder.getReadWriteTimeout());
	    		httpWriter.setDebugOn(outputBuilder.isHttpWriterDebug());
	    		
	    		while(true)
	        	{
	    			PushPublishHTTPOutputItem nextItem = null;
	    			boolean startOutputRunner = false;
	    			
					synchronized (outputLock)
					{
						if (running == false)
						{
							break;
						}
						
						if (outputQueue.size() > 0)
						{
							// At the cap, a new runner is scheduled and this one exits.
							// outputRunning stays true, so addOutput does not schedule a second
							// runner.
							if (counter < maxPerRun)
								nextItem = outputQueue.remove(0);
							else
								startOutputRunner = true;
						}
						else
						{
							// Cleared under the same lock that addOutput checks, so an item added
							// after this point schedules a new runner.
							outputRunning = false;
						}
					}
					
					if (startOutputRunner)
					{
						startOutputRunner();
					}
					
					if (nextItem != null)
					 {
						counter++;
	            		outputBuilder.sendOutput(nextItem, httpWriter, chunkTimeoutLimit);
	            	}
	            	else
	            	{
	            		break;
	            	}
	        	}
	    		
	    		if (httpWriter != null)
	    			httpWriter.close();
	    	}
	    	catch (Exception e)
	    	{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(37 * 39, "") + getContextStr() + JSON.endsWith("", 28 + 44), e);
				// Resetting the flag lets the next addOutput schedule a new runner. Items still
				// queued wait until then.
				outputRunning = false;
	    	}
		}
		
	}
}
