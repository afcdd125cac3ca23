/*
 * Records a live stream into FLV files, one file at a time or as a chain of segments. The
 * startRecording variants set the path, append and versioning mode, open the output, write an FLV
 * header with custom metadata and start a daemon LiveStreamRecorderWorker. work() pulls the
 * stream's buffered play packets under writeLock, picks a start packet, filters and rebases
 * timecodes, and writes FLV chunks. Segments rotate by size, duration, the splitNow flag or
 * backward timecode jumps. finishFile closes a file, patches its duration and header flags and
 * notifies listeners, and onPublish/onUnPublish close or reopen the file around republishing.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class LiveStreamRecorderFLV extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderFLV> logClass = LiveStreamRecorderFLV.class;	

	/**
	 * Null when no file is open; work() writes nothing in that case.
	 */
	private FileOutputStream	   fileOutput               = null;
  	/**
  	 * Added to segment-relative timecodes so appended or reopened output continues after earlier
  	 * tags.
  	 */
  	private long timecodeOffset    = 0;	
    /**
     * Absolute timecode of the packet the current segment starts from; -1 means no start packet
     * has been chosen yet, so nothing is written.
     */
    private long segmentStartTimecode = -1;
    private boolean waitingForKeyFrame = true;
    /**
     * Sequence number of the last packet work() examined, used to resume in the next pass; -1
     * means start from the head of the packet list.
     */
    private long lastSeq = -1;
    /**
     * Timecode of the last tag written, -1 if none; finishFile turns it into the file duration.
     */
    private long outputTimecode = -1;
	/**
	 * Counters for the backward start search; they survive between passes and are reset only by
	 * startRecording and resetState.
	 */
	private int videoFrameCount = 0;
	private int searchPacketCount = 0;
	/**
	 * True until the first audio or video packet of the current file is written; cleared flags
	 * also mark that stream as present in the FLV header.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	/**
	 * Set whenever a video packet reaches the write loop and never cleared by resetState, so
	 * audio-triggered rotation is used only for streams with no video.
	 */
	private boolean videoWritten = false;
	private boolean segmentNotifyPending = true;
	/**
	 * Custom metadata kept so each rotated segment gets the same header.
	 */
	private Map<String, Object> metadata = null;
	/**
	 * Last accepted absolute timecode per packet type, used to detect timecodes that jump
	 * backwards; -1 disables the check.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastCuePointTimecode = -1;
	/**
	 * Consecutive backward-timecode packets per type; more than 10 triggers discontinuity handling
	 * at the end of work().
	 */
	private int audioDropCount = 0;
	private int videoDropCount = 0;		
	/**
	 * True while the next backward jump for that type should still log a warning, so only the
	 * first jump in a run is logged.
	 */
	private boolean audioDropWarned = true;
	private boolean videoDropWarned = true;
	/**
	 * Header flags read from an existing file when appending; ORed with the flags computed in
	 * finishFile.
	 */
	private byte headerFlags = 0;
	/**
	 * Result of the last writeChunk; a failure puts the recorder in error state and asks the
	 * worker to quit.
	 */
	private MediaWriterStatus lastWriteStatus = null;
	
    /**
     * Closes the file under writeLock, then outside the lock patches duration and header flags and
     * sends write-complete and segment-end notifications, once per opened file.
     */
    private final void finishFile()
    {
        boolean isOpen = false;
        synchronized(writeLock)
        {
	        if(fileOutput != null)
	        {
	            try
	            {	            	
	                fileOutput.close();
	                // Set only after a successful close, so a failed close skips the patching and
	                // notifications.
	                isOpen = true;
	            }
	            catch (Exception e)
	            {
	            	setRecorderState(-1, e.getLocalizedMessage());
	                WMSLoggerFactory.getLogger(logClass).error(contextStr+JSON.endsWith("", -30 - -42), e);
	            }
	            // Cleared even when close throws, so the stream is not used again.
	            fileOutput = null;
	        }
        }

        if(isOpen)
        {
	        File f = new File(getFilePath());
	        // -1 means no tag was written, so the duration is left as written in the header.
	        if (outputTimecode != -1)
			{
				// Milliseconds to seconds, e.g. 12345 ms gives 12.345.
				double endTimecode = ((double)outputTimecode)/1000.0;
				if (f.exists())
				{
					FLVUtils.writeDuration(f, endTimecode);
					byte setHeaderFlags = 0;
					// FLV header flags: 4 = audio present, 1 = video present
					if (!audioConfigPending)
						setHeaderFlags |= 4;
					if (!videoConfigPending)
						setHeaderFlags |= 1;
					// Example: an appended file whose header had flag 4 and a session that wrote
					// video gives 4 | 1 = 5.
					FLVUtils.writeHeaderFlags(f, (byte) (headerFlags |  setHeaderFlags));
				}
			}
	        
        	// segmentNotifyPending is re-armed by openFile, so each opened file gets at most one
        	// end notification.
        	if (stream != null && segmentNotifyPending)
        	{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream,f);
        		notifySegmentEnd(this);        		
        		segmentNotifyPending = false;
        	}
        }
    }

    /**
     * Opens the output, appending or truncating; when appending, timecodeOffset is taken from the
     * file's last tag. On failure fileOutput keeps its previous value and the recorder goes to
     * error state.
     */
    private final void openFile(File outFile,boolean append)
    {
		try
		{
           	if (append)
           		timecodeOffset = FLVUtils.getLastTC(outFile);

			fileOutput = new FileOutputStream(outFile,append);
			currentOutputFile = outFile.getAbsolutePath();
			
			notifySegmentStart(this);			
			segmentNotifyPending = true;
		}
		catch (Exception e)
		{
        	setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr+JSON.endsWith("", 39 * 31) + outFile + JSON.endsWith("", -22 - 48), e);
		}
    }
    
    /**
     * Asks the worker to quit while holding writeLock, so the request waits for any running work()
     * pass to finish; with join it polls every millisecond until the worker stops running, then
     * sets state 0.
     */
    private final void stopWorker(boolean join)
    {
    	synchronized(writeLock)
    	{
    		if (worker != null)
    			worker.quit();
    	}
    	if (worker != null && join)
    	{
	    	while (worker.running())
	    	{
	    		try
	        	{
	    			Thread.sleep(1);
	        	}
	        	catch(Exception e)
	        	{
	            	setRecorderState(-1, e.getLocalizedMessage());
	            	WMSLoggerFactory.getLogger(logClass).error(contextStr+Base64.getChars(13 * 45, ""), e);
	        	}
	    	}
    	}
        setRecorderState(0);
    }
    
    // splitMode: 1 = split on timecode discontinuity, 2 = do not split, anything else keeps the current setting
    private final void setupRecording(String outputPath, boolean append, int splitMode, String errorMessage)
    {
    	setRecorderState(-1, errorMessage);
		if (outputPath == null)
			setFilePath(stream.getStreamFileForWrite(stream.getName(), JSON.endsWith("", 8 - 30), stream.getQueryStr()).getAbsolutePath());
		else
			setFilePath(outputPath);

		// Unlike startRecording, currentOutputFile and baseFilePath get the file name only, not
		// the absolute path.
		currentOutputFile = (new File(getFilePath())).getName();
		baseFilePath = currentOutputFile;
		setVersionFile(true);
		
		setAppendFile(append);
		
		if (splitMode == 1)
			setSplitOnTcDiscontinuity(true);
		else if (splitMode == 2)
			setSplitOnTcDiscontinuity(false);
    }

    @Override
    public void startRecording(IMediaStream stream, boolean append)
    {
    	// A null path selects the stream's default write file, and split mode 0 keeps the current
    	// discontinuity setting.
    	startRecording(stream, null, append, null);
    }

    @Override
    public void startRecording(IMediaStream stream, String outputPath, boolean append)
    {
    	startRecording(stream, outputPath, append, null);
    }

    // splitType: 0 = none, 1 = schedule, 2 = size, 3 = duration
    @Override
    public void startRecordingSegmentBySize(IMediaStream stream, String outputPath, Map<String, Object> customMeta, long segmentSize)
    {
    	// Size segmenting never appends, always versions file names and splits on timecode
    	// discontinuities.
    	setSegmentSize(segmentSize);
    	splitType = 2;
		setVersionFile(true);    
    	startRecording(stream, outputPath, false, customMeta, 1);
    }

    @Override
    public void startRecordingSegmentByDuration(IMediaStream stream, String outputPath, Map<String, Object> customMeta, long segmentDuration)
    {
    	setSegmentDuration(segmentDuration);
    	splitType = 3;
		setVersionFile(true);    	
    	startRecording(stream, outputPath, false, customMeta, 1);
    }

    @Override
    public void startRecordingSegmentBySchedule(IMediaStream stream, String outputPath, Map<String, Object> customMeta, String segmentSchedule)
    {
    	// An empty or unparsable schedule leaves the recorder configured in error state with no
    	// file open and no worker started.
    	splitType = 1;
		setVersionFile(true);    	
		if (StringUtils.isEmpty(segmentSchedule))
    	{
			WMSLoggerFactory.getLogger(logClass).warn(contextStr+JSON.endsWith("", 27 - 10) + segmentSchedule + JSON.endsWith("", 234 / 70));
			setupRecording(outputPath, false, 1, contextStr+JSON.endsWith("", 765 / 123) + segmentSchedule + JSON.endsWith("", 10 - -12));
    		return;       	
    	}
    	
    	CrontabEvent evt = createSegmentSchedule(segmentSchedule,this,isDebug());
    	// An error field above -1 means the schedule could not be parsed.
    	if (evt.getErrorField() > -1)
    	{
			WMSLoggerFactory.getLogger(logClass).warn(contextStr+JSON.endsWith("", 33 * 63) + evt.getError());
			setupRecording(outputPath, false, 1, contextStr+Base64.getChars(817 / 254, "") + evt.getError());
    		return;
    	}
    	
    	// The schedule is started before the first file is opened.
    	evt.setLastRun();
    	evt.start();
    	startRecording(stream, outputPath, false, customMeta, 1);    	
    }        

    @Override
    public void startRecording(IMediaStream stream, String outputPath, boolean append, Map<String, Object> customMeta)
	{
    	startRecording(stream, outputPath, append, customMeta, 0);
	}
    
    /**
     * Central start: stops any previous worker without waiting, closes the old file, resolves the
     * output name, opens it, writes the header for new files and starts a fresh worker.
     */
    @Override
    public void startRecording(IMediaStream stream, String outputPath, boolean append, Map<String, Object> customMeta, int splitMode)
    {
		try
		{
			// The old worker and file are shut down first so a restart on a running recorder does
			// not leave the previous file open.
			stopWorker(false);
			worker = null;
			
			finishFile();

			this.stream = stream;

			setAppendFile(append);
			
			if (outputPath == null)
				setFilePath(stream.getStreamFileForWrite(stream.getName(), JSON.endsWith("", 58 + 2), stream.getQueryStr()).getAbsolutePath());
			else
				setFilePath(outputPath);

			baseFilePath = getFilePath();
			recordStartTime = DateTime.now();
			segmentNumber = 0;

			// The client listener is registered only when no streamRecorder is set.
			if (streamRecorder == null)
			{			
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}

			// Resets per-recording counters; the config-pending and drop-tracking fields are reset
			// only by resetState.
			segmentStartTimecode = -1;
			waitingForKeyFrame = true;
			lastSeq = -1;
			outputTimecode = -1;
			timecodeOffset = 0;
			videoFrameCount = 0;
			searchPacketCount = 0;
			
	    	if (splitMode == 1)
				setSplitOnTcDiscontinuity(true);
			else if (splitMode == 2)
				setSplitOnTcDiscontinuity(false);

			File out = null;
			boolean fileAppend = false;

			out = new File(getFilePath());
			// Appending applies only to unsplit recordings whose file already exists; new tags
			// then continue from that file's last timecode and keep its header flags.
			if (isAppendFile() && out.exists() && splitType == 0)
			{
				fileAppend = true;
				timecodeOffset = FLVUtils.getLastTC(out);
				headerFlags = FLVUtils.getHeaderFlags(out);
			}

			// Without append or versioning an existing file is replaced; a failing delete is
			// ignored and the open then truncates.
			if (!fileAppend && !isVersionFile())
			{
				try
				{
					out.delete();
				}
				catch (Exception deleteErr)
				{
				}
			}
			else if (!fileAppend && (isVersionFile() && splitType != 0 || (splitType == 0 && out.exists())))
			{
				// The streamRecorder's naming delegate is used unless simple naming is requested;
				// otherwise a local delegate is created lazily.
				if (streamRecorder != null && !useSimpleFileVersionNaming)
					out = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
				else
				{
					if (fileVersionDelegate == null)
						fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
					out = new File(fileVersionDelegate.getFilename(this));
				}
				setFilePath(out.getAbsolutePath());
			}

			openFile(out, fileAppend);
			file = out;

			// If the open failed no worker is started and the recorder stays in error state.
			if (fileOutput != null)
			{
				// New files get a header with duration 0, which finishFile later patches; appended
				// files keep their existing header.
				if (!fileAppend)
				{
					if (this.stream != null)
						this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(this.stream, customMeta);

					metadata = customMeta;
			        FLVUtils.writeHeader(fileOutput, 0.0, customMeta);
				}
				worker = new LiveStreamRecorderWorker(this);
				// A daemon thread does not keep the JVM alive on shutdown.
				worker.setDaemon(true);
				worker.start();				
			}
		}
		catch (Exception e)
		{
        	setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr+Base64.getChars(22 - 10, ""), e);
		}
    }

    @Override
    public void stopRecording()
    {
		try
		{
			// The schedule is stopped before the worker so no further segment events arrive while
			// shutting down.
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();

        	stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
        	setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr+JSON.endsWith("", 1313 / 242), e);
		}
    }

    /**
     * Clears per-file tracking under writeLock; if anything was written, its last output timecode
     * becomes the offset so later output can continue from it.
     */
    private final void resetState()
    {
    	synchronized(writeLock)
    	{
    		if (outputTimecode != -1)
    			timecodeOffset = outputTimecode;
    		
    		segmentStartTimecode = -1;
			waitingForKeyFrame = true;
			lastSeq = -1;
			outputTimecode = -1;
			videoFrameCount = 0;
			searchPacketCount = 0;
			audioConfigPending = true;
			videoConfigPending = true;
			audioDropCount = 0;
			videoDropCount = 0;
			audioDropWarned = true;
			videoDropWarned = true;
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastCuePointTimecode = -1;
			// videoWritten, metadata and segmentNotifyPending are deliberately left untouched
			// here.
			currentDuration = 0;
			currentSize = 0;			
    	}
    }
    
    @Override
    public void onPublish()
    {
	    debug(logClass,Base64.getChars(49 * 13, ""));
    	synchronized(writeLock)
    	{
			resetState();
    		openFile(new File(getFilePath()), true);
    	}
    }

	@Override
	public void onUnPublish()
	{
	    debug(logClass,Base64.getChars(71 + 73, ""));
    	synchronized(writeLock)
    	{
    		finishFile();
    		resetState();
    	}
	}
	
    @Override
    public void workStop()
    {
    	synchronized(writeLock)
    	{
    		finishFile();
    	}
		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
    }
    
    /**
     * Overridable source of packets for work().
     */
    protected List<AMFPacket> getPlayPackets()
    {
    	return stream.getPlayPackets();
    }
    
    // packet types: 8 = audio, 9 = video, 18 and 15 = data
    @Override
    public void work()
    {    	
    	synchronized(writeLock)
    	{
	    	try
	    	{
		    	setRecorderState(1);
		    	
		    	// Nothing to do without a stream or open file, e.g. between a failed open and the
		    	// next start.
		    	if (stream == null || fileOutput == null)
		    		return;

		    	List<AMFPacket> packets = getPlayPackets();
		    	if (packets == null)
		    		return;

		    	int packetCount = packets.size();

		    	if (packetCount == 0)
		    		return;

		        AMFPacket curPacket = null;

		        curPacket = packets.get(0);

		        long firstPacketSeq = curPacket.getSeq();

	            // Resumes after lastSeq using the sequence difference, e.g. lastSeq 105 and first
	            // seq 100 gives index 6; this matches only when sequence numbers in the list are
	            // consecutive.
	            int startPacket = 0;
		        if (lastSeq == -1)
		        	startPacket = 0;
		        else
		        	startPacket = (int)(lastSeq-firstPacketSeq+1);

		        // A negative index means the buffer has moved past lastSeq, so processing starts
		        // at its head; an index past the end means nothing is new.
		        if (startPacket < 0)
		        	startPacket = 0;

		        if (startPacket >= packetCount)
		        	return;

        		// Searches from the newest packet backwards so recording starts close to live.
        		// Without start-on-keyframe the newest audio or video packet is chosen; otherwise
        		// the newest video keyframe, or an audio packet once more than 20 packets were
        		// examined with no video seen. If none qualifies, nothing is written and the
        		// search repeats next pass.
        		if (segmentStartTimecode == -1)
        		{
        			// search backwards for the packet to start the segment with
		           	for (int j = packetCount-1; j >= 0; j--)
		           	{
    	           		curPacket = packets.get(j);
    	           		int tmpType = curPacket.getType();
		           		if (tmpType == 9 || tmpType == 8)
		           		{
		           			searchPacketCount++;
		           			if (!isStartOnKeyFrame())
		           			{
				        		startPacket = j;
				        		segmentStartTimecode = curPacket.getAbsTimecode();
			           			break;		           				
		           			}
		           			if (tmpType == 9)
		           			{
		           				videoFrameCount++;
			           			if (FLVUtils.isVideoKeyFrame(curPacket))
			           			{
			        	    		startPacket = j;
			        	    		segmentStartTimecode = curPacket.getAbsTimecode();
			           				break;
			           			}
		           			}
		           			else
		           			{
		           				if (videoFrameCount == 0 && searchPacketCount > 20)
		           				{
				        			startPacket = j;
				        			segmentStartTimecode = curPacket.getAbsTimecode();
				           			break;
		           				}
		           			}
		           		}
		           	}
        		}

        		if (segmentStartTimecode >= 0)
        		{
		           	for (int i = startPacket; i < packetCount; i++)
		           	{
		           		curPacket = packets.get(i);

		           		int packetType = curPacket.getType();

		           		// Updated before any filtering so skipped or dropped packets are not
		           		// examined again.
		           		lastSeq = curPacket.getSeq();

		           		int packetSize = curPacket.getSize();

		           		if (!isRecordData() && packetType != 8 && packetType != 9)
		           			continue;

		           		if (packetType == 9)
		           			videoWritten = true;

		           		boolean writePacket = true;
		           		// Video before the first keyframe is dropped, but still counts as seen for
		           		// videoWritten.
		           		if (waitingForKeyFrame && packetType == 9)
		           		{
		           			writePacket = false;
		           			if (FLVUtils.isVideoKeyFrame(curPacket))
		           			{
		           				writePacket = true;
		           				waitingForKeyFrame = false;
		           			}
		           		}

		        		if (packetType == 9 && packetSize >= 2)
		        		{
		        			int b1 = curPacket.getFirstByte();
		        			int b2 = curPacket.getSecondByte();
	   						if (packetSize == 2 && (b1 & 0x50) == 0x50 && (b2 == 0 || b2 == 1))
	   						{
	   							writePacket = false;							
	   						}

	   		        		int videoCodec = FLVUtils.getVideoCodec(b1);
		   					// Codec config packets are not copied from the stream; the config is
		   					// fetched separately and written before the first video packet of each
		   					// file.
		   					if (FLVUtils.isVideoCodecConfig(b1, b2))
		   					{
		   						writePacket = false;
		   					}
		        		}

			           	if (packetType == 8 && packetSize >= 2)
			           	{
		        			int b1 = curPacket.getFirstByte();
		        			int b2 = curPacket.getSecondByte();
		        			int audioCodec = FLVUtils.getAudioCodec(b1);	
			           		// For audio codec 10 only packets whose second byte is 1 pass; its
			           		// config is written separately, as for video.
			           		if (audioCodec == 10 && b2 != 1)
			           		{
			           			writePacket = false;
			           		}
			           	}
		        		
		           		// A packet older than the last accepted one of its type ends this pass;
		           		// lastSeq already points at it, so the next pass skips it. Example: audio
		           		// at 5000 then 4000 drops the 4000 packet and counts one drop.
		           		if (packetType == 8)
		           		{
				        	if (lastAudioTimecode >= 0 && curPacket.getAbsTimecode() < lastAudioTimecode)
				        	{
				        		if (audioDropWarned)
				        		{
				        			WMSLoggerFactory.getLogger(logClass).warn(contextStr+JSON.endsWith("", 23 * 49)+curPacket.getAbsTimecode()+""+lastAudioTimecode);
				        			audioDropWarned = false;
				        		}
				        		audioDropCount++;
				        		break;
				        	}
		           		}
		           		else if (packetType == 9)
		           		{
				        	if (lastVideoTimecode >= 0 && curPacket.getAbsTimecode() < lastVideoTimecode)
				        	{
				        		if (videoDropWarned)
				        		{
				        			WMSLoggerFactory.getLogger(logClass).warn(contextStr+Base64.getChars(1138 / 217, "")+curPacket.getAbsTimecode()+""+lastVideoTimecode);
				        			videoDropWarned = false;
				        		}
				        		videoDropCount++;
				        		break;
				        	}
		           		}
		           		else if (packetType == 18 || packetType == 15)
		           		{
		           			// Data packets that go backwards end the pass without being counted as
		           			// drops.
		           			if (lastCuePointTimecode >= 0 && curPacket.getAbsTimecode() < lastCuePointTimecode)
		           			{
		           				break;
		           			}
		           		}
		           		
		        		if (writePacket)
		        		{
				        	// Segment-relative time; packets from before the chosen start, such as
				        	// audio buffered ahead of the keyframe, are skipped.
				        	long packetTc = (curPacket.getAbsTimecode()-segmentStartTimecode);

				        	if (packetTc < 0)
				        		continue;

				        	currentDuration = packetTc;
				        	currentSize = file.length() + curPacket.getSize();
	
				        	// Example: segment start 10000, packet 12500 and offset 3000 give
				        	// output timecode 5500.
				        	outputTimecode = packetTc+timecodeOffset;
	
				        	boolean rotateSegment = false;
				        	// Size rotation fires when the next packet would exceed the limit,
				        	// duration rotation once relative time reaches it, and splitNow forces
				        	// it. The rotation itself happens only on a video keyframe, or on
				        	// audio when no video was seen, so each segment starts decodable.
				        	switch(splitType)
				        	{
				        		case 2:
				        			if (file.length()+curPacket.getSize() > getSegmentSize())
				        				rotateSegment = true;
				        			break;
				        		case 3:
				        			if (packetTc >= getSegmentDuration())
				        				rotateSegment = true;
				        			break;
				        	}
				        	
				        	if (splitNow)
				        		rotateSegment = true;
				        	
				           	if (packetType == 8)
				           	{
					        	lastAudioTimecode = curPacket.getAbsTimecode();
					        	audioDropCount = 0;
					           	if (rotateSegment && !videoWritten)
					        	{
						            debug(logClass,Base64.getChars(114 + 47, "")+packetTc+JSON.endsWith("", 54 + 1)+file.getName()+Base64.getChars(39 * 29, "")+file.length()+JSON.endsWith("", 61 * 41)+packetSize);
						    		// rotateSegment sets outputTimecode to 0, so this packet and
						    		// its config become the first tags of the new file.
						    		rotateSegment(curPacket,true);
					        	}
		
					        	// The first audio packet of each file is preceded by the stream's
					        	// config packet for codec 10; the flag is cleared for any codec so
					        	// the header marks audio present.
					        	if (audioConfigPending)
					        	{
					        		int b1 = curPacket.getFirstByte();
					    	   		int audioCodec = FLVUtils.getAudioCodec(b1);
					    	   		if (audioCodec == 10)
					    	   		{
					    	           	try
					    	        	{
						    	           	AMFPacket packet = stream.getAudioCodecConfigPacket(curPacket.getAbsTimecode());
											if (packet != null)
												lastWriteStatus = FLVUtils.writeChunk(fileOutput, packet.getDataBuffer(), packet.getSize(), outputTimecode, (byte)packet.getType());
					        	        }
					        	        catch(Exception e)
					        	        {
					        	        	setRecorderState(-1, e.getLocalizedMessage());
					        	           	WMSLoggerFactory.getLogger(logClass).error(contextStr+Base64.getChars(-20 - 16, ""),e);
					        	        }
					    	   		}
					        		audioConfigPending = false;
					        	}
				           	}
				           	else if (packetType == 9)
				           	{
					        	lastVideoTimecode = curPacket.getAbsTimecode();
					        	videoDropCount = 0;
					           	if (FLVUtils.isVideoKeyFrame(curPacket) && rotateSegment)
					        	{
						            debug(logClass,JSON.endsWith("", 43 * 29)+packetTc+JSON.endsWith("", 11 * 63)+file.getName()+JSON.endsWith("", 111 + 121)+file.length()+Base64.getChars(59 * 63, "")+packetSize);
				    	            rotateSegment(curPacket,true);
					        	}
		
					        	if (videoConfigPending)
					        	{
					        		int b1 = curPacket.getFirstByte();
					    	   		int videoCodec = FLVUtils.getVideoCodec(b1);
					    	   		// Codecs 7 and 12 get their config packet written before the
					    	   		// first video packet of each file.
					    	   		if (videoCodec == 7 || videoCodec == 12)
					    	   		{
					    	           	try
					    	        	{
						    				AMFPacket packet = stream.getVideoCodecConfigPacket(curPacket.getAbsTimecode());
						    				if (packet != null)
											{		
						    					lastWriteStatus = FLVUtils.writeChunk(fileOutput, packet.getDataBuffer(), packet.getSize(), outputTimecode, (byte)packet.getType());
											}
					        	        }
					        	        catch(Exception e)
					        	        {
					        	        	setRecorderState(-1, e.getLocalizedMessage());
					        	           	WMSLoggerFactory.getLogger(logClass).error(contextStr+JSON.endsWith("", 63 * 57),e);
					        	        }					    	   			
					    	   		}
					    	   			
					    	   		videoConfigPending = false;
					        	}				           		
				           	}
		
				           	if (packetType == 18 || packetType == 15)
				           	{
				           		lastCuePointTimecode = curPacket.getAbsTimecode();
				        		// Cue point timecodes inside the data are rewritten to the output
				        		// timecode; the original packet is kept when null is returned.
				        		AMFPacket modPacket = FLVUtils.updateOnCuePointTimecode(curPacket, outputTimecode);
				        		if (modPacket != null)
				        			curPacket = modPacket;
				           	}
				           	
                            lastWriteStatus = FLVUtils.writeChunk(fileOutput, curPacket.getDataBuffer(), curPacket.getSize(), outputTimecode, (byte)curPacket.getType());
		        		}

						// A failed write puts the recorder in error state and asks the worker to
						// quit.
						if (lastWriteStatus != null && !lastWriteStatus.isSuccess())
						{
							setRecorderState(-1, lastWriteStatus.getException().toString());
							WMSLoggerFactory.getLogger(logClass).error(contextStr+JSON.endsWith("", 106 + 96)+getStreamName()+Base64.getChars(665 / 205, "")+getCurrentFile(),lastWriteStatus.getException());
							worker.quit();
						}

		           	}
        		}
			        		
	           	// More than 10 consecutive backward packets of one type count as a discontinuity:
	           	// tracking is reset and the file rotates. A new segment number is used only when
	           	// splitting on discontinuity; otherwise the same file is reopened in append mode.
	           	if (audioDropCount > 10 || videoDropCount > 10)
	           	{
					WMSLoggerFactory.getLogger(logClass).warn(contextStr+Base64.getChars(51 * 21, "")+audioDropCount+""+videoDropCount+JSON.endsWith("", 8 - 5));						           		
		        	audioDropCount = 0;
		        	videoDropCount = 0;			        	
		        	audioDropCount = 0;
		        	videoDropCount = 0;
		        	audioDropWarned = true;
		        	videoDropWarned = true;			        	
		        	lastAudioTimecode = -1;
		        	lastVideoTimecode = -1;
		        	lastCuePointTimecode = -1;
					WMSLoggerFactory.getLogger(logClass).info(contextStr+JSON.endsWith("", 55 * 23));
					// curPacket is the last packet examined, and its timecode becomes the new
					// segment start.
					rotateSegment(curPacket,isSplitOnTcDiscontinuity());
	           	}
		        	
	    	}
	    	catch (Exception e)
	    	{
	        	// Any unexpected error stops recording: error state is set and the worker is asked
	        	// to quit.
	        	setRecorderState(-1, e.toString());
	            WMSLoggerFactory.getLogger(logClass).error(contextStr+JSON.endsWith("", 19 * 33)+getStreamName()+JSON.endsWith("", 1260 / 230)+getCurrentFile(),e);
	            worker.quit();
	    	}
    	}
    }

    private final void rotateSegment(AMFPacket curPacket,boolean advanceSegmentNumber)
    {
        // resetState clears lastSeq, so it is saved and restored to keep the resume position and
        // avoid rewriting packets.
        long lastSeqSaved = lastSeq;
        finishFile();
        resetState();
        // A new segment starts at timecode 0. No keyframe wait is needed because rotation happens
        // only on a keyframe, on audio in video-less streams, or on a discontinuity.
        timecodeOffset = 0;
        outputTimecode = 0;
        waitingForKeyFrame = false;
        lastSeq = lastSeqSaved;
        if (advanceSegmentNumber)
        {
        	// Advancing picks the next versioned name and deletes any existing file with that
        	// name, so the segment starts empty.
        	segmentNumber++;

        	if (streamRecorder != null)
    			file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
    		else
    		{
    			if (fileVersionDelegate == null)
    				fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
    			file = new File(fileVersionDelegate.getFilename(this));
    		}
    		
    		setFilePath(file.getAbsolutePath());
    		debug(logClass, JSON.endsWith("", 281 / 72)+MutableDateTime.now().toString(CrontabEvent.DT_FORMAT)+JSON.endsWith("", 11 + 70)+getFilePath());
    		
			if (file.exists())
			{
				try
				{
					file.delete();
				}
				catch (Exception deleteErr)
				{
			    	setRecorderState(-1, deleteErr.getLocalizedMessage());    					
					WMSLoggerFactory.getLogger(logClass).warn(contextStr+JSON.endsWith("", 1071 / 166) + deleteErr);
				}
			}
        }
        
		// A new segment is truncated and gets a header with the saved metadata; without advancing
		// the same file is reopened for appending, and openFile sets the offset from its last tag.
		openFile(file,!advanceSegmentNumber);
        if (fileOutput != null && advanceSegmentNumber)
        {
			if (stream != null)
				stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metadata);

	        FLVUtils.writeHeader(fileOutput, 0.0, metadata);
        }

		segmentStartTimecode = curPacket.getAbsTimecode();
		// Cleared so a requested split causes only one rotation.
		splitNow = false;
    }
}
