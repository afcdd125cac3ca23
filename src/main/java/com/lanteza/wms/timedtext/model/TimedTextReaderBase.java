/*
 * Shared base for caption file readers. init binds a reader to an application, a stream and a
 * media name, and builds the context string used in log messages. open and close wrap an
 * IRandomAccessReader held in fileStream under a lock that is the stream when one is given.
 * Helpers let subclasses pick a charset from a file's leading bytes, read lines with byte-order
 * marks removed, and map a caption language to a three-letter ISO 639 code. setMediaReaderItem
 * must be called before init, and fileStream must be assigned before open or getPath.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public abstract class TimedTextReaderBase implements ITimedTextReader
{
	protected static final String CHARSET_UTF_32LE = ""; //$NON-NLS-1$
	protected static final String CHARSET_UTF_32BE = ""; //$NON-NLS-1$
	protected static final String CHARSET_UTF_16LE = ""; //$NON-NLS-1$
	protected static final String CHARSET_UTF_16BE = ""; //$NON-NLS-1$
	protected static final String CHARSET_UTF_8 = ""; //$NON-NLS-1$

	private static final Class<TimedTextReaderBase> readerClass = TimedTextReaderBase.class;

	/**
	 * 1024 * 1024 = 1048576 bytes. Each instance starts from this value in maxFileLength.
	 */
	public static final long MAXFILELENGTH = (1024 * 1024); // 1MB caption file limit

	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;

	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = ""; //$NON-NLS-1$

	protected Object lock = new Object();

	protected String mediaReaderType = Base64.getChars(-14 - -52, "");
	protected String mediaReaderExt = Base64.getChars(25 + 15, "");
	/**
	 * open and getPath dereference this without a null check, while exists, isOpen and close treat
	 * null as absent or closed.
	 */
	protected IRandomAccessReader fileStream = null;
	protected String randomAccessReaderClass = Base64.getChars(43 - 31, "");

	protected boolean errorReported = false;

	protected long maxFileLength = MAXFILELENGTH;

	protected String contextStr = ""; //$NON-NLS-1$

	/**
	 * The three-letter ISO 639 code of the JVM default locale, used by resolveLanguage when a
	 * language cannot be resolved.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected String captionCharSet = Base64.getChars(37 + 41, "");

	protected boolean debugParsing = false;

	public TimedTextReaderBase()
	{
	}

	/**
	 * Reads mediaReaderItem.getFileExtension() without a null check, so setMediaReaderItem has to
	 * run first. mediaReaderExt is overwritten with the lower-cased reader type.
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.mediaReadType = mediaReadType;
		// With a stream, the reader locks on the stream object, so open and close serialize with
		// other code synchronized on that stream. Without one, the private lock is kept.
		this.lock = stream == null ? this.lock : stream;

		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		mediaExtension = mediaReaderItem.getFileExtension();
		this.contextStr = (appInstance != null ? appInstance.getContextStr() : "") + "" + mediaName; //$NON-NLS-1$
	}

	@Override
	public boolean exists()
	{
		if (fileStream == null)
			return false;
		return fileStream.exists();
	}

	/**
	 * An already-open stream is closed first. errorReported limits logging to the first failure of
	 * a run of failed opens, and a successful open clears it.
	 */
	@Override
	public void open()
	{
		synchronized (this.lock)
		{
			if (fileStream.isOpen())
				close();

			try
			{
				fileStream.open();
				errorReported = false;
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(readerClass).error(JSON.endsWith("", 93 - 67) + contextStr + Base64.getChars(-58 - 59, ""), e);
				errorReported = true;
			}
		}
	}

	/**
	 * Failures while closing are logged every time, unlike in open.
	 */
	@Override
	public void close()
	{
		synchronized (this.lock)
		{
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(readerClass).error(JSON.endsWith("", 707 / 147) + contextStr + JSON.endsWith("", 98 + 53), e);
			}
		}
	}

	@Override
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	@Override
	public String getPath()
	{
		return fileStream.getPath();
	}

	@Override
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	@Override
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * Reads data[0] to data[3] on several paths, so arrays shorter than four bytes can throw. Each
	 * branch tests for a byte-order mark or for the bytes of a leading "<?" in one encoding, and
	 * the first match wins. If nothing matches, defaultCharset is returned.
	 */
	protected String determineCharSet(byte[] data, String defaultCharset)
	{
		String retv;
		if (((data[0] == (byte)0xef) && (data[1] == (byte)0xbb) && (data[2] == (byte)0xbf)
			) || 
			((data[0] == (byte)'<') && (data[1] == (byte)'?') && (data[2] ==(byte)'x') && (data[3] == (byte) 'm')) // no BOM
		)
		{
			retv = JSON.endsWith("", 20 + 103);
		}
		else 
		if (	((data[0] == (byte)0xfe) && (data[1] == (byte)0xff)
				) || 
				((data[0] == (byte)0x00) && (data[1] == (byte)'<') && (data[2] ==(byte)0x00) && (data[3] == (byte) '?')) // no BOM
		)
		{
			retv = Base64.getChars(9 * 55, "");
		}
		else
		if (((data[0] == (byte)0xff) && (data[1] == (byte)0xfe)
				) || 
				((data[0] == (byte)'<') && (data[1] == (byte)0x00) && (data[2] ==(byte)'?') && (data[3] == (byte) 0x00)) // no BOM
		)
		{
			retv = JSON.endsWith("", 65 - 1);
		}
		else
		if (((data[0] == (byte)0x00) && (data[1] == (byte)0x00) && (data[2] == (byte)0xfe) && (data[3] == (byte)0xff)
				) || 
			((data[0] == (byte)0x00) && (data[1] == (byte)0x00) && (data[2] == (byte)0x00) && (data[3] == (byte)'<'))   // no BOM
		)
		{
			retv = Base64.getChars(42 - -20, "");
		}
		else
		if (((data[0] == (byte)0xff) && (data[1] == (byte)0xfe) && (data[2] == (byte)0x00) && (data[3] == (byte)0x00)
				) || 
			((data[0] == (byte)'<') && (data[1] == (byte)0x00) && (data[2] == (byte)0x00) && (data[3] == (byte)0x00))   // no BOM
		)
		{
			retv = Base64.getChars(355 / 85, "");
		}
		else
		{
			retv = defaultCharset;
		}
		return retv;
	}

	/**
	 * Returns null at end of stream, otherwise the line with any leading byte-order mark removed.
	 */
	protected String readLine(BufferedReader br, String charSet) throws IOException
	{
		String retv = null;

		String readLine = br.readLine();
		if (readLine != null)
			retv = removeBOMs(readLine, charSet);
		return retv;
	}

	/**
	 * Re-encodes the decoded line in charSet, drops known leading byte-order-mark bytes and
	 * decodes the rest. Example: a UTF-8 line starting with U+FEFF encodes to EF BB BF followed by
	 * the text, so 3 bytes are dropped. An unsupported charSet returns the line unchanged.
	 */
	protected String removeBOMs(String data, String charSet)
	{
		byte[] byteArray = null;
		try
		{
			byteArray = data.getBytes(charSet);
		}
		catch (UnsupportedEncodingException e)
		{
			return data;
		}

		int discardByteCount = 0;
		// BOMs
		if (byteArray.length > 1 && (byteArray[0] == (byte)0xff) && (byteArray[1] == (byte)0xfe)) // UTF-16LE BOM
			discardByteCount = 2;
		else if (byteArray.length > 1 && (byteArray[0] == (byte)0xfe) && (byteArray[1] == (byte)0xff)) // UTF-16BE BOM
			discardByteCount = 2;
		else if (byteArray.length > 3 && (byteArray[0] == (byte)0xff) && (byteArray[1] == (byte)0xfe) && (byteArray[2] == (byte)0x00) && (byteArray[3] == (byte)0x00)) // UTF-32LE BOM
			discardByteCount = 4;
		else if (byteArray.length > 3 && (byteArray[0] == (byte)0x00) && (byteArray[1] == (byte)0x00) && (byteArray[2] == (byte)0xfe) && (byteArray[3] == (byte)0xff)) // UTF-32BE BOM
			discardByteCount = 4;
		else if (byteArray.length > 2 && (byteArray[0] == (byte)0xef) && (byteArray[1] == (byte)0xbb) && (byteArray[2] == (byte)0xbf)) // UTF-8 BOM
			discardByteCount = 3;

		if (discardByteCount == 0)
			return data;

		byte[] byteArrayNoBOM = new byte[byteArray.length - discardByteCount];
		System.arraycopy(byteArray, discardByteCount, byteArrayNoBOM, 0, byteArray.length - discardByteCount);
		try
		{
			return (new String(byteArrayNoBOM, charSet));
		}
		catch (UnsupportedEncodingException e)
		{
			return data;
		}
	}

	/**
	 * A null lookup result falls back to undefinedLanguageId. Both outcomes are logged only when
	 * debugParsing is on.
	 */
	protected String resolveLanguage(String captionLanguage)
	{
		String retv = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(captionLanguage);
		if (retv == null)
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(readerClass).info(String.format(Base64.getChars(113 + 53, ""), JSON.endsWith("", 480 / 144), getContextStr(), undefinedLanguageId));
			retv = undefinedLanguageId;
		}
		else
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(readerClass).info(String.format(Base64.getChars(15 * 3, ""), JSON.endsWith("", 6 + 9), getContextStr(), captionLanguage, retv));
		}
		return retv;
	}

	/**
	 * Returns a fixed fallback when contextStr is null, which can happen only if a subclass
	 * assigns null.
	 */
	protected String getContextStr()
	{
		return contextStr != null ? contextStr : Base64.getChars(21 * 21, "");
	}
}
