/*
 * Every method that handles data or ends the transcoder takes the source stream as an argument.
 * handleOnMetadata also gets a timecode and a modify flag, and getPublishers lists the outputs as
 * publish package Publishers.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.List;

/**
 * A transcoder attached to a live source stream: it receives the stream's packets and publishes its destinations.
 */
public interface ILiveStreamTranscoder
{
	/**
	 * Gets the stream both as a name and as a stream object, along with an extension string and
	 * the transcoder's configuration item.
	 */
	public void init(String streamName, IMediaStream stream, String extension, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderConfig);

	public void setTranscoderType(int transcoderType);

	public boolean isTemplateLoaded();

	public LicenseHolder getLicenseHolder();

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean modify);

	public void resetStream(IMediaStream stream);

	public void close(IMediaStream stream);

	public void shutdown(IMediaStream stream);

	public List<Publisher> getPublishers();
}
