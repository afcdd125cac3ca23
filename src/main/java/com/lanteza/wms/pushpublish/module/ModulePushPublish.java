/*
 * Watches the published streams of one application instance on a background thread and, for every
 * stream listed in a map file, creates push-publish sessions from vhost profiles, then restarts or
 * stops them as the stream or its media caster changes. Each watcher pass calls
 * collectStreamChanges, which compares live publish names against runningStreams and turns
 * differences into ChangeStream records; applyChanges then dispatches each record to
 * startPublishSession, restartPublishSession or stopPublishSession. After that,
 * updateRedundancyPlaylists builds master playlists for redundancy pairs and adaptive groups and
 * sends them on the vhost handler thread pool. The map file is reloaded whenever its modification
 * time changes. watcherLock guards the map and session work, runningLock guards runningStreams,
 * and stopTimes uses its own monitor.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTP;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ModulePushPublish extends ModuleBase
{
	/**
	 * Used as the logger category for messages logged through WMSLoggerFactory rather than
	 * getLogger().
	 */
	public static final Class<ModulePushPublish> CLASS = ModulePushPublish.class;
	public static final String CLASSNAME = "";	
	
	/**
	 * Change codes set by collectStreamChanges and dispatched by applyChanges; the default value 0
	 * has no case there, so a change left at 0 is ignored.
	 */
	public static final int CHANGETYPE_UNKOWN = 0; 
	public static final int CHANGETYPE_NEWSTREAM = 1;
	public static final int CHANGETYPE_IMEDIASTREAMCHANGE = 2;
	public static final int CHANGETYPE_STREAMNOLONGEREXISTS = 3;
	public static final int CHANGETYPE_ISMEDIACASTERCHANGE = 4;
	public static final int CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE = 5;
	public static final int CHANGETYPE_MEDIACASTERRUNNINGINDEX = 6;
	
	public static final String DESTINATION_SERVER_PLACEHOLDER = "";
	public static final String QUERYSTRING_MULTICASTPLAY = "";
	
	/**
	 * Records when a stream's sessions were stopped, so a republish within stopTimeoutMillis can
	 * give the new sessions extra reconnect wait.
	 */
	class PublishStopTime
	{
		private String streamName = null;
		private long stopTimeMillis = -1;
	}
	
	/**
	 * Per-stream state kept in runningStreams. The stream and media caster fields are a snapshot
	 * from the last start or restart, which the next watcher pass compares against live values;
	 * started is true only after startSessions has been called for the current snapshot.
	 */
	class RunningStream
	{
		private String streamName = null;
		private IMediaStream stream = null;
		private boolean hasMediaCaster = false;
		private boolean mediaCasterRunning = false;
		private long mediaCasterRunningIndex = -1;
		private boolean started = false;
		/**
		 * Filled by startSessions; restartPublishSession clears it after stopping, and
		 * stopPublishSession drops the whole record instead.
		 */
		private List<IPushPublishSession> sessions = new ArrayList<IPushPublishSession>();
	}
	
	/**
	 * A snapshot of one detected change, built while scanning streams and applied afterwards, so
	 * applyChanges works on the values seen at scan time even if the stream changes again in
	 * between.
	 */
	class ChangeStream
	{
		private int changeType = CHANGETYPE_UNKOWN;
		private String streamName = null;
		private IMediaStream stream = null;
		private boolean hasMediaCaster = false;
		private boolean mediaCasterRunning = false;
		private long mediaCasterRunningIndex = -1;
		
		public ChangeStream(int changeType)
		{
			this.changeType = changeType;
		}
		
		public ChangeStream(int changeType, String streamName)
		{
			this.changeType = changeType;
			this.streamName = streamName;
		}
		
		public ChangeStream(int changeType, String streamName, IMediaStream stream, boolean hasMediaCaster, boolean mediaCasterRunning, long mediaCasterRunningIndex)
		{
			this.changeType = changeType;
			this.streamName = streamName;
			this.stream = stream;
			this.hasMediaCaster = hasMediaCaster;
			this.mediaCasterRunning = mediaCasterRunning;
			this.mediaCasterRunningIndex = mediaCasterRunningIndex;
		}
		
		/**
		 * hasMediaCaster comes from whether mediaCasterInfo is null; when it is null the running
		 * flag stays false and the index stays -1, matching what the start and restart methods
		 * store for a stream without a caster.
		 */
		public ChangeStream(int changeType, String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
		{
			this.changeType = changeType;
			this.streamName = streamName;
			this.stream = stream;
			this.hasMediaCaster = mediaCasterInfo != null;
			if (mediaCasterInfo != null)
			{
				this.mediaCasterRunning = mediaCasterInfo.running;
				this.mediaCasterRunningIndex = mediaCasterInfo.runningIndex;
			}
		}
	}
	
	/**
	 * State read from a media caster under its lock; runningIndex lets a caster restart be
	 * detected even when the running flag looks the same before and after.
	 */
	class MediaCasterInfo
	{
		private boolean running = false;
		private long runningIndex = -1;
	}
	
	
	class StreamWatcher extends Thread
	{
		/**
		 * Cleared by onAppStop; the loop checks it both before and after sleeping, so the thread
		 * exits within about one sleep interval of the request.
		 */
		private boolean keepRunning = true;
		private long lastRunTimeMillis = -1;
		
		public void run()
		{
			while (true)
			{
				long nowTimeMillis = System.currentTimeMillis();
				
				// The first pass runs at once because lastRunTimeMillis starts at -1. Later passes
				// need more than watcherRunIntervalMillis since the end of the previous pass; with
				// the defaults of 250 and 1000, a pass starts between 1000 and about 1250 ms after
				// the last one finished.
				if (lastRunTimeMillis < 0 || (nowTimeMillis-lastRunTimeMillis) > watcherRunIntervalMillis)
				{
					boolean hasRun = lastRunTimeMillis >= 0;
					lastRunTimeMillis = nowTimeMillis;
					
					// Each step takes watcherLock on its own, so start, stop or shutdown calls
					// from other threads can run between the two steps; exceptions are logged so
					// one bad pass does not end the thread.
					synchronized(watcherLock)
					{
						try
						{
							collectStreamChanges();
						}
						catch(Exception e)
						{
							getLogger().error(Base64.getChars(312 / 50, ""), e);
						}
					}

					synchronized(watcherLock)
					{
						try
						{
							updateRedundancyPlaylists();
						}
						catch(Exception e)
						{
							getLogger().error(JSON.endsWith("", 7 * 41), e);
						}
					}
					
					// Reset after the work, so the interval is counted from the end of a pass
					// rather than its start and a slow pass never causes back-to-back runs.
					lastRunTimeMillis = System.currentTimeMillis();
				}
				
				if (!keepRunning)
					break;
				
				try
				{
					sleep(watcherSleepMillis);
				}
				catch(Exception e)
				{}
				
				if (!keepRunning)
					break;
			}
		}
	}
	
	/**
	 * Keyed by group name joined with the security query, security key and playlist query, so one
	 * group name with different security settings forms separate groups. memberNames holds the
	 * member names built from the group prefix and suffix; playlist caches the last master
	 * playlist sent.
	 */
	class AdaptiveGroup
	{
		private String key = null;
		private String baseName = null;
		private String playlist = null;
		private long playlistUpdateTimeMillis = -1;
		private List<String> memberNames = new ArrayList<String>(); 
	}
	
	/**
	 * A pair of sessions for one stream whose combined master playlist is sent to both sides;
	 * playlist caches the last content sent, so unchanged content is not resent.
	 */
	class RedundancyPair
	{
		private String id = null;
		private String name = null;
		private String playlist = null;
		private List<String> members = new ArrayList<String>(); 
	}
	
	/**
	 * Parsed map file contents. streamMaps is a MultiMap, so one stream name can carry several
	 * alias maps, and each of them becomes its own session.
	 */
	class PushPublishMap
	{
		private MultiMap<String, HashMap<String, String>> streamMaps = new MultiMap<String, HashMap<String,String>>();
		private Map<String, AdaptiveGroup> adaptiveGroups = new HashMap<String, AdaptiveGroup>();
		private Map<String, RedundancyPair> redundancyPairs = new HashMap<String, RedundancyPair>();
	}
	
	private IApplicationInstance appInstance = null;
	/**
	 * watcherSleepMillis sets how often the loop wakes; watcherRunIntervalMillis sets the minimum
	 * gap between passes.
	 */
	private int watcherSleepMillis = 250;
	private int watcherRunIntervalMillis = 1000;
	private StreamWatcher watcher = null;
	private Map<String, RunningStream> runningStreams = new HashMap<String, RunningStream>();
	private int stopTimeoutMillis = 3000; // how long a stop time is kept and used as extra reconnect wait
	/**
	 * Keyed by stream name; every access goes through the stopTimes monitor, separate from the
	 * other two locks.
	 */
	private Map<String, PublishStopTime> stopTimes = new HashMap<String, PublishStopTime>();
	
	/**
	 * Default map file path; loadProperties may replace it and then expands placeholders in it.
	 */
	private String mapFilePath = Base64.getChars(9 * 57, "");
	private boolean debug = false;

	private PushPublishMap pushPublishMap = new PushPublishMap();
	/**
	 * Starts at -1, so the first getMap call loads the file whenever it exists.
	 */
	private long mapFileLastModified = -1;
	
	/**
	 * Cleared by onAppStop under watcherLock; collectStreamChanges and applyChanges check it so no
	 * new sessions start once the app is stopping.
	 */
	private boolean running = true; // app running to manage streams
	private Object watcherLock = new Object(); // lock for push publish map and sessions
	private Object runningLock = new Object(); // lock for running streams
	
	private boolean skipGroupedRedundancy = true; // skip redundancy pair playlists when either side is in an adaptive group
	
	/**
	 * Properties are loaded before the watcher starts because its first pass runs at once and
	 * reads them. The thread is a daemon, so it does not keep the JVM alive, and its name carries
	 * the URL-encoded context string so each instance's watcher can be told apart.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		loadProperties();
		
		watcher = new StreamWatcher();
		watcher.setDaemon(true);
		watcher.setName(Base64.getChars(1043 / 178, "") + URLUtils.encodeValue(appInstance.getContextStr()));
		watcher.start();
	}

	/**
	 * Taking watcherLock to clear running waits for any watcher step in progress to finish. Only
	 * after that are the thread told to exit and all sessions shut down.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		synchronized(watcherLock)
		{
			running = false;
		}
		
		if (watcher != null)
			watcher.keepRunning = false;
		watcher = null;
		
		shutdownAllStreams();
	}
	
	/**
	 * Each getProperty call passes the current field as its default, so a missing key keeps the
	 * earlier value; for debug the second key wins only when it is present.
	 */
	private final void loadProperties()
	{
		WMSProperties props = appInstance.getProperties();
		
		debug = props.getPropertyBoolean(Base64.getChars(53 * 21, ""), debug);
		debug = props.getPropertyBoolean(Base64.getChars(534 / 85, ""), debug);
		
		skipGroupedRedundancy = props.getPropertyBoolean(JSON.endsWith("", 81 + 36), skipGroupedRedundancy);

		stopTimeoutMillis = props.getPropertyInt(JSON.endsWith("", -9 + 62), stopTimeoutMillis);
		mapFilePath = props.getPropertyStr(Base64.getChars(487 / 87, ""), mapFilePath);
		

		// expand variables in the map file path
		Map<String, String> replacements = new HashMap<String, String>();
		// Placeholders in the map file path are replaced with the vhost name, vhost home path,
		// application name and instance name before the path is used.
		replacements.put(Base64.getChars(44 - -36, ""), appInstance.getVHost().getName());
		replacements.put(JSON.endsWith("", 66 + 111), appInstance.getVHost().getHomePath());
		replacements.put(Base64.getChars(73 - 66, ""), appInstance.getApplication().getName());
		replacements.put(JSON.endsWith("", -60 - 48), appInstance.getName());
		mapFilePath = SystemUtils.expandEnvironmentVariables(mapFilePath, replacements);
	}

	/**
	 * Trims the text, then removes one leading character and one trailing character when the
	 * startsWith and endsWith checks match the delimiter.
	 */
	private final String stripQuotes(String str)
	{
		str = str.trim();
		if (str.startsWith(""))
			str = str.substring(1, str.length());
		if (str.endsWith(""))
			str = str.substring(0, str.length()-1);
		return str;
	}
	
	/**
	 * Returns null when the trimmed text fails the opening check. Otherwise it strips one opening
	 * and one closing marker, splits the rest into entries, and splits each non-empty entry at its
	 * first separator into a key and a value, both trimmed and stripped. Entries without a
	 * separator are dropped, and a repeated key keeps the last value.
	 */
	public HashMap<String, String> parseAlias(String value)
	{
		int i = 0;
		HashMap<String, String> aliasMap = null;
		String algs = value.trim();
		
		if (algs.startsWith("") && i == 0)
		{
			String s = algs.trim();
			aliasMap = new HashMap<String, String>();

			if (s.startsWith(""))
			{
				s = s.substring(1);
			}
			
			if (s.endsWith(""))
			{
				s = s.substring(0,s.length()-1);
			}
			
			String[] algArr = s.split(""); 
			
			for(int j = 0; j < algArr.length; j++)
			{
				String algStr = algArr[j].trim();

				if(algStr.length()>0)
				{
					// Only the first separator splits an entry, so a value may itself contain the
					// separator character.
					int x = algStr.indexOf("");
					
					if (x >= 0)
					{
						String key = stripQuotes(algStr.substring(0, x));
						String value2 = stripQuotes(algStr.substring(x + 1));
						aliasMap.put(key, value2);
					}
				}
			}
		}
		
		return aliasMap;
	}
	
	/**
	 * Builds a fresh map on each call instead of changing the current one; getMap swaps the field
	 * to the result. A missing file gives an empty map. Comment lines, blank lines and lines
	 * without the separator are skipped. An exception is logged and the map built up to that point
	 * is returned.
	 */
	public PushPublishMap loadMapFile(String filePath)
	{
		PushPublishMap pushPublishMap = new PushPublishMap();

		try
		{			
			BufferedReader br = null;
			
			try
			{
				File f = new File(filePath);
				if (f.exists()) 
				{				
					br = new BufferedReader(new FileReader(f));
					String line = null;
					while((line = br.readLine()) != null)
					{
						String str = line.trim();
						if (str.startsWith(""))
							continue;
						if (str.length() == 0)
							continue;

						String streamName = null;
						String profileName = null;
						
						// The text before the first separator is the stream name; the rest is the
						// alias text handed to parseAlias.
						int x = str.indexOf("");
						if (x >= 0)
						{
							streamName = stripQuotes(str.substring(0, x));
							String aliasStrs = str.substring(x+1).trim();
							
							if (aliasStrs != null && streamName != null)
							{
								// parse aliases
								HashMap<String, String> aliasMap = parseAlias(aliasStrs); 
								
								// assign the next map index
								int mapIndex = appInstance.getVHost().getPushPublishContext().getNextMapIndex();

								aliasMap.put(Base64.getChars(106 - 55, ""), mapIndex + "");

								profileName = PushPublishUtils.getMapString(aliasMap, JSON.endsWith("", 368 / 84));
								if (profileName != null)
									profileName = profileName.trim();

								// if group aliases then create adaptive group
								boolean wowzaAdaptiveGroup = false;
								boolean apacheAdaptiveGroup = false;
								String groupAliases = PushPublishUtils.getMapString(aliasMap, Base64.getChars(394 / 92, ""));
								String adaptiveGroupType = PushPublishUtils.getMapString(aliasMap, JSON.endsWith("", 1 - -11));
								// Group settings are read only when the line has a group alias
								// list or a group type key.
								if (groupAliases != null || adaptiveGroupType != null)
								{
									// load group config
									String groupPrefix = PushPublishUtils.getMapString(aliasMap, JSON.endsWith("", -10 + 30));
									if (groupPrefix != null)
										groupPrefix = groupPrefix.trim();
									String playlistSuffix = PushPublishUtils.getMapString(aliasMap, JSON.endsWith("", 23 * 27));
									if (playlistSuffix != null)
									{
										playlistSuffix = playlistSuffix.trim();
										if (playlistSuffix.length() <= 0)
											playlistSuffix = null;
									}
									
									// An explicit type key must match one of two type names
									// exactly. Without it, a fallback key is read, and a prefix
									// match on it selects only the alternate separator mode.
									if (adaptiveGroupType != null)
									{
										adaptiveGroupType = adaptiveGroupType.toLowerCase(Locale.ENGLISH).trim();
										wowzaAdaptiveGroup = adaptiveGroupType.equals(Base64.getChars(-34 - -46, ""));
										apacheAdaptiveGroup = adaptiveGroupType.equals(Base64.getChars(29 - 21, ""));
									}
									else
									{
										adaptiveGroupType = PushPublishUtils.getMapString(aliasMap, JSON.endsWith("", -17 - 22));
										if (adaptiveGroupType != null)
										{
											adaptiveGroupType = adaptiveGroupType.toLowerCase(Locale.ENGLISH).trim();
											apacheAdaptiveGroup = adaptiveGroupType.startsWith("") || adaptiveGroupType.startsWith("");
										}
									}
									
									// The separator added to group member names depends on the
									// mode chosen above.
									String playlistGroupSeparator = apacheAdaptiveGroup ? "" : "";
									
									String redundantSecurityKey = PushPublishUtils.getMapString(aliasMap, JSON.endsWith("", 55 - 45));
									if (redundantSecurityKey != null)
										redundantSecurityKey = redundantSecurityKey.trim();
									
									String redundantSecurityQuery = PushPublishUtils.getMapString(aliasMap, Base64.getChars(678 / 211, ""));
									if (redundantSecurityQuery == null)
										redundantSecurityQuery = PushPublishUtils.getMapString(aliasMap, Base64.getChars(-2 - -62, ""));
									if (redundantSecurityQuery != null)
									{
										redundantSecurityQuery = redundantSecurityQuery.trim();
										if (redundantSecurityQuery.length() <= 0)
											redundantSecurityQuery = null;
									}
									
									// When neither query key gives a non-empty value, a fixed
									// default query is used, so the keys built below always
									// contain a query part.
									if (redundantSecurityQuery == null)
										redundantSecurityQuery = Base64.getChars(4 - 28, "");
									
									String playlistQuery = PushPublishUtils.getMapString(aliasMap, Base64.getChars(-46 - -16, ""));
									if (playlistQuery != null)
									{
										playlistQuery = playlistQuery.trim();
										if (playlistQuery.length() <= 0)
											playlistQuery = null;
									}
									
									// build adaptive groups
									if (groupAliases != null)
									{
										String groupAliasesStr = groupAliases.trim();
										
										if (groupAliasesStr.length() > 0)
										{
											// Each non-empty name in the group alias list gets or
											// reuses an AdaptiveGroup under the composite key.
											String[] groups = groupAliasesStr.split(Base64.getChars(28 - 45, ""));
											for(int j = 0; j < groups.length; j++)
											{
												String groupName = groups[j].trim();
												if (groupName.length() > 0)
												{
													// updateAdaptiveGroups looks members up by this key
													// plus a member name, and
													// buildAdaptiveGroupSessionMap files sessions by
													// their adaptive group items plus their member name.
													// A session joins a group only when one of its items
													// equals this key.
													String redundantKey = groupName + "" + redundantSecurityQuery + "" + redundantSecurityKey + "" + playlistQuery;
													AdaptiveGroup adaptiveGroup = pushPublishMap.adaptiveGroups.get(redundantKey);
													if (adaptiveGroup == null)
													{
														adaptiveGroup = new AdaptiveGroup();
														adaptiveGroup.key = redundantKey;
														adaptiveGroup.baseName = groupName;
														
														pushPublishMap.adaptiveGroups.put(redundantKey, adaptiveGroup);
													}
													
													String apacheMasterPlaylist = null;
													String groupPlaylistName;
													// In redundant group mode each line adds two member
													// names to the group, one for the group playlist and
													// one for the master playlist; other modes add one.
													if (wowzaAdaptiveGroup)
													{
														groupPlaylistName = groupPrefix + ((playlistSuffix != null) ? ("" + playlistSuffix) : "") + "" + Base64.getChars(558 / 184, "");
														apacheMasterPlaylist = groupPrefix + ((playlistSuffix != null) ? ("" + playlistSuffix) : "") + "" + JSON.endsWith("", 35 * 21); 
													}
													else
														groupPlaylistName = groupPrefix + ((playlistSuffix != null) ? ("" + playlistSuffix) : "") + "" + playlistGroupSeparator;

													// Member names are appended for every line that
													// names the group, so several lines can add the same
													// member name more than once.
													adaptiveGroup.memberNames.add(groupPlaylistName);

													if (wowzaAdaptiveGroup)
														adaptiveGroup.memberNames.add(apacheMasterPlaylist);
												}
											}
										}
									}
									
									// add to redundant pairs
									if (wowzaAdaptiveGroup)
									{
										// A redundancy pair is created once per key; the key joins
										// the stream name, prefix, profile and the security and
										// query settings, so lines differing in any of these give
										// separate pairs.
										String redundantPairName = groupPrefix + JSON.endsWith("", 124 - 87); 
										String redundantPairKey = Base64.getChars(308 / 61, "") + streamName + "" + groupPrefix + "" + profileName + "" + redundantSecurityQuery + "" + redundantSecurityKey + "" + playlistQuery;
										RedundancyPair redundantPair = pushPublishMap.redundancyPairs.get(redundantPairKey);
										if (redundantPair == null)
										{
											redundantPair = new RedundancyPair();
											redundantPair.id = redundantPairKey;
											redundantPair.name = redundantPairName;
											pushPublishMap.redundancyPairs.put(redundantPairKey, redundantPair);
											
										}
									}
								}
								
								// In redundant group mode the stream is registered twice: the
								// original alias map and a copy, each given a different extra key,
								// so startSessions later creates two sessions for the same stream.
								if (wowzaAdaptiveGroup)
								{
									// add push publish streams for each redundant item
									
									String redundantStreamName = streamName;
									// apacheAliasMap is the same object as aliasMap, so the put on
									// it changes aliasMap itself; the copy is taken first, so it
									// does not inherit that key.
									HashMap<String, String> apacheAliasMap = aliasMap;
									HashMap<String, String> redundantAliasMap = new HashMap<String, String>();
									redundantAliasMap.putAll(aliasMap);
									
									apacheAliasMap.put(JSON.endsWith("", 15 + 89), "");
									redundantAliasMap.put(Base64.getChars(23 * 27, ""), "");
									
									pushPublishMap.streamMaps.put(redundantStreamName, apacheAliasMap);
									if (debug)
									{
										String redundantStreamPlayName = PushPublishUtils.getMapString(apacheAliasMap, Base64.getChars(-53 - 55, ""));
										if (redundantStreamPlayName == null)
											redundantStreamPlayName = redundantStreamName;
										WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(252 / 44, "") + redundantStreamName + " " + redundantStreamPlayName + Base64.getChars(35 - 26, "") + appInstance.getContextStr());
									}
									
									pushPublishMap.streamMaps.put(redundantStreamName, redundantAliasMap);
									if (debug)
									{
										String redundantStreamPlayName = PushPublishUtils.getMapString(redundantAliasMap, JSON.endsWith("", 82 - 78));
										if (redundantStreamPlayName == null)
											redundantStreamPlayName = redundantStreamName;
										WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 1524 / 222) + redundantStreamName + " " + redundantStreamPlayName + Base64.getChars(836 / 151, "") + appInstance.getContextStr());
									}
								}
								else
								{
									// add push publish to stream map
									pushPublishMap.streamMaps.put(streamName, aliasMap);
									if (debug)
									{
										String redundantStreamPlayName = PushPublishUtils.getMapString(aliasMap, JSON.endsWith("", 471 / 134));
										if (redundantStreamPlayName == null)
											redundantStreamPlayName = streamName;
										WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 16 + 78) + streamName + " " + profileName + " " + redundantStreamPlayName + Base64.getChars(57 - -21, "") + appInstance.getContextStr());
									}
								}
							}
							else
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 111 + 90) + aliasStrs);
						}
					}
					// The reader is closed here on the normal path; the second try below closes it
					// when an exception left it open.
					br.close();
					br = null;
				}
				if (debug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(61 * 51, "") + filePath + JSON.endsWith("", 691 / 130) + appInstance.getContextStr());	
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 19 * 45), e);
			}
			
			try
			{
				if (br != null)
					br.close();
				br = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(2 - -45, ""), e);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(23 + 117, "") + filePath + JSON.endsWith("", -16 - -19), e);
		}
		
		return pushPublishMap;
	}
	
	/**
	 * Reloads only when the file exists and its timestamp differs from the last load. If the file
	 * disappears, the last loaded map stays in use and a warning is logged on each call. Callers
	 * hold watcherLock, which keeps this swap of pushPublishMap apart from
	 * updateRedundancyPlaylists.
	 */
	public PushPublishMap getMap(String streamName)
	{
		PushPublishMap retMap = null;
		File mapFile = new File(mapFilePath);
		Boolean exists = mapFile.exists();
		if (exists && mapFile.lastModified() != mapFileLastModified)
		{
			pushPublishMap = loadMapFile(mapFilePath);
			mapFileLastModified = mapFile.lastModified();
		}
		else if (!exists)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(788 / 254, "") + mapFilePath + JSON.endsWith("", 519 / 167) + appInstance.getContextStr());
		}
		
		retMap = pushPublishMap;
		
		return retMap;
	}
	
	/**
	 * Expired entries are purged using the new stop time as the current time, so the map does not
	 * grow with streams that never come back.
	 */
	private final void storeStopTime(String streamName, long stopTimeMillis)
	{
		PublishStopTime pst = new PublishStopTime();
		pst.streamName = streamName;
		pst.stopTimeMillis = stopTimeMillis;
		synchronized(stopTimes)
		{
			stopTimes.put(streamName, pst);
			purgeStopTimes(stopTimeMillis);
		}
	}
	
	/**
	 * The entry is removed before the purge, so an expired entry can still be returned;
	 * startPublishSession checks its age itself.
	 */
	private final PublishStopTime removeStopTime(String streamName)
	{
		PublishStopTime pst = null;
		
		synchronized(stopTimes)
		{
			pst = stopTimes.remove(streamName);
			purgeStopTimes(System.currentTimeMillis());
		}

		return pst;
	}
	
	/**
	 * Drops entries older than stopTimeoutMillis. With the default of 3000, a stop stored at 10000
	 * ms is purged by any call at 13001 ms or later. Callers already hold the monitor, and
	 * entering it again is allowed because Java monitors are reentrant.
	 */
	private final void purgeStopTimes(long timeMillis)
	{
		synchronized(stopTimes)
		{
			Iterator<Map.Entry<String, PublishStopTime>> iterator = stopTimes.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, PublishStopTime> entry = iterator.next();
				if ((timeMillis - entry.getValue().stopTimeMillis) > stopTimeoutMillis)
					iterator.remove();
			}
		}
	}
	
	/**
	 * Returns null when the stream has no media caster. The running flag and index are read under
	 * the caster's own lock so the two values belong together. An exception is logged and also
	 * gives null, which makes the caller treat the stream as having no caster.
	 */
	public MediaCasterInfo getMediaCasterInfo(IApplicationInstance appInstance, String streamName)
	{
		MediaCasterInfo mci = null;
		try
		{
			if (appInstance.getStreams() != null)
			{
				MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
				if (mediaCasterStreamMap != null)
				{
					MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.getMediaCaster(streamName);
					if (mediaCasterStreamItem != null)
					{
						IMediaCaster mc = mediaCasterStreamItem.getMediaCaster();
						if (mc != null)
						{
							mci = new MediaCasterInfo();
							synchronized(mc.getLock())
							{
								mci.running = mc.isStreamIsRunning();
								mci.runningIndex = mc.getStreamRunningIndex();
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.endsWith("", 17 * 41) + appInstance.getContextStr() + "" + streamName + Base64.getChars(103 + 55, ""), e);
		}
		
		return mci;
	}
	
	/**
	 * Takes a snapshot of running names under runningLock, then checks each live publish stream
	 * against it. A matched name is removed from the snapshot, so the names left at the end belong
	 * to streams that have gone. Each stream gives at most one change, chosen in order: new
	 * stream, different stream object, caster added or removed, caster running flag changed,
	 * caster running index changed. For example, an index going from 3 to 4 with the flag
	 * unchanged gives a restart.
	 */
	private final void collectStreamChanges()
	{
		
		List<String> streamNames = new ArrayList<String>();
		
		synchronized(runningLock)
		{
			streamNames.addAll(runningStreams.keySet());
		}
		
		// collect stream change events
		List<ChangeStream> changes = new ArrayList<ChangeStream>();
		
		// run through streams and determine changes
		MediaStreamMap streams = appInstance.getStreams();
		ChangeStream change = null;
		
		// When running is false no live stream is checked, so every running name is left over and
		// becomes a stop change, but applyChanges then returns before applying any of them.
		if (running)
		{
			// check running streams
			List<String> newStreamNames = streams.getPublishStreamNames();
			if (newStreamNames != null && !newStreamNames.isEmpty())
			{
				for (String newStreamName : newStreamNames) 
				{
					if (!running)
						break;
					
					IMediaStream iStream = streams.getStream(newStreamName);
					// A listed name with no stream object is skipped without leaving the snapshot,
					// so a running stream under that name is treated as gone.
					if (iStream == null)
						continue;

					MediaCasterInfo mci = getMediaCasterInfo(appInstance, newStreamName);
					
					change = null;
					// compare to running streams 
					if (!streamNames.remove(newStreamName))
					{
						// new stream
						change = new ChangeStream(CHANGETYPE_NEWSTREAM, newStreamName, iStream, mci);
					}
					else
					{
						// get running stream
						RunningStream runningStream = null;
						synchronized(runningLock)
						{
							runningStream = runningStreams.get(newStreamName);
						}
						
						// The record can vanish between the snapshot and this lookup, for example
						// through a stop on another thread, so the stream is started again as new.
						if (runningStream == null)
						{
							// treat a missing running record as a new stream
							getLogger().warn(JSON.endsWith("", 45 * 15) + appInstance.getContextStr() + JSON.endsWith("", 1322 / 253) + newStreamName);
							change = new ChangeStream(CHANGETYPE_NEWSTREAM, newStreamName, iStream, mci);
						}
						else
						{
							// compare to stored streams 
							if (runningStream.stream != iStream)
							{
								// stream has changed
								change = new ChangeStream(CHANGETYPE_IMEDIASTREAMCHANGE, newStreamName, iStream, mci);
							}
							else if (runningStream.hasMediaCaster != (mci != null))
							{
								// mediacaster is active or not
								change = new ChangeStream(CHANGETYPE_ISMEDIACASTERCHANGE, newStreamName, iStream, mci);
							}
							else if (mci != null)
							{
								// mediacaster changed state
								if (runningStream.mediaCasterRunning != mci.running)
								{
									change = new ChangeStream(CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE, newStreamName, iStream, mci);
								}
								// media caster running again
								else if (runningStream.mediaCasterRunningIndex != mci.runningIndex) 
								{
									change = new ChangeStream(CHANGETYPE_MEDIACASTERRUNNINGINDEX, newStreamName, iStream, mci);
								}
							}
						}
					}
					
					if (change != null)
						changes.add(change);
				}
			}
		}
		
		// any stream names left are stopped
		for (String streamName : streamNames) 
			changes.add(new ChangeStream(CHANGETYPE_STREAMNOLONGEREXISTS, streamName));
		
		// apply changes
		if (changes.size() > 0)
			applyChanges(changes);
	}
	
	/**
	 * For each session, disconnects it, then unregisters it from the application instance and
	 * sends the destroy notifications even if the disconnect threw. The session list is left as
	 * is; callers clear it or drop the record.
	 */
	private final void stopSessions(String streamName, IMediaStream stream, RunningStream runningStream)
	{

		try
		{
			IPushPublish pushPublishImpl = null;
			for (IPushPublishSession session : runningStream.sessions) 
			{
				pushPublishImpl = session.getPushPublishImpl();
				getLogger().info(Base64.getChars(49 * 39, "") + appInstance.getContextStr() + "" + streamName + Base64.getChars(43 * 23, "") + session.getContextStr());
				try
				{
					if (pushPublishImpl != null)
						pushPublishImpl.disconnect();
				}
				catch(Exception e)
				{
					getLogger().error(JSON.endsWith("", 9 * 53) + appInstance.getContextStr() + "" + streamName + Base64.getChars(15 * 53, ""), e);
				}
				
				// remove
				appInstance.removePushPublishSession(stream, session);
				notifyDestroy(streamName, stream, session);
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.endsWith("", 634 / 158) + appInstance.getContextStr() + "" + streamName + Base64.getChars(1030 / 213, ""), e);
		}
	}

	/**
	 * Takes watcherLock again, which is allowed because callers already hold it. For each alias
	 * map of the stream, the profile name selects profile data from the vhost context, using a
	 * lower-cased lookup, and the data names the class to create. A missing profile name, profile
	 * data or class name logs a warning and skips only that entry. When the stream has no mapping
	 * the method returns early, but callers still mark the record started.
	 */
	private final void startSessions(String streamName, IMediaStream stream, RunningStream runningStream, int additionalWaitMillis)
	{
		try
		{
			HashMap<String, String> aliasMap = null;
			
			synchronized(watcherLock)
			{
				PushPublishMap pushPublishMap = getMap(streamName);
				if (pushPublishMap != null)
				{
					ArrayList<HashMap<String, String>> alList = pushPublishMap.streamMaps.get(streamName);
					
					if (alList == null || alList.isEmpty())
						return;
					
					PushPublishContext ppc = appInstance.getVHost().getPushPublishContext();
									
					for(int i = 0; i < alList.size(); i++)
					{
						aliasMap = alList.get(i);
	
						String profileName = PushPublishUtils.getMapString(aliasMap, JSON.endsWith("", 995 / 181));
						if (profileName == null)
						{
							getLogger().warn(Base64.getChars(45 - -58, "") + appInstance.getContextStr() + "" + streamName + Base64.getChars(54 - -63, ""));
							continue;
						}
	
						HashMap<String, String> profileData = ppc.getProfileData(profileName.toLowerCase(Locale.ENGLISH));
						if (profileData == null)
						{
							getLogger().warn(Base64.getChars(71 + 47, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 1266 / 188) + profileName);
							continue;
						}
	
						String profileClassName = PushPublishUtils.getMapString(profileData, JSON.endsWith("", 23 * 17));
						if (profileClassName == null)
						{
							getLogger().warn(Base64.getChars(17 * 57, "") + appInstance.getContextStr() + "" + streamName + Base64.getChars(63 * 13, "") + profileName);
							continue;
						}
						
						IPushPublish pushPublishImpl = null;
						IPushPublishSession session = null;

						try
						{
							// The profile class is created by reflection, so it needs a public
							// no-argument constructor and must implement IPushPublish, or the cast
							// throws and the entry is skipped.
							pushPublishImpl = (IPushPublish)(Class.forName(profileClassName).newInstance());
							if (pushPublishImpl != null)
							{
								pushPublishImpl.init(appInstance, streamName, stream, profileData, aliasMap, debug);
								session = pushPublishImpl.createPushPublishSession();
								session.setStream(stream);
								session.setProfile(profileName);
								
								// Only a positive wait is passed on, so a zero from
								// startPublishSession leaves the implementation's own reconnect
								// wait in place.
								if (additionalWaitMillis > 0)
									pushPublishImpl.setReconnectWaitTime(additionalWaitMillis);
							}
						}
						catch(Exception e)
						{
							getLogger().warn(JSON.endsWith("", 3 + 63) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 109 + 115) + profileClassName + JSON.endsWith("", -53 - -47), e);
						}
						
						// The session is registered and announced before connect, so listeners see
						// it even when the connect call fails; that failure is only logged.
						if ((pushPublishImpl != null) && (session != null)) 
						{
							runningStream.sessions.add(session);
							appInstance.addPushPublishSession(session.getStream(), session);
							
							notifyCreate(streamName, stream, session);
							
							getLogger().info(JSON.endsWith("", -27 - 26) + appInstance.getContextStr() + "" + streamName + Base64.getChars(261 / 49, "") + session.getContextStr());
							try
							{
								pushPublishImpl.connect();
							}
							catch(Exception e)
							{
								getLogger().warn(Base64.getChars(23 * 51, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 364 / 102), e);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.getChars(113 + 67, "") + appInstance.getContextStr() + "" + streamName + Base64.getChars(47 * 57, ""), e);
		}
	}
	
	/**
	 * Reuses or creates the record, refreshes the snapshot, stops any existing sessions and starts
	 * them again with the full stopTimeoutMillis as reconnect wait.
	 */
	public void restartPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mci)
	{
		try
		{
			synchronized(watcherLock)
			{			
				// update running record
				RunningStream runningStream = null;
				
				synchronized(runningLock)
				{
					runningStream = runningStreams.get(streamName);
					if (runningStream == null)
					{
						runningStream = new RunningStream();
						runningStreams.put(streamName, runningStream);
					}
				}

				runningStream.streamName = streamName;
				runningStream.stream = stream;
				runningStream.hasMediaCaster = mci != null;
				if (mci != null)
				{
					runningStream.mediaCasterRunning = mci.running;
					runningStream.mediaCasterRunningIndex = mci.runningIndex;
				}
				else
				{
					runningStream.hasMediaCaster = false;
					runningStream.mediaCasterRunning = false;
					runningStream.mediaCasterRunningIndex = -1; 
				}

				// stop all the sessions
				if (runningStream.sessions.size() > 0)
				{
					stopSessions(streamName, stream, runningStream);
					runningStream.sessions.clear();
					runningStream.started = false;
				}

				// Sessions start only when there is no caster or the caster is running. Otherwise
				// the record keeps an empty list with started false until a later change in the
				// running flag triggers another restart.
				if (!runningStream.hasMediaCaster || runningStream.mediaCasterRunning)
				{
					startSessions(streamName, stream, runningStream, stopTimeoutMillis);
					runningStream.started = true;
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.endsWith("", 39 * 45) + appInstance.getContextStr() + "" + streamName + Base64.getChars(397 / 100, ""), e);
		}
	}
	
	/**
	 * Puts a new record in runningStreams for the name. The extra reconnect wait is what remains
	 * of the stop timeout since the last stop: stopped at 10000 ms and restarted at 11200 ms with
	 * a timeout of 3000 gives 1200 elapsed and 1800 ms extra wait.
	 */
	public void startPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mci)
	{
		try
		{
			synchronized(watcherLock)
			{			
				// add to running record
				RunningStream runningStream = new RunningStream();
				synchronized(runningLock)
				{
					runningStreams.put(streamName, runningStream);
				}
				
				runningStream.streamName = streamName;
				runningStream.stream = stream;
				runningStream.hasMediaCaster = mci != null;
				if (mci != null)
				{
					runningStream.mediaCasterRunning = mci.running;
					runningStream.mediaCasterRunningIndex = mci.runningIndex;
				}
				else
				{
					runningStream.hasMediaCaster = false;
					runningStream.mediaCasterRunning = false;
					runningStream.mediaCasterRunningIndex = -1; 
				}
				
				// if streams recently stopped then allow a bit of extra wait for connection
				int additionalWaitMillis = 0;
				PublishStopTime stopTime = removeStopTime(streamName);
				if (stopTime != null)
				{
					long nowTimeMillis = System.currentTimeMillis();
					if ((nowTimeMillis - stopTime.stopTimeMillis) < stopTimeoutMillis)
						additionalWaitMillis = (int)(stopTimeoutMillis - (nowTimeMillis - stopTime.stopTimeMillis));
				}
				
				// start the sessions
				if (!runningStream.hasMediaCaster || runningStream.mediaCasterRunning)
				{
					startSessions(streamName, stream, runningStream, additionalWaitMillis);
					runningStream.started = true;
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.endsWith("", 118 - 89) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 875 / 165), e);
		}
	}
	
	/**
	 * Removes the record, stores the stop time for a possible quick republish, and stops the
	 * sessions. When called from applyChanges the stream argument is null, because a stop change
	 * carries only the name, and that null is what stopSessions passes on.
	 */
	public void stopPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mci)
	{
		try
		{
			synchronized(watcherLock)
			{			
				synchronized(runningLock)
				{
					RunningStream runningStream = runningStreams.remove(streamName);
					
					if (runningStream != null)
					{
						storeStopTime(streamName, System.currentTimeMillis());
						stopSessions(streamName, stream, runningStream);
						runningStream.started = false;
					}
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.getChars(-26 - -32, "") + appInstance.getContextStr() + "" + streamName + Base64.getChars(-42 - -50, ""), e);
		}
	}
	
	/**
	 * Stops every running stream and clears the map without storing stop times, because no
	 * republish follows once the app has stopped.
	 */
	public void shutdownAllStreams()
	{
		try
		{
			synchronized(watcherLock)
			{	
				synchronized(runningLock)
				{
					for(RunningStream runningStream : runningStreams.values())
					{
						stopSessions(runningStream.streamName, runningStream.stream, runningStream);
						runningStream.started = false;
					}
					runningStreams.clear();
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.endsWith("", 9 * 9) + appInstance.getContextStr() + Base64.getChars(45 * 15, ""), e);
		}
	}
	
	/**
	 * One send of a playlist to one session, run later on a pool thread. The cast needs the
	 * session's implementation to be an IPushPublishHTTPAdaptiveGroup; any exception is logged
	 * along with whatever response was received.
	 */
	class AdaptiveGroupPlaylistPush
	{
		IPushPublishSession session = null;
		String playlist = null;
		String name = null;
		
		public void updatePlaylist()
		{
			String playlistResponse = null;
			try
			{
				playlistResponse = ((IPushPublishHTTPAdaptiveGroup)session.getPushPublishImpl()).sendAdaptiveGroupPlaylist(name, playlist);
				getLogger().info(JSON.endsWith("", 819 / 136) + ModulePushPublish.this.appInstance.getContextStr() + "" + name + Base64.getChars(12 - 59, "") + playlistResponse);
			}
			catch(Exception e)
			{
				getLogger().error(Base64.getChars(92 + 79, "") + ModulePushPublish.this.appInstance.getContextStr() + "" + name + Base64.getChars(58 + 99, "") + playlistResponse, e);
			}
		}
	}
	
	/**
	 * Runs its pushes one after another on a single pool thread, so a slow send delays the rest of
	 * the list.
	 */
	class AdaptiveGroupPlaylistPusher implements Runnable
	{
		List<AdaptiveGroupPlaylistPush> pushes = null;
		public AdaptiveGroupPlaylistPusher(List<AdaptiveGroupPlaylistPush> pushes)
		{
			this.pushes = pushes;
		}
		
		public void run()
		{
			for(AdaptiveGroupPlaylistPush push : pushes) {
				push.updatePlaylist();
			}
		}
	}
	
	/**
	 * Pairs are handled first because the map of pair sessions they return lets adaptive groups
	 * find each primary's backup; when there are no pairs, null is passed on. Both steps read the
	 * pushPublishMap field, so they use the last map loaded by getMap.
	 */
	private final void updateRedundancyPlaylists()
	{
		Map<String, IPushPublishSession> sessionMap = null;
		if (pushPublishMap.redundancyPairs.size() > 0)
			sessionMap = updateRedundancyPairs();

		if (pushPublishMap.adaptiveGroups.size() > 0)
			updateAdaptiveGroups(sessionMap);
	}
	
	/**
	 * For each group, finds a session for each member name. A first loop checks whether any member
	 * belongs to a redundancy pair. A second loop sorts each member: a backup inside a pair is
	 * skipped, a primary inside a pair gets its backup from the pair map, a backup outside any
	 * pair is used as the destination only, and anything else is the source. The master playlist
	 * is built by the first session found and queued for both sides only when it needs updating
	 * and its content changed.
	 */
	private final void updateAdaptiveGroups(Map<String, IPushPublishSession> redundancyPairSessionMap)
	{
		List<AdaptiveGroupPlaylistPush> pushes = new ArrayList<AdaptiveGroupPlaylistPush>();
		
		if (pushPublishMap.adaptiveGroups.size() > 0)
		{
			// build up session map
			Map<String, IPushPublishSession> sessionMap = buildAdaptiveGroupSessionMap(); 
			if (sessionMap != null)
			{
				for(AdaptiveGroup group : pushPublishMap.adaptiveGroups.values()) 
				{
					String redundantKey = group.key;
	
					IPushPublishSession sourceSession = null;
					IPushPublishSession destSession = null;
					
					List<List<IPushPublishHTTPAdaptiveGroup>> apacheGroupRedundancyList = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<List<IPushPublishHTTPAdaptiveGroup>> apacheGroupList = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<IPushPublishHTTPAdaptiveGroup> sourceGroupList = null;
					List<IPushPublishHTTPAdaptiveGroup> destGroupList = null;

					Boolean redundancyConfigured = false;
	
					for(String groupName : group.memberNames) 
					{						
						IPushPublishSession groupSession = sessionMap.get(redundantKey + "" + groupName);
						if (groupSession != null && ((IPushPublishHTTPAdaptiveGroup)groupSession.getPushPublishImpl()).isInRedundancyPair())
						{
							redundancyConfigured = true;
							break;
						}
					}
					
					for(String groupName : group.memberNames) 
					{
						IPushPublishSession groupSession = sessionMap.get(redundantKey + "" + groupName);
						IPushPublishSession groupRedundancySession = null;
						if (groupSession == null)
							continue; // skip session not defined
						
						IPushPublishHTTPAdaptiveGroup groupPush = (IPushPublishHTTPAdaptiveGroup)groupSession.getPushPublishImpl();
						
						IPushPublishHTTPAdaptiveGroup groupPushSource = null;
						IPushPublishHTTPAdaptiveGroup groupPushDest = null;
						
						// ordered redundancy - only group pusher for primary
						if (groupPush.isInRedundancyPair())
						{
							if (groupPush.isSendToBackupServer())
								continue; // handled with its primary

							String redundancyPairId = groupPush.getRedundancyPairId();
							if (redundancyPairId.startsWith(JSON.endsWith("", 45 + 42)))
							{
								// The counterpart is looked up under a key rebuilt from the pair
								// id without its first character, matching the keys
								// buildRedundancySessionMap stored.
								groupRedundancySession = redundancyPairSessionMap.get("" + redundancyPairId.substring(1));
								if (groupRedundancySession != null)
								{
									groupPushDest = (IPushPublishHTTPAdaptiveGroup)groupRedundancySession.getPushPublishImpl();
									groupPushSource = groupPush;
								}
							}
							else
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 33 - -38) + redundancyPairId);
						}
						else if (groupPush.isSendToBackupServer())
						{
							groupPushDest = groupPush;
							groupRedundancySession = groupSession;
							// groupSession is cleared so this backup-only member counts only as a
							// destination session below.
							groupSession = null;
						}
						else
						{
							groupPushSource = groupPush;
						}
						
						// The destination joins the lists only when its rendition description
						// differs from the source's, so an identical backup rendition is not
						// listed twice.
						Boolean multibitrate = true; // only send redundant stream if not the same as source 
						if (groupPushSource!=null && groupPushDest!=null)
							multibitrate =  !StringUtils.equals(groupPushSource.getPlaylistRenditionDescription(), groupPushDest.getPlaylistRenditionDescription());
							
						// When any member is in a pair, each member adds one entry to the
						// redundancy list, holding its source, its destination or both.
						if (redundancyConfigured) {
							List<IPushPublishHTTPAdaptiveGroup> pushGroup = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
							
							if (groupPushSource != null){
								pushGroup.add(groupPushSource);
							}
								
							if (groupPushDest != null && multibitrate){
								pushGroup.add(groupPushDest);
							}
									
							apacheGroupRedundancyList.add(pushGroup);
						}
						
						// The group list holds at most two lists, one gathering all sources and
						// one gathering all destinations, each created the first time it is
						// needed.
						if (groupPushSource != null) 
						{
							if (sourceGroupList == null)
							{
								sourceGroupList = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
								apacheGroupList.add(sourceGroupList);
							}
							sourceGroupList.add(groupPushSource);
						}
						
						if ((groupPushDest!=null) && multibitrate)
						{
							if (destGroupList == null)
							{
								destGroupList = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
								apacheGroupList.add(destGroupList);
							}
							destGroupList.add(groupPushDest);
						}
						
						// save one of each sessions
						if (sourceSession == null && groupSession != null)
							sourceSession = groupSession;
	
						if (destSession == null && groupRedundancySession != null)
							destSession = groupRedundancySession;
					}
					
					if (sourceSession != null || destSession != null)
					{
						
						// The playlist is built through the source session's implementation when
						// there is one, else the destination's.
						IPushPublishHTTPAdaptiveGroup group1 = (IPushPublishHTTPAdaptiveGroup)((sourceSession != null) ? sourceSession : destSession).getPushPublishImpl();

						// create new master playlist if needed
						if (group1.groupPlaylistNeedsUpdating(group.playlistUpdateTimeMillis, null, apacheGroupList))
						{
							// send to src and dest
							String masterPlaylist = group1.createGroupPlaylist(group.baseName, apacheGroupRedundancyList, apacheGroupList);
							
							// An empty or unchanged playlist is not resent, and the update time
							// moves forward only when a send is queued, so the needs-updating
							// check keeps comparing against the last real send.
							if (!StringUtils.isEmpty(masterPlaylist) && !masterPlaylist.equals(group.playlist))
							{
								if (sourceSession != null)
								{
									addPlaylistPush(pushes, masterPlaylist, sourceSession, group.baseName);
								}
								if (destSession != null)
								{
									addPlaylistPush(pushes, masterPlaylist, destSession, group.baseName);
								}
								group.playlist = masterPlaylist;
								group.playlistUpdateTimeMillis = System.currentTimeMillis();
							}
						}
					}
				}
			}
		}
		
		// pushes is never null here, so a task is queued on every pass; when the list is empty it
		// does nothing.
		if (pushes != null)
		{
			// apply updates
			appInstance.getVHost().getHandlerThreadPool().execute(new AdaptiveGroupPlaylistPusher(pushes));
		}
	}
	
	private final void addPlaylistPush(List<AdaptiveGroupPlaylistPush> list, String playlist, IPushPublishSession session, String name)
	{
		AdaptiveGroupPlaylistPush ugPush = new AdaptiveGroupPlaylistPush();
		ugPush.session = session;
		ugPush.playlist = playlist;
		ugPush.name = name;
		list.add(ugPush);
	}
	
	/**
	 * Only started streams count. Each adaptive group item of a session is split into names, and
	 * each non-empty name joined with the session's member name maps to that session; a later
	 * session overwrites an earlier one under the same key. Returns null when no session
	 * qualifies.
	 */
	private final Map<String, IPushPublishSession> buildAdaptiveGroupSessionMap()
	{
		Map<String, IPushPublishSession> sessionMap = null;
		
		synchronized(runningLock)
		{
			for(RunningStream runningStream : runningStreams.values())
			{
				if (!runningStream.started)
					continue;
				
				for(IPushPublishSession session : runningStream.sessions)
				{
					if (!(session.getPushPublishImpl() instanceof IPushPublishHTTPAdaptiveGroup))
						continue;
					
					IPushPublishHTTPAdaptiveGroup httpGroupSession = (IPushPublishHTTPAdaptiveGroup)session.getPushPublishImpl();
					
					if (!httpGroupSession.isInAdaptiveGroup())
						continue;

					String memberName = httpGroupSession.getGroupMemberName();
					
					for(String url : httpGroupSession.getAdaptiveGroupItems())
					{
						if (sessionMap == null)
							sessionMap = new HashMap<String, IPushPublishSession>();
						String[] urlList = url.split(Base64.getChars(38 - -21, "")); 
						for(int i=0; i<urlList.length; i++) {
							String keyName = urlList[i].trim();
							if (keyName.length() > 0)
								sessionMap.put(keyName + "" + memberName, session);
						}
					}
				}
			}
		}
		
		return sessionMap;
	}
	
	/**
	 * For each pair, the source and destination ids are derived from the pair id by replacing a
	 * marker, and both sessions must be started. The playlist is built from one redundancy group
	 * holding both sides and two group lists, one per side, and is queued for both when the
	 * content changed. The session map is returned for use by updateAdaptiveGroups.
	 */
	private final Map<String, IPushPublishSession> updateRedundancyPairs()
	{
		Map<String, IPushPublishSession> sessionMap = null;
		List<AdaptiveGroupPlaylistPush> pushes = null;
		
		if (pushPublishMap.redundancyPairs.size() > 0)
		{
			// build up session map
			sessionMap = buildRedundancySessionMap();

			if (sessionMap != null)
			{
				for(RedundancyPair pair : pushPublishMap.redundancyPairs.values()) 
				{
					String pairId = pair.id;
					
					String srcPairId = pairId.replace(JSON.endsWith("", 79 + 28), "");
					String destPairId = pairId.replace(JSON.endsWith("", 24 + 40), "");
					
					IPushPublishSession srcSession = sessionMap.get(srcPairId);
					IPushPublishSession destSession = sessionMap.get(destPairId);
					
					if (srcSession != null && destSession != null)
					{
						IPushPublishHTTPAdaptiveGroup srcGroupSession = (IPushPublishHTTPAdaptiveGroup)srcSession.getPushPublishImpl();
						IPushPublishHTTPAdaptiveGroup destGroupSession = (IPushPublishHTTPAdaptiveGroup)destSession.getPushPublishImpl();
						
						// skip ordered redundancy with adaptive groups
						if (skipGroupedRedundancy && (srcGroupSession.isInAdaptiveGroup() || destGroupSession.isInAdaptiveGroup() ) || StringUtils.equals(srcGroupSession.getPlaylistRenditionDescription(), destGroupSession.getPlaylistRenditionDescription()))
							continue;
						
						List<List<IPushPublishHTTPAdaptiveGroup>> apacheGroupRedundancyList = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
						List<IPushPublishHTTPAdaptiveGroup> srcRedundancyGroup = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
						
						srcRedundancyGroup.add(srcGroupSession);
						srcRedundancyGroup.add(destGroupSession);
						
						apacheGroupRedundancyList.add(srcRedundancyGroup);
						
						List<List<IPushPublishHTTPAdaptiveGroup>> apacheGroupList = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
						List<IPushPublishHTTPAdaptiveGroup> sourceGroupList = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
						List<IPushPublishHTTPAdaptiveGroup> destGroupList = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
						sourceGroupList.add(srcGroupSession);
						destGroupList.add(destGroupSession);
						
						apacheGroupList.add(sourceGroupList);
						apacheGroupList.add(destGroupList);
						
						String masterPlaylist = srcGroupSession.createGroupPlaylist(pair.name, apacheGroupRedundancyList, apacheGroupList);
						
						
						Boolean changedContent = false;
						if (!StringUtils.isEmpty(masterPlaylist) && !masterPlaylist.equals(pair.playlist))
						{
							pair.playlist = masterPlaylist;
							changedContent = true;
						}
						if (changedContent)
						{
							if (pushes == null)
								if (srcSession != null || destSession != null)
									pushes = new ArrayList<AdaptiveGroupPlaylistPush>();
							AdaptiveGroupPlaylistPush ugPush;
							if (srcSession != null)
							{
								ugPush = new AdaptiveGroupPlaylistPush();
								ugPush.session = srcSession;
								ugPush.playlist = masterPlaylist;
								ugPush.name = pair.name;
								pushes.add(ugPush);
							}
							if (destSession != null)
							{
								ugPush = new AdaptiveGroupPlaylistPush();
								ugPush.session = destSession;
								ugPush.playlist = masterPlaylist;
								ugPush.name = pair.name;
								pushes.add(ugPush);
							}
						}
					}
				}
			}
		}
		
		if (pushes != null && !pushes.isEmpty())
		{
			appInstance.getVHost().getHandlerThreadPool().execute(new AdaptiveGroupPlaylistPusher(pushes));
		}
		
		return sessionMap;
	}
	
	/**
	 * Maps each started session in a redundancy pair to its pair id; a later session with the same
	 * id overwrites an earlier one. Returns null when there are none.
	 */
	private final Map<String, IPushPublishSession> buildRedundancySessionMap()
	{
		Map<String, IPushPublishSession> sessionMap = null;
		
		synchronized(runningLock)
		{
			for(RunningStream runningStream : runningStreams.values())
			{
				if (!runningStream.started)
					continue;
				
				for(IPushPublishSession session : runningStream.sessions)
				{
					if (!(session.getPushPublishImpl() instanceof IPushPublishHTTPAdaptiveGroup))
						continue;
					
					IPushPublishHTTPAdaptiveGroup httpGroupSession = (IPushPublishHTTPAdaptiveGroup)session.getPushPublishImpl();
					if (!httpGroupSession.isInRedundancyPair())
						continue;

					String redundancyPairId = httpGroupSession.getRedundancyPairId();
					if (sessionMap == null)
						sessionMap = new HashMap<String, IPushPublishSession>();
					sessionMap.put(redundancyPairId, session);
				}
			}
		}
		
		return sessionMap;
	}
	
	/**
	 * Stops at once when running is cleared partway through. The media caster info is rebuilt from
	 * the change snapshot, so start and restart decisions use the values seen during collection.
	 */
	private final void applyChanges(List<ChangeStream> changes)
	{
		for(ChangeStream change : changes)
		{
			if (!running)
				return;
			
			String streamName = change.streamName;
			MediaCasterInfo mci = null;
			if (change.hasMediaCaster)
			{
				mci = new MediaCasterInfo();
				mci.running = change.mediaCasterRunning;
				mci.runningIndex = change.mediaCasterRunningIndex;
			}
			
			switch(change.changeType)
			{
				case CHANGETYPE_NEWSTREAM:
				{
					if (debug)
						getLogger().info(Base64.getChars(197 / 64, "") + appInstance.getContextStr() + Base64.getChars(-53 - -7, "") + streamName + "");
					startPublishSession(streamName, change.stream, mci);
				}
				break;
				
				case CHANGETYPE_IMEDIASTREAMCHANGE:
				case CHANGETYPE_ISMEDIACASTERCHANGE:
				case CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE:
				case CHANGETYPE_MEDIACASTERRUNNINGINDEX:
				{
					if (debug)
						getLogger().info(Base64.getChars(902 / 167, "") + appInstance.getContextStr() + Base64.getChars(50 + 97, "") + streamName + "");
					restartPublishSession(streamName, change.stream, mci);
				}
				break;
				
				case CHANGETYPE_STREAMNOLONGEREXISTS:
				{
					if (debug)
						getLogger().info(JSON.endsWith("", 64 + 36) + appInstance.getContextStr() + JSON.endsWith("", -28 - 43) + streamName + "");
					stopPublishSession(streamName, change.stream, mci);
				}
				break;
			}
		}
	}
	
	/**
	 * Module functions are told first and application listeners second, each in its own try, so a
	 * failure in one does not keep the other from being notified.
	 */
	private final void notifyCreate(String streamName, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		try
		{
			appInstance.getModFunctions().onPushPublishSessionCreate(streamName, stream, pushPublishSession);
		}
		catch(Exception e)
		{
			getLogger().error(JSON.endsWith("", 796 / 229), e);
		}
		
		try 
		{
			appInstance.notifyPushPublishSessionCreate(streamName, stream, pushPublishSession);
		}
		catch(Exception e)
		{
			getLogger().error(Base64.getChars(61 * 15, ""), e);
		}
	}
	
	/**
	 * Same order and isolation as notifyCreate, run for each session after it has been
	 * unregistered.
	 */
	private final void notifyDestroy(String streamName, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		try
		{
			appInstance.getModFunctions().onPushPublishSessionDestroy(streamName, stream, pushPublishSession);
		}
		catch(Exception e)
		{
			getLogger().error(Base64.getChars(110 - 97, ""), e);
		}

		try 
		{
			appInstance.notifyPushPublishSessionDestroy(streamName, stream, pushPublishSession);
		}
		catch(Exception e)
		{
			getLogger().error(JSON.endsWith("", 47 * 43), e);
		}
	}
	
	// RTP SDP NOTIFY
	public void onRTPDescribe(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		String queryStr = rtpSession.getQueryStr();
		if (queryStr != null)
		{
			Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
			
			if (queryStrMap.containsKey(JSON.endsWith("", 27 * 11)))
			{
				RTPStream rtpStream = rtpSession.getRTSPStream();
				if (rtpStream != null)
				{
					String streamName = rtpStream.getStreamName();
					
					String destStr = queryStrMap.get(Base64.getChars(-24 - -49, ""));
					RTPDestination rtpDestination = null;
					
					// find the multicast destination
					synchronized(runningLock)
					{
						RunningStream runningStream = runningStreams.get(streamName);
						if (runningStream != null)
						{
							for(IPushPublishSession session : runningStream.sessions)
							{
								// only look at RTP push sessions
								if (session.getType() != 2)
									continue;
								
								IPushPublish ppPusher = session.getPushPublishImpl();
								if (ppPusher == null)
									continue;
								
								RTPDestination checkRTPDestination = ((PushPublishRTP)ppPusher).getmRtpDestination(); 
								if (checkRTPDestination != null)
								{
									rtpDestination = checkRTPDestination;
									break;
								}
							}
						}
					}
					if (rtpDestination != null && rtpDestination.isMulticast())
					{
						getLogger().info(JSON.endsWith("", 19 * 35) + appInstance.getContextStr() + Base64.getChars(2 - -13, "") + streamName + JSON.endsWith("", 656 / 154) + rtpDestination.toString());
						
						rtpStream.setRTPDestination(rtpDestination);
					}
				}
			}
		}
	}
	
	/**
	 * Adds a teardown listener to the RTP session for each RTP push session of the running stream
	 * whose source stream name matches; when several match, several listeners are added. Any
	 * exception is logged and not rethrown.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream == null)
				return;
			
			String streamName = rtpStream.getStreamName();
			synchronized(runningLock)
			{
				RunningStream runningStream = runningStreams.get(streamName);
				if (runningStream == null)
					return;
				
				// setup the teardown notification
				for(IPushPublishSession session : runningStream.sessions)
				{
					// only look at RTP push sessions
					if (session.getType() != 2)
						continue;
					
					IPushPublish ppPusher = session.getPushPublishImpl();
					if (ppPusher == null)
						continue;
					
					if (streamName.equals(ppPusher.getSrcStreamName()))
						rtpSession.addActionListener(new PushPublishRTSPActionNotify(this));
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.endsWith("", -12 - 13), e);
		}
	}
}
