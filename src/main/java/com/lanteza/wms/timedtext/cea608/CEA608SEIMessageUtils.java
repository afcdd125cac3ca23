package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;

/**
 * Finds CEA-608 captions (ATSC A/53 cc_data) among the SEI messages of a H.264 frame.
 */
public class CEA608SEIMessageUtils
{
	public static final int SEI_PAYLOADTYPE_USERDATA_REGISTERED = 4;
	public static final int USER_DATA_TYPE_CC = 0x03;

	/**
	 * True if the message is registered user data with the ATSC header and the cc_data type.
	 */
	public static boolean isCEA608Caption(H264SEIMessage message)
	{
		if (message == null || message.getPayloadType() != SEI_PAYLOADTYPE_USERDATA_REGISTERED)
			return false;

		byte[] buffer = message.getPayloadBuffer();
		int offset = message.getPayloadOffset();
		byte[] header = ClosedCaptionCEA608Utils.SEI_STARTCODE;
		// The length is checked against both the declared payload and the real buffer, so the
		// header and the type byte after it can be read without going out of bounds.
		if (buffer == null || message.getPayloadLen() < header.length + 1 || offset + header.length + 1 > buffer.length)
			return false;

		for (int i = 0; i < header.length; i++)
		{
			if (buffer[offset + i] != header[i])
				return false;
		}
		// The byte is masked with 0xFF so it compares as unsigned.
		return (buffer[offset + header.length] & 0xFF) == USER_DATA_TYPE_CC;
	}

	/**
	 * Removes all caption messages; marks the messages modified if any was removed.
	 */
	public static void removeCEA608Captions(H264SEIMessages messages)
	{
		if (messages == null)
			return;

		// Removing from the end keeps the indexes of the messages not yet visited unchanged.
		for (int i = messages.getMessageCount() - 1; i >= 0; i--)
		{
			if (isCEA608Caption(messages.getMessage(i)))
			{
				messages.removeMessage(i);
			}
		}
	}
}
