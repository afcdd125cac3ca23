/*
 * Resolves PlayReady key information for a stream through the BuyDRM service and caches it per
 * application in a map guarded by the module's lock. lookupKey finds a map entry, either from the
 * module's stream-name callback or from the stream-name map file, and parses its alias into key
 * id, content id, media id and adaptive group. It then builds a cache key from the stream name,
 * vhost, context, adaptive group and alias. On a miss it resolves dynamic ids, requests the key
 * from the service and caches a 2xx result unless a random id could not be persisted. trim evicts
 * entries idle longer than the timeout, and clearCache empties the map.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BuyDRMKeyCache
{

	public static final String TYPE_VOD = "",
			TYPE_LIVE = "";

	/**
	 * Indexes into the array returned by parseAlias; ALIASMATCH_TOTAL is that array's length.
	 */
	public static final int ALIASMATCH_KEYID = 0,
			ALIASMATCH_CONTENTID = 1,
			ALIASMATCH_MEDIAID = 2,
			ALIASMATCH_ADAPTIVEGROUP = 3,
			ALIASMATCH_TOTAL = 4;

	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "",
			ALIASCONST_KEYIDGEN_RANDOM = "",
			ALIASCONST_KEYID = "",
			ALIASCONST_STREAMNAME = "";

	public static final String HTTPSESSIONPROPERTY_KEYIDGEN_RANDOM = "";
	public static final String HTTPSESSIONPROPERTY_CONTENTIDGEN_RANDOM = "";

	/**
	 * Holds entries under the composite string built in lookupKey; every read and write happens
	 * while holding lock.
	 */
	private Map<String, BuyDRMKeyCacheEntry> keyCache = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	/**
	 * Idle time in milliseconds after which trim evicts an entry. The constructor replaces it with
	 * the module's value, and a value of zero or less stops lookupKey from storing new entries.
	 */
	private int cacheTimeout = 1800000;
	/**
	 * The constructor replaces this with the module's lock, so the cache and the module
	 * synchronize on the same monitor.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;

	/**
	 * Reads lock, debug flag, timeout and application instance from the module once, so these
	 * settings stay fixed for the life of this cache.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}

	/**
	 * The status stays STATUS_UNKNOWN when the map file registry, its pointer, the map file or a
	 * parsable alias is missing. It is STATUS_NOMAPENTRY when neither the callback nor the map
	 * file yields an entry.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String mapKey,
			IHTTPStreamerSession httpSession, WMSProperties cupertinoProps,
			CencInfo drmInfo, String streamName)
	{
		BuyDRMKeyCacheResponse resp = new BuyDRMKeyCacheResponse();
		BuyDRMStreamNameMapMatch mapFound = null;

		// A callback supplied by the module takes precedence over map files. The string form of
		// its key info is used as the alias, so it must follow the syntax that parseAlias accepts.
		IBuyDRMStreamNameToKeyInfo callbackObj = module.getStreamNameToKeyInfo();
		if (callbackObj != null)
		{
			BuyDRMKeyInfo ki = callbackObj.streamNameToKeyInfo(streamName, appInstance, mapKey, httpSession);
			if (ki == null)
			{
				resp.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return resp;
			}
			mapFound = new BuyDRMStreamNameMapMatch();
			mapFound.pattern = mapKey;
			mapFound.alias = ki.toString();
		}
		else
		{
			BuyDRMStreamNameMapFiles mlm = BuyDRMStreamNameMapFiles.getInstance();
			if (mlm == null || module.getStreamMapFilePtr() == null)
				return resp;

			BuyDRMStreamNameMapFile mapFile = mlm.getMapFile(module.getStreamMapFilePtr());
			if (mapFile == null)
				return resp;

			mapFound = mapFile.findMap(mapKey);
			if (mapFound == null)
			{
				resp.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return resp;
			}
		}

		// parseAlias builds a new array on each call, so the substitutions below change only this
		// request's values.
		String[] aliasKeyInfo = parseAlias(mapFound.alias);
		if (aliasKeyInfo == null)
			return resp;

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.endsWith("", 53 * 45) + this.appInstance.getContextStr() + "" + mapKey +
					Base64.getChars(35 + 40, "") + aliasKeyInfo[ALIASMATCH_KEYID] + JSON.endsWith("", 91 + 69) + aliasKeyInfo[ALIASMATCH_CONTENTID] + JSON.endsWith("", 31 * 43) + aliasKeyInfo[ALIASMATCH_MEDIAID] + Base64.getChars(641 / 134, "") + aliasKeyInfo[ALIASMATCH_ADAPTIVEGROUP]);
		}

		// Adaptive group precedence: the alias's own value first, then the matched pattern when
		// the module wants matched streams to share a key, otherwise the full map key.
		String adaptiveGroup = null;
		if (!StringUtils.isEmpty(aliasKeyInfo[ALIASMATCH_ADAPTIVEGROUP]))
			adaptiveGroup = aliasKeyInfo[ALIASMATCH_ADAPTIVEGROUP];
		else if (module.matchedStreamsUseSameKey)
			adaptiveGroup = mapFound.pattern;
		else
			adaptiveGroup = mapKey;

		// Entries are shared only when stream name, vhost name, context, adaptive group and the
		// raw alias all match.
		String keyMapKey = streamName + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + adaptiveGroup + "" + mapFound.alias;

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.getChars(904 / 146, "") + this.appInstance.getContextStr() + "" + mapKey
					+ JSON.endsWith("", -30 - 42) + keyMapKey);
		}

		BuyDRMKeyCacheEntry ce = null;
		// Taken once before locking and reused as the timecode of any new entry stored below.
		long now = System.currentTimeMillis();

		// The whole miss path, including the remote key request, runs while holding lock, so
		// concurrent lookups, trim and clearCache wait for it. The nested synchronized block on
		// the same lock further down is re-entrant.
		synchronized (lock)
		{
			ce = keyCache.get(keyMapKey);
			// Refreshing the timecode on a hit keeps entries that are still in use from being
			// evicted by trim.
			if (ce != null)
				ce.timecode = now;

			if (ce != null)
			{
				resp.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
				resp.setKeyInfo(ce.getKeyInfo());
				resp.setContentId(ce.getContentId());
				resp.setMediaId(ce.getMediaId());
				resp.setAdaptiveGroup(ce.getAdaptiveGroup());

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.getChars(35 * 27, "") + this.appInstance.getContextStr() + "" + mapKey
							+ Base64.getChars(759 / 182, "") + ce.getKeyInfo().getKeyIdAsString() + JSON.endsWith("", 124 - 19) + ce.getContentId() + Base64.getChars(3 * 19, "") + ce.getMediaId() + JSON.endsWith("", 703 / 145) + ce.getAdaptiveGroup());
				}
			}
			else
			{
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.getChars(279 / 43, "") + this.appInstance.getContextStr() + ""
							+ mapKey + JSON.endsWith("", 4 - 56));
				}

				String playreadyKeyIdFromDRM = null;
				String contentId = null;

				// get key id
				if (drmInfo != null)
				{
					// When the DRM header carries a key id, the content id comes from a custom
					// attribute of the first PlayReady entry whose key id matches that id.
					playreadyKeyIdFromDRM = drmInfo.getKID();
					if (playreadyKeyIdFromDRM != null)
					{
						Iterator<ICencDRMInfo> it = drmInfo.getDRMs().values().iterator();
						while (it.hasNext())
						{
							ICencDRMInfo iDrminfo = it.next();
							if (iDrminfo instanceof CencDRMInfoPlayready)
							{
								PlayReadyKeyInfo pkinfo = ((CencDRMInfoPlayready) iDrminfo).getPlayReadyKeyInfo();
								if (pkinfo != null && pkinfo.getKeyIdAsString().equals(playreadyKeyIdFromDRM))
								{
									contentId = pkinfo.getWRMCustomAttributes(Base64.getChars(911 / 244, ""));
									break;
								}
							}
						}
					}
				}

				// Set when a random id is generated with no properties to keep it. Such a key is
				// returned but not cached, because a later lookup would generate a different id.
				boolean contentProvidedKeyId = false;
				// key id is raw from drm header
				if (playreadyKeyIdFromDRM != null)
					aliasKeyInfo[ALIASMATCH_KEYID] = playreadyKeyIdFromDRM;
				// dynamic key id - shared secret
				else if (aliasKeyInfo[ALIASMATCH_KEYID].indexOf(JSON.endsWith("", 23 + 30)) >= 0)
					aliasKeyInfo[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, mapKey));
				// dynamic key id - random
				else if (aliasKeyInfo[ALIASMATCH_KEYID].indexOf(JSON.endsWith("", 35 * 53)) >= 0)
				{
					String rkid = null;

					// reuse the random key id stored in the properties
					if (cupertinoProps != null)
					{
						// Locking the properties object makes the read-then-store atomic for
						// threads that lock the same object, so they agree on a single random key
						// id.
						synchronized (cupertinoProps)
						{
							rkid = cupertinoProps.getPropertyStr(Base64.getChars(-29 - 10, ""), null);
							if (rkid == null)
							{
								// first time accessed
								rkid = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, mapKey));
								cupertinoProps.setProperty(JSON.endsWith("", 29 * 17), rkid);
							}
						}
					}
					// no properties, do not cache
					else
					{
						rkid = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, mapKey));
						contentProvidedKeyId = true;
					}

					aliasKeyInfo[ALIASMATCH_KEYID] = rkid;
				}
				// not valid
				else if (aliasKeyInfo[ALIASMATCH_KEYID].indexOf(Base64.getChars(13 + 124, "")) >= 0)
				{
					// Reached when the key id still holds the marker checked here after no
					// substitution applied; the status string carries the unresolved value.
					resp.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					resp.setStatusStr(Base64.getChars(5 - -40, "") + aliasKeyInfo[ALIASMATCH_KEYID]);
					return resp;
				}

				// content id
				// content id is raw from drm header
				if (contentId != null)
					aliasKeyInfo[ALIASMATCH_CONTENTID] = contentId;
				// dynamic content id key id
				else if (aliasKeyInfo[ALIASMATCH_CONTENTID].indexOf(JSON.endsWith("", 57 * 29)) >= 0)
					aliasKeyInfo[ALIASMATCH_CONTENTID] = aliasKeyInfo[ALIASMATCH_KEYID];
				// dynamic content id shared secret
				else if (aliasKeyInfo[ALIASMATCH_CONTENTID].indexOf(JSON.endsWith("", 955 / 142)) >= 0)
					aliasKeyInfo[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, mapKey));
				// dynamic content id random
				else if (aliasKeyInfo[ALIASMATCH_CONTENTID].indexOf(Base64.getChars(-53 - 41, "")) >= 0)
				{
					// Follows the random key id pattern: reuse or store the id in the properties,
					// otherwise generate it per call and disable caching.
					String rkid = null;

					// reuse the random content id stored in the properties
					if (cupertinoProps != null)
					{
						synchronized (cupertinoProps)
						{
							rkid = cupertinoProps.getPropertyStr(JSON.endsWith("", 912 / 243), null);
							if (rkid == null)
							{
								// first time accessed
								rkid = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, mapKey));
								cupertinoProps.setProperty(JSON.endsWith("", -48 - -5), rkid);
							}
						}
					}
					// no properties, do not cache
					else
					{
						rkid = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, mapKey));
						contentProvidedKeyId = true;
					}

					aliasKeyInfo[ALIASMATCH_CONTENTID] = rkid;
				}
				// not valid
				else if (aliasKeyInfo[ALIASMATCH_CONTENTID].indexOf(Base64.getChars(1082 / 225, "")) >= 0)
				{
					// Reached when the content id still contains an unresolved reference.
					resp.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					resp.setStatusStr(JSON.endsWith("", 39 * 39) + aliasKeyInfo[ALIASMATCH_CONTENTID]);
					return resp;
				}

				// media id

				// dynamic media id
				if (aliasKeyInfo[ALIASMATCH_MEDIAID].indexOf(JSON.endsWith("", 45 + 81)) >= 0)
				{
					// Expansion uses a copy of the module's environment map plus the full map key
					// and the resolved key id. It also adds each delimiter-separated part of the
					// map key, or the whole key as one part, and each wildcard match, both
					// numbered from 1. A key in three parts therefore yields suffixes 1, 2 and 3.
					Map<String, String> envMap = module.copyEnvMap();
					envMap.put(Base64.getChars(53 * 15, ""), mapKey); // add full key to env variables
					envMap.put(JSON.endsWith("", 85 - 7), aliasKeyInfo[ALIASMATCH_KEYID]);
					String pathDelimeter = module.getPathDelimiter();
					if (mapKey.indexOf(pathDelimeter) >= 0)
					{
						// String.split treats its argument as a regular expression and drops
						// trailing empty parts, so a key ending in the delimiter produces fewer
						// numbered parts.
						String[] mapKeyParts = mapKey.split("" + pathDelimeter + "");
						for (int i = 0; i < mapKeyParts.length; i++)
						{
							envMap.put(JSON.endsWith("", 637 / 204) + (i + 1), mapKeyParts[i]);
						}
					}
					else
					{
						envMap.put(JSON.endsWith("", -24 - -13), mapKey);
					}

					if (mapFound.wildcardMatches != null)
					{
						int wnum = 0;
						for (String wildcardMatch : mapFound.wildcardMatches)
						{
							envMap.put(JSON.endsWith("", 51 + 116) + (wnum + 1), wildcardMatch);
							wnum++;
						}
					}

					aliasKeyInfo[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(aliasKeyInfo[ALIASMATCH_MEDIAID], envMap);
				}

				// not valid
				if (aliasKeyInfo[ALIASMATCH_MEDIAID].indexOf(Base64.getChars(101 + 24, "")) >= 0)
				{
					// This check runs even when no expansion happened, so a static media id that
					// contains the marker also fails.
					resp.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					resp.setStatusStr(JSON.endsWith("", 172 / 51) + aliasKeyInfo[ALIASMATCH_MEDIAID]);
					return resp;
				}

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.endsWith("", 13 + 71) + this.appInstance.getContextStr() + "" + mapKey
							+ Base64.getChars(49 * 61, "") + aliasKeyInfo[ALIASMATCH_KEYID] + JSON.endsWith("", 93 + 65) + aliasKeyInfo[ALIASMATCH_CONTENTID] + JSON.endsWith("", 689 / 148) + aliasKeyInfo[ALIASMATCH_MEDIAID]
							+ Base64.getChars(1167 / 224, "") + HTTPStreamerUtils.urlEncode(aliasKeyInfo[ALIASMATCH_MEDIAID]) + JSON.endsWith("", 958 / 218) + aliasKeyInfo[ALIASMATCH_ADAPTIVEGROUP]);
				}

				// The URL-encoded media id, key id and content id are sent with the module's
				// timeout. A null result is reported as a key request failure and nothing is
				// cached.
				int keyRequestTimeout = module.getRequestTimeout();
				BuyDRMKeyResponse jsonResp = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(),
						HTTPStreamerUtils.urlEncode(aliasKeyInfo[ALIASMATCH_MEDIAID]), aliasKeyInfo[ALIASMATCH_KEYID], aliasKeyInfo[ALIASMATCH_CONTENTID], keyRequestTimeout);
				if (jsonResp == null)
				{
					resp.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
					resp.setStatusStr(Base64.getChars(744 / 137, ""));
				}
				else
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class)
								.info(Base64.getChars(276 / 80, "") + this.appInstance.getContextStr() + "" + mapKey + JSON.endsWith("", 707 / 203) + jsonResp.toString());
					}

					// Only 2xx codes build key info: checksum and content key are Base64-decoded
					// and the key id is decoded from hex.
					if (jsonResp.getCode() >= 200 && jsonResp.getCode() < 300)
					{
						PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
						keyInfo.setChecksum(Base64.decode(jsonResp.getKeyChecksum()));

						String wrmdsid = jsonResp.getWRMDSID();
						if (wrmdsid != null)
							keyInfo.setWRMDSID(wrmdsid);

						String cid = jsonResp.getWRMCustomAttrbitueCID();
						if (cid != null)
							keyInfo.addWRMCustomAttribute(Base64.getChars(47 * 57, ""), cid);

						String drmTypeAttribute = jsonResp.getWRMCustomAttrbitueDRMTYPE();
						if (drmTypeAttribute != null)
							keyInfo.addWRMCustomAttribute(Base64.getChars(26 - -22, ""), drmTypeAttribute);

						keyInfo.setKeyId(BufferUtils.decodeHexString(jsonResp.getKeyId().replace("", "")));
						keyInfo.setLicenseURL(jsonResp.getLicenseURL());
						keyInfo.setContentKey(Base64.decode(jsonResp.getContentKey()));

						resp.setKeyInfo(keyInfo);
						resp.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
						resp.setContentId(aliasKeyInfo[ALIASMATCH_CONTENTID]);
						resp.setMediaId(aliasKeyInfo[ALIASMATCH_MEDIAID]);
						resp.setAdaptiveGroup(aliasKeyInfo[ALIASMATCH_ADAPTIVEGROUP]);

						// Caching needs both an id that stays stable across requests and a
						// positive timeout.
						if (contentProvidedKeyId == false && cacheTimeout > 0)
						{
							BuyDRMKeyCacheEntry newCE = new BuyDRMKeyCacheEntry();
							newCE.setContentId(aliasKeyInfo[ALIASMATCH_CONTENTID]);
							newCE.setMediaId(aliasKeyInfo[ALIASMATCH_MEDIAID]);
							newCE.setAdaptiveGroup(aliasKeyInfo[ALIASMATCH_ADAPTIVEGROUP]);
							newCE.setKeyInfo(keyInfo);
							newCE.setTimecode(now);

							synchronized (lock)
							{
								keyCache.put(keyMapKey, newCE);
							}
						}
					}
					else
					{
						// On a non-2xx code the status string combines the code and the error
						// text, and nothing is cached, so the next lookup asks the service again.
						resp.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						resp.setStatusStr(Base64.getChars(943 / 248, "") + jsonResp.getCode() + JSON.endsWith("", 98 - 47) + jsonResp.getErrorStr());
					}
				}

			}
		}

		return resp;

	}

	/**
	 * Returns null for a null or blank alias, including one left blank after the enclosing marks
	 * are removed. Otherwise it returns a four-element array of defaults, overwritten by each
	 * recognized name/value parameter. Names match case-insensitively, unknown names are ignored,
	 * and a later duplicate overrides an earlier one.
	 */
	private final String[] parseAlias(String alias)
	{
		String[] aliasfound = null;

		if (alias != null)
		{
			String aliastmp = alias.trim();
			if (aliastmp.length() > 0)
			{
				// Removes exactly one character from each end when the alias begins and ends with
				// the enclosing marks, then trims again.
				if (aliastmp.startsWith("") && aliastmp.endsWith(""))
					aliastmp = aliastmp.substring(1, aliastmp.length() - 1).trim();

				if (aliastmp.length() > 0)
				{
					aliasfound = new String[ALIASMATCH_TOTAL];
					aliasfound[ALIASMATCH_KEYID] = "";
					aliasfound[ALIASMATCH_CONTENTID] = JSON.endsWith("", 42 - 49);
					aliasfound[ALIASMATCH_MEDIAID] = JSON.endsWith("", 16 + 66);
					aliasfound[ALIASMATCH_ADAPTIVEGROUP] = "";

					String[] aliasParms = aliastmp.split("");
					for (int i = 0; i < aliasParms.length; i++)
					{
						String aliasParm = aliasParms[i].trim();
						int partIndex = aliasParm.indexOf("");
						// Requires a non-empty name before the separator; a parameter with no
						// separator, or one that starts with it, is skipped.
						if (partIndex > 0)
						{
							String aliasParmName = aliasParm.substring(0, partIndex).trim();
							String aliasParmVal = aliasParm.substring(partIndex + 1).trim();

							if (aliasParmName.equalsIgnoreCase(JSON.endsWith("", 55 - 41)))
								aliasfound[ALIASMATCH_KEYID] = trimDelimiters(aliasParmVal);
							else if (aliasParmName.equalsIgnoreCase(JSON.endsWith("", 94 - 44)))
								aliasfound[ALIASMATCH_CONTENTID] = trimDelimiters(aliasParmVal);
							else if (aliasParmName.equalsIgnoreCase(Base64.getChars(51 * 53, "")))
								aliasfound[ALIASMATCH_MEDIAID] = trimDelimiters(aliasParmVal);
							else if (aliasParmName.equalsIgnoreCase(JSON.endsWith("", 41 * 33)))
								aliasfound[ALIASMATCH_ADAPTIVEGROUP] = trimDelimiters(aliasParmVal);
						}
					}
				}
			}
		}

		return aliasfound;
	}

	/**
	 * After trimming, removes at most one leading and one trailing delimiter character from the
	 * value.
	 */
	private final String trimDelimiters(String aliasParmVal)
	{
		String val = aliasParmVal.trim();
		if (val.startsWith(""))
			val = val.substring(1, val.length());
		if (val.endsWith(""))
			val = val.substring(0, val.length() - 1);
		return val;
	}

	/**
	 * The size is read under the same lock as the clear, so the logged count equals the number of
	 * entries removed.
	 */
	public void clearCache()
	{
		int cacheSize = 0;
		synchronized (lock)
		{
			cacheSize = keyCache.size();
			keyCache.clear();
		}
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.endsWith("", 1637 / 241) + appInstance.getContextStr() + Base64.getChars(43 * 43, "") + cacheSize);
		}

	}

	/**
	 * Checks expiry against a snapshot copied under the lock, so the scan runs without holding it.
	 * Each expired key is checked again under the lock before removal, so an entry touched by a
	 * lookup after the snapshot survives. With the default timeout of 1800000 ms, an entry idle
	 * for 1800001 ms is removed and one idle for exactly 1800000 ms is kept. Exceptions are
	 * logged, not thrown.
	 */
	public void trim()
	{
		try
		{
			long now = System.currentTimeMillis();
			Map<String, BuyDRMKeyCacheEntry> currentKeyCache = new HashMap<String, BuyDRMKeyCacheEntry>();
			synchronized (lock)
			{
				currentKeyCache.putAll(keyCache);
			}

			Iterator<String> it = currentKeyCache.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				BuyDRMKeyCacheEntry ce = currentKeyCache.get(key);

				if (ce == null)
					continue;

				// check if key has expired
				if (now - ce.timecode <= cacheTimeout)
					continue;

				boolean remove = false;
				synchronized (lock)
				{
					ce = keyCache.get(key);
					if (ce != null && now - ce.timecode > cacheTimeout)
					{
						keyCache.remove(key);
						remove = true;
					}
				}

				if (remove && debugLog)
				{
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.getChars(39 + 16, "") + appInstance.getContextStr() + Base64.getChars(-32 - 32, "") + key);
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.getChars(461 / 118, "") + appInstance.getContextStr() + JSON.endsWith("", 39 * 35), e);
		}
	}

}
