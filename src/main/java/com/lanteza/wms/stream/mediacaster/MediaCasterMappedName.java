package com.lanteza.wms.stream.mediacaster;

/**
 * A stream name as the media caster name mapping changed it, with the play settings that go with it.
 */
public class MediaCasterMappedName
{
	/**
	 * Plain public fields with no checks. Any of the strings may stay null.
	 */
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	public double playLen = 0;
	public int playTransition = 0;
}
