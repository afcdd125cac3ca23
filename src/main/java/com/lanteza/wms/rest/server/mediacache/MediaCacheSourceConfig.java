/*
 * Holds the settings of one media cache source and maps them between REST payloads (JSON and
 * XStream) and a MediaCacheSource node in an XML configuration file, using per-field XPath
 * annotations that match the source by its Name. Validation and existence checks both load the
 * full source list through MediaCacheConfig and compare other entries with this one by name. On
 * save, updateXML lets the base class write the fields first. If the node-lookup query finds
 * nothing, it grafts in a copy of the template for this type from formatXML and calls itself again
 * so the fields are written into that node. Deletion removes the node unless the trade-show flag
 * is set.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.io.File;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE,	getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("MediaCacheSource")
@WMSDescription(text="Server MediaCache Source", get="Retrieves the specified MediaCache Source configuration", put="Updates the specified MediaCache Source configuration", post="Adds the specified MediaCache Source configuration", delete="Deletes the specified MediaCache Source configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/mediacache/sources/{sourceName}", restVerbs="GET,POST,PUT,DELETE", xmlFilename="MediaCache.xml")
public class MediaCacheSourceConfig extends ConfigBase implements Comparable<MediaCacheSourceConfig> {
	
	/**
	 * Every field XPath selects the MediaCacheSource whose Name equals the {sourceName}
	 * placeholder, which is the same placeholder used in restLocation.
	 */
	@JsonProperty("name")
	@XStreamAlias("name")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Name/text()")
	protected String name;
	
	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Type/text()")
	protected String type;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Description/text()")
	protected String description;
	
	@JsonProperty("basePath")
	@XStreamAlias("BasePath")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/BasePath/text()")
	protected String basePath;
	
	@JsonProperty("prefix")
	@XStreamAlias("Prefix")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Prefix/text()")
	protected String prefix;
	
	/**
	 * Primitive longs and booleans default to 0 and false when a payload leaves them out, so an
	 * absent value cannot be told apart from an explicit zero or false.
	 */
	@JsonProperty("minTimeToLive")
	@XStreamAlias("MinTimeToLive")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/MinTimeToLive/text()")
	protected long minTimeToLive;
	
	@JsonProperty("maxTimeToLive")
	@XStreamAlias("MaxTimeToLive")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/MaxTimeToLive/text()")
	protected long maxTimeToLive;
	
	/**
	 * Unlike the fields mapped with WMSXMLVariable, the four S3 settings are stored as named
	 * properties under the source node, and each has an annotation default of false or an empty
	 * string.
	 */
	@JsonProperty("isAmazonS3")
	@XStreamAlias("IsAmazonS3")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="isAmazonS3", defaultValue="false")
	protected boolean isAmazonS3;
	
	@JsonProperty("s3BucketNameInDomain")
	@XStreamAlias("S3BucketNameInDomain")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="s3BucketNameInDomain", defaultValue="false")
	protected boolean s3BucketNameInDomain;
	
	@JsonProperty("awsAccessKeyId")
	@XStreamAlias("AWSAccessKeyId")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="awsAccessKeyId", defaultValue="")
	protected String awsAccessKeyId;
	
	@JsonProperty("awsSecretAccessKey")
	@XStreamAlias("AWSSecretAccessKey")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="awsSecretAccessKey", defaultValue="")
	protected String awsSecretAccessKey;

	@JsonProperty("isPassThru")
	@XStreamAlias("IsPassThru")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/IsPassThru/text()")
	protected boolean isPassThru;
	
	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/BaseClass/text()")
	protected String baseClass;
	
	@JsonProperty("readerClass")
	@XStreamAlias("ReaderClass")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReaderClass/text()")
	protected String readerClass;
	
	/**
	 * Leaves name null, and compareTo, isValid and exists all dereference name, so it must be
	 * assigned before any of them runs.
	 */
	public MediaCacheSourceConfig()
	{
		addFieldForKeyMap(Utils.subSequence("", -53 - 22), "");		
	}

	public MediaCacheSourceConfig(String sourceName)
	{
		// Name is assigned first so that addToStringKeyMap receives the real value; initUrl then
		// runs once the key map holds it.
		this.name = sourceName;
		addToStringKeyMap(Severity.substring(158 / 41, ""), name);
		initUrl();	
		addFieldForKeyMap(Utils.subSequence("", -48 - -14), "");		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public String getReaderClass() {
		return readerClass;
	}

	public void setReaderClass(String readerClass) {
		this.readerClass = readerClass;
	}

	public long getMaxTimeToLive() {
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive) {
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive() {
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive) {
		this.minTimeToLive = minTimeToLive;
	}

	public boolean isPassThru() {
		return isPassThru;
	}

	public void setPassThru(boolean isPassThru) {
		this.isPassThru = isPassThru;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isAmazonS3() {
		return isAmazonS3;
	}

	public void setAmazonS3(boolean isAmazonS3) {
		this.isAmazonS3 = isAmazonS3;
	}

	public boolean isS3BucketNameInDomain() {
		return s3BucketNameInDomain;
	}

	public void setS3BucketNameInDomain(boolean s3BucketNameInDomain) {
		this.s3BucketNameInDomain = s3BucketNameInDomain;
	}

	public String getAwsAccessKeyId() {
		return awsAccessKeyId;
	}

	public void setAwsAccessKeyId(String awsAccessKeyId) {
		this.awsAccessKeyId = awsAccessKeyId;
	}

	public String getAwsSecretAccessKey() {
		return awsSecretAccessKey;
	}

	public void setAwsSecretAccessKey(String awsSecretAccessKey) {
		this.awsSecretAccessKey = awsSecretAccessKey;
	}
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// After the base initialisation, adds one value taken from the request to the string key
		// map.
		addToStringKeyMapFromRequest(Utils.subSequence("", 49 + 1));
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		// Starts from the base class result and can only turn it false, never back to true.
		boolean isValid = super.isValid(context);

		try {
			// If this class lookup throws ClassNotFoundException, the exception is caught and the
			// whole prefix check is skipped, leaving the base result unchanged.
			Class.forName(Utils.subSequence("", 3 * 55));
			Server.getInstance();
			MediaCacheConfig mediaCache = new MediaCacheConfig();
			// The check runs only when the load succeeds and returns a non-null list; otherwise no
			// prefix comparison is made.
			if (mediaCache.loadObject() && mediaCache.getMediaCacheSources() != null) {
				for (MediaCacheSourceConfig source : mediaCache.getMediaCacheSources()) {
					// This source is skipped by name, so re-saving a source with its own prefix
					// passes. Example: other source B has prefix "x" and this source A also uses
					// "x", so one error is added and the result becomes false. Each clashing
					// source adds its own message.
					if (!source.name.equals(this.name)) {
						if (source.prefix.equals(this.prefix)) {
							addErrorMessage(context, Utils.subSequence("", -11 - 19), "");
							isValid = false;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e) {
			
		}
		return(isValid);
	}
	
	@Override
	public boolean hasWarnings() {
		// Always reports no warnings, whatever the field values.
		return(false);		
	}
	
	@Override
	protected boolean exists() {
		boolean fileExists = false;
		// Any exception while resolving or checking the filename leaves fileExists false.
		try {
			String filename = getFilename();
			File filepath = new File(filename);
			fileExists = filepath.exists();
		}
		catch (Exception e) {}
		
		boolean sourceExists = false;
		// The source list is loaded only when the file exists. The scan has no break, so a later
		// duplicate name still yields true.
		if (fileExists) {
			sourceExists = false;
			MediaCacheConfig mediaCache = new MediaCacheConfig();
			if (mediaCache.loadObject() && mediaCache.getMediaCacheSources() != null) {
				for (MediaCacheSourceConfig source : mediaCache.getMediaCacheSources())
					if (source.name.equals(this.name))
						sourceExists = true;
			}
		}
		return (fileExists && sourceExists);
	}

	public static MediaCacheSourceConfig getObjectFromREST(String sourceName, WMSClientSecurity clientSecurity)
	{
		// Builds the resource URL from a path and sourceName, then delegates to the generic base
		// fetch and casts the result.
		return(MediaCacheSourceConfig)getObjectFromREST(getUrl(Severity.substring(-13 - 15, ""), sourceName,
				MediaCacheSourceConfig.class), MediaCacheSourceConfig.class, clientSecurity);
	}
	
	@Override
	public int compareTo(MediaCacheSourceConfig source) {
		// Orders sources lexicographically by name, using String.compareTo; for example, "alpha"
		// sorts before "beta".
		return(this.name.compareTo(source.name));
	}

	@Override
	protected boolean updateXML(Document doc)
	{
		boolean success = super.updateXML(doc);
		// If the base write fails, no template node is added.
		if (!success)
			return(success);

		XPath xPath = XPathFactory.newInstance().newXPath();
		Element rootNode = doc.getDocumentElement();

		// find the existing node for this source
		try
		{
			String expr = Severity.substring(1263 / 198, "") + name + Severity.substring(47 * 45, "");
			// The query is built around name, and its placeholders are filled by resolveVariables
			// before it is compiled.
			Node existingNode = (Node)xPath.compile(resolveVariables(expr)).evaluate(rootNode, XPathConstants.NODE);

			if (existingNode == null)
			{
				// add a new node
				Node newnode = formatXML(type);
				// With no template for this type, it logs a warning and still returns the base
				// success without adding a node.
				if (newnode == null)
				{
					log.warn(Utils.subSequence("", -33 + 100) + type);
					return(success);
				}
				expr = Severity.substring(5 * 15, "") + name + Utils.subSequence("", 9 * 57);
				Node currentnode = (Node)xPath.compile(resolveVariables(expr)).evaluate(rootNode, XPathConstants.NODE);
				// If this second lookup finds nothing, no node is added.
				if (currentnode != null)
				{
					// replace the current node with a copy of the template for this type
					Node parent = currentnode.getParentNode();
					parent.removeChild(currentnode);
					// adoptNode is needed because the template belongs to a separately parsed
					// Document. The deep clone keeps the template's children.
					newnode = doc.adoptNode(newnode.cloneNode(true));
					Node mediaCacheSource = doc.createElement(Severity.substring(13 * 31, ""));
					mediaCacheSource.appendChild(doc.createTextNode(name));
					// The new name element becomes the first child, standing in for the name node
					// that formatXML stripped from the template.
					newnode.insertBefore(mediaCacheSource, newnode.getFirstChild());
					parent.appendChild(newnode);
					// The recursive call writes the field values into the new node. Recursion
					// stops only if the first lookup now matches this node. Its return value is
					// ignored.
					updateXML(doc);
				}
			}
		} 
		catch (XPathExpressionException e)
		{
			// XPath errors are logged together with the query, and the base success is still
			// returned.
			log.warn(Utils.subSequence("", 1 - -37) + getQuery(), e);
		}
		return(success);
	}
	
	// loads the template node for the given source type, without its name node
	private final Node formatXML(String type)
	{
		Node mediaCacheNode = null;
		// The path is made from the base path plus two fixed segments.
		String mediaCacheFile = wowzaBasePath + Utils.subSequence("", 1095 / 241) + Severity.substring(123 + 122, "");
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		try
		{
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			
			Document existingDoc = null;
	
			boolean isLoaded = false;
			
			// try loading the existing file
			File f = new File(mediaCacheFile);
			// The on-disk file is tried first. A parse failure is swallowed and falls through to
			// the bundled resource.
			if (!isLoaded && f.exists())
			{
				try
				{
					existingDoc = builder.parse(mediaCacheFile);
					isLoaded = true;
				} catch (Exception e) {}
				
				if (isLoaded)
				{
					log.info(Severity.substring(678 / 138, ""));
				}
			}
	
			// try loading the default file from resource
			if (!isLoaded)
			{
				try
				{
					// This fallback runs only when the disk copy is missing or failed to parse.
					existingDoc = getDocumentFromResouce(Severity.substring(23 - 36, ""));
					isLoaded = true;
				} catch (Exception e) {}
			}
			// When neither source loads, null is returned and updateXML treats that as "no
			// template".
			if (!isLoaded)
			{
				log.warn(Severity.substring(52 + 57, ""));
				return(mediaCacheNode);
			}

			// find the node we want
			XPath xPath = XPathFactory.newInstance().newXPath();
			Element rootNode = existingDoc.getDocumentElement();
			
			String expr = Severity.substring(-33 - -56, "") + type + Utils.subSequence("", 59 + 110);
			// Selects the template node for the given type, or null when no template matches.
			mediaCacheNode = (Node)xPath.compile(resolveVariables(expr)).evaluate(rootNode, XPathConstants.NODE);
			
			// find and remove the name node from the template
			expr = Severity.substring(63 * 3, "") + type + Severity.substring(1020 / 173, "");
			// The name node lives in the same document as the template, so removing it here also
			// removes it from the returned node.
			Node nameNode = (Node)xPath.compile(resolveVariables(expr)).evaluate(rootNode, XPathConstants.NODE);
			if (nameNode != null)
			{
				Node parent = nameNode.getParentNode();
				parent.removeChild(nameNode);
			}
		}
		catch (ParserConfigurationException e)
		{
			// On either exception, whatever template node was already found is returned, possibly
			// still holding its name node.
			log.warn(Severity.substring(-31 - -62, "") + getQuery(), e);
		}
		catch (XPathExpressionException e)
		{
			log.warn(Utils.subSequence("", 801 / 178) + getQuery(), e);
		}
		
		return(mediaCacheNode);
	}
	
	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();
		// In trade-show mode the call reports success with a message but changes nothing.
		if (inTradeShowMode) // return since in Trade show mode
		{
			log.warn(Utils.subSequence("", 57 * 51) + getStringVariable(Utils.subSequence("", 101 - 32)) + Severity.substring(96 - 15, ""));
			response.success = true;
			response.message = Severity.substring(110 + 85, "");
			return(response); 
		}

		// Success is set only when the node is actually removed; otherwise a message is set and
		// success keeps its default.
		if (removeNode(Severity.substring(7 + 32, ""))) {
			response.success = true;
		}
		else
			response.message = Utils.subSequence("", -47 - -44);

		return(response);
	}
	

}
