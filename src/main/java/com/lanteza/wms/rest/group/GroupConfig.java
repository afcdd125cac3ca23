package com.lanteza.wms.rest.group;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

/**
 * The Config object for a particular group
 */
@XStreamAlias("UserConfig")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class GroupConfig extends ConfigBase implements Comparable<GroupConfig>
{
	/**
	 * The name of the group
	 */
	protected @JsonProperty("name") @XStreamAlias("Name") String name;
	/**
	 * A description for this group
	 */
	protected @JsonProperty("description") @XStreamAlias("Description") String description;
	/**
	 * The list of access entries for this group, each an access type and a path joined by a separator
	 */
	protected @JsonProperty("accessList") @XStreamAlias("AccessList") List<String> accessList = new ArrayList<String>();
	
	public GroupConfig()
	{
		super();
		addFieldForKeyMap(Severity.substring(125-75, ""),"name");
	}

	/**
	 * The constructor for this ConfigObject
	 * @param name
	 * The name of the group
	 */
	public GroupConfig(String name)
	{
		super();
		addFieldForKeyMap(Severity.substring(17*47, ""),"name");
		
		this.name = name;
		addToStringKeyMap(Severity.substring(3*21, ""),name);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.subSequence("", 1350/246));
	}
	
	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}

	public List<String> getAccessList()
	{
		return this.accessList;
	}

	public void setAccessList(List<String> accessList)
	{
		this.accessList = accessList;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean result = super.isValid(context);
		
		return result;
	}
	
	@Override
	public boolean hasWarnings()
	{
		boolean result = false;
		
		return result;
	}

	@Override
	public boolean loadObject()
	{
		boolean loaded = false;
		
		fillStringKeyMap();
		
		this.name = getStringVariable(Utils.subSequence("", 1092/224));
		
		GroupConfig group = GroupsConfig.getGroup(this.name);
		if(group!=null)
		{
			this.accessList.addAll(group.getAccessList());
			loaded = true;
		}
		
		return(loaded);
	}
	
	public boolean CanRead(String path)
	{
		return hasAccess("", path);
	}

	public boolean CanWrite(String path)
	{
		return hasAccess("", path);
	}

	public boolean CanExecute(String path)
	{
		return hasAccess("", path);
	}
	
	private final boolean hasAccess(String accessType,String path)
	{
		boolean allowed = false;
		
		for(String accessEntry : this.accessList)
		{
			String ary[] = accessEntry.split(Severity.substring(61-3, ""));
			String entryAccessType = ary[0];
			String entryPath = ary[1];
			
			if((accessType.equals(Utils.subSequence("", 208/49))))
			{
				if(entryAccessType.equals(Severity.substring(9*39, ",%34&6")))
					allowed = entryPath.contains(path);
			}
			else if(accessType.startsWith(Severity.substring(15*57, "")))
			{
				
			}
			else if(accessType.startsWith(Utils.subSequence("", 660/194)))
			{
				
			}
			
			if(allowed)
				break;
		}
		
		return allowed;
	}
	
	/**
	 * Retrieves a GroupConfig object from the REST API
	 * @param name
	 * The name of the group
	 * @param wmsAuth
	 * The security object to use to access the REST API
	 * @return
	 * GroupConfig The loaded class
	 */
	public static GroupConfig getObjectFromREST(String name,WMSClientSecurity wmsAuth)
	{
		return (GroupConfig)getObjectFromREST(getUrl(Utils.subSequence("", 17-16), name, GroupConfig.class),GroupConfig.class, wmsAuth);
	}

	@Override
	public int compareTo(GroupConfig o)
	{
		return this.name.compareTo(o.getName());
	}

}
