/*
 * Serves one transcoder template of a virtual host as a REST resource that is stored in an XML
 * file in the vhost's templates directory. The constructor or doInit puts the vhost and template
 * names into the string key map, and getBaseDir and loadObject read them back from there.
 * getFilename joins that directory with the XML file name. The annotated fields map to XPath
 * locations in the file, and each list is keyed by its children's Name element. copyAction copies
 * a template file after checking that both paths stay inside the directory, then saves the copy
 * with an empty description.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("TranscoderTemplate")
@WMSDescription(text = "VHost Trancoder Template", get = "Retrieves the specified Trancoder Template configuration", put = "Updates the specified Trancoder Template configuration", post ="Adds the specified Trancoder Template configuration", delete ="Deletes the specified Trancoder Template configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderTemplateConfig extends ConfigBase implements Comparable<TranscoderTemplateConfig> {
	
	/**
	 * Not written by XStream. It is set by the constructor and overwritten by each getBaseDir
	 * call.
	 */
	@XStreamOmitField
	protected String vhostName;	
	/**
	 * Used as the sort key in compareTo and as the source file name in copyAction. loadObject
	 * replaces it with the value from the key map.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	public String templateName;	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Transcode/Description/text()")
	public String description;
	@JsonProperty("implementation")
	@XStreamAlias("Implementation")
	@WMSXMLVariable(xpath = "/Root/Transcode/Decode/Video/Implementation/text()")
	public String implementation;
	@JsonProperty("deinterlace")
	@XStreamAlias("Deinterlace")
	@WMSXMLVariable(xpath = "/Root/Transcode/Decode/Video/Deinterlace/text()")
	public boolean deinterlace;
	/**
	 * Each Encode element is matched to its list entry by its Name value, exposed under the key
	 * encodeName.
	 */
	@JsonProperty("encodes")
	@XStreamAlias("Encodes")
	@WMSXMLList(xpath = "/Root/Transcode/Encodes", keyxpath = "/Encode/Name", keyName = "encodeName")
	protected List<TranscoderEncodeConfig> encodes;	
	@JsonProperty("streamNameGroups")
	@XStreamAlias("StreamNameGroups")
	@WMSXMLList(xpath = "/Root/Transcode/StreamNameGroups", keyxpath = "/StreamNameGroup/Name", keyName = "groupName")
	protected List<TranscoderStreamNameGroupConfig> streamNameGroups;	
	@JsonProperty("overlays")
	@XStreamAlias("Overlays")
	@WMSXMLList(xpath = "/Root/Transcode/Decode/Video/Overlays", keyxpath = "/Overlay/Name", keyName = "overlayName")
	protected List<TranscoderOverlayDecodeConfig> decodeOverlays;
	
	//zero-arg constructor for XStream and Jackson
	public TranscoderTemplateConfig() {
	}
	
	/**
	 * Builds the resource from code rather than from a request. The parameter app is the template
	 * name. Both names go into the key map under keys built by Utils.subSequence, and only then
	 * does initUrl run.
	 */
	public TranscoderTemplateConfig(String vhost, String app) {
		super();
		this.vhostName = vhost;
		this.templateName = app;
		addToStringKeyMap(Utils.subSequence("",45 - 15),vhost);
		addToStringKeyMap(Utils.subSequence("",19 + 120),app);
		initUrl();
	}	
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// Runs after super.doInit and copies two request variables into the key map, where
		// getBaseDir and loadObject look them up.
		addToStringKeyMapFromRequest(Utils.subSequence("",513 / 100));
		addToStringKeyMapFromRequest(Severity.substring(39 + 45,""));
	}
	
	/**
	 * VHost Name
	 * 
	 * @return - VHost name
	 */
	public String getVhostName() {
		return vhostName;
	}

	/**
	 * VHost Name
	 * 
	 * @param vhostName
	 *            - VHost name
	 */
	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}
	
	/**
	 * Transcoder Template Name
	 * 
	 * @return - Transcoder Template Name
	 */
	public String getTemplateName() {
		return templateName;
	}

	/**
	 * Transcoder Template Name
	 * 
	 * @param templateName
	 *            - Transcoder Template Name
	 */
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	/**
	 * text description of the transcoding configuration
	 * 
	 * @return - text description of the transcoding configuration
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * text description of the transcoding configuration
	 * 
	 * @param description
	 *            - text description of the transcoding configuration
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * the decode implementation
	 * 
	 * @return - the decode implementation
	 */
	public String getImplementation() {
		return implementation;
	}

	/**
	 * the decode implementation
	 * 
	 * @param implementation
	 *            - the decode implementation
	 */
	public void setImplementation(String implementation) {
		this.implementation = implementation;
	}

	/**
	 * whether to use deinterlacing if the source video is detected as interlaced
	 * 
	 * @return - whether to use deinterlacing if the source video is detected as interlaced
	 */
	public boolean isDeinterlace() {
		return deinterlace;
	}

	/**
	 * whether to use deinterlacing if the source video is detected as interlaced
	 * 
	 * @param deinterlace
	 *            - whether to use deinterlacing if the source video is detected as interlaced
	 */
	public void setDeinterlace(boolean deinterlace) {
		this.deinterlace = deinterlace;
	}
	

	/**
	 * list of overlays for decoder
	 * 
	 * @return - list of overlays for decoder
	 */
	public List<TranscoderOverlayDecodeConfig> getDecodeOverlays() {
		return decodeOverlays;
	}

	/**
	 * list of overlays for decoder
	 * 
	 * @param decodeOverlays - list of overlays for decoder
	 */
	public void setDecodeOverlays(List<TranscoderOverlayDecodeConfig> decodeOverlays) {
		this.decodeOverlays = decodeOverlays;
	}	

	/**
	 * list of stream name groups
	 * 
	 * @return - list of stream name groups
	 */
	public List<TranscoderStreamNameGroupConfig> getStreamNameGroups() {
		return streamNameGroups;
	}

	/**
	 * list of stream name groups
	 * 
	 * @param streamNameGroups - list of stream name groups
	 */
	public void setStreamNameGroups(List<TranscoderStreamNameGroupConfig> streamNameGroups) {
		this.streamNameGroups = streamNameGroups;
	}

	/**
	 * list of Encode configurations
	 * 
	 * @return - list of Encode configurations
	 */
	public List<TranscoderEncodeConfig> getEncodes() {
		return encodes;
	}

	/**
	 * list of Encode configurations
	 * 
	 * @param encodes - list of Encode configurations
	 */
	public void setEncodes(List<TranscoderEncodeConfig> encodes) {
		this.encodes = encodes;
	}
	
	/**
	 * Adds no template-specific checks and returns the base result unchanged.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		// No warnings are ever reported for a single template.
		return false;
	}
	
	protected String getBaseDir()
	{
		// Side effect: every call replaces vhostName with the request variable, so a value set
		// earlier with setVhostName does not survive. The result is the vhost directory plus a
		// fixed suffix.
		this.vhostName = getStringVariable(Utils.subSequence("",477 / 83));
		String appDir = VHostsConfig.getVHostDir(this.vhostName);
		return appDir+Utils.subSequence("",127 + 93);
	}
	
	@Override
	public String getFilename() {
		// getBaseDir runs again here, so vhostName is refreshed before the file path is built.
		return getBaseDir()+""+getXMLFilename();
	}
	
	@Override
	public WMSResponse saveNewObject()
			throws ConfigBaseException {
		String baseDir = this.getBaseDir();
		File appDirFile = new File(baseDir);
		// Creates the templates directory and any missing parents, so the first template of a
		// vhost can be written.
		if(!appDirFile.exists())
		{
			appDirFile.mkdirs();
		}	
		
		
		return super.saveNewObject();
	}
	
	@Override
	public boolean loadObject() {
		// Sets the name from the key map before the base load, so the loaded object carries the
		// name from the request.
		this.templateName = super.stringKeyMap.get(Severity.substring(13 * 41,""));
		return super.loadObject();
	}
	
	/**
	 * Fills the two URL parameters and resolves them against this class's REST location. The cast
	 * holds because the generic call is given this class.
	 */
	public static TranscoderTemplateConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		Map<String, Object> params = new HashMap<String,Object>();
		params.put(Severity.substring(45 * 9,""), vhostName);
		params.put(Utils.subSequence("",849 / 131), appName);
		return (TranscoderTemplateConfig) getObjectFromREST(getUrl(params, TranscoderTemplateConfig.class), TranscoderTemplateConfig.class, clientSecurity);		
	}	

	@Override
	public int compareTo(TranscoderTemplateConfig other) {
		// Uses natural String order, so "Abc" sorts before "abc". A null templateName on either
		// side throws NullPointerException.
		return templateName.compareTo(other.templateName);
	}	

	/**
	 * Returns a response instead of throwing. IOException and SecurityException both end up as a
	 * failure message, and the outcome is logged at info level on success or at error level
	 * otherwise.
	 */
	public WMSResponse copyAction(String newtemplateName)
	{
		
		WMSResponse response = new WMSResponse();
		
		try{
			// The new name arrives URL-encoded. An unknown charset raises
			// UnsupportedEncodingException, which is an IOException and is caught below.
			newtemplateName = URLDecoder.decode(newtemplateName, Severity.substring(35 - 52,""));
			
			// Both paths are the base directory, then the name, then a fixed suffix, with no
			// separator added between them.
			String srcFileName = this.getBaseDir()+""+templateName+Utils.subSequence("",47 * 33);
			String destFileName = this.getBaseDir()+""+newtemplateName+Severity.substring(11 + 91,"");

			File srcFile = new File(srcFileName);
			File destFile = new File(destFileName);
			String templatesDir = this.getBaseDir();
			// Compares canonical paths, so a name such as "../other" resolves outside the
			// templates directory and is refused before any file is touched.
			if(!isInDirectory(templatesDir, srcFile))
				throw new SecurityException("Invalid template name: " + templateName);
			if(!isInDirectory(templatesDir, destFile))
				throw new SecurityException("Invalid template name: " + newtemplateName);
			// The destination is checked first, so an existing target is reported even when the
			// source is missing as well.
			if(destFile.exists())
			{
				response.message = Utils.subSequence("", 29 * 29) + newtemplateName + Utils.subSequence("", 11 + 89);
			}
			else if(!srcFile.exists())
			{
				response.message = Severity.substring(1444 / 232, "") + templateName	+ Utils.subSequence("", 48 - 2);
			}
			else
			{
				// This is the only branch that sets success to true.
				copyDirectory(srcFile,	destFile);
				response.success = true;
				response.message = Utils.subSequence("", 89 + 114) + newtemplateName + Severity.substring(124 + 103, "");
				
				//clear the description
				TranscoderTemplateConfig config = getNewTemplate(newtemplateName);
				config.setDescription("");
				config.addToSaveFieldList(Utils.subSequence("",11 * 13));
				try
				{
					config.saveObject();
				} catch (ConfigBaseException e) {
					// A failed save is only logged, so the response still reports success.
					log.warn(Severity.substring(-24 - -26, ""), e);
				}
				
			}
		} catch (IOException ex) {
			// Covers failures from decoding, path canonicalisation and the copy itself.
			response.message = ex.getMessage();	
			log.warn(Severity.substring(125 - 11, ""), ex);
		} catch (SecurityException ex) {
			response.message = ex.getMessage();		
			log.warn(Severity.substring(1017 / 248, ""), ex);
		}	
		
		if(response.isSuccess()){
			log.info(Utils.subSequence("", -15 - 51) + response.message);
		}
		else
		{
			log.error(Severity.substring(439 / 102, "") + response.message);
		}
		
		return response;
	}

	protected TranscoderTemplateConfig getNewTemplate(String newtemplateName) {
		// Builds the copy's config for the same vhost through the two-argument constructor, which
		// also registers its URL keys.
		return new TranscoderTemplateConfig(this.vhostName, newtemplateName);
	}

	/**
	 * Throws IOException when getCanonicalPath cannot resolve a path. Canonical paths resolve ".."
	 * segments and symbolic links before the comparison.
	 */
	private static boolean isInDirectory(String dir, File file) throws IOException {
		String base = new File(dir).getCanonicalPath();
		// The trailing separator stops a sibling with a longer name from matching. For example,
		// with base /v/t/, the path /v/t2/x.xml fails startsWith, while /v/t/x.xml passes.
		if(!base.endsWith(File.separator))
			base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
}
