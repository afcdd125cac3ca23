/*
 * Configures a video-on-demand timed-text delegate limited to ITimedTextProviderAMF providers and
 * a single language. Those limits are set in the constructor. init performs the base
 * initialization, lets the application instance's timed-text properties override the default
 * caption languages and the language-selection and provider-determination debug flags, and then
 * creates the providers. Every asset passes shouldCreateTimedTextProvider, so no provider is
 * filtered out here.
 */
package com.lanteza.wms.timedtext.vod.sanjose;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateSanJose extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateSanJose> ownClass = VODTimedTextDelegateSanJose.class;


	public VODTimedTextDelegateSanJose()
	{
		super();
		// These are assigned after super(), so they override whatever the base constructor put in
		// these fields.
		supportedInterface = ITimedTextProviderAMF.class;
		maximumLanguagesSupported = 1;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.timedtext.model.IVODTimedTextDelegate#init(com.lanteza.wms.stream.IMediaReader, com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext, java.lang.Class)
	 */
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext timedTextReaderContext, Class<?> captionTransferClass)
	{
		// The base init comes first, so the overrides and the provider build that follow can
		// replace what it set.
		super.init(mediaReader, timedTextReaderContext, captionTransferClass);
		
        // optionally set any instance level properties 
		if (timedTextReaderContext != null && timedTextReaderContext.appInstance != null)
		{
			WMSProperties appInstanceProperties = timedTextReaderContext.appInstance.getTimedTextProperties();
			// Each of these pairs reads two keys in order, passing the first result as the
			// second's default. The later key takes precedence when both exist, and the existing
			// value survives when both are absent.
			captionDefaultLanguages = appInstanceProperties.getPropertyStr(Base64.getChars(36 - 19, ""), captionDefaultLanguages);
			captionDefaultLanguages = appInstanceProperties.getPropertyStr(Base64.getChars(-18 - -63, ""), captionDefaultLanguages);
            
			debugLanguageSelection = appInstanceProperties.getPropertyBoolean(JSON.endsWith("", 27 * 41), debugLanguageSelection);
			debugLanguageSelection = appInstanceProperties.getPropertyBoolean(JSON.endsWith("", 1047 / 168), debugLanguageSelection);
			
			debugProviderDetermination = appInstanceProperties.getPropertyBoolean(Base64.getChars(-11 - -4, ""), debugProviderDetermination);
			debugProviderDetermination = appInstanceProperties.getPropertyBoolean(Base64.getChars(7 * 45, ""), debugProviderDetermination);
		}
		
		// This is called after the properties are applied, so the providers see the final
		// settings.
		initializeTimedTextProviders();
	}

	public void initializeTimedTextProviders()
	{
		// This simply forwards to the base implementation.
		super.initializeTimedTextProviders();
	}

	protected boolean shouldCreateTimedTextProvider(String filename, VODTimedTextProviderItem timedTextProviderAsset)
	{
		// subclass may want to add filters here 
		return true;
	}
}
