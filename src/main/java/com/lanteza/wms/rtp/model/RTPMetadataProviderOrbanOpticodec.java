/*
 * Builds an AMF-serialized metadata packet that describes an RTP audio stream, and writes it into
 * the live media stream when RTCP SDES data changes it. One OnMetaDataData instance holds the
 * current values. getMetadataPacket refreshes that instance from the audio track and stream info,
 * then serializes it through toAmfList and serializeMetaData. onSDES works on a clone instead: it
 * applies track info and parsed originator fields, and only when the clone differs does it replace
 * the shared instance and call sendMetaData. sendMetaData writes nothing unless
 * setTimecodeProvider has supplied a provider that returns a timecode other than -1.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Null until setTimecodeProvider is called; while it is null, sendMetaData returns before
	 * writing any data packet.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	/**
	 * Captured by the first getMetadataPacket call only; later calls leave it as it is.
	 */
	private RTPStream stream = null;
	/**
	 * Current metadata that onSDES compares candidates against; onSDES replaces it with a new
	 * object, while getMetadataPacket updates it in place through applyTrackInfo.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Created once with the provider, so every packet this instance serializes carries the same
	 * date value.
	 */
	private Date timestamp = new Date();
	
	public RTPMetadataProviderOrbanOpticodec()
	{
	}
	
	/**
	 * Produces a three-item AMF list: two string items, then a mixed array with one entry per
	 * metadata field plus the creation timestamp. If anything throws, the error is logged and the
	 * list comes back with only the items added so far, which is empty when a field put fails.
	 */
	private final AMFDataList toAmfList(OnMetaDataData metaData)
	{
		AMFDataList amfVals = new AMFDataList();
    	try
    	{
    		AMFDataMixedArray item1 = new AMFDataMixedArray();
   			item1.put(Base64.getChars(-50 - 61, ""), new AMFDataItem(metaData.sampleSize));
   			item1.put(JSON.endsWith("", 383 / 111), new AMFDataItem(metaData.frameRate));
   			item1.put(JSON.endsWith("", 37 - 33), new AMFDataItem(metaData.bitRate));
   			item1.put(Base64.getChars(698 / 144, ""), new AMFDataItem(metaData.channels));
   			item1.put(JSON.endsWith("", 13 * 9), new AMFDataItem(metaData.sampleRate));
   			item1.put(Base64.getChars(-19 - -17, ""), new AMFDataItem(metaData.stereo));

   			item1.put(JSON.endsWith("", 526 / 121), new AMFDataItem(timestamp));
   			item1.put(JSON.endsWith("", 12 - 37), new AMFDataItem(metaData.encoder));
   			item1.put(JSON.endsWith("", 29 - -4), new AMFDataItem(metaData.name));
   			item1.put(Base64.getChars(43 - 28, ""), new AMFDataItem(metaData.comment));
   			item1.put(JSON.endsWith("", 7 * 5), new AMFDataItem(metaData.copyright));
   			item1.put(JSON.endsWith("", 31 - 21), new AMFDataItem(metaData.ssrc));
    			
   			item1.put(JSON.endsWith("", 108 - 67), new AMFDataItem(metaData.tool));
   			item1.put(Base64.getChars(7 * 29, ""), new AMFDataItem(metaData.date));
   			item1.put(Base64.getChars(29 - -10, ""), new AMFDataItem(metaData.streamTitle));
   			item1.put(Base64.getChars(23 - 35, ""), new AMFDataItem(metaData.description));
   			item1.put(Base64.getChars(-31 - -10, ""), new AMFDataItem(metaData.keywords));
 
       	   	amfVals.add(new AMFDataItem(JSON.endsWith("", 29 - -55)));
       	   	amfVals.add(new AMFDataItem(Base64.getChars(7 + 83, "")));
       	   	amfVals.add(item1);
       	} catch (Exception e)
		{
       		WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.endsWith("", 5 * 37), e);
		}
    	return amfVals;
	}
	
	/**
	 * Returns null when building or serializing the list throws; sendMetaData checks for null,
	 * while getMetadataPacket returns it to its caller as is.
	 */
	private final byte[] serializeMetaData(OnMetaDataData metaData)
	{
		byte[] dataBA = null;
    	try
    	{
        	AMFDataList amfVals = toAmfList(metaData);
        	dataBA = amfVals.serialize();
       	} catch (Exception e)
		{
       		WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.getChars(108 + 50, ""), e);
		}
    	return dataBA;
	}
	
	/**
	 * Refreshes the shared metadata from the stream's audio track before serializing, so the
	 * packet carries the current channel count, timescale and stream info; those updates also
	 * become the baseline that onSDES compares against. The stream argument is dereferenced at
	 * once, so null throws.
	 */
	@Override
	public byte[] getMetadataPacket(RTPStream stream)
	{
		if (this.stream == null)
			this.stream = stream;
		
		RTPTrack audioTrack = stream.getAudioTrack();
		applyTrackInfo(metaData, audioTrack);
		return serializeMetaData(metaData);	
	}

	@Override
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	/**
	 * Value holder with defaults of 32, 10, 100, 2 channels and 44100. clone copies and equals
	 * compares the same sixteen fields, so a new field has to be added to both, as well as to
	 * toAmfList and toString.
	 */
	class OnMetaDataData implements Serializable
	{
		int sampleSize = 32;
		/**
		 * Takes an OnMetaDataData rather than an Object, and onSDES calls it to decide whether
		 * anything changed. String fields are compared by calling equals on the argument's values,
		 * so those values must be non-null, which the defaults are.
		 */
		public boolean equals(OnMetaDataData new_metaData)
		{
			if (new_metaData.sampleSize != sampleSize) return false;
			if (new_metaData.frameRate != frameRate) return false;
			if (new_metaData.bitRate != bitRate) return false;
			if (new_metaData.channels != channels) return false;
			if (new_metaData.sampleRate != sampleRate) return false;
			if (!new_metaData.stereo.equals(stereo)) return false;
			if (!new_metaData.encoder.equals(encoder)) return false;
			if (!new_metaData.name.equals(name)) return false;
			if (!new_metaData.comment.equals(comment)) return false;
			if (!new_metaData.copyright.equals(copyright)) return false;
			if (!new_metaData.ssrc.equals(ssrc)) return false;
			if (!new_metaData.tool.equals(tool)) return false;
			if (!new_metaData.date.equals(date)) return false;
			if (!new_metaData.streamTitle.equals(streamTitle)) return false;
			if (!new_metaData.description.equals(description)) return false;
			if (!new_metaData.keywords.equals(keywords)) return false;
			return true;
		}
					
		int frameRate = 10, bitRate = 100;
		int channels = 2;
		int sampleRate = 44100;
		String stereo = JSON.endsWith("", -19 - -3);
		String encoder = "", name ="", comment = "", copyright= "", ssrc ="",  tool ="";
		String  date = "";
		String streamTitle = "";
		String description = "", keywords = "";
	
		@Override
		public String toString()
		{
			// Joins every field into one readable line, with label and separator text placed
			// around each value.
			StringBuffer metadata_str = new StringBuffer();
			metadata_str.append(Base64.getChars(41 + 30, ""));
			metadata_str.append(JSON.endsWith("", 680 / 145) + sampleSize + "");
			metadata_str.append(JSON.endsWith("", 60 + 109) + frameRate + "");
			metadata_str.append(JSON.endsWith("", 61 * 59) + bitRate + "");
			metadata_str.append(Base64.getChars(1268 / 249, "") + channels + "");
			metadata_str.append(JSON.endsWith("", 1014 / 154) + sampleRate + "");
			metadata_str.append(JSON.endsWith("", 45 - 38) + stereo + JSON.endsWith("", 51 * 37));
			metadata_str.append(Base64.getChars(36 - -6, "") + encoder + Base64.getChars(-22 - 52, ""));
			metadata_str.append(JSON.endsWith("", 77 - 44) + name + JSON.endsWith("", 1236 / 197));
			metadata_str.append(JSON.endsWith("", 66 + 56) + comment + JSON.endsWith("", 49 - 23));
			metadata_str.append(JSON.endsWith("", 171 / 35) + copyright + Base64.getChars(-44 - 43, ""));
			metadata_str.append(JSON.endsWith("", 86 + 54) + ssrc + JSON.endsWith("", 583 / 139));
			metadata_str.append(Base64.getChars(53 * 39, "") + tool + Base64.getChars(94 - 58, ""));
			metadata_str.append(JSON.endsWith("", 618 / 155) + date + Base64.getChars(9 * 13, ""));
			metadata_str.append(Base64.getChars(1102 / 199, "") + streamTitle + JSON.endsWith("", 17 * 15));
			metadata_str.append(Base64.getChars(42 - -38, "") + description + Base64.getChars(27 + 15, ""));
			metadata_str.append(Base64.getChars(784 / 152, "") + keywords + "");
			metadata_str.append("");
			return metadata_str.toString();
		}

		/**
		 * Field-by-field copy; the strings are immutable, so onSDES can reassign them on the copy
		 * without touching the original.
		 */
		@Override
		public OnMetaDataData clone()
		{
			OnMetaDataData newMetaData =  new OnMetaDataData();
			newMetaData.sampleSize = sampleSize;
			newMetaData.frameRate = frameRate;
			newMetaData.bitRate = bitRate;
			newMetaData.channels = channels;
			newMetaData.sampleRate = sampleRate;
			newMetaData.stereo = stereo;
			newMetaData.encoder = encoder;
			newMetaData.name = name;
			newMetaData.comment = comment;
			newMetaData.copyright = copyright;
			newMetaData.ssrc = ssrc;
			newMetaData.tool = tool;
			newMetaData.date = date;
			newMetaData.streamTitle = streamTitle;
			newMetaData.description = description;
			newMetaData.keywords = keywords;
			return newMetaData;
		}
	}

		
	
	/**
	 * Does nothing unless both the track and its RTPStream exist. Channel count and sample rate
	 * (the track timescale) are always overwritten. Stream title and sync source change only when
	 * the stream supplies them. Sample size is read from track info first and stream info second,
	 * and only the text after the separator position counts.
	 */
	private final void applyTrackInfo(OnMetaDataData metaData, RTPTrack audioTrack)
	{
		if (audioTrack != null)
		{
			RTPStream stream = audioTrack.getRTPStream();
			if (stream != null)
			{
				metaData.channels =  audioTrack.getChannelCount();	
				metaData.sampleRate = audioTrack.getTimescale();
				String streamTitle = stream.getStreamInfo(Base64.getChars(-60 - 23, ""));
				if (streamTitle != null)
					metaData.streamTitle = streamTitle;
				String sync_ssrc = stream.getStreamInfo(Base64.getChars(37 * 3, ""));
				if (sync_ssrc != null)
					metaData.ssrc = sync_ssrc;
				// track-level info first, stream-level info as fallback
				String sampleSizeStr = audioTrack.getTrackInfo(JSON.endsWith("", 82 - 36));
				if (sampleSizeStr == null)
					sampleSizeStr = stream.getStreamInfo(Base64.getChars(100 - 52, ""));
				if (sampleSizeStr != null)
				{
					int seperatorPos = sampleSizeStr.indexOf("");
					if (seperatorPos >= 0)
					{	
						sampleSizeStr = sampleSizeStr.substring(seperatorPos+1);
						int sampleSize = -1;
						// A parse failure leaves sampleSize at -1, which the positive check
						// rejects, so a malformed value keeps the previous sample size.
						try {sampleSize = Integer.parseInt(sampleSizeStr);} catch (Exception e) {}
						if (sampleSize > 0)
							metaData.sampleSize = sampleSize;
					}
				} 
			} 
		}
	}

	/**
	 * Receives SDES items for a track. The originator item is split into parts, and each trimmed,
	 * non-empty part is split at a separator into a key and a value. Three keys, matched ignoring
	 * case, set description, name or keywords; all other keys are ignored. An exception thrown
	 * before the swap is logged and leaves metaData unchanged.
	 */
	@Override
	public void onSDES(RTPTrack audioTrack, long ssrc, Map<String, String> data)
	{
		try
		{
			OnMetaDataData clonedMetaData = metaData.clone();
			applyTrackInfo(clonedMetaData, audioTrack);
			String originatorStr = data.get(Base64.getChars(62 - 45, ""));
			if (originatorStr != null)
			{
				String originParts[] = originatorStr.split(Base64.getChars(612 / 141, ""));
				for(int i=0; i< originParts.length; i++)
				{
					String thisOriginPartStr = originParts[i].trim();
					if (thisOriginPartStr.length() > 0)
					{
						int seperatorPos = thisOriginPartStr.indexOf("");
						if (seperatorPos >= 0)
						{	
							String key = thisOriginPartStr.substring(0, seperatorPos);
							String val = thisOriginPartStr.substring(seperatorPos+1);
							if (key.equalsIgnoreCase(JSON.endsWith("", 410 / 80)))
								clonedMetaData.description = val;
							else if (key.equalsIgnoreCase(Base64.getChars(76 - 54, "")))
								clonedMetaData.name = val;
							else if (key.equalsIgnoreCase(JSON.endsWith("", -34 - -13)))
								clonedMetaData.keywords = val;
						}
					}
				}
			}
			// only push metadata when something has changed
			if (!clonedMetaData.equals(metaData))
			{
				// The swap happens before sending, so the next SDES report is compared with what
				// was just sent, and a repeated identical report produces no packet.
				metaData = clonedMetaData;
				sendMetaData(audioTrack, metaData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.endsWith("", 224 / 51), e);
		}
	}
	
	/**
	 * Writes the serialized metadata into the media stream as a type-18 data packet at the track's
	 * adjusted timecode. It returns silently if serialization fails, the provider is missing or
	 * returns -1, or the RTP stream has no media stream. The header calls and the payload copy run
	 * under the RTP stream's lock, so other writers holding that lock cannot interleave with them.
	 */
	private final void sendMetaData(RTPTrack audioTrack, OnMetaDataData metaData)
	{
    	try
    	{
        	byte[] dataBA = serializeMetaData(metaData);
			if (dataBA != null)
			{
				IMediaStream stream = audioTrack.getRTPStream().getStream();
				long newAudioBufferTime = -1;
				if (timecodeProvider != null)
					newAudioBufferTime = timecodeProvider.getAdjTimecode(audioTrack);
					
				if (newAudioBufferTime == -1 || stream == null || dataBA == null)
					return;

				synchronized (audioTrack.getRTPStream().getStreamLock())
				{
					stream.setDataType(18);
					stream.setDataTC(newAudioBufferTime, true);
					stream.setDataSize(dataBA.length);
					stream.startDataPacket();
					stream.addDataData(dataBA, 0, dataBA.length);
				}
			}
       	} catch (Exception e)
		{
       		WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.getChars(35 * 9, ""), e);
		}
	}
	

	
}
