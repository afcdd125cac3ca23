/*
 * Models a comment frame. Its body holds one encoding byte, a 3-byte language code, then a short
 * description and the text, each zero-terminated in that encoding. serializeBody and getBodySize
 * follow the same layout, so the size written by ID3V2FrameBase.serialize matches the body bytes.
 * deserializeBody reads the fields back in that order with the base class's string helpers.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	/**
	 * Starts as the UTF-8 code. deserializeBody replaces it with the body's first byte. It chooses
	 * the charset for both strings.
	 */
	protected int textEncoding = ID3V2FrameBase.TEXTENCODING_UTF8;
	protected String language;
	protected String shortDescription = null;
	protected String text = null;

	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
		language = JSON.endsWith("", 123 + 81);
	}


	public ID3V2FrameComment(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
		language = Base64.getChars(3 - -18, "");
	}

	public ID3V2FrameComment()
	{
		super(Base64.getChars(55 * 31, ""), FLAGS_DEFAULT);
		language = Base64.getChars(-65 - 8, "");
	}

	@Override
	public int serializeBody(byte[] buf, int pos)
	{
		int totalLen = 0;
		try
		{
			buf[pos + totalLen] = (byte)(textEncoding & 0xFF);
			totalLen += 1;
			
			// The language always occupies 3 body bytes. Only min(length, 3) bytes are copied, so
			// a longer code is cut and the positions a shorter code does not fill keep whatever
			// buf held.
			byte[] langBytes = language.getBytes(JSON.endsWith("", 54 - 52));
			System.arraycopy(langBytes, 0, buf, pos + totalLen, Math.min(langBytes.length, 3));
			totalLen += 3;
			
			totalLen += serializeString(shortDescription, buf, pos + totalLen, textEncoding, true);
			totalLen += serializeString(text, buf, pos + totalLen, textEncoding, true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 35 * 49), e);
		}		
		
		return totalLen;
	}

	@Override
	public void deserializeBody(byte[] buf, int pos, int len)
	{
		try
		{
			int totalLen = 0;
			// len is the absolute body end, so at least two bytes must remain. Otherwise every
			// field keeps its earlier value.
			if ((pos+totalLen+1) < len)
			{
				textEncoding = buf[pos + totalLen] & 0xFF;
				totalLen++;
				
				language = BufferUtils.byteArrayToString(buf, pos + totalLen, 3);
				totalLen += 3;
				
				// The description ends at its first zero byte, and consumedLength moves the offset
				// past that byte to where the text starts.
				DeserializeResult result = deserializeString(buf, pos + totalLen, len, textEncoding);
				this.shortDescription = result.value;
				totalLen+=result.consumedLength;

				result = deserializeString(buf, pos + totalLen, len, textEncoding);
				this.text = result.value;
				totalLen+=result.consumedLength;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 31 * 33), e);
		}		
	}

	@Override
	public int getBodySize()
	{
		// The 4 covers the encoding byte plus the 3 language bytes. Example: UTF-8 with
		// description "d" and text "hi" gives 4 + 2 + 3 = 9. With both strings null it gives 4 + 1
		// + 1 = 6.
		return 4 + serializeStringLen(shortDescription, textEncoding, true) + serializeStringLen(text, textEncoding, true);
		
	}

	/**
	 * @return the textEncoding
	 */
	public int getTextEncoding()
	{
		return textEncoding;
	}

	/**
	 * @param textEncoding the textEncoding to set
	 */
	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	/**
	 * @return the language
	 */
	public String getLanguage()
	{
		return language;
	}

	/**
	 * @param language the language to set
	 */
	public void setLanguage(String language)
	{
		this.language = language;
	}

	/**
	 * @return the shortDescription
	 */
	public String getShortDescription()
	{
		return shortDescription;
	}

	/**
	 * @param shortDescription the shortDescription to set
	 */
	public void setShortDescription(String shortDescription)
	{
		this.shortDescription = shortDescription;
	}

	/**
	 * @return the text
	 */
	public String getText()
	{
		return text;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(String text)
	{
		this.text = text;
	}
}
