/*
 * Resolves a media name to an HTTP URL and serves byte ranges of that resource through pooled HTTP
 * readers. init builds the URL from the source properties, the source path and the configured
 * decoding. It then splits the URL with decodeURL, fetches or reuses a SourceInfo shared by every
 * item of the same host, and asks for the length, last-modified time and status with a HEAD
 * request. The read methods borrow a reader from the shared SourceInfo pool for each call and
 * always hand it back. When debug logging is on they also log the throughput of each call.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.GenericPool;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.net.URL;
import java.net.URLDecoder;

public class MediaCacheItemHTTPImpl extends MediaCacheItemBase implements IMediaCacheItem
{
	public static final String SOURCEINFOID = "";
	
	/**
	 * Holds the HTTP settings and the reader pool shared by all items with the same host id;
	 * getSourceInfo creates it and registers it with the source. Because it is an inner class,
	 * init reads maxPoolSize and httpReaderFactoryClass from the item that created it.
	 */
	public class SourceInfo implements IMediaCacheSourceBasicPerSourceInfo
	{
		/**
		 * Stays null until init runs, so the pool-count getters and acquireReader need init to
		 * have been called first.
		 */
		public GenericPool<IMediaCacheHTTPByteReader> readerPool = null;

		protected String host = null;
		protected int port = 80;
		
		protected String proxyHost = null;
		protected int proxyPort = 80;
		
		protected boolean requestFullURL = false;
		protected String name = null;
		
		protected int httpReadTimeout = 6000;
		protected int httpConnectionTimeout = 6000;
		protected int httpReadRetries = 3;
		
		protected int httpSendBufferSize = 8000;
		protected int httpReceiveBufferSize = 65*1000;
		
		protected IMediaCacheItem mediaCacheItem = null;
		protected WMSProperties properties = new WMSProperties();

		protected boolean debugLog = false;
		/**
		 * Time of the last pool report in milliseconds; -1 means no report yet, so the first
		 * doDebugLog call always logs.
		 */
		protected long debugPoolLastReport = -1;
		protected Object lock = new Object();
		
		/**
		 * The proxy address starts out equal to the destination, so a factory configured without
		 * setProxyAddress connects straight to host and port.
		 */
		public SourceInfo(IMediaCacheItem mediaCacheItem, String name, String host, int port)
		{
			this.mediaCacheItem = mediaCacheItem;
			this.name = name;
			this.host = host;
			this.port = port;
			
			this.proxyHost = host;
			this.proxyPort = port;
			
			// The media cache's debug flag is only the default; the source property read next
			// overrides it when present.
			debugLog = mediaCacheItem.getMediaCacheSource().getMediaCache().isDebugLog();
			debugLog = mediaCacheItem.getMediaCacheSource().getProperties().getPropertyBoolean(Base64.getChars(-40 - -8, ""), debugLog);
		}
		
		/**
		 * Logs the pool size and active reader count at most once every 5000 ms per SourceInfo.
		 * The timestamp is checked and updated under lock, so only one of several concurrent
		 * callers wins a given window. The logging itself runs outside the lock.
		 */
		public void doDebugLog()
		{
			long timeNow = System.currentTimeMillis();
			boolean doLog = false;
			synchronized(lock)
			{
				if (debugPoolLastReport < 0)
					doLog = true;
				else if ((timeNow - debugPoolLastReport) > 5000)
					doLog = true;
				if (doLog)
					debugPoolLastReport = timeNow;
			}

			if (doLog)
			{
				WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 83 + 9)+mediaCacheItem.getMediaCacheSource().getName()+
						Base64.getChars(1011 / 222,"")+getHost()+""+getPort()+
						JSON.endsWith("", 52 - 36)+this.getReaderPoolMaxSize()+
						JSON.endsWith("", 33 * 55)+this.getReaderPoolActiveCount());
			}
		}

		public void setProxyAddress(String host, int port)
		{
			this.proxyHost = host;
			this.proxyPort = port;			
		}
		
		/**
		 * Builds the reader factory and the pool, and must run after every setter and
		 * addSourceProperties call, because those values are copied into the factory only here. If
		 * the named factory class can't be loaded or created, the failure is logged and the
		 * default MediaCacheItemHTTPReaderFactory is used.
		 */
		public void init()
		{
			IMediaCacheItemHTTPReaderFactory httpReaderFactory = null;
			
			if (httpReaderFactoryClass != null)
			{
				try
				{
					Class<?> classObject = Class.forName(httpReaderFactoryClass);
					if (classObject != null)
						httpReaderFactory = (IMediaCacheItemHTTPReaderFactory) classObject.newInstance();
					else
						WMSLoggerFactory.getLogger(null).warn(Base64.getChars(569 / 105,"")+host+""+port+
								Base64.getChars(783 / 191,"")+httpReaderFactoryClass);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 333 / 82)+host+""+port+
							JSON.endsWith("", 7 - 3)+httpReaderFactoryClass+
							Base64.getChars(11 * 7,""),e);
				}
			}

			if (httpReaderFactory == null)
				httpReaderFactory = new MediaCacheItemHTTPReaderFactory();
				
			if (httpReaderFactory != null)
			{
				httpReaderFactory.setMediaCacheItem(mediaCacheItem);
				httpReaderFactory.setDestinationAddress(host, port);
				httpReaderFactory.setProxyAddress(proxyHost, proxyPort);
				httpReaderFactory.setRequestFullURL(requestFullURL);
				httpReaderFactory.setReadTimeout(httpReadTimeout);
				httpReaderFactory.setConnectionTimeout(httpConnectionTimeout);
				httpReaderFactory.setReadRetries(httpReadRetries);
				
				httpReaderFactory.setSendBufferSize(httpSendBufferSize);
				httpReaderFactory.setReceiveBufferSize(httpReceiveBufferSize);
				
				httpReaderFactory.addProperties(properties);
				
				httpReaderFactory.init();
				
				// The pool size comes from the enclosing item's maxPoolSize, which defaults to 25
				// unless set by the source property.
				readerPool = new GenericPool<IMediaCacheHTTPByteReader>(httpReaderFactory,maxPoolSize);
			}
		}

		/**
		 * Merges the given properties into this SourceInfo's own set; init later passes that set
		 * to the reader factory.
		 */
		public void addSourceProperties(WMSProperties properties)
		{
			this.properties.putAll(properties);
		}
				
		public int getReaderPoolActiveCount()
		{
			return readerPool.getActiveCount();
		}
		
		public int getReaderPoolWaitingCount()
		{
			return readerPool.getWaitingCount();
		}

		public int getReaderPoolMaxSize()
		{
			return readerPool.getMaxSize();
		}
		
		/**
		 * Returns null instead of throwing when the pool can't supply a reader, so every caller
		 * has to check for null.
		 */
		final IMediaCacheHTTPByteReader acquireReader()
		{
			IMediaCacheHTTPByteReader reader = null;
			try
			{
				reader = readerPool.acquire();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars(8 + 32,"")+
						host+""+port+JSON.endsWith("", 48 - 30),e);				
			}
				
			return reader;
		}
		
		/**
		 * Failures are logged and swallowed, so callers can release a reader in cleanup code
		 * without their own try block.
		 */
		final void releaseReader(IMediaCacheHTTPByteReader reader)
		{
			try
			{
				readerPool.release(reader);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 49 * 3)+
						host+""+port+JSON.endsWith("", 61 * 15),e);				
			}			
		}
		
		public boolean isRequestFullURL()
		{
			return requestFullURL;
		}
		public void setRequestFullURL(boolean requestFullURL)
		{
			this.requestFullURL = requestFullURL;
		}

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public String getHost()
		{
			return host;
		}

		public void setHost(String host)
		{
			this.host = host;
		}

		public int getPort()
		{
			return port;
		}

		public void setPort(int port)
		{
			this.port = port;
		}

		public String getProxyHost()
		{
			return proxyHost;
		}

		public void setProxyHost(String proxyHost)
		{
			this.proxyHost = proxyHost;
		}

		public int getProxyPort()
		{
			return proxyPort;
		}

		public void setProxyPort(int proxyPort)
		{
			this.proxyPort = proxyPort;
		}

		public int getHTTPReadTimeout()
		{
			return httpReadTimeout;
		}

		public void setHTTPReadTimeout(int httpReadTimeout)
		{
			this.httpReadTimeout = httpReadTimeout;
		}

		public int getHTTPConnectionTimeout()
		{
			return httpConnectionTimeout;
		}

		public void setHTTPConnectionTimeout(int httpConnectionTimeout)
		{
			this.httpConnectionTimeout = httpConnectionTimeout;
		}

		public int getHTTPReadRetries()
		{
			return httpReadRetries;
		}

		public void setHTTPReadRetries(int httpReadRetries)
		{
			this.httpReadRetries = httpReadRetries;
		}

		public int getHTTPSendBufferSize()
		{
			return httpSendBufferSize;
		}

		public void setHTTPSendBufferSize(int httpSendBufferSize)
		{
			this.httpSendBufferSize = httpSendBufferSize;
		}

		public int getHTTPReceiveBufferSize()
		{
			return httpReceiveBufferSize;
		}

		public void setHTTPReceiveBufferSize(int httpReceiveBufferSize)
		{
			this.httpReceiveBufferSize = httpReceiveBufferSize;
		}

		public boolean isDebugLog()
		{
			return debugLog;
		}

		public void setDebugLog(boolean debugLog)
		{
			this.debugLog = debugLog;
		}
	}

	protected String mediaName = null;
	/**
	 * Set by init through getSourceInfo and shared with other items of the same host; the read
	 * methods do nothing while it is null.
	 */
	protected SourceInfo sourceInfo = null;
	
	protected String host = null;
	protected int port = 80;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected String path = null;
	
	/**
	 * Read by SourceInfo.init when a new pool is built, so changing it after the SourceInfo for
	 * this host exists has no effect.
	 */
	protected int maxPoolSize = 25;
	
	/**
	 * Key of the shared SourceInfo. It is the host name alone, so items that differ only by port
	 * reuse the first item's SourceInfo, including its port, proxy and timeouts.
	 */
	protected String hostId = null;
	/**
	 * Starts at 200, so exists() reports true until getItemInfo stores a real HEAD status.
	 */
	protected long status = 200L;
	
	protected boolean requestFullURL = false;
	protected int httpReadTimeout = 6000;
	protected int httpConnectionTimeout = 6000;
	protected int httpReadRetries = 3;
	
	protected int httpSendBufferSize = 8000;
	protected int httpReceiveBufferSize = 65*1000;
	
	protected String httpReaderFactoryClass = null;
	
	/**
	 * Returns true only when the URL parses, a SourceInfo is found and getItemInfo succeeds. The
	 * base-class init still runs in every case.
	 */
	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		boolean result = false;
		this.mediaName = mediaName;
		IMediaCacheSource mediaCacheSource = getMediaCacheSource();
		WMSProperties properties = mediaCacheSource.getProperties();
		
		if (properties != null)
		{
			proxyHost = properties.getPropertyStr(Base64.getChars(864 / 129,""),proxyHost);
			proxyPort = properties.getPropertyInt(Base64.getChars(113 - 48,""),proxyPort);	
			requestFullURL = properties.getPropertyBoolean(Base64.getChars(13 * 43,""),requestFullURL);

			maxPoolSize = properties.getPropertyInt(JSON.endsWith("", 460 / 111),maxPoolSize);
			httpReadTimeout = properties.getPropertyInt(Base64.getChars(10 - -35,""),httpReadTimeout);
			httpConnectionTimeout = properties.getPropertyInt(JSON.endsWith("", 86 + 95),httpReadTimeout);
			httpReadRetries = properties.getPropertyInt(Base64.getChars(32 - 27,""),httpReadRetries);
			httpSendBufferSize = properties.getPropertyInt(Base64.getChars(2 + 44,""),httpSendBufferSize);
			httpReceiveBufferSize = properties.getPropertyInt(Base64.getChars(79 + 38,""),httpReceiveBufferSize);
			
			httpReaderFactoryClass = properties.getPropertyStr(Base64.getChars(-36 - 38,""),httpReaderFactoryClass);
		}
		
		String sourcePath = null;
		String prefix = null;
		MediaCacheSourceBasic bmcs = null;
		
		if (mediaCacheSource instanceof MediaCacheSourceBasic)
		{
			bmcs = (MediaCacheSourceBasic)mediaCacheSource;
		}
		
		sourcePath = mediaCacheSource.getSourcePath();
		// Sources that are not MediaCacheSourceBasic use an empty prefix, so nothing is stripped
		// from mediaName.
		prefix = (bmcs == null) ? "" : bmcs.getPrefix();
		
		// This local shadows the path field. decodeURL later sets the field, which getItemInfo and
		// the read methods use.
		String path = mediaName;

		WMSProperties props = getMediaCacheSource().getProperties();
		boolean urlDecoding = props.getPropertyBoolean(JSON.endsWith("", 35 - 40), false);

		boolean base64Decoding = props.getPropertyBoolean(JSON.endsWith("", 1180 / 173), false);

		// Only one decoding is applied: URL decoding wins over Base64 decoding, and with neither
		// the prefix is stripped and the source path is prepended only when it isn't empty.
		if (urlDecoding)
		{
			path = mediaName.substring(prefix.length());

			try
			{
				// If decoding fails, the exception is logged at debug level and the path stays in
				// its undecoded form.
				path = URLDecoder.decode(path, Base64.getChars(49 * 33,""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.getChars(509 / 121,"")+path);
			}

			// The source path is prepended only when the decoded path lacks the configured marker
			// string, so a decoded value that already carries it is used as it is.
			if (path.indexOf(Base64.getChars(39 * 11,"")) < 0)
				path = sourcePath + path;
		}
		else if (base64Decoding)
		{
			path = mediaName.substring(prefix.length());
			
			boolean isLinux = false;
			
			if (path.indexOf("") >= 0 || path.indexOf("") >= 0)
				isLinux = true;
			
			// A decode failure leaves the prefix-stripped, still-encoded path in place, and only a
			// debug message records it.
			try
			{
				byte[] data = Base64.decode(path, isLinux ? 16 : 0);
				path = new String(data, Base64.getChars(90 - 37,""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 24 + 126)+path);
			}
			
			if (path.indexOf(Base64.getChars(59 * 13,"")) < 0)
				path = sourcePath + path;
		}
		else if(sourcePath != null && sourcePath.length() > 0)
			path = sourcePath + mediaName.substring(prefix.length());
		
		// The S3 rewrite is off by default. When it is on, the bucket is placed in the host name
		// unless the region property is set to false.
		boolean amazonS3Fix = props.getPropertyBoolean(JSON.endsWith("", 23 * 7), false);
		boolean amazonS3Region = props.getPropertyBoolean(JSON.endsWith("", 31 - -43), true);
		if (amazonS3Fix)
			path = fixAmazonS3URL(path, amazonS3Region);
		
		// decodeURL fills the host, port and path fields from the full URL. On a parse error it
		// returns false and no SourceInfo is looked up.
		result = decodeURL(path);
		if (result)
		{
			result=false;
			// If the host is null, hostId keeps its earlier value and that value is used as the
			// lookup key.
			if (host != null)
				hostId = host;
			
			WMSLoggerFactory.getLogger(MediaCacheItemHTTPImpl.class).debug(JSON.endsWith("", -63 - -41)+hostId+Base64.getChars(344 / 108,"")+path);
			
			sourceInfo = getSourceInfo(bmcs, hostId);
			if (sourceInfo != null)
				result = getItemInfo();
		}
		
		// Runs before the early return so the base class is initialized even when the HTTP lookup
		// failed.
		boolean initResult = super.init(mediaName, mediaCacheStoreItem);
		if (!result)
			return false;
		
		return initResult;
	}

	/**
	 * Moves the bucket name of an Amazon S3 URL between the host part and the path part.
	 */
	protected String fixAmazonS3URL(String url, boolean includeRegion)
	{
		int startHost = -1;
		String urlPrefix;
		String urlHost;
		String urlPath;
		boolean fixedURL = false;
		
		// The host part starts three characters past the match of the first marker. Without a
		// match, or without a separator after the host, the URL is returned unchanged.
		int i = url.indexOf(Base64.getChars(98 - 81,""));
		if (i>= 0)
		{
			startHost = i + 3;
			i = url.indexOf("", startHost);
			if (i >= 0)
			{
				urlPrefix = url.substring(0, startHost);
				urlHost = url.substring(startHost,i);
				
				String urlHostLower = urlHost.toLowerCase();
				
				urlPath = url.substring(i+1);
				
				String bucketName = "";
			
				// First case: the bucket is the part of the host before the marker. For example, a
				// host of the form bucket + marker + rest is split into bucketName and rest.
				i = urlHostLower.indexOf(Base64.getChars(767 / 170,""));
				if (i >= 0)
				{
					bucketName = urlHost.substring(0, i);
					urlHost = urlHost.substring(i + 1);
						
					fixedURL = true;
				}
				else if (urlHostLower.indexOf(Base64.getChars(35 * 47,"")) >= 0)
				{
					// Second case: the bucket is the first path segment, and i > 0 makes sure that
					// segment isn't empty. If the segment is empty, the URL stays as it was.
					i = urlPath.indexOf("");
					if (i > 0)
					{
						fixedURL = true;
						bucketName = urlPath.substring(0, i);
						urlPath = urlPath.substring(i + 1);
					}
				}
				
				// The URL is rebuilt only when one of the two cases found a bucket; otherwise it
				// is returned as given.
				if (fixedURL)
				{
					if (includeRegion)
					{
						url = urlPrefix + bucketName + "" + urlHost + "" + urlPath;
					}
					else
					{
						url = urlPrefix + urlHost + "" + bucketName + "" + urlPath;
					}
				}
			}
		}

		return url;
	}
	
	/**
	 * Skips the network when the length is already known (>= 0) and lastModified is positive, and
	 * sets status to 200 for that case. Otherwise it sends a HEAD request for the path field. Any
	 * 2xx-or-not status counts as success here; the status decides exists() later.
	 */
	protected boolean getItemInfo()
	{

		boolean result = false;
		
		IMediaCacheHTTPByteReader reader = null;
		try
		{
			if (length >= 0 && this.lastModified > 0)
			{
				result = true;
				status = 200L;
			}
			else
			{
				reader = sourceInfo.acquireReader();
				if (reader != null)
				{
					MediaCacheHTTPByteReaderResult readerResult = reader.head(path);
					if (readerResult != null)
					{
						
						status = readerResult.status;
						
						length = readerResult.contentLength;
						this.lastModified = readerResult.lastModified;
						
						// A non-2xx status is only logged as a warning; the result stays true, and
						// exists() later reports false.
						if (status < 200L || status >= 300L)
							WMSLoggerFactory.getLogger(null).warn(Base64.getChars(87 - 73,"")+host+path+JSON.endsWith("", 906 / 134)+status);
						
						WMSLoggerFactory.getLogger(null).debug(Base64.getChars(20 - 5,"")+length);
						result = true;

						if (sourceInfo.isDebugLog())
						{
							WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 35 * 39)+sourceInfo.getHost()+
									""+sourceInfo.getPort()+path+JSON.endsWith("", 20 - -18)+readerResult.status+
									Base64.getChars(-58 - 27,"")+readerResult.tries+JSON.endsWith("", 13 * 33)+readerResult.contentLength+
									Base64.getChars(466 / 92,"")+readerResult.lastModified+
									Base64.getChars(-53 - -4,"")+readerResult.elapseTime);
						}
					}
				}
			}
				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars(45 + 39,"")+e.toString());
		}
		
		// The reader is released after the try block, so it goes back to the pool whether the HEAD
		// call returned normally or threw.
		if (reader != null)
			sourceInfo.releaseReader(reader);
		
		reader = null;
		
		return result;
	}
	
	/**
	 * Keeps the earlier port, 80 by default, when the URL has no explicit port, because getPort()
	 * returns -1 then. The query is appended to the path so readers request it too.
	 */
	protected boolean decodeURL(String url)
	{
		boolean result = false;
		try
		{
			URL urlObj = new URL(url);
			host = urlObj.getHost();
			if (urlObj.getPort() > 0)
				port = urlObj.getPort();
			if (urlObj.getPath() != null)
				path = urlObj.getPath();
			if (urlObj.getQuery() != null)
				path+=""+urlObj.getQuery();
			result = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(17 * 39,"")+url+JSON.endsWith("", -29 - 42),e);
		}

		return result;
	}

	/**
	 * Looks up and creates the SourceInfo under the source's per-source lock. This way concurrent
	 * items with the same hostId build only one SourceInfo and one pool, and later callers get the
	 * registered instance with its original settings.
	 */
	protected SourceInfo getSourceInfo(MediaCacheSourceBasic bmcs, String sourceInfoId)
	{
		SourceInfo sourceInfo = null;
		
		Object syncObj = bmcs.getPerSourceInfoLock();
		synchronized(syncObj)
		{
			sourceInfo = (SourceInfo)bmcs.getPerSourceInfo(sourceInfoId);
			if (sourceInfo == null)
			{
				sourceInfo = new SourceInfo(this, sourceInfoId, host, port);
				if (proxyHost != null)
					sourceInfo.setProxyAddress(proxyHost, proxyPort);
				
				sourceInfo.setRequestFullURL(requestFullURL);
				sourceInfo.setHTTPReadTimeout(httpReadTimeout);
				sourceInfo.setHTTPConnectionTimeout(httpConnectionTimeout);
				sourceInfo.setHTTPReadRetries(httpReadRetries);
				
				sourceInfo.setHTTPSendBufferSize(httpSendBufferSize);
				sourceInfo.setHTTPReceiveBufferSize(httpReceiveBufferSize);
				
				sourceInfo.addSourceProperties(bmcs.getProperties());
				// init must follow the setters and addSourceProperties, because it copies their
				// values into the reader factory.
				sourceInfo.init();
				bmcs.addPerSourceInfo(sourceInfoId, sourceInfo);
			}
		}
		
		return sourceInfo;
	}
	
	
	public boolean exists()
	{
		return (status >= 200L && status < 300L);
	}
	

	/**
	 * Returns 0 for a missing item, even if a HEAD response carried a content length.
	 */
	public long length()
	{
		return exists() ? length : 0;
	}
		
	/**
	 * Passes no buffer, so the result points straight into the reader's buffer, starting at
	 * headerLength, with no copy.
	 */
	public MediaCacheReadResult read(MediaCacheReadContext mediaCacheReadContext, long readOffset, long readLength)
	{
		MediaCacheReadResult result = new MediaCacheReadResult();
		result.len = read(result, mediaCacheReadContext, readOffset, 0, readLength);
		return result;
	}
	
	/**
	 * Copies the fetched bytes into buf at offset. buf must hold contentLength bytes from that
	 * position, or arraycopy throws and 0 is returned.
	 */
	public long read(MediaCacheReadContext mediaCacheReadContext, long readOffset, byte[] buf, long offset, long len)
	{
		MediaCacheReadResult result = new MediaCacheReadResult();
		result.buffer = buf;
		result.offset = offset;
		result.len = read(result, mediaCacheReadContext, readOffset, offset, len);
		return result.len;
	}
	
	/**
	 * Returns the number of content bytes read, or 0 when there is no SourceInfo, no reader, no
	 * result or an exception. The reader is always released before returning.
	 */
	protected long read(MediaCacheReadResult result, MediaCacheReadContext mediaCacheReadContext, long readOffset, long offset, long len)
	{
		long rlen = 0;
		IMediaCacheHTTPByteReader reader = null;
		MediaCacheHTTPByteReaderResult readerResult = null;
		
		// Copies the field into a local so the whole call, including release and debug logging,
		// uses one SourceInfo even if the field changes.
		SourceInfo sourceInfo = this.sourceInfo;
		
		try
		{
			if (sourceInfo != null)
			{
				reader = sourceInfo.acquireReader();

				if (reader == null)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.getChars(5 * 45,"")+getMediaCacheSource().getName()+
							JSON.endsWith("", 52 + 66)+readOffset+""+len+JSON.endsWith("", 33 * 9)+
							sourceInfo.getHost()+""+sourceInfo.getPort()+path);
				}
				else
				{
					// len is cast to int, so a request over Integer.MAX_VALUE bytes overflows
					// here.
					readerResult = reader.read(path, readOffset, (int)len);
					
					if (readerResult != null)
					{
						rlen = readerResult.contentLength;
						if (result.buffer != null)
						{
							// Drops the response header bytes by copying from headerLength on, so
							// the caller's buffer gets only the content.
							System.arraycopy(readerResult.buffer, (int)readerResult.headerLength, result.buffer, (int)result.offset, (int)readerResult.contentLength);
							result.len = readerResult.contentLength;
						}
						else
						{
							result.buffer = readerResult.buffer;
							result.offset = readerResult.headerLength;
							result.len = readerResult.contentLength;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 63 * 59)+getMediaCacheSource().getName()+
								Base64.getChars(-11 - 38,"")+readOffset+""+len+Base64.getChars(719 / 179,"")+
								sourceInfo.getHost()+""+sourceInfo.getPort()+path);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -23 - -47)+readOffset+""+len+Base64.getChars(11 * 11,""),e);
		}

		if (reader != null)
		{
			try
			{
				sourceInfo.releaseReader(reader);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars(-44 - -64,""),e);
			}
		}
		
		reader = null;

		// Debug output only. rangeok is true when the reader reports no offset (<= 0). It is also
		// true when the returned offset and length match the request and end within the known item
		// length.
		if (readerResult != null && sourceInfo != null && sourceInfo.isDebugLog())
		{
			boolean rangeok = false;
			
			if (readerResult.roffset <= 0 || 
				(readOffset == readerResult.roffset &&
				 len == readerResult.rlen &&
				 readerResult.roffset+readerResult.rlen <= length)
				)
			{
				rangeok = true;
			}
			
			double kbps = 0;
			// The result is rounded down to hundredths by integer division before the / 100.0. For
			// example, len 1,048,576 with elapseTime 1000 gives 838,860,800,000 / 1,024,000 =
			// 819200, which becomes 8192.0. A zero elapseTime leaves kbps at 0 so nothing is
			// divided by zero.
			if (readerResult.elapseTime > 0)
				kbps = len * 8L * 1000L * 100L / (readerResult.elapseTime * 1024L) / 100.0;
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 119 - 37)+getMediaCacheSource().getName()+
					JSON.endsWith("", 13 * 61)+rangeok+""+readOffset+""+len+
					""+readerResult.roffset+""+readerResult.rlen+""+length+
					JSON.endsWith("", 821 / 133)+sourceInfo.getHost()+""+sourceInfo.getPort()+path+
					JSON.endsWith("", 591 / 189)+readerResult.status+Base64.getChars(982 / 219,"")+readerResult.tries+
					Base64.getChars(38 - 24,"")+kbps+
					JSON.endsWith("", 90 + 77)+readerResult.elapseTime);		
			
			// Adds the rate-limited pool report after the per-read line.
			sourceInfo.doDebugLog();
		}
		
		readerResult = null;
		
		return rlen;
	}

	public int getMaxPoolSize()
	{
		return maxPoolSize;
	}

	/**
	 * Takes effect only for SourceInfo objects created after the call.
	 */
	public void setMaxPoolSize(int maxPoolSize)
	{
		this.maxPoolSize = maxPoolSize;
	}

	public String getHttpReaderFactoryClass()
	{
		return httpReaderFactoryClass;
	}

	public void setHttpReaderFactoryClass(String httpReaderFactoryClass)
	{
		this.httpReaderFactoryClass = httpReaderFactoryClass;
	}
}
