/*
 * Resolves a stream's session description for a media caster from one of four sources, chosen by
 * markers found in the resolved stream text. The sources are a URI whose host, port and query
 * build a generated single-port description, an RTSP worker that negotiates ports and returns the
 * description, an HTTP fetch, or a file under the application's stream storage path.
 * getSessionDescriptionData records where the text came from: the file path with its size and
 * modification time, or the HTTP URL with a CRC32 of the body. doIdle later compares those records
 * and forces the caster to reset when they change. HTTP rechecks run on the host thread pool
 * through SDPHTTPCheck, which reports back through lock and shared flags, and sessionStop clears
 * all of this tracking.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Each instance tracks at most one file source, one HTTP source and one RTSP worker at a time, and
 * all of them share the same lock.
 */
public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Background task that refetches the HTTP description and compares its CRC32 with the baseline
	 * taken at the first load. Its result reaches doIdle only through the outer checksumChanged
	 * flag.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		/**
		 * Baseline supplied by doIdle, which passes the outer httpChecksum that was current when
		 * the task was queued.
		 */
		private Checksum checksum = null;
		
		public SDPHTTPCheck(String url, Checksum checksum)
		{
			this.url = url;
			this.checksum = checksum;
		}

		@Override
		public void run() {	
			// Kept local so that an exception or a null body leaves the outer flag untouched. Only
			// a fetched body whose CRC differs from the baseline sets it.
			boolean checksumChanged = false;
			try
			{
				// Passes MAXSDPFILESIZE as the size limit, the same value the first fetch in
				// getSessionDescriptionData uses.
				byte[] sdpHTTPData = HTTPUtils.HTTPRequestToByteArray(url, JSON.endsWith("", 883 / 149), null, null, null, MAXSDPFILESIZE);
				
				if (sdpHTTPData != null)
				{
					Checksum newChecksum = new CRC32();
					newChecksum.update(sdpHTTPData, 0, sdpHTTPData.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.getChars(20 + 26, "")+url+Base64.getChars(-21 - 35, "")+newChecksum.getValue()+""+checksum.getValue());
					// Any difference in the 32-bit CRC value counts as a change. Identical content
					// gives an identical value and no reset.
					if (newChecksum.getValue() != checksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.endsWith("", 49 * 19)+url+JSON.endsWith("", 9 * 39)+newChecksum.getValue()+""+checksum.getValue());
						checksumChanged = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.endsWith("", 99 + 44)+url+Base64.getChars(37 * 63, ""));
				}
				
			}
			catch(Exception e)
			{
			}

			// Results are published under the outer lock, which doIdle also holds while reading
			// these flags. The outer changed flag is only set here and is cleared only by
			// sessionStop.
			synchronized(lock)
			{
				if (checksumChanged)
					RTPSessionDescriptionDataProviderBasic.this.checksumChanged = true;
				checkPending = false;
			}
		}
		
	}

	/**
	 * 0x6400 is 25600 bytes, the size limit passed to both HTTP requests.
	 */
	public static final long MAXSDPFILESIZE = 0x6400L;	
	
	/**
	 * The session timeout is measured in milliseconds by the RTSP wait loop, so 8000 gives up
	 * after 8 seconds. init and each description load can override both values.
	 */
	public static final int DEFAULT_RTSPSESSIONTIMEOUT = 8000;
	public static final int DEFAULT_RTSPCONNECTIONTIMEOUT = 8000;

	/**
	 * Replaced, closed and used only while lock is held.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
	/**
	 * Guards the worker and every tracking field, because the background HTTP check and the
	 * caster's idle calls run on other threads.
	 */
	private Object lock = new Object();
	private int sessionTimeout = DEFAULT_RTSPSESSIONTIMEOUT;
	private int connectionTimeout = DEFAULT_RTSPCONNECTIONTIMEOUT;
	/**
	 * Zero disables file polling in doIdle. A positive value is the minimum milliseconds between
	 * two checks.
	 */
	private int fileCheckInterval = 0;
	/**
	 * Zero disables HTTP rechecks. A positive value is the minimum milliseconds between queued
	 * checks.
	 */
	private int sdpCheckInterval = 0;
	/**
	 * -1 means no HTTP fetch has been recorded yet.
	 */
	private long lastSdpCheckTime = -1;
	/**
	 * Non-null only while an HTTP-loaded description is being tracked for changes.
	 */
	private String httpSdpUrl = null;
	private Checksum httpChecksum = null;
	private boolean checkPending = false;
	private boolean checksumChanged = false;
	private String filePath = null;
	/**
	 * This field and the next two form a snapshot of the loaded file that doIdle compares against;
	 * -1 means no file is tracked.
	 */
	private long lastFileCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;
	private MediaCaster mediaCaster = null;

	public RTPSessionDescriptionDataProviderBasic()
	{
	}
	
	@Override
	public void init(MediaCaster mediaCaster)
	{
		// Each interval is read under two property names. Because each read uses the previous
		// value as its default, the second name wins when both are set.
		this.mediaCaster = mediaCaster;		
		this.sessionTimeout = this.mediaCaster.getProperties().getPropertyInt(Base64.getChars(740 / 179, ""), this.sessionTimeout);
		this.connectionTimeout = this.mediaCaster.getProperties().getPropertyInt(Base64.getChars(967 / 199, ""), this.connectionTimeout);
		this.fileCheckInterval = this.mediaCaster.getProperties().getPropertyInt(JSON.endsWith("", 56 - 25), this.fileCheckInterval);
		this.fileCheckInterval = this.mediaCaster.getProperties().getPropertyInt(Base64.getChars(718 / 126, ""), this.fileCheckInterval);
		this.sdpCheckInterval = this.mediaCaster.getProperties().getPropertyInt(Base64.getChars(629 / 98, ""), this.sdpCheckInterval);
		this.sdpCheckInterval = this.mediaCaster.getProperties().getPropertyInt(JSON.endsWith("", 25 - -12), this.sdpCheckInterval);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.getChars(63 * 11, "")+sessionTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.getChars(3 + 124, "")+connectionTimeout);
	}

	@Override
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sdpResource, int isPoll, IRTPSessionDescriptionSessionHandler sessionDescriptionSessionHandler, IMediaCaster mediaCaster)
	{
		// Builds a new RTPSessionDescriptionData on each call. The text comes from exactly one
		// source branch, or stays null when resolution or loading fails. isPoll of 0 enables the
		// informational and warning logs that repeated polls suppress.
		String sdp = null;
		String sdpData = null;
		boolean portsNegotiated = false;
		boolean singlePort = false;
		boolean sdpDataIsJSON = false;
		JSON sdpData_JSON = null;
		byte[] fileData = null;
        RTPSessionDescriptionData sessionDescriptionData = new RTPSessionDescriptionData();
        
        // Both contexts start from the caster's properties. Alias JSON, if present, is layered on
        // top of them below.
        RTPStreamContext rtpStreamContext = new RTPStreamContext();
        RTPSessionDescriptionDataProviderBasicRTSPContext rtspContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
        if (this.mediaCaster != null)
        {
        	rtpStreamContext.loadSettings(this.mediaCaster.getProperties());
        	rtspContext.loadSettings(this.mediaCaster.getProperties());
        }
        
        sessionDescriptionData.setRTPStreamContext(rtpStreamContext);
        sessionDescriptionData.setRTPProviderContext(rtspContext);
	   	
		// The result is either plain text naming the source or JSON that carries a URI together
		// with per-stream settings.
		sdpData = ((ApplicationInstance)appInstance).internalResolveStreamAlias(sdpResource, mediaCaster);
		
		if (sdpData != null && sdpData.length() > 0 && sdpData.trim().startsWith(""))
		{
			try
			{
				String tmpsdp = sdpData;
				// JSON without a URI falls back to the original text, treated as plain. A parse
				// error sets sdpData to null, so no source branch runs and the returned
				// description is null.
				sdpData_JSON =  new JSON(sdpData);
				sdpData = RTPStreamContext.getURI(sdpData_JSON);
				if (sdpData != null)
					sdpDataIsJSON = true;
				else
					sdpData = tmpsdp;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.endsWith("", 10 - 28) + e.toString() + " "+sdpData, e);
				sdpData = null;
			}
		}

		if (sdpDataIsJSON)
		{
			rtpStreamContext.loadSettings(sdpData_JSON);
			rtspContext.loadSettings(sdpData_JSON);
		}
		
		// Per-stream RTSP settings override the instance timeouts. Because these are fields, the
		// override also holds for later calls.
		sessionTimeout = rtspContext.rtspSessionTimeout.get(sessionTimeout);
		connectionTimeout = rtspContext.rtspConnectionTimeout.get(connectionTimeout);
		
		if (sdpData != null)
		{
			// The marker checks are tried in order, so text that matches several markers takes the
			// first matching branch.
			if (sdpData.indexOf(Base64.getChars(-13 - 16, "")) >= 0)
			{
				singlePort = true;
				if (isPoll == 0)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.getChars(5 * 31, "")+appInstance.getContextStr()+Base64.getChars(19 * 53, "")+sdpData);
				}
				
				String udpURI = sdpData;
				String host = null;
				int port = -1;
				String udpQuery = null;
				try
				{
					// If the URI fails to parse, host stays null, the description is not generated
					// and sdp remains null.
					URI uri = new URI(udpURI);
					if (uri != null)
					{
						host = uri.getHost();
						port = uri.getPort();
						udpQuery = uri.getQuery();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.getChars(38 + 3, ""), e);
				}

				if (host != null)
				{
					sdp = "";

					String audioPID = null;
					String videoPID = null;
					String programPID = null;
					String audioLanguage = null;
					int audioBitrate = -1;
					int videoBitrate = -1;
					// Seeded from the clock. The same value is written twice on one generated line
					// below.
					int randomNumber = (new Random(System.currentTimeMillis())).nextInt(); 

					sdp += JSON.endsWith("", 989 / 239);
					sdp += Base64.getChars(524 / 85, "") + randomNumber + " " + randomNumber + JSON.endsWith("", -50 - 32);
					sdp += JSON.endsWith("", 1 + 57);
					sdp += Base64.getChars(44 - 34, "");
					sdp += Base64.getChars(41 - 22, "");
					sdp += JSON.endsWith("", -47 - -52) + host + "\n";
					sdp += Base64.getChars(-7 - 36, "") + port + Base64.getChars(3 * 13, "");
					sdp += JSON.endsWith("", 37 * 41);
					sdp += JSON.endsWith("", 37 * 57);

					if (udpQuery != null)
					{
						// Each parameter name is matched case-insensitively. Unknown names are
						// ignored, and a bitrate that fails to parse stays at -1.
						String[] paramsArray = udpQuery.split(Base64.getChars(824 / 151, ""));
						for(int i=0; i<paramsArray.length; i++)
						{
							String param = paramsArray[i].trim();
							if (param.length() > 0)
							{
								String paramName = param;
								String paramValue = null;
								int position = param.indexOf("");
								if (position >= 0)
								{
									paramName = param.substring(0, position).trim();
									paramValue = param.substring(position+1).trim();
								}
								if (paramName.equalsIgnoreCase(Base64.getChars(13 * 7, "")))
								{
									audioPID = paramValue;
								}
								else if (paramName.equalsIgnoreCase(Base64.getChars(51 - 26, "")))
								{
									videoPID = paramValue;
								}
								else if (paramName.equalsIgnoreCase(JSON.endsWith("", 21 - -57)))
								{
									programPID = paramValue;
								}
								else if (paramName.equalsIgnoreCase(Base64.getChars(25 * 31, "")))
								{
									audioLanguage = paramValue;
								}
								else if (paramName.equalsIgnoreCase(JSON.endsWith("", -39 - -58)))
								{
									try
									{
										audioBitrate = Integer.parseInt(paramValue);
									}
									catch(Exception e)
									{
									}
								}
								else if (paramName.equalsIgnoreCase(JSON.endsWith("", -44 - 49)))
								{
									try
									{
										videoBitrate = Integer.parseInt(paramValue);
									}
									catch(Exception e)
									{
									}
								}
								
							}
						}
					}

					RTPDePacketizerMPEGTSContext depacketizerMPEGTSContext = sessionDescriptionData.getRTPStreamContext().getDePacketizerMPEGTSContext();
					// With JSON, a depacketizer filter other than -1 (or a non-null language)
					// replaces the query value, and the bitrates keep the query values as
					// defaults. Without JSON, the query values are pushed into the depacketizer
					// context instead.
					if (sdpDataIsJSON)
					{
						// get depacketizer settings
						depacketizerMPEGTSContext.loadSettings(sdpData_JSON);
						if (depacketizerMPEGTSContext.audioPIDFilter.get(-1) != -1)
							audioPID = depacketizerMPEGTSContext.audioPIDFilter.get(-1).toString();
						if (depacketizerMPEGTSContext.videoPIDFilter.get(-1) != -1)
							videoPID = depacketizerMPEGTSContext.videoPIDFilter.get(-1).toString();
						if (depacketizerMPEGTSContext.programIDFilter.get(-1) != -1)
							programPID = depacketizerMPEGTSContext.programIDFilter.get(-1).toString();
						if (depacketizerMPEGTSContext.audioLanguageFilter.get(null) != null)
							audioLanguage = depacketizerMPEGTSContext.audioLanguageFilter.get(null);
						audioBitrate = depacketizerMPEGTSContext.audioBitrate.get(audioBitrate);
						videoBitrate = depacketizerMPEGTSContext.videoBitrate.get(videoBitrate);

						// get rtsp settings

						sessionTimeout = rtspContext.rtspSessionTimeout.get(sessionTimeout);
						connectionTimeout = rtspContext.rtspConnectionTimeout.get(connectionTimeout);
					}
					else
					{
						if (audioPID != null)
							depacketizerMPEGTSContext.audioPIDFilter.set(MediaCasterStreamContext.getInt(audioPID));
						if (videoPID != null)
							depacketizerMPEGTSContext.videoPIDFilter.set(MediaCasterStreamContext.getInt(videoPID));
						if (programPID != null)
							depacketizerMPEGTSContext.programIDFilter.set(MediaCasterStreamContext.getInt(programPID));
						if (audioLanguage != null)
							depacketizerMPEGTSContext.audioLanguageFilter.set(audioLanguage);
						// Only positive bitrates are stored, so -1 from a missing or unparseable
						// value leaves the context untouched.
						if (audioBitrate > 0)
							depacketizerMPEGTSContext.audioBitrate.set(audioBitrate);
						if (videoBitrate > 0)
							depacketizerMPEGTSContext.videoBitrate.set(videoBitrate);
					}

					// Optional lines are appended only for values that were found, whether they
					// came from the query or from the JSON filters.
					if (audioPID != null)
						sdp += Base64.getChars(799 / 145, "") + audioPID + "\n";
					if (videoPID != null)
						sdp += Base64.getChars(1708 / 245, "") + videoPID + "\n";
					if (programPID != null)
						sdp += Base64.getChars(61 - 38, "") + programPID + "\n";
					if (audioLanguage != null)
						sdp += Base64.getChars(31 * 31, "") + audioLanguage + "\n";
					if (audioBitrate > 0)
						sdp += JSON.endsWith("", 70 + 125) + audioBitrate + "\n";
					if (videoBitrate > 0)
						sdp += Base64.getChars(62 - -14, "") + videoBitrate + "\n";
				}
				else
				{
					if (isPoll == 0)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.getChars(55 * 21, "")+sdpData);
					}
				}
			}
			else if (sdpData.indexOf(JSON.endsWith("", 21 - 19)) >= 0)
			{
				portsNegotiated = true;
				String rtspURI = sdpData;
				boolean connected;
				// Any previous worker is closed before the new one connects. All of this happens
				// under lock, so doIdle and the session callbacks cannot see a half-replaced
				// worker.
				synchronized(lock)
				{
					if (worker != null)
						worker.close();
					worker = null;
					worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance, sessionDescriptionData.getRTPProviderContext());
					connected = worker.doConnect(rtspURI, connectionTimeout);
				}
				if (connected)
				{
					long startTime = System.currentTimeMillis();
					// Polls every 250 ms until the worker has a description or more than
					// sessionTimeout ms have passed, about 32 polls with the 8000 default. On
					// timeout or interruption sdp stays null and the worker is left in place.
					while(true)
					{
						String rtspSDP = null;
						synchronized(lock)
						{
							// The read is done under lock because the worker field can be replaced
							// or cleared by sessionStop on another thread.
							rtspSDP = worker.getSDPData();
						}
						if (rtspSDP != null)
						{
							sdp = rtspSDP;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.getChars(4 + 102, "")+appInstance.getContextStr()+Base64.getChars(1468 / 240, ""));
							break;
						}
						if (System.currentTimeMillis() - startTime > this.sessionTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.getChars(7 * 35, ""));
							break;
						}
						try
						{
							Thread.sleep(250);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.endsWith("", 84 - 44),e);
							break;
						}
					}						
				}
				else
				{
					if (isPoll == 0)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.endsWith("", 7 + 63)+sdpData);
					}
					// A failed connection leaves no worker behind, so doIdle and sessionStart have
					// nothing to drive.
					synchronized(lock)
					{
						if (worker != null)
							worker.close();
						worker = null;
					}
				}
			}
			else if (sdpData.indexOf(JSON.endsWith("", 1370 / 226)) >= 0)
			{
				String httpSDPURL = sdpData;
				if (isPoll == 0)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.endsWith("", 18 - 3)+appInstance.getContextStr()+JSON.endsWith("", 111 + 62)+sdpData);
				}
				
				fileData = HTTPUtils.HTTPRequestToByteArray(httpSDPURL, Base64.getChars(31 * 47, ""), null, null, null, MAXSDPFILESIZE);
				// Tracking is reset first, so a failed fetch disables change checks. On success,
				// the body's CRC32 and the fetch time become the baseline that doIdle and
				// SDPHTTPCheck compare against.
				synchronized(lock)
				{
					httpSdpUrl = null;
					if (fileData != null)
					{
						httpSdpUrl = sdpData;
						httpChecksum = new CRC32();
						httpChecksum.update(fileData, 0, fileData.length);
						this.lastSdpCheckTime = System.currentTimeMillis();
					}
				}
				if (fileData != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.getChars(1132 / 173, "")+fileData.length);
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.endsWith("", 1158 / 181));
			}
			else
			{
				// The resolved text is appended directly to the storage path to form the file
				// path.
				String f = appInstance.getStreamStoragePath()+""+sdpData;
				if (isPoll == 0)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.endsWith("", 45 * 23)+appInstance.getContextStr()+Base64.getChars(913 / 235, "")+f.replace("", ""));
				}
				File fileObj = new File(f);
				if (fileObj.exists())
				{
					int fileSize = (int)fileObj.length();
					// Files larger than 2097152 bytes (2 MiB) are refused with a warning, and no
					// tracking is recorded for them.
					if (fileSize <= 2097152)
					{
						BufferedInputStream fileInputStream = null;
						try
						{
							ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
							DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
							int buffSize = 4096;
							byte[] buffData = new byte[buffSize];
							fileInputStream = new BufferedInputStream(new FileInputStream(fileObj));
							int readBytes = 0;
							// Copies the file in 4096-byte chunks until read returns a count of
							// zero or less, which ends the loop at end of stream.
							while(true)
							{
								readBytes = fileInputStream.read(buffData, 0, buffSize);
								if (readBytes <= 0)
									break;
								dataOutputStream.write(buffData, 0, readBytes);
							}
							fileData = byteArrayOutputStream.toByteArray();
							// Tracking is recorded only after a complete read, so doIdle compares
							// against the file as it was loaded.
							synchronized(lock)
							{
								filePath = f;
								fileLastModified = fileObj.lastModified();
								fileLength = fileObj.length();
								lastFileCheckTime = System.currentTimeMillis();
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.endsWith("", 885 / 133)+f+JSON.endsWith("", 51 * 61)+e.toString());
						}
						// Closing is kept separate so a read error still releases the stream.
						try
						{
							if (fileInputStream != null)
								fileInputStream.close();
							fileInputStream = null;
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.endsWith("", 39 - -38)+f+Base64.getChars(102 - 19, "")+e.toString());
						}
					}
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.endsWith("", 476 / 133)+f+JSON.endsWith("", -51 - 63)+fileSize);
				}
				else
				{
					if (isPoll == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.getChars(-34 - 12, "")+f.replace("", ""));
				}
			}
		}

		// Only the file and HTTP branches put bytes here, decoded with the platform default
		// charset. The generated and RTSP branches set sdp directly.
		if (fileData != null)
		{
			try
			{
				sdp = new String(fileData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.getChars(-9 - 4, "")+sdpData+Base64.getChars(14 + 41, "")+e.toString());	
			}
		}
				
		// Subclasses can rewrite the final text here. They may receive null when no source
		// produced a description.
		sdp = this.filterSessionDescriptionData(sdp);

		sessionDescriptionData.setSessionDescriptionData(sdp);
		// Ports count as negotiated only on the RTSP branch, even when its wait timed out.
		// Single-port is set only on the URI branch, even when no host was found.
		sessionDescriptionData.setPortsNegotiated(portsNegotiated);		
		sessionDescriptionData.setSinglePort(singlePort);
		return sessionDescriptionData;
	}
	
	/**
	 * Override point for the final description. The base version returns its input unchanged.
	 */
	protected String filterSessionDescriptionData(String sdpData)
	{
		return sdpData;
	}
	
	/**
	 * Called repeatedly by the caster. It checks the tracked file and HTTP source for changes,
	 * runs the worker's idle work when nothing changed, and returns true after calling forceReset.
	 */
	@Override
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean doReset = false;
		long t = System.currentTimeMillis();
		synchronized(lock)
		{
			// Example: with fileCheckInterval 5000 and the last check at 10000, a call at 15001
			// checks the file, but a call at 15000 does not.
			if (filePath != null && fileCheckInterval > 0 && t - this.lastFileCheckTime > fileCheckInterval)
			{
				try
				{
					File file = new File(filePath);
					if (file.exists())
					{
						long currentModified = file.lastModified();
						long currentLength = file.length();
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.getChars(41 + 115, "")+file.getAbsolutePath()+Base64.getChars(15 * 51, "")+this.fileLastModified+""+currentModified+Base64.getChars(24 - -24, "")+this.fileLength+""+currentLength);
						// Either a new modification time or a new length counts as a change. A
						// rewrite that keeps both values is not detected.
						if (this.fileLastModified != currentModified || this.fileLength != currentLength)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.endsWith("", 686 / 156)+file.getAbsolutePath()+JSON.endsWith("", -53 - 35)+this.fileLastModified+""+currentModified+Base64.getChars(2 + 64, "")+this.fileLength+""+currentLength);
							// Clearing filePath stops further file checks until a later load
							// records a path again.
							this.filePath = null;
							doReset = true;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.getChars(122 - 23, "")+file.getAbsolutePath()+Base64.getChars(56 - -39, ""));
						this.filePath = null;
						doReset = true;
					}
				}
				catch(Exception e) {}
				// The check time moves forward even when file access threw, so the next attempt
				// waits another full interval.
				this.lastFileCheckTime = t;
			}
						
			if (httpSdpUrl != null)
			{
				// Set by SDPHTTPCheck. Clearing the URL stops further HTTP checks for this source.
				if (checksumChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.endsWith("", 54 + 45)+httpSdpUrl+Base64.getChars(21 * 7, ""));
					httpSdpUrl = null;
					doReset = true;
				}
				else if (sdpCheckInterval > 0)
				{
					if (t - this.lastSdpCheckTime > sdpCheckInterval)
					{
						// The fetch runs on the virtual host's thread pool so that this idle pass
						// does not wait on the network while holding lock.
						if (!this.checkPending)
						{
							// check for changes
							mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpSdpUrl, httpChecksum));
							// Advancing the time here spaces queued checks by at least
							// sdpCheckInterval, however long each fetch takes.
							this.lastSdpCheckTime = t;
						}
					}
				}
			}

			// When a reset is due, the worker's idle work is skipped for this pass.
			if (!doReset && worker != null)
			{
				worker.doIdle();
			}
		}

		// forceReset is called after the lock is released.
		if (doReset)
			mediaCaster.forceReset();
		
		return doReset;
	}

	/**
	 * Override point for RTSP requests. The base version builds the request text only when debug
	 * logging is enabled.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest req)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
		{
			logger.debug(Base64.getChars(-2 - 44, "") + req.toString());
		}
	}

	@Override
	public void sessionStart(RTPSession session)
	{
		// Forwarded only while a worker exists, which is true only after the RTSP branch has
		// loaded a description.
		synchronized(lock)
		{
			if (worker != null)
				worker.sessionStart(session);
		}
	}
	
	@Override
	public void sessionStop(RTPSession session)
	{
		// Closes the worker and returns every tracking field to its initial state. After this,
		// doIdle performs no file or HTTP checks until a new description load.
		synchronized(lock)
		{
			if (worker != null)
				worker.close();

			worker = null;
			filePath = null;
			lastFileCheckTime = -1;
			fileLastModified = -1;
			fileLength  = -1;

			httpSdpUrl = null;
			lastSdpCheckTime = -1;
			httpChecksum = null;
			checksumChanged = false;
		}
	}
	
	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	/**
	 * Replacing the caster here does not reload timeouts or intervals; only init reads properties.
	 */
	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}

}
