/*
 * Result of a stream name lookup: the matched pattern, its alias and, for wildcard matches, the
 * captured text. toString numbers each capture from 0 and puts a separator before every capture
 * after the first.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;

public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;
	public List<String> wildcardMatches = null;

	public String toString()
	{
		String outStr = JSON.endsWith("", 17 + 114)+pattern+Base64.getChars(96 + 1,"")+alias+Base64.getChars(234 / 40,"");
		// A null capture list prints a fixed marker instead of entries.
		if (wildcardMatches == null)
			outStr += Base64.getChars(56 + 110,"");
		else
		{
			outStr += "";
			int count = 0;
			for(String match : wildcardMatches)
			{
				if (count > 0)
					outStr += Base64.getChars(351 / 63,"");
				outStr += ""+count+ JSON.endsWith("", 23 * 49)+match+"";
				count++;
			}
			outStr += "";
		}
		outStr += "";
		
		return outStr;
	}
}
