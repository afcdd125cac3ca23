/*
 * Static helpers for RTP sessions, streams and description text. One group rewrites or parses
 * description text: updateSDPDestination rewrites port and host lines for an outbound
 * RTPDestination, decodeRangeHeader turns a range header into start and end values, and
 * decodeStreamInfo builds an RTPStream with its RTPTracks line by line. startRTPPull registers a
 * session with the vhost's RTPContext, describes and sets up the stream's tracks toward the
 * destination, plays them and registers an idle handler; stopRTPPull later uses the returned
 * RTPPushPublishSession to unregister that handler and shut the session down. The writeCodecConfig
 * overloads and the H.264 formatters build codec config bytes and push them into a track's
 * IMediaStream. loadConfigFile parses an XML file and fills the RTPContext's depacketizer list.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has no fields; every method works only on the objects passed to it, so all shared state lives in
 * the RTPContext, sessions and streams it is given.
 */
public class RTPUtils {

	/**
	 * Rebuilds the text one trimmed, non-empty line at a time: some lines are dropped and
	 * port-bearing lines are rewritten with a generated host record placed right after them. A
	 * null input is returned as null. If anything throws, the original text is returned, because
	 * decribe only takes the rebuilt text at the end.
	 */
	public static String updateSDPDestination(RTPDestination rtpDest, String rtpDescribe)
	{
		String decribe=rtpDescribe;
		try
		{
			if (rtpDescribe != null)
			{
				// The output is rejoined with encoded terminators below, so its line endings are
				// set here and not copied from the input.
				String[] lines = rtpDescribe.split(Base64.getChars(49*57,""));
				StringBuffer sbuf = new StringBuffer();
				boolean isAudio = false;
				String crecord = null;
				
				// For a single-stream destination every non-audio port line gets the stream port
				// instead of the video port.
				int videoPort = rtpDest.isStream()?rtpDest.getStreamPort():rtpDest.getVideoPort();
				int audioPort = rtpDest.getAudioPort();
				
				boolean isMulticast = rtpDest.isMulticast();
				
				for(int i=0;i<lines.length;i++)
				{
					String line = lines[i].trim();
					if (line.length() == 0)
						continue;
					
					String ln = line;
					boolean write = true;
					// Lines with this prefix are left out of the output.
					if (ln.startsWith(JSON.endsWith("",46 - -26)))
					{
						write = false;
					}
					else if(ln.startsWith(Base64.getChars(23*29,"")))
					{
						isAudio = ln.startsWith(Base64.getChars(60+90,""));
						int port = isAudio?audioPort:videoPort;
						
						// The three characters at ps are replaced by the port with a space on each
						// side; e.g. "abcXYZdef" with ps 3 and port 5004 becomes "abc 5004 def".
						// If the token is absent, the line keeps its original port text.
						int ps = ln.indexOf(Base64.getChars(19*27,""));
						if (ps >= 0)
						{
							ln = ln.substring(0, ps) + " " + port + " " + ln.substring(ps+3);
						}
						
						// The record joins the destination host type with the audio or video host;
						// the TTL is appended only for multicast.
						if (isAudio)
							crecord = Base64.getChars(10 - -42,"")+rtpDest.getHostType()+" "+rtpDest.getAudioHost()+(isMulticast?(""+rtpDest.getTTL()):"");
						else
							crecord = Base64.getChars(679/132,"")+rtpDest.getHostType()+" "+rtpDest.getVideoHost()+(isMulticast?(""+rtpDest.getTTL()):"");
					}
					
					if (write)
					{
						sbuf.append(ln+JSON.endsWith("",51+3));
						// crecord is written directly after the line that produced it and then
						// cleared, so each record appears once, below its own line.
						if (crecord != null)
						{
							sbuf.append(crecord+Base64.getChars(-34 - -63,""));
							crecord = null;
						}
						
					}
				}
				decribe = sbuf.toString();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.getChars(32-3,""),e);
		}
		return decribe;
	}	
	
	/**
	 * Returns {start, end}, with -1 for any value that is absent or unparsable; a null header
	 * gives {-1, -1}.
	 */
	public static double[] decodeRangeHeader(String rangeHeader)	
	{
		double range[] = new double[2];
		range[0] = -1;
		range[1] = -1;
		if (rangeHeader != null)
		{
			// Only headers with this prefix are parsed, and their first four characters are
			// dropped; any other header is logged as a warning and both values stay -1.
			if (rangeHeader.startsWith(JSON.endsWith("",70+111)))
			{
				String rangeStr = rangeHeader.substring(4).trim();
				int ps = rangeStr.indexOf("");
				String rangeSt = rangeStr;
				String rangeEd = null;
				if (ps >=0)
				{
					rangeEd = rangeStr.substring(ps+1).trim();
					rangeSt = rangeStr.substring(0,ps).trim();
					// An empty end part counts as missing, so range[1] stays -1 for an open-ended
					// range.
					if (rangeEd.length() <= 0)
						rangeEd = null;
				}
				
				// parse range
				if (!rangeSt.startsWith(Base64.getChars(61+51,"")))
				{
					// A start beginning with the tested prefix leaves both values at -1. Otherwise
					// each value is parsed on its own, so a bad end still keeps a valid start.
					try{range[0] = Double.parseDouble(rangeSt);}catch(Exception e){}
					if (rangeEd != null)
					{
						try{range[1] = Double.parseDouble(rangeEd);}catch(Exception e){}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.getChars(-60-63,"")+rangeHeader);
		}
		return range;
	}
	
	/**
	 * Tears down a session returned by startRTPPull. The idle handler is unregistered from the
	 * vhost's idle workers before the session is shut down through the RTPContext. Nothing happens
	 * when there is no session or it has no application instance, and any exception, including one
	 * from a null argument, is logged as a warning.
	 */
	public static void stopRTPPull(RTPPushPublishSession rtpSession)
	{
		try
		{
			RTPSession session = rtpSession.getRTPSession();
			if (session != null)
			{
				IApplicationInstance appInstance = session.getAppInstance();
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();

					RTPIdleHandler idleHandler = session.getIdleHandler();
					if (idleHandler != null)
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
					
					if (session != null)
						vhost.getRTPContext().shutdownRTPSession(session);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.endsWith("",56-48),e);
		}        		
	}
	

	/**
	 * Same as the full overload with no video port (-1).
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String rtpStreamName,boolean isStream,String destHost,int audioPort,boolean rtpWrapped) 
	{
		return startRTPPull(appInstance, rtpStreamName, isStream, destHost, audioPort, -1, rtpWrapped);
	}
	
	/**
	 * Defaults to no video port (-1) and RTP wrapping on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String rtpStreamName,boolean isStream,String destHost,int audioPort)
	{
		return startRTPPull(appInstance, rtpStreamName, isStream, destHost, audioPort, -1, true);
	}
	
	/**
	 * Defaults to RTP wrapping on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String rtpStreamName,boolean isStream,String destHost,int audioPort,int videoPort)
	{
		return startRTPPull(appInstance, rtpStreamName, isStream, destHost, audioPort, videoPort, true);
	}
	
	/**
	 * With isStream, the audioPort argument becomes the single stream port and the audio and video
	 * ports stay unset; otherwise both ports are set.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String rtpStreamName,boolean isStream,String destHost,int audioPort,int videoPort,boolean rtpWrapped)
	{
		RTPDestination rtpDest = new RTPDestination();
		rtpDest.setHost(destHost);
		if (isStream)
			rtpDest.setStreamPort(audioPort);
		else
		{
			rtpDest.setAudioPort(audioPort);
			rtpDest.setVideoPort(videoPort);
		}
		
		rtpDest.setRTPWrapped(rtpWrapped);
		return startRTPPull(appInstance, rtpStreamName, rtpDest);
	} 
	
	/**
	 * Creates and registers an RTPSession and its RTPStream, describes the stream, sets up and
	 * plays its tracks toward rtpDest, and registers an idle handler. Returns null only when a
	 * failure happens before the session is created. After that point the session is returned even
	 * if setup stopped part way, with SDP data that may be null.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String rtpStreamName,RTPDestination rtpDest) 
	{
		RTPPushPublishSession pushSession = null;

		// options 
		int streamPort = rtpDest.getStreamPort();
		int audioPort = rtpDest.getAudioPort();
		int videoPort = rtpDest.getVideoPort();
		String destHost = rtpDest.getHost();
		String destAudioHost = rtpDest.getAudioHost();
		String destVideoHost = rtpDest.getVideoHost();
		// 1 for a single stream, -1 for separate audio and video tracks; it is passed to describe.
		int mode = (rtpDest.isStream()?1:-1);
		boolean rtpWrapped = rtpDest.isRTPWrapped();
		boolean isMulticast = rtpDest.isMulticast();
		int ttl = rtpDest.getTTL();

		// destHost falls back to the video host and then the audio host, and missing per-media
		// hosts then take destHost. E.g. with only audio host "h" set, destHost, the video host
		// and the audio host all end up as "h".
		if (destHost == null)
			destHost = destVideoHost;
		if (destHost == null)
			destHost = destAudioHost;
		if (destAudioHost == null)
			destAudioHost = destHost;
		if (destVideoHost == null)
			destVideoHost = destHost;
		
		RTPSession session = null;
		String describe = null;

		try
		{
			IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();
			RTPSessions sessions = rtpContext.getSessions();
			String sessionID = sessions.getNextSessionId();

			// The session is added to the shared list before any stream setup, so it stays
			// registered, and is returned, even when later steps throw.
			session = new RTPSession(sessionID);
			sessions.addSession(session);

			// Application name, instance name and stream name are joined with nothing between
			// them.
			String uniqueStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+rtpStreamName;

			RTPStream rtpStream = new RTPStream(rtpContext,uniqueStreamName);
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			rtpStream.setOutHost(destHost);
			session.addRTSPStream(rtpStream);

			// populate session info for log
			session.setAppInstance(appInstance);
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());
			// The requested name is split into a base name and an extension; the base name is used
			// both as the stream name and for logging.
			String[] parts = ModuleUtils.decodeStreamExtension(rtpStreamName, Base64.getChars(40-51,""));
			String streamName = parts[0];
			String streamExt = parts[1];
			rtpStream.setStreamName(streamName);
			rtpStream.setStreamNameLogging(streamName);
			rtpStream.setStreamExt(streamExt);
			// For this stream the SSRC is not checked but the source address is.
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);
			
			sessions.notifySessionCreate(appInstance, session);
			
			RTPRequestStatus rstatus = new RTPRequestStatus();
			
			// The session is marked as described before describe builds the text that is later
			// handed back as the push session's SDP data.
			session.setDescribe(true);
			describe = rtpStream.describe(session, mode, rstatus);
			// createStream runs only when describe left no stream. If there is still none, track
			// setup, play and idle registration are all skipped, yet the session is still
			// returned.
			if (!rtpStream.streamExists())
			{
				rtpStream.createStream(rstatus, appInstance);
			}

			if (rtpStream.streamExists())
			{
				RTPTrack track = rtpStream.getStreamTrack();

				// The transport text depends on whether a single stream track exists and on
				// multicast; each setup call appends a port pair to it.
				String transport = (track != null ?JSON.endsWith("",55*63):JSON.endsWith("",-47-17))+""+(isMulticast?Base64.getChars(59+6,""):Base64.getChars(35 - -52,""))+"";

				if (track != null)
				{
					// A single stream track gets streamPort and streamPort+1, e.g. 6000 and 6001.
					// Without RTP wrapping its RTCP is turned off, which is done only on this
					// branch.
					track.setup(rstatus, transport + JSON.endsWith("",24-32) + (streamPort) + "" + (streamPort+1));
					track.setRTPWrapped(rtpWrapped);
					if (!rtpWrapped)
						track.setRTCP(false);
					
					if (isMulticast)
					{
						// For multicast the outgoing host is overridden and the TTL applies to
						// both RTP and RTCP.
						track.setOutHost(destHost);
						track.setRTPTTL(ttl);
						track.setRTCPTTL(ttl);
					}
				}
				else
				{
					// Without a stream track, video and audio tracks are set up separately, each
					// only when present, with its own port pair and, for multicast, its own host.
					RTPTrack vtrack = rtpStream.getVideoTrack();
					if (vtrack != null)
					{
						vtrack.setup(rstatus, transport+JSON.endsWith("",674/145) + (videoPort) + "" + (videoPort+1));
						vtrack.setRTPWrapped(rtpWrapped);
						if (isMulticast)
						{
							vtrack.setOutHost(destVideoHost);
							vtrack.setRTPTTL(ttl);
							vtrack.setRTCPTTL(ttl);
						}
					}
					
					RTPTrack atrack = rtpStream.getAudioTrack();
					if (atrack != null)
					{
						atrack.setup(rstatus, transport+JSON.endsWith("",848/138) + (audioPort) + "" + (audioPort+1));
						atrack.setRTPWrapped(rtpWrapped);
						if (isMulticast)
						{
							atrack.setOutHost(destAudioHost);
							atrack.setRTPTTL(ttl);
							atrack.setRTCPTTL(ttl);
						}
					}
				}

				// Every named track is played before the stream itself.
				Iterator<String> trackNames = rtpStream.getTrackNames().iterator();
				while (trackNames.hasNext())
				{
					String trackId = trackNames.next();
					RTPTrack playTrack = rtpStream.getTrack(trackId);
					playTrack.play(rstatus,false);
				}

				rtpStream.play(rstatus);
				// The returned metadata packet is not used here.
				rtpStream.getMetadataPacket();
				
				// The handler is stored on the session and registered last; stopRTPPull reads it
				// back from the session to unregister it.
				RTPIdleHandler idleHandler = new RTPIdleHandler(session);
				session.setIdleHandler(idleHandler);
				vhost.getIdleWorkers().registerIdleClient(idleHandler);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.endsWith("",53*39),e);
		}

		// Any session that was created is wrapped together with the description text, even after a
		// caught failure.
		if (session != null)
		{
			pushSession = new RTPPushPublishSession();
			pushSession.setRTPSession(session);
			pushSession.setSDPData(describe);
		}

		return pushSession;

	}
	
	/**
	 * Writes one codec config packet for the track: a short header followed by sampleData, sent as
	 * a single audio or video packet at timecode. Nothing is written when the track's RTPStream
	 * has no IMediaStream, and any exception, e.g. from a null sampleData, is logged as a warning.
	 */
	public static void writeCodecConfig(RTPTrack track, int codecType, long timecode, byte sampleData[])
	{
		try
		{	
			byte rtmp_codeconfig[] = null;		
			
			// create the RTMP packet
			if (track.isAudio())
			{
				rtmp_codeconfig = new byte[2];
        		// Audio header byte: codecType in the high nibble and the low nibble all ones,
        		// e.g. codecType 10 gives 0xA0|0x0F = 0xAF. codecType must fit in four bits,
        		// because higher bits are lost in the byte cast.
        		rtmp_codeconfig[0] = (byte)((codecType<<4)|(3 << 2)|(3 << 1)|1);
        		rtmp_codeconfig[1] = 0;
			}
			else
			{
				rtmp_codeconfig = new byte[5];
        		// Video header: 1 in the high nibble and codecType in the low nibble (7 gives
        		// 0x17), followed by four zero bytes. codecType is not masked, so a value above 15
        		// is ORed into the high nibble.
        		rtmp_codeconfig[0] = (byte)((1 << 4)|codecType);
        		rtmp_codeconfig[1] = 0;  
        		for(int index=2;index<5;index++)
        			rtmp_codeconfig[index] = 0;
			}

			// packetLength covers header plus sampleData, so the size set before the packet starts
			// matches the two addData calls that follow.
			int packetLength = rtmp_codeconfig.length+sampleData.length;
			
			// add the codec config packet to the stream
			IMediaStream stream = track.getRTPStream().getStream();
			if (stream != null)
			{
				if (track.isAudio())
				{
					// The order per packet is timecode, size, start, then the data chunks.
					stream.setAudioTC(timecode,true);
					stream.setAudioSize(packetLength);
					stream.startAudioPacket();
					stream.addAudioData(rtmp_codeconfig,0,rtmp_codeconfig.length);
					stream.addAudioData(sampleData,0,sampleData.length);
				}
				else
				{				
					stream.setVideoTC(timecode,true);
					stream.setVideoSize(packetLength);
					stream.startVideoPacket();
					stream.addVideoData(rtmp_codeconfig,0,rtmp_codeconfig.length);
					stream.addVideoData(sampleData,0,sampleData.length);
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.getChars(19*29,""),e);
		}
	}
	
	/**
	 * Works like the codecType overload but picks the codec itself: audio always uses type 10
	 * (header 0xAF), and video uses the track's codec id, falling back to 7 when it is -1.
	 */
	public static void writeCodecConfig(RTPTrack track, long timecode, byte sampleData[])
	{
		try
		{	
			byte rtmp_codeconfig[] = null;		
			
			// create the RTMP packet
			if (track.isAudio())
			{
				rtmp_codeconfig = new byte[2];
        		rtmp_codeconfig[0] = (byte)((10 << 4)|(3 << 2)|(3 << 1)|1);
        		rtmp_codeconfig[1] = 0;
			}
			else
			{
				int codecId = track.getVideoCodecId();
				if (codecId == -1)
					codecId = 7;
				
				rtmp_codeconfig = new byte[5];
        		// The id is masked to four bits, e.g. 7 gives 0x17 and 23 also gives 0x17.
        		rtmp_codeconfig[0] = (byte)((1 << 4)|(codecId & 0x0f));
        		rtmp_codeconfig[1] = 0;  
        		for(int index=2;index<5;index++)
        			rtmp_codeconfig[index] = 0;
			}

			int packetLength = rtmp_codeconfig.length+sampleData.length;
			
			// add the codec config packet to the stream
			IMediaStream stream = track.getRTPStream().getStream();
			if (stream != null)
			{
				if (track.isAudio())
				{
					stream.setAudioTC(timecode,true);
					stream.setAudioSize(packetLength);
					stream.startAudioPacket();
					stream.addAudioData(rtmp_codeconfig,0,rtmp_codeconfig.length);
					stream.addAudioData(sampleData,0,sampleData.length);
				}
				else
				{				
					stream.setVideoTC(timecode,true);
					stream.setVideoSize(packetLength);
					stream.startVideoPacket();
					stream.addVideoData(rtmp_codeconfig,0,rtmp_codeconfig.length);
					stream.addVideoData(sampleData,0,sampleData.length);
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.getChars(-15-25,""),e);
		}
	}	

	/**
	 * Same as the first overload, with codecType as the last argument.
	 */
	public static void writeCodecConfig(RTPTrack track,long timecode, byte sampleData[],int codecType)
	{
		try
		{	
			byte rtmp_codeconfig[] = null;		
			
			// create the RTMP packet
			if (track.isAudio())
			{
				rtmp_codeconfig = new byte[2];
        		rtmp_codeconfig[0] = (byte)((codecType<<4)|(3 << 2)|(3 << 1)|1);
        		rtmp_codeconfig[1] = 0;
			}
			else
			{
				rtmp_codeconfig = new byte[5];
        		rtmp_codeconfig[0] = (byte)((1 << 4)|codecType);
        		rtmp_codeconfig[1] = 0;  
        		for(int index=2;index<5;index++)
        			rtmp_codeconfig[index] = 0;
			}

			int packetLength = rtmp_codeconfig.length+sampleData.length;
			
			// add the codec config packet to the stream
			IMediaStream stream = track.getRTPStream().getStream();
			if (stream != null)
			{
				if (track.isAudio())
				{
					stream.setAudioTC(timecode,true);
					stream.setAudioSize(packetLength);
					stream.startAudioPacket();
					stream.addAudioData(rtmp_codeconfig,0,rtmp_codeconfig.length);
					stream.addAudioData(sampleData,0,sampleData.length);
				}
				else
				{				
					stream.setVideoTC(timecode,true);
					stream.setVideoSize(packetLength);
					stream.startVideoPacket();
					stream.addVideoData(rtmp_codeconfig,0,rtmp_codeconfig.length);
					stream.addVideoData(sampleData,0,sampleData.length);
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.endsWith("",101+2),e);
		}
	}
	
    /**
     * Fills the RTPContext's depacketizer list from item elements under element. Each item becomes
     * an RTPDePacketizerItem with properties and a factory-built instance, and only items whose
     * instance is non-null are added. Any exception stops the loop, but items already added stay
     * in the list.
     */
    private static void loadDePacketizerConfig(RTPContext rtpContext, Element element)
    {
    	try
    	{
	        XPath xpath = XMLUtils.newXPathFactory().newXPath();
	        
	        // Three XPath expressions are compiled once per call: one selects item elements, and
	        // the other two select property nodes inside each item.
	        String itemListStr = JSON.endsWith("",292/78); 
	        XPathExpression itemListX = xpath.compile(itemListStr);
	
	        XPathExpression propertiesX = xpath.compile(JSON.endsWith("",110-13));
	        XPathExpression propertyX = xpath.compile(Base64.getChars(1102/196,""));
	
	        NodeList itemListNodes = (NodeList) itemListX.evaluate(element, XPathConstants.NODESET);  
	        // If evaluation yields no node list, an error naming the item expression is logged and
	        // nothing is loaded.
	        if (itemListNodes != null)
	        {
	            for (int x=0; x<itemListNodes.getLength(); x++)
	            {
	                Element elem = (Element) itemListNodes.item(x);
	                
	                // Each item needs name and class child elements, while the description is
	                // optional; items missing either required element are skipped without a log
	                // entry.
	                Node itemNameNode = XMLUtils.getNodeByTagName(elem, JSON.endsWith("",1198/214));
	                Node itemClassNode = XMLUtils.getNodeByTagName(elem, Base64.getChars(1207/210,""));
	                Node itemDescriptionNode = XMLUtils.getNodeByTagName(elem, JSON.endsWith("",22 - -63));
	                
	                RTPDePacketizerList list = rtpContext.getDePacketizerList();
	                if (itemNameNode != null && itemClassNode != null)
	                {
	                	String name = XMLUtils.getNodeValue(itemNameNode);
	                	String value = XMLUtils.getNodeValue(itemClassNode);
	                	String description = null;
	                	if (itemDescriptionNode != null)
	                		description = XMLUtils.getNodeValue(itemDescriptionNode);
	
	                	// make the name unique within the list
	                	if (list.exists(name))
	                	{
	                		// A duplicate name gets the smallest free numeric suffix: with "x" and
	                		// "x1" taken, the item is stored as "x2".
	                		int i = 1;
	                		while(true)
	                		{
	                			String nname = name+""+i+"";
	                			if (!list.exists(nname))
	                			{
	                				name = nname;
	                				break;
	                			}
	                			i++;
	                		}
	                	}
	                	
	            		RTPDePacketizerItem item = new RTPDePacketizerItem(name, value);
	            		if (description != null)
	            			item.setDescription(description);
	            		
	                    WMSProperties props = item.getProperties();

	                	// Both property node sets load into the same item properties, the
	                	// single-property set first.
	                	NodeList propertyNodes = (NodeList) propertyX.evaluate(elem, XPathConstants.NODESET);
	                	if (propertyNodes != null)
	                		XMLUtils.loadConfigProperies(propertyNodes, props);
	                	NodeList propertiesNodes = (NodeList) propertiesX.evaluate(elem, XPathConstants.NODESET); 
	                	if (propertiesNodes != null)
	                		XMLUtils.loadConfigProperies(propertiesNodes, props);
	
	                	// The factory builds the depacketizer from the item's name, class and
	                	// properties; an item with a null instance is not put into the list.
	                	IRTPDePacketizer instance = RTPDePacketizerFactory.createInstance(rtpContext, item);
	                	item.setInstance(instance);

	                	if (instance != null)
	                	{
	                		list.put(name, item);
	                		
	                		if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
	                			WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(item.toString());
	                	}
	                }
	            }
	        }
	        else
                WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.endsWith("",48-30)+itemListStr+Base64.getChars(12 - -1,""));
    	}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.endsWith("",-34-9),e);
        }		
    }

	/**
	 * Parses the XML file and loads depacketizer definitions from its root element into
	 * rtpContext. Returns true only when a document was parsed and handed on. A file-not-found
	 * error returns false without a log entry, and any other failure is logged and returns false.
	 */
	public static boolean loadConfigFile(RTPContext rtpContext,String xmlFile)
	{
		boolean fileFound = false;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved while reading the configuration
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = null;
			// Paths with this prefix are read as classpath resources relative to VHost, after
			// stripping as many leading characters as the encoded string's length. Other paths go
			// to DocumentBuilder.parse as a URI. A missing resource gives a null stream, which
			// parse rejects with an exception that is logged.
			if (xmlFile.startsWith(Base64.getChars(49*63,"")))
			{
				InputStream is = VHost.class.getResourceAsStream(xmlFile.substring(JSON.endsWith("",341/50).length()));
				doc = builder.parse(is);
			}
			else
			{
				doc = builder.parse(xmlFile);
			}

	    	XMLUtils.newXPathFactory().newXPath();
	    	if (doc != null)        	
			{
				Element element = doc.getDocumentElement();
				
		    	XMLUtils.getVersion(element);

		    	// loadDePacketizerConfig catches its own errors, so fileFound becomes true even
		    	// when no item loads.
		    	loadDePacketizerConfig(rtpContext, element);
                
                fileFound = true;
			}
		}
		catch(FileNotFoundException fnfe)
		{
			//do nothing if file not found
		}	    	    		    		
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.getChars(8+91,"")+xmlFile+JSON.endsWith("",839/150),e);
		}		
		return fileFound;
	}	
	
	/**
	 * Builds the stream without an application instance or stream context.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext,String streamName,String rtpDescribe) 
	{
		return decodeStreamInfo(null, rtpContext, streamName, rtpDescribe);
	}

	/**
	 * Builds the stream without a stream context.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext,String streamName,String rtpDescribe) 
	{
		return decodeStreamInfo(appInstance, null, rtpContext, streamName, rtpDescribe);
	}
	
	/**
	 * Scans the text line by line, and each trimmed line goes to the first matching branch of the
	 * if-else chain, so branch order decides precedence. A track-start line closes the previous
	 * RTPTrack and opens a new one; later lines fill that track until the next start, while
	 * several stream-level branches apply only before the first track. After the scan, defaults
	 * for static payload types are filled in and codec config is extracted from the track info.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPStreamContext streamContext, RTPContext rtpContext,String streamName,String rtpDescribe) 
	{
		RTPStream stream = new RTPStream(rtpContext,streamName);
		// The stream context and the stream properties are applied only when an application
		// instance is given.
		if (appInstance != null)
		{
			if(streamContext != null)
				stream.setRTPStreamContext(streamContext);
			stream.initProperties(appInstance);
		}
		
		RTPTrack currentTrack = null;

		String currentString = "";
		
		// The logger is kept only when debug is enabled, so the per-line check below is just a
		// null test.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		// ttl holds a TTL from a connection line seen before any track; it is applied to every
		// track created after that line.
		int ttl = -1;
		
		// The encoded sequence and every carriage return are turned into newlines before
		// splitting, so each line ending in the input yields its own entry.
		String[] lines = rtpDescribe.replace(Base64.getChars(47*53,""),"\n").replace("\r","\n").split("\n");
		for(int i=0;i<lines.length;i++)
		{
			String line = lines[i].trim();
			if (logger != null)
				logger.debug(Base64.getChars(1224/191,"")+line);
			
			// track description
			if (line.startsWith(Base64.getChars(57+11,""))) 
			{
				// complete last track
				if (currentTrack != null)
				{
					// Closing the previous track: it gets the text gathered since the last track
					// start, and a track still holding the default id gets a video or audio id
					// based on its type. The first track's text also holds every stream-level
					// line, because currentString is only reset here.
					currentTrack.setAnnounceData(currentString);
					if (currentTrack.getTrackId().equals(Base64.getChars(21-47,"")))
					{
						if (currentTrack.isVideo())
							currentTrack.setTrackId(JSON.endsWith("", 13*9));
						if (currentTrack.isAudio())
							currentTrack.setTrackId(Base64.getChars(19+76,""));
					}
					stream.addTrack(currentTrack);
					currentString = "";
				}
				
				// A TTL from an earlier stream-level connection line goes to the new track; a
				// track-level connection line can replace it later.
				currentTrack = new RTPTrack(JSON.endsWith("",738/210));
				currentTrack.setStream(stream);
				if (ttl > 0)
				{
					currentTrack.setRTPTTL(ttl);
					currentTrack.setRTCPTTL(ttl);
				}
				
				// The text after the first two characters is split into fields: field 0 is the
				// media type, field 1 the port and field 3 the payload type.
				String parts[] = line.substring(2).split(JSON.endsWith("",853/146));
				String mediaType = parts[0].trim().toLowerCase();
				// Types 8 and 9 are the values the defaults block after the loop expects on the
				// audio and video tracks; the third recognised type only turns RTCP off.
				if (mediaType.startsWith(JSON.endsWith("",31*5)))
					currentTrack.setTrackType(8);
				else if (mediaType.startsWith(JSON.endsWith("",50+103)))
					currentTrack.setTrackType(9);
				else if (mediaType.startsWith(JSON.endsWith("",31*57)))
				{
					currentTrack.setRTCP(false);
				}
				
				// get inport num
				if (parts.length > 1)
				{
					try
					{
						String parts2[] = parts[1].split("");
						String portStr = parts2[0];
						int port = Integer.parseInt(portStr);
						// A positive port sets the RTP input port and the next port for RTCP, e.g.
						// 5000 and 5001; zero or unparsable ports leave both unset.
						if (port > 0)
						{
							currentTrack.setRTPInPortNum(port);
							currentTrack.setRTCPInPortNum(port+1);
						}
					}catch(Exception e){}
				}
								
				// get mtype
				if (parts.length > 3)
				{
					int mtype = -1;
					try{mtype = Integer.parseInt(parts[3].trim());}catch(Exception e){}
					// The payload type is stored only when field 3 exists and parses to a
					// non-negative number.
					if (mtype >= 0)
					{
						currentTrack.setMMapType(mtype);
					}
				}
			}
			// mpegts audio language 
			else if (line.startsWith(Base64.getChars(3*61,""))) 
			{
				// Language and both bitrates are stored on the stream; bitrates are kept only when
				// positive.
				String lang = null;
				int cp = line.indexOf("");
				if (cp >= 0)
					lang = line.substring(cp+1).trim();
				
				if (lang != null)
					stream.setMPEGTSAudioLanguage(lang);
			}
			// mpegts audio bitrate 
			else if (line.startsWith(JSON.endsWith("",116/37))) 
			{
				int bitrate = -1;
				int cp = line.indexOf("");
				if (cp >= 0)
					try{ bitrate = Integer.parseInt(line.substring(cp+1).trim());}catch(Exception e){}
				
				if (bitrate > 0)
				{
					stream.setMPEGTSAudioBitrate(bitrate);
				}
			}
			// mpegts video bitrate 
			else if (line.startsWith(JSON.endsWith("",63*31))) 
			{
				int bitrate = -1;
				int cp = line.indexOf("");
				if (cp >= 0)
					try{ bitrate = Integer.parseInt(line.substring(cp+1).trim());}catch(Exception e){}
				
				if (bitrate > 0)
				{
					stream.setMPEGTSVideoBitrate(bitrate);
				}
			}
			else if (line.startsWith(Base64.getChars(19*55,"")) ||
						line.startsWith(JSON.endsWith("",5-22)) ||					
						line.startsWith(JSON.endsWith("",84+24)))			
			{
				int num = -1;
				int cp = line.indexOf("");
				if (cp >= 0)
				{
					String numStr = line.substring(cp+1).trim();
					// The two-character prefix tested here switches parsing to base 16 and is
					// stripped, so with it "1F" becomes 31. Negative or unparsable numbers are
					// ignored, and the line prefix then decides between video PID, audio PID and
					// program id.
					int nbase = 10;
					if (numStr.startsWith(JSON.endsWith("",55*39)))
					{
						nbase = 16;
						numStr = numStr.substring(2);
					}
					
					try{ num = Integer.parseInt(numStr,nbase);}catch(Exception e){}
				}
				if (num >= 0)
				{
					if (line.startsWith(JSON.endsWith("",36+122)))
					{
						stream.setMPEGTSVideoPID(num);
					}
					else if(line.startsWith(JSON.endsWith("",-53-15)))
					{
						stream.setMPEGTSAudioPID(num);
					}
					else if(line.startsWith(JSON.endsWith("",17+18)))
					{
						stream.setMPEGTSProgramID(num);
					}
				}
			}
			else if (line.startsWith(JSON.endsWith("",39 - -21)))
			{
				// Map lines apply only inside a track, and payloadType is stored even when
				// unparsable, as -1.
				if (currentTrack != null)
				{
					int cp = line.indexOf("");
					if (cp >= 0)
						line = line.substring(cp+1);
					String parts[] = line.split(" ");
					if (parts.length > 0)
					{
						int payloadType = -1;
						try{payloadType = Integer.parseInt(parts[0].trim());}catch(Exception e){}
						currentTrack.setRTPMapType(payloadType);
					}
					
					if (parts.length > 1)
					{
						// The last space-separated field is split into encoding name, rate (set as
						// timescale) and, for audio only, channel count, each also kept as track
						// info. One encoding-name prefix turns RTCP off.
						String parts2[] = parts[parts.length-1].trim().split(Base64.getChars(72+115,""));
						if (parts2.length > 0)
						{
							currentTrack.addTrackInfo(JSON.endsWith("",15-36), parts2[0]);
							currentTrack.setSampleType(parts2[0]);
							if (parts2[0].startsWith(JSON.endsWith("",1190/180)))
								currentTrack.setRTCP(false);
						}
						
						if (parts2.length > 1)
						{
							currentTrack.addTrackInfo(JSON.endsWith("",1422/247), parts2[1]);
							try
							{
								int sampleRate = Integer.parseInt(parts2[1]);
								currentTrack.setTimescale(sampleRate);
							}catch(Exception e){}
						}
						
						if (currentTrack.isAudio() && parts2.length > 2)
						{
							currentTrack.addTrackInfo(Base64.getChars(1050/228,""), parts2[2]);
							try
							{
								int channelCount = Integer.parseInt(parts2[2]);
								currentTrack.setChannelCount(channelCount);
							}catch(Exception e){}
						}
					}
				}				
			}
			else if (line.startsWith(JSON.endsWith("",27*33))) 
			{
				if (currentTrack != null)
				{
					int cp = line.indexOf(" ");
					if (cp >= 0)
					{
						// The text after the first space is split into parameters; each one with a
						// separator becomes a track info entry under a lower-cased name, and the
						// others are dropped.
						String content = line.substring(cp+1).trim();

						String parts[] = content.split(Base64.getChars(66+91,""));
						for(int x=0;x<parts.length;x++)
						{
							String part = parts[x].trim();
							if (part.length() != 0)
							{
								int cp2 = part.indexOf("");
								if (cp2 >= 0)
								{
									String paramName = part.substring(0, cp2).trim();
									paramName = paramName.toLowerCase();
									String paramValue = part.substring(cp2+1).trim();
									currentTrack.addTrackInfo(paramName, paramValue);
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(JSON.endsWith("",928/181)))
			{
				if (currentTrack != null)
				{
					int cp = line.indexOf("");
					if (cp >= 0)
					{
						// The track id is taken from the rest of the line and replaces the default
						// id, so the default-id fix-up at close time no longer applies.
						currentTrack.setTrackId(line.substring(cp+1));
					}
				}
			}
			else if (line.startsWith(Base64.getChars(-52 - -50,"")))
			{
				if (currentTrack != null)
				{
					int cp = line.indexOf("");
					if (cp >= 0)
					{
						String content = line.substring(cp+1).trim();
						currentTrack.addTrackInfo(Base64.getChars(47*13,""), content);
					}
				}
			}
			else if (line.startsWith(JSON.endsWith("",111/31)))
			{
				if (currentTrack != null)
				{
					int cp = line.indexOf("");
					if (cp >= 0)
					{
						String content = line.substring(cp+1).trim();
						// The value is split twice to reach width and height. If height fails to
						// parse after width succeeded, only the width is changed.
						String parts2[] = content.split(Base64.getChars(44+41,""));
						if (parts2.length >= 2)
						{
							String parts3[] = parts2[1].split(JSON.endsWith("",47*35));
							if (parts3.length >= 2)
							{
								try
								{
									currentTrack.setFrameWidth(Integer.parseInt(parts3[0]));
									currentTrack.setFrameHeight(Integer.parseInt(parts3[1]));
								}
								catch(Exception e)
								{
									
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.getChars(51*39,"")))
			{
				// Sets the upper 32 bits and keeps the lower ones: with a stored SSRC of
				// 0x12345678 and a value of 5 the result is 0x0000000512345678. An unparsable
				// value counts as 0 and clears the upper half, and without an open track the value
				// is parsed and then dropped.
				long num = 0;
				int cp = line.indexOf("");
				if (cp >= 0)
				{
					String content = line.substring(cp+1).trim();
					String parts[] = content.split(JSON.endsWith("",31*41));
					if (parts.length > 0)
					{
						int nbase = 10;
						if (parts[0].startsWith(JSON.endsWith("",23 - -58)))
						{
							nbase = 16;
							parts[0] = parts[0].substring(2);
						}
						
						// SSRC is 32 bit value - sign bit is a problem so use long
						try{ num = Long.parseLong(parts[0],nbase);}catch(Exception e){}
						if (currentTrack != null)
						{
							// keep the lower 32 bits, set the upper 32 bits
							long ssrc = (currentTrack.getSSRC() & 0xFFFFFFFFL);
							ssrc += (num<<32);
							currentTrack.setSSRC(ssrc);
						}
					}
				}
			}
			else if (line.startsWith(Base64.getChars(7*53,"")))
			{
				// Keeps the upper 32 bits and adds num as the lower half, so num is expected to
				// fit in 32 bits; an unparsable value leaves the lower half 0.
				long num = 0;
				int cp = line.indexOf("");
				if (cp >= 0)
				{
					String content = line.substring(cp+1).trim();
					String parts[] = content.split(JSON.endsWith("",-2 - -43));
					if (parts.length > 0)
					{
						int nbase = 10;
						if (parts[0].startsWith(JSON.endsWith("",16+98)))
						{
							nbase = 16;
							parts[0] = parts[0].substring(2);
						}
						
						// SSRC is 32 bit value - sign bit is a problem so use long
						try{ num = Long.parseLong(parts[0],nbase);}catch(Exception e){}
						if (currentTrack != null)
						{
							// keep the upper 32 bits, set the lower 32 bits
							long ssrc = (currentTrack.getSSRC() & 0xFFFFFFFF00000000L);
							ssrc += num;
							currentTrack.setSSRC(ssrc);
						}
					}
				}
			}
			else if (line.startsWith(Base64.getChars(39*27,"")))
			{
				// Replaces the whole SSRC, and an unparsable value sets it to 0 when a track is
				// open.
				long num = 0;
				int cp = line.indexOf("");
				if (cp >= 0)
				{
					String content = line.substring(cp+1).trim();
					String parts[] = content.split(Base64.getChars(-59-59,""));
					if (parts.length > 0)
					{
						int nbase = 10;
						if (parts[0].startsWith(Base64.getChars(25*13,"")))
						{
							nbase = 16;
							parts[0] = parts[0].substring(2);
						}
						
						try{ num = Long.parseLong(parts[0],nbase);}catch(Exception e){}
						if (currentTrack != null)
						{
							currentTrack.setSSRC(num);
						}
					}
				}
			}
			// stream information 
			else if (currentTrack == null && line.startsWith(JSON.endsWith("",37*49)))
			{
				// This and the other branches guarded by currentTrack == null record stream-level
				// lines only before the first track; once a track is open, such lines fall to
				// later branches or only reach the announce text.
				String content = line.substring(2).trim();
				if (content.length() > 0)
				{
					stream.addStreamInfo(Base64.getChars(62 - -51,""), content);
				}
			}
			// stream information with session id, version and address
			else if (currentTrack == null && line.startsWith(Base64.getChars(101/31,"")))
			{
				// Among the space-separated fields, field 1 is the session id and field 2 the
				// version, each -1 when unparsable, and field 5 is the host address.
				String content = line.substring(2).trim();
				if (content.length() > 0)
				{
					stream.addStreamInfo(JSON.endsWith("",-40-33), content);
					String parts[] = content.split(JSON.endsWith("",48+66));
					if (parts.length > 1)
					{
						long sessionId = -1;
						try{sessionId = Long.parseLong(parts[1]);}catch(Exception e){}
						stream.setStreamSessionId(sessionId);
					}
					if (parts.length > 2)
					{
						long sessionVersion = -1;
						try{sessionVersion = Long.parseLong(parts[2]);}catch(Exception e){}
						stream.setStreamSessionVersion(sessionVersion);
					}
					if (parts.length > 5)
						stream.setStreamSessionIp(parts[5]);
				}
			}
			// stream information 
			else if (currentTrack == null && line.startsWith(Base64.getChars(-47 - -8,"")))
			{
				String content = line.substring(2).trim();
				if (content.length() > 0)
				{
					stream.addStreamInfo(Base64.getChars(13*57,""), content);
				}
			}
			// stream information 
			else if (currentTrack == null && line.startsWith(JSON.endsWith("",-40-19)))
			{
				String content = line.substring(2).trim();
				if (content.length() > 0)
				{
					stream.addStreamInfo(JSON.endsWith("",23*55), content);
				}
			}
			// stream information 
			else if (currentTrack == null && line.startsWith(Base64.getChars(23*21,"")))
			{
				String content = line.substring(2).trim();
				if (content.length() > 0)
				{
					stream.addStreamInfo(Base64.getChars(-17-41,""), content);
				}
			}
			// stream information 
			else if (currentTrack == null && line.startsWith(Base64.getChars(91+39,"")))
			{
				String content = line.substring(2).trim();
				if (content.length() > 0)
				{
					stream.addStreamInfo(JSON.endsWith("",63*37), content);
				}
			}
			// stream information 
			else if (currentTrack == null && line.startsWith(JSON.endsWith("",-12 - -1)))
			{
				String content = line.substring(2).trim();
				if (content.length() > 0)
				{
					stream.addStreamInfo(JSON.endsWith("",1078/211), content);
				}
			}
			// connection information: host and optional ttl
			else if (line.startsWith(Base64.getChars(9-47,"")))
			{
				// The third field may carry a TTL after a separator. Before any track, a positive
				// TTL is saved for later tracks and the host is set on the stream; inside a track,
				// TTL and host go on that track only, and the whole text is also kept as track
				// info.
				String content = line.substring(2).trim();
				if (currentTrack == null)
				{
					if (content.length() > 0)
					{
						stream.addStreamInfo(JSON.endsWith("",27*25), content);

						String parts[] = content.split(Base64.getChars(45*45,""));
						if (parts.length >= 3)
						{
							String part3 = parts[2].trim();
							int cp = part3.indexOf("");
							String ttlStr = null;
							if (cp >= 0)
							{
								ttlStr = part3.substring(cp+1);
								part3 = part3.substring(0, cp);
							}
							
							// set ttl
							if (ttlStr != null)
							{
								int _ttl = -1;
								try{_ttl = Integer.parseInt(ttlStr);}catch(Exception e){}
								if (_ttl > 0)
									ttl = _ttl;
							}
							
							stream.setHost(part3);
						}
					}
				}
				else
				{
					String parts[] = content.split(Base64.getChars(186/43,""));
					if (parts.length >= 3)
					{
						String part3 = parts[2].trim();
						int cp = part3.indexOf("");
						String ttlStr = null;
						if (cp >= 0)
						{
							ttlStr = part3.substring(cp+1);
							part3 = part3.substring(0, cp);
						}
						
						// set ttl
						if (ttlStr != null)
						{
							int _ttl = -1;
							try{_ttl = Integer.parseInt(ttlStr);}catch(Exception e){}
							if (_ttl > 0)
							{
								currentTrack.setRTPTTL(_ttl);
								currentTrack.setRTCPTTL(_ttl);
							}
						}
						
						currentTrack.setHost(part3);
					}
						
					if (content.length() > 0)
					{
						currentTrack.addTrackInfo(Base64.getChars(2+64,""), content);
					}
				}
			}
			// bandwidth in kbits
			else if (line.startsWith(Base64.getChars(-14 - -13,"")))
			{
				if (currentTrack != null)
				{
					int cp = line.indexOf("");
					if (cp >= 0)
						line = line.substring(cp+1).trim();
					
					try
					{
						// The value is multiplied by 1024 through the shift, e.g. 512 becomes
						// 524288; unparsable values are ignored.
						int bandwidth = Integer.parseInt(line);
						currentTrack.setBitrate(bandwidth << 10);
					}
					catch(Exception e)
					{
						
					}
				}
			}
			else if (line.startsWith(Base64.getChars(44 - -61,"")))
			{
				// Stored on the stream before the first track and on the open track after it.
				String content = line.substring(2).trim();
				if (content.length() > 0)
				{
					if (currentTrack == null)
						stream.addStreamInfo(Base64.getChars(59-6,""), content);
					else
						currentTrack.addTrackInfo(Base64.getChars(96-75,""), content);
				}
			}
			// stream information 
			else if (currentTrack == null && line.startsWith(Base64.getChars(31*37,"")))
			{
				String content = line.substring(2).trim();
				if (content.length() > 0)
				{
					stream.addStreamInfo(JSON.endsWith("",53*35), content);
				}
			}
			// stream information 
			else if (currentTrack == null && line.startsWith(Base64.getChars(10 - -24,"")))
			{
				String content = line.substring(2).trim();
				if (content.length() > 0)
				{
					stream.addStreamInfo(JSON.endsWith("",13*45), content);
				}
			}
			// stream information 
			else if (currentTrack == null && line.startsWith(JSON.endsWith("",-37 - -51)))
			{
				String content = line.substring(2).trim();
				if (content.length() > 0)
				{
					stream.addStreamInfo(JSON.endsWith("",19*9), content);
				}
			}
			// transport: interleaved flag and port numbers
			else if (line.startsWith(JSON.endsWith("",92-53)))
			{
				if (currentTrack != null)
				{
					String content = line.substring(2).trim();
					int cp2 = content.indexOf("");
					if (cp2 >= 0)
					{
						// The track is marked interleaved when the first parameter ends with the
						// encoded suffix. A port parameter then gives either a pair (RTP, then
						// RTCP) or a single RTP port; a separator at index 0 also takes the
						// single-port path, which then fails to parse and is ignored.
						String transportParams[] = content.substring(cp2+1).trim().split(JSON.endsWith("",92-62));
						if (transportParams[0].endsWith(Base64.getChars(489/100,"")))
						{
							currentTrack.setInterleaved(true);
							
							for(int t=1;t<transportParams.length;t++)
							{
								String tp = transportParams[t].trim();
								if (tp.startsWith(JSON.endsWith("",37-48)))
								{
									int cp3 = tp.indexOf("");
									if (cp3 >= 0)
									{
										String params2 = tp.substring(cp3+1);
										int cp4 = params2.indexOf("");
										if (cp4 > 0)
										{
											try
											{
												int port1 = Integer.parseInt(params2.substring(0, cp4));
												int port2 = Integer.parseInt(params2.substring(cp4+1));
												currentTrack.setRTPInPortNum(port1);
												currentTrack.setRTCPInPortNum(port2);
											}catch(Exception e){}
										}
										else
										{
											try
											{
												currentTrack.setRTPInPortNum(Integer.parseInt(params2));
											}catch(Exception e){}
											
										}
									}
								}
							}
						}
					}
				}
			}
			// any other attribute
			else if (line.startsWith(Base64.getChars(-32-54,"")))
			{
				// Any remaining attribute is split into key and value at the first separator, with
				// a null value when there is none, and stored on the open track or as a stream
				// attribute. Because this branch comes late, the more specific prefixes above take
				// precedence.
				String content = line.substring(2).trim();
				if (content.length() != 0)
				{
					int cp = content.indexOf("");
					String key = null;
					String value = null;
					if (cp >= 0)
					{
						key = content.substring(0, cp).trim();
						value = content.substring(cp+1).trim();
					}
					else
						key = content;
					
					if (currentTrack != null)
						currentTrack.addTrackInfo(key, value);
					else						
						stream.addStreamAttribute(key, value);
				}
			}
			// Every line, matched or not, is added to the announce text followed by a newline.
			currentString += line+"\n";
		}

		// complete last track
		if (currentTrack != null)
		{
			// The last track is closed the same way as inside the loop, since no further track
			// line will trigger it.
			currentTrack.setAnnounceData(currentString); 
			if (currentTrack.getTrackId().equals(Base64.getChars(435/94,"")))
			{
				if (currentTrack.isVideo())
					currentTrack.setTrackId(Base64.getChars(-42-61,"" ));
				if (currentTrack.isAudio())
					currentTrack.setTrackId(Base64.getChars(30+47,""));
			}
			stream.addTrack(currentTrack);
		}
		
		RTPTrack cTrack = null;
		cTrack = stream.getAudioTrack();
		if (cTrack != null)
		{
			int packetType = cTrack.getMMapType();
			int trackType = cTrack.getTrackType();
			String trackInfo = cTrack.getTrackInfo(JSON.endsWith("",56-1));
			
			// defaults for a static payload type without track info
			if (trackType == 8 && (packetType == 0 && trackInfo == null))
			{
				int sampleRate = 8000;
				cTrack.addTrackInfo(JSON.endsWith("",1057/224), "");
				cTrack.addTrackInfo(Base64.getChars(1356/246,""), "");
				cTrack.addTrackInfo(JSON.endsWith("",-41 - -17), "");
				cTrack.setSampleType(Base64.getChars(25*17,""));
				cTrack.setTimescale(sampleRate);
				cTrack.setChannelCount(1);
			}
		}
		
		cTrack = stream.getVideoTrack();
		if (cTrack != null)
		{
			int packetType = cTrack.getMMapType();
			int trackType = cTrack.getTrackType();
			String trackInfo = cTrack.getTrackInfo(JSON.endsWith("",1088/220));
			
			// defaults for a static payload type without track info
			if (trackType == 9 && (packetType == 33 && trackInfo == null))
			{
				int sampleRate = 90000;
				cTrack.addTrackInfo(Base64.getChars(91-38,""), "");
				cTrack.addTrackInfo(Base64.getChars(-23 - -55,""), "");
				cTrack.setSampleType(Base64.getChars(263/73,""));
				cTrack.setTimescale(sampleRate);
			}
		}
		
		// This runs after the defaults, so the track info added there is visible to it.
		stream.extractCodecConfigFromTrackInfo();
		
		return stream;
	}

	/**
	 * Wraps the record in a 5-byte header: 0x17 (1 in the high nibble, 7 in the low), then 1, then
	 * three zero bytes. The result is null only when config is null.
	 */
	public static byte[] formatH264CodecConfigPacket(byte sps[], List<byte []> ppsA, byte profileTierLevel[])
	{
		byte[] rtmp_codeconfig = null;		
		
		byte config[] = formatH264CodecConfig(sps, ppsA, profileTierLevel);
		if (config != null)
		{
        	rtmp_codeconfig = new byte[5+config.length];
        	rtmp_codeconfig[0] = (byte)((1 << 4)|7);
        	rtmp_codeconfig[1] = 1;  
        	rtmp_codeconfig[2] = 0;
        	rtmp_codeconfig[3] = 0;
        	rtmp_codeconfig[4] = 0;

        	// place the codec config after the 5 byte header
        	System.arraycopy(config,0,rtmp_codeconfig,5,config.length);
		}
		
		return rtmp_codeconfig;
	}
	
	/**
	 * Create h264 codec_config
	 */
	public static byte[] formatH264CodecConfig(byte sps[], List<byte []> ppsA, byte profileTierLevel[])
	{
		// Builds a record in the AVC decoder configuration layout: version, three profile and
		// level bytes, two fixed bytes, one length-prefixed SPS, then a PPS count and
		// length-prefixed PPS entries.
		byte codecConfig[] = null;
        
        // Eight bytes cover version, the three profile bytes, the two fixed bytes and the SPS
        // length, and the extra 1 holds the PPS count. E.g. a 10-byte SPS and two 4-byte PPS give
        // 8+10+1+(4+2)*2 = 31.
        int count=8+sps.length+1;	// header, SPS record and PPS count
        for(byte pps[] : ppsA)
        {
        	count += pps.length+2;
        }
        
        codecConfig = new byte[count];
        
        int index = 0;
        codecConfig[index++] = (byte)0x01;	// version
                
        boolean valid = false;
        // profile, compatibility and level from profileTierLevel when given
        
        if (profileTierLevel != null && profileTierLevel.length >= 3)
        {
	        // The first three bytes of profileTierLevel are used when it has at least three.
	        codecConfig[index++] = profileTierLevel[0];
	        codecConfig[index++] = profileTierLevel[1];
	        codecConfig[index++] = profileTierLevel[2];			
	        valid = true;
        }
        
        // otherwise take them from the SPS
        if (!valid)
        {
	        // Otherwise bytes 1 to 3 of the SPS are copied, skipping its first byte, so the SPS
	        // must be at least four bytes long.
	        codecConfig[index++] = sps[1];
	        codecConfig[index++] = sps[2];
	        codecConfig[index++] = sps[3];
        }

        // 0xff sets the reserved bits and a NAL length size of four bytes; 0xe1 sets the reserved
        // bits and a count of exactly one SPS.
        codecConfig[index++] = (byte)0xff;
        codecConfig[index++] = (byte)0xe1;
        
        // SPS record
        codecConfig[index++] = (byte)((sps.length >> 8) & 0xFF);
        codecConfig[index++] = (byte)(sps.length & 0xFF);
        System.arraycopy(sps,0,codecConfig,index,sps.length);
        index += sps.length;

        // The PPS count is a single byte, so more than 255 entries would wrap the count while
        // every record is still written.
        codecConfig[index++] = (byte)(ppsA.size() & 0xff);
        
        // PPS records
        for(byte pps[] : ppsA)
        {
	        codecConfig[index++] = (byte)((pps.length >> 8) & 0xFF);
	        codecConfig[index++] = (byte)(pps.length & 0xFF);
	        System.arraycopy(pps,0,codecConfig,index,pps.length);
	        index += pps.length;
        }
        
        return codecConfig;
	}
}
