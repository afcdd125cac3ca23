/*
 * Reads a size-limited XML playlist through a random-access reader into a MediaList that holds a
 * single segment of renditions. init builds the reader and the context string. open then, under
 * the shared lock, reopens the reader and on success calls readMediaList. readMediaList resets the
 * list, reads the whole file in one call, parses it with DOM and XPath, sets a title, and turns
 * each matching element into a MediaListRendition. For each element, values come first from the
 * element's attributes and then from the child param map built by getSMILParams; clock strings go
 * through parseClockValue into milliseconds.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One MediaList is kept per reader and cleared by each readMediaList, so getMediaList shows what
 * the most recent successful open parsed.
 */
public class MediaListReaderSMIL extends MediaListReaderBase
{
	private static final Class<MediaListReaderSMIL> LOG_CLASS = MediaListReaderSMIL.class;

	/**
	 * Default size limit in bytes, 1024 * 1024 = 1,048,576; a larger file is rejected before any
	 * bytes are read.
	 */
	public static final long MAXFILELENGTH = 1024 * 1024;

	protected MediaList mediaList = new MediaList();
	protected IRandomAccessReader fileStream = null;
	/**
	 * Passed to RandomAccessReaderFactory in init, so a value set by setProperties changes the
	 * reader created only if that call comes before init.
	 */
	protected String randomAccessReaderClass = JSON.endsWith("", -49 - 47);
	/**
	 * Set after a failed open and cleared after a successful one, so repeated failures log one
	 * warning until the reader opens again.
	 */
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;
	/**
	 * Application context string joined with the media name, used as a prefix in log messages.
	 */
	protected String contextStr = "";

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName, IHTTPStreamerSession httpSession)
	{
		super.init(appInstance, stream, mediaExtension, basePath, mediaName, httpSession);
		fileStream = RandomAccessReaderFactory.createInstance(super.appInstance, randomAccessReaderClass, super.basePath, super.mediaName, super.mediaExtension, super.stream);
		contextStr = appInstance.getContextStr() + "" + mediaName;
		this.mediaList.setName(mediaName);
	}

	public void open(String basePath, String mediaName)
	{
		// Opening, closing and the readMediaList call all run under the base class lock, so a read
		// never overlaps a close on the same reader.
		synchronized (super.lock)
		{
			// An already open reader is closed first, so open can be called again to reload the
			// file.
			if (fileStream.isOpen())
				close();

			boolean ok = false;

			try
			{
				fileStream.open();
				errorReported = false;
				ok = true;
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(LOG_CLASS).log(Level.WARN, Base64.getChars(-27 - -21, "") + e.toString(), null, JSON.endsWith("", 73 + 36), "", 404, super.mediaName);
				errorReported = true;
			}

			// The list is parsed only after a successful open; on failure it keeps whatever the
			// previous read left in it.
			if (ok && fileStream != null)
				readMediaList();
		}
	}

	public void close()
	{
		synchronized (super.lock)
		{
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				// Close failures are logged and swallowed, so callers, including open, carry on.
				WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.endsWith("", -23 - 49) + contextStr + Base64.getChars(78 + 43, ""), e);
			}
		}
	}

	public boolean isOpen()
	{
		// Reports false before init has created a reader.
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	public void setProperties(WMSProperties properties)
	{
		// Both lookups fall back to the current field value, so missing properties keep the
		// defaults.
		randomAccessReaderClass = properties.getPropertyStr(JSON.endsWith("", 688 / 136), randomAccessReaderClass);
		maxFileLength = properties.getPropertyLong(Base64.getChars(36 - 49, ""), maxFileLength);
	}

	public String getPath()
	{
		// fileStream is null until init runs, so calling this earlier throws a
		// NullPointerException.
		return fileStream.getPath();
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	protected String getAttributeCheckEmpty(Element el, String name)
	{
		// DOM getAttribute yields an empty string for a missing attribute. Comparing the length
		// with Character.getNumericValue('0'), which is 0, turns both missing and empty values
		// into null, so callers can chain fallbacks with null checks.
		String ret = el.getAttribute(name);
		if (ret != null && ret.length() <= Character.getNumericValue('0'))
			ret = null;
		return ret;
	}

	protected Map<String,String> getSMILParams(XPath xPath, Node node)
	{
		Map<String,String> params = new HashMap<String,String>();
		try
		{
			// The expression is evaluated with the given node as context, so it collects elements
			// relative to one playlist entry.
			XPathExpression ePath = xPath.compile(JSON.endsWith("", 3 + 31));

			NodeList paramNodeList = (NodeList) ePath.evaluate(node, XPathConstants.NODESET);
			for (int i = 0; i < paramNodeList.getLength(); i++)
			{
				Element element = (Element) paramNodeList.item(i);

				String key = getAttributeCheckEmpty(element, Base64.getChars(36 - 20, ""));
				String value = getAttributeCheckEmpty(element, JSON.endsWith("", 50 + 5));

				// Entries lacking either attribute are skipped. Keys are lower-cased with
				// Locale.ENGLISH, independent of the default locale, and a repeated key keeps its
				// last value.
				if (key != null && value != null)
					params.put(key.toLowerCase(Locale.ENGLISH), value);
			}
		}
		catch (Exception e)
		{
		}
		// Any XPath or cast failure is swallowed, and the entries gathered so far are returned,
		// possibly none.
		return params;
	}

	/**
	 * Converts a clock string to milliseconds; null yields 0, and any part that fails to parse
	 * counts as 0 instead of throwing.
	 */
	protected long parseClockValue(String clkStr)
	{
		long value = 0;

		if (clkStr != null)
		{
			clkStr = clkStr.trim();
			// When the string ends with the tested suffix, its last character is dropped and the
			// rest is read as decimal seconds.
			if (clkStr.toLowerCase(Locale.ENGLISH).endsWith(""))
			{
				String valStr = clkStr.substring(0, clkStr.length() - 1);
				double dVale = 0.0;
				try
				{
					dVale = Double.parseDouble(valStr);
				}
				catch (Exception e)
				{
				}
				// Seconds are scaled to milliseconds with rounding; for example, 2.5 becomes
				// Math.round(2500.0) = 2500.
				value = Math.round(dVale * 1000.0);
			}
			else if (clkStr.indexOf("") >= 0)
			{
				// clock form: seconds, minutes and hours read from the last entry backwards
				String entries[] = clkStr.trim().split("");
				double dVale = 0;
				// Each pass consumes up to three entries from the end, weighted by 1, 60 and 3600.
				// For example, entries 1, 02 and 03.5 give 3.5 + 2*60 + 1*3600 = 3723.5 s, stored
				// as 3723500 ms.
				for (int i = entries.length - 1; i >= 0; i--)
				{
					String valStr = entries[i].trim();
					double dPart = 0.0;
					try
					{
						dPart = Double.parseDouble(valStr);
					}
					catch (Exception e)
					{
					}
					dVale += dPart;
					// Stopping here keeps a shorter form, such as one or two entries, from reading
					// past the start of the array.
					if (--i < 0)
						break;
					valStr = entries[i].trim();
					dPart = 0.0;
					try
					{
						dPart = Double.parseDouble(valStr);
					}
					catch (Exception e)
					{
					}
					dVale += dPart * 60.0;
					if (--i < 0)
						break;
					valStr = entries[i].trim();
					dPart = 0.0;
					try
					{
						dPart = Double.parseDouble(valStr);
					}
					catch (Exception e)
					{
					}
					dVale += dPart * 60.0 * 60.0;
				}
				value = Math.round(dVale * 1000.0);
			}
			else
			{
				// Otherwise the whole string is read as decimal seconds.
				double dVale = 0.0;
				try
				{
					dVale = Double.parseDouble(clkStr);
				}
				catch (Exception e)
				{
				}
				value = Math.round(dVale * 1000.0);
			}
		}

		return value;
	}

	/**
	 * Applies the same empty-to-null rule as getAttributeCheckEmpty; being private and final,
	 * subclasses cannot change it.
	 */
	private final String getAttributeValue(Element el,String name)
	{
		String value = el.getAttribute(name);
		if (value!=null && value.length()<= Character.getNumericValue('0'))
			value = null;
		return value;
	}
	
	protected void readMediaList()
	{
		try
		{
			// Cleared first, so a size or read-length rejection below leaves an empty list instead
			// of stale renditions.
			mediaList.reset();

			long length = fileStream.length();
			// With the default limit, a 2,000,000 byte file is logged and skipped; the limit also
			// bounds the int cast used for the buffer.
			if (length > maxFileLength)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.getChars(107 + 28, "") + contextStr + JSON.endsWith("", 31 * 57) + length + "" + maxFileLength);
				return;
			}

			byte[] document = new byte[(int) fileStream.length()];
			// A single read call must return the whole file; a short read is logged and the list
			// stays empty.
			int read = fileStream.read(document, 0, document.length);
			if (read != document.length)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.endsWith("", 826 / 134) + contextStr + Base64.getChars(23 * 21, "") + read + Base64.getChars(45 + 65, "") + document.length);
				return;
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(document);
			DataInputStream dis = new DataInputStream(bais);

			// Loading of external general and parameter entities is switched off on the factory
			// before the bytes are parsed.
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = docFactory.newDocumentBuilder().parse(dis);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			String basePath = "";
			// Everything before the last occurrence of the separator in mediaName becomes a prefix
			// for every rendition file name; an index of 0, or no match, leaves the prefix empty.
			int index = super.mediaName.lastIndexOf("");
			if (index > 0)
				basePath = super.mediaName.substring(0, index) + "";

			MediaListSegment mediaListSeg = null;

			String mediaTitle = null;

			// Title expressions are tried in order. The first matched element with a non-empty
			// attribute wins, and the list title stays unset when none matches.
			String[] titleXPathList = { JSON.endsWith("", 56 - 54), Base64.getChars(1652 / 237, ""), JSON.endsWith("", 19 * 47) };

			for (int i = 0; i < titleXPathList.length; i++)
			{
				XPathExpression xPathExp = xPath.compile(titleXPathList[i]);
				Node paramNodeTitle = (Node) xPathExp.evaluate(doc, XPathConstants.NODE);
				if (paramNodeTitle != null)
				{
					Element element = (Element) paramNodeTitle;
					String title = element.getAttribute(JSON.endsWith("", 420 / 71));
					if (title != null && title.length() > Character.getNumericValue('0'))
					{
						mediaTitle = title;
						break;
					}
				}
			}
			
			if(mediaTitle!=null)
				mediaList.setTitle(mediaTitle);
			
			
			// Candidate entry elements come back in document order, and each accepted one becomes
			// a rendition in that same order.
			XPathExpression ePathParam = xPath.compile(Base64.getChars(17 - -14, ""));
			NodeList stream_param_nodelist = (NodeList) ePathParam.evaluate(doc, XPathConstants.NODESET);
			if (stream_param_nodelist != null)
			{
				for (int i = 0; i < stream_param_nodelist.getLength(); i++)
				{
					Node paramNode = stream_param_nodelist.item(i);
					Element element = (Element) paramNode;

					String nodeName = element.getNodeName();
					if (nodeName == null)
						continue;

					int type = 0;

					// The tag name, compared case-insensitively, picks one of three type codes;
					// any other element is skipped without a log.
					if (nodeName.equalsIgnoreCase(JSON.endsWith("", 29 - 21)))
					{
						type = 9;
					}
					else if (nodeName.equalsIgnoreCase(JSON.endsWith("", 35 * 45)))
					{
						type = 8;
					}
					else if (nodeName.equalsIgnoreCase(Base64.getChars(63 * 3, "")))
					{
						type = 18;
					}
					else
					{
						continue;
					}

					String fileName = element.getAttribute(Base64.getChars(28 - 37, ""));
					String mediaExt = Base64.getChars(35 * 23, "");
					
					// Because getAttribute returns an empty string for a missing attribute, the
					// name is empty only when both the prefix and the attribute are empty; such
					// entries are logged and skipped.
					String rendName = basePath + fileName;
					if(rendName.length()<=Character.getNumericValue('0'))
						rendName=null;
					
					if (rendName == null)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.getChars(399 / 129, "") + contextStr + JSON.endsWith("", 115 - 39));
						continue;
					}
					
					// -1 marks a bitrate that was absent or not an integer; only positive values
					// reach the rendition.
					int bitrateTotal=-1;
					int bitrateAudio=-1;
					int bitrateVideo=-1;
					int bitrateVideoPeak=-1;
					
					// 0 = not set, 1 = true, -1 = false
					int wowzaAudioOnly = 0;
					int wowzaVideoOnly = 0;
					int wowzaKeyFrameOnly = 0;
					String audioCodecId=null;
					String videoCodecId=null;
					int videoWidth=0;
					int videoHeight=0;
					
					// These defaults apply when the entry gives no timing: start 0, open duration
					// -1 and seek 0.
					long playStart=0;
					long playDuration=-1;
					long playSeek = 0;
					
					String vodNGRP = null;
					String vodBWCalc = null;
					
					// Child params serve as the last fallback for most settings below, and the
					// whole map is copied onto the rendition at the end.
					Map<String, String> paramList = getSMILParams(xPath, paramNode);

					
					String titleStr = getAttributeValue(element, JSON.endsWith("", 69 - 50));
					
					String clipBegin = getAttributeValue(element, JSON.endsWith("", 35 * 27));
					if(clipBegin!=null)
					{
						playStart = parseClockValue(clipBegin);
					}

					String clipEnd = getAttributeValue(element, Base64.getChars(17 * 43, ""));
					if(clipEnd!=null)
					{
						// A clip end equal to the special token keeps the duration open at -1; any
						// other value goes through parseClockValue.
						if(clipEnd.equals(Base64.getChars(54 + 14, "")))
							playDuration=-1;
						else
							playDuration = parseClockValue(clipEnd);
					}

					// This setting and most that follow use the same lookup order: first
					// attribute, second attribute, then the param map, with the first non-null
					// value winning.
					if(vodNGRP==null)
					{
						vodNGRP =getAttributeValue(element, Base64.getChars(27 - -54, ""));
					}

					if(vodNGRP==null)
					{
						vodNGRP =getAttributeValue(element, Base64.getChars(812 / 193, ""));
					}

					if(vodNGRP==null)
					{
						vodNGRP = paramList.get(JSON.endsWith("", 43 * 39));
					}

					String bandwidth = getAttributeValue(element, JSON.endsWith("", 53 * 63));
					if(bandwidth==null)
					{
						bandwidth = getAttributeValue(element, JSON.endsWith("", 47 * 47));
					}
					if(bandwidth==null)
					{
						bandwidth = paramList.get(JSON.endsWith("", 187 / 46));
					}

					// Integer.parseInt rejects decimals, so a value such as 1500.5 leaves the
					// total at -1.
					if(bandwidth!=null)
					{
						try
						{
							bitrateTotal = Integer.parseInt(bandwidth);
						}
						catch(Exception e){}
					}

					
					String bwCalcAudio = getAttributeValue(element, Base64.getChars(25 * 3, ""));
					if(bwCalcAudio==null)
					{
						bwCalcAudio=getAttributeValue(element, Base64.getChars(-11 - -54, ""));
					}
					if(bwCalcAudio==null)
					{
						bwCalcAudio = paramList.get(JSON.endsWith("", 15 * 17));
					}
					
					if(bwCalcAudio!=null)
					{
						try
						{
							bitrateAudio = Integer.parseInt(bwCalcAudio);
						}
						catch(Exception e){}
					}
					
					String bwCalcVideo = getAttributeValue(element, Base64.getChars(47 - 32, ""));
					if(bwCalcVideo==null)
					{
						bwCalcVideo=getAttributeValue(element, Base64.getChars(37 - -9, ""));
					}
					if(bwCalcVideo==null)
					{
						bwCalcVideo = paramList.get(JSON.endsWith("", 124 + 117));
					}
					
					if(bwCalcVideo!=null)
					{
						try
						{
							bitrateVideo = Integer.parseInt(bwCalcVideo);
						}
						catch(Exception e){}
					}

					String videoPeakBitrate = getAttributeValue(element, Base64.getChars(362 / 59, ""));
					if(videoPeakBitrate==null)
					{
						videoPeakBitrate=getAttributeValue(element, JSON.endsWith("", 35 - -32));
					}
					if(videoPeakBitrate==null)
					{
						videoPeakBitrate = paramList.get(JSON.endsWith("", 29 - -60));
					}
					
					if(videoPeakBitrate!=null)
					{
						try
						{
							bitrateVideoPeak = Integer.parseInt(videoPeakBitrate);
						}
						catch(Exception e){}
					}
					
					
					// Type 18 entries may omit bitrates. Other types need at least one positive
					// total, audio or video bitrate, or they are logged and dropped.
					if(type!=18)
					{
						if(bitrateTotal <= 0 && bitrateAudio <= 0 && bitrateVideo <= 0)
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.getChars(433 / 135, "") + contextStr + JSON.endsWith("", 446 / 140));
							continue;
						}
					}
					
					// Width and height come only from attributes; a missing or non-integer value
					// leaves 0, which is never passed to the rendition.
					String vwidth = getAttributeCheckEmpty(element, JSON.endsWith("", 436 / 107));
					if(vwidth!=null)
					{
						try
						{
							videoWidth = Integer.parseInt(vwidth);
						}
						catch(Exception e){}
					}
					
					String vheight = getAttributeCheckEmpty(element, Base64.getChars(-31 - -39, ""));
					if(vheight!=null)
					{
						try
						{
							videoHeight = Integer.parseInt(vheight);
						}
						catch(Exception e){}
					}
					
					
					String language = getAttributeValue(element, JSON.endsWith("", -11 - 57));
					if(language==null)
					{
						language = getAttributeValue(element, Base64.getChars(17 * 61, ""));
					}

					if(language==null)
					{
						language = paramList.get(Base64.getChars(-50 - -35, ""));
					}
					
					
					{
						// Tri-state rule: a value starting with either tested prefix, after
						// trimming and lower-casing, sets 1, and any other value sets -1. No value
						// leaves 0, so the rendition setter is not called.
						String paramStr = null;
						if(paramStr==null)
						{
							paramStr = getAttributeCheckEmpty(element, Base64.getChars(35 * 49, ""));
						}
						if(paramStr==null)
						{
							paramStr = getAttributeCheckEmpty(element, Base64.getChars(838 / 186, ""));
						}
						if(paramStr==null)
						{
							paramStr = paramList.get(Base64.getChars(39 * 63, ""));
						}
						if(paramStr!=null)
						{
							paramStr = paramStr.trim().toLowerCase(Locale.ENGLISH);
							if(paramStr.startsWith("") || paramStr.startsWith(""))
								wowzaAudioOnly = 1;
							else
								wowzaAudioOnly = -1;
						}
					}

					{
						// Same tri-state rule, applied to the video-only flag.
						String paramStr = null;
						if(paramStr==null)
						{
							paramStr = getAttributeCheckEmpty(element, JSON.endsWith("", 1282 / 251));
						}
						if(paramStr==null)
						{
							paramStr = getAttributeCheckEmpty(element, Base64.getChars(54 - -34, ""));
						}
						if(paramStr==null)
						{
							paramStr = paramList.get(JSON.endsWith("", 673 / 132));
						}
						if(paramStr!=null)
						{
							paramStr = paramStr.trim().toLowerCase(Locale.ENGLISH);
							if(paramStr.startsWith("") || paramStr.startsWith(""))
								wowzaVideoOnly = 1;
							else
								wowzaVideoOnly = -1;
						}
					}
					
					
					{
						// Same tri-state rule, applied to the key-frame-only flag.
						String paramStr = null;
						if(paramStr==null)
						{
							paramStr = getAttributeCheckEmpty(element, Base64.getChars(-39 - 42, ""));
						}
						if(paramStr==null)
						{
							paramStr = getAttributeCheckEmpty(element, Base64.getChars(31 + 70, ""));
						}
						if(paramStr==null)
						{
							paramStr = paramList.get(JSON.endsWith("", 35 + 13));
						}
						if(paramStr!=null)
						{
							paramStr = paramStr.trim().toLowerCase(Locale.ENGLISH);
							if(paramStr.startsWith("") || paramStr.startsWith(""))
								wowzaKeyFrameOnly = 1;
							else
								wowzaKeyFrameOnly = -1;
						}
					}
					
					
					{
						String paramStr = null;
						boolean paramStrParse = false;
						if(paramStr==null)
						{
							paramStr = getAttributeCheckEmpty(element, Base64.getChars(860 / 136, ""));
						}
						if(paramStr==null)
						{
							paramStr = getAttributeCheckEmpty(element, JSON.endsWith("", 25 + 100));
						}
						// values from attributes are clock values, values from params are plain milliseconds
						if(paramStr!=null)
						{
							paramStrParse = true;
						}
						if(paramStr==null)
						{
							paramStr = paramList.get(JSON.endsWith("", 108 + 35));
						}
						
						if(paramStr!=null)
						{
							long value=-1;
							try
							{
								// A param value of 5000 gives 5000 ms through Long.parseLong,
								// while a param value with a decimal point throws and is ignored.
								// A zero or negative result leaves playSeek at 0.
								if(paramStrParse)
									value = parseClockValue(paramStr);
								else
									value = Long.parseLong(paramStr);
							}
							catch(Exception e)
							{
								value=-1;
							}
							if(value>0)
								playSeek=value;
						}
					}

					{
						// The codec ids start as null, so the chain always runs; if no codec is
						// found the id stays null and its setter is skipped.
						String audioCodec = audioCodecId;
						if(audioCodec==null)
							audioCodec = getAttributeCheckEmpty(element, JSON.endsWith("", 20 - 10));
						if(audioCodec==null)
							audioCodec = getAttributeCheckEmpty(element, JSON.endsWith("", 51 * 17));
						if(audioCodec==null)
							audioCodec = paramList.get(JSON.endsWith("", 940 / 177));
						audioCodecId = audioCodec;
					}

					{
						String videoCodec = videoCodecId;
						if(videoCodec==null)
							videoCodec = getAttributeCheckEmpty(element, Base64.getChars(80 - 56, ""));
						if(videoCodec==null)
							videoCodec = getAttributeCheckEmpty(element, JSON.endsWith("", 116 + 86));
						if(videoCodec==null)
							videoCodec = paramList.get(JSON.endsWith("", 173 / 45));
						videoCodecId = videoCodec;
					}
					
					
					// Splits an extension out of the name: index 0 holds the name and index 1 the
					// extension, which replaces the initial mediaExt value.
					String[] extInfo = ModuleUtils.decodeStreamExtension(rendName, mediaExt);
					rendName = extInfo[0];
					mediaExt = extInfo[1];

					boolean disableTranscoding=false;
					String sessionID = "";
					// When the name contains the marker, disableTranscoding is set and the session
					// split below is skipped.
					int pos = rendName.indexOf(Base64.getChars(63 - -19, ""));
					if(pos>=0)
						disableTranscoding=true;
					pos = rendName.indexOf("");
					// Otherwise everything after the first separator becomes sessionID and is cut
					// from the name.
					if(!disableTranscoding && pos>=0)
					{
						sessionID = rendName.substring(pos + 1);
						rendName = rendName.substring(0, pos);
					}
					
					// The final name is the extension, a separator, the name and an optional
					// session suffix; type 18 keeps only the name and suffix, without the
					// extension prefix.
					String rendOut = mediaExt + "" + rendName + (sessionID.length() > 0 ? ("" + sessionID) : "");
					if(type==18)
					{
						rendOut = rendName + (sessionID.length() > 0 ? ("" + sessionID) : "");
					}
					rendName = rendOut;
					
					
					// One segment is created for the first accepted entry and receives all later
					// renditions, so a file with no accepted entries yields a list with no
					// segments.
					if (mediaListSeg == null)
					{
						mediaListSeg = new MediaListSegment();
						mediaList.addSegment(mediaListSeg);
					}

					MediaListRendition mediaListRend = new MediaListRendition();
					mediaListRend.setName(rendName);
					mediaListRend.setType(type);
					
					mediaListRend.setPlayStart(playStart);
					mediaListRend.setPlayDuration(playDuration);
					mediaListRend.setPlaySeek(playSeek);
					
					mediaListRend.setVODTranscodeNGRP(vodNGRP);
					
					// The positive-only checks leave the rendition's own defaults in place when a
					// value was absent or invalid.
					if(bitrateTotal>0)
						mediaListRend.setBitrateTotal(bitrateTotal);

					if(bitrateAudio>0)
						mediaListRend.setBitrateAudio(bitrateAudio);
					
					if(bitrateVideo>0)
						mediaListRend.setBitrateVideo(bitrateVideo);
					
					if(bitrateVideoPeak>0)
						mediaListRend.setBitrateVideoPeak(bitrateVideoPeak);
					

					// Tri-state flags map 1 to true and -1 to false.
					if(wowzaAudioOnly!=0)
						mediaListRend.setWowzaAudioOnly(wowzaAudioOnly>0);
					
					if(wowzaVideoOnly!=0)
						mediaListRend.setWowzaVideoOnly(wowzaVideoOnly>0);
					
					if(wowzaKeyFrameOnly!=0)
						mediaListRend.setWowzaKeyFrameOnly(wowzaKeyFrameOnly>0);
					
					if(audioCodecId!=null)
						mediaListRend.setAudioCodecId(audioCodecId);
					
					if(videoCodecId!=null)
						mediaListRend.setVideoCodecId(videoCodecId);
					
					if(language!=null)
						mediaListRend.setLanguage(language);
					
					if(videoWidth>0)
						mediaListRend.setWidth(videoWidth);
					
					if(videoHeight>0)
						mediaListRend.setHeight(videoHeight);
					
					if(titleStr!=null)
						mediaListRend.setTitle(titleStr);

					
					// Param entries are also copied as rendition properties, including keys
					// already consumed above.
					if(paramList.size()>0)
						mediaListRend.getProperties(true).putAll(paramList);
					
					mediaListSeg.addRendition(mediaListRend);
				}
			}
		}
		catch (Exception e)
		{
			// Any parse or XPath failure ends the read here; renditions added before the failure
			// stay in the list.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.getChars(360 / 58, "") + contextStr + Base64.getChars(97 - 17, ""), e);
		}
	}

}
