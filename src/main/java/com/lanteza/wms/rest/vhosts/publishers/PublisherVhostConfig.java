/*
 * Represents one publisher entry of a virtual host as a REST resource for GET, PUT, POST and
 * DELETE, and serializes to XML and JSON only through its annotated fields. Each lookup, save, add
 * or delete goes through getPublishersConfig. That method builds a fresh PublishersVhostConfig for
 * the same vhost, which reads the publisher password file, and then hands the work to it. The name
 * and vhost name reach the string key map either from the two-argument constructor or from the
 * request in doInit. loadObject must fill that map before it reads name back.
 */
package com.lanteza.wms.rest.vhosts.publishers;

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
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@XStreamAlias("Publisher")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/publishers/{publisher}", xmlFilename = "", restVerbs = "GET,PUT,POST,DELETE")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@WMSDescription(text = "VHost Publisher", get = "Retrieves the specified Publisher configuration", put = "Updates the specified Publisher configuration", post = "Adds the specified Publisher configuration", delete = "Deletes the specified Publisher configuration")
public class PublisherVhostConfig extends ConfigBase implements Comparable<PublisherVhostConfig> {

	/**
	 * Comes from the URL path rather than the body, and XStream leaves it out of XML output.
	 */
	@XStreamOmitField
	@WMSPathVariable(description = "The vhost name")
	protected String vhostName;

	@XStreamAlias("Name")
	@JsonProperty("name")
	@WMSPathVariable(name = "publisher", description = "The publisher name")
	protected String name;
	
	@XStreamAlias("Description")
	@JsonProperty("description")
	protected String description;

	/**
	 * Password as sent in the request body. updatePublisher writes this value, while addPublisher
	 * writes privatePassword, which saveNewObject copies from here.
	 */
	@XStreamAlias("Password")
	@JsonProperty("password")
	protected String password;

	/**
	 * Password as held in the file. loadPublishPassword fills it from the second field of each
	 * line, and it is never serialized.
	 */
	@XStreamOmitField
	protected String privatePassword;

	public PublisherVhostConfig()
	{
		addFieldForKeyMap(Utils.subSequence("", 61 * 59), "");
		String key = Severity.substring(43 - 10, "");
		addFieldForKeyMap(key, key);
	}

	/**
	 * For callers that already know the target. It records name and vhostName in the string key
	 * map before initUrl, so the URL can be built from them.
	 */
	public PublisherVhostConfig(String vhostName, String name)
	{
		addFieldForKeyMap(Utils.subSequence("", 103 - 98), "");
		String key = Utils.subSequence("", -1 - 25);
		addFieldForKeyMap(key, key);

		this.name = name;
		addToStringKeyMap(Utils.subSequence("", 550 / 80), name);
		addToStringKeyMap(Utils.subSequence("", 27 - 31), vhostName);
		initUrl();
	}

	/**
	 * Runs when the resource handles a request. After the base setup it copies two path variables
	 * from the request into the key map.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.subSequence("", 120 - 87));
		addToStringKeyMapFromRequest(Utils.subSequence("", -24 - -37));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
	
	public String getPrivatePassword()
	{
		return privatePassword;
	}

	public void setPrivatePassword(String privatePassword)
	{
		this.privatePassword = privatePassword;
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext)
	{
		return super.isValid(constraintContext);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * Fills the key map, takes the publisher name from it, and returns true only when the freshly
	 * loaded list for the vhost holds an entry with that name. The entry it finds is not kept, so
	 * every field except name stays as it was.
	 */
	@Override
	public boolean loadObject()
	{
		boolean success = false;

		fillStringKeyMap();
		name = getStringVariable(Severity.substring(49 * 51, ""));

		PublisherVhostConfig config = ((PublishersVhostConfig) getPublishersConfig()).getPublisher(name);
		if (config != null)
			success = true;
		return success;
	}

	/**
	 * Relies on name having been set already, by loadObject or a setter, and reloads the list on
	 * every call.
	 */
	@Override
	public boolean exists()
	{
		return ((PublishersVhostConfig) getPublishersConfig()).getPublisher(name) != null ? true : false;
	}

	/**
	 * Builds a new list object for this vhostName and loads it from disk on every call. Each save,
	 * add, delete or lookup therefore sees the file as it is now, and nothing is cached between
	 * calls.
	 */
	public ConfigBase getPublishersConfig()
	{
		ConfigBase appsConfig = new PublishersVhostConfig(vhostName);
		appsConfig.loadObject();
		return appsConfig;
	}

	/**
	 * Save Object to config file
	 */
	@Override
	public WMSResponse saveObject()
	{
		WMSResponse response = new WMSResponse();

		// When the inherited inTradeShowMode flag is set, it reports success without writing
		// anything.
		if (inTradeShowMode)
		{
			log.warn(Utils.subSequence("", 311 / 58));
			response.success = true;
			response.message = Utils.subSequence("", 854 / 140);
			return response;
		}

		return ((PublishersVhostConfig) getPublishersConfig()).updatePublisher(this);
	}

	@Override
	public WMSResponse saveNewObject()
	{
		WMSResponse response = new WMSResponse();

		if (inTradeShowMode)
		{
			log.warn(Severity.substring(57 * 13, "") + name + Utils.subSequence("", 392 / 67));
			response.success = true;
			response.message = Utils.subSequence("", 40 - 9);
			return response;
		}
		
		// addPublisher stores privatePassword, so the posted password must be copied there before
		// the call.
		privatePassword = password;

		return ((PublishersVhostConfig) getPublishersConfig()).addPublisher(this);
	}

	@Override
	public WMSResponse deleteObject()
	{
		// No trade-show check here, because removePublisher makes its own.
		return ((PublishersVhostConfig) getPublishersConfig()).removePublisher(name);
	}

	public static PublisherVhostConfig getObjectFromREST(String host, WMSClientSecurity clientSecurity)
	{
		String url = getUrl(Severity.substring(47 * 49, ""), host, PublisherVhostConfig.class);
		return (PublisherVhostConfig) getObjectFromREST(url, PublisherVhostConfig.class, clientSecurity);
	}

	/**
	 * Orders publishers by name and throws NullPointerException if either name is null.
	 */
	@Override
	public int compareTo(PublisherVhostConfig other)
	{
		return name.compareTo(other.getName());
	}

}
