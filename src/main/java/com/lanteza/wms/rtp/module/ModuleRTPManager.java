/*
 * Sets up and tears down RTP sessions on client request, each under a caller-chosen key. Three
 * maps link key to session id, client id to key, and key to client id, all guarded by lock.
 * setupRTPChannel closes any session already under the key, and createSession builds the session,
 * stream and tracks and writes the results back into the request object. Sessions are closed by
 * teardownRTPChannel, by onDisconnect and by onAppStop. It can also start and stop an
 * RTPSAPListener thread.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	private IApplicationInstance appInstance = null;
	private RTPSAPListener sapListener = null;
	
	// Cleanup
	private Map<String, String> sessionIds = new HashMap<String, String>();
	private Map<Integer, String> keysByClientId = new HashMap<Integer, String>();
	private Map<String, Integer> clientIdsByKey = new HashMap<String, Integer>();

	/**
	 * Guards the three maps. closeSession and createSession take it again while callers already
	 * hold it, which works because Java monitors are reentrant.
	 */
	Object lock = new Object();

	@Override
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.endsWith("",-57-22));
		this.appInstance = appInstance;
	}

	@Override
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.getChars(635/155,""));
		
		if (sapListener != null)
			sapListener.quit();
		sapListener = null;
		
		// Cleanup resources
		synchronized(lock)
		{
			// Iterates over a copy of the keys because closeSession removes entries from
			// sessionIds during the loop.
			for(String key : new ArrayList<String>(sessionIds.keySet()))
				closeSession(key);
			
			sessionIds.clear();
		}
	}

	// SAP Listener methods

	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		// At most one listener runs; a second start only logs. It is a daemon thread, so it does
		// not keep the JVM alive. sapListener is not guarded by lock.
		if (sapListener == null)
		{
			sapListener = new RTPSAPListener();
			sapListener.setDaemon(true);
			sapListener.start();
		}
		else
			getLogger().info(Base64.getChars(63*41,""));
	}
	
	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (sapListener != null)
			sapListener.quit();
		sapListener = null;
	}

	// Cleanup methods

	public void onDisconnect(IClient client)
	{
		synchronized(lock)
		{
			// The client id is boxed to look up the key this client last set up.
			Integer clientId = new Integer(client.getClientId());
			if (keysByClientId.containsKey(clientId))
				closeSession(keysByClientId.get(clientId));
		}
	}
	
	/**
	 * All three mappings are removed first, so the key is forgotten even if shutdown later throws.
	 * Exceptions are logged, not rethrown.
	 */
	private final void closeSession(String key)
	{
		WMSLogger logger = getLogger();

		// Cleanup resources
		synchronized(lock)
		{
			try
			{
				String sessionId = sessionIds.remove(key);
				Integer clientId = clientIdsByKey.remove(key);
				if (clientId != null)
					keysByClientId.remove(clientId);

				// Shutdown session
				if (sessionId == null)
					logger.warn(Base64.getChars(30+45,"") + key);
				else
				{
					RTPSessions rtpSessions = appInstance.getVHost().getRTPContext().getSessions();
					RTPRequestStatus requestStatus = new RTPRequestStatus();

					RTPSession session = rtpSessions.getSession(sessionId);

					// Remove the session
					if (session != null)
						rtpSessions.notifySessionDestroy(session.getAppInstance(), session);
					// removeSession runs even when no session object was found for the id.
					rtpSessions.removeSession(sessionId);

					if (session == null)
						logger.warn(JSON.endsWith("",8-52) + key + JSON.endsWith("",365/63) + sessionId);
					else
					{
						logger.info(Base64.getChars(99-64,"") + key + Base64.getChars(949/244,"") + sessionId);
						session.shutdown(requestStatus);
					}
				}
			}
			catch (Exception e)
			{
				logger.error(JSON.endsWith("",59-19) + e.toString(), e);
			}
		}
	}

	/**
	 * The session is created and registered, and its id is put into paramObj. The stream is then
	 * built from the url and SDP, and its tracks are set up and played before recording starts.
	 * The key is entered in the three maps only once every step has succeeded. Exceptions are
	 * logged, so the caller still sends paramObj back.
	 */
	private final void createSession(IClient client, String key, AMFDataObj paramObj)
	{
		WMSLogger logger = getLogger();

		// Cleanup resources
		synchronized(lock)
		{
			try
			{
				// Create per-stream listener
		        RTPContext rtpContext = client.getVHost().getRTPContext();
					        
		 	    // Setup stream from sdp
		        
		        RTPSessions rtpSessions = rtpContext.getSessions();
		        String newSessionId = rtpSessions.getNextSessionId();
	            RTPSession rtpSession = new RTPSession(newSessionId);
	        	rtpSessions.addSession(rtpSession);

		        // Client is expecting a session ID
	        	paramObj.put(JSON.endsWith("",29*31),newSessionId);

	        	// Decode stream from url path
	        	String url = paramObj.getString(Base64.getChars(23*7,""));
	            // Uses the one-argument constructor, so no path element is dropped.
	            RTPUrl rtpUrl = new RTPUrl(url);
	        	String urlId = rtpUrl.getUrlId();
	            
				// sdp detail from url
		 	   	String sdp = paramObj.getString(Base64.getChars(118-20,""));
			   	
		        // Setup the stream 
			   	RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, urlId, sdp);
			   	
			   	// Flip the client/server to setup 
			   	rtpStream.setMode(2);
			   	rtpSession.addRTSPStream(rtpStream);
			   	
			   	// A host from the SDP takes precedence; the URL host is only a fallback.
			   	if (rtpStream.getHost() == null)
			   		rtpStream.setHost(rtpUrl.getHost());
			   	rtpStream.setAppName(rtpUrl.getAppName());
			   	rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());

			   	// Decode any extensions on the stream name
			   	String queryStr = rtpUrl.getQueryStr();
			   	// decodeStreamExtension returns the bare stream name at index 0 and the extension
			   	// at index 1.
			   	String streamNameParts[] = ModuleUtils.decodeStreamExtension(rtpUrl.getStreamName(), JSON.endsWith("",3*17));
			   	String streamName = streamNameParts[0];
			   	String streamExt = streamNameParts[1];
			   	
			   	rtpStream.setStreamName(streamName);
			   	rtpStream.setStreamNameLogging(streamName);
			   	rtpStream.setStreamExt(streamExt);
			   	rtpStream.setStreamQueryStr(queryStr);
	        	
	        	// Notify listeners
	        	rtpSessions.notifySessionCreate(client.getAppInstance(), rtpSession);

			    // Announce
		        RTPRequestStatus requestStatus = new RTPRequestStatus();
			    rtpStream.announce(requestStatus);

			    // Client controlled audio/video resync on sender reports
			    if(paramObj.containsKey(JSON.endsWith("",103+114)))
			    {
			    	String resyncAudioVideoOnSR = paramObj.getString(Base64.getChars(55*15,""));
			    	rtpStream.setResyncAudioVideoOnSR( Boolean.parseBoolean(resyncAudioVideoOnSR) );
			    }
			    
			   	// Create tracks
		        if (paramObj.containsKey(Base64.getChars(13*11,"")))
		        {
		        	AMFDataMixedArray tracksObj = (AMFDataMixedArray)paramObj.get(Base64.getChars(13*39,""));
		        	for(String id : tracksObj.getKeys())
		        	{
		        		AMFDataObj trackObj = tracksObj.getObject(id);
	        	
			    	    // Track ids that the stream does not know are skipped. The stream itself
			    	    // is created lazily on the first matching track.
			    	    RTPTrack rtpTrack = rtpStream.getTrack(id);
			    	    if (rtpTrack == null)
			    	    	continue;

			    	    if (!rtpStream.streamExists())
			    	    	rtpStream.createStream(requestStatus, appInstance);

			    	    if(trackObj.containsKey(JSON.endsWith("",366/68)))
				    	    rtpTrack.setSamplesPerFrame(Integer.parseInt(trackObj.getString(Base64.getChars(65+18,""))));

			    	    if(trackObj.containsKey(Base64.getChars(748/116,"")))
			    	    	rtpTrack.setWaitForFirstEnd( Boolean.parseBoolean(trackObj.getString(JSON.endsWith("",3))) );

			        	// A supplied control id skips port allocation. Otherwise the requested
			        	// port pair is tried first, and if that gives a negative result, or none
			        	// was requested, any free pair is taken. A returned port p gives RTP p and
			        	// RTCP p+1.
			        	String controlId = null;
			        	if(trackObj.containsKey(JSON.endsWith("",1624/237)))
			        		controlId = trackObj.getString(JSON.endsWith("",5));
			        	else
			        	{
				        	int uportIn = -1;
				        	if(trackObj.containsKey(JSON.endsWith("",94+60)))
				        		uportIn = trackObj.getInt(JSON.endsWith("",19*7));
				        
					        if (uportIn >= 0)
					        	uportIn = rtpContext.acquireUDPPortPair(uportIn);
					        if (uportIn < 0)
					        	uportIn = rtpContext.acquireUDPPortPair();
					        
		            		rtpTrack.setRTPInPortNum(uportIn);
		            		rtpTrack.setRTCPInPortNum(uportIn+1);
		        		}
		        		rtpTrack.setup(requestStatus, controlId);
		        		rtpTrack.play(requestStatus, false);
		        		
		                // The chosen port numbers are written back so the client learns them.
		                trackObj.put(Base64.getChars(121+88,""), rtpTrack.getRTPInPortNum());
		            	trackObj.put(Base64.getChars(32-21,""), rtpTrack.getRTCPInPortNum());
		        	}
		        }
		        
			    // Start recording
			    rtpStream.record(requestStatus);

		        paramObj.put(JSON.endsWith("",-61-14),requestStatus.getResponseCode());
		        paramObj.put(Base64.getChars(855/211,""),requestStatus.getResponseMessage());
		        
		        logger.info(Base64.getChars(351/115,"")+ key + Base64.getChars(33-(-34),"") +newSessionId);
		        
		        // Cleanup
		        Integer clientId = new Integer(client.getClientId());
		        sessionIds.put(key, newSessionId);
		        keysByClientId.put(clientId, key);
		        clientIdsByKey.put(key, clientId);
				
			}
			catch (Exception e)
			{
				logger.error(JSON.endsWith("",-43 - -32)+e.toString(),e);
			}
		}
	}


	/**
	 * Index 3 carries the key and index 4 the parameter object. Holding lock across close and
	 * create keeps two setups with the same key from interleaving. The result is sent after the
	 * lock is released, whether or not creation succeeded.
	 */
	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		// Parse request
        String key = params.getString(3);
        AMFDataObj paramObj = params.getObject(4);
 	   
		getLogger();
		
		// Cleanup resources
		synchronized(lock)
		{
			// Shutdown old stream instances
			if (sessionIds.containsKey(key))
				closeSession(key);

			// Setup the new stream instance
			createSession(client,key,paramObj);

		}
		
        // Return result
        sendResult(client, params, paramObj);
	}

	/**
	 * Unlike setup, nothing is sent back to the client.
	 */
	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
        String key = params.getString(3);
 	   
		getLogger();

		// Cleanup resources
		synchronized(lock)
		{
			// Shutdown old stream instances
			if (sessionIds.containsKey(key))
				closeSession(key);
		}
	}
	
}
