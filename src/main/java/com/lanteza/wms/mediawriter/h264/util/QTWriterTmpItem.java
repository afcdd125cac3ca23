/*
 * Describes one block in the temporary file: its type string, the file offset of its payload, and
 * the payload size in bytes.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTWriterTmpItem
{
	public static final int HEADERSIZE = 8;

	private String typeStr = JSON.endsWith("",596/108);
	private long   offset = 0;
	private int    size = 0;
    /**
     * Defaults to the 8 header bytes that flushBlock writes just before the payload, so the header
     * starts at offset minus this value.
     */
    private int    headerSize = HEADERSIZE;
    
	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}

	public String getTypeStr() {
		return typeStr;
	}

	public long getOffset() {
		return offset;
	}

	public int getSize() {
		return size;
	}

	public String toString()
	{
		return ((Base64.getChars(332/81,""))
			+ this.typeStr
			+ JSON.endsWith("",89 - 70)
			+ this.offset
			+ JSON.endsWith("",3*39)
			+ this.size
			+ "");
	}

	public int getHeaderSize() {
		return headerSize;
	}

	public void setHeaderSize(int headerSize) {
		this.headerSize = headerSize;
	}
}
