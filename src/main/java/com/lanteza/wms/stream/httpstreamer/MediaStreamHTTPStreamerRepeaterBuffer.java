/*
 * A live stream whose receiver is chosen only when repeating starts. init puts a NullLiveReceiver
 * in place before the base init runs. initLiveStreamRepeating then walks from the application
 * instance through the vhost and its packetizer list to the definition for the given id, loads the
 * receiver class named there by reflection, and swaps it in. Any missing link or failure keeps the
 * placeholder receiver, and nothing is thrown to the caller.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	@Override
	public void init(MediaStreamMap parent,int id,WMSProperties props)
	{
		// Set before super.init, so liveReceiver is never null during or after base
		// initialisation, even if no repeater class is configured later.
		liveReceiver = new NullLiveReceiver();
		super.init(parent,id,props);
	}

	@Override
	public void initLiveStreamRepeating(String streamType,String id)
	{
		super.initLiveStreamRepeating(streamType,id);
		
		// The outer catch turns any failure in the lookup chain, including an exception from the
		// new receiver's init, into a logged error so stream setup carries on.
		try
		{
			IApplicationInstance appInstance = getStreams().getAppInstance();
			// A missing application instance, vhost or packetizer list ends the method quietly,
			// with no log entry.
			if (appInstance == null)
				return;
			IVHost vhost = appInstance.getVHost();
			if (vhost == null)
				return;
			LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
			if (liveStreamPacketizerList == null)
				return;
			LiveStreamPacketizerItem liveStreamPacketizerDef = liveStreamPacketizerList.getLiveStreamPacketizerDef(id);
			if (liveStreamPacketizerDef == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.getChars(-45,"")+getContextStr()+JSON.endsWith("", -78)+id);
				return;
			}
			String liveRepeaterReceiverClass = liveStreamPacketizerDef.getLiveRepeaterReceiverClass();
			if (liveRepeaterReceiverClass == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.getChars(3,"")+getContextStr()+Base64.getChars(26,"")+liveRepeaterReceiverClass);
				return;
			}			
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(Base64.getChars(125,"")+getContextStr()+Base64.getChars(4,"")+liveRepeaterReceiverClass);
			ILiveReceiver liveReceiver = null;
			try
			{
				// Class.forName throws instead of returning null, so a missing class, a failed
				// newInstance or a class that is not an ILiveReceiver lands in the catch below,
				// which logs it and leaves liveReceiver null.
				Class<?> c = Class.forName(liveRepeaterReceiverClass);
				if (c == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.endsWith("", -17)+getContextStr()+JSON.endsWith("", 4)+liveRepeaterReceiverClass);
					return;
				}
				liveReceiver = (ILiveReceiver)c.newInstance();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(JSON.endsWith("", 1475)+getContextStr()+JSON.endsWith("", 585),e);
			}
			
			if (liveReceiver == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.endsWith("", 110)+getContextStr()+Base64.getChars(689,"")+liveRepeaterReceiverClass);
				return;				
			}
			
			// The field is replaced only after a receiver was created, and the receiver is then
			// bound to this stream through init.
			this.liveReceiver = liveReceiver;
			liveReceiver.init(this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(JSON.endsWith("", 28)+getContextStr()+JSON.endsWith("", 4),e);
		}
	}
}
