package com.lanteza.util;

import java.io.File;

/**
 * Called for each file and folder of a tree (FileUtils.traverseDirectory).
 */
public interface IFileProcess
{
	/**
	 * Called once for each file and once for each folder of the tree.
	 */
	public void onFile(File file);
}
