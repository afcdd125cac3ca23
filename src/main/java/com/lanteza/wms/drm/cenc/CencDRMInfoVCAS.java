/*
 * Holds one DRM entry made of a system id, a URL and optional PSSH bytes, and moves it between a
 * string parameter map, a CencInfo and a flat byte record. ingestKeyParams reads prefixed entries
 * from the map and may split the URL value into several URLs. Each URL goes to addDRMIfAbsent,
 * which scans the CencInfo's DRM keys before addDRMInfo builds and registers a new instance.
 * serialize sizes a buffer with getSerializeSize and fills it through writeSerialized, and
 * deserialize reads that same layout back into the three fields.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Map;

public class CencDRMInfoVCAS implements ICencDRMInfo
{
	private String systemId = null;
	private String url = null;
	private byte[] psshData = null;
	
	public CencDRMInfoVCAS()
	{
		// Gives every new instance a default system id; setSystemId or deserialize can replace it
		// later.
		this.systemId=Base64.getChars(665 / 121, "");
	}

	@Override
	public void setSystemId(String systemId)
	{
		this.systemId = systemId;
	}

	@Override
	public String getSystemId()
	{
		return systemId;
	}
	
	@Override
	public String getURL()
	{
		return url;
	}
	
	@Override
	public void setURL(String url)
	{
		this.url = url;
	}
	
	@Override
	public String getMPEGDashCPSubElements(boolean isMultiRate)
	{
		return null;
	}

	@Override
	public String getSystemName()
	{
		return JSON.endsWith("", 67 + 67);
	}
	
	@Override
	public byte[] getPsshData(boolean isMultiRate)
	{
		byte[] retV = null;
		
		// Explicit PSSH bytes win and are cloned, so callers cannot alter the stored array through
		// the result.
		if (psshData != null)
			retV = psshData.clone();
		else
		{
			// Without stored PSSH bytes the payload is built from the URL: a four-byte length,
			// then the URL bytes in the platform charset. A 10-byte URL gives a 14-byte array
			// holding 10 in its first four bytes. A null url throws NullPointerException here.
			byte[] urlStrBytes = url.getBytes();
			retV = new byte[4+urlStrBytes.length];
			BufferUtils.intToByteArray(urlStrBytes.length, retV, 0, 4);
			System.arraycopy(urlStrBytes, 0, retV, 4, urlStrBytes.length);
		}
		
		return retV;
	}
	
	@Override
	public void setPsshData(byte[] psshData)
	{
		this.psshData = psshData;
	}

	@Override
	public String getNameSpaces()
	{
		return null;
	}

	@Override
	public boolean supportsKeyGeneration()
	{
		return false;
	}
	
	@Override
	public byte[] generateKey(byte[] calculatedHash)
	{
		return null;
	}
	
	@Override
	public void updateKeyInfo(byte[] key, byte[] keyHash)
	{
	}

    private static boolean addDRMInfo(CencInfo cencInfo, String url, String systemId)
    {
    	boolean retV = true;

    	// A null systemId leaves the constructor's default in place; the URL is set
    	// unconditionally.
    	CencDRMInfoVCAS drmInf = new CencDRMInfoVCAS();
    	if (systemId != null)
    		drmInf.setSystemId(systemId);
    	drmInf.setURL(url);
    	// drm info
    	cencInfo.addDRM(JSON.endsWith("", -30 - 34) + systemId + "" + url, drmInf);
    	WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(Base64.getChars(47 * 33, "") + cencInfo.getKID());
		
    	// Always true, since nothing in the method changes retV.
    	return retV;
    }
    
	private static boolean addDRMIfAbsent(CencInfo cencInfo, String url, String systemId)
    {
    	boolean retV = false;
    
		boolean noDRM = true;
		Map<String,ICencDRMInfo> drmSysHash = cencInfo.getDRMs();
		// Linear scan over the existing DRM keys. A matching key counts as success and stops the
		// scan without adding anything.
		for(String key:drmSysHash.keySet())
		{
			if (key.equals(Base64.getChars(63 * 19, "") + systemId + "" +url))
			{
				noDRM = false;
				retV = true;
				break;
			}
		}
		
		if (noDRM)
		{
			// The URL is trimmed before it is stored, so the single-URL path in ingestKeyParams
			// also ends up with a trimmed value.
			retV = addDRMInfo(cencInfo,url.trim(),systemId);
		}
    	
    	
    	return retV;
    }

	public static boolean ingestKeyParams(Map<String, String> cencParams, CencInfo cencInfo, String prefix)
    {
    	boolean retV = false;
    	
		String url = null;
		String systemId = null;
    	
    	// All map lookups use this prefixed id; nothing happens unless the id entry itself is
    	// present, then a system id and then a URL.
    	String id = prefix+Base64.getChars(21 * 51, "");
    	if (cencParams.get(id)!=null)
    	{
    		systemId = cencParams.get(id+Base64.getChars(90 + 24, ""));
    		if (systemId!=null)
    		{
    			url = cencParams.get(id+JSON.endsWith("", -10 - -33));
    			if (url!=null)
    			{
    				String[] urls = url.split(JSON.endsWith("", 17 * 37));
    				// With several URLs the results are ORed, so the call reports true if any URL
    				// was added or already present.
    				if (urls.length>1)
    				{
    					for(String urlElem:urls)
    					{
    						retV |= addDRMIfAbsent(cencInfo, urlElem.trim(),systemId);
    					}
					}
					else
					{
						retV = addDRMIfAbsent(cencInfo, url,systemId);
					}
    			}
    		}
    	}
    	
		return retV;
    }
    
    @Override
    public boolean isComplete()
    {
    	// serialize writes a record only when this returns true.
    	return url!=null && systemId!=null;
    }

    public int getSerializeSize()
    {
    	// Two header bytes, then a two-byte length before each of system id, URL and PSSH data. A
    	// 36-character system id, a 20-character URL and no PSSH give 2+38+22+2 = 64.
    	return 2 + (2+StringUtils.length(systemId)) + (2+StringUtils.length(url) + (2 + (psshData!=null?psshData.length:0)));
    }
    
	@Override
	public byte[] serialize()
	{
		byte[] serializedData = new byte[getSerializeSize()];
		// If the entry is incomplete, writeSerialized writes nothing and the returned array stays
		// all zeros.
		writeSerialized(serializedData, 0);
		return serializedData;
	}

	private final int writeSerialized(byte[] serializedData, int offset)
	{
		if (isComplete())
		{
	    	byte serionzationVer = 1;
	    	byte recordTypeVCAS = 2;
	    	
	    	// Record type first, then version; deserialize rejects input unless both bytes match
	    	// these values.
	    	serializedData[offset++] = recordTypeVCAS;
	    	serializedData[offset++] = serionzationVer;
	    	int length = StringUtils.length(systemId);
	    	// Lengths are stored in two bytes, matching the getShort reads in deserialize.
	    	BufferUtils.intToByteArray(length, serializedData, offset, 2);
	    	offset+=2;
	    	if (systemId!=null)
	    	{
	    		System.arraycopy(systemId.getBytes(), 0, serializedData, offset, length);
	        	offset+=length;
	    	}
	    	length = StringUtils.length(url);
	    	BufferUtils.intToByteArray(length, serializedData, offset, 2);
	    	offset+=2;
	    	if (url!=null)
	    	{
	    		byte[] data = url.getBytes();
	    		System.arraycopy(url.getBytes(), 0, serializedData, offset, length);
	        	offset+=length;
	    	}
	    	
	    	length = 0;
	    	if (psshData!=null)
	    		length = psshData.length;
	    
	    	BufferUtils.intToByteArray(length, serializedData, offset, 2);
	    	offset+=2;
	    
	    	if (length!=0)
	      	{
	    		System.arraycopy(psshData, 0, serializedData, offset, length);
	    		offset+=length;
	    	}
		}
		
		
		// Returns the offset just past the last byte written, or the unchanged offset when nothing
		// was written.
		return offset;
	}
	
	@Override
	public void deserialize(byte[] serializedData)
	{
		deserialize(ByteBuffer.wrap(serializedData));
	}
	
	public void deserialize(ByteBuffer data)
	{
		
		try
    	{
   	    	boolean debug = false;
			byte recordTypeVCAS = 2;
    		byte serionzationVer = 1;

       		// ByteBuffer reads big-endian by default, so the two-byte lengths are decoded in that
       		// order.
       		byte recordType = data.get();
    		byte serializedVer = data.get();
       		
    		// A wrong type or version returns early and leaves the current fields untouched.
    		if (serializedVer!=serionzationVer || recordType != recordTypeVCAS)
    		{
    			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(Base64.getChars(105 + 92, ""), serializedVer, recordType));
    			return;
    		}

    		if (debug)
    			WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(String.format(Base64.getChars(82 + 43, ""),serializedVer,recordType));
    		
    		short length = data.getShort();
    		String  recordSystemId = null;;
    		// A zero or negative length leaves the system id null and only logs a warning.
    		if (length>0)
    		{
    			byte[] systemIdBytes = new byte[length];
	    		data.get(systemIdBytes, 0, length);
	    		recordSystemId = new String(systemIdBytes);
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).warn(String.format(Base64.getChars(109 - 24, ""), length));
    		}
    		
    		length = data.getShort();
    		String  recordURL = null;;
    		if (length>0)
    		{
	    		byte[] recordURLBytes = new byte[length];
	    		data.get(recordURLBytes, 0, length);
	    		recordURL = new String(recordURLBytes);
	    		
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).warn(String.format(JSON.endsWith("", 36 - 28), length));
    		}
    		
    		byte[] psshData = null;
    		length = data.getShort();
    		if (length>0)
    		{
	    		psshData = new byte[length];
	    		data.get(psshData, 0, length);
    		}
    		
	    	// The fields are assigned only after all three parts are read, so a short buffer
	    	// throws before any change and the catch leaves the object as it was.
	    	setSystemId(recordSystemId);
	    	setURL(recordURL);
	    	setPsshData(psshData);
    		
    		if (debug)
    			WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(String.format(Base64.getChars(127 - 14, ""),this));
    		
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).error(JSON.endsWith("", -9 - 5),e);
    	}
	}
		
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Builds a readable form from the system id and URL only; PSSH bytes are left out.
		sb.append(JSON.endsWith("", 19 * 53));
		sb.append(JSON.endsWith("", 422 / 62) + systemId + Base64.getChars(35 * 5, ""));
		sb.append(JSON.endsWith("", 968 / 235) + url + "");
		sb.append("");
		
		return sb.toString();
	}
}
