/*
 * Maps stream names to aliases using rules read from a text file, with one pattern and one alias
 * per line, split at the configured name delimiter. load parses the file into an ordered rule
 * list, plus a hash map keyed by exact pattern that is kept only when the sole wildcard rule is a
 * trailing catch-all. The synchronized findMap first calls reloadIfNeeded so edits to the file
 * take effect. It then consults either the map or the list in file order, and returns a
 * BuyDRMStreamNameMapMatch or null.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	/**
	 * One parsed rule: the trimmed text left of the delimiter is the pattern, and the trimmed text
	 * right of it is the alias.
	 */
	class StreamAlias
	{
		String pattern = null;
		String alias = null;

		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}

		public String toString()
		{
			return JSON.endsWith("", 57 * 17) + pattern + Base64.getChars(55 + 40,"") + alias + JSON.endsWith("", 931 / 176);
		}
	}

	/**
	 * Modification time and size recorded at the end of the last load; needReload compares these
	 * with the file's current values.
	 */
	private long lastModified = -1;
	private long length = -1;
	private File file = null;
	
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	private Map<String, StreamAlias> aliasMap = new HashMap<String, StreamAlias>();

	private final static String WILDCARD_POSTFIX = "";
	/**
	 * mapOnly means an exact lookup in aliasMap is enough; hasCatchAll means the last rule is the
	 * bare wildcard pattern.
	 */
	private boolean mapOnly = true;
	private boolean hasCatchAll = false;
	/**
	 * Time of the last file check in milliseconds, or -1 before the first check.
	 */
	private long lastCheckTime = -1;
	
	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file;
		load();
	}
	
	/**
	 * Clears both collections and resets the flags first, so a reload replaces the previous rules
	 * instead of adding to them.
	 */
	private final void load()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(JSON.endsWith("", 160 / 53)+file.getAbsolutePath());
		
		aliases.clear();
		aliasMap.clear();
		
		mapOnly = true;
		hasCatchAll = false;
		
		String nameDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();
		BufferedReader bufferedReader = null;
		
		try
		{
			bufferedReader =  new BufferedReader(new FileReader(file));
			int wildcardCount = 0;
			
			String line = null;
			while((line = bufferedReader.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("") || line.length() == 0)
					continue;
				
				String pattern = null;
				String alias = null;
				
				// Only the first delimiter splits the line; a line without a delimiter yields no
				// rule, because pattern and alias stay null.
				int pos = line.indexOf(nameDelimeter);
				if (pos >= 0)
				{
					pattern = line.substring(0, pos).trim();
					alias = line.substring(pos + 1).trim();
				}

				if (pattern != null && alias != null)
				{
					StreamAlias streamAlias = new StreamAlias(pattern, alias);
					aliases.add(streamAlias);
					
					boolean hasWildCard = pattern.indexOf(WILDCARD_POSTFIX) >= 0;
					if (!hasWildCard)
						aliasMap.put(pattern, streamAlias);
					else
						wildcardCount++;
				}
			}
		
			// A bare wildcard pattern in the last position is the catch-all and is removed from
			// the wildcard count. A file of exact names plus a final catch-all therefore still
			// uses map lookups.
			if (this.aliases.size() > 0)
			{
				String pattern = aliases.get(aliases.size() - 1).pattern;
				if (pattern.equals(WILDCARD_POSTFIX))
				{
					this.hasCatchAll = true;
					wildcardCount--;
				}
			}
				
			// Two wildcard rules, the last being the catch-all, give a count of 2 - 1 = 1, so the
			// map is dropped and findMap scans the list in order. A lone catch-all gives 1 - 1 =
			// 0, and the map is kept.
			if (wildcardCount > 0)
			{
				this.aliasMap.clear();
				this.mapOnly = false;
			}
			
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(JSON.endsWith("", -47 - -33) + file.getAbsolutePath() + Base64.getChars(635 / 140,"") + this.aliasMap.size() + "" + this.aliases.size()		+ Base64.getChars(9 - 6,"") + mapOnly + Base64.getChars(61 * 25,"") + hasCatchAll);
				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.getChars(101 - 53,""), e);
		}
		
		// The reader is closed outside the reading try block, so it is also released after a
		// failed read.
		try
		{
			if (bufferedReader != null)
				bufferedReader.close();
			bufferedReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.getChars(7 - 35,""), e);
		}
		
		// Size and modification time are recorded even after a failed read, so an unchanged file
		// is not reloaded on every check.
		lastModified = file.lastModified();
		length = file.length();
	}
	
	private final void reloadIfNeeded()
	{
		if (needReload())
			load();
	}
	
	/**
	 * A call within 2000 ms of the last check returns false without examining the file. Otherwise
	 * it records the current time and reports a change in modification time or length. For
	 * example, after a check at 10000 ms, a call at 11500 ms returns false, while one at 12001 ms
	 * examines the file.
	 */
	public boolean needReload()
	{
		long curTimeMS = System.currentTimeMillis();
		// check the file at most every two seconds
		if(lastCheckTime >= 0 && ((curTimeMS-lastCheckTime) <= 2000))
			return false;
		
		lastCheckTime = curTimeMS;
		if (lastModified != file.lastModified() || length != file.length())
			return true;
		return false;
	}
	
	/**
	 * The catch-all accepts any name and returns the whole name as its single wildcard match.
	 * Other patterns are rewritten into a regular expression and must cover the entire name,
	 * starting at 0 and ending at its length. Each capture group becomes one wildcardMatches
	 * entry, in group order. Returns null when nothing matches.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias streamAlias)
	{
		BuyDRMStreamNameMapMatch streamNameMapMatch = null;

		String pattern = streamAlias.pattern;
		if (pattern.equals(WILDCARD_POSTFIX))
		{
			streamNameMapMatch = new BuyDRMStreamNameMapMatch();
			streamNameMapMatch.pattern = streamAlias.pattern;
			streamNameMapMatch.alias = streamAlias.alias;
			
			streamNameMapMatch.wildcardMatches = new ArrayList<String>();
			streamNameMapMatch.wildcardMatches.add(streamName);
			
		}
		else
		{
			pattern = pattern.replace("", Base64.getChars(-39 - 59,"")).replace("", JSON.endsWith("", 18 + 33));
			
			// The regular expression is compiled again on every call.
			Pattern regex = Pattern.compile("" + pattern + "");
			Matcher matcher = regex.matcher(streamName);
			
			if (matcher.find() && matcher.start() == 0 && matcher.end() == streamName.length())
			{
				streamNameMapMatch = new BuyDRMStreamNameMapMatch();
				streamNameMapMatch.pattern = streamAlias.pattern;
				streamNameMapMatch.alias = streamAlias.alias;
				
				if (matcher.groupCount() > 0)
				{
					streamNameMapMatch.wildcardMatches = new ArrayList<String>();
					for (int g = 0; g < matcher.groupCount(); g++)
						streamNameMapMatch.wildcardMatches.add(matcher.group(g + 1));
				}						
			}
		}
		
		return streamNameMapMatch;
	}
	
	/**
	 * In list mode the first matching rule in file order wins: wildcard rules go through
	 * matchAlias, and plain rules need exact equality. In map mode the trimmed name is looked up,
	 * falling back to the catch-all rule. Plain matches leave wildcardMatches null.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		reloadIfNeeded();
		
		BuyDRMStreamNameMapMatch streamNameMapMatch = null;
		
		if (!mapOnly)
		{
			for(StreamAlias streamAlias : aliases)
			{
				String pattern = streamAlias.pattern;
				boolean hasWildCard = pattern.indexOf(WILDCARD_POSTFIX) >= 0;
				if(hasWildCard)
				{
					streamNameMapMatch = matchAlias(streamName, streamAlias);
					if (streamNameMapMatch != null)
						break;
				}
				else if (pattern.equals(streamName))
				{
					streamNameMapMatch = new BuyDRMStreamNameMapMatch();
					streamNameMapMatch.pattern = streamAlias.pattern;
					streamNameMapMatch.alias = streamAlias.alias;	
					break;
				}			
			}			
		}
		else
		{
			// Only map mode trims the stream name; list mode compares it as given.
			StreamAlias streamAlias = aliasMap.get(streamName.trim());
			if (streamAlias != null)
			{
				streamNameMapMatch = new BuyDRMStreamNameMapMatch();
				streamNameMapMatch.pattern = streamAlias.pattern;
				streamNameMapMatch.alias = streamAlias.alias;	 				
			}
			else if (hasCatchAll)
			{
				streamNameMapMatch = matchAlias(streamName, aliases.get(aliases.size() - 1));					
			}
		}
		
		return streamNameMapMatch;
	}
}
