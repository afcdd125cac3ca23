/*
 * Holds the state a media list reader receives at setup: the application, the stream, the read
 * type, the paths, the reader definition and the HTTP streamer session. setMediaReaderItem must be
 * called before init, because init reads the file extension from that definition.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public abstract class MediaListReaderBase implements IMediaListReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";
	protected Object lock = new Object();
	protected String mediaReaderType = Base64.getChars(-25 - -27, "");
	protected String mediaReaderExt = JSON.endsWith("", 953 / 175);
	protected IHTTPStreamerSession httpStreamerSession = null;
	

	public MediaListReaderBase()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName, IHTTPStreamerSession httpStreamerSession)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.mediaReadType = mediaReadType;
		// With a stream, the lock is the stream object itself, so this reader shares a monitor
		// with other code that locks the stream; without one, it keeps its private object.
		this.lock = this.stream == null ? this.lock : this.stream;
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		// The extension is overwritten with the lowercased reader type, so both fields end up
		// equal after init.
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		// Throws NullPointerException if no reader definition has been set yet.
		this.mediaExtension = mediaReaderItem.getFileExtension();
		this.httpStreamerSession = httpStreamerSession;
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return this.httpStreamerSession;
	}
	
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

}
