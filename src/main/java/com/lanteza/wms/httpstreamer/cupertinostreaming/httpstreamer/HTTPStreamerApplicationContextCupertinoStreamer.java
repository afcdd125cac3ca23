/*
 * Stores the playlist, chunk, bitrate, caching and naming settings for one streaming application
 * context, and lets VOD action listeners observe each stream index as it is created, opened,
 * filled and destroyed. Fields start from the DEFAULT_ constants or inline values. init runs the
 * base class setup and then overwrites most fields from the application's properties, passing each
 * field's current value as the fallback. A few settings are tri-state integers where 0 means not
 * configured, so their getters can derive a value from extXVersion whenever they are called.
 * Notifications copy the listener set under its lock, then call each listener outside the lock and
 * catch and log any exception, so one failing listener cannot stop the rest.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Until init runs, every getter returns the initializer value. Setters called before init are
 * usually overwritten by init's property reads. Setters called after init stick.
 */
public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
    /**
     * Public defaults for the settings below. A field that is initialised from one of these holds
     * that value until init replaces it with a property value.
     */
    public static final boolean DEFAULT_PACKETIZEALLSTREAMSASTS = false;

	public static final int DEFAULT_BITRATEADJUSTMENTFACTOR = 100;
	public static final int DEFAULT_MAXCALCULATEDAUDIOBITRATE = 0;
	public static final int DEFAULT_DEFAULTAUDIOBITRATE = 64000;
	public static final int DEFAULT_MAXCALCULATEDVIDEOBITRATE = 0;
	public static final int DEFAULT_DEFAULTVIDEOBITRATE = 250000;
	public static final boolean DEFAULT_AUTOCREATEMULTIBITRATEPLAYLIST = false;
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLENCKEY = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	public static final boolean DEFAULT_ENABLEDATAEVENTS = true;
	public static final boolean DEFAULT_CREATEKEYFRAMEONLYPLAYLIST = false;
	public static final boolean DEFAULT_USECALCULATEDVIDEOBITRATE = true;
	public static final boolean DEFAULT_USECALCULATEDAUDIOBITRATE = true;
	public static final boolean DEFAULT_CALCULATEPLAYLISTBITRATES = true;
	public static final boolean DEFAULT_CALCULATECODECS = true;
	public static final boolean DEFAULT_CALCULATERESOLUTION = true;
	public static final boolean DEFAULT_RELATIVEPLAYLISTPLAYLISTS = true;
	public static final boolean DEFAULT_RELATIVEPLAYLISTITEMS = true;
	public static final boolean DEFAULT_FLOATINGPOINTDURATIONS = false;
	public static final int DEFAULT_CUPERTINOCODECSTRINGFORMATID = 1;
	public static final boolean DEFAULT_SETPLAYLISTNAMETOSTREAMNAME = true;
    public static final boolean DEFAULT_ONCHUNKSTARTRESETCOUNTER = true;
    public static final boolean DEFAULT_ENABLEEXTXVERSIONINMASTERPLAYLIST = true;
    public static final boolean DEFAULT_ENABLEEXTXALLOWCACHE = true;
	public static final boolean DEFAULT_ENABLEAVERAGEBANDWIDTH = false;
    public static final boolean DEFAULT_ENABLEEXTXINDEPENDENTSEGMENTS = false;
	public static final boolean DEFAULT_RETURN_EMPTYPLAYLIST_ON_STREAM_NOT_FOUND = false;
	public static final int DEFAULT_STREAM_NOT_FOUND_HTTP_ERROR_CODE = 404;
    
	/**
	 * These levels are compared against extXVersion: isFloatingPointDurations checks >=
	 * EXTXVERSION3 and getCodecStringFormatId checks >= EXTXVERSION4.
	 */
	public static final int EXTXVERSION3 = 3;
    public static final int EXTXVERSION4 = 4;
    public static final int EXTXVERSION5 = 5;
    public static final int EXTXVERSION6 = 6;
    public static final int EXTXVERSION7 = 7;
	/**
	 * Has the same value, 3, as the literal used to initialise the extXVersion field below.
	 */
	public static final int EXTXVERSIONDEFAULT = EXTXVERSION3;    
	
    private boolean autoCreateMultibitratePlaylist = false;
    public boolean isAutoCreateMultibitratePlaylist()
    {
    	return autoCreateMultibitratePlaylist;
    }
    
    public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylistValue)
    {
    	autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylistValue;
    }
    
    /**
     * init reads this flag and useCalculatedAudioBitrate, then ORs them to set
     * calculatePlaylistBitrates.
     */
    private boolean useCalculatedVideoBitrate = true;
    public boolean isUseCalculatedVideoBitrate()
    {
    	return useCalculatedVideoBitrate;
    }
    public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrateValue)
    {
    	useCalculatedVideoBitrate = useCalculatedVideoBitrateValue;
    }
    
    private boolean useCalculatedAudioBitrate = true;
    public boolean isUseCalculatedAudioBitrate()
    {
    	return useCalculatedAudioBitrate;
    }
    public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrateValue)
    {
    	useCalculatedAudioBitrate = useCalculatedAudioBitrateValue;
    }
    
    /**
     * At the end of init this is overwritten with (useCalculatedVideoBitrate ||
     * useCalculatedAudioBitrate). Any earlier setter call or property value is lost. For example,
     * video false and audio true gives true. Only a setter call made after init keeps its value.
     */
    private boolean calculatePlaylistBitrates = true;
    public boolean isCalculatePlaylistBitrates()
    {
    	return calculatePlaylistBitrates;
    }
    public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitratesValue)
    {
    	calculatePlaylistBitrates = calculatePlaylistBitratesValue;
    }
    
	private boolean calculateCodecs = true;
    public boolean isCalculateCodecs()
    {
    	return calculateCodecs;
    }
    public void setCalculateCodecs(boolean calculateCodecsValue)
    {
    	calculateCodecs = calculateCodecsValue;
    }
	
	private boolean calculateResolution = true;
    public boolean isCalculateResolution()
    {
    	return calculateResolution;
    }
    public void setCalculateResolution(boolean calculateResolutionValue)
    {
    	calculateResolution = calculateResolutionValue;
    }
	
    private boolean relativePlaylistPlaylists = true;
    public boolean isRelativePlaylistPlaylists()
    {
    	return relativePlaylistPlaylists;
    }
    public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylistsValue)
    {
    	relativePlaylistPlaylists = relativePlaylistPlaylistsValue;
    }
    
    private boolean relativePlaylistItems = true;
    public boolean isRelativePlaylistItems()
    {
    	return relativePlaylistItems;
    }
    public void setRelativePlaylistItems(boolean relativePlaylistItemsValue)
    {
    	relativePlaylistItems = relativePlaylistItemsValue;
    }
    
    /**
     * extXVersion is read lazily by isFloatingPointDurations and getCodecStringFormatId. Changing
     * it through the setter after init therefore also changes what those getters return, unless
     * their own overrides were configured.
     */
    private int extXVersion = 3;
    public int getExtXVersion()
    {
        return extXVersion;
    }
    public void setExtXVersion(int extXVersionValue)
    {
        extXVersion = extXVersionValue;
    }
    
    private boolean enableDataEvents = DEFAULT_ENABLEDATAEVENTS;
    public boolean isEnableDataEvents()
    {
        return enableDataEvents;
    }
    public void setEnableDataEvents(boolean enableDataEvents)
    {
        this.enableDataEvents = enableDataEvents;
    }
    
    /**
     * Read from properties in init. Defaults to DEFAULT_ONCHUNKSTARTRESETCOUNTER (true).
     */
    private boolean onChunkStartResetCounter = DEFAULT_ONCHUNKSTARTRESETCOUNTER;
    public boolean isOnChunkStartResetCounter()
    {
        return onChunkStartResetCounter;
    }
    public void setOnChunkStartResetCounter(boolean onChunkStartResetCounterValue)
    {
        onChunkStartResetCounter = onChunkStartResetCounterValue;
    }
    
    /**
     * Default bitrates, in the same units as the DEFAULT_ constants (250000 for video, 64000 for
     * audio). init replaces them from properties.
     */
    private int defaultVideoBitrate = DEFAULT_DEFAULTVIDEOBITRATE;
    public int getDefaultVideoBitrate()
    {
    	return defaultVideoBitrate;
    }
    public void setDefaultVideoBitrate(int defaultVideoBitrateValue)
    {
    	defaultVideoBitrate = defaultVideoBitrateValue;
    }
    
    private int defaultAudioBitrate = DEFAULT_DEFAULTAUDIOBITRATE;
    public int getDefaultAudioBitrate()
    {
    	return defaultAudioBitrate;
    }
    public void setDefaultAudioBitrate(int defaultAudioBitrateValue)
    {
    	defaultAudioBitrate = defaultAudioBitrateValue;
    }

    /**
     * The field has two accessor pairs, spelled getMaxCalulated... and getMaxCalculated.... Both
     * read and write this same field, so a value set through either spelling is seen by both.
     */
    private int maxCalculatedAudioBitrate = DEFAULT_MAXCALCULATEDAUDIOBITRATE;
    public int getMaxCalulatedAudioBitrate()
    {
    	return maxCalculatedAudioBitrate;
    }
    public void setMaxCalulatedAudioBitrate(int maxCalculatedAudioBitrateValue)
    {
    	maxCalculatedAudioBitrate = maxCalculatedAudioBitrateValue;
    }
    public int getMaxCalculatedAudioBitrate()
    {
    	return maxCalculatedAudioBitrate;
    }
    public void setMaxCalculatedAudioBitrate(int maxCalculatedAudioBitrateValue)
    {
    	maxCalculatedAudioBitrate = maxCalculatedAudioBitrateValue;
    }
   
    /**
     * The same two spellings of accessors as for the audio maximum both read and write this single
     * field.
     */
    private int maxCalculatedVideoBitrate = DEFAULT_MAXCALCULATEDVIDEOBITRATE;
    public int getMaxCalulatedVideoBitrate()
    {
    	return maxCalculatedVideoBitrate;
    }
    public void setMaxCalulatedVideoBitrate(int maxCalculatedVideoBitrateValue)
    {
    	maxCalculatedVideoBitrate = maxCalculatedVideoBitrateValue;
    }
    public int getMaxCalculatedVideoBitrate()
    {
    	return maxCalculatedVideoBitrate;
    }
    public void setMaxCalculatedVideoBitrate(int maxCalculatedVideoBitrateValue)
    {
    	maxCalculatedVideoBitrate = maxCalculatedVideoBitrateValue;
    }
    
    /**
     * Starts at DEFAULT_BITRATEADJUSTMENTFACTOR (100). init replaces it with the property value
     * when one is set.
     */
    private int bitrateAdjustmentFactor = DEFAULT_BITRATEADJUSTMENTFACTOR;
    public int getBitrateAdjustmentFactor()
    {
    	return bitrateAdjustmentFactor;
    }
    public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactorValue)
    {
    	bitrateAdjustmentFactor = bitrateAdjustmentFactorValue;
    }
    
    /**
     * Stays null unless a property or the setter supplies a value. Callers must handle null.
     */
    private String playlistHostDomain = null;
    public String getPlaylistHostDomain()
    {
    	return playlistHostDomain;
    }
    public void setPlaylistHostDomain(String playlistHostDomainValue)
    {
    	playlistHostDomain = playlistHostDomainValue;
    }
    
    /**
     * The initial value comes from a library call. init keeps it only when the matching property
     * is absent, because this value is passed as the fallback.
     */
    private String playlistHostProtocol = JSON.endsWith("", 1298 / 245);
    public String getPlaylistHostProtocol()
    {
    	return playlistHostProtocol;
    }
    public void setPlaylistHostProtocol(String playlistHostProtocolValue)
    {
    	playlistHostProtocol = playlistHostProtocolValue;
    }
   
    //cache-control headers
    private String cacheControlPlaylist = Base64.getChars(53 - 40, "");
    /**
     * Like the other cache-control strings, the initial value is passed as the fallback to init's
     * getPropertyStr call.
     */
    public String getCacheControlPlaylist()
    {
    	return cacheControlPlaylist;
    }
    public void setCacheControlPlaylist(String cacheControlPlaylistValue)
    {
    	cacheControlPlaylist = cacheControlPlaylistValue;
    }

    private String cacheControlEncKey = JSON.endsWith("", 126 - 25);
    public String getCacheControlEncKey()
    {
    	return cacheControlEncKey;
    }

    public void setCacheControlEncKey(String cacheControlPlaylistValue)
    {
    	cacheControlEncKey = cacheControlPlaylistValue;
    }

    private String cacheControlMediaChunk = JSON.endsWith("", 51 * 29);
    public String getCacheControlMediaChunk()
    {
        return cacheControlMediaChunk;
    }
    public void setCacheControlMediaChunk(String cacheControlMediaChunkValue)
    {
        cacheControlMediaChunk = cacheControlMediaChunkValue;
    }

 //names 
    private String chunklistName = Base64.getChars(508 / 137, "");
    /**
     * Chunk list and subtitle names start from library calls. init can override each one from
     * properties.
     */
    public String getChunklistName()
    {
        return chunklistName;
    }
    public void setChunklistName(String value)
    {
        chunklistName = value;
    }
    
    private String subtitleListName = Base64.getChars(-57 - 14, "");
	public String getSubtitleListName()
	{
		return subtitleListName;
	}

	public void setSubtitleListName(String subtitleListName)
	{
		this.subtitleListName = subtitleListName;
	}
	
    private String subtitleChunkListName = JSON.endsWith("", 307 / 59);
	public String getSubtitleChunkListName()
	{
		return subtitleChunkListName;
	}

	public void setSubtitleChunkListName(String subtitleChunkListName)
	{
		this.subtitleChunkListName = subtitleChunkListName;
	}
    
    /**
     * The group name is kept separately from the list names and is also read from properties in
     * init.
     */
    private String subtitleGroupName = Base64.getChars(-46 - 60, "");
    public String getSubtitleGroupName()
    {
    	return subtitleGroupName;
    }
    public void setSubtitleGroupName(String subtitleGroupName)
    {
    	this.subtitleGroupName = subtitleGroupName;
    }

    //closed-caption
    private String closedCaptionValue = null;
    /**
     * Null until a property or the setter provides a value.
     */
    public String getClosedCaptionValue()
    {
    	return closedCaptionValue;
    }
    public void setClosedCaptionValue(String closedCaptionValue)
    {
    	this.closedCaptionValue = closedCaptionValue;
    }

	private String dvrPlaylistType = null;
	/**
	 * The DVR, live and VOD playlist types all default to null and are set only by init's property
	 * reads or by the setters.
	 */
	public String getDVRPlaylistType()
	{
		return dvrPlaylistType;
	}
	public void setDVRPlaylistType(String value)
	{
		dvrPlaylistType = value;
	}

	private String livePlaylistType = null;
	public String getLivePlaylistType()
	{
		return livePlaylistType;
	}
	public void setLivePlaylistType(String value)
	{
		livePlaylistType = value;
	}

	private String vodPlaylistType = null;
	public String getVODPlaylistType()
	{
		return vodPlaylistType;
	}
	public void setVODPlaylistType(String value)
	{
		vodPlaylistType = value;
	}

	//security
    private boolean enableOnEncKey = false;
    /**
     * Off by default. init reads it from properties.
     */
    public boolean isEnableOnEncKey()
    {
    	return enableOnEncKey;
    }
    public void setEnableOnEncKey(boolean enableOnEncKey)
    {
    	this.enableOnEncKey = enableOnEncKey;
    }

    /**
     * preciseStartValue defaults to true and is overridable from properties in init.
     */
    private boolean preciseStartValue = true;
    public boolean isPreciseStartValue()
    {
    	return preciseStartValue;
    }
    public void setPreciseStartValue(boolean preciseStartValue)
    {
    	this.preciseStartValue = preciseStartValue;
    }
    
    private boolean createKeyFrameOnlyPlaylist = DEFAULT_CREATEKEYFRAMEONLYPLAYLIST;
    public boolean isCreateKeyFrameOnlyPlaylist()
    {
    	return createKeyFrameOnlyPlaylist;
    }
    public void setCreateKeyFrameOnlyPlaylist(boolean createKeyFrameOnlyPlaylist)
    {
    	this.createKeyFrameOnlyPlaylist = createKeyFrameOnlyPlaylist;
    }

	/**
	 * Tri-state mode: 0 means not configured, 1 forces floating-point durations on, -1 forces them
	 * off. init sets it to 1 or -1 only when the matching property key exists.
	 */
	private int floatingPointDurationsMode = 0;
	/**
	 * With mode 0 the result follows extXVersion. The default version 3 gives true, and a version
	 * of 2 would give false. A configured mode wins regardless of version, so -1 returns false
	 * even at version 7.
	 */
	public boolean isFloatingPointDurations()
	{
		if(floatingPointDurationsMode == 0)
			return (extXVersion >= EXTXVERSION3 ? true : false);

		return (floatingPointDurationsMode > 0 ? true : false);
	}
	
	/**
	 * 0 means not configured. init stores the property value here only when its key exists, and
	 * uses 1 as the fallback for that read.
	 */
	private int codecStringFormatId = 0;
	/**
	 * When unset, the id is derived on each call: extXVersion 3 gives 1, and extXVersion 4 or
	 * higher gives 2. A configured id, including values other than 1 or 2, is returned as is.
	 */
	public int getCodecStringFormatId()
	{
		if(codecStringFormatId == 0)
		{
			if(extXVersion >= EXTXVERSION4)
				return 2;
			else
				return 1;
		}

		return codecStringFormatId;
	}
	
	/**
	 * Tri-state like floatingPointDurationsMode: 0 when the property key is absent, 1 when it is
	 * true, -1 when it is false. The getter returns the raw number, so callers must interpret all
	 * three values.
	 */
	private int vodPlaylistAllowCaching = 0;
	public int getVODPlaylistAllowCaching()
	{
		return vodPlaylistAllowCaching;
	}
	public void setVODPlaylistAllowCaching(int vodPlaylistAllowCaching)
	{
		this.vodPlaylistAllowCaching = vodPlaylistAllowCaching;
	}
	

	/**
	 * Has only a getter. It changes only through init's property read.
	 */
	private boolean packetizeAllStreamsAsTS = DEFAULT_PACKETIZEALLSTREAMSASTS;
	public boolean isPacketizeAllStreamsAsTS()
	{
	    return packetizeAllStreamsAsTS;
	}

	private boolean setPlaylistNameToStreamName = DEFAULT_SETPLAYLISTNAMETOSTREAMNAME;
	public boolean isSetPlaylistNameToStreamName()
	{
		return setPlaylistNameToStreamName;
	}
	public void setSetPlaylistNameToStreamName(boolean setPlaylistNameToStreamName)
	{
		this.setPlaylistNameToStreamName = setPlaylistNameToStreamName;
	}
    /**
     * Defaults to -1 and is replaced from properties in init.
     */
    private int playlistProgramId = -1;
	public int getPlaylistProgramId()
	{
		return playlistProgramId;
	}
	public void setPlaylistProgramId(int playlistProgramId)
	{
		this.playlistProgramId = playlistProgramId;
	}

    /**
     * Defaults to true. init reads the matching property.
     */
    private boolean enableExtXVersionInMasterPlaylist = DEFAULT_ENABLEEXTXVERSIONINMASTERPLAYLIST;
    public boolean isEnableExtXVersionInMasterPlaylist()
    {
        return enableExtXVersionInMasterPlaylist;
    }
    public void setEnableExtXVersionInMasterPlaylist(boolean enableExtXVersionInMasterPlaylistValue)
    {  
        enableExtXVersionInMasterPlaylist = enableExtXVersionInMasterPlaylistValue;
    }
    
    private boolean enableExtXAllowCache = DEFAULT_ENABLEEXTXALLOWCACHE;
    public boolean isEnableExtXAllowCache()
    {
        return enableExtXAllowCache;
    }
    public void setEnableExtXAllowCache(boolean enableExtXAllowCacheValue)
    {  
        enableExtXAllowCache = enableExtXAllowCacheValue;
    }
    
	private boolean enableAverageBandwidth = DEFAULT_ENABLEAVERAGEBANDWIDTH;
	public boolean isEnableAverageBandwidth()
	{
	    return enableAverageBandwidth;
	}
	public void setEnableAverageBandwidth(boolean enableAverageBandwidthValue)
	{  
	    enableAverageBandwidth = enableAverageBandwidthValue;
	}

    /**
     * Defaults to DEFAULT_ENABLEEXTXINDEPENDENTSEGMENTS (false). init reads the matching property.
     */
    private boolean enableExtXIndependentSegments = DEFAULT_ENABLEEXTXINDEPENDENTSEGMENTS;
    public boolean isEnableExtXIndependentSegments()
    {
        return enableExtXIndependentSegments;
    }
    public void setEnableExtXIndependentSegments(boolean enableExtXIndependentSegmentsValue)
    {  
        enableExtXIndependentSegments = enableExtXIndependentSegmentsValue;
    }
    
	/**
	 * Defaults to false. Together with httpStreamNotFoundReturnCode it configures the response
	 * when a requested stream is missing.
	 */
	private boolean returnEmptyPlaylistOnStreamNotFound = DEFAULT_RETURN_EMPTYPLAYLIST_ON_STREAM_NOT_FOUND;
	public boolean isReturnEmptyPlaylistOnStreamNotFound()
	{
	    return returnEmptyPlaylistOnStreamNotFound;
	}
	public void setReturnEmptyPlaylistOnStreamNotFound(boolean returnEmptyPlaylistOnStreamNotFound)
	{  
	    this.returnEmptyPlaylistOnStreamNotFound = returnEmptyPlaylistOnStreamNotFound;
	}
	
	/**
	 * Defaults to 404 and can be replaced from properties in init.
	 */
	private int httpStreamNotFoundReturnCode = DEFAULT_STREAM_NOT_FOUND_HTTP_ERROR_CODE;
    public int getHttpStreamNotFoundReturnCode()
    {
        return httpStreamNotFoundReturnCode;
    }
    public void setHttpStreamNotFoundReturnCode(int httpStreamNotFoundReturnCode)
    {
        this.httpStreamNotFoundReturnCode = httpStreamNotFoundReturnCode;
    }

	// vod listeners
    private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
    /**
     * Guarded by the set's own monitor so adds can run while notifications take snapshots. Because
     * the store is a HashSet, adding a listener that is already present has no effect, judged by
     * the listener's equals and hashCode.
     */
    public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
    {
    	synchronized(vodActionListeners)
    	{
    		vodActionListeners.add(listener);
    	}
    }
    /**
     * Returns true only if the listener was present. A removal made while a notification is
     * running does not affect that notification's snapshot.
     */
    public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
    {
    	synchronized(vodActionListeners)
    	{
        	return vodActionListeners.remove(listener);
    	}
    }
    
    /**
     * Copies the set under the lock so callers can iterate without holding it. A listener may then
     * add or remove listeners during a callback without causing a ConcurrentModificationException.
     * Returns null rather than an empty list when no listener is registered, so every caller
     * checks for null. Iteration order follows the HashSet and is unspecified.
     */
    private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionListeners()
    {
    	synchronized(vodActionListeners)
    	{
        	if (vodActionListeners.size() > 0)
        		return new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
        	else
        		return null;
    	}
    }
    
    /**
     * Calls onCreate on each listener in the snapshot. An exception from one listener is logged
     * and the loop continues with the next.
     */
    public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex baseIndex, IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String fileName, String query)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionListeners();
    	if (actionListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify listener : actionListeners)
    		{
    			try
				{
    				listener.onCreate(baseIndex, appCtx, httpSession, streamName, fileName, query);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.getChars(820 / 226, ""), e);
				}
    		}
    	}
    }

    /**
     * Uses the same snapshot and per-listener try/catch pattern as notifyVODListenerOnCreate, with
     * onInit.
     */
    public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex baseIndex, IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String fileName, String query)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionListeners();
    	if (actionListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify listener : actionListeners)
    		{
    			try
				{
    				listener.onInit(baseIndex, appCtx, httpSession, streamName, fileName, query);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.getChars(18 - -3, ""), e);
				}
    		}
    	}
    }

    /**
     * Uses the same pattern with onOpen. Listeners added after the snapshot was taken are not
     * called for this event.
     */
    public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex baseIndex, IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String fileName, String query)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionListeners();
    	if (actionListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify listener : actionListeners)
    		{
    			try
				{
    				listener.onOpen(baseIndex, appCtx, httpSession, streamName, fileName, query);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.getChars(23 * 59, ""), e);
				}
    		}
    	}
    }

    /**
     * Uses the same pattern with onIndex, passing the arguments through unchanged.
     */
    public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex baseIndex, IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String fileName, String query)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionListeners();
    	if (actionListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify listener : actionListeners)
    		{
    			try
				{
    				listener.onIndex(baseIndex, appCtx, httpSession, streamName, fileName, query);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.endsWith("", 567 / 84), e);
				}
    		}
    	}
    }
    
    /**
     * A listener can receive up to two calls per chunk: the boolean form, for audio-only or
     * audio-video renditions, and the rendition form, if it implements
     * IHTTPStreamerCupertinoVODActionNotify3. Each call has its own try/catch, so a failure in the
     * first call does not skip the second.
     */
    public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex baseIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition chunkList)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionListeners();
    	if (actionListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify listener : actionListeners)
    		{
            	// Renditions that are neither audio-only nor audio-video skip the boolean
            	// callback. The boolean passed is true for audio-only and false for audio-video.
            	if (chunkList.isAudioOnly() || chunkList.isAudioVideo())
            	{
	    			try
					{
	    				listener.onFillChunkStart(baseIndex, indexItem, chunk, chunkList.isAudioOnly());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.getChars(21 + 35, ""), e);
					}
            	}
            	
            	// This check does not depend on the rendition type, so
            	// IHTTPStreamerCupertinoVODActionNotify3 listeners are also called for renditions
            	// that the first branch skips.
            	if (listener instanceof IHTTPStreamerCupertinoVODActionNotify3)
            	{
	    			try
					{
	    				((IHTTPStreamerCupertinoVODActionNotify3)listener).onFillChunkStart(baseIndex, indexItem, chunk, chunkList);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.endsWith("", 26 - 3), e);
					}
            	}
    		}
    	}
    }
    
    /**
     * Mirrors notifyVODListenerOnFillChunkStart with the onFillChunkEnd callbacks, using the same
     * two independent branches and the same rendition check.
     */
    public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex baseIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition chunkList)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionListeners();
    	if (actionListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify listener : actionListeners)
    		{
            	if (chunkList.isAudioOnly() || chunkList.isAudioVideo())
            	{
	    			try
					{
	    				listener.onFillChunkEnd(baseIndex, indexItem, chunk, chunkList.isAudioOnly());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.getChars(88 + 113, ""), e);
					}
            	}
            	
            	// Called for every rendition type, in addition to any boolean callback made above.
            	if (listener instanceof IHTTPStreamerCupertinoVODActionNotify3)
            	{
	    			try
					{
	    				((IHTTPStreamerCupertinoVODActionNotify3)listener).onFillChunkEnd(baseIndex, indexItem, chunk, chunkList);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.getChars(21 + 89, ""), e);
					}
            	}
    		}
    	}
    }
    
    /**
     * The base listener type has no data-packet callback. The first branch therefore calls only
     * listeners that implement IHTTPStreamerCupertinoVODActionNotify2, and only for audio-only or
     * audio-video renditions. The second branch calls IHTTPStreamerCupertinoVODActionNotify3
     * listeners with the full rendition object.
     */
    public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex baseIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition chunkList, AMFPacket dataPacket, ID3Frames id3frames)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionListeners();
    	if (actionListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify listener : actionListeners)
    		{
            	if (chunkList.isAudioOnly() || chunkList.isAudioVideo())
            	{
	    			try
					{
	    				// The type check is inside the try block, so a listener without the
	    				// interface is simply skipped, with nothing logged.
	    				if(listener instanceof IHTTPStreamerCupertinoVODActionNotify2)
	    					((IHTTPStreamerCupertinoVODActionNotify2)listener).onFillChunkDataPacket(baseIndex, indexItem, chunk, chunkList.isAudioOnly(), dataPacket, id3frames);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.endsWith("", 27 + 102), e);
					}
            	}
            	
            	// A listener that implements both extended interfaces gets two data-packet calls
            	// for an audio rendition.
            	if (listener instanceof IHTTPStreamerCupertinoVODActionNotify3)
            	{
	    			try
					{
	    				((IHTTPStreamerCupertinoVODActionNotify3)listener).onFillChunkDataPacket(baseIndex, indexItem, chunk, chunkList, dataPacket, id3frames);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.endsWith("", -30 - 4), e);
					}
            	}
    		}
    	}
    }

    /**
     * Calls onDestroy on each listener in the snapshot, logging and skipping over any failure.
     */
    public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex baseIndex)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionListeners();
    	if (actionListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify listener : actionListeners)
    		{
    			try
				{
    				listener.onDestroy(baseIndex);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.endsWith("", 68 + 90), e);
				}
    		}
    	}
    }
    
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem clientItem)
	{
		super.init(appInstance, clientItem);
		
		//bitrate support
        WMSProperties appProperties = this.getProperties();
        // maxHTTPSessionsPerTCPSession is an inherited field. Its current value is the fallback.
        maxHTTPSessionsPerTCPSession = appProperties.getPropertyInt(Base64.getChars(-32 - 56, ""), maxHTTPSessionsPerTCPSession);

        // Bitrate settings are read in pairs: the default, then the calculated maximum.
        defaultVideoBitrate = appProperties.getPropertyInt(JSON.endsWith("", 349 / 72), defaultVideoBitrate);
        maxCalculatedVideoBitrate = appProperties.getPropertyInt(JSON.endsWith("", -64 - 40), maxCalculatedVideoBitrate);
		
        defaultAudioBitrate = appProperties.getPropertyInt(JSON.endsWith("", 47 * 5), defaultAudioBitrate);
        maxCalculatedAudioBitrate = appProperties.getPropertyInt(JSON.endsWith("", 220 / 34), maxCalculatedAudioBitrate);

        bitrateAdjustmentFactor = appProperties.getPropertyInt(Base64.getChars(5 * 9, ""), bitrateAdjustmentFactor);

        // This and the next boolean read keep their initializer values when their properties are
        // absent.
        autoCreateMultibitratePlaylist = appProperties.getPropertyBoolean(JSON.endsWith("", 76 + 81), autoCreateMultibitratePlaylist);

        createKeyFrameOnlyPlaylist = appProperties.getPropertyBoolean(JSON.endsWith("", 14 - -28), createKeyFrameOnlyPlaylist);
        
        // Both flags must be read before the derivation of calculatePlaylistBitrates further down,
        // which depends on them.
        useCalculatedVideoBitrate = appProperties.getPropertyBoolean(JSON.endsWith("", 31 * 5), useCalculatedVideoBitrate);
        useCalculatedAudioBitrate = appProperties.getPropertyBoolean(Base64.getChars(926 / 236, ""), useCalculatedAudioBitrate);

        // Relative-path and playlist-naming flags.
        relativePlaylistPlaylists = appProperties.getPropertyBoolean(JSON.endsWith("", 483 / 92), relativePlaylistPlaylists);
        relativePlaylistItems = appProperties.getPropertyBoolean(Base64.getChars(23 * 7, ""), relativePlaylistItems);
        setPlaylistNameToStreamName = appProperties.getPropertyBoolean(Base64.getChars(352 / 68, ""), setPlaylistNameToStreamName);

        // Encryption-key, data-event and chunk-counter flags, each with its current value as the
        // fallback.
        enableOnEncKey = appProperties.getPropertyBoolean(Base64.getChars(4 + 98, ""), enableOnEncKey);
		enableDataEvents = appProperties.getPropertyBoolean(JSON.endsWith("", 67 + 7), enableDataEvents);
		onChunkStartResetCounter = appProperties.getPropertyBoolean(JSON.endsWith("", 55 * 27), onChunkStartResetCounter);
		
		// Codec and resolution calculation flags.
		calculateCodecs = appProperties.getPropertyBoolean(Base64.getChars(979 / 159, ""), calculateCodecs);
		calculateResolution = appProperties.getPropertyBoolean(JSON.endsWith("", 1039 / 193), calculateResolution);
		
		// preciseStartValue keeps its initializer value, true, when its property is absent.
		preciseStartValue = appProperties.getPropertyBoolean(Base64.getChars(11 * 47, ""), preciseStartValue);
		
        // The host domain fallback may be null, so the field stays null when the property is
        // missing.
        playlistHostDomain = appProperties.getPropertyStr(Base64.getChars(31 - -49, ""), playlistHostDomain);
        playlistHostProtocol = appProperties.getPropertyStr(JSON.endsWith("", 122 + 121), playlistHostProtocol);
		
        // Stays -1 when no program id property is present.
        playlistProgramId = appProperties.getPropertyInt(JSON.endsWith("", 30 - -47), playlistProgramId);
        
        // All three playlist types use null as the fallback, so each stays null when its property
        // is absent.
        dvrPlaylistType = appProperties.getPropertyStr(JSON.endsWith("", 1057 / 182), dvrPlaylistType);
        livePlaylistType = appProperties.getPropertyStr(JSON.endsWith("", 48 + 25), livePlaylistType);
        vodPlaylistType = appProperties.getPropertyStr(JSON.endsWith("", 10 - -61), vodPlaylistType);

        //cache-control headers
        cacheControlPlaylist = appProperties.getPropertyStr(JSON.endsWith("", 5 * 49), cacheControlPlaylist);
        // The encryption-key and media-chunk cache-control strings follow the playlist one.
        cacheControlEncKey = appProperties.getPropertyStr(JSON.endsWith("", 112 + 80), cacheControlEncKey);
        cacheControlMediaChunk = appProperties.getPropertyStr(Base64.getChars(-2 - -16, ""), cacheControlMediaChunk);

        //Cache-Control 4xx responses
        cacheControlStatus4xx = appProperties.getPropertyStr(JSON.endsWith("", 19 * 9), this.cacheControlStatus4xx);

		// This read goes through the inherited properties field rather than the appProperties
		// local. It keeps the current responseOnIncompleteChunk value when the property is absent.
		responseOnIncompleteChunk = this.properties.getPropertyInt(Base64.getChars(53 * 11, ""), this.responseOnIncompleteChunk);
        
        //names
        chunklistName = appProperties.getPropertyStr(JSON.endsWith("", -51 - -14), chunklistName);
        // The subtitle names follow the chunk list name, each keeping its initializer value as the
        // fallback.
        subtitleListName = appProperties.getPropertyStr(JSON.endsWith("", 483 / 111), subtitleListName);
        subtitleChunkListName = appProperties.getPropertyStr(JSON.endsWith("", 1266 / 242), subtitleChunkListName);
        subtitleGroupName = appProperties.getPropertyStr(Base64.getChars(574 / 155, ""), subtitleGroupName);

        //closed-caption
        closedCaptionValue = appProperties.getPropertyStr(JSON.endsWith("", 51 + 103), closedCaptionValue);

        //versions support
        extXVersion = appProperties.getPropertyInt(JSON.endsWith("", -48 - -7), extXVersion);
        // The master-playlist version flag and the header flags below are read after extXVersion.
        enableExtXVersionInMasterPlaylist = appProperties.getPropertyBoolean(Base64.getChars(51 * 63, ""), enableExtXVersionInMasterPlaylist);
        enableExtXAllowCache = appProperties.getPropertyBoolean(JSON.endsWith("", -12 - -42), enableExtXAllowCache);
        enableAverageBandwidth = appProperties.getPropertyBoolean(Base64.getChars(17 + 10, ""), enableAverageBandwidth);
        enableExtXIndependentSegments = appProperties.getPropertyBoolean(Base64.getChars(107 + 102, ""), enableExtXIndependentSegments);
        
        // This is the only place packetizeAllStreamsAsTS can change, because the field has no
        // setter.
        packetizeAllStreamsAsTS = appProperties.getPropertyBoolean(Base64.getChars(111 - 94, ""), packetizeAllStreamsAsTS);
        
        // Computed after both use-calculated flags have been read. For example, video true and
        // audio false gives true, and it is false only when both flags are false.
        calculatePlaylistBitrates = (useCalculatedVideoBitrate || useCalculatedAudioBitrate);

        // Assigned only when the key exists, so an absent property leaves 0 (not configured). A
        // present key maps true to 1 and false to -1.
        if (appProperties.containsKey(JSON.endsWith("", 687 / 144)))
        	vodPlaylistAllowCaching = (appProperties.getPropertyBoolean(Base64.getChars(6 + 18, ""), false) ? 1 : -1);

        // Same tri-state mapping as above. If the key is absent the mode stays 0, and
        // isFloatingPointDurations then follows extXVersion.
        if (appProperties.containsKey(JSON.endsWith("", 53 - 22)))
        	floatingPointDurationsMode = (appProperties.getPropertyBoolean(Base64.getChars(51 * 29, ""), false) ? 1 : -1);

        // Assigned only when the key exists. Otherwise the field stays 0 and the id is derived
        // from extXVersion.
        if (appProperties.containsKey(JSON.endsWith("", 49 * 51)))
        	codecStringFormatId = appProperties.getPropertyInt(Base64.getChars(6 - -21, ""), 1);

		// User HTTP headers
		String httpHeadersStr = appProperties.getPropertyStr(JSON.endsWith("", 81 - 78), null);
		// The headers string is expanded into a map. putAll merges it into the inherited
		// userHTTPHeaders, replacing any entries that already use the same names.
		if (httpHeadersStr != null)
		{
			Map<String, String> userHTTPHeaders = expandHTTPHeadersStr(httpHeadersStr);
			this.userHTTPHeaders.putAll(userHTTPHeaders);
		}

		// query string removal
		String rectifyQryStr = appProperties.getPropertyStr(JSON.endsWith("", 40 - 37), null);
		// Strings for query-string removal are added only when the property is present. With no
		// property nothing is registered.
		if (rectifyQryStr != null)
			addQueryStrRemoveStr(rectifyQryStr);

		// These two stream-not-found settings are read last, with their current values as
		// fallbacks.
		httpStreamNotFoundReturnCode = appProperties.getPropertyInt(JSON.endsWith("", -52 - -26), httpStreamNotFoundReturnCode);
		returnEmptyPlaylistOnStreamNotFound = appProperties.getPropertyBoolean(Base64.getChars(26 - 11, ""), returnEmptyPlaylistOnStreamNotFound);
	}
}
