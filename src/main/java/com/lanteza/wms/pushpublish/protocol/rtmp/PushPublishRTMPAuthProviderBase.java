/*
 * Base for RTMP push-publish authentication providers: it holds the credentials and the publisher,
 * and adopts the publisher's lock in init so subclasses synchronize with it. Helpers read a
 * connect-response parameter object by index and parse query strings into maps.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;

import java.util.HashMap;
import java.util.Map;

public abstract class PushPublishRTMPAuthProviderBase implements IPushPublishRTMPAuthProvider
{
	public static final int PARAM1 = 3;
	
	protected PushPublishRTMP publisher = null;
	protected String userName = null;
	protected String password = null;
	/**
	 * Replaced by the publisher's lock in init; before init it is a private object.
	 */
	protected Object lock = new Object();
	

	@Override
	public void init(PushPublishRTMP pub)
	{
		this.publisher = pub;
		this.lock = pub.getLock();
	}
	
	protected AMFDataObj getParamObj(AMFDataList parameters, int index)
	{
		AMFDataObj paramObj = null;
		// If the list is too short, the result is null; for example, size 3 with index 3 gives
		// null.
		if(parameters.size() > index)
			paramObj = (AMFDataObj)parameters.get(index);
		
		return paramObj;
	}

	@Override
	public String getUserName()
	{
		return userName;
	}

	@Override
	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	@Override
	public String getPassword()
	{
		return password;
	}

	@Override
	public void setPassword(String password)
	{
		this.password = password;
	}

	@Override
	public PushPublishRTMP getPublisher()
	{
		return publisher;
	}

    /**
     * A null or empty input yields an empty map. Each piece splits at its first "=", so "a=b=c"
     * maps "a" to "b=c". Pieces without "=" map to null, and later duplicate keys overwrite
     * earlier ones.
     */
    public Map<String,String> splitQueryStr(String queryString)
    {
        Map<String, String> output = new HashMap<String, String>();
        
        if (queryString != null && queryString.length() > 0)
        {
        	String kvpairs[] = queryString.split(JSON.endsWith("Z$^",1));
        	for (int i=0;i<kvpairs.length;i++)
            {
                String kv = kvpairs[i];

                int idx = kv.indexOf("=");
                if(idx >= 0)
                {
	                String key = kv.substring(0, idx);
	                String value = kv.substring(idx+1);
	                output.put(key, value);
                }
                else
                	output.put(kv, null);
            }            
        }
        
        return output;
    }

}
