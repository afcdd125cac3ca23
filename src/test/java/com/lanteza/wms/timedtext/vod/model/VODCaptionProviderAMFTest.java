package com.lanteza.wms.timedtext.vod.model;

import static org.junit.Assert.*;

import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

import org.junit.Test;

/**
 * AMF captions asked of the VOD caption providers for a language that indexing did not convert (a language of
 * the caption file without captions) while another language was converted: no captions come back.
 */
public class VODCaptionProviderAMFTest
{
	@Test
	public void languageNotConvertedGivesNoCaptions()
	{
		VODCaptionProviderSCC scc = new VODCaptionProviderSCC();
		VODCaptionProviderSRT srt = new VODCaptionProviderSRT();
		VODCaptionProviderTTML ttml = new VODCaptionProviderTTML();
		VODCaptionProviderWebVTT webVTT = new VODCaptionProviderWebVTT();
		VODCaptionProviderMP4_3GPP mp4 = new VODCaptionProviderMP4_3GPP();
		scc.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		srt.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		ttml.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		webVTT.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		mp4.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));

		for (ITimedTextProviderAMF provider : new ITimedTextProviderAMF[] {scc, srt, ttml, webVTT, mp4})
			assertTrue(provider.getTimedTextAMF("fra", 0, 10000).isEmpty());
	}
}
