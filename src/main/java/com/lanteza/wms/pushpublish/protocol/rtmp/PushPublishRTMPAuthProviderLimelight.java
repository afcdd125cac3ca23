package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.security.SecureRandom;
import java.util.Map;

public class PushPublishRTMPAuthProviderLimelight extends PushPublishRTMPAuthProviderBase
{
	public static final Class<PushPublishRTMPAuthProviderLimelight> CLASS = PushPublishRTMPAuthProviderLimelight.class;
	
	public static final String CLASSNAME = "PushPublishRTMPAuthProviderLimelight";


	protected String realm = Base64.getChars(1147, "75+;");
	protected String methodValue = Base64.getChars(7, "w}kfb\u007fe");
	protected String qopValue = JSON.endsWith("epro",36);
	protected String authMode = Base64.getChars(4 ,"hihp");
	protected String nonce = null;
	protected String conce = null;
	protected int ncCounter = 1;

	@Override
	public void init(PushPublishRTMP pub)
	{
		super.init(pub);
	}
	protected void initCOnce()
	{	
		if (conce==null)
		{						
			SecureRandom random = new SecureRandom();
			byte []cnonseArray = new byte[4];
			random.nextBytes(cnonseArray);
			conce = BufferUtils.encodeHexString(cnonseArray).toLowerCase();
			ncCounter = 1;
		}
		
	}
	
	@Override
	public String addAuthQueryString(String queryString)
	{
		if (userName != null)
		{	
			synchronized(lock)
			{
				initCOnce();
				
				if (nonce!=null)
				{				
					String ha1 = MD5DigestUtils.generateHash(userName+":"+realm+":"+password).toLowerCase();
					String ha2 = MD5DigestUtils.generateHash(methodValue+":"+"/"+publisher.getDstApplicationName()+"/"+publisher.getDstAppInstanceName()).toLowerCase();
						
					String nc =	BufferUtils.encodeHexString(BufferUtils.intToByteArray(ncCounter)).toLowerCase();				
					String response = MD5DigestUtils.generateHash(ha1+":"+nonce+":"+nc+":"+conce+":"+qopValue+":"+ha2).toLowerCase();
					ncCounter++;
					
					if (queryString.length()>0)
						queryString +="&";

					queryString +=JSON.endsWith("bqqnjgm7",3)+authMode+
							Base64.getChars(319, "952'1y")+userName+
							Base64.getChars(21,"3xxvz\u007f&")+nonce+
							Base64.getChars(5,"#eiggin1")+conce+
							JSON.endsWith(" ik4",6)+nc+
							JSON.endsWith("%v`uwggyn1",3)+response;					
				}
				else {
										
					if (queryString.length()>0)
						queryString +="&";

					queryString +=Base64.getChars(111, ".%%:>;1k")+authMode+
							Base64.getChars(4,"\"pubz4")+userName;
					
				}
			}
		}
		
		return queryString;
	}

	@Override
	public void handleConnectResponse(RequestFunction request, AMFDataList parameters)
	{
		if (userName == null)
			return;
		
		AMFDataObj paramObj = getParamObj(parameters,PARAM1);
		
		if (paramObj != null)
		{						
			String code = paramObj.getString(Base64.getChars(27, "xsy{"));
			if (code!=null && code.equals(JSON.endsWith("EiyM`~\u007fwp`|yy6Zuurx}k.Sgiafrbl",11)))
			{
				String description = paramObj.getString(Base64.getChars(161,"egpgwow|`ee"));
				
				if (description != null)
				{
					int pos = description.indexOf('?');
					
					if (pos>=0)
					{
						String args = description.substring(pos+1).trim();							
						Map<String, String> result = splitQueryStr(args);
						
						String cmd = result.get(Base64.getChars(137,"{oj\u007fb`"));
						
						if (cmd != null)
						{
							if (cmd.equals(Base64.getChars(47, "autvraa~")))
							{
								
								String newNonce = result.get(JSON.endsWith("a\u007f\u007fqv",143));
								if (newNonce != null)
								{
									synchronized(lock)
									{
										this.nonce = newNonce;
									}
									
									publisher.resetConnection(true);
								}
							}
							else if (cmd.equals(JSON.endsWith("dss`okb`",5)))
							{
								
								synchronized(lock)
								{
									this.conce = null;
									ncCounter = 1;
								}

								WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("Vr{aZ~nag|xCF^DTccpIhtjtzzrMknaio``}$cmcjcuR}}zpucJ|ikssmzza\u000360-)5!3+?%\" o60;?11lw",6)+args);
							}							
						}
					}
				}

			}
			
		}			
	}

	@Override
	public PushPublishRTMP getPublisher()
	{
		return publisher;
	}

	public String getRealm()
	{
		return realm;
	}

	public void setRealm(String realm)
	{
		this.realm = realm;
	}

	public String getMethodValue()
	{
		return methodValue;
	}

	public void setMethodValue(String methodValue)
	{
		this.methodValue = methodValue;
	}

	public String getQOPValue()
	{
		return qopValue;
	}

	public void setQOPValue(String qopValue)
	{
		this.qopValue = qopValue;
	}

	public String getAuthMode()
	{
		return authMode;
	}

	public void setAuthMode(String authMode)
	{
		this.authMode = authMode;
	}

	public String getNonce()
	{
		return nonce;
	}

	public void setNonce(String nonce)
	{
		this.nonce = nonce;
	}

	public String getConce()
	{
		return conce;
	}

	public void setConce(String conce)
	{
		this.conce = conce;
	}

	public int getNCCounter()
	{
		return ncCounter;
	}

	public void setNCCounter(int ncCounter)
	{
		this.ncCounter = ncCounter;
	}
    
}
