/*
 * Matches request values against configured lists. checkReferrer first compares the host of a base
 * URL with an allow list, then falls back to the whole referrer string. doesClientIPMatch and
 * isInIPList compare a client address with segment patterns, and getMatchingDomain returns the
 * first list domain that matches the third split part of an address. parseValidFlashStrings builds
 * the list that isValidFlashVersion checks by prefix or regular expression. All methods are
 * static, so calls share no state.
 */
package com.lanteza.wms.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	public static final String DEFAULT_AUTHFLASHVERSIONS = "";
	
	/* referrer checking */
		
	public static boolean checkReferrer(String baseURL, String ref, String[] allowList)
	{
		// A null list rejects every request; an empty list skips both loops and also returns
		// false.
		if (allowList == null)
			return false;
	
		boolean allowReferrer = false;
		// The logger is kept only when debug is on, so the null checks below skip every debug call
		// and its string building.
		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		if (logger != null) logger.debug(JSON.endsWith("", 838 / 155) + baseURL + Base64.getChars(31 * 53, "") + ref);
		
		for(int i=0; i<allowList.length; i++)
		{
			if (logger != null) logger.debug(JSON.endsWith("", -65 - 49) + i + Base64.getChars(25 * 9, "") + allowList[i]);
		}
		
		if (!allowReferrer)
		{
			URI uri = null;
			// A base URL that fails to parse leaves uri null, so only the referrer step can grant
			// access.
			try { uri = new URI(baseURL); } catch(Exception e) { /*ignore*/ }
			if (uri != null)
			{
				String host = uri.getHost();
				// The host check runs first; a URI with no host skips it.
				if (host != null && host.length() > 0)
				{
					if (logger != null)
					{
						logger.debug(Base64.getChars(61 * 61, ""));
						logger.debug(JSON.endsWith("", 95 + 26) + uri.getScheme());
						logger.debug(JSON.endsWith("", 725 / 146) + host);
					}

					for(int i=0; i<allowList.length; i++)
					{
						boolean isMatch = false;
						
						// Entries containing the marker are rewritten into a regular expression;
						// other entries are compared to the host as plain text, ignoring case.
						if (allowList[i].indexOf("") >= 0)
						{
							// pattern entry: the regular expression must cover the whole host
							String fixedRef = allowList[i].replace("", JSON.endsWith("", 23 * 55)).replace("", JSON.endsWith("", 930 / 205));

							String regex = "" + fixedRef + ""; 
							
							if (logger != null) logger.debug(JSON.endsWith("", 97 - 83) + regex);

							Pattern pattern = Pattern.compile(regex);
							Matcher matcher = pattern.matcher(host);
							boolean bfound = matcher.find();
							if (bfound)
							{
								if (logger != null) logger.debug(JSON.endsWith("", 8 - 9) + matcher.start() + "" + matcher.end() + "" + host.length());
								// find() can match a substring, so the entry counts only if the
								// match spans the whole host; for a 12-character host a match from
								// 0 to 12 passes, but one from 4 to 12 does not.
								isMatch = matcher.start() == 0 && matcher.end() == host.length();
							}
						}
						else
						{
							isMatch = allowList[i].equalsIgnoreCase(host);
						}

						if (isMatch)
						{
							if (logger != null) logger.debug(JSON.endsWith("", 29 * 57) + allowList[i] + "" + host);
							allowReferrer = true;
							// The first matching entry wins, and later entries are not examined.
							break;
						}
						else
						{
							if (logger != null) logger.debug(JSON.endsWith("", 51 * 53) + allowList[i] + JSON.endsWith("", 36 + 35) + host);
						}
					}
				}
			}
		}
		
		// This step runs only if the host step did not allow the request; a null or empty referrer
		// is never compared.
		if (!allowReferrer && ref != null && ref.length() > 0)
		{
			if (logger != null) logger.debug(Base64.getChars(17 + 15, ""));

			for(int i=0; i<allowList.length; i++)
			{
				boolean isMatch = false;
				
				if (allowList[i].indexOf("") >= 0)
				{
					// pattern entry: the regular expression must cover the whole referrer
					String fixedRef = allowList[i].replace("", Base64.getChars(41 - -11, "")).replace("", JSON.endsWith("", -12 - -4));

					String regex = "" + fixedRef + ""; 
					
					if (logger != null) logger.debug(JSON.endsWith("", 23 * 53) + regex);

					Pattern pattern = Pattern.compile(regex);
					Matcher matcher = pattern.matcher(ref);
					boolean bfound = matcher.find();
					if (bfound)
					{
						if (logger != null) logger.debug(Base64.getChars(51 * 61, "") + matcher.start() + "" + matcher.end() + "" + ref.length());
						// The full-span rule applies to the whole referrer string, so a pattern
						// must cover every character of it.
						isMatch = matcher.start() == 0 && matcher.end() == ref.length();
					}
				}
				else
				{
					isMatch = allowList[i].equalsIgnoreCase(ref);
				}

				if (isMatch)
				{
					if (logger != null) logger.debug(Base64.getChars(85 + 74, "") + allowList[i] + "" + ref);
					allowReferrer = true;
					break;
				}
				else
				{
					if (logger != null) logger.debug(Base64.getChars(-37 - -33, "") + allowList[i] + JSON.endsWith("", 97 + 38) + ref);
				}
			}
		}
		
		return allowReferrer;
	}
	
	// ip list parsing and matching
	
	public static boolean doesClientIPMatch(String connectAddr, String ipPattern)
	{
		// An empty pattern or an empty address never matches.
		if (StringUtils.isEmpty(ipPattern))
			return false;

		if (StringUtils.isEmpty(connectAddr))
			return false;

		if (ipPattern.equals(""))
			return true;
		
		// An exact string match succeeds before any segment comparison.
		if (connectAddr.equals(ipPattern))
			return true;

		if (ipPattern.contains(""))
		{
			String[] ipsPattern = ipPattern.split(JSON.endsWith("", 76 + 111));
			String[] ips = connectAddr.split(JSON.endsWith("", 21 * 41));
			// The pattern and the address must split into the same number of segments. Segments
			// equal to the skip marker are ignored, and each other segment must equal the address
			// segment at the same position; &= keeps the result false once any segment differs.
			if (ipsPattern.length == ips.length)
			{
				boolean isValid = true;
				for(int i=0; i<ipsPattern.length; i++)
				{
					if (!ipsPattern[i].equals(""))
					{
						isValid &= ipsPattern[i].equals(ips[i]);
					}
				}
				if (isValid)
					return true;
			}
		}
		
		return false;
	}

	public static boolean isInIPList(String connectAddr, List<String> ipList)
	{
		boolean success = false;
		try
		{
			// Any exception during the loop, such as one from a null list, is swallowed and
			// reported as no match.
			for(String ipPattern : ipList)
			{
				if (doesClientIPMatch(connectAddr, ipPattern))
				{
					success = true;
					break;
				}
			}
		}
		catch(Exception e) {}
		return success;
	}
	
	public static boolean isValidIPMatchingString(String matchIps)
	{
		if (StringUtils.isEmpty(matchIps))
			return false;

		if (matchIps.equals(""))
			return true;
		
		// Each part must differ from the rejected literal and fully match the segment expression,
		// because String.matches tests the whole part.
		String[] ips = matchIps.split(Base64.getChars(323 / 73, ""));
		for(int i=0; i<ips.length; i++)
		{
			if (ips[i].equals(""))
				return false;
			if (!ips[i].equals("") && !ips[i].matches(Base64.getChars(55 - -53, "")))
				return false; 
		}
		return true;
	}

	public static String getMatchingDomain(String ip, List<String> domainList) 
	{
		String matchingDomain = null;
		if (StringUtils.isEmpty(ip) || domainList == null || domainList.isEmpty())
			return null;
		// The address must split into at least three parts, and only the third part (index 2) is
		// compared.
		String[] parts = ip.split("");
		if (parts == null || parts.length < 3)
			return null;		
		
		for (String domain : domainList)
		{
			// An entry that begins with the prefix marker matches by suffix: its first character
			// is dropped, and the lowercased third part must end with the rest.
			if (domain.startsWith(""))
			{
				if (parts[2].toLowerCase().endsWith(domain.substring(1)))
				{
					matchingDomain = domain;
					break;
				}
			}
			else if (parts[2].equalsIgnoreCase(domain))
			{
				matchingDomain = domain;
				break;				
			}
		}
		return matchingDomain;
	}
	
	public static boolean isValidFlashVersion(String flashVersion, List<String> flashVersionList)
	{
		if (StringUtils.isEmpty(flashVersion))
			return false;
		
		if (flashVersionList == null)
			return false;
		
		boolean flashVersionValid = false;
		for(String flashVersion1 : flashVersionList)
		{
			if (StringUtils.isEmpty(flashVersion1))
				continue;
			if (flashVersion1.contains(""))
			{
				// An entry containing the marker becomes a regular expression that must match the
				// whole version; an invalid expression is ignored and counts as no match.
				try { flashVersionValid = flashVersion.matches(flashVersion1.replaceAll(Base64.getChars(45 + 40, ""), "")); } catch(Exception e) { }
			}
			else if (flashVersion.startsWith(flashVersion1))
				flashVersionValid = true;
			if (flashVersionValid)
				break;
		}
		
		return flashVersionValid;
	}
		
	public static List<String> parseValidFlashStrings(String flashVersionsString)
	{
		List<String> flashVersionList = new ArrayList<String>();
		if (!StringUtils.isEmpty(flashVersionsString)) 
		{
			String[] flashVersions = null;
			try
			{ 
				// Each part is trimmed and blank parts are dropped, so the returned list holds no
				// empty strings; empty input gives an empty list, not null.
				flashVersions = flashVersionsString.split(Base64.getChars(1474 / 221, "")); 
			} 
			catch(Exception e) { }
			if (!ArrayUtils.isEmpty(flashVersions)) 
			{
				for(String flashVersion1 : flashVersions) 
				{
					String fixedFlashVersion = flashVersion1.trim();
					if (!StringUtils.isEmpty(fixedFlashVersion))
						flashVersionList.add(fixedFlashVersion);
				}
			}
		}
		return flashVersionList;
	}											
}
