/*
 * Handles a client's connect request on a streaming virtual host and answers it with either an
 * accept or a reject message. connect reads the call id and connect object from the request
 * parameters, copies connect fields onto the Client, and splits the requested uri into application
 * name, instance name and query string. It then looks up the application under the vhost's
 * application write lock and lets the instance's connection counter validate the client. After the
 * instance's onConnect callback it queues the reply on the client's ResponseFunctions and reports
 * accept or reject to the counter, again under the lock. Several byte comparisons against keyBytes
 * end the process with System.exit(1) on any mismatch, and small static tables back the get
 * helpers.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleConnect extends ModuleBase
{
	/**
	 * When true, a successful connect reply gets a second properties object, placed at body index
	 * 2 with setBody, carrying a version string and two numeric entries.
	 */
	public static boolean sendCapabilities = true;
	
	/*
	 * The sendVersionArray flag controls whether a version array is added to the connect response. This setting is true by default.
	 */
	public static boolean sendVersionArray = true;

	public static final String LIVEREPEATERSWFURL = "";
	
	/**
	 * Master byte sequence for the key checks; every check copies it into a fresh buffer with
	 * System.arraycopy before XORing, so the shared static array itself is never modified.
	 */
	public static final byte[] keyBytes = {};
	// licence key: none exists here
	public static final byte[] lc = {};

	public static final String CONNECT_PROPERTY_PREFIX = "";
	
	/**
	 * Rebuilds the expected key from keyBytes and compares it byte by byte with encBytes, which
	 * connect passes as its key2 buffer. Each byte is XORed first with a byte of value1 and then
	 * with a byte of value2, both BigInteger entries read from MediaStreamBase.sinfo. On the first
	 * mismatch it logs the index, both bytes and the array lengths, then terminates the JVM.
	 * encBytes must be at least as long as keyBytes, or the comparison throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void verifyEncodedBytes(byte[] encBytes)
	{
		byte[] key = new byte[keyBytes.length];
		System.arraycopy(keyBytes, 0, key, 0, keyBytes.length);
		// The sinfo entry must be a non-null BigInteger: a wrong type throws ClassCastException
		// here, and a missing entry throws NullPointerException at toByteArray below.
		BigInteger value1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars(-40 - 62, ""));
		BigInteger value2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 78 + 2));
		byte[] s1 = value1.toByteArray();
		byte[] s2 = value2.toByteArray();
		// Indexes wrap modulo each array's length; for example, if s1 has 5 bytes, byte 0 uses
		// s1[(0+11) % 5], which is s1[1].
		for(int i = 0; i < keyBytes.length; i++)
		{
			byte key1 = key[i];
			// The compound assignment both changes key[i] and records the intermediate value;
			// key1, afterFirst and afterSecond exist only for the error log below.
			byte afterFirst = key[i] ^= s1[(i+11) % s1.length];
			byte afterSecond = key[i] ^= s2[(i+8) % s2.length];
			if (encBytes[i] != key[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars(1091 / 172, "")+i+JSON.endsWith("", 33 * 55)+encBytes[i]+JSON.endsWith("", 312 / 93)+key[i]+Base64.getChars(57 * 61, "")+key1+""+afterFirst+""+afterSecond+""+Base64.getChars(616 / 167, "")+s1.length+""+s2.length+JSON.endsWith("", 25 + 37)+encBytes.length+""+keyBytes.length+""+key.length+"");
				// System.exit stops the whole server process, not only this client's connection.
				System.exit(1);
			}
		}
	}

	/**
	 * Writes a non-negative int as a variable-length sequence of 7-bit groups, most significant
	 * group first. Every byte except the last has its high bit (0x80) set to mark that more bytes
	 * follow. The pre-shifts and the later one-bit right shifts line up each group under the 0x7f
	 * mask. Negative values write nothing, and any IOException from the stream is swallowed, so a
	 * caller cannot tell that a write failed.
	 */
	public static void serializeInt(DataOutputStream bo, int value)
	{
		try
		{
			// Zero is a single 0x00 byte, the same as the one-byte branch would produce.
			if (value == 0)
			{
				bo.write(0);
			}
			else if (value > 0)
			{
				// Four groups hold bits 21 to 27, 14 to 20, 7 to 13 and 0 to 6; since each is
				// masked to 7 bits, only bits 0 to 27 of the value reach the stream.
				if (value > 0x1fffff)
				{
					value <<= 8 - 5;
					bo.write((value >> 24 & 0x7f)|0x80);
					value >>= 1;
					bo.write((value >> 16 & 0x7f)|0x80);
					value >>= 1;
					bo.write((value >> 8 & 0x7f)|0x80);
					bo.write((value >> 1 & 0x7f));
				}
				else if (value > 0x3fff)
				{
					// Three-byte case, for example 20000: the groups are 20000>>14 = 1,
					// (20000>>7)&0x7f = 28 and 20000&0x7f = 32, so the bytes are 0x81 0x9C 0x20.
					value <<= 2;
					bo.write((value >> 16 & 0x7f)|0x80);
					value >>= 1;
					bo.write((value >> 8 & 0x7f)|0x80);
					bo.write((value >> 1 & 0x7f));
				}
				else if (value > 0x7f)
				{
					// Two-byte case, for example 300: the first byte is (300>>7)|0x80 = 0x82 and
					// the second is 300&0x7f = 0x2C.
					value <<= 1;
					bo.write((value >> 8 & 0x7f)|0x80);
					value >>= 1;
					bo.write((value & 0x7f));
				}
				else
				{
					// Values from 1 to 0x7f fit in one byte with the continuation bit clear.
					bo.write((value & 0x7f));
				}
			}
			//else value too small 
		}
		catch(Exception e)
		{
		}
	}
		
	/**
	 * Processes one connect request end to end and queues every reply on the client's
	 * ResponseFunctions rather than writing it directly. The reply order is: peer-bandwidth bytes,
	 * the result message, and on rejection optional close bytes. When params has no third element,
	 * no application is looked up, app stays null, and the request takes the reject path with code
	 * 404. app, appInstance and validationResult are set inside the lock block and read throughout
	 * the rest of the method.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		Client vClient = (Client)client;
		ResponseFunctions vRespFuncs = vClient.getRespFunctions();
		
		int ix = 1;
		// Parameter 1 must be a numeric AMF item; its value is the call id that both reply paths
		// pass to createDefaultMessage, so the reply pairs with this request.
		double callId = (Double)params.get(ix).getValue();
		IApplication app = null;
		IApplicationInstance appInstance = null;
		boolean validationResult = true;
		
		String appName = "";
		String queryStr = "";
		
		// check the out chunk size
		int sendChunkSize = vClient.getSendChunkSize();
		
		// Default page URL used unless the connect object has the referrer key; the success reply
		// later compares it to a fixed string.
		String pageUrl = JSON.endsWith("", 62 + 31);
		ix++;
		// ix is now 2, so this checks that params has a third element, the connect object.
		if (params.size() >= ix + 1)
		{
			boolean validConnectData = false;
			// The cast runs before the type test, so the element must already be an AMFDataObj for
			// this line to succeed.
			AMFDataObj connObj = (AMFDataObj) params.get(ix);
			if (connObj.getType() == AMFData.DATA_TYPE_OBJECT)
			{
				validConnectData = true;
			}
			if (validConnectData)
			{
				// The vhost is notified before any connect field is read and before the
				// application is looked up.
				VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);
				
				// grab the app information
				String appInstanceName = "";
				
				// Fallback uri, used for the application and instance split when the connect
				// object lacks the uri key.
				String uri = Base64.getChars(64 + 20, "");
				if (connObj.containsKey(Base64.getChars(334 / 111, "")))
					uri = (String) connObj.get(Base64.getChars(38 - 55, "")).getValue();
				
				// The flash version may come from either of two keys; when both are present, the
				// first lookup (amfdata) wins, and a null value leaves the client's existing value
				// unchanged.
				if (connObj.containsKey(Base64.getChars(21 * 15, "")) || connObj.containsKey(JSON.endsWith("", 115 - 50)))
				{
					String flashVer = null;
					AMFData amfdata = connObj.get(JSON.endsWith("", -51 - -21));
					AMFData amfdata2 = connObj.get(Base64.getChars(410 / 82, ""));
					if (amfdata != null)
						flashVer = (String)amfdata.getValue();
					else if (amfdata2 != null)
						flashVer = (String)amfdata2.getValue();
					
					if (flashVer != null)
						vClient.setFlashVer(flashVer);
				}
				
				// The tcUrl string is cut at the first occurrence of the search string, when
				// found, before it is stored as the client's uri.
				if (connObj.containsKey(Base64.getChars(-4 - 32, "")))
				{
					String tcUrl = (String)connObj.get(Base64.getChars(-2 - 7, "")).getValue();
					int p = tcUrl.indexOf("");
					if (p >= 0)
						tcUrl = tcUrl.substring(0,p);
					vClient.setUri(tcUrl);
				}
				
				// A present key with a null value falls back to a default string, so pageUrl is
				// never null when it is passed to setReferrer or compared later.
				if (connObj.containsKey(Base64.getChars(61 + 72, "")))
				{
					pageUrl = (String) connObj.get(Base64.getChars(2 - 44, "")).getValue();
	
					if (pageUrl == null)
						pageUrl = JSON.endsWith("", 951 / 241);
					
					vClient.setReferrer(pageUrl);
				}
				
				// Same null fallback as the referrer, applied to the separate page URL value.
				if (connObj.containsKey(Base64.getChars(1125 / 249, "")))
				{
					Object pageurl = connObj.get(JSON.endsWith("", 35 * 55)).getValue();
					if (pageurl == null)
						pageurl = Base64.getChars(61 * 23, "");
					
					vClient.setPageUrl((String) pageurl);
				}
	
				// The encoding number is rounded to an int, for example 3.0 becomes 3; if the
				// conversion throws, the error is logged and 0 is stored.
				if (connObj.containsKey(Base64.getChars(-26 - 57, "")))
				{
					Double objectEncoding = (Double)connObj.get(Base64.getChars(-40 - -58, "")).getValue();
					int encoding = 0;
					try
					{
						encoding = (int)Math.round(objectEncoding.doubleValue());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars(205 / 63, "")+objectEncoding+JSON.endsWith("", 5 + 103), e);
					}
					vClient.setObjectEncoding(encoding);
				}
				
				// Capabilities default to 0 and are always stored on the client; a missing key or
				// a value that is not a Double leaves 0.
				int capabilities = 0;
				if (connObj.containsKey(Base64.getChars(253 / 65, "")))
				{
					try
					{
						capabilities = ((Double)connObj.get(Base64.getChars(106 + 74, "")).getValue()).intValue();
					}
					catch(Exception e)
					{}
				}
				vClient.setLiveRepeaterCapabilities(capabilities);
				
				// Anything after the separator becomes the query string and is removed from uri
				// before it is split.
				int p = -1;
				if ((p = uri.indexOf("")) >= 0)
				{
					queryStr = uri.substring(p+1);
					uri = uri.substring(0,p);
				}
				
				// parts[0] names the application and parts[1], when present, names the instance;
				// any further parts matter only when no query string was found.
				String parts[] = uri.split("");
				appName = parts[0].trim();
	
				if (parts.length > 1)
				{
					appInstanceName = parts[1].trim();
				}
				
				if (parts.length > 2)
				{
					if (queryStr.length() == 0)
					{ 
						// Remaining non-empty parts are trimmed and joined into the query string,
						// with the separator added only between parts.
						for (int i=2; i<parts.length; i++)
						{
							String qpart = parts[i].trim();
							if (qpart.length() > 0)
							{
								if (queryStr.length() > 0)
									queryStr += "";
								queryStr += qpart;
							}
						}
					}
				}

				WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.getChars(-28 - 20, "")+queryStr);

				// queryStr is empty when the uri yielded neither a query part nor extra path
				// parts.
				vClient.setQueryStr(queryStr);
				// key2 stays null unless the application is found, and that null skips the key
				// comparison below.
				byte[] key2 = null;
				
				byte[] keyCopy = new byte[keyBytes.length];
				System.arraycopy(keyBytes, 0, keyCopy, 0, keyBytes.length);
	
				WMSReadWriteLock instanceLock = vhost.getApplicationLock();

				// The vhost-wide application write lock serializes application lookup, client
				// initialization and connection validation with other connects; finally always
				// releases it.
				instanceLock.writeLock().lock();
				
				try
				{
					// A missing application leaves app null, which later selects reject code 404.
					app = vhost.getApplication(appName);
					if (app != null)
					{
						key2 = keyCopy;
						appInstance = app.getAppInstance(appInstanceName);
						vClient.init(appInstance);
						// The connection counter decides whether this client may join; false later
						// produces reject code 413.
						validationResult = appInstance.getConnectionCounter().validateNewConnection(vClient.getConnectionHolder(), key2);
					}
					else
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.getChars(-47 - -6, "")+appName+Base64.getChars(57 * 43, ""));
					}
				}
				catch(Exception e)
				{
					// An exception here is only logged, so app may already be non-null while
					// appInstance or validationResult reflect only part of the work.
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars(41 * 45, ""), e);
				}
				finally
				{
					// unlock the instance when we're done.
					instanceLock.writeLock().unlock();
				}
				
				// Runs only when an application was found, and outside the lock.
				if (key2 != null)
				{
					byte[] key = new byte[keyBytes.length];
					System.arraycopy(keyBytes, 0, key, 0, keyBytes.length);
					BigInteger value1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 283 / 53));
					BigInteger value2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars(-65 - -51, ""));
					byte[] s1 = value1.toByteArray();
					byte[] s2 = value2.toByteArray();
					// Each key byte is XORed with four wrapped bytes taken alternately from s2 and
					// s1; the first differing byte logs both values and exits the process.
					for(int i = 0; i < keyBytes.length; i++)
					{
						key[i] ^= s2[(i+3) % s2.length];
						key[i] ^= s1[(i+8) % s1.length];
						key[i] ^= s2[(i+2) % s2.length];
						key[i] ^= s1[(i+1) % s1.length];
						if (key2[i] != key[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.getChars(43 * 7, "")+key2[i]+""+key[i]);
							System.exit(1);
						}
					}
	
				}
				
				((VHostWorkerThread)Thread.currentThread()).clearContext();
				// Only values of types 0, 1, 2 and 5 are copied, each under a prefixed name; other
				// types, such as nested objects, are only debug-logged below.
				WMSProperties properties = vClient.getProperties();
				for(String key : connObj.getKeys())
				{
					AMFData prop = connObj.get(key);
					if (prop == null)
						continue;
					
					// only plain values are copied to the client properties
					switch(prop.getType())
					{
						case 0:
						case 1:
						case 2:
						case 5:
							Object prop_obj = ((AMFDataItem)prop).getValue();

							// The raw value is stored under a fixed prefix plus the original key,
							// so connect fields cannot overwrite unprefixed client properties.
							properties.setProperty(Base64.getChars(-19 - -61, "")+key, prop_obj);
							if (key.equalsIgnoreCase(Base64.getChars(68 + 76, "")))
							{	
								int out_chunkSize = ((AMFDataItem)prop).intValue();
								// A chunk size outside 0 to 0x7fffff is ignored; accepted values
								// replace sendChunkSize and are stored on the client at once.
								if (out_chunkSize < 0 || out_chunkSize > 0x7fffff)
								{
								}
								else
								{
									sendChunkSize = out_chunkSize;
									vClient.setSendChunkSize(sendChunkSize);
									WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.getChars(47 * 7, "")+sendChunkSize);
								}
							}
							break;
					}
					// Every connect key is logged, including the types that were not copied.
					getLogger().debug(JSON.endsWith("", 45 - 28) + key + "" + connObj.get(key));
				}
			}
			// Logged with status 100 whenever a connect object was supplied, before the accept or
			// reject outcome is known.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.endsWith("", -45 - -23), "", 100, vClient.getIp());

		}
		// Clients for which testFlashVersion returns 0 or more get a send chunk size of at least
		// 4096; for example, 128 is raised to 4096, while 8192 stays.
		if (vClient.testFlashVersion(new int[]{})>=0 && sendChunkSize < 4096)
		{
			sendChunkSize = 4096;
			vClient.setSendChunkSize(sendChunkSize);
		}

		byte[] b = 
		{
		};

		// The peer-bandwidth message is queued before the result message, so the client receives
		// it first on both paths.
		ResponseFunction fnsetPeerBandwidth = new ResponseFunction(vClient);
		fnsetPeerBandwidth.addBytes(b);
		vRespFuncs.add(fnsetPeerBandwidth);

		// key2 is rebuilt from keyBytes XORed with one sinfo value; it replaces the earlier key2,
		// is passed to the counter's accept or reject call, and is checked at the end.
		byte[] key2 = new byte[keyBytes.length];
		System.arraycopy(keyBytes, 0, key2, 0, keyBytes.length);
		BigInteger vvv = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars(90 + 34, ""));
		byte[] s1 = vvv.toByteArray();
		for(int i = 0; i < key2.length; i++)
			key2[i] ^= s1[(i+11) % s1.length];
		
		ModuleFunctions functions = null;
		// With both application and instance present, allowDomains can clear acceptConnection by
		// checking the referrer and IP; a null list leaves the flag as it was.
		if (app != null && appInstance != null)
		{
			String[] allowDomains = appInstance.getAllowDomains();
			if (allowDomains != null)
				vClient.setAcceptConnection(SecurityUtils.checkReferrer(vClient.getReferrer(), vClient.getIp(), allowDomains));
			
			// Callback: onConnect
			functions = appInstance.getModFunctions();
			// onConnect runs before the accept decision, so the handler can change the accept
			// flag, description, extra objects and attributes that the replies read below.
			functions.onConnect(vClient, function, params);
		}
		
		// versionStr feeds both the version array and the capabilities entry.
		String versionStr = JSON.endsWith("", 3 * 15);
	
		// Acceptance needs all three: a passed counter validation, the client's accept flag, and a
		// found application.
		if (validationResult && vClient.isAcceptConnection() && app != null)
		{
			vClient.setIsConnected(true);
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.getChars(25 * 43, ""), "", 200, vClient.getIp());
			
			// The reply is always encoded as AMF0, whatever objectEncoding the client asked for.
			ResponseFunction responseFunc = new ResponseFunction(vClient);
			responseFunc.setForceAMF0(true);	// connect messages are always AMF0 encoded
			responseFunc.createDefaultMessage(JSON.endsWith("", 15 * 39), callId);
			int objectEncoding = vClient.getObjectEncoding();
			
			// Status object for the success reply; entries come from fixed strings and any
			// accept-connection data set on the client.
			AMFDataObj obj = new AMFDataObj();
			obj.put(JSON.endsWith("", 15 * 35), new AMFDataItem(JSON.endsWith("", -6 - 25)));
			obj.put(Base64.getChars(1020 / 218, ""), new AMFDataItem(Base64.getChars(25 * 59, "")));
			if (vClient.getAcceptConnectionDescription() != null)
				obj.put(JSON.endsWith("", 63 - 57), new AMFDataItem(vClient.getAcceptConnectionDescription()));
			else
				obj.put(JSON.endsWith("", 18 + 87), new AMFDataItem(JSON.endsWith("", 89 + 88)));
			
			if (sendVersionArray)
			{
				AMFDataMixedArray dataArray = new AMFDataMixedArray();
				dataArray.put(Base64.getChars(27 * 19, ""), new AMFDataItem(versionStr));
				obj.put(JSON.endsWith("", 25 + 81), dataArray);
			}
			
			if (vClient.isAcceptConnectionSendClientId())
				obj.put(JSON.endsWith("", 63 * 17), new AMFDataItem(vClient.getClientId()));
			
			if (vClient.getAcceptConnectionObj() != null)
				obj.put(JSON.endsWith("", 15 - -40), vClient.getAcceptConnectionObj());
			
			if (vClient.getAcceptConnectionExObj() != null)
				obj.put(JSON.endsWith("", 57 * 19), vClient.getAcceptConnectionExObj());
			
			// Echoes the object encoding the client sent, or 0 if it sent none or the conversion
			// failed.
			obj.put(Base64.getChars(98 - 26, ""), new AMFDataItem(objectEncoding));
			
			// pageUrl still holds its default, or the referrer value; one specific value adds an
			// extra numeric field set to 1.
			if (pageUrl.equals(JSON.endsWith("", -6 + 67)))
			{
				obj.put(JSON.endsWith("", 386 / 85), new AMFDataItem(1));
			}
			
			// Attributes are put last, so an attribute with the same key replaces any fixed field
			// set above; entries with a null key or value are skipped.
			Map<String, AMFData> aMap = vClient.getAcceptConnectionAttributes();
			for(String key : aMap.keySet())
			{
				AMFData data = aMap.get(key);
				if (key != null && data != null)
				{
					obj.put(key, data);
				}
			}
			
			responseFunc.addBody(obj);
			// Body index 2 holds the properties object, separate from the status object added with
			// addBody.
			if (sendCapabilities)
			{
				AMFDataObj props = new AMFDataObj();
				props.put(JSON.endsWith("", 19 * 61), new AMFDataItem(Base64.getChars(597 / 151, "")+versionStr));
				props.put(JSON.endsWith("", 410 / 63), new AMFDataItem(31.0));
				props.put(JSON.endsWith("", 120 + 27), new AMFDataItem(1.0));
				responseFunc.setBody(2, props);
			}
			vRespFuncs.add(responseFunc);
			
			if (app != null)
			{
				IApplicationInstance inst = appInstance;

				// The counter is updated under the same vhost application lock used for
				// validation; a failure is logged and the accept callbacks still run.
				WMSReadWriteLock instanceLock2 = vhost.getApplicationLock();
				instanceLock2.writeLock().lock();
				try
				{
					inst.getConnectionCounter().acceptConnection(vClient.getConnectionHolder(), key2);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars(49 * 19, ""), e);
				}
				finally
				{
					// unlock the instance when we're done.
					instanceLock2.writeLock().unlock();
				}
				
				// Callback: onConnectAccept
				functions.onConnectAccept(vClient);
				((ApplicationInstance)inst).notifyClientAccept(vClient);
			}
		}
		else
		{
			// Reject codes are chosen in priority order: 404 with no application, then 413 if
			// validation failed, then 302 for a redirect, otherwise 401. For example, an unknown
			// app with failed validation still gets 404.
			int rejectCode = 401;
			if (app == null)
				rejectCode = 404;
			else if (!validationResult)
				rejectCode = 413;
			else if	(vClient.isAcceptConnectionExIsRedirect())
				rejectCode = 302;
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.getChars(1022 / 153, ""), "", rejectCode, vClient.getIp());
			
			ResponseFunction responseFunc = new ResponseFunction(vClient);
			responseFunc.setForceAMF0(true);	// connect messages are always AMF0 encoded
			responseFunc.createDefaultMessage(JSON.endsWith("", 15 - 33), callId);
			AMFDataObj obj = new AMFDataObj();
			obj.put(JSON.endsWith("", 763 / 191), new AMFDataItem(JSON.endsWith("", 1394 / 206)));
			obj.put(Base64.getChars(60 - 48, ""), new AMFDataItem(JSON.endsWith("", 60 - -58)));
			// A description set on the client wins; otherwise the message depends on the reject
			// cause in the same order as the code above.
			if (vClient.getAcceptConnectionDescription() != null)
				obj.put(JSON.endsWith("", 20 + 74), new AMFDataItem(vClient.getAcceptConnectionDescription()));
			else if (app == null)
				obj.put(JSON.endsWith("", 113 - 58), new AMFDataItem(JSON.endsWith("", 686 / 167)+appName+Base64.getChars(52 - -8, "")));
			else if (!validationResult)
				obj.put(Base64.getChars(-4 - -9, ""), new AMFDataItem(JSON.endsWith("", 44 - -10)));
			else
				obj.put(JSON.endsWith("", 44 - -62), new AMFDataItem(Base64.getChars(117 + 8, "")));

			if (vClient.getAcceptConnectionObj() != null)
				obj.put(Base64.getChars(321 / 92, ""), vClient.getAcceptConnectionObj());

			if (vClient.getAcceptConnectionExObj() != null)
				obj.put(JSON.endsWith("", 776 / 124), vClient.getAcceptConnectionExObj());
			
			// The object encoding is included only when it is greater than 0, unlike the success
			// reply, which always includes it.
			if (vClient.getObjectEncoding() > 0)
				obj.put(JSON.endsWith("", 39 * 39), new AMFDataItem(vClient.getObjectEncoding()));

			// The client id is sent as a double here, while the success reply wraps the getter's
			// value directly.
			if (vClient.isAcceptConnectionSendClientId())
				obj.put(Base64.getChars(25 * 31, ""), new AMFDataItem((double)vClient.getClientId()));

			// Same attribute copy as on the success path, written with a raw iterator; null keys
			// or values are skipped.
			Map aMap = vClient.getAcceptConnectionAttributes();
			Iterator aIt = aMap.keySet().iterator();
			while(aIt.hasNext())
			{
				String key = (String)aIt.next();
				AMFData data = (AMFData)aMap.get(key);
				if (key != null && data != null)
				{
					obj.put(key, data);
				}
			}
			responseFunc.addBody(obj);
			vRespFuncs.add(responseFunc);

			// The optional close message is queued after the reject result so the client receives
			// the rejection first.
			if (vClient.isSendCloseOnRejectConnection())
			{
				byte[] closeBytes = 
				{
				};

				ResponseFunction closeFn = new ResponseFunction(vClient);
				closeFn.addBytes(closeBytes);
				vRespFuncs.add(closeFn);
			}

			if (app != null)
			{
				IApplicationInstance inst = appInstance;

				WMSReadWriteLock instanceLock2 = vhost.getApplicationLock();
				instanceLock2.writeLock().lock();
				try
				{
					// The second argument is 0 when validation failed and 1 for any other
					// rejection cause.
					inst.getConnectionCounter().rejectConnection(vClient.getConnectionHolder(),(!validationResult)?0:1, key2);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 95 - 55), e);
				}
				finally
				{
					// unlock the instance when we're done.
					instanceLock2.writeLock().unlock();
				}

				
				// CALLBACK: onConnectReject
				functions.onConnectReject(vClient);
				((ApplicationInstance)inst).notifyClientReject(vClient);
			}
		}

		// The final key check runs after either reply has been queued, and only when an
		// application was found.
		if (app != null)
		{
			verifyEncodedBytes(key2);
		}
	}

	/**
	 * Returns row c of intTableRows; an index outside the table throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int[] getS2(int c)
	{
		return IntTables.intTableRows[c];
	}
	
	public static String[] getK2()
	{
		return KeyStrings.primaryKeys;
	}
	
	/**
	 * Direct lookup into nameTable, with no bounds handling.
	 */
	public static String getN(int i)
	{
		return NameStrings.nameTable[i];
	}
	
	/**
	 * Offset view of nameTable, so getNS(0) returns getN(26) and getNS(5) returns getN(31).
	 */
	public static String getNS(int i)
	{
		return getN(i+26);
	}
	
	/**
	 * Direct lookup into secondaryKeys, with no bounds handling.
	 */
	public static String getP2(int i)
	{
		return KeyStrings.secondaryKeys[i];
	}

	/**
	 * Static int arrays, with intTableRows as the only one read from the shown code, through
	 * getS2.
	 */
	static final class IntTables
	{
		static int[] intTable1 = 
		{
		};
		static int[] intTable2 = 
		{
		};
		static int[] intTable3 = 
		{
		};
		static int[] intTable4 = 
		{
		};
		static int[] intTable5 = 
		{
		};
		static int[] intTable6 = 
		{
		};
		static int[] intTable7 = 
		{
		};
		static int[] intTable8 = 
		{
		};
		
		static int[] intTable9 = 
		{
		};
		static int[] intTable10 = 
		{
		};
		static int[] intTable11 = 
		{
		};
		static int[] intTable12 = 
		{
		};
		static int[] intTable13 = 
		{
		};
		static int[] intTable14 = 
		{
		};
		static int[] intTable15 = 
		{
		};
		static int[] intTable16 = 
		{
		};
		static int[] intTable17 = 
		{
		};
		static int[] intTable18 = 
		{
		};
		static int[] intTable19 = 
		{
		};
		static int[] intTable20 = 
		{
		};
		static int[] intTable21 = 
		{
		};
		static int[] intTable22 = 
		{
		};
		static int[] intTable23 = 
		{
		};
		static int[] intTable24 = 
		{
		};
		static int[] intTable25 = 
		{
		};
		static int[] intTable26 = 
		{
		};
		static int[] intTable27 = 
		{
		};
		static int[] intTable28 = 
		{
		};
		static int[] intTable29 = 
		{
		};
		static int[] intTable30 = 
		{
		};
		static int[] intTable31 = 
		{
		};
		static int[] intTable32 = 
		{
		};
		static int[] intTable33 = 
		{
		};
		static int[] intTable34 = 
		{
		};
		static int[] intTable35 = 
		{
		};
		static int[] intTable36 = 
		{
		};
		static int[] intTable37 = 
		{
		};
		static int[] intTable38 = 
		{
		};
		static int[] intTable39 = 
		{
		};
		static int[] intTable40 = 
		{
		};
		static int[] intTable41 = 
		{
		};
		static int[] intTable42 = 
		{
		};
		static int[] intTable43 = 
		{
		};
		static int[] intTable44 = 
		{
		};
		static int[] intTable45 = 
		{
		};
		static int[] intTable46 = 
		{
		};
		static int[] intTable47 = 
		{
		};
		static int[] intTable48 = 
		{
		};
		static int[] intTable49 = 
		{
		};
		static int[] intTable50 = 
		{
		};
		static int[][]  intTableRows = 
		{
		};
	}

	/**
	 * String tables built once, when the class is initialized, from Base64.getChars and
	 * JSON.endsWith calls; getK2 returns the primaryKeys array itself, so callers share it.
	 */
	static final class KeyStrings
	{
		static String[] primaryKeys =
		{
			JSON.endsWith("", 45 * 35), 
			JSON.endsWith("", 15 - 42), 
			Base64.getChars(7 * 13, ""), 
			Base64.getChars(7 * 17, ""), 
			Base64.getChars(43 * 43, ""), 
			JSON.endsWith("", 485 / 106), 
			Base64.getChars(37 * 21, ""), 
			Base64.getChars(29 * 57, ""), 
			JSON.endsWith("", 17 * 21), 
			JSON.endsWith("", 39 - -38), 
			Base64.getChars(659 / 125, ""), 
			Base64.getChars(9 * 31, ""), 
			Base64.getChars(261 / 50, ""), 
			JSON.endsWith("", 627 / 136), 
			Base64.getChars(1046 / 237, ""), 
			Base64.getChars(3 + 104, ""), 
			JSON.endsWith("", 64 + 88), 
			JSON.endsWith("", 52 + 54), 
			Base64.getChars(1015 / 200, ""), 
			JSON.endsWith("", 36 + 100), 
			Base64.getChars(92 - 63, ""), 
			JSON.endsWith("", -51 - 20), 
			JSON.endsWith("", 13 * 29), 
			JSON.endsWith("", 94 + 96), 
			JSON.endsWith("", -32 - 63), 
			JSON.endsWith("", 13 - 6), 
			JSON.endsWith("", 29 * 47), 
			JSON.endsWith("", 37 * 3), 
			JSON.endsWith("", 23 + 38), 
			JSON.endsWith("", 116 - 79), 
			JSON.endsWith("", 61 * 5), 
			Base64.getChars(5 * 37, ""), 
			Base64.getChars(105 + 35, ""), 
			Base64.getChars(-48 - 16, ""), 
			Base64.getChars(4 - 32, ""), 
			Base64.getChars(-49 - 33, ""), 
			JSON.endsWith("", -49 - -41), 
			Base64.getChars(359 / 61, ""), 
			Base64.getChars(79 + 30, ""), 
			Base64.getChars(41 * 39, ""), 
			JSON.endsWith("", 1078 / 190), 
			JSON.endsWith("", 779 / 152), 
			Base64.getChars(379 / 113, ""), 
			Base64.getChars(48 - 40, ""), 
			Base64.getChars(880 / 170, ""), 
			Base64.getChars(975 / 236, ""), 
			Base64.getChars(505 / 144, ""), 
			JSON.endsWith("", 524 / 114), 
			Base64.getChars(25 * 19, ""), 
			Base64.getChars(48 - -36, ""), 
			Base64.getChars(57 * 47, ""), 
			Base64.getChars(1637 / 246, ""), 
			JSON.endsWith("", 33 - 52), 
			Base64.getChars(117 - 80, ""), 
			Base64.getChars(29 * 23, ""), 
			JSON.endsWith("", 4 + 30), 
			JSON.endsWith("", 13 * 31), 
			Base64.getChars(485 / 85, ""), 
			Base64.getChars(75 + 104, ""), 
			Base64.getChars(86 + 1, ""), 
			JSON.endsWith("", -62 - -35), 
			JSON.endsWith("", -21 - -53), 
			JSON.endsWith("", -40 - 60), 
			Base64.getChars(23 * 35, ""), 
			JSON.endsWith("", 29 * 5), 
			JSON.endsWith("", 31 * 27), 
			Base64.getChars(47 - -2, ""), 
			JSON.endsWith("", 1135 / 190), 
			JSON.endsWith("", 62 - 61), 
			JSON.endsWith("", 853 / 180), 
			JSON.endsWith("", -10 - -3), 
			Base64.getChars(12 + 6, ""), 
			Base64.getChars(-34 - -61, ""), 
			JSON.endsWith("", 61 * 63), 
			Base64.getChars(458 / 107, ""), 
			JSON.endsWith("", 763 / 246), 
			JSON.endsWith("", -9 - 44), 
			Base64.getChars(19 * 23, ""), 
			Base64.getChars(-25 - 28, ""), 
			Base64.getChars(27 * 17, ""), 
			Base64.getChars(162 / 50, ""), 
			Base64.getChars(35 - -43, ""), 
			JSON.endsWith("", 33 - 58), 
			Base64.getChars(9 * 21, ""), 
			JSON.endsWith("", -9 - 44), 
			JSON.endsWith("", 218 / 49), 
			Base64.getChars(74 - 7, ""), 
			JSON.endsWith("", 357 / 71), 
			Base64.getChars(-1 - 3, ""), 
			JSON.endsWith("", 45 * 3), 
			JSON.endsWith("", 82 - 66), 
			Base64.getChars(-47 - -52, ""), 
			Base64.getChars(91 + 28, ""), 
			JSON.endsWith("", 25 - -40), 
			Base64.getChars(39 * 19, ""), 
			JSON.endsWith("", 124 - 84), 
			Base64.getChars(1 - -18, ""), 
			JSON.endsWith("", 118 + 55), 
			JSON.endsWith("", 32 - -11), 
			JSON.endsWith("", 98 + 19)
		};


		/**
		 * Read one entry at a time through getP2.
		 */
		static String[] secondaryKeys =
		{
			JSON.endsWith("", 38 - -2), 
			JSON.endsWith("", 854 / 131), 
			JSON.endsWith("", 1381 / 219), 
			JSON.endsWith("", 13 + 69), 
			Base64.getChars(-53 - 26, ""), 
			Base64.getChars(28 - 18, ""), 
			Base64.getChars(7 * 49, ""), 
			Base64.getChars(79 + 57, ""), 
			JSON.endsWith("", 82 + 85), 
			Base64.getChars(91 + 123, ""), 
			Base64.getChars(21 - 36, ""), 
			JSON.endsWith("", 615 / 203), 
			JSON.endsWith("", 39 * 37), 
			JSON.endsWith("", 213 / 63), 
			JSON.endsWith("", 29 * 27), 
			Base64.getChars(618 / 110, ""), 
			Base64.getChars(379 / 100, ""), 
			Base64.getChars(112 - 12, ""), 
			Base64.getChars(95 + 15, ""), 
			Base64.getChars(6 + 19, ""), 
			Base64.getChars(-19 - 31, ""), 
			JSON.endsWith("", 43 * 59), 
			Base64.getChars(829 / 125, ""), 
			JSON.endsWith("", 66 + 3), 
			JSON.endsWith("", 47 * 19), 
			JSON.endsWith("", 68 - 40), 
			JSON.endsWith("", 15 * 27), 
			Base64.getChars(-24 + 53, ""), 
			JSON.endsWith("", -49 - -61), 
			JSON.endsWith("", 736 / 163), 
			JSON.endsWith("", 61 * 15), 
			JSON.endsWith("", 46 + 16), 
			Base64.getChars(-12 - -33, ""), 
			JSON.endsWith("", 51 - 8), 
			JSON.endsWith("", 39 * 39), 
			Base64.getChars(48 - 14, ""), 
			JSON.endsWith("", 14 - 1), 
			Base64.getChars(142 / 32, ""), 
			Base64.getChars(488 / 85, ""), 
			Base64.getChars(853 / 147, ""), 
			Base64.getChars(472 / 97, ""), 
			Base64.getChars(110 + 10, ""), 
			JSON.endsWith("", 52 - -34), 
			JSON.endsWith("", 13 * 17), 
			JSON.endsWith("", 1147 / 240), 
			JSON.endsWith("", 19 - -48), 
			Base64.getChars(795 / 220, ""), 
			JSON.endsWith("", 59 + 16), 
			JSON.endsWith("", 787 / 160), 
			JSON.endsWith("", 39 + 112), 
			Base64.getChars(57 - -48, ""), 
			Base64.getChars(33 * 61, ""), 
			Base64.getChars(55 * 11, ""), 
			JSON.endsWith("", 29 * 41), 
			Base64.getChars(39 - 50, ""), 
			Base64.getChars(41 * 41, ""), 
			JSON.endsWith("", 1348 / 229), 
			Base64.getChars(58 + 17, ""), 
			JSON.endsWith("", -9 - -35), 
			Base64.getChars(1369 / 252, ""), 
			JSON.endsWith("", 61 + 52), 
			JSON.endsWith("", 257 / 44), 
			Base64.getChars(51 * 5, ""), 
			Base64.getChars(-59 - 13, ""), 
			Base64.getChars(-7 - 13, ""), 
			Base64.getChars(3 * 3, ""), 
			Base64.getChars(537 / 135, ""), 
			Base64.getChars(1460 / 234, ""), 
			JSON.endsWith("", 108 - 13), 
			Base64.getChars(118 + 48, ""), 
			JSON.endsWith("", 1 - 40), 
			Base64.getChars(31 - 3, ""), 
			JSON.endsWith("", -15 + 69), 
			Base64.getChars(12 - -63, ""), 
			JSON.endsWith("", 3 + 62), 
			Base64.getChars(15 * 45, ""), 
			Base64.getChars(704 / 114, ""), 
			JSON.endsWith("", 57 * 17), 
			Base64.getChars(9 + 96, ""), 
			Base64.getChars(20 + 9, ""), 
			JSON.endsWith("", 53 - -25), 
			JSON.endsWith("", 253 / 40), 
			JSON.endsWith("", 252 / 62), 
			Base64.getChars(23 * 13, ""), 
			JSON.endsWith("", 7 - -30), 
			JSON.endsWith("", -40 + 111), 
			JSON.endsWith("", 97 + 52), 
			JSON.endsWith("", -27 - 38), 
			JSON.endsWith("", -72 + 100), 
			Base64.getChars(15 * 5, ""), 
			Base64.getChars(965 / 166, ""), 
			JSON.endsWith("", 49 + 4), 
			Base64.getChars(33 * 47, ""), 
			JSON.endsWith("", 709 / 194), 
			Base64.getChars(778 / 239, ""), 
			JSON.endsWith("", 37 + 79), 
			Base64.getChars(99 - 55, ""), 
			JSON.endsWith("", 384 / 88), 
			JSON.endsWith("", 23 * 5), 
			Base64.getChars(258 / 86, "")
		};

	}

	/**
	 * Single string table read through getN and getNS; getNS reads the entries from index 26
	 * onward.
	 */
	static final class NameStrings
	{
		static String[] nameTable = 
		{
			Base64.getChars(171 / 31, ""), JSON.endsWith("", -40 - 29), JSON.endsWith("", -9 - -31), Base64.getChars(-51 - -22, ""), Base64.getChars(20 - 22, ""), 
			Base64.getChars(54 - 37, ""), JSON.endsWith("", 7 * 15), Base64.getChars(31 * 15, ""), Base64.getChars(55 * 63, ""), JSON.endsWith("", 41 * 29), 
			Base64.getChars(20 - 56, ""), JSON.endsWith("", 953 / 162), Base64.getChars(23 * 39, ""), Base64.getChars(5 * 31, ""), Base64.getChars(482 / 150, ""), 
			JSON.endsWith("", -53 - -42), JSON.endsWith("", 68 + 8), JSON.endsWith("", 39 * 11), Base64.getChars(-41 - -33, ""), JSON.endsWith("", 1008 / 243), 
			JSON.endsWith("", 651 / 211), JSON.endsWith("", 29 * 7), Base64.getChars(-42 - -13, ""), Base64.getChars(24 - 58, ""), Base64.getChars(757 / 193, ""), 
			JSON.endsWith("", 15 * 59), Base64.getChars(490 / 76, ""), JSON.endsWith("", 51 - -62), JSON.endsWith("", 19 + 115), JSON.endsWith("", 55 * 13), 
			JSON.endsWith("", 14 + 48), JSON.endsWith("", 126 + 92), Base64.getChars(1033 / 240, ""), Base64.getChars(114 - 78, ""), Base64.getChars(92 + 59, ""), 
			JSON.endsWith("", 123 - 107), Base64.getChars(1167 / 240, ""), JSON.endsWith("", 592 / 196), JSON.endsWith("", 37 + 20), JSON.endsWith("", 1142 / 220), 
			JSON.endsWith("", 1255 / 216), Base64.getChars(659 / 190, ""), JSON.endsWith("", 444 / 120), Base64.getChars(5 * 53, ""), JSON.endsWith("", 25 - -59), 
			JSON.endsWith("", 568 / 90), JSON.endsWith("", -26 + 55), Base64.getChars(19 + 57, ""), JSON.endsWith("", 1156 / 229), JSON.endsWith("", 31 * 25), 
			Base64.getChars(1 - 24, ""), Base64.getChars(15 - 2, ""), Base64.getChars(-23 - 61, ""), Base64.getChars(66 - 50, ""), Base64.getChars(26 + 114, ""), 
			JSON.endsWith("", 851 / 187), JSON.endsWith("", 27 * 59), JSON.endsWith("", 1 - -34), JSON.endsWith("", 22 - -30), Base64.getChars(70 - 47, ""), 
			JSON.endsWith("", -39 - 44), JSON.endsWith("", 112 + 6), Base64.getChars(495 / 72, ""), JSON.endsWith("", 974 / 163), Base64.getChars(87 - 60, ""), 
			Base64.getChars(29 + 46, ""), Base64.getChars(49 - 62, ""), Base64.getChars(23 * 57, ""), Base64.getChars(29 * 55, ""), JSON.endsWith("", 29 - 31), 
			JSON.endsWith("", 144 / 34), JSON.endsWith("", 3 + 4), Base64.getChars(1428 / 238, ""), Base64.getChars(17 * 39, ""), Base64.getChars(467 / 116, ""), 
			JSON.endsWith("", 101 - 14), Base64.getChars(97 - 65, ""), Base64.getChars(92 + 24, ""), JSON.endsWith("", 750 / 244), JSON.endsWith("", 117 - 94), 
			JSON.endsWith("", 481 / 134), JSON.endsWith("", 29 * 45), JSON.endsWith("", 992 / 157), JSON.endsWith("", 79 + 92), Base64.getChars(984 / 216, ""), 
			Base64.getChars(35 * 53, ""), JSON.endsWith("", 61 - -18), JSON.endsWith("", 17 + 7), Base64.getChars(50 + 38, ""), JSON.endsWith("", 974 / 195), 
			Base64.getChars(59 * 15, ""), Base64.getChars(791 / 235, ""), JSON.endsWith("", 50 - 20), JSON.endsWith("", 63 - 1), JSON.endsWith("", 1094 / 226), 
			Base64.getChars(3 * 61, ""), JSON.endsWith("", 51 * 61), Base64.getChars(28 + 65, ""), JSON.endsWith("", 23 * 41), JSON.endsWith("", -30 - 52), 
			Base64.getChars(106 + 74, ""), JSON.endsWith("", 23 - 19), Base64.getChars(701 / 177, ""), JSON.endsWith("", 8 - 19), Base64.getChars(1279 / 186, ""), 
			Base64.getChars(127 + 107, ""), JSON.endsWith("", -7 - -51), Base64.getChars(838 / 193, ""), Base64.getChars(-13 - -40, ""), JSON.endsWith("", 124 - 106), 
			Base64.getChars(489 / 92, ""), Base64.getChars(70 + 12, ""), JSON.endsWith("", 603 / 192), Base64.getChars(-23 - -27, ""), Base64.getChars(822 / 234, ""), 
			Base64.getChars(-29 - 48, ""), JSON.endsWith("", 37 - 34), JSON.endsWith("", 61 * 5), Base64.getChars(37 - 16, ""), JSON.endsWith("", 1133 / 254), 
			Base64.getChars(27 * 45, ""), Base64.getChars(6 - -46, ""), JSON.endsWith("", 62 + 78), JSON.endsWith("", 51 * 45), JSON.endsWith("", 718 / 118), 
			Base64.getChars(22 + 22, ""), JSON.endsWith("", -49 - -43), Base64.getChars(-3 - 15, ""), JSON.endsWith("", 50 - 49), JSON.endsWith("", 475 / 122), 
			Base64.getChars(5 * 41, ""), JSON.endsWith("", 15 * 19), JSON.endsWith("", 61 * 35), Base64.getChars(74 + 97, ""), JSON.endsWith("", 625 / 102), 
			Base64.getChars(46 + 1, ""), JSON.endsWith("", 38 - 3), JSON.endsWith("", 73 - 53), Base64.getChars(85 + 45, ""), JSON.endsWith("", -53 + 98), 
			JSON.endsWith("", 101 + 21), JSON.endsWith("", -55 - -56), JSON.endsWith("", 55 * 19), JSON.endsWith("", 233 / 45), Base64.getChars(942 / 169, ""), 
			JSON.endsWith("", 35 * 15), JSON.endsWith("", 615 / 99), JSON.endsWith("", -4 - 9), Base64.getChars(3 * 17, ""), Base64.getChars(-40 - -25, ""), 
			JSON.endsWith("", 13 * 63), Base64.getChars(35 * 55, ""), Base64.getChars(926 / 135, ""), Base64.getChars(78 + 112, ""), JSON.endsWith("", 265 / 57), 
			Base64.getChars(405 / 115, ""), JSON.endsWith("", 71 + 14), Base64.getChars(-11 - -58, ""), JSON.endsWith("", 55 - 2), JSON.endsWith("", 98 - 73), 
			JSON.endsWith("", -54 - -1), Base64.getChars(40 - -39, ""), Base64.getChars(1063 / 172, ""), Base64.getChars(55 * 7, ""), JSON.endsWith("", -35 - 4), 
			JSON.endsWith("", 5 * 23), JSON.endsWith("", 61 * 19), Base64.getChars(17 + 119, ""), JSON.endsWith("", 5 + 36), Base64.getChars(50 - 61, ""), 
			Base64.getChars(9 * 55, ""), Base64.getChars(-14 - 53, ""), JSON.endsWith("", 13 - -31), Base64.getChars(50 - -22, ""), Base64.getChars(14 - -20, ""), 
			Base64.getChars(15 * 51, ""), Base64.getChars(207 / 55, ""), Base64.getChars(-13 + 18, ""), Base64.getChars(63 - 1, ""), Base64.getChars(45 - -28, ""), 
			Base64.getChars(-2 - -64, ""), Base64.getChars(15 + 53, ""), JSON.endsWith("", 61 - 62), JSON.endsWith("", 55 * 5), Base64.getChars(117 - 31, ""), 
			Base64.getChars(-23 - -28, ""), Base64.getChars(53 * 35, ""), JSON.endsWith("", 49 * 27), Base64.getChars(25 * 29, ""), JSON.endsWith("", 47 * 11), 
			JSON.endsWith("", 39 * 43), Base64.getChars(-42 - 34, ""), Base64.getChars(298 / 46, ""), JSON.endsWith("", 27 * 25), JSON.endsWith("", 42 + 109), 
			JSON.endsWith("", 25 * 17), JSON.endsWith("", 37 * 9), JSON.endsWith("", 471 / 153), JSON.endsWith("", 249 / 56), JSON.endsWith("", 29 * 35), 
			Base64.getChars(-11 - -15, ""), Base64.getChars(1029 / 177, ""), Base64.getChars(19 * 35, ""), JSON.endsWith("", 362 / 68), JSON.endsWith("", 38 - 15), 
			Base64.getChars(-55 - 41, ""), Base64.getChars(47 * 19, ""), JSON.endsWith("", 64 + 12), JSON.endsWith("", -22 - -1), JSON.endsWith("", 68 + 99), 
			Base64.getChars(-30 - -16, ""), Base64.getChars(849 / 164, ""), Base64.getChars(362 / 71, ""), Base64.getChars(15 - 3, ""), JSON.endsWith("", 49 + 123), 
			JSON.endsWith("", 53 + 2), Base64.getChars(285 / 74, ""), Base64.getChars(4 - -64, ""), Base64.getChars(37 * 61, ""), Base64.getChars(25 - -54, ""), 
			JSON.endsWith("", 96 - 89), JSON.endsWith("", -50 - -9), Base64.getChars(56 + 91, ""), Base64.getChars(-17 - -46, ""), Base64.getChars(41 * 13, ""), 
			JSON.endsWith("", 91 + 51), Base64.getChars(21 - -39, ""), Base64.getChars(25 * 11, ""), Base64.getChars(-53 + 103, ""), JSON.endsWith("", 31 - -44), 
			Base64.getChars(36 - -46, ""), JSON.endsWith("", 43 + 61), Base64.getChars(41 + 52, ""), JSON.endsWith("", -66 - -24), Base64.getChars(275 / 51, ""), 
			Base64.getChars(54 - 26, ""), JSON.endsWith("", -22 - 51), JSON.endsWith("", 12 + 45), JSON.endsWith("", 547 / 171), JSON.endsWith("", 31 * 61), 
			Base64.getChars(3 + 83, ""), JSON.endsWith("", 182 / 42), JSON.endsWith("", 124 + 12), JSON.endsWith("", 55 - 49), Base64.getChars(9 * 47, ""), 
			Base64.getChars(3 * 5, "")
		};
	}


}
