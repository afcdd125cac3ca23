/*
 * Holds static helpers for setting up an application instance and the server's key file. gs finds
 * the server home and refuses to run as a service or against a read-only key file. It then reads
 * console lines until Server.decodeSS accepts one of at least 35 characters and writes that line
 * to the key file; every fatal path exits with status 10. loadConfigFile parses an XML
 * configuration file and copies its values into an IApplicationInstance, calling loadModules and
 * loadAccessControl along the way. Most settings use the instance's current value as the default,
 * so a missing element leaves that value unchanged. The loaders log errors instead of throwing
 * them, so a partial configuration can remain.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.MediaCasterStreamValidator;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationUtils {

	/**
	 * Returns true only when MediaStreamBase.sinfo.get returns a non-null value for the lookup
	 * key; it reads shared static state and changes nothing.
	 */
	public static boolean isGood() {
		return MediaStreamBase.sinfo.get("") != null;
	}

	public static void gs(String bad_ss) {
		// Bootstrap.getServerHome(2) must return an existing directory. A null result and a path
		// that does not exist both log an error and end the process with status 10 before any key
		// handling starts.
		String homeDir = Bootstrap.getServerHome(2);
		if (homeDir == null) {
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 1576 / 250) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.getChars(712 / 226, ""));
			System.exit(10);
		} else {
			File serverHome = new File(homeDir);
			if (!serverHome.exists()) {
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -56 - 38) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.getChars(590 / 117, ""));
				System.exit(10);
			}
		}

		// The key path is the home directory, a looked-up subdirectory segment and a file name
		// from RTMPRequestAdapter.fN(ModuleConnect.getN(0)), joined with the platform separator.
		// The same fN call also builds the error messages above.
		String licensePath = homeDir + File.separatorChar + Base64.getChars(-3 - -20, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));

		// badSS holds the last rejected input so the next prompt can echo it, and it starts as the
		// caller's bad_ss. newSS stays empty until a line is read, and the write step below relies
		// on that.
		String badSS = bad_ss;
		String newSS = "";

		File licenseFile = new File(licensePath);
		try {

			// The key is read from standard input, so service run mode is rejected with status 10
			// before any prompt.
			boolean isService = Bootstrap.isRunModeService();
			if (isService) {
				System.out.println(Base64.getChars(55 + 104, ""));
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 61 - 35));
				System.exit(10);
			}

			// make sure the license file not set to read-only
			if (licenseFile.exists() && !licenseFile.canWrite()) {
				// A key file that does not exist yet passes this check. Only an existing file that
				// cannot be written stops the method here, before the user is prompted, and the
				// process exits with status 10.
				System.out.println(JSON.endsWith("", -40 - -12));
				System.out.println(JSON.endsWith("", 17 * 9) + licenseFile.getPath());
				System.out.println(Base64.getChars(38 - 45, ""));
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 49 * 15));
				System.exit(10);
			}

			// Each pass prints the prompts and reads one line. The loop ends only when the line
			// has at least 35 characters and Server.decodeSS returns true. Because &&
			// short-circuits, a 20-character line is rejected without calling decodeSS. A
			// 40-character line still needs decodeSS to accept it.
			while (true) {
				InputStreamReader keyread = new InputStreamReader(System.in);
				BufferedReader br = new BufferedReader(keyread);

				// The previous rejected input is echoed only when it is non-empty, so the first
				// pass skips the echo when the caller passed an empty bad_ss.
				if (badSS.length() > 0)
					System.out.println(JSON.endsWith("", 26 - -62) + badSS);

				System.out.println(Base64.getChars(7 * 53, ""));
				System.out.println(Base64.getChars(-64 - -47, ""));
				// At end of input readLine returns null, so the length call throws and the catch
				// below logs it. newSS is then null, so the write step's length call also throws
				// and takes the exit path with status 10.
				newSS = br.readLine();

				if (newSS.length() >= 35 && Server.decodeSS(newSS))
					break;

				badSS = newSS;
			}
		} catch (Exception e) {
			// Any exception from the checks or the reading loop is only logged. Control then falls
			// through to the write step with whatever newSS holds.
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 563 / 86), e);
		}

		// write the SS key to the property file
		try {
			// After a normal break newSS has at least 35 characters and is written as one line.
			// PrintWriter(File) creates or truncates the file. If newSS is still empty because an
			// exception came before the first read, nothing is written and the method returns
			// normally.
			if (newSS.length() > 0) {
				PrintWriter writer = new PrintWriter(licenseFile);
				writer.println(newSS);
				writer.close();
			}
		} catch (Exception e) {
			// If the key cannot be written, the file path is printed to the console. The method
			// then pauses, logs the error and exits with status 10.
			System.out.println(JSON.endsWith("", 59 + 115));
			System.out.println(Base64.getChars(25 * 33, "") + licenseFile.getPath());
			System.out.println(Base64.getChars(54 + 38, ""));

			try {
				// Waits 10 seconds before exiting and ignores any interruption of the wait.
				Thread.sleep(10000);
			} catch (Exception e2) {
			}

			WMSLoggerFactory.getLogger(null).error(Base64.getChars(59 * 53, ""));
			System.exit(10);
		}
	}

	/**
	 * Registers one module per matching element under appElem. Each module is added to the
	 * application and recorded as a ModuleItem in the instance's ModuleList under a name that is
	 * unique in that list.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element appElem) {
		int n;
		try {
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
			// The expression is looked up, compiled and evaluated against appElem as a NODESET, so
			// every matching element is processed in document order.
			String xpathStr = Base64.getChars(-24 - 13, ""); //$NON-NLS-1$

			// get all nodes that define modules
			NodeList nl = (NodeList) xpath.compile(xpathStr).evaluate(appElem, XPathConstants.NODESET);

			// A null node list adds no modules; an error naming the expression is logged instead.
			if (nl != null) {
				int length = nl.getLength();
				// for each node found
				for (int ii = 0; ii < length; ++ii) {
					// get the information about the module
					Element el = (Element) nl.item(ii);
					// name and url are required children, while description and component are
					// optional. An element missing either required child is skipped without a log
					// entry.
					Node nameNode = XMLUtils.getNodeByTagName(el, JSON.endsWith("", 35 - 57));
					Node urlNode = XMLUtils.getNodeByTagName(el, JSON.endsWith("", 45 * 39));
					Node descNode = XMLUtils.getNodeByTagName(el, JSON.endsWith("", 57 * 55)); // optional
					Node componentNode = XMLUtils.getNodeByTagName(el, JSON.endsWith("", 51 + 78)); // optional

					// The list is fetched on every pass, and modules registered earlier in this
					// loop are already in it. A repeated name within one file therefore counts as
					// taken.
					ModuleList moduleList = appInstance.getModuleList();

					if (nameNode != null && urlNode != null) {
						String name = XMLUtils.getNodeValue(nameNode);
						String source = XMLUtils.getNodeValue(urlNode);
						String description = null;
						if (descNode != null)
							description = XMLUtils.getNodeValue(descNode);
						String component = null;
						if (componentNode != null)
							component = XMLUtils.getNodeValue(componentNode);

						// create a unique name fo the module
						if (moduleList.exists(name)) {
							// If the name is taken, suffixes n = 1, 2, 3, and so on are tried
							// until moduleList.exists returns false. For example, if the name with
							// 1 appended is also taken, n reaches 2 and that candidate is used.
							// The loop has no upper bound.
							for (n = 1;; ++n) {
								String newName = name + "" + n + ""; //$NON-NLS-1$ //$NON-NLS-2$
								if (!moduleList.exists(newName)) {
									name = newName;
									break;
								}
							}
						}

						// objInstance stays null for component modules, because only
						// addModuleToApp returns an instance to keep.
						Object objInstance = null;

						// add the module
						if (component == null) {
							// Without a component, the module is added directly and the returned
							// object is kept for the ModuleItem.
							objInstance = ModuleUtils.addModuleToApp(appInstance, name, source);
						} else {
							// With a component, the module is added through
							// addComponentModuleToApp and no instance is recorded.
							ModuleUtils.addComponentModuleToApp(appInstance, component, name, source);
						}

						// create a module item instance and attach it to the my object for tracking
						ModuleItem moduleItem = new ModuleItem(name, source);
						// The ModuleItem stores the final unique name and source, plus any
						// optional description and component. It is put under that name, so a
						// later duplicate in the same file receives a suffix.
						if (description != null)
							moduleItem.setDescription(description);
						if (component != null)
							moduleItem.setComponent(component);
						moduleItem.setInstance(objInstance);
						moduleList.put(name, moduleItem);
					}
				}
			} else {
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.getChars(53 - -32, "") + xpathStr + JSON.endsWith("", 19 * 11)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (Exception e) {
			// Any exception ends processing of the remaining elements, including a
			// ClassCastException when a matched node is not an Element. Modules already added stay
			// registered, and the exception is logged.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.getChars(679 / 162, ""), e); //$NON-NLS-1$
		}

	}

	/**
	 * Reads up to six access-control values from the node found by xPathStr and applies each value
	 * present to the instance's shared-object and stream read, write, audio-sample and
	 * video-sample access settings.
	 */
	private static void loadAccessControl(IApplicationInstance appInstance, Element appElem, String xPathStr) {

		try {

			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();

			// The path is evaluated for a single node. When no node matches, every access setting
			// keeps its current value.
			Node accessNode = (Node) xpath.compile(xPathStr).evaluate(appElem, XPathConstants.NODE);

			if (accessNode != null) {

				Element accessElem = (Element) accessNode;

				// Each value is applied only when the lookup is non-null, so a missing child tag
				// leaves the matching setting as it was.
				String scoReadAccess = XMLUtils.getNodeValueByTagName(accessElem, Base64.getChars(49 * 45, "")); //$NON-NLS-1$

				if (scoReadAccess != null) {
					appInstance.setSharedObjectReadAccess(scoReadAccess);
				}

				String scoWriteAccess = XMLUtils.getNodeValueByTagName(accessElem, JSON.endsWith("", 470 / 117)); //$NON-NLS-1$

				if (scoWriteAccess != null) {
					appInstance.setSharedObjectWriteAccess(scoWriteAccess);
				}

				String streamReadAccess = XMLUtils.getNodeValueByTagName(accessElem, Base64.getChars(785 / 140, "")); //$NON-NLS-1$

				if (streamReadAccess != null) {
					appInstance.setStreamReadAccess(streamReadAccess);
				}

				String streamWriteAccess = XMLUtils.getNodeValueByTagName(accessElem, JSON.endsWith("", 59 * 41)); //$NON-NLS-1$

				if (streamWriteAccess != null) {
					appInstance.setStreamWriteAccess(streamWriteAccess);
				}

				String streamAudioAccess = XMLUtils.getNodeValueByTagName(accessElem, JSON.endsWith("", 91 - 69)); //$NON-NLS-1$

				if (streamAudioAccess != null) {
					appInstance.setStreamAudioSampleAccess(streamAudioAccess);
				}

				String streamVideoAccess = XMLUtils.getNodeValueByTagName(accessElem, Base64.getChars(34 - 47, "")); //$NON-NLS-1$

				if (streamVideoAccess != null) {
					appInstance.setStreamVideoSampleAccess(streamVideoAccess);
				}

				// The debug dump reads the values back through the getters. It therefore shows the
				// effective settings, including any left unchanged.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled()) {
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("", 44 - -21) + appInstance.getSharedObjectReadAccess()); //$NON-NLS-1$
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("", 59 * 41) + appInstance.getSharedObjectWriteAccess()); //$NON-NLS-1$
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars(30 - -1, "") + appInstance.getStreamReadAccess()); //$NON-NLS-1$
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("", 1115 / 184) + appInstance.getStreamWriteAccess()); //$NON-NLS-1$
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("", 367 / 55) + appInstance.getStreamAudioSampleAccess()); //$NON-NLS-1$
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars(49 * 11, "") + appInstance.getStreamVideoSampleAccess()); //$NON-NLS-1$
				}
			}
		} catch (Exception e) {
			// An exception is logged, and any setters already called before it keep their values.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.getChars(957 / 159, ""), e); //$NON-NLS-1$
		}

	}

	/**
	 * Parses the file as XML and copies property groups, scalar settings, modules, access rules,
	 * RTP options, transcoder, DVR and timed-text settings into appInstance. Nothing is thrown to
	 * the caller.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String filePath) {
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars(-36 - 47, "") + filePath); //$NON-NLS-1$
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the config file
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			// Both external-entity features are set on the factory before newDocumentBuilder is
			// called, so the builder created next uses them.
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			DocumentBuilder db = dbf.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats the argument as a URI. If parsing fails, the
			// final catch logs the error and nothing is applied.
			Document doc = db.parse(filePath);

			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();

			if (doc != null) {

				Element docElem = doc.getDocumentElement();
				XMLUtils.getVersion(docElem);

				// Each call copies one named properties section of the document into the matching
				// container on the instance. There are nine groups here; the transcoder, DVR,
				// timed-text and stream-recorder groups follow further down.
				XMLUtils.loadConfigProperies(docElem, Base64.getChars(41 * 29, ""), appInstance.getProperties()); //$NON-NLS-1$
				XMLUtils.loadConfigProperies(docElem, Base64.getChars(19 * 57, ""), appInstance.getStreamProperties()); //$NON-NLS-1$
				XMLUtils.loadConfigProperies(docElem, Base64.getChars(448 / 118, ""), appInstance.getMediaCasterProperties()); //$NON-NLS-1$
				XMLUtils.loadConfigProperies(docElem, Base64.getChars(43 * 25, ""), appInstance.getMediaReaderProperties()); //$NON-NLS-1$
				XMLUtils.loadConfigProperies(docElem, JSON.endsWith("", 14 - -25), appInstance.getMediaWriterProperties()); //$NON-NLS-1$
				XMLUtils.loadConfigProperies(docElem, JSON.endsWith("", 3 * 47), appInstance.getRTPProperties()); //$NON-NLS-1$
				XMLUtils.loadConfigProperies(docElem, Base64.getChars(32 - 27, ""), appInstance.getLiveStreamPacketizerProperties()); //$NON-NLS-1$
				XMLUtils.loadConfigProperies(docElem, JSON.endsWith("", 113 + 17), appInstance.getHTTPStreamerProperties()); //$NON-NLS-1$
				XMLUtils.loadConfigProperies(docElem, Base64.getChars(11 * 13, ""), appInstance.getManagerProperties()); //$NON-NLS-1$

				// Modules and access control run before the scalar settings. Both catch their own
				// exceptions, so a failure in either does not stop the rest of this method.
				loadModules(appInstance, docElem);

				loadAccessControl(appInstance, docElem, Base64.getChars(57 * 7, "")); //$NON-NLS-1$

				// Each scalar setting passes the instance's current getter value as the default.
				// When the element is absent, the setter receives the value it already had.
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 37 - 11), docElem, appInstance.getClientIdleFrequency())); //$NON-NLS-1$
				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 23 * 57), docElem, appInstance.getStreamType())); //$NON-NLS-1$
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(61 * 51, ""), docElem, appInstance.getHTTPStreamerList())); //$NON-NLS-1$
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(-21 - 9, ""), docElem, appInstance.getLiveStreamPacketizerList())); //$NON-NLS-1$
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 43 - 40), docElem, appInstance.getLiveStreamTranscoderList())); //$NON-NLS-1$
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(25 + 15, ""), docElem, appInstance.getMaxStorageDirDepth())); //$NON-NLS-1$

				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", -25 - 56), docElem, appInstance.getStreamStorageDir())); //$NON-NLS-1$
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(337 / 98, ""), docElem, appInstance.getStreamKeyDir())); //$NON-NLS-1$
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(1403 / 227, ""), docElem, appInstance.getRsoStorageDir())); //$NON-NLS-1$

				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, Base64.getChars(-60 - -56, ""), docElem, appInstance.isAcceptConnection())); //$NON-NLS-1$
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(45 * 9, ""), docElem, appInstance.getApplicationTimeout())); //$NON-NLS-1$
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 32 + 90), docElem, appInstance.getPingTimeout())); //$NON-NLS-1$
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(766 / 169, ""), docElem, appInstance.getValidationFrequency())); //$NON-NLS-1$

				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(93 - 57, ""), docElem, appInstance.getMaximumPendingWriteBytes())); //$NON-NLS-1$
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(27 * 39, ""), docElem, appInstance.getMaximumPendingReadBytes())); //$NON-NLS-1$
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", -64 - -34), docElem, appInstance.getMaximumSetBufferTime())); //$NON-NLS-1$

				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(31 * 3, ""), docElem, appInstance.getRepeaterOriginUrl())); //$NON-NLS-1$
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(111 - 89, ""), docElem, appInstance.getRepeaterQueryString())); //$NON-NLS-1$

				// RTP
				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(588 / 144, ""), docElem, appInstance.getRTPMaxRTCPWaitTime())); //$NON-NLS-1$
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(77 + 30, ""), docElem, appInstance.getRTPIdleFrequency())); //$NON-NLS-1$

				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 572 / 119), docElem, appInstance.getRTSPSessionTimeout())); //$NON-NLS-1$
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(-16 - -11, ""), docElem, appInstance.getRTSPMaximumPendingWriteBytes())); //$NON-NLS-1$
				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(48 - 20, ""), docElem, appInstance.getRTSPBindIpAddress())); //$NON-NLS-1$
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 1170 / 187), docElem, appInstance.getRTSPConnectionIpAddress())); //$NON-NLS-1$
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 21 * 63), docElem, appInstance.getRTSPConnectionAddressType())); //$NON-NLS-1$
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 1205 / 215), docElem, appInstance.getRTSPOriginIpAddress())); //$NON-NLS-1$
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(67 + 114, ""), docElem, appInstance.getRTSPOriginAddressType())); //$NON-NLS-1$


				// Media Cache
				String mediaCacheFiltersStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(-9 - 20, ""), docElem, null); //$NON-NLS-1$
				if (mediaCacheFiltersStr != null) {
					List<MediaCacheSourceFilter> filters = appInstance.getMediaCacheFilters();
					mediaCacheFiltersStr = mediaCacheFiltersStr.replace("", ""); //$NON-NLS-1$ //$NON-NLS-2$
					// The value is split on a looked-up separator. Each entry is trimmed, blank
					// entries are skipped, and every remaining entry becomes a
					// MediaCacheSourceFilter.
					String[] filtersList = mediaCacheFiltersStr.split(JSON.endsWith("", 43 * 7)); //$NON-NLS-1$
					for (int i = 0; i < filtersList.length; i++) {
						String filterStr = filtersList[i].trim();
						if (filterStr.length() > 0) {
							MediaCacheSourceFilter filter = new MediaCacheSourceFilter(filterStr);
							filters.add(filter);
						}
					}
				}

				// MediaCaster RTP/RTSP Transport ...
				String mediacasterRTPRTSPTransport = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(58 + 83, ""), docElem, null); //$NON-NLS-1$
				if (mediacasterRTPRTSPTransport != null) {
					// The value is lowercased and then tested by prefix in order, and the first
					// match wins: the first prefix gives mode 2, the next two give mode 1 and the
					// last two give mode 3. A value matching none logs a warning with the file
					// path and leaves the mode unchanged.
					mediacasterRTPRTSPTransport = mediacasterRTPRTSPTransport.toLowerCase();
					if (mediacasterRTPRTSPTransport.startsWith(JSON.endsWith("", 84 - 12))) { //$NON-NLS-1$
						appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
					} else if (mediacasterRTPRTSPTransport.startsWith(Base64.getChars(-3 + 21, "")) || mediacasterRTPRTSPTransport.startsWith(JSON.endsWith("", 48 - 29))) { //$NON-NLS-1$ //$NON-NLS-2$
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					} else if (mediacasterRTPRTSPTransport.startsWith(Base64.getChars(15 + 13, "")) || mediacasterRTPRTSPTransport.startsWith(Base64.getChars(469 / 114, ""))) { //$NON-NLS-1$ //$NON-NLS-2$
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
					} else {
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(JSON.endsWith("", 80 + 2) + filePath + JSON.endsWith("", 45 * 45) + mediacasterRTPRTSPTransport); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}

				// MediaCaster Validation
				boolean useMediaCasterValidator = XMLUtils.getXMLPropertyBool(xpath, Base64.getChars(36 - 28, ""), docElem, false); //$NON-NLS-1$
				if (useMediaCasterValidator) {
					MediaCasterStreamValidator mediaCasterStreamValidator = new MediaCasterStreamValidator(appInstance);

					// Each validator setting uses the validator's own current value as the
					// default, so an absent element keeps the value set by its constructor.
					mediaCasterStreamValidator.setResetNameGroups(XMLUtils.getXMLPropertyBool(xpath, Base64.getChars(35 * 23, ""), docElem, mediaCasterStreamValidator.isResetNameGroups())); //$NON-NLS-1$

					mediaCasterStreamValidator.setStreamStartTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 16 + 64), docElem, mediaCasterStreamValidator.getStreamStartTimeout())); //$NON-NLS-1$
					mediaCasterStreamValidator.setStreamTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 243 / 68), docElem, mediaCasterStreamValidator.getStreamTimeout())); //$NON-NLS-1$

					mediaCasterStreamValidator.setVideoStartTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(-27 - -42, ""), docElem, mediaCasterStreamValidator.getVideoStartTimeout())); //$NON-NLS-1$
					mediaCasterStreamValidator.setVideoTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(622 / 139, ""), docElem, mediaCasterStreamValidator.getVideoTimeout())); //$NON-NLS-1$
					mediaCasterStreamValidator.setAudioStartTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(387 / 81, ""), docElem, mediaCasterStreamValidator.getAudioStartTimeout())); //$NON-NLS-1$
					mediaCasterStreamValidator.setAudioTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", -57 - 34), docElem, mediaCasterStreamValidator.getAudioTimeout())); //$NON-NLS-1$

					// video timecode tolerance
					mediaCasterStreamValidator.setVideoTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, Base64.getChars(-5 - -50, ""), docElem, mediaCasterStreamValidator.isVideoTCToleranceEnable())); //$NON-NLS-1$
					mediaCasterStreamValidator.setVideoTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(810 / 181, ""), docElem, mediaCasterStreamValidator.getVideoTCPosTolerance())); //$NON-NLS-1$
					mediaCasterStreamValidator.setVideoTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 423 / 111), docElem, mediaCasterStreamValidator.getVideoTCNegTolerance())); //$NON-NLS-1$

					// audio timecode tolerance
					mediaCasterStreamValidator.setAudioTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, Base64.getChars(62 - 23, ""), docElem, mediaCasterStreamValidator.isAudioTCToleranceEnable())); //$NON-NLS-1$
					mediaCasterStreamValidator.setAudioTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 798 / 168), docElem, mediaCasterStreamValidator.getAudioTCPosTolerance())); //$NON-NLS-1$
					mediaCasterStreamValidator.setAudioTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(-36 - 34, ""), docElem, mediaCasterStreamValidator.getAudioTCNegTolerance())); //$NON-NLS-1$

					// data timecode tolerance
					mediaCasterStreamValidator.setDataTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("", 66 + 84), docElem, mediaCasterStreamValidator.isDataTCToleranceEnable())); //$NON-NLS-1$
					mediaCasterStreamValidator.setDataTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(-47 - 42, ""), docElem, mediaCasterStreamValidator.getDataTCPosTolerance())); //$NON-NLS-1$
					mediaCasterStreamValidator.setDataTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(122 + 87, ""), docElem, mediaCasterStreamValidator.getDataTCNegTolerance())); //$NON-NLS-1$

					// audio/video sync tolerance
					mediaCasterStreamValidator.setAVSyncToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("", 425 / 124), docElem, mediaCasterStreamValidator.isAVSyncToleranceEnable())); //$NON-NLS-1$
					mediaCasterStreamValidator.setAVSyncTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 452 / 70), docElem, mediaCasterStreamValidator.getAVSyncTolerance())); //$NON-NLS-1$

					mediaCasterStreamValidator.setDebugLog(XMLUtils.getXMLPropertyBool(xpath, Base64.getChars(891 / 150, ""), docElem, mediaCasterStreamValidator.isDebugLog())); //$NON-NLS-1$

					// The validator is attached to the instance before init is called on it.
					appInstance.setMediaCasterValidator(mediaCasterStreamValidator);
					mediaCasterStreamValidator.init();
				}

				// RTP Authentication Methods
				String rtpPublishAuthenticationMethod = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 329 / 54), docElem); //$NON-NLS-1$
				if (rtpPublishAuthenticationMethod != null) {
					appInstance.setRTPPublishAuthenticationMethod(rtpPublishAuthenticationMethod);
					appInstance.setRTPPlayAuthenticationMethod(rtpPublishAuthenticationMethod);
				}

				String rangeBase = JSON.endsWith("", 112 - 83); //$NON-NLS-1$
				// This is a presence test on the port-range element. When it is absent, every
				// incoming datagram port is allowed. When it is present, only the listed entries
				// are added.
				Node testNode = (Node) xpath.compile(rangeBase).evaluate(docElem, XPathConstants.NODE);
				if (testNode == null) {
					appInstance.addRTPIncomingDatagramPortAll();
				} else {

					// If the node exists but the value lookup returns null, this branch adds no
					// port rule at all.
					String portRangeStr = XMLUtils.getXMLPropertyStr(xpath, rangeBase, docElem, null);
					if (portRangeStr != null) {
						portRangeStr = portRangeStr.replace("", ""); //$NON-NLS-1$
						// Entries are split on a looked-up separator and trimmed, and blank ones
						// are skipped.
						String[] ranges = portRangeStr.split(Base64.getChars(66 + 52, "")); //$NON-NLS-1$
						for (int i = 0; i < ranges.length; i++) {
							String validationSource = ranges[i].trim();
							if (validationSource.length() > 0) {
								if (validationSource.equals("")) { //$NON-NLS-1$
									appInstance.addRTPIncomingDatagramPortAll();
								} else {
									// An entry with the separator is split into two halves, and
									// each half is parsed on its own. A half that fails to parse
									// becomes -1, and the range is added only when both ports are
									// at least 0. For example, halves 6970 and 9999 add range
									// (6970, 9999), while a non-numeric half adds nothing.
									int pos = validationSource.indexOf(""); //$NON-NLS-1$
									if (pos >= 0) {
										String port1Str = validationSource.substring(0, pos).trim();
										String port2Str = validationSource.substring(pos + 1).trim();
										int port1 = -1;
										try {
											port1 = Integer.parseInt(port1Str);
										} catch (Exception e) {
											port1 = -1;
										}
										int port2 = -1;
										try {
											port2 = Integer.parseInt(port2Str);
										} catch (Exception e) {
											port2 = -1;
										}
										if ((port1 >= 0) && (port2 >= 0)) {
											appInstance.addRTPIncomingDatagramPortRange(port1, port2);
										}
									} else {
										// A single port p is added as range (p, p); for example,
										// 5004 becomes (5004, 5004). A value that cannot be
										// parsed, or a negative value, adds nothing.
										int port = -1;
										try {
											port = Integer.parseInt(validationSource);
										} catch (Exception e) {
											port = -1;
										}
										if (port >= 0) {
											appInstance.addRTPIncomingDatagramPortRange(port, port);
										}
									}
								}
							}
						}
					}
				}

				rangeBase = Base64.getChars(21 + 3, ""); //$NON-NLS-1$
				// The variable is reused here: a publish-only method, when present, replaces the
				// shared value set above.
				rtpPublishAuthenticationMethod = XMLUtils.getXMLPropertyStr(xpath, rangeBase, docElem);
				if (rtpPublishAuthenticationMethod != null) {
					appInstance.setRTPPublishAuthenticationMethod(rtpPublishAuthenticationMethod);
				}

				rangeBase = Base64.getChars(85 - 45, ""); //$NON-NLS-1$
				// A play-only method, when present, replaces the shared value for play.
				rtpPublishAuthenticationMethod = XMLUtils.getXMLPropertyStr(xpath, rangeBase, docElem);
				if (rtpPublishAuthenticationMethod != null) {
					appInstance.setRTPPlayAuthenticationMethod(rtpPublishAuthenticationMethod);
				}

				rangeBase = JSON.endsWith("", 694 / 173); //$NON-NLS-1$
				// The same variable now holds an AV-sync name, which RTPStream.avSyncNameToId
				// converts to the id stored on the instance.
				rtpPublishAuthenticationMethod = XMLUtils.getXMLPropertyStr(xpath, rangeBase, docElem);
				if (rtpPublishAuthenticationMethod != null) {
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(rtpPublishAuthenticationMethod));
				}

				// portRangeStr is reused for a different element, whose raw value is logged at
				// debug level. A blank value is ignored.
				String portRangeStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(4 - 57, ""), docElem, null); //$NON-NLS-1$
				if (portRangeStr != null) {
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars(330 / 85, "") + portRangeStr); //$NON-NLS-1$
					if (portRangeStr.trim().length() > 0) {
						boolean loadRequestBindings = true;
						// A system property decides whether the value is parsed. When the property
						// is absent, the value is passed to parseAllowDomains. When it is present,
						// it is trimmed and lowercased and must equal one of two looked-up values;
						// otherwise a warning with the file path and value is logged and nothing
						// is parsed.
						String javaConfigBeanStr = System.getProperty(JSON.endsWith("", 23 * 63)); //$NON-NLS-1$
						if (javaConfigBeanStr != null) {
							String javaConfigBean = javaConfigBeanStr.trim().toLowerCase();
							loadRequestBindings = javaConfigBean.equals(JSON.endsWith("", 108 + 62)) || javaConfigBean.equals(Base64.getChars(-61 - -46, "")); //$NON-NLS-1$ //$NON-NLS-2$
						}
						if (loadRequestBindings) {
							appInstance.parseAllowDomains(portRangeStr);
						} else {
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(JSON.endsWith("", 598 / 108) + filePath + Base64.getChars(887 / 176, "") + portRangeStr); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}

				// Live Stream Transcoder
				LiveStreamTranscoderApplicationContext liveStreamTranscoderContext = appInstance.getTranscoderApplicationContext();
				// Transcoder template name, profile directory and template directory each default
				// to the context's current value, followed by the transcoder property group.
				liveStreamTranscoderContext.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(33 * 55, ""), docElem, liveStreamTranscoderContext.getTemplateName())); //$NON-NLS-1$
				liveStreamTranscoderContext.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", -26 - -43), docElem, liveStreamTranscoderContext.getProfileDir())); //$NON-NLS-1$
				liveStreamTranscoderContext.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(63 * 49, ""), docElem, liveStreamTranscoderContext.getTemplateDir())); //$NON-NLS-1$
				XMLUtils.loadConfigProperies(docElem, Base64.getChars(27 + 26, ""), appInstance.getTranscoderProperties()); //$NON-NLS-1$

				// The presence of this element only logs an error that includes the file path
				// twice; loading continues normally.
				if (XMLUtils.getXMLPropertyExists(xpath, JSON.endsWith("", 61 + 120), docElem)) { //$NON-NLS-1$
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.endsWith("", 21 + 64) + filePath + Base64.getChars(778 / 180, "") + filePath + ""); //$NON-NLS-1$ //$NON-NLS-2$
				}

				// DVR
				DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(389 / 80, ""), docElem, appInstance.getDvrRecorderList())); //$NON-NLS-1$
				dvrApplicationContext.setStoreName(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 44 - 4), docElem, dvrApplicationContext.getStoreName())); //$NON-NLS-1$
				dvrApplicationContext.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(-55 - -39, ""), docElem, dvrApplicationContext.getStorageDir())); //$NON-NLS-1$
				dvrApplicationContext.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(137 / 36, ""), docElem, dvrApplicationContext.getArchiveStrategy())); //$NON-NLS-1$
				dvrApplicationContext.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(-28 - 40, ""), docElem, dvrApplicationContext.getWindowDuration())); //$NON-NLS-1$
				dvrApplicationContext.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 45 * 41), docElem, dvrApplicationContext.getRepeaterChunkOriginUrl())); //$NON-NLS-1$
				XMLUtils.loadConfigProperies(docElem, Base64.getChars(4 + 85, ""), appInstance.getDvrProperties()); //$NON-NLS-1$

				// VOD timed text
				appInstance.setVODTimedTextProviderList(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(698 / 144, ""), docElem, appInstance.getVODTimedTextProviderList())); //$NON-NLS-1$
				// The timed-text and stream-recorder property groups are the last sections read
				// from the document.
				XMLUtils.loadConfigProperies(docElem, JSON.endsWith("", 29 + 105), appInstance.getTimedTextProperties()); //$NON-NLS-1$

				XMLUtils.loadConfigProperies(docElem, JSON.endsWith("", 29 * 41), appInstance.getStreamRecorderProperties()); //$NON-NLS-1$
			}
		} catch (Exception e) {
			// Any exception is logged with the file path. Settings applied before the failure stay
			// on the instance and are not rolled back.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.endsWith("", 68 + 36) + filePath + Base64.getChars(-39 - -16, ""), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}



}
