/*
 * Maps annotated fields of a Restlet resource onto an XML settings file and serves them over REST.
 * A request passes handle, which checks the allowed verbs, and doInit, which fills the key map
 * from the path variables of the class's location. get then loads through loadObject and
 * loadXMLNode. put and post read a new object from the body, give it this resource's key map,
 * validate it and write it through saveObject, updateXML and writeDocument. The key map fills the
 * {key} placeholders of file names, XPaths and URLs. List fields become child ConfigBase objects
 * that inherit it, and local file reads and writes share one static lock.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.restserver.WMSRestLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Base of every REST configuration resource. A subclass names its XML file in {@link WMSConfig#xmlFilename()} and
 * the place of each value in that file in {@link WMSXMLVariable} (an XPath), {@link WMSXMLProperty} (root and name)
 * and {@link WMSXMLList} (a list of items, each itself a ConfigBase). {@link #loadObject()} reads the values from the
 * file, {@link #saveObject()} writes them back into it. The XPaths may hold {key} placeholders which are filled from
 * the key map (path variables of the request, or values set by the code).
 */
@ConfigBaseValid
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class ConfigBase extends ServerResource
{
	/** Error of a request: HTTP status, message and the field it concerns; sent to the client as XML. */
	@XStreamAlias("Exception")
	public static class ConfigBaseException extends Exception
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Defaults to 400 (bad request); the three-argument constructor is the only one that sets
		 * another code.
		 */
		@XStreamAlias("Code")
		protected int code = Status.CLIENT_ERROR_BAD_REQUEST.getCode();

		@XStreamAlias("Field")
		protected String field = null;

		@XStreamAlias("Message")
		protected String wmsMessage = null;

		/**
		 * Leaves field and wmsMessage null, so getXML writes only the code.
		 */
		public ConfigBaseException()
		{
		}

		/**
		 * Keeps the message both as the exception message and in wmsMessage, which is what XStream
		 * and getXML write; the code stays 400.
		 */
		public ConfigBaseException(String message)
		{
			super(message);
			this.wmsMessage = message;
		}

		public ConfigBaseException(int code, String field, String message)
		{
			super(message);
			this.code = code;
			this.field = field;
			this.wmsMessage = message;
		}

		public int getCode()
		{
			return code;
		}

		public String getField()
		{
			return field;
		}

		/**
		 * Builds the XML by hand; Field and Message appear only when non-null, e.g. code 400 with
		 * field name and no message gives
		 * <Exception><Code>400</Code><Field>name</Field></Exception>.
		 */
		public String getXML()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Exception>");
			sb.append("<Code>").append(code).append("</Code>");
			if (field != null)
				sb.append("<Field>").append(escapeXML(field)).append("</Field>");
			if (wmsMessage != null)
				sb.append("<Message>").append(escapeXML(wmsMessage)).append("</Message>");
			sb.append("</Exception>");
			return sb.toString();
		}

		private static String escapeXML(String str)
		{
			// Replaces & first so that the & of the entities added afterwards is not escaped a
			// second time.
			return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
	}

	/**
	 * Folder under which getBaseDir looks for the settings folder; an empty value gives a path
	 * relative to the working directory.
	 */
	public static String wowzaBasePath = "";
	/**
	 * When set, saveObject answers success without writing any file.
	 */
	public static boolean inTradeShowMode = false;
	/** Debug messages of the REST API are written at level info when set (REST debug setting). */
	public static boolean logDebugInfo = false;
	public static final String defaultMediaType = "json";
	/**
	 * The types getPreferredMediaType lets the client choose from; with no match it falls back to
	 * JSON.
	 */
	public static final List<MediaType> supportedMediaTypes = Arrays.asList(MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_XML);

	protected static Logger log = WMSRestLogger.getLogger();
	/**
	 * Shared by all instances and threads, so that the parse in getDocumentFromFile and the write
	 * in writeDocument do not run at the same time.
	 */
	protected static final Object readWriteLockObj = new Object();
	private static final ThreadLocal<Map<?, ?>> userThreadLocal = new ThreadLocal<Map<?, ?>>();
	/**
	 * One recorder for all resources; get and put hand it the request, the object, the status and
	 * the representation.
	 */
	private static final MessageCapture messageCapture = new MessageCapture();
	/**
	 * Matches a {key} placeholder and captures the name between the braces, e.g. {appName} gives
	 * appName; an empty {} captures the empty string.
	 */
	private static final Pattern keyPattern = Pattern.compile("\\{([^}]*)\\}");

	/**
	 * Taken from the version attribute of the file's root element by loadXMLDocument; stays null
	 * when that attribute is absent.
	 */
	@JsonProperty("version")
	@XStreamAlias("Version")
	protected String version = null;

	/**
	 * When non-empty, isSaveField writes only the fields named here.
	 */
	@JsonProperty("saveFieldList")
	@XStreamAlias("SaveFieldList")
	protected List<String> saveFieldList = null;

	/**
	 * Placeholder values by key name; filled from request path variables, from fields tied by
	 * addFieldForKeyMap and from a parent list, and read by resolveVariables and getUrl.
	 */
	@XStreamOmitField
	public HashMap<String, String> stringKeyMap = new HashMap<String, String>();
	/**
	 * Field name to key name; entries are copied in insertion order by fillStringKeyMap, so when
	 * two fields share a key the later one wins.
	 */
	@XStreamOmitField
	protected Map<String, String> fieldKeyMap = new LinkedHashMap<String, String>();
	/**
	 * Keys whose arrival from the request also sets the tied fields (addFieldForKeyMap with
	 * setField).
	 */
	@XStreamOmitField
	protected List<String> fieldsFromKeyMap = new ArrayList<String>();
	/**
	 * Names of fields for which loadXMLNode found no node; isSaveField writes such a field only
	 * once it holds a non-default value, and put copies this list into the incoming object.
	 */
	@XStreamOmitField
	protected List<String> missingVariables = new ArrayList<String>();
	@XStreamOmitField
	protected List<String> existingPropertiesPath = new ArrayList<String>();
	@XStreamOmitField
	protected List<String> warningMessages = new ArrayList<String>();
	/**
	 * Each entry reads "field: message"; isValid is true exactly while this list is empty.
	 */
	@XStreamOmitField
	protected List<String> errorMessages = new ArrayList<String>();
	@XStreamOmitField
	protected String queryParam = null;
	@XStreamOmitField
	protected String restURI = null;
	@XStreamOmitField
	protected User restletUser = null;
	@XStreamOmitField
	protected boolean useLocalResourceIfAvailable = false;
	/**
	 * Last error to report; set by addErrorMessage, by setStatusFromResponse when a save fails
	 * without one, and copied from the incoming object in put and post.
	 */
	@XStreamOmitField
	public ConfigBaseException currentException = null;

	public ConfigBase()
	{
		subConstructor(false);
	}

	/**
	 * Second step of construction. Called with false by the constructor and with true on an object that was read
	 * from a request body (Jackson or XStream), whose helper lists may then still be missing.
	 */
	protected void subConstructor(boolean fromREST)
	{
		// Only null entries are replaced, so a list that is already filled is kept; both values of
		// fromREST lead to the same steps.
		if (stringKeyMap == null)
			stringKeyMap = new HashMap<String, String>();
		if (fieldKeyMap == null)
			fieldKeyMap = new LinkedHashMap<String, String>();
		if (fieldsFromKeyMap == null)
			fieldsFromKeyMap = new ArrayList<String>();
		if (missingVariables == null)
			missingVariables = new ArrayList<String>();
		if (existingPropertiesPath == null)
			existingPropertiesPath = new ArrayList<String>();
		if (warningMessages == null)
			warningMessages = new ArrayList<String>();
		if (errorMessages == null)
			errorMessages = new ArrayList<String>();
	}

	// ------------------------------------------------------------------ logging

	public static void logDebug(String message)
	{
		// With logDebugInfo set the message is raised to info, so it still appears where debug
		// output is filtered out.
		if (logDebugInfo)
			log.info(message);
		else
			log.debug(message);
	}

	public static void logInfo(String message)
	{
		log.info(message);
	}

	public static void logWarn(String message)
	{
		log.warn(message);
	}

	public static void logWarn(String message, Throwable e)
	{
		log.warn(message, e);
	}

	public static void logError(String message)
	{
		log.error(message);
	}

	public static void logException(String message, Throwable e)
	{
		log.error(message, e);
	}

	public static void logExceptionStatic(String message, Throwable e)
	{
		log.error(message, e);
	}

	public static void setMessageCapture(boolean enable)
	{
		messageCapture.setEnable(enable);
	}

	public static void setMessageCaptureFileName(String fileName)
	{
		messageCapture.setFileName(fileName);
	}

	public static ThreadLocal<Map<?, ?>> getUserthreadlocal()
	{
		return userThreadLocal;
	}

	// ------------------------------------------------------------------ key map and URLs

	public void addToStringKeyMap(String key, String value)
	{
		stringKeyMap.put(key, value);
	}

	/** Puts the path variable of the current request named key into the key map (URL-decoded). */
	public void addToStringKeyMapFromRequest(String key)
	{
		// Without a request, as for an object built in code, there are no path variables and the
		// map is left alone.
		if (getRequest() == null)
			return;
		Object value = getRequestAttributes().get(key);
		if (value == null)
			return;
		String str = value.toString();
		try
		{
			// Decodes %xx escapes and '+' as a space; if decoding fails the raw value is still
			// stored.
			str = URLDecoder.decode(str, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			logWarn("addToStringKeyMapFromRequest: " + key, e);
		}
		stringKeyMap.put(key, str);
		// Only keys registered with setField push the value back into the tied fields.
		if (fieldsFromKeyMap.contains(key))
			setFieldFromKeyMap(key);
	}

	public String getStringVariable(String key)
	{
		return stringKeyMap.get(key);
	}

	/**
	 * Ties a field of this object to a key of the key map: {@link #fillStringKeyMap()} copies the field's value into
	 * the key map. An empty key means the field's own name. With setField the field also takes the key's value when
	 * the key is filled from the request.
	 */
	public void addFieldForKeyMap(String fieldName, String key)
	{
		addFieldForKeyMap(fieldName, key, false);
	}

	public void addFieldForKeyMap(String fieldName, String key, boolean setField)
	{
		// A null or empty key falls back to the field name, e.g. ("appName", "") ties field
		// appName to key appName; registering the same field again keeps only the last key.
		String keyName = (key == null || key.isEmpty()) ? fieldName : key;
		fieldKeyMap.put(fieldName, keyName);
		if (setField && !fieldsFromKeyMap.contains(keyName))
			fieldsFromKeyMap.add(keyName);
	}

	public void fillStringKeyMap()
	{
		for (Map.Entry<String, String> entry : fieldKeyMap.entrySet())
		{
			// The lookup also walks the superclasses, so inherited fields can be tied; an unknown
			// name is skipped without a message.
			Field field = findField(getClass(), entry.getKey());
			if (field == null)
				continue;
			try
			{
				field.setAccessible(true);
				Object value = field.get(this);
				// A null field leaves any earlier value of its key in the map.
				if (value != null)
					stringKeyMap.put(entry.getValue(), value.toString());
			}
			catch (IllegalAccessException e)
			{
				logException("fillStringKeyMap: " + entry.getKey(), e);
			}
		}
	}

	/** Sets every field tied to a key of the key map (see {@link #addFieldForKeyMap}) to that key's value. */
	public void setFieldsFromKeyMap()
	{
		for (Map.Entry<String, String> entry : fieldKeyMap.entrySet())
		{
			// A key with no value leaves the field unchanged rather than clearing it.
			if (!stringKeyMap.containsKey(entry.getValue()))
				continue;
			Field field = findField(getClass(), entry.getKey());
			if (field != null)
				setFieldValue(field, stringKeyMap.get(entry.getValue()));
		}
	}

	/**
	 * Sets every field tied to key (several fields may share one key) to the key's current value.
	 */
	private final void setFieldFromKeyMap(String key)
	{
		for (Map.Entry<String, String> entry : fieldKeyMap.entrySet())
		{
			if (!entry.getValue().equals(key))
				continue;
			Field field = findField(getClass(), entry.getKey());
			if (field != null)
				setFieldValue(field, stringKeyMap.get(key));
		}
	}

	public static HashMap<String, String> fillStringKeyMapFromUri(String template, String uri)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		if (template == null || uri == null)
			return map;
		String path = uri;
		// Strips scheme, host and port when present; a URI with nothing after the host becomes
		// "/".
		int idx = path.indexOf("://");
		if (idx >= 0)
		{
			idx = path.indexOf('/', idx + 3);
			path = idx >= 0 ? path.substring(idx) : "/";
		}
		idx = path.indexOf('?');
		if (idx >= 0)
			path = path.substring(0, idx);

		String[] tParts = template.split("/");
		String[] uParts = path.split("/");
		// Extra segments on either side are ignored, and a segment holding a placeholder together
		// with other text does not match and is skipped.
		for (int i = 0; i < tParts.length && i < uParts.length; i++)
		{
			Matcher m = keyPattern.matcher(tParts[i]);
			if (m.matches())
			{
				try
				{
					map.put(m.group(1), URLDecoder.decode(uParts[i], "UTF-8"));
				}
				catch (UnsupportedEncodingException e)
				{
					map.put(m.group(1), uParts[i]);
				}
			}
		}
		return map;
	}

	public static String getUrl(Class<?> clazz)
	{
		return getUrl(new HashMap<String, String>(), clazz);
	}

	public static String getUrl(String key, String value, Class<?> clazz)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		return getUrl(map, clazz);
	}

	/** The REST location of clazz ({@link WMSConfig} or {@link WMSAction}) with its {key} placeholders filled from map. */
	public static String getUrl(Map<String, ?> map, Class<?> clazz)
	{
		// WMSConfig is taken over WMSAction when a class carries both.
		String url = null;
		WMSConfig config = clazz.getAnnotation(WMSConfig.class);
		if (config != null)
			url = config.restLocation();
		else
		{
			WMSAction action = clazz.getAnnotation(WMSAction.class);
			if (action != null)
				url = action.restLocation();
		}
		if (url == null)
			return null;
		if (map != null)
		{
			for (Map.Entry<String, ?> entry : map.entrySet())
			{
				// Null keys and values are skipped, so their placeholders stay in the URL; values
				// are inserted as they are, without URL-encoding.
				if (entry.getKey() == null || entry.getValue() == null)
					continue;
				url = url.replace("{" + entry.getKey() + "}", entry.getValue().toString());
			}
		}
		return url;
	}

	/** The scheme, host and port part of uri ("http://host:port"); empty for a URI without them. */
	public String getServerFromUri(String uri)
	{
		if (uri == null)
			return "";
		int idx = uri.indexOf("://");
		if (idx < 0)
			return "";
		int end = uri.indexOf('/', idx + 3);
		return end < 0 ? uri : uri.substring(0, end);
	}

	/** url without its last path segment. */
	protected String getParentUrl(String url)
	{
		// A URL with a slash only at the start, or none, comes back unchanged, e.g. /servers stays
		// /servers while /servers/s1 gives /servers.
		int idx = url.lastIndexOf('/');
		return idx > 0 ? url.substring(0, idx) : url;
	}

	public void initUrl()
	{
		// Uses the raw key values without encoding, so it belongs after the key map is complete.
		restURI = getUrl(stringKeyMap, getClass());
	}

	public String getRestURI()
	{
		return restURI;
	}

	public void setRestURI(String restURI)
	{
		this.restURI = restURI;
	}

	public String getVersion()
	{
		return version;
	}

	public void setQueryParam(String queryParam)
	{
		this.queryParam = queryParam;
	}

	/** The query of the request as name/value pairs (URL-decoded). */
	public Map<String, String> getQueryParamMap()
	{
		// E.g. a=1&b=x%20y&c gives a=1, b="x y" and c=""; a repeated name keeps the last value,
		// and a pair that fails to decode, such as one with a bad % escape, is stored raw.
		Map<String, String> map = new HashMap<String, String>();
		if (queryParam == null || queryParam.isEmpty())
			return map;
		for (String item : queryParam.split("&"))
		{
			if (item.isEmpty())
				continue;
			int idx = item.indexOf('=');
			String name = idx >= 0 ? item.substring(0, idx) : item;
			String value = idx >= 0 ? item.substring(idx + 1) : "";
			try
			{
				map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
			catch (UnsupportedEncodingException | IllegalArgumentException e)
			{
				map.put(name, value);
			}
		}
		return map;
	}

	public void setUser(User user)
	{
		this.restletUser = user;
	}

	public void addToSaveFieldList(String fieldName)
	{
		if (saveFieldList == null)
			saveFieldList = new ArrayList<String>();
		if (!saveFieldList.contains(fieldName))
			saveFieldList.add(fieldName);
	}

	// ------------------------------------------------------------------ validation

	public boolean isValid(ConstraintValidatorContext context)
	{
		// Valid exactly while no error has been recorded through addErrorMessage.
		return errorMessages.isEmpty();
	}

	public boolean hasWarnings()
	{
		return !warningMessages.isEmpty();
	}

	/**
	 * Records the error, replaces currentException with a 400 for this field so the last error
	 * wins, and, when given a validator context, swaps the default constraint message for this
	 * one.
	 */
	public void addErrorMessage(ConstraintValidatorContext context, String field, String message)
	{
		errorMessages.add(field + ": " + message);
		currentException = new ConfigBaseException(Status.CLIENT_ERROR_BAD_REQUEST.getCode(), field, message);
		if (context != null)
		{
			context.disableDefaultConstraintViolation();
			context.buildConstraintViolationWithTemplate(message).addConstraintViolation();
		}
	}

	/**
	 * Warnings are only recorded; they do not affect isValid.
	 */
	public void addWarningMessage(String field, String message)
	{
		warningMessages.add(field + ": " + message);
	}

	// ------------------------------------------------------------------ files

	public String getXMLFilename()
	{
		// Null when the class has no WMSConfig or when a value filled into the file name holds a
		// folder step (see hasPathStepInKeys); callers treat null as no file.
		WMSConfig config = getClass().getAnnotation(WMSConfig.class);
		if (config == null || hasPathStepInKeys(config.xmlFilename()))
			return null;
		return resolveVariables(config.xmlFilename());
	}

	/** Whether a value filled into a placeholder of template holds a folder separator or a parent-directory step. */
	private boolean hasPathStepInKeys(String template)
	{
		// Only placeholders whose key has a value are checked, e.g. a value of ".." or "a/b" gives
		// true, while "..x" gives false.
		Matcher m = keyPattern.matcher(template);
		while (m.find())
		{
			String value = stringKeyMap.get(m.group(1));
			if (value != null && (value.contains("/") || value.contains("\\") || value.trim().equals("..")))
				return true;
		}
		return false;
	}

	/** The server's settings folder below {@link #wowzaBasePath} (which may come with or without a closing separator). */
	protected String getBaseDir()
	{
		// E.g. a base of /srv becomes /srv/ followed by the settings folder and a separator, while
		// an empty base gives a relative path.
		String base = wowzaBasePath;
		if (!base.isEmpty() && !base.endsWith("/") && !base.endsWith(File.separator))
			base += File.separator;
		return base + Bootstrap.CONF_FOLDER + File.separator;
	}

	public String getFilename()
	{
		String xmlFilename = getXMLFilename();
		return xmlFilename == null ? null : getBaseDir() + xmlFilename;
	}

	protected boolean exists()
	{
		// False both when there is no file name and when the file is absent; post relies on this
		// to refuse an object that already exists.
		String filename = getFilename();
		return filename != null && new File(filename).exists();
	}

	/** Whether the XML variable of the field named variable takes part in reading and writing. */
	protected boolean exists(String variable)
	{
		return true;
	}

	public static boolean usesCentralConfig()
	{
		return Bootstrap.isServerURLConfig();
	}

	public static Document getDocumentFromFile(String filename) throws ParserConfigurationException, SAXException, IOException
	{
		// A new builder is made per call because DocumentBuilder instances are not meant for
		// concurrent use; only the parse runs under the shared lock.
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		synchronized (readWriteLockObj)
		{
			return builder.parse(new File(filename));
		}
	}

	public static Document getDocumentFromCentralConfig(String filename) throws ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		String base = Bootstrap.getConfigURL();
		if (!base.endsWith("/"))
			base += "/";
		try (InputStream in = new URL(base + filename).openStream())
		{
			return builder.parse(in);
		}
	}

	/** The default form of an XML file, shipped as a class path resource beside this class; null if there is none. */
	public Document getDocumentFromResouce(String filename)
	{
		if (filename == null)
			return null;
		// The name is resolved relative to the package of ConfigBase unless it begins with '/'; a
		// parse error is logged and gives null, like a missing resource.
		try (InputStream in = ConfigBase.class.getResourceAsStream(filename))
		{
			if (in == null)
				return null;
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		catch (Exception e)
		{
			logException("getDocumentFromResouce: " + filename, e);
		}
		return null;
	}

	protected static void writeDocument(Document doc, String filename) throws Exception
	{
		// Whitespace text is removed first so that the indenting output does not add new
		// indentation on top of the old; the indent-amount output key sets four spaces per level.
		removeWhitespaceNodes(doc);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		File file = new File(filename);
		// Parent folders are created so that a new settings file can be written where its folders
		// do not exist yet.
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		synchronized (readWriteLockObj)
		{
			try (OutputStream out = new FileOutputStream(file))
			{
				transformer.transform(new DOMSource(doc), new StreamResult(out));
			}
		}
	}

	/** Drops the whitespace-only text between elements, so that the file is indented anew when written. */
	private static void removeWhitespaceNodes(Node node)
	{
		Node child = node.getFirstChild();
		while (child != null)
		{
			Node next = child.getNextSibling();
			// A whitespace text that is an element's only child is kept, so a blank value is not
			// lost; the recursion descends into element children only.
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty() && (child.getPreviousSibling() != null || next != null))
				node.removeChild(child);
			else if (child.getNodeType() == Node.ELEMENT_NODE)
				removeWhitespaceNodes(child);
			child = next;
		}
	}

	public static void copyFile(String src, String dest) throws IOException
	{
		// Throws FileNotFoundException for a missing source and replaces an existing target.
		if (!new File(src).exists())
			throw new FileNotFoundException(src);
		Files.copy(new File(src).toPath(), new File(dest).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Copies the file or folder src (with all it holds) to dest; false when a part could not be copied. */
	public static boolean copyDirectory(File src, File dest)
	{
		// Keeps going after a failed entry and reports false at the end, since ret &= remembers
		// any failure.
		if (src.isDirectory())
		{
			if (!dest.exists() && !dest.mkdirs())
				return false;
			// list() gives null on an I/O error, which is handled like an empty folder.
			String[] names = src.list();
			boolean ret = true;
			if (names != null)
			{
				for (String name : names)
					ret &= copyDirectory(new File(src, name), new File(dest, name));
			}
			return ret;
		}
		try
		{
			copyFile(src.getPath(), dest.getPath());
			return true;
		}
		catch (IOException e)
		{
			logException("copyDirectory: " + src + " -> " + dest, e);
		}
		return false;
	}

	// ------------------------------------------------------------------ reading

	/** The fields that carry the XML annotations; overridden where they sit in another class of the hierarchy. */
	protected Field[] getDeclaredFields()
	{
		// Only the fields declared by the runtime class itself, none inherited from its
		// superclasses.
		return getClass().getDeclaredFields();
	}

	protected String getXPath(WMSXMLVariable wmsXMLVariable)
	{
		return wmsXMLVariable.xpath();
	}

	/**
	 * The element that holds a property's value: a value element inside an element named after the property, under
	 * the property's root. Removing a property removes the element named after it (see {@link ConfigBaseAdv}).
	 */
	protected String getPropertyPath(WMSXMLProperty wmsProp)
	{
		// E.g. root /Root/Properties and name x give /Root/Properties/x/value.
		return wmsProp.root() + "/" + wmsProp.name() + "/value";
	}

	/** Fills the {key} placeholders of str from the key map; placeholders without a value stay. */
	public String resolveVariables(String str)
	{
		return resolveVariables(str, false);
	}

	/** As {@link #resolveVariables(String)}; with urlEncode the values are URL-encoded (for REST URIs). */
	public String resolveVariables(String str, boolean urlEncode)
	{
		if (str == null)
			return null;
		// E.g. with appName set to "my app", /A[Name='{appName}']/{other} gives /A[Name='my
		// app']/{other}, or /A[Name='my%20app']/{other} with urlEncode; quoteReplacement keeps any
		// $ and \ in values literal.
		Matcher m = keyPattern.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			String value = stringKeyMap.get(m.group(1));
			if (value != null && urlEncode)
			{
				try
				{
					value = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
				}
				catch (UnsupportedEncodingException e)
				{
					logWarn("resolveVariables: " + value, e);
				}
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group(0)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public boolean loadObject()
	{
		// Cleared first, because isSaveField and put rely on the list describing only the latest
		// load.
		missingVariables.clear();
		String filename = getFilename();
		if (filename == null)
			return false;
		return loadObjectFromFile(filename);
	}

	protected boolean loadObjectFromFile(String filename)
	{
		Document doc = null;
		try
		{
			File file = new File(filename);
			// A missing file falls back to the shipped default only when
			// useLocalResourceIfAvailable is set; otherwise the load fails.
			if (file.exists())
				doc = getDocumentFromFile(filename);
			else if (useLocalResourceIfAvailable)
				doc = getDocumentFromResouce(getXMLFilename());
		}
		catch (Exception e)
		{
			logException("loadObjectFromFile: " + filename, e);
			return false;
		}
		if (doc == null)
			return false;
		return loadXMLDocument(doc, filename);
	}

	protected boolean loadXMLDocument(Document xmlDoc, String filename)
	{
		if (xmlDoc == null || xmlDoc.getDocumentElement() == null)
			return false;
		Element root = xmlDoc.getDocumentElement();
		if (root.hasAttribute("version"))
			version = root.getAttribute("version");
		return loadXMLNode(xmlDoc, filename);
	}

	/** Reads every annotated field of this object from the XML below node. */
	public boolean loadXMLNode(Node node, String source)
	{
		// For each non-static field the first annotation in the order variable, property, list
		// with a non-empty xpath decides; fields with none are left alone. An XPath error on one
		// field is logged and the rest still load, so the result is always true.
		XPath xpath = XPathFactory.newInstance().newXPath();
		for (Field field : getDeclaredFields())
		{
			if (Modifier.isStatic(field.getModifiers()) || !exists(field.getName()))
				continue;
			try
			{
				WMSXMLVariable wmsVar = field.getAnnotation(WMSXMLVariable.class);
				WMSXMLProperty wmsProp = field.getAnnotation(WMSXMLProperty.class);
				WMSXMLList wmsList = field.getAnnotation(WMSXMLList.class);
				if (wmsVar != null)
				{
					String path = resolveVariables(getXPath(wmsVar));
					// The first matching node is used; a text() path that finds nothing because
					// its element is empty sets the field from an empty string, while a missing
					// element marks the field missing and keeps its value.
					Node n = (Node) xpath.evaluate(path, node, XPathConstants.NODE);
					if (n == null)
					{
						Node element = path.endsWith("/text()") ? (Node) xpath.evaluate(path.substring(0, path.length() - 7), node, XPathConstants.NODE) : null;
						if (element == null)
						{
							missingVariables.add(field.getName());
							continue;
						}
						setFieldValue(field, "");
					}
					else
						setFieldValue(field, n.getNodeValue() != null ? n.getNodeValue() : n.getTextContent());
				}
				else if (wmsProp != null)
				{
					// A property is found through its value element, whose text is used even when
					// empty; without that element the field counts as missing.
					String path = resolveVariables(getPropertyPath(wmsProp));
					Node n = (Node) xpath.evaluate(path, node, XPathConstants.NODE);
					if (n == null)
					{
						missingVariables.add(field.getName());
						continue;
					}
					existingPropertiesPath.add(path);
					setFieldValue(field, n.getTextContent());
				}
				else if (wmsList != null && !wmsList.xpath().isEmpty())
					loadList(field, wmsList, node, source, xpath);
			}
			catch (XPathExpressionException e)
			{
				logException("loadXMLNode: " + field.getName(), e);
			}
		}
		return true;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private final void loadList(Field field, WMSXMLList wmsList, Node node, String source, XPath xpath) throws XPathExpressionException
	{
		Class<?> itemClass = getListItemClass(field);
		// Only a List<X> field whose single item type is a ConfigBase class is loaded; any other
		// field is skipped.
		if (itemClass == null || !ConfigBase.class.isAssignableFrom(itemClass))
			return;
		String keyPath = wmsList.keyxpath();
		String path = resolveVariables(wmsList.xpath()) + keyPath;
		NodeList keys = (NodeList) xpath.evaluate(path, node, XPathConstants.NODESET);
		List list = new ArrayList();
		for (int i = 0; i < keys.getLength(); i++)
		{
			try
			{
				ConfigBase item = (ConfigBase) itemClass.getDeclaredConstructor().newInstance();
				item.stringKeyMap.putAll(stringKeyMap);
				// E.g. keyName appName and key text " a1 " give appName=a1 in the item's map.
				item.stringKeyMap.put(wmsList.keyName(), keys.item(i).getTextContent().trim());
				item.fieldsFromKeyMap.forEach(item::setFieldFromKeyMap);
				item.initUrl();
				if (item.loadXMLNode(node, source))
					list.add(item);
			}
			catch (ReflectiveOperationException e)
			{
				// An item whose class cannot be built is logged and left out of the list.
				logException("loadList: " + itemClass.getName(), e);
			}
		}
		try
		{
			field.setAccessible(true);
			field.set(this, list);
		}
		catch (IllegalAccessException e)
		{
			logException("loadList: " + field.getName(), e);
		}
	}

	private static Class<?> getListItemClass(Field field)
	{
		// E.g. List<Foo> gives Foo, while a raw List or List<? extends Foo> gives null.
		Type type = field.getGenericType();
		if (type instanceof ParameterizedType)
		{
			Type[] args = ((ParameterizedType) type).getActualTypeArguments();
			if (args.length == 1 && args[0] instanceof Class)
				return (Class<?>) args[0];
		}
		return null;
	}

	private static Field findField(Class<?> clazz, String name)
	{
		// Searches from clazz up to but not including Object; the most derived declaration of name
		// is returned.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass())
		{
			try
			{
				return c.getDeclaredField(name);
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		return null;
	}

	/** Sets field from its text form, by the field's type. */
	protected void setFieldValue(Field field, String value)
	{
		Class<?> type = field.getType();
		// String fields get the untrimmed value, null included; other types use the trimmed text.
		// Blank text sets wrapper and list fields to null but leaves a primitive unchanged.
		// Boolean.valueOf gives false for anything but "true" in any case, and a list takes the
		// comma-separated non-blank items, e.g. " a, ,b " gives [a, b]. A bad number throws
		// NumberFormatException, an IllegalArgumentException, so it only logs a warning; other
		// types are left untouched.
		String str = value == null ? null : value.trim();
		try
		{
			field.setAccessible(true);
			if (type == String.class)
				field.set(this, value);
			else if (str == null || str.isEmpty())
			{
				if (!type.isPrimitive())
					field.set(this, null);
			}
			else if (type == int.class || type == Integer.class)
				field.set(this, Integer.valueOf(str));
			else if (type == long.class || type == Long.class)
				field.set(this, Long.valueOf(str));
			else if (type == double.class || type == Double.class)
				field.set(this, Double.valueOf(str));
			else if (type == float.class || type == Float.class)
				field.set(this, Float.valueOf(str));
			else if (type == boolean.class || type == Boolean.class)
				field.set(this, Boolean.valueOf(str));
			else if (List.class.isAssignableFrom(type))
			{
				List<String> list = new ArrayList<String>();
				for (String item : str.split(","))
				{
					if (!item.trim().isEmpty())
						list.add(item.trim());
				}
				field.set(this, list);
			}
		}
		catch (IllegalAccessException | IllegalArgumentException e)
		{
			logWarn("setFieldValue: " + field.getName() + "=" + value, e);
		}
	}

	/**
	 * The writing counterpart of setFieldValue: a list is joined with commas and no spaces, e.g.
	 * [a, b] gives "a,b", other values use toString, and null stays null so updateXML can skip or
	 * remove the node.
	 */
	protected String getFieldText(Field field)
	{
		try
		{
			field.setAccessible(true);
			Object value = field.get(this);
			if (value == null)
				return null;
			if (value instanceof List)
			{
				StringBuilder sb = new StringBuilder();
				for (Object item : (List<?>) value)
				{
					if (sb.length() > 0)
						sb.append(',');
					sb.append(item);
				}
				return sb.toString();
			}
			return value.toString();
		}
		catch (IllegalAccessException e)
		{
			logException("getFieldText: " + field.getName(), e);
		}
		return null;
	}

	// ------------------------------------------------------------------ writing

	public WMSResponse saveObject() throws ConfigBaseException
	{
		if (inTradeShowMode)
			return new WMSResponse(true, "");
		return saveObjectToFile(getFilename());
	}

	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		return saveObject();
	}

	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();
		String filename = getFilename();
		// Fails when there is no file name or File.delete returns false, as it does for a missing
		// file.
		if (filename != null && new File(filename).delete())
			response.success = true;
		else
			response.message = "delete failed: " + filename;
		return response;
	}

	/** Writes the values of this object into the XML file filename (which is created when it does not exist). */
	protected WMSResponse saveObjectToFile(String filename)
	{
		// Starts from the existing file, else the shipped default resource, else an empty
		// document, so an existing file keeps the nodes this object does not map. Errors are
		// caught and reported in the response, not thrown.
		WMSResponse response = new WMSResponse();
		if (filename == null)
		{
			response.message = "no file";
			return response;
		}
		try
		{
			Document doc;
			File file = new File(filename);
			if (file.exists())
				doc = getDocumentFromFile(filename);
			else
			{
				doc = getDocumentFromResouce(getXMLFilename());
				if (doc == null)
					doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			}
			if (updateXML(doc))
			{
				writeDocument(doc, filename);
				response.success = true;
			}
			else
				response.message = "update failed: " + filename;
		}
		catch (Exception e)
		{
			logException("saveObjectToFile: " + filename, e);
			// The exception's text becomes the response message.
			response.message = e.toString();
		}
		return response;
	}

	/**
	 * Whether field is written: it is in the save field list when there is one, and a field that the file did not
	 * have is written only once it holds a value other than its type's default.
	 */
	protected boolean isSaveField(Field field)
	{
		// E.g. a boolean field absent from the file and still false, or an Integer still 0, is not
		// written, so loading and saving an unchanged object does not add it.
		if (saveFieldList != null && !saveFieldList.isEmpty())
			return saveFieldList.contains(field.getName());
		if (!missingVariables.contains(field.getName()))
			return true;
		try
		{
			field.setAccessible(true);
			Object value = field.get(this);
			return !(value == null || Boolean.FALSE.equals(value) || (value instanceof Number && ((Number) value).doubleValue() == 0));
		}
		catch (IllegalAccessException e)
		{
			// When the value cannot be read the field is written.
			return true;
		}
	}

	/** Writes every annotated field of this object into doc, creating the elements that are missing. */
	protected boolean updateXML(Document doc)
	{
		// Follows the field order of loadXMLNode but skips fields that isSaveField rejects; the
		// first XPath or access error stops with false, and saveObjectToFile then writes nothing.
		XPath xpath = XPathFactory.newInstance().newXPath();
		for (Field field : getDeclaredFields())
		{
			if (Modifier.isStatic(field.getModifiers()) || !exists(field.getName()) || !isSaveField(field))
				continue;
			try
			{
				WMSXMLVariable wmsVar = field.getAnnotation(WMSXMLVariable.class);
				WMSXMLProperty wmsProp = field.getAnnotation(WMSXMLProperty.class);
				WMSXMLList wmsList = field.getAnnotation(WMSXMLList.class);
				if (wmsVar != null)
				{
					String value = getFieldText(field);
					// A null value leaves the file's node as it is.
					if (value == null)
						continue;
					String path = resolveVariables(getXPath(wmsVar));
					Node n = (Node) xpath.evaluate(path, doc, XPathConstants.NODE);
					// An absent node is built from the path; an element gets its text replaced,
					// any other node its value.
					if (n == null)
						n = createNewNode(doc, doc.getDocumentElement(), path);
					if (n != null && n.getNodeType() == Node.ELEMENT_NODE)
						n.setTextContent(value);
					else if (n != null)
						n.setNodeValue(value);
				}
				else if (wmsProp != null)
				{
					String value = getFieldText(field);
					String path = resolveVariables(getPropertyPath(wmsProp));
					Node n = (Node) xpath.evaluate(path, doc, XPathConstants.NODE);
					// A null property, or one equal to its declared default, is removed by
					// dropping the element named after it (the parent of the value node), so only
					// non-default properties stay in the file.
					if (value == null || value.equals(wmsProp.defaultValue()))
					{
						if (n != null)
							n.getParentNode().getParentNode().removeChild(n.getParentNode());
						continue;
					}
					if (n == null)
						n = createNewProperty(doc, doc.getDocumentElement(), wmsProp, null);
					if (n != null)
						n.setTextContent(value);
				}
				else if (wmsList != null && !wmsList.xpath().isEmpty())
				{
					field.setAccessible(true);
					Object list = field.get(this);
					if (list instanceof List)
					{
						// Each item gets the parent's keys while its own keys win on conflict,
						// then writes itself into the same document; an entry in the file that has
						// no item in the list is not removed here.
						for (Object item : (List<?>) list)
						{
							if (!(item instanceof ConfigBase))
								continue;
							ConfigBase cb = (ConfigBase) item;
							Map<String, String> keys = new HashMap<String, String>(stringKeyMap);
							keys.putAll(cb.stringKeyMap);
							cb.stringKeyMap.putAll(keys);
							cb.updateXML(doc);
						}
					}
				}
			}
			catch (XPathExpressionException | IllegalAccessException e)
			{
				logException("updateXML: " + field.getName(), e);
				return false;
			}
		}
		return true;
	}

	/** Removes the node at the XPath path (after filling its placeholders) from the XML file and saves the file. */
	public boolean removeNode(String path)
	{
		// Reads the file directly, so a missing file ends in the catch and gives false; the first
		// match is removed together with the whitespace text before it.
		String filename = getFilename();
		try
		{
			Document doc = getDocumentFromFile(filename);
			XPath xpath = XPathFactory.newInstance().newXPath();
			Node n = (Node) xpath.evaluate(resolveVariables(path), doc, XPathConstants.NODE);
			if (n == null || n.getParentNode() == null)
				return false;
			Node parent = n.getParentNode();
			Node previous = n.getPreviousSibling();
			if (previous != null && previous.getNodeType() == Node.TEXT_NODE && previous.getNodeValue().trim().isEmpty())
				parent.removeChild(previous);
			parent.removeChild(n);
			writeDocument(doc, filename);
			return true;
		}
		catch (Exception e)
		{
			logException("removeNode: " + filename + " " + path, e);
		}
		return false;
	}

	/**
	 * Creates the elements of an absolute XPath (steps like Name or Name[Key='value']) that do not exist yet, and
	 * answers the node whose value is to be set: the text node when the path ends in text(), else the element.
	 */
	protected Node createNewNode(Document doc, Element rootE, String path)
	{
		// Splits on slashes outside brackets, so Name[Key='a/b'] stays one step. Each step reuses
		// the first child element with that name whose predicate matches, or appends a new one
		// carrying the predicate: @attr='v' becomes an attribute, Key='v' a child element with
		// that text. E.g. /Root/App[Name='a1']/Port/text() on an empty document builds Root, App
		// with child Name a1, then Port, and returns a new empty text node in Port.
		boolean text = path.endsWith("/text()");
		String elementPath = text ? path.substring(0, path.length() - 7) : path;
		String[] steps = elementPath.split("/(?![^\\[]*\\])");
		Node current = doc;
		for (String step : steps)
		{
			if (step.isEmpty())
				continue;
			String name = step;
			String predKey = null;
			String predValue = null;
			int idx = step.indexOf('[');
			if (idx > 0)
			{
				name = step.substring(0, idx);
				// Only a single equality with a single-quoted value is understood; any other
				// predicate is ignored, and the step then matches the first element with that
				// name.
				Matcher m = Pattern.compile("\\[\\s*([\\w@]+)\\s*=\\s*'([^']*)'\\s*\\]").matcher(step.substring(idx));
				if (m.matches())
				{
					predKey = m.group(1);
					predValue = m.group(2);
				}
			}
			Node found = null;
			for (Node child = current.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name) && matchesPredicate((Element) child, predKey, predValue))
				{
					found = child;
					break;
				}
			}
			if (found == null)
			{
				Element element = doc.createElement(name);
				if (predKey != null)
				{
					if (predKey.startsWith("@"))
						element.setAttribute(predKey.substring(1), predValue);
					else
					{
						Element keyElement = doc.createElement(predKey);
						keyElement.setTextContent(predValue);
						element.appendChild(keyElement);
					}
				}
				current.appendChild(element);
				found = element;
			}
			current = found;
		}
		if (!text)
			return current;
		// An existing text child is reused; only an element without one gets a new, empty text
		// node.
		for (Node child = current.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.TEXT_NODE)
				return child;
		}
		Node textNode = doc.createTextNode("");
		current.appendChild(textNode);
		return textNode;
	}

	private static boolean matchesPredicate(Element element, String key, String value)
	{
		// No predicate matches any element; an element key compares the trimmed child text, an
		// attribute key the exact attribute value, which is empty when the attribute is missing.
		if (key == null)
			return true;
		if (key.startsWith("@"))
			return value.equals(element.getAttribute(key.substring(1)));
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(key) && value.equals(child.getTextContent().trim()))
				return true;
		}
		return false;
	}

	protected Node createNewProperty(Document doc, Element rootE, WMSXMLProperty wmsProp, String type)
	{
		// Returns the text node inside the property's value element, creating the elements as
		// needed.
		return createNewNode(doc, rootE, resolveVariables(getPropertyPath(wmsProp)) + "/text()");
	}

	protected Node createNewProperty(Document doc, Element rootE, String section, String name, String type)
	{
		// E.g. section /R/P and name x give the path /R/P/x/value/text().
		return createNewNode(doc, rootE, resolveVariables(section + "/" + name) + "/value/text()");
	}

	// ------------------------------------------------------------------ REST

	@Override
	protected void doInit() throws ResourceException
	{
		// Records path, query and user of the request, then takes every placeholder of the class's
		// location from the request's path variables; this must come before loadObject so that the
		// file name and XPaths resolve.
		super.doInit();
		Request request = getRequest();
		if (request == null)
			return;
		restURI = request.getResourceRef().getPath();
		queryParam = request.getResourceRef().getQuery();
		if (request.getClientInfo() != null)
			restletUser = request.getClientInfo().getUser();
		// An empty map leaves the placeholders in place, so their names can be found below.
		String location = getUrl(new HashMap<String, String>(), getClass());
		if (location != null)
		{
			Matcher m = keyPattern.matcher(location);
			while (m.find())
				addToStringKeyMapFromRequest(m.group(1));
		}
	}

	protected MediaType getPreferredMediaType()
	{
		MediaType mediaType = null;
		if (getRequest() != null && getRequest().getClientInfo() != null)
			mediaType = getRequest().getClientInfo().getPreferredMediaType(supportedMediaTypes);
		// JSON when there is no request, no client info or no preferred type.
		return mediaType == null ? MediaType.APPLICATION_JSON : mediaType;
	}

	/** The representation of object in the media type the client prefers (XML through XStream, else JSON through Jackson). */
	protected Representation toRepresentation(Object object)
	{
		MediaType mediaType = getPreferredMediaType();
		if (MediaType.APPLICATION_XML.equals(mediaType) || MediaType.TEXT_XML.equals(mediaType))
		{
			XstreamRepresentation<Object> rep = new XstreamRepresentation<Object>(object);
			try
			{
				// If the XStream setup fails, the object is sent as JSON instead.
				fixXStream(rep.getXstream());
				rep.getXstream().processAnnotations(object.getClass());
				return rep;
			}
			catch (IOException e)
			{
				logWarn("toRepresentation: " + object.getClass().getName(), e);
			}
		}
		return new JacksonRepresentation<Object>(object);
	}

	/**
	 * Keeps XStream to the data of the object: it leaves out the fields of the Restlet classes above ConfigBase.
	 * Declares IOException as the step before writing a representation, where its callers handle that.
	 */
	public static void fixXStream(XStream xstream) throws IOException
	{
		// allowTypeHierarchy opens XStream's type permissions for these three hierarchies, so
		// their objects can be read from a body.
		xstream.processAnnotations(new Class<?>[] { ConfigBase.class, ConfigBaseException.class, WMSResponse.class, ShortObject.class });
		xstream.allowTypeHierarchy(ConfigBase.class);
		xstream.allowTypeHierarchy(WMSResponse.class);
		xstream.allowTypeHierarchy(ShortObject.class);
		// Walks the Restlet superclasses of ConfigBase and omits each of their instance fields, so
		// only fields from ConfigBase downwards appear in the XML.
		for (Class<?> c = ConfigBase.class.getSuperclass(); c != null && c != Object.class; c = c.getSuperclass())
		{
			for (Field f : c.getDeclaredFields())
			{
				if (!Modifier.isStatic(f.getModifiers()))
					xstream.omitField(c, f.getName());
			}
		}
	}

	/** The object of class clazz that rep holds (XML through XStream, else JSON through Jackson); null if it can't be read. */
	public static Object getObject(Representation rep, Class<?> clazz)
	{
		// XML goes through XStream with the same setup as toRepresentation, and any other media
		// type, none included, goes to Jackson. Read errors are logged and give null; a ConfigBase
		// result then gets its helper lists through subConstructor(true).
		if (rep == null)
			return null;
		Object obj = null;
		try
		{
			MediaType mediaType = rep.getMediaType();
			if (MediaType.APPLICATION_XML.equals(mediaType) || MediaType.TEXT_XML.equals(mediaType))
			{
				@SuppressWarnings({ "unchecked", "rawtypes" })
				XstreamRepresentation<Object> xrep = new XstreamRepresentation(rep, clazz);
				fixXStream(xrep.getXstream());
				xrep.getXstream().processAnnotations(clazz);
				obj = xrep.getObject();
			}
			else
			{
				@SuppressWarnings({ "unchecked", "rawtypes" })
				JacksonRepresentation<Object> jrep = new JacksonRepresentation(rep, clazz);
				obj = jrep.getObject();
			}
		}
		catch (Exception e)
		{
			logException("getObject: " + clazz.getName(), e);
		}
		if (obj instanceof ConfigBase)
			((ConfigBase) obj).subConstructor(true);
		return obj;
	}

	/** GETs url (with the server URL of security in front of a relative one) and reads the answer as clazz. */
	public static Object getObjectFromREST(String url, Class<?> clazz, WMSClientSecurity security)
	{
		if (url == null)
			return null;
		if (!url.toLowerCase().startsWith("http") && security != null && security.getServerURL() != null)
			url = security.getServerURL() + url;
		WMSClientResource resource = new WMSClientResource(url, security);
		return getObject(resource.get(MediaType.APPLICATION_JSON), clazz);
	}

	protected void setStatusFromResponse(WMSResponse response)
	{
		// Every failure maps to 400; an earlier currentException, e.g. from validation, is kept so
		// that its field and message are reported.
		if (response.isSuccess())
			setStatus(Status.SUCCESS_OK);
		else
		{
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			if (currentException == null)
				currentException = new ConfigBaseException(response.message);
		}
	}

	/** Whether the restVerbs of this class's {@link WMSConfig} name the method (HEAD goes with GET); all do when none are named. */
	protected boolean isVerbAllowed(org.restlet.data.Method method)
	{
		// E.g. restVerbs "GET, PUT" allow GET, HEAD, PUT and OPTIONS but not POST or DELETE;
		// OPTIONS is allowed in every case.
		WMSConfig config = getClass().getAnnotation(WMSConfig.class);
		if (config == null || config.restVerbs().trim().isEmpty() || method == null)
			return true;
		String name = org.restlet.data.Method.HEAD.equals(method) ? "GET" : method.getName();
		if (org.restlet.data.Method.OPTIONS.equals(method))
			return true;
		for (String verb : config.restVerbs().split(","))
		{
			if (verb.trim().equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	/** Answers 405 to a method that the restVerbs of the class do not name. */
	@Override
	public Representation handle()
	{
		// The 405 is sent without a body.
		if (!isVerbAllowed(getMethod()))
		{
			setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
			return null;
		}
		return super.handle();
	}

	public Representation get()
	{
		// Any load failure, including no file name or a missing file, answers 404 with no body.
		if (!loadObject())
		{
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
		setStatus(Status.SUCCESS_OK);
		Representation rep = toRepresentation(this);
		messageCapture.writeMsg(getRequest(), this, getStatus(), rep, "GET");
		return rep;
	}

	/** Reads the object of the request body, gives it the key map of this resource, validates it and saves it. */
	public Representation put(Representation entity)
	{
		// The body's object gets this resource's keys, URI, user and query so that its file name
		// and XPaths resolve as the resource's do. loadObject then runs on this resource only to
		// find the missing fields, which are handed over so that the save writes a field the file
		// lacks only once it holds a non-default value.
		ConfigBase obj = (ConfigBase) getObject(entity, getClass());
		if (obj == null)
		{
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			return null;
		}
		obj.stringKeyMap.putAll(stringKeyMap);
		obj.restURI = restURI;
		obj.restletUser = restletUser;
		obj.queryParam = queryParam;
		loadObject();
		obj.missingVariables.addAll(missingVariables);
		WMSResponse response;
		if (!obj.isValid(null))
		{
			// Errors are joined with "; " into the message, and the object's last error becomes
			// currentException so that setStatusFromResponse keeps it.
			response = new WMSResponse(false, String.join("; ", obj.errorMessages));
			currentException = obj.currentException;
		}
		else
		{
			try
			{
				response = obj.saveObject();
			}
			catch (ConfigBaseException e)
			{
				currentException = e;
				response = new WMSResponse(false, e.getMessage());
			}
		}
		setStatusFromResponse(response);
		Representation rep = toRepresentation(response);
		messageCapture.writeMsg(getRequest(), obj, getStatus(), rep, "PUT");
		return rep;
	}

	/** POST to a list resource: this (new) object takes the path variables of request, reads itself from entity and is saved as new. */
	public Representation post(Representation entity, Request request)
	{
		// Re-initialises this resource with the given request and a fresh response, so doInit
		// reads that request's path variables before the normal post runs.
		init(getContext(), request, new Response(request));
		return post(entity);
	}

	public Representation post(Representation entity)
	{
		// Unlike put, fillStringKeyMap first copies tied fields of the body into the key map, so a
		// name in the body can name the new file and URL; an object whose file already exists
		// answers 409, and a saved one 201.
		ConfigBase obj = (ConfigBase) getObject(entity, getClass());
		WMSResponse response;
		boolean conflict = false;
		if (obj == null)
			response = new WMSResponse(false, "no object in request");
		else
		{
			obj.stringKeyMap.putAll(stringKeyMap);
			obj.restletUser = restletUser;
			obj.fillStringKeyMap();
			obj.initUrl();
			if (obj.exists())
			{
				conflict = true;
				response = new WMSResponse(false, "exists: " + obj.restURI);
			}
			else if (!obj.isValid(null))
			{
				response = new WMSResponse(false, String.join("; ", obj.errorMessages));
				currentException = obj.currentException;
			}
			else
			{
				try
				{
					response = obj.saveNewObject();
				}
				catch (ConfigBaseException e)
				{
					currentException = e;
					response = new WMSResponse(false, e.getMessage());
				}
			}
		}
		if (response.isSuccess())
			setStatus(Status.SUCCESS_CREATED);
		else if (conflict)
			setStatus(Status.valueOf(409));
		else
			setStatusFromResponse(response);
		return toRepresentation(response);
	}

	public Representation delete()
	{
		// Answers 404 with no body when there is no file to delete.
		if (!exists())
		{
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
		WMSResponse response = deleteObject();
		setStatusFromResponse(response);
		return toRepresentation(response);
	}

	@Override
	public String toString()
	{
		// Class name followed by the key map, e.g. MyConfig{appName=a1}.
		return getClass().getSimpleName() + stringKeyMap;
	}
}
