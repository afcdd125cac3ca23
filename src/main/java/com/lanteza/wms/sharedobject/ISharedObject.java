/*
 * Contract for a shared object. Its slots are read, written and deleted by name, and its clients
 * are added, removed, checked and disconnected. Slot listeners are registered and removed. It also
 * exposes a reference count through acquire and release, a lock and unlock pair, and a version
 * with purge by version. Persistence comes with a storage directory, and send invokes a named
 * handler.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;

import java.util.Date;
import java.util.List;

/**
 * A remote shared object: named slots whose changes reach every client that joined it.
 */
public interface ISharedObject
{
	public void acquire();

	public void addClient(IClient client);

	public void addSlotListener(ISharedObjectSlotNotify listener);

	public void clear();

	public void close();

	public boolean containsProperty(String name);

	public boolean containsSlot(String name);

	/**
	 * This overload names the client behind the delete, unlike the name-only form below.
	 */
	public void deleteSlot(IClient client, String name);

	public void deleteSlot(String name);

	public void disconnect(IClient client);

	public void flush();

	public List<SharedObjectClient> getClients();

	public String getName();

	public ISharedObjects getParent();

	public AMFData getProperty(String name);

	public int getRefCount();

	public ISharedObjectSlot getSlot(String name);

	public List<String> getSlotNames();

	public List<ISharedObjectSlot> getSlots();

	public String getStorageDir();

	public int getVersion();

	public boolean isClient(IClient client);

	public boolean isPersistent();

	public void lock();

	public int purge(int version);

	public void putSlot(String name, ISharedObjectSlot slot);

	public void release();

	public void removeClient(IClient client);

	public void removeSlotListener(ISharedObjectSlotNotify listener);

	/**
	 * The varargs form passes handler arguments, and the single-argument overload below sends the
	 * handler with none.
	 */
	public void send(String handler, Object... arguments);

	public void send(String handler);

	public void setName(String name);

	public void setPersistent(boolean persistent);

	/**
	 * The setProperty overloads accept primitives, Date and String as well as AMFData, while
	 * getProperty returns AMFData.
	 */
	public void setProperty(String name, boolean value);

	public void setProperty(String name, Date value);

	public void setProperty(String name, double value);

	public void setProperty(String name, long value);

	public void setProperty(String name, int value);

	public void setProperty(String name, String value);

	public void setProperty(String name, AMFData value);

	public void setStorageDir(String dir);

	public void setVersion(int version);

	public int size();

	public void unlock();

	/**
	 * Both error writers report to one client the slot, whether creation failed, the value name
	 * and the method name.
	 */
	public void writeDeleteError(IClient client, String slotName, boolean creationFailed, String deleteValueName, String method);

	public void writeSetValueError(IClient client, String slotName, boolean creationFailed, String setValueName, String method);
}
