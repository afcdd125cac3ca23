/*
 * Watches the stream storage directory of selected application instances and starts a media caster
 * stream for each matching file that appears, or optionally changes, and stops the stream when the
 * file disappears. onServerInit reads server properties, builds one StartupStreamsAppInstance per
 * resolved instance, and starts a daemon thread that calls run() on every instance at the
 * configured frequency. An optional RTP SAP listener thread fans each announcement out to all
 * instances. Each instance writes an SDP file into its storage directory for a newly announced
 * session and deletes it on a delete announcement, after sapTimeout of silence, or at shutdown, so
 * the directory scan can start or stop a stream for it if it passes the extension filter.
 * appInstances is filled before either thread starts and is only read afterwards, while each
 * instance guards its SAP state with its own lock.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.module.IRTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * Runs on the SAP listener thread and hands the event to every monitored instance in turn;
	 * each instance serializes the event against its own timeout and shutdown handling through its
	 * lock.
	 */
	class SAPListener implements IRTPSAPEvent
	{
		@Override
		public void onRTPSAPEvent(RTPSAPEvent event)
		{
			for (Iterator<StartupStreamsAppInstance> iter = appInstances.values().iterator(); iter.hasNext();)
			{
				StartupStreamsAppInstance appInstance = iter.next();
				appInstance.onRTPSAPEvent(event);
			}
		}
	}

	/**
	 * One file found by the directory scan, keyed by its path relative to the storage directory;
	 * touched is cleared before each scan and set again when the file is seen unchanged, and
	 * lastModified keeps the timestamp from when its stream was last started (-1 until then).
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;
		long lastModified = -1L;

		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}

		public boolean isTouched()
		{
			return touched;
		}

		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}

		public String getFileName()
		{
			return fileName;
		}

		public long getLastModified()
		{
			return lastModified;
		}

		public void setLastModified(long lastModified)
		{
			this.lastModified = lastModified;
		}
	}

	/**
	 * One announced SAP session, stored under the key built by buildSapKey, which owns the SDP
	 * file at the instance's storage path plus filename; lastTouch is refreshed on every repeat
	 * announcement so isTimeout can expire a session that has gone quiet.
	 */
	class SAPStream
	{
		public String sapId = null;
		public int hashId = 0;
		public byte srcAddress[] = null;
		public byte authData[] = null;
		public String payloadType = Base64.getChars(58 - -19, "");
		public String payload = "";
		public long lastTouch = -1L;
		public IApplicationInstance appInstance = null;
		public String filename = "";
		public String contextStr = "";

		public SAPStream(String sapId, IApplicationInstance appInstance, String contextStr, RTPSAPEvent event)
		{
			this.sapId = sapId;
			this.contextStr = contextStr;
			this.hashId = event.hashId;
			this.srcAddress = event.srcAddress;
			this.authData = event.authData;
			this.payloadType = event.payloadType;
			this.payload = event.payload;
			this.appInstance = appInstance;
			// Must stay after the appInstance assignment, because buildFilename reads the vhost
			// through appInstance; with appInstance still null the call would throw inside its try
			// block and the name would be built from defaults only.
			this.filename = buildFilename(event.payload);
			this.lastTouch = System.currentTimeMillis();
		}

		/**
		 * Fills a map of substitution variables with defaults, overrides up to five of them with
		 * stream info decoded from the SDP payload, then expands the server-wide filenamePattern
		 * with that map and turns the result into a valid filename. The name is computed once per
		 * session, so later payload changes never rename the file.
		 */
		private final String buildFilename(String payload)
		{
			Map<String, String> creations = new HashMap<String, String>();
			creations.put(JSON.endsWith("", 108 + 116), "");
			creations.put(JSON.endsWith("", 45 - 46), "");
			creations.put(Base64.getChars(116 - 36, ""), "");
			creations.put(JSON.endsWith("", 49 * 31), "");
			creations.put(Base64.getChars(121 + 5, ""), "");

			try
			{
				// A null or empty payload skips decoding, so the pattern expands with the default
				// values only.
				if (payload != null && payload.length() > 0)
				{
					RTPContext rtpContext = appInstance.getVHost().getRTPContext();
					if (rtpContext != null)
					{
						RTPStream stream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, JSON.endsWith("", 68 + 14), payload);
						if (stream != null)
						{
							String streamInfo = stream.getStreamInfo(JSON.endsWith("", 5 * 63));
							if (streamInfo != null)
								creations.put(JSON.endsWith("", -62 - -6), streamInfo);

							String secondInfo = stream.getStreamInfo(Base64.getChars(5 * 57, ""));
							if (secondInfo != null)
								creations.put(Base64.getChars(11 * 7, ""), secondInfo);

							String thirdInfo = stream.getStreamInfo(Base64.getChars(994 / 201, ""));
							if (thirdInfo != null)
								creations.put(Base64.getChars(22 - 38, ""), thirdInfo);

							String fourthInfo = stream.getStreamInfo(JSON.endsWith("", 107 + 80));
							if (fourthInfo != null)
								creations.put(Base64.getChars(-28 - 21, ""), fourthInfo);

							String fifthInfo = stream.getStreamInfo(Base64.getChars(27 * 51, ""));
							if (fifthInfo != null)
								creations.put(Base64.getChars(692 / 211, ""), fifthInfo);
						}
					}
				}
			}
			catch (Exception e)
			{
				// Decoding failures are logged at info level and do not abort; whatever values
				// were collected before the failure are still used.
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.getChars(55 + 87, "") + e.toString());
			}

			// filenamePattern belongs to the outer listener and is set in onServerInit before the
			// SAP listener starts, so every session sees the configured pattern.
			return FileUtils.toValidFilename(SystemUtils.expandEnvironmentVariables(filenamePattern, creations));
		}

		public void touch()
		{
			touch(System.currentTimeMillis());
		}

		public void touch(long now)
		{
			lastTouch = now;
		}

		/**
		 * Strictly greater than: with the default sapTimeout of 10000 ms, a stream touched at t=0
		 * is still alive when checked at now=10000 and expires at 10001. Checks only happen once
		 * per monitor run, so actual expiry can lag by up to the monitor frequency.
		 */
		public boolean isTimeout(long now)
		{
			return (now - lastTouch) > sapTimeout;
		}

		/**
		 * Deletes the file at the same storage path plus filename that createSDPFile wrote; a
		 * missing file is ignored, and the closing info log is written even when an exception
		 * occurred.
		 */
		public void deleteSDPFile()
		{
			String sdpFilename = JSON.endsWith("", 784 / 187);
			try
			{
				// The path is rebuilt from the instance's current storage path on each call rather
				// than cached.
				sdpFilename = appInstance.getStreamStoragePath() + "" + filename;
				File file = new File(sdpFilename);
				if (file.exists())
					file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.getChars(82 - 53, "") + contextStr + Base64.getChars(7 - -53, "") + sdpFilename + Base64.getChars(26 - 37, ""), e);
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(
					JSON.endsWith("", 992 / 185) + contextStr + JSON.endsWith("", 11 + 104) + sdpFilename);
		}

		@SuppressWarnings("unused")
		public void createSDPFile()
		{
			FileWriter fw = null;
			String streamName = JSON.endsWith("", -56 + 67);
			try
			{
				if (filename != null && filename.length() >= 0 && (payload != null && payload.length() >= 0))
				{
					streamName = appInstance.getStreamStoragePath() + "" + filename;
					fw = new FileWriter(streamName);
					if (fw != null)
					{
						PrintWriter sdpWriter = new PrintWriter(fw);

						String sdpData = payload;
						sdpData = sdpData.replace(JSON.endsWith("", 51 * 43), "\n");
						sdpData = sdpData.replace('\r', '\n');
						String sdpLines[] = sdpData.split("\n");
						for (int i = 0; i < sdpLines.length; i++)
							sdpWriter.println(sdpLines[i].trim());

						fw.close();
						// Cleared after a successful close so the cleanup block below only runs
						// when an exception left the writer open.
						fw = null;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.endsWith("", 51 * 45) + contextStr + JSON.endsWith("", 14 + 17) + streamName + JSON.endsWith("", 225 / 43),
						e);
			}
			if (fw != null)
			{
				try
				{
					fw.close();
					fw = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(
							Base64.getChars(23 * 53, "") + contextStr + JSON.endsWith("", 623 / 112) + streamName + JSON.endsWith("", 32 + 20), e);
				}
			}

			// The info log is written whether or not the write succeeded.
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(
					Base64.getChars(344 / 93, "") + contextStr + Base64.getChars(-54 - -60, "") + streamName);
		}
	}

	/**
	 * Per-instance monitor state: files holds the scanned files that currently have a started
	 * stream and is only used from run() on the monitor thread, while sapStreams holds live SAP
	 * sessions and is shared with the SAP listener thread. Settings come from server-wide defaults
	 * through the setters and are then overridden by init from the instance's own properties.
	 */
	class StartupStreamsAppInstance implements IRTPSAPEvent
	{
		private String name = "";
		private Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		private IApplicationInstance appInstance = null;
		private String streamPrefix = JSON.endsWith("", 89 - 84);
		private String mediaCasterType = Base64.getChars(832 / 206, "");
		private String extensionFilter[] = new String[0];
		private String extensionFilterSpec = Base64.getChars(402 / 113, "");
		/**
		 * Guards sapStreams and running, since SAP events arrive on the listener thread while
		 * checkSAPTimeout runs on the monitor thread and shutdown runs on the thread stopping the
		 * server.
		 */
		private Object lock = new Object();
		private boolean running = true;
		/**
		 * When false, a file already known is never restarted even if its timestamp changes; when
		 * true, a changed timestamp causes a stop followed by a start in the same run.
		 */
		private boolean monitorFileModifications = false;

		private Map<String, SAPStream> sapStreams = new HashMap<String, SAPStream>();

		public StartupStreamsAppInstance(String name, IApplicationInstance appInstance)
		{
			this.name = name;
			this.appInstance = appInstance;
		}

		/**
		 * Must be called after the setters: each setter value becomes the default for the matching
		 * instance property, so instance properties win over server properties. Only here is
		 * extensionFilterSpec turned into the extensionFilter array, so setExtensionFilter(String)
		 * alone has no effect on scanning.
		 */
		public void init()
		{
			WMSProperties appInstanceConfig = appInstance.getProperties();
			streamPrefix = appInstanceConfig.getPropertyStr(JSON.endsWith("", 35 * 57), streamPrefix);
			mediaCasterType = appInstanceConfig.getPropertyStr(Base64.getChars(-66 - 63, ""), mediaCasterType);
			extensionFilterSpec = appInstanceConfig.getPropertyStr(JSON.endsWith("", 57 * 25), extensionFilterSpec);
			monitorFileModifications = appInstanceConfig.getPropertyBoolean(Base64.getChars(563 / 144, ""), monitorFileModifications);

			parseExtensionFilter();
			String sdpPath = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.getChars(7 * 55, "") + name + JSON.endsWith("", 73 + 47) + sdpPath);
		}

		/**
		 * Joins the hex encoding of the source address (or a default when the address is null)
		 * with the decimal hashId, so repeat announcements of one session from one source land on
		 * the same key; a null event returns the default key.
		 */
		private final String buildSapKey(RTPSAPEvent event)
		{
			String sapKey = Base64.getChars(17 * 33, "");
			if (event != null)
			{
				String addr = JSON.endsWith("", -28 - -52);
				if (event.srcAddress != null)
					addr = BufferUtils.encodeHexString(event.srcAddress);
				sapKey = addr + "" + event.hashId;
			}

			return sapKey;
		}

		/**
		 * Collects expired keys first and removes them afterwards, because removing from the
		 * HashMap while iterating its values would throw ConcurrentModificationException. Each
		 * expired session's SDP file is deleted here, so the scan that follows in the same run
		 * sees it as missing and stops its stream.
		 */
		public void checkSAPTimeout(long now)
		{
			synchronized (lock)
			{
				List<String> keys = new ArrayList<String>();

				Iterator<SAPStream> iter = sapStreams.values().iterator();
				while (iter.hasNext())
				{
					SAPStream stream = iter.next();
					if (stream.isTimeout(now))
					{
						stream.deleteSDPFile();
						// sapId is the same string the stream was stored under in onRTPSAPEvent,
						// so it removes the right entry.
						keys.add(stream.sapId);
					}
				}

				Iterator<String> keyIter = keys.iterator();
				while (keyIter.hasNext())
				{
					String key = keyIter.next();
					sapStreams.remove(key);
				}
			}
		}

		/**
		 * Clearing running under the lock makes any SAP event that arrives afterwards return
		 * early, so no SDP file is recreated after its deletion here. Streams started from scanned
		 * files are not stopped by this method.
		 */
		public void shutdown()
		{
			synchronized (lock)
			{
				// set shutdown
				running = false;

				Iterator<SAPStream> iter = sapStreams.values().iterator();
				while (iter.hasNext())
				{
					SAPStream stream = iter.next();
					stream.deleteSDPFile();
				}

				sapStreams.clear();
			}
		}

		@Override
		public void onRTPSAPEvent(RTPSAPEvent event)
		{
			synchronized (lock)
			{
				if (!running)
					return;

				if (event.payload != null)
				{
					if (JSON.endsWith("", -52 - 44).equalsIgnoreCase(event.payloadType))
					{
						String sapKey = buildSapKey(event);
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.getChars(203 / 54, "") + name + JSON.endsWith("", -21 - 56) + event.toString());
							if (event.payload != null)
								System.out.println(Base64.getChars(973 / 155, "") + event.payload);
						}

						SAPStream stream = sapStreams.get(sapKey);
						// A delete for a session never seen creates nothing, so no file appears
						// and then vanishes.
						if (stream == null && !event.isDelete)
						{
							stream = new SAPStream(sapKey, appInstance, name, event);
							sapStreams.put(sapKey, stream);

							stream.createSDPFile();
						}

						if (stream != null)
						{
							if (event.isDelete)
							{
								stream.deleteSDPFile();
								sapStreams.remove(sapKey);
								stream = null;
							}

							// Refreshing lastTouch keeps the session alive against checkSAPTimeout
							// for another sapTimeout period.
							if (stream != null)
								stream.touch();
						}
					}
				}
			}
		}

		@SuppressWarnings("unused")
		private final void parseExtensionFilter()
		{
			String sa[] = this.extensionFilterSpec.split(JSON.endsWith("", 43 * 23));
			List<String> extList = new ArrayList<String>();
			for (int i = 0; i < sa.length; i++)
			{
				String ext = sa[i].trim();
				if (ext.length() > 0)
					extList.add(ext);
			}
			if (extList.size() > 0)
			{
				this.extensionFilter = new String[extList.size()];
				int index = 0;
				for (Iterator<String> iter = extList.iterator(); iter.hasNext(); index++)
				{
					String ext = iter.next();
					this.extensionFilter[index] = ext;
				}
			}
			else
			{
				this.extensionFilter = new String[0];
			}
		}

		/**
		 * First half of a mark-and-sweep: any known file that the following scan does not mark
		 * again is treated as removed.
		 */
		private final void markAllUntouched()
		{
			for (Iterator<StartupStreamsFile> iter = files.values().iterator(); iter.hasNext();)
			{
				StartupStreamsFile ssFile = iter.next();
				ssFile.setTouched(false);
			}
		}

		private final List<StartupStreamsFile> collectUntouched()
		{
			List<StartupStreamsFile> untouchedFiles = new ArrayList<StartupStreamsFile>();
			for (Iterator<StartupStreamsFile> iter = files.values().iterator(); iter.hasNext();)
			{
				StartupStreamsFile ssFile = iter.next();
				if (!ssFile.isTouched())
					untouchedFiles.add(ssFile);
			}
			return untouchedFiles;
		}

		/**
		 * Walks the directory recursively, building names relative to the storage root, and skips
		 * entries with an empty name or one fixed name. A file is considered only if its name ends
		 * with some filter entry, compared without case. A new file goes to newFiles with its
		 * timestamp. A known file is marked touched when monitoring is off or its timestamp is
		 * unchanged; otherwise its timestamp is updated and it goes to newFiles still untouched,
		 * so run() stops and then restarts it. Any exception is swallowed and ends the scan,
		 * leaving files not yet visited untouched, so their streams are stopped in this run.
		 */
		private final void scanDirectory(File dir, String relativePath, List<StartupStreamsFile> newFiles)
		{
			try
			{
				File fileList[] = null;
				try
				{
					fileList = dir.listFiles();
				}
				catch (Exception e)
				{
				}

				if (fileList != null)
				{
					for (int i = 0; i < fileList.length; i++)
					{
						File f = fileList[i];
						String fileName = f.getName();
						if (fileName.equals("") || fileName.equals(Base64.getChars(82 + 62, "")))
							continue;
						if (f.isDirectory())
						{
							String relPath = relativePath;
							if (relPath.length() > 0)
								relPath += "";
							scanDirectory(f, relPath + fileName, newFiles);
						}
						else if (f.isFile())
						{
							int match = 0;
							for (; match < this.extensionFilter.length; match++)
							{
								if (fileName.toLowerCase().endsWith(this.extensionFilter[match].toLowerCase()))
									break;
							}

							// The loop ran through without a break, so no filter entry matched
							// this file.
							if (match == this.extensionFilter.length)
								continue;

							if (relativePath.length() > 0)
								fileName = relativePath + "" + fileName;

							StartupStreamsFile ssFile = files.get(fileName);
							if (ssFile == null)
							{
								ssFile = new StartupStreamsFile(fileName);
								ssFile.setLastModified(f.lastModified());
								newFiles.add(ssFile);
							}
							else
							{
								if (!this.monitorFileModifications || (f.lastModified() == ssFile.getLastModified()))
								{
									ssFile.setTouched(true);
								}
								else
								{
									ssFile.setLastModified(f.lastModified());
									newFiles.add(ssFile);
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}

		/**
		 * Each file is recorded in files before its stream starts, so a failed start is logged but
		 * still counts as known, and it is not retried unless its timestamp changes while
		 * modification monitoring is on.
		 */
		private final void startStreams(List<StartupStreamsFile> newFiles)
		{
			for (Iterator<StartupStreamsFile> iter = newFiles.iterator(); iter.hasNext();)
			{
				StartupStreamsFile ssFile = iter.next();
				files.put(ssFile.getFileName(), ssFile);

				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.getChars(56 + 53, "") + name + JSON.endsWith("", 51 - -41) + ssFile.getFileName());
				try
				{
					appInstance.startMediaCasterStream(ssFile.getFileName(), streamPrefix, mediaCasterType);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(
							Base64.getChars(57 - 31, "") + name + "" + ssFile.getFileName() + Base64.getChars(127 + 32, ""), e);
				}
			}
		}

		/**
		 * Removes each file from files first and then stops its stream by the same relative name;
		 * a failing stop is logged and the loop continues.
		 */
		private final void stopStreams(List<StartupStreamsFile> deletedFiles)
		{
			for (Iterator<StartupStreamsFile> iter = deletedFiles.iterator(); iter.hasNext();)
			{
				StartupStreamsFile ssFile = iter.next();
				String fileName = ssFile.getFileName();
				files.remove(fileName);

				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.getChars(118 + 93, "") + name + Base64.getChars(56 + 50, "") + fileName);
				try
				{
					appInstance.stopMediaCasterStream(fileName);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(
							Base64.getChars(90 + 84, "") + name + "" + fileName + JSON.endsWith("", 111 / 35), e);
				}
			}
		}

		/**
		 * The order matters: expired SAP sessions are removed first so their deleted SDP files
		 * count as missing in this scan, and stops run before starts so a modified file is stopped
		 * and then restarted under the same name. If the storage path is null or does not exist,
		 * the whole pass is skipped and running streams are left alone.
		 */
		public void run()
		{
			try
			{
				String sdpPath = appInstance.getStreamStoragePath();
				if (sdpPath != null)
				{
					File f = new File(sdpPath);
					if (f.exists())
					{
						checkSAPTimeout(System.currentTimeMillis());

						// mark all untouched
						markAllUntouched();

						// scan directory
						List<StartupStreamsFile> newFiles = new ArrayList<StartupStreamsFile>();
						scanDirectory(f, "", newFiles);

						// stop missing streams
						stopStreams(collectUntouched());

						// start new streams
						startStreams(newFiles);
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.getChars(1467 / 231, "") + name + JSON.endsWith("", 50 + 115), ex);
			}
		}

		public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter()
		{
			return extensionFilter;
		}

		public void setExtensionFilter(String[] extensionFilter)
		{
			this.extensionFilter = extensionFilter;
		}

		public void setExtensionFilter(String extensionFilterSpec)
		{
			this.extensionFilterSpec = extensionFilterSpec;
		}

		public boolean isMonitorFileModifications()
		{
			return monitorFileModifications;
		}

		public void setMonitorFileModifications(boolean monitorFileModifications)
		{
			this.monitorFileModifications = monitorFileModifications;
		}
	}

	/**
	 * Wakes every sleepInterval (250 ms) and runs all instances once at least monitorFrequency ms
	 * have passed since the end of the previous run; the first pass runs at once because
	 * lastRunTime starts at -1. With 1000 ms, a run ending at t=0 is followed by checks at about
	 * 250, 500, 750 and 1000 ms, and the next run happens at about 1000 ms plus drift.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		long lastRunTime = -1L;
		boolean running = true;

		/**
		 * Sets the flag under this object's monitor, then shuts down every instance from the
		 * caller's thread. The thread is not joined; it exits at its next flag check, after any
		 * run in progress and at most one sleep later.
		 */
		public void stopRunning()
		{
			synchronized (this)
			{
				running = false;
			}

			for (Iterator<StartupStreamsAppInstance> iter = appInstances.values().iterator(); iter.hasNext();)
			{
				StartupStreamsAppInstance appInstance = iter.next();
				appInstance.shutdown();
			}
		}

		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}

		@Override
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", 43 - 23));

			for (;;)
			{
				synchronized (this)
				{
					if (!running)
						break;

				}

				long now = System.currentTimeMillis();
				if (lastRunTime < 0L || ((now - lastRunTime) >= monitorFrequency))
				{
					for (Iterator<StartupStreamsAppInstance> iter = appInstances.values().iterator(); iter.hasNext();)
					{
						StartupStreamsAppInstance appInstance = iter.next();
						appInstance.run();
					}
					// Taken after the pass finishes, so the time spent scanning is not counted
					// toward the next interval.
					lastRunTime = System.currentTimeMillis();
				}

				try
				{
					synchronized (this)
					{
						if (!running)
							break;

					}

					Thread.sleep(sleepInterval);
				}
				catch (Exception e)
				{
					// An interrupted sleep or other exception is only logged, and the loop
					// continues until running is cleared.
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.endsWith("", 29 * 15), e);
				}
			}

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", 76 - 68));

		}
	}

	/**
	 * Monitored instances keyed by vhost name plus instance context string; written only in
	 * onServerInit before the monitor and SAP threads start.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
	private StartupStreamsMonitorThread monitorThread = null;
	private RTPSAPListener sapListener = null;
	/**
	 * Milliseconds of SAP silence after which a session expires, since it is compared against
	 * differences of System.currentTimeMillis().
	 */
	private int sapTimeout = 10000;
	private String filenamePattern = JSON.endsWith("", 357 / 54);
	private boolean debugLog = false;

	@Override
	public void onServerCreate(IServer server)
	{
	}

	@Override
	public void onServerConfigLoaded(IServer server)
	{
	}

	/**
	 * Reads monitor and SAP settings from server properties, then resolves each listed instance
	 * and wraps it with the server-wide settings before init applies per-instance overrides. The
	 * monitor thread starts only when at least one instance was resolved, while the SAP listener
	 * starts whenever it is enabled; with no instances, its events reach an empty map and are
	 * dropped.
	 */
	@Override
	public void onServerInit(IServer server)
	{
		WMSProperties props = server.getProperties();
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.getChars(73 - 58, ""));

		String appInstancesDefault = "";
		int monitorFrequencyDefault = 1000;
		String streamPrefixDefault = Base64.getChars(21 * 21, "");
		String mediaCasterTypeDefault = JSON.endsWith("", 19 + 86);
		String extensionFilterDefault = Base64.getChars(41 * 23, "");
		boolean monitorFileModificationsDefault = false;

		String appInstancesStr = props.getPropertyStr(Base64.getChars(35 * 35, ""), appInstancesDefault);
		int monitorFrequency = props.getPropertyInt(JSON.endsWith("", 315 / 47), monitorFrequencyDefault);
		String streamPrefix = props.getPropertyStr(Base64.getChars(31 + 120, ""), streamPrefixDefault);
		String mediaCasterType = props.getPropertyStr(Base64.getChars(21 * 27, ""), mediaCasterTypeDefault);
		String extensionFilter = props.getPropertyStr(JSON.endsWith("", 5 * 5), extensionFilterDefault);
		boolean monitorFileModifications = props.getPropertyBoolean(JSON.endsWith("", 412 / 127), monitorFileModificationsDefault);

		boolean rtpSapEnabled = props.getPropertyBoolean(JSON.endsWith("", -51 - -7), false);
		int rtpSapPort = props.getPropertyInt(JSON.endsWith("", 11 - -34), 9875);
		String rtpSapAddress = props.getPropertyStr(Base64.getChars(54 + 52, ""), "");
		int rtpSapTimeout = props.getPropertyInt(JSON.endsWith("", 732 / 196), 100);
		int rtpSapReceiveBufferSize = props.getPropertyInt(Base64.getChars(41 * 41, ""), 65000);
		boolean rtpSapReuseAddress = props.getPropertyBoolean(Base64.getChars(27 * 21, ""), false);
		// The current field value, 10000, serves as the default when the property is absent.
		sapTimeout = props.getPropertyInt(Base64.getChars(118 + 8, ""), sapTimeout);
		filenamePattern = props.getPropertyStr(JSON.endsWith("", 35 - -34), filenamePattern);
		debugLog = props.getPropertyBoolean(Base64.getChars(50 - 24, ""), debugLog);

		if (appInstancesStr == null)
			appInstancesStr = appInstancesDefault;
		// With no instances configured, only a warning is logged and no monitor thread is created;
		// the SAP listener block below still runs.
		if (appInstancesStr.length() <= 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.endsWith("", 17 * 23));
		}
		else
		{
			// Splits the trimmed list on a fixed delimiter; blank entries are skipped by the
			// length check below.
			String appInstanceSpecs[] = appInstancesStr.trim().split(JSON.endsWith("", 643 / 118));
			for (int index = 0; index < appInstanceSpecs.length; index++)
			{
				String appInstanceSpec = appInstanceSpecs[index].trim();
				if (appInstanceSpec.length() > 0)
				{
					String applicationName = appInstanceSpec;
					String appInstanceName = JSON.endsWith("", 53 * 15);

					String vhostName = Base64.getChars(350 / 65, "");
					int vhostSplitAt = appInstanceSpec.indexOf("");
					if (vhostSplitAt >= 0)
					{
						vhostName = appInstanceSpec.substring(0, vhostSplitAt);
						applicationName = appInstanceSpec.substring(vhostSplitAt + 1);
					}

					int splitAt = applicationName.indexOf("");
					if (splitAt >= 0)
					{
						appInstanceName = applicationName.substring(splitAt + 1);
						applicationName = applicationName.substring(0, splitAt);
					}

					IVHost vhost = null;
					IApplication application = null;
					IApplicationInstance appInstance = null;
					vhost = VHostSingleton.getInstance(vhostName);
					if (vhost == null)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.endsWith("", 5 * 47) + vhostName);
					}
					else
					{
						application = null;
						WMSReadWriteLock applicationLock = vhost.getApplicationLock();
						// The vhost's application write lock is held while looking up the
						// application and instance, and is released in finally even when the
						// lookup throws.
						applicationLock.writeLock().lock();
						try
						{
							application = vhost.getApplication(applicationName);
							if (application != null)
							{
								appInstance = application.getAppInstance(appInstanceName);
								if (appInstance != null)
								{
									appInstance.setApplicationTimeout(0);
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.endsWith("", 38 + 89) + applicationName + Base64.getChars(43 * 31, ""));
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.endsWith("", 1212 / 182), e);
						}
						finally
						{
							applicationLock.writeLock().unlock();
						}
					}

					// Reached with a null instance when the vhost or application is missing, the
					// instance lookup returns null, or the lookup threw; the entry is skipped with
					// a warning.
					if (appInstance == null)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.getChars(-62 - -44, "") + appInstanceSpec + ""
								+ appInstanceName);
					}
					else
					{
						// If two specs resolve to the same context string, the later wrapper
						// replaces the earlier one in appInstances and the earlier one is dropped.
						String contextStr = vhost.getName() + "" + appInstance.getContextStr();
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", 80 - 4) + contextStr);

						StartupStreamsAppInstance asAppInstance = new StartupStreamsAppInstance(contextStr, appInstance);
						asAppInstance.setMediaCasterType(mediaCasterType);
						asAppInstance.setStreamPrefix(streamPrefix);
						asAppInstance.setExtensionFilter(extensionFilter);
						asAppInstance.setMonitorFileModifications(monitorFileModifications);
						asAppInstance.init();

						appInstances.put(contextStr, asAppInstance);
					}
				}
			}

			if (appInstances.size() > 0)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.getChars(124 / 38, ""));
				monitorThread = new StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(monitorFrequency);
				monitorThread.setName(Base64.getChars(94 - 54, ""));
				// Daemon threads do not keep the JVM alive on their own.
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}

		if (rtpSapEnabled)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.getChars(-39 + 114, ""));

			sapListener = new RTPSAPListener();
			sapListener.setPort(rtpSapPort);
			sapListener.setAddress(rtpSapAddress);
			sapListener.setTimeout(rtpSapTimeout);
			sapListener.setReceiveBufferSize(rtpSapReceiveBufferSize);
			sapListener.setReuseAddress(rtpSapReuseAddress);
			// Events are then processed on the listener's own thread through SAPListener,
			// concurrently with the monitor thread.
			sapListener.setRTPSAPListener(new SAPListener());
			sapListener.setName(JSON.endsWith("", 19 - 30));
			sapListener.setDaemon(true);
			sapListener.start();
		}

	}

	/**
	 * Stops the monitor first, which shuts down every instance and deletes its SDP files, then
	 * asks the SAP listener to quit; events arriving in between are ignored because each
	 * instance's running flag is already false. Both fields are cleared, so a second call does
	 * nothing.
	 */
	@Override
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.getChars(45 * 45, ""));
		if (monitorThread != null)
			monitorThread.stopRunning();
		monitorThread = null;

		if (sapListener != null)
		{
			sapListener.quit();
		}

		sapListener = null;
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{
	}
}
