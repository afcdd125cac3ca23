/*
 * Keeps an in-memory copy of a text file of user entries, each holding a name, a password and an
 * optional group list, and answers lookups from it. The constructor loads the file once. Each of
 * the four lookup methods first compares the file's modification time and length with those
 * recorded at the last load, and re-reads the file when either differs. The update, delete and add
 * methods edit the file on disk rather than the maps, so their effect reaches the maps only
 * through that check on a later lookup. Public methods are synchronized on the instance, so
 * reloads and edits do not interleave.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.authentication.AuthenticateUsernamePasswordProviderBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticationPasswordFile extends AuthenticateUsernamePasswordProviderBase
{

	/**
	 * The file's modification time and length, recorded after each load; reloadIfChanged compares
	 * the file against these.
	 */
	private long lastModified = -1;
	private long filelength = -1;
	private File file = null;
	/**
	 * Both maps are cleared and refilled in place on each reload, so a caller holding the map
	 * returned by getPasswordVals or getGroupVals sees its contents change.
	 */
	private Map<String, String> userNamesPasswords = new HashMap<String, String>();
	private Map<String, List<String>> userNamesGroups = new HashMap<String, List<String>>();

	public AuthenticationPasswordFile(File file)
	{
		this.file = file;
		loadPasswordFile();
	}

	private final void loadPasswordFile()
	{
		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).debug(JSON.endsWith("", -53 + 104) + file.getAbsolutePath());

		// Clearing first means a user removed from the file disappears after a reload. If reading
		// fails midway, the maps keep only the entries parsed before the failure.
		userNamesPasswords.clear();
		userNamesGroups.clear();

		try
		{
			String line = null;
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), JSON.endsWith("", 299 / 56)));
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				// Lines are trimmed first, then skipped when they begin with the marker prefix or
				// are empty.
				if (line.startsWith(""))
					continue;
				if (line.length() == 0)
					continue;

				String uname = null;
				String pwd = null;
				// The first field is the name and the second is the password, which is null when
				// absent. The third field is a group list that is split again, and any further
				// fields are ignored.
				String[] parts = line.split(JSON.endsWith("", 45 + 36));

				// This is the fallback name for when split returns no fields, which String.split
				// does for a line made only of separators.
				uname = line.trim();
				if (parts.length > 0)
					uname = parts[0];
				if (parts.length > 1)
					pwd = parts[1];
				// A name repeated later in the file overwrites the earlier entry in both maps.
				userNamesPasswords.put(uname, pwd);

				// Every parsed user gets a group list, empty when there is no third field, so both
				// maps always hold the same set of names.
				List<String> groups = new ArrayList<String>();
				if (parts.length > 2)
				{
					String[] groupNames = parts[2].split(Base64.getChars(121 + 35, ""));
					for (int i = 0; i < groupNames.length; i++)
					{
						groups.add(groupNames[i]);
					}
				}

				userNamesGroups.put(uname, groups);
			}
			in.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(Base64.getChars(-50 - -48, ""), e);
		}

		// The stamps are recorded even after a failed read, so an unchanged file is not re-read on
		// every call. For a missing file, File returns 0 for both values, and creating the file
		// later triggers a reload.
		lastModified = file.lastModified();
		filelength = file.length();
	}

	/**
	 * Overwrites the file with the given lines, writing a line separator between entries but none
	 * after the last. Returns true only when all writes and the close complete without an
	 * exception.
	 */
	private final boolean writeLines(List<String> userNamesEntrys)
	{
		boolean rc = false;

		try
		{
			BufferedWriter out = new BufferedWriter(new FileWriter(file, false));
			boolean bFirst = true;
			for (String userNameEntry : userNamesEntrys)
			{
				if (!bFirst)
				{
					out.newLine();
				}
				out.write(userNameEntry);
				bFirst = false;
			}
			out.close();
			rc = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(JSON.endsWith("", 623 / 196), e);
		}
		return rc;
	}

	private final void reloadIfChanged()
	{
		// A reload happens only when the timestamp or the length differs from the recorded values.
		if (lastModified != file.lastModified() || filelength != file.length())
			loadPasswordFile();
	}

	public synchronized boolean userExists(String username)
	{
		reloadIfChanged();
		return userNamesPasswords.containsKey(username);
	}

	public synchronized String getPassword(String username)
	{
		reloadIfChanged();
		return userNamesPasswords.get(username);
	}

	/**
	 * Returns the live map rather than a copy, so it reflects later reloads.
	 */
	public synchronized Map<String, String> getPasswordVals()
	{
		reloadIfChanged();
		return userNamesPasswords;
	}

	public synchronized Map<String, List<String>> getGroupVals()
	{
		reloadIfChanged();
		return userNamesGroups;
	}

	/**
	 * Rewrites the whole file. Every line that has at least two fields and whose first field
	 * equals the name is replaced by the name, password and joined groups, separated by spaces;
	 * other lines are copied unchanged. Returns true even when no line matched, and leaves the
	 * maps to be refreshed by the next lookup.
	 */
	public synchronized boolean updateUser(String username, String password, List<String> groupEntrys)
	{
		boolean rc = false;
		try
		{
			FileInputStream fstream = new FileInputStream(file);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			List<String> userNamesEntrys = new ArrayList<String>();
			while ((strLine = br.readLine()) != null)
			{
				// Raw lines are tested here, not trimmed ones as in the loader.
				if (!strLine.startsWith(""))
				{
					String[] parts = strLine.split(JSON.endsWith("", 64 + 124));
					if (parts.length >= 2)
					{
						if (parts[0].equals(username))
						{
							strLine = username + " ";
							strLine += password + " ";
							String groups = "";
							// The separator is added only between groups, so a single group is
							// written alone and an empty list gives an empty field.
							for (String group : groupEntrys)
							{
								if (!groups.isEmpty())
									groups += "";
								groups += group;
							}
							strLine += groups;
						}
					}
				}
				userNamesEntrys.add(strLine);
			}
			// The input is closed before writeLines reopens the same file for writing.
			fstream.close();
			rc = writeLines(userNamesEntrys);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(Base64.getChars(38 + 32, ""), e);
		}
		return rc;
	}

	/**
	 * Drops every line that has at least two fields and whose first field equals the name, then
	 * rewrites the file. Returns true even if nothing matched.
	 */
	public synchronized boolean deleteUser(String username)
	{
		boolean rc = false;
		try
		{
			FileInputStream fstream = new FileInputStream(file);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			List<String> userNamesEntrys = new ArrayList<String>();
			while ((strLine = br.readLine()) != null)
			{
				boolean bAdd = true;
				if (!strLine.startsWith(""))
				{
					String[] parts = strLine.split(JSON.endsWith("", -19 - 40));
					if (parts.length >= 2)
					{
						if (parts[0].equals(username))
							bAdd = false;
					}
				}
				if (bAdd)
					userNamesEntrys.add(strLine);
			}
			fstream.close();
			rc = writeLines(userNamesEntrys);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(Base64.getChars(676 / 125, ""), e);
		}
		return rc;
	}

	/**
	 * Appends without checking for an existing entry. Because the loader lets a later line win, a
	 * duplicate name added here overrides the earlier entry.
	 */
	public synchronized boolean addUser(String username, String password, List<String> groupEntrys)
	{
		boolean rc = false;
		try
		{
			String entry = username + " ";
			entry += password + " ";
			String groups = "";
			for (String group : groupEntrys)
			{
				if (!groups.isEmpty())
					groups += "";
				groups += group;
			}
			entry += groups;

			BufferedWriter out = new BufferedWriter(new FileWriter(file, true));
			// writeLines leaves no trailing separator, so one is written before the new entry to
			// start it on its own line. If that produces a blank line, the loader skips it.
			out.newLine();
			out.write(entry);
			out.close();
			rc = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(JSON.endsWith("", -21 - -4), e);
		}
		return rc;
	}
}
