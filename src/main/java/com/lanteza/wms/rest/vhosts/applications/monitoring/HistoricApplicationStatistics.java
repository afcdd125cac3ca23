/*
 * Serves an application's historic statistics over REST as a read-only resource, with both a
 * client-side fetch and a server-side database lookup. On the client side, getObjectFromREST fills
 * the vhost and application template variables, resolves the URL, appends the start and end times
 * in UTC, and fetches the object. On the server side, getDatabase goes from the StatsManager
 * singleton to its database manager and then to the per-application database, and opens it before
 * returning. Saving is always refused.
 */
package com.lanteza.wms.rest.vhosts.applications.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.server.monitoring.HistoricServerStatistics;
import com.lanteza.wms.rest.server.monitoring.HistoricalStatistics;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("HistoricApplicationStatistics")
@WMSDescription(text = "Application Historic Statistics", get = "Retrieves the historic Application statistics")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml")
public class HistoricApplicationStatistics extends HistoricalStatistics<StatsEntryApplication> {

	/**
	 * Logger shared by getObjectFromREST and getDatabase.
	 */
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricApplicationStatistics.class);

	/**
	 * Registers the same two field keys as the other constructor, but sets no names and no URL;
	 * getObjectFromREST returns such an empty instance when encoding fails.
	 */
	public HistoricApplicationStatistics() {
		super();
		String firstKey = Severity.substring(17 * 61, "");
		addFieldForKeyMap(firstKey, firstKey, true);
		String secondKey = Severity.substring(55 * 3, "");
		addFieldForKeyMap(secondKey, secondKey, true);
	}

	/**
	 * The vhost and application fields are assigned before the keys are registered. initUrl runs
	 * last, after every key and value is in the key map.
	 */
	public HistoricApplicationStatistics(String vhostName, String appName) {
		super(vhostName, appName);
		this.vhostName = vhostName;
		this.appName = appName;
		String firstKey = Utils.subSequence("", 1 + 92);
		addFieldForKeyMap(firstKey, firstKey, true);
		addToStringKeyMap(Severity.substring(21 - -42, ""), vhostName);
		String secondKey = Severity.substring(48 + 115, "");
		addFieldForKeyMap(secondKey, secondKey, true);
		addToStringKeyMap(Utils.subSequence("", -50 - -27), appName);
		initUrl();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// Only GET is listed in this resource's WMSConfig verbs, so any save attempt throws.
		throw new UnsupportedOperationException(Severity.substring(933 / 252, ""));
	}

	/**
	 * Both times are converted to UTC before formatting, so the URL carries the same instant
	 * whatever zone the caller used; for example 10:00 at +02:00 is sent as 08:00 UTC.
	 */
	public static HistoricApplicationStatistics getObjectFromREST(String vhostName, String appName, DateTime startDt, DateTime endDt, WMSClientSecurity wmsClientSecurity) {
		// The request is logged only when this RestProperties flag is true.
		if (RestProperties.getBoolean(Utils.subSequence("", 37 * 21))) {
			logger.info(String.format(Utils.subSequence("", 9 - 41), vhostName, appName, startDt, endDt));
		}
		HashMap vars = new HashMap();
		vars.put(Severity.substring(-41 - -4, ""), vhostName);
		vars.put(Utils.subSequence("", 7 * 25), appName);
		String uriTemplate = getUrl(vars, HistoricApplicationStatistics.class);
		try {
			// URLEncoder.encode with a named charset throws UnsupportedEncodingException if the
			// JVM lacks that charset; the catch below handles it.
			String startParam = URLEncoder.encode(startDt.toDateTime(DateTimeZone.UTC).toString(DATE_FORMATTER), Utils.subSequence("", 7 * 7));
			String endParam = URLEncoder.encode(endDt.toDateTime(DateTimeZone.UTC).toString(DATE_FORMATTER), Utils.subSequence("", 14 + 71));
			String urlString = uriTemplate + String.format(Severity.substring(57 - -61, ""), Utils.subSequence("", 47 * 35), startParam, Severity.substring(47 - -64, ""), endParam);

			return (HistoricApplicationStatistics) getObjectFromREST(urlString, HistoricApplicationStatistics.class, wmsClientSecurity);
		} catch (UnsupportedEncodingException e) {
			WMSLogger wmsLogger = WMSLogger.getLogger(HistoricServerStatistics.class);
			wmsLogger.warn(Utils.subSequence("", 113 + 41), e);
		}
		// Reached only after an encoding failure, so callers get a non-null but empty object
		// instead of an exception.
		return new HistoricApplicationStatistics();
	}

	@Override
	public IStatsDatabase<StatsEntryApplication> getDatabase() {
		List<StatsEntryApplication> appStats = new ArrayList<StatsEntryApplication>();

		IStatsManager statsMgr = StatsManager.getInstance();
		if (statsMgr == null) {
			logger.warn(Severity.substring(43 * 53, ""));
			return null;
		}

		IStatsDatabaseManager dbMgr = statsMgr.getStatsDatabaseManager();
		if (dbMgr == null) {
			logger.warn(Utils.subSequence("", 1386 / 223));
			return null;
		}

		IStatsDatabase<StatsEntryApplication> appDb = dbMgr.applicationGetDatabase(vhostName, appName);
		if (appDb == null) {
			logger.warn(Utils.subSequence("", 844 / 241));
			return null;
		}
		// The database is opened here, so the caller receives it ready for queries.
		appDb.open();
		return appDb;
	}
}
