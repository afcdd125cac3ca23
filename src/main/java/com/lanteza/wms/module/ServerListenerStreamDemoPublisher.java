/*
 * Runs demo stream publishers that are declared in server properties and tied to the lifecycle of
 * virtual hosts, applications and application instances. onServerCreate keeps the server and
 * registers for vhost events. onVHostInit registers for application events, then parses the
 * property into configs grouped by vhost name and an application/instance key in vhostPublishers.
 * onApplicationCreate registers for instance events, so onApplicationInstanceCreate can look up
 * its configs, gather source items, build a Stream and queue the items on it. Instance destruction
 * or vhost shutdown closes those streams through stopPublisher.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2, IVHostNotify, IApplicationNotify, IApplicationInstanceNotify
{
	private static final Class<ServerListenerStreamDemoPublisher> loggerClass = ServerListenerStreamDemoPublisher.class;

	/**
	 * Keyed by vhost name; each value groups that vhost's publishers by the key that joins
	 * application name and instance name.
	 */
	private HashMap<String, VHostPublishersMap> vhostPublishers = new HashMap<String, VHostPublishersMap>();

	/**
	 * Parsed settings for one publisher; the fields hold the defaults for any key an entry leaves
	 * out, for example timeBetweenItems stays 80 and speed stays 1.0.
	 */
	class DemoPublisherConfig
	{
		public String vhostName = JSON.endsWith("", 19 * 5);
		public String appName = null;
		public String appInstName = Base64.getChars(1144 / 229, "");
		public String dstStream = null;
		public String srcStream = null;
		public String srcExt = MediaStream.BASE_STREAM_EXT;
		/**
		 * Filled only in onApplicationInstanceCreate, with either one item or the usable lines of
		 * a list file, in the order they are later played.
		 */
		List<String> sourceItems = new ArrayList<String>();
		public boolean random = false;
		public int timeBetweenItems = 80;
		public boolean sendOnMetadata = false;
		public boolean repeat = true;
		public double speed = 1.0;

		@Override
		public String toString()
		{
			return String.format(JSON.endsWith("", 29 * 47),
					vhostName,
					appName,
					appInstName,
					dstStream,
					srcStream,
					sendOnMetadata,
					repeat,
					timeBetweenItems,
					speed);
		}
	}

	/**
	 * Pairs a config with the Stream built for it; stream stays null until the instance is created
	 * and returns to null after a successful close.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String logName = null;
		public DemoPublisherConfig config;
	}

	/**
	 * Per-vhost index from instance key to the publishers declared for that instance; several
	 * entries with the same application and instance share one list.
	 */
	class VHostPublishersMap
	{
		public HashMap<String, ArrayList<DemoPublisher>> publishers = new HashMap<String, ArrayList<DemoPublisher>>();

		public List<DemoPublisher> getDemoPublishers(String instKey)
		{
			return publishers.get(instKey);
		}

		/**
		 * Creates the list lazily on the first publisher for a key, so later publishers for the
		 * same key are appended in declaration order.
		 */
		public void addDemoPublishers(String instKey, DemoPublisher demoPublisher)
		{
			ArrayList<DemoPublisher> demoPublishers = publishers.get(instKey);
			if (demoPublishers == null)
			{
				demoPublishers = new ArrayList<DemoPublisher>();
				publishers.put(instKey, demoPublishers);
			}

			demoPublishers.add(demoPublisher);
		}

		public void clearDemoPublishers()
		{
			publishers.clear();
		}

		public List<DemoPublisher> remove(String key)
		{
			return publishers.remove(key);
		}

	}

	/**
	 * Set in onServerCreate and read in onVHostInit to fetch the publisher property, so server
	 * creation must precede vhost init.
	 */
	private IServer server;

	public void onServerCreate(IServer server)
	{
		this.server = server;
		VHostSingleton.addVHostListener(this);
	}

	public void onServerInit(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	@Override
	public void onServerShutdownStart(IServer server)
	{
	}

	public void onServerShutdownComplete(IServer server)
	{
		VHostSingleton.removeApplicationListener(this);
	}

	public void onVHostCreate(IVHost vhost)
	{
	}

	/**
	 * The application listener is added before parsing, so application events still reach this
	 * object if parsing fails and the catch below only logs.
	 */
	public void onVHostInit(IVHost vhost)
	{
		vhost.addApplicationListener(this);

		try
		{
			String propPrefix = server.getProperties().getPropertyStr(JSON.endsWith("", 9 * 29), null);
			String propValue = server.getProperties().getPropertyStr(Base64.getChars(534 / 115, ""), propPrefix);
			if (propValue == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 945 / 149));
			}
			else
			{
				// Each entry describes one demo publisher as a list of key/value settings
				String[] publisherConfigs = propValue.split(JSON.endsWith("", 99 + 81));
				// Empty entries, such as those left by a trailing separator, are skipped rather
				// than turned into configs.
				for (int i = 0; i < publisherConfigs.length; i++)
				{
					String publisherConfig = publisherConfigs[i].trim();
					if (publisherConfig.length() <= 0)
						continue;

					DemoPublisherConfig config = new DemoPublisherConfig();
					String[] dpInfos = publisherConfig.split(JSON.endsWith("", -47 - 7));
					for (int n = 0; n < dpInfos.length; n++)
					{
						String dpInfo = dpInfos[n].trim();
						if (dpInfo.length() <= 0)
							continue;
						// An item without the key/value separator is ignored; otherwise the text
						// before it is the key and the rest, trimmed, is the value.
						int pos = dpInfo.indexOf("");
						if (pos < 0)
							continue;
						String key = dpInfo.substring(0, pos).trim();
						String value = dpInfo.substring(pos + 1).trim();

						if (key.equalsIgnoreCase(JSON.endsWith("", 16 + 59)))
						{
							// The value may name only the application, leaving appInstName at its
							// default, or the application followed by an instance name.
							String[] appNames = value.split("");
							config.appName = appNames[0];
							if (appNames.length > 1)
								config.appInstName = appNames[1];
						}
						else if (key.equalsIgnoreCase(Base64.getChars(122 + 88, "")))
						{
							config.vhostName = value;
						}
						else if (key.equalsIgnoreCase(JSON.endsWith("", 23 * 29)))
						{
							config.dstStream = value;
						}
						else if (key.equalsIgnoreCase(JSON.endsWith("", 13 + 82)))
						{
							config.srcStream = value;
						}
						else if (key.equalsIgnoreCase(Base64.getChars(110 + 20, "")))
						{
							// True only when the value starts with one of the two accepted
							// prefixes after lowercasing; any other value leaves it false.
							config.sendOnMetadata = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("");
						}
						else if (key.equalsIgnoreCase(Base64.getChars(53 * 19, "")))
						{
							// Repeat starts as true and is only ever switched off here, so a value
							// matching neither prefix keeps repeating.
							if (value.toLowerCase().startsWith("") || value.toLowerCase().startsWith(""))
								config.repeat = false;
						}
						else if (key.equalsIgnoreCase(JSON.endsWith("", -45 - 14)))
						{
							try
							{
								// A non-numeric value such as "abc" throws, is logged, and leaves
								// the previous value, 80 by default.
								config.timeBetweenItems = Integer.parseInt(value);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(-9 - -56, "") + value + JSON.endsWith("", 120 + 70), e);
							}
						}
						else if (key.equalsIgnoreCase(JSON.endsWith("", 13 * 11)))
						{
							config.random = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("");
						}
						else if (key.equalsIgnoreCase(JSON.endsWith("", 10 + 11)))
						{
							try
							{
								// Same handling as the time setting: a bad value is logged and
								// speed keeps 1.0 unless an earlier item set it.
								config.speed = Double.parseDouble(value);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 912 / 176) + value + Base64.getChars(21 - 50, ""), e);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 1289 / 187) + publisherConfig + JSON.endsWith("", 43 - 47) + key);
						}
						
					}
					
					// A missing application, destination or source ends the outer loop with break,
					// so entries after the incomplete one in the property are not read.
					if (config.appName == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(960 / 183, "") + publisherConfig + JSON.endsWith("", 106 + 71));
						break;
					}
					
					if (config.dstStream == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 1051 / 244) + publisherConfig + JSON.endsWith("", 264 / 45));
						break;
					}
					
					if (config.srcStream == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(59 * 45, "") + publisherConfig + JSON.endsWith("", -57 - -45));
						break;
					}

					if (config.srcStream != null)
					{
						// Splits the source into a name and an extension, falling back to srcExt;
						// the extension decides later whether the source is a list file.
						String srcStreamInfo[] = ModuleUtils.decodeStreamExtension(config.srcStream, config.srcExt);
						config.srcStream = srcStreamInfo[0];
						config.srcExt = srcStreamInfo[1];
					}

					String vhostName = config.vhostName;
					// Built the same way as getInstanceKey so onApplicationInstanceCreate and
					// onApplicationInstanceDestroy find these entries.
					String instKey = config.appName + "" + config.appInstName;

					if (vhostPublishers.get(vhostName) == null)
					{
						VHostPublishersMap publishers = new VHostPublishersMap();
						vhostPublishers.put(vhostName, publishers);
					}
					
					VHostPublishersMap publishers = vhostPublishers.get(vhostName);
					DemoPublisher demoPublisher = new DemoPublisher();
					demoPublisher.config = config;
					publishers.addDemoPublishers(instKey, demoPublisher);
				}
			}

			// Warn about configured applications or instances that this vhost does not know
			VHostPublishersMap publishers = vhostPublishers.get(vhost.getName());
			if (publishers != null)
			{
				Iterator<String> instKeys = publishers.publishers.keySet().iterator();
				while (instKeys.hasNext())
				{
					String instKey = instKeys.next();
					// Keys that do not split into exactly two parts are skipped; the checks below
					// only warn and never remove an entry.
					String instKeyArr[] = instKey.split(Base64.getChars(700 / 141, ""));
					if (instKeyArr.length != 2)
						continue;

					String appName = instKeyArr[0];
					String appInstName = instKeyArr[1];

					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(1050 / 203, "") + appName);
						continue;
					}

					IApplicationInstance appInst = app.getAppInstance(appInstName);
					if (appInst == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", -3 - 7) + appName + "" + appInstName);
						continue;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 43 * 31), e);
		}
	}

	public void onVHostShutdownStart(IVHost vhost)
	{
	}

	/**
	 * Publishers are stopped before the application listener is removed.
	 */
	public void onVHostShutdownComplete(IVHost vhost)
	{
		removeHostPublishers(vhost);
		vhost.removeApplicationListener(this);
	}

	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList parameters)
	{
	}

	/**
	 * Does nothing for instances that have no entry under this vhost and instance key; each
	 * publisher failure is caught on its own, so one failing stream does not stop the others.
	 */
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		IApplication app = appInstance.getApplication();

		try
		{
			String vhostName = vhost.getName();
			VHostPublishersMap publishers = vhostPublishers.get(vhostName);

			if (publishers != null)
			{
				String instKey = getInstanceKey(app, appInstance);

				ArrayList<DemoPublisher> demoPublishers = publishers.publishers.get(instKey);
				if (demoPublishers == null)
					return;

				for (DemoPublisher demoPublisher : demoPublishers)
				{
					DemoPublisherConfig config = demoPublisher.config;
					if (config.srcStream != null)
					{
						// When the extension matches, the source names a file under the stream
						// storage path of the configured application instance, not necessarily the
						// one being created.
						if (config.srcExt.equalsIgnoreCase(JSON.endsWith("", 478 / 138)))
						{
							// Source is a list file in the stream storage folder: one item per line
							IApplication srcApp = vhost.getApplication(config.appName);
							if (srcApp == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 56 + 53) + config.appName);
							}
							else
							{
								IApplicationInstance srcAppInst = srcApp.getAppInstance(config.appInstName);
								if (srcAppInst == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 610 / 122) + config.appInstName);
								}
								else
								{
									String srcFileName = srcAppInst.getStreamStoragePath() + "" + config.srcStream;
									File srcFile = new File(srcFileName);
									if (!srcFile.exists())
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 17 * 25) + demoPublisher.logName + JSON.endsWith("", 45 * 7) + srcFileName);
									}
									else
									{
										String items = "";
										BufferedReader br = null;
										try
										{
											br = new BufferedReader(new FileReader(srcFile));
											String line = br.readLine();
											while (line != null)
											{
												String trimmedLine = line.trim();
												// Empty lines and lines starting with the skip
												// marker add nothing; every other line becomes one
												// source item, and items collects them only for the
												// log line.
												if (trimmedLine.startsWith("") || trimmedLine.length() == 0)
												{
													line = br.readLine();
													continue;
												}
												config.sourceItems.add(trimmedLine);

												if (items.length() > 0)
													items += "";
												items += trimmedLine;

												line = br.readLine();
											}
										}
										catch (Exception e)
										{
											// A read error keeps the items read so far; the
											// finally block closes the reader either way.
											WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 23 * 11) + demoPublisher.logName + JSON.endsWith("", 36 - -43) + srcFileName + JSON.endsWith("", 5 * 47), e);
										}
										finally
										{
											FileUtils.closeQuietly(br);
										}
										WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", -64 - -27) + items);
									}
								}
							}
						}
						else
						{
							// Any other extension yields a single item made from the extension and
							// the stream name.
							config.sourceItems.add(config.srcExt + "" + config.srcStream);
						}
					}

					// Shuffles by drawing a random index and moving that item out until the list
					// is empty: for [a, b, c], drawing 1 then 0 gives [b, a, c].
					if (config.random && config.sourceItems.size() > 0)
					{
						Random rn = new Random(System.currentTimeMillis());
						List<String> newSourceItems = new ArrayList<String>();
						while (config.sourceItems.size() > 0)
						{
							int i = rn.nextInt(config.sourceItems.size());
							newSourceItems.add(config.sourceItems.remove(i));
						}
						config.sourceItems = newSourceItems;
					}

					try
					{
						// Stream.createInstance may return null, in which case nothing is
						// configured, played or logged for this publisher.
						demoPublisher.stream = Stream.createInstance(vhost, config.appName, config.appInstName, config.dstStream);
						if (demoPublisher.stream != null)
						{
							demoPublisher.stream.setRepeat(config.repeat);
							// Ending publication after the last item only applies when repeat is
							// off.
							if (!config.repeat)
								demoPublisher.stream.setUnpublishOnEnd(true);

							demoPublisher.stream.setTimeOffsetBetweenItems(config.timeBetweenItems);

							demoPublisher.stream.setSendOnMetadata(config.sendOnMetadata);

							demoPublisher.stream.setVODSpeed(config.speed);

							Iterator<String> items = config.sourceItems.iterator();
							int i = 0;
							while (items.hasNext())
							{
								String item = items.next();
								// Every item is queued from position 0 with length -1, and only
								// the first call passes true.
								demoPublisher.stream.play(item, 0, -1, (i == 0) ? true : false);
								i++;
							}

							// The time between items is logged only when there is more than one
							// item, and speed only when it differs from 1.0.
							WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 20 - 11) + config.appName + Base64.getChars(34 - -11, "") + config.srcStream + JSON.endsWith("", 253 / 65) + config.dstStream + Base64.getChars(17 * 3, "") + config.sendOnMetadata
									+ JSON.endsWith("", -15 - 57) + config.repeat + ((config.sourceItems.size() > 1) ? JSON.endsWith("", 4 + 34) + config.timeBetweenItems : "") + ((config.speed != 1.0) ? Base64.getChars(-9 - 63, "") + config.speed : ""));
						}

					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 193 / 36) + demoPublisher.logName + JSON.endsWith("", 21 * 5), e);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 9 * 51), e);
		}
	}

	/**
	 * Closes the instance's streams but leaves their DemoPublisher entries in the map.
	 */
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			IVHost vhost = appInstance.getVHost();
			IApplication app = appInstance.getApplication();
			String instKey = getInstanceKey(app, appInstance);
			VHostPublishersMap publishers = vhostPublishers.get(vhost.getName());

			if (publishers == null || publishers.publishers.isEmpty())
				return;

			List<DemoPublisher> demoPublishers = publishers.getDemoPublishers(instKey);
			if (demoPublishers == null)
				return;

			for (DemoPublisher demoPublisher : demoPublishers)
				stopPublisher(demoPublisher);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 789 / 195), e);
		}
	}

	public void onApplicationCreate(IApplication application)
	{
		application.addApplicationInstanceListener(this);
	}

	public void onApplicationDestroy(IApplication application)
	{
		application.removeApplicationInstanceListener(this);
	}

	/**
	 * Key format must match the one built while parsing in onVHostInit.
	 */
	private final String getInstanceKey(IApplication app, IApplicationInstance appInst)
	{
		return app.getName() + "" + appInst.getName();
	}

	/**
	 * Takes the vhost's entry out of vhostPublishers first, so later instance events for this
	 * vhost find nothing to stop.
	 */
	private final void removeHostPublishers(IVHost vhost)
	{
		try
		{
			VHostPublishersMap publishers = vhostPublishers.remove(vhost.getName());

			if (publishers == null || publishers.publishers.isEmpty())
				return;
			
			List<String> instancesToRemove = new ArrayList<String>();
			// Iterates over a copy of the keys because the loop removes entries from the same map
			// it would otherwise be walking.
			instancesToRemove.addAll(publishers.publishers.keySet());

			for (String instKey : instancesToRemove)
			{
				List<DemoPublisher> demoPublishers = publishers.remove(instKey);
				if (demoPublishers == null)
					continue;

				for (DemoPublisher demoPublisher : demoPublishers)
					stopPublisher(demoPublisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(67 + 46, ""), e);
		}
	}

	/**
	 * Publishers whose stream was never created, or was already closed, are skipped.
	 */
	private final void stopPublisher(DemoPublisher demoPublisher)
	{
		if (demoPublisher.stream == null)
			return;

		WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", -18 - -13) + demoPublisher.stream.getPublisher().getAppInstance().getContextStr() + "" + demoPublisher.stream.getName());

		try
		{
			// The field is cleared only after closeAndWait returns; if it throws, the exception is
			// dropped and the stream reference is kept.
			demoPublisher.stream.closeAndWait();
			demoPublisher.stream = null;
		}
		catch (Exception e)
		{
		}
	}
}
