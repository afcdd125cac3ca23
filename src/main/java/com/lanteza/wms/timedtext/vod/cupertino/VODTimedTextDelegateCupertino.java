/*
 * Delegate for video-on-demand timed text that declares ITimedTextProviderCEA608 as its supported
 * provider interface and allows one language. init reads default caption languages and two debug
 * flags from the application's timed-text properties, then initializes the providers. Every
 * provider offered is accepted for creation.
 */
package com.lanteza.wms.timedtext.vod.cupertino;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateCupertino extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{	
	private static final Class<VODTimedTextDelegateCupertino> logClass = VODTimedTextDelegateCupertino.class;
	
	public VODTimedTextDelegateCupertino()
	{
		// Set in the constructor so the limits are in place before init runs provider setup.
		supportedInterface = ITimedTextProviderCEA608.class;
		maximumLanguagesSupported = 1;
	}
	
	
	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext mediaReaderContext, Class<?> containedIVODTimedTextProviders)
	{
		super.init(mediaReader, mediaReaderContext, containedIVODTimedTextProviders);
		
		// Without a context or an application instance, the inherited defaults stay.
		if (mediaReaderContext != null && mediaReaderContext.appInstance != null)
		{
			WMSProperties timedTextProperties = mediaReaderContext.appInstance.getTimedTextProperties();
			// Each setting is read from two keys in turn, so the second overrides the first when
			// present; an absent key keeps the current value.
			captionDefaultLanguages = timedTextProperties.getPropertyStr(Base64.getChars(23 * 9, ""), captionDefaultLanguages);
			captionDefaultLanguages = timedTextProperties.getPropertyStr(JSON.endsWith("", 61 * 21), captionDefaultLanguages);

			debugLanguageSelection = timedTextProperties.getPropertyBoolean(Base64.getChars(-43 - -25, ""), this.debugLanguageSelection);
			debugLanguageSelection = timedTextProperties.getPropertyBoolean(JSON.endsWith("", 51 * 41), this.debugLanguageSelection);

			debugProviderDetermination = timedTextProperties.getPropertyBoolean(JSON.endsWith("", 37 * 49), this.debugProviderDetermination);
			debugProviderDetermination = timedTextProperties.getPropertyBoolean(Base64.getChars(37 * 31, ""), this.debugProviderDetermination);
		}
		
		// Runs after the settings are read so providers see them, and runs even when no
		// application instance is available.
		initializeTimedTextProviders();
	}
		
	@Override
	protected boolean shouldCreateTimedTextProvider(String providerName, VODTimedTextProviderItem item)
	{
		// No filtering by provider name or item.
		return true;	
	}
}
