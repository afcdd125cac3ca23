/*
 * Keeps a registry of named shared objects in a map guarded by a read-write lock, creating them on
 * demand and, when persistent, rebuilding them from files found under the storage directory.
 * Lookups take the read lock and changes take the write lock; an exception inside either is logged
 * and the method returns its default (null, false, zero or an empty list). Operations that touch
 * every object first copy the values under the read lock and then call each object with no lock
 * held. Listeners hear of creation, destruction, connection and disconnection through a copy of
 * the listener list, so a callback may add or remove listeners without disturbing the loop.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	/**
	 * Visitor handed to FileUtils.traverseDirectory by load; it turns each matching file into a
	 * shared object registered with the owner.
	 */
	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;
		String storagePath = "";
		/**
		 * Cached so onFile can cut the storage prefix from every path without recomputing it; the
		 * constructor needs getStorageDir to be non-null.
		 */
		int storagePathLength = 0;
		
		public FileProcessor(SharedObjects owner)
		{
			this.owner = owner;
			
			storagePath = new File(this.owner.getStorageDir()).getPath();
			storagePathLength = storagePath.length();
		}

		@Override
		public void onFile(File file)
		{
			if (file.isFile())
			{
				String path = file.getPath();
				// Directories and files without the expected suffix are ignored.
				if (path.endsWith(Base64.getChars(1181 / 244, "")))
				{
					try
					{
						// Object name is the path relative to the storage dir without its 4 character extension
						String name = path.substring(storagePathLength+1).replace("", "");
						// With storage dir "/data/so" (length 8), substring(9) skips the prefix
						// and its separator, so "/data/so/room/chat" plus the four-character
						// suffix becomes "room/chat".
						name = name.substring(0, name.length()-4);
						// Names already registered are skipped, so calling load twice creates no
						// duplicates and keeps objects made earlier by getOrCreate.
						if (!owner.exists(name))
						{
							try
							{
								ISharedObject sharedObject = new SharedObject(name, owner.persistent, owner.getStorageDir());
								// put also sets the parent and fires notifySharedObjectCreate, so
								// listeners hear about objects restored from disk.
								owner.put(name, sharedObject);
								((SharedObject)sharedObject).setParent(owner);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars(39 * 29, ""), e);
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 51 * 51), e);
					}
				}
			}
		}
	};

	/**
	 * Raw map from name to ISharedObject; it is read or written only while holding the lock below.
	 */
	private Map objects = new HashMap();
	/**
	 * Passed into each SharedObject when it is created, so changing it later affects only objects
	 * created afterwards.
	 */
	private boolean persistent = false;
	/**
	 * Guarded by its own monitor rather than the read-write lock.
	 */
	private List listeners = new ArrayList();
	private String storageDir = null;
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	public SharedObjects()
	{
	}
	
	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	/**
	 * Exposed so callers can hold the lock across several calls that must appear atomic.
	 */
	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	@Override
	public int size()
	{
		int ret = 0;
		
		lock.readLock().lock();
		try
		{
			ret = objects.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.getChars(-16 - -44, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}

	@Override
	public ISharedObject get(String name)
	{
		ISharedObject ret = null;
		
		lock.readLock().lock();
		try
		{
			ret = (ISharedObject) objects.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.getChars(26 - 11, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
			
		return ret;
	}
	
	/**
	 * The lookup and insert share one write lock, so two threads asking for the same name get the
	 * same instance; unlike put, no create listeners are notified.
	 */
	@Override
	public ISharedObject getOrCreate(String name)
	{
		ISharedObject ret = null;
		
		lock.writeLock().lock();
		try
		{
			ret = (ISharedObject) objects.get(name);
			if (ret == null)
			{
				ret = new SharedObject(name, persistent, storageDir);
				objects.put(name, ret);
				((SharedObject)ret).setParent(this);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.endsWith("", 25*21), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}		
			
		return ret;
	}

	@Override
	public List<String> getObjectNames()
	{
		List objectNames = new ArrayList();
		
		lock.readLock().lock();
		try
		{
			objectNames.addAll(objects.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.getChars(1058 / 211, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}		
		
		return objectNames;
	}

	/**
	 * The parent is set and listeners are notified after the write lock is released, so listener
	 * code never runs while the lock is held.
	 */
	@Override
	public void put(String name, ISharedObject so)
	{
		lock.writeLock().lock();
		try
		{
			objects.put(name, so);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.getChars(79 - 29, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}		
		
		((SharedObject)so).setParent(this);
		notifySharedObjectCreate(so);
	}
	
	/**
	 * Removes without notifying listeners and returns the removed object, or null if the name was
	 * absent.
	 */
	public ISharedObject removeInternal(String name)
	{
		ISharedObject so = null;
		
		lock.writeLock().lock();
		try
		{
			so = (ISharedObject) objects.get(name);
			objects.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.getChars(63 * 49, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return so;
	}

	/**
	 * Destroy listeners fire only when something was actually removed.
	 */
	@Override
	public void remove(String name)
	{
		ISharedObject so = removeInternal(name);
		if (so != null)
			notifySharedObjectDestroy(so);
	}

	@Override
	public boolean exists(String name)
	{
		boolean ret = false;
		
		lock.readLock().lock();
		try
		{
			ret = objects.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.getChars(82 + 114, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}		
		
		return ret;
	}
	
	/**
	 * containsValue scans every entry using equals, so the cost grows with the number of objects.
	 */
	@Override
	public boolean exists(ISharedObject so)
	{
		boolean ret = false;
		
		lock.readLock().lock();
		try
		{
			ret = objects.containsValue(so);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.endsWith("", 34 - 49), e);
		}
		finally
		{
			lock.readLock().unlock();
		}		
	
		return ret;
	}

	@Override
	public boolean isPersistent()
	{
		return persistent;
	}

	@Override
	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	/**
	 * Snapshot of the values taken under the read lock; objects added or removed while the copy is
	 * being walked are not reflected in it.
	 */
	private final List<ISharedObject> copyObjects()
	{
		List<ISharedObject> listCopy = new ArrayList<ISharedObject>();
		
		lock.readLock().lock();
		try
		{
			listCopy.addAll(objects.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.getChars(31 + 102, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}		
		return listCopy;
	}

	@Override
	public void removeClient(IClient client)
	{
		List<ISharedObject> soList = copyObjects();
		for(ISharedObject so : soList)
			so.removeClient(client);
	}

	@Override
	public void flush()
	{
		List<ISharedObject> soList = copyObjects();
		for(ISharedObject so : soList)
			so.flush();
	}

	public void getClientUpdates(IClient client)
	{
		// The unchecked list cast passes, but the loop throws ClassCastException if any stored
		// value is not a SharedObject.
		List<SharedObject> soList = (List<SharedObject>)(List<?>)copyObjects();
		for(SharedObject so : soList)
			so.getClientUpdates(client);
	}

	@Override
	public void disconnect(IClient client)
	{
		List<ISharedObject> soList = copyObjects();
		for(ISharedObject so : soList)
			so.disconnect(client);
	}

	@Override
	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	@Override
	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * Each notify method copies the listener list under its monitor and then calls listeners
	 * outside it, so a listener that re-enters add or remove cannot deadlock or break the
	 * iteration.
	 */
	public void notifySharedObjectCreate(ISharedObject so)
	{
		ArrayList listenerCopy = null;
		synchronized(listeners)
		{
			listenerCopy = new ArrayList(listeners);
		}
		for(Object _listener : (ArrayList<?>)listenerCopy)
		{
			ISharedObjectNotify listener = (ISharedObjectNotify)_listener;
			listener.onSharedObjectCreate(so);
		}
			
	}

	public void notifySharedObjectDestroy(ISharedObject so)
	{
		ArrayList listenerCopy = null;
		synchronized(listeners)
		{
			listenerCopy = new ArrayList(listeners);
		}
		for(Object _listener : (ArrayList<?>)listenerCopy)
		{
			ISharedObjectNotify listener = (ISharedObjectNotify)_listener;
			listener.onSharedObjectDestroy(so);
		}
			
	}

	public void notifySharedObjectConnect(ISharedObject so, IClient client)
	{
		ArrayList listenerCopy = null;
		synchronized(listeners)
		{
			listenerCopy = new ArrayList(listeners);
		}
		for(Object _listener : (ArrayList<?>)listenerCopy)
		{
			ISharedObjectNotify listener = (ISharedObjectNotify)_listener;
			listener.onSharedObjectConnect(so, client);
		}
	}

	public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
	{
		ArrayList listenerCopy = null;
		synchronized(listeners)
		{
			listenerCopy = new ArrayList(listeners);
		}
		for(Object _listener : (ArrayList<?>)listenerCopy)
		{
			ISharedObjectNotify listener = (ISharedObjectNotify)_listener;
			listener.onSharedObjectDisconnect(so, client);
		}
	}
	
	@Override
	public String getStorageDir()
	{
		return storageDir;
	}
	
	@Override
	public void setStorageDir(String path)
	{
		storageDir = path;
	}
	
	/**
	 * Does nothing unless persistent; otherwise storageDir must already be set, because both
	 * FileProcessor and the traversal build File objects from it.
	 */
	@Override
	public void load()
	{
		if (!persistent)
			return;
		
		FileProcessor fileProcessor = new FileProcessor(this);
		FileUtils.traverseDirectory(new File(storageDir), fileProcessor);
	}
	
}
