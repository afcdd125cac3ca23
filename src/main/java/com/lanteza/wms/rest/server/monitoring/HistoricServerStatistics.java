/*
 * Serves server-level historical statistics over REST, reusing the time-range and granularity
 * logic of `HistoricalStatistics`. A client calls `getObjectFromREST` with a start and an end
 * time, which are converted to UTC, formatted, URL-encoded and appended to the resource URL as
 * query parameters. On the server side, the base class's `loadObject` calls `getDatabase` here to
 * reach the server statistics store through the `StatsManager` singleton. Saving is rejected,
 * which matches the resource's GET-only declaration.
 */
package com.lanteza.wms.rest.server.monitoring;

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
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@JsonAutoDetect(
		fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        creatorVisibility = JsonAutoDetect.Visibility.NONE
)

@XStreamAlias("HistoricServerStatistics")
@WMSDescription(text="Server Monitoring Historic Statistics", get="Retrieves the server historical statictics")
@WMSConfig(restLocation="/v2/servers/{serverName}/monitoring/historic", restVerbs="GET", xmlFilename="Application.xml")
public class HistoricServerStatistics extends HistoricalStatistics<StatsEntryServer> {

	private static final WMSLogger log = WMSLoggerFactory.getLogger(HistoricServerStatistics.class);

	/**
	 * The resource is read-only, so any attempt to save throws `UnsupportedOperationException`.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		throw new UnsupportedOperationException(Utils.subSequence("", 544 / 136));
	}

	public static HistoricServerStatistics getObjectFromREST(DateTime start, DateTime end, WMSClientSecurity clientSecurity) {
		// Logging is written only when a boolean REST property is enabled.
		if (RestProperties.getBoolean(Utils.subSequence("", 1089 / 196))) {
			log.info(String.format(Utils.subSequence("", 9 * 17), start, end));
		}
		String restURL = getUrl(HistoricServerStatistics.class);

		try {
			// Both bounds are shifted to UTC before formatting with `DATE_FORMATTER`. For example,
			// a time given at UTC+2 is sent two hours earlier on the clock.
			String encodedStart = URLEncoder.encode(start.toDateTime(DateTimeZone.UTC).toString(DATE_FORMATTER), Severity.substring(753 / 131, ""));
			String encodedEnd = URLEncoder.encode(end.toDateTime(DateTimeZone.UTC).toString(DATE_FORMATTER), Utils.subSequence("", 47 * 15));
			// Two name/value query parameters carrying the encoded start and end are appended to
			// the base URL before fetching.
			return (HistoricServerStatistics) getObjectFromREST(restURL + String.format(Severity.substring(29 * 45, ""), Utils.subSequence("", 9 - -64) , encodedStart, Utils.subSequence("", 25 * 7), encodedEnd), HistoricServerStatistics.class, clientSecurity);
		} catch (UnsupportedEncodingException ex) {
			WMSLogger.getLogger(HistoricServerStatistics.class).warn(Utils.subSequence("", 109 + 103), ex);
			return new HistoricServerStatistics();
		}
	}

	/**
	 * The lookup walks `StatsManager`, then its database manager, then the server database. If any
	 * link in that chain is missing, a warning is logged and null is returned. The database is
	 * opened before it is handed back, so callers can read from it right away.
	 */
	@Override
	public IStatsDatabase<StatsEntryServer> getDatabase() {
		IStatsManager sm = StatsManager.getInstance();
		if (sm == null) {
			log.warn(Severity.substring(-8 - -40, ""));
			return null;
		}
		IStatsDatabaseManager statsDBManager = sm.getStatsDatabaseManager();
		if (statsDBManager == null) {
			log.warn(Severity.substring(37 * 41, ""));
			return null;
		}
		IStatsDatabase<StatsEntryServer> statsDB = (IStatsDatabase<StatsEntryServer>)statsDBManager.serverGetDatabase();

		if (statsDB == null) {
			log.warn(Severity.substring(14 + 67, ""));
			return null;
		}
		statsDB.open();
		return statsDB;
	}
}
