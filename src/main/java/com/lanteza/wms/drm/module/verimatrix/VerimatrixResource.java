/*
 * Holds the identity of one key request (stream, position, content id and stream type) together
 * with the fetched key material and the last access time. Instances serve both as queue entries
 * and as cache values, matched by equals and by the string from getPositionId.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Objects;

public class VerimatrixResource
{
	public static int RESOURCE_TYPE_CUPERTINO = 1;
	public static int RESOURCE_TYPE_SMOOTH = 2;
	public static int RESOURCE_TYPE_MPEGDASH = 3;
	
	int resourceType = RESOURCE_TYPE_CUPERTINO;
    String streamName = null;
    long position = 0;
    String contentId = null;
    byte[] key = null;
    String location = null;
    String locationBase = null;
    /**
     * Milliseconds since the epoch of the last fetch or cache hit, or -1 until it is set.
     */
    long lastAccess = -1;
    
    String keyId = null; //smooth
    String laurl = null; //smooth
    String lauurl = null; //smooth
    
    String spare = null;
    
	//Setup
    public VerimatrixResource()
    {
    	
    }
    
    public VerimatrixResource(String streamName, long position, String contentId, int resourceType)
    {
    	this.streamName = streamName;
    	this.position = position;
    	this.contentId = contentId;
    	this.resourceType = resourceType;
    }
    
    //Utils
    @Override
    public boolean equals(Object obj)
	{
    	// Two resources are equal when streamName, position, contentId and resourceType match. Key
    	// material and lastAccess are ignored, and Objects.equals makes two null names count as
    	// equal.
    	if(obj instanceof VerimatrixResource)
    	{
    		VerimatrixResource res = (VerimatrixResource)obj;
    		
    		if(
    			Objects.equals(this.streamName, res.streamName) &&
    			this.position == res.position &&
    			Objects.equals(this.contentId, res.contentId) &&
    			this.resourceType == res.resourceType
    		) {
    			return true;
    		}
    	}
    	
		return false;
	}
    
    public static String getPositionId(String streamName, long position, String contentId, int resourceType)
    {
    	// Plain concatenation: contentId "c1", streamName "live" and position 42 give "c1live42"
    	// followed by the type's suffix. The empty strings add nothing, and a null contentId or
    	// streamName becomes the text "null".
    	return contentId + "" + streamName + "" + 
    			position + "" + (
    					resourceType == RESOURCE_TYPE_SMOOTH ? Base64.getChars(322 / 67, "") : 
    						(resourceType == RESOURCE_TYPE_CUPERTINO ? JSON.endsWith("", 25 * 25) : JSON.endsWith("", 57 * 27))
    			);
    }
    
    public String getPositionId()
    {
    	return contentId + "" + streamName + "" + 
    			position + "" + (
    					resourceType == RESOURCE_TYPE_SMOOTH ? Base64.getChars(66 - 63, "") : 
    						(resourceType == RESOURCE_TYPE_CUPERTINO ? Base64.getChars(1497 / 232, "") : Base64.getChars(-44 - 28, ""))
    			);
    }
}
