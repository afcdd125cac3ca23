/*
 * Manages the named instances of one application on a virtual host, creating each on demand and
 * shutting it down on request, at host shutdown or after an idle timeout. The instance map is
 * guarded by the virtual host's application read/write lock: lookups and snapshots take the read
 * lock, and changes take the write lock. Each new instance gets connection and license listeners
 * that add its events into the application-wide counters, and those listeners exit the process if
 * a byte check after a counter update fails. IO statistics from all instances are added into
 * application totals, both overall and per media stream type, and also handed on as deltas between
 * successive snapshots.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Owns the map from instance name to instance, the registered instance listeners, and the counters
 * that add up activity from all of its instances.
 */
public class Application implements IApplication
{

    public static final String APPLICATION_RELATIVEPATH = "";

    
    /**
     * Wraps the virtual host's license validator so each byte array is XOR-unmasked before the
     * host sees it.
     */
    class LicenseValidator implements ILicenseValidator
    {

    	private Application app = null;
    	
    	public LicenseValidator(Application app)
    	{
    		this.app = app;
    	}
    	
		/**
		 * Modifies the caller's array in place, so the caller no longer holds the masked bytes
		 * after this returns.
		 */
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] bytes) {
	    	// unmask the bytes with the server info key before passing them on
            byte[] bytes2Key = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 30 + 58))).toByteArray();
			// Byte i is XORed with key byte (i + 8) mod key length, so the key repeats cyclically;
			// with a 5-byte key, byte 0 uses key index 3 and byte 2 wraps to index 0.
			int counter2 = 0;
			int offset = bytes2Key.length;
			int modOffset = 8;
			while(counter2 < bytes.length)
			{
				// counter2 has already been advanced here, so counter2-1 on the next line is the
				// index of the byte being unmasked.
				int j = counter2++ + modOffset;
				bytes[counter2-1] ^= bytes2Key[j%offset];
			}
    		// The result depends on the vhost field being a VHost, because the cast would throw
    		// for any other IVHost.
    		return ((VHost)app.vhost).getLicenseValidator().validateLicense(counter, holder, bytes);
		}
    	
    }
    /**
     * Connection counterpart of LicenseValidator: it applies the same cyclic XOR rule before
     * delegating to the virtual host's connection validator.
     */
    class ConnectionValidator implements IConnectionValidator
    {

    	private Application app = null;
    	
    	public ConnectionValidator(Application app)
    	{
    		this.app = app;
    	}
    	
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] bytes) {
	    	// unmask the bytes with the server info key before passing them on
            byte[] bytes2Key = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 123 + 15))).toByteArray();
			// Uses the same rule as the license path: byte i is XORed with key byte (i + 8) mod
			// key length, and the array is modified in place.
			int counter2 = 0;
			int offset = bytes2Key.length;
			int modOffset = 8;
			while(counter2 < bytes.length)
			{
				int j = counter2++ + modOffset;
				bytes[counter2-1] ^= bytes2Key[j%offset];
			}
    		return ((VHost)app.vhost).getConnectionValidator().validateConnection(counter, holder, bytes);
		}
    	
    }
    
    /**
     * Adds one instance's license events into the application's per-type license counters, then
     * checks the byte array that each counter call hands back.
     */
    class LicenseNotifier implements ILicenseNotify
    {
        private Application app = null;
        /**
         * A masked copy of ModuleConnect.lc, computed once in the constructor; verifyIntegrity
         * compares against it and never changes it.
         */
        private byte[] keyBytes = null; 

    	/**
    	 * Builds keyBytes by copying ModuleConnect.lc and XORing byte j with key byte (j + 11) mod
    	 * key length, so the shared static array is left unchanged.
    	 */
    	public LicenseNotifier(Application app)
    	{
    		this.app = app;
    		keyBytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
            byte[] bytes2Key = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 73 + 8))).toByteArray();
    		int j, k;
    		j = -1;
    		while(++j < keyBytes.length )
            {
                k = j + 11;
                keyBytes[j] ^= bytes2Key[k % bytes2Key.length];
            }
    	}

        // unmasks the bytes and exits the process if they differ from the expected key
        private final void verifyIntegrity(byte[] bytes)
    	{
            // Uses a second key with offset 8, not 11. The check passes only if the counter call
            // changed each byte so that this XOR gives back keyBytes.
            byte[] bytes2Key = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 57 * 51))).toByteArray();
    		int j, k;
    		j = -1;

            // Walks ModuleConnect.lc.length bytes, so the array passed in must be at least that
            // long.
            while(++j < ModuleConnect.lc.length)
            {
                k = j + 8;
                bytes[j] ^= bytes2Key[k % bytes2Key.length];
                // The first mismatching byte stops the check, so the later bytes are never
                // compared.
                if (bytes[j] != keyBytes[j])
                {
                	WMSLoggerFactory.getLogger(null).error(Base64.getChars(-62 - -22, "") + bytes[j] + "" + keyBytes[j]);
                    System.exit(1);
                }
            }
    	}
        
		/**
		 * Each counter call gets a fresh copy of keyBytes, so one callback's changes cannot affect
		 * the next one.
		 */
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date date, long concurrent) 
		{
            
			byte[] bytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(keyBytes, 0, bytes, 0, ModuleConnect.lc.length);
			// The index comes from counter.getLicenseType() and must lie in 0..19, the size of
			// licenseCounters; any other value throws before verifyIntegrity runs.
			this.app.licenseCounters[counter.getLicenseType()].incrementAccept(holder, date, concurrent, bytes);
			verifyIntegrity(bytes);
			
		}
		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date date, long concurrent) {

			byte[] bytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(keyBytes, 0, bytes, 0, ModuleConnect.lc.length);
    		this.app.licenseCounters[counter.getLicenseType()].incrementReject(holder, reason, date, concurrent, bytes);
    		verifyIntegrity(bytes);
			
		}
		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean wasAccepted, Date date, long concurrent) {

			byte[] bytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(keyBytes, 0, bytes, 0, ModuleConnect.lc.length);
    		this.app.licenseCounters[counter.getLicenseType()].decrement(holder, wasAccepted, date, concurrent, bytes);
    		verifyIntegrity(bytes);
				
		}

    }
    /**
     * Adds one instance's connection events into the application's ConnectionCounter and into the
     * per-type simple counter, then runs the same byte check as LicenseNotifier.
     */
    class ConnectionNotifier implements IConnectionNotify
    {
        private Application app = null;
        private byte[] keyBytes = null; 
    	public ConnectionNotifier(Application app)
    	{
    		this.app = app;
    		keyBytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
            byte[] bytes2Key = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", -33 - 45))).toByteArray();
    		int j, k;
    		j = -1;
    		while(++j < keyBytes.length )
            {
                k = j + 11;
                keyBytes[j] ^= bytes2Key[k % bytes2Key.length];
            }
    	}

        // unmasks the bytes and exits the process if they differ from the expected key
        private final void verifyIntegrity(byte[] bytes)
    	{
            byte[] bytes2Key = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(868 / 193, ""))).toByteArray();
    		int j, k;
    		j = -1;

            while(++j < ModuleConnect.lc.length)
            {
                k = j + 8;
                bytes[j] ^= bytes2Key[k % bytes2Key.length];
                if (bytes[j] != keyBytes[j])
                {
                	WMSLoggerFactory.getLogger(null).error(Base64.getChars(127 + 43, "") + bytes[j] + "" + keyBytes[j]);
                    System.exit(1);
                }
            }
    	}
    	
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long concurrent) 
		{
            
			byte[] bytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(keyBytes, 0, bytes, 0, ModuleConnect.lc.length);
			this.app.connectionCounter.incrementAccept(holder, date, concurrent, bytes);
			// Application.this and app are the same object here, because getAppInstance always
			// constructs this notifier with this; the connection type must lie in 0..7.
			Application.this.connectionCounterSimples[holder.getConnectionType()].incrementAccept(holder, date, concurrent);
			verifyIntegrity(bytes);
			
		}
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date date, long concurrent) {

			byte[] bytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(keyBytes, 0, bytes, 0, ModuleConnect.lc.length);
    		this.app.connectionCounter.incrementReject(holder, reason, date, concurrent, bytes);
			Application.this.connectionCounterSimples[holder.getConnectionType()].incrementReject(holder, reason, date, concurrent);
    		verifyIntegrity(bytes);
			
		}
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean wasAccepted, Date date, long concurrent) {

			byte[] bytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(keyBytes, 0, bytes, 0, ModuleConnect.lc.length);
    		this.app.connectionCounter.decrement(holder, wasAccepted, date, concurrent, bytes);
			Application.this.connectionCounterSimples[holder.getConnectionType()].decrement(holder, wasAccepted, date, concurrent);
    		verifyIntegrity(bytes);
				
		}

    }
    
    /**
     * Key in the instance map and part of both the application path and the config path.
     */
    private String name = "";
    /**
     * Only read or changed while holding the vhost application lock; each method that walks it
     * first copies keys or values out under that lock.
     */
    private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
    
    private IVHost vhost;
    protected WMSProperties properties = new WMSProperties();
    
    /**
     * Guarded by its own monitor and never by the application lock, so listeners can be added or
     * removed while instances are being created.
     */
    private Set<IApplicationInstanceNotify> listeners = new HashSet<IApplicationInstanceNotify>();
    private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
    /**
     * Indexed by media stream type id; the eight slots are filled in the constructor, so valid ids
     * are 0..7.
     */
    private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[8];
    /**
     * The previous total handed to addIOPerformance(counter); it stays null until the first call.
     */
    private IOPerformanceCounter lastIoPerformance = null;
    private IOPerformanceCounter[] lastIoPerformanceByType = new IOPerformanceCounter[8];
    private ConnectionCounter connectionCounter = new ConnectionCounter();
    /**
     * One counter per license type, 0..19. Every counter shares licenseValidator, and
     * getAppInstance attaches one LicenseNotifier per slot to each new instance.
     */
    private LicenseCounter[] licenseCounters = new LicenseCounter[20];
    private LicenseValidator licenseValidator = new LicenseValidator(this);
    /**
     * Per connection type totals, filled by ConnectionNotifier and read through
     * getConnectionCounter(int).
     */
    private ConnectionCounterSimple[] connectionCounterSimples = new ConnectionCounterSimple[8];

    private ConnectionValidator connectionValidator = new ConnectionValidator(this);

    /**
     * Holds the static array that getX returns.
     */
    static class KeyHolder
    {
    	static byte[] key = {};
    }
    
    /**
     * Returns the shared static array itself, so a caller that writes into it changes what every
     * later caller sees.
     */
    public static byte[] getX() {
		return KeyHolder.key;
	}

	private ElapsedTimer runningTimer = new ElapsedTimer();
    /**
     * Starts true. Once shutdown or setRunningToFalse sets it to false, getAppInstance stops
     * creating instances and getApplicationPath stops creating the directory.
     */
    private boolean running = true;

    
    /**
     * Fills every counter slot up front, so the array-based getters never return null for an index
     * in range.
     */
    public Application(String app, IVHost vhost)
    {
        this.name = app;
        this.vhost = vhost;
        
        // Uses the length of ioPerformanceByType for connectionCounterSimples as well; both arrays
        // have 8 slots.
        for(int i=0;i<this.ioPerformanceByType.length;i++)
        {
            this.ioPerformanceByType[i] = new IOPerformanceCounter();
            this.connectionCounterSimples[i] = new ConnectionCounterSimple();
        }
        
        for(int i=0;i<this.licenseCounters.length;i++)
        {
            this.licenseCounters[i] = new LicenseCounter(i);
            this.licenseCounters[i].setLicenseValidator(this.licenseValidator);
        }
    }
    
	/**
	 * Shuts down every instance; propertiesWriteLock is passed unchanged to each instance's
	 * shutdown.
	 */
	public void shutdown(boolean propertiesWriteLock)
    {
    	List<String> instances = new ArrayList<String>();

    	// Set before taking the lock, so a getAppInstance call still waiting for the lock creates
    	// nothing once it gets in.
    	this.running = false;
    	WMSReadWriteLock appLock = this.vhost.getApplicationLock();
    	appLock.writeLock().lock();
    	try 
    	{
    		
    		// Copies the names first because shutdownInstance removes entries from the map, which
    		// would break iteration over the live key set.
    		for(String key : this.appInstances.keySet())
    			instances.add(new String(key));
    		
    		// getAppInstance and shutdownInstance each take the same write lock again while this
    		// method still holds it.
    		for(String key : instances)
    		{
    			IApplicationInstance appInstance = this.getAppInstance(key);
    			
    			// Clears the logging context before and after each instance so context set for one
    			// instance does not carry into the next log lines.
    			VHostUtils.clearLoggingContext();
    			
    			if (appInstance != null)
    				this.shutdownInstance(appInstance, propertiesWriteLock);
    			
				VHostUtils.clearLoggingContext();
    		}
    		
    		instances.clear();
    	}
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars(25 * 57, ""), e);
        }
        finally 
        {
        	appLock.writeLock().unlock();
        }
    }

    /**
     * Unlike removeAppInstance, this first stops live stream packetizers and disconnects clients,
     * and only then shuts the instance down; a name not in the map is ignored.
     */
    public void shutdownAppInstance(String appInstanceName)
    {
    	WMSReadWriteLock appLock = this.vhost.getApplicationLock();
    	appLock.writeLock().lock();
    	try 
    	{
    		// Normalises the name the same way getAppInstance does, so both find the same map key.
    		appInstanceName = ApplicationInstance.fixName(appInstanceName);
    		ApplicationInstance appInstance = (ApplicationInstance)appInstances.get(appInstanceName);
    		if (appInstance != null)
    		{
    			appInstance.shutdownLiveStreamPacketizers();
    			appInstance.disconnectAllClients();
    			this.shutdownInstance(appInstance, false);
    		}
    	}
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 3 * 35), e);
        }
        finally 
        {
        	appLock.writeLock().unlock();
        }
    }

    /**
     * Gives 0 only if reading the map throws.
     */
    public int getInstanceCount()
    {
    	WMSReadWriteLock appLock = this.vhost.getApplicationLock();
    	appLock.readLock().lock();
    	try 
    	{
    		return this.appInstances.size();
    	}
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 455 / 82), e);
        }
        finally 
        {
        	appLock.readLock().unlock();
        }
    	return 0;
    }

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getAppInstanceNames()
	 */
    public List<String> getAppInstanceNames()
    {
    	// Returns a new list that the caller owns, so later map changes do not show in it.
    	List<String> instances = new ArrayList<String>();
    	
    	WMSReadWriteLock appLock = this.vhost.getApplicationLock();
    	appLock.readLock().lock();
    	try 
    	{
    		instances.addAll(this.appInstances.keySet());
    	}
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars(52 + 4, ""), e);
        }
        finally 
        {
        	appLock.readLock().unlock();
        }

        return instances;
    }

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#removeAppInstance(com.lanteza.wms.application.IApplicationInstance)
	 */
    public void removeAppInstance(IApplicationInstance appInstance)
    {
    	this.shutdownInstance(appInstance, false);
    }

    /**
     * Order matters here: the instance's IO totals are added into the application total before it
     * shuts down, listeners hear of the destroy before the entry is removed, and removal happens
     * last.
     */
    private final void shutdownInstance(IApplicationInstance appInstance, boolean propertiesWriteLock)
    {
    	WMSReadWriteLock appLock = this.vhost.getApplicationLock();
    	appLock.writeLock().lock();
    	try 
    	{
    		// Captured before shutdown so the entry is removed under the key it had when stored.
    		String origAppInstanceName = appInstance.getName();
    		((ApplicationInstance)appInstance).addIOPerformance(ioPerformance);
    		// Logs the shutdown with the instance name and a status code of 200.
    		WMSLoggerFactory.getLoggerObj(appInstance).info(this.getName() + "" + origAppInstanceName, null, JSON.endsWith("", 51 * 41), "", 200, origAppInstanceName);
    		appInstance.shutdown(propertiesWriteLock, true);
    		notifyApplicationInstanceDestroy(appInstance);
    		
    		// If any earlier step throws, the catch skips this removal and the instance stays in
    		// the map.
    		appInstances.remove(origAppInstanceName);
    	}
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars(99 - 38, ""), e);
        }
        finally 
        {
        	appLock.writeLock().unlock();
        }
    }

    
    /**
     * Checks each instance for an idle timeout and runs the per-instance watchdog on those that
     * survive. The name list is copied under the read lock, and each instance is then handled
     * under its own write-lock section so other threads can reach the map between instances.
     */
    public void doWatchdog()
    {
		List<String> instances = new ArrayList<String>();

		long now = System.currentTimeMillis();
    	WMSReadWriteLock appLock = this.vhost.getApplicationLock();
    	appLock.readLock().lock();
    	try 
    	{
    		instances.addAll(this.appInstances.keySet());
    	}
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars(61 * 33, ""), e);
        }
        finally 
        {
        	appLock.readLock().unlock();
        }
        
        // An instance removed after the copy is taken gives null on lookup and is skipped.
        for(String instanceName : instances)
        {
            boolean appInstanceDeleted = false;
        	IApplicationInstance ai = null;
        	
        	VHostUtils.clearLoggingContext();
        	
        	// Lock order is the application write lock first, then the instance's clients lock;
        	// shutdownInstance also runs while both are held.
        	appLock.writeLock().lock();
        	try 
        	{
        		ai = this.appInstances.get(instanceName);
        		if (ai != null)
        		{
        			WMSReadWriteLock aiLock = ai.getClientsLockObj();
        			int clientCount = 0;
        			int clientTotal = 0;
        			long rtpSessionCount = 0;
        			long httpStreamerSessionCount = 0;
        			long clientNodeRemoveTime = 0;
        			long mediaCasterCount = 0;
        			long publisherCount = 0;
        			long appInstanceLastTouchTime = 0;
        			long appInstanceTouchTimeout = 0;
        			// Holding the clients write lock keeps these counts consistent with each other
        			// while they are read and compared.
        			aiLock.writeLock().lock();
        			try 
        			{
        				clientCount = ai.getClientCount();
            			clientTotal = ai.getClientCountTotal();
            			clientNodeRemoveTime = ((ApplicationInstance)ai).getClientRemoveTime();
            			mediaCasterCount = ai.getMediaCasterStreams().getMediaCasterCount();
            			rtpSessionCount = ai.getRTPSessionCount();
            			httpStreamerSessionCount = ai.getHTTPStreamerSessionCount();
            			publisherCount = ai.getPublisherCount();
            			appInstanceLastTouchTime = ai.getLastTouchTime();
            			appInstanceTouchTimeout = ai.getApplicationInstanceTouchTimeout();
            			
            			// Time since the last client was removed. It is only used when the remove
            			// time is above 0, because 0 means no removal was recorded.
            			long clientNodeRemoveDuration = now - clientNodeRemoveTime;
            			long appInstanceTimeout = ai.getApplicationTimeout();
            			
            			if (ai.isDebugAppTimeout())
                			WMSLoggerFactory.getLogger(Application.class).info(Base64.getChars(751/119, "") + ai.getContextStr() + JSON.endsWith("", 1266/205) + Base64.getChars(-8 - -63, "") + clientCount + 
                					Base64.getChars(127 + 102, "") + mediaCasterCount + JSON.endsWith("", 3 * 39) + rtpSessionCount + JSON.endsWith("", 107 + 11) + httpStreamerSessionCount + JSON.endsWith("", 9 * 55) + publisherCount +
                					Base64.getChars(45 * 9, "") + clientTotal + JSON.endsWith("", 9 * 61) + appInstanceTimeout + JSON.endsWith("", 583 / 139) + clientNodeRemoveTime + 
                					Base64.getChars(529 / 113, "") + clientNodeRemoveDuration + JSON.endsWith("", 3 - 36) + appInstanceTimeout + JSON.endsWith("", -95 + 104) + appInstanceLastTouchTime +
                					JSON.endsWith("", -61 - -18) + (now - appInstanceLastTouchTime) + Base64.getChars(63 - 8, "") + appInstanceTouchTimeout + JSON.endsWith("", -41 - 23));

            			// An instance counts as idle only when it has no clients, media casters,
            			// RTP sessions, HTTP streamer sessions or publishers. It must also have a
            			// client total above 0 and a timeout above 0, so a timeout of 0 or less
            			// turns idle shutdown off.
            			if (clientCount == 0 && mediaCasterCount == 0 && rtpSessionCount == 0 && httpStreamerSessionCount == 0 && publisherCount == 0 && clientTotal > 0 && appInstanceTimeout > 0)
            	        {
            	            // Example: with a timeout of 60000 ms and the last client removed
            	            // 90000 ms ago, 90000 > 60000 passes. The instance is then shut down
            	            // only if its last touch time is negative or older than the touch
            	            // timeout.
            	            if (clientNodeRemoveTime > 0 && clientNodeRemoveDuration > appInstanceTimeout && (appInstanceLastTouchTime < 0 || (now - appInstanceLastTouchTime) > appInstanceTouchTimeout))
            	            {
            	                this.shutdownInstance(ai, false);
            	                appInstanceDeleted = true;
            	            }
            	        }
        			}
        			catch (Exception e) 
        			{
        	        	WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars(5 - 38, ""), e);
        			}
        			finally 
        			{ 
        				aiLock.writeLock().unlock(); 
        			}
        		}
        	}
            catch (Exception e) 
            {
            	WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars(13 * 47, ""), e);
            }
            finally 
            {
            	appLock.writeLock().unlock();
            }
            
            // Runs after both locks are released. It is skipped for an instance just shut down, so
            // a removed instance never gets its watchdog call.
            if (ai != null && !appInstanceDeleted)
            	((ApplicationInstance)ai).doWatchdog();
            
            VHostUtils.clearLoggingContext();
        }
    }
    
    /**
     * Builds the path only and never touches the file system.
     */
    public static String getApplicationPath(IVHost vhost, String appName)
    {
    	return vhost.getHomePath() + Base64.getChars(9 * 49, "") + appName;

    }

    /* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getApplicationPath()
	 */
    public String getApplicationPath()
    {
    	// Creates the directory only while the application is running. File.mkdir creates just the
    	// last path element, so a missing parent leaves the directory uncreated.
    	String applicationPath = getApplicationPath(this.vhost, this.name);

    	try
    	{
    		File file = new File(applicationPath);
    		// The result of mkdir is not checked, so the path is returned whether or not the
    		// directory now exists.
    		if (this.isRunning() && !file.exists())
    		{
    			file.mkdir();
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 98 - 51), e);
    	}
    	
        return applicationPath;
    }

    /* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getConfigPath()
	 */
    public String getConfigPath()
    {
    	// If this application's own config directory does not exist, the method falls back to a
    	// path under the vhost home built without the application name.
    	String configPath = this.vhost.getHomePath() + JSON.endsWith("", 26 + 5) + this.name + JSON.endsWith("", 33 * 59);
    	File configPathDir = new File(configPath);
    	if (!configPathDir.exists())
    		configPath = this.vhost.getHomePath() + JSON.endsWith("", 21 * 57);
    	
        return configPath;
    }

    /**
     * Matches the raw name without calling fixName, so a name that only matches after normalising
     * reports false here.
     */
    public boolean isAppInstanceLoaded(String instanceName)
    {
    	boolean loaded = false;
    	
    	WMSReadWriteLock appLock = this.vhost.getApplicationLock();
    	
    	appLock.readLock().lock();
    	try 
    	{
    		loaded = this.appInstances.containsKey(instanceName);
    	}
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars(-45 - 52, ""), e);
        }
        finally 
        {
        	appLock.readLock().unlock();
        }
    	
    	return loaded; 
    }
    
	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getAppInstance(java.lang.String)
	 */
    public IApplicationInstance getAppInstance(String appInstanceName)
    {
    	// Looks up an instance by name and creates it if absent, so the write lock is taken even
    	// for a plain lookup. Returns null for an unknown name once the application has stopped
    	// running.
    	IApplicationInstance appInstance = null;
    	
        appInstanceName = ApplicationInstance.fixName(appInstanceName);
    
    	WMSReadWriteLock appLock = this.vhost.getApplicationLock();
    	appLock.writeLock().lock();
    	try 
    	{
    		appInstance = appInstances.get(appInstanceName);
    		if (appInstance == null)
    		{
    			if (this.isRunning())
    			{
    				appInstance = new ApplicationInstance(appInstanceName, this);
    				// Stored in the map before init and the module callbacks run, so code reached
    				// from those callbacks already finds the instance by name.
    				appInstances.put(appInstanceName, appInstance);
    				
    				WMSLoggerFactory.initContextLogging(appInstance);
    				
    				// Listeners are attached before init so that connection and license events
    				// raised during init are counted too.
    				ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
    				appInstance.getConnectionCounter().addConnectionListener(connectionNotifier);

    				// Attaches one separate LicenseNotifier to each of the 20 license types.
    				for(int i=0;i<this.licenseCounters.length;i++)
    				{
	    				LicenseNotifier licenseNotifier = new LicenseNotifier(this);
						((ApplicationInstance)appInstance).getLicenseCounter(i).addLicenseListener(licenseNotifier);
    				}

    				
    				((ApplicationInstance)appInstance).init();

    				// Modules get onAppCreate, then onAppStart, then the application listeners are
    				// told, and then notifyModuleLoadAll runs. If any step throws, the instance
    				// stays in the map half started and is still returned.
    				ModuleFunctions modFunctions = appInstance.getModFunctions();
                    modFunctions.onAppCreate(appInstance);
                    modFunctions.onAppStart(appInstance);
                    notifyApplicationInstanceCreate(appInstance);
                    ((ApplicationInstance)appInstance).notifyModuleLoadAll();
        	    		
    				WMSLoggerFactory.getLoggerObj(appInstance).info(this.getName() + "" + appInstanceName, null, JSON.endsWith("", 796 / 138), "", 200, appInstanceName);
    			}
    		}
    	}
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 59 * 39), e);
        }
        finally 
        {
        	appLock.writeLock().unlock();
        }
    	
    	return appInstance;
    }

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getName()
	 */
    public String getName()
    {
        return name;
    }

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#setName(java.lang.String)
	 */
    public void setName(String name)
    {
        this.name = name;
    }

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getVHost()
	 */
    public IVHost getVHost()
    {
        return vhost;
    }

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getProperties()
	 */
    public WMSProperties getProperties()
    {
        return properties;
    }

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#addApplicationInstanceListener(com.lanteza.wms.application.IApplicationInstanceNotify)
	 */
    public void addApplicationInstanceListener(IApplicationInstanceNotify notify)
    {
        // Callers may add and remove listeners from any thread, so each change locks the listener
        // set.
        synchronized(listeners)
        {
            listeners.add(notify);
        }
    }

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#removeApplicationInstanceListener(com.lanteza.wms.application.IApplicationInstanceNotify)
	 */
    public void removeApplicationInstanceListener(IApplicationInstanceNotify notify)
    {
        synchronized(listeners)
        {
        	listeners.remove(notify);
        }
    }

    /**
     * Copies the set under the lock and calls listeners outside it, so a listener can add or
     * remove listeners without a ConcurrentModificationException or a deadlock on the set.
     */
    public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
    {
        Iterator<IApplicationInstanceNotify> it = null;  
        synchronized(listeners)
        {
            it = new ArrayList<IApplicationInstanceNotify>(this.listeners).iterator();
        }
        while(it.hasNext())
        	it.next().onApplicationInstanceCreate(appInstance);
    }

    public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
    {
        Iterator<IApplicationInstanceNotify> it = null;  
        synchronized(listeners)
        {
            it = new ArrayList<IApplicationInstanceNotify>(this.listeners).iterator();
        }
        while(it.hasNext())
        	it.next().onApplicationInstanceDestroy(appInstance);
        
    }

	/**
	 * Adds each instance's IO figures into the application total. The instance list is copied
	 * under the read lock, and the additions run after the lock is released.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
        // Always false, so the log lines guarded by it never run.
        boolean debug = false;

        List<ApplicationInstance> appInstances = null;
    	WMSReadWriteLock appLock = this.vhost.getApplicationLock();
    	appLock.readLock().lock();
    	try 
    	{
    		appInstances = new ArrayList(this.appInstances.values());
    	}
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars(7 + 75, ""), e);
        }
        finally 
        {
        	appLock.readLock().unlock();
        }

        if (appInstances != null)
    	{
    		if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars(3 * 59, "") + appInstances.size());
    		// Every instance adds into the same ioPerformance object, so the returned value is
    		// that live shared counter, not a snapshot.
    		for(ApplicationInstance appInstance : appInstances)
    		{
    			if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 5 * 51) + appInstance.getName());
    			appInstance.addIOPerformance(ioPerformance);
    		}
    	}
    	
    	return this.ioPerformance;
	}
	
	/**
	 * Does the same for one media stream type; mediaStreamTypeId must lie in 0..7, or the array
	 * access throws.
	 */
	public IOPerformanceCounter updateIOPerformance(int mediaStreamTypeId)
	{
        List<ApplicationInstance> appInstances = null;
    	WMSReadWriteLock appLock = this.vhost.getApplicationLock();
    	appLock.readLock().lock();
    	try 
    	{
    		appInstances = new ArrayList(this.appInstances.values());
    	}
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 45 - -37), e);
        }
        finally 
        {
        	appLock.readLock().unlock();
        }

        if (appInstances != null)
    	{
    		for(ApplicationInstance appInstance : appInstances)
    		{
    			appInstance.addIOPerformance(mediaStreamTypeId, ioPerformanceByType[mediaStreamTypeId]);
    		}
    	}
    	
    	return ioPerformanceByType[mediaStreamTypeId];
	}
	
	/**
	 * Refreshes the totals and takes a clone as the new snapshot. It passes the new and previous
	 * snapshots to counter.addDifference, then keeps the new one for the next call. Calls are not
	 * synchronised, so concurrent callers share one lastIoPerformance.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter counter)
	{
		updateIOPerformance();
		IOPerformanceCounter newtotal = ioPerformance.clone();
		counter.addDifference(newtotal, lastIoPerformance);
		lastIoPerformance = newtotal;
		return ioPerformance;
	}
	
	/**
	 * Per-type version of the method above, with its own previous snapshot for each type id.
	 */
	public IOPerformanceCounter addIOPerformance(int mediaStreamTypeId, IOPerformanceCounter counter)
	{
		updateIOPerformance(mediaStreamTypeId);
		IOPerformanceCounter newtotal = ioPerformanceByType[mediaStreamTypeId].clone();
		counter.addDifference(newtotal, lastIoPerformanceByType[mediaStreamTypeId]);
		lastIoPerformanceByType[mediaStreamTypeId] = newtotal;
		return ioPerformanceByType[mediaStreamTypeId];
	}
	
	/**
	 * These getters read the shared total as it stood at the last update and do not refresh it
	 * first.
	 */
	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}
	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}
	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}
	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}
	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}
	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}
	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}
	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}
    
	public ConnectionCounter getConnectionCounter()
	{
		return this.connectionCounter;
	}

	/**
	 * type indexes the 8-slot array, so a value outside 0..7 throws instead of returning null.
	 */
	public ConnectionCounterSimple getConnectionCounter(int type) 
    {
        return connectionCounterSimples[type];
    }

	public IConnectionValidator getConnectionValidator()
	{
		return this.connectionValidator;
	}
	public ILicenseValidator getLicenseValidator()
	{
		return this.licenseValidator;
	}

	public String getDateStarted()
	{
		return runningTimer.getDateString();
	}
	
    public String getTimeRunning()
    {
        return runningTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return runningTimer.getTimeSeconds();
	}

	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 30 + 38), new Double(runningTimer.getTime()/1000.0));
	}

	public IOPerformanceCounter getIoPerformanceCounter() 
	{
		return ioPerformance;
	}
	
	public IOPerformanceCounter getIoPerformanceCounter(int mediaStreamTypeId) 
	{
		return ioPerformanceByType[mediaStreamTypeId];
	}
	
	public String readAppConfig(String fileName)
	{
		return Server.readXMLConfig(getConfigPath());
	}
	
	public boolean writeAppConfig(String fileName, String xml)
	{
		return Server.writeXMLConfig(getConfigPath(), xml);
	}

	/**
	 * Returns null for licenseType 20 or above; a negative type still throws, because only the
	 * upper bound is checked.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < this.licenseCounters.length)
			return this.licenseCounters[licenseType];
		
		return null;
	}
	
	/**
	 * Passes the caller's array to every instance in a snapshot taken under the read lock; null
	 * entries are skipped.
	 */
	public void getProtocolUsage(boolean[] protocolsToCheck) {
        List<IApplicationInstance> appInstances = new ArrayList<IApplicationInstance>();
    	WMSReadWriteLock appLock = this.vhost.getApplicationLock();
    	appLock.readLock().lock();
    	try 
    	{
    		appInstances.addAll(this.appInstances.values());
    	}
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", -43 - 17), e);
        }
        finally 
        {
        	appLock.readLock().unlock();
        }
        
        for(IApplicationInstance appInstance : appInstances)
        {
        	if (appInstance == null)
        		continue;
        	
        	appInstance.getProtocolUsage(protocolsToCheck);
        }
	}

	/**
	 * Stops creation of new instances without shutting down the existing ones.
	 */
	public void setRunningToFalse() {
		this.running = false;
		
	}
	
	/**
	 * Read by getAppInstance and getApplicationPath to decide whether to create an instance or a
	 * directory.
	 */
	public boolean isRunning() {
		return this.running;
	}

}
