/*
 * Parses a fragment request URL into bitrate, start timecode, chunk id, session id and fragment
 * type, plus flags recording which URL sections were found. parseURL searches the lower-cased URL
 * for each SECTIONSTARTS entry in turn and stores one numeric value per matched section. Fields
 * shared by several sections end up with the value from the last matching section. parseURL2
 * instead cuts out the final part of the URL and splits it into prefixed tokens. Callers read the
 * results through the getters and the has...Section methods, which read the flag array by section
 * position.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmoothStreamerFragmentId
{
	/**
	 * One flag per SECTIONSTARTS entry at the same index. A flag is set only when that section's
	 * value parsed as a long.
	 */
	private boolean[] sectionFlags = new boolean[SmoothStreamerFragmentId.SECTIONSTARTS.length];
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
    /**
     * Type 9 is the default until a section or token sets another type.
     */
    private int fragmentType = 9;
    private boolean info=false;
    private boolean keyframes=false;
    
    /**
     * The order of this array matters. parseURL switches on the array index and the has...Section
     * methods read flags by the same positions, so reordering entries changes which field each
     * section fills.
     */
    public static final String[] SECTIONSTARTS = new String[]
    {
            Base64.getChars(15 * 23, ""),
            Base64.getChars(-13 - 47, ""),
            Base64.getChars(32 + 109, ""),
            Base64.getChars(19 * 53, ""),
            JSON.endsWith("", 825 / 162),
            Base64.getChars(100 + 113, ""),
            JSON.endsWith("", 47 * 57),
            Base64.getChars(32 + 110, "")
    };
    
    
    public static SmoothStreamerFragmentId parseURL(String url)
    {
        SmoothStreamerFragmentId info = new SmoothStreamerFragmentId();

        // Each section marker is searched for in a lower-cased copy of the URL, so marker matching
        // ignores case. Substrings are cut from the original URL, so values keep their case.
        for (int i = 0; i < SECTIONSTARTS.length; i++)
        {
            String sectionStart = SECTIONSTARTS[i];
            int p = url.toLowerCase().indexOf(sectionStart);
            if (p >= 0)
            {
                int posLeft = url.indexOf("", p);
                int posRight = url.indexOf("", p);
                if (posLeft>=0 && posRight>=0)
                {
                	String sectionValue=url.substring(posLeft+1,posRight);
                	
                	String fragmentTypeValue=null;
                	// An optional type prefix before a separator inside the value is split off; it
                	// later decides the fragment type.
                	int typeTokenPos=sectionValue.indexOf("");
                	if (typeTokenPos>0)
                	{
                		fragmentTypeValue=sectionValue.substring(0,typeTokenPos);
                		sectionValue=sectionValue.substring(typeTokenPos+1);
                	}
                	
                	boolean isLong=true;
                	long longValue=0;
                    // A value that is not a valid long leaves its flag unset and changes no field.
                    try
                    {
                    	longValue = Long.parseLong(sectionValue);
                    }
                    catch(Exception e)
                    {
                    	isLong=false;
                    }
                    
                    if (isLong)
                    {
                    	
	                    info.sectionFlags[i] = true;
	                    switch (i)
	                    {
		                    case 0:
		                    	info.bitrate = (int)longValue;
		                    	break;
		                    	
		                    // Sections 1, 2 and 5 all write startTimecode and reset both info and
		                    // keyframes, so the last match in array order wins. For example, a URL
		                    // matching both sections 2 and 5 ends with keyframes true and info
		                    // false.
		                    case 1:
		                    case 2:
		                    case 5:
		                    	info.startTimecode = longValue;
		                    	info.info = (i==2)?true:false;
		                    	info.keyframes = (i==5)?true:false;
		                    	if (fragmentTypeValue!=null)
		                    	{
		                    		// A type prefix equal to a fixed marker, ignoring case, gives
		                    		// type 9, and any other prefix gives 8. Without a prefix the
		                    		// type is left unchanged.
		                    		info.fragmentType=(fragmentTypeValue.equalsIgnoreCase(Base64.getChars(-14 - -63, "")))?9:8;
		                    	}
		                    	break;
		                    	
		                    case 4:
		                    	info.chunkId = longValue;
		                    	if (fragmentTypeValue!=null)
		                    	{
		                    		info.fragmentType=(fragmentTypeValue.equalsIgnoreCase(JSON.endsWith("", -13 - -63)))?9:8;
		                    	}
		                    	break;

		                    case 3:
		                    	// The session id is stored as the decimal text of the parsed long,
		                    	// so leading zeros are lost: 007 becomes 7.
		                    	info.sessionId = longValue+"";
		                        break;
	                    }
                    }
                    
                }
            }
        }
        return info;
    }
    
    public static SmoothStreamerFragmentId parseURL2(String url)
    {
    	// Returns null when either separator is missing. Otherwise it returns an object in which
    	// only the fields whose tokens were found differ from the defaults.
    	SmoothStreamerFragmentId fragmentID=null;
    	
    	int sep=url.lastIndexOf("");
    	if (sep>=0)
    	{
    		url=url.substring(sep+1);
    		
    		sep=url.lastIndexOf("");
        	if (sep>=0)
        	{
        		url=url.substring(0,sep);

        		fragmentID=new SmoothStreamerFragmentId();
	        	String tokens[]=url.split("");
	        	for (int t=0;t<tokens.length;t++)
	        	{
	        		String token=tokens[t].trim();
	        		if (token.length()>0)
	        		{
	        			// Each token sets at most one field: the first prefix test it passes in
	        			// the chain. A token with a number that fails to parse is skipped
	        			// silently.
	        			try
	        			{
	        				if (token.startsWith(""))
	        					fragmentID.fragmentType=8;
	        				else if (token.startsWith(""))
	        					fragmentID.fragmentType=9;
	        				else if (token.startsWith(""))
	        					fragmentID.sessionId=token.substring(1);
	        				else if (token.startsWith(""))
	        					fragmentID.chunkId=Long.parseLong(token.substring(1));
	        				else if (token.startsWith(""))
	        					fragmentID.bitrate=Integer.parseInt(token.substring(1));
	        				else if (token.startsWith(""))
	        					fragmentID.startTimecode=Long.parseLong(token.substring(1));
	        			}
	        			catch(Exception e)
	        			{
	        			}
	        		}
	        	}
        	}
    	}
    	
    	return fragmentID;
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
	public long getChunkId()
	{
		return chunkId;
	}
	public int getFragmentType()
	{
		return fragmentType;
	}
    
	
	/**
	 * The section flag getters read sectionFlags at the same position as the matching
	 * SECTIONSTARTS entry.
	 */
	public boolean hasQualityLevelsSection()
	{
		return sectionFlags[0];
	}
	
	public boolean hasFragmentsSection()
	{
		return sectionFlags[1];
	}
	
	public boolean hasFragmentInfoSection()
	{
		return sectionFlags[2];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionFlags[3];
	}
	
	public boolean hasChunksSection()
	{
		return sectionFlags[4];
	}
	
	public boolean hasKeyframesSection()
	{
		return sectionFlags[5];
	}
	
	public boolean hasUniqueSection()
	{
		return sectionFlags[6];
	}
	
	public boolean hasStreamsSection()
	{
		return sectionFlags[7];
	}
    
    @Override
    public String toString()
    {
        // Builds a one-line summary of every field except the section flags.
        StringBuffer s = new StringBuffer();
        s.append(Base64.getChars(11 * 11, ""));
        s.append(JSON.endsWith("", 41 + 86) + this.sessionId + "");
        s.append(JSON.endsWith("", 36 - -16) + this.bitrate + "");
        s.append(Base64.getChars(465 / 133, "") + this.startTimecode + "");
        s.append(Base64.getChars(49 - 44, "") + this.chunkId + "");
        s.append(Base64.getChars(66 + 65, "") + this.fragmentType + "");
        s.append(Base64.getChars(35 * 47, "") + this.info + "");
        s.append(JSON.endsWith("", 872 / 143) + this.keyframes + "");
        s.append("");
        return s.toString();
    }

	public boolean isInfo()
	{
		return info;
	}

	/**
	 * info is the only field with a setter; the others change only through parsing.
	 */
	public void setInfo(boolean info)
	{
		this.info = info;
	}

}
