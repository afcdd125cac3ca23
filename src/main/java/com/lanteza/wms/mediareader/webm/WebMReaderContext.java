package com.lanteza.wms.mediareader.webm;

// state of one WebM parse: the listener told about what is found
public class WebMReaderContext
{
	/**
	 * Starts as a base listener that ignores every call, so a parse with no listener set still
	 * runs.
	 */
	private WebMReaderParserNotifyBase parserListener = new WebMReaderParserNotifyBase();

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}
}
