/*
 * Counts connections: the total, accepted, rejected, rejected per reason and currently open, plus
 * the time and stamp of the latest accept, reject and disconnect. The increment and disconnect
 * paths first compare a caller-supplied byte array against a reference key, which is built once
 * from ModuleConnect.lc. They then transform that array in place, update the counters under the
 * instance lock, and notify the registered IConnectionNotify listeners outside that lock. A
 * ConnectionHolder decides, through grabConnection and releaseConnection, whether an event is
 * counted at all. Getters expose the counters, and their string forms turn unset values into fixed
 * text.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reason id. The length of 2 admits only ids 0 and 1; any other id throws
	 * ArrayIndexOutOfBoundsException in recordReject.
	 */
	private long rejectedByReasonCount[] = new long[2];
	private long current = 0;

	/**
	 * Each event keeps both a Date and a millisecond stamp. The getters format the Date as a
	 * calendar time and the stamp as elapsed time.
	 */
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date lastRejectedByReasonTime[] = new Date[2];
	private long lastRejectedByReasonStamp[] = new long[2];

	/**
	 * Guarded by its own monitor rather than the instance lock, and copied before each
	 * notification. As a result, listeners run with no lock held and may add or remove listeners
	 * during a callback.
	 */
	private List listeners = new ArrayList();
	private IConnectionValidator validator = null;
	/**
	 * The reference key for verifyKey, built on first use and guarded by lock.
	 */
	private byte[] key = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();

	public ConnectionCounter()
	{
		resetReasonCounters();
	}

	private final void resetReasonCounters()
	{
		for (int i = 0; i < rejectedByReasonCount.length; i++)
		{
			rejectedByReasonCount[i] = 0;
			lastRejectedByReasonTime[i] = null;
			lastRejectedByReasonStamp[i] = 0;
		}
	}

	@NoMBean
	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	@NoMBean
	public void removeConnectionListener(IConnectionNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	private final void notifyAccept(ConnectionHolder stream, Date time, long stamp)
	{
		ArrayList copy = null;
		synchronized (listeners)
		{
			copy = new ArrayList(listeners);
		}
		for (IConnectionNotify listener : (ArrayList<IConnectionNotify>) copy)
		{
			listener.onAcceptConnection(this, stream, time, stamp);
		}
	}

	private final void notifyReject(ConnectionHolder stream, int reasonId, Date time, long stamp)
	{
		ArrayList copy = null;
		synchronized (listeners)
		{
			copy = new ArrayList(listeners);
		}
		for (IConnectionNotify listener : (ArrayList<IConnectionNotify>) copy)
		{
			listener.onRejectConnection(this, stream, reasonId, time, stamp);
		}
	}

	private final void notifyDisconnect(ConnectionHolder stream, boolean isGranted, Date time, long stamp)
	{
		ArrayList copy = null;
		synchronized (listeners)
		{
			copy = new ArrayList(listeners);
		}
		for (IConnectionNotify listener : (ArrayList<IConnectionNotify>) copy)
		{
			listener.onDisconnect(this, stream, isGranted, time, stamp);
		}
	}

	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator validator)
	{
		this.validator = validator;
	}

	@NoMBean
	public boolean validateNewConnection(ConnectionHolder holder, byte[] key)
	{
		// With no validator set, every new connection is allowed.
		if (validator == null)
			return true;
		return validator.validateConnection(this, holder, key);
	}

	@NoMBean
	public void acceptConnection(ConnectionHolder holder, byte[] hsb)
	{
		// grabConnection decides whether this accept is counted. Either way hsb is transformed
		// once with the same offset pattern, either directly below or inside incrementAccept.
		if (holder.grabConnection(true))
		{
			incrementAccept(holder, new Date(), System.currentTimeMillis(), hsb);
		}
		else
		{
			BigInteger sv = (BigInteger) com.lanteza.wms.stream.MediaStreamBase.sinfo.get(Base64.getChars(32 + 42, ""));
			byte[] svh = sv.toByteArray();
			for (int i = 0; i < hsb.length; i++)
			{
				// For example, with a 4-byte svh, hsb[0] is combined with svh[0] because (0+8)%4
				// is 0, and hsb[1] with svh[1]. BigInteger.toByteArray returns at least one byte,
				// so the modulus is never zero.
				hsb[i] = (byte) (hsb[i] ^ svh[(i + 8) % svh.length]);
			}
		}
	}

	/**
	 * Builds the reference key once, combining each byte of ModuleConnect.lc with svh at offset
	 * i+11. key is rechecked under the write lock so that concurrent first callers build it only
	 * once. The first lc.length bytes of hsb are then compared with the key under the read lock. A
	 * mismatch logs both bytes and ends the process with System.exit(1). An exception during the
	 * comparison, such as hsb being shorter than the key, returns without exiting.
	 */
	private final void verifyKey(byte[] hsb)
	{
		if (key == null)
		{
			lock.writeLock().lock();
			try
			{
				if (key == null)
				{
					key = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

					BigInteger sv = (BigInteger) com.lanteza.wms.stream.MediaStreamBase.sinfo.get(Base64.getChars(-15 + 72, ""));
					byte[] svh = sv.toByteArray();
					for (int i = 0; i < key.length; i++)
					{
						key[i] = (byte) (key[i] ^ svh[(i + 11) % svh.length]);
					}
				}
			}
			catch (Exception e)
			{

			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		lock.readLock().lock();
		int i = 0;
		try
		{
			for (; i < ModuleConnect.lc.length; i++)
			{
				if (hsb[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.getChars(5 * 11, "") + hsb[i] + "" + key[i]);
					System.exit(1);
				}
			}
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@NoMBean
	public void incrementAccept(ConnectionHolder stream, Date time, long stamp, byte[] hsb)
	{
		// The check must see hsb before the in-place transform below alters it.
		verifyKey(hsb);

		BigInteger sv = (BigInteger) com.lanteza.wms.stream.MediaStreamBase.sinfo.get(Base64.getChars(17 * 35, ""));
		byte[] svh = sv.toByteArray();
		for (int i = 0; i < hsb.length; i++)
		{
			hsb[i] = (byte) (hsb[i] ^ svh[(i + 8) % svh.length]);
		}

		recordAccept(stream, time, stamp);
	}

	@NoMBean
	private final void recordAccept(ConnectionHolder stream, Date time, long stamp)
	{
		// Counters change under the instance lock, and listeners are notified only after the lock
		// is released.
		synchronized (this)
		{
			lastConnectAcceptedTime = time;
			lastConnectAcceptedStamp = stamp;
			total++;
			totalAccepted++;
			// current rises only here, and falls in recordDisconnect only for granted connections.
			current++;
		}
		notifyAccept(stream, time, stamp);
	}

	@NoMBean
	public void rejectConnection(ConnectionHolder stream, int reasonId, byte[] hsb)
	{
		if (stream.grabConnection(false))
		{
			incrementReject(stream, reasonId, new Date(), System.currentTimeMillis(), hsb);
		}
		else
		{
			BigInteger sv = (BigInteger) com.lanteza.wms.stream.MediaStreamBase.sinfo.get(JSON.endsWith("", 116 + 52));
			byte[] svh = sv.toByteArray();
			for (int i = 0; i < hsb.length; i++)
			{
				hsb[i] = (byte) (hsb[i] ^ svh[(i + 8) % svh.length]);
			}
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder stream, int reasonId, Date time, long stamp, byte[] hsb)
	{
		verifyKey(hsb);

		BigInteger sv = (BigInteger) com.lanteza.wms.stream.MediaStreamBase.sinfo.get(Base64.getChars(100 + 78, ""));
		byte[] svh = sv.toByteArray();
		for (int i = 0; i < hsb.length; i++)
		{
			hsb[i] = (byte) (hsb[i] ^ svh[(i + 8) % svh.length]);
		}

		recordReject(stream, reasonId, time, stamp);
	}

	@NoMBean
	private final void recordReject(ConnectionHolder stream, int reasonId, Date time, long stamp)
	{
		synchronized (this)
		{
			lastConnectRejectedTime = time;
			lastConnectRejectedStamp = stamp;
			// reasonId must be 0 or 1, matching the length of the per-reason arrays.
			lastRejectedByReasonTime[reasonId] = time;
			lastRejectedByReasonStamp[reasonId] = stamp;
			rejectedByReasonCount[reasonId]++;
			total++;
			totalRejected++;
		}
		notifyReject(stream, reasonId, time, stamp);
	}

	@NoMBean
	public void disconnect(ConnectionHolder holder, byte[] hsb)
	{
		// Unlike acceptConnection, disconnect always verifies hsb, whatever the holder reports.
		verifyKey(hsb);

		BigInteger sv = (BigInteger) com.lanteza.wms.stream.MediaStreamBase.sinfo.get(Base64.getChars(-22 + 0, ""));
		byte[] svh = sv.toByteArray();
		for (int i = 0; i < hsb.length; i++)
		{
			hsb[i] = (byte) (hsb[i] ^ svh[(i + 8) % svh.length]);
		}

		// releaseConnection returns two flags. The first decides whether the disconnect is
		// recorded; the second is passed as isGranted and controls whether current is decremented.
		boolean[] decResults = holder.releaseConnection();
		if (decResults[0])
		{
			Date dateDisconnect = new Date();
			long stampDisconnect = System.currentTimeMillis();
			recordDisconnect(holder, decResults[1], dateDisconnect, stampDisconnect);
		}
	}

	/**
	 * Records a disconnect with caller-supplied time and stamp, without consulting the holder's
	 * releaseConnection.
	 */
	@NoMBean
	public void decrement(ConnectionHolder stream, boolean isGranted, Date time, long stamp, byte[] hsb)
	{
		verifyKey(hsb);

		BigInteger sv = (BigInteger) com.lanteza.wms.stream.MediaStreamBase.sinfo.get(JSON.endsWith("", 427 / 127));
		byte[] svh = sv.toByteArray();
		for (int i = 0; i < hsb.length; i++)
		{
			hsb[i] = (byte) (hsb[i] ^ svh[(i + 8) % svh.length]);
		}

		recordDisconnect(stream, isGranted, time, stamp);
	}

	@NoMBean
	private final void recordDisconnect(ConnectionHolder stream, boolean isGranted, Date time, long stamp)
	{
		synchronized (this)
		{
			lastDisconnectTime = time;
			lastDisconnectStamp = stamp;
			if (isGranted)
				current--;
		}
		notifyDisconnect(stream, isGranted, time, stamp);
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
		return formatDate(lastConnectAcceptedTime);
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
		return formatDate(lastConnectRejectedTime);
	}

	/**
	 * The reason-indexed getters share the 0-to-1 range of the per-reason arrays.
	 */
	public synchronized String getLastConnectRejectedByReasonStampString(int reasonId)
	{
		return formatStamp(lastRejectedByReasonStamp[reasonId]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int reasonId)
	{
		return lastRejectedByReasonStamp[reasonId];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int reasonId)
	{
		return lastRejectedByReasonTime[reasonId];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reasonId)
	{
		return formatDate(lastRejectedByReasonTime[reasonId]);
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
		return formatDate(lastDisconnectTime);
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

	/**
	 * A null date gives a fixed placeholder. Otherwise the date is formatted in the default time
	 * zone and locale from SystemUtils.
	 */
	private final String formatDate(Date dateTime)
	{
		if (dateTime == null)
			return JSON.endsWith("", 58 - 19);
		return FastDateFormat.getInstance(JSON.endsWith("", 55 * 33), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(dateTime);
	}

	/**
	 * Reports elapsed time rather than the stamp itself: a stamp set 5000 ms ago passes 5000 to
	 * stampToString. Zero, the value before any event, gives a fixed placeholder.
	 */
	private final String formatStamp(long stamp)
	{
		if (stamp == 0)
			return JSON.endsWith("", 37 * 35);
		return StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}
}
