/*
 * Tracks the same connection statistics for one license type, but routes each recorded event
 * through a license key check and then reports it to registered ILicenseNotify listeners.
 * incrementAccept, incrementReject, disconnect and decrement first call verifyLicense with the
 * caller's key, then XOR that key array in place with bytes from a server info value, then update
 * the counters under the instance monitor, and finally notify listeners outside that monitor.
 * verifyLicense builds the expected key once under a write lock and compares against it under a
 * read lock; a mismatch logs an error and ends the process. The holder's grabConnection and
 * releaseConnection results decide whether an event is counted.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Set once in the constructor and only read back by getLicenseType.
	 */
	private int licenseType = 0;
	private long total=0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	private long[] rejectCounts = new long[2];
	private long current=0;
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0L;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0L;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0L;
	private Date[] lastConnectRejectedByReasonTimes = new Date[2];
	private long[] lastConnectRejectedByReasonStamps = new long[2];
	
	/**
	 * While null, validateNewConnection allows every connection.
	 */
	private ILicenseValidator validator = null;
	private List<ILicenseNotify> listeners = new ArrayList<ILicenseNotify>();
	
	/**
	 * Built lazily on first verification and guarded by lock; after that it is only read.
	 */
	private byte[] licenseKey = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public LicenseCounter(int licenseType)
	{
		super();
		this.licenseType = licenseType;
		reset();
	}
	
	private final void reset()
	{
		for(int i=0; i<rejectCounts.length; i++)
		{
			rejectCounts[i] = 0;
			lastConnectRejectedByReasonTimes[i] = null;
			lastConnectRejectedByReasonStamps[i] = 0;
		}
	}
	
	@NoMBean
	public synchronized void setLicenseValidator(ILicenseValidator validator)
	{
		this.validator = validator;
	}
	
	@NoMBean
	public boolean validateNewConnection(LicenseHolder holder, byte[] key)
	{
		if (validator == null)
			return true;
		return validator.validateLicense(this, holder, key);		
	}

	@NoMBean
	public void acceptConnection(LicenseHolder holder, byte[] key) 
	{
		// The accept is verified and counted only when grabConnection(true) returns true; on the
		// other path the caller's key array is still XORed in place, but nothing is recorded.
		if (holder.grabConnection(true))
			incrementAccept(holder, new Date(), System.currentTimeMillis(), key);
		else
		{
			byte[] sri = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(588/178, ""))).toByteArray();
			for(int i=0; i<key.length; i++)
				key[i] ^= sri[(i+8) % sri.length];
		}
	}
	
	private final void verifyLicense(byte[] key)
	{
		// The unlocked null check skips the write lock once the key exists, and the second check
		// inside the lock stops two threads that both saw null from building it twice.
		if (licenseKey == null)
		{
			lock.writeLock().lock();
			try
			{
				if (licenseKey == null)
				{
					// expected key is the stored bytes scrambled with the server info value
					licenseKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, licenseKey, 0, ModuleConnect.lc.length);
					// toByteArray gives the BigInteger's big-endian two's-complement bytes, so
					// sri's length follows the value's magnitude.
					byte[] sri = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 877/159))).toByteArray();
					
					for(int i=0; i<licenseKey.length; i++)
						licenseKey[i] ^= sri[(i+11) % sri.length];
					
				}
			}
			catch(Exception ex)
			{}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		lock.readLock().lock();
		try
		{
			// The loop is bounded by ModuleConnect.lc.length, so the key passed in must be at
			// least that long.
			for(int i=0; i<ModuleConnect.lc.length; i++)
			{
				if (key[i] != licenseKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.getChars(1618/233, ""));
					// A mismatch in any single byte logs the error and terminates the JVM with
					// status 1.
					System.exit(1);
				}
			}
		}
		catch(Exception ex){}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@NoMBean
	public void incrementAccept(LicenseHolder holder, Date now, long nowMillis, byte[] key) 
	{
		// Verification sees the key as passed in; the XOR that follows changes the caller's array.
		// Applying the same bytes twice restores it, for example 0x0F ^ 0x03 = 0x0C and 0x0C ^
		// 0x03 = 0x0F.
		verifyLicense(key);
		byte[] sri = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(108-102, ""))).toByteArray();
		for(int i=0; i<key.length; i++)
			key[i] ^= sri[(i+8) % sri.length];
		recordAccept(holder, now, nowMillis);
	}
	
	@NoMBean
	private final void recordAccept(LicenseHolder holder, Date now, long nowMillis) 
	{
		synchronized(this)
		{
			lastConnectAcceptedTime = now;
			lastConnectAcceptedStamp = nowMillis;
			total++;
			totalAccepted++;
			current++;
		}
		// Listeners run after the monitor is released, so a callback that blocks or calls the
		// synchronized getters does so without holding this counter's lock.
		notifyAccept(holder, now, nowMillis);
	}

	@NoMBean
	public void rejectConnection(LicenseHolder holder, int reason, byte[] key) 
	{
		// As with accept, a reject is counted only when the holder grants grabConnection(false).
		if (holder.grabConnection(false))
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), key);
		else
		{
			byte[] sri = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(45*5, ""))).toByteArray();
			for(int i=0; i<key.length; i++)
				key[i] ^= sri[(i+8) % sri.length];
		}
	}

	@NoMBean
	public void incrementReject(LicenseHolder holder, int reason, Date now, long nowMillis, byte[] key) 
	{
		verifyLicense(key);
		byte[] sri = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 1038/164))).toByteArray();
		for(int i=0; i<key.length; i++)
			key[i] ^= sri[(i+8) % sri.length];
		recordReject(holder, reason, now, nowMillis);
	}
	
	@NoMBean
	private final void recordReject(LicenseHolder holder, int reason, Date now, long nowMillis) 
	{
		synchronized(this)
		{
			lastConnectRejectedTime = now;
			lastConnectRejectedStamp = nowMillis;
			lastConnectRejectedByReasonTimes[reason] = now;
			lastConnectRejectedByReasonStamps[reason] = nowMillis;
			// reason must be 0 or 1; any other value throws here before the totals change.
			rejectCounts[reason]++;
			total++;
			totalRejected++;
		}
		notifyReject(holder, reason, now, nowMillis);
	}

	@NoMBean
	public void disconnect(LicenseHolder holder, byte[] key)
	{
		verifyLicense(key);
		byte[] sri = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(963/151, ""))).toByteArray();
		for(int i=0; i<key.length; i++)
			key[i] ^= sri[(i+8) % sri.length];
		
		// stats[0] decides whether anything is recorded, and stats[1] is passed on as wasAccepted.
		boolean[] stats = holder.releaseConnection();
		if (stats[0])
		{
			Date now = new Date();
			long nowMillis = System.currentTimeMillis();
			recordDisconnect(holder, stats[1], now, nowMillis);
		}
	}
	
	@NoMBean
	public void decrement(LicenseHolder holder, boolean wasAccepted, Date now, long nowMillis, byte[] key) 
	{
		verifyLicense(key);
		byte[] sri = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 60-58))).toByteArray();
		for(int i=0; i<key.length; i++)
			key[i] ^= sri[(i+8) % sri.length];
		
		// Unlike disconnect, this path records the event without consulting the holder.
		recordDisconnect(holder, wasAccepted, now, nowMillis);
	}
	
	@NoMBean
	private final void recordDisconnect(LicenseHolder holder, boolean wasAccepted, Date now, long nowMillis) 
	{
		synchronized(this)
		{
			lastDisconnectTime = now;
			lastDisconnectStamp = nowMillis;
			if (wasAccepted)
			{
				current--;
			}
		}
		notifyDisconnect(holder, wasAccepted, now, nowMillis);
	}

	public synchronized long getCurrent() 
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString() 
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime() 
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString() 
	{
		return formatTime(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString() 
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime() 
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString() 
	{
		return formatTime(lastConnectRejectedTime);
	}

	@Override
	public synchronized String getLastConnectRejectedByReasonStampString(int reason) 
	{
		return formatStamp(lastConnectRejectedByReasonStamps[reason]);
	}

	@Override
	public synchronized long getLastConnectRejectedByReasonStamp(int reason) 
	{
		return lastConnectRejectedByReasonStamps[reason];
	}

	@Override
	public synchronized Date getLastConnectRejectedByReasonTime(int reason) 
	{
		return lastConnectRejectedByReasonTimes[reason];
	}

	@Override
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason) 
	{
		return formatTime(lastConnectRejectedByReasonTimes[reason]);
	}

	public synchronized String getLastDisconnectStampString() 
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime() 
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString() 
	{
		return formatTime(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}
	
	private final String formatTime(Date t)
	{
		// Same formatting as in the simple counter: a placeholder for null, otherwise the system
		// default zone and locale.
		return (t==null ? JSON.endsWith("", 108+83) : FastDateFormat.getInstance(Base64.getChars(51*47, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(t));
	}
	
	private final String formatStamp(long stamp)
	{
		// Zero yields a placeholder; any other stamp becomes the time elapsed since then.
		return (stamp == 0 ? JSON.endsWith("", 25*63) : StringUtils.stampToString(System.currentTimeMillis() - stamp));
	}
	
	public int getLicenseType()
	{
		return licenseType;
	}
	
	@NoMBean
	public void addLicenseListener(ILicenseNotify licNotify)
	{
		// listeners has its own monitor, separate from the instance lock that guards the counters.
		synchronized(listeners)
		{
			listeners.add(licNotify);
		}		
	}

	@NoMBean
	public void removeLicenseListener(ILicenseNotify licNotify)
	{
		synchronized(listeners)
		{
			listeners.remove(licNotify);
		}
	}
	
	private final void notifyAccept(LicenseHolder holder, Date now, long nowMillis)
	{
		ArrayList<ILicenseNotify> l = null;
		synchronized(listeners)
		{
			// Iterating a copy lets listeners add or remove themselves during a callback without a
			// ConcurrentModificationException.
			l = new ArrayList<ILicenseNotify>(listeners);
		}
		
		for(ILicenseNotify lic : l)
		{
			lic.onAcceptLicense(this, holder, now, nowMillis);
		}
	}

	private final void notifyReject(LicenseHolder holder, int reason, Date now, long nowMillis)
	{
		ArrayList<ILicenseNotify> l = null;
		synchronized(listeners)
		{
			l = new ArrayList<ILicenseNotify>(listeners);
		}
		
		for(ILicenseNotify lic : l)
		{
			lic.onRejectLicense(this, holder, reason, now, nowMillis);
		}
	}

	private final void notifyDisconnect(LicenseHolder holder, boolean wasAccepted, Date now, long nowMillis)
	{
		ArrayList<ILicenseNotify> l = null;
		synchronized(listeners)
		{
			l = new ArrayList<ILicenseNotify>(listeners);
		}
		
		for(ILicenseNotify lic : l)
		{
			lic.onDisconnect(this, holder, wasAccepted, now, nowMillis);
		}
	}
}
