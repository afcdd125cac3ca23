package com.lanteza.wms.transcoder.model;

/**
 * One log statement handed back by the native transcoder library.
 * level: 1 debug, 2 info, 3 warn, 4 error, 5 fatal; contextType/contextIndex name the worker it comes from (-1 none).
 */
public class TranscoderLogStatement
{
	/**
	 * 0 lies outside the documented 1-5 range, so a default instance has no valid level.
	 */
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = -1;
	public String statement = "";
}
