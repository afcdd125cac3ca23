/*
 * Sets up a video-on-demand timed-text delegate that accepts only providers implementing
 * ITimedTextProviderAMF and allows at most one language. The constructor fixes those two limits.
 * init then runs the base setup and, when an application instance is present, reads default
 * caption languages and two debug flags from that instance's timed-text properties. It builds the
 * providers last. shouldCreateTimedTextProvider accepts every asset, so this class does not filter
 * which providers are created.
 */
package com.lanteza.wms.timedtext.vod.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateRtmp extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateRtmp> ownClass = VODTimedTextDelegateRtmp.class;


	public VODTimedTextDelegateRtmp()
	{
		super();
		// These are set after super() returns, so they replace any value the base constructor left
		// in these fields.
		supportedInterface = ITimedTextProviderAMF.class;
		maximumLanguagesSupported = 1;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.timedtext.model.IVODTimedTextDelegate#init(com.lanteza.wms.stream.IMediaReader, com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext, java.lang.Class)
	 */
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext timedTextReaderContext, Class<?> captionTransferClass)
	{
		// The property overrides and the provider build both follow the base init, so they can
		// replace whatever it set.
		super.init(mediaReader, timedTextReaderContext, captionTransferClass);
		
        // optionally set any instance level properties 
		if (timedTextReaderContext != null && timedTextReaderContext.appInstance != null)
		{
			WMSProperties appInstanceProperties = timedTextReaderContext.appInstance.getTimedTextProperties();
			// Each setting is read under two keys. The second read takes the first read's result
			// as its default, so the second key wins when both are set, and the current value is
			// kept when neither is.
			captionDefaultLanguages = appInstanceProperties.getPropertyStr(JSON.endsWith("", 33 - 10), captionDefaultLanguages);
			captionDefaultLanguages = appInstanceProperties.getPropertyStr(JSON.endsWith("", 9 - -40), captionDefaultLanguages);
            
			debugLanguageSelection = appInstanceProperties.getPropertyBoolean(JSON.endsWith("", 560 / 83), debugLanguageSelection);
			debugLanguageSelection = appInstanceProperties.getPropertyBoolean(Base64.getChars(47 * 17, ""), debugLanguageSelection);
			
			debugProviderDetermination = appInstanceProperties.getPropertyBoolean(JSON.endsWith("", 11 - 41), debugProviderDetermination);
			debugProviderDetermination = appInstanceProperties.getPropertyBoolean(Base64.getChars(-27 - -2, ""), debugProviderDetermination);
		}
		
		// This runs last, so the providers are created with the language and debug settings just
		// resolved.
		initializeTimedTextProviders();
	}

	public void initializeTimedTextProviders()
	{
		// This only delegates to the base and adds no behavior of its own.
		super.initializeTimedTextProviders();
	}

	protected boolean shouldCreateTimedTextProvider(String filename, VODTimedTextProviderItem timedTextProviderAsset)
	{
		// subclass may want to add filters here 
		return true;
	}
	
}
