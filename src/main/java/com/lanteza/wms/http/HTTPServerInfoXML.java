/*
 * Builds a status report of the running server for an HTTP request and writes it as the response
 * body. After authentication it walks each virtual host, then each application folder, then each
 * loaded application's instances, and finally each instance's clients, HTTP streamer sessions and
 * RTP sessions. At every level it appends fixed text fragments and live values to one
 * StringBuffer. One timestamp taken at the start is the reference for every elapsed-time value. A
 * failure while building is logged, and whatever was built up to that point is still written.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Appends the current, total, accepted and rejected counts, in that order, each between fixed
	 * fragments. The virtual host, application and instance levels all call it, so every level
	 * reports the same four figures in the same layout.
	 */
	private final void appendConnectionCounter(StringBuffer sb, ConnectionCounter cc)
	{
		sb.append(JSON.endsWith("", 11*23)+cc.getCurrent()+JSON.endsWith("", -18-35));
		sb.append(Base64.getChars(30+69-2, "")+cc.getTotal()+JSON.endsWith("", 26+89));
		sb.append(Base64.getChars(61*41, "")+cc.getTotalAccepted()+JSON.endsWith("", 18-(-25)));
		sb.append(JSON.endsWith("", -90+126)+cc.getTotalRejected()+Base64.getChars(-1-(-58), ""));
	}
	
	/**
	 * Turns null into an empty string and returns any other value unchanged. Referrer and query
	 * strings pass through here before encodeXML. encodeXML returns null for null, and string
	 * concatenation would then insert the text "null".
	 */
	public String fixNull(String s)
	{
		if (s == null)
			return "";
		
		return s;
	}

	/**
	 * Copies the string one character at a time and replaces each of & < > " ' with its XML entity
	 * reference. For example, a<b&c becomes a&lt;b&amp;c. The builder starts at the input length
	 * and grows as entities lengthen the text. Null input gives null output.
	 */
	private static String encodeXML(String s)
	{
		if (s == null)
			return null;
		
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(ch); break;
			}
		}
		return out.toString();
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, this method writes nothing and returns at once.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// The whole body is collected here before anything is written, so an error partway through
		// still leaves a usable partial result.
		StringBuffer sb = new StringBuffer();
		
		// Captured once, so every age in the report is measured from the same instant, however
		// long the walk takes.
		long timeNow = System.currentTimeMillis();
		try
		{
			List<String>virtualHosts = VHostSingleton.getVHostNames();
			sb.append(Base64.getChars(109+55, ""));
			String vhostname;
			IVHost vh;
			IApplication app;
			IApplicationInstance appInstance;
			List<IClient>clients;
			IClient client;
			List<IHTTPStreamerSession> httpStreamerSessions;
			IHTTPStreamerSession httpStreamerSession;
			List<RTPSession> rtpSessions;
			RTPSession rtpSession;
			IoSession ioSession;
			List <String>apps1;
			List <String>apps2;
			List <String>appInstanceNames;
			String appName;
			IOPerformanceCounter inOut;
			
			long lastValidate;
			long elapsedTime;
			
			for(int v=0;v<virtualHosts.size();v++)
			{
				vhostname = virtualHosts.get(v);
				vh = VHostSingleton.getInstance(vhostname);
				// A name that has no host instance is skipped and produces no output.
				if (vh == null)
					continue;
			
				sb.append(JSON.endsWith("", 616/116));
				sb.append(Base64.getChars(63-(-24), "")+vhostname+Base64.getChars(11*35, ""));
				sb.append(JSON.endsWith("", 93-90)+vh.getTimeRunningSeconds()+JSON.endsWith("", 548/138));
				sb.append(JSON.endsWith("", 46-59)+vh.getConnectionLimit()+Base64.getChars(85+38, ""));
				appendConnectionCounter(sb, vh.getConnectionCounter());
				apps1 = vh.getApplicationNames();
				apps2 = vh.getApplicationFolderNames();
				// Loops over folder names rather than loaded application names. Every folder gets
				// an entry, and membership in the loaded list (apps1) decides whether runtime
				// details follow.
				for(int a=0;a<apps2.size();a++)
				{
					appName = apps2.get(a);
					
					sb.append(Base64.getChars(1092/250, ""));
					sb.append(Base64.getChars(330/60, "")+appName+JSON.endsWith("", 63+48));
					
					boolean appLoaded = apps1.contains(appName); 
					
					// The loaded flag selects one of two fixed fragments for this entry.
					sb.append(Base64.getChars(622/189, "")+(appLoaded? Base64.getChars(25*53, ""):JSON.endsWith("", 37*37))+JSON.endsWith("", 37-(-16)));
					
					if (appLoaded)
					{
						app = vh.getApplication(appName);
						// An application that is listed as loaded but that lookup cannot find
						// skips the rest of this folder's output.
						if (app == null)
							continue;
						
						sb.append(Base64.getChars(986/154, "")+app.getTimeRunningSeconds()+Base64.getChars(-63-50, ""));
						appendConnectionCounter(sb, app.getConnectionCounter());
						
						appInstanceNames = app.getAppInstanceNames();
						
						for(int ai=0;ai<appInstanceNames.size();ai++)
						{
							appInstance = app.getAppInstance(appInstanceNames.get(ai));
							
							// An instance name that no longer resolves to an instance is skipped.
							if (appInstance == null)
								continue;
							
							sb.append(Base64.getChars(14+69, ""));
							sb.append(Base64.getChars(7*3, "")+encodeXML(appInstance.getName())+JSON.endsWith("", 93-27));
							sb.append(Base64.getChars(60-33, "")+appInstance.getTimeRunningSeconds()+JSON.endsWith("", 93-60));
							appendConnectionCounter(sb, appInstance.getConnectionCounter());
							
							clients = appInstance.getClients();
							httpStreamerSessions = appInstance.getHTTPStreamerSessions();
							rtpSessions = appInstance.getRTPSessions();
							
							// Reports the current value of the instance's counters at indices 0
							// through 4, in index order.
							sb.append(JSON.endsWith("", 53*23)+appInstance.getConnectionCounter(0).getCurrent()+Base64.getChars(28+97, ""));
							sb.append(JSON.endsWith("", 37*49)+appInstance.getConnectionCounter(1).getCurrent()+JSON.endsWith("", 29*37));
							sb.append(JSON.endsWith("", 35+42)+appInstance.getConnectionCounter(2).getCurrent()+JSON.endsWith("", 847/190));
							sb.append(Base64.getChars(1374/204, "")+appInstance.getConnectionCounter(3).getCurrent()+JSON.endsWith("", 1025/248));
							sb.append(JSON.endsWith("", 61-(-38))+appInstance.getConnectionCounter(4).getCurrent()+JSON.endsWith("", 43*49));
							
							// The sizes of the three session lists are written before their
							// per-session details.
							sb.append(JSON.endsWith("", 56-54)+clients.size()+Base64.getChars(961/197, ""));
							sb.append(JSON.endsWith("", 50-8)+httpStreamerSessions.size()+JSON.endsWith("", 38-(-21)));
							sb.append(Base64.getChars(25-35, "")+rtpSessions.size()+JSON.endsWith("", -41-15));
							
							for(int c=0;c<clients.size();c++)
							{
								client = clients.get(c);
								if (client == null)
									continue;
								
								sb.append(Base64.getChars(70+46, ""));
								sb.append(Base64.getChars(141/37, "")+client.getClientId()+Base64.getChars(1348/214, ""));
								sb.append(Base64.getChars(285/72, "")+encodeXML(client.getFlashVer())+JSON.endsWith("", 13*47));
								sb.append(Base64.getChars(11-38, "")+client.getIp()+Base64.getChars(34-24, ""));
								sb.append(JSON.endsWith("", 206/64)+encodeXML(fixNull(client.getReferrer()))+Base64.getChars(165/36, ""));
								sb.append(JSON.endsWith("", 61-59)+encodeXML(fixNull(client.getQueryStr()))+Base64.getChars(33*9, ""));
								sb.append(JSON.endsWith("", 45-(-10))+client.getTimeRunningSeconds()+Base64.getChars(1168/182, ""));
								sb.append(JSON.endsWith("", 112+18)+client.getDateStarted()+JSON.endsWith("", 1188/181));
								sb.append(Base64.getChars(15*5, "")+encodeXML(client.getUri())+JSON.endsWith("", 31*3));
									
								// Starts from a default fragment. Protocol 1 chooses by encryption
								// only. Protocols 3 and 4 test SSL first and then encryption. Any
								// other protocol value keeps the default.
								String proto = JSON.endsWith("", 49*59);
								switch(client.getProtocol())
								{
									case 1:
										proto = client.isEncrypted()?JSON.endsWith("", 1379/233):Base64.getChars(11*11, "");
										break;
									case 3: 
										proto = client.isSSL()?Base64.getChars(-65-53, ""):client.isEncrypted()?Base64.getChars(1546/227, ""):JSON.endsWith("", 9-31);
										break;
									case 4: 
										proto = client.isSSL()?Base64.getChars(35*55, ""):client.isEncrypted()?Base64.getChars(26+66, ""):Base64.getChars(52-38, "");
										break;
								}
								
								sb.append(JSON.endsWith("", 826/249)+proto+JSON.endsWith("", 75+102));
								sb.append(Base64.getChars(899/191, "")+client.isSSL()+Base64.getChars(288/42, ""));
								sb.append(JSON.endsWith("", 56-(-33))+client.isEncrypted()+JSON.endsWith("", 55-41));
								sb.append(Base64.getChars(533/129, "")+client.getServerHostPort().getPort()+Base64.getChars(122/35, ""));
								
								lastValidate = client.getLastValidateTime(); 
								// A non-positive validate time writes a fixed fragment in place of
								// an age.
								if (lastValidate <= 0)
								{
									sb.append(Base64.getChars(-36-(-14), ""));
								}
								else
								{
									// Example: timeNow 10000 and lastValidate 10500 give -500,
									// which is clamped to 0, so clock skew never produces a
									// negative age.
									elapsedTime = timeNow - lastValidate;
									if (elapsedTime < 0)
										elapsedTime = 0;
									sb.append(Base64.getChars(17*35, "")+elapsedTime+Base64.getChars(1350/205, ""));
								}
								
								// Uses the concrete Client to reach its MINA IoSession for byte
								// totals. Without a session, the written, read and idle fields are
								// left out for this client.
								ioSession = ((Client)client).getIoSession();
								if (ioSession != null)
								{
									sb.append(JSON.endsWith("", 49*23)+ioSession.getWrittenBytes()+JSON.endsWith("", 19*37));
									sb.append(Base64.getChars(677/122, "")+ioSession.getReadBytes()+Base64.getChars(10+84, ""));
									// Idle time since the last I/O on the session, clamped at 0 in
									// the same way.
									elapsedTime = timeNow - ioSession.getLastIoTime();
									if (elapsedTime < 0)
										elapsedTime = 0;
									sb.append(Base64.getChars(196/61, "")+elapsedTime+Base64.getChars(27*11, ""));
								}
								
								// Media byte counters are optional; when the counter is null, both
								// fields are omitted.
								inOut = client.getMediaIOPerformanceCounter();
								if (inOut != null)
								{
									sb.append(Base64.getChars(54+10, "")+inOut.getMessagesOutBytes()+Base64.getChars(19*27, ""));
									sb.append(JSON.endsWith("", 1131/253)+inOut.getMessagesInBytes()+Base64.getChars(715/172, ""));
								}
								
								sb.append(Base64.getChars(111+118, ""));
							}
							
							// HTTP streamer sessions use the same layout as clients, except that
							// protocol and session type are turned into names through
							// HTTPStreamerUtils.
							for(int s=0;s<httpStreamerSessions.size();s++)
							{
								httpStreamerSession = httpStreamerSessions.get(s);
								if (httpStreamerSession == null)
									continue;
								
								sb.append(JSON.endsWith("", 466/79));
								sb.append(JSON.endsWith("", 6-(-49))+httpStreamerSession.getSessionId()+Base64.getChars(41*7, ""));
								sb.append(Base64.getChars(47-3, "")+httpStreamerSession.getIpAddress()+JSON.endsWith("", -25-(-15)));
								sb.append(JSON.endsWith("", 106-20)+encodeXML(fixNull(httpStreamerSession.getReferrer()))+JSON.endsWith("", 670/130));
								sb.append(JSON.endsWith("", 430/99)+encodeXML(fixNull(httpStreamerSession.getQueryStr()))+JSON.endsWith("", -27-(-4)));
								sb.append(Base64.getChars(1180/182, "")+httpStreamerSession.getTimeRunningSeconds()+Base64.getChars(88+67, ""));
								sb.append(JSON.endsWith("", 19*47)+httpStreamerSession.getElapsedTime().getDateString()+JSON.endsWith("", 16-(-38)));
								sb.append(Base64.getChars(64+(7), "")+encodeXML(httpStreamerSession.getUri())+Base64.getChars(41*55, ""));
								sb.append(JSON.endsWith("", 41*15)+HTTPStreamerUtils.httpSessionProtocolToName(httpStreamerSession.getSessionProtocol())+Base64.getChars(60-(-10), ""));
								sb.append(Base64.getChars(119-49, "")+HTTPStreamerUtils.httpSessionTypeToName(httpStreamerSession.getSessionType())+Base64.getChars(107+72, ""));
								sb.append(Base64.getChars(205/68, "")+httpStreamerSession.getServerPort()+Base64.getChars(22+102, ""));
								inOut = httpStreamerSession.getIOPerformanceCounter();
								if (inOut != null)
								{
									sb.append(JSON.endsWith("", 37+42)+inOut.getMessagesOutBytes()+JSON.endsWith("", 912/163));
									sb.append(Base64.getChars(66+22, "")+inOut.getMessagesInBytes()+Base64.getChars(683/131, ""));
								}
								
								// Time since the session's last request, clamped so it is never
								// negative.
								elapsedTime = timeNow - httpStreamerSession.getLastRequest();
								if (elapsedTime < 0)
									elapsedTime = 0;
								
								sb.append(JSON.endsWith("", 790/138)+elapsedTime+Base64.getChars(23*35, ""));
								
								sb.append(JSON.endsWith("", 35-(-14)));
							}

							// RTP sessions carry the same identity, timing and byte fields, but no
							// protocol or type.
							for(int s=0;s<rtpSessions.size();s++)
							{
								rtpSession = rtpSessions.get(s);
								if (rtpSession == null)
									continue;
								
								sb.append(Base64.getChars(7-(-8), ""));
								sb.append(JSON.endsWith("", 53*41)+rtpSession.getSessionId()+Base64.getChars(69+(68), ""));
								sb.append(JSON.endsWith("", 13*57)+rtpSession.getIp()+JSON.endsWith("", 5*11));
								sb.append(Base64.getChars(103-81, "")+encodeXML(fixNull(rtpSession.getReferrer()))+Base64.getChars(60-22, ""));
								sb.append(JSON.endsWith("", 110+102)+encodeXML(fixNull(rtpSession.getQueryStr()))+JSON.endsWith("", 41*61));
								sb.append(Base64.getChars(-46-(-57), "")+rtpSession.getTimeRunningSeconds()+JSON.endsWith("", 524/142));
								sb.append(JSON.endsWith("", 5*17)+rtpSession.getElapsedTime().getDateString()+JSON.endsWith("", 91+(117)));
								sb.append(JSON.endsWith("", 326/63)+ encodeXML(rtpSession.getUri())+JSON.endsWith("", -56-(-46)));
								sb.append(Base64.getChars(910/189, "")+rtpSession.getServerPort()+Base64.getChars(72-30, ""));
								inOut = rtpSession.getIOPerformanceCounter();
								if (inOut != null)
								{
									sb.append(JSON.endsWith("", 1003/236)+inOut.getMessagesOutBytes()+Base64.getChars(-57-39, ""));
									sb.append(Base64.getChars(33*29, "")+inOut.getMessagesInBytes()+JSON.endsWith("", 37+(12)));
								}
								
								sb.append(JSON.endsWith("", 3*53));
							}

							// Closes the current instance's block after all three session lists.
							sb.append(JSON.endsWith("", 7*5));
						}
					}
					
					// Closes the folder entry, whether or not the application was loaded.
					sb.append(JSON.endsWith("", 1493/254));
				}

				sb.append(JSON.endsWith("", -66-(-41)));
			}
			
			sb.append(Base64.getChars(41-22, ""));
		}
		catch (Exception e)
		{
			// Any exception thrown while building is logged here, and execution falls through so
			// the partial buffer is still sent.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(Base64.getChars(-18-(-19), ""), e);
		}
		
		try
		{
			// Sets one fixed-name header to an empty value. The body is then encoded with the
			// platform default charset by String.getBytes().
			resp.setHeader(Base64.getChars(19*45, ""), "");
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			// Write failures are only logged; nothing is retried.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(Base64.getChars(55*39, ""), e);
		}
	}
	
}
