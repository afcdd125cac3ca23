/*
 * Pools native VOD encoders for a virtual host so that repeated requests reuse an encoder instead
 * of starting a new one. getEncoder hands out the most recently idled encoder or builds one.
 * releaseEncoder returns a still-running encoder with the time it went idle, doWatchdog shuts down
 * encoders idle beyond the timeout, and shutdown closes the pool. One lock guards the idle list,
 * the idle-since map and the shutdown flag, and every native shutdown happens outside it.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A virtual host's pool of native VOD encoders. Sessions borrow an encoder with getEncoder() and hand it back
 * with TranscoderVODEncoder.release(); the watchdog shuts down encoders left idle longer than the idle timeout.
 */
public class TranscoderVODContext
{
	/**
	 * This is in milliseconds: an encoder idle since t=0 is shut down by the first watchdog run
	 * after t=60000.
	 */
	public static final long ENCODER_IDLE_TIMEOUT = 60000;

	private IVHost vhost = null;
	private Object lock = new Object();
	private List<TranscoderVODEncoder> idleEncoders = new ArrayList<TranscoderVODEncoder>();
	private Map<TranscoderVODEncoder, Long> idleSince = new HashMap<TranscoderVODEncoder, Long>();
	private boolean shutdown = false;

	public TranscoderVODContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * An active encoder, reused when one is idle; null when the native transcoder library is not available.
	 */
	public TranscoderVODEncoder getEncoder()
	{
		TranscoderVODEncoder encoder = null;
		synchronized (lock)
		{
			if (shutdown)
				return null;
			if (idleEncoders.size() > 0)
			{
				// Taking from the end means the most recently released encoder is reused first and
				// older ones age out.
				encoder = idleEncoders.remove(idleEncoders.size() - 1);
				idleSince.remove(encoder);
			}
		}

		// A new encoder is built outside the lock. A LinkageError means the native library could
		// not load, and it is reported as null instead of being thrown.
		if (encoder == null)
		{
			try
			{
				encoder = new TranscoderVODEncoder(this);
			}
			catch (LinkageError e)
			{
				WMSLoggerFactory.getLogger(TranscoderVODContext.class).warn("TranscoderVODContext.getEncoder: native transcoder library not available: "+e.toString());
				return null;
			}
		}
		encoder.activate();
		return encoder;
	}

	public void releaseEncoder(TranscoderVODEncoder encoder)
	{
		// The encoder is kept only while the pool is open and the encoder still runs; otherwise it
		// is shut down below, outside the lock. So an encoder lent out before shutdown() is closed
		// when it comes back.
		encoder.deactivate();
		synchronized (lock)
		{
			if (!shutdown && encoder.isRunning())
			{
				idleEncoders.add(encoder);
				idleSince.put(encoder, Long.valueOf(System.currentTimeMillis()));
				return;
			}
		}
		encoder.shutdown();
	}

	public void doWatchdog()
	{
		List<TranscoderVODEncoder> expired = new ArrayList<TranscoderVODEncoder>();
		long now = System.currentTimeMillis();
		synchronized (lock)
		{
			for (TranscoderVODEncoder encoder : idleEncoders)
			{
				Long since = idleSince.get(encoder);
				// An idle encoder with no timestamp counts as expired.
				if (since == null || now - since.longValue() > ENCODER_IDLE_TIMEOUT)
					expired.add(encoder);
			}
			idleEncoders.removeAll(expired);
			for (TranscoderVODEncoder encoder : expired)
				idleSince.remove(encoder);
		}
		for (TranscoderVODEncoder encoder : expired)
			encoder.shutdown();
	}

	/**
	 * The flag makes later getEncoder calls return null and later releases shut their encoder
	 * down. Only the idle encoders are closed here.
	 */
	public void shutdown()
	{
		List<TranscoderVODEncoder> encoders = new ArrayList<TranscoderVODEncoder>();
		synchronized (lock)
		{
			shutdown = true;
			encoders.addAll(idleEncoders);
			idleEncoders.clear();
			idleSince.clear();
		}
		for (TranscoderVODEncoder encoder : encoders)
			encoder.shutdown();
	}
}
