/*
 * Keeps a named set of AMF-valued slots shared by several connected clients, tracks which clients
 * are attached, and encodes changes into binary shared-object messages queued on each client's
 * response functions. Every set or delete bumps the object-wide version and stamps it on the slot,
 * so getClientUpdates can send a client only the slots newer than the version it last received.
 * Deleted slots stay in the map with operation code 10 until purge drops them, so clients can
 * still be told about deletions. Two read-write locks guard state: lock covers slots, version,
 * name, persistence and storage folder, while clientLock covers the client map and reference count
 * and is swapped for the parent's lock by setParent. Persistent objects are read from a storage
 * file when constructed and written back by flush when the last reference goes away.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{
	/**
	 * These values match the indexes of the two-element array returned by getAccess, where index 0
	 * holds read access and index 1 write access.
	 */
	public static final int READACCESS = 0;
	public static final int WRITEACCESS = 1;
	
	/**
	 * Maps slot name to slot and holds both live slots (operation code 3) and deleted ones (code
	 * 10), which is why most readers filter on the operation code.
	 */
	private Map slots = new HashMap();
	/**
	 * Object-wide change counter: each set or delete adds 1 and copies the new value onto the
	 * slot, and clear adds one more per call.
	 */
	private int version = 0;
	private boolean persistent = false;

	private String name;

	private List slotListeners = new ArrayList();

	/**
	 * Only clear appends here; getClientUpdates reads just the last entry to detect that a client
	 * missed a clear.
	 */
	private List versionHistory = new ArrayList();
	private String storageDir = null;
	/**
	 * Guards slots, version, name, persistence and storageDir; getSlot, putSlot, setName and
	 * setVersion are called while the write lock is already held, which relies on this lock being
	 * reentrant.
	 */
	private WMSReadWriteLock lock = (WMSReadWriteLock)new WMSReentrantReadWriteLock();
	private ISharedObjects parent = null;

	/**
	 * Keyed by client id as an Integer, so adding the same client twice keeps one entry and one
	 * reference.
	 */
	private Map clients = new HashMap();
	/**
	 * Counts attached clients plus acquire calls; reaching 0 in removeClient or release flushes a
	 * persistent object and detaches it from the parent.
	 */
	private int refCount = 0;
	
	/**
	 * Starts as the same lock as lock; setParent replaces it with the parent's lock, so every
	 * object under one parent shares a single lock for client bookkeeping.
	 */
	private WMSReadWriteLock clientLock = null;

	public SharedObject(String name)
	{
		initialize(name, false, null);
		clientLock = lock;
	}

	public SharedObject(String name, boolean persistent, String storageDir)
	{
		initialize(name, persistent, storageDir);
		clientLock = lock;
	}

	/**
	 * A failing load is only logged, so the constructor still returns an object, just without
	 * loaded slots; load takes this write lock again, which the reentrant lock allows.
	 */
	private final void initialize(String name, boolean persistent,
			String storageDir)
	{
		this.lock.writeLock().lock();
		try {
			 this.name = name;
			 this.persistent = persistent;
			 this.storageDir = storageDir;
			 if (this.persistent)
			 {
				 load();
			 }
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 672 / 126), ex);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Counts only slots whose last operation is 3, the code setSlotValue writes, so deleted slots
	 * still held in the map are not counted.
	 */
	@Override
	public int size()
	{
		int count = 0;
		this.lock.readLock().lock();
		try {
			Iterator i = this.slots.keySet().iterator();
			while (i.hasNext())
			{
				 String key = (String)i.next();
				 ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(key);
				 if (slot.getLastOperation() == 3) {
					 count++;
				 }
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars(69 + 15, ""), ex);
		} finally {
			this.lock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Removes deleted slots (code 10) whose stamped version is below the given one; live slots are
	 * never removed. Keys are collected first and removed afterwards, because removing from the
	 * map while iterating its key set would make the iterator fail. For example, purge(20) drops a
	 * deleted slot stamped 15 but keeps one stamped 20, and returns 1.
	 */
	@Override
	public int purge(int version)
	{
		int count = 0;
		this.lock.writeLock().lock();
		try {
			List deleteKeys = new ArrayList();
			Iterator i = this.slots.keySet().iterator();
			while (i.hasNext())
			{
				 String key = (String)i.next();
				 ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(key);
				 if ((slot.getSoVersion() < version) && (slot.getLastOperation() == 10)) {
					 deleteKeys.add(key);
				 }
			}
			if (deleteKeys.size() > 0)
			{
				Iterator ik = deleteKeys.iterator();
				while (ik.hasNext())
				{
					String key = (String)ik.next();
					this.slots.remove(key);
					count++;
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars(296 / 82, ""), ex);
		} finally {
			this.lock.writeLock().unlock();
		}
		return count;
	}

	/**
	 * Marks every live slot deleted the same way deleteSlot does, with client id 0 and its own
	 * version, then adds one more version and records it in versionHistory. Starting at version 5
	 * with two live slots, the slots get 6 and 7, the object ends at 8, and 8 is appended;
	 * getClientUpdates later compares a client's version with that 8.
	 */
	@Override
	public void clear()
	{
		this.lock.writeLock().lock();
		try {
			Iterator i = this.slots.keySet().iterator();
			while (i.hasNext())
			{
				 String key = (String)i.next();
				 ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(key);
				 if (slot.getLastOperation() == 3)
				 {
					 this.version += 1;
					 slot.setLastOperation(10);
					 slot.setLastClientId(0);
					 slot.incSlotVersion();
					 slot.setSoVersion(this.version);
					 slot.setData((byte[])null);
					 notifySlotDelete(slot);
				 }
			}

			this.version += 1;
			this.versionHistory.add(new Integer(this.version));
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 61 * 37), ex);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Returns a new list holding only live slots; the slot objects themselves are the ones in the
	 * map, so changes made through them affect this object.
	 */
	@Override
	public List<ISharedObjectSlot> getSlots()
	{
		List list = new ArrayList();
		this.lock.readLock().lock();
		try {
			Iterator i = this.slots.keySet().iterator();
			while (i.hasNext())
			{
				String key = (String)i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(key);
				if (slot.getLastOperation() == 3) {
					list.add(slot);
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars(408 / 100, ""), ex);
		} finally {
			this.lock.readLock().unlock();
		}
		return list;
	}

	/**
	 * Same live-slot filter as getSlots, but collects the map keys instead of the slots.
	 */
	@Override
	public List<String> getSlotNames()
	{
		List list = new ArrayList();
		this.lock.readLock().lock();
		try {
			Iterator i = this.slots.keySet().iterator();
			while (i.hasNext())
			{
				String key = (String)i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(key);
				if (slot.getLastOperation() == 3) {
					list.add(key);
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars(162 / 36, ""), ex);
		} finally {
			this.lock.readLock().unlock();
		}
		return list;
	}

	/**
	 * Unlike containsSlot, does no operation-code check, so deleted slots still in the map are
	 * returned too; null means no slot of that name is stored.
	 */
	@Override
	public ISharedObjectSlot getSlot(String name)
	{
		ISharedObjectSlot slot = null;
		this.lock.readLock().lock();
		try {
			slot = (ISharedObjectSlot)this.slots.get(name);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars(37 + 95, ""), ex);
		} finally {
			this.lock.readLock().unlock();
		}
		return slot;
	}

	/**
	 * Stores or replaces the slot as given, without touching the version counters or notifying
	 * listeners.
	 */
	@Override
	public void putSlot(String name, ISharedObjectSlot slot)
	{
		this.lock.writeLock().lock();
		try {
			this.slots.put(name, slot);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 123 - 98), ex);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public List<SharedObjectClient> getClients()
	{
		List list = new ArrayList();
		// Each client-lock user copies clientLock into a local first, so lock and unlock hit the
		// same lock even if setParent swaps the field in between.
		WMSReadWriteLock lock = this.clientLock;
		lock.readLock().lock();
		try {
			list.addAll(this.clients.values());
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars(1071 / 178, ""), ex);
		} finally {
			lock.readLock().unlock();
		}
		return list;
	}

	@Override
	public boolean isClient(IClient client)
	{
		boolean isClient = false;
		WMSReadWriteLock lock = this.clientLock;
		lock.readLock().lock();
		try {
			isClient = this.clients.containsKey(new Integer(client.getClientId()));
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 20 + 66), ex);
		} finally {
			lock.readLock().unlock();
		}
		return isClient;
	}

	/**
	 * Registers a client only once per client id; the refCount increase here pairs with the
	 * decrease in removeClient.
	 */
	@Override
	public void addClient(IClient client)
	{
		boolean added = false;
		WMSReadWriteLock lock = this.clientLock;
		lock.writeLock().lock();
		try {
			Integer id = new Integer(client.getClientId());
			if (!this.clients.containsKey(id))
			{
				this.clients.put(id, new SharedObjectClient(client));
				this.refCount += 1;
				added = true;
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 809 / 148), ex);
		} finally {
			lock.writeLock().unlock();
		}

		// The client-side registration and the parent's connect notification run after the client
		// lock is released, and only when this call actually added the client, so a repeated add
		// triggers neither.
		if (added) {
			((Client)client).registerSharedObject(this);
		}
		if ((added) && (this.parent != null)) {
			((SharedObjects)this.parent).notifySharedObjectConnect(this, client);
		}

	}

	/**
	 * When the removed client was the last reference, a persistent object is flushed and the
	 * parent drops it by name while the client lock is still held.
	 */
	@Override
	public void removeClient(IClient client)
	{
		boolean removed = false;
		boolean destroyed = false;
		WMSReadWriteLock lock = this.clientLock;
		lock.writeLock().lock();
		try {
			Integer clientId = new Integer(client.getClientId());
			if (this.clients.containsKey(clientId))
			{
				this.clients.remove(new Integer(client.getClientId()));
				this.refCount -= 1;
				removed = true;
				if ((this.refCount == 0) && (this.persistent)) {
					flush();
				}
				if (this.refCount == 0)
				{
					destroyed = true;
					if (this.parent != null)
						((SharedObjects)this.parent).removeInternal(getName());
				}
			}
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars(39 * 63, ""), ex);
		} finally {
			lock.writeLock().unlock();
		}

		// Events fire after the lock is released and in a fixed order: the client forgets this
		// object, the parent hears of the disconnect, then, if this was the last reference, of the
		// destroy.
		if (removed) {
			((Client)client).unregisterSharedObject(this);
		}

		if ((removed) && (this.parent != null)) {
			((SharedObjects)this.parent).notifySharedObjectDisconnect(this, client);
		}

		if ((destroyed) && (this.parent != null))
			((SharedObjects)this.parent).notifySharedObjectDestroy(this);
	}

	/**
	 * Adds a reference that belongs to no client, keeping the object from reaching zero in
	 * removeClient until a matching release.
	 */
	@Override
	public void acquire()
	{
		WMSReadWriteLock lock = this.clientLock;
		lock.writeLock().lock();
		try {
			this.refCount += 1;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars(27 * 47, ""), ex);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Mirrors the zero-reference path of removeClient: flush when persistent, detach from the
	 * parent under the lock, then send the destroy notification outside it.
	 */
	@Override
	public void release() {
		boolean destroyed = false;
		WMSReadWriteLock lock = this.clientLock;
		lock.writeLock().lock();
		try {
			this.refCount -= 1;
			if ((this.refCount == 0) && (this.persistent)) {
				flush();
			}
			if (this.refCount == 0)
			{
				destroyed = true;
				if (this.parent != null)
					((SharedObjects)this.parent).removeInternal(getName());
			}
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 81 + 37), ex);
		} finally {
			lock.writeLock().unlock();
		}

		if ((destroyed) && (this.parent != null))
			((SharedObjects)this.parent).notifySharedObjectDestroy(this);
	}

	@Override
	public int getRefCount()
	{
		int ref = 0;
		WMSReadWriteLock lock = this.clientLock;
		lock.readLock().lock();
		try {
			ref = this.refCount;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars(63 * 21, ""), ex);
		} finally {
			lock.readLock().unlock();
		}
		return ref;
	}

	@Override
	public boolean isPersistent()
	{
		boolean result = false;
		this.lock.readLock().lock();
		try {
			result = this.persistent;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", -7 - -52), ex);
		} finally {
			this.lock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Only changes the flag; nothing is loaded or written until a later load or flush.
	 */
	@Override
	public void setPersistent(boolean persistent)
	{
		this.lock.writeLock().lock();
		try {
			this.persistent = persistent;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars(577 / 137, ""), ex);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public int getVersion()
	{
		int result = 0;
		this.lock.readLock().lock();
		try {
			result = this.version;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 36 - 35), ex);
		} finally {
			this.lock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Overwrites the counter directly; load uses it to restore the stored version without stamping
	 * any slot.
	 */
	@Override
	public void setVersion(int version)
	{
		this.lock.writeLock().lock();
		try {
			this.version = version;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 9 * 27), ex);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Server-side delete: passing a null client records client id 0 on the slot.
	 */
	@Override
	public void deleteSlot(String name)
	{
		deleteSlot(null, name);
	}

	@Override
	public boolean containsProperty(String name)
	{
		return containsSlot(name);
	}

	/**
	 * True only for a slot that exists and is live; a deleted slot still in the map gives false.
	 */
	@Override
	public boolean containsSlot(String name)
	{
		boolean result = false;
		this.lock.readLock().lock();
		try {
			ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(name);
			if ((slot != null) && (slot.getLastOperation() == 3))
				result = true;
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars(41 * 31, ""), ex);
		} finally {
			this.lock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Keeps the slot as a tombstone: code 10, the caller's client id (0 when null), a higher slot
	 * version, the next object version and cleared data, so getClientUpdates can still send a
	 * delete record. A missing slot is ignored without any version change, and listeners run while
	 * the write lock is held.
	 */
	@Override
	public void deleteSlot(IClient client, String name)
	{
		this.lock.writeLock().lock();
		try {
			ISharedObjectSlot slot = getSlot(name);
			if (slot != null)
			{
				this.version += 1;

				slot.setLastOperation(10);
				slot.setLastClientId(client == null ? 0 : client.getClientId());
				slot.incSlotVersion();

				slot.setSoVersion(this.version);

				slot.setData((byte[])null);
				notifySlotDelete(slot);
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 288 / 54), ex);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Reads through getSlot without checking the operation code, so a deleted slot is still looked
	 * up; null is returned when no slot of that name is stored.
	 */
	@Override
	public AMFData getProperty(String name)
	{
		AMFData data = null;
		this.lock.readLock().lock();
		try {
			ISharedObjectSlot slot = getSlot(name);
			if (slot != null) {
				data = slot.getData();
			}
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", -13 - -52), ex);
		} finally {
			this.lock.readLock().unlock();
		}
		return data;
	}

	/**
	 * The typed overloads wrap the value in an AMFDataItem and all end in setSlotValue with no
	 * client, so server-side changes record client id 0.
	 */
	@Override
	public void setProperty(String name, boolean value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	@Override
	public void setProperty(String name, Date value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	@Override
	public void setProperty(String name, double value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	@Override
	public void setProperty(String name, long value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	@Override
	public void setProperty(String name, int value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	@Override
	public void setProperty(String name, String value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	@Override
	public void setProperty(String name, AMFData value)
	{
		setSlotValue(null, name, value);
	}

	/**
	 * These overloads fill the missing arguments with null before reaching the five-argument form.
	 */
	public void setSlotValue(IClient client, String slotName, AMFData data)
	{
		setSlotValue(client, slotName, null, data, null);
	}

	public void setSlotValue(IClient client, String slotName, byte[] bytes)
	{
		setSlotValue(client, slotName, bytes, null, null);
	}

	public void setSlotValue(IClient client, String slotName, byte[] bytes, AMFDataContextDeserialize adcd)
	{
		setSlotValue(client, slotName, bytes, null, adcd);
	}

	public void setSlotValue(IClient client, String slotName, byte[] bytes, AMFData data)
	{
		setSlotValue(client, slotName, bytes, data, null);
	}

	/**
	 * Creates the slot on first use and revives a deleted one, marking it with code 3, the
	 * caller's client id (0 when null), a higher slot version and the next object version. When
	 * bytes are given they are stored with the deserialize context and data is ignored; otherwise
	 * the AMFData is stored. Listeners are called while the write lock is held, so a blocking
	 * listener holds up every other reader and writer of this object.
	 */
	public void setSlotValue(IClient client, String slotName, byte[] bytes, AMFData data, AMFDataContextDeserialize adcd)
	{
		this.lock.writeLock().lock();
		try {
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot == null)
			{
				slot = new SharedObjectSlot(slotName);
				putSlot(slotName, slot);
			}
			if (slot != null)
			{
				this.version += 1;

				slot.setLastOperation(3);
				slot.setLastClientId(client != null ? client.getClientId() : 0);
				slot.incSlotVersion();

				slot.setSoVersion(this.version);

				if (bytes != null) {
					slot.setData(bytes, adcd);
				}
				else {
					slot.setData(data);
				}
				notifySlotSetValue(slot);
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", -23 - -38), ex);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Builds a shared-object message with a single type 7 record carrying the method and event
	 * name and queues it for the client; clients with an object encoding above 0 get an extra
	 * leading 0 byte. The version field is 0, and the flags int is 20 when creation failed plus 2
	 * when lifetime is set, so both true gives 22.
	 */
	public static void writeError(IClient client, String slotName, boolean lifetime, String method, boolean creationFailed)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		String eventName = Base64.getChars(362 / 72, "");
		int objEncoding = client.getObjectEncoding();

		try
		{
			if (objEncoding > 0)
			{
				dos.write(0);
			}

			dos.writeUTF(slotName);
			dos.writeInt(0);
			int usageCount = 0;
			if (creationFailed)
				usageCount += 20;
			if (lifetime)
				usageCount += 2;
			dos.writeInt(usageCount);
			dos.writeInt(0);

			// Each writeUTF puts a 2-byte length before the characters, hence the two added 2s: a
			// 5-character method with a 7-character event name gives 7 + 2 + 5 + 2 = 16.
			int recordLen = eventName.length() + 2 + method.length() + 2;

			dos.writeByte(7);
			dos.writeInt(recordLen);
			dos.writeUTF(method);
			dos.writeUTF(eventName);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.endsWith("", -2 - -18) + method);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 7 * 61), ex);
		}

		// The buffer is read outside the try, so whatever was written before an exception is still
		// queued.
		byte[] data = baos.toByteArray();
		ResponseFunction respFunction = new ResponseFunction(client);

		respFunction.createSOMessage(data, objEncoding);
		((Client)client).getRespFunctions().add(respFunction);
	}

	/**
	 * The header carries the current object version and 2 or 0 for persistence, followed by a type
	 * 9 record naming setValueName and a type 7 record with the method and event name; the read
	 * lock keeps version and persistence steady while they are written.
	 */
	@Override
	public void writeSetValueError(IClient client, String slotName, boolean creationFailed, String setValueName, String method)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		String eventName = Base64.getChars(-66 - 5, "");
		int objEncoding = client.getObjectEncoding();

		this.lock.readLock().lock();
		try
		{
			if (objEncoding > 0)
			{
				dos.write(0);
			}

			dos.writeUTF(slotName);

			dos.writeInt(this.version);

			if (this.persistent)
				dos.writeInt(2);
			else {
				dos.writeInt(0);
			}
			dos.writeInt(0);

			int recordLen = slotName.length() + 2;

			dos.writeByte(9);
			dos.writeInt(recordLen);
			dos.writeUTF(setValueName);

			recordLen = eventName.length() + 2 + method.length() + 2;

			dos.writeByte(7);
			dos.writeInt(recordLen);
			dos.writeUTF(method);
			dos.writeUTF(eventName);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.endsWith("", 47 * 27) + method);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 37 * 23), ex);
		} finally {
			this.lock.readLock().unlock();
		}

		byte[] data = baos.toByteArray();
		ResponseFunction respFunction = new ResponseFunction(client);

		respFunction.createSOMessage(data, objEncoding);
		((Client)client).getRespFunctions().add(respFunction);
	}

	/**
	 * Uses the same header as writeSetValueError; when a slot named deleteValueName is in the map,
	 * its current value goes out in a type 4 record before the type 7 record, otherwise only the
	 * type 7 record follows.
	 */
	@Override
	public void writeDeleteError(IClient client, String slotName, boolean creationFailed, String deleteValueName, String method)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		String eventName = JSON.endsWith("", 51 * 15);
		int objEncoding = client.getObjectEncoding();

		this.lock.readLock().lock();
		try
		{
			if (objEncoding > 0)
			{
				dos.write(0);
			}

			dos.writeUTF(slotName);

			dos.writeInt(this.version);

			if (this.persistent)
				dos.writeInt(2);
			else {
				dos.writeInt(0);
			}
			dos.writeInt(0);

			int recordLen = 0;

			ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(deleteValueName);
			if (slot != null) {
				byte[] slotData = null;
				recordLen = 0;

				AMFData valSlot = slot.getData();
				slotData = null;
				if (valSlot != null) {
					// serializeData returns null when it fails, so a slot without data or with
					// data that cannot be serialized yields a record holding just the name.
					slotData = serializeData(valSlot, objEncoding);
				}

				recordLen = slotName.length() + 2 + (slotData != null ? slotData.length : 0);

				dos.writeByte(4);
				dos.writeInt(recordLen);
				dos.writeUTF(deleteValueName);
				if (slotData != null) {
					dos.write(slotData);
				}
			}
			recordLen = eventName.length() + 2 + method.length() + 2;

			dos.writeByte(7);
			dos.writeInt(recordLen);
			dos.writeUTF(method);
			dos.writeUTF(eventName);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.getChars(37 * 45, "") + method);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 26 - -14), ex);
		} finally {
			this.lock.readLock().unlock();
		}

		byte[] data = baos.toByteArray();
		ResponseFunction respFunction = new ResponseFunction(client);
		respFunction.createSOMessage(data, objEncoding);
		((Client)client).getRespFunctions().add(respFunction);
	}

	/**
	 * Sends the client one message with every slot changed since the version it last received,
	 * then stores the current version as its new baseline. The client entry is read under the
	 * client lock and the slots under the object lock, taken one after the other rather than
	 * nested. Nothing is queued when getAccess denies read access or the client is already at the
	 * current version.
	 */
	public void getClientUpdates(IClient client)
	{
		String slotName;
		ISharedObjectSlot slot;
		int messageLen;
		boolean headerWritten = false;

		SharedObjectClient soClient = null;
		ByteArrayOutputStream baos = null;

		int objEncoding = client.getObjectEncoding();
		// One serialize context with the client's encoding is reused for every slot value written
		// into this message.
		AMFDataContextSerialize adcs = AMFData.createContextSerialize(0);
		adcs.setTargetEncoding(objEncoding);

		WMSReadWriteLock lock = this.clientLock;
		lock.readLock().lock();
		try {
			soClient = (SharedObjectClient)this.clients.get(new Integer(client.getClientId()));
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 217 / 45), ex);
		} finally {
			lock.readLock().unlock();
		}

		this.lock.readLock().lock();
		try
		{
			if (getAccess(client, this.name)[0]) {
				if (this.version != soClient.getVersion())
				{
					int clientVersion = soClient.getVersion();

					int clientId = client.getClientId();

					// localVersion is the version recorded by the most recent clear, or -1 when
					// clear was never called.
					int localVersion = -1;
					int n = this.versionHistory.size();
					if (n > 0) {
						localVersion = ((Integer)this.versionHistory.get(n - 1)).intValue();
					}

					// A stored version of -1 marks a client that has received nothing yet. An
					// existing client older than the last clear gets a type 8 record and its
					// baseline moves up to the clear's version: with history ending at 12 and the
					// client at 7, slots the clear stamped 10 and 11 are skipped, while one
					// stamped 14 is sent.
					boolean newClient = clientVersion == -1;
					boolean soCleared = false;

					if ((!newClient) && (localVersion > clientVersion))
					{
						soCleared = true;
						clientVersion = localVersion;
					}

					baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);

					if (!headerWritten)
					{
						if (objEncoding > 0)
						{
							dos.write(0);
						}

						dos.writeUTF(this.name);

						dos.writeInt(this.version);

						// New clients get a fixed length field of 32, or 34 when persistent, then
						// a type 11 record and, for non-persistent objects, a type 8 record, both
						// with length 0; returning clients get the 2 or 0 persistence flag and a 0
						// instead.
						if (newClient)
						{
							WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.endsWith("", 113 - 40));

							messageLen = 32;
							if (this.persistent) {
								messageLen += 2;
							}
							dos.writeInt(messageLen);

							dos.writeInt(0);

							dos.writeByte(11);
							dos.writeInt(0);

							if (!this.persistent)
							{
								dos.writeByte(8);
								dos.writeInt(0);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.getChars(3 * 3, ""));

							if (this.persistent)
								dos.writeInt(2);
							else {
								dos.writeInt(0);
							}
							dos.writeInt(0);
						}

						headerWritten = true;
					}
					if (soCleared)
					{
						dos.writeByte(8);
						dos.writeInt(0);
					}

					Iterator i = this.slots.keySet().iterator();
					while (i.hasNext())
					{
						slotName = (String)i.next();
						slot = (ISharedObjectSlot)this.slots.get(slotName);

						if (slot.getSoVersion() > clientVersion)
						{
							// The record type follows the slot's operation code: 9 for a deleted
							// slot, 4 for a live one, and 5 for a live slot last set by this same
							// returning client. Only type 4 serializes the value, so type 5 and 9
							// records carry just the name, and any other code keeps the default 4.
							int lastOp = 4;
							switch (slot.getLastOperation())
							{
							case 10:
								lastOp = 9;
								break;
							case 3:
								lastOp = 4;
								if ((slot.getLastClientId() == clientId) && (!newClient))
								{
									lastOp = 5;
								}
							}

							// The 2 covers the length prefix writeUTF puts before the name; a slot
							// named "score" with 9 value bytes gives 2 + 5 + 9 = 16.
							int recordLen = 2 + slotName.length();

							int slotSize = 0;
							byte[] slotData = null;
							if (lastOp == 4)
							{
								AMFData valSlot = slot.getData();

								slotData = null;
								if (valSlot != null) {
									slotData = serializeData(valSlot, objEncoding, adcs);
								}

								slotSize = slotData != null ? slotData.length : 0;
								recordLen += slotSize;
							}

							// new clients get no delete records
							if ((!newClient) || (lastOp != 9))
							{
								dos.writeByte(lastOp);
								dos.writeInt(recordLen);
								dos.writeUTF(slotName);

								if (slotData != null)
									dos.write(slotData);
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars(-26 + 84, ""), ex);
		} finally {
			this.lock.readLock().unlock();
		}

		// The header is written whenever the versions differed, so a message with no slot records
		// is still queued and the baseline still moves; the baseline is stored under the write
		// lock after the read lock is released, and the message is queued outside both locks.
		if ((baos != null) && (headerWritten))
		{
			if (soClient != null)
			{
				this.lock.writeLock().lock();
				try {
					soClient.setVersion(this.version);
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 33 - 32), ex);
				} finally {
					this.lock.writeLock().unlock();
				}
			}
			byte[] data = baos.toByteArray();
			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createSOMessage(data, objEncoding);
			((Client)client).getRespFunctions().add(respFunction);
		}
	}

	/**
	 * Same as removeClient, including the flush and destroy handling when this was the last
	 * reference.
	 */
	@Override
	public void disconnect(IClient client)
	{
		removeClient(client);
	}

	@Override
	public String getName()
	{
		String name = null;
		this.lock.readLock().lock();
		try {
			name = this.name;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars(-6 - -43, ""), ex);
		} finally {
			this.lock.readLock().unlock();
		}
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.lock.writeLock().lock();
		try {
			this.name = name;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 51 * 29), ex);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Converts the Java arguments to AMF values and hands them to sendInternal, which serializes
	 * them at the lowest encoding among attached clients.
	 */
	@Override
	public void send(String handler, Object... arguments)
	{
		sendInternal(handler, AMFUtils.convertParams(arguments));
	}

	/**
	 * Sends with no arguments and encoding 0, so no leading extra byte is written.
	 */
	@Override
	public void send(String handler)
	{
		sendMessage(handler, null, 0);
	}

	private final void sendMessage(String handler, byte[] arguments, int encoding)
	{
		sendMessageToClients(handler, arguments, encoding, null);
	}

	/**
	 * Snapshots the clients under the client lock, encodes one type 6 message with the same name,
	 * version and persistence header as the other writers, and queues the same bytes on every
	 * client; the buffer is presized to 64 bytes plus the handler and argument lengths.
	 */
	private final void sendMessageToClients(String handler, byte[] arguments, int encoding, AMFDataContextDeserialize adcd)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(64 + handler.length() + (arguments == null ? 0 : arguments.length));
		DataOutputStream dos = new DataOutputStream(baos);
		List clientList = new ArrayList();

		WMSReadWriteLock lock = this.clientLock;
		lock.readLock().lock();
		try
		{
			Iterator i = this.clients.values().iterator();
			while (i.hasNext())
			{
				SharedObjectClient soClient = (SharedObjectClient)i.next();
				clientList.add(soClient);
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 76 + 111), ex);
		} finally {
			lock.readLock().unlock();
		}
		try
		{
			if (encoding > 0)
			{
				dos.write(0);
			}

			dos.writeUTF(this.name);
			dos.writeInt(this.version);
			if (this.persistent)
				dos.writeInt(2);
			else {
				dos.writeInt(0);
			}
			dos.writeInt(0);

			dos.writeByte(6);
			// The length counts the 2-byte writeUTF prefix, the type byte 2 written before the
			// handler name, the handler characters and the argument bytes: handler "update" with
			// 10 argument bytes gives 2 + 1 + 6 + 10 = 19.
			dos.writeInt(2 + 1 + handler.length() + (arguments == null ? 0 : arguments.length));
			dos.writeByte(2);
			dos.writeUTF(handler);

			if (arguments != null)
				dos.write(arguments);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 19 * 5), ex);
		}

		if (clientList != null)
		{
			// Clients attached after the snapshot miss this message; each recipient gets its own
			// ResponseFunction built from the same byte array.
			byte[] result = baos.toByteArray();

			Iterator i = clientList.iterator();
			while (i.hasNext())
			{

				SharedObjectClient soClient = (SharedObjectClient)i.next();
				ResponseFunction respFunction = new ResponseFunction(soClient.getClient());
				respFunction.createSOMessage(result, encoding);
				soClient.getClient().getRespFunctions().add(respFunction);
			}
		}
	}

	/**
	 * Lowest object encoding among attached clients, with -1 as the not-yet-set marker and 0
	 * returned when none are attached; with clients at 3 and 0 the result is 0, so one
	 * serialization suits every recipient.
	 */
	private final int getMinObjectEncoding()
	{
		int minObjEncoding = -1;
		Iterator i = getClients().iterator();
		while (i.hasNext())
		{
			SharedObjectClient soClient = (SharedObjectClient)i.next();
			int objEncoding = soClient.getClient().getObjectEncoding();
			if (minObjEncoding == -1)
			{
				minObjEncoding = objEncoding;
			}
			else if (objEncoding < minObjEncoding)
			{
				minObjEncoding = objEncoding;
			}
		}
		if (minObjEncoding == -1)
			minObjEncoding = 0;
		return minObjEncoding;
	}

	private final byte[] serializeData(AMFData data, int encoding)
	{
		return serializeData(data, encoding, null);
	}

	/**
	 * Builds a context for the given encoding when none is passed. When the target encoding is
	 * above 0 and triggerAMF3Switch accepts the value, a 17 byte is written and the value is
	 * serialized with object encoding 3; the encoding is then set back to 0 so a shared context
	 * starts the next value at 0. Returns null if serialization throws.
	 */
	private final byte[] serializeData(AMFData data, int encoding, AMFDataContextSerialize adcs)
	{
		byte[] result = null;
		try
		{
			if (adcs == null)
			{
				adcs = AMFData.createContextSerialize(0);
				adcs.setTargetEncoding(encoding);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			if ((adcs.getTargetEncoding() > 0) && (AMFData.triggerAMF3Switch(data)))
			{
				dos.write(17);
				adcs.setObjectEncoding(3);
			}

			data.serialize(dos, adcs);
			adcs.setObjectEncoding(0);
			result = baos.toByteArray();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", -49 - 8), ex);
		}
		return result;
	}

	/**
	 * Packs the arguments into one AMFDataList, serializes it at the lowest client encoding, and
	 * broadcasts it; a null array sends an empty list.
	 */
	public void sendInternal(String handler, AMFData[] data)
	{
		AMFDataList args = new AMFDataList();
		if (data != null)
		{
			AMFData argX;
			for (int i = 0; i < data.length; i++)
			{
				argX = data[i];
				args.add(argX);
			}
		}

		byte[] resultATTRS = null;
		int objEncoding = getMinObjectEncoding();
		AMFDataContextSerialize adcs = AMFData.createContextSerialize(0);
		adcs.setTargetEncoding(objEncoding);
		resultATTRS = serializeData(args, objEncoding, adcs);

		sendMessage(handler, resultATTRS, objEncoding);
	}

	public void sendInternal(IClient client, String handler, byte[] data) {
		sendInternal(client, handler, data, null);
	}

	/**
	 * Broadcasts already-encoded bytes to every attached client, marked with the sending client's
	 * encoding rather than each recipient's.
	 */
	public void sendInternal(IClient client, String handler, byte[] data, AMFDataContextDeserialize adcd)
	{
		int objEncoding = client.getObjectEncoding();

		sendMessageToClients(handler, data, objEncoding, adcd);
	}

	/**
	 * The listener list is guarded by its own monitor, not the read-write locks; it is a plain
	 * list, so adding the same listener twice makes it called twice per event.
	 */
	@Override
	public void addSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized (this.slotListeners)
		{
			this.slotListeners.add(listener);
		}
	}

	@Override
	public void removeSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized (this.slotListeners)
		{
			this.slotListeners.remove(listener);
		}
	}

	/**
	 * Iterates a copy taken under the monitor, so listeners may add or remove listeners during a
	 * callback without disturbing this loop; a listener that throws stops the remaining ones and
	 * the exception reaches the caller.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList clone = null;
		synchronized (this.slotListeners)
		{
			clone = new ArrayList(this.slotListeners);
		}

		int i = 0; for (int n = clone.size(); i < n; i++)
		{
			ISharedObjectSlotNotify listener = (ISharedObjectSlotNotify)clone.get(i);
			listener.onSlotSetValue(this, slot);
		}
	}

	/**
	 * Same copy-then-iterate scheme as notifySlotSetValue, calling onSlotDelete for each listener.
	 */
	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList clone = null;
		synchronized (this.slotListeners)
		{
			clone = new ArrayList(this.slotListeners);
		}

		int i = 0; for (int n = clone.size(); i < n; i++)
		{
			ISharedObjectSlotNotify listener = (ISharedObjectSlotNotify)clone.get(i);
			listener.onSlotDelete(this, slot);
		}
	}

	@Override
	public String getStorageDir()
	{
		String result = null;
		this.lock.readLock().lock();
		try {
			result = this.storageDir;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 1 - 20), ex);
		} finally {
			this.lock.readLock().unlock();
		}
		return result;
	}

	@Override
	public void setStorageDir(String dir)
	{
		this.lock.writeLock().lock();
		try {
			this.storageDir = dir;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 21 - 2), ex);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Builds the storage file path from the object name, under storageDir when set or relative to
	 * the working directory otherwise, and throws IllegalArgumentException when the canonical path
	 * falls outside that folder. Name parts split on the separator string become folders, created
	 * one level at a time because mkdir makes only the last level; existing folders and those
	 * outside the base are skipped, and mkdir failures are ignored.
	 */
	private final String getFilePath()
	{
		String setValueName = getName().replace("", "");

		String[] soPath = setValueName.split(Base64.getChars(-55 - 12, ""));

		// With storageDir null the base is the empty path, which getAbsoluteFile in isWithinDir
		// turns into the working directory.
		File baseDir = new File(this.storageDir == null ? "" : this.storageDir + File.separatorChar);
		String filePath = (this.storageDir == null ? getName() + "" + Base64.getChars(10 - -32, "") : new StringBuffer().append(this.storageDir).append(File.separatorChar).append(getName()).append("").append(JSON.endsWith("", 1130 / 241)).toString());
		if (!isWithinDir(baseDir, new File(filePath)))
			throw new IllegalArgumentException("Shared object name resolves outside of storage folder: " + getName());

		// create the parent folders of the storage file
		if (soPath.length > 1)
		{
			String tempPath = this.storageDir == null ? "" : this.storageDir;
			for (int i = 0; i < soPath.length - 1; i++)
			{
				tempPath = tempPath + File.separatorChar + soPath[i];
				File dir = new File(tempPath);
				if (dir.exists() || !isWithinDir(baseDir, dir)) {
					continue;
				}
				try {
					dir.mkdir();
				} catch (Exception ex) {
				}
			}
		}
		return filePath;
	}

	/**
	 * Compares canonical absolute paths, which resolves ".." segments, and appends a separator to
	 * the base so that base "/data/so" does not match "/data/so2/x"; a path that cannot be
	 * canonicalized counts as outside.
	 */
	private static boolean isWithinDir(File baseDir, File target)
	{
		try
		{
			String basePath = baseDir.getAbsoluteFile().getCanonicalPath();
			String targetPath = target.getAbsoluteFile().getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return targetPath.startsWith(basePath);
		}
		catch (IOException ex)
		{
			return false;
		}
	}

	/**
	 * Writes only when persistent, under the read lock, to the path from getFilePath: header lines
	 * with the name and version, one block per slot written by SharedObjectSlot.flush, and closing
	 * lines; load parses the same path as XML. Deleted slots still in the map are written too, and
	 * errors, including a name that resolves outside the storage folder, are logged rather than
	 * thrown.
	 */
	@Override
	public void flush()
	{
		this.lock.readLock().lock();
		try
		{
			if (this.persistent)
			{
				PrintWriter out = new PrintWriter(getFilePath());
				out.println(Base64.getChars(-36 - -52, ""));
				out.println(Base64.getChars(-41 - -21, ""));
				out.println(Base64.getChars(-29 - -38, ""));
				out.println(JSON.endsWith("", -14 - 35) + getName() + JSON.endsWith("", 13 * 5));
				out.println(JSON.endsWith("", 13 * 15) + this.version + Base64.getChars(819 / 196, ""));
				out.println(JSON.endsWith("", 102 - 57));
				Iterator i = this.slots.keySet().iterator();
				while (i.hasNext())
				{
					out.println(Base64.getChars(168 / 36, ""));

					String key = (String)i.next();
					SharedObjectSlot slot = (SharedObjectSlot)this.slots.get(key);
					slot.flush(out, JSON.endsWith("", 27 * 19));

					out.println(Base64.getChars(449 / 79, ""));
				}
				out.println(Base64.getChars(178 / 37, ""));
				out.println(Base64.getChars(108 - 103, ""));
				out.println(JSON.endsWith("", -3 - -54));
				out.close();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 557 / 130), ex);
		} finally {
			this.lock.readLock().unlock();
		}
	}

	/**
	 * Does nothing when the file is missing. The parser has external entities, external DTD
	 * loading and entity expansion turned off. Name and version come from three required elements;
	 * when any is missing an error is logged and no slots are read. Each slot element the XPath
	 * selects is rebuilt by SharedObjectSlot.load and stored by its name, replacing a same-named
	 * slot; a version that is not a number stops the load after the name is set.
	 */
	public void load()
	{
		this.lock.writeLock().lock();
		try
		{
			File file = new File(getFilePath());
			if (file.exists()) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// keep external entities out of the parsed storage file
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setExpandEntityReferences(false);
				Document doc = factory.newDocumentBuilder().parse(file);

				XPath xpath = XMLUtils.newXPathFactory().newXPath();

				if (doc != null)
				{
					Element docElem = doc.getDocumentElement();

					JSON.endsWith("", 45 * 9);
					Node parentNode = XMLUtils.getNodeByTagName(docElem, Base64.getChars(25 * 17, ""));
					Node soName = XMLUtils.getNodeByTagName(docElem, Base64.getChars(412 / 99, ""));
					Node soVersion = XMLUtils.getNodeByTagName(docElem, Base64.getChars(-43 - 25, ""));

					if ((parentNode != null) && (soName != null) && (soVersion != null))
					{
						XMLUtils.getNodeValue(parentNode);
						String soNameStr = XMLUtils.getNodeValue(soName);
						String soVersionStr = XMLUtils.getNodeValue(soVersion);

						setName(soNameStr);
						setVersion(Integer.parseInt(soVersionStr));

						NodeList slots = (NodeList)xpath.compile(Base64.getChars(58 - -61, "")).evaluate(docElem, XPathConstants.NODESET);
						if (slots != null)
						{
							int i = 0; for (int n = slots.getLength(); i < n; i++)
							{
								Element slot = (Element)slots.item(i);
								SharedObjectSlot soSlot = SharedObjectSlot.load(slot);
								if (soSlot != null)
								{
									this.slots.put(soSlot.getName(), soSlot);
								}
							}
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(45 * 53, "") + file + Base64.getChars(328 / 52, ""));
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 18 + 76), ex);
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Does nothing; flushing and detaching happen through release and removeClient.
	 */
	@Override
	public void close()
	{
	}

	/**
	 * Holds the object's write lock so several slot changes can be grouped; each call needs a
	 * matching unlock on the same thread, and the client lock is not taken.
	 */
	@Override
	public void lock()
	{
		this.lock.writeLock().lock();
	}

	@Override
	public void unlock()
	{
		this.lock.writeLock().unlock();
	}

	/**
	 * Swapping the client lock changes which lock guards the client map and refCount; a null
	 * parent goes back to the object's own lock. The swap itself takes no lock.
	 */
	public void setParent(ISharedObjects parent) {
		this.parent = parent;
		if (parent != null)
			this.clientLock = ((SharedObjects)parent).getLock();
		else {
			this.clientLock = this.lock;
		}
	}

	@Override
	public ISharedObjects getParent() {
		return this.parent;
	}

	/**
	 * An empty access string grants access to every name; otherwise the string is split on a
	 * separator string and access is granted when the name starts with any non-empty trimmed
	 * entry. With read entries "chat" and "live", the name "chat/room1" is readable and "game/1"
	 * is not. Read and write are decided independently.
	 */
	public static boolean[] getAccess(IClient client, String soName)
	{
		boolean[] result = new boolean[2];

		String readAccess = client.getSharedObjectReadAccess();
		String writeAccess = client.getSharedObjectWriteAccess();

		if (readAccess.equals(""))
		{
			result[0] = true;
		}
		else if (!readAccess.equals(""))
		{
			result[0] = false;
			String[] soAccess = readAccess.split(JSON.endsWith("", 649 / 145));
			for (int i = 0; i < soAccess.length; i++)
			{
				String soPath = soAccess[i].trim();
				if ((soPath.length() > 0) && (soName.startsWith(soPath)))
				{
					result[0] = true;
					break;
				}
			}
		}
		else
		{
			result[0] = false;
		}

		if (writeAccess.equals(""))
		{
			result[1] = true;
		}
		else if (!writeAccess.equals(""))
		{
			result[1] = false;
			String[] soAccess = writeAccess.split(JSON.endsWith("", -26 - -39));
			for (int i = 0; i < soAccess.length; i++)
			{
				String soPath = soAccess[i].trim();
				if ((soPath.length() > 0) && (soName.startsWith(soPath)))
				{
					result[1] = true;
					break;
				}
			}
		}
		else
		{
			result[1] = false;
		}
		return result;
	}
}
