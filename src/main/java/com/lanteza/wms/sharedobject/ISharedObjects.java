/*
 * Contract for the registry of shared objects. Objects are looked up by name or instance through
 * get, getOrCreate and exists, and are added and removed with put and remove. It also carries
 * persistence and a storage directory, load and flush, client disconnect and removal, and object
 * listeners.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

import java.util.List;

/**
 * The shared objects of an application instance (persistent or not).
 */
public interface ISharedObjects
{
	public void addSharedObjectListener(ISharedObjectNotify listener);

	public void disconnect(IClient client);

	public boolean exists(String name);

	public boolean exists(ISharedObject so);

	public void flush();

	public ISharedObject get(String name);

	public List<String> getObjectNames();

	public ISharedObject getOrCreate(String name);

	public String getStorageDir();

	public boolean isPersistent();

	public void load();

	public void put(String name, ISharedObject so);

	public void remove(String name);

	public void removeClient(IClient client);

	public void removeSharedObjectListener(ISharedObjectNotify listener);

	public void setPersistent(boolean persistent);

	public void setStorageDir(String path);

	public int size();
}
