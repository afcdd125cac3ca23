/*
 * Serves an application's Verimatrix stream map file as a REST resource with GET and PUT.
 * loadXMLNode first loads the map file path from Application.xml through the base class, expands
 * variables in it using pathMap, and lets a matching queryParam replace it. It then parses the
 * file line by line into VerimatrixStreamMapConfig entries, sorts them by order and records the
 * file's modification time as the version. saveObjectToFile writes Application.xml through the
 * base class and, when the list is among the fields being saved, rewrites the whole map file from
 * the sorted list. Each nested VerimatrixStreamMapConfig holds the entry for one stream and orders
 * itself by its order field.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.w3c.dom.Node;

@JsonAutoDetect(
		fieldVisibility = Visibility.NONE,
		setterVisibility = Visibility.NONE,
		getterVisibility = Visibility.NONE,
		isGetterVisibility = Visibility.NONE,
		creatorVisibility = Visibility.NONE
		)	

@XStreamAlias(value="VerimatrixStreamMaps")
@WMSDescription(text="Application VerimatrixStreamMaps",
				get="Retrieves the Verimatrix stream mapfile for the specified Application",
				put="Updates the Verimatrix stream mapfile for the specified Application")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/verimatrixmapfile", restVerbs="GET,PUT",xmlFilename="Application.xml")
public class VerimatrixStreamMapsConfig extends ApplicationConfigBase
{	
	/**
	 * Path of the map file, exposed in JSON as "filename"; it is expanded with pathMap before any
	 * read or write.
	 */
	@JsonProperty("filename")
	@XStreamAlias(value="Filename")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixStreamToResourceMapperPath", defaultValue="")
	protected String drmVerimatrixStreamToResourceMapperPath;
	
	/**
	 * loadXMLNode and saveObjectToFile use this list directly (clear, add, sort), so it has to
	 * stay non-null even after setVerimatrixStreamMapList is called.
	 */
	@JsonProperty("verimatrixStreamMaps")
	@XStreamImplicit(itemFieldName="VerimatrixStreamMap")
	@WMSXMLList(keyName="", keyxpath="", xpath="")
	protected List<VerimatrixStreamMapConfig> verimatrixStreamMapList = new ArrayList<VerimatrixStreamMapConfig>();
	
	public String getDrmVerimatrixStreamToResourceMapperPath() {
		return drmVerimatrixStreamToResourceMapperPath;
	}

	public void setDrmVerimatrixStreamToResourceMapperPath(String drmVerimatrixStreamToResourceMapperPath) {
		this.drmVerimatrixStreamToResourceMapperPath = drmVerimatrixStreamToResourceMapperPath;
	}

	/**
	 * Returns the live list rather than a copy, so callers' changes are seen by the next save.
	 */
	public List<VerimatrixStreamMapConfig> getVerimatrixStreamMapList() {
		return verimatrixStreamMapList;
	}
	
	public void setVerimatrixStreamMapList(List<VerimatrixStreamMapConfig> verimatrixStreamMapList) {
		this.verimatrixStreamMapList = verimatrixStreamMapList;
	}


	public VerimatrixStreamMapsConfig() {
	}
	
	public VerimatrixStreamMapsConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}
	
	public static VerimatrixStreamMapsConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		return getObjectFromREST(vhostName, appName, "", clientSecurity);
	}
	
	public static VerimatrixStreamMapsConfig getObjectFromREST(String vhostName, String appName, String queryString, WMSClientSecurity clientSecurity)
	{
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put(Utils.subSequence("", 37 * 11), vhostName);
		paramMap.put(Utils.subSequence("", 27 * 23), appName);
		String getUriTemplate = ApplicationConfigBase.getUrl(paramMap, VerimatrixStreamMapsConfig.class);
		// Unlike the advanced DRM class, this URL-encodes the query with the charset name from
		// Utils.subSequence; if that charset is unsupported, a warning is logged and the URL is
		// used without the query.
		if (queryString != null && !queryString.isEmpty())
		{
			try
			{
				getUriTemplate += "" + URLEncoder.encode(queryString, Utils.subSequence("", 33 * 41));
			}
			catch (UnsupportedEncodingException ex)
			{
				log.warn(Utils.subSequence("", 246 / 64) + queryString, ex);
			}
		}

		return (VerimatrixStreamMapsConfig) getObjectFromREST(getUriTemplate, VerimatrixStreamMapsConfig.class, clientSecurity);
	}	
	
	@Override
	public boolean loadXMLNode(Node appConfigNode, String path)
	{
		// Stays false when the base load fails, when the expanded path is null or empty, when the
		// file does not exist, or when reading it throws.
		boolean isSuccess = false;
		if (super.loadXMLNode(appConfigNode, path))
		{
			// pathMap must be filled before the expansion below can resolve variables in the path.
			this.setPathMap();
			String assetFilePath = SystemUtils.expandEnvironmentVariables(this.drmVerimatrixStreamToResourceMapperPath, pathMap);
			
			// the query parameter may name another map file path
			if (queryParam != null && queryParam.toLowerCase().startsWith(Utils.subSequence("", 25 * 13)))
			{
				// Keeps everything after the first nine characters of queryParam as the new path
				// and overwrites the field, so the new path replaces the one loaded from XML.
				this.drmVerimatrixStreamToResourceMapperPath = queryParam.substring(9);
				assetFilePath = SystemUtils.expandEnvironmentVariables(this.drmVerimatrixStreamToResourceMapperPath, pathMap);
			}
			
			// Cleared before reading, so an empty path or a missing file leaves an empty list
			// rather than stale entries.
			this.verimatrixStreamMapList.clear();
			if (assetFilePath != null && !assetFilePath.isEmpty())
			{
				try
				{
					File assetFile = new File(assetFilePath);
					if (assetFile.exists())
					{
						// The version is the file's last-modified time in milliseconds, turned
						// into a string.
						this.version = assetFile.lastModified() + "";
						
						FileInputStream fstream = new FileInputStream(assetFilePath);
						DataInputStream in = new DataInputStream(fstream);
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String strLine;
						// Counts only the accepted lines, so entries get the orders 0, 1, 2 in
						// file order and a skipped line uses no number.
						int x = 0;
						while ((strLine = br.readLine()) != null)
						{
							String sa[] = strLine.split("");
							// Only lines that split into exactly two parts become entries; the
							// first and last characters of the second part are removed before it
							// is split into key and value entries.
							if (sa.length == 2)
							{
								sa[1] = sa[1].substring(1, sa[1].length() - 1);
								
								VerimatrixStreamMapConfig verimatrixStreamMapConfig = new VerimatrixStreamMapConfig();
								verimatrixStreamMapConfig.streamName = sa[0];
								verimatrixStreamMapConfig.order = x++;
								
								String entries[] = sa[1].split("");
								for (int i = 0; i < entries.length; i++)
								{
									String sb[] = entries[i].split("");
									if (sb.length == 2)
									{
										
										// The key is lowercased and trimmed, but the value in
										// sb[1] is used as it is.
										String key = sb[0].toLowerCase().trim();
										try
										{
											// The three key checks are independent ifs; resID is
											// kept as text, while posCount and keyInterval are
											// parsed as integers.
											if (key.equals(Utils.subSequence("", 83 - 43)))
											{
												verimatrixStreamMapConfig.resID = sb[1];
											}
											if (key.equals(Utils.subSequence("", 57 + 30)))
											{
												verimatrixStreamMapConfig.posCount= Integer.parseInt(sb[1]);
											}
											if (key.equals(Severity.substring(27 * 51, "")))
											{
												verimatrixStreamMapConfig.keyInterval = Integer.parseInt(sb[1]);
											}
										}
										catch(NumberFormatException ex)
										{
										}
									}
								}
								// The entry is added even if none of its keys matched, and it then
								// keeps a null resID and zero counts.
								verimatrixStreamMapList.add(verimatrixStreamMapConfig);
							}
						}
	
						// Closing the outer stream also closes the wrapped FileInputStream.
						in.close();	
						
						// Collections.sort is stable and orders were given in ascending sequence,
						// so the file's line order is kept.
						Collections.sort(verimatrixStreamMapList);
						
						isSuccess = true;
					}
				}
				catch (FileNotFoundException e)
				{
					// Both warnings append the XML path parameter, not the expanded map file path.
					log.warn(Severity.substring(9 * 3, "") + path, e);
				}
				catch (IOException e)
				{
					log.warn(Utils.subSequence("", 42 + 73) + path, e);
				}
			}
		}
		
		return isSuccess;
	}
	
	@Override
	protected WMSResponse saveObjectToFile(String xmlFilePath)
	{
		WMSResponse out = new WMSResponse();

		// In trade show mode, a success response is returned and neither Application.xml nor the
		// map file is written.
		if (inTradeShowMode)
		{
			log.warn(Utils.subSequence("", 49 * 9) + xmlFilePath + Severity.substring(175 / 49, ""));
			out.success = true;
			out.message = Severity.substring(-54 - -42, "");
			return out;
		}

		// The map file is only touched after the base save of Application.xml succeeds.
		out = super.saveObjectToFile(xmlFilePath);

		if (out.isSuccess())
		{
			this.setPathMap();
			String assetFilePath = SystemUtils.expandEnvironmentVariables(this.drmVerimatrixStreamToResourceMapperPath, pathMap);
			// A null saveFieldList means every field is being saved; otherwise the map file is
			// rewritten only when the list contains the key from Utils.subSequence.
			if ((saveFieldList == null || saveFieldList.contains(Utils.subSequence("", 25 * 55))))
			{
				
				if (assetFilePath != null && !assetFilePath.isEmpty())
				{
					// Sorting here makes the order values, which may have been set through JSON,
					// decide the line order in the file.
					Collections.sort(verimatrixStreamMapList);

					try
					{
						// The false argument truncates the file, so the entire map is replaced
						// with the list contents.
						BufferedWriter bw = new BufferedWriter(new FileWriter(new File(assetFilePath), false));
						for(VerimatrixStreamMapConfig verimatrixStreamMapConfig : verimatrixStreamMapList)
						{
							// Every entry is written and the removed flag is not checked; each
							// line joins the stream name, resID, posCount and keyInterval with the
							// separators from Utils and Severity.
							String line = "" + verimatrixStreamMapConfig.streamName;
							line += Utils.subSequence("", 340 / 72);
							line += Utils.subSequence("", 27 - 11) + verimatrixStreamMapConfig.resID + "";
							line += Utils.subSequence("", 14 + 46) + verimatrixStreamMapConfig.posCount + "";
							line += Severity.substring(24 - 15, "") + verimatrixStreamMapConfig.keyInterval + "";
							bw.write(line);
							bw.newLine();
						}
						bw.close();

						out.success = true;
						out.message = Severity.substring(-12 - 39, "");
					}
					catch (Exception e)
					{
						// Only the message changes here; out.success keeps the true value from the
						// base save.
						out.message = e.getMessage();
						log.warn(Utils.subSequence("", 367 / 103) + assetFilePath, e);
					}
				}
			}
		}

		return out;
	}		
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}
	
	/**
	 * Holds one stream's map entry: its stream name, its position in the file, its resID, its
	 * position count and its key interval.
	 */
	@JsonAutoDetect(
		fieldVisibility = Visibility.NONE,
		setterVisibility = Visibility.NONE,
		getterVisibility = Visibility.NONE,
		isGetterVisibility = Visibility.NONE,
		creatorVisibility = Visibility.NONE
	)	
	
	@XStreamAlias(value = "VerimatrixStreamMap")
	@WMSConfig(xmlFilename="")
	public static class VerimatrixStreamMapConfig extends ConfigBase implements Comparable<VerimatrixStreamMapConfig>
	{
		/**
		 * Has no JsonProperty and auto-detection is off, so neither Jackson nor XStream maps this
		 * flag.
		 */
		@XStreamOmitField
		protected boolean removed;		
		
		@JsonProperty("streamName")
		@XStreamAlias(value="StreamName")
		protected String streamName;
		
		@JsonProperty("order")
		@XStreamAlias(value="Order")
		protected int order;
		
		@JsonProperty("resID")
		@XStreamAlias(value="ResID")
		protected String resID;
		
		@JsonProperty("posCount")
		@XStreamAlias(value="PosCount")
		protected int posCount;
		
		@JsonProperty("keyInterval")
		@XStreamAlias(value="KeyInterval")
		protected int keyInterval;
		
		public String getStreamName() {
			return streamName;
		}
		
		public void setStreamName(String streamName) {
			this.streamName = streamName;
		}
		
		public int getOrder() {
			return order;
		}

		public void setOrder(int order) {
			this.order = order;
		}

		public String getResID() {
			return resID;
		}
		
		public void setResID(String resID) {
			this.resID = resID;
		}
		
		public int getPosCount() {
			return posCount;
		}
		
		public void setPosCount(int posCount) {
			this.posCount = posCount;
		}
		
		public int getKeyInterval() {
			return keyInterval;
		}
		
		public void setKeyInterval(int keyInterval) {
			this.keyInterval = keyInterval;
		}
		
		public boolean isRemoved() {
			return removed;
		}

		public void setRemoved(boolean removed) {
			this.removed = removed;
		}

		/**
		 * Orders ascending by order using comparisons rather than subtraction, so extreme values
		 * cannot overflow; for example, orders 2 and 5 give -1 and equal orders give 0.
		 */
		@Override
		public int compareTo(VerimatrixStreamMapConfig o) 
		{
			if (this.order > o.order)
				return 1;
			else if (this.order < o.order)
				return -1;

			return 0;
		}
	}


}
