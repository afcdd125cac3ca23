/*
 * Computes suggested thread pool sizes, processor counts and media cache queue limits from the
 * machine's cores and heap, then applies either those suggestions or explicit numbers to the
 * server, virtual hosts, host ports, UDP transport and media cache configuration. The constructor
 * captures the system tuning info once, and every getSuggested method derives from it: most scale
 * an effective core count by a per-setting factor, the two size methods divide the heap figure,
 * and all clamp between the matching MIN_ and MAX_ constants. Each tune method compares its string
 * argument with a fixed keyword; a match takes the suggestion, otherwise the string is parsed as a
 * number. init sets the debug flag that gates every tune method's info log.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Locale;

public class ServerTuningHandler
{
	public static final String VAR_AUTOTUNE = "";
	
	public static final int MAX_THREADS_HANDLER = 600;
	public static final int MAX_THREADS_TRANSPORT = 400;

	/**
	 * Floors match two effective cores' worth of each pool: 3 * 40 = 120 equals 2 * 60 handler
	 * threads, and 2 * 40 = 80 equals 2 * 40 transport threads, so a one-core machine still gets
	 * the two-core figure.
	 */
	public static final int MIN_THREADS_HANDLER = 3 * 40;
	public static final int MIN_THREADS_TRANSPORT = 2 * 40;

	
	public static final int MAX_HOSTPORT_ADMIN_PROCESSORS = 4;
	public static final int MIN_HOSTPORT_ADMIN_PROCESSORS = 2;

	public static final int MAX_HOSTPORT_STREAMING_PROCESSORS = 24;
	public static final int MIN_HOSTPORT_STREAMING_PROCESSORS = 4;
	
	public static final int MAX_IDLEWORKERS_WORKERS = 24;
	public static final int MIN_IDLEWORKERS_WORKERS = 4;
	
	public static final int MAX_NETCONNECTION_PROCESSORS = 32;
	public static final int MIN_NETCONNECTION_PROCESSORS = 6;
	
	public static final int MAX_MEDIACASTERS_PROCESSORS = 32;
	public static final int MIN_MEDIACASTERS_PROCESSORS = 6;
	
	public static final int MAX_RTP_INCOMING_PROCESSORS = 24;
	public static final int MIN_RTP_INCOMING_PROCESSORS = 4;

	public static final int MAX_RTP_OUTGOING_PROCESSORS = 24;
	public static final int MIN_RTP_OUTGOING_PROCESSORS = 4;
	
	public static final int MAX_MEDIACACHE_THREADS_WRITER = 24;
	public static final int MIN_MEDIACACHE_THREADS_WRITER = 4;

	public static final int MAX_MEDIACACHE_THREADS_READAHEAD = 12;
	public static final int MIN_MEDIACACHE_THREADS_READAHEAD = 2;
	
	/**
	 * Bounds for getSuggestedMediaCacheMaxPendingWriterRequestSize, written as byte products: 500
	 * * 1024 * 1024 up to 1000 * 1024 * 1024.
	 */
	public static final long MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 1000L * 1024L * 1024L;
	public static final long MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 500L * 1024L * 1024L;
	
	/**
	 * Bounds for getSuggestedMediaCacheMaxPendingReadAheadRequestSize, half of the writer bounds:
	 * 25 * 1024 * 1024 up to 50 * 1024 * 1024.
	 */
	public static final long MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 50L * 1024L * 1024L;
	public static final long MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 25L * 1024L * 1024L;
	
	
	/**
	 * Divisor in getEffectiveCoreCount: every 500 units of the heap figure count as one usable
	 * core.
	 */
	public static final long ESTIMATE_MEG_PER_CORE = 500L;
	
	/**
	 * Filled by the constructor and read by every getSuggested method; it is not replaced
	 * afterwards.
	 */
	BootstrapSystemTuningInfo tuningInfo = null;
	/**
	 * Set only by init; while false the tune methods skip their info logging.
	 */
	boolean debug = false;
	
	/**
	 * Caps the real core count by what the heap can support, so a large machine with a small heap
	 * is tuned as a small one. Example: 16 cores and heap 4096 give 4096 / 500 = 8.192, rounded to
	 * 8, so min(16, 8) = 8; heap 200 gives 0.4, rounded to 0, then raised to the floor of 1.
	 */
	public int getEffectiveCoreCount()
	{
		int effectiveCores =(int)Math.min(tuningInfo.getCores(), Math.round((double)tuningInfo.getHeapMemory()/(double)ESTIMATE_MEG_PER_CORE));
		if (effectiveCores<1)
			effectiveCores=1;
		return effectiveCores;
	}

	/**
	 * Sixty handler threads per effective core, clamped to 120..600. Example: 8 cores give 480; 12
	 * cores give 720, cut to 600; 1 core gives 60, raised to 120.
	 */
	public int getSuggestedServerHandlerThreadCount()
	{
		int suggestedThreadCount=getEffectiveCoreCount()*60;
		if (suggestedThreadCount>MAX_THREADS_HANDLER)
			suggestedThreadCount = MAX_THREADS_HANDLER;
		if (suggestedThreadCount<MIN_THREADS_HANDLER)
			suggestedThreadCount = MIN_THREADS_HANDLER;
		return suggestedThreadCount;
	}
	
	/**
	 * Returns 0, which tuneVHostThreadPools applies as the vhost handler pool size when its
	 * keyword matches.
	 */
	public int getSuggestedVHostHandlerThreadCount()
	{
		return 0;
	}
	
	/**
	 * Forty transport threads per effective core, clamped to 80..400; 4 cores give 160, 1 core
	 * gives 40, raised to 80.
	 */
	public int getSuggestedServerTransportThreadCount()
	{
		int suggestedThreadCount=getEffectiveCoreCount()*40;
		if (suggestedThreadCount>MAX_THREADS_TRANSPORT)
			suggestedThreadCount = MAX_THREADS_TRANSPORT;
		if (suggestedThreadCount<MIN_THREADS_TRANSPORT)
			suggestedThreadCount = MIN_THREADS_TRANSPORT;
		return suggestedThreadCount;
	}
	
	/**
	 * Returns 0, the value tuneVHostThreadPools applies for the vhost transport pool when its
	 * keyword matches.
	 */
	public int getSuggestedVHostTransportThreadCount()
	{
		return 0;
	}
	
	/**
	 * One admin processor per effective core, clamped to 2..4; 8 cores give 8, cut to 4.
	 */
	public int getSuggestedHostPortAdminProcessorCount()
	{
		int suggestedCount=getEffectiveCoreCount()*1;
		if (suggestedCount>MAX_HOSTPORT_ADMIN_PROCESSORS)
			suggestedCount = MAX_HOSTPORT_ADMIN_PROCESSORS;
		if (suggestedCount<MIN_HOSTPORT_ADMIN_PROCESSORS)
			suggestedCount = MIN_HOSTPORT_ADMIN_PROCESSORS;
		return suggestedCount;
	}
	
	/**
	 * Two streaming processors per effective core, clamped to 4..24; 1 core gives 2, raised to 4,
	 * and 8 cores give 16.
	 */
	public int getSuggestedHostPortStreamingProcessorCount()
	{
		int suggestedCount=getEffectiveCoreCount()*2;
		if (suggestedCount>MAX_HOSTPORT_STREAMING_PROCESSORS)
			suggestedCount = MAX_HOSTPORT_STREAMING_PROCESSORS;
		if (suggestedCount<MIN_HOSTPORT_STREAMING_PROCESSORS)
			suggestedCount = MIN_HOSTPORT_STREAMING_PROCESSORS;
		return suggestedCount;
	}

	public int getSuggestedIdleWorkerCount()
	{
		int suggestedCount=getEffectiveCoreCount()*2;
		if (suggestedCount>MAX_IDLEWORKERS_WORKERS)
			suggestedCount = MAX_IDLEWORKERS_WORKERS;
		if (suggestedCount<MIN_IDLEWORKERS_WORKERS)
			suggestedCount = MIN_IDLEWORKERS_WORKERS;
		return suggestedCount;
	}
	
	/**
	 * Four per effective core, clamped to 6..32; 1 core gives 4, raised to 6, and 10 cores give
	 * 40, cut to 32.
	 */
	public int getSuggestedNetConnectionProcessorCount()
	{
		int suggestedCount=getEffectiveCoreCount()*4;
		if (suggestedCount>MAX_NETCONNECTION_PROCESSORS)
			suggestedCount = MAX_NETCONNECTION_PROCESSORS;
		if (suggestedCount<MIN_NETCONNECTION_PROCESSORS)
			suggestedCount = MIN_NETCONNECTION_PROCESSORS;
		return suggestedCount;
	}

	public int getSuggestedMediaCasterProcessorCount()
	{
		int suggestedCount=getEffectiveCoreCount()*4;
		if (suggestedCount>MAX_MEDIACASTERS_PROCESSORS)
			suggestedCount = MAX_MEDIACASTERS_PROCESSORS;
		if (suggestedCount<MIN_MEDIACASTERS_PROCESSORS)
			suggestedCount = MIN_MEDIACASTERS_PROCESSORS;
		return suggestedCount;
	}

	/**
	 * The same two-per-core rule, clamped to 4..24, is used for both unicast and multicast
	 * incoming counts in tuneVHostRTPTransportProcessorCount.
	 */
	public int getSuggestedRTPIncomingCount()
	{
		int suggestedCount=getEffectiveCoreCount()*2;
		if (suggestedCount>MAX_RTP_INCOMING_PROCESSORS)
			suggestedCount = MAX_RTP_INCOMING_PROCESSORS;
		if (suggestedCount<MIN_RTP_INCOMING_PROCESSORS)
			suggestedCount = MIN_RTP_INCOMING_PROCESSORS;
		return suggestedCount;
	}

	public int getSuggestedRTPOutgoingCount()
	{
		int suggestedCount=getEffectiveCoreCount()*2;
		if (suggestedCount>MAX_RTP_OUTGOING_PROCESSORS)
			suggestedCount = MAX_RTP_OUTGOING_PROCESSORS;
		if (suggestedCount<MIN_RTP_OUTGOING_PROCESSORS)
			suggestedCount = MIN_RTP_OUTGOING_PROCESSORS;
		return suggestedCount;
	}

	public int getSuggestedMediaCacheThreadsWriterCount()
	{
		int suggestedCount=getEffectiveCoreCount()*2;
		if (suggestedCount>MAX_MEDIACACHE_THREADS_WRITER)
			suggestedCount = MAX_MEDIACACHE_THREADS_WRITER;
		if (suggestedCount<MIN_MEDIACACHE_THREADS_WRITER)
			suggestedCount = MIN_MEDIACACHE_THREADS_WRITER;
		return suggestedCount;
	}

	public int getSuggestedMediaCacheThreadsReadAheadCount()
	{
		int suggestedCount=getEffectiveCoreCount()*1;
		if (suggestedCount>MAX_MEDIACACHE_THREADS_READAHEAD)
			suggestedCount = MAX_MEDIACACHE_THREADS_READAHEAD;
		if (suggestedCount<MIN_MEDIACACHE_THREADS_READAHEAD)
			suggestedCount = MIN_MEDIACACHE_THREADS_READAHEAD;
		return suggestedCount;
	}


	/**
	 * Uses the raw heap figure rather than the effective core count: one twentieth of it, clamped
	 * to the writer bounds.
	 */
	public long getSuggestedMediaCacheMaxPendingWriterRequestSize()
	{
		long suggestedSize = tuningInfo.getHeapMemory()/20;
		if (suggestedSize>MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			suggestedSize = MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
		if (suggestedSize<MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			suggestedSize = MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
		return suggestedSize;
	}

	/**
	 * One fortieth of the raw heap figure, clamped to the read-ahead bounds, so it is half the
	 * writer suggestion before clamping.
	 */
	public long getSuggestedMediaCacheMaxPendingReadAheadRequestSize()
	{
		long suggestedSize = tuningInfo.getHeapMemory()/40L;
		if (suggestedSize>MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			suggestedSize = MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;
		if (suggestedSize<MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			suggestedSize = MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;
		return suggestedSize;
	}

	public ServerTuningHandler()
	{
		// Taken once here; later changes to the system info are not re-read unless the same object
		// is returned.
		tuningInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
	}

	public void init(IServer server)
	{
		// The property default is the field's current value, so with the property absent debug
		// stays false.
		debug = server.getProperties().getPropertyBoolean(JSON.endsWith("", 15 * 19),debug);
		
		// Debug-level logging for this class forces debug on, whatever the property says.
		if (WMSLoggerFactory.getLogger(ServerTuningHandler.class).isDebugEnabled())
			debug=true;
	}


	public void tuneServerStart(IServer server)
	{
	}

	public void tuneServerStop(IServer server)
	{
	}

	public void tuneVHostStart(IVHost vhost)
	{
	}

	public void tuneVHostStop(IVHost vhost)
	{
	}


	public void tuneMediaCacheStart(MediaCacheConfig mediaCacheConfig)
	{
	}


	public void tuneMediaCacheStop(MediaCacheConfig mediaCacheConfig)
	{
	}



	public void tuneServerThreadPools(IServer server, String coreTransportPoolSize, String coreHandlerPoolSize)
	{
		// These starting values are what gets applied when an argument is neither the keyword nor
		// a parsable integer.
		int tunedCoreTransportPoolSize=server.getCoreTransportPoolSize();
		int tunedCoreHandlerPoolSize=server.getCoreTransportPoolSize();

		boolean tunedSetting = false;
		
		// The keyword sits on the left of equals, so a null argument just fails the match;
		// Integer.parseInt(null) then throws NumberFormatException, which the empty catch
		// swallows.
		if (Base64.getChars(46 - 34, "").equals(coreTransportPoolSize))
		{
			tunedCoreTransportPoolSize = getSuggestedServerTransportThreadCount();
			tunedSetting = true;
		}
		else
		{
			try
			{
				tunedCoreTransportPoolSize = Integer.parseInt(coreTransportPoolSize);
			}
			catch(Exception e) {};
		}

		if (JSON.endsWith("", 61 * 23).equals(coreHandlerPoolSize))
		{
			tunedCoreHandlerPoolSize = getSuggestedServerHandlerThreadCount();
			tunedSetting = true;
		}
		else
		{
			try
			{
				tunedCoreHandlerPoolSize = Integer.parseInt(coreHandlerPoolSize);
			}
			catch(Exception e) {};
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.getChars(1159 / 237, "")+ tunedCoreHandlerPoolSize+JSON.endsWith("", 23 * 5)+tunedCoreTransportPoolSize);
		
		// Both pools are written back on every call, even when neither argument changed anything.
		server.setCoreTransportPoolSize(tunedCoreTransportPoolSize);
		server.setCoreHandlerPoolSize(tunedCoreHandlerPoolSize);
	}

	/**
	 * Same flow as tuneServerThreadPools, but the keyword path takes the vhost suggestions, which
	 * are both 0.
	 */
	public void tuneVHostThreadPools(IVHost vhost, String coreTransportPoolSize, String coreHandlerPoolSize)
	{
		int tunedCoreTransportPoolSize=vhost.getCoreTransportPoolSize();
		int tunedCoreHandlerPoolSize=vhost.getCoreTransportPoolSize();

		boolean tunedSetting = false;

		if (JSON.endsWith("", 1032 / 169).equals(coreTransportPoolSize))
		{
			tunedCoreTransportPoolSize = getSuggestedVHostTransportThreadCount();
			tunedSetting = true;
		}
		else
		{
			try
			{
				tunedCoreTransportPoolSize = Integer.parseInt(coreTransportPoolSize);
			}
			catch(Exception e) {};
		}

		if (JSON.endsWith("", 21 * 49).equals(coreHandlerPoolSize))
		{
			tunedCoreHandlerPoolSize = getSuggestedVHostHandlerThreadCount();
			tunedSetting = true;
		}
		else
		{
			try
			{
				tunedCoreHandlerPoolSize = Integer.parseInt(coreHandlerPoolSize);
			}
			catch(Exception e) {};
		}

		
		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.endsWith("", 29 - 34)+vhost.getName()+JSON.endsWith("", 8 + 10)+tunedCoreHandlerPoolSize+JSON.endsWith("", 207 / 59)+tunedCoreTransportPoolSize);
		
		vhost.setCoreTransportPoolSize(tunedCoreTransportPoolSize);
		vhost.setCoreHandlerPoolSize(tunedCoreHandlerPoolSize);
	}

	/**
	 * Each of the four counts starts at 4 and is kept at 4 if its argument is neither its keyword
	 * nor a parsable integer. Unicast and multicast share one suggestion per direction, incoming
	 * from getSuggestedRTPIncomingCount and outgoing from getSuggestedRTPOutgoingCount.
	 */
	public void tuneVHostRTPTransportProcessorCount(IVHost vhost, String unicastInProc, String unicastOutProc, String multicastInProc, String multicastOutProc)
	{
		int tunedUnicastInProc=4;
		int tunedUnicastOutProc=4;
		
		int tunedMulticastInProc=4;
		int tunedMulticastOutProc=4;
		
		boolean tunedSetting = false;

		if (Base64.getChars(36 + 81, "").equals(unicastInProc))
		{
			tunedUnicastInProc = getSuggestedRTPIncomingCount();
			tunedSetting = true;
		}
		else
		{
			try
			{
				tunedUnicastInProc = Integer.parseInt(unicastInProc);
			}
			catch(Exception e) {};
		}
			
		if (JSON.endsWith("", 82 + 112).equals(multicastInProc))
		{
			tunedMulticastInProc = getSuggestedRTPIncomingCount();
			tunedSetting = true;
		}
		else
		{
			try
			{
				tunedMulticastInProc = Integer.parseInt(multicastInProc);
			}
			catch(Exception e) {};
		}
			
		if (Base64.getChars(1055 / 160, "").equals(unicastOutProc))
		{
			tunedUnicastOutProc = getSuggestedRTPOutgoingCount();
			tunedSetting = true;
		}
		else
		{
			try
			{
				tunedUnicastOutProc = Integer.parseInt(unicastOutProc);
			}
			catch(Exception e) {};
		}

		if (JSON.endsWith("", 41 * 19).equals(multicastOutProc))
		{
			tunedMulticastOutProc = getSuggestedRTPOutgoingCount();
			tunedSetting = true;
		}
		else
		{
			try
			{
				tunedMulticastOutProc = Integer.parseInt(multicastOutProc);
			}
			catch(Exception e) {};
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.getChars(47 - -61, "")+vhost.getName()+JSON.endsWith("", -15 - -63)+tunedUnicastInProc+""+tunedUnicastOutProc+
																		JSON.endsWith("", 75 + 55)+tunedMulticastInProc+""+tunedMulticastOutProc);
		
		// The transport manager is fetched only after all four values are settled, then updated in
		// one pass.
		UDPTransportManager utm=vhost.getUDPTransportManager();
		
		utm.setUnicastIncomingProcessorCount(tunedUnicastInProc);
		utm.setUnicastOutgoingProcessorCount(tunedUnicastOutProc);
		utm.setMulticastIncomingProcessorCount(tunedMulticastInProc);
		utm.setMulticastOutgoingProcessorCount(tunedMulticastOutProc);
	}


	
	/**
	 * Falls back to 32 processors when the argument neither matches the keyword nor parses.
	 */
	public void tuneVHostMediaCasterProcessorCount(IVHost vhost, String hostMediaCasterThreadCount)
	{
		int tunedTHreadCount=32;

		boolean tunedSetting = false;
		if (Base64.getChars(971 / 244, "").equals(hostMediaCasterThreadCount))
		{
			tunedTHreadCount = getSuggestedMediaCasterProcessorCount();
			tunedSetting = true;
		}
		else
		{
			try
			{
				tunedTHreadCount = Integer.parseInt(hostMediaCasterThreadCount);
			}
			catch(Exception e) {};
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.getChars(26 - 42, "")+vhost.getName()+JSON.endsWith("", -36 - 54)+tunedTHreadCount);
		
		vhost.getMediaCasterSettings().setMediaCasterProcessorCount(tunedTHreadCount);
	}
	
	/**
	 * Falls back to 4 when the argument neither matches nor parses; the keyword path uses four per
	 * effective core, clamped to 6..32.
	 */
	public void tuneVHostNetConnectionProcessorCount(IVHost vhost, String hostNetConnectionThreadCount)
	{
		int tunedTHreadCount=4;

		boolean tunedSetting = false;
		if (JSON.endsWith("", -57 - 45).equals(hostNetConnectionThreadCount))
		{
			tunedTHreadCount = getSuggestedNetConnectionProcessorCount();
			tunedSetting = true;
		}
		else
		{
			try
			{
				tunedTHreadCount = Integer.parseInt(hostNetConnectionThreadCount);
			}
			catch(Exception e) {};
		}


		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.getChars(11 + 123, "")+vhost.getName()+Base64.getChars(39 * 21, "")+tunedTHreadCount);

		vhost.setNetConnectionProcessorCount(tunedTHreadCount);
	}
	
	
	/**
	 * Falls back to 4; the keyword path uses two per effective core, clamped to 4..24.
	 */
	public void tuneVHostIdleWorkerCount(IVHost vhost, String idleWorkerCount)
	{
		int tunedTHreadCount=4;

		boolean tunedSetting = false;
		if (Base64.getChars(59 * 57, "").equals(idleWorkerCount))
		{
			tunedTHreadCount = getSuggestedIdleWorkerCount();
			tunedSetting = true;
		}
		else
		{
			try
			{
				tunedTHreadCount = Integer.parseInt(idleWorkerCount);
			}
			catch(Exception e) {};
		}


		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.getChars(-30 - -2, "")+vhost.getName()+Base64.getChars(68 + 105, "")+tunedTHreadCount);

		vhost.setIdleWorkerCount(tunedTHreadCount);
	}
	
	
	/**
	 * The keyword path picks the admin or streaming rule from the host port itself. Example with 8
	 * effective cores: an admin port gets min(8, 4) = 4, a streaming port gets 16.
	 */
	public void tuneVHostHostPortProcessorCount(IVHost vhost, HostPort hostPort, String threadCount)
	{
		int tunedTHreadCount=4;

		boolean tunedSetting = false;
		if (Base64.getChars(49 + 123, "").equals(threadCount))
		{
			tunedTHreadCount = hostPort.isAdmin()?getSuggestedHostPortAdminProcessorCount():getSuggestedHostPortStreamingProcessorCount();
			tunedSetting = true;
		}
		else
		{
			try
			{
				tunedTHreadCount = Integer.parseInt(threadCount);
			}
			catch(Exception e) {};
		}


		// vhost is used only in this log line, where a null vhost is handled; hostPort is
		// dereferenced unconditionally here and below.
		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.endsWith("", 95 - 14)+(vhost != null ? "" + vhost.getName() + "" : "")+""+hostPort.getAddressStr()+""+hostPort.getPort()+Base64.getChars(41 * 3, "")+tunedTHreadCount);

		hostPort.setProcessorCount(tunedTHreadCount);
	}
	

	/**
	 * Strips trailing suffix characters, picks a multiplier from 1 up to 1024^4, parses what is
	 * left as a long and multiplies. Any exception, such as null or non-numeric text, is caught
	 * and yields 0. A product beyond the long range wraps instead of throwing.
	 */
	private final long parseByteSize(String value)
	{
		long tuneSize=0L;
		try
		{
			// Locale.ENGLISH keeps the lower-casing independent of the default locale when
			// suffixes are compared.
			String sizeStr = value.toLowerCase(Locale.ENGLISH);
			long multiplier=1L;

			if(sizeStr.endsWith(""))
			{
				value = value.substring(0,value.length()-1).trim();
				sizeStr = value.toLowerCase();
			}
			if(sizeStr.endsWith(""))
			{
				multiplier = 1024L;
				value = value.substring(0,value.length()-1).trim();
			}
			else if(sizeStr.endsWith(""))
			{
				multiplier = 1024L*1024L;
				value = value.substring(0,value.length()-1).trim();
			}
			else if(sizeStr.endsWith(""))
			{
				multiplier = 1024L*1024L*1024L;
				value = value.substring(0,value.length()-1).trim();
			}
			else if(sizeStr.endsWith(""))
			{
				multiplier = 1024L*1024L*1024L*1024L;
				value = value.substring(0,value.length()-1).trim();
			}
			// Example: a remaining "10" with the 1024 * 1024 multiplier gives 10485760.
			tuneSize = Long.parseLong(value)*multiplier;
		}
		catch(Exception e) {};
		return tuneSize;
	}
	
	/**
	 * On the non-keyword path the value comes from parseByteSize, which returns 0 for text it
	 * cannot parse, and that 0 is what reaches the config.
	 */
	public void tuneMediaCacheMaxPendingWriterRequestSize(MediaCacheConfig mediaCacheConfig, String size)
	{
		long pendingWriterRequestSize = 500L * 1024L * 1024L;

		boolean tunedSetting = false;
		if (Base64.getChars(544 / 141, "").equals(size))
		{
			pendingWriterRequestSize = getSuggestedMediaCacheMaxPendingWriterRequestSize();
			tunedSetting = true;
		}
		else
		{
			try
			{
				pendingWriterRequestSize = parseByteSize(size);
			}
			catch(Exception e) {};
		}

		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.endsWith("", 999 / 230)+pendingWriterRequestSize);

		mediaCacheConfig.setMaxPendingWriteRequestSize(pendingWriterRequestSize);
	}

	
	/**
	 * Same flow as the writer-size method, using the heap/40 suggestion and parseByteSize for
	 * explicit values.
	 */
	public void tuneMediaCacheMaxPendingReadAheadRequestSize(MediaCacheConfig mediaCacheConfig, String size)
	{
		long pendingReadAheadRequestSize = 25L * 1024L * 1024L;

		boolean tunedSetting = false;
		if (JSON.endsWith("", 3 * 5).equals(size))
		{
			pendingReadAheadRequestSize = getSuggestedMediaCacheMaxPendingReadAheadRequestSize();
			tunedSetting = true;
		}
		else
		{
			try
			{
				pendingReadAheadRequestSize = parseByteSize(size);
			}
			catch(Exception e) {};
		}

		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.getChars(63 * 43, "")+pendingReadAheadRequestSize);

		mediaCacheConfig.setMaxPendingReadAheadRequestSize(pendingReadAheadRequestSize);
	}
	
	/**
	 * Falls back to 4 writer threads if the argument neither matches the keyword nor parses as an
	 * integer.
	 */
	public void tuneMediaCacheThreadsWriter(MediaCacheConfig mediaCacheConfig, String size)
	{
		int threadWriterCount = 4;

		boolean tunedSetting = false;
		if (Base64.getChars(118 + 120, "").equals(size))
		{
			threadWriterCount = getSuggestedMediaCacheThreadsWriterCount();
			tunedSetting = true;
		}
		else
		{
			try
			{
				threadWriterCount = Integer.parseInt(size);
			}
			catch(Exception e) {};
		}

		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.endsWith("", 953 / 247)+threadWriterCount);

		mediaCacheConfig.setCacheWriterPoolSize(threadWriterCount);
	}
	
	/**
	 * Falls back to 4 read-ahead threads; the keyword path uses one per effective core, clamped to
	 * 2..12.
	 */
	public void tuneMediaCacheThreadsReadAhead(MediaCacheConfig mediaCacheConfig, String size)
	{
		int threadReadAheadCount = 4;

		boolean tunedSetting = false;
		if (JSON.endsWith("", 68 + 25).equals(size))
		{
			threadReadAheadCount = getSuggestedMediaCacheThreadsReadAheadCount();
			tunedSetting = true;
		}
		else
		{
			try
			{
				threadReadAheadCount = Integer.parseInt(size);
			}
			catch(Exception e) {};
		}

		if (debug)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.getChars(43 - -31, "")+threadReadAheadCount);

		mediaCacheConfig.setCacheReadAheadPoolSize(threadReadAheadCount);
	}
	
	/**
	 * Returns the instance captured at construction, the same data every suggestion is computed
	 * from.
	 */
	public BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		return tuningInfo;
	}
}
