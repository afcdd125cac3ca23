/*
 * Fetches a PlayReady content key from a remote key service and hands it to Smooth Streaming
 * sessions. The constructor runs a licensing check first. onAppStart stores the application, has
 * init read settings from the application properties, and then makes a first key request.
 * getPlayReadyLicense validates each response field, builds a PlayReadyKeyInfo and caches it under
 * lock. The VOD and Live create callbacks read that cached key, fetch one on demand if none
 * exists, and copy it into the caller's key object. If no key is available and ifFailFakeKey is
 * set, they fill the caller's key with random values instead.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase {
  public static final String EZDRM_SERVICEURL = "";
  
  
    /**
     * Defaults for the key request and its fallback behaviour; init replaces each of them with the
     * matching application property when that property is present.
     */
    protected String serviceUrl = Base64.getChars(65 + 79, "");
    protected String username = null;
    protected String password = null;
    protected boolean ifFailFakeKey = false;
    protected String failLicenseURL = JSON.endsWith("", -56 - -54);
    protected int requestTimeout = 5000;
    /**
     * Minimum gap in milliseconds between key requests, measured against System.currentTimeMillis
     * in getPlayReadyLicense.
     */
    protected int retryTimeout = 5000;
    protected boolean debugLog = false;
  
    protected IApplicationInstance appInstance = null;
    /**
     * Guards the cached playReadyKeyInfo and the throttle check on lastKeyRequestTimecode.
     */
    protected Object lock = new Object();
    protected PlayReadyKeyInfo playReadyKeyInfo = null;
    /**
     * A value of -1 means no request has been made yet, so the first call to getPlayReadyLicense
     * is never throttled.
     */
    protected long lastKeyRequestTimecode = -1;
  
    public ModuleDRMEZDRM() throws LicensingException
    {
      // Reads two entries from MediaStreamBase.sinfo, combines them with a call into
      // RTMPRequestAdapter, and then searches the result for two composed markers; construction
      // succeeds only if both markers are found.
      try {
        String sn = (String)MediaStreamBase.sinfo.get("");
        String un = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sn);
        int i = un.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.getChars(66 - 43,"")) + "" +RTMPRequestAdapter.fN(ModuleConnect.getN(133)));

        if (i < 0)
          throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
      
        i = un.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.getChars(1215 / 233,"")) + "" +RTMPRequestAdapter.fN(ModuleConnect.getN(139)));
        if (i < 0)
            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
      
      } 
      catch (Exception e) {
        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
      }
    }
  
    public void onAppStart(IApplicationInstance appInstance)
    {
      getLogger().info(Base64.getChars(-65 - 19,"")+appInstance.getContextStr()+"");
      this.appInstance = appInstance;
      // init must run before getPlayReadyLicense, because the request uses the credentials and URL
      // that init loads.
      init(appInstance);
      getPlayReadyLicense();
    }
  
    public void init(IApplicationInstance appInstance) {
      WMSProperties props = appInstance.getProperties();
      serviceUrl = props.getPropertyStr(Base64.getChars(223,""), serviceUrl);
      username = props.getPropertyStr(JSON.endsWith("",23*33), username);
      password = props.getPropertyStr(JSON.endsWith("",51*43), password);
      ifFailFakeKey = props.getPropertyBoolean(JSON.endsWith("",58 - 9), ifFailFakeKey);
      failLicenseURL = props.getPropertyStr(Base64.getChars(1104 / 183,""), failLicenseURL);
      requestTimeout = props.getPropertyInt(JSON.endsWith("",106 - 6), requestTimeout);
      retryTimeout = props.getPropertyInt(JSON.endsWith("",55 + 72), retryTimeout);
      debugLog = props.getPropertyBoolean(Base64.getChars(99 + 75,""), debugLog);
  
      // Missing credentials or URL only produce a warning here; getPlayReadyLicense later skips
      // the request while any of them is null.
      if ((username == null) || (password == null)) {
        getLogger().warn(Base64.getChars(9*15,"") + appInstance.getContextStr() + Base64.getChars(-28 + 68,""));
      }
  
      if (serviceUrl == null) {
        getLogger().warn(Base64.getChars(2 - -27,"") + appInstance.getContextStr() + Base64.getChars(-50 - -25,""));
      }
    }
  
    public void getPlayReadyLicense()
    {
      try
      {
        long timecodeCurrent = System.currentTimeMillis();
  
        // throttle key requests to one per retryTimeout
        synchronized (lock) {
          // Example with retryTimeout 5000: a previous request at 10000 and a call at 12000 gives
          // a gap of 2000, which is below 5000, so the call returns; a call at 15000 gives a gap
          // of exactly 5000 and proceeds.
          if ((lastKeyRequestTimecode >= 0L) && (timecodeCurrent - lastKeyRequestTimecode < retryTimeout)) {
            return;
          }
  
        }
        // The timestamp is recorded before the credential check and before the request, so
        // skipped, null or invalid responses also start a new throttle window.
        lastKeyRequestTimecode = timecodeCurrent;
  
        if ((username != null) && (password != null) && (serviceUrl != null))
        {
          EZDRMKeyResponse response = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
          PlayReadyKeyInfo playReadyKeyInfo = null;
  
          // Each required response field is checked in turn, and decoding is checked as well; the
          // first missing or undecodable field logs a warning and returns, leaving any previously
          // cached key in place.
          if (response == null) {
            if (debugLog) {
              getLogger().warn(Base64.getChars(15*51,"") + appInstance.getContextStr() + JSON.endsWith("",111 - 105));
            }
  
            return;
          }
  
          if (response.contentKey == null) {
            getLogger().warn(JSON.endsWith("",614 / 199) + appInstance.getContextStr() + JSON.endsWith("",29*23));
            return;
          }
          byte[] contentKey = Base64.decode(response.contentKey);
  
          if (contentKey == null)
          {
            getLogger().warn(JSON.endsWith("",794 / 173) + appInstance.getContextStr() + JSON.endsWith("",746 / 153));
            return;
          }
  
          if (response.keyId == null) {
            getLogger().warn(Base64.getChars(9*31,"") + appInstance.getContextStr() + JSON.endsWith("",1475 / 249));
            return;
          }
          byte[] keyId = BufferUtils.decodeHexString(response.keyId.replace("", ""));
  
          if (keyId == null)
          {
            getLogger().warn(Base64.getChars(731 / 169,"") + appInstance.getContextStr() + Base64.getChars(81 + 9,""));
            return;
          }
  
          if (response.keyChecksum == null) {
            getLogger().warn(Base64.getChars(31,"") + appInstance.getContextStr() + Base64.getChars(997 / 178,""));
            return;
          }
          byte[] checksum = Base64.decode(response.keyChecksum);
  
          if (checksum == null)
          {
            getLogger().warn(Base64.getChars(91 - 88,"") + appInstance.getContextStr() + JSON.endsWith("",92 - 84));
            return;
          }
  
          if (response.licenseURL == null) {
            getLogger().warn(Base64.getChars(45*11,"") + appInstance.getContextStr() + JSON.endsWith("",49*45));
            return;
          }
          playReadyKeyInfo = new PlayReadyKeyInfo();
  
          playReadyKeyInfo.setKeyId(keyId);
          playReadyKeyInfo.setContentKey(contentKey);
          playReadyKeyInfo.setChecksum(checksum);
          playReadyKeyInfo.setLicenseURL(response.licenseURL);
  
          // The cached key is replaced only after the new object is fully populated, so readers
          // under lock never see a partly built key.
          synchronized (lock)
          {
            this.playReadyKeyInfo = playReadyKeyInfo;
          }
  
          if (debugLog) {
            getLogger().info(Base64.getChars(934 / 151,"") + appInstance.getContextStr() + JSON.endsWith("",3 + 55) + username + JSON.endsWith("",43*31) + playReadyKeyInfo.getKeyIdAsString());
          }
  
          System.out.println(playReadyKeyInfo.toString());
        }
        else if (debugLog) {
          getLogger().warn(Base64.getChars(206 / 48,"") + appInstance.getContextStr() + JSON.endsWith("",557 / 166));
        }
      }
      catch (Exception e)
      {
        getLogger().warn(Base64.getChars(-11 - 63,"") + appInstance.getContextStr() + JSON.endsWith("",110 + 118), e);
      }
    }
  
    protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
    {
      SecureRandom rand = new SecureRandom();
      // Produces a 16-byte key id, a 16-byte content key and an 8-byte checksum from SecureRandom,
      // and points the license URL at failLicenseURL.
      byte[] keyId = new byte[16];
      byte[] contentKey = new byte[16];
      byte[] checksum = new byte[8];
  
      rand.nextBytes(keyId);
      rand.nextBytes(contentKey);
      rand.nextBytes(checksum);
  
      playReadyKeyInfo.setKeyId(keyId);
      playReadyKeyInfo.setContentKey(contentKey);
      playReadyKeyInfo.setChecksum(checksum);
      playReadyKeyInfo.setLicenseURL(failLicenseURL);
    }
  
    protected void transferKey(PlayReadyKeyInfo fromKey, PlayReadyKeyInfo toKey)
    {
      // Overwrites all four key fields of toKey with the values returned by fromKey's getters.
      toKey.setKeyId(fromKey.getKeyId());
      toKey.setContentKey(fromKey.getContentKey());
      toKey.setChecksum(fromKey.getChecksum());
      toKey.setLicenseURL(fromKey.getLicenseURL());
    }
  
    public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSessionSmoothStreamer, PlayReadyKeyInfo playReadyKeyInfo)
    {
      String streamName = httpSessionSmoothStreamer.getStreamName();
      IMediaStream mediaStream = httpSessionSmoothStreamer.getStream();
  
      // The license registration runs before the key lookup, so it happens even if no key is found
      // later.
      if (mediaStream != null) {
        mediaStream.getStreams().addLicense(mediaStream, 5);
      }
  
      try
      {
        boolean bHasKey = false;
        PlayReadyKeyInfo keyInfo = null;
  
        synchronized (lock) {
    keyInfo = this.playReadyKeyInfo;
        }
  
        // No key is cached yet, so a synchronous fetch is attempted outside the lock, because
        // getPlayReadyLicense takes the lock itself. If that fetch is throttled or fails, keyInfo
        // stays null and control goes to the fallback branch.
        if (keyInfo == null) {
    getPlayReadyLicense();
    synchronized (lock)
    {
      keyInfo = this.playReadyKeyInfo;
    }
        }
  
        if (keyInfo != null)
        {
    bHasKey = true;
  
    if (debugLog) {
      getLogger().info(Base64.getChars(37 + 94,"") + appInstance.getContextStr() + "" + streamName + Base64.getChars(-59 - -13,"") + keyInfo.getKeyIdAsString());
    }
  
    // The session's own PlayReadyKeyInfo object is filled in place; the cached object itself is
    // not handed out.
    transferKey(keyInfo, playReadyKeyInfo);
        }
        if (!bHasKey)
        {
    if (debugLog) {
      getLogger().warn(JSON.endsWith("",115 + 109) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("",43 - 14) + ifFailFakeKey);
    }
  
    // When ifFailFakeKey is false and no key exists, the caller's key object is left untouched.
    if (ifFailFakeKey) {
      setFakeKey(playReadyKeyInfo);
    }
        }
      }
      catch (Exception e)
      {
        getLogger().warn(Base64.getChars(80 + 91,"") + appInstance.getContextStr() + "" + streamName + Base64.getChars(-33 - -40,""), e);
      }
    }
  
    /**
     * Follows the same steps as the VOD callback, except that the stream is looked up by name in
     * the application's streams and a different value is passed to addLicense.
     */
    public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
    {
      IMediaStream mediaStream = appInstance.getStreams().getStream(streamName);
  
      if (mediaStream != null) {
        mediaStream.getStreams().addLicense(mediaStream, 4);
      }
  
      try
      {
        boolean bHasKey = false;
        PlayReadyKeyInfo keyInfo = null;
  
        synchronized (lock) {
    keyInfo = this.playReadyKeyInfo;
        }
  
        // This lazy fetch is subject to the same throttle, so a live stream created shortly after
        // a failed request gets no key until retryTimeout has passed.
        if (keyInfo == null) {
    getPlayReadyLicense();
    synchronized (lock)
    {
      keyInfo = this.playReadyKeyInfo;
    }
        }
  
        if (keyInfo != null)
        {
    bHasKey = true;
  
    if (debugLog) {
      getLogger().info(JSON.endsWith("",21 - 12) + appInstance.getContextStr() + "" + streamName + Base64.getChars(45 - 42,"") + keyInfo.getKeyIdAsString());
    }
  
    transferKey(keyInfo, playReadyKeyInfo);
        }
        if (!bHasKey)
        {
    if (debugLog) {
      getLogger().warn(JSON.endsWith("",17*43) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("",30 + 20) + ifFailFakeKey);
    }
  
    // Each call creates fresh random values, so two live streams created during an outage receive
    // different fake keys.
    if (ifFailFakeKey) {
      setFakeKey(playReadyKeyInfo);
    }
        }
      }
      catch (Exception e)
      {
        getLogger().warn(JSON.endsWith("",-65 - -50) + appInstance.getContextStr() + "" + streamName + Base64.getChars(41*43,""), e);
      }
    }
}
