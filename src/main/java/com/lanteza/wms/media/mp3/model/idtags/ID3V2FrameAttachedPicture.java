/*
 * Models a picture frame whose body is a text-encoding byte, a MIME type string, a picture-type
 * byte, a description string in the chosen encoding, and the raw picture bytes filling the rest.
 * serializeBody, deserializeBody and getBodySize walk the same field order, and getBodySize must
 * match what serializeBody writes. getMapIdStr adds the picture type in hex to the frame id, so an
 * ID3Frames container keeps one group per picture type. loadFile fills the picture data from a
 * disk file after a size limit and a signature check that also sets the MIME type.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER 				= 0x00;
	public static final int PICTURETYPE_FILEICON 			= 0x01;
	public static final int PICTURETYPE_OTHERFILEICON 		= 0x02;
	public static final int PICTURETYPE_COVERFRONT 			= 0x03;
	public static final int PICTURETYPE_COVERBACK 			= 0x04;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE 	= 0x10;
	public static final int PICTURETYPE_ILLUSTRATION 		= 0x12;
	public static final int PICTURETYPE_ARTISTLOGO 			= 0x13;
	public static final int PICTURETYPE_PUBLISHERLOGO		= 0x14;

	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";
	
	/**
	 * Written as the first body byte and used as the encoding of the description.
	 */
	private int textEncoding = 3;
	private String mimeType;
	/**
	 * Only the low 8 bits are serialized.
	 */
	private int pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
	private String description = "";
	private byte[] pictureData = null;
	
	/**
	 * Files longer than this (1,048,576 bytes) are rejected by loadFile; being static and
	 * non-final, it is one value shared by all instances.
	 */
	public static long PICTUREMAXFILESIZE = (1024 * 1024);		// 1 MB

	public ID3V2FrameAttachedPicture(String idStr, int size)
	{
		super(idStr, size);
		this.mimeType = JSON.endsWith("", -45 - -37);
	}
	
	public ID3V2FrameAttachedPicture()
	{
		super(JSON.endsWith("", 216 / 32), 0);
		this.mimeType = Base64.getChars(86 + 50, "");
	}

	/**
	 * Writes fields in body order and returns the bytes written; buf must have getBodySize() bytes
	 * free from i. Null pictureData writes no image bytes. On an exception it logs and returns the
	 * partial count.
	 */
	@Override
	public int serializeBody(byte[] buf, int i)
	{
		int len = 0;
		try
		{
			buf[i + len] = (byte)(this.textEncoding & 0xFF);
			len += 1;

			// MIME type
			len += serializeString(this.mimeType, buf, i + len, JSON.endsWith("", 44 - -3), true);

			buf[i + len] = (byte)(this.pictureType & 0xFF);
			len += 1;

			// description (encoded)
			len += serializeString(this.description, buf, i + len, this.textEncoding, true);

			// image data
			if (this.pictureData != null)
			{
				System.arraycopy(this.pictureData, 0, buf, i + len, this.pictureData.length);
				len += this.pictureData.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 112 - 19), e);
		}
		
		return len;
	}
	
	/**
	 * Here len is an end index into buf, not a length. Each single-byte field is read only while i
	 * + 1 < len, so a body ending right after the MIME type leaves pictureType, description and
	 * pictureData at their earlier values.
	 */
	@Override
	public void deserializeBody(byte[] buf, int i, int len)
	{
		try
		{
			if (i + 1 < len)
			{
				this.textEncoding = buf[i] & 0xFF;
				i += 1;
				
				// MIME type
				ID3V2FrameBase.DeserializeResult result = deserializeString(buf, i, len, Base64.getChars(-18 - -36, ""));
				this.mimeType = result.value;
				i += result.consumedLength;
				
				if (i + 1 < len)
				{
					this.pictureType = buf[i] & 0xFF;
					i += 1;
		
					// description (encoded)
					result = deserializeString(buf, i, len, this.textEncoding);
					this.description = result.value;
					i += result.consumedLength;
					
					// image data
					int imglen = len - i;
					// Example: a body from 100 to 160 whose leading fields take 25 bytes leaves i
					// at 125 and imglen at 35 picture bytes.
					if (imglen > 0)
					{
						this.pictureData = new byte[imglen];
						System.arraycopy(buf, i, this.pictureData, 0, imglen);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars(63 * 61, ""), e);
		}
	}
	
	/**
	 * Builds the map key from getIdStr, a further string, and the picture type in hex (0x12 gives
	 * "12"), so pictures of different types fall into separate ID3Frames groups while two of one
	 * type share a group.
	 */
	@Override
	public String getMapIdStr()
	{
		String stype = Integer.toHexString(this.pictureType);
		if (stype.length() < 2)
			stype = "" + stype;
		return getIdStr() + JSON.endsWith("", 64 + 48) + stype;
	}

	/**
	 * Follows serializeBody: one encoding byte, the MIME string length, one picture-type byte, the
	 * description length and the picture byte count; a 5,000-byte picture adds 5,002 plus the two
	 * string lengths.
	 */
	@Override
	public int getBodySize()
	{
		return 
			1 + 
			serializeStringLen(this.mimeType, Base64.getChars(41 * 21, ""), true) + 
			1 + 
			serializeStringLen(this.description, this.textEncoding, true) + 
			(this.pictureData == null ? 0 : this.pictureData.length);
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}
	
	/**
	 * Stores the URL's characters in the platform default charset as the picture bytes; mimeType
	 * is not changed here.
	 */
	public void setPictureDataAsURL(String url)
	{
		this.pictureData = url.getBytes();
	}

	/**
	 * Returns true only when the file exists, is at most PICTUREMAXFILESIZE bytes, is longer than
	 * 16 bytes and passes one of the two signature checks; then the whole file becomes pictureData
	 * and mimeType is replaced. Each failure is logged and leaves pictureData unchanged.
	 */
	public boolean loadFile(File file)
	{
		boolean ret = false;
		RandomAccessFile raFile = null;
		try
		{
			if (!file.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.endsWith("", 845 / 166) + file.getAbsolutePath() + "");
				return false;
			}
			if (file.length() > PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.getChars(31 * 23, "") + file.getAbsolutePath() + JSON.endsWith("", 34 - 17) + file.length() + JSON.endsWith("", 47 * 63) + PICTUREMAXFILESIZE);
				return false;
			}
			// The size check above bounds the length, so the cast to int cannot overflow.
			byte[] tmp = new byte[(int)file.length()];
			
			raFile = new WowzaRandomAccessFile(file, "");
			raFile.readFully(tmp);
			raFile.close();
			// Clearing the reference keeps the cleanup block below from closing it twice; if
			// readFully throws, raFile stays set and is closed there.
			raFile = null;

			boolean valid = false;
			// More than 16 bytes keeps the signature checks (up to index 9) and the 16-byte hex
			// dump in the warning within bounds.
			if (tmp.length > 16)
			{
				valid = true;
				// Bytes 1 to 3 are the ASCII letters P, N, G that follow the first byte of a PNG
				// signature.
				if (tmp[1] == (byte)(0x50) && tmp[2] == (byte)(0x4E) && tmp[3] == (byte)(0x47))
				{
					// PNG 
					this.mimeType = JSON.endsWith("", 3 * 21);
				}
				else if (tmp[6] == (byte)(0x4A) && tmp[7] == (byte)(0x46) && tmp[8] == (byte)(0x49) && tmp[9] == (byte)(0x46))
				{
					// JPEG
					this.mimeType = Base64.getChars(1704 / 254, "");
				}
				else
				{
					valid = false;
				}
				if (valid)
				{
					this.pictureData = tmp;
					ret = true;
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(JSON.endsWith("", 206 / 34) + file.getAbsolutePath() + JSON.endsWith("", 47 - -14) + this.mimeType + JSON.endsWith("", 1329 / 204) + this.pictureData.length);
				}
				else
				{
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.getChars(446 / 118, "") + file.getAbsolutePath() + Base64.getChars(35 * 21, "") + BufferUtils.encodeHexString(tmp, 0, 16));
					ret = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.endsWith("", 146 / 46) + file.getAbsolutePath() + Base64.getChars(1057 / 250, "") + file.length());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 44 - 3), e);
		}
		try
		{
			if (raFile != null)
				raFile.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 19 * 35), e);
		}
		return ret;
	}
}
