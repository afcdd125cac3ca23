/*
 * Passes every RTP and RTCP packet to the wrapped depacketizer and, once startup has opened a file
 * for the track, also appends each packet to that file as a record. Each record holds a type
 * header, the length, the milliseconds since the first recorded packet, and the payload. startup
 * builds the file from the stream name and the RTP input port, versions any existing file, then
 * opens it. shutdown closes the file and stops recording. fileLock serialises the writes with
 * opening and closing.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer packetizer = null;
	private File file = null; 
	private RandomAccessFile randomAccessFile = null;
	/**
	 * Guards randomAccessFile and startTime between the packet handlers, startup and shutdown.
	 */
	private Object fileLock = new Object();
	
	/**
	 * Set by the first recorded packet of either kind, so RTP and RTCP records share one time
	 * base.
	 */
	private long startTime = -1;
	
	public WMSProperties getProperties()
	{
		return packetizer.getProperties();
	}
	
	public boolean canHandle(RTPTrack track)
	{
		return packetizer.canHandle(track);
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] bytes, int offset, int len)
	{
		packetizer.handleRTCPPacket(address, track, bytes, offset, len);
		
		// The wrapped depacketizer gets the packet before it is recorded, so a write failure never
		// blocks delivery.
		if (randomAccessFile != null)
		{
			synchronized(fileLock)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					
					if (startTime == -1)
						startTime = currentTime;
					
					// For example, a first packet at 1000 ms and this one at 1250 ms give 250
					// written.
					long fileTime = currentTime - startTime;
					
					// RTCP record header
					String header = Base64.getChars(19*49,"");
					randomAccessFile.write(header.getBytes());
					// packet size
					randomAccessFile.write(BufferUtils.longToByteArray(len));
					// packet timecode in ms
					randomAccessFile.write(BufferUtils.longToByteArray(fileTime));
					// packet data
					randomAccessFile.write(bytes, offset, len);
				}
				catch(Exception e)
				{
					// A failed write is only logged. The file stays open and later packets still
					// try to write.
					WMSLoggerFactory.getLogger(null).error(Base64.getChars(11-10,"")+file+JSON.endsWith("",506/103),e);
				}
			}
		}
	}
	
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] bytes, int offset, int len)
	{
		packetizer.handleRTPPacket(address, track, bytes, offset, len);
		
		if (randomAccessFile != null)
		{
			synchronized(fileLock)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					
					if (startTime == -1)
						startTime = currentTime;
					
					// Same clock as RTCP records: milliseconds since the first recorded packet of
					// either type.
					long fileTime = currentTime - startTime;
					
					// RTP record header
					String header = JSON.endsWith("",3*59);
					randomAccessFile.write(header.getBytes());
					// packet size
					randomAccessFile.write(BufferUtils.longToByteArray(len));
					// packet timecode in ms
					randomAccessFile.write(BufferUtils.longToByteArray(fileTime));
					// packet data
					randomAccessFile.write(bytes, offset, len);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",1313/194)+file+Base64.getChars(708/201,""),e);
				}
			}
		}
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem pktProperties)
	{
		packetizer.init(rtpContext, pktProperties);
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		packetizer.setProperties(props);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
		packetizer.shutdown(rtpTrack);

		if (randomAccessFile != null)
		{
			synchronized(fileLock)
			{
				try
				{
					randomAccessFile.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.getChars(863/245,"")+file+JSON.endsWith("",25*49),e);
				}
				// Cleared even if close failed, so later packets pass through without writing.
				randomAccessFile = null;
			}

			WMSLoggerFactory.getLogger(null).info(Base64.getChars(125+45,"")+file);
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		packetizer.startup(rtpTrack);
		
		RTPStream rtpStream = rtpTrack.getStream();
		if (rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if (appInstance != null)
			{
				IMediaStream stream = rtpStream.getStream();
				
				// The input port number in the name gives each port's packets their own file.
				String relFileName = rtpStream.getStreamName()+""+rtpTrack.getRTPInPortNum();
				file = appInstance.getStreamFileMapper().streamToFileForWrite(stream, relFileName, JSON.endsWith("",49- -19), null);
				
				if (file != null)
				{
					try
					{
						// An existing file is versioned first so the new recording does not write
						// over it.
						if (file.exists())
							FileUtils.versionFile(file);
						
						synchronized(fileLock)
						{
							// Opened under the lock so the packet handlers start writing only once
							// the file is fully set.
							randomAccessFile = new WowzaRandomAccessFile(file, Base64.getChars(309/63,""));
						}
					}
					catch(Exception e)
					{
						// If opening fails, randomAccessFile stays null and packets are still
						// delivered but not recorded.
						WMSLoggerFactory.getLogger(null).error(Base64.getChars(536/152,"")+file+Base64.getChars(5*21,""),e);
					}

					WMSLoggerFactory.getLogger(null).info(Base64.getChars(811/198,"")+file);
				}
				
			}
		}
	}
	
	@Override
	public void setDePacketizer(IRTPDePacketizer packetizer)
	{
		this.packetizer = packetizer;
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return packetizer.getReceiverReportHandler();
	}
	
}
