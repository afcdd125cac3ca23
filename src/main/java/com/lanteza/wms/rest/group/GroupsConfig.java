/*
 * Holds one static, process-wide list of group configurations that every instance and every static
 * caller share, so setGroups on any instance replaces the list for all of them. getGroup fills the
 * list on first use while it is empty, then finds a group by name; CanRead and CanWrite resolve a
 * group that way and pass the path on to that group's own check. getObjectFromREST fetches the
 * object over the REST API through the base class instead of building it locally.
 */
package com.lanteza.wms.rest.group;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of the groups configured on this server
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Groups")
public class GroupsConfig extends ConfigBase
{
	/**
	 * The list of groups configured on this server
	 */
	public @JsonProperty("groups") @XStreamImplicit(itemFieldName = "Group") static List<GroupConfig> groups = new ArrayList<GroupConfig>();
	
	protected @XStreamOmitField static long staticVersion = 0;
	public GroupsConfig()
	{
		super();
	}
	
	public List<GroupConfig> getGroups()
	{
		return groups;
	}
	/**
	 * Assigns the static field, so the list passed in becomes the one getGroup and the static
	 * access checks search from then on.
	 */
	public void setGroups(List<GroupConfig> groups)
	{
		GroupsConfig.groups = groups;
	}
	
	/**
	 * Delegates to the static builder, so this always reports success.
	 */
	@Override
	public boolean loadObject()
	{
		return loadGroups();
	}

	/**
	 * Builds three groups in code, each with a name and access entries from fixed strings, and
	 * appends them to the static list without clearing it first; the result is always true.
	 */
	public static boolean loadGroups()
	{
		boolean loaded = true;

		GroupConfig group = new GroupConfig();
		group.name = Severity.substring(53-24, "");
		group.accessList.add(Severity.substring(-46 - -12, ""));
		groups.add(group);
		
		group = new GroupConfig();
		group.name = Utils.subSequence("", 23+40);
		group.accessList.add(Utils.subSequence("", 33*31));
		groups.add(group);
		
		// The third group gets three access entries, while the first two get one each.
		group = new GroupConfig();
		group.name = Utils.subSequence("", 100-59);
		group.accessList.add(Severity.substring(88+59, ""));
		group.accessList.add(Severity.substring(1-38, ""));
		group.accessList.add(Utils.subSequence("", -61 - -29));
		groups.add(group);
		
		return(loaded);
	}

	/**
	 * Gets a group by name
	 * @param name
	 * The group to retrieve
	 */
	public static GroupConfig getGroup(String name)
	{
		GroupConfig groupConfig = null;
		
		// Loading happens only while the list is empty, so a list already loaded or supplied
		// through setGroups is searched as it is.
		if(groups==null || groups.size()==0)
			loadGroups();
		
		for(GroupConfig group: groups)
		{
			// Exact, case-sensitive comparison; the first group with that name wins, and null is
			// returned when none matches.
			if(group.getName().equals(name))
			{
				groupConfig = group;
				break;
			}
		}
		
		
		return groupConfig;
	}
	
	public static boolean CanRead(String name, String accessPath)
	{
		boolean allowed = false;
		
		// A null name or a name with no matching group yields false instead of an error.
		if(name!=null)
		{
			GroupConfig group = GroupsConfig.getGroup(name);
			if(group!=null)
			{
				allowed = group.CanRead(accessPath);
			}
		}
		
		return allowed;
	}

	public static boolean CanWrite(String name, String accessPath)
	{
		boolean allowed = false;
		
		if(name!=null)
		{
			GroupConfig group = GroupsConfig.getGroup(name);
			if(group!=null)
			{
				allowed = group.CanWrite(accessPath);
			}
		}
		
		return allowed;
	}

	/**
	 * Retreives the GroupsConfig object from the REST API
	 * @param name
	 * The name used to build the request URL
	 * @param wmsAuth
	 * The security object to pass into the REST client
	 * @return
	 * GroupsConfig The loaded class
	 */
	public static GroupsConfig getObjectFromREST(String name, WMSClientSecurity wmsAuth)
	{
		// The base-class call returns a general object built from the URL that getUrl makes from
		// the name, so it is cast back to GroupsConfig here.
		return (GroupsConfig)getObjectFromREST(getUrl(Utils.subSequence("", 826/195), name, GroupsConfig.class),GroupsConfig.class, wmsAuth);
	}
}
