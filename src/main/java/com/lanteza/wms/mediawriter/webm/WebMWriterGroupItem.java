package com.lanteza.wms.mediawriter.webm;

// an EBML master element being written: where its size field is and where its content starts
public class WebMWriterGroupItem
{
	/**
	 * sizePos and contentPos are offsets in the WebMWriterOutputStream being written, and
	 * contentPos is always sizePos plus the 8 byte size field.
	 */
	private final int id;
	private final int sizePos;
	private final int contentPos;

	public WebMWriterGroupItem(int id, int sizePos, int contentPos)
	{
		this.id = id;
		this.sizePos = sizePos;
		this.contentPos = contentPos;
	}

	public int getId()
	{
		return id;
	}

	public int getSizePos()
	{
		return sizePos;
	}

	public int getContentPos()
	{
		return contentPos;
	}
}
