package com.lanteza.wms.timedtext.live.module;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Captions decoded from the CEA-608 data of a stream's video are sent on as onTextData messages.
 */
public class ModuleCEA608ToOnTextDataTest
{
	@Test
	public void textMessageCarriesTheConfiguredTrack()
	{
		// the setting names are hidden, so every text setting reads "fra" and every number 7
		WMSProperties settings = new WMSProperties()
		{
			@Override
			public String getPropertyStr(String name, String defaultValue)
			{
				return "fra";
			}

			@Override
			public int getPropertyInt(String name, int defaultValue)
			{
				return 7;
			}
		};
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IApplicationInstance.class},
			(proxy, method, args) -> method.getReturnType() == WMSProperties.class ? settings : method.getReturnType() == String.class ? "live" : null);
		WMSProperties streamProperties = new WMSProperties();
		List<IMediaStreamH264SEINotify> seiListeners = new ArrayList<IMediaStreamH264SEINotify>();
		List<AMFDataObj> sent = new ArrayList<AMFDataObj>();
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class}, (proxy, method, args) -> {
			if (method.getName().equals("addVideoH264SEIListener"))
				seiListeners.add((IMediaStreamH264SEINotify)args[0]);
			if (method.getName().equals("sendDirect"))
				sent.add((AMFDataObj)((Object[])args[1])[0]);
			if (method.getName().equals("getProperties"))
				return streamProperties;
			return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == String.class ? "live/myStream" : null;
		});

		// the onTextData-to-CEA-608 module puts the caption into the video the decoding module reads
		ModuleOnTextDataToCEA608 encoder = new ModuleOnTextDataToCEA608();
		encoder.onStreamCreate(stream);
		ModuleCEA608ToOnTextData module = new ModuleCEA608ToOnTextData();
		module.onAppStart(appInstance);
		module.onStreamCreate(stream);
		encoder.addClosedCaptionText(stream, "Hi");
		for (int frame = 0; frame < 20 && sent.isEmpty(); frame++)
		{
			AMFPacket packet = new AMFPacket(9, 1, 5);
			packet.getData()[0] = 0x17;
			packet.getData()[1] = 1;
			packet.setAbsTimecode(frame * 33);
			H264SEIMessages messages = new H264SEIMessages();
			for (IMediaStreamH264SEINotify listener : new ArrayList<IMediaStreamH264SEINotify>(seiListeners))
				listener.onVideoH264Packet(stream, packet, messages);
		}

		// the member names are hidden (empty) too, so the track, put last, is the one member the message keeps
		assertEquals(1, sent.size());
		assertEquals(7, sent.get(0).getInt(sent.get(0).getKey(sent.get(0).size() - 1)));
	}
}
