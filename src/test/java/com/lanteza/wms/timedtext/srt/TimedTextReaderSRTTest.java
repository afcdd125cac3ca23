package com.lanteza.wms.timedtext.srt;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * An SRT caption file read into timed text, set up as TimedTextReaderFactory sets up a reader. The class of the
 * file reader is a hidden name, so no file reader is made: the file is not opened and there is no timed text.
 */
public class TimedTextReaderSRTTest
{
	@Test
	public void captionFileIsNotOpenedWithoutItsFileReaderClass()
	{
		// Every call on the proxy is answered by return type: new properties, one fixed name for
		// any String, false for boolean, and null otherwise. A method returning any other
		// primitive type would throw NullPointerException.
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IApplicationInstance.class},
			(proxy, method, args) -> method.getReturnType() == WMSProperties.class ? new WMSProperties() : method.getReturnType() == String.class ? "vod/_definst_" : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
		File file = new File("src/test/resources/timedtext/captions.srt");
		// The path is relative to the working directory, so the test must run from the project
		// root.
		assertTrue(file.exists());

		TimedTextReaderSRT reader = new TimedTextReaderSRT();
		// The item names the SRT reader class itself, as the factory gives it.
		reader.setMediaReaderItem(new MediaReaderItem("srt", TimedTextReaderSRT.class.getName()));
		reader.setProperties(new WMSProperties());
		reader.init(appInstance, null, file.getParentFile().getAbsolutePath(), "captions", "captions.srt");

		// No file reader was made, so nothing of the file is read.
		assertFalse(reader.exists());
		assertFalse(reader.hasValidContents());
		assertNull(reader.getTimedText());
	}
}
