/*
 * Tracks the health of one media stream by scanning its play-packet queue on each call and
 * reducing what it finds to one of the integer MONITORSTATE codes. init binds the stream and the
 * debug flag. Each monitor() call reads only packets newer than the last sequence number seen and
 * compares each packet's absolute timecode with the previous packet of the same kind. It then
 * checks start, stream, video and audio timeouts against the wall clock before applying the
 * tolerance and AV sync flags. Thresholds, counters and state are read and written under one
 * shared lock, and reset() returns everything to the not-started state.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

/**
 * Holds per-stream scan progress, last-seen timecodes and configurable thresholds; a timeout of
 * zero or less turns that check off, as the timeout checks in monitor() require a positive value.
 */
public class MediaStreamMonitor
{    
	/**
	 * Set to true by init when the class logger has debug enabled; monitor() then logs a one-line
	 * summary of every scan.
	 */
	public boolean debugLog=false;
	
	/**
	 * State: monitor - stream healthy
	 */
	static public final int MONITORSTATE_HEALTHY=0;
	/**
	 * State: monitor - stream not started
	 */
	static public final int MONITORSTATE_NOTSTARTED=1;
	/**
	 * State: monitor - stream start timeout
	 */
	static public final int MONITORSTATE_STREAMSTARTUPTIMEOUT=2;
	/**
	 * State: monitor - stream timeout
	 */
	static public final int MONITORSTATE_STREAMTIMEOUT=3;
	/**
	 * State: monitor - video out of negative tolerance
	 */
	static public final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE=4;
	/**
	 * State: monitor - video out of positive tolerance
	 */
	static public final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE=5;
	/**
	 * State: monitor - audio out of negative tolerance
	 */
	static public final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE=6;
	/**
	 * State: monitor - audio out of positive tolerance
	 */
	static public final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE=7;
	/**
	 * State: monitor - data out of negative tolerance
	 */
	static public final int MONITORSTATE_DATAOUTOFNEGTOLERANCE=8;
	/**
	 * State: monitor - data out of positive tolerance
	 */
	static public final int MONITORSTATE_DATAOUTOFPOSTOLERANCE=9;
	/**
	 * State: monitor - AV sync out of tolerance
	 */
	static public final int MONITORSTATE_AVSYNCOUTOFTOLERANCE=10;
	/**
	 * State: monitor - video start timeout
	 */
	static public final int MONITORSTATE_VIDEOSTARTUPTIMEOUT=11;
	/**
	 * State: monitor - video timeout
	 */
	static public final int MONITORSTATE_VIDEOTIMEOUT=12;
	/**
	 * State: monitor - audio start timeout
	 */
	static public final int MONITORSTATE_AUDIOSTARTUPTIMEOUT=13;
	/**
	 * State: monitor - audio timeout
	 */
	static public final int MONITORSTATE_AUDIOTIMEOUT=14;
	
	/**
	 * Guards the stream reference, the scan state and every threshold; getLock hands it out so
	 * callers can synchronize on the same object.
	 */
	protected Object lock = new Object();
	protected IMediaStream stream = null;
	/**
	 * Starts as NOTSTARTED; monitor() moves it to HEALTHY only from NOTSTARTED, so a fault code
	 * stays until a later fault overwrites it or reset() runs.
	 */
	protected int healthState = MONITORSTATE_NOTSTARTED;
	/**
	 * Sequence number of the last packet examined, or -1 when the next scan must read the whole
	 * queue.
	 */
	protected long lastSeq = -1;
	/**
	 * Absolute timecode of the last video packet seen; -1 means none yet, which skips the gap
	 * check for the next video packet and the AV sync check.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	/**
	 * Wall-clock times (from System.currentTimeMillis) of the monitor() call that last saw each
	 * packet kind; these are scan times, not packet times.
	 */
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	/**
	 * Wall-clock time of the last scan that found at least one new packet; the stream timeout is
	 * measured from here.
	 */
	protected long lastNewPacketsRT = -1;
	/**
	 * Wall-clock time of the first monitor() call since construction or reset; the stream, video
	 * and audio start timeouts are measured from it.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	/**
	 * Becomes true the first time a scan finds a non-empty queue and stays true until reset().
	 */
	protected boolean isStreamStarted = false;
	/**
	 * Running counts of individual out-of-tolerance events. They grow even when the matching check
	 * is disabled and are cleared only by reset().
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;

	/**
	 * Milliseconds allowed from the first monitor() call until the queue first holds packets.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	/**
	 * Milliseconds allowed with no new packets once the stream has started.
	 */
	protected int streamMonitorStreamTimeout = 12000;

	/**
	 * Video and audio start and gap timeouts in milliseconds; zero leaves each check off.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;

	/**
	 * When enabled, a jump between consecutive video timecodes above the positive bound or below
	 * the negative bound sets a video tolerance state. For example, with 3000/-500, going from
	 * 10000 to 13500 (+3500) is positive and from 10000 to 9400 (-600) is negative.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	/**
	 * Largest allowed absolute difference between the last video and the last audio timecode.
	 */
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;

	public MediaStreamMonitor()
	{
	}

    /**
     * Stores the stream without taking the lock and samples the logger's debug level once, so a
     * later change to the log level is not picked up until init runs again.
     */
    public void init(IMediaStream stream)
    {
    	this.stream = stream;
    	
    	if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
    		debugLog=true;
    }

    /**
     * Exposes the internal lock so callers can group several accessor calls atomically with
     * monitor().
     */
    public Object getLock()
    {
    	return lock;
    }
    
	/**
	 * Drops the stream reference; later scans find no packets, so start or stream timeouts can
	 * then fire.
	 */
	public void close()
	{
		stream = null;
	}

	/**
	 * Clears only the per-scan progress (sequence, timecodes, receive times), leaving the start
	 * state, first-monitor time and counters untouched. monitor() uses it when packets were lost
	 * from the queue between scans.
	 */
	private final void resetLastTimestamps()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}
	
	/**
	 * Logs the stream description, then under the lock restores every field set by monitor() to
	 * its initial value; thresholds are kept.
	 */
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(JSON.endsWith("Naaof[}xnm`C`~xf|f;drk|n@", 156 / 47)+getStreamDescription()+"]");
		synchronized(lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;
			resetLastTimestamps();
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			isStreamStarted = false;
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}
	
	/**
	 * Gives a fixed placeholder text when no stream is bound, otherwise the stream's context
	 * string, for use in log lines.
	 */
	private final String getStreamDescription()
	{
		return (stream==null)?(JSON.endsWith("$<8::!9", 85 + 28)):stream.getContextStr();		
	}
	
	/**
	 * Runs one health check. Call it periodically: every timeout compares the current time with
	 * times stored by earlier calls. Any exception is logged and swallowed, and fields already
	 * updated keep their new values.
	 */
	public void monitor()
	{
		try
		{
			long nowTC = System.currentTimeMillis();
			
			long timeSinceLastMonitor = 0;
			// The gap since the previous call is only reported in the debug log; on the first call
			// it stays 0.
			if (lastMonitorTC > 0)
				timeSinceLastMonitor = nowTC - lastMonitorTC;
			lastMonitorTC = nowTC;
			
			// Only the first call after construction or reset() sets this, anchoring all start
			// timeouts.
			if (firstMonitorTC < 0)
			{
				// save the first activity check to catch the stream start delay
				firstMonitorTC = nowTC;
			}
			
			long firstSeqProcessed = -1;
			long lastSeqProcessed = -1;
			
			// Per-call results; the flags record whether any packet in this scan crossed a bound,
			// and the TC values keep the last offending gap for the debug log.
			boolean foundPackets = false;
			boolean newPackets = false;
			boolean videoPosOutOfTolerance = false;
			boolean audioPosOutOfTolerance = false;
			boolean dataPosOutOfTolerance = false;
			boolean videoNegOutOfTolerance = false;
			boolean audioNegOutOfTolerance = false;
			boolean dataNegOutOfTolerance = false;
			boolean avSyncOutOfTolerance = false;
			int numPackets = 0;
			int numAudio = 0;
			int numVideo = 0; 
			int numData = 0;
			
			long audioOutOfToleranceTC = 0;
			long videoOutOfToleranceTC = 0;
			long dataOutOfToleranceTC = 0;
			
			// Everything from the queue scan to the state update happens under the lock, so
			// accessors never see half-updated state.
			synchronized(lock)
			{
				if (stream != null)
				{
					List<AMFPacket> playPackets = stream.getPlayPackets();
					if (playPackets != null)
					{
						int nPlayPackets = playPackets.size();
						
						if (nPlayPackets>0)
						{
							foundPackets = true;
							
							// The newest packet's sequence number tells how many packets arrived
							// since lastSeq.
							AMFPacket lastPlayPacket = playPackets.get(nPlayPackets-1);
							
							int ps = 0;
							// Start index: for example, with 100 queued packets, a newest sequence
							// of 1050 and lastSeq 1040, ps = 100 - 10 = 90, so indexes 90..99 are
							// read. If nothing arrived, ps equals the queue size and the loop does
							// not run.
							if (lastSeq < 0)
							{
								// this is the first monitor activity check, so check all play packets to init the timestamps
								ps = 0;
							}
							else
							{
								// there was a previous check, so we only need to check the packets missed since the last check
								ps = (int)(nPlayPackets-(lastPlayPacket.getSeq()-lastSeq));
								// A negative start means more packets arrived than the queue holds
								// (100 queued, newest 1050, lastSeq 900 gives -50). The old
								// timecodes no longer border the first queued packet, so they are
								// cleared to avoid a false gap.
								if (ps < 0)
								{
									// pack queue is smaller than packets missed - reset timestamps
									resetLastTimestamps();
									ps = 0;
								}
							}

							// Each packet updates lastSeq, so the next scan resumes after the
							// newest packet read even if this loop ends early through an
							// exception.
							for (int i=ps; i<nPlayPackets; i++)
							{
								AMFPacket amfPacket = playPackets.get(i);
								lastSeq = amfPacket.getSeq();
								numPackets++;

								int packetType = amfPacket.getType();
								long tc = amfPacket.getAbsTimecode();
								
								if (firstSeqProcessed  < 0)
									firstSeqProcessed = lastSeq;
								lastSeqProcessed  = lastSeq;
								
								switch(packetType)
								{
									case 9: // video
										// A positive gap is checked before a negative one, so one
										// packet counts at most once. The first packet of a kind
										// only seeds lastVideoTC.
										if (lastVideoTC>=0)
										{
											if (tc-lastVideoTC>streamMonitorVideoTCPosTolerance)
											{
												videoPosOutOfTolerance = true;
												videoOutOfToleranceTC = (tc-lastVideoTC);
												videoOutOfToleranceCount++;
											}
											else if (tc-lastVideoTC<streamMonitorVideoTCNegTolerance)
											{
												videoNegOutOfTolerance = true;
												videoOutOfToleranceTC = (tc-lastVideoTC);
												videoOutOfToleranceCount++;
											}
										}
										lastVideoTC = tc;
										lastVideoRT = nowTC;
										numVideo++;
										break;
									case 8: // audio
										if (lastAudioTC>=0)
										{
											if (tc-lastAudioTC>streamMonitorAudioTCPosTolerance)
											{
												audioPosOutOfTolerance = true;
												audioOutOfToleranceTC = (tc-lastAudioTC);
												audioOutOfToleranceCount++;
											}
											else if (tc-lastAudioTC<streamMonitorAudioTCNegTolerance)
											{
												audioNegOutOfTolerance = true;
												audioOutOfToleranceTC = (tc-lastAudioTC);
												audioOutOfToleranceCount++;
											}
										}
										lastAudioTC = tc;
										lastAudioRT = nowTC;
										numAudio++;
										break;
									case 15: // data (AMF3)
									case 18: // data (AMF0)
										if (lastDataTC>=0)
										{
											if (tc-lastDataTC>streamMonitorDataTCPosTolerance)
											{
												dataPosOutOfTolerance = true;
												dataOutOfToleranceTC = (tc-lastDataTC);
												dataOutOfToleranceCount++;
											}
											else if (tc-lastDataTC<streamMonitorDataTCNegTolerance)
											{
												dataNegOutOfTolerance = true;
												dataOutOfToleranceTC = (tc-lastDataTC);
												dataOutOfToleranceCount++;
											}
										}
										lastDataTC = tc;
										lastDataRT = nowTC;
										numData++;
										break;
								}
								
								// AV sync is checked after every audio or video packet once both
								// kinds have been seen. A lasting offset therefore adds one count
								// per packet, not one per scan.
								if (lastVideoTC >= 0 && lastAudioTC >=0)
								{
									if (packetType == 9 || packetType == 8)
									{
										if (Math.abs(lastVideoTC-lastAudioTC)>streamMonitorAVSyncTolerance)
										{
											avSyncOutOfTolerance = true;
											avSyncOutOfToleranceCount++;
										}
									}
								}
							}
							
							// numPackets is zero when the queue is non-empty but holds nothing
							// new; foundPackets is still true in that case.
							newPackets = (numPackets>0);
						}
					}
				}
				
				// -1 means no fault found yet. Each later check runs only while this stays
				// negative, which gives the fault precedence described below.
				int latestState = -1;
				
				// A non-empty queue marks the stream started even if every packet was read before.
				if (!isStreamStarted)
				{
					// The stream is pending start - check for packets
					if (foundPackets)
					{
						// packets were found
						isStreamStarted = true;
					}
					else if (nowTC-firstMonitorTC>streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
					{
						// way too long without starting the stream
						latestState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
					}
				}

				// Skipped when the start timeout fired in this call, so a stream that has not
				// started reports only that state.
				if (isStreamStarted && latestState < 0)
				{
					// The stream is started - check for and handle various timeouts

					if (newPackets)
					{
						// remember when new packets were last seen
						lastNewPacketsRT = nowTC;
					}
					else if (nowTC-lastNewPacketsRT>streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
					{
						// timed out - no packets recently
						latestState = MONITORSTATE_STREAMTIMEOUT;
					}

					if (latestState < 0)
					{	
						// A kind never seen is judged by its start timeout from firstMonitorTC. A
						// kind seen before but absent from this scan is judged by its gap timeout
						// from the last scan that saw it.
						if (lastVideoTC < 0)
						{
							// video timecode not found
							if (streamMonitorVideoStartTimeout > 0 && nowTC-firstMonitorTC>streamMonitorVideoStartTimeout)
								latestState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
						}
						else
						{
							if (numVideo <= 0)
							{
								// no video packets recently
								if (streamMonitorVideoTimeout > 0 && nowTC-lastVideoRT>streamMonitorVideoTimeout)
									latestState = MONITORSTATE_VIDEOTIMEOUT;
							}
						}

						if (latestState < 0)
						{
							if (lastAudioTC < 0)
							{
								// audio timecode not found
								if (streamMonitorAudioStartTimeout > 0 && nowTC-firstMonitorTC>streamMonitorAudioStartTimeout)
									latestState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
							}
							else
							{
								if (numAudio <= 0)
								{
									// no audio packets recently
									if (streamMonitorAudioTimeout > 0 && nowTC-lastAudioRT>streamMonitorAudioTimeout)
										latestState = MONITORSTATE_AUDIOTIMEOUT;
								}
							}

							// Each enabled tolerance check overwrites the one before it, so AV
							// sync beats data, data beats audio and audio beats video when several
							// fire in the same scan.
							if (latestState < 0)
							{	
								// Within one kind, a negative jump wins over a positive one when
								// both happened in the same scan.
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (videoNegOutOfTolerance)
									{
										latestState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									}
									else if (videoPosOutOfTolerance)
									{
										latestState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
									}
								}

								if (streamMonitorAudioTCToleranceEnable)
								{
									if (audioNegOutOfTolerance)
									{
										latestState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									}
									else if (audioPosOutOfTolerance)
									{
										latestState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
									}
								}

								if (streamMonitorDataTCToleranceEnable)
								{
									if (dataNegOutOfTolerance)
									{
										latestState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									}
									else if (dataPosOutOfTolerance)
									{
										latestState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
									}
								}

								if (streamMonitorAVSyncToleranceEnable)
								{
									if (avSyncOutOfTolerance)
									{
										latestState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
									}
								}
							}
						}
					}
				}

				// Fault codes replace the state directly, while a clean scan only promotes
				// NOTSTARTED to HEALTHY, so a recorded fault stays visible to getHealthState until
				// reset() or a newer fault.
				if (latestState>=0)
				{
					healthState = latestState;
				}
				else
				{
					if (healthState==MONITORSTATE_NOTSTARTED && isStreamStarted)
						healthState = MONITORSTATE_HEALTHY;
				}
				
				if (debugLog)
				{
					StringBuffer buf = new StringBuffer();
					// The debug line holds the interval since the last call, the sequence range
					// read and lastSeq, the state code, packet counts (total/audio/video/data),
					// each kind's count:enabled:last gap, and the AV sync count:enabled.
					buf.append(Base64.getChars(1600 / 235, "Kbl`kXx\u007fkn}\\}}}aye6tuuuiqm[")+getStreamDescription()+JSON.endsWith("\u0012j", 3 * 37));
					
					buf.append(Base64.getChars(46 + 69, "s=;5m")+timeSinceLastMonitor);
					buf.append(Base64.getChars(118 - 14, "h;+%+(t")+firstSeqProcessed+"-"+lastSeqProcessed+":"+lastSeq);
					buf.append(Base64.getChars(21 * 25, "-}{qew)")+healthState);
					buf.append(Base64.getChars(49 - 50, "\u007ft.c,r*b=")+numPackets+"/"+numAudio+"/"+numVideo+"/"+numData);
					buf.append(JSON.endsWith("%gSge0", 650 / 129)+audioOutOfToleranceCount+":"+streamMonitorAudioTCToleranceEnable+":"+audioOutOfToleranceTC);
					buf.append(JSON.endsWith("/fE}\u007f.", 3 * 5)+videoOutOfToleranceCount+":"+streamMonitorVideoTCToleranceEnable+":"+videoOutOfToleranceTC);
					buf.append(Base64.getChars(805 / 123, "&c\\ff1")+dataOutOfToleranceCount+":"+streamMonitorDataTCToleranceEnable+":"+dataOutOfToleranceTC);
					buf.append(Base64.getChars(84 + 48, "$vRhd3")+avSyncOutOfToleranceCount+":"+streamMonitorAVSyncToleranceEnable);

					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(buf.toString());
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged with the exception and not rethrown, so a scheduler calling
			// monitor() keeps running.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(JSON.endsWith("HccahY\u007f~hob]~|z`zd9uvtrhrl?", 1046 / 181),e);
		}
	}
	
	public int getHealthState()
	{
		synchronized(lock)
		{
			return healthState;
		}
	}
	
	/**
	 * Maps a state code to a display name. Any code other than the fifteen constants keeps the
	 * default text set before the switch.
	 */
	static public String healthStateToName(int healthState)
	{
		String healthStateName = JSON.endsWith("<$ \"\"9!", 41 * 33);

		switch(healthState)
		{
			case MONITORSTATE_HEALTHY: 
				healthStateName = JSON.endsWith("nbie~cu", 652 / 102);
				break;
			case MONITORSTATE_NOTSTARTED: 
				healthStateName = JSON.endsWith("!?%r  4$#==", 51 + 28);
				break;
			case MONITORSTATE_STREAMSTARTUPTIMEOUT: 
				healthStateName = Base64.getChars(45 + 58, "4<;/*!m=;1#&&$u\">5<5.(");
				break;
			case MONITORSTATE_STREAMTIMEOUT: 
				healthStateName = Base64.getChars(118 + 108, "176 '*h=#&)\";;");
				break;
			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE: 
				healthStateName = Base64.getChars(54 - 43, "}eik`0~gg4zp7v|};hrrzr`l`a");
				break;
			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE: 
				healthStateName = Base64.getChars(-18 - -37, "e}qsx8voo<rx?pnq#pjjbzhdhi");
				break;
			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE: 
				healthStateName = Base64.getChars(61 + 96, "|k{in\"lqq&hn)dnk-z`|t`rzvs");
				break;
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE: 
				healthStateName = JSON.endsWith("bqaoh(f\u007f\u007f,bh/`~a3`zzrjxtxy", 593 / 182);
				break;
			case MONITORSTATE_DATAOUTOFNEGTOLERANCE: 
				healthStateName = Base64.getChars(7 * 25, "kqes3{`b7w\u007f:uyz>k/-'1%+%\"");
				break;
			case MONITORSTATE_DATAOUTOFPOSTOLERANCE: 
				healthStateName = JSON.endsWith("kqes3{`b7w\u007f:ksn>komgqekeb", 17 - 2);
				break;
			case MONITORSTATE_AVSYNCOUTOFTOLERANCE: 
				healthStateName = Base64.getChars(-50 - 39, "f~zseo-azd1}u4ay{}k{u\u007fx");
				break;
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT: 
				healthStateName = Base64.getChars(3 + 3, "pnlle+\u007fyo}ddb3`|{rwln");
				break;
			case MONITORSTATE_VIDEOTIMEOUT: 
				healthStateName = Base64.getChars(-2 - -7, "socmf*\u007fe`k`ee");
				break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT: 
				healthStateName = Base64.getChars(19 + 39, "{nxtq?35#1006g< '.#8:");
				break;
			case MONITORSTATE_AUDIOTIMEOUT: 
				healthStateName = JSON.endsWith("\u007fj$(-c0,+\"'<>", 33 + 29);
				break;
		}
		
		return healthStateName;
	}

	/**
	 * The threshold accessors below all read or write under the shared lock, so a change made
	 * while monitor() runs takes effect from the next scan.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}
	public void setStreamMonitorStreamStartTimeout(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorStreamStartTimeout = timeout;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamTimeout;
		}
	}
	public void setStreamMonitorStreamTimeout(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorStreamTimeout = timeout;
		}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}
	public void setStreamMonitorVideoTCToleranceEnable(boolean enable)
	{
		synchronized(lock)
		{
			streamMonitorVideoTCToleranceEnable = enable;
		}
	}

	/**
	 * Gaps are differences of packet absolute timecodes, so these bounds are in the same units as
	 * those timecodes. The negative bound is meant to be a negative number, since it is compared
	 * with a less-than test.
	 */
	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}
	public void setStreamMonitorVideoTCPosTolerance(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorVideoTCPosTolerance = timeout;
		}
	}
	
	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}
	public void setStreamMonitorVideoTCNegTolerance(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorVideoTCNegTolerance = timeout;
		}
	}


	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}
	public void setStreamMonitorAudioTCToleranceEnable(boolean enable)
	{
		synchronized(lock)
		{
			streamMonitorAudioTCToleranceEnable = enable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}
	public void setStreamMonitorAudioTCPosTolerance(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorAudioTCPosTolerance = timeout;
		}
	}
	
	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}
	public void setStreamMonitorAudioTCNegTolerance(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorAudioTCNegTolerance = timeout;
		}
	}


	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}
	public void setStreamMonitorDataTCToleranceEnable(boolean enable)
	{
		synchronized(lock)
		{
			streamMonitorDataTCToleranceEnable = enable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}
	public void setStreamMonitorDataTCPosTolerance(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorDataTCPosTolerance = timeout;
		}
	}
	
	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}
	public void setStreamMonitorDataTCNegTolerance(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorDataTCNegTolerance = timeout;
		}
	}


	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean enable)
	{
		synchronized(lock)
		{
			streamMonitorAVSyncToleranceEnable = enable;
		}
	}

	/**
	 * A difference exactly equal to this value still counts as in sync; only larger differences
	 * are flagged.
	 */
	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	public void setStreamMonitorAVSyncTolerance(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorAVSyncTolerance = timeout;
		}
	}

	/**
	 * Wall-clock time of the first scan since construction or reset(), or -1 if monitor() has not
	 * run since.
	 */
	public long getFirstMonitorTC()
	{
		synchronized(lock)
		{
			return firstMonitorTC;
		}
	}
	
	public int getAudioOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return audioOutOfToleranceCount;
		}
	}
	
	public int getVideoOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	/**
	 * Replaces the monitored stream under the lock without clearing lastSeq. Call reset() as well
	 * when the new stream's sequence numbers do not continue the old ones.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	/**
	 * Zero, the default, leaves the video start check off; a positive value fires
	 * VIDEOSTARTUPTIMEOUT when no video has arrived that many milliseconds after the first scan.
	 */
	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	public void setStreamMonitorVideoStartTimeout(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorVideoStartTimeout = timeout;
		}
	}

	/**
	 * Zero, the default, leaves the video gap check off; a positive value fires VIDEOTIMEOUT once
	 * the scans have seen no video for that many milliseconds.
	 */
	public int getStreamMonitorVideoTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	public void setStreamMonitorVideoTimeout(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorVideoTimeout = timeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	public void setStreamMonitorAudioStartTimeout(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorAudioStartTimeout = timeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	public void setStreamMonitorAudioTimeout(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorAudioTimeout = timeout;
		}
	}

}
