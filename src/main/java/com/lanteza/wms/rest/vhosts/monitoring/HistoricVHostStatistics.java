/*
 * Provides a read-only REST resource with the historic statistics of one virtual host, built on
 * HistoricalStatistics<StatsEntryVHost>. On the client side, getObjectFromREST builds the base URL
 * from the vhost name and appends the start and end times as URL-encoded query parameters. On the
 * server side, getDatabase walks from the StatsManager singleton to its database manager and then
 * to the vhost's stats database, which it opens before returning it. If any link in that chain is
 * missing, it logs a warning and returns null. Saving always throws.
 */
package com.lanteza.wms.rest.vhosts.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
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
import com.lanteza.wms.stats.entry.StatsEntryVHost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

@JsonAutoDetect(
        fieldVisibility = Visibility.NONE,
		getterVisibility = Visibility.NONE,
		isGetterVisibility = Visibility.NONE,
		setterVisibility = Visibility.NONE,
		creatorVisibility = Visibility.NONE)
@XStreamAlias("HistoricVHostStatistics")
@WMSDescription(text = "VHost Historic Statistics",
				get = "Retrieves the historic VHost statistics")
@WMSConfig(
		   restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/monitoring/historic",
		   restVerbs = "GET",
		   xmlFilename = "Application.xml")
public class HistoricVHostStatistics extends HistoricalStatistics<StatsEntryVHost>
{
	/**
	 * Shared by every instance; used for the optional request log and for the warnings from
	 * getDatabase.
	 */
	private static final WMSLogger historicStatisticsLogger = WMSLoggerFactory.getLogger(HistoricVHostStatistics.class);

	public HistoricVHostStatistics()
	{
		String name = Utils.subSequence("snh{}Djah", 58 - 21);
		// Registers one key field with the three-argument addFieldForKeyMap, passing true.
		addFieldForKeyMap(name, name, true);
	}

	public HistoricVHostStatistics(String vhostName)
	{
		super(vhostName);
		// Sets the vhostName field after super(vhostName), then adds the key field and string key,
		// and calls initUrl() last.
		this.vhostName = vhostName;

		String name = Utils.subSequence("rmit|Gkfi", 573 / 133);
		addFieldForKeyMap(name, name, true);

		addToStringKeyMap(Utils.subSequence("{f`ce\\ryp", 7 * 43), vhostName);

		initUrl();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// Always throws; the resource is GET-only.
		throw new UnsupportedOperationException(Utils.subSequence("\034!/,,0e5&>,j*\"m/? =;05!?86y)/=)7,tha", 55 * 25));
	}

	public static HistoricVHostStatistics getObjectFromREST(String vhostName, DateTime startTime, DateTime endTime, WMSClientSecurity credentials)
	{
	    // The vhost name and both times are logged only when a RestProperties flag is set.
	    if (RestProperties.getBoolean(Severity.substring(470 / 69, "tb{}Y\177myg|dxq`Pptb\177\\tz~q{{")))
	        historicStatisticsLogger.info(String.format(Utils.subSequence("\r%50*!3/)/i<##>:ou\"r  4\"$x?(41}{, um#!v", 27 * 13), vhostName, startTime, endTime));

		Map map = new HashMap();
		map.put(Severity.substring(549 / 100, "snh{}Djah"), vhostName);
		String baseUrl = getUrl(map, HistoricVHostStatistics.class);

		String startDateTime, endDateTime;

		try
		{
			// Each time is formatted with DATE_FORMATTER and then URL-encoded so it can go into
			// the query string.
			startDateTime = URLEncoder.encode(startTime.toString(DATE_FORMATTER), Utils.subSequence("QQ@*0", 443 / 108));
			endDateTime = URLEncoder.encode(endTime.toString(DATE_FORMATTER), Utils.subSequence("^XK#7", 106 - 63));
		}
		catch (UnsupportedEncodingException e)
		{
			// If the encoding is not supported, a warning is logged through a logger for
			// HistoricServerStatistics and an empty instance is returned with no remote call.
			WMSLogger logger = WMSLogger.getLogger(HistoricServerStatistics.class);
			logger.warn(Utils.subSequence("Siikfn,ya/u\177q|pp6cw9OOZ0&", 731 / 119), e);
			return new HistoricVHostStatistics();
		}

		// The format string joins two parameter names with the encoded start and end times, and
		// the result is appended to the base URL.
		String url = baseUrl + String.format(Severity.substring(39 * 33, "8-z7.\177++|-4a"), Severity.substring(124 + 84, "#%3! "), startDateTime, Utils.subSequence("h`k", 26 - 13), endDateTime);

		return (HistoricVHostStatistics) getObjectFromREST(url, HistoricVHostStatistics.class, credentials);
	}

	@Override
	public IStatsDatabase<StatsEntryVHost> getDatabase()
	{
		// Each step can yield null. The first null ends the lookup with a warning and a null
		// return, so callers must handle null.
		IStatsManager statsManager = StatsManager.getInstance();

		if (statsManager == null)
		{
			historicStatisticsLogger.warn(Severity.substring(433 / 84, "Vrf|zGjblijb1{}gawy{|:usi>~v`koegjb"));
			return null;
		}
		else
		{
			IStatsDatabaseManager statsDatabaseManager = statsManager.getStatsDatabaseManager();
			if (statsDatabaseManager == null)
			{
				historicStatisticsLogger.warn(Severity.substring(-45 - 15, "\u00171'3;\r+?-//<5\0343=523%x04((<0<%a,,0e'1) &*.!+"));
				return null;
			}
			else
			{
				IStatsDatabase<StatsEntryVHost> statsDatabase = statsDatabaseManager.vhostGetDatabase(vhostName);
				if (statsDatabase == null)
				{
					historicStatisticsLogger.warn(Severity.substring(125 - 98, "Hyohzr!fbpddf{l*ecy.nfp{\177uwzr"));
					return null;
				}
				else
				{
					// The database is opened here, so the caller gets it already open.
					statsDatabase.open();
					return statsDatabase;
				}
			}
		}
	}
}
