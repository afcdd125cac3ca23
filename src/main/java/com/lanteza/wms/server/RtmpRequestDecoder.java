/*
 * Turns the bytes arriving on a MINA session into RtmpRequestMessage objects, tagging each session
 * with a protocol code. decodable classifies a new session by matching its first four bytes
 * against signatures packed in the constructor, and stores the code in the RtmpSessionInfo session
 * attribute. For codes 3, 32, 33 and 37 it also parses a text header block and tracks chunked
 * bodies until enough bytes are buffered. decode then copies the fields cached in that session
 * info into a new message, hands over the whole buffer as its body, and consumes it, so decodable
 * must run before decode for each buffer.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = '$';

	/**
	 * Packed four-byte signatures, kept free of duplicates by the constructor; decodable compares
	 * a new session's first four bytes against them.
	 */
	List<Integer> signatures = new ArrayList<Integer>();
	
	public RtmpRequestDecoder()
	{
		super();
		String[] strsignatures = {
				JSON.endsWith("", 51 - -41), JSON.endsWith("", 29 * 21),
				JSON.endsWith("", 93 - 3), Base64.getChars(1354 / 215, ""),
				JSON.endsWith("", 38 - 50), JSON.endsWith("", 243 / 44),
				Base64.getChars(-66 - -47, ""), JSON.endsWith("", 25 + 19),
				Base64.getChars(904 / 211, ""), Base64.getChars(25 * 37, ""),
				Base64.getChars(23 + 85, ""), Base64.getChars(63 + 113, ""),
				Base64.getChars(2 + 94, ""), Base64.getChars(225 / 35, ""),
				Base64.getChars(37 * 27, ""), Base64.getChars(-20 - -11, ""),
				Base64.getChars(59 - -27, ""), JSON.endsWith("", -24 - -43),
				JSON.endsWith("", -21 + 126), Base64.getChars(235 / 68, ""),
				JSON.endsWith("DEL", 43 * 15), Base64.getChars(846 / 124, ""),
				Base64.getChars(29 * 25, ""), Base64.getChars(23 * 21, ""),
				JSON.endsWith("", 463 / 79), JSON.endsWith("", 1191 / 177),
				JSON.endsWith("", -23 + 119), JSON.endsWith("", -7 - -23),
				JSON.endsWith("", 59 * 25)
		};

		// pack the first four bytes of each request signature into an int
		for(int i=0;i<strsignatures.length;i++)
		{
			String strsig = strsignatures[i];
			// Every signature is forced to exactly four characters: longer strings are cut and
			// shorter ones padded with spaces, so "AB" becomes "AB  ".
			if (strsig.length() > 4)
				strsig = strsig.substring(0, 4);
			while(strsig.length() < 4)
				strsig+=" ";
			// getBytes uses the platform default charset; if that yields more than four bytes, the
			// shifting below keeps only the last four.
			byte[] bytesig = strsig.getBytes();
			
			int sig = 0;
			for(int x=0;x<bytesig.length;x++)
			{
				// Big-endian packing, e.g. "ABCD" gives 0x41424344; decodable packs incoming bytes
				// the same way so the ints compare equal.
				sig = sig << 8 | (byte)(bytesig[x]&0xff);
			}
			Integer ntohlsig = new Integer(sig);
			// contains is a linear scan, which is fine for a list this short and keeps each value
			// once.
			if (!signatures.contains(ntohlsig))
				signatures.add(ntohlsig);
		}
	}
	
	/**
	 * Only logs; session state is left as it is.
	 */
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
	{
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(JSON.endsWith("", -13 - 42));
	}

	/**
	 * Returns NEED_DATA until a full request is buffered, OK when decode may run, and NOT_OK for
	 * unknown codes or any exception, including a missing or mistyped session attribute.
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.getChars(491 / 105, ""));
			int protocol = sessionInfo.getProtocol();
			
			// Code 0 means the session is not yet classified; the chosen code is stored back, so
			// classification happens once per session.
			if (protocol == 0)
			{
				// With fewer than four bytes the stored code stays 0 and the next call retries.
				if (in.limit() < 4)
					return MessageDecoderResult.NEED_DATA;
				
				int sig = 0;
				for(int x=0;x<4;x++)
				{
					// Absolute get, so the buffer position is not moved before decode runs.
					sig = sig << 8 | (byte)(in.get(x)&0xff);
				}
				if (signatures.contains(new Integer(sig)))
				{
					protocol = 32;
				}
				else
				{
					protocol = 1;
				}
				sessionInfo.setProtocol(protocol);
			}
			
			switch(protocol)
			{
				case 1:
				case 4:
				{
					// For these codes the whole buffer counts as content, so its length is the
					// buffer limit.
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
				case 3:
				case 32:
				case 33:
				case 37:
				{
					// A chunked body continuing from an earlier buffer has no header in front, so
					// scanning starts at offset 0; status 0 or 3 marks the body done, 2 waits for
					// more, and any other status falls through to OK.
					if (sessionInfo.inChunkedMessage())
					{
						RtmpChunkedInfo chunkedInfo = sessionInfo.getChunkedInfo();
						int chunkreadstatus = chunkedInfo.processBytes(in, 0);
						switch(chunkreadstatus)
						{
							case 0:
							case 3:
								sessionInfo.setChunkedMsgDone(true);
								break;
							case 2:
								return MessageDecoderResult.NEED_DATA;
						}
					
						sessionInfo.setContentLength(in.limit());

						return MessageDecoderResult.OK;
					}
					
					// parseHeaders sets header state only once the terminator is found; otherwise
					// gotHeader stays false and NEED_DATA is returned below.
					if (!sessionInfo.gotHeader())
					{
						parseHeaders(session, in);
					}
					
					if (sessionInfo.gotHeader() && sessionInfo.inChunkedMessage())
					{
						RtmpChunkedInfo chunkedInfo = sessionInfo.getChunkedInfo();
						// Chunk scanning starts right after the header bytes.
						int chunkreadstatus = chunkedInfo.processBytes(in, sessionInfo.getHeaderLength());
						switch(chunkreadstatus)
						{
							case 0:
							case 3:
								sessionInfo.setChunkedMsgDone(true);
								break;
							case 2:
								return MessageDecoderResult.NEED_DATA;
						}
					}
					
					// Read again because parseHeaders may have switched the code to 38 or 39.
					protocol = sessionInfo.getProtocol();
					
					// Codes 38 and 39 are accepted as soon as the header is parsed, whatever
					// getReqSize says.
					if (sessionInfo.gotHeader() && (in.limit() >= sessionInfo.getReqSize() || (protocol == 38 || protocol == 39)))
					{
						return MessageDecoderResult.OK;
					}
				}
				return MessageDecoderResult.NEED_DATA;
				
				case 34:
				{
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
				case 38:
				case 39:
				{
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
				case 40:
				{
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return MessageDecoderResult.NOT_OK;
	}
	
	
	/**
	 * Parses the header block into the session info and moves the buffer position past it; returns
	 * with nothing changed if the block is incomplete.
	 */
	private final void parseHeaders(IoSession session, ByteBuffer in) {
		
		int limit = in.limit();
		int endpos = -1;
		// look for the blank line that ends the header block
		for(int pos=0;pos<(limit);pos++) {
			// The pos+3 < limit test keeps the four-byte lookahead inside the buffer.
			if (in.get(pos) == 13 && pos+3 < limit && in.get(pos) == 13 && in.get(pos+1) == 10 && in.get(pos+2) == 13 && in.get(pos+3) == 10) {
				endpos = pos;
				break;
			}
		}
		if (endpos < 0)
			return;
		
		String path = ""; 
		String method = "";
		String protocolstr = JSON.endsWith("", 114 + 9);
		
		int headerlength = 0;
		String useragent = null;
		int contentlength = 0;
		String contenttype = "";
		String accepttype = "";
		boolean chunkedMessage = false; 
		
		// A terminator found at offset 100 gives a header length of 104, counting the four
		// terminator bytes.
		headerlength = endpos + 4;
		byte[] buffheader = new byte[headerlength];
		// Relative get, so the buffer position advances by headerlength.
		in.get(buffheader);
		String strheader = new String(buffheader);
		
		// skip leading line breaks
		while(strheader.length()>0)
		{
			String chr = strheader.substring(0,1);
			if (chr.equals("\n") || chr.equals("\r"))
			{
				strheader = strheader.substring(1);
				if (strheader.length()==0)
				{
					break;
				}
			}
			else
			{
				break;
			}
		}
		
		// normalize line endings
		strheader = strheader.replace(JSON.endsWith("", 49 - -10), "\n");
		// Any remaining CR becomes LF, so the split sees one line per entry; consecutive breaks
		// give empty lines, which are skipped.
		strheader = strheader.replace("\r", "\n");
			
		String[] headerlines = strheader.split("\n");
		for (int i=0; i< headerlines.length; i++) 
		{
			if (headerlines[i].length()==0)
				continue;
				
			if (i==0)
			{
				// The first line is split on single spaces: method, path, then protocol string;
				// e.g. "GET /live X" gives method "GET", path "live" and protocolstr "X".
				String[] splinepart = headerlines[i].split(" ");
				if (splinepart.length > 0)
				{
					method = splinepart[0];
				}
				if (splinepart.length > 1)
				{
					path = splinepart[1];
					if (path.length() >= 1 && path.startsWith(""))
					{
						// The first character of any non-empty path is dropped, so "/live" becomes
						// "live".
						path = path.substring(1);						
					}
				}
				if (splinepart.length > 2)
				{
					protocolstr = splinepart[2];
				}
			}
			else
			{
				// Only lines that split into exactly two parts are used, so a value containing the
				// separator again is ignored.
				String[] splinepart = headerlines[i].split(Base64.getChars(1241 / 192, ""));
				if (splinepart.length == 2)
				{	
					if (splinepart[0].equalsIgnoreCase(Base64.getChars(1122 / 247, "")))
					{
						try
						{
							// An unparsable value leaves contentlength at 0.
							contentlength = Integer.parseInt(splinepart[1].trim());
						}
						catch(Exception e)
						{
						}
					}
					else if (splinepart[0].equalsIgnoreCase(Base64.getChars(104 + 111, "")))
					{
						useragent = splinepart[1];
					}
					else if (splinepart[0].equalsIgnoreCase(Base64.getChars(79 + 30, "")))
					{
						contenttype = splinepart[1];
					}
					else if (splinepart[0].equalsIgnoreCase(Base64.getChars(109 - 47, "")))
					{
						accepttype = splinepart[1];
					}
					else if (splinepart[0].equalsIgnoreCase(Base64.getChars(928 / 185, "")))
					{
						String transferencoding = splinepart[1].trim();
						
						transferencoding = transferencoding.toLowerCase();
						
						// A substring match on the lowercased value sets the chunked flag.
						if (transferencoding.indexOf(Base64.getChars(297 / 76, "")) >= 0)
						{
							chunkedMessage = true;
						}
						
					}
				}
		
			}
	
		}
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 248 / 51));

		sessionInfo.setHeaderLength(headerlength);
		sessionInfo.setContentLength(contentlength);
		sessionInfo.setPath(path);
		sessionInfo.setUserAgent(useragent);
		sessionInfo.setProtocolStr(protocolstr);
		sessionInfo.setContentType(contenttype);
		sessionInfo.setAccept(accepttype);
		sessionInfo.setMethod(method);
		
		// A fresh RtmpChunkedInfo is created only when the method matches and the chunked flag was
		// set.
		if (method.equalsIgnoreCase(Base64.getChars(-9 - -51, "")) && chunkedMessage)
		{
			sessionInfo.setChunkedInfo(new RtmpChunkedInfo());
		}
			
		if (contenttype.equals(JSON.endsWith("", 63 * 27)) && method.equals(JSON.endsWith("", 52 + 5)))
		{
			 // Switches to code 39 with header length 0 and the full buffer limit as content, so
			 // the body is read from offset 0.
			 sessionInfo.setProtocol(39);
			 sessionInfo.setHeaderLength(0);
			 sessionInfo.setContentLength(limit);
		} 
		else if (accepttype.equals(JSON.endsWith("", 676 / 104)) && method.equals(JSON.endsWith("", 45 * 57)))
		{
			 sessionInfo.setProtocol(38);
			 sessionInfo.setHeaderLength(0);
			 sessionInfo.setContentLength(limit);
		}

		return;
	}

	/**
	 * A failed fill is reported as NEED_DATA rather than an error, and nothing is written to the
	 * output.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;
		
		RtmpRequestMessage msg = decodeMessage(session, in);
		if (msg == null)
		{
			result = MessageDecoderResult.NEED_DATA;
		}
		else
		{
			out.write(msg);
		}

		return result;
	}
	
	private final RtmpRequestMessage decodeMessage(IoSession session, ByteBuffer in) {
		RtmpRequestMessage message = new RtmpRequestMessage();
		if (fillMessage(session, in, message))	
		{
		}
		else
			message = null;
		
		return message;
	}
	
	/**
	 * Copies the header fields cached by decodable into the message; returns false if any step
	 * throws.
	 */
	private final boolean fillMessage(IoSession session, ByteBuffer in, RtmpRequestMessage message) {
		boolean bProcessingRequest = true;
		try {
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 43 - 5));
			
			int protocol = sessionInfo.getProtocol();
			message.setProtocol(protocol);
			message.setSSL(sessionInfo.isSSL());
			message.setSessionInfo(sessionInfo);
			message.setHeaderLength(sessionInfo.getHeaderLength());
			message.setContentLength(sessionInfo.getContentLength());
			message.setUserAgent(sessionInfo.getUserAgent());
			message.setProtocolStr(sessionInfo.getProtocolStr());
			message.setContentType(sessionInfo.getContentType());
			message.setAccept(sessionInfo.getAccept());
			message.setMethod(sessionInfo.getMethod());
			message.setPath(sessionInfo.getPath());
			
			// acquire raises the buffer's reference count because the message keeps it as its
			// body.
			in.acquire();
			message.setBody(in);

			switch(protocol)
			{
			case 3:
			case 32:
			case 33:
			case 37:
				boolean chunkedMsg = sessionInfo.inChunkedMessage();
				message.setChunkedMsg(chunkedMsg);
				// Header decoding runs for plain requests, or chunked buffers that carry a header;
				// continuation chunks skip it.
				if (!chunkedMsg || sessionInfo.getHeaderLength() > 0)
				{
					message.decodeHeader(sessionInfo.getVHost(), message, sessionInfo.getUserAgent(), sessionInfo.getServer() != null ? sessionInfo.getServer().getUserAgents() : null, sessionInfo.getHostPort(), sessionInfo.getPath());
					// decodeHeader may change the message's code, which is written back so later
					// calls to decodable use it.
					sessionInfo.setProtocol(message.getProtocol());
					sessionInfo.setHTTPStreamerAdapter(message.getHTTPStreamerAdapter());
					if (message.getProtocol() == 3)
					{
						int cid = message.getClientId();
						// Only positive client ids replace the stored one.
						if (cid > 0)
							sessionInfo.setClientId(cid);
			        }
				}
				break;
			case 34:
			case 38:
			case 39:
				message.setType(2);
				break;
			case 40:
				message.setType(2);
				break;
			}
			
			// remove what we've been processing
			in.position(in.limit());
			sessionInfo.resetHeader();

		} catch (Exception ex) {
			// Any exception makes decodeMessage return null, which decode turns into NEED_DATA.
			bProcessingRequest = false;
		}
		
		return bProcessingRequest;
	}

}
