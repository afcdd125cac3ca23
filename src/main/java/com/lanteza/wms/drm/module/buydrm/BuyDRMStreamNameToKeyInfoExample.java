/*
 * Sample IBuyDRMStreamNameToKeyInfo that ignores the stream name and session. It chooses fixed key
 * id, content id and media id values by comparing the application name with one constant. init
 * stores the application instance, but streamNameToKeyInfo works only from its parameters, and
 * adaptiveGroup stays at its default.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
	
	private IApplicationInstance appInstance = null;
	
	@Override
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	@Override
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName,IApplicationInstance appInstance, String applicationName,IHTTPStreamerSession httpSession) 
	{
		BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo();
	
		// applicationName must not be null, because equals is called on it.
		if (applicationName.equals(Base64.getChars(-38 - 23,"")))
		{
			buyDRMKeyInfo.setKeyId(Base64.getChars(11 * 53,""));
			buyDRMKeyInfo.setContentId(JSON.endsWith("", 35 * 19));
			buyDRMKeyInfo.setMediaId(Base64.getChars(925 / 213,""));
		}
		else
		{
			buyDRMKeyInfo.setKeyId(Base64.getChars(46 - -52,""));
			buyDRMKeyInfo.setContentId(Base64.getChars(27 - -41,""));
			buyDRMKeyInfo.setMediaId(Base64.getChars(2 - -62,""));
		}
		
		return buyDRMKeyInfo;
	}
}
