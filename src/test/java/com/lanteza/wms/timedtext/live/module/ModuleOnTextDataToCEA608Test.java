package com.lanteza.wms.timedtext.live.module;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Live captions: text given to the onTextData-to-CEA-608 module of a stream goes into the SEI messages of the
 * stream's H.264 frames, and the stream's CEA-608 decoder reads it back out of them.
 */
public class ModuleOnTextDataToCEA608Test
{
	@Test
	public void captionTextGoesIntoTheVideoAndIsDecodedBack()
	{
		WMSProperties properties = new WMSProperties();
		List<IMediaStreamH264SEINotify> seiListeners = new ArrayList<IMediaStreamH264SEINotify>();
		// Captures each SEI listener registered on the stream. getProperties answers one shared
		// object, and the other String getters the stream path.
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class}, (proxy, method, args) -> {
			if (method.getName().equals("addVideoH264SEIListener"))
				seiListeners.add((IMediaStreamH264SEINotify)args[0]);
			if (method.getName().equals("getProperties"))
				return properties;
			return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == String.class ? "live/myStream" : null;
		});

		ModuleOnTextDataToCEA608 module = new ModuleOnTextDataToCEA608();
		// Registers the module's SEI listener, which writes the caption text into the frames.
		module.onStreamCreate(stream);
		// Created after the module, so its listener comes second in seiListeners and reads each
		// frame's messages after the module has added to them.
		CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);
		List<TimedTextEntry> captions = new ArrayList<TimedTextEntry>();
		decoder.addCaptionListener(new ICEA608CaptionListener()
		{
			public void onCaptionsAdded(ICEA608Decoder d, ArrayList<TimedTextEntry> added)
			{
				captions.addAll(added);
			}

			public void onXDSAdded(ICEA608Decoder d, ArrayList<XDSCommand> xdsCommands)
			{
			}
		});

		module.addClosedCaptionText(stream, "Hi there");

		// key frames at 30 fps until the caption is through
		for (int frame = 0; frame < 10 && captions.isEmpty(); frame++)
		{
			AMFPacket packet = new AMFPacket(9, 1, 5);
			packet.getData()[0] = 0x17;
			packet.getData()[1] = 1;
			packet.setAbsTimecode(frame * 33);
			// Each frame starts with no SEI messages; only the module fills them.
			H264SEIMessages messages = new H264SEIMessages();
			for (IMediaStreamH264SEINotify listener : seiListeners)
				listener.onVideoH264Packet(stream, packet, messages);
		}

		// The whole text arrives as exactly one caption.
		assertEquals(1, captions.size());
		// the line break pattern is a hidden name, so the text is split between every character: one row each (the
		// space gives an empty line, which is not drawn)
		assertEquals("H\ni\nt\nh\ne\nr\ne", captions.get(0).getText());
	}
}
