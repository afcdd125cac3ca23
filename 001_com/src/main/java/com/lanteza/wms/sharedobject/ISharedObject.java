package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;
import java.util.Date;
import java.util.List;

public interface ISharedObject
{
	void acquire();
	void addClient(IClient client);
	void addSlotListener(ISharedObjectSlotNotify listener);
	void clear();
	void close();
	boolean containsProperty(String name);
	boolean containsSlot(String name);
	void deleteSlot(IClient client, String name);
	void deleteSlot(String name);
	void disconnect(IClient client);
	void flush();
	List<SharedObjectClient> getClients();
	String getName();
	ISharedObjects getParent();
	AMFData getProperty(String name);
	int getRefCount();
	ISharedObjectSlot getSlot(String name);
	List<String> getSlotNames();
	List<ISharedObjectSlot> getSlots();
	String getStorageDir();
	int getVersion();
	boolean isClient(IClient client);
	boolean isPersistent();
	void lock();
	int purge(int version);
	void putSlot(String name, ISharedObjectSlot slot);
	void release();
	void removeClient(IClient client);
	void removeSlotListener(ISharedObjectSlotNotify listener);
	void send(String handler, Object... arguments);
	void send(String handler);
	void setName(String name);
	void setPersistent(boolean persistent);
	void setProperty(String name, boolean value);
	void setProperty(String name, Date value);
	void setProperty(String name, double value);
	void setProperty(String name, long value);
	void setProperty(String name, int value);
	void setProperty(String name, String value);
	void setProperty(String name, AMFData value);
	void setStorageDir(String dir);
	void setVersion(int version);
	int size();
	void unlock();
	void writeDeleteError(IClient client, String slotName, boolean creationFailed, String deleteValueName, String method);
	void writeSetValueError(IClient client, String slotName, boolean creationFailed, String setValueName, String method);
}
