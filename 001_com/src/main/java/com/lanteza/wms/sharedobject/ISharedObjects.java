package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;
import java.util.List;

public interface ISharedObjects
{
	void addSharedObjectListener(ISharedObjectNotify listener);
	void disconnect(IClient client);
	boolean exists(String name);
	boolean exists(ISharedObject so);
	void flush();
	ISharedObject get(String name);
	List<String> getObjectNames();
	ISharedObject getOrCreate(String name);
	String getStorageDir();
	boolean isPersistent();
	void load();
	void put(String name, ISharedObject so);
	void remove(String name);
	void removeClient(IClient client);
	void removeSharedObjectListener(ISharedObjectNotify listener);
	void setPersistent(boolean persistent);
	void setStorageDir(String path);
	int size();
}
