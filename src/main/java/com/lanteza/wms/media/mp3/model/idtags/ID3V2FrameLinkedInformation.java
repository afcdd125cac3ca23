/*
 * Models a linked-information frame. Its body holds a 4-byte frame identifier, a zero-terminated
 * description in a fixed charset named by a helper call, then any remaining raw bytes.
 * serializeBody, getBodySize and deserializeBody all follow that order. getURL and setURL read and
 * write the same description field as getDescription and setDescription.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	/**
	 * Held as a long but written and read as 4 bytes through BufferUtils.
	 */
	private long frameIdentifier = 0;
	private String description = null;
	/**
	 * Everything after the description's terminator. It stays null when the body has no bytes
	 * left.
	 */
	private byte data[] = null;

	public ID3V2FrameLinkedInformation(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameLinkedInformation()
	{
		super(JSON.endsWith("", 13 * 53), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] buf, int pos)
	{
		int totalLen = 0;
		try
		{
			BufferUtils.longToByteArray(frameIdentifier, buf, pos + totalLen, 4);
			totalLen += 4;
			
			// The charset is named by its own helper call, not by a numeric encoding code.
			// getBodySize and deserializeBody each make a separate call, and all three must name
			// the same charset for the sizes to agree.
			totalLen += serializeString(description, buf, pos + totalLen, Base64.getChars(66 + 41, ""), true);

			// data is copied with no length prefix, so a reader finds its end only from the frame
			// size.
			if (data != null)
			{
				System.arraycopy(data, 0, buf, pos + totalLen, data.length);
				totalLen += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars(94 + 27, ""), e);
		}

		return totalLen;
	}

	@Override
	public void deserializeBody(byte[] buf, int pos, int len)
	{
		try
		{
			int totalLen = 0;
			// At least 5 bytes must lie before the absolute end index len. Otherwise the fields
			// keep their earlier values.
			if ((pos + totalLen + 4) < len)
			{
				this.frameIdentifier = BufferUtils.byteArrayToLong(buf, pos + totalLen, 4);
				totalLen += 4;

				DeserializeResult result = deserializeString(buf, pos + totalLen, len, JSON.endsWith("", 14 - -56));
				this.description = result.value;
				totalLen += result.consumedLength;

				// Whatever lies between the description's terminator and the body end becomes
				// data. Example: pos 110, len 130, 4 identifier bytes and a 6-byte description
				// with its terminator leave 130 - 120 = 10 data bytes.
				int dataLen = len - (pos + totalLen);
				if (dataLen > 0)
				{
					this.data = new byte[dataLen];
					System.arraycopy(buf, pos + totalLen, this.data, 0, dataLen);
					totalLen += dataLen;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 56 - -46), e);
		}
	}

	@Override
	public int getBodySize()
	{
		// Mirrors serializeBody: 4 identifier bytes, the description with its terminator, and the
		// length of data.
		return 4 + serializeStringLen(description, Base64.getChars(5 * 3, ""), true) + ((data == null) ? 0 : data.length);

	}

	/**
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * @return the frameIdentifier
	 */
	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}

	/**
	 * @param frameIdentifier the frameIdentifier to set
	 */
	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}

	/**
	 * @return the url
	 */
	public String getURL()
	{
		return description;
	}

	/**
	 * @param description the url to set
	 */
	public void setURL(String description)
	{
		this.description = description;
	}

	/**
	 * @return the data
	 */
	public byte[] getData()
	{
		return data;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(byte[] data)
	{
		this.data = data;
	}
}
