/*
 * Contract for a media writer. Setters give it its writer item, parent stream, version-file and
 * key-frame options, and metadata. writePackets then passes it lists of packets and times for each
 * track.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

/**
 * Writes the packets of a recorded stream to a media file.
 */
public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream stream);
	public void setVersionFile(boolean versionFile);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public void putMetaData(String name, AMFData value);
	public long getDuration();
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimes, List videoTimes, List dataTimes, List extraPackets, boolean newFile, boolean finishFile);
}
