/*
 * Contract for a media file reader that feeds a stream. It takes properties and, optionally, a
 * reader item, and init receives the application, stream, reader type and paths. It opens, rewinds
 * or seeks to a timecode with a seek type, and writes packets out. It reports duration, length,
 * path, extension and metadata buffers, and its stream position can be read and set.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Reads a media file and writes its packets to a playing stream.
 */
public interface IMediaReader
{
	public void setProperties(WMSProperties props);

	/**
	 * Readers that keep no settings of their definition need not keep it.
	 */
	public default void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName);
	public void open(String basePath, String mediaName);
	public boolean isOpen();
	public void close();
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
	public List<ByteBuffer> getMetadata();
	public void rewind();
	public PlaylistSeekResult seek(long timecode, int seekType);
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);
	public void startPlayback();
	/**
	 * Writes to an output stream using separate AMF response objects for data, video and audio. It
	 * shares a cursor, write control, write results and a totals array with the caller, and it
	 * takes fast play settings and a zero-timecode flag.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj respAMFDataObj, AMFObj respAMFVideoObj, AMFObj respAMFAudioObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] totals, FastPlaySettings fastPlaySettings, boolean zeroTimecode);
	/**
	 * Writes into a packet list instead, without the stream, output stream, AMF objects or
	 * zero-timecode flag.
	 */
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] totals, FastPlaySettings fastPlaySettings);
	/**
	 * Takes the same parameters as the stream form of writePackets.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj respAMFDataObj, AMFObj respAMFVideoObj, AMFObj respAMFAudioObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] totals, FastPlaySettings fastPlaySettings, boolean zeroTimecode);
	/**
	 * Takes a packet type and a timecode, with a flag for whether the timecode is absolute, and a
	 * single AMF response object. It takes no fast play settings.
	 */
	public int sendZeroLengthPacket(int packetType, int timecode, boolean absoluteTimecode, IMediaStream stream, OutputStream out, AMFObj respAMFObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] totals, boolean zeroTimecode);
}
