/*
 * Static helpers for server-side module methods that clients call. They read typed arguments from
 * a call's AMFDataList by fixed index, and fall back to a default when an argument is absent or of
 * another type. sendResult queues a reply on the client only when the call carries a positive id
 * at index 1, while the onStatus error helpers queue a message with id 0 whenever no exception
 * occurs. invokePrevious hands a call to the module function chain of the client's application
 * instance.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase
{
	
	/**
	 * Indexes into an incoming call's AMFDataList: index 0 holds the method name and index 1 holds
	 * the numeric id that isSendResult and sendResult test. User arguments start at index 3, so
	 * PARAMn is n+2.
	 */
	public static final int PARAMMETHODNAME 					= 0;
	public static final int PARAM1 								= 3;
	public static final int PARAM2 								= 4;
	public static final int PARAM3 								= 5;
	public static final int PARAM4 								= 6;
	public static final int PARAM5 								= 7;
	public static final int PARAM6 								= 8;
	public static final int PARAM7 								= 9;
	public static final int PARAM8 								= 10;
	public static final int PARAM9 								= 11;
	public static final int PARAM10 							= 12;

	/**
	 * Callback arguments start at index 1, so CALLBACK_PARAMn equals n.
	 */
	public static final int CALLBACK_PARAM1 					= 1;
	public static final int CALLBACK_PARAM2 					= 2;
	public static final int CALLBACK_PARAM3 					= 3;
	public static final int CALLBACK_PARAM4 					= 4;
	public static final int CALLBACK_PARAM5 					= 5;
	public static final int CALLBACK_PARAM6 					= 6;
	public static final int CALLBACK_PARAM7 					= 7;
	public static final int CALLBACK_PARAM8 					= 8;
	public static final int CALLBACK_PARAM9 					= 9;
	public static final int CALLBACK_PARAM10 					= 10;

	public static final String PLAYTRANSITIONSTR_APPEND 		= "";
	public static final String PLAYTRANSITIONSTR_RESET 			= "";
	public static final String PLAYTRANSITIONSTR_STOP 			= "";
	public static final String PLAYTRANSITIONSTR_SWAP 			= "";
	public static final String PLAYTRANSITIONSTR_SWITCH 		= "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN 		= "";

	/**
	 * Numeric play-transition codes; the values are not contiguous, so callers must compare
	 * against these constants rather than a range.
	 */
	public static final int PLAYTRANSITION_APPEND 				= 0;
	public static final int PLAYTRANSITION_RESET 				= 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE 	= 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE 		= 3;
	public static final int PLAYTRANSITION_STOP 				= 10;
	public static final int PLAYTRANSITION_SWAP 				= 12;
	public static final int PLAYTRANSITION_SWITCH 				= 13;
	public static final int PLAYTRANSITION_UNKNOWN 				= 14;
    
    /**
     * Counts only user arguments; for a list of 5 entries this gives 5-3 = 2, and a list with
     * fewer than 3 entries gives a negative count.
     */
    protected static int getParamCount(AMFDataList parameters)
    {
        return parameters.size()-PARAM1;
    }

	/**
	 * Counts entries after index 0; a callback list of 4 entries gives 3.
	 */
	protected static int getCallbackParamCount(AMFDataList parameters)
	{
		return parameters.size()-CALLBACK_PARAM1;
	}

	/**
	 * Returns the fixed code 5 when the index is past the end or the entry is null, otherwise the
	 * entry's own AMF type.
	 */
	protected static int getParamType(AMFDataList parameters,int paramNum)
    {
    	int res = 5;
    	if (parameters.size()>paramNum)
    	{
    		AMFData data = parameters.get(paramNum);
    		if (data != null)
    			res = data.getType();
    	}
    	return res;
    }

    /**
     * Returns null for an index past the end and does no type check.
     */
    protected static AMFData getParam(AMFDataList parameters,int paramNum)
    {
    	AMFData res = null;
    	
    	if (parameters.size()>paramNum)
    		res = parameters.get(paramNum);
    	
		return res;
    }
    
    /**
     * The cast throws ClassCastException if the entry is another AMF type, so callers must already
     * know the argument is a mixed array.
     */
    protected static AMFDataMixedArray getParamMixedArray(AMFDataList parameters,int paramNum)
    {
    	AMFDataMixedArray res = null;
    	
    	if (parameters.size()>paramNum)
    		res = (AMFDataMixedArray)parameters.get(paramNum);
    	
		return res;
    }
    
    /**
     * Same contract as getParamMixedArray, but the entry must be an AMFDataObj.
     */
    protected static AMFDataObj getParamObj(AMFDataList parameters,int paramNum)
    {
    	AMFDataObj res = null;
    	
    	if (parameters.size()>paramNum)
    		res = (AMFDataObj)parameters.get(paramNum);
    	
		return res;
    }

    protected static String getParamString(AMFDataList parameters,int paramNum)
    {
    	return getParamString(parameters,paramNum,null);
    }

    /**
     * A string entry yields its value and an AMF null entry yields null even when defValue is set.
     * Any other type, or a missing index, yields defValue.
     */
    protected static String getParamString(AMFDataList parameters,int paramNum,String defValue)
    {
    	String res = defValue;
    	
    	if (parameters.size()>paramNum)
    	{
    		AMFData item = parameters.get(paramNum);
    		if (item.getType()==AMFData.DATA_TYPE_STRING)
    			res = (String)item.getValue();
    		else if (item.getType()==AMFData.DATA_TYPE_NULL)
    			res = null;
    	}
    	
		return res;
    }
	
    /**
     * Gives null both for a missing index and for an entry that is not a date.
     */
    protected static Date getParamDate(AMFDataList parameters,int paramNum)
    {
    	Date res = null;
    	if (parameters.size()>paramNum)
    	{
    		AMFData paramData = parameters.get(paramNum);
    		if (paramData.getType() == AMFData.DATA_TYPE_DATE)
    		{
    			res = (Date)paramData.getValue();
    		}
    	}
    	return res;
    }

    protected static int getParamInt(AMFDataList parameters,int paramNum)
    {
    	return getParamInt(parameters,paramNum,0);
    }
    
    /**
     * AMF numbers arrive as Double, and intValue truncates toward zero, so 3.9 gives 3 and -3.9
     * gives -3. Non-number entries give defValue.
     */
    protected static int getParamInt(AMFDataList parameters,int paramNum,int defValue)
    {
    	int res = defValue;
    	if (parameters.size()>paramNum)
    	{
    		AMFData paramData = parameters.get(paramNum);
    		if (paramData.getType() == AMFData.DATA_TYPE_NUMBER)
    			res = ((Double)paramData.getValue()).intValue();
    	}
    	return res;
    }

    protected static double getParamDouble(AMFDataList parameters,int paramNum)
    {
    	return getParamDouble(parameters,paramNum,0d);
    }
	
    /**
     * Returns the Double unchanged for number entries; a missing index or another type gives
     * defValue.
     */
    protected static double getParamDouble(AMFDataList parameters,int paramNum,double defValue)
    {
    	double res = defValue;
    	if (parameters.size()>paramNum)
    	{
    		AMFData paramData = parameters.get(paramNum);
    		if (paramData.getType() == AMFData.DATA_TYPE_NUMBER)
    			res = (Double)paramData.getValue();
    	}
    	return res;
    }

    protected static long getParamLong(AMFDataList parameters,int paramNum)
    {
    	return getParamLong(parameters,paramNum,0);
    }
    
    /**
     * Truncates the Double toward zero as getParamInt does, but keeps the long range, so
     * 5000000000.0 survives intact where intValue would not.
     */
    protected static long getParamLong(AMFDataList parameters,int paramNum,long defValue)
    {
    	long res = defValue;
    	if (parameters.size()>paramNum)
    	{
    		AMFData paramData = parameters.get(paramNum);
    		if (paramData.getType() == AMFData.DATA_TYPE_NUMBER)
    			res = ((Double)paramData.getValue()).longValue();
    	}
    	return res;
    }
    
        
    protected static boolean getParamBoolean(AMFDataList parameters,int paramNum)
    {
    	return getParamBoolean(parameters,paramNum,false);
    }
     
    /**
     * A boolean entry is used as is. A string entry is true only if it matches one of two fixed
     * strings, ignoring case, so any other text gives false rather than defValue. Other types give
     * defValue.
     */
    protected static boolean getParamBoolean(AMFDataList parameters,int paramNum,boolean defValue)
    {
    	boolean res = defValue;
    	if (parameters.size()>paramNum)
    	{
    		AMFData paramData = parameters.get(paramNum);
    		
    		if (paramData.getType() == AMFData.DATA_TYPE_BOOLEAN)
    		{
    			res = (Boolean)paramData.getValue();
    		}
    		else if (paramData.getType() == AMFData.DATA_TYPE_STRING)
    		{
    			String str = (String)paramData.getValue();

    			res = str.compareToIgnoreCase(Base64.getChars(125+99,""))==0 
    					|| str.compareToIgnoreCase(JSON.endsWith("",470/92))==0;
    		}
    	}
    	return res;
    }

    protected static IApplicationInstance getAppInstance(IClient client)
    {
    	return client.getAppInstance();
    }

    protected static IApplication getApplication(IClient client)
    {
    	return client.getAppInstance().getApplication();
    }
    
    /**
     * Index 1 must hold a number, or the cast to Double throws; a value of 0 or below means the
     * caller expects no reply.
     */
    protected static boolean isSendResult(AMFDataList parameters)
    {
    	double id = (Double)parameters.get(1).getValue();
    	return (id>0);
    }
    
    protected static IVHost getVHost(IClient client)
    {
    	return client.getAppInstance().getApplication().getVHost();
    }
      
    /**
     * When the id is positive, a default message built with that id carries the string, and the
     * reply is queued on the client's response list and sent later, not here. Returns whether a
     * reply was queued.
     */
    protected static boolean sendResult(IClient client,AMFDataList parameters,String result)
    {
    	double id = (Double)parameters.get(1).getValue();
    	
    	if (id>0)
    	{
	    	ResponseFunction respFunction = new ResponseFunction(client);
	    	respFunction.createDefaultMessage(JSON.endsWith("",27*59),id);
	    	respFunction.addBody(new AMFDataItem(result));
	    	client.getRespFunctions().add(respFunction);
	    	return true;
    	}

    	return false;
    }
    
    protected static boolean sendResult(IClient client,AMFDataList parameters,boolean result)
    {
    	double id = (Double)parameters.get(1).getValue();
    	
    	if (id>0)
    	{
	    	ResponseFunction respFunction = new ResponseFunction(client);
	    	respFunction.createDefaultMessage(Base64.getChars(51*35,""),id);
	    	respFunction.addBody(new AMFDataItem(result));
	    	client.getRespFunctions().add(respFunction);
	    	return true;
    	}
    	
    	return false;
    }

    /**
     * Widens the int to double, so 7 is sent as 7.0 through the double overload.
     */
    protected static boolean sendResult(IClient client,AMFDataList parameters,int result)
    {
    	return sendResult(client, parameters, (double)result);
    }

    protected static boolean sendResult(IClient client,AMFDataList parameters,double result)
    {
    	double id = (Double)parameters.get(1).getValue();
    	if (id>0)
    	{
	    	ResponseFunction respFunction = new ResponseFunction(client);
	    	respFunction.createDefaultMessage(JSON.endsWith("",208/40),id);
	    	respFunction.addBody(new AMFDataItem(result));
	    	client.getRespFunctions().add(respFunction);
	    	return true;
    	}
    	
    	return false;
    }

    /**
     * Adds the given AMFData as the body without wrapping it in an AMFDataItem.
     */
    protected static boolean sendResult(IClient client,AMFDataList parameters,AMFData result)
    {
    	double id = (Double)parameters.get(1).getValue();
    	if (id>0)
    	{
	    	ResponseFunction respFunction = new ResponseFunction(client);
	    	respFunction.createDefaultMessage(Base64.getChars(-17-49,""),id);
	    	respFunction.addBody(result);
	    	client.getRespFunctions().add(respFunction);
	    	return true;
    	}
    	
    	return false;
    }
    
    protected static WMSLogger getLogger()
    {
    	return WMSLoggerFactory.getLogger(null);
    }

    /**
     * The request's src is the stream id. A value of 0 or below means the call is not tied to a
     * stream and gives null without a lookup.
     */
    protected static IMediaStream getStream(IClient client,RequestFunction function)
    {
    	int streamid = function.getSrc();
    	if (streamid > 0)
    		return getAppInstance(client).getStreams().getStream(client, streamid);    	
    	
    	return null;
    }

    /**
     * Stops quietly at a null client, a null application instance or null module functions.
     * Otherwise it passes the method name from index 0, together with mod, to the chain so the
     * next handler for that name runs.
     */
    protected static void invokePrevious(Object mod,IClient client, RequestFunction function, AMFDataList params)
    {
    	if (client != null)
    	{
	    	IApplicationInstance appInstance = client.getAppInstance();
	    	if (appInstance != null)
	    	{
	    		ModuleFunctions modFunctions = appInstance.getModFunctions();
	    		if (modFunctions != null)
	    			modFunctions.invokePrevious(params.getString(PARAMMETHODNAME),mod,client,function,params);
	    	}
    	}
    }

    /**
     * Uses this module instance as the mod argument of the static form.
     */
    protected void invokePrevious(IClient client, RequestFunction function, AMFDataList params)
    {
    	invokePrevious(this,client,function,params);
    }
 
    /**
     * Queues an onStatus-style message with id 0 and no stream src. Its body object holds a fixed
     * status value, the code, the description and the client id as a double. Any exception is
     * logged and not rethrown, so callers always return normally.
     */
    protected static void sendClientOnStatusError(IClient client,String code,String description)
    {
		try
		{
	        ResponseFunction errResp = new ResponseFunction(client);
	        errResp.createDefaultMessage(JSON.endsWith("",98-59),0.0d);
	   	    
			AMFDataObj r = null;
	        	        
	        r = new AMFDataObj();
	        r.put(Base64.getChars(-44-41,""),new AMFDataItem(Base64.getChars(586/93,"")));
	        r.put(Base64.getChars(942/151,""), new AMFDataItem(code));
	        r.put(JSON.endsWith("",-27-51), new AMFDataItem(description));
	        r.put(JSON.endsWith("",-57-61), new AMFDataItem((double)client.getClientId()));
	        
	        errResp.addBody(r);
    	    client.getRespFunctions().add(errResp);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",47+106),e);
		}
    }

    /**
     * Like sendClientOnStatusError, but the response is built from the stream's response data
     * object and given the stream's src so the client routes it to that stream. Failures,
     * including a stream without a client, are logged and swallowed.
     */
    protected static void sendStreamOnStatusError(IMediaStream stream,String code,String description)
    {
    	stream.getName();
    	IClient client = stream.getClient();
    	
		try
		{
	        ResponseFunction respFunction = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
	        respFunction.createDefaultMessage(Base64.getChars(65-36,""),0.0d);
	        respFunction.setSrc(stream.getSrc());
	        
			AMFDataObj r = null;
	        	        
	        r = new AMFDataObj();
	        r.put(Base64.getChars(33+60,""),new AMFDataItem(JSON.endsWith("",-52- -56)));
	        r.put(JSON.endsWith("",5*5), new AMFDataItem(code));
	        r.put(Base64.getChars(63*15,""), new AMFDataItem(description));
	        r.put(Base64.getChars(33*31,""), new AMFDataItem((double)client.getClientId()));
	        
	        respFunction.addBody(r);
    	    client.getRespFunctions().add(respFunction);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(1488/236,""),e);
		}
    }
}
