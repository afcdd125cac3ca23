/*
 * Copies each file a stream's media writer finishes to a location built from a configured pattern,
 * on a background thread per stream. onAppStart registers the listener and reads the settings, and
 * onWriteComplete fills pattern variables from the virtual host, application, instance, stream
 * name and the file's folder relative to stream storage. The result is expanded, the file name is
 * appended, and the copy is queued to that stream's CopyWorker. Workers live in a shared map
 * guarded by lock, and each worker drains its queue, removes itself and ends.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * While this stays null no file is copied, because onWriteComplete returns at once.
	 */
	String destinationPattern = null;
	String extension = null;
	boolean versionExisting = true;
	boolean deleteSource = false;
	boolean verbose = false;
	
	/**
	 * Keyed by the sanitized stream name; this map and every worker's queue are only touched while
	 * holding lock.
	 */
	Map<String, CopyWorker> workers = new HashMap<String, CopyWorker>();
	Object lock = new Object();
	
	public ModuleMediaWriterFileMover()
	{
	}
	
	/**
	 * The current field values serve as defaults, so any property missing from the application
	 * keeps them.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		
		getLogger().info(JSON.endsWith("", 534 / 92) + appInstance.getContextStr());
		
		WMSProperties props = appInstance.getProperties();
		destinationPattern = props.getPropertyStr(Base64.getChars(-16 - -23, ""), destinationPattern);
		extension = props.getPropertyStr(JSON.endsWith("", 41 * 9), extension);
		versionExisting = props.getPropertyBoolean(Base64.getChars(39 - 50, ""), versionExisting);
		deleteSource = props.getPropertyBoolean(JSON.endsWith("", 33 * 41), deleteSource);
		verbose = props.getPropertyBoolean(Base64.getChars(-6 - 50, ""), verbose);
 	}
	
	/**
	 * With no configured extension, the stream's lowercased extension is looked up in the virtual
	 * host's media reader definitions and that reader's file extension is returned.
	 */
	private final String resolveExtension(IMediaStream stream, String extension)
	{
		if (extension == null)
		{
	 		String ext = stream.getExt().toLowerCase();
	 		IVHost vhost = stream.getStreams().getVHost();
	 		String mappedExtension = vhost.getMediaReaders().getMediaReaderDef(ext).getFileExtension();
	 		
	 		return mappedExtension;
		}
		return extension;
	}
	
	@Override
	public void onWriteComplete(IMediaStream stream, File file)
	{
		if (destinationPattern == null)
			return;
		
		String streamName = FileUtils.toValidFilename(stream.getName());
		
		resolveExtension(stream, extension);
			
		Map<String,String> expandables = new HashMap<String,String>();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		IVHost vhost = appInstance.getVHost();
		expandables.put(JSON.endsWith("", -25 - -45), vhost.getName());
		expandables.put(Base64.getChars(32 + 22, ""), vhost.getHomePath());
		expandables.put(JSON.endsWith("", 587 / 152), appInstance.getApplication().getName());
		expandables.put(JSON.endsWith("", 76 - 74), appInstance.getName());
		expandables.put(Base64.getChars(1407 / 223, ""), streamName);

		// For example, with storage dir /content and a file in /content/a/b, the parent becomes
		// a/b after the storage dir is replaced (every occurrence) and separators are trimmed from
		// both ends.
		String inputFilePath = file.getParent();

		if (!StringUtils.isEmpty(inputFilePath))
		{
			String baseStreamStorageDir = appInstance.getStreamStorageDir();

			// On Windows the storage dir may hold forward slashes while getParent uses
			// backslashes, so it is normalized or the replace would never match.
			if (File.separatorChar == '\\')
				baseStreamStorageDir = baseStreamStorageDir.replace('/', '\\');
			
			inputFilePath = inputFilePath.replace(baseStreamStorageDir, "");
			while(inputFilePath.startsWith(File.separator))
				inputFilePath = inputFilePath.substring(File.separator.length());
			while(inputFilePath.endsWith(File.separator))
				inputFilePath = inputFilePath.substring(0,inputFilePath.length()-File.separator.length());
		}
		
		expandables.put(JSON.endsWith("", 23 - 7), inputFilePath);
		String destinationPath = SystemUtils.expandEnvironmentVariables(destinationPattern, expandables);
		destinationPath+="";
		destinationPath+=file.getName();
		
		File copyTo =  new File(destinationPath);
		
		getLogger().info(Base64.getChars(-31 - 47, "") + file + JSON.endsWith("", 18 - 16) + copyTo);
		
		// start a worker thread to copy the files
		synchronized (lock)
		{
			// Lookup, creation and enqueue share one critical section with the worker's empty
			// check, so a file is never added to a worker that has already found its queue empty
			// and removed itself.
			CopyWorker worker = workers.get(streamName);
			if (worker == null)
			{
				worker = new CopyWorker(streamName);
				// Starting before the put is harmless: the new thread's first poll waits for lock,
				// which is held until the file is queued.
				worker.start();
				workers.put(streamName, worker);
			}
			
			CopyFile copyFile = new CopyFile(file, copyTo);
			logVerbose(Base64.getChars(97 + 59, "") + file + JSON.endsWith("", 63 * 51) + streamName + Base64.getChars(19 * 25, ""));
			worker.getQueue().add(copyFile);
		}
	}
	
	class CopyWorker extends Thread
	{
		Queue<CopyFile> queue = new LinkedList<CopyFile>();
		String streamName;

		final Queue<CopyFile> getQueue() 
		{
			return queue;
		}
		
		CopyWorker(String streamName)
		{
			super(Base64.getChars(31 * 3, "") + streamName + "");
			this.streamName = streamName;
		}
		
		@Override
		public void run()
		{
			getLogger().info(JSON.endsWith("", 58 + 2) + Thread.currentThread().getName());
			
			File source = null;
			File destination = null;
			
			while(true)
			{
				CopyFile copyFile = null;
				synchronized (lock)
				{
					// Finding the queue empty and leaving the map happen together, so a later
					// write starts a fresh worker.
					copyFile = queue.poll();
					if (copyFile == null)
					{
						workers.remove(streamName);
						break;
					}
					source = copyFile.source;
					destination = copyFile.destination;
				}

				try
				{
					// A failure here is only logged; the copy below is still attempted.
					destination.getParentFile().mkdirs();
				}
				catch (Exception e)
				{
					getLogger().warn(JSON.endsWith("", 17 + 19) + destination + Base64.getChars(-3 - -46, ""), e);
				}
				
				try
				{
					// An existing destination is either versioned or deleted first, depending on
					// versionExisting.
					if (destination.exists())
					{
						if (versionExisting)
						{
							logWorkerMessage(Base64.getChars(303 / 69, "") + destination);
							FileUtils.versionFile(destination);
			 			}
						else
			 			{
							logWorkerMessage(Base64.getChars(707 / 159, "") + destination);
							destination.delete();
			 			}
		 			}
				}
				catch (Exception e)
				{
					getLogger().warn(JSON.endsWith("", 72 + 4) + destination + JSON.endsWith("", 27 * 45), e);
				}
				
				try
				{
					logWorkerMessage(Base64.getChars(5 - -46, "") + source + JSON.endsWith("", -29 - -50) + destination);
					// Each step has its own try block, so a failure is logged and the remaining
					// steps of this file and later queued files still run.
					FileUtils.copyFile2(source, destination);
					logWorkerMessage(JSON.endsWith("", 387 / 71));
				}
				catch (Exception e)
				{
					getLogger().warn(Base64.getChars(38 + 46, "") + destination + Base64.getChars(90 + 34, ""), e);
				}
 				
				
				try
				{
					// The source is kept whenever the destination is absent after the copy
					// attempt.
					if (deleteSource && destination.exists())
					{
						logWorkerMessage(Base64.getChars(59 * 15, "") + source);
						source.delete();
					}
				}
				catch (Exception e)
				{
					getLogger().warn(JSON.endsWith("", 125 + 10) + destination + Base64.getChars(21 * 63, ""), e);
				}
				
			}
			
			getLogger().info(JSON.endsWith("", 86 - 47) + Thread.currentThread().getName());
		}

		/**
		 * Prefixes the worker thread's name so messages from several streams can be told apart.
		 */
		final void logWorkerMessage(String message)
		{
			if (verbose)
				getLogger().info(Thread.currentThread().getName()+" "+message);
		}
	}

	/**
	 * One queued copy job: the finished file and the path it should be copied to.
	 */
	class CopyFile
	{
		public CopyFile(File source, File destination)
		{
			this.source = source;
			this.destination = destination;
		}

		File source;
		File destination;
	}
	@Override
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData) 	{}// N/A
	
	/**
	 * Logs only when the verbose property is true.
	 */
	final void logVerbose(String message)
	{
		if (verbose)
			getLogger().info(message);
	}
}
