/*
 * Wraps one native VOD transcoder instance: the constructor creates and initializes it, the encode
 * and codec-config calls forward work to it, and shutdown destroys it. The running and active
 * flags share one lock, and activate, deactivate and shutdown change them. After creation and each
 * successful native call, pending native log statements are drained and routed to the logger by
 * level. Release hands the encoder back to its context instead of destroying it.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODEncoder
{
	/**
	 * Running starts true and only shutdown clears it, while active starts false until activate;
	 * both are read and written only under lock.
	 */
	private boolean running = true;
	private boolean active = false;
	private	Object	lock = new Object();

	/**
	 * Zero means there is no native instance, either because creation returned zero or because
	 * shutdown destroyed it; the encode calls skip native work unless it is positive.
	 */
	private long nativeHandle = 0L;
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	/**
	 * Maps a key built from a log statement's context type and index to a label appended to that
	 * statement; it is read under its own monitor.
	 */
	private Map<String, String> contextLabels = new HashMap<String, String>();
	
	private TranscoderVODContext context = null;

	public TranscoderVODEncoder(TranscoderVODContext context)
	{
		this.context = context;
		initEncoder();
	}

    /**
     * Gives the encoder back to the owning context; the native instance stays alive until
     * shutdown.
     */
    public void release()
    {
    	context.releaseEncoder(this);
    }
    
    public void shutdown()
    {
    	// Both flags and the handle change in one locked block, so a caller of isRunning or
    	// isActive never sees only one flag cleared; zeroing the handle makes a second shutdown
    	// skip destroyInstance.
    	synchronized(lock)
    	{
        	active = false;
			running = false;
			if (nativeHandle != 0L)
			{
				nativeSession.destroyInstance(nativeHandle);
				nativeHandle = 0L;
			}
    	}
    }

    public boolean isRunning()
    {
    	synchronized(lock)
    	{
    		return running;
    	}
    }

	public boolean isActive()
    {
    	synchronized(lock)
    	{
    		return active;
    	}
    }

    public void activate()
    {
    	synchronized(lock)
    	{
    		active = true;
    	}
    }

	/**
	 * Levels 1 to 5 map to debug, info, warn, error and fatal; a statement with any other level is
	 * dropped without being logged.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> nativeLogs = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeHandle, nativeLogs);
		if (nativeLogs.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement nativeLog : nativeLogs)
			{
				String clientStr = JSON.endsWith("", 1089 / 173);
				// A negative context type leaves the default client string and skips the label
				// lookup.
				if (nativeLog.contextType >= 0)
				{
					clientStr = Base64.getChars(1079 / 242, "");
					String contextLabel = null;
					
					// The key is the two numbers written side by side, so type 2 with index 5
					// gives "25".
					String contextIndex = nativeLog.contextType + "" + nativeLog.contextIndex;
					synchronized(contextLabels)
					{
						contextLabel = contextLabels.get(contextIndex);
					}
					
					if (contextLabel != null)
						clientStr += "" + contextLabel;
				}

				nativeLog.statement = Base64.getChars(1071 / 250, "") + nativeLog.statement.replace(JSON.endsWith("", 567 / 86), clientStr);
				
				switch(nativeLog.level)
				{
					case 1:
						logger.debug(nativeLog.statement);
						break;
					case 2:
						logger.info(nativeLog.statement);
						break;
					case 3:
						logger.warn(nativeLog.statement);
						break;
					case 4:
						logger.error(nativeLog.statement);
						break;
					case 5:
						logger.fatal(nativeLog.statement);
						break;
				}
			}
		}
	}
	
	private final void initEncoder()
	{
		try
		{
			nativeHandle = nativeSession.createInstance();
			// Logs are drained before the handle is checked, so messages from a failed creation
			// still reach the logger.
			doNativeLogging();
			if (nativeHandle == 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(Base64.getChars(29*27, ""));
			}
			else
			{
				String uS = (String)MediaStreamBase.sinfo.get("");
				byte[] bT = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				String mT = RTMPRequestAdapter.fS(bT, uS);
				
				// The challenge exchange runs only when the decoded string contains the composed
				// marker; otherwise initialization goes ahead without it.
				if (mT.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("", 75 + 13))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
				{
					// answer the native license challenge by XORing it with the key bytes
					TranscoderLongByReference longChallenge = new TranscoderLongByReference();
					nativeSession.getLicenseChallenge(nativeHandle, longChallenge);
					byte[] zRSizeInterH = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte[] zRSizeIntera = BufferUtils.longToByteArray(longChallenge.value);
					int tf = (int)zRSizeIntera[3] & 0xff;
					int sm = (int)zRSizeIntera[5] & 0xff;
					// Sixteen steps over eight challenge bytes mean each byte is combined twice;
					// with tf = 3 the steps touch bytes 3 to 7, then wrap to 0.
					for(int i = 0; i < 16; i++)
					{
						zRSizeIntera[(tf + i) % 8] ^= zRSizeInterH[(sm + i) % 16];
					}
					nativeSession.setLicenseResponse(nativeHandle, BufferUtils.byteArrayToLong(zRSizeIntera));
				}
				// The library path is given before initInstance, which follows immediately.
				nativeSession.setNativeLibPath(nativeHandle, Bootstrap.getNativeLibPath());
				nativeSession.initInstance(nativeHandle);
			}
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(JSON.endsWith("", 43 + 80), e);
	    }	    
	}

    public void deactivate()
    {
    	synchronized(lock)
    	{
        	active = false;
    	}
    }

    /**
     * Returns -1 without calling native code when the handle is not positive, and also when the
     * native call throws; otherwise it returns the native result.
     */
    public long encodeVideo(TranscoderNativeVODTranscoderSettings transSettings, List<TranscoderPacket> vodEncoderPackets, List<TranscoderPacket> vodEncodedPackets)
    {    	
    	long result = -1;
    	
		if (nativeHandle > 0L)
		{
	    	try
	    	{
	    		// The input list is copied into an array for the call, and the output list is
	    		// passed through as is.
	    		result = nativeSession.vodTranscoderTranscodeFrames(nativeHandle, transSettings, vodEncoderPackets.toArray(new TranscoderPacket[vodEncoderPackets.size()]), vodEncodedPackets);
	    		doNativeLogging();
	    	}
	    	catch (Exception ex)
	    	{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.getChars(15*53, ""), ex);
	    	}
		}

    	return result;
    }

    /**
     * Uses the same -1 convention as encodeVideo and passes the given packet straight to the
     * native call.
     */
    public long getVideoCodecConfig(TranscoderNativeVODTranscoderSettings transSettings, TranscoderPacket videoCodecConfig)
    {    
    	long result = -1;

		if (nativeHandle > 0L)
		{
	    	try
	    	{
	    		result = nativeSession.vodTranscoderGetCodecConfig(nativeHandle, transSettings, videoCodecConfig);
	    		doNativeLogging();
	    	}
	    	catch (Exception ex)
	    	{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.getChars(21*43, ""), ex);
	    	}
		}

    	return result;
    }
}
