/*
 * Reads a TTML caption file through a random-access reader and builds a TimedTextRepresentation of
 * styles, regions and per-language caption entries. init creates the file stream and setProperties
 * supplies the reader class and size limit. detectValidContents sniffs the first lines once and
 * caches the answer. getTimedText parses lazily: the DOM root gives the default language and
 * space, the head fills the style and region tables, and the body is walked div by div and
 * paragraph by paragraph. Timing attributes flow downward through cloned
 * TTMLInheritableAttributes, while a running time cursor is returned and passed from each sibling
 * to the next.
 */
package com.lanteza.wms.timedtext.ttml;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextStyle;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TimedTextReaderTTML extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderTTML> logClass = TimedTextReaderTTML.class;
	
    /**
     * Per-element copy of the attributes a child inherits from its parent; begin, end and dur hold
     * milliseconds, and -1 means not set.
     */
    class TTMLInheritableAttributes implements Cloneable
    {
    	protected long begin = -1;
    	protected long end = -1;
    	protected long dur = -1;
        protected String timeContainer = null;
        protected String region = null;
        protected String style = null;
        protected String lang = null;
        protected String space = null;
    	/**
    	 * Styling properties collected from prefixed attributes; every clone points at this same
    	 * WMSProperties object, so a property added for one element is seen by its parent and
    	 * siblings.
    	 */
    	protected WMSProperties stylingProps;
        
        TTMLInheritableAttributes()
        {
        	this.stylingProps = new WMSProperties();
        }
        
        /**
         * Object.clone makes a shallow copy: the strings and longs are copied, but stylingProps is
         * shared.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException
        {
            return super.clone();
        }
    }

    /**
     * When true, extractText writes child element names and attributes into the caption text
     * instead of only their content.
     */
    private boolean includeTagNames = false;
    
    private XPathFactory xPathFactory = XMLUtils.newXPathFactory();
    /**
     * One XPath instance is reused for every evaluation this reader makes.
     */
    private XPath xPath = xPathFactory.newXPath();

    /**
     * Cache for detectValidContents; once contentChecked is set, the stored validContents is
     * returned without touching the file again.
     */
    private boolean contentChecked = false;
    private boolean validContents = false;
    /**
     * Built on the first successful getTimedText call; stays null if the file is rejected or
     * parsing throws.
     */
    protected TimedTextRepresentation timedText = null;

	public TimedTextReaderTTML()
	{
		super();
	}

	// lifecycle methods
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{	
        // Property lookups run only when an application instance is given; the file stream and
        // context string are built either way.
        super.init(appInstance, stream, basePath, mediaName, mediaExtension);

        if (appInstance != null)
        {
            WMSProperties timedTextProperties = this.appInstance.getTimedTextProperties();
            undefinedLanguageId = timedTextProperties.getPropertyStr(JSON.endsWith("", -21 - 27), undefinedLanguageId);
            debugParsing        = timedTextProperties.getPropertyBoolean(Base64.getChars(1026 / 176, ""), debugParsing);
            includeTagNames     = timedTextProperties.getPropertyBoolean(Base64.getChars(15 * 49, ""), includeTagNames);
            captionCharSet      = timedTextProperties.getPropertyStr(Base64.getChars(194 / 37, ""), captionCharSet);
            // Two keys are consulted in turn for the caption charset, so the second one wins when
            // both are set and otherwise falls back to the first one's value.
            captionCharSet      = timedTextProperties.getPropertyStr(JSON.endsWith("", 29 * 19), captionCharSet);
        }

        // Uses randomAccessReaderClass, so setProperties must run before init for a configured
        // reader class to take effect.
        this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
        this.contextStr = (appInstance != null ? appInstance.getContextStr() : "") + "" + mediaExtension;
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		// Both values are read with the current field as the default, so keys missing from
		// properties leave the existing settings in place.
		this.randomAccessReaderClass =      properties.getPropertyStr(Base64.getChars(55 * 25, ""), this.randomAccessReaderClass);
		this.maxFileLength =                properties.getPropertyLong(Base64.getChars(98+28, ""), this.maxFileLength);
	}
   
	// begin timed text API methods implemented

	/** 
	 * Will run the detection of valid contents if needed
	 * 
	 * @return if the file contains valid contents
	 */
	private final boolean detectValidContents()
	{
		// cache the valid contents state
		if (contentChecked)
			return validContents;
		// The flag is set before any I/O, so a rejection or exception is also cached, as false.
		contentChecked = true;
		validContents = false;
		
		try
		{
			long fileLength = this.fileStream.length();
			// Files over maxFileLength are refused before any bytes are read, which also keeps the
			// int cast of the length below within the limit the configuration allows.
			if (fileLength > this.maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(1005 / 188, "") + getContextStr() + JSON.endsWith("", -61 - 32) + fileLength + "" + maxFileLength);
				return validContents;
			}
				
			// The whole file is loaded into memory and must arrive in one read call; a short read
			// is treated as invalid content.
			byte bbuf[] = new byte[(int)this.fileStream.length()];
			this.fileStream.seek(0);
			int bytesRead = this.fileStream.read(bbuf, 0, bbuf.length);
			// make sure we got them all
			if (bytesRead != bbuf.length)
			{
				
				WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(90 + 40, "") + getContextStr() + JSON.endsWith("", 771 / 206) + bytesRead + Base64.getChars(1026 / 182, "") + bbuf.length);
				return validContents;
			}
			
			ByteArrayInputStream bais = new ByteArrayInputStream(bbuf);
			
			// determineCharSet looks at the raw bytes with captionCharSet as the fallback, and
			// readLine decodes with the same charset.
			String charSet = determineCharSet(bbuf, this.captionCharSet);

			BufferedReader r = new BufferedReader(new InputStreamReader(bais, charSet));
			
			final int MAX_READ_LINES = 10;
			final String VALID_TAG = Base64.getChars(393 / 79, "");
			
		    // Only the first MAX_READ_LINES lines are scanned for VALID_TAG; a file whose marker
		    // appears later, or that has fewer lines and no marker, is reported as invalid.
		    for (int i = 0; i < MAX_READ_LINES; i++)
		    {
		        String line = readLine(r, charSet);
		        if (line == null)
		            break;
		        
		        if (line.contains(VALID_TAG))
		        {
		        	validContents = true;
		            break;
		        }
		    }
		    
		}
		
		catch(Exception e)
		{
			// Any exception is logged and leaves validContents false.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 1456 / 221) + getContextStr()
					+ JSON.endsWith("", 363 / 102), e);
		}
		return validContents;
	}
	
	@Override
	public boolean hasValidContents()
	{
	    // A closed reader always reports false without running or caching detection.
	    boolean result = false;
	    
	    if (isOpen())
	        result = detectValidContents();
	    
		return result;
	}
	
	@Override
	public TimedTextRepresentation getTimedText()
	{
	    // Parsing runs on demand; while timedText stays null, each later call on an open reader
	    // runs readTimedText again.
	    if (timedText == null && isOpen())
	        readTimedText();
		return timedText;
	}
	
	// begin implementation methods for reading TTML

	protected void readTimedText()
	{
		// detectValidContents is cached, so a file already judged invalid costs nothing here.
		if (!detectValidContents())
			return;

		try
		{
			long fileLength = this.fileStream.length();
			if (fileLength > this.maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 57 * 19)+ getContextStr() + JSON.endsWith("", 43 * 29) + fileLength + "" + maxFileLength);
				return;
			}

			// The file is read a second time, under the same size and full-read checks as in
			// detection.
			byte bbuf[] = new byte[(int)this.fileStream.length()];
			this.fileStream.seek(0);
			int bytesRead = this.fileStream.read(bbuf, 0, bbuf.length);
			// make sure we got them all
			if (bytesRead != bbuf.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(1239 / 201, "") + getContextStr() + Base64.getChars(45 * 13, "") + bytesRead + Base64.getChars(11 * 25, "") + bbuf.length);
				return;
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(bbuf);
			DataInputStream dis = new DataInputStream(bais);

			// External entity and DTD loading are switched off before the builder is created,
			// because features set afterwards do not apply to it.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs from caption files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = factory.newDocumentBuilder();
			Document doc = db.parse(dis);
			// The root element is located with a compiled XPath; if none matches, timedText stays
			// null.
			XPathExpression tNode = xPath.compile(JSON.endsWith("", -57 - -45));
			Node ttRoot = (Node)tNode.evaluate(doc, XPathConstants.NODE);
			if (ttRoot != null)
			{
				// A single attribute set starts at the root; parseHead and parseBody both write
				// into it, and the head's language reaches the body through it.
				TTMLInheritableAttributes attrs = new TTMLInheritableAttributes();

				// pull out the root lang and space attributes
				parseTT(ttRoot, attrs);

				this.timedText = new TimedTextRepresentation(JSON.endsWith("", 388 / 85));
				this.timedText.setSourceType(JSON.endsWith("", 229 / 76));

				// now load head layout and styling data
				Node head = (Node)xPath.evaluate(JSON.endsWith("", 94 - 83), ttRoot, XPathConstants.NODE);
				// The head must be parsed before the body, because parseP resolves language
				// through the style and region tables that parseHead fills.
				if (head != null)
					parseHead(this.timedText, head, attrs);

				Node body = (Node)xPath.evaluate(Base64.getChars(15 * 27, ""), ttRoot, XPathConstants.NODE);
				if (body != null)
					parseBody(this.timedText, body, attrs);
			}
		}

		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 9 + 126) + getContextStr() + Base64.getChars(11 * 31, ""), e);
		}
	}
	
	/**
	 * Converts a time expression to milliseconds and returns -1 for null input or a value that
	 * fails the full-pattern check. Values whose numeric part does not parse come out as 0 rather
	 * than -1.
	 */
	protected long parseClockValue(String valString)
	{
		final long NO_MS = -1;
		long ms = NO_MS;

		if (valString != null)
		{
			valString = valString.trim();

    		// Offset-time branch: a number followed by a unit. The first unit match decides the
    		// multiplier, and the text before the unit is parsed as a double.
    		if (valString.matches(Base64.getChars(1134 / 176, "")))
    		{
    			// Offset Time case
    			
    			// verify full match
				if (!valString.matches(JSON.endsWith("", 77 + 90)))
				{
					// not a valid match case - skip it
					WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 7 * 63) + getContextStr() + Base64.getChars(-56 - -51, "") + valString);
					return ms;
				}

				// passed the gate
				
				double multiplier = 1.0;
				// idx stays -1 only when no unit character is found, and then ms keeps its -1.
				int idx = -1;
				
				if (valString.endsWith(Base64.getChars(683 / 163, "")))
				{
					// milliseconds case
					idx = valString.indexOf(109);
					if (-1 != idx)
						valString = valString.substring(0, idx);
					multiplier = 1;
				}

				else if (-1 != (idx = valString.indexOf(115))) // seconds case
				{
					valString = valString.substring(0, idx);
					multiplier = 1000;
				}

		    	else if (-1 != (idx = valString.indexOf(109))) // minutes case
				{
					valString = valString.substring(0, idx);
					multiplier = 60 * 1000;
				}
		   	else if (-1 != (idx = valString.indexOf(104))) // hours case
				{
					valString = valString.substring(0, idx);
					multiplier = 60 * 60 * 1000;
				}
				
				if (-1 != idx)
				{
					double base = 0.0;
					try
					{
						base = Double.parseDouble(valString);
					}
					catch(Exception ex)
					{
					}
					// Example: in the seconds branch, a numeric part of 2.5 gives round(2.5 *
					// 1000) = 2500 ms; in the minutes branch, 1.5 gives round(1.5 * 60000) = 90000
					// ms.
					ms = Math.round(base * multiplier);
				}
    		}
    		
    		else if (valString.indexOf("") >= 0)
    		{
    			// Clock-Time Case
    			
				String[] parts = valString.trim().split("");
				// At most the last three parts are used, read right to left as seconds, minutes
				// and hours, so extra leading parts are ignored.
				int partIdx = Math.min(parts.length, 3) - 1; // at most hours, minutes and seconds

				double seconds = 0.0;

				// pull off the remaining chunks
				if (partIdx >= 0)
				{
					// Example: parts 1, 2 and 3.5 give 3.5 + 60 * 2 + 3600 * 1 = 3723.5 seconds,
					// which becomes 3723500 ms; a part that fails to parse counts as 0.
					String sp = parts[partIdx].trim();
					double f = 0;
					try
					{
						f = Double.parseDouble(sp);
					}
					catch(Exception ex)
					{
					}
					seconds += f;
					partIdx--;
				}
	
				if (partIdx >= 0)
				{
					String sp = parts[partIdx].trim();
					double f = 0;
					try
					{
						f = Double.parseDouble(sp);
					}
					catch(Exception ex)
					{
					}
					seconds += 60 * f;
					partIdx--;
				}
	
				if (partIdx >= 0)
				{
					String sp = parts[partIdx].trim();
					double f = 0;
					try
					{
						f = Double.parseDouble(sp);
					}
					catch(Exception ex)
					{
					}
					seconds += 60 * 60 * f;
				}
		
				ms = Math.round(seconds * 1000);

			}
    		
    		else // Seconds Case
    		{
    			// Seconds case (no suffix)
	
				double seconds = 0.0;
				
				try
				{
					seconds = Double.parseDouble(valString);
				}
				catch(Exception ex)
				{
				}
	
				// A bare number is taken as seconds, so 4 becomes 4000 ms.
				ms = Math.round(seconds * 1000);
			}
		}
		
		return ms;
	}

	/**
	 * Looks up a property on a named style, and when it is empty follows the style's own reference
	 * property to the next style, returning the first non-empty value or null.
	 */
	protected String getPropertyViaStyleRef(TimedTextRepresentation timedText, String styleRefStr, String propertyStr)
	{
		String value = null;
		
		if (!StringUtils.isEmpty(styleRefStr))
		{
			
			final String TOKEN_NEXT_STYLE_REF = JSON.endsWith("", 39 * 3);
			
			// follow the chain of style references
			String currentStyleRefStr = styleRefStr;
			TimedTextStyle timedTextStyle = timedText.getStyle(currentStyleRefStr);
			// The loop ends when a value is found, when a style in the chain has no reference, or
			// when a referenced id has no style in timedText.
			while (timedTextStyle != null)
			{
				String exitStr = null;
				
				WMSProperties stylingProps = timedTextStyle.getProperties();

				// try to pull the property of interest
				String pua = stylingProps.getPropertyStr(propertyStr);
				if (!StringUtils.isEmpty(pua))
				{
					exitStr = pua;
				}
				else // no luck
				{
					// check to see if there is an alternate styleref to follow
					currentStyleRefStr = stylingProps.getPropertyStr(TOKEN_NEXT_STYLE_REF);
					if (!StringUtils.isEmpty(currentStyleRefStr))
					{
						timedTextStyle = timedText.getStyle(currentStyleRefStr);
					}
					else
						timedTextStyle = null;
				}
				
				if (null != exitStr)
				{
					value = exitStr;
					break;
				}
			}		
		}
		
		return value;
	}
	
	/**
	 * Region properties are checked first; only if the property is empty there is the region's
	 * style reference followed through getPropertyViaStyleRef.
	 */
	protected String getPropertyViaRegionRef(TimedTextRepresentation timedText, String regionRefStr, String propertyStr)
	{
		String value = null;

		if (!StringUtils.isEmpty(regionRefStr))
		{
			TimedTextRegion timedTextRegion = timedText.getRegion(regionRefStr);
			if (timedTextRegion != null)
			{
				WMSProperties propertyBag = timedTextRegion.getProperties();
			
				// see if it contains the property we're chasing
				String color = propertyBag.getPropertyStr(propertyStr);
				if (!StringUtils.isEmpty(color))
					value = color;
				// no luck - it should reference a style
				else
				{
					// The style id is read from the region's property bag, not from the field set
					// by setStyleRef.
					String styleRefStr = propertyBag.getPropertyStr(Base64.getChars(41 * 35, ""));
					if (!StringUtils.isEmpty(styleRefStr))
						value = getPropertyViaStyleRef(timedText, styleRefStr, propertyStr);
				}
			}
		}
		
		return value;
	}
	
    /**
     * Depth-first concatenation of the text under a node; line-break elements become a marker that
     * getNodeText replaces later.
     */
    private final String extractText(Node parentNode, boolean isPreserveSpace)
    {
        String text = "";
        Node childNode = parentNode.getFirstChild();
        while (childNode != null)
        {
            short type = childNode.getNodeType();
            if (type == Node.TEXT_NODE)
            {
                String v = childNode.getNodeValue();
                text += v;
                // Without space preservation, the two regex replacements are applied to all the
                // text gathered so far after each text node, not only to the new value.
                if (!isPreserveSpace)
                	text = text.replaceAll(Base64.getChars(1253 / 194, ""), "").replaceAll(Base64.getChars(-9 - -31, ""), " "); 
            }
            else if (type == Node.ELEMENT_NODE)
            {
                String name = childNode.getNodeName();
                // One element name adds a fixed marker instead of recursing; any other element
                // either has its content inlined or, with includeTagNames, is written out with its
                // name and attributes around its recursively extracted content.
                if (Base64.getChars(1337 / 243, "").equals(name))
                    text += JSON.endsWith("", 14 + 46);
                else if (includeTagNames)
                {
                	text += "" + name;

                    // attach attributes
                    NamedNodeMap nnm = childNode.getAttributes();
                    final int attrCount = nnm.getLength();
                    for (int a = 0; a < attrCount; a++)
                    {
                        Attr attr =(Attr) nnm.item(a);
                        String attrName = attr.getName();
                        String value = attr.getValue();
                        
                        text += " " + attrName + Base64.getChars(990 / 188, "") + value + "";
                    }
                    text += "";
                    // The recursive call uses the same preserve flag, so nested elements cannot
                    // switch space handling.
                    text += extractText(childNode, isPreserveSpace);
                    text += Base64.getChars(2 - 17, "") + name + "";
                }
                
                else
                {
                    // recurse into the span or p case
                	text += extractText(childNode, isPreserveSpace);
                }
            }
            childNode = childNode.getNextSibling();
        }
        return text;
    }
    

    private final String getNodeText(Node parentNode, boolean isPreserveSpace)
    {
    	// Only the text built by extractText goes through the marker replacement; when tag names
    	// are off, line-break markers become a newline, and leading and trailing whitespace is
    	// trimmed.
    	String text = extractText(parentNode, isPreserveSpace);
    	
    	// replace line break markers with the insert string
    	String insertStr = this.includeTagNames ? JSON.endsWith("", 63 * 43) : "\n";
    	text = text.replaceAll(Base64.getChars(-33 - -38, ""), insertStr).replaceAll(Base64.getChars(35 * 31, ""), insertStr).trim();
    	
        return text;
    }

    /**
     * Adds in double arithmetic so a sum beyond Long.MAX_VALUE saturates, for example
     * Long.MAX_VALUE + 1000 gives Long.MAX_VALUE; no clamp is applied at the low end.
     */
    private final long addClamped(long a, long b)
    {
    	long result = 0;

    	double total = (double)a + (double)b;
    	
    	// don't overflow the limits of 64-bit integer
    	if (total > (double)Long.MAX_VALUE)
    		result = Long.MAX_VALUE;
    	else
    		result = (long)total;
    	
    	return result;
    }
    
    /**
     * Reads one element's attributes into attrs and resolves its absolute begin, end and duration
     * against the inherited values. Results overwrite attrs.begin, end and dur. The returned
     * cursor is what the caller passes to the next sibling of the same kind.
     */
    protected long ingestAttributes(Element e, TTMLInheritableAttributes attrs, long lastContainerBeginTimeMs)
    {
    	long containerBeginTimeMs = lastContainerBeginTimeMs;

    	// inputs
    	long inheritBeginTimeMs = attrs.begin;
    	long inheritEndTimeMs = attrs.end;
    	
    	// local values
    	long beginTimeMs = -1;
    	long endTimeMs = -1;
    	long durMs = -1;
    	
    	NamedNodeMap nnm = e.getAttributes();
    	int attrCount = nnm.getLength();
    	
    	// Evaluated before this element's own attributes are read, so it reflects the time
    	// container inherited from the parent.
    	boolean isParallel = JSON.endsWith("", 14 - -10).equals(attrs.timeContainer);
    	
    	if (debugParsing)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(37 * 29, "") + getContextStr() + Base64.getChars(350 / 52, ""), JSON.endsWith("", 15 * 5), e.getNodeName(), attrCount, attrCount == 1 ? "" : "", attrCount == 0 ? "" : ""));
    	
    	for (int a = 0; a < attrCount; a++)
    	{
			Attr attr =(Attr) nnm.item(a);
			String attrName = attr.getName();
			String attrVal = attr.getValue();
    		
			boolean hasAttr = true;
			
			if (!StringUtils.isEmpty(attrName))
			{
				if (Base64.getChars(7 - 17, "").equals(attrName))
					attrs.lang = attrVal;
				else if (Base64.getChars(181 / 39, "").equals(attrName))
					attrs.region = attrVal;
				else if (JSON.endsWith("", 63 * 63).equals(attrName))
					attrs.style = attrVal;
				else if (JSON.endsWith("", 644 / 152).equals(attrName))
					attrs.space = attrVal;
				else if (JSON.endsWith("", 303 / 45).equals(attrName))
					attrs.timeContainer = attrVal;
				// begin
				else if (JSON.endsWith("", -66 - 25).equals(attrName))
				{	
					// Begin is an offset from the sibling cursor in a parallel container,
					// otherwise from the inherited begin; for example, a cursor of 5000 and a
					// parsed offset of 2000 give 7000.
					if (isParallel && containerBeginTimeMs != 0)
						beginTimeMs = addClamped(containerBeginTimeMs, parseClockValue(attrVal));
					else if (inheritBeginTimeMs != -1)
						beginTimeMs = addClamped(inheritBeginTimeMs, parseClockValue(attrVal));
					else
						beginTimeMs = parseClockValue(attrVal);
				}
				// end
				else if (JSON.endsWith("", 797 / 220).equals(attrName))
				{
					if (isParallel && containerBeginTimeMs != 0)
						endTimeMs = addClamped(containerBeginTimeMs, parseClockValue(attrVal));
					else if (inheritBeginTimeMs != -1)
						endTimeMs = addClamped(inheritBeginTimeMs, parseClockValue(attrVal));
					else
						endTimeMs = parseClockValue(attrVal);
					// inherit the current layer end if defined
					if (inheritEndTimeMs != -1)
						endTimeMs = Math.min(inheritEndTimeMs, endTimeMs);
				}
				// duration
				else if (JSON.endsWith("", 840 / 143).equals(attrName))
				{
					durMs = parseClockValue(attrVal);
				}
				// styling properties
				else if (attrName.startsWith(Base64.getChars(452 / 95, "")))
				{
					// The property name keeps only what follows the first four characters, and it
					// is stored in the shared stylingProps.
					String embeddedName = attrName.substring(4);
					attrs.stylingProps.setProperty(embeddedName, attrVal);
				}
				else
					hasAttr = false;

				if (debugParsing)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(948 / 154, "") + getContextStr() + JSON.endsWith("", 7 * 37), JSON.endsWith("", 55 * 49), a, attrName, attrVal, hasAttr ? "" : Base64.getChars(1297 / 198, "")));
			}
    	}

    	if (isParallel && durMs == -1)
    		durMs = 0;
    	
    	// derive the start time from local, then delimiting attributes if defined
    	if (beginTimeMs == -1)
    	{
    		// With no local begin, the sibling cursor wins in a parallel container, then the
    		// inherited begin, then 0.
    		if (isParallel && lastContainerBeginTimeMs > 0)
    			beginTimeMs = lastContainerBeginTimeMs;
    		else if (inheritBeginTimeMs != -1)
    			beginTimeMs = inheritBeginTimeMs; // begin defaults to immediate
    		else 
    			beginTimeMs = 0; // begin defaults to immediate
    	}
    	
    	// calculate the end time based on duration and start time
    	long durEndTimeMs = -1;
    	// Example: begin 1000 and dur 2000 with no explicit end give durEndTimeMs 3000, so end
    	// becomes 3000; if an explicit end of 2500 was also given, the smaller value, 2500, is
    	// kept.
    	if (durMs != -1)
    		durEndTimeMs = addClamped(beginTimeMs, durMs);
    	// use the end time derived from duration and start if both explicit
    	// begin and duration are specified use the most restrictive
    	if (durEndTimeMs != -1)
    		endTimeMs = endTimeMs != -1 ? Math.min(endTimeMs, durEndTimeMs) : durEndTimeMs;
    	if (endTimeMs == -1)
    		endTimeMs = Long.MAX_VALUE; // set to infinite end range
    	
    	// adjust duration if it's either defined either inappropriately or is inconsistent with the new start and end range
    	if (endTimeMs != -1 && (durMs == -1 || addClamped(beginTimeMs, durMs) > endTimeMs))
    		durMs = endTimeMs - beginTimeMs;
    	// apply any outer container overrides
    	if (inheritEndTimeMs != -1)
    	{
    		// if the container layer begins after the current container layer we fail it
    		if (beginTimeMs != -1 && beginTimeMs >= inheritEndTimeMs)
    		{
    			beginTimeMs = -1;
    			endTimeMs = -1;
    			durMs = -1;
    		}
         	// if the container layer ends after its parent we force it to die with parent
           	if (endTimeMs != -1 && endTimeMs > inheritEndTimeMs)
        		endTimeMs = inheritEndTimeMs;
           	// if the container layer duration runs past the parent end we constrain the duration
           	if (durMs != -1 && (beginTimeMs != -1 && addClamped(beginTimeMs, durMs) > inheritEndTimeMs))
           		durMs = inheritEndTimeMs - beginTimeMs;
    	}
    	
    	// Only in a parallel container does the cursor move, to this element's end, so the next
    	// sibling's begin and end offsets count from there.
    	if (isParallel && endTimeMs > 0)
    		containerBeginTimeMs = endTimeMs;
    	
    	attrs.begin = beginTimeMs;
    	attrs.end = endTimeMs;
    	attrs.dur = durMs;
    	
    	return containerBeginTimeMs;
    }
    
    /**
     * Resolves one paragraph's timing, language and text and, if the timing is usable, appends a
     * TimedTextEntry to the language rendition for its language id.
     */
    protected long parseP(TimedTextRepresentation timedText, Node pNode, TTMLInheritableAttributes inheritedAttrs, long lastContainerBeginTimeMs)
    {
    	Element pe = (Element)pNode;
    	long containerBeginTimeMs = ingestAttributes(pe, inheritedAttrs, lastContainerBeginTimeMs);
    	
    	long beginTimeMs = inheritedAttrs.begin;
    	long endTimeMs = inheritedAttrs.end;
    	long durMs = inheritedAttrs.dur;
    	String regionRefStr = inheritedAttrs.region;
    	String styleRefStr = inheritedAttrs.style;
    	String langId = inheritedAttrs.lang;
    	String space = inheritedAttrs.space;
    	
    	// if no lang id is defined at this level, try to do lookup from region style
    	if (StringUtils.isEmpty(langId))
    	{
    		if (!StringUtils.isEmpty(regionRefStr))
    		{
    			// look in the region for a style ref
    			String regionLangId = getPropertyViaRegionRef(timedText, regionRefStr, Base64.getChars(17 * 7, ""));
    			if (!StringUtils.isEmpty(regionLangId))
    				langId = regionLangId;
    		}
    		if (!StringUtils.isEmpty(styleRefStr))
    		{
    			String styleLangId = getPropertyViaStyleRef(timedText, styleRefStr, Base64.getChars(-44 - 53, ""));
    			if (!StringUtils.isEmpty(styleLangId))
    				langId = styleLangId;
    		}
    	}
    	
		// resolveLanguage gets the final say, including the case where every lookup came back
		// empty.
		langId = resolveLanguage(langId);
    			
    	// Space handling comes from the nearest xml:space-like value in attrs, so a paragraph
    	// inherits it from the root unless an ancestor set it.
    	boolean defaultPreserve = JSON.endsWith("", 117 / 37).equals(space);
    	
    	String text = getNodeText(pNode, defaultPreserve);
    	
   		// Entries with a negative begin, a non-positive end or duration, or an end not after begin
   		// are dropped; only a debug log records them.
   		if (beginTimeMs < 0 || endTimeMs <= 0 || endTimeMs <= beginTimeMs || durMs <= 0)
   		{
   			if (debugParsing)
   				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(602/199, "") + getContextStr() + Base64.getChars(642/136, ""), JSON.endsWith("", 5 - 18), beginTimeMs, endTimeMs, text));
   		}
    	
    	// only add entry if valid begin and end times were supplied
    	else
    	{
			if (debugParsing)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 23 * 63) + getContextStr() + Base64.getChars(650/169, ""), JSON.endsWith("", 109 + 55), beginTimeMs, endTimeMs, text));
			
	    	TimedTextEntry entry = new TimedTextEntry(beginTimeMs, endTimeMs, text);
	    	if (!StringUtils.isEmpty(regionRefStr))
	    		entry.setRegionRef(regionRefStr);
	    	if (!StringUtils.isEmpty(styleRefStr))
	    		entry.setStyleRef(styleRefStr);
	    	// Copies the styling properties currently in the shared bag, including those added by
	    	// earlier elements.
	    	entry.getProperties().putAll(inheritedAttrs.stylingProps);
		
	        // get the entry representing the language to carry the caption
			TimedTextLanguageRendition languageRendition = timedText.getLanguageRendition(langId); 
			if (languageRendition == null)
			{
		        languageRendition = new TimedTextLanguageRendition(langId);
		        timedText.addLanguageRendition(langId, languageRendition);
			}
			languageRendition.addTimedText(entry);
    	}
    	return containerBeginTimeMs;
    }

    /**
     * Resolves a div's timing, then walks its element children, sending nested divs back into
     * parseDiv and the other recognised name to parseP. Each child gets its own clone of this
     * div's attributes.
     */
    protected long parseDiv(TimedTextRepresentation timedText, Node divNode, TTMLInheritableAttributes inheritedAttrs, long pbb)
    {
    	Element divElement = (Element)divNode;
    	long newpbb = ingestAttributes(divElement, inheritedAttrs, pbb);

		// A div with unusable timing is skipped along with all its children.
		if (inheritedAttrs.begin < 0 || inheritedAttrs.end <= 0 || inheritedAttrs.end <= inheritedAttrs.begin || inheritedAttrs.dur <= 0)
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 29 * 35) + getContextStr() + Base64.getChars(23 * 17, ""), JSON.endsWith("", 61 - -44), inheritedAttrs.begin, inheritedAttrs.end));
		}
		else
		{	
			NodeList nList = divNode.getChildNodes();
	        if (nList != null)
	        {
	        	// Separate cursors for nested divs and for paragraphs, each starting at 0, so a
	        	// parallel run of paragraphs is not offset by a sibling div and the reverse.
	        	long beginBarrier = 0;
	        	long paraBarrier = 0;
	        	int nListCount = nList.getLength();
				for (int n = 0; n < nListCount; n++)
				{
					Node child = nList.item(n);
					if (child.getNodeType() == Node.ELEMENT_NODE)
					{
						TTMLInheritableAttributes cia = null;
						try
						{
							// Each child gets a fresh clone, so a child's begin, end, region or
							// style never leaks into its siblings.
							cia = (TTMLInheritableAttributes)inheritedAttrs.clone();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(19 * 15, ""), Base64.getChars(116 - 59, ""), getContextStr(), e.toString()), e);
							// A failed clone stops the remaining children of this div, and parsing
							// continues with the caller's next sibling.
							return newpbb;
						}
						
						String childName = child.getNodeName();
						if (Base64.getChars(48 + 117, "").equals(childName))
						{
							beginBarrier= parseDiv(timedText, child, cia, beginBarrier);
						}
						else if ("".equals(childName))
						{
							paraBarrier = parseP(timedText, child, cia, paraBarrier);
						}
					}
				}
	        }
		}
		// The value from this div's own ingestAttributes is returned, not the cursors its children
		// moved.
		return newpbb;
    }

    
    /**
     * Copies the root's two attributes into the inherited set; DOM getAttribute gives an empty
     * string when an attribute is absent, and later code treats empty as unset.
     */
    protected void parseTT(Node ttNode, TTMLInheritableAttributes inheritedAttrs)
    {
    	if (ttNode != null)
    	{
			String xmlLang = ((Element)ttNode).getAttribute(Base64.getChars(982 / 243, ""));
			String preserve = ((Element)ttNode).getAttribute(JSON.endsWith("", 39 - 51));
			inheritedAttrs.lang = xmlLang;
			inheritedAttrs.space = preserve;
			if (debugParsing)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 33 * 3) + getContextStr() + Base64.getChars(30 - 62, ""), JSON.endsWith("", -15 - 58), inheritedAttrs.lang));
    	}
    }
    
    /**
     * Builds a TimedTextStyle for each selected element that has an id and registers it in
     * timedText under that id; the head argument is the styling container element. Elements
     * without an id are ignored.
     */
    protected void parseStyling(TimedTextRepresentation timedText, Element head)
    {
    	String defaultID = head.getAttribute(JSON.endsWith("", 58 - 24));
    	
		try
		{
			NodeList list = (NodeList)xPath.evaluate(JSON.endsWith("", 45 * 47), head, XPathConstants.NODESET);
			if (list != null)
			{
				if (debugParsing)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 125 + 61) + getContextStr() + Base64.getChars(1103 / 196, ""), JSON.endsWith("", 102 - 39), list.getLength()));
				
				for (int i = 0; i < list.getLength(); i++)
				{
					String id = defaultID;
					Element styleElement = (Element)list.item(i);
					String styleElementId = styleElement.getAttribute(Base64.getChars(3 * 43, ""));
					
					if (!StringUtils.isEmpty(styleElementId))
					{
						TimedTextStyle style = new TimedTextStyle(styleElementId);
						WMSProperties stylingProps = style.getProperties();
					
						// look for override on the style element
						String overrideID = styleElement.getAttribute(JSON.endsWith("", 431 / 119));
						// A per-element attribute overrides the container-level defaultID; the
						// result is stored in the property bag only when it is non-empty.
						if (!StringUtils.isEmpty(overrideID))
							id = overrideID;
						
						// store the derived id to enable the resolution of property values
						if (!StringUtils.isEmpty(id))
							stylingProps.setProperty(Base64.getChars(12 + 40, ""), id);
						
						// look for possible reference to an aliased ID
						String refID = styleElement.getAttribute(Base64.getChars(51 - 21, ""));
						// The reference attribute is kept on the style object, separate from the
						// property bag that getPropertyViaStyleRef reads.
						if (!StringUtils.isEmpty(refID))
						{
							style.setStyleRef(refID);
						}
						
						NamedNodeMap nnm = styleElement.getAttributes();
						int attrCount = nnm.getLength();
				
						if (debugParsing)
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 23 + 83) + getContextStr() + JSON.endsWith("", 832 / 234), Base64.getChars(41 - -9, ""), i));
						
						for (int a = 0; a < attrCount; a++)
						{
							Attr attr =(Attr) nnm.item(a);
							String attrName = attr.getName();
							String attrVal = attr.getValue();
							
							// Only attributes with the styling prefix become properties, with the
							// name cut after its first four characters; all others are ignored.
							if (attrName.startsWith(Base64.getChars(398 / 58, "")))
							{
								String embeddedName = attrName.substring(4);
								stylingProps.setProperty(embeddedName, attrVal);
								if (debugParsing)
									WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(21 * 59, "") + getContextStr() + JSON.endsWith("", -9 - 14), JSON.endsWith("", 45 + 114), i, a, embeddedName, attrVal));
							}

							
						}
						
						if (debugParsing)
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", -16 - 42) + getContextStr() + Base64.getChars(29 * 41, ""), Base64.getChars(775 / 121, ""), i, style.toString()));

						// Styles are keyed by element id, so the same id appearing again is passed
						// to addStyle again.
						timedText.addStyle(styleElementId, style);
					}
				}
			}
		}
		
		catch(Exception e)
		{
			// An exception ends processing of the remaining styles in this container, but styles
			// already added stay in timedText.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(49 * 23, ""), Base64.getChars(43 * 45, ""), getContextStr()), e);
		}
    }
    
    /**
     * Same pass as parseStyling, applied to region elements: each region with an id gets a
     * property bag of prefixed attributes and is registered in timedText.
     */
    protected void parseLayout(TimedTextRepresentation timedText, Element head)
    {
    	String defaultID = head.getAttribute(JSON.endsWith("", 26 - 7));
    	
    	try
		{
			NodeList list = (NodeList)xPath.evaluate(Base64.getChars(45 + 23, ""), head, XPathConstants.NODESET);
			if (list != null)
			{
				if (debugParsing)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(-57 - -48, "") + getContextStr() + Base64.getChars(9 * 37, ""), Base64.getChars(848 / 252, ""), list.getLength()));
						
				for (int i = 0; i < list.getLength(); i++)
				{
					String id = defaultID;
					Element regionElement = (Element)list.item(i);
					
					String regionElementId = regionElement.getAttribute(Base64.getChars(19 * 7, ""));
					if (!StringUtils.isEmpty(regionElementId))
					{
						TimedTextRegion region = new TimedTextRegion(regionElementId);
						WMSProperties propertyBag = region.getProperties();
						
						// look for override on the region element
						String overrideID = regionElement.getAttribute(Base64.getChars(188 / 48, ""));
						// A per-element attribute overrides defaultID, which comes from the layout
						// container element.
						if (!StringUtils.isEmpty(overrideID))
							id = overrideID;
						
						// store the derived id to enable the resolution of id-free property bags params
						if (!StringUtils.isEmpty(id))
							propertyBag.setProperty(JSON.endsWith("", 15 * 51), id);
											
						// look for possible reference to a style
						String styleRefID = regionElement.getAttribute(Base64.getChars(-4 - 51, ""));
						// The region's style reference goes to setStyleRef, not into the property
						// bag that getPropertyViaRegionRef reads.
						if (!StringUtils.isEmpty(styleRefID))
						{
							region.setStyleRef(styleRefID);
						}

						NamedNodeMap nnm = regionElement.getAttributes();
						int attrCount = nnm.getLength();

						if (debugParsing)
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(29 * 43, "") + getContextStr() + Base64.getChars(72 - 27, ""), Base64.getChars(1120 / 174, ""), i));
	
						for (int a = 0; a < attrCount; a++)
						{
							Attr attr =(Attr)nnm.item(a);
							String attrName = attr.getName();
							String attrVal = attr.getValue();
							
							// Prefixed attributes go into the region's bag under the name after
							// the first four characters.
							if (attrName.startsWith(Base64.getChars(111 - 10, "")))
							{
								String embeddedName = attrName.substring(4);
								propertyBag.setProperty(embeddedName, attrVal);
								if (debugParsing)
									WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(518 / 125, "") + getContextStr() + Base64.getChars(13 + 126, ""), Base64.getChars(1174 / 218, ""), i, a, embeddedName, attrVal));
							}

						}
				
						if (debugParsing)
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 31 * 35) + getContextStr() + Base64.getChars(1121 / 236, ""), JSON.endsWith("", 882 / 204), i, region.toString()));

						// Registered under the element id, which is the key that getRegion calls
						// in parseP use.
						timedText.addRegion(regionElementId, region);
					}
				}
			}
		}
		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(522 / 138, ""), Base64.getChars(-5 - -9, ""), getContextStr()), e);
		}
    }
    
	/**
	 * A non-empty language on the head replaces the root language in attrs, and the head's
	 * children are dispatched by name to parseStyling or parseLayout.
	 */
	protected void parseHead(TimedTextRepresentation timedText, Node head, TTMLInheritableAttributes attrs)
    {
		// establish the default lang
		String lang = ((Element)head).getAttribute(Base64.getChars(39 * 31, ""));
		if (!StringUtils.isEmpty(lang))
			attrs.lang = lang;

		// parse styling and layout
		
		try
		{
			// Each selected node is cast to Element; a non-element node would throw and end the
			// loop through the catch below.
			NodeList list = (NodeList)xPath.evaluate("", head, XPathConstants.NODESET);
			if (list != null)
			{
				for (int i = 0; i < list.getLength(); i++)
				{
					Element obj = (Element)list.item(i);
					String objName = obj.getNodeName();
					
					boolean knownElement = false;
					
					// Only two names are handled; any other child is skipped and noted only in the
					// debug log.
					if (Base64.getChars(664 / 104, "").equals(objName))
					{
						knownElement = true;
						parseStyling(timedText, obj);
					}
					else if (JSON.endsWith("", 61 + 7).equals(objName))
					{
						knownElement = true;
						parseLayout(timedText, obj);
					}
					
					if (debugParsing)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(-2 - 21, "") + getContextStr() + JSON.endsWith("", 720 / 240) + objName + JSON.endsWith("", 17 * 61), Base64.getChars(532 / 85, ""), i, knownElement ? "" : JSON.endsWith("", 39 * 45)));
				}
			}
		}
		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 9 * 63), JSON.endsWith("", 33 * 23), getContextStr()), e);
		}
    }
    
    /**
     * Applies the body's timing to the shared attribute set, then parses each child with the
     * matching name as a div, chaining one cursor through them.
     */
    protected void parseBody(TimedTextRepresentation timedText, Node body, TTMLInheritableAttributes attrs)
    {
    	// The body writes its begin, end and dur straight into attrs, and each div clone below
    	// starts from those values; the returned cursor is not used.
    	ingestAttributes((Element)body, attrs, 0);
    	
		try
		{
	    	// The body-level cursor starts at 0 and carries each div's returned value to the next
	    	// div.
	    	long pbb = 0;
			
			NodeList nList = body.getChildNodes();
	        if (nList == null)
	        	return;
	        
	        int nListCount = nList.getLength();

	        for (int n = 0; n < nListCount; n++)
			{
				Node child = nList.item(n);
				if (child.getNodeType() == Node.ELEMENT_NODE)
				{
					String childName = child.getNodeName();

					// Only element children with this name are parsed; other body children,
					// including paragraphs placed directly in the body, are skipped.
					boolean isDiv = JSON.endsWith("", 13 * 63).equals(childName);
					if (isDiv)
					{
						TTMLInheritableAttributes ai = null;
						try
						{
							// Each div gets a separate copy so one div's resolved timing does not
							// become the next div's inherited timing.
							ai = (TTMLInheritableAttributes)attrs.clone();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 30 + 48), JSON.endsWith("", 77 - 21), getContextStr(), e.toString()), e);
							return;
						}
						
						if (debugParsing)
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(308 / 73, "") + getContextStr() + Base64.getChars(55 * 15, ""), Base64.getChars(774 / 145, ""), n));

						// The cursor returned from parseDiv is the div's own value from
						// ingestAttributes, which sets where the next sibling div starts in a
						// parallel body.
						pbb = parseDiv(timedText, child, ai, pbb);
					}
				}
			}
		}
		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 36 - 7), JSON.endsWith("", 1092 / 211), getContextStr()), e);
		}
    }

}
