/*
 * Storage for a stream's DVR data, addressed by a base path and a stream container within it.
 * After init sets both, the other methods create, list, check, size, rename and delete containers
 * and the artifacts in them.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	/**
	 * Joins path parts, as in the container name the recordable store builds.
	 */
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);
	public String getStreamContainer();
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean delete(String fileName);
	public boolean delete(String parentFile, String fileName);
	public String[] listContainerArtifacts(String commitLogName);
	public String[] listContainers();
	public boolean createContainer(String container);
	public boolean rename(String oldName, String newName);
	public boolean exists(String fileName);
	public boolean exists(String parentFile, String fileName);
	public boolean doesStreamContainerExist(String writeToContainerName);
	public String getBasePath();
	public long getSize(String fileName);
}
