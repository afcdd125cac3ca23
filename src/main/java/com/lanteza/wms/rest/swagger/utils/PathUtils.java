package com.lanteza.wms.rest.swagger.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathUtils
{
	/**
	 * Captures the text between braces, with no nesting. A '}' ends a name.
	 */
	private static final Pattern varPattern = Pattern.compile("\\{([^}]+)\\}");

	/** The names of the {variables} of a REST path, in order. */
	public static List<String> getVarsFromPath(String path)
	{
		// "/v2/servers/{serverName}/vhosts/{vhostName}" gives [serverName, vhostName]. Null gives
		// an empty list.
		List<String> vars = new ArrayList<String>();
		if (path == null)
			return vars;
		Matcher m = varPattern.matcher(path);
		while (m.find())
			vars.add(m.group(1));
		return vars;
	}
}
