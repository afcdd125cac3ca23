/*
 * Coordinates DVR recording and repeater playback for one live stream by keeping a set of
 * versioned stream stores, each keyed by the integer version parsed from its stream name, and
 * tracking which store is being recorded to and which one serves playback by default. init merges
 * the property layers and then runs initProperties, initEncryption and initStorage in that order.
 * The recording calls start, pause, resume and stop the recording store, then notify recording
 * listeners after the locks are released. Each store creation, removal, manifest change and state
 * change is also queued in a repeater item holder, tagged with sequence numbers, that edge
 * repeaters read from. Incoming chunks pass through storeChunks, which starts recording on demand
 * and attaches the current Cupertino and PlayReady encryption info before handing the chunks to
 * the recording store; subclasses supply the concrete store through constructStreamStore.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	/**
	 * Every log call in this class uses this class as the logger category, so messages are
	 * attributed to the base class even when a subclass is running.
	 */
	private static final Class<DvrStreamManagerBase> loggerClass = DvrStreamManagerBase.class;
    
	/**
	 * Per-instance debug switches. initProperties re-reads both from the merged properties, so
	 * these defaults only apply until init runs.
	 */
	protected boolean debugMethods = false;
	protected boolean debugRepeater = false;
	/**
	 * Static flags shared by all managers. Nothing in this class assigns them, so they stay false
	 * unless changed from outside.
	 */
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;

	/**
	 * Store that currently receives chunks. setRecordingStreamStore refuses it for non-recorders,
	 * so it is only ever non-null when isRecorder is true; stopRecording and removeStreamStore
	 * clear it.
	 */
	protected IDvrStreamStore recordingStore = null;
	/**
	 * Store used for playback and for the initial snapshot sent to new repeaters. stopRecording
	 * leaves it in place, so recorded content stays playable after recording ends.
	 */
	protected IDvrStreamStore streamingStore = null;
	
	/**
	 * Versioned stores keyed by version number. TreeMap ordering makes lastKey the highest
	 * version, which getHighestVersion and getHighestVersionedStore rely on. addStreamStore
	 * rejects a version already present, so each version maps to one store.
	 */
	protected TreeMap<Integer, IDvrStreamStore>streams = new TreeMap<Integer, IDvrStreamStore>();
	/**
	 * Both listener lists are guarded by synchronizing on the list itself, and notifications
	 * iterate only over copies.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();
	/**
	 * Defaults for storage and strategy settings; init and initProperties overwrite them from the
	 * application context and the merged properties.
	 */
	protected String dvrStorageDirectory = Base64.getChars(35 * 9, "");
	protected String archiveStrategy = Base64.getChars(96 - 21, "");
	protected int dvrWindowSeconds = 0;
	/**
	 * initProperties enforces a floor of three for this value.
	 */
	protected int dvrMinimumAvailableChunks = 3;
	/**
	 * All of these class-name settings are replaced in initProperties by property values, becoming
	 * the empty string when the property is absent.
	 */
	protected String chunkReaderClass = JSON.endsWith("", 1094 / 232);
	protected String chunkWriterClass = Base64.getChars(21 * 35, "");
	protected String dvrFileSystemClass = Base64.getChars(98 + 3, "");
	protected String manifestPersisterClass = Base64.getChars(98 + 43, "");
	protected String manifestWriterClass = Base64.getChars(46 - -33, "");
	protected String manifestReaderClass = Base64.getChars(59 * 31, "");
	protected String chunkMemoryCacheClass = JSON.endsWith("", 17 * 21);
	protected String dvrRecordingsLoaderClass = Base64.getChars(550 / 183, "");
	/**
	 * Chooses an existing store to reuse for recording and decides which archived stores to
	 * delete. It can be replaced through setStreamVersionHandler; when it is null, startRecording
	 * skips pruning.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();	
	protected int nextVersion = 0;
	/**
	 * Serializes the repeater-facing operations and store resets. Store-map operations use the
	 * instance monitor instead.
	 */
	protected Object lock = new Object();
	/**
	 * Queue of repeater messages. Each message is tagged with a sequence number taken from
	 * getNextRepeaterSequence and added either under an index or under -1.
	 */
	private DvrRepeaterItemsHolder repeaterItemsHolder = new DvrRepeaterItemsHolder();

	/**
	 * Set in init when the application instance has a non-empty DVR recorder list; every recording
	 * operation checks it first.
	 */
	protected boolean isRecorder;
	
	protected DvrStoreItem dvrStoreItem;
	protected LiveStreamPacketizerItem packItem;
	
	protected String storeItemName;
	protected boolean hasStorage;
	/**
	 * Passed to the manifest reader in loadArchivedStore; defaults to true and can be overridden
	 * by a property.
	 */
	private boolean verifyArtifactExistence = true;

	// Main internal encryption key management
	protected Object encLock = new Object();
	/**
	 * Incremented once per storeChunks call and passed to key rotation, so an API-based key
	 * provider can change keys per chunk.
	 */
	protected int nextChunkId = 0;

	protected String dvrEncryptionRepeaterSharedSecret = null;										// shared secret for origin to edge Dvr repeater encryption
	
	protected CupertinoEncInfo cupertinoEncInfo = null;												// Cupertino encryption
	protected String cupertinoEncryptionBaseURL = null;												// Cupertino encryption
	protected boolean cupertinoEncryptionAPIBased = false;											// Cupertino encryption
	
	/**
	 * Set only when initPlayReadyEncryptionKeys ends up with complete key info;
	 * hasPlayReadyEncryption tests it for null.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;												// PlayReady encryption
	
	/**
	 * Default delegate, replaced in initProperties when a delegate class property is configured.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();

	/**
	 * Sets the timeouts checkTimeout compares against, in milliseconds: 1000*60*5 = 300000 ms
	 * (five minutes) of silence after data has flowed, and 60000 ms (one minute) of waiting for
	 * the first update.
	 */
	public DvrStreamManagerBase()
	{
		streamTimeout = 1000*60*5;
		streamStartupTimeout = 1000*60;
	}
	
	/**
	 * Initialize the stream manager. Loading all the necessary properties, configuration items and prepare
	 * the server for recording and/or processing live recordings for repeaters.
	 * 
	 * @param streamName the name of the stream
	 * @param packetizerName the name of the packetizer 
	 * @param appInstance the application instance this stream is being created for
	 * @param packItem object that contains the configuration parameters for the live stream packetizer
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(11 * 7, ""), JSON.endsWith("", 21 * 3), getContextStr(), streamName, packetizerName, appInstance, packItem));

		// The application's DVR properties are merged before super.init so the base packetizer
		// sees them. initProperties merges them again last, so they win over packetizer and store
		// properties.
		properties.putAll(appInstance.getDvrProperties());
		
		super.init(streamName, packetizerName, appInstance, packItem);

		IVHost vhost = appInstance.getVHost();
		DvrApplicationContext dvrappctx = appInstance.getDvrApplicationContext();

		// The map supplies vhost and application names as substitution variables for the storage
		// path.
		Map<String, String> props = buildEnvironmentMap();
		
		String decodedStorageDir = dvrappctx.getStorageDir();
		// The storage directory starts from the context's value, may be replaced by a property,
		// and is then expanded with the environment map.
		this.dvrStorageDirectory = SystemUtils.expandEnvironmentVariables(properties.getPropertyStr(Base64.getChars(-12 - 19, ""), decodedStorageDir), props);
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(59 - 39, ""), Base64.getChars(45 + 79, ""), getContextStr(), dvrStorageDirectory));
		
		storeItemName = dvrappctx.getStoreName();
		// The store definition is looked up only when a store name is configured. A name with no
		// matching definition leaves dvrStoreItem null, and initStorage then reports no storage.
		if (!StringUtils.isEmpty(storeItemName))
		{
		    DvrStoreList dvrStoreList = vhost.getDvrStoreList();
		    if (storeItemName != null)
		    {
		        dvrStoreItem = dvrStoreList.getDvrStoreDef(storeItemName);
		        if (dvrStoreItem == null)
		            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 1433 / 251), Base64.getChars(44 - 1, ""), getContextStr(), storeItemName));
		    }
		}
		
		// An empty or missing recorder list makes this manager a non-recorder, which refuses to
		// start, stop, pause or resume recording.
		isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());
		
		// The archive strategy and the window both come from the context first; a property
		// overrides each one when present.
		archiveStrategy = dvrappctx.getArchiveStrategy();
		archiveStrategy = properties.getPropertyStr(Base64.getChars(-39 - 54, ""), archiveStrategy);
		
		dvrWindowSeconds = dvrappctx.getWindowDuration();
		dvrWindowSeconds = properties.getPropertyInt(Base64.getChars(59 * 23, ""), dvrWindowSeconds);
		
		// packItem is taken from the vhost's packetizer definitions by packetizerName, not from
		// the parameter. With no matching definition it is null, and initProperties skips that
		// property layer.
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
		
		// initProperties must run first: it sets dvrFileSystemClass, which initStorage reads, and
		// the Cupertino settings, which initEncryption reads.
		initProperties();
		initEncryption();
		initStorage();
		
		// The holder gets the context string and the debug flag only now, after initProperties has
		// read debugRepeater.
		if (repeaterItemsHolder!=null)
		{
			repeaterItemsHolder.setLoggingContext(getContextStr());
			repeaterItemsHolder.setDebug(debugRepeater);
		}
	}
		
	/**
	 * Decides hasStorage. It is false without a store definition. A recorder creates the file
	 * system if it is missing, while a non-recorder only checks that it exists, because only the
	 * recorder writes new content. The result is logged together with the store name and the
	 * recorder flag.
	 */
	protected void initStorage()
	{		
		hasStorage = false;
		
		if (dvrStoreItem == null)
		{
			hasStorage = false;
		}
		else
		{			
			// The application instance's context string names a per-instance subdirectory below
			// dvrStorageDirectory.
			String uniqueStorageDirectory = appInstance.getContextStr();
			
			IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, uniqueStorageDirectory);
			if (isRecorder)
			{
				// Synchronizing on the shared application instance keeps two managers of the same
				// instance from checking for and creating the same directory at the same time.
				synchronized(appInstance)
				{
					if (dvrFileSystem.doesFileSystemExist())
					{
						hasStorage = true;
					}
					else
					{
						// The create result becomes hasStorage directly, so a failed create leaves
						// this recorder without storage and logs a warning.
						hasStorage = dvrFileSystem.createFileSystem();
						if (!hasStorage)
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 59 * 55), JSON.endsWith("", 250 / 52), getContextStr(), dvrFileSystem.getBasePath()));
					}
				}
			}
			else
			{
				hasStorage = dvrFileSystem.doesFileSystemExist();
				// In this branch isRecorder is false, so the ternary selects the WARN level.
				if (!hasStorage)
					WMSLoggerFactory.getLogger(loggerClass).log(isRecorder?Level.ERROR:Level.WARN, String.format(JSON.endsWith("", 53 + 26), JSON.endsWith("", -14 - 47), getContextStr(), dvrFileSystem.getBasePath(), dvrStoreItem.getName()));
			}
		}

		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 44 - 40), JSON.endsWith("", 167 / 40), getContextStr(), storeItemName, isRecorder, hasStorage));
	}

	/**
	 * Builds the effective property set and reads every tunable from it. The layers are merged in
	 * the order packetizer, store, application DVR properties; each putAll overwrites earlier
	 * keys, so a key set in both the store and the application takes the application's value.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		if (packItem != null)
			properties.putAll(packItem.getProperties());
		
		if (dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());
		
		// Make sure to override any store or repack properties with App instance properties for this context
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(JSON.endsWith("", 41 * 31), Base64.getChars(59 * 21, ""), getContextStr(), properties));

		// Example: a configured value of 2 logs a warning and becomes 3; a missing property also
		// gives 3.
		dvrMinimumAvailableChunks = properties.getPropertyInt(Base64.getChars(13 * 63, ""), 3);
		if (dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(Base64.getChars(12 + 3, ""), Base64.getChars(7 * 35, ""), getContextStr(), dvrMinimumAvailableChunks, 3));
			dvrMinimumAvailableChunks = 3;
		}
        
        String dvrDelegateProp = properties.getPropertyStr(JSON.endsWith("", -22 - 49), "");
        // Only a non-empty delegate property replaces the default delegate created in the field
        // initializer.
        if (!StringUtils.isEmpty(dvrDelegateProp))
        {
            encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(dvrDelegateProp);
        }
        
        // When the property is unset, the current value (null at init) is kept as the default.
        dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(Base64.getChars(1342 / 199, ""), dvrEncryptionRepeaterSharedSecret);
        
        cupertinoEncryptionBaseURL = properties.getPropertyStr(Base64.getChars(63 * 17, ""), cupertinoEncryptionBaseURL);
        cupertinoEncryptionAPIBased = properties.getPropertyBoolean(JSON.endsWith("", 817 / 235), cupertinoEncryptionAPIBased);
        
        // The application instance's own properties are read after the merged set, so they have
        // the last word on the Cupertino base URL and the API flag.
        if (appInstance != null && appInstance.getProperties() != null)
        {
	        cupertinoEncryptionBaseURL = appInstance.getProperties().getPropertyStr(Base64.getChars(-19 - 57, ""), cupertinoEncryptionBaseURL);
	        cupertinoEncryptionAPIBased = appInstance.getProperties().getPropertyBoolean(Base64.getChars(13 + 86, ""), cupertinoEncryptionAPIBased);
        }
        
        // Each class name falls back to the empty string, not to the field initializer's value.
        chunkReaderClass = properties.getPropertyStr(JSON.endsWith("", 31 * 25), "");
        chunkWriterClass = properties.getPropertyStr(JSON.endsWith("", 116 - 106), "");
        dvrFileSystemClass = properties.getPropertyStr(JSON.endsWith("", 103 + 36), "");
        manifestPersisterClass = properties.getPropertyStr(JSON.endsWith("", 69 - 5), "");
        manifestWriterClass = properties.getPropertyStr(JSON.endsWith("", 486 / 83), "");
        manifestReaderClass = properties.getPropertyStr(JSON.endsWith("", 38 + 30), "");
        chunkMemoryCacheClass = properties.getPropertyStr(JSON.endsWith("", 429 / 115), "");
        dvrRecordingsLoaderClass = properties.getPropertyStr(JSON.endsWith("", 113 - 53), "");

        verifyArtifactExistence = properties.getPropertyBoolean(Base64.getChars(716 / 175, ""), verifyArtifactExistence);
        
        // debugMethods defaults to false here whatever its previous value was, while debugRepeater
        // keeps its previous value as the default.
        debugMethods = properties.getPropertyBoolean(JSON.endsWith("", -35 - 56), false);
        debugRepeater = properties.getPropertyBoolean(Base64.getChars(508 / 100, ""), debugRepeater);
	}
	
	
	/**
	 * Returns four substitution variables: the vhost name, the vhost home path, the application
	 * name and the application instance name. init uses them only to expand the storage directory.
	 */
	private final Map<String, String> buildEnvironmentMap()
	{
	    IVHost vhost = this.appInstance.getVHost();
		Map<String, String> props = new HashMap<String, String>();
        props.put(Base64.getChars(77 + 56, ""), vhost.getName());
        props.put(Base64.getChars(1124 / 196, ""), vhost.getHomePath());
        props.put(Base64.getChars(1204 / 173, ""), appInstance.getApplication().getName());
        props.put(JSON.endsWith("", -38 - 5), appInstance.getName());
	    return  props;
	}
	
	@Override
	public String getStreamBaseName()
	{
        return streamName;
    }

	@Override
    public String getPacketizerName()
	{
        return packetizerName;
    }

	@Override
	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}
	
	/**
	 * For a non-recorder every call is refused with a warning, a null argument included, so
	 * recordingStore stays null.
	 */
	@Override
	public void setRecordingStreamStore(IDvrStreamStore streamStore)
	{
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 59 * 51), JSON.endsWith("", -59 - 24), getContextStr()));
			return;
		}
		
		this.recordingStore = streamStore;
	}

	/**
	 * Accepts null; removeStreamStore relies on this to clear the default when that store goes
	 * away.
	 */
	@Override
	public void setDefaultStreamingStore(IDvrStreamStore streamStore)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(-23 - 26, ""), JSON.endsWith("", 1088 / 216), getContextStr(), streamStore));
		
		this.streamingStore = streamStore;
	}

	@Override
	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(22 + 41, ""), Base64.getChars(897 / 182, ""), getContextStr(), streamingStore));
		
		return streamingStore;
	}
    
	/**
	 * Registers a store under the version parsed from its name. A null store is ignored. A
	 * negative version, returned for a name it cannot parse, is rejected with a warning, and so is
	 * a version already present, so the store registered first keeps the slot.
	 */
	protected void addStreamStore(IDvrStreamStore streamStore)
	{
		if(streamStore == null)
		    return;
		
		String versionedStreamName = streamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
		if(version < 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 21 + 12), Base64.getChars(51 * 61, ""), getContextStr(), version, versionedStreamName));
			return;
		}
		if(streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 36 - 35), JSON.endsWith("", 3 * 9), getContextStr(), versionedStreamName));
			return;
		}
		synchronized (streams) 
		{
			streams.put(Integer.valueOf(version), streamStore);
		}	
	}
	
	/**
	 * Looks up the store by name under lock and removes it. A null or unknown name is only logged.
	 * touch counts the call as stream activity for checkTimeout.
	 */
	@Override
	public void removeStreamStore(String versionedStreamName)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 100 + 53), JSON.endsWith("", -17 - 4), getContextStr(), versionedStreamName));

		if(versionedStreamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(-23 - 20, ""), Base64.getChars(-51 - -60, ""), getContextStr(), versionedStreamName));
			return;
		}

		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(versionedStreamName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 71 + 35), Base64.getChars(315 / 52, ""), getContextStr(), versionedStreamName));
			}
			else
				removeStreamStore(streamStore);
		}
   }

	
	/**
	 * Removes the map entry, clears the recording and default-streaming references that point to a
	 * store of the same name, then queues a REPEATER_REMOVE_DVR_STORE message so repeaters drop
	 * the store too. The message is added under index -1, whereas createStreamStore keys its setup
	 * messages by their own sequence numbers.
	 */
	protected void removeStreamStore(IDvrStreamStore streamStore)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 941 / 141), Base64.getChars(22 - 25, ""), getContextStr(), streamStore));

		if (streamStore == null) return;
		
		String versionedStreamName = streamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
		
		// The map update and the clearing of references happen together under the instance
		// monitor, the same monitor that getStreamStores and getHighestVersion hold.
		synchronized(this)
		{
			if(streams.containsKey(version))
			{
				streams.remove(Integer.valueOf(version));
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", -10 - -40), JSON.endsWith("", 83 + 126), getContextStr(), versionedStreamName));
			}
			
			// References are matched by stream name rather than by object identity.
			if (getRecordingStreamStore() != null && versionedStreamName.equals(getRecordingStreamStore().getStreamName()))
				setRecordingStreamStore(null);
			
			if (getDefaultStreamingStore() != null && versionedStreamName.equals(getDefaultStreamingStore().getStreamName()))
				setDefaultStreamingStore(null);
		}
		
		// Announce the store removal to repeaters
		long lastRepeaterAvIndex = repeaterItemsHolder.getNextRepeaterSequence();
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_REMOVE_DVR_STORE, lastRepeaterAvIndex, versionedStreamName);
		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 25 * 31), JSON.endsWith("", 33 * 51), getContextStr(), repeaterHolder));
		repeaterItemsHolder.addItem(-1, repeaterHolder);
	}
	
	/**
	 * Returns a copy, so callers may iterate or remove entries (startRecording removes from it)
	 * while the map itself is unchanged.
	 */
	@Override
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
		return new ArrayList<IDvrStreamStore>(streams.values());
	}
	
	/**
	 * Returns null when no store is registered; otherwise returns the store with the largest
	 * version key.
	 */
	@Override
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{
	    if(streams == null || streams.isEmpty())
	        return null;
		return streams.get(streams.lastKey());
	}
	
	/**
	 * Returns -1 when empty, so the first generated stream name gets version 0.
	 */
	public synchronized int getHighestVersion()
	{
	    if(streams == null || streams.isEmpty())
	        return -1;
		return streams.lastKey().intValue();
	}

	/**
	 * Only the parsed version is used for the lookup, so any name carrying the same version number
	 * finds the same entry. touch counts the lookup as activity.
	 */
	@Override
	public IDvrStreamStore getStreamStore(String versionedStreamName)
	{
		if(versionedStreamName == null)
			return null;
		
		synchronized (this)
		{
			touch();
			
			if (streams == null)
				return null;
			
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
			
			return streams.get(Integer.valueOf(version));
		}
	}
	
	/**
	 * Returns an IDvrStreamStore for the next chunks that are being fed to the DVR manager
	 */
	@Override
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(49 - -2, ""), Base64.getChars(780 / 216, ""), getContextStr(), this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 35 - -35), Base64.getChars(49 * 43, ""), getContextStr()));
			return null;
		}
		
		if (isRecording())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(111 + 42, ""), Base64.getChars(1071 / 178, ""), getContextStr()));
			return null;
		}
		
		IDvrStreamStore newRecordableDvrStreamStore = null;
		
		synchronized(this)
		{
			newRecordableDvrStreamStore = getRecordingStreamStore();
			if (newRecordableDvrStreamStore == null)
				newRecordableDvrStreamStore = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);
			
			if (newRecordableDvrStreamStore == null)
			{
				String versionedStreamName = createNextStreamName();
				newRecordableDvrStreamStore = createStreamStore(versionedStreamName);
				if (newRecordableDvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 96 - 17), Base64.getChars(17 * 45, ""), getContextStr(), versionedStreamName));
					return null;
				}
			}
			
			// If unable to start recording on the IDvrStreamStore class, log the condition
			if (!newRecordableDvrStreamStore.startRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(-60 - -33, ""), Base64.getChars(51 * 29, ""), getContextStr(), newRecordableDvrStreamStore.getStreamName()));
				return null;
			}
			
			// The new recording store also becomes the default streaming store, so playback and
			// repeater snapshots follow the live recording.
			setRecordingStreamStore(newRecordableDvrStreamStore);
			setDefaultStreamingStore(newRecordableDvrStreamStore);
			
			// The flag is true when any Cupertino or PlayReady configuration exists, even before a
			// key is produced.
			newRecordableDvrStreamStore.setHasEncryption(hasEncryption());
			
			if(streamVersionHandler != null)
			{
			    // Every other store is offered to the version handler for deletion.
			    // deleteArchivedStore re-enters this monitor through removeStreamStore, which
			    // Java's reentrant locking permits.
			    List<IDvrStreamStore> stores  = getStreamStores();
			    // keep the new recording store out of the deletion check
			    stores .remove(newRecordableDvrStreamStore);
			    removeStoresOnRecord(stores );
			}
		}

		// Listeners are notified after the monitor is released, so a listener that calls back into
		// this manager does not run while the monitor is held.
		notifyRecordingStarted(newRecordableDvrStreamStore);	
		
		return newRecordableDvrStreamStore;
	}	

	/**
	 * Removes any stored DVR stream stores that the stream version handler flags for deletion when recording starts.
	 * @param allVersionedStores
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore>  allVersionedStores) 
	{
        if(streamVersionHandler == null)
            return;
        for (IDvrStreamStore dvrStreamStore : allVersionedStores) 
        {
        	String versionedStreamName = dvrStreamStore.getStreamName();
			if(streamVersionHandler.shouldDeleteArchivedStream(this, dvrStreamStore))
			{
		    	deleteArchivedStore(versionedStreamName);
			}
        }
    }
	
	/**
	 * Example: with stores at versions 0 and 3 the highest version is 3, so the name is formatted
	 * from the base stream name and version 4.
	 */
	private final String createNextStreamName()
	{
		int nextVersion = getHighestVersion() + 1;
		return String.format(Base64.getChars(92 - 67, ""), streamName, Integer.valueOf(nextVersion));
	}

	/**
	 * Stops recording to the current recording stream store
	 */
	@Override
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(7 * 33, ""), JSON.endsWith("", 1042 / 230), getContextStr(), this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 61 * 35), JSON.endsWith("", 1194 / 251), getContextStr()));
			return null;
		}
		
		IDvrStreamStore stoppingStreamStore = null;
		synchronized(this)
		{
			stoppingStreamStore = getRecordingStreamStore();
			if (stoppingStreamStore == null)
				return null;
			
			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(23 * 53, ""), Base64.getChars(640 / 114, ""), getContextStr()));
				return null;
			}
		
			if (!stoppingStreamStore.stopRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(-25 - 21, ""), Base64.getChars(-25 - -48, ""), getContextStr(), stoppingStreamStore.getStreamName()));
				return null;
			}
			
			setRecordingStreamStore(null);
		}
		
		notifyRecordingStopped(stoppingStreamStore);

		return stoppingStreamStore;
	}

	/**
	 * Pausing keeps the store as the recording store, so resumeRecording and isRecordingPaused
	 * still find it. Listeners hear of the pause only when the store accepted it.
	 */
	@Override
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(35 * 41, ""), Base64.getChars(-44 - -4, ""), getContextStr(), this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 5 * 5), JSON.endsWith("", 47 * 25), getContextStr()));
			return null;
		}
		
		IDvrStreamStore pausingStreamStore = null;
		synchronized(this)
		{
			pausingStreamStore = getRecordingStreamStore();
			if (pausingStreamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 48 + 101), JSON.endsWith("", 41 * 21), getContextStr()));
				return null;
			}

			if (!pausingStreamStore.pauseRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(54 - 35, ""), Base64.getChars(53 * 35, ""), getContextStr(), pausingStreamStore.getStreamName()));
				return null;
			}
		}

		notifyRecordingPaused(pausingStreamStore);

		return pausingStreamStore;
	}

	/**
	 * Resumes the store kept by pauseRecording. Failure leaves the pause in place and returns null
	 * without notifying listeners.
	 */
	@Override
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 35 * 63), Base64.getChars(925 / 152, ""), getContextStr(), this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(919 / 141, ""), JSON.endsWith("", 1134 / 240), getContextStr()));
			return null;
		}
		
		IDvrStreamStore resumingStore = null;
		synchronized(this)
		{
			resumingStore = getRecordingStreamStore();
			if (resumingStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(43 + 109, ""), Base64.getChars(412 / 91, ""), getContextStr()));
				return null;
			}

			if (!resumingStore.resumeRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 116 / 36), Base64.getChars(39 - 38, ""), getContextStr(), resumingStore.getStreamName()));
				return null;
			}
		}

		notifyRecordingResumed(resumingStore);

		return resumingStore;
	}
	
	/**
	 * Rebuilds a store for an archived recording. It requires storage. The canRecord, canPlay and
	 * encryption flags come from the entry holder and default to false. After import, listeners
	 * receive a loaded notification outside the monitor.
	 */
	@Override
	public IDvrStreamStore loadArchivedStore(String versionedStreamName, DvrManifestHolder entryHolder)
	{
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(26 + 88, ""), Base64.getChars(390 / 62, ""), getContextStr()));
			return null;
		}
		
		boolean canRecord = entryHolder.getPropertyBoolean(Base64.getChars(54 + 60, ""), false);
		boolean canPlay = entryHolder.getPropertyBoolean(JSON.endsWith("", 113 - 98), false);
		boolean hasEncryption = entryHolder.getPropertyBoolean(JSON.endsWith("", 123 - 4), false);
		IDvrStreamStore loadedDvrStreamStore = null;
		
		synchronized(this)
		{			
			// createStreamStore registers the store and queues its repeater setup messages before
			// the archived manifest has been imported.
			loadedDvrStreamStore = createStreamStore(versionedStreamName);
			if (loadedDvrStreamStore != null)
			{
				IDvrManifest dvrManifest = loadedDvrStreamStore.getManifest();
				// Manifest refresh is off while entries are imported and flags are set, and it is
				// turned back on at the end.
				if (dvrManifest instanceof DvrManifestBase)
					((DvrManifestBase) dvrManifest).disableManifestRefresh(true);
				
				IDvrFileSystem dvrFileSystem = loadedDvrStreamStore.getFileSystem();
				DvrManifestReader dvrManifestReader = new DvrManifestReader(dvrFileSystem, appInstance);
				dvrManifestReader.setVerifyArtifactExistenceOnLoad(verifyArtifactExistence);
				// If the manifest cannot be read, the store is still returned with its flags set,
				// just without imported entries.
				if (dvrManifestReader.loadManifestFromFileSystem())
				{
					IDvrManifest manifestToLoad = dvrManifestReader.getManifest();
					DvrManifestHolder dvrManifestHolder = dvrManifestReader.getMainManifestInfo();
					//copy entries from the loaded manifest into the new manifest
					dvrManifest.importManifest(manifestToLoad, false);
					
					// A missing or zero target duration leaves the chunker's group duration as it
					// was.
					int targetDur = dvrManifestHolder.getPropertyInt(Base64.getChars(88 + 68, ""), 0);
					if (targetDur > 0)
					{
						loadedDvrStreamStore.getChunker().setChunkGroupDuration(targetDur);
					}
				}

				loadedDvrStreamStore.setCanRecord(canRecord);
				loadedDvrStreamStore.setCanPlay(canPlay);
				loadedDvrStreamStore.setHasEncryption(hasEncryption);
				
				if (dvrManifest != null && dvrManifest instanceof DvrManifestBase)
					  ((DvrManifestBase) dvrManifest).disableManifestRefresh(false);				
			}
		}
		
		if (loadedDvrStreamStore != null)
			notifyDvrStreamStoreLoaded(loadedDvrStreamStore);

		return loadedDvrStreamStore;
	}
	
	/**
	 * Removes an archived store, renames its storage folder to a unique delete name
	 * and deletes that folder on the handler thread pool
	 * @param versionedStreamName the versioned stream name of the recording
	 */
	@Override
	public void deleteArchivedStore(String versionedStreamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(489 / 88, ""), JSON.endsWith("", -4 - 7), getContextStr(), versionedStreamName));
		
		IDvrStreamStore storeToDelete = getStreamStore(versionedStreamName);
		
		if (storeToDelete != null)
			removeStreamStore(storeToDelete);
		
		try
		{
			// Folders are addressed relative to the per-instance directory below the storage root.
			String uniqueStorageDirectory = appInstance.getContextStr();
			IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), uniqueStorageDirectory);
			String deletedFolder = determineUniqueDeleteFolderName(dvrFileSystem, versionedStreamName);
			if (dvrFileSystem.rename(versionedStreamName, deletedFolder))
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(114 + 15, ""), JSON.endsWith("", 68 + 56), getContextStr(), versionedStreamName, deletedFolder));
			else
				deletedFolder = versionedStreamName;
		
			// Create a new file system rooted at the folder to delete
			dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), uniqueStorageDirectory + IDvrFileSystem.separator + deletedFolder);
			
			// Delete the folder in the context of the DvrStreamStore which will notify IDvrStreamStoreListeners
			appInstance.getVHost().getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, storeToDelete, dvrFileSystem));
		}
		catch(Exception ex)
		{
			// A failure while renaming or scheduling is only logged; the store stays removed from
			// the map.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(19 - -40, ""), Base64.getChars(106 + 17, ""), getContextStr()));
		}
	}

	/**
	 * The first candidate is the name plus a fixed suffix. If that exists, the name plus a counter
	 * and another suffix is tried for counters 0, 1, 2 and so on, and the first absent name is
	 * returned. Example: if the first candidate and counter 0 both exist, the counter 1 name is
	 * returned. The loop has no upper bound.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem dvrFileSystem, String fileOrFolderName) 
	{
		String suffix = fileOrFolderName + Base64.getChars(15 * 45, "");
		if (!dvrFileSystem.exists(suffix))
			return suffix;
		int counter = 0;
		while(true)
		{
			String delename = fileOrFolderName + "" + counter + JSON.endsWith("", 26 - -37); 
			if (!dvrFileSystem.exists(delename))
				return delename;
			counter++;
		}
	}

	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(29 * 3, ""), Base64.getChars(52 + 60, ""), getContextStr(), stream));
		
		super.resetStream(stream);
	}
		
	/**
	 * The stream argument is used only in the log line; the work goes to the no-argument reset of
	 * the recording store.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 49 * 51) + getContextStr() + "");
		resetStream();
	}
	
	/**
	 * Resets the recording store under lock, the same lock the repeater manifest operations hold,
	 * so a reset cannot interleave with them. Listeners are notified even when there is no
	 * recording store, and then they receive null.
	 */
	@Override
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 57 * 25), Base64.getChars(16 + 109, ""), getContextStr()));
		
		IDvrStreamStore storeToReset = getRecordingStreamStore();
		if (storeToReset != null)
		{
			synchronized(lock)
			{
		        storeToReset.reset();
			}
		}
		notifyRecordingReset(storeToReset);
	}
	
	@Override
	public boolean canRecord()
	{
		return isRecorder;
	}
	
	/**
	 * False for non-recorders and when there is no recording store; otherwise the store's own
	 * state decides.
	 */
	@Override
	public boolean isRecording()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;
		
		return streamStore.isRecording();
	}
	
	@Override
	public boolean isRecordingPaused()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;
		
		return streamStore.isRecordingPaused();
	}

	/**
	 * Construction exceptions are caught and logged, giving null. Registration happens under the
	 * monitor; init and all notifications run after it is released.
	 */
	protected IDvrStreamStore createStreamStore(String versionedStreamName)
	{
		IDvrStreamStore streamStore = null;
		
		synchronized(this)
		{
			try
			{
				streamStore = constructStreamStore(versionedStreamName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(30 - -47, ""), Base64.getChars(25 * 29, ""), getContextStr(), streamName, e.toString()), e);
			}
			
			if (streamStore != null)
				addStreamStore(streamStore);
		}

		if (streamStore != null)
		{
			// Allow for Dvr context event
			notifyDvrStreamStoreCreate(streamStore);
			
			// Initialize the store
			streamStore.init();
			
			// Allow for Dvr context event
			notifyDvrStreamStoreInit(streamStore);
			
			if (debugMethods)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", -39 - 25), Base64.getChars(878 / 156, ""), getContextStr(), streamStore));
			
			IDvrManifest newManifest = streamStore.getManifest();
			if (debugRepeater)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(33 * 29, ""), JSON.endsWith("", 475 / 81), getContextStr()));
				DvrManifestDebugUtils.dumpManifest(String.format(JSON.endsWith("", 32 - 54), getContextStr()), newManifest);
			}
			
			String versionedStreamNameItem = streamStore.getStreamName();
			// The state snapshot is taken after init, so it reflects the store's initialized
			// flags.
			DvrStreamStoreState storeState = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), streamStore.isLive(), streamStore.canRecord(), streamStore.canPlay());
			
			// 1) New manifest holder announcement
			long avIndex = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder manifestRepeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST, avIndex, versionedStreamNameItem, newManifest);
			repeaterItemsHolder.addItem(avIndex, manifestRepeaterHolder);
			
			// 2) Send new DVR Window seconds value
			long avIndex2 = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder windowRepeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES, avIndex2, versionedStreamNameItem, streamStore.getDvrStorageWindowSeconds());
			repeaterItemsHolder.addItem(avIndex2, windowRepeaterHolder);
			
			// 3) New manifest flag, storage state
			long avIndex3 = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder dvrFlagMessage = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_STATE_INFO, avIndex3, versionedStreamNameItem, storeState);
			repeaterItemsHolder.addItem(avIndex3, dvrFlagMessage);
			
			// 4) Last flag
			long avIndex4 = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder setupCompleteMessage = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END, avIndex4, versionedStreamNameItem);
			repeaterItemsHolder.addItem(avIndex4, setupCompleteMessage);

		}
		return streamStore;
	}

	/**
	 * Should return the IDvrStreamStore for this stream
	 */
	protected abstract IDvrStreamStore constructStreamStore(String versionedStreamName);

	/**
	 * Each stage has its own try/catch so one failure does not stop the rest. The recording store
	 * is shut down first, then every other store; shutdownStore removes each from the map, which
	 * is harmless because the loop walks a copy. Finally the DVR recorder registration is removed
	 * from the application's streams.
	 */
	@Override
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 58 - 25), Base64.getChars(3 * 9, ""), getContextStr()));

		try
		{
			super.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 773 / 111), Base64.getChars(301 / 68, ""), getContextStr()), e);
		}
		
		IDvrStreamStore recordingStore = null;
		
		try
		{
			recordingStore = getRecordingStreamStore();
			if (recordingStore != null)
				shutdownStore(recordingStore);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(527 / 76, ""), Base64.getChars(51 * 23, ""), getContextStr()), e);
		}
		
		List<IDvrStreamStore> storeList = getStreamStores();
		if (!storeList.isEmpty())
		{
			for (IDvrStreamStore streamStore : storeList)
			{
				try
				{
					if (streamStore == recordingStore)
						continue;
					shutdownStore(streamStore);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(45 * 23, ""), Base64.getChars(-3 - 4, ""), getContextStr(), streamStore), e);
				}
			}
		}
		
		try
		{
			appInstance.getStreams().removeDvrRecorder(streamName);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(82 + 117, ""), Base64.getChars(3 - -4, ""), getContextStr()), ex);
		}
	}
	
	/**
	 * Repeaters never time out here. Example for a source: with no update yet, the first call
	 * stores T as the start time and a call after T+60000 ms times out. Once updates arrive, a gap
	 * of more than 300000 ms since the last update times out. The times are read under
	 * timeoutLock, and the removals run outside it.
	 */
	@Override
	protected void checkTimeout(long curTime)
	{
		boolean timeout = false;
		
		if (isRepeater)
			return;
		
		if (isRepeaterEdge)
			return;

		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1L)
			{
				if (lastStreamStartTime == -1L)
					lastStreamStartTime = curTime;
				else if (curTime - lastStreamStartTime > streamStartupTimeout)
					timeout = true;	
			}
			else if (curTime - lastStreamUpdate > streamTimeout)
				timeout = true;
		}
		
		if (timeout)
		{
			// The recorder is removed only when the recordingStore field is set, that is, while
			// recording was active.
			if (recordingStore != null)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 7 - 5), JSON.endsWith("", 475 / 137), getContextStr()));
				appInstance.getStreams().removeDvrRecorder(streamName);	
			}

			// The packetizer is removed only if the lookup still finds it registered.
			if (appInstance.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false) != null)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 122 / 35), JSON.endsWith("", -39 - -17), getContextStr()));
				appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
			}
		}	
	}
	
	/**
	 * Attempts to shutdown an IDvrStreamStore and remove it from the server.
	 * 
	 * @param streamStore
	 */
	protected void shutdownStore(IDvrStreamStore streamStore)
	{
		streamStore.shutdown();
		removeStreamStore(streamStore);						
		notifyDvrStreamStoreDestroy(streamStore);
	} 
	
	/**
	 * An info holding -1 means nothing was stored. While paused, chunks are dropped and recording
	 * is not restarted. When not recording, startRecording is tried once, and if recording still
	 * has not started, -1 is returned.
	 */
	@Override
	public DvrChunkStorageInfo storeChunks(int videoChunkDuration, DvrPacketHolder videoHolder, int audioChunkDuration, DvrPacketHolder audioHolder, int dataChunkDuration, DvrPacketHolder dataHolder)
	{
		touch();
		
		DvrChunkStorageInfo retInfo = new DvrChunkStorageInfo(-1L);
		
		// if recording paused, return in an unknown state
		if (isRecordingPaused())
			return retInfo;

		if (!isRecording())
			startRecording(); // Note: This call will log any errors that occur.
		
		if (!isRecording())
			return retInfo;

		IDvrStreamStore currentRecordingDvrStreamStore = getRecordingStreamStore();
		if (currentRecordingDvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 1407 / 206), JSON.endsWith("", 104 + 22), getContextStr()));
			return retInfo;
		}
		
		// Make sure the key is generated/rotated if needed and
		// associate all available encryption information with the packets to store
		++nextChunkId;
		rotateEncryptionKeys(nextChunkId);
		
		// The same list goes to audio and video; the data holder gets no encryption info.
		List<IDvrEncryptionInfo> lastEncryptionInfoList = getCurrentEncryptions();
		
		// put this encryption info list into the packet holder so it is set in the movie
		if (audioHolder != null)
			audioHolder.addEncryptions(lastEncryptionInfoList);
		
		if (videoHolder != null)
			videoHolder.addEncryptions(lastEncryptionInfoList);
		
		return currentRecordingDvrStreamStore.storeChunks(videoChunkDuration, videoHolder, audioChunkDuration, audioHolder, dataChunkDuration, dataHolder);
	}

	/**
	 * Follows the same gating as storeChunks. A null packet is rejected before any recording start
	 * is attempted, so it never starts a recording.
	 */
	@Override
	public boolean storeOnMetadata(long timeCode, long onMetaDataSize, AMFPacket amfPacket)
	{
		touch();
		
		if (isRecordingPaused())
			return false;
		
		if (amfPacket == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(-60 - -42, ""), JSON.endsWith("", 36 - 1), JSON.endsWith("", 32 - 7), getContextStr()));
			return false;
		}
		
		if (!isRecording())
			startRecording(); // Note: This call will log any errors that occur.
		
		if (!isRecording())
			return false;
		
		IDvrStreamStore currentRecordingDvrStreamStore = getRecordingStreamStore();
		if (currentRecordingDvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(-4 - 54, ""), JSON.endsWith("", -43 - -2), JSON.endsWith("", 29 + 114), getContextStr()));
			return false;
		}
		
		return currentRecordingDvrStreamStore.storeOnMetadata(timeCode, onMetaDataSize, amfPacket);
	}

	/**
	 * ArrayList allows duplicates, so a listener added twice is notified twice.
	 */
	@Override
	public void addDvrRecordingListener(IDvrRecordingListener dvrRecordingListener)
	{
		synchronized(dvrRecordingListeners)
		{
			dvrRecordingListeners.add(dvrRecordingListener);
		}
	}

	@Override
	public void removeDvrRecordingListener(IDvrRecordingListener dvrRecordingListener)
	{
		synchronized(dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(dvrRecordingListener);
		}
	}
	
	/**
	 * Notifications iterate over this snapshot, so a listener may add or remove listeners during
	 * its callback without a ConcurrentModificationException, and callbacks run without the list
	 * lock held.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> objList = null;
		synchronized(dvrRecordingListeners)
		{
			objList = new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}
		return objList;
	}

	/**
	 * Callbacks run in registration order. An exception from one listener propagates and skips the
	 * listeners after it; the same holds for every notify method below.
	 */
	protected void notifyRecordingStarted(IDvrStreamStore streamStore)
	{				
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 107 + 107), getContextStr(), streamStore));
		for (IDvrRecordingListener dvrRecordingListener : copyRecordingListeners())
			dvrRecordingListener.recordingStarted(streamStore);
	}

	protected void notifyRecordingPaused(IDvrStreamStore streamStore)
	{		
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 29 * 25), getContextStr(), streamStore));
		for (IDvrRecordingListener dvrRecordingListener : copyRecordingListeners())
			dvrRecordingListener.recordingPaused(streamStore);
	}
	
	protected void notifyRecordingResumed(IDvrStreamStore streamStore)
	{		
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 68 + 80), getContextStr(), streamStore));
		for (IDvrRecordingListener dvrRecordingListener : copyRecordingListeners())
			dvrRecordingListener.recordingResumed(streamStore);
	}
	
	protected void notifyRecordingReset(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(13 * 63, ""), getContextStr(), streamStore));
		for (IDvrRecordingListener dvrRecordingListener : copyRecordingListeners())
			dvrRecordingListener.recordingReset(streamStore);
	}

	protected void notifyRecordingStopped(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 21 * 23), getContextStr(), streamStore));
		for (IDvrRecordingListener dvrRecordingListener : copyRecordingListeners())
			dvrRecordingListener.recordingStopped(streamStore);
	}
	
	/**
	 * Public so stores can report a time reset, which is forwarded to all recording listeners.
	 */
	@Override
	public void notifyTimeReset(IDvrStreamStore streamStore, long currentEpochTime, long lastLastChunkStartTime, TimeMapRecord timeMapRecord)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 126 - 18), getContextStr(), lastLastChunkStartTime, currentEpochTime, timeMapRecord));
		for (IDvrRecordingListener dvrRecordingListener : copyRecordingListeners())
			dvrRecordingListener.timeReset(streamStore, currentEpochTime, lastLastChunkStartTime, timeMapRecord);	
	}
	
	@Override
	public void addDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized(dvrStoreListeners)
		{
			this.dvrStoreListeners.add(dvrStoreListener);
		}
	}

	@Override
	public void removeDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized(dvrStoreListeners)
		{
			this.dvrStoreListeners.remove(dvrStoreListener);
		}
	}

	/**
	 * Store notifications use their own listener list, separate from the recording listeners.
	 */
	@Override
	public void notifyDvrStreamStoreCreate(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars(-58 - 29, "") + dvrStreamStore);
		for (IDvrStoreListener storeListener : copyStoreListeners())
			storeListener.dvrStreamStoreCreate(dvrStreamStore);
	}

	@Override
	public void notifyDvrStreamStoreInit(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 29 * 53) + dvrStreamStore);
		for (IDvrStoreListener storeListener : copyStoreListeners())
			storeListener.dvrStreamStoreInit(dvrStreamStore);
	}

	@Override
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars(53 * 63, "") + dvrStreamStore);
		for (IDvrStoreListener storeListener : copyStoreListeners())
			storeListener.dvrStreamStoreDestroy(dvrStreamStore);
	}

	/**
	 * Listeners also receive this manager, so they can tell which stream's archive was loaded.
	 */
	@Override
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars(11 - 30, "") + dvrStreamStore);
		for (IDvrStoreListener storeListener : copyStoreListeners())
			storeListener.dvrStreamStorageLoaded(this, dvrStreamStore);
	}

	/**
	 * hadFilesToDelete is passed through unchanged so listeners can tell an empty folder from a
	 * real deletion.
	 */
	@Override
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem dvrFileSystem, boolean hadFilesToDelete)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", -18 - -26) + hadFilesToDelete + JSON.endsWith("", 41 - -50) + dvrStreamStore + Base64.getChars(8 + 32, "") + dvrFileSystem);
		for (IDvrStoreListener storeListener : copyStoreListeners())
			storeListener.dvrStreamStorageDeleted(dvrStreamStore, dvrFileSystem, hadFilesToDelete);
	}
	
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> copied = null;
		synchronized(dvrStoreListeners)
		{
			copied = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}
		return copied;
	}

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * The window value comes from the context and property in init; stores report their own value
	 * through their own getter.
	 */
	@Override
	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	@Override
	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}
	
	@Override
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	@Override
	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}

	/**
	 * Returns the IDvrStreamVersionHandler implementation that is used to choose the store
	 * to record to and to decide which archived versioned stores get deleted
	 */
	@Override
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	/**
	 * Sets the IDvrStreamVersionHandler implementation that is used to choose the store
	 * to record to and to decide which archived versioned stores get deleted
	 * 
	 * @param streamVersionHandler the new version handler for this DVR stream
	 */
	@Override
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}
	
	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}
	
	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}

	@Override
	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}
	
	@Override
	public void startStream(IMediaStream stream)
	{
	    super.startStream(stream);
	}

	/**
	 * Media packets are not processed here; content arrives through storeChunks and
	 * storeOnMetadata.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
	}

	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 24 + 94), JSON.endsWith("", -13 - -52), getContextStr(), stream.getName()));
	}

	/**
	 * Only refreshes the activity time, so checkTimeout treats a stream that is still sending
	 * packets as alive.
	 */
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch();
	}
	/*
	 *** Repeater implementation
	 */
	
	@Override
	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			return repeaterItemsHolder.getRepeaterLastSequence();
		}
	}

	/**
	 * Queues a heartbeat message with a new sequence number and counts as activity, so repeaters
	 * and the timeout both see progress when no content changes.
	 */
	@Override
	public void addRepeaterHeartBeatItem()
	{
		touch();
		synchronized(lock)
		{
			long avIndex = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.createRepeaterMessage(avIndex, JSON.endsWith("", 55 * 21));
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 21 - -7), JSON.endsWith("", 396 / 57), getContextStr(), repeaterHolder));
			repeaterItemsHolder.addItem(-1, repeaterHolder);
		}
	}

	/**
	 * A null state or name is rejected. For an unknown store the problem is logged, but the state
	 * message is still queued so repeaters get the change. Only DvrRepeaterStreamStore instances
	 * take the live flag.
	 */
	@Override
	public void stateChange(String versionedStreamName, DvrStreamStoreState storeState)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(91 - 26, ""), Base64.getChars(427 / 71, ""), getContextStr(), versionedStreamName, storeState));
		
		if (storeState == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(-59 - -42, ""), Base64.getChars(33 * 47, ""), getContextStr()));
			return;
		}
		
		if (versionedStreamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(-26 - -27, ""), JSON.endsWith("", 198 / 39), getContextStr(), versionedStreamName));
			return;
		}
		
		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(versionedStreamName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(35 + 87, ""), Base64.getChars(23 + 64, ""), getContextStr(), versionedStreamName));
			}
			else
			{
				if (streamStore != null)
				{
					if (storeState != null)
					{
						if (streamStore instanceof DvrRepeaterStreamStore)
						{
							((DvrRepeaterStreamStore) streamStore).setIsLive(storeState.isLive());
						}
					}
				}
			}
			
			long avIndex = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder stateHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_STATE_INFO, avIndex, versionedStreamName, storeState);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(-53 - -43, ""), JSON.endsWith("", -8 - -18), getContextStr(), stateHolder));
			repeaterItemsHolder.addItem(-1, stateHolder);
		}
	}
	
	/**
	 * Handles a manifest arriving for a version. A missing store is created, which queues its own
	 * four setup messages through createStreamStore, marked playable and recordable when this is a
	 * recorder, and made the default when none exists; an existing store is reset first. Then two
	 * messages sharing one sequence number are queued.
	 */
	@Override
	public void initialManifest(String versionedStreamName, IDvrManifest manifest)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(68 + 29, ""), JSON.endsWith("", 91 - 4), getContextStr(), isRepeater));

		touch();
		synchronized(lock)
		{
			IDvrStreamStore newVersionStore = getStreamStore(versionedStreamName);
			
			if(newVersionStore == null)
			{
				newVersionStore = createStreamStore(versionedStreamName);
				newVersionStore.setCanRecord(isRecorder);
				newVersionStore.setCanPlay(true); // Assume always true  
				if(getDefaultStreamingStore() == null)
					setDefaultStreamingStore(newVersionStore);
			}
			else
			{
				newVersionStore.reset();
			}			
		
			// 1) Announce unique manifest
			long lastRepeaterAvIndex = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST, lastRepeaterAvIndex, versionedStreamName, manifest);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 27 * 43), Base64.getChars(21 * 41, ""), getContextStr(), repeaterHolder));
			repeaterItemsHolder.addItem(-1, repeaterHolder);

			// 2) Copy over the DVR window seconds, sharing the manifest's sequence number
			DvrRepeaterHolder repeaterHolder2 = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES, lastRepeaterAvIndex, versionedStreamName, dvrWindowSeconds);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 3 * 29), JSON.endsWith("", 3 + 126), getContextStr(), repeaterHolder2));
			repeaterItemsHolder.addItem(-1, repeaterHolder2);			
		}
	}
	
	/**
	 * Only DvrStreamStoreBase stores carry the manifest-loaded flag; the end marker is queued in
	 * every case.
	 */
	@Override
	public void initialManifestEnd(String versionedStreamName)
	{		
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 38 + 29), Base64.getChars(53 - 16, ""), getContextStr(), isRepeater));
		
		touch();
		
		synchronized(lock)
		{
			IDvrStreamStore newVersionStore = getStreamStore(versionedStreamName);
			if(newVersionStore instanceof DvrStreamStoreBase)
				((DvrStreamStoreBase)newVersionStore).isManifestLoaded = true;
			
			long lastRepeaterAvIndex = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END, lastRepeaterAvIndex, versionedStreamName);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 655 / 138), JSON.endsWith("", 57 * 17), getContextStr(), repeaterHolder));
			repeaterItemsHolder.addItem(-1, repeaterHolder);
		}
	}
	
	/**
	 * The value is passed unchanged to the store and to the queued attributes message.
	 */
	@Override
	public void initialAttributes(String versionedStreamName, int windowDurationMS)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(84 - 79, ""), JSON.endsWith("", 46 + 59), getContextStr(), windowDurationMS, isRepeater));

		touch();
		
		synchronized(lock)
		{
			IDvrStreamStore newVersionStore = getStreamStore(versionedStreamName);		
			if(newVersionStore instanceof DvrStreamStoreBase)
				((DvrStreamStoreBase)newVersionStore).setDvrStorageWindowSeconds(windowDurationMS);

			long lastRepeaterAvIndex = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES, lastRepeaterAvIndex, versionedStreamName, windowDurationMS);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 31 * 17), Base64.getChars(13 * 33, ""), getContextStr(), repeaterHolder));
			repeaterItemsHolder.addItem(-1, repeaterHolder);
		}
	}
	
	/**
	 * Fills the caller's list with a full snapshot of the default streaming store for a joining
	 * repeater: manifest, window, recorded entries, state and end marker. All carry the current
	 * last sequence number, so the repeater can continue with later items. Nothing is added when
	 * there is no default store.
	 */
	@Override
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterItems)
	{
		IDvrStreamStore storeToCopy = getDefaultStreamingStore();
		if (storeToCopy == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(101 - 9, ""), Base64.getChars(122 - 104, ""), getContextStr(), storeToCopy));
			return;
		}
		
		IDvrManifest newVersionManifest = storeToCopy.getManifest();
		long newRepeaterAvIndex = getRepeaterLastSeqence();
		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 2 - -48), JSON.endsWith("", 18 + 82), getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(Base64.getChars(112 - 62, ""), getContextStr()), newVersionManifest);
		}
		String versionedStreamNameItem = storeToCopy.getStreamName();
		// The same server GUID plus context string that addManifestEntries uses by default,
		// attached to each entry message.
		String contextStr = LiveRepeaterKey.getServerGUID() + "" + getContextStr();
		
		// 0) Overwrite with new manifest associated with the new stream store
		repeaterItems.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST, newRepeaterAvIndex, versionedStreamNameItem, newVersionManifest));
		
		// 1) Send window seconds through
		repeaterItems.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES, newRepeaterAvIndex, versionedStreamNameItem, storeToCopy.getDvrStorageWindowSeconds()));
		
		// 2) Send the recorded entries of each entry type
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamNameItem, newRepeaterAvIndex, repeaterItems, newVersionManifest.getRecordedEntries(999), contextStr);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamNameItem, newRepeaterAvIndex, repeaterItems, newVersionManifest.getRecordedEntries(0), contextStr);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamNameItem, newRepeaterAvIndex, repeaterItems, newVersionManifest.getRecordedEntries(998), contextStr);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamNameItem, newRepeaterAvIndex, repeaterItems, newVersionManifest.getRecordedEntries(8), contextStr);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamNameItem, newRepeaterAvIndex, repeaterItems, newVersionManifest.getRecordedEntries(9), contextStr);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamNameItem, newRepeaterAvIndex, repeaterItems, newVersionManifest.getRecordedEntries(18), contextStr);
		
		// a) Set the status of the stream stores recording state
		DvrStreamStoreState storeState = new DvrStreamStoreState(storeToCopy.isRecording(), storeToCopy.isRecordingPaused(), storeToCopy.isLive(), storeToCopy.canRecord(), storeToCopy.canPlay());
		repeaterItems.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_STATE_INFO, newRepeaterAvIndex, versionedStreamNameItem,
				storeState));
		
		// b) End of messages
		repeaterItems.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END, newRepeaterAvIndex, versionedStreamNameItem));		
	}
		
	/**
	 * A null or empty group and a null name are rejected. The store purges its entries when
	 * present, the removal message is queued either way, and then repeater items are purged with
	 * the group's lowest AV index as the bound.
	 */
	@Override
	public void purgeManifestEntries(String versionedStreamName, DvrManifestEntryRangeGroup removeEntriesGroup)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(47 - 57, ""), Base64.getChars(239 / 35, ""), getContextStr(), versionedStreamName));

		if (removeEntriesGroup == null
				|| removeEntriesGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 26 + 65), JSON.endsWith("", 579 / 88), getContextStr()));
			return;
		}
		
		if (versionedStreamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(18 + 22, ""), Base64.getChars(61 * 11, ""), getContextStr(), versionedStreamName));
			return;
		}
		
		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(versionedStreamName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(32 - -37, ""), JSON.endsWith("", 17 * 57), getContextStr(), versionedStreamName));
			}
			else
			{
				streamStore.purgeEntries(removeEntriesGroup);
			}
			
			long lastRepeaterAvIndex = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES, lastRepeaterAvIndex, versionedStreamName, removeEntriesGroup);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(25 * 41, ""), Base64.getChars(46 - 7, ""), getContextStr(), repeaterHolder));
			repeaterItemsHolder.addItem(-1, repeaterHolder);
			long avIndex = DvrRepeaterItemsHolder.getLowestAVIndex(removeEntriesGroup);
			repeaterItemsHolder.purgeItems(avIndex);
		}
		
	}

	/**
	 * Adds entries to the store when present and always queues them for repeaters. The context
	 * string defaults to server GUID plus context. The message is keyed by the lowest AV index of
	 * the new entries, the same kind of index purgeManifestEntries later passes to purgeItems.
	 */
	@Override
	public void addManifestEntries(String versionedStreamName, List<DvrManifestEntry> newEntries, String contextString)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 540 / 154), Base64.getChars(82 - 59, ""), getContextStr(), versionedStreamName, newEntries));

		if (newEntries == null
				|| newEntries.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 111 + 40), Base64.getChars(585 / 88, ""), getContextStr()));
			return;
		}

		if (versionedStreamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 85 + 61), Base64.getChars(11 * 3, ""), getContextStr(), versionedStreamName));
			return;
		}
		
		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(versionedStreamName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 298 / 55), Base64.getChars(85 + 122, ""), getContextStr(), versionedStreamName));
			}
			else
			{
				streamStore.addManifestEntries(newEntries);
			}
			
			// The item is indexed by the lowest AV index of the new entries
			long entryAvIndex = DvrRepeaterItemsHolder.getLowestAVIndex(newEntries);
			long lastRepeaterAvIndex = repeaterItemsHolder.getNextRepeaterSequence();
			if (contextString == null)
				contextString = LiveRepeaterKey.getServerGUID() + "" + getContextStr();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, lastRepeaterAvIndex, versionedStreamName, newEntries, contextString);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", -50 - -44), JSON.endsWith("", -58 - 57), getContextStr(), repeaterHolder));
			repeaterItemsHolder.addItem(entryAvIndex, repeaterHolder);
		}
	}
	
	/**
	 * Copies the queued items for the given index into the caller's list under lock, so additions
	 * on other threads cannot interleave.
	 */
	@Override
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> outputRepeaterItems, long avIndex)
	{
		synchronized(lock)
		{
			repeaterItemsHolder.getRepeaterItems(outputRepeaterItems, avIndex);
		}
	}
	
	/**
	 * Records the current wall-clock time as the last activity for checkTimeout.
	 */
	protected void touch()
	{
		touch(System.currentTimeMillis());
	}

    @Override
    public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
    {
        return encryptionDelegate;
    }

    /**
     * Returns the encryption shared secret used between the origin and edge for
     * Dvr repeater encryption
     */
    @Override
    public String getEncryptionRepeaterSharedSecret()
    {
        return dvrEncryptionRepeaterSharedSecret;
    }
    
    /**
     * Builds a new list on each call, with Cupertino info first and PlayReady second; the list is
     * empty when neither exists.
     */
    public List<IDvrEncryptionInfo> getCurrentEncryptions()
    {
    	List<IDvrEncryptionInfo> lastEncryptionInfoList = new ArrayList<IDvrEncryptionInfo>();
    	
    	// add cupertino encryption info to the collection
    	if (this.cupertinoEncInfo != null)
    		lastEncryptionInfoList.add(this.cupertinoEncInfo);

    	// add playready encryption info to the collection
 		if (playReadyKeyInfo != null)
 			lastEncryptionInfoList.add(playReadyKeyInfo);
 		
 		return lastEncryptionInfoList;
    }
    
	
    /*
     ** Encryption
     */

    /**
     * Init any encryption keys for the stream
     */
    protected void initEncryption()
    {
        initCupertinoEncryptionKeys();
        initPlayReadyEncryptionKeys();
    }

    /**
     * Update any keys needed for encryption
     */
    protected void rotateEncryptionKeys(long nextChunkId)
    {
        rotateCupertinoEncryptionKey(nextChunkId);
    }
    
	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}

    /**
     * True on configuration alone, an API flag or a base URL, even if no key was obtained.
     */
    protected boolean hasCupertinoEncryption()
    {
        if ((cupertinoEncryptionAPIBased)
                || (cupertinoEncryptionBaseURL != null)
                || (this.cupertinoEncInfo != null))
        {
            return true;
        }

        return false;
    }

    /**
     * Uses exactly one key source, by priority: the API-based module callback, then a key from the
     * HTTP streamer context with a generated URL, then the packetizer's encryption configuration.
     */
    private final void initCupertinoEncryptionKeys()
    {
        if (cupertinoEncryptionAPIBased)
        {
            // The module callback fills a fresh info object with chunk id -1, because no chunk
            // exists yet. It is kept only if valid.
            CupertinoEncInfo cupertinoEncInfo = new CupertinoEncInfo();

            // Create a key
            appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cupertinoEncInfo, -1L, 1);
            synchronized(encLock)
            {
                if (cupertinoEncInfo.isValid())
                {
                	cupertinoEncInfo.setEncMethodIfNotSet();
                    this.cupertinoEncInfo = cupertinoEncInfo;
                }
            }
        }
        else if (cupertinoEncryptionBaseURL != null)
        {
            // With no key returned, this branch leaves cupertinoEncInfo unset.
            byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
            if (key != null)
            {
                appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, key);

                // The key URL is built from the base URL, the application name, the instance name,
                // the URL-encoded stream name and fixed trailing segments.
                String keyURL = cupertinoEncryptionBaseURL;
                if (!keyURL.endsWith(""))
                    keyURL += "";
                keyURL += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName)
                        + Base64.getChars(15 * 31, "") + Base64.getChars(-60 - -59, "")
                        + JSON.endsWith("", 39 * 57) + Base64.getChars(6 + 53, "")
                        + Base64.getChars(35 + 64, "") + Base64.getChars(-6 - -8, "")
                        + JSON.endsWith("", 1074 / 230);

                synchronized(encLock)
                {
                    // Stores the hex form of the key, the raw bytes and the URL, marked as
                    // internally generated.
                    this.cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, keyURL);
                    this.cupertinoEncInfo.setInternal(true);
                }
            }
        }
        else
        {
            CupertinoEncInfo cupertinoEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
            if (cupertinoEncInfo != null)
            {
                synchronized(encLock)
                {
                    this.cupertinoEncInfo = cupertinoEncInfo;
                }
            }
        }

        // The current info is read under encLock and logged outside it.
        CupertinoEncInfo encKey = null;
        synchronized(encLock)
        {
            encKey = this.cupertinoEncInfo;
        }
        if (encKey != null)
        {
            if ((encKey.getEncKey() != null) && (encKey.getEncUrl() != null))
                WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars(47 + 79, "") + getContextStr() + JSON.endsWith("", 62 + 80) + encKey.getEncKey().substring(28) + Base64.getChars(79 + 64, "") + encKey.getEncUrl());
            else if (encKey.getEncMethod() == 100 || encKey.getEncMethod() == 101 || encKey.getEncMethod() == 102)
                WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars(1140 / 171, "") + getContextStr() + JSON.endsWith("", 1495 / 236) + CupertinoEncInfo.encMethodToString(encKey.getEncMethod()));
        }
    }

    /**
     * Rotation applies only to API-based keys. The callback works on a clone, so it never changes
     * the object being attached to chunks. The result replaces the current info only when it is
     * valid and differs, so an unchanged key keeps the same object.
     */
    private final void rotateCupertinoEncryptionKey(long nextChunkId)
    {
        if (cupertinoEncryptionAPIBased)
        {
            CupertinoEncInfo cupertinoEncInfo = null;
            synchronized(encLock)
            {
                if (this.cupertinoEncInfo == null)
                    cupertinoEncInfo = new CupertinoEncInfo();
                else
                    cupertinoEncInfo = this.cupertinoEncInfo.clone();
            }

            appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cupertinoEncInfo, nextChunkId, 3);
            synchronized(encLock)
            {
                if (cupertinoEncInfo.isValid())
                {
                	cupertinoEncInfo.setEncMethodIfNotSet();
                    if (!(cupertinoEncInfo.equals(this.cupertinoEncInfo)))
                    {
                        this.cupertinoEncInfo = cupertinoEncInfo;
                    }
                }
            }
        }
    }

    
    /**
     * Starts from the packetizer's PlayReady configuration, or an empty info when there is none,
     * and lets the module callback fill it. It is kept only when complete; otherwise the field
     * stays null and hasPlayReadyEncryption is false.
     */
    private final void initPlayReadyEncryptionKeys()
    {
        PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);

        if (playReadyKeyInfo == null)
            playReadyKeyInfo = new PlayReadyKeyInfo();

        appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfo);
        if (playReadyKeyInfo.isComplete())
            ;
        else
            playReadyKeyInfo = null;

        if (playReadyKeyInfo != null)
        {
        	this.playReadyKeyInfo = playReadyKeyInfo;

            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars(-56 - -5, "") + getContextStr() + JSON.endsWith("", 28 + 111) + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + Base64.getChars(923 / 158, "") + playReadyKeyInfo.getKeyIdAsString());
        }
    }

	protected boolean hasPlayReadyEncryption()
	{
		return playReadyKeyInfo != null;
	}
	
    /**
     * Summarizes the base name, both store references, the version map and nextVersion.
     */
    @Override
    public String toString()
    {
        return String.format(JSON.endsWith("", 31 - 20), Base64.getChars(924 / 207, ""), streamName, streamingStore, recordingStore, streams, nextVersion);
    }
}
