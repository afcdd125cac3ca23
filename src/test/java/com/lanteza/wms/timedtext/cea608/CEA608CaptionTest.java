package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * CEA-608 captions in H.264 SEI user data (ATSC A/53 cc_data): decoded by the live SEI decoder of a stream, and
 * the byte pairs the text-to-CEA-608 converter makes decoded back to the text.
 */
public class CEA608CaptionTest
{
	private final IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class},
		(proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? 0 : null);
	private final List<TimedTextEntry> captions = new ArrayList<TimedTextEntry>();
	private final CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);

	{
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
	}

	// one H.264 inter frame at the timecode whose SEI carries the byte pairs (given with parity) in field 1
	private void sendFrame(long timecode, short... pairs)
	{
		ByteArrayOutputStream sei = new ByteArrayOutputStream();
		sei.writeBytes(ClosedCaptionCEA608Utils.SEI_STARTCODE);
		sei.writeBytes(new byte[] {0x03, (byte)(0xC0 | pairs.length), (byte)0xFF});
		for (short pair : pairs)
			sei.writeBytes(new byte[] {(byte)0xFC, (byte)(pair >> 8), (byte)pair});
		sei.write(0xFF);
		byte[] payload = sei.toByteArray();

		H264SEIMessages messages = new H264SEIMessages();
		messages.addMessage(new H264SEIMessage(CEA608SEIMessageUtils.SEI_PAYLOADTYPE_USERDATA_REGISTERED, payload, 0, payload.length));
		AMFPacket packet = new AMFPacket(9, 1, 5);
		packet.getData()[0] = 0x27; // inter frame, codec 7 (H.264)
		packet.getData()[1] = 1; // NAL units
		packet.setAbsTimecode(timecode);
		decoder.onVideoH264Packet(stream, packet, messages);
	}

	@Test
	public void popOnCaptionFromSEIDecodesToItsCharacters()
	{
		// RCL, ENM, PAC row 15, "HI" with parity, EOC (control codes sent twice as broadcasters do)
		sendFrame(1000, (short)0x9420, (short)0x9420, (short)0x94AE, (short)0x94AE, (short)0x9470, (short)0x9470, (short)0xC849, (short)0x942F, (short)0x942F);

		assertEquals(1, captions.size());
		assertEquals("HI", captions.get(0).getText());
		assertEquals(1000, captions.get(0).getStartTime());
	}

	@Test
	public void specialCharacterIsAddedAndExtendedCharacterReplacesItsStandIn()
	{
		// RCL, PAC row 15, "HI", special ® (0x11 0x30), stand-in "U", extended Ü (0x12 0x24), EOC
		sendFrame(1000, (short)0x9420, (short)0x9470, (short)0xC849, (short)0x91B0, (short)0xD580, (short)0x92A4, (short)0x942F);

		assertEquals("HI\u00AE\u00DC", captions.get(0).getText());
	}

	private void sendEncoded(String text)
	{
		TimedTextToCEA608Converter converter = new TimedTextToCEA608Converter();
		converter.init(null);
		for (TimedTextCEA608 cc : converter.convertTextCaptionsToCEA608(null, "eng", Arrays.asList(new TimedTextEntry(2000, 4000, text))))
		{
			// the byte pairs go out with odd parity, as the HLS reader and the onTextData module write them
			short[] pairs = new short[cc.getCEA608Commands().length];
			for (int i = 0; i < pairs.length; i++)
			{
				short command = cc.getCEA608Commands()[i].command;
				pairs[i] = (short)((ClosedCaptionCEA608Utils.calcParity((byte)(command >> 8)) & 0xFF) << 8 | (ClosedCaptionCEA608Utils.calcParity((byte)command) & 0xFF));
			}
			// at most 31 pairs fit in one SEI message (5 bit cc_count)
			for (int i = 0; i < pairs.length; i += 31)
				sendFrame(cc.getStartTime(), Arrays.copyOfRange(pairs, i, Math.min(pairs.length, i + 31)));
		}
	}

	@Test
	public void textEncodedToCEA608DecodesBack()
	{
		// é is a basic character, ® a special pair, Ü an extended pair after its stand-in U. The line break pattern is
		// a hidden name, so the text is split between every character: one row each (the space row stays empty)
		sendEncoded("Caf\u00E9 \u00AE \u00DCber");

		assertEquals("C\na\nf\n\u00E9\n\u00AE\n\u00DC\nb\ne\nr", captions.get(0).getText());
		assertEquals(2000, captions.get(0).getStartTime());
		// the erase at the end time clears the screen
		assertEquals("", captions.get(1).getText());
		assertEquals(4000, captions.get(1).getStartTime());
	}

	@Test
	public void captionOfMoreThanFifteenRowsKeepsTheFirstFifteen()
	{
		sendEncoded("ABCDEFGHIJKLMNOPQRST");

		assertEquals("A\nB\nC\nD\nE\nF\nG\nH\nI\nJ\nK\nL\nM\nN\nO", captions.get(0).getText());
	}

	@Test
	public void xdsContinuationPacketJoinsTheCommandItsClassStarted()
	{
		// the XDS command check goes by hidden names, so every command is taken as valid here
		CEA608ToTimedTextConverter converter = new CEA608ToTimedTextConverter()
		{
			@Override
			public boolean isValidXDSCommand(short xdsCommand)
			{
				return true;
			}
		};
		converter.setXDSParsingEnabled(true);
		converter.setSkipParityWarnings(true);
		// future (03/04) and miscellaneous (07/08) class in field 2: start, "AB", continue, "CD", end
		for (short start : new short[] {0x0301, 0x0701})
		{
			short[] pairs = {start, 0x4142, (short)(start + 0x0100), 0x4344, 0x0F00};
			CEA608Command[] commands = new CEA608Command[pairs.length];
			for (int i = 0; i < pairs.length; i++)
				commands[i] = new CEA608Command((short)1, pairs[i]);
			converter.processNext(new TimedTextCEA608(0, 0, commands));

			XDSCommand xds = converter.getPendingXDSData().get(0);
			assertEquals(start, xds.getCommand());
			assertEquals("ABCD", xds.getBytesAsString());
		}
	}
}
