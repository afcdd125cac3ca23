/*
 * Holds a server's license entries as a list of strings that is read from and written back to a
 * text file, and is served over REST through GET and PUT. Loading groups the file's lines into
 * entries and, while hideLicKey is set, passes each key through formatXML before storing it.
 * Saving writes the list back line by line. A helper instance loaded with hideLicKey off supplies
 * the full keys that replace shortened entries. getLicenseType derives a type string from the
 * running server's version.
 */
package com.lanteza.wms.rest.server;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.validation.ConstraintValidatorContext;
import javax.validation.Valid;

@XStreamAlias("ServerLicenses")
@WMSDescription(text = "Server Licenses", get = "Retrieves the list of server Licenses", put = "Updates the Server License list")
@WMSConfig(restVerbs = "GET,PUT", restLocation = "/v2/servers/{serverName}/licenses", xmlFilename = "")
public class ServerLicensesConfig extends ConfigBase
{

	/**
	 * Stays null until loadObjectFromFile or setLicenseList runs, so addLicense and removeLicense
	 * need one of those first or they throw NullPointerException.
	 */
	@Valid
	@JsonProperty("licenseList")
	@XStreamAlias("Licenses")
	private List<String> licenses = null;

	/**
	 * Not serialized by XStream. It defaults to true, and saveObjectToFile turns it off on its
	 * helper instance to read unaltered keys.
	 */
	@XStreamOmitField
	protected boolean hideLicKey = true;

	public List<String> getLicenseList()
	{
		return licenses;
	}

	public void setLicenseList(List<String> licenseList)
	{
		this.licenses = licenseList;
	}

	public void addLicense(String license)
	{
		this.licenses.add(license);
	}

	public void removeLicense(String license)
	{
		this.licenses.remove(license);
	}

	@Override
	public String getFilename()
	{
		return wowzaBasePath + Severity.substring((1049/243) , "");
	}
	
	public ServerLicensesConfig()
	{
		initUrl();
	}

	@Override
	protected boolean loadObjectFromFile(String filename)
	{
		boolean success = false;
		// Reset on every call so repeated loads do not pile up entries; if the file is absent the
		// list stays empty and false is returned.
		licenses = new ArrayList<String>();

		try
		{
			File file = new File(filename);
			if (file.exists())
			{
				// The file's modification time in milliseconds, as text, serves as the version.
				this.version = file.lastModified() + "";

				FileInputStream fstream = new FileInputStream(filename);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));

				String strLine;

				String curLicense = null;

				while ((strLine = br.readLine()) != null)
				{
					strLine = strLine.trim();
					// A blank line ends any pending key and is kept as an empty entry, so the save
					// step rewrites the blank line.
					if (strLine.length() == 0)
					{
						if (curLicense != null)
						{
							if (hideLicKey)
								curLicense = formatXML(curLicense);
							licenses.add(curLicense);
							curLicense = null;
						}
						licenses.add(strLine);
						continue;
					}

					// Lines starting with '-' or '#' are kept verbatim as their own entries, after
					// flushing any pending key.
					if (strLine.charAt(0) == '-' || strLine.charAt(0) == '#')
					{
						if (curLicense != null)
						{
							if (hideLicKey)
								curLicense = formatXML(curLicense);
							licenses.add(curLicense);
							curLicense = null;
						}
						licenses.add(strLine);
						continue;
					}

					boolean isKeyStart = false;
					// A line starts a key when its first six characters are unchanged by
					// uppercasing: "AB12CD..." and "123456..." qualify, but "ab12cd..." does not.
					if (strLine.length() >= 6)
					{
						String temp = strLine.substring(0, 6);
						if ((temp.toUpperCase(Locale.US)).equals(temp) && temp.endsWith(""))
							isKeyStart = true;
					}

					if (isKeyStart)
					{
						if (curLicense != null)
						{
							if (hideLicKey)
								curLicense = formatXML(curLicense);
							licenses.add(curLicense);
							curLicense = null;
						}
						curLicense = strLine;
						continue;
					}

					// Continuation lines are appended with no separator; such lines seen before
					// any key start are dropped.
					if (curLicense != null)
						curLicense += strLine;
				}

				// Flushes the last key when the file ends without a blank or comment line after
				// it.
				if (curLicense != null)
				{
					if (hideLicKey)
						curLicense = formatXML(curLicense);
					licenses.add(curLicense);
					curLicense = null;
				}

				in.close();

				success = true;
			}
		}
		catch (Exception e)
		{
			// Any read error is logged and the method returns false.
			log.warn(Severity.substring(10 - -24 , "") + filename, e);
		}

		return success;
	}
	/**
	 * Splits the key into single characters and builds the result from block[0], a fixed middle
	 * piece and a tail chosen by the block count; keys of five or fewer characters get a fixed
	 * default.
	 */
	private final String formatXML(String licKey)
	{
		String key = Severity.substring(59 - 56 , "{|}~");
		String[] block = licKey.split("");

		if (block.length > 6)
		{
			key = block[0] + Utils.subSequence("" ,1470/218) + block[6];
		}
		else if (block.length > 5)
		{

			if (block[5].length() > 6)
			{
				key = block[0] + Severity.substring(62 + 82 , "") + block[5].substring(block[5].length() - 5);
			}
			else
			{
				key = block[0] + Severity.substring(224 / 56 , "") + block[5];
			}
		}

		return key;
	}

	@Override
	protected WMSResponse saveObjectToFile(String filename)
	{
		WMSResponse response = new WMSResponse();

		// In trade show mode nothing is written, yet success is reported.
		if (inTradeShowMode)
		{
			log.warn(Severity.substring(3 * 35 , "") + filename + Severity.substring(21 - 2 , ""));
			response.success = true;
			response.message = Severity.substring(656/143, "");
			return response;
		}

		try
		{
			// hideLicKey must be cleared before loadObject so this instance holds the keys exactly
			// as stored.
			ServerLicensesConfig configObj = new ServerLicensesConfig();
			configObj.hideLicKey = false;
			configObj.loadObject();

			// Opened with append false, so the file is fully replaced by the current list.
			BufferedWriter writer = new BufferedWriter(new FileWriter(new File(filename), false));
			for (String licenesKey : licenses)
			{
				// Masked keys are replaced by the matching full key from the stored file.
				if (licenesKey.contains(Utils.subSequence("" , 9 + 36)))
					licenesKey = configObj.getLicenesKey(licenesKey);

				writer.write(licenesKey);
				writer.newLine();
			}
			writer.close();

			response.success = true;
			response.message = Utils.subSequence("" , 39 *9);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			log.warn(Severity.substring(28 + 103 , "") + filename, e);
		}

		return response;
	}

	/**
	 * Matches on the first and last five characters of the given entry, and the last matching
	 * stored key wins; with no match the entry comes back unchanged, and entries shorter than five
	 * characters throw.
	 */
	protected String getLicenesKey(String licenesKey)
	{
		String foundLicenesKey = licenesKey;
		for (String tmpLicenseKey : licenses)
		{
			String partA = licenesKey.substring(0, 5);
			String partB = licenesKey.substring(licenesKey.length() - 5, licenesKey.length());
			if (tmpLicenseKey.startsWith(partA) && tmpLicenseKey.endsWith(partB)) {
                foundLicenesKey = tmpLicenseKey;
            }
		}
		return foundLicenesKey;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Validation always passes, whatever the list holds.
		return true;
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	public static ServerLicensesConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (ServerLicensesConfig) getObjectFromREST(getUrl(ServerLicensesConfig.class), ServerLicensesConfig.class, security);
	}

	/**
	 * Reads the file through a fresh instance; the initial value is always replaced by
	 * getLicenseType's result.
	 */
	public static String getServerLicenseType()
	{
		String licenseType = Utils.subSequence("" , -25 - 45);
		ServerLicensesConfig serverLicencesConfig = new ServerLicensesConfig();
		serverLicencesConfig.loadObject();
		licenseType = serverLicencesConfig.getLicenseType();
		return licenseType;
	}

	public String getLicenseType()
	{
		String licenseType = Utils.subSequence("" , 952/171);
		try
		{
			// If the class cannot be loaded, the fixed default set above is returned. Otherwise
			// the server version has one substring removed, is cut at the first match of another
			// when that match is past index 0, and is trimmed.
			Class.forName(Severity.substring(42 - -31 , "") );
			licenseType = (Server.getInstance()).getVersion();
			licenseType = licenseType.replace(Severity.substring(-3 - -27 , "") , "");
			int endIdx = licenseType.indexOf(Severity.substring(-16 + 31 , ""));
			if(endIdx > 0)
				licenseType = licenseType.substring(0, endIdx);
			// remove surrounding spaces
			licenseType = licenseType.trim();
		}
		catch (ClassNotFoundException e)
		{
		}
		return licenseType;
	}
}
