/*
 * Publishes one transcoder output stream for a source stream and keeps that output's onMetaData in
 * step with the encoder's video and audio codec info and the source metadata. init creates and
 * publishes the Publisher, reset and close act on its stream, and shutdown unpublishes and drops
 * it. Metadata changes go through updateWaitingOnMetadata, which merges the source metadata with
 * encoder details and leaves a changed result in pendingOnMetadata with its timecode.
 * sendOnMetadataUpdate later drains that result and hands it as an AMF data packet to the
 * session's data encoder worker for this destination name. The getters, setters and metadata
 * builders synchronize on one lock object, which getLock also hands to callers.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	private String						destinationName					= null;
	private TranscoderSession			transcoderSession				= null;
	private TranscoderStreamDestination	streamDestination				= null;
	/**
	 * Output stream name; it may still hold variables until init expands them against the source
	 * stream name.
	 */
	private String						dstStreamName					= null;
	/**
	 * Extension split off the configured stream name in the constructor and passed to the
	 * publisher in init.
	 */
	private String						dstStreamExt					= null;
	private String						srcStreamName					= null;

	/**
	 * Replaced in init once a new publisher instance exists, and set to null by shutdown.
	 */
	private Publisher					publisher						= null;

	/**
	 * Monitor for every synchronized block in this class; getLock exposes it so callers can hold
	 * it across several calls.
	 */
	private Object						lock							= new Object();

	private MediaCodecInfoVideo			videoCodecInfo					= null;
	private MediaCodecInfoAudio			audioCodecInfo					= null;
	/**
	 * Raw source metadata bytes from the last updateOnMetadata; they are parsed again on every
	 * rebuild, so edits made while building never pile up across calls.
	 */
	private byte[]						onMetadataData					= null;
	/**
	 * Serialized metadata last handed out, taken before the name item is prefixed, so it compares
	 * directly with the list serialized in updateWaitingOnMetadata.
	 */
	private byte[]						lastSentOnMetadata				= null;
	/**
	 * Built list waiting for sendOnMetadataUpdate; null when nothing new needs sending.
	 */
	private AMFDataList					pendingOnMetadata				= null;
	/**
	 * Timecode stored with the pending list and stamped on the outgoing packet; -1 until the first
	 * update is queued.
	 */
	private long						absTimecode						= -1;
	/**
	 * True when the source metadata arrived without a set-data-frame request; then no name item is
	 * prefixed on send.
	 */
	private boolean						onMetadataNameOmitted			= false;

	/**
	 * Start true and are set back to true by reset and close; callers read and change them through
	 * the accessors below.
	 */
	private boolean						sendPublisherCodecConfigVideo	= true;
	private boolean						sendPublisherCodecConfigAudio	= true;
	/**
	 * Flags consumed once by the getAndClear methods.
	 */
	private boolean						logEncoderStartAudio			= true;
	private boolean						logEncoderStartVideo			= true;

	/**
	 * Splits the configured stream name into name and extension; the name is expanded later, in
	 * init, once the source stream is known.
	 */
	public TranscoderSessionDestination(TranscoderSession transcoderSession, TranscoderStreamDestination streamDestination)
	{
		this.streamDestination = streamDestination;
		this.transcoderSession = transcoderSession;
		this.destinationName = streamDestination.getName();

		String[] streamNameAry = ModuleUtils.decodeStreamExtension(streamDestination.getStreamName(), JSON.endsWith("", 2601));
		dstStreamName = streamNameAry[0];
		dstStreamExt = streamNameAry[1];
	}

	public Object getLock()
	{
		return lock;
	}

	public Publisher getPublisher()
	{
		synchronized (lock)
		{
			return this.publisher;
		}
	}

	/**
	 * Creates and publishes the output stream for the given source. The new publisher is built
	 * outside the lock and swapped in under it, and the previous one is unpublished only after a
	 * new instance exists, so if createInstance throws the old publisher stays in place.
	 * destPublisher is set as soon as createInstance returns, so an instance whose later setup
	 * step threw still replaces the old one.
	 */
	public void init(IMediaStream stream)
	{
		synchronized (lock)
		{
			srcStreamName = stream.getName();

			// The variable map holds only the source stream name, so that is the only value the
			// destination name can pull in.
			Map<String, String> env = new HashMap<String, String>();
			env.put(JSON.endsWith("", 10 - -1), srcStreamName);

			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, env);
		}

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();

		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.getChars(379 / 55, "") + appInstance.getContextStr() + "" + stream.getName() + JSON.endsWith("", -12 - -32) + dstStreamName);

		Publisher destPublisher = null;

		try
		{
			destPublisher = Publisher.createInstance(appInstance);
			destPublisher.setFileExtension(this.dstStreamExt);
			destPublisher.setStreamType(appInstance.getStreamType());
			destPublisher.createStream();

			IMediaStream destStream = destPublisher.getStream();
			// Flags the new stream as transcoder output before its id is set and it is published.
			destStream.setTranscodeResult(true);

			// derive the stream's TSS from its extension, name and the server id
			BigInteger idBigInt = (BigInteger)MediaStreamBase.sinfo.get("");
			byte[] idBytes = idBigInt.toByteArray();

			byte[] tssBytes = (this.dstStreamExt + "" + dstStreamName + "" + BufferUtils.encodeHexString(idBytes) + Base64.getChars(9 * 53, "")).getBytes();

			// Hashes tssBytes: each step adds shifted copies of h, which multiplies h by 16777619
			// (1 + 2 + 16 + 128 + 256 + 2^24) modulo 2^32, then XORs in the byte; bytes above 127
			// are sign-extended, so they also flip the upper 24 bits.
			int h = 2147483647;
			for (int i = 0; i < tssBytes.length; i++)
				h = (h += ((h << 1) + (h << 4) + (h << 7) + (h << 8) + (h << 24))) ^ tssBytes[i];
			h &= 0x7FFFFFFF; // strip sign bit

			((MediaStream)destStream).setTss(h);

			destPublisher.publish(dstStreamName);

			appInstance.getStreams().addLicense(destStream, 2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(9 * 13, "") + appInstance.getContextStr() +
					"" + stream.getName() + JSON.endsWith("", 413 / 112) + dstStreamName + JSON.endsWith("", 40 - 59), e);
		}

		synchronized (lock)
		{
			// Tears down the old publisher only when a replacement exists, so a failed
			// createInstance leaves the previous output running.
			if (destPublisher != null && publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 127 - 59) + dstStreamName + JSON.endsWith("", 126 - 7), e);
				}
			}

			if (destPublisher != null)
				publisher = destPublisher;
		}
	}

	/**
	 * Marks codec config for resending on both tracks and restarts the output stream's timecodes
	 * when that stream supports IMediaStreamTimecodeControl; the publisher itself stays published.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{
					IMediaStream destStream = publisher.getStream();
					if (destStream != null && destStream instanceof IMediaStreamTimecodeControl)
						((IMediaStreamTimecodeControl)destStream).resetTimecodes();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(31 * 45, "") + dstStreamName + JSON.endsWith("", 894 / 137), e);
				}
			}
		}

	}

	/**
	 * Marks codec config for resending, closes the destination stream and then flags it open
	 * again; unlike shutdown, the publisher is kept and not unpublished.
	 */
	public void close()
	{
		synchronized (lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{
					IMediaStream destStream = publisher.getStream();
					if (destStream != null)
					{
						destStream.close();
						destStream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 291 / 93) + dstStreamName + JSON.endsWith("", 24 + 14), e);
				}
			}
		}

	}

	/**
	 * Unpublishes and closes the publisher, then drops it even if that failed, so getPublisher
	 * returns null until init runs again.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", -26 - -55) + dstStreamName + Base64.getChars(3 - 61, ""), e);
				}
			}
			publisher = null;
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return destinationName;
		}
	}

	public void setName(String transcoderDestName)
	{
		synchronized (lock)
		{
			this.destinationName = transcoderDestName;
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized (lock)
		{
			return streamDestination;
		}
	}

	public void setDestination(TranscoderStreamDestination streamDestination)
	{
		synchronized (lock)
		{
			this.streamDestination = streamDestination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized (lock)
		{
			return srcStreamName;
		}
	}

	public String getDstStreamExt()
	{
		synchronized (lock)
		{
			return dstStreamExt;
		}
	}

	public String getDstStreamName()
	{
		synchronized (lock)
		{
			return dstStreamName;
		}
	}

	/**
	 * Stores the encoder's video info and rebuilds the metadata without forcing, so an update is
	 * queued only when the result differs from what was last sent.
	 */
	public void updateEncodeCodecInfoVideo(long absTimecode, MediaCodecInfoVideo videoCodecInfo)
	{
		synchronized (lock)
		{
			this.videoCodecInfo = videoCodecInfo;
		}
		updateWaitingOnMetadata(absTimecode, false);
	}

	/**
	 * Same as the video variant: stores the audio info and rebuilds the metadata without forcing.
	 */
	public void updateEncodeCodecInfoAudio(long absTimecode, MediaCodecInfoAudio audioCodecInfo)
	{
		synchronized (lock)
		{
			this.audioCodecInfo = audioCodecInfo;
		}
		updateWaitingOnMetadata(absTimecode, false);
	}

	/**
	 * Stores the raw source metadata; when addSetDataFrame is false the name item is left off on
	 * send and the rebuild is forced, so an update queues even if it matches the last one sent.
	 */
	public void updateOnMetadata(AMFPacket dataPacket, long absTimecode, boolean addSetDataFrame)
	{
		boolean forceSendUpdate = false;

		synchronized (lock)
		{
			onMetadataData = dataPacket.getData();
			onMetadataNameOmitted = !addSetDataFrame;
			forceSendUpdate = !addSetDataFrame;
		}

		updateWaitingOnMetadata(absTimecode, forceSendUpdate);
	}

	/**
	 * Rebuilds the output metadata from scratch under the lock: parse the stored source bytes,
	 * make sure a list and a metadata object exist, turn the playlist entry into an array, replace
	 * source video and audio fields with encoder-derived ones for tracks that are not passed
	 * through, optionally add a transcoder info object, then queue the result if it changed or the
	 * update is forced.
	 */
	public void updateWaitingOnMetadata(long absTimecode, boolean forceSendUpdate)
	{
		synchronized (lock)
		{
			AMFDataList dataList = null;
			IAMFDataObj onMetaData = null;
			AMFDataArray onMetaDataPlaylist = null;

			if (onMetadataData != null)
			{
				try
				{
					byte[] dataPayload = onMetadataData;
					if (dataPayload.length > 0)
					{
						int offset = 0;

						// A leading zero byte is skipped before parsing; for example a 40-byte
						// payload that starts with 0 is parsed as 39 bytes from offset 1.
						if (dataPayload[0] == 0)
							offset++;

						AMFDataList amfData = new AMFDataList(dataPayload, offset, dataPayload.length - offset);

						// Needs at least two items with a string first; otherwise the parsed list
						// is dropped and a fresh one is built below.
						if (amfData.size() > 1 && amfData.get(0).getType() == AMFData.DATA_TYPE_STRING)
						{
							String metaDataType = amfData.getString(0);
							int index = 0;

							// One specific leading string is stepped over, so the metadata name is
							// accepted at position 0 or 1.
							if (metaDataType.equals(Base64.getChars(419 / 86, "")))
								index++;

							if (amfData.size() > index + 1 && amfData.get(index).getType() == AMFData.DATA_TYPE_STRING)
							{
								metaDataType = amfData.getString(index);
								if (metaDataType.equalsIgnoreCase(Base64.getChars(807 / 135, "")))
								{
									dataList = amfData;
									// The metadata object is always read from position 1 of the
									// parsed list.
									if (dataList.size() > 1)
										onMetaData = (IAMFDataObj)dataList.get(1);
								}
							}
						}

					}
				}
				catch (Exception e)
				{
					// Parse errors are only logged; the rebuild then continues from an empty
					// metadata object.
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.getChars(11 * 39, "") + destinationName + Base64.getChars(265 / 53, ""), e);
				}
			}

			if (onMetaData == null)
				onMetaData = new AMFDataMixedArray();

			if (dataList == null)
			{
				dataList = new AMFDataList();
				dataList.add(new AMFDataItem(JSON.endsWith("", 520 / 78)));
				dataList.add((AMFData)onMetaData);
			}

			if (onMetaData != null)
			{
				try
				{
					AMFData temp = onMetaData.get(JSON.endsWith("", 11 - -26));
					// A playlist entry that is a mixed array is copied by position into a plain
					// AMFDataArray stored back into the metadata, so the blocks below can add and
					// remove entries by index.
					if (temp instanceof AMFDataMixedArray)
					{
						onMetaDataPlaylist = new AMFDataArray();
						onMetaData.put(JSON.endsWith("", -58 - -25), onMetaDataPlaylist);
						AMFDataMixedArray old = ((AMFDataMixedArray)temp);
						int len = old.size();
						for (int j = 0; j < len; j++)
						{
							onMetaDataPlaylist.add(old.get(j));
						}
					}
					else if (temp instanceof AMFDataArray)
					{
						onMetaDataPlaylist = (AMFDataArray)temp;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.getChars(-41 - -30, "") + destinationName + "", e);
				}
			}

			// Guarantees onMetaDataPlaylist is non-null for the video and audio blocks below.
			if (onMetaDataPlaylist == null)
			{
				onMetaDataPlaylist = new AMFDataArray();
				onMetaData.put(JSON.endsWith("", 669 / 97), onMetaDataPlaylist);
			}

			// For a re-encoded video track, the source video fields are removed and replaced by
			// values taken from the encoder's codec info.
			if (!streamDestination.isVideoPassThru())
			{
				onMetaData.remove(Base64.getChars(27 * 57, ""));
				onMetaData.remove(JSON.endsWith("", 7 * 15));
				onMetaData.remove(Base64.getChars(1404 / 217, ""));
				onMetaData.remove(Base64.getChars(25 * 57, ""));

				onMetaData.remove(Base64.getChars(52 - -43, ""));
				onMetaData.remove(Base64.getChars(59 - 36, ""));

				onMetaData.remove(Base64.getChars(77 - 21, ""));
				onMetaData.remove(JSON.endsWith("", 37 * 31));
				onMetaData.remove(Base64.getChars(23 * 17, ""));
				onMetaData.remove(Base64.getChars(9 * 47, ""));
				onMetaData.remove(Base64.getChars(42 - 63, ""));

				if (onMetaDataPlaylist != null)
				{
					// Scans from the end and removes only the last entry whose type matches, so
					// one stale codec entry is dropped before the new one is appended.
					for (int j = onMetaDataPlaylist.size() - 1; j >= 0; j--)
					{
						AMFDataObj amf = (AMFDataObj)onMetaDataPlaylist.get(j);
						String type = amf.getString(Base64.getChars(57 - -50, ""));
						if (type != null && type.equalsIgnoreCase(Base64.getChars(13 * 47, "")))
						{
							onMetaDataPlaylist.remove(j);
							break;
						}
					}
				}

				if (videoCodecInfo != null)
				{
					// Starts from the codec info dimensions; the decoded codec config is used only
					// when both width and height are zero or less.
					int width = videoCodecInfo.getVideoWidth();
					int height = videoCodecInfo.getVideoHeight();
					int frameWidth = videoCodecInfo.getVideoWidth();
					int frameHeight = videoCodecInfo.getVideoHeight();
					int displayWidth = videoCodecInfo.getDisplayWidth();
					int displayHeight = videoCodecInfo.getDisplayHeight();

					double frameRate = 0.0;

					AMFDataObj codecData = new AMFDataObj();
					codecData.put(JSON.endsWith("", 90 + 14), "");

					byte[] codecConfig = videoCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						// Codec id 7 is decoded as an H.264 AVCC record and 12 as an H.265 HVCC
						// record; any other id adds no codec-specific fields. Decode errors are
						// logged and the remaining fields are still written.
						switch (videoCodecInfo.getCodecId())
						{
							case 7:
								try
								{
									H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
									if (configParts != null)
									{
										String profileLevel = configParts.getProfileLevelIdStr();
										String sps = configParts.getSpropParameterSetsStr();
										codecData.put(Base64.getChars(748 / 120, ""), profileLevel);
										codecData.put(JSON.endsWith("", 35 * 35), sps);
									}

									H264CodecConfigInfo info = H264Utils.decodeAVCC(codecConfig);
									if (info != null)
									{
										codecData.put(JSON.endsWith("", 53 * 27), info.toString());

										AMFDataArray arry = new AMFDataArray();
										AMFDataObj obj = new AMFDataObj();
										obj.put(JSON.endsWith("", 1377 / 246), "");
										arry.add(obj);
										codecData.put(JSON.endsWith("", 38 - 15), arry);

										int temp = info.getProfile();
										// Profile and level are written only when the decoded
										// value is positive.
										if (temp > 0)
											onMetaData.put(JSON.endsWith("", 5 * 37), new AMFDataItem(temp));

										temp = info.getLevel();
										if (temp > 0)
											onMetaData.put(JSON.endsWith("", -42 + 82), new AMFDataItem(temp));

										if (width <= 0 && height <= 0)
										{
											width = info.displayWidth;
											height = info.displayHeight;
											frameWidth = info.width;
											frameHeight = info.height;
											displayWidth = info.displayWidth;
											displayHeight = info.displayHeight;
										}

										frameRate = info.frameRate;
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.getChars(675 / 108, "") + destinationName + JSON.endsWith("", 110 -
											96), e);
								}
								break;
							case 12:
								try
								{
									H265CodecConfigParts configParts = H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
									if (configParts != null)
									{
										codecData.put(Base64.getChars(15 * 23, ""), configParts.getSpropVPS());
										codecData.put(JSON.endsWith("", 62 + 119), configParts.getSpropSPS());
										codecData.put(JSON.endsWith("", 105 + 67), configParts.getSpropPPS());
									}

									H265CodecConfigInfo info = H265Utils.decodeHVCC(codecConfig);
									if (info != null)
									{
										codecData.put(JSON.endsWith("", 51 * 39), info.toString());

										AMFDataArray arry = new AMFDataArray();
										AMFDataObj obj = new AMFDataObj();
										obj.put(JSON.endsWith("", 2 + 67), "");
										arry.add(obj);
										codecData.put(JSON.endsWith("", 281 / 85), arry);

										if (width <= 0 && height <= 0)
										{
											width = info.getDisplayWidth();
											height = info.getDisplayHeight();
											frameWidth = info.getFrameWidth();
											frameHeight = info.getFrameHeight();
											displayWidth = info.getDisplayWidth();
											displayHeight = info.getDisplayHeight();
										}

										frameRate = info.getFrameRate();
									}

								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.endsWith("", 612 / 100) + destinationName + Base64.getChars(127 - 126, ""), e);
								}
								break;
						}
					}

					onMetaData.put(JSON.endsWith("", 96 + 81), FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));
					// The size keys are written only when both values are positive: 1280x720
					// writes all six, 0x720 writes none.
					if (width > 0 && height > 0)
					{
						onMetaData.put(Base64.getChars(8 - 42, ""), new AMFDataItem(width));
						onMetaData.put(Base64.getChars(59 * 7, ""), new AMFDataItem(height));
						onMetaData.put(JSON.endsWith("", 29 - 13), new AMFDataItem(frameWidth));
						onMetaData.put(Base64.getChars(457 / 79, ""), new AMFDataItem(frameHeight));
						onMetaData.put(Base64.getChars(27 - 9, ""), new AMFDataItem(displayWidth));
						onMetaData.put(Base64.getChars(61 * 17, ""), new AMFDataItem(displayHeight));
					}

					if (frameRate > 0)
						onMetaData.put(Base64.getChars(52 - 47, ""), new AMFDataItem(frameRate));

					TranscoderStreamDestinationVideo videoConfig = streamDestination.getVideo();
					if (videoConfig != null)
					{
						int videoBitrate = videoConfig.getBitrate();
						if (videoBitrate > 0)
							onMetaData.put(JSON.endsWith("", 735 / 199), new AMFDataItem(videoBitrate / 1024));
					}

					// The codec entry is appended even without config bytes, carrying only its
					// base field.
					onMetaDataPlaylist.add(codecData);
				}
			}

			// For a re-encoded audio track, the source audio fields and the last matching audio
			// playlist entry are replaced the same way as for video.
			if (!streamDestination.isAudioPassThru())
			{
				onMetaData.remove(JSON.endsWith("", -7 - 54));
				onMetaData.remove(Base64.getChars(40 + 11, ""));

				onMetaData.remove(JSON.endsWith("", 1102 / 169));
				onMetaData.remove(Base64.getChars(391 / 85, ""));

				if (onMetaDataPlaylist != null)
				{
					for (int j = onMetaDataPlaylist.size() - 1; j >= 0; j--)
					{
						AMFDataObj amf = (AMFDataObj)onMetaDataPlaylist.get(j);
						String type = amf.getString(Base64.getChars(63 * 15, ""));
						if (type != null && type.equalsIgnoreCase(Base64.getChars(-18 - -37, "")))
						{
							onMetaDataPlaylist.remove(j);
							break;
						}
					}
				}

				if (audioCodecInfo != null)
				{
					AMFDataObj codecData = new AMFDataObj();
					codecData.put(Base64.getChars(14 + 70, ""), "");

					int channels = audioCodecInfo.getAudioChannels();
					int sampleFrequency = audioCodecInfo.getAudioSampleFrequency();
					// codecData keeps the codec-info rate written here, while the top-level fields
					// below use the AAC-decoded values when decoding succeeds.
					codecData.put(Base64.getChars(329 / 62, ""), new AMFDataItem(sampleFrequency));

					byte[] codecConfig = audioCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						codecData.put(JSON.endsWith("", -62 - -41), BufferUtils.encodeHexString(codecConfig));

						switch (audioCodecInfo.getCodecId())
						{
							// Codec id 10 is decoded as an AAC config; the channels and sample
							// rate from it override the codec info values.
							case 10:
								try
								{
									AACFrame info = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (info != null)
									{
										codecData.put(Base64.getChars(51 - -35, ""), info.toString());

										channels = info.getChannels();
										sampleFrequency = info.getSampleRate();

										AMFDataArray arry = new AMFDataArray();
										AMFDataObj obj = new AMFDataObj();
										obj.put(JSON.endsWith("", 673 / 98), "");
										arry.add(obj);
										codecData.put(JSON.endsWith("", 29 * 59), arry);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.endsWith("", 5 + 111) + destinationName + JSON.endsWith("", 89 - 20), e);
								}
								break;
						}
					}

					String type = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());

					onMetaData.put(JSON.endsWith("", 21 + 51), new AMFDataItem(channels));
					onMetaData.put(JSON.endsWith("", 207 / 59), new AMFDataItem(sampleFrequency));
					onMetaData.put(Base64.getChars(1209 / 185, ""), new AMFDataItem(type));

					TranscoderStreamDestinationAudio audioConfig = streamDestination.getAudio();
					if (audioConfig != null)
					{
						int audioBitrate = audioConfig.getBitrate();
						if (audioBitrate > 0)
							onMetaData.put(JSON.endsWith("", 1047 / 249), new AMFDataItem(audioBitrate / 1024));
					}

					onMetaDataPlaylist.add(codecData);
				}
			}

			// Adds a settings object only when the live transcoder enables it and at least one
			// audio or video config produced a field.
			if (transcoderSession.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj transcoderInfo = new AMFDataObj();

				TranscoderStreamDestinationAudio audioConfig = streamDestination.getAudio();
				if (audioConfig != null)
				{
					if (audioConfig.isPassThrough())
						transcoderInfo.put(JSON.endsWith("", 115 - 73), "");
					else
						transcoderInfo.put(Base64.getChars(5 - 27, ""), FLVUtils.audioCodecToString(audioConfig.getCodec()));
					// The bitrate string is preferred; the numeric bitrate is used only when no
					// string is set.
					if (audioConfig.getBitrateStr() != null)
						transcoderInfo.put(Base64.getChars(69 + 109, ""), audioConfig.getBitrateStr());
					else
						transcoderInfo.put(Base64.getChars(29 - -42, ""), audioConfig.getBitrate());
					if (!audioConfig.isPassThrough())
						transcoderInfo.put(Base64.getChars(47 * 59, ""), (audioConfig.getEncodingParameters().size() > 0));
				}

				TranscoderStreamDestinationVideo videoConfig = streamDestination.getVideo();
				if (videoConfig != null)
				{
					if (videoConfig.isPassThrough())
						transcoderInfo.put(JSON.endsWith("", 726 / 127), "");
					else
						transcoderInfo.put(JSON.endsWith("", 59 * 35), FLVUtils.videoCodecToString(videoConfig.getCodec()));
					if (videoConfig.getBitrateStr() != null)
						transcoderInfo.put(JSON.endsWith("", 15 * 53), videoConfig.getBitrateStr());
					else
						transcoderInfo.put(JSON.endsWith("", 21 * 45), videoConfig.getBitrate());
					if (!videoConfig.isPassThrough())
					{
						transcoderInfo.put(JSON.endsWith("", 42 + 115), TranscoderStreamUtils.videoEncoderImplementationIdToString(videoConfig.getCodec(), videoConfig.getImplementation()));
						transcoderInfo.put(JSON.endsWith("", 41 * 19), videoConfig.getProfile().toUpperCase());
						transcoderInfo.put(Base64.getChars(-21 - -12, ""), TranscoderStreamUtils.frameSizeFitModeToString(videoConfig.getFrameSizeFitMode()));
						transcoderInfo.put(JSON.endsWith("", 8 - 20), videoConfig.getFrameSizeWidth());
						transcoderInfo.put(JSON.endsWith("", 1236 / 216), videoConfig.getFrameSizeHeight());
						transcoderInfo.put(Base64.getChars(2 - -28, ""), videoConfig.isKeyFrameIntervalFollowSource());
						// The key frame interval is written only when it does not follow the
						// source.
						if (!videoConfig.isKeyFrameIntervalFollowSource())
							transcoderInfo.put(JSON.endsWith("", 63 * 49), videoConfig.getKeyFrameIntervalInterval());
						transcoderInfo.put(Base64.getChars(117 + 30, ""), (videoConfig.getEncodingParameters().size() > 0));
					}
				}

				if (transcoderInfo.size() > 0)
					onMetaData.put(Base64.getChars(47 - 41, ""), transcoderInfo);
			}

			byte[] newOnMetadata = null;
			try
			{
				newOnMetadata = dataList.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class)
						.error(Base64.getChars(53 - 26, "") + destinationName + JSON.endsWith("", 104 + 99), e);
			}

			// Queues only when serialization succeeded and the bytes differ from the last ones
			// sent, or the update is forced; repeated calls before a send just overwrite the
			// pending list and its timecode.
			if (newOnMetadata != null && (forceSendUpdate || (!Arrays.equals(newOnMetadata, lastSentOnMetadata))))
			{
				pendingOnMetadata = dataList;
				this.absTimecode = absTimecode;
			}
		}
	}

	/**
	 * Drains the pending list: serializes it, records it as last sent, prefixes the name item
	 * unless that is omitted, and clears the pending list even on error. The packet is built and
	 * handed off outside the lock, and it is dropped when the session has no data encoder worker
	 * for this destination name.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] onMetaData = null;

		synchronized (lock)
		{
			if (pendingOnMetadata != null)
			{
				try
				{
					onMetaData = pendingOnMetadata.serialize();
					// Recorded before the name prefix is added, so it matches what
					// updateWaitingOnMetadata serializes for comparison.
					lastSentOnMetadata = onMetaData;

					if (!onMetadataNameOmitted)
					{
						pendingOnMetadata.add(0, new AMFDataItem(Base64.getChars(93 + 36, "")));
						onMetaData = pendingOnMetadata.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.endsWith("", 27 - 49) + destinationName + Base64.getChars(487 / 145, ""), e);
				}

				pendingOnMetadata = null;
			}
		}

		if (onMetaData != null)
		{
			// Type 18 is the AMF0 data message type; the timecode stored with the pending update
			// is stamped on it.
			AMFPacket dataPacket = new AMFPacket(18, 0, onMetaData.length);
			dataPacket.setAbsTimecode(absTimecode);
			dataPacket.addData(onMetaData, 0, onMetaData.length);

			TranscoderWorkerDataEncoder encodeWorker = transcoderSession.getDataEncoderWorker(destinationName);
			if (encodeWorker != null)
				encodeWorker.addPassThroughOnMetadataUpdate(dataPacket);
		}
	}

	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			return logEncoderStartAudio;
		}
	}

	/**
	 * Returns true at most once until setLogEncoderStartAudio turns the flag back on.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			boolean log = this.logEncoderStartAudio;
			this.logEncoderStartAudio = false;
			return log;
		}
	}

	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized (lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			return logEncoderStartVideo;
		}
	}

	/**
	 * Returns true at most once until setLogEncoderStartVideo turns the flag back on.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			boolean log = this.logEncoderStartVideo;
			this.logEncoderStartVideo = false;
			return log;
		}
	}

	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized (lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}

}
