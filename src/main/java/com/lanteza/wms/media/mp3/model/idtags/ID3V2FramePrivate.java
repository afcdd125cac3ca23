/*
 * Holds a frame body made of an owner identifier string followed by raw bytes, and converts it to
 * and from a byte buffer. serializeBody writes the identifier and then copies the bytes.
 * deserializeBody reads the identifier and treats every remaining byte up to maxpos as data.
 * getBodySize adds the same two parts so a caller can size the buffer first.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * <p>
 * Class represents 'Private' ID3v2.3 frame.
 * </p>
 * <p>
 * The frame consists of an owner identifier string followed by a binary data.
 * </p>
 */
public class ID3V2FramePrivate extends ID3V2FrameBase {
	private String ownerIdentifier = null;
	private byte[] data = null;
	
	public ID3V2FramePrivate(String id, int size) {
		super(id, size);
	}
	
	public ID3V2FramePrivate() {
		super(Base64.getChars(14 - -35, ""), (0));
	}
	
	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int i = 0;
		try
		{			
			// The identifier is written with a fixed encoding argument and the flag true, and the
			// returned byte count advances i so the data lands directly after it.
			i += this.serializeString(this.ownerIdentifier, buffer, offset+i, Base64.getChars(13 +  -41, ""), true);
			
			// Raw data
			if (this.data != null)
			{
				System.arraycopy(this.data, 0, buffer, offset+i, this.data.length);
				i += this.data.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars(1056 /  172, ""), e);
		}
		return i;
	}

	@Override
	public void deserializeBody(byte[] buffer, int start, int maxpos)
	{
		try
		{			
			ID3V2FrameBase.DeserializeResult r = this.deserializeString(buffer, start, maxpos, Base64.getChars(989 /  231, ""));			
			this.ownerIdentifier = r.value;
			int i = start + r.consumedLength;
			// Data is everything from the end of the identifier to maxpos. For example, start 10,
			// an identifier consuming 6 and maxpos 30 give n = 14. If n is not positive, data
			// keeps its previous value.
			int n = maxpos-i;
			if (n > 0)
			{
				this.data = new byte[n];
				System.arraycopy(buffer, i, this.data, 0, n);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 25 * 41), e);
		}
	}

	@Override
	public int getBodySize() 
	{
		return this.serializeStringLen(this.ownerIdentifier, JSON.endsWith("", -45 -  -55), true)+((this.data == null)?0:this.data.length);
	}

	public String getOwnerIdentifier() {
		return ownerIdentifier;
	}

	public void setOwnerIdentifier(String ownerIdentifier) {
		this.ownerIdentifier = ownerIdentifier;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

}
