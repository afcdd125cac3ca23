/*
 * Builds a text report of connection statistics by walking the server, each virtual host, each
 * application and each application instance, then writes it to the HTTP response after
 * authentication. In the default mode every level gets its running time and counters, each wrapped
 * in fixed opening and closing pieces, and each instance lists per-stream session counts. In
 * summary mode, chosen by a property or a query parameter, only one flat record per stream is
 * written, tagged with its host, application and instance names. Per-stream totals accumulate in a
 * small mutable counter object passed to addToCounter. Any failure while building is logged, and
 * the text built so far is still sent.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Appends the current, total, accepted and rejected counts, each between its own fixed opening
	 * and closing strings.
	 */
	private final void appendConnectionCounts(StringBuffer sb, ConnectionCounter counter)
	{
		sb.append(Base64.getChars(27*27,"")+counter.getCurrent()+JSON.endsWith("",-21-11)); 
		sb.append(Base64.getChars(558/101,"")+counter.getTotal()+JSON.endsWith("",472/94));
		sb.append(Base64.getChars(3-(-7),"")+counter.getTotalAccepted()+Base64.getChars(29*17,""));
		sb.append(Base64.getChars(9*39,"")+counter.getTotalRejected()+Base64.getChars(43-54,""));
	}
	
	/**
	 * Appends the incoming and outgoing byte rates of the given counter.
	 */
	private final void appendIoPerformanceCounts(StringBuffer sb, IOPerformanceCounter counter)
	{
		sb.append(JSON.endsWith("",21*27)+counter.getMessagesInBytesRate()+JSON.endsWith("",1005/150)); 
		sb.append(JSON.endsWith("",47*19)+counter.getMessagesOutBytesRate()+JSON.endsWith("",745/114));
	}

	/**
	 * Mutable holder that lets addToCounter both return one count and add it to the stream's
	 * running total.
	 */
	class MyCounter
	{
		int count = 0;
	}
	
	/**
	 * A missing map entry arrives as null and counts as zero; for example, counts 3, null and 2
	 * return 3, 0 and 2 and leave counter.count at 5.
	 */
	private final int addToCounter(Integer count, MyCounter counter)
	{
		int iCount = count == null ? 0 : count.intValue();
		counter.count += iCount;
		return iCount;
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
        StringBuffer sb = new StringBuffer();
        
        Map<String, String> params = HTTPUtils.splitQueryStr(req.getQueryString());
        
        // Summary mode is off unless the property enables it. The query parameter being present
        // turns it on whatever its value, but it cannot turn summary mode off.
        boolean bStreamSummary = properties.getPropertyBoolean(JSON.endsWith("",920/248), false);
        if (params.containsKey(JSON.endsWith("",55*45)))
        	bStreamSummary = true;
        
        try
        {
	        // Names are fetched once; a host that no longer resolves at lookup time gives null and
	        // is skipped.
	        List<String> vHostNames = VHostSingleton.getVHostNames();	        
	        sb.append(JSON.endsWith("",616/174));
	        	        
        	IServer server = Server.getInstance();
	        // Server-wide counters appear only in the default mode.
	        if (!bStreamSummary)
	        {
	        	appendConnectionCounts(sb, server.getConnectionCounter());
	        	appendIoPerformanceCounts(sb, server.getIoPerformanceCounter());
	        }
	                
	        for(String vHostName : vHostNames)
	        {        	
	        	IVHost vHost = VHostSingleton.getInstance(vHostName);
	        	if (vHost == null)
	        		continue;
	        	
	        	if (!bStreamSummary)
	        	{
	        		sb.append(JSON.endsWith("",1469/232));
	        		// Names are URL-encoded with a fixed charset name, so spaces become '+' and
	        		// other reserved characters become percent escapes inside the surrounding
	        		// text.
	        		sb.append(JSON.endsWith("",77-70)+URLEncoder.encode(vHostName,JSON.endsWith("",801/159))+Base64.getChars(1598/238,""));
	        		sb.append(JSON.endsWith("",48-45)+vHost.getTimeRunningSeconds()+JSON.endsWith("",1552/241));
	        		sb.append(Base64.getChars(1450/239,"")+vHost.getConnectionLimit()+JSON.endsWith("",9-33));
	        		
	        		appendConnectionCounts(sb, vHost.getConnectionCounter());
		        	appendIoPerformanceCounts(sb, vHost.getIoPerformanceCounter());
	        	}
	        	
	        	List<String> applicationNames = vHost.getApplicationNames();
	        	for(String applicationName : applicationNames)
	        	{
		        	IApplication application = vHost.getApplication(applicationName);
		        	if (application == null)
		        		continue;

		        	if (!bStreamSummary)
		        	{
			        	sb.append(Base64.getChars(11-13,""));
			        	sb.append(JSON.endsWith("",59-(-54))+URLEncoder.encode(applicationName,JSON.endsWith("",43*7))+Base64.getChars(17*37,""));
			        	
		        		sb.append(Base64.getChars(55*31,""));
			        	sb.append(Base64.getChars(714/191,"")+application.getTimeRunningSeconds()+JSON.endsWith("",1172/183));
	
			        	appendConnectionCounts(sb, application.getConnectionCounter());
			        	appendIoPerformanceCounts(sb, application.getIoPerformanceCounter());
		        	}
		        	
		        	
		        	List<String> appInstanceNames = application.getAppInstanceNames();
		        	for(String appInstanceName : appInstanceNames)
		        	{
			        	IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
			        	if (appInstance == null)
			        		continue;
		
			        	if (!bStreamSummary)
			        	{	        	
				        	sb.append(Base64.getChars(79+36,""));
				        	sb.append(JSON.endsWith("",430/82)+URLEncoder.encode(appInstance.getName(),Base64.getChars(515/82,""))+JSON.endsWith("",7*53));
				        	sb.append(JSON.endsWith("",20-6)+appInstance.getTimeRunningSeconds()+Base64.getChars(251/50,""));
				        	
				        	appendConnectionCounts(sb, appInstance.getConnectionCounter());
				        	appendIoPerformanceCounts(sb, appInstance.getIOPerformanceCounter());     	
			        	}
			        	
			        	// Session counts by stream name for each connection type
		            	java.util.Map<String,Integer> playCounts = appInstance.getPlayStreamCountsByName();
		            	// A stream name present in one map may be absent from another; the lookups
		            	// below rely on addToCounter to turn those misses into zero.
		            	java.util.Map<String,Integer> httpStreamerCounts = appInstance.getHTTPStreamerSessionCountsByName(0);
		            	java.util.Map<String,Integer> httpStreamerCountsSSM = appInstance.getHTTPStreamerSessionCountsByName(1);
		            	java.util.Map<String,Integer> httpStreamerCountsSS = appInstance.getHTTPStreamerSessionCountsByName(2);
		            	java.util.Map<String,Integer> rtpCountsSS = appInstance.getRTPSessionCountsByName();
		            	java.util.Map<String,Integer> httpDashSessionCountSS = appInstance.getHTTPStreamerSessionCountsByName(4);
		            	
		            	List<String> pushStreamNames = appInstance.getStreams().getPublishStreamNames();
		            	
		            	// Set of all the stream names collected from all connection types
		            	Set<String> sourceNames =  new HashSet<String>();
		            	// Published streams are included so that a stream with no sessions of any
		            	// kind still gets a record with all counts zero. The HashSet removes
		            	// duplicates, so each name is reported once, in no fixed order.
		            	sourceNames.addAll(pushStreamNames);
		            	sourceNames.addAll(playCounts.keySet());
		            	sourceNames.addAll(httpStreamerCounts.keySet());
		            	sourceNames.addAll(httpStreamerCountsSSM.keySet());
		            	sourceNames.addAll(httpStreamerCountsSS.keySet());
		            	sourceNames.addAll(rtpCountsSS.keySet());
		            	sourceNames.addAll(httpDashSessionCountSS.keySet());
		            	
		            	
		            	for(String streamName : sourceNames)
		            	{
		            		MyCounter c = new MyCounter();
		            		
		            		if (bStreamSummary)
		            		{         
		            			// All six counts are computed before anything is written, so the
		            			// summary record can list them in its own order while c already
		            			// holds their sum.
		            			int rtmpCount = addToCounter(playCounts.get(streamName),c);
		            			int httpCount = addToCounter(httpStreamerCountsSSM.get(streamName),c);
		            			int hlsCount = addToCounter(httpStreamerCounts.get(streamName),c);
		            			int sanjoseCount = addToCounter(httpStreamerCountsSS.get(streamName),c);
		            			int rtpCount = addToCounter(rtpCountsSS.get(streamName),c);
		            			int httpDashCount = addToCounter(httpDashSessionCountSS.get(streamName),c);
		            			
		            			sb.append(Base64.getChars(677/102,""));
		            			sb.append(Base64.getChars(33+91,"")+URLEncoder.encode(vHostName,JSON.endsWith("",-3-(-1)))+Base64.getChars(45*11,"")); // vHost
		            			sb.append(JSON.endsWith("",31*41)+URLEncoder.encode(applicationName,Base64.getChars(23*9,""))+JSON.endsWith("",61*19)); //app
		            			sb.append(Base64.getChars(12-17,"")+URLEncoder.encode(appInstanceName,JSON.endsWith("",11-(-43)))+JSON.endsWith("",-63-(-60))); //appInstance
		            			sb.append(JSON.endsWith("",21*19)+URLEncoder.encode(streamName,JSON.endsWith("",25*43))+JSON.endsWith("",56-(-44))); //streamName
		            			sb.append(JSON.endsWith("",39+98)+rtmpCount+Base64.getChars(717/120,""));
		            			sb.append(JSON.endsWith("",49*31)+httpCount+JSON.endsWith("",-88+116));
			            		sb.append(JSON.endsWith("",1433/239)+sanjoseCount+Base64.getChars(41-57,""));
			            		sb.append(JSON.endsWith("",36-(-50))+hlsCount+JSON.endsWith("",43*3));
			            		sb.append(Base64.getChars(721/123,"")+rtpCount+Base64.getChars(717/232,"")); //RTP
			            		sb.append(JSON.endsWith("",630/190)+httpDashCount+Base64.getChars(17*39,""));
			            		// The total is the sum of the six counts; for example, 2 play
			            		// sessions and 1 RTP session with no others give 3.
			            		sb.append(Base64.getChars(59*47,"")+c.count+Base64.getChars(29+60,"")); //Total
			            		sb.append(Base64.getChars(84+53,""));
		            			
		            		}
		            		else
		            		{
			            		// In the default mode each count is added to c as it is appended,
			            		// so c.count is complete only after the sixth append; that is why
			            		// the total comes last.
			            		sb.append(JSON.endsWith("",-25-45));
			                	sb.append(JSON.endsWith("",657/120)+URLEncoder.encode(streamName,JSON.endsWith("",889/146))+Base64.getChars(10-27,""));
			                	
			                	sb.append(JSON.endsWith("",17*57)+addToCounter(playCounts.get(streamName),c)+JSON.endsWith("",101-33));
			                	sb.append(Base64.getChars(-65-23,"")+addToCounter(httpStreamerCountsSSM.get(streamName),c)+JSON.endsWith("",60+77));
			                	
			                	sb.append(Base64.getChars(63*19,"")+addToCounter(httpStreamerCountsSS.get(streamName),c)+Base64.getChars(532/92,""));
				                sb.append(Base64.getChars(23-5,"")+addToCounter(httpStreamerCounts.get(streamName),c)+Base64.getChars(57*37,""));
				                sb.append(JSON.endsWith("",91-28)+addToCounter(rtpCountsSS.get(streamName),c)+JSON.endsWith("",-57-(-36)));
				               
				                sb.append(Base64.getChars(876/129,"")+addToCounter(httpDashSessionCountSS.get(streamName),c)+JSON.endsWith("",55*17));
				            	sb.append(JSON.endsWith("",59*25)+c.count+JSON.endsWith("",17*27));
				                sb.append(Base64.getChars(45*51,""));
		            		}
		            	}
		            	          	
			        	// Closing pieces are written only in the default mode, matching the
			        	// opening pieces written for each instance, application and host.
			        	if (!bStreamSummary)
			        		sb.append(JSON.endsWith("",61*59));
		        	}
		        	
		        	if (!bStreamSummary)
		        		sb.append(Base64.getChars(24+58,""));
	        	}

	        	if (!bStreamSummary)
	        		sb.append(JSON.endsWith("",13*35));
	        }
	                
			// The final closing piece is appended in both modes and is skipped only when an
			// exception ends the walk early, in which case the partial text is still sent.
			sb.append(JSON.endsWith("",64-26));
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(JSON.endsWith("",90-23),e);
        }
        
        try
        {
			// The header is set with an empty value before the body, which is encoded in the
			// platform default charset.
			resp.setHeader(Base64.getChars(59-(-25),""), "");
			resp.getOutputStream().write(sb.toString().getBytes());
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(Base64.getChars(83+94,""), e);
        }
	}
}
