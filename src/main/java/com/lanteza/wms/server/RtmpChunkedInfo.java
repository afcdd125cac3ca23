/*
 * Walks a chunked body in a MINA buffer: each chunk is a hexadecimal size line ended by CR LF,
 * then that many data bytes and a CR LF. A size of zero ends the body. Reads use absolute indexes,
 * so the buffer position never moves. The count of bytes still to skip carries over between calls,
 * so a chunk may span several buffers.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo
{
	public static final int PROCESS_MSG_COMPLETE = 0;
	public static final int PROCESS_MSG_CONTINUE = 1;
	public static final int PROCESS_MSG_NEEDDATA = 2;
	public static final int PROCESS_MSG_PROBLEM = 3;

	/**
	 * Bytes of the current chunk's data plus its trailing CR LF that still lie beyond the bytes
	 * processed so far.
	 */
	public int skipBytes = 0;

	public RtmpChunkedInfo()
	{
	}

	// returns one of the PROCESS_MSG_* codes
	public int processBytes(ByteBuffer b, int startPosition)
	{
		final byte CR = 0x0d;
		final byte LF = 0x0a;

		int len = b.limit();
		int pos = startPosition;

		int maxRead = 0;
		int readLen = 0;

		boolean found = false;

		int status = PROCESS_MSG_CONTINUE;

		// Saved so a NEEDDATA result can undo skipping done in this call, letting the caller retry
		// the same bytes once more arrive.
		int holdSkipBytes = skipBytes;

		while (pos < len)
		{
			// Skips at most what is left in the buffer. With 28 bytes to skip and 10 available,
			// pos reaches the limit and 18 stay pending. The call then returns CONTINUE.
			if (skipBytes > 0)
			{
				readLen = skipBytes;
				maxRead = len - pos;
				if (readLen > maxRead)
					readLen = maxRead;
				skipBytes -= readLen;
				pos += readLen;
			}

			if (pos >= len)
				break;

			if (skipBytes <= 0)
			{
				found = false;
				for (int i = pos; i < len - 1; i++)
				{
					if ((b.get(i + 0) == CR) && (b.get(i + 1) == LF))
					{
						// A CR LF with nothing before it means an empty size line, which is
						// treated as a problem.
						if (i > pos)
						{
							byte[] lenBytes = new byte[i - pos];
							for (int j = 0; j < lenBytes.length; j++)
								lenBytes[j] = b.get(pos + j);

							int clen = -1;
							String chunkLenStr = "";
							try
							{
								chunkLenStr = new String(lenBytes);
								int pos2 = chunkLenStr.indexOf("");
								if (pos2 > 0)
									chunkLenStr = chunkLenStr.substring(0, pos2);
								// Sizes are hexadecimal: "1a" gives 26. Text that is not
								// hexadecimal is logged and reported as PROBLEM.
								clen = Integer.parseInt(chunkLenStr, 16);
							}
							catch (Exception e)
							{
								status = PROCESS_MSG_PROBLEM;
								pos = i + 2;
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.getChars(13, "") + chunkLenStr);
								break;
							}

							if (clen == 0)
							{
								// look for the CRLF that ends the last chunk, then keep scanning after it
								for (i = i + 1; i < len - 1; i++)
								{
									if ((b.get(i + 0) == CR) && (b.get(i + 1) == LF))
									{
										status = PROCESS_MSG_COMPLETE;
										pos = i + 2;
										found = true;
										break;
									}
								}
								continue;
							}
							else if (clen < 0)
							{
								status = PROCESS_MSG_PROBLEM;
								pos = i + 2;
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.getChars(1251/192, "") + chunkLenStr);
								break;
							}
							else
							{
								// The two extra bytes are the CR LF that follows the chunk data.
								// For example, 26 data bytes mean 28 to skip.
								skipBytes = clen + 2;
								pos = i + 2;
								found = true;
								break;
							}
						}
						else
						{
							status = PROCESS_MSG_PROBLEM;
							pos = i + 2;
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.endsWith("", 36));
							break;
						}
					}
				}

				if (found == false)
				{
					// With no complete size line in the buffer, the caller must supply more bytes.
					status = PROCESS_MSG_NEEDDATA;
					break;
				}

				if (status == PROCESS_MSG_COMPLETE)
				{
					break;
				}
				else if (status == PROCESS_MSG_PROBLEM)
				{
					break;
				}
			}
			if (pos >= len)
				break;
		}

		// Restores the pending skip so the next call starts from the same state as this one.
		if (status == PROCESS_MSG_NEEDDATA)
		{
			skipBytes = holdSkipBytes;
		}

		return status;
	}
}
