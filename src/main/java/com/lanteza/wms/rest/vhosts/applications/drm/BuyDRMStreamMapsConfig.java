/*
 * Serves an application's stream map file as a configuration resource that can be read and
 * updated. The file's path is a property loaded from the application XML, and the file's lines
 * become a list of entries, each with a stream name, key ID, content ID and media ID. Loading
 * first runs the base XML load, then resolves the path and rebuilds the list in file order. Saving
 * first runs the base save, then rewrites the whole file from the sorted list. The nested entry
 * type sorts by an order number that loading takes from line position, so a load followed by a
 * save keeps the lines in order.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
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

import javax.validation.ConstraintValidatorContext;

import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("BuyDRMStreamMaps")
@WMSDescription(text = "Application BuyDRMStreamMaps", get = "Retrieves the BuyDRM stream mapfile for the specified Application", put = "Updates the BuyDRM stream mapfile for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/buydrmmapfile", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class BuyDRMStreamMapsConfig extends ApplicationConfigBase {

	/**
	 * Raw path as stored in the XML, possibly holding variables; it is expanded against pathMap
	 * before any file access.
	 */
	@JsonProperty("buyDRMStreamNameMapFile")
	@XStreamAlias("BuyDRMStreamNameMapFile")
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMStreamNameMapFile", defaultValue = "")
	protected String drmBuyDRMStreamNameMapFile;

	/**
	 * Starts empty and is cleared at the start of every load, so a failed or skipped load leaves
	 * no stale entries.
	 */
	@JsonProperty("buyDRMStreamMaps")
	@XStreamImplicit(itemFieldName = "BuyDRMStreamMap")
	protected List<BuyDRMStreamMapConfig> buyDRMStreamMapList = new ArrayList<BuyDRMStreamMapConfig>();

	public List<BuyDRMStreamMapConfig> getBuyDRMStreamMapList() {
		return buyDRMStreamMapList;
	}

	public void setBuyDRMStreamMapList(List<BuyDRMStreamMapConfig> buyDRMStreamMapList) {
		this.buyDRMStreamMapList = buyDRMStreamMapList;
	}

	public String getDrmBuyDRMStreamNameMapFile() {
		return drmBuyDRMStreamNameMapFile;
	}

	public void setDrmBuyDRMStreamNameMapFile(String drmBuyDRMStreamNameMapFile) {
		this.drmBuyDRMStreamNameMapFile = drmBuyDRMStreamNameMapFile;
	}

	public BuyDRMStreamMapsConfig() {
		super();
	}

	public BuyDRMStreamMapsConfig(String serverName, String vhostName) {
		super(serverName, vhostName);
	}

	/**
	 * Returns true only when the base load succeeds and the map file exists and is read without an
	 * I/O error; an empty or unset path, or a missing file, yields false with an empty list.
	 */
	@Override
	public boolean loadXMLNode(Node node, String source)
	{
		boolean success = false;
		if (super.loadXMLNode(node, source))
		{
			// Must run before the expansion below, which reads pathMap.
			setPathMap();
			String filePath = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);

			// A query parameter that starts with this prefix, compared case-insensitively,
			// overrides the configured path with everything after its first nine characters, and
			// the override is kept in the field so a later save writes to the same file.
			if (queryParam != null && queryParam.toLowerCase().startsWith(Utils.subSequence("", -34 - -52)))
			{
				String filePathStr = queryParam.substring(9);
				drmBuyDRMStreamNameMapFile = filePathStr;
				filePath = SystemUtils.expandEnvironmentVariables(filePathStr, pathMap);
			}

			buyDRMStreamMapList.clear();
			if (filePath != null && !filePath.isEmpty())
			{
				try
				{
					File drmBuyDRMStreamNameMapfile = new File(filePath);
					if (drmBuyDRMStreamNameMapfile.exists())
					{
						// The file's modification time, as text, becomes the object's version.
						version = drmBuyDRMStreamNameMapfile.lastModified() + "";
						FileInputStream fstream = new FileInputStream(filePath);
						DataInputStream in = new DataInputStream(fstream);
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String strLine;
						// Counts only accepted lines, so for accepted lines L0, L1, L2 the orders
						// are 0, 1, 2 even if rejected lines sit between them.
						int count = 0;
						while ((strLine = br.readLine()) != null)
						{
							String[] items1 = strLine.split("");
							// Lines whose split does not give exactly two parts are skipped
							// silently.
							if (items1.length == 2)
							{
								// Drops the first and last characters of the second part before it
								// is split into attributes.
								items1[1] = items1[1].substring(1, items1[1].length() - 1);
								BuyDRMStreamMapConfig asm = new BuyDRMStreamMapConfig();
								asm.setStreamName(items1[0]);
								asm.setOrder(count++);
								String[] items2 = items1[1].split("");
								for (int i = 0; i < items2.length; i++)
								{
									// Each attribute must split into exactly two parts; the key is
									// lower-cased and trimmed before matching, and an unknown key
									// is ignored.
									String[] items3 = items2[i].split("");
									if (items3.length == 2)
									{
										String key = items3[0].toLowerCase().trim();

										// Each of the three checks is independent, so a repeated
										// key overwrites the value set earlier on that line.
										if (key.equals(Utils.subSequence("", 26 + 69)))
											asm.setKeyID(items3[1]);
										if (key.equals(Utils.subSequence("", 61 - 53)))
											asm.setContentID(items3[1]);
										if (key.equals(Utils.subSequence("", 40 + 64)))
											asm.setMediaID(items3[1]);
									}
								}
								buyDRMStreamMapList.add(asm);
							}
						}
						in.close();
						// Orders already follow line position, so this keeps file order.
						Collections.sort(buyDRMStreamMapList);
						success = true;
					}

				}
				catch (FileNotFoundException e)
				{
					// Either failure is only logged, so success stays false and the caller sees a
					// failed load.
					log.warn(Severity.substring(21 - -22, "") + source, e);
				}
				catch (IOException e)
				{
					log.warn(Severity.substring(57 + 86, "") + source, e);
				}

			}

		}
		return success;
	}

	/**
	 * Returns the base save's response unless the map file is written, in which case its message
	 * is replaced.
	 */
	@Override
	protected WMSResponse saveObjectToFile(String source)
	{
		WMSResponse obj = new WMSResponse();
		// In this mode nothing is written, yet success is reported.
		if (inTradeShowMode)
		{
			log.warn(Utils.subSequence("", -7 - 6) + source + Utils.subSequence("", 480 / 84));
			obj.success = true;
			obj.message = Utils.subSequence("", 49 * 55);
			return obj;
		}
		// The map file is touched only when the base save succeeds.
		obj = super.saveObjectToFile(source);

		if (obj.isSuccess())
		{
			setPathMap();
			String filePath = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);

			// A null saveFieldList means every field is being saved; otherwise the file is written
			// only when the list names this field.
			if ((saveFieldList == null || saveFieldList.contains(Utils.subSequence("", -47 - 21))) && (filePath != null) && (!filePath.isEmpty() && obj.isSuccess()))
			{
				obj.success = true;
				Collections.sort(buyDRMStreamMapList);

				try
				{
					// Opened without append, so the file is replaced with exactly the current
					// list.
					BufferedWriter out = new BufferedWriter(new FileWriter(new File(filePath), false));
					for (BuyDRMStreamMapConfig asm : buyDRMStreamMapList)
					{
						// Each entry becomes one line: the stream name, then the key, content and
						// media IDs, each after its own separator.
						String line = "" + asm.streamName;
						line += Severity.substring(49 * 17, "");
						line += Severity.substring(625 / 184, "") + asm.keyID + "";
						line += Utils.subSequence("", 3 + 49) + asm.contentID + "";
						line += Severity.substring(216 / 51, "") + asm.mediaID + "";
						out.write(line);
						out.newLine();
					}
					out.close();
					obj.success = true;
					obj.message = Utils.subSequence("", 1388 / 200);
				}
				catch (Exception e)
				{
					// The exception text becomes the response message.
					obj.message = e.getMessage();
					log.warn(Severity.substring(40 - 33, "") + source, e);
				}

			}
		}

		return obj;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	public static BuyDRMStreamMapsConfig getObjectFromREST(String serverName, String vhostName, WMSClientSecurity security)
	{
		return getObjectFromREST(serverName, vhostName, "", security);
	}

	/**
	 * Builds the endpoint URL from the server and vhost names and, when a map file is given,
	 * appends it URL-encoded. If encoding fails, the failure is logged and the request goes out
	 * without the map file.
	 */
	public static BuyDRMStreamMapsConfig getObjectFromREST(String serverName, String vhostName, String mapFile, WMSClientSecurity security)
	{
		String configLocation = null;
		HashMap<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Severity.substring(895 / 154, ""), serverName);
		pathMap.put(Severity.substring(13 * 5, ""), vhostName);
		configLocation = getUrl(pathMap, BuyDRMStreamMapsConfig.class);
		if (mapFile != null && !mapFile.isEmpty())
		{

			try
			{
				configLocation += "" + URLEncoder.encode(mapFile, Utils.subSequence("", -11 - -52));
			}
			catch (UnsupportedEncodingException e)
			{
				log.warn(Utils.subSequence("", 7 + 21) + mapFile, e);
			}
		}

		return (BuyDRMStreamMapsConfig) getObjectFromREST(configLocation, BuyDRMStreamMapsConfig.class, security);
	}

	// STATIC CLASSES
	@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
	@XStreamAlias("BuyDRMStreamMap")
	public static class BuyDRMStreamMapConfig extends ConfigBase implements Comparable<BuyDRMStreamMapConfig>
	{

		@XStreamOmitField
		protected boolean removed;

		@JsonProperty("streamName")
		@XStreamAlias("StreamName")
		protected String streamName;

		@JsonProperty("order")
		@XStreamAlias("Order")
		protected int order;

		@JsonProperty("keyID")
		@XStreamAlias("KeyID")
		protected String keyID;

		@JsonProperty("contentID")
		@XStreamAlias("ContentID")
		protected String contentID;

		@JsonProperty("mediaID")
		@XStreamAlias("MediaID")
		protected String mediaID;

		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}

		public int getOrder()
		{
			return order;
		}

		public void setOrder(int order)
		{
			this.order = order;
		}

		public String getKeyID()
		{
			return keyID;
		}

		public void setKeyID(String keyID)
		{
			this.keyID = keyID;
		}

		public String getContentID()
		{
			return contentID;
		}

		public void setContentID(String contentID)
		{
			this.contentID = contentID;
		}

		public String getMediaID()
		{
			return mediaID;
		}

		public void setMediaID(String mediaID)
		{
			this.mediaID = mediaID;
		}

		public boolean isRemoved()
		{
			return removed;
		}

		public void setRemoved(boolean removed)
		{
			this.removed = removed;
		}

		/**
		 * Ascending by order only; entries with equal orders compare as 0, and Collections.sort,
		 * being stable, leaves them in their existing relative positions. For orders 2, 0, 1 the
		 * sorted list holds 0, 1, 2.
		 */
		@Override
		public int compareTo(BuyDRMStreamMapConfig e)
		{
			if (this.order > e.order)
			{
				return 1;
			}
			else if (this.order < e.order)
			{
				return -1;
			}
			return 0;
		}
	}

}
