/*
 * Receives repeater traffic on a live stream. Audio and data bytes are only counted and dropped,
 * while video bytes are gathered into a buffer until a whole fragment of totalSize bytes has
 * arrived. Each complete fragment is decoded as a DvrRepeaterHolder message and routed by its
 * repeater type to the DVR stream manager linked to this stream's packetizer. A pending-reset flag
 * is set at construction and by close through internalResetStream; it makes the next video call
 * drop partial data and replace the packetizer with a fresh one flagged as a repeater edge. The
 * video buffer, its fill level and the reset flag are shared under one lock, and init must run
 * before data arrives.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> loggerClass = DvrLiveRepeaterReceiver.class;

	private boolean debugLogging = false;
	private IMediaStream stream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Starts true, so the first video call always resets the edge packetizer before any fragment
	 * is stored.
	 */
	private boolean resetPending = true;
	/**
	 * One-shot flag: the missing-key error is logged at most once for the life of this receiver,
	 * because nothing sets it back to true.
	 */
	private boolean encryptionWarningPending = true;
	/**
	 * Guards videoBuffer, videoLevel and resetPending, which addVideoData, getVideoMissing and
	 * internalResetStream share across threads.
	 */
	private Object lock = new Object();
	
	public DvrLiveRepeaterReceiver()
	{
		super();
	}
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;
		// Kept for getContextStr and for the stream manager lookup in addVideoData.
		this.appInstance = stream.getStreams().getAppInstance();
		
		
		// The debug flag comes from the DVR properties, with the current value (false) as the
		// default.
		debugLogging = appInstance.getDvrProperties().getPropertyBoolean(Base64.getChars(19*39, ""), debugLogging);
		streamName = this.stream.getName();
		// The stream name is reduced to the name part of the parsed id. If that part holds the
		// marker and decoding returns null, streamName keeps the full raw name set just above.
		String parseIdStr = MediaCasterItem.parseIdString(streamName).getName();
		
		// encoded stream names are decoded back to the plain stream name
		if(parseIdStr.indexOf(JSON.endsWith("", 35+47))>=0)
		{
			String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(parseIdStr);
			if(decodedStreamName != null)
				streamName = decodedStreamName;
		}
		else
		{
			streamName = parseIdStr;
		}
		
		// Together with streamName, this identifies the packetizer that is removed and recreated
		// on a reset.
		packetizerName = this.stream.getLiveStreamPacketizer();

		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 328/94), JSON.endsWith("", 57+13), getContextStr(), streamName, packetizerName));
	}
	
	/**
	 * Builds the prefix for log lines from the application name, the instance name and the stream
	 * name. It falls back to a fixed prefix when init has not yet set appInstance.
	 */
	public String getContextStr()
	{
		String contextStr = null;
		if(appInstance != null)
			contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		else
			contextStr = JSON.endsWith("", 21*15)+streamName;
		
		return contextStr;
	}
	
	/**
	 * Only raises the flag. The packetizer is actually replaced on the next addVideoData call,
	 * outside the lock.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars(1094/215, "")+getContextStr()+""+packetizerName+"");

		synchronized(lock)
		{
			resetPending = true;
		}

	}
	
	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 51*13), Base64.getChars(23*43, ""), getContextStr()));
		
		// Removes the packetizer first and then flags a reset, so any video that arrives after
		// close recreates the packetizer as a repeater edge.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 730/140), Base64.getChars(-9-58, ""), getContextStr()));
	}
	
	/*
	 * Replaces the live stream packetizer with a fresh one flagged as a repeater edge
	 */
	private final void resetRepeaterEdge()
	{
		MediaStreamMap streams = stream.getStreams();
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 677/113), JSON.endsWith("", 9*19), getContextStr(), streamName, packetizerName));

		try
		{
			// The remove and the re-fetch happen under the map's packetizer lock, so other holders
			// of that lock see them as one step; the packetizer returned after removal is flagged
			// as a repeater edge.
			synchronized (streams.getLiveStreamPacketizerLock())
			{
				streams.removeLiveStreamPacketizer(streamName, packetizerName);
				streams.getLiveStreamPacketizer(streamName, packetizerName, true).setRepeaterEdge(true);
			}
		}
		catch(Exception e)
		{
			// A failure is logged and swallowed, and addVideoData goes on to process the fragment
			// anyway.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(450/75, "")+e.toString());
		}
	}
	
	/**
	 * Returns the bytes still owed for the current fragment; for example, a fragmentLength of 1000
	 * with an audioLevel of 400 gives 600.
	 */
	public int getAudioMissing(int fragmentLength)
	{
		return fragmentLength - audioLevel;
	}
	
	public int getDataMissing(int fragmentLength)
	{
		return fragmentLength - dataLevel;
	}

	public int getVideoMissing(int fragmentLength)
	{
		// Unlike audio and data, the video level is read under the lock, because addVideoData
		// updates it under the same lock.
		synchronized(lock)
		{
			return fragmentLength - videoLevel;
		}
	}
	
	public void addAudioData(byte[] data, int offset, int length, int totalSize, long timecode)
	{
		// Eat the audio data
		audioLevel += length;
		// The level wraps to zero once a whole fragment has been counted; for example, with a
		// totalSize of 500, chunks of 300 and then 200 leave it at 0.
		if (audioLevel >= totalSize)
			audioLevel = 0;
	}
	
	public void addDataData(byte[] data, int offset, int length, int totalSize, long timecode)
	{
		// Eat the data data
		dataLevel += length;
		if (dataLevel >= totalSize)
			dataLevel = 0;
	}
		
	/**
	 * Collects chunks into one fragment under the lock, then decodes and dispatches a completed
	 * fragment outside the lock. Only local copies are used for that work, so slow manager calls
	 * do not block getVideoMissing or internalResetStream.
	 */
	public void addVideoData(byte[] data, int offset, int length, int totalSize, long timecode)
	{
		byte[] videoKeyFragment = null;
		boolean wasReset = false;

		// access to this is shared and protected by this lock
		synchronized(lock)
		{
			// if this is a reset then kill any data in the video level because we aren't going to use it.
			if(resetPending)
			{
				resetPending = false;
				wasReset = true;
				videoBuffer = null;
			}
			
			// The buffer is sized from the totalSize of the first chunk of a fragment; later
			// chunks of the same fragment are copied at the running level.
			if(videoBuffer == null)
			{
				videoBuffer = new byte[totalSize];
				videoLevel = 0;
			}
			
			try
			{
				System.arraycopy(data, offset, videoBuffer, videoLevel, length);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 18-1)+getContextStr()+""+packetizerName+"", e);
			}
			
			videoLevel += length;
			
			// we have a complete picture, process it
			if(videoLevel >= totalSize)
			{
				videoKeyFragment = videoBuffer;
	
				videoLevel = 0;
				videoBuffer = null;
			}
		}
		
		// if we did a reset go do a reset on the edges.
		if (wasReset)
			resetRepeaterEdge();
		
		int totalDataBytes = -1;

		try
		{
			// only local variables are used from here on, outside the lock
			
			if(videoKeyFragment != null)
			{
				// Messages are handled only when the lookup yields a DvrStreamManagerBase;
				// otherwise the completed fragment is dropped.
				IDvrStreamManager packetizerAsManager = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerName, streamName, true);
				if(packetizerAsManager != null && packetizerAsManager instanceof DvrStreamManagerBase)
				{
					packetizerAsManager.touch(System.currentTimeMillis());

					// if we have a shared secret then we have an encypted repeater
					String repeaterEncryptionKey = packetizerAsManager.getEncryptionRepeaterSharedSecret();
					// The encryption method comes from the application instance properties and
					// defaults to null; it is passed through to deserialize along with the shared
					// secret.
					String repeaterEncryptionMethod = packetizerAsManager.getApplicationInstance().getProperties().getPropertyStr(JSON.endsWith("", 48+23), null);
					
					// if the holder is encrypted and we don't have a key, log an error once
					if(DvrRepeaterHolder.sniffForEncryption(videoKeyFragment, 0, videoKeyFragment.length) && StringUtils.isEmpty(repeaterEncryptionKey))
					{
						if(encryptionWarningPending)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(9*63, ""), JSON.endsWith("", 31*47), getContextStr(), Base64.getChars(9*31, "")));
							encryptionWarningPending = false;
						}
					}
					else
					{
						DvrRepeaterHolder streamManagerMessage = DvrRepeaterHolder.deserialize(videoKeyFragment, 0, videoKeyFragment.length, repeaterEncryptionKey, repeaterEncryptionMethod);

						// assuming we were able to deserialize an object on this thread
						if(streamManagerMessage != null)
						{
							// make sure we get the stored versioned stream name so we can store the new data under the same bucket
							String versionedStreamName = streamManagerMessage.getVersionedStreamName();
							
							if (debugLogging)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(39*11, ""), 
										getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(streamManagerMessage.getRepeaterType()), streamManagerMessage));
							
							MediaStreamMap streams = stream.getStreams();

							// Each repeater type maps to one stream manager call keyed by the
							// versioned stream name; REPEATER_START is accepted but does nothing.
							switch(streamManagerMessage.getRepeaterType())
							{
								case DvrRepeaterHolder.REPEATER_START:
									break;
									
								case DvrRepeaterHolder.REPEATER_RESET:
									if (debugLogging)
										WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 275/77), 
												getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(streamManagerMessage.getRepeaterType())));

									packetizerAsManager.resetStream();
									break;
									
								case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
									packetizerAsManager.initialManifest(versionedStreamName, streamManagerMessage.getManifest());
									break;
									
								case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
									packetizerAsManager.addManifestEntries(versionedStreamName, streamManagerMessage.getManifestEntries(), streamManagerMessage.getOriginRepeaterContext());
									break;

								case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
								{
									DvrManifestEntryRangeGroup entryRangeGroup = streamManagerMessage.getEntryRanges();
									
									if (debugLogging)
										 WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 1089/247), 
												  getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(streamManagerMessage.getRepeaterType()), entryRangeGroup));
									 
									packetizerAsManager.purgeManifestEntries(versionedStreamName, entryRangeGroup);
									
									break;
								}

								case DvrRepeaterHolder.REPEATER_STATE_INFO:
									if (debugLogging)
										WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(-18-45, ""), 
												getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(streamManagerMessage.getRepeaterType()), streamManagerMessage.getState()));

									packetizerAsManager.stateChange(versionedStreamName, streamManagerMessage.getState());
									break;
									
								case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
								{
									packetizerAsManager.initialManifestEnd(versionedStreamName);
									break;
								}
									
								case DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
									packetizerAsManager.initialAttributes(versionedStreamName, streamManagerMessage.getDVRWindow());
									break;
									
								case DvrRepeaterHolder.REPEATER_REMOVE_DVR_STORE:
									if (debugLogging)
										WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 33*35), 
												getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(streamManagerMessage.getRepeaterType())));

									packetizerAsManager.removeStreamStore(versionedStreamName);
									break;
									
								case DvrRepeaterHolder.REPEATER_MSG:
								{
									String smMessage = streamManagerMessage.getRepeaterMessage();
									
									// One message string recreates the packetizer the same way
									// resetRepeaterEdge does, another records a heartbeat, and any
									// other string is ignored.
									if(smMessage.equals(Base64.getChars(224/73, "")))
									{
										// replace this with a fresh packetizer
										synchronized (streams.getLiveStreamPacketizerLock())
										{
											streams.removeLiveStreamPacketizer(streamName, packetizerName);
											ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
											liveStreamPacketizer.setRepeaterEdge(true);
											packetizerAsManager = (IDvrStreamManager)liveStreamPacketizer;
										}
									}
									else if(smMessage.equals(Base64.getChars(115-83, "")))
									{
										// record a repeater heartbeat
										packetizerAsManager.addRepeaterHeartBeatItem();
									}

									break;
								}
									
								// An unknown repeater type is logged together with the packetizer
								// name, and the fragment is dropped.
								default:
									WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(61-52, "")+streamManagerMessage.getRepeaterType()+""+getContextStr()+""+packetizerName+"");
									break;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure during lookup, decoding or dispatch is logged here. The fragment is
			// lost, but the receiver stays usable, because its buffer was already cleared under
			// the lock.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(1043/250, "")+getContextStr()+JSON.endsWith("", 362/102), e);
		}	
	}
}
