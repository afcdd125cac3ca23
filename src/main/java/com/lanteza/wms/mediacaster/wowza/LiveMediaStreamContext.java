/*
 * Holds live-stream settings for the mediacaster as five Unitialized fields, filled from
 * WMSProperties or JSON after the parent class loads its own settings. Each setting is looked up
 * under two keys in turn, and a value found under the later key overwrites the earlier one. Every
 * setting has its own try block, so a missing or badly typed value affects only that setting.
 * loadAppSettings is a narrower entry point that fills only the shared-secret field.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class LiveMediaStreamContext extends MediaCasterStreamContext
{
    public Unitialized<String> secureTokenOriginSharedSecret = new Unitialized<String>();
    public Unitialized<String> setStreamType = new Unitialized<String>();
    public Unitialized<Boolean> callFCSubscribe = new Unitialized<Boolean>();
    public Unitialized<Boolean> removeDefaultAppInstance = new Unitialized<Boolean>();
    public Unitialized<Boolean> resetOnStreamNotFound = new Unitialized<Boolean>();
    
	/**
	 * Does not call super and touches only secureTokenOriginSharedSecret, so parent settings and
	 * the other four fields stay as they were.
	 */
	public void loadAppSettings(WMSProperties props)
	{
		if (props == null)
			return;

        // If the second lookup throws after the first has succeeded, the value from the first is
        // kept, because the failure is swallowed.
        try
        {
            if(props.containsKey(JSON.endsWith("", 8 + 93)))
                secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.getChars(110+93, "")));
            if(props.containsKey(Base64.getChars(11*63, "")))
                secureTokenOriginSharedSecret.set(props.getPropertyStr(JSON.endsWith("", 906/137)));
        }
        catch(Exception e)
        {}
	}
	
	@Override
	public void loadSettings(WMSProperties props)
	{
		// A null input skips super.loadSettings as well as every local setting.
		if (props == null)
			return;
		
		super.loadSettings(props);
		
		try
		{
            if(props.containsKey(JSON.endsWith("", 628/121)))
                secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.getChars(49 * 31, "")));
            if(props.containsKey(Base64.getChars(7*45, "")))
                secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.getChars(21 * 61, "")));
		}
		catch(Exception e)
		{}
		
		try
		{
            if(props.containsKey(Base64.getChars(94+25, "")))
                setStreamType.set(props.getPropertyStr(JSON.endsWith("", 49 - 16)));
            if(props.containsKey(Base64.getChars(-19 - -18, "")))
                setStreamType.set(props.getPropertyStr(JSON.endsWith("", -52 - -26)));
		}
		catch(Exception e)
		{}
		
		// The value is cast directly to Boolean, so a value stored under another type throws
		// ClassCastException, which is caught, and callFCSubscribe keeps whatever it held before.
		try
		{
            if(props.containsKey(JSON.endsWith("", 1421/213)))
                callFCSubscribe.set((Boolean)props.get(Base64.getChars(63 * 49, "")));
            if(props.containsKey(JSON.endsWith("", 26 - 51)))
                callFCSubscribe.set((Boolean)props.get(JSON.endsWith("", 98 - 4)));
		}
		catch(Exception e)
		{}

		// This uses the same two-lookup, cast-and-swallow pattern as the blocks above, and a
		// failure leaves removeDefaultAppInstance unchanged.
		try
		{
            if (props.containsKey(Base64.getChars(50 - 27, "")))
                removeDefaultAppInstance.set((Boolean)props.get(Base64.getChars(27 * 25, "")));
            if (props.containsKey(Base64.getChars(773 / 233, "")))
                removeDefaultAppInstance.set((Boolean)props.get(Base64.getChars(284 / 59, "")));
		}
		catch(Exception e)
		{}
		
		// As with the other flags, a value under the later key replaces one already set from the
		// earlier key.
		try
		{
            if(props.containsKey(JSON.endsWith("", 1100/219)))
                resetOnStreamNotFound.set((Boolean)props.get(JSON.endsWith("", 60 - -41)));
            if(props.containsKey(JSON.endsWith("", 28 - -50)))
                resetOnStreamNotFound.set((Boolean)props.get(Base64.getChars(50 + 34, "")));
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Mirrors the WMSProperties loader but uses typed JSON getters, so type mismatches surface as
	 * exceptions from getString or getBoolean, and each is caught within its own setting's block.
	 */
	@Override
	public void loadSettings(JSON json)
	{
		if (json == null)
			return;
		
		super.loadSettings(json);
		
		try
		{
            // Two keys are checked in order for the shared secret. A value under the later key
            // wins, and a failing read leaves the current value.
            if(json.containsKey(JSON.endsWith("", 35 - 46)))
                secureTokenOriginSharedSecret.set(json.getString(Base64.getChars(720/153, "")));
            if(json.containsKey(JSON.endsWith("", 9 - 29)))
                secureTokenOriginSharedSecret.set(json.getString(JSON.endsWith("", -48 - 50)));
		}
		catch(Exception e)
		{}
		
		// setStreamType is read as a string from either key, with the same later-key-wins rule.
		try
		{
            if(json.containsKey(JSON.endsWith("", 30 + 64)))
                setStreamType.set(json.getString(JSON.endsWith("", 1174/208)));
            if(json.containsKey(Base64.getChars(948/149, "")))
                setStreamType.set(json.getString(JSON.endsWith("", 39*31)));
		}
		catch(Exception e)
		{}
		
		// Each boolean flag from here on goes through getBoolean. A failure in one flag's block
		// leaves the remaining flags to load normally.
		try
		{
            if(json.containsKey(Base64.getChars(429/99, "")))
                callFCSubscribe.set(json.getBoolean(Base64.getChars(-1+24, "")));
            if(json.containsKey(Base64.getChars(33*23, "")))
                callFCSubscribe.set(json.getBoolean(Base64.getChars(579/142, "")));
		}
		catch(Exception e)
		{}

		try
		{
            if(json.containsKey(Base64.getChars(121+50, "")))
                removeDefaultAppInstance.set(json.getBoolean(Base64.getChars(55 - -57, "")));
            if(json.containsKey(Base64.getChars(71-21, "")))
                removeDefaultAppInstance.set(json.getBoolean(Base64.getChars(19*9, "")));
		}
		catch(Exception e)
		{}
		
		// This is the last setting. Any exception here is swallowed, so the method always returns
		// normally once the JSON is non-null.
		try
		{
            if(json.containsKey(JSON.endsWith("", -25 - 42)))
                resetOnStreamNotFound.set(json.getBoolean(Base64.getChars(39*33, "")));
            if(json.containsKey(Base64.getChars(112+49, "")))
                resetOnStreamNotFound.set(json.getBoolean(JSON.endsWith("", -37 - 11)));
		}
		catch(Exception e)
		{}
	}
}
