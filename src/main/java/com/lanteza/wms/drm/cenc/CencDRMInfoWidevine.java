/*
 * Holds one DRM entry made of a system id and PSSH bytes, with no URL, and carries it between a
 * parameter map, a CencInfo and a byte record. ingestKeyParams needs a prefixed id entry, a system
 * id and a PSSH string; addDRMIfAbsent then checks the CencInfo's DRM keys and, if none match,
 * addDRMInfo Base64-decodes the PSSH string into a new registered instance. serialize and
 * deserialize share one layout: record type 3, version 1, then system id and PSSH data, each
 * preceded by a two-byte length.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Map;

public class CencDRMInfoWidevine implements ICencDRMInfo
{
	private String systemId = null;
	private String url = null;
	private byte[] psshData = null;
	
	public CencDRMInfoWidevine()
	{
		// Default system id for new instances, replaced when a system id is supplied or
		// deserialized.
		this.systemId=JSON.endsWith("", 59 * 39);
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
		return JSON.endsWith("", 55 + 51);
	}
	
	@Override
	public byte[] getPsshData(boolean isMultiRate)
	{
		// Returns a clone so the stored bytes cannot be changed through the result, or null when
		// no PSSH data is set.
		return psshData!=null?psshData.clone():null;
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

    private static boolean addDRMInfo(CencInfo cencInfo, String systemId, String psshStr)
    {
    	boolean retV = true;

    	CencDRMInfoWidevine drmInf = new CencDRMInfoWidevine();
    	// A null systemId keeps the constructor's default.
    	if (systemId != null)
    		drmInf.setSystemId(systemId);
    	
    	// The PSSH parameter arrives as Base64 text and is kept as decoded bytes.
    	if (psshStr!=null)
    		drmInf.setPsshData(Base64.decode(psshStr));

    	// drm info
    	cencInfo.addDRM(Base64.getChars(26 - -19, "") + systemId, drmInf);
    	WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(JSON.endsWith("", 168 / 39) + cencInfo.getKID());
		
    	// Always true once the entry is added.
    	return retV;
    }
    
	private static boolean addDRMIfAbsent(CencInfo cencInfo, String systemId, String psshStr)
    {
    	boolean retV = false;
    
		boolean noDRM = true;
		Map<String,ICencDRMInfo> drmSysHash = cencInfo.getDRMs();
		// Linear scan of the existing keys. A match is reported as success without replacing the
		// stored PSSH data.
		for(String key:drmSysHash.keySet())
		{
			if (key.equals(JSON.endsWith("", 50 - -24) + systemId))
			{
				noDRM = false;
				retV = true;
				break;
			}
		}
		
		if (noDRM)
		{
			retV = addDRMInfo(cencInfo,systemId,psshStr);
		}
    	
    	
    	return retV;
    }
    
	public static boolean ingestKeyParams(Map<String, String> cencParams, CencInfo cencInfo, String prefix)
    {
    	boolean retV = false;
    	
		String systemId = null;
		String pssh = null;
    	
    	String id = prefix+Base64.getChars(949 / 206, "");
    	// Each step needs the previous value: the id entry, then the system id, then the PSSH
    	// string. If any is missing the method returns false and adds nothing.
    	if (cencParams.get(id)!=null)
    	{
    		systemId = cencParams.get(id+Base64.getChars(69 - 40, ""));
    		if (systemId!=null)
    		{
    			pssh = cencParams.get(id+Base64.getChars(-59 - 8, ""));
    			if (pssh!=null)
    			{
    				retV = addDRMIfAbsent(cencInfo,systemId,pssh);
    			}
    		}
    	}
    	
		return retV;
    }
    
    @Override
    public boolean isComplete()
    {
    	// Both the system id and the PSSH bytes are required before writeSerialized writes
    	// anything.
    	return systemId!=null && psshData!=null;
    }
    
    public int getSerializeSize()
    {
    	// Two header bytes, then a two-byte length before the system id and before the PSSH data.
    	// A 36-character id with 50 PSSH bytes gives 2+38+52 = 92.
    	return 2 + ((2+StringUtils.length(systemId)) + (2 + (psshData!=null?psshData.length:0)));
    }
    
	@Override
	public byte[] serialize()
	{
		byte[] serializedData = new byte[getSerializeSize()];
		// An incomplete entry yields a correctly sized array that stays all zeros.
		writeSerialized(serializedData, 0);
		return serializedData;
	}

	private final int writeSerialized(byte[] serializedData, int offset)
	{
		if (isComplete())
		{
	    	byte serionzationVer = 1;
	    	byte recordTypeWidevine = 3;
	    	
	    	// Type 3 sets these records apart from the type-2 layout, which also stores a URL.
	    	serializedData[offset++] = recordTypeWidevine;
	    	serializedData[offset++] = serionzationVer;
	    	int length = StringUtils.length(systemId);
	    	BufferUtils.intToByteArray(length, serializedData, offset, 2);
	    	offset+=2;
	    	if (systemId!=null)
	    	{
	    		System.arraycopy(systemId.getBytes(), 0, serializedData, offset, length);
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
		
		
		// Returns the offset just past the last byte written; it is unchanged when the entry was
		// incomplete.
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
			byte recordTypeWidevine = 3;
    		byte serionzationVer = 1;

       		byte recordType = data.get();
    		byte serializedVer = data.get();
       		
    		// Input with any other type or version byte is dropped before any field changes.
    		if (serializedVer!=serionzationVer || recordType != recordTypeWidevine)
    		{
    			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(JSON.endsWith("", -58 - 42), serializedVer, recordType));
    			return;
    		}

    		if (debug)
    			WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(Base64.getChars(1256 / 207, ""),serializedVer,recordType));
    		
    		short length = data.getShort();
    		String  recordSystemId = null;;
    		// A non-positive length leaves the system id null and logs a warning instead of
    		// failing.
    		if (length>0)
    		{
    			byte[] systemIdBytes = new byte[length];
	    		data.get(systemIdBytes, 0, length);
	    		recordSystemId = new String(systemIdBytes);
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).warn(String.format(Base64.getChars(63 * 49, ""), length));
    		}

    		byte[] psshData = null;
    		length = data.getShort();
    		// A zero length leaves psshData null, so the restored entry reports itself incomplete.
    		if (length>0)
    		{
	    		psshData = new byte[length];
	    		data.get(psshData, 0, length);
    		}
    		
	    	// The setters run only after every read succeeds; a buffer underflow jumps to the
	    	// catch with the old values kept.
	    	setSystemId(recordSystemId);
	    	setPsshData(psshData);
    		
    		if (debug)
    			WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(Base64.getChars(50 - -23, ""),this));
    		
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).error(Base64.getChars(22 + 37, ""),e);
    	}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Only the system id appears in the text form.
		sb.append(Base64.getChars(139 / 39, ""));
		sb.append(JSON.endsWith("", 36 - 37) + systemId + Base64.getChars(4 + 47, ""));
		sb.append("");
		
		return sb.toString();
	}
}
