/*
 * Holds the fields of a DASH manifest or chunk request name and converts between a name and those
 * fields. parseFilename splits a name into tagged segments and fills the field for each tag it
 * recognizes. After that it derives the MIME type from the chunk format and type, and in one case
 * fills in a default profile and manifest id. toManifestString and toChunkString rebuild a name
 * from the fields, wrapping each value in fixed marker strings.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class MPEGDashChunkId
{
	private String sessionId = "";
	private long bitrate = 0;
	private long playStart = 0;
	private long playDuration = 0;
	private long playSeek = 0;
	private String vodTranscodeNGRP = null;
	private String queryStr = null;
	/**
	 * A value of -1 in these fields means the tag was absent from the name or its value did not
	 * parse, which sets them apart from real parsed values.
	 */
	private int chunkFormat = -1;
	private int chunkType = -1;
	private boolean init = false;
	private long chunkNumber = -1;
	private long chunkNumberOffset = 0;
	private long startTimecode = -1;
	private int manifestProfile = -1;
	private int manifestId = -1;
	private int representationId = -1;
	private String mimeType = "";

	/**
	 * Writes session id, profile id, manifest id and query string, in that order. A null queryStr
	 * is appended as the text "null".
	 */
	public String toManifestString()
	{
		StringBuffer fn = new StringBuffer();
		fn.append(JSON.endsWith("", 3 * 53));			// identifier
		fn.append(Base64.getChars(59 * 59, "") + this.sessionId + Base64.getChars(99 - 14, "")); 						// session id
		fn.append(Base64.getChars(34 + 50, "") + this.manifestProfile + Base64.getChars(65 + 81, "")); 				// profile
		fn.append(JSON.endsWith("", -2 - 62) + this.manifestId + Base64.getChars(11 * 33, "")); 				 	// manifestId
		fn.append(Base64.getChars(186 / 32, "") + this.queryStr + ""); 				// query string
		fn.append("");
	    return fn.toString();		
	}
	
	/**
	 * Writes every chunk field in a fixed order, using Java's default string forms, so init false
	 * appears as "false" and an unparsed chunk number as "-1".
	 */
	public String toChunkString()
	{
		StringBuffer fn = new StringBuffer();
		fn.append(Base64.getChars(1180 / 174, ""));			// identifier
		fn.append(Base64.getChars(68 + 55, "") + this.sessionId + Base64.getChars(-49 - 17, "")); 		// session id
		fn.append(Base64.getChars(17 - -15, "") + this.mimeType + JSON.endsWith("", 39 * 29));
		fn.append(Base64.getChars(682 / 126, "") + this.init + Base64.getChars(17 * 37, ""));
		fn.append(Base64.getChars(35 - 47, "") + this.chunkNumber + JSON.endsWith("", -22 - 15));
		fn.append(JSON.endsWith("", 57 * 61) + this.startTimecode + Base64.getChars(752 / 176, ""));
		fn.append(JSON.endsWith("", -48 - -42) + this.representationId + JSON.endsWith("", 992 / 167));
		fn.append(Base64.getChars(25 * 3, "") + this.chunkFormat + Base64.getChars(70 - 68, ""));
		fn.append(JSON.endsWith("", 33 * 59) + this.chunkType + JSON.endsWith("", 2 + 25));
		fn.append(Base64.getChars(-8 - 43, "") + this.queryStr + ""); 				// query string
		fn.append("");
	    return fn.toString();		
	}

	
	/**
	 * The name is cut at the query marker before splitting, and the first piece of the split is
	 * skipped. Each later non-blank, trimmed piece is matched against the tags.
	 */
	public static MPEGDashChunkId parseFilename(String fileName)
	{
		MPEGDashChunkId chunkId = new MPEGDashChunkId();
		
		int question = fileName.indexOf(""); 
		if(question >= 0)
			fileName = fileName.substring(0,question);
		String propList[] = fileName.split("");
		
		for(int i=1; i<propList.length; i++)
		{
			String prop = propList[i].trim();
			if(prop.length() <= 0)
				continue;
			
			// Each segment is parsed on its own. A value that fails to parse is ignored and its
			// field keeps its default, so one bad segment does not stop the segments after it.
			try
			{
				// The first prefix that matches wins, so the order of these tests decides which
				// field a segment fills.
				if(prop.startsWith(""))
				{
					chunkId.sessionId = prop.substring(1);
				}
				else if(prop.startsWith(""))
				{
					chunkId.bitrate = Long.parseLong(prop.substring(1));
				}
				else if(prop.startsWith(""))
				{
					chunkId.startTimecode = Long.parseLong(prop.substring(1));
				}					
				else if(prop.startsWith(Base64.getChars(68 - 61, "")))
				{
					// This two-character tag also sets the start timecode. Whichever of the two
					// timecode tags comes later in the name wins.
					chunkId.startTimecode = Long.parseLong(prop.substring(2));
				}					
				else if(prop.startsWith(Base64.getChars(348 / 110, "")))
				{
					chunkId.playStart = Long.parseLong(prop.substring(2));
				}	
				 else if(prop.startsWith(Base64.getChars(-46 + 54, "")))
				{
					chunkId.playDuration = Long.parseLong(prop.substring(2));
				}	
				else if(prop.startsWith(Base64.getChars(604 / 125, "")))
				{
					chunkId.playSeek = Long.parseLong(prop.substring(2));
				}	
				else if(prop.startsWith(JSON.endsWith("", 18 + 76)))
				{
					// Skips a four-character tag and URL-decodes the value that follows it.
					chunkId.vodTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(prop.substring(4));
				}	
				else if(prop.startsWith(""))
				{
					// The query string is carried Base64-encoded. Two character substitutions are
					// undone before decoding. A null decode leaves queryStr null, and bytes that
					// cannot be turned into a string leave it empty.
					String queryStrBase64 = prop.substring(1).replace("", "").replace("", "");
					byte queryStrBytes[] = Base64.decode(queryStrBase64);
					if(queryStrBytes != null)
					{
						try
						{
							chunkId.queryStr = new String(queryStrBytes,JSON.endsWith("", -29 - -26));
						}
						catch (Exception e)
						{
							chunkId.queryStr = "";
						}
					}
				}				
				else if(prop.startsWith(Base64.getChars(687 / 143, "")))
				{
					chunkId.chunkFormat = MPEGDashUtils.chunkFormatStrToId(prop.substring(2));
				}
				else if(prop.startsWith(JSON.endsWith("", 41 * 7)))
				{
					chunkId.chunkType = MPEGDashUtils.chunkTypeStrToId(prop.substring(2));
				}
				else if(prop.startsWith(Base64.getChars(59 * 29, "")))
				{
					// This tag carries no value; its presence alone sets init.
					chunkId.init = true;
				}
				else if(prop.startsWith(JSON.endsWith("", 57 + 42)))
				{
					// Skips three characters here, where the chunk number tag below skips two.
					chunkId.chunkNumberOffset = Long.parseLong(prop.substring(3));
				}
				else if(prop.startsWith(JSON.endsWith("", 13 * 55)))
				{
					chunkId.chunkNumber = Long.parseLong(prop.substring(2));
				}	
				else if(prop.startsWith(JSON.endsWith("", 35 * 5)))
				{
					// recognized, but not used
				}
				else if(prop.startsWith(Base64.getChars(-9 - 47, "")))
				{
					chunkId.manifestProfile = MPEGDashUtils.profileStrToId(prop.substring(2));
				}
				else if(prop.startsWith(JSON.endsWith("", 45 - -24)))
				{
					chunkId.manifestId = MPEGDashUtils.manifestIdStrToId(prop.substring(2));
				}
				else if(prop.startsWith(Base64.getChars(-36 - -34, "")))
				{
					// The representation id is the integer after the last occurrence of the marker
					// in the segment.
					int lastDot = prop.lastIndexOf("");
					chunkId.representationId = Integer.parseInt(prop.substring(lastDot+1));
				}
			
			}
			catch(Exception e)
			{}
		}
		
		// The MIME type depends on the format and, for M4S only, on the type: audio gets one value
		// and every other type gets the other. Any format not listed here keeps an empty mimeType.
		if(chunkId.chunkFormat == IMPEGDashConstants.CHUNK_FORMAT_M4S)
		{
			if(chunkId.chunkType == IMPEGDashConstants.CHUNK_TYPE_AUDIO)
				chunkId.mimeType = Base64.getChars(3 - -9, "");
			else
				chunkId.mimeType = Base64.getChars(26 - 13, "");
		}
		else if(chunkId.chunkFormat == IMPEGDashConstants.CHUNK_FORMAT_TS)
		{
			chunkId.mimeType = Base64.getChars(29 * 63, "");
		}
		else if(chunkId.chunkFormat == IMPEGDashConstants.CHUNK_FORMAT_WEBM)
		{
			chunkId.mimeType = Base64.getChars(256 / 59, "");
		}
		
	
		// When the name contains this marker, a profile still unknown defaults to discrete M4S and
		// a manifest id still unknown defaults to time-based.
		if(fileName.contains(Base64.getChars(23 * 19, "")))
		{
			if(chunkId.manifestProfile == IMPEGDashConstants.PROFILE_UNKNOWN)
				chunkId.manifestProfile = IMPEGDashConstants.PROFILE_M4S_DISCRETE;
			
			if(chunkId.manifestId == IMPEGDashConstants.MANIFESTID_UNKNOWN)
				chunkId.manifestId = IMPEGDashConstants.MANIFESTID_TIMEBASED;
			
		}	
		
		return chunkId;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	/**
	 * Boxes the int field, so an unparsed name gives -1, never null.
	 */
	public Integer getRepresentationId()
	{
		return representationId;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public int getChunkFormat()
	{
		return chunkFormat;
	}

	public int getChunkType()
	{
		return chunkType;
	}

	public boolean isInit()
	{
		return init;
	}

	public long getChunkNumber()
	{
		return chunkNumber;
	}

	public long getChunkNumberOffset()
	{
		return chunkNumberOffset;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public int getManifestProfile()
	{
		return manifestProfile;
	}

	public int getManifestId()
	{
		return manifestId;
	}
	
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public String getMimeType()
	{
		return mimeType;
	}
	
}
