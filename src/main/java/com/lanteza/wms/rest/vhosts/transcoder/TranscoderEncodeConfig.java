/*
 * Represents one named encode inside a transcoder template file of a virtual host and serves it
 * over REST for GET, POST, PUT and DELETE. Each settings field carries an XPath that selects the
 * Encode element whose Name equals {encodeName}, in the file named by the {templateName}.xml
 * pattern. The vhost, template and encode names therefore have to be in the string key map, either
 * from the three-argument constructor or from doInit. exists first checks that the template file
 * is present, then loads the template and looks for this encode's name among its encodes.
 * deleteObject removes the node unless trade-show mode is on.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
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
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderEncode")

@WMSDescription(text = "VHost Trancoder Encode", get = "Retrieves the specified Trancoder Encode configuration", put = "Updates the specified Trancoder Encode configuration", post = "Adds the specified Trancoder Encode configuration", delete = "Deletes the specified Trancoder Encode configuration")

@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes/{encodeName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderEncodeConfig extends ConfigBase implements Comparable<TranscoderEncodeConfig>
{
	/**
	 * Public and omitted from XML, like templateName; getBaseDir overwrites this field whenever it
	 * runs.
	 */
	@XStreamOmitField
	public String vhostName;
	
	@XStreamOmitField
	public String templateName;
	
	/**
	 * Also fills the {encodeName} placeholder used by every XPath in this class, so all the other
	 * mapped fields depend on it.
	 */
	@JsonProperty("name")
    @XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Name/text()")
    public String encodeName;
	
    @JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Enable/text()")
    public boolean enable;
    
	@JsonProperty("description")
    @XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Description/text()")
    public String description;
	
    @JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/StreamName/text()")
    public String streamName;

	@JsonProperty("videoCodec")
    @XStreamAlias("VideoCodec")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Codec/text()")
    public String videoCodec;
	
	@JsonProperty("implementation")
    @XStreamAlias("Implementation")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Implementation/text()")
    public String implementation;
	
	/**
	 * Read from the Video/GPUID node as an int.
	 */
	@JsonProperty("gpuid")
    @XStreamAlias("GPUID")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/GPUID/text()")
    public int GPUID;
	
	@JsonProperty("profile")
    @XStreamAlias("Profile")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Profile/text()")
    public String profile;
	
	@JsonProperty("videoBitrate")
    @XStreamAlias("VideoBitrate")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Bitrate/text()")
    public String videoBitrate;
	
	/**
	 * The key frame settings come from two nodes: FollowSource and Interval under
	 * Video/KeyFrameInterval.
	 */
	@JsonProperty("followSource")
    @XStreamAlias("FollowSource")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/FollowSource/text()")
    public boolean followSource;
	
	@JsonProperty("interval")
    @XStreamAlias("Interval")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/Interval/text()")
    public int interval;
	
	@JsonProperty("fitMode")
    @XStreamAlias("FitMode")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/FitMode/text()")
    public String fitMode;
	
	@JsonProperty("width")
    @XStreamAlias("Width")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Width/text()")
    public int width;
	
	@JsonProperty("height")
    @XStreamAlias("Height")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Height/text()")
    public int height;
	
	@JsonProperty("crop")
    @XStreamAlias("Crop")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Crop/text()")
    public String crop;
	
	@JsonProperty("sourceRectangle")
    @XStreamAlias("SourceRectangle")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/SourceRectangle/text()")
    public String sourceRectangle;

	@JsonProperty("audioCodec")
    @XStreamAlias("AudioCodec")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Codec/text()")
    public String audioCodec;
	
	@JsonProperty("audioBitrate")
    @XStreamAlias("AudioBitrate")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Bitrate/text()")
    public String audioBitrate;

    /**
     * Each overlay under Video/Overlays is keyed by its /Overlay/Name value under the name
     * overlayName. Unlike the other properties, the JSON name here starts with a capital letter.
     */
    @JsonProperty("Overlays")
	@XStreamAlias("Overlays")
	@WMSXMLList(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyxpath = "/Overlay/Name", keyName = "overlayName")
	protected List<TranscoderOverlayEncodeConfig> encodeOverlays;

	/**
	 * Registers three fields for the key map, each under a name equal to its key; the matching
	 * values come from the request in doInit.
	 */
	public TranscoderEncodeConfig()
    {
    	addFieldForKeyMap(Severity.substring(-49 - -37, ""),Severity.substring(-49 - -37, ""));
    	addFieldForKeyMap(Utils.subSequence("", 9 * 5),Utils.subSequence("", 9 * 5));
    	addFieldForKeyMap(Severity.substring(672 / 161, ""),Severity.substring(672 / 161, ""));
    }

	/**
	 * Order used here: the three names go into the string key map, initUrl builds the URL, and
	 * only then are the three key fields registered.
	 */
	public TranscoderEncodeConfig(String vhostName,String templateName, String encodeName)
    {
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.encodeName = encodeName;
		addToStringKeyMap(Utils.subSequence("", 433 / 63), vhostName);
		addToStringKeyMap(Severity.substring(17 * 47, ""), templateName);
		addToStringKeyMap(Utils.subSequence("", 13 * 61), encodeName);
		initUrl();
		addFieldForKeyMap(Utils.subSequence("", 21 - -50),Utils.subSequence("", 21 - -50));
		addFieldForKeyMap(Utils.subSequence("", 19 * 47),Utils.subSequence("", 19 * 47));
	    addFieldForKeyMap(Utils.subSequence("", 7 - 42),Utils.subSequence("", 7 - 42));
    }

	/**
	 * Copies three request values into the string key map after the base initialisation, one for
	 * each path placeholder.
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.substring(5 + 5, ""));
		addToStringKeyMapFromRequest(Utils.subSequence("", 114 + 21));
		addToStringKeyMapFromRequest(Severity.substring(49 + 119, ""));
	}

	public String getVhostName()
	{
		return vhostName;
	}
	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	public String getTemplateName()
	{
		return templateName;
	}
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}
	public String getEncodeName()
	{
		return encodeName;
	}
	public void setEncodeName(String encodeName)
	{
		this.encodeName = encodeName;
	}

	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isEnable()
	{
		return enable;
	}
	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public String getVideoCodec()
	{
		return videoCodec;
	}
	public void setVideoCodec(String videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public String getImplementation()
	{
		return implementation;
	}
	public void setImplementation(String implementation)
	{
		this.implementation = implementation;
	}
	
	public int getGPUID()
	{
		return GPUID;
	}
	public void setGPUID(int gpuid)
	{
		GPUID = gpuid;
	}

	public String getProfile()
	{
		return profile;
	}
	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public String getVideoBitrate()
	{
		return videoBitrate;
	}
	public void setVideoBitrate(String videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	
	public boolean isFollowSource()
	{
		return followSource;
	}
	public void setFollowSource(boolean followSource)
	{
		this.followSource = followSource;
	}
	
	public int getInterval()
	{
		return interval;
	}
	public void setInterval(int interval)
	{
		this.interval = interval;
	}
	
	public String getFitMode()
	{
		return fitMode;
	}
	public void setFitMode(String fitMode)
	{
		this.fitMode = fitMode;
	}

	public String getCrop()
	{
		return crop;
	}
	public void setCrop(String crop)
	{
		this.crop = crop;
	}

	public String getSourceRectangle()
	{
		return sourceRectangle;
	}
	public void setSourceRectangle(String sourceRectangle)
	{
		this.sourceRectangle = sourceRectangle;
	}
	
	public String getAudioCodec()
	{
		return audioCodec;
	}
	public void setAudioCodec(String audioCodec)
	{
		this.audioCodec = audioCodec;
	}
	
	public String getAudioBitrate()
	{
		return audioBitrate;
	}
	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getWidth()
	{
		return width;
	}
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public int getHeight()
	{
		return height;
	}
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	
	public List<TranscoderOverlayEncodeConfig> getEncodeOverlays()
	{
		return encodeOverlays;
	}
	public void setEncodeOverlays(List<TranscoderOverlayEncodeConfig> encodeOverlays)
	{
		this.encodeOverlays = encodeOverlays;
	}
	
    @Override
    public boolean isValid(ConstraintValidatorContext context)
    {
		return super.isValid(context);
    }

	/**
	 * This resource never reports warnings.
	 */
	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * Existence is checked in two stages. Any exception while building the file name or checking
	 * the file counts as "not found". Then the template is loaded and its encodes are searched.
	 */
	@Override
	protected boolean exists()
	{
		boolean exists = false;
		try
		{
			String fileName = getFilename();
			exists = new File(fileName).exists();
		}
		catch (Exception e)
		{
		}
		if (!exists)
			return exists;
		
		// the template file exists; now look for this encode inside it
		exists = false;
		// If the template fails to load, the result stays false.
		TranscoderTemplateConfig theTemplate = getNewTemplate(templateName);
		if(theTemplate.loadObject())
		{
			for(Object item : theTemplate.getEncodes())
			{
				// Each item from getEncodes is cast to this class. Names are compared with a
				// case-sensitive equals, and the first match ends the search.
				TranscoderEncodeConfig encode = (TranscoderEncodeConfig)item;
				if(encode.encodeName.equals(encodeName))
				{
					exists = true;
					break;
				}
			}
		}
		return exists;
	}

	/**
	 * Factory for the template used by exists; subclasses can override it to supply another
	 * template type.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateConfig(vhostName, templateName);
	}

	public static TranscoderEncodeConfig getObjectFromREST(String vhostName, String templateName, String encodeName, WMSClientSecurity security)
    {
    	// Fills the three path placeholders with the given names, so getUrl can build this class's
    	// URL from its restLocation.
    	HashMap stringkeys = new HashMap();
		stringkeys.put(Severity.substring(549 / 86, ""),vhostName);
		stringkeys.put(Utils.subSequence("", 18 + 2),templateName);
		stringkeys.put(Utils.subSequence("", -59 - -45),encodeName);

		return (TranscoderEncodeConfig)getObjectFromREST(getUrl(stringkeys, TranscoderEncodeConfig.class), TranscoderEncodeConfig.class, security);
	}

	@Override
	public int compareTo(TranscoderEncodeConfig compare)
	{
		// Orders encodes by natural String order of their names; both names must be non-null.
		return encodeName.compareTo(compare.encodeName);
	}
	
	protected String getBaseDir()
	{
		// Side effect: reassigns the vhostName field from a string variable before the directory
		// is resolved.
		vhostName = getStringVariable(Utils.subSequence("", 822 / 197));
		String vHostDir = VHostsConfig.getVHostDir(vhostName);
		return vHostDir + Utils.subSequence("", 115 / 32);
	}
	
	public String getFilename()
	{
		// Joins the base directory directly to the XML file name, with no separator inserted.
		return getBaseDir() + "" + getXMLFilename();
	}
	
	@Override
	public boolean loadObject()
	{
		// Loading is left entirely to ConfigBase, driven by the field annotations.
		return super.loadObject();
	}

	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();
		// In trade-show mode nothing is removed: a warning is logged and success is reported
		// anyway.
		if (inTradeShowMode)
		{
			log.warn(Utils.subSequence("", 124 + 120)+getStringVariable(Utils.subSequence("", -57 - -55)) + Utils.subSequence("", 274 / 70));
			response.success = true;
			response.message = Utils.subSequence("", -10 - 52);
		}
		else
		{
			// success is set only when removeNode returns true; otherwise success is left unset
			// and a failure message is returned.
			if (removeNode(Severity.substring(-61 - 40, "")))
				response.success = true;
			else
				response.message = Utils.subSequence("", -20 - -34);
		}
		return response;
	}

}
