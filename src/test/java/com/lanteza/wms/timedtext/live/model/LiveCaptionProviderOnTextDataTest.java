/*
 * Checks that an ingested data packet whose AMF list starts with the provider's marker string but
 * holds a number instead of an object adds no caption.
 */
package com.lanteza.wms.timedtext.live.model;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;

import org.junit.Test;

public class LiveCaptionProviderOnTextDataTest
{
	@Test
	public void dataPacketWithTheMarkerButNoObjectIsPassedOver()
	{
		LiveCaptionProviderOnTextData provider = new LiveCaptionProviderOnTextData();
		AMFDataList dataList = new AMFDataList();
		dataList.add(provider.amfIDString);
		// The number 5 takes the place where an object would follow the marker.
		dataList.add(5);
		byte[] data = dataList.serialize();
		AMFPacket packet = new AMFPacket(18, 1, data.length);
		System.arraycopy(data, 0, packet.getData(), 0, data.length);

		provider.onIngestDataPacket(packet);

		// Zero captions means the packet was passed over.
		assertEquals(0, provider.getNumberCaptions(provider.undefinedLanguageId));
	}
}
