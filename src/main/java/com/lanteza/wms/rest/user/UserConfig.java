/*
 * Represents one server user as a REST resource. Jackson and XStream serialize only its annotated
 * fields (name, description, groups, password), and the private password is kept out of both
 * forms. Lookups, updates, additions and removals go through the static UsersConfig methods, which
 * read and write the user password file. exists() decides for each request whether the caller may
 * see this user, and loadObject() then adds the groups recorded in that file. CanRead and CanWrite
 * grant access if any one of the user's groups allows it in GroupsConfig.
 */
package com.lanteza.wms.rest.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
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
import com.lanteza.wms.rest.group.GroupsConfig;
import com.lanteza.wms.rest.restserver.RestletApplication;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@XStreamAlias("User")
@JsonSerialize
@WMSDescription(text="Server User",
				get="Retrieves the specified User configuration",
				put="Updates the specified User configuration",
				post="Adds the specified User configuration",
				delete="Deletes the specified User configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/users/{userName}", restVerbs="GET,PUT,POST,DELETE", xmlFilename="")
@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.NONE, getterVisibility= JsonAutoDetect.Visibility.NONE, isGetterVisibility= JsonAutoDetect.Visibility.NONE, setterVisibility= JsonAutoDetect.Visibility.NONE, creatorVisibility= JsonAutoDetect.Visibility.NONE)
public class UserConfig extends ConfigBase implements Comparable<UserConfig>
{
    /**
     * Also serves as the userName path variable of the REST location, so it selects which
     * password-file entry this object refers to.
     */
    @JsonProperty("name")
    @XStreamAlias("Name")
    @WMSPathVariable(name="userName", description="The user name")
    protected String name;
    
    @JsonProperty("description")
    @XStreamAlias("Description")
    protected String description;
    
    /**
     * Starts as an empty list, so loadObject, addToGroup and the permission checks work on a new
     * object without a null check; setGroups can still replace it with any list.
     */
    @JsonProperty("groups")
    @XStreamAlias("Groups")
    protected List<String> groups = new ArrayList<String>();
    
    @JsonProperty("password")
    @XStreamAlias("Password")
    protected String password;
    
	/**
	 * Holds the password as stored in the password file. saveNewObject copies password into it
	 * before adding, and saveObject reads the stored user's value back when the request supplied
	 * no new password.
	 */
	@XStreamOmitField
    protected String privatePassword;

    public UserConfig()
    {
		this.addFieldForKeyMap(Utils.subSequence("", 191 / 44), "");
	}

    public UserConfig(String name)
    {
		this.addFieldForKeyMap(Severity.substring(1026 / 239, ""), "");
    	this.name = name;
		this.addToStringKeyMap(Utils.subSequence("", 498 / 98), name);
    	initUrl();
    }
    
    @Override
    protected void doInit() throws ResourceException
    {
        super.doInit();
        
		// Runs after the base initialisation has processed the request, then adds a key taken from
		// that request to the toString key map.
		this.addToStringKeyMapFromRequest(Severity.substring(114 - 77, ""));
    }
    
    public String getName()
    {
		return this.name;
    }
    
    public void setName(String name)
    {
		this.name = name;
    }
    
    public String getPassword()
    {
        return this.password;
    }
    
    public void setPassword(String password)
    {
		this.password = password;
    }

    /**
     * Private: Used by the server only. 
     * Never returned with the config data.
	 */
    public String getPrivatePassword()
    {
		return this.privatePassword;
    }
    
    public void setPrivatePassword(String privatePassword)
    {
    	this.privatePassword = privatePassword;
    }

    public String getDescription()
    {
        return this.description;
    }
    
    public void setDescription(String description)
    {
        this.description = description;
    }

    public List<String> getGroups()
    {
        return this.groups;
    }
    
    public void setGroups(List<String> groups)
    {
        this.groups = groups;
    }

	@Override
    public boolean isValid(ConstraintValidatorContext context)
    {
    	return super.isValid(context);
    }
    
    @Override
    public boolean hasWarnings()
    {
    	return false;
    }

	@Override
    public boolean exists()
    {
    	boolean exists = true;
    	// With an authenticated caller found in the file, the result is whether this user is in
    	// the file, forced to false when the caller is outside the group checked below and asks
    	// for someone else. For example, caller "bob" asking for "alice" gets false even if alice
    	// exists. A caller missing from the file leaves true. With no caller, the file is
    	// consulted only when neither basic nor digest auth is enabled; otherwise the result is
    	// true.
    	if (this.restletUser != null)
    	{
    		UserConfig restletUser = UsersConfig.getUser(this.restletUser.getName());
    		if (restletUser != null)
    		{
    			exists = (UsersConfig.getUser(this.getName()) != null);
    			if (!restletUser.isMemberOf(Utils.subSequence("", -76 + 89)) && !restletUser.getName().equals(this.name))
    			{
    				exists = false;
    			}
    		}
    	}
    	else if(!(((RestletApplication)getApplication()).getRESTConfig().isBasicAuthEnabled() || ((RestletApplication)getApplication()).getRESTConfig().isDigestEnabled()))
    	{
    		exists = (UsersConfig.getUser(this.getName()) != null);
    	}
    	return exists;
    }
    
	@Override
    public boolean loadObject()
	{
    	// Groups from the file are appended to whatever the list already holds; they do not
    	// replace it.
    	boolean isLoaded = super.loadObject();
    	if(isLoaded)
    	{
    		// add the groups stored in the password file to this object
    		UserConfig user = UsersConfig.getUser(this.name);
    		if (user != null)
    			this.groups.addAll(user.getGroups());
    	}
    	return isLoaded;
	}

	@Override
    public WMSResponse saveObject()
	{
        WMSResponse res = new WMSResponse();
        // In trade show mode the save reports success without touching the password file.
        if(ConfigBase.inTradeShowMode)
        {
        	log.warn(Utils.subSequence("", 26 - -6));
        	res.success = true;
        	res.message = Utils.subSequence("", 127 + 52);
        	return res;
        }
        
		if(exists())
		{
    		// The stored password is reused only when the request's save field list lacks the
    		// entry checked here.
    		if(!this.saveFieldList.contains(Utils.subSequence("", 48 - 43)))
    		{
    			// merge back in the password in case it's not set this time
    			this.password = UsersConfig.getUser(this.name).privatePassword;
    		}
        	// updateUser writes getPassword(), so after the merge above, an update that carries no
        	// password keeps the stored one.
        	res = UsersConfig.updateUser(this);
		}
		else
		{
			// A user that is absent or hidden from the caller is not written; the response gets
			// only this message.
			res.message = Severity.substring(13 * 25, "");
		}
        
        return res;
	}
    
	@Override
    public WMSResponse saveNewObject()
	{
		// addUser2 writes getPrivatePassword(), so the submitted password must be copied there
		// first.
		this.privatePassword = this.password;
		return UsersConfig.addUser(this);
	}
	
	@Override
    public WMSResponse deleteObject()
	{
		// Removes by name only; the other fields of this object are ignored.
		return UsersConfig.removeUser(this.name);
	}
	
	/**
	 * Stops at the first group that grants read access and returns false for a user with no
	 * groups. For example, with groups [a, b] where only b allows reading, the result is false
	 * after a, then true after b.
	 */
	public boolean CanRead(String applicationName)
	{
		boolean CanRead = false;
		for(String groupName: this.groups)
		{
			CanRead |= GroupsConfig.CanRead(groupName, applicationName);
			if(CanRead)
				break;
		}
		return CanRead;
	}

	public boolean CanWrite(String applicationName)
	{
		boolean CanWrite = false;
		for(String groupName: this.groups)
		{
			CanWrite |= GroupsConfig.CanWrite(groupName, applicationName);
			if(CanWrite)
				break;
		}
		return CanWrite;
	}
	
	public boolean isMemberOf(String groupName)
	{
		return this.groups.contains(groupName);
	}

	/**
	 * List.remove drops only the first matching entry and does nothing if the group is absent; the
	 * method returns true in both cases.
	 */
	public boolean removeFromGroup(String groupName)
	{
		this.groups.remove(groupName);
		return true;
	}
	
	/**
	 * Skips a name that is already present, so repeated calls do not duplicate a group.
	 */
	public boolean addToGroup(String groupName)
	{
		if(!this.groups.contains(groupName))
			this.groups.add(groupName);
		return true;
	}

	/**
	 * Builds the REST URL for the named user and fetches it as a client with the given security
	 * settings.
	 */
	public static UserConfig getObjectFromREST(String userName, WMSClientSecurity security)
	{
		String url = ConfigBase.getUrl(Severity.substring(12 + 76, ""), userName, UserConfig.class);
		return (UserConfig)ConfigBase.getObjectFromREST(url, UserConfig.class, security);
	}

	@Override
	public int compareTo(UserConfig o)
	{
		// Orders by name in String's case-sensitive natural order; both names must be non-null.
		return this.name.compareTo(o.getName());
	}
}
