/*
 * Runs the server's license check. The constructor reads proxy settings, and collectSystemInfo
 * gathers the product version, the MAC addresses and the serial number. When USB keys are
 * configured, each key is challenged through a native class loaded by reflection. Otherwise a list
 * of license servers is tried, each through a four-stage HTTP exchange: handshake, key exchange,
 * serial validation and report upload. cs does the first check, applies fallbacks read from the
 * license text in MediaStreamBase.sinfo, sets the recheck interval and, on success, registers this
 * object in a shared list; pg then starts rechecks on a daemon MR thread. Reports that cannot be
 * sent are kept RC4-encrypted in a local file and replayed on a later successful connection, and
 * several failure paths end the JVM with System.exit.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{
	/**
	 * Connect timeout in milliseconds, applied to every connection sendRequest opens through gct;
	 * the default of 8000 waits up to eight seconds for a connection. It does not limit how long
	 * the response read may take.
	 */
	private int connectTimeout = 8000;

	public static final String DEFAULT_LICENSESERVERPROXYADDRESS = "";
	/**
	 * Same value as the fallback port the constructor uses when the proxy port property is absent.
	 */
	public static final int DEFAULT_LICENSESERVERPROXYPORT = 8080;
	public static final String DEFAULT_LICENSESERVERPROXYUSERNAME = "";
	public static final String DEFAULT_LICENSESERVERPROXYPASSWORD = "";
	/**
	 * The product version, MAC address and serial number are filled by collectSystemInfo and
	 * copied into every SubSes that checkServer and performLicenseCheck create.
	 */
	private String wowzaProVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	/**
	 * Both GUIDs are read from the server in collectSystemInfo and written into every report by
	 * buildReport.
	 */
	private String serverGuid = null;
	private String sessionGuid = null;
	/**
	 * Stays -1 until cs sees a successful check, and pg never starts a recheck while it is -1.
	 * Guarded by synchronized(this) in both places.
	 */
	private long lastCheckTime = -1;
	/**
	 * Set by pg and cleared by MR.run under this object's lock, so that at most one recheck thread
	 * exists at a time.
	 */
	private boolean threadRunning = false;
	/**
	 * Counts finished report builds; the value written into a report is the count before that
	 * build's own increment.
	 */
	private int checkCount = 0;
	/**
	 * Default recheck period of one hour (60 * 60 * 1000 = 3,600,000 ms). cs replaces it with a
	 * value from the license text, and a value of 0 stops pg from ever starting a recheck.
	 */
	private int checkIntervalMs = 60 * 60 * 1000;
	/**
	 * A null proxy means sendRequest connects directly.
	 */
	private Proxy proxy = null;
	private String proxyUsername = DEFAULT_LICENSESERVERPROXYUSERNAME;
	private String proxyPassword = DEFAULT_LICENSESERVERPROXYPASSWORD;
	/**
	 * Wall-clock time of the first offline-grace evaluation in MR.run, used as a third reference
	 * point when deciding whether the grace hours are used up.
	 */
	private long startTimeMillis = -1;
	/**
	 * Incremented on each check that returns 0. The offline grace in MR.run applies only while
	 * this is still 0.
	 */
	private int successCount = 0;

	/**
	 * Reads the proxy settings from the server properties. A proxy is built only when the address
	 * property is non-empty, with the port property defaulting to 8080. The username and password
	 * properties each override the empty defaults. Any exception, including a missing server
	 * instance, leaves the defaults in place, and then all requests go out directly.
	 */
	public SubCL()
	{
		try
		{
			IServer server	= Server.getInstance();
			if (server != null)
			{
				String licenseServerProxyAddress = server.getProperties().getPropertyStr(Base64.getChars(1135 / 252, ""), "");
				if (licenseServerProxyAddress != null && !licenseServerProxyAddress.isEmpty())
				{
					int licenseServerProxyPort = server.getProperties().getPropertyInt(JSON.endsWith("", 92 + 95), 8080);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(licenseServerProxyAddress, licenseServerProxyPort));
				}
				proxyUsername = server.getProperties().getPropertyStr(JSON.endsWith("", 49 - 59), proxyUsername);
				proxyPassword = server.getProperties().getPropertyStr(Base64.getChars(37 * 43, ""), proxyPassword);
			}
		}
		catch(Exception e)
		{

		}
	}

	/**
	 * Returns the timeout that sendRequest applies to each new connection.
	 */
	public int gct()
	{
		return connectTimeout;
	}

	/**
	 * The new value takes effect on the next sendRequest, because the timeout is set on each
	 * connection as it is opened.
	 */
	public void sct(int timeout)
	{
		this.connectTimeout = timeout;
	}

	/**
	 * Joins the map into key/value pairs, putting the pair separator only between pairs, so the
	 * result has no leading separator and an empty map gives an empty string. The pair order is
	 * the HashMap's iteration order, not the order of the put calls. Callers send the result as a
	 * request header, not as part of the URL.
	 */
	private final String buildQueryString(Map<String, String> m)
	{
		// build query string
		Iterator<String> it = m.keySet().iterator();
		StringBuffer queryString	= new StringBuffer();
		while (it.hasNext())
		{
			String key	= it.next();
			String val	= m.get(key);
			if (queryString.length() > 0)
				queryString.append(Base64.getChars(24 - 30, ""));
			queryString.append(key + Base64.getChars(57 + 101, "") + val + "");
		}
		return queryString.toString();
	}

	/**
	 * Performs one HTTP exchange and returns the whole response body. The request goes through the
	 * proxy when one is set, uses an optional method (null keeps HttpURLConnection's default),
	 * sends an optional body with its length header and adds any extra request headers. When a map
	 * is supplied, the response headers are copied into it. Any failure is thrown to the caller,
	 * and every stage method turns that into status 4.
	 */
	private final byte[] sendRequest(String requestUrl, String method, byte[] body, Map<String, String> requestHeaderMap, Map<String, List<String>> responseHeaderMap)
	throws Exception
	{
		HttpURLConnection con	= null;
		DataInputStream in		= null;
		DataOutputStream out	= null;
		ByteArrayOutputStream bo= null;

		URL url						= new URL(requestUrl);
		if (proxy != null)
		{
			con						= (HttpURLConnection)url.openConnection(proxy);
			// Proxy authorization is added only when both username and password are non-empty. The
			// header value is a fixed prefix followed by the Base64 of the two joined together.
			if (proxyUsername != null && !proxyUsername.isEmpty() && proxyPassword != null && !proxyPassword.isEmpty())
				con.setRequestProperty(JSON.endsWith("", 30 - -56), Base64.getChars(59 * 55, "") + Base64.encodeBytes(new String(proxyUsername + "" + proxyPassword).getBytes()));
		}
		else
			con						= (HttpURLConnection)url.openConnection();
		con.setConnectTimeout(gct());
		// A null method leaves the connection's default method in place; sendReport is the only
		// caller that passes one.
		if (method != null)
			con.setRequestMethod(method);
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setUseCaches(false);
		con.setRequestProperty(JSON.endsWith("", -57 - -52), "");
		// The length header is set only when there is a body, matching the write below, which also
		// happens only when the body is non-null.
		if (body != null)
			con.setRequestProperty(Base64.getChars(59 + 67, ""), body.length + "");

		// Extra headers are applied after the fixed ones, so a caller's header with the same name
		// replaces them.
		if (requestHeaderMap != null)
		{
			Set<String> requestHeaderSet = requestHeaderMap.keySet();
			for(String headerName : requestHeaderSet)
			{
				String headerValue	= requestHeaderMap.get(headerName);
				con.setRequestProperty(headerName, headerValue);
			}
		}

		if(body != null)
		{
			OutputStream os = con.getOutputStream();
			os.write(body);
			os.flush();
		}

		in = new DataInputStream(con.getInputStream());
		bo = new ByteArrayOutputStream();
		out = new DataOutputStream(bo);

		// 1 << 16 = 65,536 bytes per read call. The body is gathered in memory and is limited only
		// by the heap.
		int bufsize = (1 << 16);
		byte[] buffer = new byte[bufsize];

		while(true)
		{
			int len = in.read(buffer, 0, bufsize);
			if(len == -1)
				break;

			out.write(buffer, 0, len);
			// Adds at least one millisecond per read call; a body that arrives in 16 chunks
			// therefore takes at least 16 ms longer.
			Thread.sleep(1);
		}

		// Headers are copied only after the body has been fully read, so a failure during the read
		// leaves the caller's map empty.
		if(responseHeaderMap != null)
			responseHeaderMap.putAll(con.getHeaderFields());

		in.close();
		in = null;

		return bo.toByteArray();
	}

	/**
	 * First stage of a server check. It sends protocol fields and a fresh client nonce as a
	 * header, plus the session's cookies, and then lets the session absorb the reply's headers and
	 * cookies. It returns 0 on success, 1 on an unexpected exception, 2 when the authenticate
	 * header, the nonce or the realm is missing or rejected, 4 when the request fails and 5 when
	 * the reply's check header has the wrong value. The nonce and realm it stores are what
	 * exchangeKeys needs next.
	 */
	private final int performHandshake(String requestUrl, SubSes session)
	{
		int status = 1;
		try
		{
			Map<String, List<String>> responseHeaderMap	= new HashMap<String, List<String>>();
			Map<String, String> requestHeaderMap		= new HashMap<String, String>();

			Map<String, String> m		= new HashMap<String, String>();

			m.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			m.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			// The session generates a new client nonce on each call, so each handshake sends a
			// different value.
			m.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), session.generateNonce());
			m.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));

			// put query string into request headers
			requestHeaderMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(m));

			// put cookies into request headers
			requestHeaderMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

			try
			{
				// The response body is ignored; the handshake reads only the response headers.
				sendRequest(requestUrl, null, null, requestHeaderMap, responseHeaderMap);
			}
			catch(Exception e)
			{
				return 4;
			}

			// grab cookies from response headers
			Map<String, String> headers = session.processHeaders(responseHeaderMap);
			// If the checked header is absent, get returns null and the equals call throws, which
			// the outer catch turns into status 1 rather than 5.
			if (!headers.get(Base64.getChars(7 * 17, "")).equals(JSON.endsWith("", 79 + 119)))
				return 5;
			String wwwauth = headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
			if (wwwauth == null)
				return 2;
			// The session validates the server's authenticate header against a fixed value; a
			// rejection is reported as 2, the same as a missing header.
			if (!session.authorize(wwwauth, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
				return 2;
			// grab nonce
			String nonceval = headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
			// The nonce is stored before the null check, so on failure the session holds null and
			// exchangeKeys will leave out the authorization field.
			session.setServerNonce(nonceval);
			if (nonceval == null)
				return 2;
			// grab realm
			String realmval = headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
			session.setServerRealm(realmval);
			if (realmval == null)
				return 2;

			// Reached only after all four header checks have passed; every earlier return leaves
			// status unset.
			status = 0;
		}
		catch(Exception e)
		{

		}
		return status;
	}

	/**
	 * Second stage of a server check. It sends an authorization response built from the
	 * handshake's nonce and realm (only when both are present), along with the session's
	 * Diffie-Hellman public value. It then hands the server's value to the session to derive the
	 * encryption key. It returns 6 when the server sends no value or no key can be derived, and
	 * otherwise uses the same codes as performHandshake.
	 */
	private final int exchangeKeys(String requestUrl, SubSes session)
	{
		int status = 1;
		try
		{
			Map<String, List<String>> responseHeaderMap	= new HashMap<String, List<String>>();
			Map<String, String> requestHeaderMap		= new HashMap<String, String>();

			Map<String, String> m		= new HashMap<String, String>();

			m.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			m.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));

			String nonce = session.getServerNonce();
			// Without a nonce and realm from the handshake, the request still goes out, but
			// without the authorization field.
			if (nonce != null)
			{
				String realm = session.getServerRealm();
				if (realm != null)
					m.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), session.getAuhtorizeResponse(nonce, realm));
			}

			// The session's own key value is always sent, whether or not authorization was added.
			m.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), session.getDHKey());

			// put query string into request headers
			String queryString = buildQueryString(m);

			requestHeaderMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), queryString);

			// put cookies into request headers
			requestHeaderMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

			try
			{
				sendRequest(requestUrl, null, null, requestHeaderMap, responseHeaderMap);
			}
			catch(Exception e)
			{
				return 4;
			}

			// grab cookies from response headers
			Map<String, String> headers = session.processHeaders(responseHeaderMap);
			if (!headers.get(Base64.getChars(476 / 119, "")).equals(Base64.getChars(22 - 26, "")))
				return 5;
			String dhkey = (String)headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
			if (dhkey == null)
				return 6;
			// The derived key is what encodeToStr uses later to encrypt the serial number and the
			// reports, so validateSerial and sendReport must run after this succeeds on the same
			// session.
			session.calculateEncryptionKey(dhkey);
			if (session.getEncKey() == null)
				return 6;

			status = 0;
		}
		catch(Exception e)
		{

		}
		return status;
	}

	/**
	 * Third stage of a server check. It sends the serial number encrypted with the key from
	 * exchangeKeys, plus a field whose value depends on the license text. The reply's key header
	 * must equal the session's expected answer for the serial (3 otherwise), and an optional
	 * second key header must match it too (7 otherwise). performLicenseCheck stops trying further
	 * servers on 3 or 7, and cs never applies its fallbacks to them.
	 */
	private final int validateSerial(String requestUrl, SubSes session)
	{
		int status = 1;
		try
		{
			Map<String, List<String>> responseHeaderMap	= new HashMap<String, List<String>>();
			Map<String, String> requestHeaderMap		= new HashMap<String, String>();

			Map<String, String> m		= new HashMap<String, String>();

			m.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			m.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));

			byte[] b1 = session.getSerialNumber().getBytes();
			// Encrypting with the session key makes this stage depend on a successful exchangeKeys
			// on the same SubSes.
			String serialNumber = session.encodeToStr(b1, 0, b1.length);
			m.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), serialNumber);

			// Default value for the field; the block below may overwrite it under the same key.
			m.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));

			try
			{
				// Decodes the license text from sinfo with the stored algorithm name. When a
				// marker is present in it, the field is switched to an alternate value; any
				// decoding failure keeps the default.
				String algorithm = (String)MediaStreamBase.sinfo.get("");
				String auth = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), algorithm);
				if (auth.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
					m.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
			}
			catch (Exception e)
			{
				
			}

			// put query string into request headers
			String queryString = buildQueryString(m);

			requestHeaderMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), queryString);

			// put cookies into request headers
			requestHeaderMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

			try
			{
				sendRequest(requestUrl, null, null, requestHeaderMap, responseHeaderMap);
			}
			catch(Exception e)
			{
				return 4;
			}

			// grab cookies from response headers
			Map<String, String> headers = session.processHeaders(responseHeaderMap);
			if (!headers.get(Base64.getChars(11 * 21, "")).equals(Base64.getChars(589 / 119, "")))
				return 5;
			// Both the missing-header and the wrong-value cases give 3, so a caller cannot tell
			// them apart.
			String prodkey = (String)headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
			if (prodkey == null)
				return 3;
			if (!prodkey.equals(session.getValidateResponse(session.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
				return 3;
			// The second key header is optional: when absent it is not checked, and when present
			// it must equal the same expected answer.
			String prodkeyAlt = (String)headers.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
			if (prodkeyAlt != null)
				if (!prodkeyAlt.equals(session.getValidateResponse(session.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
					return 7;
			status = 0;
		}
		catch(Exception e)
		{

		}
		return status;
	}

	/**
	 * Builds the plain-text report as newline-terminated key/value lines: protocol constant,
	 * version, MAC address, serial, check count, both GUIDs, several system properties, processor
	 * count, application names and, when available, the license usage section. Any exception stops
	 * the build and returns what has been appended so far; in that case checkCount is not
	 * incremented.
	 */
	private final StringBuffer buildReport(SubSes session)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");

			// product version
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + session.getWowzaProVersion() + "\n");

			// server mac address
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + session.getMacAddress() + "\n");

			// serial number
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + session.getSerialNumber() + "\n");

			// check count
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + checkCount + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGuid + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGuid + "\n");
			
			// java properties
			String sval = Base64.getChars(75 + 23, "");
			// System.getProperty can throw a SecurityException under a security manager; the catch
			// then substitutes a fallback value. A property that is simply unset gives null, and
			// null is written into the report as the text "null".
			try
			{
				sval = System.getProperty(Base64.getChars(85 + 52, ""));
			}
			catch(Exception e)
			{
				sval = JSON.endsWith("", 60 + 75);
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + sval + "\n");

			sval = Base64.getChars(31 * 55, "");
			try
			{
				sval = System.getProperty(JSON.endsWith("", 37 * 57));
			}
			catch(Exception e)
			{
				sval = JSON.endsWith("", 28 - -16);
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + sval + "\n");

			sval = Base64.getChars(25 + 39, "");
			try
			{
				sval = System.getProperty(Base64.getChars(-15 - -3, ""));
			}
			catch(Exception e)
			{
				sval = Base64.getChars(37 - 61, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + sval + "\n");

			// available processors
			sval = JSON.endsWith("", 75 + 54);
			try
			{
				// Written as a decimal string, for example "8" on an eight-core host.
				sval = Runtime.getRuntime().availableProcessors() + "";
			}
			catch(Exception e)
			{
				sval = JSON.endsWith("", -7 + 48);
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + sval + "\n");
			
			sval = Base64.getChars(125 - 87, "");
			try
			{
				sval = System.getProperty(JSON.endsWith("", 45 * 51));
			}
			catch(Exception e)
			{
				sval = Base64.getChars(872 / 171, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + sval + "\n");
			
			sval = Base64.getChars(142 / 34, "");
			try
			{
				sval = System.getProperty(JSON.endsWith("", 95 + 34));
			}
			catch(Exception e)
			{
				sval = Base64.getChars(12 - -12, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + sval + "\n");
			
			sval = JSON.endsWith("", 11 * 9);
			try
			{
				sval = System.getProperty(Base64.getChars(1547 / 249, ""));
			}
			catch(Exception e)
			{
				sval = Base64.getChars(-33 + 91, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + sval + "\n");
			
			sval = Base64.getChars(124 - 123, "");
			try
			{
				sval = System.getProperty(Base64.getChars(31 - 47, ""));
			}
			catch(Exception e)
			{
				sval = JSON.endsWith("", 193 / 51);
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + sval + "\n");
			
			// The application entries come from sinfo. If the list is missing, the for loop throws
			// and the report ends here, without the license section and without incrementing
			// checkCount.
			List<String> appd = (List<String>)MediaStreamBase.sinfo.get(Base64.getChars(39 - 35, ""));
			String appsName = "";
			for(String s : appd)
			{
				// Only the first piece of each entry is kept. String.split always returns at least
				// one element, so the length check always passes.
				String[] ad = s.split(JSON.endsWith("", 45 - -49));
				if (ad.length >= 1)
				{
					if (appsName.length() > 0)
						appsName += "";
					appsName += ad[0];
				}
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + appsName + "\n");
			
			// The license section is appended only when buildLicenseInfo produced something, which
			// requires the license-text marker.
			String licStr = buildLicenseInfo();
			if (licStr.length() > 0)
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + licStr + "\n");
			
			// Incremented only when every step above completed without an exception.
			checkCount++;
		}
		catch (Exception e)
		{
		
		}
		return sb;
	}

	/**
	 * Builds the usage section of the report when the decoded license text contains a marker, and
	 * returns an empty string otherwise or on any exception. It counts which edition markers
	 * appear, parses an entitlement number, and then reads each license tracker and the protocol
	 * usage tracker through a key built from ModuleConnect.lc. The values are joined into five
	 * sections, rep1 to rep5. Every tracker read is followed by a check that can end the JVM with
	 * exit code 1.
	 */
	private final String buildLicenseInfo()
	{
		String licenseInfo = "";
		try
		{
			String algorithm = (String)MediaStreamBase.sinfo.get("");
			String auth = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), algorithm);
			if (auth.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int rev10C = 0;
				int rev7C = 0;
				int rev4C = 0;
				int revBR = 0;
				int revPEntitlements = 0;
				
				// indexOf > 0 counts a marker only after the first character, so a marker at
				// position 0 is not counted. rev10C, rev7C and rev4C each count two markers, and
				// the reports later test them against 2, so both markers must be present.
				if (auth.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					rev10C++;
				if (auth.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					rev10C++;
				if (auth.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					rev7C++;
				if (auth.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					rev7C++;
				if (auth.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					rev4C++;
				if (auth.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					rev4C++;
				if (auth.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					revBR++;
				
				// Splits the license text into entries and each entry into a name and a value. The
				// value of a matching entry is parsed as the entitlement count; a non-numeric
				// value throws, and the catch then returns an empty section.
				String[] authArr = auth.split(Base64.getChars(1420 / 235, ""));
				for(int j=0;j<authArr.length;j++)
				{
					String[] authParts = authArr[j].split(JSON.endsWith("", 8 + 24));
					if (authParts.length == 2 && authParts[0].equals(""))
						revPEntitlements = Integer.parseInt(authParts[1]);
				}
				
				Server server = Server.getInstance();
				// Two byte masks from sinfo. chkSum is lc XOR both masks, at offsets 11 and 6; for
				// a 16-byte adiff0, i = 0 uses byte (0 + 11) % 16 = 11 and i = 10 uses byte 21 %
				// 16 = 5.
				byte[] adiff0 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(-40 - 57, ""))).toByteArray();
				byte[] adiff1 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(89 + 48, ""))).toByteArray();
				byte[] chkSum = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, chkSum, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					chkSum[i] ^= adiff0[(i + 0xb) % adiff0.length];
					chkSum[i] ^= adiff1[(i + 0x6) % adiff1.length];
				}

				// protocol usage counters
				Server.ProtocolUsageSessionTracker usageTracker = server.getProtocolUsageTracker();
				// Each tracker gets a fresh key: lc XOR adiff0 only, without the adiff1 term. The
				// comparison after getAndClear therefore passes only if the array afterwards
				// equals lc XOR both masks; any other content ends the JVM with exit code 1 after
				// logging the two differing bytes.
				byte[] usageKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, usageKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					usageKey[i] ^= adiff0[(i + 0xb) % adiff0.length];
				// The result is indexed [1][0] to [1][47] when rep4 is built, and a null result
				// leaves that section without values.
				boolean[][] protocolUsage = usageTracker.getAndClear(usageKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					if (usageKey[i] != chkSum[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.getChars(9 - -16, "") + usageKey[i] + "" + chkSum[i]);
						System.exit(1);
					}
				
				// The same key-and-verify pattern repeats for every tracker below, each selected
				// by its number. A null result from a tracker only leaves its fields out of the
				// report.
				Server.LicenseSessionTracker liveConnHoursTracker = server.getLicenseTracker(11);
				byte[] liveConnHoursKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, liveConnHoursKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					liveConnHoursKey[i] ^= adiff0[(i + 0xb) % adiff0.length];
				long[] liveConnHours = liveConnHoursTracker.getAndClear(liveConnHoursKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					if (liveConnHoursKey[i] != chkSum[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.getChars(880 / 251, "") + liveConnHoursKey[i] + "" + chkSum[i]);
						System.exit(1);
					}

				Server.LicenseSessionTracker vodConnHoursTracker = server.getLicenseTracker(12);
				byte[] vodConnHoursKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vodConnHoursKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					vodConnHoursKey[i] ^= adiff0[(i + 0xb) % adiff0.length];
				long[] vodConnHours = vodConnHoursTracker.getAndClear(vodConnHoursKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					if (vodConnHoursKey[i] != chkSum[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -2 + 51) + vodConnHoursKey[i] + "" + chkSum[i]);
						System.exit(1);
					}

				Server.LicenseSessionTracker liveBytesTracker = server.getLicenseTracker(14);
				byte[] liveBytesKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, liveBytesKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					liveBytesKey[i] ^= adiff0[(i + 0xb) % adiff0.length];
				long[] liveBytesMByte = liveBytesTracker.getAndClear(liveBytesKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					if (liveBytesKey[i] != chkSum[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.getChars(454 / 113, "") + liveBytesKey[i] + "" + chkSum[i]);
						System.exit(1);
					}

				Server.LicenseSessionTracker vodBytesTracker = server.getLicenseTracker(15);
				byte[] vodBytesKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vodBytesKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					vodBytesKey[i] ^= adiff0[(i + 0xb) % adiff0.length];
				long[] vodBytesMByte = vodBytesTracker.getAndClear(vodBytesKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					if (vodBytesKey[i] != chkSum[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.getChars(-3 - 54, "") + vodBytesKey[i] + "" + chkSum[i]);
						System.exit(1);
					}

				Server.LicenseSessionTracker liveBytesOutTracker = server.getLicenseTracker(16);
				byte[] liveBytesOutKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, liveBytesOutKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					liveBytesOutKey[i] ^= adiff0[(i + 0xb) % adiff0.length];
				long[] liveBytesOutMByte = liveBytesOutTracker.getAndClear(liveBytesOutKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					if (liveBytesOutKey[i] != chkSum[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 27 * 55) + liveBytesOutKey[i] + "" + chkSum[i]);
						System.exit(1);
					}

				Server.LicenseSessionTracker vodBytesOutTracker = server.getLicenseTracker(17);
				byte[] vodBytesOutKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vodBytesOutKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					vodBytesOutKey[i] ^= adiff0[(i + 0xb) % adiff0.length];
				long[] vodBytesOutMByte = vodBytesOutTracker.getAndClear(vodBytesOutKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					if (vodBytesOutKey[i] != chkSum[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.getChars(-60 - -59, "") + vodBytesOutKey[i] + "" + chkSum[i]);
						System.exit(1);
					}

				Server.LicenseSessionTracker mainStreamConnsTracker = server.getLicenseTracker(18);
				byte[] mainStreamConnsKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, mainStreamConnsKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					mainStreamConnsKey[i] ^= adiff0[(i + 0xb) % adiff0.length];
				long[] mainStreamConns = mainStreamConnsTracker.getAndClear(mainStreamConnsKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					if (mainStreamConnsKey[i] != chkSum[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.getChars(-34 - 54, "") + mainStreamConnsKey[i] + "" + chkSum[i]);
						System.exit(1);
					}

				Server.LicenseSessionTracker mainStreamBytesTracker = server.getLicenseTracker(19);
				byte[] mainStreamBytesKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, mainStreamBytesKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					mainStreamBytesKey[i] ^= adiff0[(i + 0xb) % adiff0.length];
				long[] mainStreamBytes = mainStreamBytesTracker.getAndClear(mainStreamBytesKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					if (mainStreamBytesKey[i] != chkSum[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 29 * 19) + mainStreamBytesKey[i] + "" + chkSum[i]);
						System.exit(1);
					}

				Server.LicenseSessionTracker connInHoursTracker = server.getLicenseTracker(13);
				byte[] connInHoursKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, connInHoursKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					connInHoursKey[i] ^= adiff0[(i + 0xb) % adiff0.length];
				long[] connInHours = connInHoursTracker.getAndClear(connInHoursKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					if (connInHoursKey[i] != chkSum[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 588 / 116) + connInHoursKey[i] + "" + chkSum[i]);
						System.exit(1);
					}

				Server.LicenseSessionTracker connBytesOutTracker = server.getLicenseTracker(1);
				byte[] connBytesOutKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, connBytesOutKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					connBytesOutKey[i] ^= adiff0[(i + 0xb) % adiff0.length];
				long[] connBytesOut = connBytesOutTracker.getAndClear(connBytesOutKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					if (connBytesOutKey[i] != chkSum[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -15 - 19) + connBytesOutKey[i] + "" + chkSum[i]);
						System.exit(1);
					}

				Server.LicenseSessionTracker connBytesInTracker = server.getLicenseTracker(2);
				byte[] connBytesInKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, connBytesInKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					connBytesInKey[i] ^= adiff0[(i + 0xb) % adiff0.length];
				long[] connBytesIn = connBytesInTracker.getAndClear(connBytesInKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					if (connBytesInKey[i] != chkSum[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 24 - -20) + connBytesInKey[i] + "" + chkSum[i]);
						System.exit(1);
					}
				
				// rep1 carries the edition flag (rev4C must reach 2), the entitlement count and
				// the rev-BR flag, followed by three values from each non-null tracker, in a fixed
				// order. The receiver relies on that order.
				StringBuffer rep1	= new StringBuffer();
				rep1.append("");
				rep1.append(JSON.endsWith("", 57 * 15));
				rep1.append(Base64.getChars(19 - -13, "") + (rev4C >= 2 ? Base64.getChars(559 / 94, "") : JSON.endsWith("", -43 - -5)) + "");
				rep1.append(Base64.getChars(13 * 61, "") + revPEntitlements + "");
				rep1.append(Base64.getChars(31 - 4, "") + (revBR > 0 ? Base64.getChars(471 / 117, "") : JSON.endsWith("", 17 * 21)) + "");
				// Each tracker result is read at indexes 0, 1 and 2, so a non-null array must have
				// at least three elements.
				if (connBytesOut != null)
				{
					rep1.append(Base64.getChars(669 / 106, "") + connBytesOut[0] + "");
					rep1.append(Base64.getChars(22 - 1, "") + connBytesOut[1] + "");
					rep1.append(Base64.getChars(250 / 69, "") + connBytesOut[2] + "");
				}
				if (connBytesIn != null)
				{
					rep1.append(Base64.getChars(43 - 10, "") + connBytesIn[0] + "");
					rep1.append(Base64.getChars(1028 / 170, "") + connBytesIn[1] + "");
					rep1.append(Base64.getChars(272 / 64, "") + connBytesIn[2] + "");
				}
				if (liveConnHours != null)
				{
					rep1.append(JSON.endsWith("", 65 - 49) + liveConnHours[0] + "");
					rep1.append(Base64.getChars(14 + 20, "") + liveConnHours[1] + "");
					rep1.append(JSON.endsWith("", 52 - 51) + liveConnHours[2] + "");
				}
				if (vodConnHours != null)
				{
					rep1.append(JSON.endsWith("", 835 / 150) + vodConnHours[0] + "");
					rep1.append(Base64.getChars(802 / 186, "") + vodConnHours[1] + "");
					rep1.append(JSON.endsWith("", 33 * 9) + vodConnHours[2] + "");
				}
				if (connInHours != null)
				{
					rep1.append(JSON.endsWith("", 1235 / 223) + connInHours[0] + "");
					rep1.append(Base64.getChars(185 / 54, "") + connInHours[1] + "");
					rep1.append(JSON.endsWith("", 42 + 6) + connInHours[2] + "");
				}
				if (liveBytesMByte != null)
				{
					rep1.append(JSON.endsWith("", -30 + 102) + liveBytesMByte[0] + "");
					rep1.append(JSON.endsWith("", 88 + 74) + liveBytesMByte[1] + "");
					rep1.append(Base64.getChars(610 / 173, "") + liveBytesMByte[2] + "");
				}
				if (vodBytesMByte != null)
				{
					rep1.append(JSON.endsWith("", 23 * 5) + vodBytesMByte[0] + "");
					rep1.append(JSON.endsWith("", 121 + 36) + vodBytesMByte[1] + "");
					rep1.append(JSON.endsWith("", 20 + 68) + vodBytesMByte[2] + "");
				}
				if (liveBytesOutMByte != null)
				{
					rep1.append(JSON.endsWith("", -61 + 102) + liveBytesOutMByte[0] + "");
					rep1.append(JSON.endsWith("", 3 * 21) + liveBytesOutMByte[1] + "");
					rep1.append(JSON.endsWith("", 11 * 11) + liveBytesOutMByte[2] + "");
				}
				if (vodBytesOutMByte != null)
				{
					rep1.append(JSON.endsWith("", -19 - 12) + vodBytesOutMByte[0] + "");
					rep1.append(JSON.endsWith("", 1368 / 196) + vodBytesOutMByte[1] + "");
					rep1.append(Base64.getChars(49 * 9, "") + vodBytesOutMByte[2] + "");
				}
				if (mainStreamConns != null)
				{
					rep1.append(JSON.endsWith("", 23 - -41) + mainStreamConns[0] + "");
					rep1.append(Base64.getChars(23 * 33, "") + mainStreamConns[1] + "");
					rep1.append(Base64.getChars(-8 - 14, "") + mainStreamConns[2] + "");
				}
				if (mainStreamBytes != null)
				{
					rep1.append(Base64.getChars(1096 / 166, "") + mainStreamBytes[0] + "");
					rep1.append(JSON.endsWith("", -5 - -39) + mainStreamBytes[1] + "");
					rep1.append(Base64.getChars(543 / 131, "") + mainStreamBytes[2] + "");
				}
				// Drops the final character, which is the separator left by the last append. rep1
				// always has content by this point, so the length never goes below zero.
				rep1.setLength(rep1.length() - 1);
				rep1.append("");

				// The DRM tracker is read with the same key check. Only rdrm[1] is used, as a
				// yes/no flag meaning "greater than zero".
				Server.LicenseSessionTracker drmTracker	= server.getLicenseTracker(3);
				byte[] adrm = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, adrm, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					adrm[i] ^= adiff0[(i + 0xb) % adiff0.length];
				long[] rdrm = drmTracker.getAndClear(adrm);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					if (adrm[i] != chkSum[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.getChars(15 - 5, "") + adrm[i] + "" + chkSum[i]);
						System.exit(1);
					}

				// fill rep2 buffer
				StringBuffer rep2	= new StringBuffer();
				rep2.append("");
				rep2.append(Base64.getChars(55 + 1, ""));
				rep2.append(Base64.getChars(-54 - 14, "") + (rev7C >= 2 ? JSON.endsWith("", -51 - 24) : JSON.endsWith("", 100 + 90)) + "");
				if (rdrm != null)
					rep2.append(JSON.endsWith("", 291 / 70) + (rdrm[1] > 0L ? JSON.endsWith("", 53 * 25) : Base64.getChars(24 + 45, "")) + "");
				rep2.setLength(rep2.length() - 1);
				rep2.append("");

				// The five trackers below are read with the same key check, and each contributes
				// only a yes/no flag derived from element 1.
				Server.LicenseSessionTracker drmtcTracker	= server.getLicenseTracker(4);
				byte[] adrmtc = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, adrmtc, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					adrmtc[i] ^= adiff0[(i + 0xb) % adiff0.length];
				long[] _drmtc = drmtcTracker.getAndClear(adrmtc);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					if (adrmtc[i] != chkSum[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.getChars(37 * 43, "") + adrmtc[i] + "" + chkSum[i]);
						System.exit(1);
					}

				Server.LicenseSessionTracker plbTracker	= server.getLicenseTracker(9);
				byte[] ahtoplb = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, ahtoplb, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					ahtoplb[i] ^= adiff0[(i + 0xb) % adiff0.length];
				long[] _plbc = plbTracker.getAndClear(ahtoplb);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					if (ahtoplb[i] != chkSum[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.getChars(85 - 51, "") + ahtoplb[i] + "" + chkSum[i]);
						System.exit(1);
					}

				Server.LicenseSessionTracker wtTracker	= server.getLicenseTracker(5);
				byte[] ahtowt = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, ahtowt, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					ahtowt[i] ^= adiff0[(i + 0xb) % adiff0.length];
				long[] _wtc = wtTracker.getAndClear(ahtowt);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					if (ahtowt[i] != chkSum[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.getChars(35 - -56, "") + ahtowt[i] + "" + chkSum[i]);
						System.exit(1);
					}

				Server.LicenseSessionTracker wmxTracker	= server.getLicenseTracker(10);
				byte[] ahtowmx = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, ahtowmx, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					ahtowmx[i] ^= adiff0[(i + 0xb) % adiff0.length];
				long[] _wmxc = wmxTracker.getAndClear(ahtowmx);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					if (ahtowmx[i] != chkSum[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.getChars(61 * 43, "") + ahtowmx[i] + "" + chkSum[i]);
						System.exit(1);
					}

				Server.LicenseSessionTracker rtspTracker	= server.getLicenseTracker(6);
				byte[] ahtortsp = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, ahtortsp, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					ahtortsp[i] ^= adiff0[(i + 0xb) % adiff0.length];
				long[] _rtspc = rtspTracker.getAndClear(ahtortsp);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					if (ahtortsp[i] != chkSum[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 39 - -19) + ahtortsp[i] + "" + chkSum[i]);
						System.exit(1);
					}

				Server.LicenseSessionTracker mobTracker	= server.getLicenseTracker(7);
				byte[] ahtomob = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, ahtomob, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					ahtomob[i] ^= adiff0[(i + 0xb) % adiff0.length];
				long[] _mobc = mobTracker.getAndClear(ahtomob);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					if (ahtomob[i] != chkSum[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 15 * 11) + ahtomob[i] + "" + chkSum[i]);
						System.exit(1);
					}

				// rep3 holds the rev10C edition flag and one flag for each of the six trackers
				// read above, appended only when the tracker returned a result.
				StringBuffer rep3	= new StringBuffer();
				rep3.append("");
				rep3.append(Base64.getChars(-44 - 52, ""));
				rep3.append(JSON.endsWith("", 588 / 90) + (rev10C >= 2 ? Base64.getChars(37 * 23, "") : Base64.getChars(95 + 88, "")) + "");
				if (_drmtc != null)
					rep3.append(Base64.getChars(429 / 104, "") + (_drmtc[1] > 0L ? JSON.endsWith("", 314 / 97) : JSON.endsWith("", 27 * 17)) + "");
				if (_wtc != null)
					rep3.append(Base64.getChars(60 + 62, "") + (_wtc[1] > 0L ? JSON.endsWith("", 105 + 103) : Base64.getChars(61 * 5, "")) + "");
				if (_rtspc != null)
					rep3.append(Base64.getChars(-38 - 32, "") + (_rtspc[1] > 0L ? Base64.getChars(28 - -8, "") : Base64.getChars(885 / 208, "")) + "");
				if (_mobc != null)
					rep3.append(Base64.getChars(37 * 63, "") + (_mobc[1] > 0L ? Base64.getChars(333 / 76, "") : Base64.getChars(180 / 32, "")) + "");
				if (_plbc != null)
					rep3.append(Base64.getChars(11 + 51, "") + (_plbc[1] > 0L ? Base64.getChars(-60 - 28, "") : JSON.endsWith("", -47 - 52)) + "");
				if (_wmxc != null)
					rep3.append(JSON.endsWith("", 31 * 47) + (_wmxc[1] > 0L ? Base64.getChars(55 - -42, "") : Base64.getChars(45 * 37, "")) + "");
				rep3.setLength(rep3.length() - 1);
				rep3.append("");

				// rep4 lists the 48 protocol usage flags of row 1. Entry 11 is appended before
				// entry 10, and the field order follows the order of these appends.
				StringBuffer rep4	= new StringBuffer();
				rep4.append("");
				rep4.append(Base64.getChars(20 - 22, ""));
				if (protocolUsage != null)
				{
					rep4.append(JSON.endsWith("", 45 * 47) + protocolUsage[1][0] + "");
					rep4.append(Base64.getChars(278 / 49, "") + protocolUsage[1][1] + "");
					rep4.append(JSON.endsWith("", 5 * 15) + protocolUsage[1][2] + "");
					rep4.append(Base64.getChars(58 - 25, "") + protocolUsage[1][3] + "");
					rep4.append(JSON.endsWith("", 703 / 204) + protocolUsage[1][4] + "");
					rep4.append(Base64.getChars(102 + 42, "") + protocolUsage[1][5] + "");
					rep4.append(JSON.endsWith("", -54 - -10) + protocolUsage[1][6] + "");
					rep4.append(JSON.endsWith("", 41 + 9) + protocolUsage[1][7] + "");
					rep4.append(JSON.endsWith("", 1139 / 252) + protocolUsage[1][8] + "");
					rep4.append(JSON.endsWith("", 27 * 59) + protocolUsage[1][9] + "");
					rep4.append(Base64.getChars(51 - 16, "") + protocolUsage[1][11] + "");
					rep4.append(Base64.getChars(-20 - -5, "") + protocolUsage[1][10] + "");
					rep4.append(Base64.getChars(45 * 35, "") + protocolUsage[1][12] + "");
					rep4.append(JSON.endsWith("", 19 * 47) + protocolUsage[1][13] + "");
					rep4.append(Base64.getChars(33 * 17, "") + protocolUsage[1][14] + "");
					rep4.append(Base64.getChars(1 + 1, "") + protocolUsage[1][15] + "");
					rep4.append(JSON.endsWith("", -14 - 2) + protocolUsage[1][16] + "");
					rep4.append(Base64.getChars(102 - 43, "") + protocolUsage[1][17] + "");
					rep4.append(JSON.endsWith("", 475 / 70) + protocolUsage[1][18] + "");
					rep4.append(JSON.endsWith("", -20 - -4) + protocolUsage[1][19] + "");
					rep4.append(Base64.getChars(469 / 87, "") + protocolUsage[1][20] + "");
					rep4.append(Base64.getChars(58 - 2, "") + protocolUsage[1][21] + "");
					rep4.append(Base64.getChars(1030 / 224, "") + protocolUsage[1][22] + "");
					rep4.append(JSON.endsWith("", -9 - -35) + protocolUsage[1][23] + "");
					rep4.append(Base64.getChars(81 + 41, "") + protocolUsage[1][24] + "");
					rep4.append(JSON.endsWith("", 846 / 185) + protocolUsage[1][25] + "");
					rep4.append(Base64.getChars(-29 - -52, "") + protocolUsage[1][26] + "");
					rep4.append(Base64.getChars(123 - 28, "") + protocolUsage[1][27] + "");
					rep4.append(JSON.endsWith("", 41 * 49) + protocolUsage[1][28] + "");
					rep4.append(JSON.endsWith("", 40 - -19) + protocolUsage[1][29] + "");
					rep4.append(Base64.getChars(-19 - -36, "") + protocolUsage[1][30] + "");
					rep4.append(Base64.getChars(-34 - -19, "") + protocolUsage[1][31] + "");
					rep4.append(Base64.getChars(38 + 54, "") + protocolUsage[1][32] + "");
					rep4.append(Base64.getChars(53 * 51, "") + protocolUsage[1][33] + "");
					rep4.append(JSON.endsWith("", -10 - 12) + protocolUsage[1][34] + "");
					rep4.append(Base64.getChars(36 + 74, "") + protocolUsage[1][35] + "");
					rep4.append(JSON.endsWith("", 25 - 51) + protocolUsage[1][36] + "");
					rep4.append(JSON.endsWith("", 56 - 54) + protocolUsage[1][37] + "");
					rep4.append(JSON.endsWith("", -44 - 54) + protocolUsage[1][38] + "");
					rep4.append(Base64.getChars(-2 - -54, "") + protocolUsage[1][39] + "");
					rep4.append(JSON.endsWith("", 26 - -29) + protocolUsage[1][40] + "");
					rep4.append(JSON.endsWith("", 90 + 110) + protocolUsage[1][41] + "");
					rep4.append(Base64.getChars(515 / 96, "") + protocolUsage[1][42] + "");
					rep4.append(JSON.endsWith("", 94 - 67) + protocolUsage[1][43] + "");
					rep4.append(Base64.getChars(39 * 33, "") + protocolUsage[1][44] + "");
					rep4.append(JSON.endsWith("", 39 - 6) + protocolUsage[1][45] + "");
					rep4.append(JSON.endsWith("", -59 - 10) + protocolUsage[1][46] + "");
					rep4.append(Base64.getChars(19 * 25, "") + protocolUsage[1][47] + "");
					// The trailing separator is trimmed only when values were appended; otherwise
					// the section keeps its header unchanged.
					rep4.setLength(rep4.length() - 1);
				}
				rep4.append("");
				
				// rep5 adds up to three system properties, each wrapped in its own prefix and
				// suffix and skipped when unset or unreadable.
				StringBuffer rep5	= new StringBuffer();
				rep5.append("");
				rep5.append(JSON.endsWith("", 17 * 7));
				try
				{
					String prsStr = System.getProperty(JSON.endsWith("", 86 + 47));
					if (prsStr != null)
						rep5.append(Base64.getChars(25 * 43, "") + prsStr + Base64.getChars(45 * 59, ""));
				}
				catch(Exception e)
				{
					
				}
				try
				{
					String prsStr = System.getProperty(Base64.getChars(41 * 17, ""));
					if (prsStr != null)
						rep5.append(Base64.getChars(76 - 48, "") + prsStr + Base64.getChars(5 * 47, ""));
				}
				catch(Exception e)
				{
					
				}
				try
				{
					String prsStr = System.getProperty(JSON.endsWith("", 490 / 83));
					if (prsStr != null)
						rep5.append(JSON.endsWith("", 843 / 182) + prsStr + Base64.getChars(49 * 21, ""));
				}
				catch(Exception e)
				{
					
				}
				// Always removes one character, which is the suffix of the last property appended,
				// or the header's last character when none was appended.
				rep5.setLength(rep5.length() - 1);
				rep5.append("");
				
				// The five sections are concatenated into one string, which buildReport writes as
				// a single report line.
				licenseInfo = "" + rep1.toString() + "" + rep2.toString() + "" + rep3.toString() + "" + rep4.toString() + "" + rep5.toString() + "";
				// The assembled section is also written to the server log at info level, but only
				// when a boolean server property is set to true; it defaults to false.
				if (Server.getInstance().getProperties().getPropertyBoolean(JSON.endsWith("", 31 * 29), false))
					WMSLoggerFactory.getLogger(Server.class).info(Base64.getChars(63 + 9, "") + licenseInfo.replace("", ""));
			}
		}
		catch (Exception e)
		{
			
		}
		return licenseInfo;
	}
	
	// log entries to be sent later; these are stored encrypted on the local filesystem
	class DelayedLogLine
	{
		/**
		 * timestamp is what saveDelayedLogs stores, as epoch milliseconds. formattedTime is filled
		 * only by loadDelayedLogs and is sent with the replayed report. message is the full
		 * plain-text report.
		 */
		Date timestamp = null;
		String formattedTime = null;
		String message = null;
	}

	/**
	 * The file lies under the server home at a fixed relative name. When the home is unknown the
	 * result is null, and verifyLogFile, loadDelayedLogs and saveDelayedLogs then all do nothing.
	 */
	private final File getLogFile()
	{
		File logFile = null;
		String serverHome = Bootstrap.getServerHome(2);
		if (serverHome != null)
		{
			String wmsLicenseFileName = serverHome + Base64.getChars(108 - 24, "");
			logFile = new File(wmsLicenseFileName);
		}
		return logFile;
	}

	/**
	 * Tests that the delayed-log file can be written and read back. It appends a line made of a
	 * fixed prefix and a random long, rereads the file and returns true only if that exact trimmed
	 * line is found. Any failure returns false, and performLicenseCheck then skips saving the
	 * offline report. The test line stays in the file.
	 */
	private final boolean verifyLogFile()
	{
		boolean returnValue = false;
		try
		{

			File logFile = getLogFile();
			if (logFile != null)
			{
				// write out test line
				Random random = new Random(System.currentTimeMillis());
				// The random generator is seeded from the clock, so each call writes a different
				// test value, and an older test line cannot satisfy a newer check.
				long testLong = random.nextLong();
				String testLine = Base64.getChars(35 * 43, "") + testLong;
				
				BufferedWriter writer = null; 
				try
				{
					// Opened in append mode so the encrypted report lines already in the file are
					// kept.
					writer = new BufferedWriter(new FileWriter(logFile, true));
					writer.write(testLine + "\n");
				}
				catch (Exception e) 
				{
					
				}
				try
				{
					if (writer != null)
						writer.close();
					writer = null;
				}
				catch(Exception e)
				{
					
				}

				// check test line exists
				List<String> lineList = new ArrayList<String>();
				BufferedReader reader = null;
				try
				{
					reader =  new BufferedReader(new FileReader(logFile));
					String lineStr = null;     
					while((lineStr = reader.readLine()) != null)
					{
						lineStr = lineStr.trim();
						if (lineStr.length() > 0)
						{
							if (!lineStr.startsWith(""))
								continue;
							lineList.add(lineStr);
						}
					} 			
				}
				catch (Exception e)
				{
					
				}
				try
				{
					if (reader != null)
						reader.close();
					reader = null;
				}
				catch(Exception e)
				{
					
				}
				if (lineList.contains(testLine))
					returnValue = true;
			}
		}
		catch (Exception e)
		{
			
		}
		return returnValue;
	}

	/**
	 * Reads the delayed-log file, deletes it, and decrypts and parses its lines into entries.
	 * Loading consumes the file, so any entry that is not then sent must be saved again by the
	 * caller; checkServer and saveDelayedLogs both do this. A missing file gives an empty list,
	 * and so does a missing admin GUID, although the file has been deleted by then.
	 */
	private final List<DelayedLogLine> loadDelayedLogs()
	{
		List<DelayedLogLine> delayedLines = new ArrayList<DelayedLogLine>();
		try
		{
			File logFile = getLogFile();
			if (logFile != null)
			{
				if (!logFile.exists())
					return delayedLines;

				List<String> lineList = new ArrayList<String>();
				BufferedReader reader = null;
				try
				{
					reader =  new BufferedReader(new FileReader(logFile));
					String lineStr = null;     
					while((lineStr = reader.readLine()) != null)
					{
						lineStr = lineStr.trim();
						if (lineStr.length() > 0)
						{
							if (lineStr.startsWith(""))
								continue;
							lineList.add(lineStr);
						}
					} 			
				}
				catch (Exception e)
				{
					
				}
				try
				{
					if (reader != null)
						reader.close();
					reader = null;
				}
				catch(Exception e)
				{
					
				}

				// try to delete log file
				try
				{
					// The file is deleted before any decryption, so lines that fail to decrypt or
					// parse are dropped for good.
					logFile.delete();
				}
				catch(Exception e)
				{
					
				}		
				
				if (lineList.size()>0)
				{
					String adminGUID = Server.getInstance().getAdminGUID();
					if (adminGUID != null)
					{
						// generate key
						byte[] key = MD5DigestUtils.generateHashBytes(adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						for(String line : lineList)
						{
							try
							{
								// RC4 encryption and decryption are the same keystream XOR, so
								// encrypt decrypts here. A fresh cipher for each line restarts the
								// keystream, which matches saveDelayedLogs encrypting every line
								// from the start of the keystream.
								RC4 cipher = new RC4();
								cipher.setKey(key, 0, 16);
								// If the line is not valid hex, the exception leaves it as the raw
								// hex text, which then fails the prefix and suffix test below and
								// is skipped.
								byte[] b = BufferUtils.decodeHexString(line);
								cipher.encrypt(b, 0, b.length);
								line = new String(b);
							}
							catch(Exception e)
							{
								
							}
							if (line != null && line.startsWith(JSON.endsWith("", 913 / 211)) && line.endsWith(JSON.endsWith("", 95 + 66)))
							{
								// A decrypted line needs at least four fields: field 2 holds the
								// time in epoch milliseconds and field 3 the Base64 report.
								String ls[]	= line.split(Base64.getChars(46 - -50, ""));
								if (ls.length >= 4)
								{
									long ts = 0;
									try
									{
										// An unparsable time leaves ts at 0, and the entry is
										// still kept, with a time of 0 ms since the epoch.
										ts = Long.parseLong(ls[2]);
									}
									catch(Exception e)
									{
										
									}
									Date d	= null;
									String s	= null;
									try
									{
										d = new Date(ts);
										s	= new String(Base64.decode(ls[3]));
									}
									catch(Exception e1)
									{
										
									}
									if (d != null && s != null)
									{
										DelayedLogLine dLine		= new DelayedLogLine();
										// The time is formatted in GMT and a fixed suffix is
										// appended; sendReport sends this text as the original
										// timestamp of the replayed report.
										FastDateFormat gmtTimeFmt	= FastDateFormat.getInstance(JSON.endsWith("", 1390 / 240), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
										dLine.timestamp			= d;
										dLine.formattedTime		= gmtTimeFmt.format(d) + JSON.endsWith("", 19 - -22);
										dLine.message				= s;
										delayedLines.add(dLine);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			
		}
		return delayedLines;
	}
	
	/**
	 * Adds entries to the delayed-log file, keeping only the newest ten. It first loads (and so
	 * deletes) the file, appends the new entries after the old ones and drops entries from the
	 * front. The merged list is then written back as one hex line per entry, each RC4-encrypted
	 * with the key derived from the admin GUID. With no admin GUID nothing is written, and the new
	 * entries are lost.
	 */
	private final void saveDelayedLogs(List<DelayedLogLine> dLines)
	{
		try
		{
			File logFile = getLogFile();
			if (logFile != null)
			{
				String adminGUID = Server.getInstance().getAdminGUID();
				if (adminGUID != null)
				{
					// grab any existing dlines in logfile
					List<DelayedLogLine> oldLines = loadDelayedLogs();
					if (oldLines != null)
					{
						// add them to list to be saved
						oldLines.addAll(dLines);
						// save no more than 10 lines to log
						while(oldLines.size()>10)
							oldLines.remove(0);
						dLines = oldLines;
						// generate key
						byte[] key = MD5DigestUtils.generateHashBytes(adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						BufferedWriter writer = null; 
						try
						{
							writer = new BufferedWriter(new FileWriter(logFile, true));
							for(DelayedLogLine dLine : dLines)
							{
								// Entries without a message or a timestamp are skipped silently.
								if (dLine.message == null || dLine.timestamp == null)
									continue;
								String base64Msg = Base64.encodeBytes(dLine.message.getBytes(), 8);
								// The plain line is a fixed prefix, the epoch milliseconds, the
								// Base64 message and a fixed suffix, which is the layout
								// loadDelayedLogs checks and splits.
								String ds	= JSON.endsWith("", 76 - 19) + dLine.timestamp.getTime() + "" + base64Msg + JSON.endsWith("", 1006 / 206);
								// One fresh cipher per line, so each line can be decrypted on its
								// own, starting from the beginning of the keystream.
								RC4 cipher = new RC4();
								cipher.setKey(key, 0, 16);
								byte[] ds1 = ds.getBytes();
								cipher.encrypt(ds1, 0, ds1.length);
								String hexStr = BufferUtils.encodeHexString(ds1);
								writer.write(hexStr + "\n");
							}
						}
						catch (Exception e)
						{
							
						}
						try
						{
							if (writer != null)
								writer.close();
							writer = null;
						}
						catch(Exception e2)
						{
							
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		
		}
	}
	
	/**
	 * Fourth stage of a server check: uploads one report as the request body. It appends to the
	 * caller's buffer a line saying whether the report is a replayed one and, if so, its original
	 * timestamp. The text is then encrypted with the session key and sent with the protocol fields
	 * and cookies as headers. It returns 0 on success, 1 on an unexpected exception, 4 when the
	 * request fails and 5 when the reply's check header has the wrong value.
	 */
	private final int sendReport(String requestUrl, SubSes session, StringBuffer report, boolean loadedLogs, String loadedLogTs)
	{
		int status = 1;
		try
		{
			Map<String, List<String>> responseHeaderMap	= new HashMap<String, List<String>>();
			Map<String, String> requestHeaderMap		= new HashMap<String, String>();

			Map<String, String> m		= new HashMap<String, String>();

			m.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			m.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));

			// put query string into request headers
			requestHeaderMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(m));

			// put cookies into request headers
			requestHeaderMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

			// Changes the caller's StringBuffer; checkServer passes a fresh buffer for every
			// upload, so these lines are never appended twice.
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (loadedLogs ? JSON.endsWith("", -42 - -54) : Base64.getChars(47 * 17, "")) + "\n");
			if (loadedLogs)
				report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + loadedLogTs + "\n");

			byte[] b1 = report.toString().getBytes();
			// Encrypting with the key from exchangeKeys means this works only on a session that
			// has passed that stage.
			String reportStr = session.encodeToStr(b1, 0, b1.length);

			try
			{
				sendRequest(requestUrl, Base64.getChars(993 / 231, ""), reportStr.getBytes(), requestHeaderMap, responseHeaderMap);
			}
			catch(Exception e)
			{
				return 4;
			}

			// grab cookies from response headers
			Map<String, String> headers = session.processHeaders(responseHeaderMap);
			if (!headers.get(JSON.endsWith("", 5 * 41))
							.equals(Base64.getChars(29 * 3, "")))
				return 5;
			status = 0;
		}
		catch(Exception e)
		{

		}
		return status;
	}

	/**
	 * Compares the caller's array with lc XOR adiff0 at offset 11, byte by byte. On each
	 * mismatched byte it prints the license banner and, unless the license text contains a marker,
	 * logs an error and exits with code 10. With the marker present the loop goes on, so the
	 * banner is printed once for each mismatched byte. The array must be at least as long as lc.
	 */
	private final void verifyChecksum(byte[] chkSum)
	{
		// verify checksum
		byte[] checksumGen = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, checksumGen, 0, ModuleConnect.lc.length);

		byte[] adiff0 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(47 * 33, ""))).toByteArray();

		// For a 16-byte adiff0, byte i uses mask byte (i + 11) % 16; for example, i = 7 uses byte
		// 2.
		for(int i=0;i<checksumGen.length;i++)
			checksumGen[i] ^= adiff0[(i + 0xb) % adiff0.length];

		for(int i=0;i<ModuleConnect.lc.length;i++)
			if (chkSum[i] != checksumGen[i])
			{
				printLicenseError();
				String algorithm = (String)MediaStreamBase.sinfo.get("");
				String auth = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), algorithm);
				if (auth.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.getChars(28 + 78, ""));
					System.exit(10);
				}
			}
	}

	/**
	 * Background recheck started by pg. It runs one performLicenseCheck, clears the running flag
	 * and thread reference under the owner's lock so that pg can schedule the next check, and then
	 * acts on the result. Status 8 prints the trial banner. Status 4 with no success so far is
	 * tested against the offline grace hours and becomes 9 once they are used up. Statuses 7, 8
	 * and 9 end the JVM with exit code 10.
	 */
	class MR extends Thread
	{
		SubCL owner = null;
		public MR(SubCL owner)
		{
			this.owner = owner;
		}

		@Override
		public void run()
		{
			// The check runs outside any lock, so pg calls on other threads are not blocked during
			// the network exchange; pg still will not start a second thread, because threadRunning
			// stays true.
			int life = owner.performLicenseCheck();
			synchronized(owner)
			{
				owner.threadRunning = false;
				owner.checkThread = null;
			}
			if (life == 0)
				successCount++;
			if (life == 8)
				printTrialError();
			// on a connection failure with no earlier success, keep running only within the licensed number of hours
			if (life == 4 && successCount<=0)
			{
				// An absent marker leaves bExpired false, so offline operation continues. A marker
				// with zero or unparsable hours, or any exception while reading it, counts as
				// expired.
				boolean bExpired = false;
				try
				{
					String algorithm = (String)MediaStreamBase.sinfo.get("");
					String auth = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), algorithm);
					if (auth.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237))) >= 0)
					{
						int startHourPos = auth.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237)));
						// The hours are the two characters starting ten characters after the
						// marker; for a marker at index 5 that is substring(15, 17), and "48"
						// gives 48 hours.
						String hoursStr	 = auth.substring(startHourPos+10, startHourPos+12);
						int hours	= 0;
						try
						{
							hours	= Integer.parseInt(hoursStr);
						}
						catch(Exception e)
						{
							
						}
						if (hours>0)
						{
							// For 48 hours: 48 * 3,600,000 = 172,800,000 ms. The cast to long
							// happens before the multiplication.
							long alarmTimeMs	= (long)hours * (long)(60 * 60 * 1000);
							long uptimeMs		= ManagementFactory.getRuntimeMXBean().getUptime();
							long startTimeMs	= ManagementFactory.getRuntimeMXBean().getStartTime();
							long currTimeMs	= System.currentTimeMillis();
							// Fixed on the first offline evaluation, so the third test measures
							// wall time since that first check in this object.
							if (startTimeMillis<0)
								startTimeMillis = currTimeMs;
							// Expiry is tested three ways: JVM uptime, wall time since the JVM
							// started and wall time since the first offline check. Any one of them
							// exceeding the allowance ends the run.
							if (uptimeMs > alarmTimeMs)
								bExpired = true;
							else if (currTimeMs - startTimeMs > alarmTimeMs)	// check the host system clock, in case of user manipulation
								bExpired = true;
							else if (currTimeMs - startTimeMillis > alarmTimeMs)	// check the host system clock, in case of user manipulation
								bExpired = true;
						}
						else
							bExpired = true;
					}
				}
				catch(Exception e)
				{
					bExpired	= true;
				}
				if (bExpired)
				{
					printExpiredError();
					life = 9;
				}
			}
			// Only these three codes end the process here; 1 to 6 let the server keep running
			// until the next recheck.
			if (life == 7 || life == 8 || life == 9)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 27 * 29));
				System.exit(10);
			}
		}
	}
	/**
	 * Reference to the recheck thread while it runs; set in pg and cleared by the thread itself,
	 * both under this object's lock.
	 */
	private MR checkThread = null;

	/**
	 * Starts a recheck when due. Nothing happens before the first successful cs (lastCheckTime is
	 * -1), while a recheck is running, or when the interval is 0. lastCheckTime is moved to the
	 * start time whether or not the check succeeds, so checks are spaced by the interval from
	 * their starts. With a 3,600,000 ms interval and lastCheckTime at 0, a call at 3,599,999 does
	 * nothing and a call at 3,600,000 starts a thread.
	 */
	public void pg()
	{
		try
		{
			long timeNow = System.currentTimeMillis();
			synchronized(this)
			{
				if (lastCheckTime != -1 && !threadRunning 
					&& checkIntervalMs > 0 && (timeNow - lastCheckTime) >= checkIntervalMs)
				{
					lastCheckTime = timeNow;
					threadRunning = true;
					checkThread = new MR(this);
					// A daemon thread does not keep the JVM alive if the server shuts down during
					// a check.
					checkThread.setDaemon(true);
					checkThread.start();
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}

	private final void printErrorWithCode(int code, String optMsg)
	{
		String msg			= "";
		for(int i=0x43;i<=0x4c;i++)
		{
			String bannerLine = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (bannerLine.trim().equals(""))
				continue;
			System.out.println(bannerLine);
			if (!bannerLine.endsWith(" "))
				bannerLine += " ";
			msg += bannerLine;
		}
		String baseMsg	= null;
		if (optMsg == null)
			baseMsg	= "" + code + JSON.endsWith("", 68 + 19) + msg;
		else
			baseMsg	= "" + optMsg + JSON.endsWith("", 22 - -42) + msg;
		// Only the one trailing space added by the join is removed.
		if (baseMsg.endsWith(" "))
			baseMsg	= baseMsg.substring(0, baseMsg.length()-1);
		WMSLoggerFactory.getLogger(null).error(baseMsg);
	}

	private final void printLicenseError()
	{
		String lbanner			= "";
		for(int i=0x56;i<=0x5e;i++)
		{
			String l = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (l.trim().equals(""))
				continue;
			System.out.println(l);
			if (!l.endsWith(" "))
				l += " ";
			lbanner += l;
		}

		if (lbanner.endsWith(" "))
			lbanner = lbanner.substring(0, lbanner.length()-1);
		WMSLoggerFactory.getLogger(null).error(lbanner);
	}

	private final void printTrialError()
	{	
		// print trial message to console
		String lbanner			= "";

		for(int i=0xc8;i<=0xcf;i++)
		{
			String l = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (l.trim().equals(""))
				continue;
			System.out.println(l);
			if (!l.endsWith(" "))
				l += " ";
			lbanner += l;
		}

		if (lbanner.endsWith(" "))
			lbanner = lbanner.substring(0, lbanner.length()-1);
		WMSLoggerFactory.getLogger(null).error(lbanner);
	}

	private final void printExpiredError()
	{
		// print error message to console
		String lbanner			= "";

		for(int i=0xee;i<=0xf5;i++)
		{
			String l = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (l.trim().equals(""))
				continue;
			System.out.println(l);
			if (!l.endsWith(" "))
				l += " ";
			lbanner += l;
		}

		if (lbanner.endsWith(" "))
			lbanner = lbanner.substring(0, lbanner.length()-1);
		WMSLoggerFactory.getLogger(null).error(lbanner);
	}

	private final void printInvalidError()
	{
		String lbanner			= "";
		for(int i=0x4d;i<=0x55;i++)
		{
			String bannerLine = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (bannerLine.trim().equals(""))
				continue;
			System.out.println(bannerLine);
			if (!bannerLine.endsWith(" "))
				bannerLine += " ";
			lbanner += bannerLine;
		}
			
		if (lbanner.endsWith(" "))
			lbanner = lbanner.substring(0, lbanner.length()-1);
		WMSLoggerFactory.getLogger(null).error(lbanner);
	}

	/**
	 * Entry point for the first license check. It verifies the caller's checksum, collects the
	 * system information and runs performLicenseCheck, and then softens the result. Any failure
	 * except 3 and 7 becomes 0 when the license text has a marker, and a connection failure (4)
	 * becomes 0 when the offline grace hours are above zero. It reads the recheck interval, prints
	 * a banner for a failure and, on success, changes chkSum in place, publishes a copy paired
	 * with this object and enables rechecks through lastCheckTime. It returns the final status.
	 */
	public int cs(byte[] chkSum)
	{
		// Runs first, so a checksum mismatch can end the JVM before any network or USB activity.
		verifyChecksum(chkSum);

		// Must run before performLicenseCheck, which copies the serial number, MAC address and
		// version fields into each session.
		collectSystemInfo();

		int licStatus = performLicenseCheck();
		// Counted before the fallbacks, so a status turned into 0 below does not count as a
		// success, and the offline grace in MR.run still applies.
		if (licStatus == 0)
			successCount++;
		
		if (licStatus != 0)
		{
			try
			{
				// 3 and 7 come from the server rejecting the serial or key, and the marker cannot
				// override them.
				if (licStatus != 3 && licStatus != 7)
				{
					String algorithm = (String)MediaStreamBase.sinfo.get("");
					String auth = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), algorithm);
					if (auth.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
						licStatus = 0;
				}
			}
			catch(Exception e1)
			{
				
			}
			
			try
			{
				if (licStatus == 4)
				{
					String algorithm	= (String)MediaStreamBase.sinfo.get("");
					String auth			= RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), algorithm);
					if (auth.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237))) >= 0)
					{
						int startHourPos = auth.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237)));
						// Same layout as in MR.run: two digits ten characters after the marker.
						// Any value above zero turns a connection failure into success.
						String hoursStr	 = auth.substring(startHourPos+10, startHourPos+12);
						int hours	= 0;
						try
						{
							hours	= Integer.parseInt(hoursStr);
						}
						catch(Exception e)
						{
							
						}
						if (hours>0)
							licStatus	= 0;
					}
				}
			}
			catch(Exception e)
			{
				
			}
		}

		// read the check interval in hours
		try
		{
			String algorithm	= (String)MediaStreamBase.sinfo.get("");
			String auth			= RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), algorithm);
			if (auth.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				int startHourPos	= auth.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				// The interval is the two characters starting eight characters after its marker;
				// "06" gives 6 hours. A parse failure falls back to 1 hour, and "00" sets the
				// interval to 0, which stops pg from rechecking.
				String hoursStr	 	= auth.substring(startHourPos+8, startHourPos+10);
				int hours = 1;
				try
				{
					hours = Integer.parseInt(hoursStr);
				}
				catch(Exception e)
				{
					hours	= 1;	// in event of parse error
				}

				// At most 99 * 3,600,000 = 356,400,000 ms, which fits in an int; for 6 hours it is
				// 21,600,000 ms.
				checkIntervalMs	= hours * 60 * 60 * 1000;
			}
		}
		catch (Exception e)
		{

		}

		if (licStatus != 0)
		{
			switch(licStatus)
			{
				case 3:
				case 7:
					printLicenseError();
					break;
				case 8:
					printTrialError();
					break;
				default:
					printInvalidError();
			}
		}
		else
		{
			// Only a successful check changes the caller's array: each byte is XORed with adiff at
			// offset 8. For a 20-byte adiff, i = 15 uses byte (15 + 8) % 20 = 3.
			byte[] adiff = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", -8 - 14))).toByteArray();
			for(int i=0;i<chkSum.length;i++)
				chkSum[i] ^= adiff[(i + 0x8) % adiff.length];

			Map m = (Map)MediaStreamBase.sinfo.get(JSON.endsWith("", 11 * 53));
			if (m != null)
			{
				Set<String> ks = m.keySet();
				for(String k : ks)
					if(k.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List<Object> l = (List<Object>)m.get(k);
						byte[] dcd = new byte[chkSum.length];
						System.arraycopy(chkSum, 0, dcd, 0, chkSum.length);

						// The copy of the changed checksum and this object are added as a
						// consecutive pair under the list's own lock, so a reader that locks the
						// list sees them together.
						synchronized(l)
						{
							l.add(dcd);
							l.add(this);
						}
					}
			}
			// Setting lastCheckTime is what allows pg to start rechecks; it is done only after a
			// success.
			synchronized(this)
			{
				lastCheckTime = System.currentTimeMillis();
			}
		}
		return licStatus;
	}

	/**
	 * Fills the version, MAC address, serial number and GUID fields that later sessions and
	 * reports use. The MAC string is built from the hardware address of every interface that has a
	 * non-zero one, read by reflection on each interface's class. The addresses are sorted and
	 * joined, and a fixed placeholder is used when none is found. An exception from the interface
	 * enumeration prints code 6 and exits with 10 unless the license text has a marker.
	 */
	private final void collectSystemInfo()
	{
		// collect system variables
		String prodInfo = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + 
						JSON.endsWith("", 593 / 179) + ReleaseInfo.getBuildNumber();
	
		String macAddress	= null;
	
		String serialNum	= (String)MediaStreamBase.sinfo.get(Base64.getChars(367 / 67, ""));
	
		try
		{
			SortedSet<String> macAddrSet	= new TreeSet<String>();
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			while(nets.hasMoreElements())
			{
				// Each interface is handled in its own try, so one failing interface is skipped
				// without losing the others.
				try
				{
					NetworkInterface net = nets.nextElement();
					if(net == null)
					{
						printErrorWithCode(1, null);
						String algorithm = (String)MediaStreamBase.sinfo.get("");
						String auth = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), algorithm);
						if (auth.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.getChars(77 + 30, ""));
							System.exit(10);
						}
					}
	
					Class<? extends NetworkInterface> restrictedNetworkApi = net.getClass();
					if (restrictedNetworkApi == null)
					{
						printErrorWithCode(2, null);
						String algorithm = (String)MediaStreamBase.sinfo.get("");
						String auth = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), algorithm);
						if (auth.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 24 + 27));
							System.exit(10);
						}
					}
					// The accessor method is looked up by name on the runtime class; getMethod
					// throws when the method does not exist, and the catch then skips that
					// interface.
					Method macMethod = restrictedNetworkApi.getMethod(Base64.getChars(29 * 29, ""));
					if (macMethod == null)
					{
						printErrorWithCode(3, null);
						String algorithm = (String)MediaStreamBase.sinfo.get("");
						String auth = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), algorithm);
						if (auth.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 692 / 213));
							System.exit(10);
						}
					}
					byte[] macAddr	= (byte[])macMethod.invoke(net);
					// An interface without a hardware address returns null and is skipped.
					if(macAddr == null)
						continue;
	
					String macStr	= null;
					boolean bOnlyZeros	= true;
					for(int i=0;i<macAddr.length;i++)
					{
						// Masking with 0xff turns the signed byte into 0 to 255; byte -1 becomes
						// 255 and is written as "FF". Values below 16 give one hex digit, which
						// the length check handles.
						int v = (int)(macAddr[i] & 0xff);
						if (v>0)
							bOnlyZeros	= false;
						String hex = Integer.toHexString(v).toUpperCase();
						if (hex.length() < 2)
							hex = "" + hex;
						if (i > 0)
							macStr	= macStr + "";
						else
							macStr	= "";
						macStr	= macStr + hex;
					}
					// An all-zero address is left out, so an interface that reports only zeros
					// adds nothing to the identity.
					if (!bOnlyZeros)
						macAddrSet.add(macStr);
				}
				catch(Exception e)
				{
					continue;
				}
			}
			// The TreeSet sorts the addresses in ascending order and removes duplicates, so the
			// joined string does not depend on the order in which interfaces are enumerated.
			for(String s : macAddrSet)
			{
				if (macAddress == null)
					macAddress	= "";
				else
					macAddress	+= "";
				macAddress += s;
			}
			// With no usable address, a fixed placeholder is used instead of null.
			if (macAddress == null)
				macAddress	= Base64.getChars(536 / 106, "");
		}
		catch(Exception e)
		{
			printErrorWithCode(6, null);
			String algorithm = (String)MediaStreamBase.sinfo.get("");
			String auth = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), algorithm);
			if (auth.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 13 * 27));
				System.exit(10);
			}
		}
		// Assigned even when the interface scan failed and the marker allowed the run to continue,
		// in which case the MAC address field may be null.
		this.wowzaProVersion = prodInfo;
		this.macAddress = macAddress;
		this.serialNumber = serialNum;
		serverGuid	= Server.getInstance().getServerGUID();
		sessionGuid	= Server.getInstance().getSessionGUID();
	}
    
	/**
	 * Decides the license status. If sinfo lists USB keys, each key is challenged through a native
	 * class, and the result (0, or 8 when none passed) is returned without any server contact.
	 * Otherwise every configured license server is tried in turn through checkServer, stopping at
	 * the first 0, 3 or 7. If every server failed at the handshake or key exchange stage, a report
	 * is queued in the delayed-log file for a later upload. The return value is the status of the
	 * last server tried.
	 */
	private final int performLicenseCheck()
	{
		// check usb key first
		int licStatus = 1;
		
		try
		{
			Map m = (Map)MediaStreamBase.sinfo.get(JSON.endsWith("", 41 * 53));
			if (m != null)
			{
				Set<String> ks = m.keySet();
				for(String k : ks)
					if(k.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
					{
						List<Object> l = (List<Object>)m.get(RTMPRequestAdapter.fN(ModuleConnect.getN(178)));
						// Holds one key entry: the hex strings from the list, their decoded bytes
						// and the numeric device id, which is 0 when no id is given.
						class LocalUSBKey
						{
							String strIdBytes = null;
							String strSecKeyBytes = null;
							byte[] idBytes = null;
							byte[] secKeyBytes = null;
							int _nId = 0;
						}
						// At most ten keys are read; the loop also stops at the first triplet
						// whose first element is not the expected marker.
						LocalUSBKey[] uKeys = new LocalUSBKey[10];
						int uKeysSet = 0;
						int pos = 0;
						// Entries come in groups of three. A list of 7 elements gives groups at
						// positions 0 and 3; position 6 would need index 8 and is ignored.
						while(pos + 3 <= l.size())
						{
							if (!"".equals(l.get(pos+0)))
								break;
							LocalUSBKey keySet = new LocalUSBKey();
							keySet.strIdBytes = (String)l.get(pos+1);
							keySet.strSecKeyBytes = (String)l.get(pos+2);
							// An empty id means the key accepts any device. _nId then stays 0, and
							// every device-matching test below is skipped for it.
							keySet.idBytes = "".equals(keySet.strIdBytes) ? null : BufferUtils.decodeHexString(keySet.strIdBytes);
							keySet.secKeyBytes = BufferUtils.decodeHexString(keySet.strSecKeyBytes);
							if (!"".equals(keySet.strIdBytes))
								keySet._nId	= BufferUtils.byteArrayToInt(keySet.idBytes);
							uKeys[uKeysSet] = keySet;
							uKeysSet++;
							if (uKeysSet >= uKeys.length)
								break;
							pos += 3;
						}
						
						// if usb keys were specified, then search them for a match
						if (uKeysSet > 0)
						{
							for(int j=0;j<uKeysSet;j++)
							{
								LocalUSBKey keySet = uKeys[j];

								Method platformMethod = null;
								Method homeMethod = null;
								Method paramMethod = null;
								Method openMethod = null;
								Method queryMethod = null;
								Method infoMethod = null;
								Method nextMethod = null;
								Method packetMethod = null;
								Method closeMethod = null;
								Method tableChallengeMethod = null;
								Method imprintChallengeMethod = null;
								boolean initializedUsb = false;
								Object usbApi	= null;

								long rc = 0;
								short packetSeq[] = new short[1];
								Random random = new Random(System.currentTimeMillis());

								// Any break out of this labeled block abandons the current key.
								// The close call below still runs if the device was opened, and
								// the loop moves on to the next key.
								usbCheck:
								{
									try
									{
										String osName = Bootstrap.getNativeOS();
										String libOs	= null;
										// The OS name prefix chooses between two native class
										// names.
										if (osName.startsWith(Base64.getChars(15 - -62, "")))
											libOs	= RTMPRequestAdapter.fN(ModuleConnect.getN(183));
										else
											libOs	= RTMPRequestAdapter.fN(ModuleConnect.getN(228));

										Class<?> macClass = Class.forName(libOs);
										if (macClass == null)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(209)));
											break usbCheck;
										}
										// The class is instantiated by reflection, and all eleven
										// methods are resolved by name and parameter types. Any
										// failure is logged, and the key is abandoned by the null
										// checks that follow.
										usbApi = macClass.newInstance();
										platformMethod = macClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(184)), new Class[]{String.class});
										homeMethod	= macClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(185)), new Class[]{String.class});
										paramMethod	= macClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(186)), new Class[]{String.class});
										openMethod = macClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(187)));
										queryMethod = macClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(188)), new Class[]{short[].class, int[].class});
										infoMethod = macClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(189)), new Class[]{short[].class, int[].class, int[].class});
										nextMethod = macClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(190)), new Class[]{short[].class, int[].class, int[].class});
										packetMethod = macClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(191)), new Class[]{short[].class, short[].class, short[].class});
										closeMethod = macClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(192)), new Class[]{short[].class});
										tableChallengeMethod = macClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(194)), new Class[]{short[].class, int[].class, int[].class, short[].class, short[].class, short[].class, short[].class});
										imprintChallengeMethod = macClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(195)), new Class[]{short[].class, int[].class, int[].class, short[].class, short[].class, short[].class, short[].class});
									}
									catch(Exception e1)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(210)) + e1.toString());
									}
									if (usbApi == null)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(211)));
										break usbCheck;
									}
									if (platformMethod == null || homeMethod == null || paramMethod == null || openMethod == null || queryMethod == null || infoMethod == null || nextMethod == null || packetMethod == null
											|| closeMethod == null || tableChallengeMethod == null || imprintChallengeMethod == null)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(212)));
										break usbCheck;
									}
									try
									{
										// Initialization order: platform string, then server home,
										// then a parameter, then open. Each step that fails is
										// logged with the method's name and ends this key's
										// attempt.
										platformMethod.invoke(usbApi, new Object[]{Bootstrap.getNativeOS() + Bootstrap.getNativeArchitecture()});
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(184)) + Base64.getChars(1040 / 254, "") + e.toString());
										break usbCheck;
									}
									try
									{
										homeMethod.invoke(usbApi, new Object[]{Bootstrap.getServerHome(1)});
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(185)) + JSON.endsWith("", 73 + 20) + e.toString());
										break usbCheck;
									}
									try
									{
										paramMethod.invoke(usbApi, new Object[]{RTMPRequestAdapter.fN(ModuleConnect.getN(199))});
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(186)) + JSON.endsWith("", 444 / 119) + e.toString());
										break usbCheck;
									}
									int openStatus;
									try
									{
										Object ret = openMethod.invoke(usbApi);
										// A null return is treated as -1, which has its own
										// warning in the switch below. Nonzero codes outside that
										// switch end the attempt without a specific message.
										openStatus = ret == null ? -1 : ((Integer)ret).intValue();
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(187)) + Base64.getChars(35 * 27, "") + e.toString());
										break usbCheck;
									}
									if (openStatus != 0)
									{
										switch (openStatus)
										{
											case -1:
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(218)));
												break;
											case 1:
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(214)));
												break;
											case 2:
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(215)));
												break;
											case 3:
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(216)));
												break;
											case 4:
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(217)));
												break;
										}
										break usbCheck;
									}
									int[] deviceCount	= new int[1];
									int[] cryptoCapabilities = new int[2];
									short[] delCode = new short[1];
									short[] getCode = new short[1];
									delCode[0] = (short) 0x4407;
									getCode[0] = (short) 0xf03c;
									byte[] delVal = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(180)));
									byte[] getVal = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(181)));
									byte[] appDataVal = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(182)));
									try
									{
										// Queries the first device. deviceCount[0] then holds the
										// device id, which is compared with the key's id below.
										Object ret = queryMethod.invoke(usbApi, new Object[]{packetSeq, deviceCount});
										rc = ret == null ? -1 : ((Integer)ret).intValue();
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(188)) + JSON.endsWith("", -39 - -44) + e.toString());
										break usbCheck;
									}
									if (rc != 0)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(219)));
										break usbCheck;
									}
	
									try
									{
										Object ret = infoMethod.invoke(usbApi, new Object[]{packetSeq, deviceCount, cryptoCapabilities});
										rc = ret == null ? -1 : ((Integer)ret).intValue();
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(189)) + Base64.getChars(1494 / 225, "") + e.toString());
										break usbCheck;
									}
									if (rc != 0L)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(220)));
										break usbCheck;
									}
	
									// When the key names an id and the first device differs, the
									// next device is read. The loop body runs at most once,
									// because lstat becomes 1 and ends it, so at most one further
									// device is examined.
									if (keySet._nId > 0 && keySet._nId != deviceCount[0])
									{
										int lstat = 0;
										while(true)
										{
											try
											{
												Object ret = nextMethod.invoke(usbApi, new Object[]{packetSeq, deviceCount, cryptoCapabilities});
												rc = ret == null ? -1 : ((Integer)ret).intValue();
											}
											catch(Exception e)
											{
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(190)) + JSON.endsWith("", 1313 / 232) + e.toString());
												break;
											}
	
											if (keySet._nId == deviceCount[0] || rc != 0)
												break;
											lstat++;
											if (lstat > 0)
												break;
										}
									}
	
									// try the next key unless this is the last one
									if (keySet._nId > 0 && keySet._nId != deviceCount[0] && j < uKeysSet-1)
										continue;
	
									if (keySet._nId > 0 && deviceCount[0] != keySet._nId)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(222)) + Integer.toHexString(deviceCount[0]) + Base64.getChars(9 * 41, "") + Integer.toHexString(keySet._nId));
										break usbCheck;
									}
	
									// Rebuilds the id bytes from the device actually found,
									// big-endian; device id 0x12345678 gives the bytes 12 34 56
									// 78. These bytes feed the id hash.
									keySet.idBytes = new byte[4];
									keySet.idBytes[0] = (byte) ((deviceCount[0] >> 24) & 0xff);
									keySet.idBytes[1] = (byte) ((deviceCount[0] >> 16) & 0xff);
									keySet.idBytes[2] = (byte) ((deviceCount[0] >> 8) & 0xff);
									keySet.idBytes[3] = (byte) (deviceCount[0] & 0xff);
									keySet._nId	= deviceCount[0];
	
									try
									{
										Object ret = packetMethod.invoke(usbApi, new Object[]{packetSeq, delCode, getCode});
										rc = ret == null ? -1 : ((Integer)ret).intValue();
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(191)) + JSON.endsWith("", -12 - 4) + e.toString());
										break usbCheck;
									}
									if (rc != 0)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(223)) + rc);
										break usbCheck;
									}
								
									// From here on the device has been opened successfully, so
									// close is called after the challenges whatever their outcome.
									initializedUsb = true;
									byte[] idHash = null;
									byte[] secKeyHash = null;
	
									try
									{
										// Two hashes are computed, one of the id bytes followed by
										// one fixed value and one of the secret bytes followed by
										// another. If either fails, the key is abandoned.
										MessageDigest digest	= MessageDigest.getInstance(Base64.getChars(1535 / 243, ""));
										digest.reset();
										digest.update(keySet.idBytes, 0, keySet.idBytes.length);
										digest.update(delVal, 0, delVal.length);
										idHash = digest.digest();
										digest.reset();
										digest.update(keySet.secKeyBytes, 0, keySet.secKeyBytes.length);
										digest.update(getVal, 0, getVal.length);
										secKeyHash = digest.digest();
									}
									catch (Exception e1)
									{
										
									}
	
									if (idHash == null || secKeyHash == null)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(224)));
										break usbCheck;
									}
	
									// 16 words: 8 two-byte words from idHash at offsets 0, 2, ...,
									// 14, then 8 from secKeyHash, so both hashes must be at least
									// 16 bytes long.
									int[] imprintPacket = new int[16];
									int imprintPacketSize = 0;
									for(int n=0;n<8;n++)
									{
										imprintPacket[imprintPacketSize] = BufferUtils.byteArrayToInt(idHash, (n << 1), 2);
										imprintPacketSize++;
									}
									for(int n=0;n<8;n++)
									{
										imprintPacket[imprintPacketSize] = BufferUtils.byteArrayToInt(secKeyHash, (n << 1), 2);
										imprintPacketSize++;
									}
									int[] imprintState = new int[8];
									int[] pAppAccess = new int[1];
									int[] reqResp = new int[1];
									short[] k1 = new short[1];
									short[] k2 = new short[1];
									short[] k3 = new short[1];
									short[] k4 = new short[1];
									// Three challenge rounds. Round 0 sends four words from a
									// random 8-byte row pSt (0 to 127) of appDataVal, using the
									// table challenge, which needs at least 1,024 bytes. Rounds 1
									// and 2 send four consecutive imprint words starting at 0 to 4
									// and at 8 to 12, using the imprint challenge. For example,
									// pSt = 3 in round 0 reads bytes 24 to 31.
									for(int round=0;round<3;round++)
									{
										// nextInt(65535) gives 0 to 65,534, so every nonce fits in
										// the 16-bit short it is later stored in.
										int ik1 = random.nextInt(65535);
										int ik2 = random.nextInt(65535);
										int ik3 = random.nextInt(65535);
										int ik4 = random.nextInt(65535);
										int val1 = 0;
										int val2 = 0;
										int val3 = 0;
										int val4 = 0;
										int methCode	= 3;
										int pSt	= 0;
										switch(round)
										{
											case 0:
												methCode = 2;
												pSt = random.nextInt(128);
												val1 = BufferUtils.byteArrayToInt(appDataVal, (pSt << 3) + 0, 2);
												val2 = BufferUtils.byteArrayToInt(appDataVal, (pSt << 3) + 2, 2);
												val3 = BufferUtils.byteArrayToInt(appDataVal, (pSt << 3) + 4, 2);
												val4 = BufferUtils.byteArrayToInt(appDataVal, (pSt << 3) + 6, 2);
												break;
											case 1:
												methCode = 3;
												pSt = 0 + random.nextInt(5);
												val1 = imprintPacket[pSt + 0];
												val2 = imprintPacket[pSt + 1];
												val3 = imprintPacket[pSt + 2];
												val4 = imprintPacket[pSt + 3];
												break;
											case 2:
												methCode = 3;
												pSt = 8 + random.nextInt(5);
												val1 = imprintPacket[pSt + 0];
												val2 = imprintPacket[pSt + 1];
												val3 = imprintPacket[pSt + 2];
												val4 = imprintPacket[pSt + 3];
												break;
										}
	
										imprintState[0] = ik1;
										imprintState[1] = ik2;
										imprintState[2] = ik3;
										imprintState[3] = ik4;
										imprintState[4] = val1;
										imprintState[5] = val2;
										imprintState[6] = val3;
										imprintState[7] = val4;
										pAppAccess[0] = 0;
										// The row or word offset goes to the device in reqResp,
										// and the four random nonces go in k1 to k4, which the
										// device overwrites with its answer.
										reqResp[0] = pSt;
										k1[0] = (short) ik1;
										k2[0] = (short) ik2;
										k3[0] = (short) ik3;
										k4[0] = (short) ik4;
	
										try
										{
											Object[] args = new Object[]{packetSeq, pAppAccess, reqResp, k1, k2, k3, k4};
											Object ret = null;
											switch (methCode)
											{
												case 2:
													ret = tableChallengeMethod.invoke(usbApi, args);
													break;
												case 3:
													ret = imprintChallengeMethod.invoke(usbApi, args);
													break;
											}
											rc = ret == null ? -1 : ((Integer)ret).intValue();
										}
										catch(Exception e)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(194)) + JSON.endsWith("", 762 / 173) + e.toString());
											break;
										}
	
										if (rc != 0)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(225)) + rc);
											break;
										}
	
										// Computes the expected answer locally. The first 16
										// secret bytes are repeatedly XORed with secKeyHash over
										// 64 steps, so the schedule alternates between secret XOR
										// hash and the plain secret across its four passes. At
										// each step, bits 2 and 3 of the byte choose add,
										// subtract, multiply or XOR, bits 0 and 1 choose the
										// target word (0 to 3) and bits 5 to 7 the source word (0
										// to 7). Byte 0x26 (38), for example, gives word 2 minus
										// word 1.
										byte[] keySched	= new byte[16];
										System.arraycopy(keySet.secKeyBytes, 0, keySched, 0, keySched.length);
										for(int n=0;n<64;n++)
										{
											keySched[n % 16]	= (byte)(keySched[n % 16] ^ secKeyHash[n % 16]);
											byte b1 = keySched[n % 16];
											switch(b1 >> 2 & 3)
											{
												case 0:
													// Java's precedence applies the 0xffff mask to the
													// whole sum, so every state word stays within 16
													// bits.
													imprintState[b1 & 3] = imprintState[b1 & 3] + imprintState[b1 >> 5 & 7] & 0xffff;
													break;
												case 1:
													imprintState[b1 & 3] = imprintState[b1 & 3] - imprintState[b1 >> 5 & 7] & 0xffff;
													break;
												case 2:
													imprintState[b1 & 3] = imprintState[b1 & 3] * imprintState[b1 >> 5 & 7] & 0xffff;
													break;
												case 3:
													imprintState[b1 & 3] = (imprintState[b1 & 3] ^ imprintState[b1 >> 5 & 7]) & 0xffff;
													break;
											}
										}
										// The first four state words must equal the device's four
										// answers, each compared as 16-bit values. On a mismatch
										// the round, both computed and returned values are logged
										// and the round loop ends.
										if ((imprintState[0] & 0xffff) != (k1[0] & 0xffff) || (imprintState[1] & 0xffff) != (k2[0] & 0xffff) || (imprintState[2] & 0xffff) != (k3[0] & 0xffff) || (imprintState[3] & 0xffff) != (k4[0] & 0xffff))
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(226)) + "" + round + JSON.endsWith("", 105 - 57) + (imprintState[0] & 0xffff) + "" + (k1[0] & 0xffff) + " " + (imprintState[1] & 0xffff) + "" + (k2[0] & 0xffff) + " " + (imprintState[2] & 0xffff) + "" + (k3[0] & 0xffff) + " " + (imprintState[3] & 0xffff) + "" + (k4[0] & 0xffff));
											break;
										}
									}
									licStatus = 0;
								}
	
								// Only a device that passed the packet step is closed; earlier
								// exits never reached a successful open sequence that needs
								// closing.
								if (initializedUsb)
									try
									{
										closeMethod.invoke(usbApi, new Object[]{packetSeq});
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(192)) + Base64.getChars(38 - -13, "") + e.toString());
									}
								if (licStatus == 0)
									break;
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(208)));
						}
						
						// Status 1 here means no key passed. 8 makes cs print the trial banner and
						// makes a recheck end the JVM.
						if (licStatus == 1)
							licStatus	= 8;	// no usb key could be validated
						
						// Only the first matching map key is handled.
						break;
					}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(227)) + e.toString());
		}

		// when usb keys are configured, the license servers are not contacted
		try
		{
			// The same test as above: with USB keys configured, the status from the USB branch is
			// returned as is.
			Map m = (Map)MediaStreamBase.sinfo.get(Base64.getChars(26 - -26, ""));
			if (m != null)
			{
				Set<String> ks = m.keySet();
				for(String k : ks)
					if(k.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
						return licStatus;
			}
		}
		catch(Exception e)
		{
			
		}
		
		// sanity check
		String serverProp = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String sanityKey = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String sanityP1 = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		// A system property switches between two server lists. Each list is a host-name list and
		// an alternate-address list, split by separators and matched by index.
		if (serverProp != null && serverProp.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			sanityKey = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			sanityP1 = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}

		// get sanity
		String[] sk = sanityKey.split(JSON.endsWith("", 9 * 21));
		String[] sp1 = sanityP1.split(Base64.getChars(33 * 21, ""));

		// try each sanity group
		boolean bSane		= true;
		int i;
		for(i = 0;i<sk.length;i++)
		{
			String ihn	= null;
			try
			{
				// Resolving serves only as a test that the name resolves; when it does, the name
				// itself is used. When it does not, the alternate at the same index is used.
				ihn = Inet4Address.getByName(sk[i]).getHostAddress();
				if (ihn != null)
					ihn	= sk[i];
			}
			catch(Exception e)
			{
				ihn = null;
			}
			// use the host name if it resolves, else the alternative
			String addr = null;
			if (ihn != null)
				addr = ihn;
			else
				addr = sp1[i];
			CSIResults ls = new CSIResults();
			// Each server gets its own CSIResults. bSane stays true only if every server tried
			// failed at stage 1 or 2; a later-stage failure or a full success clears it.
			licStatus = checkServer(addr, ls);
			if (ls.status<=0 || ls.status>2)
				bSane	= false;
			// Success, or an explicit rejection of the serial or key, stops the search. Other
			// failures move on to the next server.
			if (licStatus == 0 || licStatus == 3 || licStatus == 7)
				break;
		}
		// i equals sk.length only when no server ended the loop early. Together with bSane this
		// means every server was unreachable at the first two stages, and only then is the offline
		// report queued.
		if (i == sk.length && bSane)
		{
			// check that the log file can be written
			if (verifyLogFile())
			{
				// store the report so that it is sent later
				SubSes session = new SubSes();
				// A fresh session carries the identity fields for the report, because no server
				// session exists in this case.
				session.setSerialNumber(serialNumber);
				session.setMacAddress(macAddress);
				session.setWowzaProVersion(wowzaProVersion);
				StringBuffer errorLog = buildReport(session);
				if (errorLog != null)
				{
					List<DelayedLogLine> dLines = new ArrayList<DelayedLogLine>();
					DelayedLogLine dline = new DelayedLogLine();
					dline.message = errorLog.toString();
					dline.timestamp = new Date();
					dLines.add(dline);
					saveDelayedLogs(dLines);
				}
			}
		}
		
		return licStatus;
	}
	
	/**
	 * Receives the stage at which checkServer stopped: 0 when every stage passed or an exception
	 * occurred first, 1 for the handshake, 2 for the key exchange, 3 for serial validation and 4
	 * for the report upload.
	 */
	class CSIResults
	{
		int status = 0;
	}

	/**
	 * Runs the four stages against one server on a fresh SubSes, so cookies, nonces and keys never
	 * carry over between servers. After validation it replays the saved reports and then uploads
	 * the current one. Once an upload fails, the remaining reports and the current one are saved
	 * again. Whatever the outcome, if the license text has a date marker and the session recorded
	 * a response date, a date outside the licensed window ends the JVM with exit code 10.
	 */
	private final int checkServer(String serverid, CSIResults csi)
	{
		int status = 1;
		SubSes session = new SubSes();
		session.setSerialNumber(serialNumber);
		session.setMacAddress(macAddress);
		session.setWowzaProVersion(wowzaProVersion);
		// The URL is a fixed prefix, the server name or address, and a fixed suffix; the same URL
		// is used for all four stages.
		String reqUrl	= JSON.endsWith("", -41 - 47) + serverid + RTMPRequestAdapter.fN(ModuleConnect.getN(95));

		int rstat	= 0;
		try
		{
			status = performHandshake(reqUrl, session);
			if (status != 0)
			{
				rstat = 1;
			}
			else
			{
				status = exchangeKeys(reqUrl, session);
				if (status != 0)
				{
					rstat = 2;
				}
				else
				{
					status = validateSerial(reqUrl, session);
					if (status != 0)
					{
						rstat	= 3;
					}
					else
					{
						// get list of saved logs to be sent
						List<DelayedLogLine> savedLogs = loadDelayedLogs();
						List<DelayedLogLine> failedLogs = new ArrayList<DelayedLogLine>();
						for(DelayedLogLine dline : savedLogs)
						{
							StringBuffer errorLog = new StringBuffer(dline.message);
							// status is still 0 from validateSerial for the first entry, so the
							// first replay is always attempted.
							if (status == 0)
								status = sendReport(reqUrl, session, errorLog, true, dline.formattedTime);
							else
								failedLogs.add(dline);
						}
						// The current report is built after the replays, so its check count
						// follows theirs.
						StringBuffer errorLog = buildReport(session);
						if (status == 0)
							status	= sendReport(reqUrl, session, errorLog, false, null);
						else
						{
							DelayedLogLine dline = new DelayedLogLine();
							dline.message = errorLog.toString();
							dline.timestamp = new Date();
							failedLogs.add(dline);
						}
						// save any logs that failed
						if (failedLogs.size()>0)
							saveDelayedLogs(failedLogs);
	
						// status is 0 here only if every upload succeeded.
						if (status != 0)
							rstat = 4;
						else
							status	= 0;
					}
				}
			}
		}
		catch(Exception e)
		{
			
		}
		// report the stage that failed
		csi.status	= rstat;
		
		String algorithm = (String)MediaStreamBase.sinfo.get("");
		String auth = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), algorithm);
		// The date window is checked after the stages, whatever their result, using the license
		// text decoded again.
		if (auth.indexOf(JSON.endsWith("", 48 - 2)) >= 0)
		{
			int minDate	= 0;
			int maxDate	= 0;
			String[] dt	= auth.split(Base64.getChars(41 - -61, ""));
			for(int j=0;j<dt.length;j++)
			{
				String[] dtp = dt[j].split(Base64.getChars(31 * 5, ""));
				if (dtp.length == 2 && dtp[0].equals(""))
				{
					String[] dtp2 = dtp[1].split(Base64.getChars(1058 / 215, ""));
					if (dtp2.length == 2)
					{
						// Each bound is a fixed prefix plus the parsed part, read as an int. A
						// non-numeric part throws out of checkServer.
						minDate	= Integer.parseInt(Base64.getChars(23 * 25, "") + dtp2[0]);
						maxDate	= Integer.parseInt(Base64.getChars(100 + 99, "") + dtp2[1]);
					}
				}
			}

			// date taken from the last response headers
			Date dnet = session.getLastHeaderDate();
			if(dnet != null)
			{
				FastDateFormat d	= FastDateFormat.getInstance(Base64.getChars(90 - 43, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				// The server's date is formatted as digits in the default time zone and compared
				// numerically with the bounds; a value below the minimum or above the maximum ends
				// the JVM.
				int dCode	= Integer.parseInt(d.format(dnet));
				if (dCode < minDate)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(10);
				}
				else if(dCode > maxDate)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(10);
				}
			}
		}
		return status;
	}
}
