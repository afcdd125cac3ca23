/*
 * Serves as the shared base for HTTP streaming adapters: it picks the URIs it handles from request
 * filters, finds or creates streamer sessions, validates them against the application's connection
 * counter and then builds a clientless media stream for each validated session. The setters for
 * vhost, streamer item and properties must run before init(), because init() reads the item and
 * caches the vhost's session lock that later session methods synchronize on. getOrCreateSession
 * and markSessionValid both hold that shared lock, so session lookup, creation and first
 * validation are serialized across the vhost. Connection-counter calls exchange byte arrays built
 * from ModuleConnect.keyBytes, and the private verify methods recompute the expected bytes and end
 * the process on a mismatch. Other helpers write response bodies with byte-range handling, resolve
 * and cache stream names, parse query parameters and collect DVR stores.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.ISO639LanguageMapping;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.transcoder.util.TranscoderVODUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * Subclasses supply the protocol-specific request handling; this base holds configuration read in
 * init() and the session, validation and response-writing steps they share.
 */
public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter {
    private static final Class<HTTPStreamerAdapterBase> logClass = HTTPStreamerAdapterBase.class;
    
    /**
     * Holds one compiled request-filter entry: the constructor picks a match mode and operand
     * once, and matches() only switches on that mode, so no pattern parsing happens per request.
     */
    class QuickFilter {
        public static final int FILTER_UNKNOWN = -1;
        public static final int FILTER_STARTSWITH = 1;
        public static final int FILTER_ENDSWITH = 2;
        public static final int FILTER_REGEX = 3;
        public static final int FILTER_MATCHALL = 4;
        public static final int FILTER_CONTAINS = 5;
        
        private String pattern = null;
        private String operand = null;
        /**
         * Stays FILTER_UNKNOWN only when no constructor branch fires; matches() then returns false
         * for every URI.
         */
        private int matchMode = FILTER_UNKNOWN;
        
        public QuickFilter(String pattern) {
            this.pattern = pattern;
            
            // init() trims entries and skips empty ones, so this match-all branch is reached only
            // when a QuickFilter is built directly with an empty pattern.
            if (pattern.equals("")) {
                matchMode = FILTER_MATCHALL;
            }
            else if (pattern.startsWith("") && pattern.endsWith("")) {
                matchMode = FILTER_CONTAINS;
                operand = this.pattern.substring(1, this.pattern.length()-1);
            }
            else if (pattern.startsWith("")) {
                matchMode = FILTER_ENDSWITH;
                operand = this.pattern.substring(1);
            }
            else if (pattern.endsWith("")) {
                matchMode = FILTER_STARTSWITH;
                operand = this.pattern.substring(0, this.pattern.length()-1);
            }
            else {
                // The pattern is logged and kept, but matchMode stays FILTER_UNKNOWN, so this
                // filter never matches anything.
                WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(21 - -29,"")+pattern);
            }
        }
        
        /**
         * Any mode without its own case, FILTER_REGEX and FILTER_UNKNOWN included, falls to the
         * default and reports no match; FILTER_MATCHALL returns true without reading the stream
         * name.
         */
        final boolean matches(String stream) {
            
            switch (matchMode) {
            
                case FILTER_STARTSWITH:
                    return stream.startsWith(operand);
                    
                case FILTER_ENDSWITH:
                    return stream.endsWith(operand);
                    
                case FILTER_MATCHALL:
                    return true;
                    
                case FILTER_CONTAINS:
                    // Equivalent to contains(): an empty operand is found at index 0 and therefore
                    // matches every name.
                    return (stream.indexOf(operand) >= 0) ? true : false;
                    
                default:
                    return false;
            }
        }
    }
    
    
    // Properties
	protected WMSProperties properties = new WMSProperties();

	// HTTPStreamerAdapter
	protected HTTPStreamerItem httpStreamerItem = null;
	/**
	 * Must be set before init(), which dereferences it to fetch the session lock.
	 */
	protected IVHost vhost = null;
	/**
	 * Filled by init() from the streamer item's request filter; while empty, canHandle() returns
	 * false for every URI.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	/**
	 * Copied from the streamer item in init(); used for non-DVR sessions and for live repeating.
	 */
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * DVR packetizer and repeater names are fixed at construction and used by isDvr, isRepeater,
	 * startDvrRepeat and DVR sessions in markSessionValid.
	 */
	protected String dvrPacketizer = Base64.getChars(-26 + 29,"");
	protected String dvrRepeater = Base64.getChars(53+4+60,"");
	/**
	 * Milliseconds: an unvalidated session gets 3000 ms and markSessionValid raises it to 12000 ms
	 * after validation; init() may override both from properties.
	 */
	protected int newSessionTimeout = 1000*3;
	protected int validSessionTimeout = 1000*12;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";
	/**
	 * Formats in GMT with a US locale for getHTTPDate(); FastDateFormat instances are thread-safe,
	 * so one shared instance serves all requests.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.endsWith("",984 / 149), SystemUtils.gmtTimeZone, Locale.US);
	/**
	 * Read by determineDvrStreamVersion; this class never assigns it, so when it stays null the
	 * call throws inside the try, is logged, and the version comes back null.
	 */
	protected IDvrPlayerAdapter dvrPlayerAdapter;
	/**
	 * Stays -1 until setSessionProtocol is called; getOrCreateSession turns it into a protocol
	 * name for the HTTP-origin session key.
	 */
	protected int sessionProtocol = -1;
	protected long lastHTTPOriginLicenseCheck = -1;
	/**
	 * Null until init(); synchronizing on it earlier would throw NullPointerException. It is the
	 * vhost-wide sessions lock, so every adapter on the same vhost contends on one monitor.
	 */
	protected Object httpSessionLock = null;
	/**
	 * markSessionValid uses the repeater string when the app instance has a live or DVR repeater,
	 * otherwise the base string, as the type for createStream.
	 */
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";
	
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = ""; 
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_SEEK_QUERY_PARAMETER = "";
	public static final String PROP_TRANSCODE_NGRP_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = ""; 
	public static final String PROP_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	
	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_VIDEOONLY = "";
	public static final String QUERYSTR_KEYFRAMEONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYSEEK = "";
	public static final String QUERYSTR_DVRPLAYLISTSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	public static final String QUERYSTR_DVRPLAYLISTDURATION = "";
	public static final String QUERYSTR_NGRP = "";
	
	public static final String DATEFORMAT = "";
	
	@Override
	public WMSProperties getProperties() {
		return properties;
	}

	@Override
	public void setProperties(WMSProperties props) {
		// putAll merges, so a key can be replaced but not removed through this setter.
		properties.putAll(props);
	}

	@Override
	public HTTPStreamerItem getHTTPStreamerItem() {
		return this.httpStreamerItem;
	}

	@Override
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem) {
		this.httpStreamerItem = httpStreamerItem;
	}

	@Override
	public IVHost getVHost() {
		return vhost;
	}

	@Override
	public void setVHost(IVHost vhost) {
		this.vhost = vhost;
	}

	@Override
	public void init() {
		
		if (httpStreamerItem!=null) {
			String f = httpStreamerItem.getRequestFilter();
			if (f != null) {
				// Splits the configured filter on a delimiter; each trimmed, non-empty entry
				// becomes one QuickFilter, in configuration order.
				String filter[] = f.split(Base64.getChars(1301 / 253,""));
				for (int i=0; i<filter.length; i++) {
					String filterStr = filter[i].trim();
					if (filterStr.length() > 0)
						filters.add(new QuickFilter(filterStr));
				}
			}
		}
		
		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		httpStreamerAdapterName = httpStreamerItem.getName();

		// Cached once here; getHTTPSessionLock() fetches the same object afresh on every call.
		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();
		
		WMSProperties props = getProperties();
		// Each property falls back to the current field value, so a missing key keeps the default
		// and a second init() keeps earlier overrides.
		newSessionTimeout =  props.getPropertyInt(Base64.getChars(77 - 24,""), newSessionTimeout);
		validSessionTimeout = props.getPropertyInt(Base64.getChars(124 + 89,""), validSessionTimeout);
		streamTypeBaseStr = props.getPropertyStr(Base64.getChars(33 + 42,""), streamTypeBaseStr);
		streamTypeRepeaterStr = props.getPropertyStr(JSON.endsWith("",25 + 107),  streamTypeRepeaterStr);
	}
	
	@Override
	public String getAdapterName() {
		return httpStreamerAdapterName;
	}

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public void setID(String id) {
		ID = id;
	}

	/**
	 * Returns the DVR packetizer name when useDvr is set and null otherwise; isPlayLive does not
	 * affect the result here.
	 */
	protected String determineDvrId(boolean useDvr,boolean isPlayLive) {
		String dvrID = null;
		if (useDvr)
			dvrID = dvrPacketizer;
		return dvrID;
	}

	/**
	 * DVR takes precedence over live: (isLive=true, isDvr=true) gives 3, (true, false) gives 1 and
	 * (false, false) gives 2.
	 */
	protected int determineSessionType(boolean isLive,boolean isDvr) {
		return isDvr ? 3 :(isLive ? 1:2);
	}

	/**
	 * True only when a DVR playlist-start key is present in the query and the app instance has the
	 * DVR packetizer or DVR repeater; a null app instance gives false, but a null query map
	 * throws.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String,String> requestQueryParams) {
		if (appInstance == null)
			return false;
		boolean hasDvrPlaylistStartParam = false;
		boolean containsDvrPacketizer = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean containsDvrRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);
		Iterator<String> iter = requestQueryParams.keySet().iterator();
		while (iter.hasNext()) {
			// Each key is upper-cased before the comparison, and the loop stops at the first
			// match.
			if (iter.next().toUpperCase().equals(JSON.endsWith("",33 * 17))) {
				hasDvrPlaylistStartParam = true;
				break;
			}
		}
		return hasDvrPlaylistStartParam && (containsDvrPacketizer || containsDvrRepeater);
	}

	/**
	 * Builds a new map holding every entry except the one whose upper-cased key equals a fixed
	 * name; the caller's map is left unchanged.
	 */
	protected Map<String,String> getQueryMapNoDvr(Map<String,String> queryString) {
		Map<String,String> qs = new HashMap<String,String>();
		Iterator<String>  iter = queryString.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			if (!key.toUpperCase().equals(JSON.endsWith("",1590 / 253)))
				qs.put(key,queryString.get(key));
		}
		return qs;
	}
	
	/**
	 * Looks up the version cached in the session's DVR info first and computes it only on a miss;
	 * only a non-null result is stored, so a failed lookup is retried on the next call.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager streamManager, IHTTPStreamerSession session, String streamName) {
		String streamVersion = null;
		DvrSessionInfo dvrSessionInfo = null;
		if (session != null)
			dvrSessionInfo = session.getDvrSessionInfo();
		if (dvrSessionInfo != null)
			streamVersion = dvrSessionInfo.getStreamVersionName(streamName, false);
		if (streamVersion == null) {
			streamVersion = determineDvrStreamVersion(null, streamManager, streamName);
			if (streamVersion != null && dvrSessionInfo != null) 
				dvrSessionInfo.putStreamVersionMapping(streamName, streamVersion);
		}
		return streamVersion;
	}

	/**
	 * The versions map is optional and is filled only when both name and version are non-null; any
	 * exception is logged with the manager's context string and yields null.
	 */
	protected String determineDvrStreamVersion(Map<String,String> versions, IDvrStreamManager streamManager, String streamName) {
		String streamVersion = null;
		try {
			IDvrPlayerAdapter dvrPlayerAdapter = this.dvrPlayerAdapter;
			streamVersion = dvrPlayerAdapter.determineStreamVersion(streamManager, streamName);
			if (streamName != null && streamVersion != null && versions != null)
				versions.put(streamName, streamVersion);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(358 / 76,""),Base64.getChars(63 - 10,""),streamManager.getContextStr(),streamName),e);
		}
		return streamVersion;
	}

	public boolean isLive(IApplicationInstance appInstance) {
		return appInstance.isLive();
	}

	/**
	 * A stream counts as repeated when the app instance lists either the live repeater or the DVR
	 * repeater among its packetizers.
	 */
	public boolean isRepeater(IApplicationInstance appInstance) {
		return appInstance.containsLiveStreamPacketizer(liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(dvrRepeater);
	}

	/**
	 * Returns true at the first matching filter; since only a boolean is returned, filter order
	 * does not change the result.
	 */
	@Override
	public boolean canHandle(String uri) {
		for (QuickFilter f : filters)
			if (f.matches(uri)) return true;
		return false;
	}
	
	
	/**
	 * Does nothing when the app context has no repeater media-caster definition; failures are
	 * logged and not rethrown, so callers carry on without a repeat.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext appContext, String streamName) {
		// Start the repeater for the specified stream
		try {
	    	 MediaCasterItem mediaCasterRepeaterDef = appContext.getRepeaterMediaCasterDef();
	    	 if (mediaCasterRepeaterDef != null)
	    		 appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterRepeaterDef);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("",-34 - 22), e);
		}
	}
	
	/**
	 * Same as startLiveStreamRepeat but passes the DVR packetizer and repeater names.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext appContext, String streamName) {
		try {
	    	 MediaCasterItem mediaCasterRepeaterDef = appContext.getRepeaterMediaCasterDef();
	    	 if (mediaCasterRepeaterDef != null) {
	    		 appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, dvrPacketizer, dvrRepeater, mediaCasterRepeaterDef);;
	    	 }
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.endsWith("",1035 / 196),e);
		}
	}
	
	/**
	 * Takes the next free index from the app's stream map and asks for a clientless stream of the
	 * given type at that index.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance,String streamType) {
		MediaStreamMap streams = appInstance.getStreams();
		int id = streams.getNextStreamIndex();
		IMediaStream stream = streams.getStreamClientless(id,streamType);
		return stream;
	}
	
	/**
	 * Normalizes the name, marks the stream open and playing, and only restarts its player when
	 * doPlay is set; markSessionValid passes the repeater flag here, so only repeater streams
	 * start playing at this point.
	 */
	protected void initStream(IApplicationInstance appInstance, IMediaStream stream, String streamName, String domainStr, boolean doPlay) {
		String closeAlias=null;
		
		// decodeStreamExtension returns a two-element array: the name without its extension, then
		// the extension.
		String[] parsedName = ModuleUtils.decodeStreamExtension(streamName, Base64.getChars(19 * 35,""));
		streamName = parsedName[0];
		String media = parsedName[1];

		// keep the full name when it contains the marker, otherwise cut it at the separator
		boolean startWithDelim = streamName.indexOf(Base64.getChars(16 + 12,"")) >= 0;
		int dp = streamName.indexOf("");
		if (!startWithDelim) {
			if (dp >= 0) {
				streamName = streamName.substring(0,dp);
			}
		}
		
		// Open and play flags are set before setName, and setIsPlaying after it.
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(streamName, closeAlias, media, domainStr, 0.00,-1.00,1);
		stream.setIsPlaying(true);
			
		IMediaStreamPlay play = stream.getPlayer();
		// Reset, interrupt, then start: any earlier playback state is cleared before the new play
		// begins; a stream without a player skips this.
		if(doPlay && (play != null)) {
			play.reset(true);
			play.interruptPlay();
			play.startPlay();
		}
	}
	
	/**
	 * Writes every request header name and value to standard output, not to the logger.
	 */
	protected void dumpHeaders(IHTTPRequest req) {
		for (String hdrName : req.getHeaderNames()) {
			String val = req.getHeader(hdrName);
			System.out.println(hdrName+""+val);
		}
	}
	
	/**
	 * Returns null for a null or empty query string; otherwise splits it into parts and, for the
	 * first trimmed part that starts with the session key, returns the text after the separator at
	 * index p, from p+1 to the end.
	 */
	protected String parseSessionId(String queryString) {
		
			String sessionId = null;
			if (queryString != null && queryString.length()>0) {
				String parts[] = queryString.split(Base64.getChars(59 - 36,""));
				for (int i=0; i<parts.length; i++) {
					String kv = parts[i].trim();
					if (kv.length()>0) {
						if (kv.startsWith(JSON.endsWith("",43 * 11))) {
							int pos = kv.indexOf("");
							if (pos >= 0) {
								sessionId = kv.substring(pos+1);
								break;
							}
						}
					}
				}
			}
			return sessionId;
	}

	
	/**
	 * Copies the shared key bytes so ModuleConnect.keyBytes itself is never changed, then XORs
	 * byte x with byte (x+11) mod p.length of a BigInteger from MediaStreamBase.sinfo; with a
	 * 4-byte p, x=0 uses p[3] and x=1 uses p[0].
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session) {
		byte[] accept = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, accept, 0, ModuleConnect.keyBytes.length);
		byte[] p = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(39 + 17,""))).toByteArray();
		for (int x=0; x<accept.length; x++) {
			accept[x] = (byte)(accept[x] ^ p[(x+11)%p.length]);
		}
		
		// The connection counter is updated under the vhost's application write lock; the array is
		// returned even when the counter call throws, since the exception is only logged.
		WMSReadWriteLock readWriteLock = appInstance.getVHost().getApplicationLock();
		readWriteLock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), accept);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.getChars(553 / 133,""),e);
		}
		finally {
			readWriteLock.writeLock().unlock();
		}

		return accept;
	}
	
	/**
	 * Same key derivation as acceptNewConnection, but the counter records a rejection carrying
	 * errorId.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session, int errorId) {
		byte[] accept = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, accept, 0, ModuleConnect.keyBytes.length);
		byte[] p = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("",9 * 7))).toByteArray();
		for (int x=0; x<accept.length; x++) {
			accept[x] = (byte)(accept[x] ^ p[(x+11)%p.length]);
		}
 
		WMSReadWriteLock readWriteLock = appInstance.getVHost().getApplicationLock();
		readWriteLock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(),errorId, accept);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.getChars(105 + 29,""),e);
		}
		finally {
			readWriteLock.writeLock().unlock();
		}
		return accept;
	}
	
	/**
	 * Same key derivation again; shutdownSession checks the returned bytes with
	 * verifyDisconnectKey.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession session) {
		byte[] accept = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, accept, 0, ModuleConnect.keyBytes.length);
		byte[] p = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(25 + 114,""))).toByteArray();
		for (int x=0; x<accept.length; x++) {
			accept[x] = (byte)(accept[x] ^ p[(x+11)%p.length]);
		}

		WMSReadWriteLock readWriteLock = appInstance.getVHost().getApplicationLock();
		readWriteLock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().disconnect(session.getConnectionHolder(), accept);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.endsWith("",9 - -31),e);
		}
		finally {
			readWriteLock.writeLock().unlock();
		}
		return accept;
	}
	
	/**
	 * The plain copy of the key bytes goes to the counter; null is returned when the counter
	 * refuses or throws, so markSessionValid treats a counter error as a rejection.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session) {
		boolean acceptConnection = false;
		byte[] accept = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, accept, 0, ModuleConnect.keyBytes.length);

		WMSReadWriteLock readWriteLock = appInstance.getVHost().getApplicationLock();
		readWriteLock.writeLock().lock();
		try {
			acceptConnection = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), accept);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.getChars(61 * 55,""),e);
		}
		finally {
			readWriteLock.writeLock().unlock();
		}
		return acceptConnection ? accept : null;
	}

	@Override
	public int getIdleFrequency() {
		return httpStreamerItem.getIdleFrequency();
	}
	
	
	/**
	 * Maps the resolved name to a media-caster name with no explicit caster type.
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String resolvedName) {
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance,  null, resolvedName);
	}
	
	/**
	 * Starts from the input so that a parse failure, which is logged, returns the name unchanged;
	 * a name holding the marker is decoded from URL form only when decoding gives a non-null name.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String streamName) {
		String repeaterName = streamName;
		try {
			MediaCasterStreamId mediaCasterItem = MediaCasterItem.parseIdString(streamName);
			String itemName = mediaCasterItem.getName();
			if (itemName.indexOf(JSON.endsWith("",45 * 3))>= 0) {
				String publishName = LiveMediaStreamURL.decodeURLToStreamName(itemName);
				if (publishName != null) repeaterName = publishName;
			}
			else
				repeaterName = itemName;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("",58 - -56),e);
		}
		return repeaterName;
	}
	
    /**
     * Never loads an application or instance that is not already loaded.
     */
    public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String ctxId) {
    	return getHTTPStreamerAppContext(vhost,appName,appInstanceName,ctxId,false);
    }

    /**
     * Without forceLoad, null is returned when the application or instance is not loaded; with
     * forceLoad both are fetched regardless. A context is returned only when the instance lists
     * this adapter's name. The early return still runs the finally block, so the write lock is
     * always released.
     */
    public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String ctxId,boolean forceLoad) {
        IApplicationInstance appInstance = null;
        IHTTPStreamerApplicationContext appCtx = null;
        
        WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
        readWriteLock.writeLock().lock();
        try
        {
            if (forceLoad || vhost.isApplicationLoaded(appName))
            {
                IApplication app = vhost.getApplication(appName);
                if (app != null) {
                    if (forceLoad || app.isAppInstanceLoaded(appInstanceName)) {
                        appInstance = app.getAppInstance(appInstanceName);
                    }
                    else
                        return appCtx;
                }

                if (appInstance != null && appInstance.containsHTTPStreamer(this.httpStreamerAdapterName))
                    appCtx = appInstance.getHTTPStreamerApplicationContext(ctxId, true);
            }
        }
        catch (Exception e)
        {
            // Lookup failures are logged at info level and produce a null context.
            WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("",2 - -13)+e.toString());
        }
        finally
        {
            readWriteLock.writeLock().unlock();
        }

        return appCtx;
    }
    
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest req,
			IHTTPSessionFactory sessionFactory, IHTTPStreamerApplicationContext httpStreamerAppContext, String httpSessionId,
			String domainStr, boolean isHttpOrigin,boolean requiresViewerId, long timeNowMS) {
		
		String storedHttpSessionId = httpSessionId;
		HTTPSessionGetResponse sessionResponse = new HTTPSessionGetResponse();
    	IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
        IVHost vhost = appInstance.getVHost();
        HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();
        // The origin key combines the domain, the protocol name and an optional viewer-id part, so
        // origin requests that share these parts map to one session id.
        String viewerIdStr = requiresViewerId ? JSON.endsWith("",63 - 37): "";
        String domainStr2 = domainStr+""+HTTPStreamerUtils.httpSessionProtocolToName(this.getSessionProtocol())+viewerIdStr+"";
        
        // With no id from the caller, an RTMP-tunneled request reuses the pending session id
        // recorded on its connection; finding one sets didCreate even if the session is found
        // below.
        if (httpSessionId == null) {
        	if (req instanceof HTTPStreamerRequest) {
        		httpSessionId = ((HTTPStreamerRequest)req).getRTMPRequest().getHTTPPendingRequestSessionId();
        		if (httpSessionId != null) {
        			sessionResponse.didCreate = true;
        		}
        	}
        }

        // Lookup, creation and registration happen under the shared sessions lock, so two
        // concurrent requests carrying the same id cannot both create a session.
        synchronized (httpSessionLock)
        {
        	// In origin mode the incoming id is replaced by the id mapped from the origin key.
        	if (isHttpOrigin) {
        		httpSessionId = sessions.httpOriginIdToSessionId(domainStr2);
        	}
        	
            sessionResponse.httpStreamerSession = sessions.getSession(httpSessionId,true);

        	// An inactive session is treated as missing and replaced by a new one.
        	if (sessionResponse.httpStreamerSession != null && !sessionResponse.httpStreamerSession.isActive())
        		sessionResponse.httpStreamerSession = null;
        	
            if (sessionResponse.httpStreamerSession == null) {
            	sessionResponse.didCreate = true;
            	// Origin sessions keep the mapped id; others take an id from getNextSessionId
            	// based on the requested id.
            	sessionResponse.httpStreamerSession = sessionFactory.createHTTPSessionInstance();
        		if (isHttpOrigin)
        			sessionResponse.httpStreamerSession.setSessionId(httpSessionId);
        		else
        			sessionResponse.httpStreamerSession.setSessionId(sessions.getNextSessionId(httpSessionId));	
            	
            	sessionResponse.httpStreamerSession.extractHTTPRequestInfo(req);
            	sessionResponse.httpStreamerSession.addStreamDomainStr(domainStr);
                sessionResponse.httpStreamerSession.setVHost(vhost);
            	// A new session gets the short new-session timeout until markSessionValid
            	// validates it.
            	sessionResponse.httpStreamerSession.setSessionTimeout(newSessionTimeout);
            	sessionResponse.httpStreamerSession.setTimeoutSession(true);
            	sessionResponse.httpStreamerSession.setHTTPStreamerAdapter(this);
            	sessionResponse.httpStreamerSession.setAppInstance(appInstance);
            	// The casts require the concrete session and context base classes; the context's
            	// user HTTP headers are copied into the new session.
            	sessionResponse.httpStreamerSession.setHTTPOrigin(isHttpOrigin);
                ((HTTPStreamerSessionBase)sessionResponse.httpStreamerSession).userHTTPHeaders.putAll(((HTTPStreamerApplicationContextBase)httpStreamerAppContext).userHTTPHeaders);
            	
				// After registration the id is recorded on the RTMP request so that later requests
				// on the same connection find this session.
				sessions.addSession(sessionResponse.httpStreamerSession);
				
				if (req instanceof HTTPStreamerRequest) {
					((HTTPStreamerRequest)req).getRTMPRequest().setHTTPPendingRequestSessionId(sessionResponse.httpStreamerSession.getSessionId());
				}
            }
                    
            // Touching with timeNowMS refreshes the activity time that the session timeout is
            // measured from.
            if (sessionResponse.httpStreamerSession != null) {
            	sessionResponse.httpStreamerSession.touch(timeNowMS);
            }
            
        }
        return sessionResponse;
	}
	
	
	protected void notifyStreamerRequest(IHTTPStreamerSession session, IApplicationInstance appInstance, IHTTPStreamerRequestContext reqCtx) {
		// Notify application and module listeners
		appInstance.getVHost();
		// Listener failures are logged and not rethrown, so request handling continues.
		try { appInstance.getModFunctions().onHTTPStreamerRequest(session, reqCtx); }
		catch (Exception e) { WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(-37 - -30,""),e); }
	}
	
	/**
	 * Notifies the sessions registry, the app instance, module functions and the session itself,
	 * in that order; each call has its own try, so one failing listener does not skip the rest.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession session, IApplicationInstance appInstance) {
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();
		try { sessions.notifySessionCreate(session); }
		catch (Exception e) { WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(-6 - 41,""),e); }
		
		try { appInstance.notifyHTTPSessionCreate(session); }
		catch (Exception e) { WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("",70 - 34),e); }
		
		try { appInstance.getModFunctions().onHTTPSessionCreate(session); }
		catch (Exception e) { WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("",1087 / 254),e); }
		
		if (session instanceof IHTTPSessionNotify) {
			try { ((IHTTPSessionNotify)session).notifyHTTPSessionCreate(appInstance, session); }
			catch (Exception e) { WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("",13 * 45),e); }
		}
	}
	

	@Override
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession session) {
		// Nothing happens for a null app instance; otherwise the counter records the disconnect
		// and the returned bytes are checked.
		if (appInstance != null) {
			byte[] key = disconnectConnection(appInstance,session);
			if (key != null)
				verifyDisconnectKey(key);
		}
	}

	
	/**
	 * Under the shared lock it snapshots active/validated state and touches the session; only an
	 * active, not yet validated session is run through the connection counter. The transcoder and
	 * log writes run after the lock is released. The result reports state as of the end of the
	 * locked section.
	 */
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String streamName, String fileName, String domainStr,
			String clientStr, IHTTPStreamerSession session, String headerComment,long timeNowMS, boolean isDvR, boolean isLive) {
		
		HTTPStreamerSessionValid sessionValid = new HTTPStreamerSessionValid();
		
		boolean acceptConnection = false;
		boolean rejectConnection = false;
		boolean startStream = false;
		boolean isValidated = false;
		IMediaStream stream = null;
    	
		synchronized (httpSessionLock)
        {
			sessionValid.isActive = session.isActive();
        	sessionValid.isValidated = session.isValidated();
        	
        	session.touch(timeNowMS);
        	
        	if (!sessionValid.isValidated && sessionValid.isActive) {
        	
        		// A null key means the counter refused or failed: the session is made inactive and
        		// the rejection is recorded with error id 0.
        		byte[] key = validateNewConnection(appInstance,session);
        		if (key == null) {
        			session.setActive(false);
        			rejectNewConnection(appInstance,session,0);
        			
        			acceptConnection = false;
        			rejectConnection = true;
        		}
        		else {
        			// Check the keys returned by the connection counter; a mismatch ends the process
        			verifyValidateKey(key);
        			// Both the validate result and the accept result are checked; a mismatch in
        			// either ends the process before the session is registered.
        			verifyAcceptKey(acceptNewConnection(appInstance,session));
        			acceptConnection = true;
        			rejectConnection = false;
        			appInstance.addHTTPStreamerSession(session);
        			// Lock order here is the shared sessions lock, then the session's own lock;
        			// code taking both must keep this order to avoid deadlock.
        			synchronized(session.getLock()) { // don't allow the session to close between these two lines
	        			session.setSessionTimeout(validSessionTimeout);
	        			((HTTPStreamerSessionBase)session).setValidated(true);
        			}
        			isValidated = true;

		            boolean repeater = isRepeater(appInstance);
		            // Repeater instances get the repeater stream type, others the base type.
		            String streamType = repeater ? streamTypeRepeaterStr : streamTypeBaseStr;
		            stream = createStream(appInstance, streamType);
		            stream.setHTTPStreamerSession(session);
		        	session.setSessionType(determineSessionType(isLive,isDvR));
		        	
		            // DVR sessions use the DVR packetizer and repeater names on both session and
		            // stream; other sessions use the names read in init().
		            if (isDvR) {
		        		session.setLiveStreamingPacketizer(dvrPacketizer);
		        		stream.setLiveStreamPacketizer(dvrPacketizer);
			        	stream.setLiveStreamRepeater(dvrRepeater);
		        	}
		        	else {
		        		session.setLiveStreamingPacketizer(liveStreamPacketizer);
		        		stream.setLiveStreamPacketizer(liveStreamPacketizer);
			        	stream.setLiveStreamRepeater(liveStreamRepeater);
		        	}
		        	
		        	// content type 2 plays without the media caster
		        	if (appInstance.getMediaReaderContentType(fileName) == 2)
		        		stream.setMediaCasterPlay(false);
		        	
		            // The repeater flag is passed as doPlay, so only repeater streams begin
		            // playing here.
		            initStream(appInstance, stream, streamName, domainStr, repeater);
		            
		            session.setStream(stream);
		            startStream = true;
		            
		            // Re-read after validation so the result reflects setValidated(true) and any
		            // state change during stream setup.
		            sessionValid.isActive = session.isActive();
				    sessionValid.isValidated = session.isValidated();

        		}
        	}
        }
        
        // Runs outside the lock, only for a newly validated non-live session whose content type is
        // not 2; a null transcoder session is not stored.
        if (isValidated) {
        	if (!isLive && appInstance.getMediaReaderContentType(fileName) != 2) {
	        	TranscoderVODSession transcoderSession = TranscoderVODUtils.createTranscoderVODSession(appInstance, session);
		  		if (transcoderSession != null)
		  			session.setTranscoderVODSession(transcoderSession);
        	}
        }

        // Each log entry is written between updateLoggingValues and clearLoggingValues, so the
        // session's values apply only to that entry.
        if (rejectConnection) {
        	session.updateLoggingValues();

        	WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, clientStr, Base64.getChars(35 - -10,""), 413, session.getSessionId());
        	
        	session.clearLoggingValues();
        }
      
        if (acceptConnection) {
        	session.updateLoggingValues();

        	WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, clientStr, Base64.getChars(44 + 9,""), 200, session.getSessionId());
        	
        	session.clearLoggingValues();
        }
        
        if (startStream && stream != null) {
        	session.updateLoggingValues();

        	// Vhost, application and instance names are put as global log values before the stream
        	// entry and are not cleared afterwards.
        	WMSLoggerFactory.putGlobalLogValue(Base64.getChars(57 - -14,""), appInstance.getVHost().getName());
        	WMSLoggerFactory.putGlobalLogValue(Base64.getChars(53 * 45,""), appInstance.getApplication().getName());
        	WMSLoggerFactory.putGlobalLogValue(Base64.getChars(-59 - 21,""), appInstance.getName());

        	WMSLoggerFactory.getLogger(logClass).info(null, stream, Base64.getChars(15 + 17,""), "",  200, null);

        	session.clearLoggingValues();
        }
        
        return sessionValid;
	}
	
	
	/**
	 * Recomputes the expected bytes from keyBytes with four XOR rounds over two sinfo values, at
	 * offsets 3 and 2 into p and 8 and 1 into v; with a 5-byte v, x=4 uses v[2] and then v[0]. The
	 * first differing byte is logged and the JVM exits with status 1; a key shorter than keyBytes
	 * throws ArrayIndexOutOfBoundsException instead.
	 */
	private static void verifyValidateKey(byte[] key) {
		byte[] me = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, me, 0, ModuleConnect.keyBytes.length);
		
		BigInteger v = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("",-11 - 30)));
		BigInteger p = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(3 - 9,"")));
		
		byte vb[] = v.toByteArray();
		byte pb[] = p.toByteArray();
		
		for (int x=0; x<ModuleConnect.keyBytes.length; x++) {
			me[x] = (byte)(me[x] ^ pb[(x+3)%pb.length]);
			me[x] = (byte)(me[x] ^ vb[(x+8)%vb.length]);
			me[x] = (byte)(me[x] ^ pb[(x+2)%pb.length]);
			me[x] = (byte)(me[x] ^ vb[(x+1)%vb.length]);
			
			if (me[x] != key[x]) {
				WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("",46 - 25) + key[x] + "" + me[x]);
				System.exit(1);
			}
		}
	}
	
	
	/**
	 * Two XOR rounds per byte, v at offset 11 and p at offset 8; the first mismatch is logged and
	 * the process exits with status 1.
	 */
	private static void verifyDisconnectKey(byte[] key) {
		byte[] me = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, me, 0, ModuleConnect.keyBytes.length);
		
		BigInteger v = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("",121 - 107)));
		BigInteger p = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("",54 + 32)));
		
		byte vb[] = v.toByteArray();
		byte pb[] = p.toByteArray();
		
		for (int x=0; x<ModuleConnect.keyBytes.length; x++) {
			me[x] = (byte)(me[x] ^ vb[(x+11)%vb.length]);
			me[x] = (byte)(me[x] ^ pb[(x+8)%pb.length]);
			
			if (key[x] != me[x]) {
				WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(57 * 9,"") + key[x] + "" + me[x]);
				System.exit(1);
			}
		}
	}

	
	/**
	 * Uses the same two rounds as verifyDisconnectKey, with different sinfo entries; on a mismatch
	 * it logs the byte after each round (c, c2, c3) and every array length before exiting with
	 * status 1.
	 */
	private static void verifyAcceptKey(byte[] key) {
		byte[] me = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, me, 0, ModuleConnect.keyBytes.length);
		
		BigInteger v = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(27 * 13,"")));
		BigInteger p = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("",114 - 84)));
		
		byte vb[] = v.toByteArray();
		byte pb[] = p.toByteArray();
		
		for (int x=0; x<ModuleConnect.keyBytes.length; x++) {
			byte c = me[x];
			me[x] = (byte)(me[x] ^ vb[(x+11)%vb.length]);
			byte c2 = me[x];
			me[x] = (byte)(me[x] ^ pb[(x+8)%pb.length]);
			byte c3 = me[x];
			
			if (key[x] != me[x]) {
				
				WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("",1096 / 187) + key[x] + JSON.endsWith("",265 / 54)  + me[x] + Base64.getChars(21 * 59,"") + c + "" + c2 + "" + c3 + "" +
						Base64.getChars(119 + 26,"") + vb.length  + "" + pb.length +
						JSON.endsWith("",1528 / 247) + key.length + "" + ModuleConnect.keyBytes.length + "" + me.length + "");
				System.exit(1);
			}
		}
	}

	
	/**
	 * Results are cached per session under the original name, so resolution runs once per name and
	 * session; without a session it runs on every call and nothing is cached.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession session, IApplicationInstance appInstance, boolean isRepeater, String streamName) {
		
		HTTPStreamerStreamNameParts streamNameParts = null;
		if (session != null) {
			streamNameParts = session.getStreamNameParts(streamName);
		}

		boolean cachePlayState = false;
		if (streamNameParts == null) {
			cachePlayState = true;

			streamNameParts = new HTTPStreamerStreamNameParts();
			streamNameParts.originalName = streamName;
			
			streamNameParts.streamExt = null;
			
			// The cast requires the concrete ApplicationInstance class; the alias is resolved in
			// the context of the session.
			streamNameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName,session);
			
			// streamExt is null here, so the returned extension is only what the resolved name
			// carries.
			String[] parsedName = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName, streamNameParts.streamExt);
			streamNameParts.resolvedName = parsedName[0];
			streamNameParts.streamExt = parsedName[1];
			streamNameParts.repeaterName = streamNameParts.resolvedName;
			
			// For repeaters the name is mapped to its media-caster form, and the resolved name is
			// taken back out of that form.
			if (isRepeater && streamNameParts.repeaterName != null) {
				streamNameParts.repeaterName = getRepeaterName(appInstance, streamNameParts.repeaterName);
				streamNameParts.resolvedName = extractResolvedName(appInstance, streamNameParts.repeaterName);
			}


			// When the name carried no extension, one of two defaults is chosen from the
			// lower-cased resolved name's suffix.
			if (streamNameParts.streamExt == null) {
				String streamNameLower = streamNameParts.resolvedName.toLowerCase();
				if (streamNameLower.endsWith(Base64.getChars(49 * 55,"")) || streamNameLower.endsWith(JSON.endsWith("",-30 - -15))) {
					streamNameParts.streamExt = Base64.getChars(35 * 29,"");
				}
				else {
					streamNameParts.streamExt = JSON.endsWith("",16 - -48);
				}
			}
		}
		
		if (cachePlayState && session != null) {
			session.putStreamNameParts(streamName, streamNameParts);
		}
		
		return streamNameParts;
	}
	
	/**
	 * Formats the current time in GMT and appends a fixed suffix.
	 */
	public String getHTTPDate() {
		return fastDateFormat.format(new Date()) + JSON.endsWith("",-55 - -38);
	}
	
	
	/**
	 * Joins vhost name, application context string and stream name; doesFileExist and initStream
	 * take such a string as the stream domain.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String name) {
		return appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+name;
	}
	
    /**
     * Only VHostWorkerThread threads record the app instance; on other threads the call does
     * nothing.
     */
    public void setThreadContext(IApplicationInstance appInstance) {
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}
    
    /**
     * Returns 0 when the parameter is missing or unparseable, with a warning in the latter case;
     * replaceFirst treats its pattern as a regular expression, and Long.decode also accepts hex
     * and octal, so "010" gives 8 and "0x10" gives 16.
     */
    protected long parseLongQueryParam(Map<String,String> queryParams,String queryParam) {
		long v = 0;
		String value = queryParams.get(queryParam);
		if (value != null) {
			try {
				value = value.replaceFirst(JSON.endsWith("",397 / 80), "");
				value = value.trim();
				v = Long.decode(value);
			}
			catch (NumberFormatException e) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("",11 * 45),queryParam,value),e);
			}
		}
		return v;
	}
    
    
    /**
     * Each unparseable entry becomes -1 so positions stay aligned with the input: ["800", "x"]
     * gives [800, -1].
     */
    protected List<Long> bitratesToLongs(List<String> qualitiesBitrates) {
		ArrayList<Long> qualitiesBitratesLong = new ArrayList<Long>();
		for (String qualityBitrate : qualitiesBitrates) {
			long qualityBitrateLong = -1;
			try {
				qualityBitrateLong = Long.parseLong(qualityBitrate);
			} catch (Exception e) {}
			qualitiesBitratesLong.add(qualityBitrateLong);
		}
		return qualitiesBitratesLong;
	}
    
    /**
     * Aliases with no stream manager or no store for their version are logged and skipped, so the
     * result may be shorter than the alias list but keeps its order.
     */
    protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String appStreamName, IHTTPStreamerSession session, List<String> streamAliases) {
    	Iterator<String> iter = streamAliases.iterator();
    	List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
    	while (iter.hasNext()) {
    		String alias = iter.next();
    		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, appStreamName, alias, false);
    		if (streamManager == null) {
    			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(18 - -6,""),Base64.getChars(54 - -41,""),alias));
    			continue;
    		}
    		// The version comes from the session cache when present, so all requests in one
    		// session see the same DVR version.
    		String streamVersion = getOrDetermineDvrStreamVersion(streamManager, session, alias);
    		IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
    		if (streamStore == null) {
    			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(751 / 121,""),JSON.endsWith("",1455 / 253),alias,streamVersion));
    			continue;
    		}
    		stores.add(streamStore);
    	}
    	return stores;
    }
    
    /**
     * A missing header gives false and a whole-value match on either fixed form gives true;
     * otherwise entries that name the encoding with a quality part are parsed, and any positive
     * quality value accepts. Any exception, such as a malformed number, gives false.
     */
    protected boolean acceptsGzipEncoding(IHTTPRequest req) {
        try {
            String encodingStr = (String)req.getHeaderMap().get(JSON.endsWith("",3 * 37));
            if (encodingStr == null)
                return false;

            if (encodingStr.equalsIgnoreCase(JSON.endsWith("",69 - 14)) || encodingStr.equals(""))
                return true;

            String[] encodings = encodingStr.split("");
            for (String encoding : encodings) {
                if (encoding.contains(Base64.getChars(-42 - 11,"")) && encoding.contains("")) {
                    encoding = encoding.substring(encoding.indexOf("") + 1);
                    if (encoding.contains("")) {
                        String qStr = encoding.substring(encoding.indexOf("") + 1);
                        // A quality of 0 leaves the loop looking at later entries; 0.5 returns
                        // true at once.
                        float q = Float.parseFloat(qStr);
                        if (q > 0)
                            return true;
                    }
                }
            }
        }
        catch (Exception ex) {}

        return false;
    }
    
	@Override
	public int getSessionProtocol() {
		return sessionProtocol;
	}

	@Override
	public void setSessionProtocol(int sessionProtocol) {
		this.sessionProtocol = sessionProtocol;
	}
	
	/**
	 * Same object that init() caches in httpSessionLock, read from the vhost on each call.
	 */
	protected Object getHTTPSessionLock() {
		return vhost.getHTTPStreamerContext().getSessions().getLock();
	}
	
	/**
	 * Marks HEAD requests so setResponseBody counts bytes without writing them, sets one fixed
	 * header and always reports the request as valid.
	 */
	protected boolean checkValidRequest(HTTPStreamerRequest httpReq, HTTPStreamerResponse httpResp) {
		
		httpResp.setHeadResponse(httpReq.isHeadRequest());
		httpResp.setHeader(Base64.getChars(594 / 115,""), "");
		
		return true;
	}

	/**
	 * Wraps the whole array as a single fragment; a null array writes nothing and returns 0.
	 */
	protected int setResponseBody(byte[] bytes, HTTPStreamerByteRange range, HTTPStreamerResponse httpResp) throws IOException {
		if (bytes==null)
			return 0;
		PacketFragment packetFragment = new PacketFragment(bytes, 0, bytes.length);
		List<IPacketFragment> packets = new LinkedList<IPacketFragment>();
		packets.add(packetFragment);
		return setResponseBody(packets, range, httpResp);
	}
	
	/**
	 * Writes the fragments in order, honoring an optional byte range. It returns the full body
	 * size without a range and the bytes in range with one; HEAD responses count the same bytes
	 * but write none.
	 */
	protected int setResponseBody(List<? extends IPacketFragment> packets, HTTPStreamerByteRange range, HTTPStreamerResponse httpResp) throws IOException {
		if (packets==null)
			return 0;
		int totalBytes = 0;
		int rangeCurrent = 0;
		int rangeStartOffset = 0;
		boolean isHeadresponse = httpResp.isHeadResponse();
		
		HTTPStreamerByteRange byteRange = range;
		OutputStream outputStream = httpResp.getOutputStream();
		
		IFasterByteArrayWriteReference fbaWriteOutputStream = null;
		if (outputStream instanceof IFasterByteArrayWriteReference)
			fbaWriteOutputStream = (IFasterByteArrayWriteReference)outputStream;
		
		Iterator<? extends IPacketFragment> iter = packets.iterator();
		if (range != null) {
			// A negative start asks for the last rangeLen bytes: with 1000 bytes and length 300
			// the start becomes 700, and with length 1500 it becomes 0. A new range object is
			// built, so the caller's range is not changed.
			if (range.getRangeStart() < 0) {
				int totalSize = 0;
				while (iter.hasNext()) {
					 IPacketFragment f = iter.next();
					 totalSize += f.getLen();
				}
				iter = packets.iterator();
				byteRange = new HTTPStreamerByteRange();
				byteRange.setRangeLen(range.getRangeLen());
				if (totalSize <= range.getRangeLen())
					byteRange.setRangeStart(0);
				else
					byteRange.setRangeStart(totalSize - range.getRangeLen());
			}
			
			// The start offset must fit in an int, because it is cast down here.
			rangeStartOffset = (int)byteRange.getRangeStart();
		}
		while (iter.hasNext()) {
			IPacketFragment f = iter.next();
			// Added before any skipping, so totalBytes always ends as the full body size.
			totalBytes+=f.getLen();
			if (byteRange != null)
			{
				// Fragments wholly before the start are skipped and the offset reduced; the
				// fragment holding the start is trimmed. With fragments of 400 and 400 and start
				// 500, the first is skipped with 100 left, and the second is sent from its offset
				// 100 for 300 bytes.
				if (rangeStartOffset > 0) {
					if (rangeStartOffset < f.getLen()) {
						f = new PacketFragment(f.getBuffer(), f.getOffset() + rangeStartOffset, f.getLen() - rangeStartOffset);
						rangeStartOffset = 0;
					}
					else {
						rangeStartOffset = rangeStartOffset - f.getLen();
						continue;
					}	
				}
				
				// Caps the output at rangeLen; once reached, the remaining fragments are skipped
				// but still counted in totalBytes.
				if (rangeCurrent < byteRange.getRangeLen()) {
					if (f.getLen() > byteRange.getRangeLen()-rangeCurrent)
						f = new PacketFragment(f.getBuffer(), f.getOffset(), (int)(byteRange.getRangeLen()-rangeCurrent));
					rangeCurrent += f.getLen();
				}
				else
					continue;
			}
			if (!isHeadresponse) {
				if (fbaWriteOutputStream != null)
					fbaWriteOutputStream.write(f.getBuffer(), f.getOffset(), f.getLen(),true);
				else
					outputStream.write(f.getBuffer(), f.getOffset(), f.getLen());
			}
		}
		
		if (range != null) {
			// 416 when nothing fell in range and the start lies at or past the end, such as start
			// 1200 of 1000 bytes. 206 when only part was sent: start 700 with 300 sent of 1000
			// gives 700, 999 and 1000 in the range header. A range covering the whole body leaves
			// the status unchanged.
			if (rangeCurrent == 0 && totalBytes <= range.getRangeStart()) {
				httpResp.setResponseCode(416);
			}
			else if (rangeCurrent != totalBytes) {
				httpResp.setResponseCode(206);
				httpResp.setHeader(JSON.endsWith("",33 * 7), Base64.getChars(15 + 98,"") + byteRange.getRangeStart() + "" + (byteRange.getRangeStart() + rangeCurrent - 1) + "" + totalBytes);
			}
		}
		
		// For HEAD the forced length equals the bytes a GET would send: the full size without a
		// range, the in-range count with one.
		if (isHeadresponse) {
			if (range == null)
				httpResp.setForcedContentLength(totalBytes);
			else
				httpResp.setForcedContentLength(rangeCurrent);
		}
			
		return range == null ? totalBytes : rangeCurrent;
	}

	/**
	 * Content type 2 is checked as a media list; anything else is checked by opening a reader with
	 * a throwaway disconnected stream. Any exception, or no reader for the path, gives false.
	 */
	public boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String filePath, String playPath, String domainStr, IHTTPStreamerSession session) {
		
		boolean ret = false;
		
		IMediaReader fileReader = null;
		
		try {
			IApplicationInstance appInstance = appContext.getAppInstance();
			
			if (appInstance.getMediaReaderContentType(playPath) == 2) {
				ret = MediaListUtils.doesMediaListExist(appInstance, domainStr, playPath, session);
			}
			else {
				fileReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), playPath);
				
				if (fileReader != null) {
					String rootDirectory = appInstance.getStreamStoragePath();
					
					MediaStreamMap streams =  appInstance.getStreams();
				
					MediaStreamDisconnected dummyStream = new MediaStreamDisconnected();
					dummyStream.init(streams, 0, new WMSProperties());
					dummyStream.setName(domainStr, null, playPath, null, 0.00,-1.00,1);
					dummyStream.setHTTPStreamerSession(session);

					
					try {
						fileReader.init(appInstance, dummyStream, playPath, rootDirectory, domainStr);
						fileReader.open(rootDirectory, domainStr);
						ret = fileReader.isOpen();
					}
					catch (Exception e) { 
						ret = false;
					}
					finally {
						if (fileReader != null)
							fileReader.close();
					}
				}
			}
		}
		catch (Exception e) {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Falls back to a new empty property set when the context, the app instance or its DVR
	 * properties is missing; otherwise the instance's own object is returned, not a copy.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpStreamerAppContext) {
		
	  	WMSProperties props = new WMSProperties();
	  	if (httpStreamerAppContext == null)
	  		return props;
	    IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
	    if (appInstance == null)
	    	return props;
	    WMSProperties appStreamPropsTmp = appInstance.getDvrProperties();
	    if (appStreamPropsTmp == null)
	    	return props;
	    else
	    	return appStreamPropsTmp;
	  }
	
	/**
	 * Tries the three-letter code, then the two-letter code; an unknown code or an empty mapped
	 * name returns the input unchanged.
	 */
	protected String determineCaptionLanguageName(String language) {
		String languageName = language;
		ISO639LanguageMapping languageMapping = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(language);
		if (languageMapping == null)
			languageMapping = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(language);
		if (languageMapping != null)
			languageName = languageMapping.name;
		if (StringUtils.isEmpty(languageName))
			languageName = language;
		return languageName;
	}
	
	/**
	 * Sets a fixed header only when a context is given and it has a 4xx cache-control value.
	 */
	public void setHTTPResponseHeader4xx(IHTTPResponse httpResp, IHTTPStreamerApplicationContext httpStreamerAppContext) {
		if (httpStreamerAppContext == null)
			return;
		String cacheControlStatus4xx = httpStreamerAppContext.getCacheControlStatus4xx();
		if (cacheControlStatus4xx != null)
			httpResp.setHeader(JSON.endsWith("",722 / 207), cacheControlStatus4xx);
	}
}
