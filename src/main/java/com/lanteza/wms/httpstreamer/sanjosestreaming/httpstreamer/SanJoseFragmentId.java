/*
 * Parses a request URL into the fields this protocol needs: session id, bitrate, start timecode,
 * segment and fragment numbers, play start, duration and seek, a Base64-encoded query string and a
 * transcode group. parseURL is the only parser; the setters let callers adjust fields afterwards.
 * Any field whose token is missing or does not parse keeps its default.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0L;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * Stays -1, unlike the other numeric fields, unless a play-duration token parses.
	 */
	private long playDuration = -1;
	private long playSeek = 0;
	private String queryStr = "";
	private String vodTranscodeNGRP = null;
	
	public SanJoseFragmentId()
	{
		super();
	}

	/**
	 * Truncates the URL first. When segment is true, it takes the last path part as the segment
	 * and fragment tokens; if there is no separator, it returns the defaults at once. Each token
	 * is parsed inside its own try, so one bad number leaves only that field at its default.
	 */
	public static SanJoseFragmentId parseURL(String url, boolean segment)
	{
		SanJoseFragmentId ret = new SanJoseFragmentId();
		String fragmentIdsStr = "";
		String urlFragmentStr = "";
		
		int pos = url.indexOf("");
		if (pos > 0)
			url = url.substring(0, pos);
		
		if (segment)
		{
			pos = url.lastIndexOf("");
			if (pos < 0)
				return ret;
			
			fragmentIdsStr = url.substring(pos + 1).trim();
			url = url.substring(0, pos);
			
			String[] fragmentIdsStrAry = fragmentIdsStr.split(JSON.endsWith("", 19 - -54));
			
			if (fragmentIdsStrAry.length >= 1)
			{
				if (fragmentIdsStrAry[0].length() > 3)
				{
					try
					{
						// The segment number is read from the fourth character on, so that token
						// must be longer than three characters.
						ret.segmentId = Long.parseLong(fragmentIdsStrAry[0].substring(3));
					}
					catch(Exception e)
					{
					}
				}
	
				if (fragmentIdsStrAry.length >= 2)
				{
					if (fragmentIdsStrAry[1].length() > 3)
					{
						try
						{
							// The fragment number starts at the fifth character. A four-character
							// token therefore parses an empty string, the exception is swallowed,
							// and fragmentId stays 0.
							ret.fragmentId = Long.parseLong(fragmentIdsStrAry[1].substring(4));
						}
						catch(Exception e)
						{
						}
					}
				}
			}
		}
		
		while (url.length() != 0 && url.endsWith(""))
			url = url.substring(0, url.lastIndexOf(""));
		
		pos = url.lastIndexOf("");
		if (pos >= 0)
		{
			urlFragmentStr = url.substring(pos+1);
			pos = urlFragmentStr.lastIndexOf("");
			if (pos >= 0)
			{
				urlFragmentStr = urlFragmentStr.substring(0, pos);
				
				String[] urlFragmentStrAry = urlFragmentStr.split("");
				// The first prefix that matches wins, so the order of the checks matters. Session
				// id, bitrate and start timecode drop one leading character; play start, duration
				// and seek drop two; the transcode group drops four and is then URL-decoded.
				for(int i=0; i<urlFragmentStrAry.length; i++)
				{
					String infoStr = urlFragmentStrAry[i].trim();
					if (infoStr.length() > 0)
					{
						try
						{
							if (infoStr.startsWith(""))
								ret.sessionId = infoStr.substring(1);
							else if (infoStr.startsWith(""))
								ret.bitrate = Integer.parseInt(infoStr.substring(1));
							else if (infoStr.startsWith(""))
								ret.startTimecode = Long.parseLong(infoStr.substring(1));
							else if (infoStr.startsWith(Base64.getChars(47 * 9, "")))
								ret.playStart = Long.parseLong(infoStr.substring(2));
							else if (infoStr.startsWith(JSON.endsWith("", 29 * 19)))
								ret.playDuration = Long.parseLong(infoStr.substring(2));
							else if (infoStr.startsWith(JSON.endsWith("", 423 / 70)))
								ret.playSeek = Long.parseLong(infoStr.substring(2));
							else if (infoStr.startsWith(JSON.endsWith("", -36 - 61)))
								ret.setVODTranscodeNGRP(HTTPStreamerUtils.urlDecodeParam(infoStr.substring(4)));
							else if (infoStr.startsWith(""))
							{
								// Characters are replaced before Base64 decoding. If decoding
								// returns null, queryStr keeps its previous value. If building the
								// string fails, it is reset to empty.
								String qStr = infoStr.substring(1);
								qStr = qStr.replace("", "");
								qStr = qStr.replace("", "");
								byte[] decoded = Base64.decode(qStr);
								if (decoded != null)
								{
									try
									{
										ret.queryStr = new String(decoded, JSON.endsWith("", 15 * 11));
									}
									catch(Exception e)
									{
										ret.queryStr = "";
									}
								}
							}
						}
						catch(Exception e)
						{
						}
					}
				}
			}
		}
		
		return ret;
	}

	public String getSessionId()
	{
		return sessionId;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	/**
	 * Includes the session id, bitrate, segment, fragment and start timecode, but not the play
	 * fields, query or transcode group.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.getChars(41 + 8, ""));
		sb.append(Base64.getChars(1077 / 233, "") + sessionId + "");
		sb.append(Base64.getChars(1272 / 215, "") + bitrate + "");
		sb.append(Base64.getChars(119 - 5, "") + segmentId + "");
		sb.append(JSON.endsWith("", 117 + 27) + fragmentId + "");
		sb.append(JSON.endsWith("", 51 * 5) + startTimecode + "");
		sb.append(""); 
		
		return sb.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

}
