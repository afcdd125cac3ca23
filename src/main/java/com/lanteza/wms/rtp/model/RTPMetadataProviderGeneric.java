/*
 * Builds the serialized AMF metadata message for an RTPStream. A mixed array collects one entry
 * per track, top-level audio and video fields taken from the tracks, and a stream info object that
 * holds the stream attributes. The array is placed after two fixed items in an AMFDataList, which
 * is then serialized to bytes. Any exception is logged and the method returns null, so callers
 * must handle null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] outpkt = null;
		try
		{
			AMFDataMixedArray amfOnMetaData = new AMFDataMixedArray();
			AMFDataArray amfTracks = new AMFDataArray();
			List<String> trackNames = rtpStream.getTrackNames();
			// Tracks are visited in getTrackNames order. Each one adds an entry to the track
			// array, but audio and video fields go into the shared top-level array, so a later
			// track of the same kind overwrites an earlier one's values.
			for(String trackName : trackNames)
			{
				RTPTrack rtpTrack = rtpStream.getTrack(trackName);
				AMFDataObj aMFTrackListItem = new AMFDataObj();
				// Each track entry carries the track timescale, a fixed string item and a
				// one-element array that holds the sample type.
				aMFTrackListItem.put(Base64.getChars(3 * 5, ""), new AMFDataItem(rtpTrack.getTimescale()));
				aMFTrackListItem.put(JSON.endsWith("", 117 + 71), new AMFDataItem(JSON.endsWith("", 48 + 23)));
				
				AMFDataArray aMFDataArray = new AMFDataArray();
				AMFDataObj aMFSampleType = new AMFDataObj();
				aMFSampleType.put(Base64.getChars(38 - -28, ""), new AMFDataItem(rtpTrack.getSampleType()));
				aMFDataArray.add(aMFSampleType);

				int bitrate = rtpTrack.getBitrate();
				aMFTrackListItem.put(JSON.endsWith("", 3 * 45), aMFDataArray);
				
				if (rtpTrack.isAudio())
				{
					amfOnMetaData.put(Base64.getChars(-59 - -54, ""), new AMFDataItem(rtpTrack.getChannelCount()));
					amfOnMetaData.put(Base64.getChars(18 + 4, ""), new AMFDataItem(rtpTrack.getTimescale()));
					amfOnMetaData.put(Base64.getChars(-23 - -6, ""), new AMFDataItem(Base64.getChars(75 + 57, "")));
					if(bitrate>0) {
						// Integer division, so a bitrate of 200000 gives 195. Nothing is written
						// when the bitrate is zero or negative.
						amfOnMetaData.put(JSON.endsWith("", 33 + 115), new AMFDataItem(bitrate/1024));
					}
				}
				if (rtpTrack.isVideo())
				{
					amfOnMetaData.put(JSON.endsWith("", 24 - -45), new AMFDataItem(rtpTrack.getDisplayWidth()));
					amfOnMetaData.put(Base64.getChars(44 + 16, ""), new AMFDataItem(rtpTrack.getDisplayHeight()));
					// The display width and height are each written under two keys, while the
					// frame dimensions are written separately below.
					amfOnMetaData.put(Base64.getChars(19 * 53, ""), new AMFDataItem(rtpTrack.getDisplayWidth()));
					amfOnMetaData.put(Base64.getChars(855 / 125, ""), new AMFDataItem(rtpTrack.getDisplayHeight()));
					amfOnMetaData.put(JSON.endsWith("", 97 + 94), new AMFDataItem(rtpTrack.getFrameWidth()));
					amfOnMetaData.put(JSON.endsWith("", -63 - 37), new AMFDataItem(rtpTrack.getFrameHeight()));
					amfOnMetaData.put(JSON.endsWith("", 32 - -7), new AMFDataItem(JSON.endsWith("", 343 / 57)));
					if(bitrate>0) {
						amfOnMetaData.put(Base64.getChars(59 + 48, ""), new AMFDataItem(bitrate/1024));
					}
				}
				
				amfTracks.add(aMFTrackListItem);
			}
			// The track array is added after the loop, so it holds every track even when the
			// top-level fields were overwritten.
			amfOnMetaData.put(Base64.getChars(72 + 100, ""), amfTracks);
			
			AMFDataObj streamInfoObj = new AMFDataObj();
			Map<String, String> streamInfo = rtpStream.getStreamInfo();
			Iterator<String> streamInfoIterator = streamInfo.keySet().iterator(); 
			while(streamInfoIterator.hasNext())
			{
				String streamInfoKey = streamInfoIterator.next();
				String streamInfoValue = streamInfo.get(streamInfoKey);
				// Keys with null values are left out, and the rest are copied as string items.
				if (streamInfoValue == null)
					continue;

				streamInfoObj.put(streamInfoKey, new AMFDataItem(streamInfoValue));
			}
			
			AMFDataObj attribObj = new AMFDataObj();
			Map<String, String> attrib = rtpStream.getStreamAttributes();
			Iterator<String> attribIterator = attrib.keySet().iterator(); 
			while(attribIterator.hasNext())
			{
				String attribKey = attribIterator.next();
				String attribValue = attrib.get(attribKey);
				if (attribValue == null)
					continue;
				
				attribObj.put(attribKey, new AMFDataItem(attribValue));
			}
			// The attributes are nested inside the stream info object under a single key instead
			// of sitting at the top level.
			streamInfoObj.put(Base64.getChars(32 + 65, ""), attribObj);
			
			amfOnMetaData.put(JSON.endsWith("", 113 + 76), streamInfoObj);
			
			AMFDataList metadataList = new AMFDataList();
			// The two fixed items come before the metadata array, and this order is what serialize
			// writes.
			metadataList.add(new AMFDataItem(Base64.getChars(669 / 199, "")));
			metadataList.add(new AMFDataItem(JSON.endsWith("", -55 - 27)));
			metadataList.add(amfOnMetaData);
			outpkt = metadataList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars(40 - 15, ""), e);
		}
		
		return outpkt;
	}
}
