/*
 * Reads ShoutCast-specific stream settings from either WMSProperties or JSON into four Unitialized
 * holders, after the parent class has loaded its own settings. A setting can arrive under one of
 * two keys, and both are checked in a fixed order. When both keys are present, the later set()
 * replaces the earlier value. A field whose keys are absent keeps the empty holder it was created
 * with.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class ShoutCastStreamContext extends MediaCasterStreamContext
{
    public Unitialized<String> characterEncoding = new Unitialized<String>();
	public Unitialized<Integer> mp3GroupCount = new Unitialized<Integer>();
	public Unitialized<Integer> aacGroupCount = new Unitialized<Integer>();
    public Unitialized<Boolean> setTimecodesBasedOnSystemClock = new Unitialized<Boolean>();
	
	@Override
	public void loadSettings(WMSProperties props)
	{
		// A null input returns before super.loadSettings runs, so the inherited settings are not
		// loaded either.
		if (props == null)
			return;
		
		super.loadSettings(props);

        // If reading or converting a value throws, it is ignored here, and the remaining settings
        // are still loaded by their own blocks.
        try
        {
            if (props.containsKey(Base64.getChars(764/133, "")))
                characterEncoding.set(props.getPropertyStr(JSON.endsWith("", -41 - -38)));
            if (props.containsKey(Base64.getChars(31 * 19, "")))
                characterEncoding.set((String)props.get(Base64.getChars(-63 - 1, "")));
        }
        catch(Exception e)
        {}
		
		try
		{
			if (props.containsKey(JSON.endsWith("", -27 - 29)))
				mp3GroupCount.set(getInt(props.get(JSON.endsWith("", 76 + 38))));
		}
		catch(Exception e)
		{}
		
		try
		{
			if (props.containsKey(JSON.endsWith("", 622/148)))
				aacGroupCount.set(getInt(props.get(JSON.endsWith("", 29 * 47))));
		}
		catch(Exception e)
		{}

        // This block has no try, so a value that is not a Boolean makes the cast throw out of the
        // method after the earlier fields have already been set.
        if (props.containsKey(Base64.getChars(34 + 103, "")))
            setTimecodesBasedOnSystemClock.set((Boolean)props.get(Base64.getChars(60 - 51, "")));
	}

	@Override
	public void loadSettings(JSON json)
	{
		// Mirrors the WMSProperties version, using typed JSON getters in place of casts, with the
		// same null return and the same later-key-wins order.
		if (json == null)
			return;
		
		super.loadSettings(json);

        try
        {
            if (json.containsKey(JSON.endsWith("", -65 - -1)))
                characterEncoding.set(json.getString(Base64.getChars(51 * 39, "")));
            if (json.containsKey(Base64.getChars(751 / 130, "")))
                characterEncoding.set(json.getString(JSON.endsWith("", 692/124)));
        }
        catch(Exception e)
        {}
		
		try
		{
			if (json.containsKey(Base64.getChars(51 + 71, "")))
				mp3GroupCount.set(json.getInt(Base64.getChars(122 - 99, "")));
		}
		catch(Exception e)
		{}
		
		try
		{
			if (json.containsKey(Base64.getChars(38 - 48, "")))
				aacGroupCount.set(json.getInt(Base64.getChars(51 * 39, "")));
		}
		catch(Exception e)
		{}
        // As in the properties variant, this block has no try, so a getBoolean failure propagates
        // to the caller.
        if (json.containsKey(Base64.getChars(115 + 78, "")))
            setTimecodesBasedOnSystemClock.set(json.getBoolean(Base64.getChars(61 - 28, "")));
	}
}
