package com.lanteza.wms.stats.database.file;

/**
 * Header of an atom of the statistics file: its four character id, the size of its body and where the body starts.
 */
public class StatsFileDatabaseAtomHeader
{
	/**
	 * readLevel compares this with equals against the section ids.
	 */
	public String atomId = null;
	public int size = 0;
	public long filePointer = 0;
}
