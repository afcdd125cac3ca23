/*
 * Turns an MPEG-2 transport stream, arriving bare or inside RTP packets, into timed audio and
 * video packets written to RTP tracks. Each block goes to an MPEG2MPTS parser that calls back into
 * this class: the PAT picks a program, the PMT picks one video PID, one audio PID and any SCTE-35
 * cue PIDs, and each PES payload then arrives through videoAvailable or audioAvailable. Video
 * payloads collect into one packet until a new PTS or start code opens the next frame, and
 * flushVideoFrame then writes it after its codec config. Audio payloads fill a buffer sized by the
 * PES length, and flushAudioBuffer splits it into AAC, MP3 or AC-3 frames whose timecodes advance
 * by each frame's sample count. The parser, frame buffers and timecodes are instance fields shared
 * by these callbacks, and startup loads the settings and PID filters they read.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.LanguageDescriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;
import com.lanteza.wms.transport.mpeg2.RegistrationDescriptor;
import com.lanteza.wms.util.RTPUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Registered as the MPEG2MPTS listener, so the PAT, PMT, SIT and PES callbacks below all run on
 * this object; startup also registers it as the timecode provider for the RTCP event handler.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider, IMPEG2StreamListener
{
	/**
	 * Published defaults; the instance fields further down start from their own initial values,
	 * and applySettings overwrites them.
	 */
	public static final boolean DEFAULT_VIDEOISALIGNED = false;
	public static final boolean DEFAULT_AUDIOISALIGNED = false;
	
	public static final boolean DEFAULT_LOGINCOMPLETEVIDEOFRAMES = false;
	public static final boolean DEFAULT_DROPINCOMPLETEVIDEOFRAMES = true;
	public static final boolean DEFAULT_MAPTIMETOSYSTEMTIME = false;
	public static final boolean DEFAULT_IMPORTAC3 = false;
	public static final boolean DEFAULT_HASM2TSTIMECODES = false;
	public static final boolean DEFAULT_ADJUSTBFRAMETIMECODES = false;
	public static final boolean DEFAULT_REMOVEREPEATSTARTCODES = false;
	
	/**
	 * Window in milliseconds; tryMapToSystemTime multiplies it by 90 to get 90 kHz ticks, so 2000
	 * ms keeps every compared value at least 180000 ticks from either end of the 33-bit range.
	 */
	public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000;
	/**
	 * Keeps the low 33 bits, the width of an MPEG PTS or DTS.
	 */
	public static final long SYSTEMTIME_ROLLOVERMASK = 0x1FFFFFFFFL;
	/**
	 * Selects the bits above the 33-bit timestamp range, up to bit 43, which become the high bits
	 * given to every RolloverLong once stream time is tied to the wall clock.
	 */
	public static final long SYSTEMTIME_HIGHMASK = 0xFFE00000000L;
	
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";
	
	/**
	 * Fixed RTP header size without CSRC entries; handleRTPPacket looks for a TS sync byte this
	 * far in to decide that a packet is RTP-wrapped.
	 */
	public static final int TS_RTPHEADER = 12;

	private String logPrefix = null;
	
    /**
     * Created on the first transport block and kept for the life of this object.
     */
    private MPEG2MPTS transportStream = null;
    /**
     * Program whose PMT is being read; patAvailable replaces it and stops the old PMT when the PAT
     * changes.
     */
    private ProgramAssociationTable.ProgramEntry selectedProgram = null;

    /**
     * Replaced by every incoming block; logging and the frame writers reach the stream through it.
     */
    private RTPTrack sourceTrack = null;

    /**
     * Used only to log the first video payload and the first audio payload once.
     */
    private boolean videoStarted = false;
    private boolean audioStarted = false;
    
	private String getStreamLogPrefix()
	{
		// The prefix is built once from the stream's names and reused; while no track is known an
		// empty prefix is returned without caching, so a later call can still build it.
		if(logPrefix == null)
		{
			if(sourceTrack == null)
				return "";
			logPrefix = "" + sourceTrack.getStream().getAppName() + ""+sourceTrack.getStream().getAppInstanceName() + ""+sourceTrack.getStream().getStreamName()+JSON.endsWith("", 37*55);
		}
		return logPrefix;
	}

	@Override
	public boolean logThrottleDoLog()
	{
		return logThrottle.doLog();
	}
	
	@Override
	public void logFatal(String msg)
	{
        // Multi-line messages are split on the separator named by a system property so every
        // logged line carries the stream prefix.
        for(String line : msg.split(System.getProperty(Base64.getChars(57+72, ""))))
        	WMSLoggerFactory.getLogger(null).fatal(getStreamLogPrefix() + line);
	}

	@Override
	public void logError(String msg)
	{
		for(String line : msg.split(System.getProperty(JSON.endsWith("", 19*49))))
        	WMSLoggerFactory.getLogger(null).error(getStreamLogPrefix() + line);
	}

	@Override
	public void logError(String msg, Exception ex)
	{
		// The exception is attached only to the last line, so the stack trace follows the whole
		// message.
		String[] msgA = msg.split(System.getProperty(JSON.endsWith("", 15*7)));
		for(int i=0; i<msgA.length; i++)
		{
			if(i == msgA.length - 1)
				WMSLoggerFactory.getLogger(null).error(getStreamLogPrefix() + msgA[i], ex);
			else
				WMSLoggerFactory.getLogger(null).error(getStreamLogPrefix() + msgA[i]);
		}
	}

	@Override
	public void logWarn(String msg)
	{
		for(String line : msg.split(System.getProperty(Base64.getChars(1054/189, ""))))
        	WMSLoggerFactory.getLogger(null).warn(getStreamLogPrefix() + line);
	}

	@Override
	public void logInfo(String msg)
	{
		for(String line : msg.split(System.getProperty(JSON.endsWith("", 56 - -30))))
        	WMSLoggerFactory.getLogger(null).info(getStreamLogPrefix() + line);
	}

	@Override
	public void logDebug(String msg)
	{
		for(String line : msg.split(System.getProperty(JSON.endsWith("", 52 - -31))))
        	WMSLoggerFactory.getLogger(null).debug(getStreamLogPrefix() + line);
	}

    /**
     * Picks the first nonzero program matching programIDFilter, or the first nonzero program when
     * the filter is negative, and starts reading its PMT. If nothing matches but a program was
     * being followed, its PMT, video, audio and SCTE PIDs are stopped and the PID fields reset to
     * -1. If a different program matches, the old PMT is stopped before the new one starts; a
     * program that matches again is simply started again.
     */
    @Override
    public void patAvailable(ProgramAssociationTable pat)
    {
    	logInfo(JSON.endsWith("", 116/32));
    	logInfo(pat.toString());
		ProgramAssociationTable.ProgramEntry found = null;

		for(ProgramAssociationTable.ProgramEntry program : pat.programs.values())
		{
			if (program.programNo==0)
			{
				// Network ID
				continue;
			}
			if (programIDFilter<0 || program.programNo==programIDFilter)
			{
				// No program filter set, or the program number matches the filter
				found = program;
				break;
			}
			// Logged for each program the filter skips before a match is found.
			logInfo(Base64.getChars(31*31, "") + program.programNo + Base64.getChars(641/95, "") + programIDFilter);

		}

		if (found == null && selectedProgram != null) //if desired program ID doesn't exist in PAT, stop the current streams
		{
			logInfo(Base64.getChars(72+100, ""));
			transportStream.stopStreamPMT(selectedProgram);
			if (videoPID != -1)
			{
				transportStream.stopStream(videoPID);
				videoPID =-1;
			}
			if (audioPID != -1)
			{
				transportStream.stopStream(audioPID);
				audioPID=-1;
			}
			// These SCTE PIDs are stopped but stay in scteStreamDescriptors; the next PMT
			// reconciles that map.
			if(scteStreamDescriptors.size() != 0)
			{
				for(Integer pid : scteStreamDescriptors.keySet())
					transportStream.stopStream(pid);
			}
		}
		else	//if desired program ID exists in PAT
		{
			if (selectedProgram != null && !selectedProgram.equals(found))
	        {
	            transportStream.stopStreamPMT(selectedProgram);
	        }

	        if (found != null)
	        {
	        	transportStream.startStreamPMT(found);
	            selectedProgram = found;
	        }
		}
    }
    
    /**
     * Cue descriptors per PID for the SCTE-35 streams being read; pmtAvailable compares it with
     * each new PMT so PIDs that disappear get stopped. LinkedHashMap keeps insertion order.
     */
    private Map<Integer, ArrayList<Descriptor>> scteStreamDescriptors = new LinkedHashMap<Integer, ArrayList<Descriptor>>();

    /**
     * For the selected program, takes the first video stream and the first audio stream that pass
     * the filters, starting readers for them and creating their tracks the first time. With
     * SCTE-35 enabled and the program carrying the registration descriptor, any other stream with
     * cue descriptors gets an SCTE reader. Streams read before but not chosen now are stopped
     * after the loop.
     */
    @Override
    public void pmtAvailable(ProgramMapTable pmt)
    {
    	boolean registrationDescFound = false;
    	
    	logInfo(Base64.getChars(3*21, ""));
    	logInfo(pmt.toString());
		
		// This PMT's SCTE descriptors are gathered apart from the kept map so the two sets can be
		// compared at the end.
		Map<Integer, ArrayList<Descriptor>> tempscteStreamDescriptors = new LinkedHashMap<Integer, ArrayList<Descriptor>>();
		
		// Checked only when SCTE-35 is enabled and the program has descriptors; a single matching
		// registration descriptor is enough.
		if ((scte35Enabled & (pmt.programDescriptors.size()>0)))
        {
            ArrayList<Descriptor> descrs = pmt.programDescriptors.get(Descriptor.DESCRIPTOR_TAG_REGISTRATION); //Registration Descriptor
            if (descrs != null && descrs.size()!=0)
            {
                for(Descriptor descr : descrs)
                {
                	RegistrationDescriptor reg =(RegistrationDescriptor) descr;
            		registrationDescFound |= reg.formatIdentifier == 0x43554549;	// 0x43554549 = CUEI

                }
            }	            
            if (registrationDescFound)
            	logInfo(JSON.endsWith("", 29*35));
        }

		// The PCR PID from the PMT tells the parser which PID carries the program clock reference.
		transportStream.setPCRPid(pmt.PCR_PID);
		
		boolean hasVideo = false;
		boolean hasAudio = false;
		// SCTE streams are searched only when both the setting and the program's registration
		// allow it; otherwise the loop may stop once video and audio are found.
		boolean processRegistryDescriptors = scte35Enabled && registrationDescFound;
		
		for(ProgramMapTable.StreamInfo si : pmt.streams.values())
		{
			// Only the first video stream passing videoPIDFilter is taken; later video streams
			// fall through to the SCTE check below.
			if(si.isVideoStreamType() && !hasVideo)
			{
				int videoCodecID = si.getVideoCodec();
				if (!(videoPIDFilter==-1) && (si.PID != videoPIDFilter)) //Filter for video PID
				{
					logInfo(String.format(JSON.endsWith("", -21-10), si.PID, videoPIDFilter));
					continue;
				}
				// A new video PID while another is being read: the old reader stops and the new
				// PID starts with the codec already in use, and the existing track is kept.
				if ((videoPID>=0) && (videoPID != si.PID))
				{
					if (videoPID>=0)
						transportStream.stopStream(videoPID);
					transportStream.startStreamVideo(si.PID, currentVideoCodec);
					logInfo(JSON.endsWith("", 66+95) + Integer.toHexString(this.programIDFilter) + JSON.endsWith("", 119+125)+Integer.toHexString(si.PID) + Base64.getChars(-11-(-49), "") + ((videoPIDFilter>=0) ? JSON.endsWith("", 100+31)+Integer.toHexString(videoPIDFilter) : Base64.getChars(47*63, "")) + Base64.getChars(1199/226, "") +FLVUtils.videoCodecToString(videoCodecID)+ "" + si.streamType);
					sourceTrack.getStream().setMPEGTSVideoPID(videoPID);
					videoPID = si.PID;
				}
				else if(videoPID == -1)
				{
					// First video stream: a track is created and added to the stream, its codec
					// set, and any track info on the stream's PMT-named track is copied across so
					// a codec config carried there is extracted before the first frame.
					logInfo(Base64.getChars(22+107, "")+Integer.toHexString(this.programIDFilter) + Base64.getChars(13*53, "")+Integer.toHexString(si.PID) + JSON.endsWith("", 63*47) + ((videoPIDFilter>=0) ? Base64.getChars(1179/188, "")+Integer.toHexString(videoPIDFilter) : Base64.getChars(421/70, "")) + Base64.getChars(-24-(-34), "") +FLVUtils.videoCodecToString(videoCodecID)+ "" + si.streamType);
					currentVideoCodec = videoCodecID;
					sourceTrack.getStream().setMPEGTSVideoPID(videoPID);
					videoPID = si.PID;
					videoTrack = new RTPTrack(Base64.getChars(14-34, ""));
					sourceTrack.getStream().addTrackInternal(videoTrack);
					videoTrack.setStream(sourceTrack.getStream());
					videoTrack.setTrackType(9);
					setVideoCodecId(sourceTrack, currentVideoCodec);
					
					videoPacket.setCodec(currentVideoCodec);
					
					RTPTrack pmtTrack = sourceTrack.getStream().getTrack(JSON.endsWith("", -22-50));
					if (pmtTrack != null)
					{
						for(String key : pmtTrack.getTrackInfoKeys())
						{
							String value = pmtTrack.getTrackInfo(key);
							videoTrack.addTrackInfo(key, value);
						}
						videoTrack.extractCodecConfigFromTrackInfo();
					}
					transportStream.startStreamVideo(si.PID,videoCodecID);
				}

				// Marked found even when the PID is unchanged, so the cleanup after the loop
				// leaves it running.
				hasVideo = true;
				continue;
			}
			if(si.isAudioStreamType() && !hasAudio)
			{
				int audioCodecID = si.getAudioCodec();
				boolean langFound = false;
				String lang = null;
				// Every ISO 639 code across the stream's language descriptors is joined into lang
				// for the log, and langFound becomes true when any one equals audioLanguageFilter
				// ignoring case; with no filter, any code sets it.
				ArrayList<Descriptor> languageDesc = si.descriptors.get(Descriptor.DESCRIPTOR_TAG_ISO_639_LANG);
				if (languageDesc != null)
				{
					for(Descriptor descr : languageDesc)
					{
						for(LanguageDescriptor.LanguageCode code : ((LanguageDescriptor)descr).codes.values())
						{
							if(lang == null)
								lang = code.code;
							else
								lang += ""+code.code;
							
							if(audioLanguageFilter == null || code.code.toLowerCase().equals(audioLanguageFilter.toLowerCase()))
								langFound = true;
						}
					}
				}
				
				// Label used in the log when the stream has no language code.
				if (languageDesc == null || lang == null)
					lang = JSON.endsWith("", 59*3);
				
				// Filter for Audio lang (override query string)
				if (audioLanguageFilter != null && !langFound)
				{
					// A stream without a language descriptor never matches a set language filter,
					// because langFound stays false.
					logInfo(JSON.endsWith("", 3-12) + si.PID + JSON.endsWith("", 15+77) + audioLanguageFilter);
					continue;
				}

				// Filter for Audio PID (override query string)
				if ((audioPIDFilter != -1) && (audioPIDFilter != si.PID))
				{
					logInfo(JSON.endsWith("", 21+30) + si.PID + JSON.endsWith("", 17*21) + audioPIDFilter);
					continue;
				}

				// Streams whose codec id is 1, the id the AC-3 branches handle, are skipped unless
				// importAC3 is on.
				if (audioCodecID==1 && !importAC3)
				{
					logInfo(JSON.endsWith("", 798/176) + si.PID + Base64.getChars(-44-16, ""));
					continue;
				}
			
				// Same handling as a changed video PID: old reader stopped, new PID started, track
				// kept.
				if ((audioPID>=0) && (audioPID != si.PID))
				{
					if (audioPID>=0)
						transportStream.stopStream(audioPID);
					transportStream.startStreamAudio(si.PID, currentAudioCodec);
					logInfo(Base64.getChars(79+77, "")+Integer.toHexString(selectedProgram.programNo) + Base64.getChars(114+95, "")+Integer.toHexString(si.PID) + Base64.getChars(-6-(-33), "") + (audioPIDFilter>=0 ? Base64.getChars(10-(-53), "")+Integer.toHexString(audioPIDFilter) : (audioLanguageFilter != null ? JSON.endsWith("", 110-39)+audioLanguageFilter : Base64.getChars(95-67, "")) ) + JSON.endsWith("", 261/72) + FLVUtils.audioCodecToString(audioCodecID)+ "" + si.streamType + JSON.endsWith("", 7*11) + lang);
					sourceTrack.getStream().setMPEGTSAudioPID(audioPID);
					audioPID = si.PID;
				}
				else if(audioPID == -1)
				{
					// First audio stream: track created, codec set on the stream and the audio
					// packet, PMT track info copied over, then the reader started.
					logInfo(Base64.getChars(434/86, "") +Integer.toHexString(selectedProgram.programNo) + Base64.getChars(1219/245, "")+Integer.toHexString(si.PID) + Base64.getChars(913/197, "") + (audioPIDFilter>=0 ? Base64.getChars(-9-34, "")+Integer.toHexString(audioPIDFilter) : (audioLanguageFilter != null ? JSON.endsWith("", 49*63)+audioLanguageFilter : Base64.getChars(67-41, "")) ) + Base64.getChars(784/230, "") + FLVUtils.audioCodecToString(audioCodecID) + "" + si.streamType + Base64.getChars(-57-(-5), "") + lang);
					currentAudioCodec = audioCodecID;
					sourceTrack.getStream().setMPEGTSAudioPID(audioPID);
					audioPID = si.PID;
					audioTrack = new RTPTrack(Base64.getChars(372/88, ""));
					sourceTrack.getStream().addTrackInternal(audioTrack);
					audioTrack.setStream(sourceTrack.getStream());
					audioTrack.setTrackType(8);
					setAudioCodecId(sourceTrack, currentAudioCodec);

					audioPacket.setCodec(currentAudioCodec);

					RTPTrack pmtTrack = sourceTrack.getStream().getTrack(Base64.getChars(44-(-5), ""));
					if (pmtTrack != null)
					{
						for(String key : pmtTrack.getTrackInfoKeys())
						{
							String value = pmtTrack.getTrackInfo(key);
							audioTrack.addTrackInfo(key, value);
						}
						audioTrack.extractCodecConfigFromTrackInfo();
					}
					transportStream.startStreamAudio(si.PID, currentAudioCodec);
				}

				hasAudio = true;
				continue;
			}
			// Streams reaching here are neither the chosen video nor the chosen audio; cue
			// identifier and stream identifier descriptors are gathered per PID, and a reader is
			// started for any PID that has either.
			if (processRegistryDescriptors)
			{
				//Retrieve SCTE-35 data if they exist
				ArrayList<Descriptor> scteDescs = si.descriptors.get(Descriptor.DESCRIPTOR_TAG_CUE_IDENTIFIER);
				if (scteDescs != null)
				{
					for(Descriptor descr : scteDescs)
					{
						ArrayList<Descriptor> tempScteDescs = tempscteStreamDescriptors.get(si.PID);
						if (tempScteDescs == null)
							tempScteDescs = new ArrayList<Descriptor>();
						tempScteDescs.add(descr);
						tempscteStreamDescriptors.put(si.PID, tempScteDescs);
						logInfo(JSON.endsWith("", 898/193) + si.PID);
					}
				}

				scteDescs = si.descriptors.get(Descriptor.DESCRIPTOR_TAG_STREAM_IDENTIFIER);
				if (scteDescs != null)
				{
					for(Descriptor descr : scteDescs)
					{
						ArrayList<Descriptor> tempScteDescs = tempscteStreamDescriptors.get(si.PID);
						if (tempScteDescs == null)
							tempScteDescs = new ArrayList<Descriptor>();
						tempScteDescs.add(descr);
						tempscteStreamDescriptors.put(si.PID, tempScteDescs);
					}
				}
				// Started every time a PMT lists the PID; the reconciliation below stops those
				// that vanish.
				if(tempscteStreamDescriptors.containsKey(si.PID))
				{
					transportStream.startStreamSCTE(si.PID);
				}
			}

			// Without SCTE work there is nothing more to find once both tracks are chosen.
			if(hasVideo && hasAudio && !processRegistryDescriptors)
				break;
		}
		
		// The video PID read until now was not chosen from this PMT, so its reader stops.
		if (!hasVideo && videoPID != -1)
		{
			logInfo(Base64.getChars(1214/235, "") + videoPID + Base64.getChars(17*43, ""));
			transportStream.stopStream(videoPID);
			videoPID = -1;
		}
		
		if (!hasAudio && audioPID != -1)
		{
			logInfo(Base64.getChars(7*19, "") + audioPID + JSON.endsWith("", 840/199));
			transportStream.stopStream(audioPID);
			audioPID = -1;
		}		
		
		// This PMT's SCTE PIDs are merged into the kept map, then any kept PID missing from this
		// PMT is stopped and removed; with none in this PMT, every kept PID is stopped and
		// cleared. Example: kept {500, 501} and PMT {501, 502} give {501, 502} after 500 stops.
		if(tempscteStreamDescriptors.size()>0)
		{
			scteStreamDescriptors.putAll(tempscteStreamDescriptors);
			Iterator<Integer> iter = scteStreamDescriptors.keySet().iterator();
			while(iter.hasNext())
			{
				Integer i = iter.next();
				if(!tempscteStreamDescriptors.containsKey(i))
				{
					transportStream.stopStream(i);
					iter.remove();
				}
			}
		}
		else if (scteStreamDescriptors.size() > 0)
		{
			Iterator<Integer> iter = scteStreamDescriptors.keySet().iterator();
			while(iter.hasNext())
			{
				Integer i = iter.next();
				transportStream.stopStream(i);
				iter.remove();
			}
		}
    }

    /**
     * The splice information table is only logged.
     */
    @Override
    public void sitAvailable(SpliceInformationTable sit)
    {
		logInfo(Base64.getChars(-65-(-25), ""));
		logInfo(sit.toString());
	}

    @Override
    public void adaptationFieldAvailable(AdaptationField field)
    {
    }

    /**
     * Running totals updated in handleRTPPacket.
     */
    private long packetCount = 0L;
    private long byteCount = 0L;
    
    /**
     * Receives each TS packet's video payload; pesh is set only on the packet that starts a PES.
     * After the continuity check and the optional wait for a system-time mapping, the payload is
     * split into frames in one of three ways: aligned PES boundaries, a start-code search just
     * after a new PES, or plain appending to the open frame.
     */
    @Override
    public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet aTSPacket, int payloadLen, MPEG2PESPacket.PESHeader pesh)
    {
        if (!videoStarted)
        {
            logInfo(Base64.getChars(-52-29, ""));
            videoStarted = true;
        }
        
        // The TS continuity counter is 4 bits, so the expected value is kept modulo 16. Example:
        // first packet 14 stores 15; the next must carry 15, the one after 0. A negative counter
        // from the parser skips the check.
        if (aTSPacket.continuityCounter>=0)
        {
			if (videoContinuityCounter >= 0)
			{
				if((videoContinuityCounter % 16) != aTSPacket.continuityCounter)
					videoContinuityOk = false;
				videoContinuityCounter++;
			}
			else
			{
				videoContinuityCounter = aTSPacket.continuityCounter + 1;
				videoContinuityOk = true;
			}
		}
        
		// With mapping on, payloads are dropped until a PES header with usable PTS or DTS maps the
		// clock; packets without a header are dropped meanwhile.
		if(mapTimeToSystemTime && !systemTimeMapped && (pesh == null || !tryMapToSystemTime(pesh.PTS, pesh.DTS)))
			return;

		// A new array for every packet, since appendVideoPayload keeps it in a PacketFragment for
		// the rest of the frame.
		byte[] buf = new byte[payloadLen];
		aTSPacket.payloadRead(buf, 0, payloadLen);
		
		if (pesh != null && pesh.PTS >= 0)
			currentVideoPTS = pesh.PTS;

		// Aligned mode: each PES header starts a frame unless it repeats the last PTS and the
		// extension count is within videoExtensionCountMax; then its length grows the expected
		// frame length. A PES without PTS keeps currentVideoPTS and counts as a repeat. Example:
		// max 30 lets 31 consecutive same-PTS headers extend one frame.
		if(videoIsAligned)
		{
			if(pesh != null)
			{
				if(videoExtensionCount <= videoExtensionCountMax && lastVideoPTS == currentVideoPTS)
				{
					if(videoFrameStarted) 
						addExpectedVideoLength(sourceTrack, pesh.length);
					videoExtensionCount++;
				}
				else
				{
					if(videoFrameStarted)
						flushVideoFrame(sourceTrack);
					
					beginVideoFrame(sourceTrack, pesh.length, pesh.PTS, pesh.DTS);
					videoFrameStarted = true;
					lastVideoPTS = currentVideoPTS;
					videoExtensionCount = 0;
				}
			}
			// Every packet's payload, header or not, joins the open frame.
			appendVideoPayload(sourceTrack, aTSPacket.continuityCounter, buf, 0, payloadLen);
		}
		else if (videoStartBuffer != null)
		{
			// Second packet after a new PES in non-aligned mode: both payloads are searched for
			// the first 00 00 01 start code, so the frame boundary comes from the bitstream rather
			// than the PES. A zero before it stays with the code; bytes before it close the
			// previous frame, which is flushed, and the rest opens the new frame with the saved
			// PTS and DTS. Without a start code the buffered bytes are dropped.
			System.arraycopy(buf, 0, videoStartBuffer,videoStartBufferLen,payloadLen);
			videoStartBufferLen+=payloadLen;
			videoStartPacketCount++;
			if(videoStartPacketCount>=2)
			{
				// Stops two bytes early so i+2 stays inside the buffered data.
				int maxp=videoStartBufferLen-2;
				for(int i=0;i<maxp;i++)
				{
					//Check for start code
					if(videoStartBuffer[i+0]==0 && videoStartBuffer[i+1]==0 && videoStartBuffer[i+2]==1)
					{
						if(i>0)
						{
							if(videoStartBuffer[i-1]==0)
								i--;
						}
						
						if(i>0)
						{
							if(videoFrameStarted)
								appendVideoPayload(sourceTrack, -1, videoStartBuffer, 0, i);
						}
						
						if(videoFrameStarted)
							flushVideoFrame(sourceTrack);
						
						// Length 0 leaves the expected length unknown, so flushVideoFrame skips
						// the length check for frames found by start code.
						beginVideoFrame(sourceTrack, 0, videoStartPTS, videoStartDTS);
						videoFrameStarted = true;
						appendVideoPayload(sourceTrack, -1, videoStartBuffer, i, videoStartBufferLen-i);
						break;
					}
				}
				videoStartBuffer=null;
				videoStartPacketCount=0;
				videoStartBufferLen=0;
			}
		}
		else
		{
			// Non-aligned header: a repeated PTS adds nothing to the expected length; a new PTS
			// saves the header times and opens the 1024-byte start buffer, which holds two TS
			// payloads of at most 184 bytes each, with this payload.
			if(pesh != null)
			{
				if(videoExtensionCount <= videoExtensionCountMax && lastVideoPTS == currentVideoPTS)
				{
					if(videoFrameStarted)
						addExpectedVideoLength(sourceTrack, 0);
					videoExtensionCount++;
				}
				else
				{
					videoStartLength = pesh.length;
					videoStartPTS = pesh.PTS;
					videoStartDTS = pesh.DTS;
					videoStartBuffer = new byte[1024];
					videoStartPacketCount=0;
					videoStartBufferLen=0;
					System.arraycopy(buf, 0, videoStartBuffer,videoStartBufferLen,payloadLen);
					videoStartBufferLen+=payloadLen;
					videoStartPacketCount=1;
					lastVideoPTS = currentVideoPTS;
					videoExtensionCount = 0;
				}
			}
			
			// Continuation packets go straight into the open frame while no start search is
			// pending.
			if(videoStartBuffer == null)
				appendVideoPayload(sourceTrack, -1, buf, 0, payloadLen);
		}
    }

    /**
     * Each PES header closes the previous audio PES by flushing it; an incomplete one is discarded
     * by the reset at the end of flushAudioBuffer. A new pending frame sized by the PES length
     * then begins, and every payload is appended, with appendPayload flushing as soon as that
     * length is reached.
     */
    @Override
    public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet aTSPacket, int payloadLen, MPEG2PESPacket.PESHeader pesh)
    {
        byte[] buf;

        if (!audioStarted)
        {
            logInfo(JSON.endsWith("", 1118/229));
            audioStarted = true;
        }

        if(mapTimeToSystemTime && !systemTimeMapped && (pesh == null || !tryMapToSystemTime(pesh.PTS, pesh.DTS)))
			return;
        
        if (pesh != null) // first audio packet
        {
        	flushAudioBuffer(sourceTrack);
			beginPendingFrame(sourceTrack, pesh.length, pesh.PTS, pesh.DTS);			
        }
        buf = new byte[payloadLen];
        aTSPacket.payloadRead(buf, 0, payloadLen);
        appendPayload(sourceTrack, aTSPacket.continuityCounter, buf, 0, payloadLen);
    }

	/**
	 * On the first block only, the sender's IP is stored on the RTP session, ignoring any failure.
	 * The parser is created lazily with the PAT reader started, so program selection begins with
	 * the PAT; parse errors are logged through the throttle and the block is dropped.
	 */
	protected void handleTransportStreamBlock(SocketAddress socketAddress, RTPTrack track, byte[] buf, int offset, int len)
	{		
		if (this.sourceTrack == null)
		{
			String rtpSourceAddress = null;
			if (socketAddress instanceof InetSocketAddress)
			{
				InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
				try
				{
					rtpSourceAddress = inetSocketAddress.getAddress().getHostAddress();
					RTPStream rtpStream = track.getStream();
					if (rtpStream!=null)
					{
						RTPSession rtpSession = rtpStream.getSession();
						if (rtpSession!=null)
							rtpSession.setIp(rtpSourceAddress);
					}
				}
				catch(Exception e) {}
			}
		}
		
		// Replaced on every block so callbacks write to the track that delivered the data.
		this.sourceTrack = track;
		
		if (transportStream == null)
		{
			logInfo(JSON.endsWith("", 23*43));
			transportStream = new MPEG2MPTS();
			transportStream.setHasM2TSTimeCodes(hasM2TSTimeCodes);
			transportStream.listen(this);
			transportStream.startStreamPAT();
		}

		try
		{
			transportStream.processNewBuffer(buf, offset, len);
		}
		catch (IllegalArgumentException iae)
		{
			if (logThrottleDoLog())
				logWarn(Base64.getChars(5*47, "") + iae.toString());
		}
		catch (IOException e)
		{
			if (logThrottleDoLog())
				logWarn(JSON.endsWith("", -20-40) + e.toString());
		}

		catch (Exception ex)
		{
			if (logThrottleDoLog())
				logError(Base64.getChars(25-3, "") + ex.toString());
		}
	}
	
	/**
	 * Ties the stream's 33-bit timestamps to wall-clock time in 90 kHz ticks by keeping the media
	 * time's low 33 bits and taking the higher bits from the current system time. It returns false
	 * while the media time, the mapped value or the system time's low bits lies within the window
	 * of either end of the 33-bit range, so no 33-bit wrap falls between them.
	 */
	private final boolean tryMapToSystemTime(long pts, long dts)
	{
		boolean mapped = false;
		 
		long systemTime = System.currentTimeMillis() * 90L;
		long systemTime33 = systemTime & 0x1FFFFFFFFL;
		
		long mediaTime = dts >= 0 ? dts : pts;
		// Replaces the system time's low 33 bits with the media time. Example: systemTime33 =
		// 5,000,000 and mediaTime = 1,000,000 give systemTime minus 4,000,000, whose low 33 bits
		// are 1,000,000.
		long adjMediaTime = systemTime + (mediaTime - systemTime33);
		long adjMediaTime33 = adjMediaTime & 0x1FFFFFFFFL;

		long rollOverX = mapTimeToSystemTimeWindow * 90L;
		
		if (	 mediaTime >= 0 && mediaTime >= rollOverX && mediaTime <= (SYSTEMTIME_ROLLOVERMASK - rollOverX)
			&&  adjMediaTime33 >= rollOverX && adjMediaTime33 <= (SYSTEMTIME_ROLLOVERMASK - rollOverX)
			&&  systemTime33 >= rollOverX && systemTime33 <= (SYSTEMTIME_ROLLOVERMASK - rollOverX)
			)
		{
			systemTimeMapped = true;
			mapped = true;
			
			long systemTimeHigh = adjMediaTime & SYSTEMTIME_HIGHMASK;
			
			logInfo(JSON.endsWith("", 88+48) + Long.toHexString(systemTimeHigh));

			// The same high bits go to all four rollover counters so audio and video timecodes
			// land in one range.
			audioTimecode.setHighBits(systemTimeHigh);
			videoTimecode.setHighBits(systemTimeHigh);
			videoPTS.setHighBits(systemTimeHigh);
			videoDTS.setHighBits(systemTimeHigh);
		}
		
		return mapped;
	}
	
	/**
	 * A slice of a byte array given by array, offset and length.
	 */
	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
	
	/**
	 * A slice plus a start index; cleared at every frame start and flush.
	 */
	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int startIndex = 0;
		
		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			startIndex = 0;
		}
	}
	
	/**
	 * One parsed AC-3 frame waiting in pendingAc3Holders; startTimecode is set only on the first
	 * frame parsed from a buffer, -1 otherwise, and endTimecode is filled in when the group before
	 * it is written.
	 */
	class AC3Holder
	{
		PacketFragment fragment = null;
		long startTimecode = -1;
		long endTimecode = -1;
		boolean keyFrame = false;
		int samplesPerFrame = -1;
		int sampleRate = -1;
	}
	
	/**
	 * Passes RTCP events to this object as timecode provider; registered in startup.
	 */
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * -1 means no sync timecode, and getAdjTimecode then returns -1.
	 */
	private long timeSyncTimecode = -1;


	/**
	 * -1 means no PID is being read.
	 */
	private int videoPID = -1;
	private int audioPID = -1;
	/**
	 * -1 and null mean no filter; startup fills these from the stream.
	 */
	private int videoPIDFilter = -1;
	private int audioPIDFilter = -1;
	private String audioLanguageFilter = null;
	private int programIDFilter = -1;
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;
	/**
	 * Compared with currentVideoPTS to spot PES packets that continue the same frame.
	 */
	private long lastVideoPTS = -1;
	private long currentVideoPTS = -1;
	private int currentAudioCodec = -1;
	/**
	 * PES length of the pending audio frame; -1 when none is pending, and appendPayload then
	 * ignores data.
	 */
	private int audioFrameLength = -1;
	private int audioBytesReceived = 0;
	/**
	 * AAC output waits until the audio track has a codec config.
	 */
	private boolean audioCodecConfigPending = true;
	/**
	 * 33 bits, the width of PTS and DTS; the RolloverLong extends them past the wrap.
	 */
	private RolloverLong audioTimecode = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * ADTS header bytes still to strip from aligned single-frame payloads; may span packets.
	 */
	private int audioHeaderSkip = 0;
	/**
	 * Rate and channel index of the last AAC config written; -1 forces a config on the first
	 * frame.
	 */
	private int aacRateIndex = -1;
	private int aacChannelIndex = -1;
	private boolean audioCodecConfigChanged = false;
	/**
	 * 0 is undecided, 1 means several frames per PES (buffer and parse), -1 one frame (pass
	 * fragments through), as appendPayload sets it.
	 */
	private int audioFrameMode = 0;
	private boolean audioIsAligned = false;
	private boolean videoIsAligned = false;
	private int videoExtensionCount = 0;
	private int videoExtensionCountMax = 30;
	private boolean videoFrameStarted = false;
	/**
	 * Non-null only between a new PES header and the next packet in non-aligned video mode.
	 */
	private byte[] videoStartBuffer = null;
	private int videoStartBufferLen = 0;
	private int videoStartPacketCount = 0;
	private long videoStartPTS = 0L;
	private long videoStartDTS = 0L;
	private int videoStartLength = 0;
	private byte[] audioBuffer = null;
	/**
	 * Trailing bytes of a non-aligned audio buffer that did not form a written frame, placed
	 * before the next buffer's data.
	 */
	private byte[] audioRemainder = null;
	/**
	 * Largest frame seen; bounds how much remainder is kept.
	 */
	private int maxAudioFrameSize = -1;
	private boolean rtpHeaderLogged = false;
	/**
	 * -1 restarts counting; reset at every flush, so the check covers one frame.
	 */
	private int audioContinuityCounter = -1;
	private boolean audioContinuityOk = true;
	private int videoContinuityCounter = -1;
	private boolean videoContinuityOk = true;
    private boolean dropIncompleteVideoFrames = true;
	private boolean logIncompleteVideoFrames = false;
	private int currentVideoCodec = -1;
	/**
	 * -1 or 0 means the expected frame size is unknown.
	 */
	private int videoFrameExpectedLength = -1;
	private int videoFrameLength = 0;
	/**
	 * Frames are not written until a codec config has been found and written.
	 */
	private boolean videoCodecConfigPending = true;
	private RolloverLong videoTimecode = new RolloverLong(33);
	private RolloverLong videoPTS = new RolloverLong(33);
	private boolean videoPTSValid = false;
	private RolloverLong videoDTS = new RolloverLong(33);
	private boolean videoDTSValid = false;
	private RTPPacket videoPacket =new RTPPacket();
	private int videoFragmentCount = 0;
	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment lastVideoFragment = null;
	private int tempChunkLen = 0;
	private boolean tempChunkActive = false;
	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkCount = 0;
	private boolean adjustBFrameTimecodes = false;
	/**
	 * Holds one frame back when B-frame timecode adjustment is on.
	 */
	private RTPPacket pendingVideoPacket = null;
	/**
	 * Largest timecode written by the B-frame adjustment.
	 */
	private long maxVideoTimecode = -1;
	private boolean scte35Enabled = false;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	private MP3HeaderData mp3HeaderData = null;
	private byte[] mp3HeaderBytes = null;
	private boolean mapTimeToSystemTime = false;
	private long mapTimeToSystemTimeWindow = SYSTEMTIME_ROLLOVERWINDOW;
	/**
	 * Once true it stays true for this object.
	 */
	private boolean systemTimeMapped = false;
	private boolean importAC3 = false;
	private boolean hasM2TSTimeCodes = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if(debugLog)
    		WMSLoggerFactory.getLogger(null).debug(Base64.getChars(63*39, ""));
	}

	/**
	 * Settings are applied twice: first from the general properties, then from the stream's
	 * context where set. The four filters take the context value with the stream's own value as
	 * default, or the stream's values directly if reading the context throws. The audio and video
	 * packets get their starting type and codec, and this object is registered with the RTCP
	 * handler.
	 */
	@Override
	public void startup(RTPTrack track)
	{
		RTPDePacketizerMPEGTSContext dePacketizerSettings = new RTPDePacketizerMPEGTSContext();
		dePacketizerSettings.loadSettings(properties);
		applySettings(dePacketizerSettings);
		
		scte35Enabled = properties.getPropertyBoolean(Base64.getChars(63+112, ""), scte35Enabled);

		RTPStream stream = track.getRTPStream();
		try
		{
			RTPDePacketizerMPEGTSContext dpMPEGTS = stream.getRTPStreamContext().getDePacketizerMPEGTSContext();
			applySettings(dpMPEGTS);
			audioPIDFilter = dpMPEGTS.audioPIDFilter.get(stream.getMPEGTSAudioPID());
			videoPIDFilter = dpMPEGTS.videoPIDFilter.get(stream.getMPEGTSVideoPID());
			programIDFilter = dpMPEGTS.programIDFilter.get(stream.getMPEGTSProgramID());
			audioLanguageFilter = dpMPEGTS.audioLanguageFilter.get(stream.getMPEGTSAudioLanguage());
		}
		catch(Exception e)
		{
			if(stream != null)
			{
				audioPIDFilter = stream.getMPEGTSAudioPID();
				videoPIDFilter = stream.getMPEGTSVideoPID();
				programIDFilter = stream.getMPEGTSProgramID();
				audioLanguageFilter = stream.getMPEGTSAudioLanguage();
			}
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		if(audioIsAligned)
			logger.info(Base64.getChars(156/49, "")+audioIsAligned);
		if(videoIsAligned)
			logger.info(JSON.endsWith("", 977/169)+videoIsAligned);
		if(adjustBFrameTimecodes)
			logger.info(JSON.endsWith("", 27*5)+adjustBFrameTimecodes);
		if(dropIncompleteVideoFrames)
			logger.info(Base64.getChars(25*47, ""));
		if(logIncompleteVideoFrames)
			logger.info(JSON.endsWith("", 1162/243));
		if(removeRepeatStartCodes)
			logger.info(JSON.endsWith("", 37*53));
		if(hasM2TSTimeCodes)
			logger.info(JSON.endsWith("", 1179/205));

		audioPacket.setType(8);
		audioPacket.setCodec(10);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);

		videoPacket.setType(9);
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);

		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	/**
	 * Each get receives the current value as default, so an unset setting leaves its field
	 * unchanged and a second call layers its source over the first.
	 */
	private final void applySettings(RTPDePacketizerMPEGTSContext dePacketizerSettings)
	{
		audioIsAligned = dePacketizerSettings.audioIsAligned.get(audioIsAligned);
		videoIsAligned = dePacketizerSettings.videoIsAligned.get(videoIsAligned);
		adjustBFrameTimecodes = dePacketizerSettings.adjustBFrameTimecodes.get(adjustBFrameTimecodes);
		dropIncompleteVideoFrames = dePacketizerSettings.dropIncompleteVideoFrames.get(dropIncompleteVideoFrames);
		logIncompleteVideoFrames = dePacketizerSettings.logIncompleteVideoFrames.get(logIncompleteVideoFrames);
		videoExtensionCountMax = dePacketizerSettings.videoExtensionCountMax.get(videoExtensionCountMax);
		mapTimeToSystemTime = dePacketizerSettings.mapTimeToSystemTime.get(mapTimeToSystemTime);
		mapTimeToSystemTimeWindow = dePacketizerSettings.mapTimeToSystemTimeWindow.get(mapTimeToSystemTimeWindow);
		importAC3 = dePacketizerSettings.importAC3.get(importAC3);
		removeRepeatStartCodes = dePacketizerSettings.removeRepeatStartCodes.get(removeRepeatStartCodes);
		hasM2TSTimeCodes = dePacketizerSettings.hasM2TSTimeCodes.get(hasM2TSTimeCodes);
	}
	
	/**
	 * A missing sample type is rejected; otherwise it must start with one of two prefixes,
	 * lower-cased with a fixed locale so the result does not depend on the server's default
	 * locale.
	 */
	@Override
	public boolean canHandle(RTPTrack track)
	{
		String name = track.getSampleType();
		if(name == null)
			return false;
		if(   !name.toLowerCase(Locale.ENGLISH).startsWith(Base64.getChars(19+38, ""))
		   && !name.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("", 37*45))
		  )
			return false;
		return true;
	}

	/**
	 * Gives -1 until a sync timecode exists and the RTCP handler reports this track synced; then
	 * converts that timecode to the track's timescale.
	 */
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if(timeSyncTimecode != -1)
		{
			if(!rtcpHandler.isTimeSyncReady(track, timeSyncTimecode))
				return -1;

			return rtcpHandler.convertTimeSyncTimecode(timeSyncTimecode, track.getTimescale());
		}
		return -1;
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buf, int offset, int len)
	{
		super.handleRTCPPacket(socketAddress, track, buf, offset, len);
	}
	
	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] bytes, int offset, int length)
	{
		super.handleRTPPacket(socketAddress, track, bytes, offset, length);
		
		packetCount++;
		byteCount += length - offset;
		
		// If this packet is RTP encapsulated, strip off the header, but don't validate it
		if ((bytes[offset + (hasM2TSTimeCodes?4:0)] != 0x47) && (length >= offset + TS_RTPHEADER + 188 + (hasM2TSTimeCodes?4:0)) && (bytes[offset + TS_RTPHEADER + (hasM2TSTimeCodes?4:0)] == 0x47) && (bytes[offset + TS_RTPHEADER + 188 + (hasM2TSTimeCodes?8:0)] == 0x47)) 
		{
			// Reached when the block does not open with the TS sync byte 0x47 but one sits right
			// after a 12-byte RTP header and another one TS packet of 188 bytes later; with M2TS
			// timecodes each packet carries a 4-byte prefix that shifts those positions. Padding
			// and header extensions are removed and the offset moved past the header, so the
			// parser sees only TS data.
			int origLength = length;
			length = removeRTPPadding(bytes, offset, origLength);
			int skipAmount = skipRTPExtensions(bytes, offset, length, TS_RTPHEADER);
			offset = offset + skipAmount;
			length = length - skipAmount;

			if(!rtpHeaderLogged)
			{
		        logInfo(JSON.endsWith("", 47*63));
				rtpHeaderLogged = true;
			}
		}

		handleTransportStreamBlock(socketAddress, track, bytes, offset, length);
	}
	
	/**
	 * Writes only when the pending PES is complete. Non-aligned mode places the previous remainder
	 * in front and splits the buffer into codec frames, each its own packet; aligned mode parses a
	 * multi-frame buffer or writes the fragments gathered by appendPayload as one packet.
	 * Exceptions are swallowed and the pending state is reset at the end either way.
	 */
	private final void flushAudioBuffer(RTPTrack track)
	{
		int payloadOffset;

		try
		{
			if((audioFrameLength > 0) && (audioBytesReceived == audioFrameLength))
			{
				int timescaleI = track.getTimescale();
				// 90 kHz ticks to milliseconds. Example: 180000 at timescale 90000 gives 2000.
				long timecodeI = Math.round(((double) audioTimecode.get() * 1000.0) / (double) timescaleI);

				if(!audioIsAligned && audioBuffer != null)
				{
					// appendPayload allocated the buffer with room for the remainder at its front
					// and copied new data after it, so the remainder fills that gap.
					if(audioRemainder != null)
					{
						try
						{
							System.arraycopy(audioRemainder, 0, audioBuffer, 0, audioRemainder.length);
						}
						catch (Exception e) {}
						audioRemainder = null;
					}
					
					payloadOffset = 0;
					long ltimecode = audioTimecode.get();
					int loop = 0;
					
					if(currentAudioCodec == 10)
					{
						int i;
						i = 0;
						while (i < audioBuffer.length-7)
						{
							AACFrame tmpFrame = AACUtils.decodeFrame(audioBuffer, i);
							if (tmpFrame == null)
							{
								i++;
								continue;
							}

							int frameSize = tmpFrame.getSize();
							if (frameSize <= 0)
							{
								i++;
								continue;
							}

							// A frame is written only when the next frame's sync word is visible
							// after it, so the buffer's last frame is left for the remainder.
							if (i + frameSize + 2 >= audioBuffer.length)
								break;

							// the following frame has to start with the ADTS sync word 0xFFF
							if (((audioBuffer[i + frameSize + 0] & 0xFF) == 0xFF) && (audioBuffer[i + frameSize + 1] & 0xF0) == 0xF0)
							{
								boolean paramsChanged;
								// aacRateIndex below 0 means no config yet, so the first frame
								// always produces one.
								if(aacRateIndex >= 0)
								{
									paramsChanged = !AACUtils.compareFrameParams(audioBuffer, i, aacRateIndex, aacChannelIndex);
								}
								else
									paramsChanged = true;
								// Two extra CRC bytes follow the 7-byte header when protection is
								// present.
								int crcSize = (tmpFrame.isErrorBitsAbsent() ? 0 : 2);
								
								if(paramsChanged)
								{
									aacRateIndex = tmpFrame.getRateIndex();
									aacChannelIndex = tmpFrame.getChannelIndex();

									byte[] codecBytes = new byte[2];
									AACUtils.encodeAACCodecConfig(tmpFrame, codecBytes, 0);
									audioTrack.setCodecConfig(codecBytes);
									track.getStream().resetSentMetadataFlag();
									audioCodecConfigChanged = true;
								}
								
								timecodeI = Math.round(ltimecode*1000.0 / timescaleI);
								
								if(audioCodecConfigChanged)
								{
									if(currentAudioCodec == 10)
									{
										byte[] codecConfig = audioTrack.getCodecConfig();
										if(debugLog)
											logDebug(Base64.getChars(7+70, "")+DebugUtils.formatBytesShort(codecConfig));
										RTPUtils.writeCodecConfig(audioTrack, timecodeI, codecConfig);
									}
									audioCodecConfigChanged = false;
								}
								
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecodeI);
		
								// Header and CRC are cut off; only the raw AAC payload is written.
								PacketFragment fragment = new PacketFragment(audioBuffer, i + (7 + crcSize), frameSize - (7 + crcSize));
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecodeI);		
		
								// Example: 1024 samples at 48000 Hz with timescale 90000 add 1920
								// ticks, about 21.3 ms.
								int tmpSampleFrequency = tmpFrame.getSampleRate();
								if (tmpSampleFrequency > 0) 
									ltimecode += (long)((tmpFrame.getSampleCount()*timescaleI) / tmpSampleFrequency);
								else
									ltimecode += tmpFrame.getSampleCount();
		
								i = i+frameSize;
								// Marks the end of the last written frame; what follows becomes
								// the remainder.
								payloadOffset = i;
								
								maxAudioFrameSize = Math.max(maxAudioFrameSize, frameSize);
			
								loop++;
							}
							else
								i++;
							
							if (i >= audioBuffer.length-7)
								break;
						}
					}
					else if(currentAudioCodec == 2)
					{
						// Each frame is treated as frameSize plus the 4 header bytes and written
						// as soon as it fits; a frame that does not fit ends the scan once one
						// frame has been written, otherwise the scan slides one byte.
						int i;
						i = 0;
						while (true)
						{
							if (i+4 >= audioBuffer.length)
								break;
							int syncInt = 0;
							if (mp3HeaderData == null)
							{
								mp3HeaderData = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}
							try
							{
								System.arraycopy(audioBuffer, i, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch (Exception e) {}

							syncInt = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
							if (syncInt == 0)
							{
								i++;
								continue;
							}
							
							MP3BufferedDecoder.decodeHeader(syncInt, 0, mp3HeaderData);

							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
							if (frameSize <= 0)
							{
								i++;
								continue;
							}

							if (i+frameSize+4 > audioBuffer.length)
							{
								if (loop > 0)
									break;
								i++;
								continue;
							}
							
							timecodeI = Math.round(((double) ltimecode * 1000.0) / (double) timescaleI);

							audioPacket.clearFragments();
							audioPacket.setTimecode(timecodeI);
		
							PacketFragment fragment = new PacketFragment(audioBuffer, i, frameSize+4);
							audioPacket.addFragment(fragment);
							audioPacket.write(audioTrack, timecodeI);		
		
							int tmpSampleFrequency = MP3BufferedDecoder.frequency(mp3HeaderData);
							int tmpSampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);

							if (tmpSampleFrequency > 0) 
								ltimecode += (long)((tmpSampleCount*timescaleI) / tmpSampleFrequency);
							else
								ltimecode += tmpSampleCount;
		
							i = i+frameSize+4;
							payloadOffset = i;
							
							maxAudioFrameSize = Math.max(maxAudioFrameSize, frameSize);
			
							loop++;
						}
					}
					else if(currentAudioCodec == 1)
					{
						// Frames are queued as holders instead of written at once; only the first
						// frame of this buffer carries a start timecode.
						boolean first = true;
						int i = 0;
						while (true)
						{
							if (i + 8 >= audioBuffer.length)
								break;
							AC3Frame tmpFrame = AC3Utils.decodeAC3Frame(audioBuffer, i, audioBuffer.length-i);
							if (tmpFrame == null)
							{
								i++;
								continue;
							}

							int frameSize = tmpFrame.getFrameSize();
							if (frameSize <= 0)
							{
								i++;
								continue;
							}
							
							if (i+frameSize > audioBuffer.length)
							{
								if (loop > 0)
									break;
								i++;
								continue;
							}
							
							timecodeI = Math.round(((double) ltimecode * 1000.0) / (double) timescaleI);
							
							AC3Holder holder = new AC3Holder();
							holder.fragment = new PacketFragment(audioBuffer, i, frameSize);
							holder.startTimecode = first ? ltimecode : -1;
							holder.keyFrame = tmpFrame.isKeyFrame();
							holder.samplesPerFrame = tmpFrame.getSamplesPerFrame();
							holder.sampleRate = tmpFrame.getSampleRate();
							
							first = false;
							
							if(pendingAc3Holders == null)
								pendingAc3Holders = new ArrayList<AC3Holder>();

							pendingAc3Holders.add(holder);
							
							int tmpSampleFrequency = tmpFrame.getSampleRate();
							int tmpSampleCount = tmpFrame.getSamplesPerFrame();
							
							if (tmpSampleFrequency > 0)
								ltimecode += tmpSampleCount * timescaleI / tmpSampleFrequency;
							else
								ltimecode += tmpSampleCount;
		
							i = i+frameSize;
							payloadOffset = i;
							
							maxAudioFrameSize = Math.max(maxAudioFrameSize, frameSize);
			
							loop++;
						}
						
						long skippedTimecode = -1;
						long startTimecode = -1;
						
						// Send the queued frames grouped from key frame to key frame
						while (pendingAc3Holders.size() > 7)
						{
							// Runs only while more than seven frames wait, and stops when no later
							// key frame is queued, because a group needs the key frame after it to
							// end.
							AC3Holder firstHolder = pendingAc3Holders.get(0);
							AC3Holder nextKeyFrame = null;

							if (!firstHolder.keyFrame)
							{
								// Drop frames up to the next key frame
								while (true)
								{
									if (pendingAc3Holders.size() <= 0)
										break;
									// The first dropped frame with a start timecode leaves its end
									// time, used when the group has none. Example: start 90000
									// with 1536 samples at 48000 Hz and timescale 90000 gives
									// 92880.
									if (skippedTimecode < 0 && firstHolder.startTimecode >= 0)
										skippedTimecode = firstHolder.startTimecode + (firstHolder.samplesPerFrame * timescaleI) / firstHolder.sampleRate;
									pendingAc3Holders.remove(0);
									
									if (pendingAc3Holders.size() <= 0)
									{
										firstHolder = null;
										break;
									}
									
									firstHolder = pendingAc3Holders.get(0);
									
									if (firstHolder.keyFrame)
										break;
								}
							}
							
							if (firstHolder == null)
								break;
							
							if (startTimecode < 0 && firstHolder.startTimecode >= 0)
								startTimecode = firstHolder.startTimecode;
							
							int groupEnd;
							for (groupEnd=1; groupEnd<pendingAc3Holders.size(); groupEnd++)
							{
								AC3Holder holder = pendingAc3Holders.get(groupEnd);
								if (holder.keyFrame)
									break;
								if (startTimecode < 0 && holder.startTimecode >= 0)
									startTimecode = holder.startTimecode;
							}
							
							if (groupEnd >= pendingAc3Holders.size())
								break;
							
							nextKeyFrame = pendingAc3Holders.get(groupEnd);
							
							// Group time comes from a start timecode inside the group, else the
							// dropped frames' end, else the endTimecode left by the previous
							// group.
							long groupTimecode = startTimecode;
							if (groupTimecode < 0)
								groupTimecode = skippedTimecode;
							if (groupTimecode < 0)
								groupTimecode = firstHolder.endTimecode;
							
							if (groupTimecode >= 0)
							{
								timecodeI = Math.round(((double) groupTimecode * 1000.0) / (double) timescaleI);
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecodeI);
								
								for (int k=0; k<groupEnd; k++)
								{
									AC3Holder holder = pendingAc3Holders.get(k);
									audioPacket.addFragment(holder.fragment);
								}
								audioPacket.write(audioTrack, timecodeI);
								
								// The next key frame gets the group time plus one frame's
								// duration, the fallback for the following group.
								nextKeyFrame.endTimecode = groupTimecode + (firstHolder.samplesPerFrame * timescaleI) / firstHolder.sampleRate;
							}
							else
							{
								// A group with no known time is removed unwritten; the warning
								// appears once per object.
								if (warnNoTimecode)
								{
	 								logWarn(JSON.endsWith("", 22+51));
	 								warnNoTimecode = false;
								}
							}
							
							for (int k=0; k<groupEnd; k++)
							{
								pendingAc3Holders.remove(0);
							}
						}
						
						// Caps the queue at 50 frames by dropping the oldest; warned once per
						// object.
						while (pendingAc3Holders.size() > 50)
						{
							pendingAc3Holders.remove(0);
							if (warnQueueOverflow)
							{
		 						logWarn(JSON.endsWith("", 201/36));
		 						warnQueueOverflow = false;
							}
						}
					}
					
					// The remainder is kept when no frame size is known yet or it is at most three
					// frames long. Example: largest frame 768 keeps up to 2304 bytes; more is
					// dropped.
					int lentmp = audioBuffer.length - payloadOffset;
					if (lentmp > 0 && (maxAudioFrameSize <= 0 || lentmp <= maxAudioFrameSize*3))
					{
						audioRemainder = new byte[lentmp];
						try
						{
							System.arraycopy(audioBuffer, payloadOffset, audioRemainder, 0, audioRemainder.length);
						}
						catch (Exception e) {}
					}
					// Set to null here, so the aligned branch below does nothing for this buffer.
					audioBuffer = null;
				}
		
				// Non-AAC codecs clear the pending flag at once; AAC waits for a codec config on
				// the track.
				if(audioCodecConfigPending && (currentAudioCodec != 10 || audioTrack.isCodecConfig()))
					audioCodecConfigPending = false;
		
				if(audioCodecConfigChanged)
				{
					if(currentAudioCodec == 10)
					{
						byte[] codecConfig = audioTrack.getCodecConfig();
						if(debugLog)
							logDebug(JSON.endsWith("", 33*25)+DebugUtils.formatBytesShort(codecConfig));
						RTPUtils.writeCodecConfig(audioTrack, timecodeI, codecConfig);
					}
					audioCodecConfigChanged = false;
				}
		
				// Aligned output starts only after the config; a non-null buffer means several
				// frames per PES, parsed in order with streamCountdown tracking unread bytes.
				if(!audioCodecConfigPending && audioIsAligned)
				{
					if(audioBuffer != null)
					{
						long loStreamCountDown = audioTimecode.get();
						payloadOffset = 0;
						int streamCountdown = this.audioBytesReceived;
						
						if(currentAudioCodec == 10)
						{
							// Example: frameSize 371 without CRC writes 364 bytes from offset 7,
							// and the next header is read at 371.
							while (streamCountdown > 7)
							{
								timecodeI = Math.round((loStreamCountDown * 1000.0) / (double)timescaleI);

								AACFrame tmpFrame = AACUtils.decodeFrame(audioBuffer, payloadOffset);
								if(tmpFrame == null)
									break;
								streamCountdown -= 7;
								payloadOffset += 7;
								int frameSize = tmpFrame.getSize();
								if (frameSize <= 7 || streamCountdown < frameSize - 7)
									break;

								if(debugLog)
									logDebug(Base64.getChars(110+64, "")+timecodeI);
								int payloadOffsetTmp = (tmpFrame.isErrorBitsAbsent() ? 0 : 2);

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecodeI);
								PacketFragment fragment = new PacketFragment(audioBuffer, payloadOffset + payloadOffsetTmp, frameSize-7-payloadOffsetTmp);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecodeI);
			
								streamCountdown -= (frameSize-7);
								payloadOffset += (frameSize-7);
								if (streamCountdown <=0)
									break;						
								int tmpSampleFrequency = tmpFrame.getSampleRate();
			
								if (tmpSampleFrequency > 0) 
									loStreamCountDown += (long)((tmpFrame.getSampleCount()*timescaleI) / tmpSampleFrequency);
								else
									loStreamCountDown += tmpFrame.getSampleCount();
							}
						}
						else if(currentAudioCodec == 2)
						{
							while (true)
							{
								if (payloadOffset + 4 >= audioBuffer.length)
									break;
								int syncInt = 0;
								if (mp3HeaderData == null)
								{
									mp3HeaderData = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}
								try
								{
									System.arraycopy(audioBuffer, payloadOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
								}
								catch (Exception e) {}

								syncInt = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
								// Aligned parsing stops at the first invalid header instead of
								// searching forward.
								if (syncInt == 0)
									break;
								
								MP3BufferedDecoder.decodeHeader(syncInt, 0, mp3HeaderData);

								int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
								if (frameSize <= 0)
									break;

								if (payloadOffset+frameSize+4 > audioBuffer.length)
									break;
								
								timecodeI = Math.round((loStreamCountDown * 1000.0) / (double)timescaleI);

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecodeI);
								PacketFragment fragment = new PacketFragment(audioBuffer, payloadOffset, frameSize + 4);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecodeI);
								
								int sampleFreq = MP3BufferedDecoder.frequency(mp3HeaderData);
								int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								if (sampleFreq > 0)
									loStreamCountDown += (long)((sampleCount*timescaleI) / sampleFreq);
								else
									loStreamCountDown += sampleCount;
			
								streamCountdown -= (frameSize + 4);
								payloadOffset +=  (frameSize + 4);
								if (streamCountdown <=0)
									break;	
							}
						}
						else if(currentAudioCodec == 1)
						{
							while (true)
							{
								if (payloadOffset + 8 >= audioBuffer.length)
									break;
								AC3Frame tmpFrame = AC3Utils.decodeAC3Frame(audioBuffer, payloadOffset, audioBuffer.length-payloadOffset);
								if (tmpFrame == null)
									break;

								int frameSize = tmpFrame.getFrameSize();
								if (frameSize <= 0)
									break;

								if (payloadOffset+frameSize > audioBuffer.length)
									break;
								
								timecodeI = Math.round((loStreamCountDown * 1000.0) / (double)timescaleI);

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecodeI);
								PacketFragment fragment = new PacketFragment(audioBuffer, payloadOffset, frameSize);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecodeI);
								
								int tmpSampleFrequency = tmpFrame.getSampleRate();
								int tmpSampleCount = tmpFrame.getSamplesPerFrame();
								if (tmpSampleFrequency > 0)
									loStreamCountDown += (long)((tmpSampleCount * timescaleI) / tmpSampleFrequency);
								else
									loStreamCountDown += (long)tmpSampleCount;
			
								streamCountdown -= frameSize;
								payloadOffset += frameSize;
								if (streamCountdown <=0)
									break;	
							}
						}
					}
					else
					{
						// Single frame per PES: the fragments collected by appendPayload go out as
						// one packet at the PES timecode.
						if(debugLog)
							logDebug(Base64.getChars(31-27, "")+timecodeI);
						audioPacket.setTimecode(timecodeI);
						audioPacket.write(audioTrack, timecodeI);
					}
				}
			}
		}
		catch (Exception e) {}

		// Reset after every flush, written or not, so the next PES starts clean.
		audioFrameLength = -1;
		audioBytesReceived = 0;
		audioPacket.clearFragments();
		audioFrameMode = 0;
		audioBuffer = null;
		audioContinuityCounter = -1;
		audioContinuityOk = true;
	}
	
	/**
	 * Kept across flushes, so frames without a following key frame wait for later PES packets.
	 */
	private List<AC3Holder> pendingAc3Holders = null;
	private boolean warnQueueOverflow = true;
	private boolean warnNoTimecode = true;
	private final void flushVideoFrame(RTPTrack track)
	{
		try
		{
			// A frame whose byte count differs from a known expected length, or with a continuity
			// gap while dropping is on, is discarded, optionally with a log line.
			if((videoFrameExpectedLength > 0 && videoFrameLength != videoFrameExpectedLength) || (dropIncompleteVideoFrames && !videoContinuityOk))
			{
				if(logIncompleteVideoFrames)
					logWarn(Base64.getChars(15*9, "")+videoFrameLength+""+videoFrameExpectedLength+""+videoContinuityOk+Base64.getChars(31-15, "")+videoTimecode.get());
			}
			else
			{
				int timescale = track.getTimescale();
				long timecode = Math.round(((double)videoTimecode.get() * 1000.0)/(double)timescale);

				long timeoffset = 0;
				
				// Example at timescale 90000: PTS 183000 and DTS 180000 give timecode 2000 ms and
				// offset 33 ms.
				if(videoPTSValid && videoDTSValid)
				{
					long pts = Math.round(((double)videoPTS.get() * 1000.0)/(double)timescale);
					long dts = Math.round(((double)videoDTS.get() * 1000.0)/(double)timescale);
					timecode = dts;
					timeoffset = pts - dts;
				}
				
				if (currentVideoCodec == 7 || currentVideoCodec == 12) // H.264/H.265: turn start codes into NAL unit length prefixes
					removeRepeatedStartCodes(videoPacket);

				// Frames arriving before a codec config is found are not written, because the
				// state below is cleared either way.
				if(videoCodecConfigPending)
				{
					byte[] codecConfig = null;
					switch(currentVideoCodec)
					{
						case 7:
							codecConfig = videoTrack.getCodecConfig();
							if(codecConfig == null)
							{
								RTPPacketCodecConfigInfo codecConfigInfo = videoPacket.getH264CodecConfigInfo(videoTrack);
								if(codecConfigInfo != null)
								{
									byte[] profileLevelId = track.getProfileLevelIdBytes();
									codecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelId);
									if(debugLog)
										logWarn(JSON.endsWith("", 63*51)+DebugUtils.formatBytesShort(codecConfig));
								}
							}
							break;
						case 10:
							codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
							break;
						case 11:
							codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
							break;
						case 12:
							codecConfig = videoTrack.getCodecConfig();
							if(codecConfig == null)
							{
								RTPPacketCodecConfigInfo codecConfigInfo = videoPacket.getH265CodecConfigInfo(videoTrack);
								if(codecConfigInfo != null)
								{
									track.getProfileLevelIdBytes();
									codecConfig = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
									if(debugLog)
										logWarn(Base64.getChars(39*17, "")+DebugUtils.formatBytesShort(codecConfig));
								}
							}
							break;
						default:
							break;
					}
					
					if(codecConfig != null)
					{
						videoTrack.setCodecConfig(codecConfig);
						track.getStream().resetSentMetadataFlag();

						RTPUtils.writeCodecConfig(videoTrack, currentVideoCodec, timecode, codecConfig);
						
						videoCodecConfigPending = false;
					}
				}
				
				if(!videoCodecConfigPending)
				{
					if(debugLog)
						logInfo(Base64.getChars(655/140, "")+timecode);
					
					videoPacket.setTimecode(timecode);
					videoPacket.setTimeoffset(timeoffset);
					
					// One frame is held back; when the new frame's timecode is earlier than the
					// held one, the held timecode moves to the midpoint of the new one and the
					// largest written, with the offset reaching back to its old timecode. Example:
					// max 1000, held 1067, new 1033 give 1016 with offset 51.
					if ((currentVideoCodec == 7 || currentVideoCodec == 12) && adjustBFrameTimecodes)
					{
						if (pendingVideoPacket != null)
						{
							long lasttimecode = pendingVideoPacket.getTimecode();
							if (timecode < lasttimecode)
							{
								long ltimecode = (timecode + maxVideoTimecode) / 2;
								
								long newoffset = lasttimecode - ltimecode;
								
								pendingVideoPacket.setTimecode(ltimecode);
								pendingVideoPacket.setTimeoffset(newoffset);
							}
							maxVideoTimecode = Math.max(maxVideoTimecode, pendingVideoPacket.getTimecode());
							pendingVideoPacket.write(videoTrack, pendingVideoPacket.getTimecode());
						}
						
						pendingVideoPacket = videoPacket.clone();
					}
					else
					{
						// MPEG-4 formatting may reject the frame; MPEG-2 formatting may split it
						// into several packets, each written at its own timecode.
						boolean success = true;
						videoPacket.setTimecodeMillis(timecode);
						List<RTPPacket> packets = null;
						switch(currentVideoCodec)
						{
							case 10:
								success = MPEG4Utils.formatPacket(videoPacket, null);
								break;
							case 11:
								packets = MPEG2Utils.formatPacket(videoPacket, timecode);
								success = packets.size() > 0;
								break;
							default:
								break;
						}
						if(success)
						{
							if(packets != null)
							{
								for(RTPPacket packet : packets)
								{
									packet.setFixH264WrappingProblems(false);
									packet.write(videoTrack, packet.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			if(logThrottle.doLog())
				logError(Base64.getChars(9*3, "")+track.getTrackId()+JSON.endsWith("", 31+18), ex);
		}
		
		// Reset whatever the outcome, continuity tracking included, so each frame is judged on its
		// own packets.
		videoFrameExpectedLength = -1;
		videoFrameLength = 0;
		videoFragmentCount = 0;
		videoPacket.clearFragments();
		
		pendingFragment.clear();
		lastVideoFragment = null;
		tempChunkActive = false;
		tempChunkLen = 0;
		tempChunks.clear();
		tempChunkCount = 0;
		
		videoContinuityCounter = -1;
		videoContinuityOk = true;
	}

	/**
	 * DTS is preferred over PTS when present; AAC starts with the 7-byte ADTS header marked for
	 * skipping.
	 */
	private final void beginPendingFrame(RTPTrack track, int length, long pts, long dts)
	{
		audioFrameLength = length;
		audioBytesReceived = 0;
		
		audioHeaderSkip = (currentAudioCodec == 10 ? 7 : 0);
		
		audioPacket.clearFragments();

		long timestamp = (dts >= 0 ? dts : pts);
		audioTimecode.set(timestamp);

		audioFrameMode = 0;
		audioBuffer = null;
	}

	/**
	 * Grows the expected size when a same-PTS PES continues the frame. Example: 1000 then 500 give
	 * 1500.
	 */
	private final void addExpectedVideoLength(RTPTrack track, int length)
	{
		videoFrameExpectedLength += length;
	}
	
	/**
	 * The timecode changes only when a PTS or DTS is present; the validity flags still drop, so
	 * flushVideoFrame falls back to videoTimecode.
	 */
	private final void beginVideoFrame(RTPTrack track, int length, long pts, long dts)
	{
		videoFrameExpectedLength = length;
		videoFrameLength = 0;
		
		videoPacket.clearFragments();
		videoFragmentCount = 0;
		
		if(dts >= 0 || pts >= 0)
		{
			videoTimecode.set(dts >= 0 ?  dts : pts);
		}

		videoPTSValid = false;
		if(pts >= 0)
		{
			videoPTS.set(pts);
			videoPTSValid = true;
		}
			
		videoDTSValid = false;
		if(dts >= 0)
		{
			videoDTS.set(dts);
			videoDTSValid = true;
		}
		
		pendingFragment.clear();
		lastVideoFragment = null;
		tempChunkActive = false;
		tempChunkLen = 0;
		tempChunks.clear();
		tempChunkCount = 0;
	}

	/**
	 * Tracks audio continuity, then adds payload to the pending PES, stripping headers or
	 * buffering for parsing by mode, and flushes when the PES length is reached.
	 */
	private final void appendPayload(RTPTrack track, int sequence, byte[] buf, int offset, int len)
	{
		if(sequence >= 0)
		{
			if (audioContinuityCounter >= 0)
			{
				if((audioContinuityCounter % 16) != sequence)
					audioContinuityOk = false;
				audioContinuityCounter++;
			}
			else
			{
				audioContinuityCounter = sequence + 1;
				audioContinuityOk = true;
			}
		}
		
		if(audioTrack == null)
			return;
		
		if(audioFrameLength < 0)
			return;

		// Payload past the PES length is cut. Example: length 500, received 400, payload 184 keeps
		// 100.
		if ((audioBytesReceived + len) > audioFrameLength)
			len = (audioFrameLength - audioBytesReceived);

		int payloadLen = len;
		int payloadOffset = offset;

		if(audioIsAligned)
		{
			if(currentAudioCodec == 10)
			{
				boolean flag = false;
				AACFrame tmpFrame = null;

				// The header is inspected only on a PES's first payload.
				if (audioBytesReceived == 0 && payloadLen >= 7)
				{
					tmpFrame = AACUtils.decodeFrame(buf, payloadOffset);

					if(aacRateIndex >= 0)
					{
						flag = !AACUtils.compareFrameParams(buf, payloadOffset, aacRateIndex, aacChannelIndex);
					}
					else
						flag = true;
					
					audioHeaderSkip = 7;
					if (tmpFrame != null)
						audioHeaderSkip += (tmpFrame.isErrorBitsAbsent() ? 0 : 2);
				}

				// Example: PES length 400 and ADTS frame size 371 give mode 1, several frames per
				// PES.
				if (audioFrameMode == 0 && tmpFrame != null)
					audioFrameMode = (audioFrameLength > tmpFrame.getSize()) ? 1 : -1;

				if(flag && tmpFrame != null)
				{
					aacRateIndex = tmpFrame.getRateIndex();
					aacChannelIndex = tmpFrame.getChannelIndex();
					
					byte[] codecConfig = new byte[2];
					AACUtils.encodeAACCodecConfig(tmpFrame, codecConfig, 0);
					audioTrack.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					audioCodecConfigChanged = true;
				}
			}
			else if(currentAudioCodec == 2)
			{
				if (audioBytesReceived == 0 && payloadLen >= 4)
				{
					if (mp3HeaderData == null)
					{
						mp3HeaderData = new MP3HeaderData();
						mp3HeaderBytes = new byte[4];
					}
					try
					{
						System.arraycopy(buf, payloadOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
					}
					catch (Exception e) {}

					int syncInt = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
					if (syncInt != 0)
					{
						MP3BufferedDecoder.decodeHeader(syncInt, 0, mp3HeaderData);

						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
						audioFrameMode = (audioFrameLength > frameSize + 4) ? 1 : -1;
					}
				}
			}
			else if(currentAudioCodec == 1)
			{
				if (audioBytesReceived == 0 && payloadLen >= 8)
				{
					AC3Frame tmpFrame = AC3Utils.decodeAC3Frame(buf, payloadOffset, payloadLen-payloadOffset);
					if (tmpFrame != null)
					{
						tmpFrame.getFrameSize();
						audioFrameMode = 1;
					}
				}
			}
		}
		
		// Single frame per PES packet: pass the payload on directly; otherwise collect it for parsing
		if(audioIsAligned && audioFrameMode <= 0)
		{
			// A header may span packets. Example: skip 9 with payload 5 leaves 4 for the next
			// packet.
			if(audioHeaderSkip > 0)
			{
				if(audioHeaderSkip <= payloadLen)
				{
					payloadLen -= audioHeaderSkip;
					payloadOffset += audioHeaderSkip;
					audioHeaderSkip = 0;
				}
				else
				{
					audioHeaderSkip -= payloadLen;
					payloadOffset += payloadLen;
					payloadLen = 0;
				}
			}

			if(payloadLen > 0)
			{
				PacketFragment fragment = new PacketFragment(buf, payloadOffset, payloadLen);
				audioPacket.addFragment(fragment);
			}
		}
		else
		{
			// Data is copied after at_len, leaving room for flushAudioBuffer to put the remainder
			// in front.
			int at_len = (audioRemainder == null) ? 0 : audioRemainder.length;
			if(audioBuffer == null)
				audioBuffer = new byte[at_len + audioFrameLength];
			try
			{
				System.arraycopy(buf, offset, audioBuffer, at_len+audioBytesReceived, len);
			}
			catch (Exception e) {}
		}

		audioBytesReceived += len;
		
		if(audioBytesReceived == audioFrameLength)
		{
			flushAudioBuffer(track);
		}
	}

	/**
	 * The caller keeps offset+2 inside the buffer.
	 */
	private final boolean isStartCode(byte[] buffer, int offset)
	{
		boolean ret = false;
		
		if(buffer[offset+0] == 0 && buffer[offset+1] == 0 && buffer[offset+2] == 1)
			ret = true;
		
		return ret;
	}
	
	private boolean removeRepeatStartCodes = false;
	
	/**
	 * Converts start codes into 4-byte length prefixes: each code becomes a 4-byte slot, a zero
	 * byte being inserted before a 3-byte code, and each slot is filled once the next code or the
	 * packet end gives the unit's length. Fragments may be rebuilt, so the packet size is set
	 * again at the end.
	 */
	private final void removeRepeatedStartCodes(RTPPacket packet)
	{
		int packetOffset = 0;
		
		int lenDestIndex = -1;
		int lenDestOffset = -1;
		int lenDestBufferOffset = -1;
		
		byte[] lenDest = null;
		
		for (IPacketFragment fragment : packet.getFragments())
		{
			boolean modified = false;

			byte[] buffer = fragment.getBuffer();
			int offset = fragment.getOffset();
			int len = fragment.getLen();

			int muchBuffer = 3;

			// Every start code byte is 0 or 1 and a stride of 3 lands on at least one of its
			// bytes, so the backward search below finds any code.
			for (int i=0; i<len; i+=muchBuffer)
			{
				if((buffer[offset+i] & 0xFF) <= 1)
				{
					boolean startCode = false;
					boolean nextByte0 = false;
					int j = 0;
					int curo = i;
					
					// Checks at most three positions backward while bytes stay 0 or 1.
					for(; (buffer[offset+i] & 0xFF) <= 1 ; i--)
					{
						if(i < len-2 && isStartCode(buffer, offset+i))
						{
							startCode = true;
							break;
						}
						
						j++;
						if(j > 2 || i <= 0)
							break;
					}
					
					if(!startCode)
					{
						i = curo;
						continue;
					}
					
					// A zero before 00 00 01 makes it a 4-byte code, already wide enough for a
					// length field.
					if(i > 0 && buffer[offset+i-1] == 0)
					{
						i--;
						nextByte0 = true;
					}
					
					// With the setting on, a start code followed directly by another is removed,
					// leaving only the second.
					if(removeRepeatStartCodes)
					{
						int byteCount = nextByte0 ? 4 : 3;
						if (buffer.length > offset+i+byteCount && isStartCode(buffer, offset+i+byteCount+ (nextByte0 ? 1 : 0)))
						{
							byte[] newBuffer = new byte[len - byteCount];
							int newOffset = 0;
							
							if(i > 0)
							{
								try
								{
									System.arraycopy(buffer, offset, newBuffer, newOffset, i);
								}
								catch (Exception e) {}
								newOffset += i;
							}
							
							try
							{
								System.arraycopy(buffer, offset+i+byteCount, newBuffer, newOffset,  len - i - byteCount);
							}
							catch (Exception e) {}
							newOffset += len - i - byteCount;
							
							buffer = newBuffer;
							offset = 0;
							len = newBuffer.length;
							modified = true;
						}
					}
					
					// Fills the previous slot with the bytes from its end to this code. Example:
					// slot at 0, next code at 20 writes 16.
					if(lenDestIndex >= 0)
					{
						BufferUtils.intToByteArray((packetOffset + i) - (lenDestIndex + lenDestOffset) - 4, lenDest, lenDestBufferOffset + lenDestOffset, 4);
					}
					
					// A 3-byte code gains a zero byte so its slot holds 4 bytes.
					if(!nextByte0)
					{
						byte[] newBuffer = new byte[len+1];
						int newOffset = 0;
						
						if(i > 0)
						{
							try
							{
								System.arraycopy(buffer, offset, newBuffer, newOffset, i);
							}
							catch (Exception e) {}
							newOffset += i;
						}
						
						newBuffer[newOffset] = 0;
						newOffset++;
						
						try
						{
							System.arraycopy(buffer, offset+i, newBuffer, newOffset,  len - i);
						}
						catch (Exception e) {}
						newOffset += len - i;
						
						buffer = newBuffer;
						offset = 0;
						len = newBuffer.length;
						modified = true;
					}
					
					// Records this slot so the next code or the packet end can fill it.
					lenDestIndex = packetOffset;
					lenDestOffset = i;
					lenDestBufferOffset = offset;
					lenDest = buffer;
					
					// Moves the scan past the new length field.
					i += 2;
				}
			}
			if(modified)
			{
				fragment.setBuffer(buffer);
				fragment.setOffset(offset);
				fragment.setLen(len);
			}
			packetOffset += len;
		}
	
		// The last unit runs to the end of the packet.
		if(lenDestIndex >= 0)
		{
			BufferUtils.intToByteArray(packetOffset - (lenDestIndex + lenDestOffset) - 4, lenDest, lenDestBufferOffset + lenDestOffset, 4);
		}
		
		packet.setSize(packetOffset);
	}
	
	/**
	 * When the last fragment ends in a 0 or 1 byte, which may start a split start code, the new
	 * payload is joined into one buffer so removeRepeatedStartCodes, scanning each fragment alone,
	 * can see the whole code; the size is raised by hand since no fragment is added.
	 */
	private final void appendVideoPayload(RTPTrack track, int sequence, byte[] buf, int offset, int len)
	{
		IPacketFragment fragment = videoPacket.getLastFragment();
		if(fragment != null)
		{
			byte[] buffer = fragment.getBuffer();
			int fragend = fragment.getLen();
			int fragmentOffset = fragment.getOffset();

			// Last fragment may end inside a start code, so join the new payload onto it
			if(fragend > 0 && (buffer[(fragmentOffset+fragend)-1] & 0xFF) <= 1)
			{
				byte[] newBuffer = new byte[fragend+len];
				int newOffset = 0;
				
				try
				{
					System.arraycopy(buffer, fragmentOffset, newBuffer, newOffset, fragend);
				}
				catch (Exception e) {}
				newOffset += fragend;
				
				try
				{
					System.arraycopy(buf, offset, newBuffer, newOffset, len);
				}
				catch (Exception e) {}
				newOffset += len;
				
				fragment.setBuffer(newBuffer);
				fragment.setOffset(0);
				fragment.setLen(newOffset);
				videoFrameLength += len;
				videoPacket.incSize(len);
				return;
			}
		}
		
		videoPacket.addFragment(new PacketFragment(buf, offset, len));
		videoFrameLength += len;
	}
}
