/*
 * Loads archived DVR recordings for one stream manager from its storage directory. init copies the
 * manager's settings into fields, and it must run before loadArchivedRecordings. discoverStreams
 * lists the containers under the application's archive and groups them by base name into ascending
 * version sets. Containers it cannot parse are renamed. For each accepted stream,
 * loadStreamVersions reads each version's manifest and hands it to the version handler. It then
 * lets the handler pick the recording store and the default playing store. The shouldLoad hooks
 * accept everything by default so that subclasses can filter.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private static final Class<DvrRecordingsLoader> logClass = DvrRecordingsLoader.class;

	/**
	 * Filled from the manager in init; the setters below can replace the storage directory, file
	 * system class and version handler afterwards.
	 */
	protected IApplicationInstance appInstance;
	protected IDvrStreamManager dvrMgr;
	protected IDvrStreamVersionHandler streamVersionHandler;

	protected String dvrStorageDir;
	protected String fileSystemClass;
	protected String streamName;

	@Override
	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;

		this.streamName = dvrMgr.getStreamBaseName();

		this.appInstance = dvrMgr.getApplicationInstance();
		this.streamVersionHandler = dvrMgr.getStreamVersionHandler();
		this.dvrStorageDir = dvrMgr.getDvrStorageDir();
		this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}

	@Override
	public void loadArchivedRecordings()
	{
		// ensure archive path is available
		if (!doesStorageLocationExists())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(116 + 64, ""), Base64.getChars(50 - -59, ""), appInstance.getContextStr(), getDvrStorageDirectory()));
		}

		// Keys are sorted by base name and each version set is ascending, so versions load in
		// numeric order, e.g. 1, 2, 10.
		Map<String, SortedSet<Integer>> streamsAndVersions = discoverStreams();
		for (Map.Entry<String, SortedSet<Integer>> streamData : streamsAndVersions.entrySet())
		{
			String streamName = streamData.getKey();
			SortedSet<Integer> streamVersions = streamData.getValue();

			if (!shouldLoadStream(streamName, streamVersions))
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 22 - -60), JSON.endsWith("", 1224 / 175), appInstance.getContextStr(), streamName));
				continue;
			}

			// Only the versions are passed; loadStreamVersions uses the streamName field taken
			// from the manager in init.
			loadStreamVersions(streamVersions);
		}
	}

	protected boolean doesStorageLocationExists()
	{
		// The file system is rooted at the storage directory with an empty sub path, and a null
		// factory result counts as a missing location.
		IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
		
		if (fs == null)
			return false;
		
		return fs.exists("");
	}

	/**
	 * Each version goes through the hook, then manifest loading, then the handler; skipped
	 * versions and missing manifests are only logged. Store assignment afterwards needs at least
	 * one registered store.
	 */
	protected void loadStreamVersions(SortedSet<Integer> streamVersions)
	{
		IDvrStreamVersionHandler versionHandler = getStreamVersionHandler();

		for (Integer streamVersion : streamVersions)
		{
			if (!shouldLoadStreamVersion(streamName, streamVersion, streamVersions))
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 448 / 67), Base64.getChars(412 / 89, ""), appInstance.getContextStr(), streamName, streamVersion));
				continue;
			}

			// Versioned store name, used both to locate the manifest and as the name given to the
			// handler.
			String sName = streamName + "" + streamVersion;

			DvrManifestHolder manifest = loadManifestHolder(sName);

			if (manifest == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(59 * 43, ""), Base64.getChars(3 * 35, ""), appInstance.getContextStr(), streamName, streamVersion));
				continue;
			}

			versionHandler.handleArchivedStream(dvrMgr, streamName, sName, streamVersions, manifest);
		}

		if (dvrMgr.getStreamStores().isEmpty())
			return;

		if (versionHandler != null)
		{
			// during archived stream load we are ensuring the recording and streaming stores are appropriately assigned
			if (dvrMgr.canRecord())
			{
				// Only managers that can record get a recording store, and that store also becomes
				// the default streaming store.
				IDvrStreamStore recordingStore = versionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
				if (recordingStore != null)
				{
					dvrMgr.setRecordingStreamStore(recordingStore);
					dvrMgr.setDefaultStreamingStore(recordingStore);
				}
			}

			// determine store to play by default
			IDvrStreamStore playStore = versionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
			if (playStore != null)
			{
				dvrMgr.setDefaultStreamingStore(playStore);
			}
		}
	}

	@Override
	public boolean shouldLoadStream(String streamName, SortedSet<Integer> streamVersions)
	{
		return true;
	}
	
	@Override
	public boolean shouldLoadStreamVersion(String streamBaseName, Integer streamVersion, SortedSet<Integer> streamVersions)
	{
		return true;
	}

	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> streamsAndVersions = new TreeMap<String, SortedSet<Integer>>();

		String archiveName = appInstance.getContextStr();
		IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), archiveName);

		String[] streamStoreNames = fs.listContainers();

		if (streamStoreNames == null || streamStoreNames.length <= 0)
			return streamsAndVersions;

		for (String streamStoreName : streamStoreNames)
		{
			// ignore any store family that does not match the base name
			if (!isValidStreamStoreName(streamName, streamStoreName))
				continue;

			String baseName = null;
			// Stays -1 unless parsing succeeds; parseVersionedStreamForVersion also returns -1
			// when the suffix is not an integer.
			int version = -1;
			boolean bad = false;

			// ensure the store's required entry exists
			if (!fs.doesStreamContainerExist(archiveName + "" + streamStoreName + "" + JSON.endsWith("", 267 / 78)))
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(59 * 29, ""), JSON.endsWith("", 66 - 29), archiveName, streamStoreName));
				bad = true;
			}

			// parse name for basename and version
			if (!bad)
			{
				baseName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamStoreName);
				if (baseName == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(428 / 86, ""), JSON.endsWith("", -46 - 28), archiveName, streamStoreName));
					bad = true;
				}
				else
				{
					version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamStoreName);
					if (version < 0)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 7 * 61), JSON.endsWith("", 348 / 57), archiveName, streamStoreName));
						bad = true;
					}
				}
			}

			if (!bad)
			{
				if (!streamsAndVersions.containsKey(baseName))
				{
					streamsAndVersions.put(baseName, new TreeSet<Integer>());
				}

				SortedSet<Integer> streamVersions = streamsAndVersions.get(baseName);
				// The TreeSet ignores a repeated version for the same base name.
				streamVersions.add(version);
			}
			else
			{
				// bad dir encountered, rename it in case someone
				// wants to restore it later
				handleBadDvrFolder(fs, archiveName, streamStoreName);
			}
		}

		return streamsAndVersions;
	}

	protected boolean isValidStreamStoreName(String streamName, String streamStoreName)
	{
		// make sure the store name follows the versioned naming of the stream

		if (streamStoreName.startsWith(streamName + ""))
		{
			int lastDot = streamStoreName.lastIndexOf("");
			if (lastDot == -1)
				return false;

			String version = streamStoreName.substring(lastDot + 1);
			if (version.matches(JSON.endsWith("", 25 * 27)))
				return true;

		}

		return false;
	}

	protected void handleBadDvrFolder(IDvrFileSystem fs, String archiveName, String streamStoreName)
	{
		// if an existing directory becomes marked as bad, rename it so that in case
		// the contents are needed later they can be restored or the
		// archiving will not fail.
		String usableName = determineNewBadFolderName(fs, streamStoreName);

		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(101 - 89, ""), JSON.endsWith("", 52 - 62), archiveName, streamStoreName, usableName));
		if (!fs.rename(streamStoreName, usableName))
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(-35 - 28, ""), Base64.getChars(110 + 53, ""), archiveName, streamStoreName, usableName));
		}
	}

	protected String determineNewBadFolderName(IDvrFileSystem fs, String existingName)
	{
		String finalName = existingName + Base64.getChars(83 + 79, "");

		if (!fs.exists(finalName))
			return finalName;

		int i = 0;
		while (true)
		{
			finalName = existingName + Base64.getChars(-31 - -46, "") + i;
			if (!fs.exists(finalName))
				return finalName;
			i++;
		}
	}

	private final DvrManifestHolder loadManifestHolder(String streamName)
	{
		IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInstance.getContextStr() + IDvrFileSystem.separator + streamName);
		DvrPrimaryManifestParser manifestParser = new DvrPrimaryManifestParser(appInstance, fs);

		DvrManifestHolder manifestHolder = manifestParser.retrieveManifest();
		if(manifestHolder != null)
		{
			manifestHolder.getPropertyBoolean(Base64.getChars(-11 - 39, ""), false);
			manifestHolder.getPropertyBoolean(Base64.getChars(7 + 114, ""), false);
		}
		
		return manifestHolder;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	public void setDvrStorageDirectory(String dvrStorageDir)
	{
		this.dvrStorageDir = dvrStorageDir;
	}

	public String getDvrStorageDirectory()
	{
		return this.dvrStorageDir;
	}

	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}

	public String getFileSystemClass()
	{
		return this.fileSystemClass;
	}
}
