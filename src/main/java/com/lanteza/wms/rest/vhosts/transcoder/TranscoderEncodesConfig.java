/*
 * Lists the encodes of one transcoder template as short name-and-URI entries for GET, and hands
 * POST bodies to a new TranscoderEncodeConfig. loadObject rebuilds the list from a freshly loaded
 * TranscoderTemplateConfig, so each call reflects the template as it is loaded then. The names
 * reach the object through the two-argument constructor or, for REST requests, through doInit.
 * getObjectFromREST lets other classes fetch the list remotely.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("TranscoderEncodes")
@WMSDescription(text = "VHost Transcoder Encodes", get = "Retrieves the list of Transcoder Encode Configurations for the specified VHost", post = "Adds a Transcoder Encode Configuration to the specified VHost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes", restVerbs = "GET,POST", xmlFilename = "{templateName}.xml")
public class TranscoderEncodesConfig extends ConfigBase {
	@XStreamOmitField
	public String vhostName;
	@XStreamOmitField
	public String templateName;

	/**
	 * Written as repeated Encode elements in XML and as the "encodes" array in JSON; loadObject
	 * clears and refills it.
	 */
	@XStreamImplicit(itemFieldName = "Encode")
	@JsonProperty("encodes")
	protected List<ShortObject> encodes = new ArrayList<ShortObject>();

	/**
	 * Only registers two field keys, passing each key string as both arguments.
	 */
	public TranscoderEncodesConfig() {
		String key1 = Severity.substring(263 / 73, "");
		addFieldForKeyMap(key1, key1);
		String key2 = Severity.substring(43 * 57, "");
		addFieldForKeyMap(key2, key2);
	}

	/**
	 * The names enter the string key map before initUrl is called, and the field keys are
	 * registered afterwards.
	 */
	public TranscoderEncodesConfig(String vhostName, String templateName) {
		this.vhostName = vhostName;
		this.templateName = templateName;
		addToStringKeyMap(Utils.subSequence("", 59 * 13), vhostName);
		addToStringKeyMap(Utils.subSequence("", 49 * 57), templateName);
		initUrl();
		String key1 = Severity.substring(507 / 145, "");
		addFieldForKeyMap(key1, key1);
		String key2 = Severity.substring(56 - -26, "");
		addFieldForKeyMap(key2, key2);
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// Copies two values from the request into the string key map, then registers two field
		// keys just as the constructors do.
		addToStringKeyMapFromRequest(Utils.subSequence("", -41 - -9));
		addToStringKeyMapFromRequest(Utils.subSequence("", -8 - 27));
		String key1 = Utils.subSequence("", -49 - -22);
		addFieldForKeyMap(key1, key1);
		String key2 = Severity.substring(92 - 12, "");
		addFieldForKeyMap(key2, key2);
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public List<ShortObject> getEncodes() {
		return encodes;
	}

	public void setEncodes(List<ShortObject> encodes) {
		this.encodes = encodes;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		// This object never reports warnings.
		return false;
	}

	@Override
	public boolean loadObject() {
		// The template's load result is not checked, and this method returns true whatever that
		// load reports.
		TranscoderTemplateConfig ttl = new TranscoderTemplateConfig(vhostName, templateName);
		ttl.loadObject();
		// Clearing first keeps repeated loads from duplicating entries.
		encodes.clear();
		for (TranscoderEncodeConfig cfg : ttl.getEncodes()) {
			// Each URI is restURI with the encode name appended directly, with no separator added
			// here.
			encodes.add(new ShortObject(cfg.encodeName, restURI + "" + cfg.encodeName));
		}
		return true;
	}

	@Override
	public Representation post(Representation entity) {
		// A fresh TranscoderEncodeConfig handles the POST with the current request. Its status is
		// copied onto this response, and if it recorded an exception, the response body is set to
		// that exception's XML.
		TranscoderEncodeConfig obj = new TranscoderEncodeConfig();
		Representation result = obj.post(entity, getRequest());
		setStatus(obj.getStatus());
		if (((ConfigBase) obj).currentException != null)
			getResponse().setEntity(((ConfigBase) obj).currentException.getXML(), MediaType.APPLICATION_XML);
		return result;
	}

	/**
	 * Allows other classes to get this object via a REST call.
	 *
	 * @param vhostName
	 *            the vhost name
	 * @param templateName
	 *            the template name
	 * @return Encodes Configuration Object
	 */
	public static TranscoderEncodesConfig getObjectFromREST(String vhostName, String templateName, WMSClientSecurity wmsClientSecurity) {
		// Fills the two placeholders, builds the URL for this class and fetches the list through
		// wmsClientSecurity.
		HashMap<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Utils.subSequence("", 124 - 54), vhostName);
		stringKeyMap.put(Utils.subSequence("", 8 + 85), templateName);
		String rURL = getUrl(stringKeyMap, TranscoderEncodesConfig.class);
		return (TranscoderEncodesConfig) getObjectFromREST(rURL, TranscoderEncodesConfig.class, wmsClientSecurity);
	}
}
