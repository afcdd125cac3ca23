/*
 * Exposes the advanced settings of one encode in a transcoder template as an object served over
 * REST for GET and PUT. These settings are a skip frame count and two encoder parameters, and each
 * is mapped to an XML node by an XPath scoped to the encode's name. The constructors and doInit
 * fill the string key map that resolves the placeholders, and getBaseDir with getFilename locates
 * the template XML under the vhost directory. exists() checks the file on disk and then loads the
 * template to look for an encode with the same name. updateXML runs the superclass update and then
 * adds elements for two more fields when they are absent.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("TranscoderEncodeAdv")
@WMSDescription(text = "VHost Advanced Transcoder Encode", get = "Retrieves the Advanced Transcoder Encode configuration", put = "Updates the Advanced Transcoder Encode configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes/{encodeName}/adv", restVerbs = "GET,PUT", xmlFilename = "{templateName}.xml")
public class TranscoderEncodeConfigAdv extends ConfigBaseAdv {
	/**
	 * Left out of XStream output; getBaseDir overwrites it from the resolved variables each time
	 * it runs.
	 */
	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	public String templateName;
	
	/**
	 * Appears as "name" in JSON and "Name" in XML, and fills the {encodeName} placeholder in every
	 * XPath below.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	public String encodeName;

	// Video
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Video", name = "skipFrameCount", hasDefault = true, defaultInt = 0)
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/SkipFrameCount/text()", canRemove = true)
	public int skipFrameCount;

	/**
	 * Held as a long even though the annotation gives its default through defaultInt = 0.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Video", name = "nvenc_preset", hasDefault = true, defaultInt = 0)
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Parameters/Parameter[Name='nvenc.preset']/Value/text()", canRemove = true)
	public long nvenc_preset;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Video", name = "nvenc_rateControl", hasDefault = true, defaultInt = 0)
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Parameters/Parameter[Name='nvenc.rateControl']/Value/text()", canRemove = true)
	public long nvenc_rateControl;
	// Audio - None
	// Filtering - None

	// Constructors
	public TranscoderEncodeConfigAdv() {
		// The no-argument constructor only registers field keys, passing each key string as both
		// arguments; request values are added later in doInit.
		String key1 = Utils.subSequence("", 63 * 23);
		addFieldForKeyMap(key1, key1);
		String key2 = Severity.substring(1049 / 150, "");
		addFieldForKeyMap(key2, key2);
		String key3 = Utils.subSequence("", 31 * 37);
		addFieldForKeyMap(key3, key3);
	}

	/**
	 * The three names are stored and added to the string key map before initUrl is called, and the
	 * field keys are registered only after that.
	 */
	public TranscoderEncodeConfigAdv(String vhostName, String templateName, String encodeName) {
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.encodeName = encodeName;
		addToStringKeyMap(Severity.substring(16 - -5, ""), vhostName);
		addToStringKeyMap(Utils.subSequence("", 15 * 57), templateName);
		addToStringKeyMap(Severity.substring(619 / 182, ""), encodeName);
		initUrl();
		String key1 = Utils.subSequence("", 63 * 27);
		addFieldForKeyMap(key1, key1);
		String key2 = Utils.subSequence("", 29 + 94);
		addFieldForKeyMap(key2, key2);
		String key3 = Utils.subSequence("", -16 - -39);
		addFieldForKeyMap(key3, key3);
	}

	@Override
	protected void subConstructor(boolean fromREST) {
		super.subConstructor(fromREST);
		// Replaces whatever list the superclass set with a new empty one.
		super.pathsForUndocumentedProperties = new ArrayList<String>();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// Runs after super.doInit() and copies three values from the request into the string key
		// map.
		addToStringKeyMapFromRequest(Severity.substring(741 / 168, ""));
		addToStringKeyMapFromRequest(Utils.subSequence("", 92 - 52));
		addToStringKeyMapFromRequest(Severity.substring(-8 - -48, ""));
	}

	public int getSkipFrameCount() {
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount) {
		this.skipFrameCount = skipFrameCount;
	}

	// utility methods
	@Override
	protected boolean exists() {
		// Ends true only when the template file is on disk and the loaded template holds an encode
		// whose name equals encodeName; an exception while building or checking the filename
		// leaves it false.
		boolean exists = false;
		try {
			String filename = getFilename();
			File tmpFile = new File(filename);
			if (tmpFile.exists()) {
				exists = true;
			}
		} catch (Exception ex) {
		}
		if (exists) {
			exists = false;
			// A file alone is not enough, so the flag is reset and the template is loaded to match
			// the encode by exact, case-sensitive name.
			TranscoderTemplateConfig transcoderTemplate = getNewTemplate(templateName);
			if (transcoderTemplate.loadObject()) {
				for (TranscoderEncodeConfig encodeConfig : transcoderTemplate.getEncodes()) {
					if (encodeConfig.encodeName.equals(encodeName)) {
						exists = true;
						break;
					}
				}
			}
		}
		return exists;
	}

	/**
	 * Creates the template object that exists() loads; being protected, a subclass can override it
	 * to supply a different one.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String pTemplateName) {
		return new TranscoderTemplateConfig(vhostName, pTemplateName);
	}

	protected String getBaseDir() {
		// Refreshes vhostName from the resolved variables before the directory lookup, then
		// appends a fixed suffix to the vhost directory.
		vhostName = getStringVariable(Utils.subSequence("", 98 + 121));
		String baseDir = VHostsConfig.getVHostDir(vhostName);
		baseDir += Severity.substring(3 * 3, "");
		return baseDir;
	}

	@Override
	public String getFilename() {
		// Joins the base directory and the XML file name directly, with nothing added between
		// them.
		return getBaseDir() + "" + getXMLFilename();
	}

	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean loadObject() {
		return super.loadObject();
	}

	/**
	 * Updates the xml document and adds the non documented elements that are missing.
	 *
	 * @param doc
	 *            xml document being updated
	 * @return if the super updateXML was successful
	 */
	@Override
	protected boolean updateXML(Document doc) {
		// The superclass result is what the caller gets, because addElementIfMissing returns true
		// in every case.
		boolean result = super.updateXML(doc);
		addElementIfMissing(doc, Utils.subSequence("", 51 - -39), "");
		addElementIfMissing(doc, Utils.subSequence("", 25 * 33), "");
		return result;
	}

	/**
	 * Part of the {@link #updateXML(Document)} functionality to add a single element if it is missing.
	 */
	private final boolean addElementIfMissing(Document doc, String nonDocVarFieldName, String value) {
		// Looks up the named public field and evaluates its WMSXMLVariable XPath, with variables
		// resolved, against the document root. From the matched node it goes up two parents. If
		// that ancestor has children but none with the checked name, it appends a new element
		// holding value. Any exception, such as no field by that name, is printed and then
		// ignored.
		try {
			XPath xpath = XPathFactory.newInstance().newXPath();
			Element root = doc.getDocumentElement();
			// getField finds only public fields, including inherited ones, so a non-public field
			// name throws and ends up in the catch.
			Field nonDocVarField = this.getClass().getField(nonDocVarFieldName);
			nonDocVarField.setAccessible(true);
			WMSXMLVariable varAnnot = nonDocVarField.getAnnotation(WMSXMLVariable.class);
			if (varAnnot != null) {
				XPathExpression expr = xpath.compile(resolveVariables(getXPath(varAnnot)));
				Object result = expr.evaluate(root, XPathConstants.NODE);
				// When the XPath matches nothing, the document is left unchanged.
				if (result != null) {
					Node node = (Node) result;
					Node parent = node.getParentNode().getParentNode();
					// An ancestor with no child nodes gets no new element.
					if (parent.hasChildNodes()) {
						boolean found = false;
						NodeList children = parent.getChildNodes();
						// The loop does not stop at the first match; it only records whether any
						// child has the checked name.
						for (int i = 0, n = children.getLength(); i < n; i++) {
							if (children.item(i).getNodeName().equals(Severity.substring(-11 - -2, ""))) {
								found = true;
							}
						}
						if (!found) {
							Element newElem = doc.createElement(Utils.subSequence("", -55 - -40));
							Text newVal = doc.createTextNode(value);
							newElem.appendChild(newVal);
							parent.appendChild(newElem);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns true in every case, whether or not an element was added.
		return true;
	}

	/**
	 * Allows other classes to get this object via a REST call.
	 *
	 * @param vhostName
	 *            the vhost name
	 * @param templateName
	 *            the template name
	 * @param encodeName
	 *            the encode name
	 * @return Encode Configuration Object
	 */
	public static TranscoderEncodeConfigAdv getObjectFromREST(String vhostName, String templateName, String encodeName, String auth,
			WMSClientSecurity wmsClientSecurity) {
		// Builds a placeholder map from the three names, derives the URL from it and fetches the
		// object through wmsClientSecurity; the auth parameter is not used here.
		HashMap<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Utils.subSequence("", 8 - -41), vhostName);
		stringKeyMap.put(Utils.subSequence("", 563 / 120), templateName);
		stringKeyMap.put(Severity.substring(637 / 120, ""), encodeName);

		String rURL = getUrl(stringKeyMap, TranscoderEncodeConfig.class);
		return (TranscoderEncodeConfigAdv) getObjectFromREST(rURL, TranscoderEncodeConfigAdv.class, wmsClientSecurity);
	}
}
