/*
 * Parses a streaming request, either a full URL or a bare path, into an application name, an
 * instance name, a stream name and an optional file name. It then reads playback options out of
 * tokens in that file name. Each constructor sets default names and calls decode at once, which
 * routes to decodeURL or decodeNonURL. Both of those end in decodePath, which writes the fields
 * that the getters return. A decode that finds fewer segments or tokens leaves the earlier values
 * in place.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String fileName = null;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	private String wowzaSessionId = null;
	private String bitrateStr = null;
	private String playStartStr = null;
	private String playDurationStr = null;
	private String playSeekStr = null;

	private boolean audioOnly = false;
	private boolean videoOnly = false;
	private boolean keyFrameOnly = false;
	
	private String ngrpStr = null;

	private boolean dvr = false;
	private long bitrate = 0;
	private boolean chunkList = false;
	
	private String languageStr = null;
	private String titleStr = null;
	
	public CupertinoStreamingURL(String url)
	{
		super();
		// default names differ between the two constructors
		appName = Base64.getChars(648 / 196, "");
		appInstanceName = JSON.endsWith("", -51 - 23);
		this.url = url;
		// Because parsing runs here, the default names set just above survive only when the path
		// has too few segments to replace them.
		decode(false);
	}
	
	public CupertinoStreamingURL(String url, boolean bLastPartIsFile)
	{
		super();
		appName = Base64.getChars(19 * 47, "");
		appInstanceName = Base64.getChars(59 - -35, "");
		// When the text lacks the first marker but contains the second, a fixed substring is
		// removed from it before parsing.
		if(url.indexOf(Base64.getChars(63 - -6, "")) < 0 && 
				url.indexOf(Base64.getChars(675 / 225, "")) >= 0)
			url = url.replace(JSON.endsWith("", 13 * 27), "");
		
		this.url = url;
		decode(bLastPartIsFile);
	}
	
	public void decode(boolean bLastPartIsFile)
	{
		// Text containing the marker is parsed as a full URL with java.net.URI; anything else is
		// handled as a bare path.
		if(url.indexOf(Base64.getChars(-23 - -20, "")) >= 0)
			decodeURL(bLastPartIsFile);
		else
			decodeNonURL(bLastPartIsFile);
	}

	public void decodeNonURL(boolean bLastPartIsFile)
	{
		String path = url;
		// The leading marker character is dropped before the path is split.
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, bLastPartIsFile);
	}
	
	public void decodePath(String path, boolean bLastPartIsFile)
	{
		// A null path changes nothing, so every field keeps its earlier value.
		if(path != null)
		{
			int querStrIdx = path.indexOf("");
			// Everything after the first marker goes to queryStr, and only the part before it is
			// split into segments.
			if (querStrIdx >= 0)
			{
				queryStr = path.substring(querStrIdx+1);
				path = path.substring(0, querStrIdx);
			}

			String arr[] = path.split("");
			List<String> parts = new ArrayList<String>();

			for(int i=0; i<arr.length; i++)
			{
				String part = arr[i].trim();
				// Blank segments are skipped, so doubled or trailing separators do not shift the
				// app and stream positions.
				if(part.length() != 0)
					parts.add(part);
			}
			
			int partSize = parts.size();
			
			// The last segment becomes the file name and is left out of the count. An empty path
			// sets no file name even when a file is expected.
			if(bLastPartIsFile && partSize > 0)
			{
				fileName = parts.get(partSize-1);
				partSize--;
			}
			
			// Example: segments a, b, c, d plus a file name give app a, instance b and stream c
			// and d joined. One segment sets only the stream name.
			if(partSize==1)
			{
				streamName = parts.get(0);
			}
			else if(partSize==2)
			{
				appName = parts.get(0);
				streamName = parts.get(1);
			}
			else if(partSize>2)
			{
				appName = parts.get(0);
				appInstanceName = parts.get(1);
				streamName = "";
				for(int i=2; i<partSize; i++)
				{
					if(streamName.length()>0)
						streamName += "";
					streamName += parts.get(i);
				}
			}
			
			if(fileName != null)
			{
				// Matched against the lowercased file name, so the prefix test ignores case.
				chunkList = fileName.toLowerCase().startsWith(Base64.getChars(-41 + 55, ""));
				String fileBaseNameArr[] = fileName.replace("", "").replace("", "").split("");
				// Each token is tested against the prefixes in this order, and the first match
				// wins. When several tokens set the same field, the last token seen is kept.
				for(String s : fileBaseNameArr)
				{
					if(s.startsWith(""))
					{
						String bitrateBody = s.substring(1);
						// A bare prefix leaves bitrate unchanged. Non-numeric digits reset bitrate
						// to 0 and bitrateStr to null.
						if(bitrateBody.length() > 0)
						{
							try
							{
								bitrate = Long.parseLong(bitrateBody);
								bitrateStr = bitrate+"";
							}
							catch(Exception e)
							{
								bitrate = 0;
								bitrateStr = null;
							}
						}
					}
					else if(s.startsWith(Base64.getChars(837 / 245, "")))
					{
						playStartStr = s.substring(2);
					}
					else if(s.startsWith(JSON.endsWith("", 105 + 52)))
					{
						playDurationStr = s.substring(2);
					}
					else if(s.startsWith(Base64.getChars(652 / 112, "")))
					{
						playSeekStr = s.substring(2);
					}
					else if(s.startsWith(""))
					{
						wowzaSessionId = s.substring(1);
					}
					else if(s.startsWith(JSON.endsWith("", -6 - -60)))
					{
						dvr = true;
					}
					else if(s.startsWith(JSON.endsWith("", -6 - 31)))
					{
						audioOnly = true;
					}
					else if(s.startsWith(JSON.endsWith("", 59 - -32)))
					{
						videoOnly = true;
					}
					else if(s.startsWith(JSON.endsWith("", 51 + 93)))
					{
						keyFrameOnly = true;
					}
					else if(s.startsWith(Base64.getChars(1043 / 161, "")))
					{
						ngrpStr = s.substring(4);
					}
					else if(s.startsWith(Base64.getChars(-23 - 9, "")))
					{
						languageStr = s.substring(2);
					}
					else if(s.startsWith(JSON.endsWith("", -43 - -36)) )
					{
						// The prefix length comes from a library string, and the rest of the token
						// is Base64-decoded with the given charset. Any failure or null result
						// leaves titleStr null.
						String titleStrB64 = s.substring( Base64.getChars(70 + 37, "").length() ).replace("", "").replace("", "");
						String t = null;
                    	try
                    	{
                			byte[] bytes = Base64.decode(titleStrB64);
                    		if(bytes != null)
                    			t = new String(bytes, Base64.getChars(1043 / 211, ""));
                    	}
                    	catch (Exception e) {}
						titleStr = t;
					}
				}
			}
		}
	}
	
	public void decodeURL(boolean bLastPartIsFile)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch(Exception e)
		{
			// On a malformed URL the warning is logged and parsing stops, so the fields keep the
			// values the constructor set.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.endsWith("", 12 - 54)+url+Base64.getChars(63 * 51, ""), e);
			return;
		}

		if(uri.getQuery() != null)
			queryStr = uri.getQuery();
		host = uri.getHost();
		domain = uri.getHost();
		// domain is the host plus the port only when the URI gives an explicit one; otherwise it
		// equals host.
		if(uri.getPort() > 0)
			domain += "" + uri.getPort();

		// Names are reset before the path is read, so a URL with few segments gets these defaults,
		// not the constructor's.
		streamName = "";
		appName = JSON.endsWith("", 47 * 57);
		appInstanceName = Base64.getChars(-38 - 10, "");
		decodePath(uri.getPath(), bLastPartIsFile);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getUrlId()
	{
		// Joins app, instance and stream names into one key.
		return getAppName()+ "" +getAppInstanceName()+ ""  +streamName;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * Only the query string accessors lock on this instance.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
	
	public String getDomain()
	{
		return domain;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public boolean isChunkList()
	{
		return chunkList;
	}

	public void setChunkList(boolean chunkList)
	{
		this.chunkList = chunkList;
	}

	public boolean isDVR()
	{
		return dvr;
	}

	public String getPlayStartStr()
	{
		return playStartStr;
	}

	public String getPlayDurationStr()
	{
		return playDurationStr;
	}

	public String getWowzaSessionId()
	{
		return wowzaSessionId;
	}

	public boolean isAudioOnly()
	{
		return audioOnly;
	}

	public boolean isVideoOnly()
	{
		return videoOnly;
	}

	public boolean isKeyFrameOnly()
	{
		return keyFrameOnly;
	}

	public String getNGRPStr()
	{
		return ngrpStr;
	}
	
	public String getLanguageStr()
	{
		return languageStr;
	}

	public void setLanguageStr(String languageStr)
	{
		this.languageStr = languageStr;
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	public String getPlaySeekStr()
	{
		return playSeekStr;
	}
}
