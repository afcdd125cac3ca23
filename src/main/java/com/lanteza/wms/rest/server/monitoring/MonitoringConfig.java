/*
 * Holds the server's statistics monitoring settings, an on/off flag and two debug-logging flags,
 * and exposes them over REST for GET and PUT while the field annotations bind them to the server
 * XML. Loading reads either a central configuration document or the base class's file, and
 * exists() reports true whenever central configuration is in use. Saving first persists through
 * the base class, then pushes the flags into the running statistics managers, starting or stopping
 * monitoring to match the enable flag.
 */
package com.lanteza.wms.rest.server.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;

import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Monitoring")
@WMSDescription(text = "Server Monitoring", get = "Retrieves the server monitoring configuration", put = "Updates the server monitoring configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/monitoring", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
public class MonitoringConfig extends ConfigBase {
	private static final WMSLogger log = WMSLoggerFactory.getLogger(MonitoringConfig.class);

	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath = "/Root/Server/Stats/Enable/text()")
	protected boolean enable = true;

	@JsonProperty("debugEnable")
	@XStreamAlias("DebugEnable")
	@WMSXMLProperty(root = "/Root/Server/Stats", name = "statsManagerDebugEnable")
	protected boolean statsManagerDebugEnable = false;

	@JsonProperty("databaseDebugEnable")
	@XStreamAlias("DatabaseDebugEnable")
	@WMSXMLProperty(root = "/Root/Server/Stats", name = "statsDatabaseManagerDebugEnable")
	protected boolean statsDatabaseManagerDebugEnable = false;

	public MonitoringConfig() {
		initUrl();
	}

	public boolean isEnabled() {
		return enable;
	}

	public void setEnabled(boolean enable) {
		this.enable = enable;
	}

	public boolean isStatsManagerDebugEnabled() {
		return statsManagerDebugEnable;
	}

	public void setStatsManagerDebugEnabled(boolean statsManagerDebugEnable) {
		this.statsManagerDebugEnable = statsManagerDebugEnable;
	}

	public boolean isStatsDatabaseManagerDebugEnabled() {
		return statsDatabaseManagerDebugEnable;
	}

	public void setStatsDatabaseManagerDebugEnabled(boolean statsDatabaseManagerDebugEnable) {
		this.statsDatabaseManagerDebugEnable = statsDatabaseManagerDebugEnable;
	}

	public static MonitoringConfig getObjectFromREST(WMSClientSecurity security) {
		return (MonitoringConfig) ConfigBase.getObjectFromREST(getUrl(MonitoringConfig.class), MonitoringConfig.class, security);
	}

	@Override
	public boolean exists() {
		// The base check runs either way, but with central configuration the result is true even
		// when the base check says false.
		boolean exists = super.exists();
		if (usesCentralConfig())
			return true;
		return exists;
	}

	@Override
	protected boolean loadObjectFromFile(String filePath) {
		Document doc = null;
		boolean result = false;
		// With central configuration the document is fetched by this class's XML filename, not by
		// filePath; filePath is then only used in log messages and handed to loadXMLDocument.
		if (usesCentralConfig()) {
			try {
				doc = getDocumentFromCentralConfig(getXMLFilename());
			} catch (SAXParseException e) {
				logError(Utils.subSequence("", 23 * 17) + filePath + Utils.subSequence("", 42 + 50) + e);
			} catch (Exception e) {
				logException(Utils.subSequence("", -7 - 8), e);
			}
			if (doc != null) {
				result = loadXMLDocument(doc, filePath);
			}
		} else {
			result = super.loadObjectFromFile(filePath);
		}
		return result;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException {
		// Persisting happens before any live change, and this response is what both return
		// statements hand back.
		WMSResponse response = super.saveObject();
		try {
			// Loading a class by name acts as a gate: if it is absent, ClassNotFoundException
			// jumps to the catch and no live flag is applied.
			Class.forName(Severity.substring(10 - 42, ""));
			IStatsManager manager = StatsManager.getInstance();
			manager.setDebugLogging(statsManagerDebugEnable);

			if (enable) {
				// Monitoring is started reflectively: a class is loaded by name, a static
				// no-argument method on it is invoked with a null receiver, then a no-argument
				// method is called on the returned object; any failure there is only logged as a
				// warning and does not stop the database flag step below.
				Class statsManager = Class.forName(Utils.subSequence("", 45 * 13));
				try {
					Object statsManagerObj = statsManager.getMethod(Utils.subSequence("", 44 - 1)).invoke(null);
					statsManagerObj.getClass().getMethod(Severity.substring(126 + 120, "")).invoke(statsManagerObj);
				} catch (Exception e) {
					log.warn(Utils.subSequence("", 45 + 117), e);
				}
			} else {
				// Disabling goes through the IStatsManager interface directly, unlike the
				// reflective start path.
				manager.stopManager();
			}

			// A second gate: if this class is missing, the stats manager changes above stay
			// applied but the database debug flag is not.
			Class.forName(Utils.subSequence("", 1045 / 195));
			StatsDatabaseManager manager2 = (StatsDatabaseManager) StatsDatabaseManager.getInstance();
			manager2.setDebugLogging(statsDatabaseManagerDebugEnable);
		} catch (ClassNotFoundException e) {
			return response;
		}

		return response;
	}

}
