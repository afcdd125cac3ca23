package com.lanteza.wms.timedtext.model;

import static org.junit.Assert.*;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.timedtext.cea608.TimedTextReaderSCC;
import com.lanteza.wms.timedtext.srt.TimedTextReaderSRT;
import com.lanteza.wms.timedtext.ttml.TimedTextReaderTTML;
import com.lanteza.wms.timedtext.webvtt.TimedTextReaderWebVTT;

import org.junit.Test;

/**
 * Caption file readers set up without an application instance, which their init allows: the timed text settings
 * are skipped and the reader's context is the caption file name alone.
 */
public class TimedTextReaderBaseTest
{
	@Test
	public void readersInitWithoutApplicationInstance()
	{
		for (TimedTextReaderBase reader : new TimedTextReaderBase[] {new TimedTextReaderTTML(), new TimedTextReaderWebVTT(), new TimedTextReaderSRT(), new TimedTextReaderSCC()})
		{
			reader.setMediaReaderItem(new MediaReaderItem("captions", reader.getClass().getName()));
			reader.setProperties(new WMSProperties());
			reader.init(null, null, "captions", "content", "captions.file");

			assertEquals("captions.file", reader.contextStr);
			assertFalse(reader.exists());
		}
	}
}
