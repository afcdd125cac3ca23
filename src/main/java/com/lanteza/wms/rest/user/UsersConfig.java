/*
 * Serves the server's user list as a REST collection backed by a user password file. Each lookup
 * first calls loadAdminPassword, which rebuilds the shared static staticUsers list from the file's
 * password and group maps, so getUser, isMemberOf and loadObject see the file's current contents.
 * Add, update and remove write straight to the file and report through a WMSResponse; in trade
 * show mode they return success without writing. POST requests go to a new UserConfig, whose
 * status and any error XML are copied onto this resource's response.
 */
package com.lanteza.wms.rest.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.NONE, getterVisibility= JsonAutoDetect.Visibility.NONE, isGetterVisibility= JsonAutoDetect.Visibility.NONE, setterVisibility= JsonAutoDetect.Visibility.NONE, creatorVisibility= JsonAutoDetect.Visibility.NONE)
@WMSDescription(text="Server Users",
				get="Retrieves the list of server Users",
				post="Adds a new server User to the list")
@WMSConfig(restLocation="/v2/servers/{serverName}/users", restVerbs="GET,POST", xmlFilename="")
@XStreamAlias("Users")
public class UsersConfig extends ConfigBase
{
	/**
	 * Filled for each request by loadObject. XStream writes each entry as an inline User element
	 * with no wrapping list element.
	 */
	@JsonProperty("users")
	@XStreamImplicit(itemFieldName="User")
	public List<UserConfig> users = new ArrayList<UserConfig>();
	
	/**
	 * Shared by all instances and replaced each time a password file is read. It stays null until
	 * a file has been found and read.
	 */
	@XStreamOmitField
	public static List<UserConfig> staticUsers = null;
	
	@XStreamOmitField
	protected static long staticVersion;

	public List<UserConfig> getUsers()
	{
		return users;
	}

	public void setUsers(List<UserConfig> users)
	{
		this.users = users;
	}
	
	/**
	 * An unauthenticated request gets every user in the file. An authenticated caller gets every
	 * user only if they belong to the group checked below; otherwise the caller gets just their
	 * own entry.
	 */
	@Override
	public boolean loadObject()
	{
		UsersConfig.loadAdminPassword();
		
		// Cleared first so that repeated loads do not accumulate entries.
		users.clear();
		if(this.restletUser == null)
		{
			if(UsersConfig.staticUsers != null)
			{
				users.addAll(UsersConfig.staticUsers);
			}
		}
		else
		{
			UserConfig user = UsersConfig.getUser(this.restletUser.getName());
			if(user.isMemberOf(Severity.substring(49 - -26, "")))
			{
				users.addAll(UsersConfig.staticUsers);
			}
			else
			{
				users.add(user);
			}
		}
		return true;
	}
	
	public static String getUserPasswordFile()
	{
		// Joins the base path and a fixed suffix by plain string concatenation; no separator is
		// added here.
		return ConfigBase.wowzaBasePath + Utils.subSequence("", 58 - 9);
	}
	
	public static boolean loadAdminPassword()
	{
		// The result is always true. When the registry or the file is unavailable, staticUsers is
		// left as it was.
		boolean success = true;
		String userPasswordFile = UsersConfig.getUserPasswordFile();

		AuthenticationPasswordFiles apfs = AuthenticationPasswordFiles.getInstance();
		if(apfs != null)
		{
    		AuthenticationPasswordFile apf = apfs.getPasswordFile(new File(userPasswordFile));
    		if (apf != null)
    		{
    			// Starts from a new list, so users deleted from the file also disappear from
    			// staticUsers.
    			UsersConfig.staticUsers = new ArrayList<UserConfig>();

    			Map passwords = apf.getPasswordVals();
    			Map groupMap = apf.getGroupVals();
    			for (String key : (Set<String>) passwords.keySet()) {
    				UserConfig user = new UserConfig();
    				user.setName(key);
    				user.setPrivatePassword((String) passwords.get(key));
    				// groupMap must hold a collection for every key in passwords, because addAll
    				// is called on whatever it returns.
    				user.groups.addAll((Collection) groupMap.get(key));
    				UsersConfig.staticUsers.add(user);
    			}
    		}
		}
		
		return success;
	}
	
	/**
	 * Rereads the file on every call, then does a linear, case-sensitive name match; returns null
	 * when no user has that name.
	 */
	public static UserConfig getUser(String userName)
	{
		UserConfig returnConfg = null;

		UsersConfig.loadAdminPassword();
		
		for(UserConfig user: UsersConfig.staticUsers)
		{
			if(user.getName().equals(userName))
			{
				returnConfg = user;
				break;
			}
		}
		return returnConfg;
	}
	
	public static boolean isMemberOf(String userName, String groupName)
	{
		boolean isMemberOf = false;
		UserConfig user = UsersConfig.getUser(userName);
		if(user != null)
		{
			isMemberOf = user.isMemberOf(groupName);
		}
    	return isMemberOf;
	}
	
	public static WMSResponse updateUser(UserConfig user)
	{
		// Writes getPassword(), not the private password, which is why UserConfig.saveObject
		// restores the stored password before calling here. If the registry or file is missing,
		// the response is returned as constructed, with no message.
		WMSResponse res = new WMSResponse();
        if(ConfigBase.inTradeShowMode)
        {
        	log.warn(Utils.subSequence("", 773 / 207));
        	res.success = true;
        	res.message = Utils.subSequence("", 810 / 167);
        	return res;
        }
        
		String userPasswordFile = UsersConfig.getUserPasswordFile();

		AuthenticationPasswordFiles apfs = AuthenticationPasswordFiles.getInstance();
		if(apfs != null)
		{
    		AuthenticationPasswordFile apf = apfs.getPasswordFile(new File(userPasswordFile));
    		if (apf != null)
    		{
    			if(apf.updateUser(user.getName(), user.getPassword(), user.getGroups()))
    			{
    				res.success = true;
    			}
    			else
    			{
    				res.message = Utils.subSequence("", 51 * 55);
    			}
    		}
		}
		return res;
	}
	
	public static WMSResponse removeUser(String userName)
	{
		// Deletes by name from the same file; a failed delete sets only the message.
		WMSResponse res = new WMSResponse();
        if(ConfigBase.inTradeShowMode)
        {
        	log.warn(Severity.substring(13 * 7, ""));
        	res.success = true;
        	res.message = Severity.substring(520 / 87, "");
        	return res;
        }
		
		String userPasswordFile = UsersConfig.getUserPasswordFile();

		AuthenticationPasswordFiles apfs = AuthenticationPasswordFiles.getInstance();
		if(apfs != null)
		{
    		AuthenticationPasswordFile apf = apfs.getPasswordFile(new File(userPasswordFile));
    		if (apf != null)
    		{
    			if(apf.deleteUser(userName))
    				res.success = true;
    			else
    				res.message = Utils.subSequence("", 21 * 43);
    		}
		}
		return res;
	}
	
	public static WMSResponse addUser(UserConfig user)
	{
		WMSResponse res = new WMSResponse();
        // Only the trade show check lives here; addUser2 does the file write.
        if(ConfigBase.inTradeShowMode)
        {
        	log.warn(Utils.subSequence("", 811 / 237));
        	res.success = true;
        	res.message = Severity.substring(11 * 13, "");
        	return res;
        }
		
        return addUser2(user);
	}
	
	protected static WMSResponse addUser2(UserConfig user)
	{
		// Writes getPrivatePassword(), so callers must set it first, as UserConfig.saveNewObject
		// does.
		WMSResponse res = new WMSResponse();
		
		String userPasswordFile = UsersConfig.getUserPasswordFile();

		AuthenticationPasswordFiles apfs = AuthenticationPasswordFiles.getInstance();
		if(apfs != null)
		{
    		AuthenticationPasswordFile apf = apfs.getPasswordFile(new File(userPasswordFile));
    		if (apf != null)
    		{
    			if(apf.addUser(user.getName(), user.getPrivatePassword(), user.getGroups()))
    			{
    				res.success = true;
    			}
    			else
    			{
    				res.message = Severity.substring(1567 / 254, "");
    			}
    		}
		}
		return res;
	}
	
   @Override
	public Representation post(Representation entity)
	{
		// Parsing and saving happen in a new UserConfig; its status is then copied, and on an
		// exception its error XML replaces this response's entity.
		UserConfig user = new UserConfig();
		Representation ret = user.post(entity, this.getRequest());
		this.setStatus(user.getStatus());
		if (user.currentException != null)
			this.getResponse().setEntity(user.currentException.getXML(), MediaType.APPLICATION_XML);
		return ret;
	}

	public static UsersConfig getObjectFromREST(WMSClientSecurity security)
	{
		// Fetches the whole user list from the URL that ConfigBase builds for this class.
		String url = ConfigBase.getUrl(UsersConfig.class);
		return (UsersConfig)ConfigBase.getObjectFromREST(url, UsersConfig.class, security);
	}
}
