/*
 * Hands out encryption keys for three HTTP streaming formats: Cupertino chunks, MPEG-DASH chunks
 * (CencInfo) and Smooth Streaming PlayReady headers, for both VOD and live. Each callback maps the
 * stream name to a VerimatrixResourceToStream through the configured mapper, picks a key position
 * from the chunk number or the session, and fetches keys through one of two
 * VerimatrixPreFetchRunner caches. When a key cannot be obtained and the matching fail-fake-key
 * setting is on, it substitutes random key bytes and a fail license URL. onAppStart must run
 * first, because initFromProperties creates the random source, the mapper and the DRM map key that
 * every callback uses. A pinger thread then calls ping, which updates the per-format availability
 * flags under the shared lock and trims the caches.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoVCAS;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Holds one group of key-server settings for each format. The values given here are only starting
 * points: initFromProperties reads each setting using the current field value as its fallback, so
 * an absent property keeps the default.
 */
public class ModuleDRMVerimatrix extends ModuleBase
{
	// http properties
	public static final String DEFAULT_SMOOTHFAILLICENSEURL = "";
	public static final boolean DEFAULT_SMOOTHIFFAILFAKEKEY = false;
	/**
	 * Default request timeout for the Smooth key server. initFromProperties reads one shared
	 * timeout into both the Cupertino and Smooth fields, then copies it on to MPEG-DASH before the
	 * format-specific reads.
	 */
	public static final int DEFAULT_SMOOTHREQUESTTIMEOUT = 5000;
	public static final boolean DEFAULT_SMOOTHKEYSERVERSECURE = false;

	public static final String DEFAULT_CUPERTINOFAILLICENSEURL = "";
	public static final boolean DEFAULT_CUPERTINOIFFAILFAKEKEY = false;
	public static final int DEFAULT_CUPERTINOREQUESTTIMEOUT = 5000;
	public static final boolean DEFAULT_CUPERTINOKEYSERVERSECURE = false;

	public static final String DEFAULT_CUPERTINOLIVESTREAMPACKETIZER = "";
	/**
	 * fillInResource uses this when the mapper leaves a resource's positionCount negative. With 1
	 * position, every rotation index (n % 1) is 0, so only one key is ever used.
	 */
	public static final int DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT = 1;
	/**
	 * Zero turns rotation off. Every caller tests keyRotateInterval > 0 before it divides by
	 * chunks-per-key, and fillInResource leaves both chunks-per-key values at 0 in that case.
	 */
	public static final int DEFAULT_CUPERTINOKEYROTATEINTERVAL = 0;
	public static final boolean DEFAULT_CUPERTINOCALLCREATE = false;
	
	public static final String DEFAULT_STREAMTORESOURCEMAPPERPATH = "";
	
	public static final int DEFAULT_PINGTIMEOUT = 4000;
	public static final int DEFAULT_PINGINTERVAL = 4000;
	
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";

	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";

	/**
	 * Byte length of keys and key ids for each format. Fake keys and fake key ids are filled with
	 * this many random bytes, and a Smooth key id is reordered only when it decodes to exactly
	 * this length.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;
	public static final int SMOOTH_KEYLENGTH = 16;
	public static final int MPEGDASH_KEYLENGTH = 16;

	/**
	 * Private type codes used only by isServerConfigured and ping. The key callbacks and
	 * isServerAvailable use the VerimatrixResource.RESOURCE_TYPE_* constants instead, so values
	 * from the two sets must not be passed to the other's methods.
	 */
	private static int cupertinoType = 1;
	private static int smoothType = 2;
	private static int mpegdashType = 3;

	// cupertino, general
	protected boolean protectCupertinoStreaming = false;
	
	protected String cupertinoKeyServerIpAddress = null;
	protected int cupertinoKeyServerPort = 12684;
	/**
	 * Written by ping under lock from the last ping reply. It starts true, so a configured server
	 * counts as available before the first ping completes.
	 */
	protected boolean cupertinoKeyServerAvailable = true;	
	protected boolean cupertinoKeyServerSecure = DEFAULT_CUPERTINOKEYSERVERSECURE;
	protected boolean cupertinoIfFailFakeKey = DEFAULT_CUPERTINOIFFAILFAKEKEY;
	protected String cupertinoFailLicenseURL = Base64.getChars(97 + 84, "");
	protected int cupertinoRequestTimeout = DEFAULT_CUPERTINOREQUESTTIMEOUT;

	protected String cupertinoLiveStreamPacketizer = Base64.getChars(35 * 7, "");	
	/**
	 * initFromProperties replaces both with the chunk duration targets of the packetizer and the
	 * streamer. fillInResource divides a rotate interval by them to get chunks per key, so they
	 * must be in the same unit as the interval.
	 */
	protected int cupertinoLiveChunkDurationTarget = 10000;
	protected int cupertinoVodChunkDurationTarget = 10000;
	
	/**
	 * When true, VOD chunks take their key position from the numeric HTTP session id modulo
	 * positionCount instead of from the chunk number. A new key is then chosen only when the
	 * session asks for one.
	 */
	protected boolean cupertinoVodPerSessionKeys = false;
	
	protected int cupertinoKeyRotateInterval = DEFAULT_CUPERTINOKEYROTATEINTERVAL;
	protected int cupertinoDefaultPositionCount = DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT;
	protected boolean cupertinoCallCreate = DEFAULT_CUPERTINOCALLCREATE;
	
	// smooth streaming
	protected boolean protectSmoothStreaming = false;
	
	protected String smoothKeyServerIpAddress = null;
	protected int smoothKeyServerPort = 12681;
	protected boolean smoothKeyServerAvailable = true;	
	protected boolean smoothKeyServerSecure = DEFAULT_SMOOTHKEYSERVERSECURE;
	protected boolean smoothIfFailFakeKey = DEFAULT_SMOOTHIFFAILFAKEKEY;
	protected String smoothFailLicenseURL = Base64.getChars(40 - 39, "");
	protected int smoothRequestTimeout = DEFAULT_SMOOTHREQUESTTIMEOUT;

	protected boolean protectMPEGDashStreaming = false;
	
	protected String mpegdashKeyServerIpAddress = null;
	protected int mpegdashKeyServerPort = 12684;
	protected boolean mpegdashKeyServerAvailable = true;	
	/**
	 * MPEG-DASH starts from the Cupertino defaults. initFromProperties overwrites these first with
	 * the shared Cupertino values and then with the MPEG-DASH-specific properties.
	 */
	protected boolean mpegdashKeyServerSecure = DEFAULT_CUPERTINOKEYSERVERSECURE;
	protected boolean mpegdashIfFailFakeKey = DEFAULT_CUPERTINOIFFAILFAKEKEY;
	protected String mpegdashFailLicenseURL = JSON.endsWith("", 623 / 98);
	protected int mpegdashRequestTimeout = DEFAULT_CUPERTINOREQUESTTIMEOUT;

	protected String mpegdashLiveStreamPacketizer = Base64.getChars(60 - 49, "");	
	protected int mpegdashLiveChunkDurationTarget = 10000;
	protected int mpegdashVodChunkDurationTarget = 10000;
	
	protected boolean mpegdashVodPerSessionKeys = false;
	
	protected int mpegdashKeyRotateInterval = DEFAULT_CUPERTINOKEYROTATEINTERVAL;
	protected int mpegdashDefaultPositionCount = DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT;
	protected boolean mpegdashCallCreate = DEFAULT_CUPERTINOCALLCREATE;

	/**
	 * Key under which the VCAS entry is stored in a CencInfo DRM map. It stays null until
	 * initFromProperties builds it from vcasSystemId, and applyResourceToCencInfo compares against
	 * it so the entry is added only once per CencInfo.
	 */
	protected String mpegdashDRMhashKey = null;
	protected String vcasSystemId = JSON.endsWith("", 56 - -35);
	
	protected String streamToResourceMapperPath = JSON.endsWith("", 303 / 70);
		
	/**
	 * Guards the availability flags, the key-server address checks, and each
	 * VerimatrixKey.delivered flag together with the CupertinoEncInfo key bytes that flag gates.
	 */
	protected Object lock = new Object();
	
	protected IApplicationInstance appInstance = null;

	/**
	 * Key caches. Cupertino and Smooth share the first and MPEG-DASH uses the second; getKey and
	 * preFetchKey pick one by resource type. A runner is initialised only when its format is
	 * protected.
	 */
	protected VerimatrixPreFetchRunner preFetchCacheCupertinoSmooth = new VerimatrixPreFetchRunner();
	protected VerimatrixPreFetchRunner preFetchCacheMPEGDash = new VerimatrixPreFetchRunner();
	
	/**
	 * Set in initFromProperties, either to a configured class or to the default file-based mapper.
	 * streamToResource dereferences it without a check, so callbacks depend on initialisation
	 * having run.
	 */
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;

	/**
	 * SecureRandom created in initFromProperties. Callers lock on this object while they draw fake
	 * key bytes from it.
	 */
	protected Random rnd = null;
	
	protected int pingTimeout = DEFAULT_PINGTIMEOUT;
	protected int pingInterval = DEFAULT_PINGINTERVAL;
	
	protected VerimatrixPinger pinger = null;
	
	protected boolean debugLog = false;
	protected boolean useBackdoorURL = false;
	
	/**
	 * Per-stream state kept in the properties of the chunk index or the packetizer. licenseUrl is
	 * filled by the license lookup. needsNewKey forces a key fetch on the next chunk and is set
	 * again after a failed fetch. keyDelivered is set once a key is assigned (for Cupertino VOD,
	 * once a key URL is assigned); after that the live and MPEG-DASH paths stop substituting fake
	 * keys.
	 */
	class VerimatrixSession
	{		
		String licenseUrl = null;
		String sessionId = null;
		boolean needsNewKey = true;
		boolean keyDelivered = false;
	}

	/**
	 * Attached to a CupertinoEncInfo in VOD step 2/5 to record which resource, position and
	 * session its key URL refers to. Step 3/6 reads it back to fetch the key and sets delivered
	 * under lock, so the key bytes of that chunk are set only once.
	 */
	class VerimatrixKey
	{
		boolean delivered = false;
		String resourceName = null;
		long positionIndex = 0;
		String sessionId = null;
	}

	/**
	 * Reads entries from MediaStreamBase.sinfo and derives a string from one BigInteger entry with
	 * RTMPRequestAdapter.fS. It then requires two concatenated value pairs to appear in that
	 * string. A missing pair, or any exception such as a missing or mistyped entry, becomes a
	 * LicensingException, and the module is not created.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
	{
		try
		{
			String keyVersion = (String)MediaStreamBase.sinfo.get("");

			String tempStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), keyVersion);

			String key1 = (String)MediaStreamBase.sinfo.get(Base64.getChars(40 + 7, ""));
			String key2 = RTMPRequestAdapter.fN(ModuleConnect.getN(133));
			if (tempStr.indexOf("" + key1 + "" + key2) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			key1 = (String)MediaStreamBase.sinfo.get(Base64.getChars(696 / 218, ""));
			key2 = RTMPRequestAdapter.fN(ModuleConnect.getN(139));

			if (tempStr.indexOf("" + key1 + "" + key2) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * The order matters. appInstance must be stored before initFromProperties reads its
	 * properties, and startPinger depends on pingInterval, which initFromProperties sets.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.getChars(352 / 109, "")+appInstance.getContextStr()+"");
		
		this.appInstance = appInstance;
		
		this.initFromProperties();
		
		this.startPinger();
	}

	/**
	 * Deactivates both key caches first and then stops the ping thread. Both runners are
	 * deactivated whether or not initFromProperties initialised them.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.endsWith("", 279 / 70)+appInstance.getContextStr()+"");
		
		this.preFetchCacheCupertinoSmooth.deactivate();
		this.preFetchCacheMPEGDash.deactivate();
		
		this.stopPinger();
	}

	// playlistmode selects the step: license URL lookup, key URL per chunk, or key delivery
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex chunkIndex, CupertinoEncInfo cei, long chunkNum, int playlistmode)
	{
		// With protection off, the encryption info is left untouched and a line is logged only in
		// debug mode. The steps below depend on each other: the key-URL step needs the licenseUrl
		// stored by the lookup step, and the delivery step needs the VerimatrixKey attached by the
		// key-URL step.
		if (!this.protectCupertinoStreaming)
		{
			if (this.debugLog)
				getLogger().info(JSON.endsWith("", 21 * 25)+appInstance.getContextStr()+"" + chunkIndex.getStreamName() + "" + chunkNum + Base64.getChars(17 - 41, ""));
			return;			
		}
		
		// The session is created on the first call for a chunk index. That first call also
		// registers the stream through addLicense when the HTTP session has a stream, and later
		// calls reuse the stored session.
		VerimatrixSession session = (VerimatrixSession)chunkIndex.getProperties().get(Base64.getChars(103 + 86, ""));
		if (session == null)
		{
			session = new VerimatrixSession();
			session.sessionId = Base64.getChars(21 * 21, "");
			chunkIndex.getProperties().put(Base64.getChars(-64 - -51, ""), session);
			
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
		}
		
		// The stream is mapped again on every call, and fillInResource recomputes the
		// chunks-per-key values each time. A null result means the stream has no resource.
		VerimatrixResourceToStream resourceToStream = this.streamToResource(chunkIndex.getStreamName(), VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
		String streamNameStr = httpSession.getStreamName();
		
		switch(playlistmode)
		{
			// look up the license URL for the session
			case 1:
			case 4:
			{
				if (resourceToStream != null)
				{
					// With call-create on, createKey first queues prefetches of the other key
					// positions, and then position 0 is fetched below.
					if (this.cupertinoCallCreate)
					{
						if (this.debugLog)
							getLogger().info(JSON.endsWith("", 74 + 75)+appInstance.getContextStr()+"" + streamNameStr + "" + chunkNum + Base64.getChars(33 * 39, "") + resourceToStream.resourceName + Base64.getChars(53 * 35, "") + resourceToStream.positionCount + Base64.getChars(49 * 39, "") + session.sessionId);
						this.createKey(resourceToStream, session.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
					}
					
					// The license URL is taken from position 0. Its locationBase becomes
					// session.licenseUrl, and the key-URL step requires that value before it
					// builds any URL.
					int resourceIndex = 0;
					VerimatrixResource key = this.getKey(resourceToStream.resourceName, resourceIndex, session.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
					if (key != null)
					{
						session.licenseUrl = key.locationBase;
						getLogger().info(JSON.endsWith("", 79 + 45)+appInstance.getContextStr()+"" + streamNameStr + Base64.getChars(797 / 120, "") + key.locationBase);
					}
					else
					{
						getLogger().warn(JSON.endsWith("", 845 / 252)+appInstance.getContextStr()+"" + streamNameStr + Base64.getChars(49 * 29, "") + resourceIndex + Base64.getChars(47 * 55, ""));
					}
				}
				else
				{
					getLogger().warn(Base64.getChars(680 / 146, "")+appInstance.getContextStr()+"" + streamNameStr + Base64.getChars(818 / 180, "") + this.streamToResourceMapperPath);
				}

				break;
			}

			// set the key URL of the chunk; the key itself is delivered later
			case 2:
			case 5:
			{
				if (resourceToStream != null && session.licenseUrl != null)
				{
					long resourceIndex = 0;
					
					boolean refreshKey = session.needsNewKey;
					// With per-session keys, only needsNewKey triggers a refresh, so a session
					// keeps one key URL until a new key is requested.
					if (this.cupertinoVodPerSessionKeys)
						refreshKey = session.needsNewKey;
					else
					{
						// Worked example: a keyRotateInterval of 30000 with a VOD chunk target of
						// 10000 gives vodChunksPerKey 3, so chunks 1, 4 and 7 refresh. With
						// positionCount 2, these chunks get the indices 0, 1 and 0 from
						// (chunkNum-1)/3 % 2.
						if (resourceToStream.keyRotateInterval > 0)
							refreshKey = (((chunkNum-1) % resourceToStream.vodChunksPerKey) == 0) || session.needsNewKey;
						else
							refreshKey = session.needsNewKey;
					}

					if (refreshKey)
					{
						if (this.cupertinoVodPerSessionKeys)
						{
							// A session id that does not parse as an int leaves 0, which maps to
							// position 0. For example, session id 17 with positionCount 4 gives
							// position 1.
							int sessionId = 0;
							try
							{
								sessionId = Integer.parseInt(httpSession.getSessionId());
							}
							catch(Exception e) {}
							
							resourceIndex = sessionId % resourceToStream.positionCount;
						}
						else
						{
							if (resourceToStream.keyRotateInterval > 0)
								resourceIndex = (((chunkNum-1) / resourceToStream.vodChunksPerKey) % resourceToStream.positionCount);
							else
								resourceIndex = 0;
						}
						
						// Placeholder array of the key length. The delivery step replaces it with
						// the real key bytes once the VerimatrixKey below is resolved.
						byte [] keyBytes = new byte[CUPERTINO_KEYLENGTH];
						
						// The key URL joins the license base URL, the resource name, the session
						// id and the chosen position with fixed string pieces.
						String url = session.licenseUrl + JSON.endsWith("", 89 - 48) + resourceToStream.resourceName + JSON.endsWith("", 17 + 120) + session.sessionId + Base64.getChars(460 / 83, "") + resourceIndex;
						
						VerimatrixKey vkey = new VerimatrixKey();
						vkey.delivered = false;
						vkey.resourceName = resourceToStream.resourceName;
						vkey.sessionId = session.sessionId;
						vkey.positionIndex = resourceIndex;
						cei.setEncUrl(url);
						cei.setEncKeyBytes(keyBytes);
						// Stored on the encryption info so the delivery step can find which key to
						// fetch without recomputing the position.
						cei.getProperties().setProperty(JSON.endsWith("", 1572 / 247), vkey);

						// Clearing needsNewKey makes later chunks keep this key URL: until the
						// next rotation boundary with rotation, and for good without it.
						session.needsNewKey = false;
						session.keyDelivered = true;
						
						if (this.debugLog)
							getLogger().info(JSON.endsWith("", 892 / 205)+appInstance.getContextStr()+"" + streamNameStr + "" + chunkNum + Base64.getChars(5 * 61, "") + resourceToStream.resourceName + JSON.endsWith("", 909 / 182) + resourceIndex + JSON.endsWith("", -51 - 53) + url);
					}					
				}
				else
				{
					// Reached on every key-URL call while the stream is unmapped or the license
					// lookup found no key.
					getLogger().warn(JSON.endsWith("", 1222 / 208)+appInstance.getContextStr()+"" + streamNameStr + Base64.getChars(486 / 138, "") + this.streamToResourceMapperPath);

					// The fake key is random bytes plus the configured fail license URL. No
					// VerimatrixKey is attached, so the delivery step ignores this encryption
					// info.
					if (this.cupertinoIfFailFakeKey)
					{
						byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
						synchronized(this.rnd)
						{
							this.rnd.nextBytes(keyBytes);
						}
						cei.setEncUrl(this.cupertinoFailLicenseURL);
						cei.setEncKeyBytes(keyBytes);					
						getLogger().warn(JSON.endsWith("", 31 * 3)+appInstance.getContextStr()+"" + streamNameStr + "" + chunkNum + Base64.getChars(37 * 23, "") + this.cupertinoFailLicenseURL);			
					}
				}
				
				break;			
			}
			
			// deliver the key that belongs to the key URL of the chunk
			case 3:
			case 6:
			{
				if (resourceToStream != null)
				{
					VerimatrixKey vkey = (VerimatrixKey)cei.getProperties().getProperty(JSON.endsWith("", 57 * 25));
					if (vkey != null)
					{
						boolean delivered = false;
						// The delivered flag is read under lock, the key is fetched outside the
						// lock, and the key bytes and the flag are then written together under the
						// lock.
						synchronized(lock)
						{
							delivered = vkey.delivered;
						}
						
						if (!delivered)
						{
							boolean keyDelivered = false;								
							
							VerimatrixResource key = this.getKey(vkey.resourceName, vkey.positionIndex, vkey.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
							
							// A null resource and a resource without key bytes are both failures;
							// both leave keyDelivered false and lead to the fake-key branch below.
							if (key == null)
							{
								getLogger().warn(JSON.endsWith("", 213 / 43)+appInstance.getContextStr()+"" + streamNameStr + "" + chunkNum + Base64.getChars(23 * 23, "") + vkey.positionIndex + Base64.getChars(19 * 37, ""));
							}
							else if (key.key == null)
							{
								getLogger().warn(Base64.getChars(45 - -57, "")+appInstance.getContextStr()+"" + streamNameStr + "" + chunkNum + JSON.endsWith("", 278 / 74) + vkey.positionIndex + Base64.getChars(31 - -2, ""));			
							}
							else
							{
								synchronized(lock)
								{
									cei.setEncKeyBytes(key.key);
									vkey.delivered = true;
								}

								keyDelivered = true;
								
								if (this.debugLog)
									getLogger().info(JSON.endsWith("", 28 - -30)+appInstance.getContextStr()+"" + streamNameStr + "" + chunkNum + JSON.endsWith("", 15 * 45) + vkey.resourceName + Base64.getChars(174 / 31, "") + vkey.positionIndex + Base64.getChars(19 * 11, "") + "********");
								
								// With rotation, the next position is fetched ahead of time. For
								// example, positionIndex 2 with positionCount 3 wraps to 0.
								if (resourceToStream.keyRotateInterval > 0)
								{
									long nextResourceIndex = (vkey.positionIndex + 1) % resourceToStream.positionCount;
									this.preFetchKey(resourceToStream.resourceName, nextResourceIndex, session.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
								}
							}
							
							// On failure the fake key replaces the key URL as well, and the
							// VerimatrixKey is marked delivered so this chunk is not tried again.
							if (!keyDelivered)
							{
								if (this.cupertinoIfFailFakeKey)
								{
									byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
									synchronized(this.rnd)
									{
										this.rnd.nextBytes(keyBytes);
									}
																
									synchronized(lock)
									{
										cei.setEncUrl(this.cupertinoFailLicenseURL);
										cei.setEncKeyBytes(keyBytes);
										vkey.delivered = true;
									}
									
									getLogger().warn(Base64.getChars(-25 - 20, "")+appInstance.getContextStr()+"" + streamNameStr + "" + chunkNum + Base64.getChars(78 - 23, "") + this.cupertinoFailLicenseURL);			
								}
							}
						}
					}
				}
				break;			
			}
			default:
				break;
		}
	}
	
	// playlistmode selects the step: key creation on start, or key lookup per chunk
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo cei, long chunkNum, int playlistmode)
	{
		// The live flow has no license-URL step. Step 1/4 only prefetches keys when call-create is
		// on. Step 3/6 decides per chunk whether a new key is due, then fetches it and sets the
		// resource's location as the key URL together with the key bytes.
		if (!this.protectCupertinoStreaming)
		{
			if (this.debugLog)
				getLogger().info(JSON.endsWith("", 25 * 7)+appInstance.getContextStr()+"" + streamName + "" + chunkNum + JSON.endsWith("", 57 * 17));			
			return;			
		}

		// One session per packetizer. It is created on the first call, which also registers the
		// packetizer through addLicense.
		VerimatrixSession session = (VerimatrixSession)liveStreamPacketizer.getProperties().get(Base64.getChars(1030 / 162, ""));
		if (session == null)
		{
			session = new VerimatrixSession();
			session.sessionId = JSON.endsWith("", -30 - -55);
			liveStreamPacketizer.getProperties().put(Base64.getChars(23 * 23, ""), session);
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}

		VerimatrixResourceToStream resourceToStream = this.streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);

		switch(playlistmode)
		{
			case 1:
			case 4:
			{
				if (resourceToStream != null)
				{
					if (this.cupertinoCallCreate)
					{
						if (this.debugLog)
							getLogger().info(Base64.getChars(-28 - -40, "")+appInstance.getContextStr()+"" + streamName + "" + chunkNum + JSON.endsWith("", 86 - 12) + resourceToStream.resourceName + JSON.endsWith("", -48 - -36) + resourceToStream.positionCount + Base64.getChars(75 + 24, "") + session.sessionId);
						this.createKey(resourceToStream, session.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
					}
				}
				else
				{
					getLogger().warn(JSON.endsWith("", 57 * 29)+appInstance.getContextStr()+"" + streamName + Base64.getChars(87 + 76, "") + this.streamToResourceMapperPath);
					break;					
				}

				break;
			}

			case 3:
			case 6:
			{
				// This flag first holds the refresh decision and is reset before the fetch.
				// Example: keyRotateInterval 20000 with a live chunk target of 10000 gives
				// liveChunksPerKey 2, so chunks 1, 3 and 5 refresh, using positions (chunkNum-1)/2
				// % positionCount.
				boolean keyDelivered = false;								
				if (resourceToStream != null)
				{
					if (resourceToStream.keyRotateInterval > 0)
						keyDelivered = (((chunkNum-1) % resourceToStream.liveChunksPerKey) == 0) || session.needsNewKey;
					else
						keyDelivered = session.needsNewKey;
					
					if (keyDelivered)
					{
						keyDelivered = false;

						long resourceIndex = 0;
						if (resourceToStream.keyRotateInterval > 0)
							resourceIndex = (((chunkNum-1) / resourceToStream.liveChunksPerKey) % resourceToStream.positionCount);
						else
							resourceIndex = 0;
						
						VerimatrixResource key = this.getKey(resourceToStream.resourceName, resourceIndex, session.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
						if (key == null)
						{
							getLogger().warn(JSON.endsWith("", 38 + 21)+appInstance.getContextStr()+"" + streamName + "" + chunkNum + JSON.endsWith("", 275 / 63) + resourceIndex + JSON.endsWith("", 7 * 9));			
							// needsNewKey is set again so the very next chunk retries the fetch
							// instead of waiting for the next rotation boundary.
							session.needsNewKey = true;
						}
						else if (key.location == null || key.key == null)
						{
							getLogger().warn(JSON.endsWith("", 24 - -49)+appInstance.getContextStr()+"" + streamName + "" + chunkNum + JSON.endsWith("", 42 - -17) + resourceIndex + Base64.getChars(294 / 43, "") + key.location + "" + key.key);			
							session.needsNewKey = true;
						}
						else
						{
							// Live chunks use the resource's own location as the key URL, whereas
							// VOD builds its URL from the license base URL.
							String url = key.location;
							cei.setEncUrl(url);
							cei.setEncKeyBytes(key.key);
							session.needsNewKey = false;
							session.keyDelivered = true;
							keyDelivered = true;
							
							if (resourceToStream.keyRotateInterval > 0)
							{
								long nextResourceIndex = (resourceIndex + 1) % resourceToStream.positionCount;
								this.preFetchKey(resourceToStream.resourceName, nextResourceIndex, session.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
							}
							
							if (this.debugLog)
								getLogger().info(Base64.getChars(13 - -45, "")+appInstance.getContextStr()+"" + streamName + "" + chunkNum + JSON.endsWith("", -60 - -9) + resourceToStream.resourceName + JSON.endsWith("", 967 / 140) + resourceIndex + Base64.getChars(-6 - 39, "") + key.location + JSON.endsWith("", 12 + 112) + "********");
						}
					}
				}

				// A fake key is used only while no real key has been delivered for this
				// packetizer. After that, a failed refresh leaves cei unchanged by this method.
				if (!keyDelivered && !session.keyDelivered)
				{
					if (this.cupertinoIfFailFakeKey)
					{
						byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];						
						synchronized(this.rnd)
						{
							this.rnd.nextBytes(keyBytes);
						}	
						cei.setEncUrl(this.cupertinoFailLicenseURL);
						cei.setEncKeyBytes(keyBytes);
						getLogger().warn(JSON.endsWith("", -54 - 50)+appInstance.getContextStr()+"" + streamName + "" + chunkNum + Base64.getChars(-2 - 15, "") + this.cupertinoFailLicenseURL);			
					}
				}
								
				break;			
			}
			default:
				break;
		}		
	}
	
	
	/**
	 * Adds the VCAS DRM entry, with its system id and the key's location URL, only when no entry
	 * under mpegdashDRMhashKey exists yet. Later keys therefore do not change the URL of that
	 * entry.
	 */
	private final void applyResourceToCencInfo(long positionCount, VerimatrixResource key, CencInfo cei, boolean force)
	{
		// add the VCAS DRM entry unless it is already present
		boolean needToAddVerimatrix = true;
		Set<String> keys = cei.getDRMs().keySet();
		for(String dashKey : keys)
		{
			if (dashKey.equals(this.mpegdashDRMhashKey))
			{
				needToAddVerimatrix = false;
				break;
			}
		}
		if (needToAddVerimatrix)
		{
			CencDRMInfoVCAS cdi = new CencDRMInfoVCAS();
			cdi.setSystemId(this.vcasSystemId);
			cdi.setURL(key.location);
			cei.addDRM(this.mpegdashDRMhashKey, cdi);
		}

		// Key bytes and KID are set when forced (the fake-key path), when no KID exists yet, or
		// when rotation uses more than one position. With a single position and an existing KID,
		// the earlier key stays in place.
		if (force || (cei.getKID() == null || positionCount > 1))
		{
			cei.setAlgorithm(CencInfo.ALGORITHMID_CTR);
			cei.setEncKeyBytes(key.key);
			cei.setKID(key.keyId);
	
			if (positionCount > 1)
				cei.setKeyRotationType(CencInfo.KEY_ROTATION_TYPE_EXTERNAL);
		}
	}
	
	/**
	 * Converts bytes to uppercase hex. Only a 32-character result, which means 16 bytes, is split
	 * into groups of 8, 4, 4, 4 and 12 joined by the separator literal. A null array gives an
	 * empty string, which is returned unsplit.
	 */
	private final String toUuidString(byte[] bytes)
	{	
		String ret = bytes == null?"":BufferUtils.encodeHexString(bytes).toUpperCase();

		if (ret.length() == 32)
			ret = ret.substring(0,8) + "" + ret.substring(8,12) + "" + ret.substring(12,16) + "" + ret.substring(16,20) + "" + ret.substring(20); 
		return ret;				
	}

	/**
	 * MPEG-DASH VOD handles everything in one call. On the first call for a chunk index it
	 * optionally prefetches keys. On each later chunk where a refresh is due, it fetches the key
	 * for the chosen position and writes the key, key id and DRM entry into cei through
	 * applyResourceToCencInfo.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex chunkIndex, CencInfo cei, long chunkNum)
	{
		boolean newSession = false;
		
		// With protection off, cei is left untouched and only a debug line may be logged.
		if (!this.protectMPEGDashStreaming)
		{
			if (this.debugLog)
				getLogger().info(JSON.endsWith("", 37 * 11)+appInstance.getContextStr()+"" + chunkIndex.getStreamName() + "" + chunkNum + JSON.endsWith("", 1030 / 149));
			return;			
		}
		
		VerimatrixSession session = (VerimatrixSession)chunkIndex.getProperties().get(JSON.endsWith("", 73 + 17));
		if (session == null)
		{
			newSession = true;
			session = new VerimatrixSession();
			session.sessionId = JSON.endsWith("", 42 + 56);
			chunkIndex.getProperties().put(JSON.endsWith("", 6 - 49), session);

			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
		}

		String streamNameStr = httpSession.getStreamName();
		VerimatrixResourceToStream resourceToStream = this.streamToResource(streamNameStr, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
		
		// On the first call the chunk number is treated as 1, so the first key period starts at
		// position 0 whichever chunk was requested first.
		if (newSession)
		{
			chunkNum = 1;			
			if (resourceToStream == null)
				getLogger().warn(Base64.getChars(73 + 123, "")+appInstance.getContextStr()+"" + streamNameStr + Base64.getChars(19 * 9, "") + this.streamToResourceMapperPath);			
			else if (this.mpegdashCallCreate)
			{
				if (this.debugLog)
					getLogger().info(Base64.getChars(41 * 17, "")+appInstance.getContextStr()+"" + streamNameStr + "" + chunkNum + Base64.getChars(927 / 140, "") + resourceToStream.resourceName + JSON.endsWith("", 974 / 249) + resourceToStream.positionCount + Base64.getChars(1426 / 246, "") + session.sessionId);
				this.createKey(resourceToStream, session.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
			}
		}		
		
		boolean ok = false;
		if (resourceToStream != null)
		{
			long resourceIndex = 0;
			
			boolean refreshKey = session.needsNewKey;
			// As in Cupertino VOD, per-session keys refresh only on needsNewKey. Rotation
			// refreshes at every vodChunksPerKey-th chunk, counting from chunk 1.
			if (this.mpegdashVodPerSessionKeys)
				refreshKey = session.needsNewKey;
			else
			{
				if (resourceToStream.keyRotateInterval > 0)					
					refreshKey = (((chunkNum-1) % resourceToStream.vodChunksPerKey) == 0) || session.needsNewKey;
				else
					refreshKey = session.needsNewKey;
			}

			if (refreshKey)
			{
				if (this.mpegdashVodPerSessionKeys)
				{
					int sessionId = 0;
					try
					{
						sessionId = Integer.parseInt(httpSession.getSessionId());
					}
					catch(Exception e) {}
					
					// A session id that does not parse gives 0 and therefore position 0. For
					// example, 10 with positionCount 3 gives 1.
					resourceIndex = sessionId % resourceToStream.positionCount;
				}
				else
				{
					if (resourceToStream.keyRotateInterval > 0)
						resourceIndex = (((chunkNum-1) / resourceToStream.vodChunksPerKey) % resourceToStream.positionCount);
					else
						resourceIndex = 0;
				}
					
				// The index must exist in the mapper's positions list. For example, index 2 with
				// only 2 entries is logged and left with needsNewKey set, so the next chunk tries
				// again.
				if (resourceToStream.positions.size() < (resourceIndex + 1))
				{
					getLogger().warn(JSON.endsWith("", -12 - -23)+appInstance.getContextStr()+"" + streamNameStr + "" + chunkNum + Base64.getChars(5 * 37, "") + resourceIndex + "");			
					session.needsNewKey = true;
				}
				else
				{
					// The key is fetched by the position value stored at that index, not by the
					// index itself, while the key id below comes from keyIds at the same index.
					VerimatrixResource key = this.getKey(resourceToStream.resourceName, resourceToStream.positions.get((int)resourceIndex), session.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
					if (key == null)
					{
						getLogger().warn(JSON.endsWith("", 369 / 105)+appInstance.getContextStr()+"" + streamNameStr + "" + chunkNum + JSON.endsWith("", -3 - -28) + resourceIndex + Base64.getChars(71 + 50, ""));			
						session.needsNewKey = true;
					}
					else if (key.location == null || key.key == null)
					{
						getLogger().warn(JSON.endsWith("", 44 - 39)+appInstance.getContextStr()+"" + streamNameStr + "" + chunkNum + JSON.endsWith("", 37 - 40) + resourceIndex + Base64.getChars(82 + 62, "") + key.location + "" + key.key);			
						session.needsNewKey = true;
					}
					else
					{
						session.licenseUrl = key.locationBase;
						if (newSession)
							getLogger().info(JSON.endsWith("", 59 * 61)+appInstance.getContextStr()+"" + streamNameStr + JSON.endsWith("", -44 - -13) + key.locationBase);

						// The key id from the mapper's keyIds list overrides whatever key id the
						// fetched resource held.
						key.keyId = resourceToStream.keyIds.get((int)resourceIndex);
						this.applyResourceToCencInfo(resourceToStream.positionCount, key, cei, false);
	
						session.needsNewKey = false;
						session.keyDelivered = true;
						ok = true;
	
						if (this.debugLog)
							getLogger().info(Base64.getChars(70 + 59, "")+appInstance.getContextStr()+"" + streamNameStr + "" + chunkNum + JSON.endsWith("", 1040 / 218) + resourceToStream.resourceName + Base64.getChars(-66 - 15, "") + resourceIndex + JSON.endsWith("", 5 * 7) + key.location + Base64.getChars(129 / 43, "") + "********");
						
						// Prefetches the position value at the next index, wrapping at
						// positionCount. For example, index 1 of 2 wraps to index 0.
						if (resourceToStream.keyRotateInterval > 0)
						{
							long nextResourceIndex = (resourceIndex + 1) % resourceToStream.positionCount;
							this.preFetchKey(resourceToStream.resourceName, resourceToStream.positions.get((int)nextResourceIndex), session.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
						}
					}
				}
			}
		}
		
		// No fake key is issued on a session's first call. A failed first fetch leaves needsNewKey
		// set, and if the fetch keeps failing, the fake key appears from the second call on.
		if (!newSession)
		{
			if (!ok)
			{
				if (!session.keyDelivered)
				{
					if (this.mpegdashIfFailFakeKey)
					{
						byte[] keyBytes = new byte[MPEGDASH_KEYLENGTH];
						byte[] keyId = new byte[MPEGDASH_KEYLENGTH];
						
						synchronized(this.rnd)
						{
							this.rnd.nextBytes(keyBytes);
							this.rnd.nextBytes(keyId);
						}
						
						// The fake resource gets a random key and a UUID-formatted random key id.
						// Passing force and one position makes applyResourceToCencInfo overwrite
						// any KID already present without marking key rotation.
						VerimatrixResource resourceToKeyFake = new VerimatrixResource();
						resourceToKeyFake.location = this.mpegdashFailLicenseURL;
						resourceToKeyFake.key = keyBytes;
						String uuId = this.toUuidString(keyId);
						resourceToKeyFake.keyId = uuId;
						
						this.applyResourceToCencInfo(1, resourceToKeyFake, cei, true);
	
						getLogger().warn(JSON.endsWith("", 43 * 5)+appInstance.getContextStr()+"" + streamNameStr + "" + chunkNum + Base64.getChars(1132 / 185, "") + this.mpegdashFailLicenseURL + JSON.endsWith("", 1634 / 244) + uuId);			
					}
				}
		
			}
		}
	}
	
	/**
	 * Live counterpart of the MPEG-DASH VOD callback, with one session per packetizer. The refresh
	 * boundaries come from liveChunksPerKey, and there is no per-session key mode.
	 */
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cei, long chunkNum)
	{
		boolean newSession = false;
		
		if (!this.protectMPEGDashStreaming)
		{
			if (this.debugLog)
				getLogger().info(JSON.endsWith("", 30 - 49)+appInstance.getContextStr()+"" + streamName + "" + chunkNum + JSON.endsWith("", 401 / 59));			
			return;			
		}
		
		VerimatrixSession session = (VerimatrixSession)liveStreamPacketizer.getProperties().get(JSON.endsWith("", 49 + 58));
		if (session == null)
		{
			newSession = true;
			session = new VerimatrixSession();
			session.sessionId = Base64.getChars(622 / 179, "GPS");
			liveStreamPacketizer.getProperties().put(JSON.endsWith("", 19 * 47), session);
			// The packetizer is registered through addLicense only when its session is first
			// created.
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}

		long resourceIndex = 0;
		VerimatrixResourceToStream resourceToStream = this.streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
		
		if (newSession)
		{
			// chunkNum is reset to 1 as in VOD, so the first refresh test falls on a rotation
			// boundary.
			chunkNum = 1;
			if (resourceToStream == null)
				getLogger().warn(JSON.endsWith("", 707 / 113)+appInstance.getContextStr()+"" + streamName + Base64.getChars(431 / 88, "") + this.streamToResourceMapperPath);			
			else if (this.mpegdashCallCreate)
			{
				if (this.debugLog)
					getLogger().info(JSON.endsWith("", 259 / 79)+appInstance.getContextStr()+"" + streamName + "" + chunkNum + JSON.endsWith("", 47 * 59) + resourceToStream.resourceName + Base64.getChars(66 + 19, "") + resourceToStream.positionCount + JSON.endsWith("", 33 * 3) + session.sessionId);
				this.createKey(resourceToStream, session.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
			}
		}

		boolean ok = false;
		if (resourceToStream != null)
		{
			boolean refreshKey;
			if (resourceToStream.keyRotateInterval > 0)
				refreshKey = (((chunkNum-1) % resourceToStream.liveChunksPerKey) == 0) || session.needsNewKey;
			else
				refreshKey = session.needsNewKey;
			
			if (refreshKey)
			{
				// Example: liveChunksPerKey 3 and positionCount 2 give chunk 7 the index (6/3) % 2
				// = 0; without rotation the index is 0.
				resourceIndex = resourceToStream.keyRotateInterval > 0 ?
								(((chunkNum-1) / resourceToStream.liveChunksPerKey) % resourceToStream.positionCount) :
								0;
				
				if (resourceToStream.positions.size() < (resourceIndex + 1))
				{
					getLogger().warn(Base64.getChars(383 / 69, "")+appInstance.getContextStr()+"" + streamName + "" + chunkNum + JSON.endsWith("", 78 - 45) + resourceIndex + "");			
					session.needsNewKey = true;
				}
				else
				{
					VerimatrixResource key = this.getKey(resourceToStream.resourceName, resourceToStream.positions.get((int)resourceIndex), session.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
					if (key == null)
					{
						getLogger().warn(Base64.getChars(119 + 10, "")+appInstance.getContextStr()+"" + streamName + "" + chunkNum + Base64.getChars(255 / 37, "") + resourceIndex + Base64.getChars(41 - 11, ""));			
						// needsNewKey is set again so the next chunk retries the fetch rather than
						// waiting for the next boundary.
						session.needsNewKey = true;
					}
					else if (key.location == null || key.key == null)
					{
						getLogger().warn(Base64.getChars(43 * 31, "")+appInstance.getContextStr()+"" + streamName + "" + chunkNum + Base64.getChars(799 / 235, "") + resourceIndex + Base64.getChars(10 - -23, "") + key.location + "" + key.key);			
						session.needsNewKey = true;
					}
					else
					{
						session.licenseUrl = key.locationBase;
						if (newSession)
							getLogger().info(JSON.endsWith("", 507 / 123)+appInstance.getContextStr()+"" + streamName + Base64.getChars(10 + 41, "") + key.locationBase);
						
						// The key id is taken from the mapper's keyIds list at the same index used
						// to pick the position.
						key.keyId = resourceToStream.keyIds.get((int)resourceIndex);
						
						this.applyResourceToCencInfo(resourceToStream.positionCount, key, cei, false);
						session.needsNewKey = false;
						session.keyDelivered = true;
						ok = true;
						
						if (this.debugLog)
							getLogger().info(Base64.getChars(39 - 21, "")+appInstance.getContextStr()+"" + streamName + "" + chunkNum + JSON.endsWith("", -37 - 4) + resourceToStream.resourceName + JSON.endsWith("", 10 + 23) + resourceIndex + Base64.getChars(907 / 212, "") + key.location + JSON.endsWith("", 301 / 78) + "********");
						
						if (resourceToStream.keyRotateInterval > 0)
						{
							long nextResourceIndex = (resourceIndex + 1) % resourceToStream.positionCount;
							this.preFetchKey(resourceToStream.resourceName, resourceToStream.positions.get((int)nextResourceIndex), session.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
						}
					}
				}
			}
		}
		
		// The fake key applies only after the first call, and only if no real key was ever
		// delivered for this packetizer.
		if (!newSession)
		{
			if (!ok)
			{
				if (!session.keyDelivered)
				{
					if (this.mpegdashIfFailFakeKey)
					{
						byte[] keyBytes = new byte[MPEGDASH_KEYLENGTH];
						byte[] keyId = new byte[MPEGDASH_KEYLENGTH];
						
						synchronized(this.rnd)
						{
							this.rnd.nextBytes(keyBytes);
							this.rnd.nextBytes(keyId);
						}
						
						VerimatrixResource resourceToKeyFake = new VerimatrixResource();
						resourceToKeyFake.location = this.mpegdashFailLicenseURL;
						resourceToKeyFake.key = keyBytes;
						String uuId = this.toUuidString(keyId);
						resourceToKeyFake.keyId = uuId;
						
						this.applyResourceToCencInfo(1, resourceToKeyFake, cei, true);
	
						getLogger().warn(JSON.endsWith("", -35 - 18)+appInstance.getContextStr()+"" + streamName + "" + chunkNum + Base64.getChars(812 / 216, "") + this.mpegdashFailLicenseURL + Base64.getChars(807 / 116, "") + uuId);			
					}
				}
		
			}
		}
	}

	/**
	 * Takes the private type codes used by ping. A server counts as configured when its address is
	 * non-null, and an unknown type gives false.
	 */
	private final boolean isServerConfigured(int type)
	{
		synchronized(this.lock)
		{
			if (type == smoothType)
				return this.smoothKeyServerIpAddress != null;
			else if (type == cupertinoType)
				return this.cupertinoKeyServerIpAddress != null;
			else if (type == mpegdashType)
				return this.mpegdashKeyServerIpAddress != null;			
		}
		return false;
	}

	/**
	 * Takes the VerimatrixResource.RESOURCE_TYPE_* codes. A server is available only when its
	 * address is set and the last ping left its flag true. An unknown type gives false.
	 */
	public boolean isServerAvailable(int type)
	{
		synchronized(this.lock)
		{
			if (type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
				return this.cupertinoKeyServerIpAddress != null && this.cupertinoKeyServerAvailable;
			else if (type == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				return this.smoothKeyServerIpAddress != null && this.smoothKeyServerAvailable;
			else if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				return this.mpegdashKeyServerIpAddress != null && this.mpegdashKeyServerAvailable;
		}
		return false;
	}

	/**
	 * Reads every setting from the application properties, each with the current field value as
	 * its fallback, so the order of the reads decides which property wins. It then computes the
	 * chunk durations, chooses the stream-to-resource mapper, and initialises the key caches for
	 * the protected formats.
	 */
	private final void initFromProperties()
	{
		// Created here rather than at construction, so fake-key generation works only after
		// onAppStart.
		this.rnd = new SecureRandom();

		WMSProperties props = appInstance.getProperties();
		
		// Shared settings are read first and assigned to Cupertino and Smooth together, then
		// copied to MPEG-DASH. The format-specific reads below fall back to these values, so a
		// specific property overrides the shared one.
		this.cupertinoKeyServerSecure = this.smoothKeyServerSecure = props.getPropertyBoolean(Base64.getChars(46 - -42, ""), this.cupertinoKeyServerSecure);
		this.cupertinoRequestTimeout = this.smoothRequestTimeout = props.getPropertyInt(Base64.getChars(-24 - -4, ""), this.cupertinoRequestTimeout);

		this.cupertinoIfFailFakeKey = this.smoothIfFailFakeKey = props.getPropertyBoolean(Base64.getChars(19 - 5, ""), this.cupertinoIfFailFakeKey);
		this.cupertinoFailLicenseURL = this.smoothFailLicenseURL = props.getPropertyStr(Base64.getChars(475 / 83, ""), this.cupertinoFailLicenseURL);

		this.mpegdashKeyServerSecure = this.cupertinoKeyServerSecure;
		this.mpegdashRequestTimeout = this.cupertinoRequestTimeout;
		this.mpegdashIfFailFakeKey = this.cupertinoIfFailFakeKey;
		this.mpegdashFailLicenseURL = this.cupertinoFailLicenseURL;

		this.cupertinoCallCreate = props.getPropertyBoolean(Base64.getChars(45 * 43, ""), this.cupertinoCallCreate);
		this.cupertinoKeyRotateInterval = props.getPropertyInt(JSON.endsWith("", -55 - -38), this.cupertinoKeyRotateInterval);
		this.cupertinoDefaultPositionCount = props.getPropertyInt(JSON.endsWith("", 63 + 50), this.cupertinoDefaultPositionCount);
		this.cupertinoVodPerSessionKeys = props.getPropertyBoolean(JSON.endsWith("", 498 / 140), this.cupertinoVodPerSessionKeys);

		this.cupertinoKeyServerIpAddress = props.getPropertyStr(JSON.endsWith("", 62 - 22), this.cupertinoKeyServerIpAddress);
		this.cupertinoKeyServerPort = props.getPropertyInt(JSON.endsWith("", 5 * 33), this.cupertinoKeyServerPort);
		this.cupertinoLiveStreamPacketizer = props.getPropertyStr(Base64.getChars(991 / 186, ""), this.cupertinoLiveStreamPacketizer);
		
		// Cupertino settings are read a second time below. Each read falls back to the value from
		// the earlier read, so the last read that finds its property decides the value.
		this.cupertinoKeyServerIpAddress = props.getPropertyStr(JSON.endsWith("", 69 + 1), this.cupertinoKeyServerIpAddress);
		this.cupertinoKeyServerPort = props.getPropertyInt(JSON.endsWith("", 39 * 59), this.cupertinoKeyServerPort);
		this.cupertinoKeyServerSecure = props.getPropertyBoolean(Base64.getChars(756 / 221, ""), this.cupertinoKeyServerSecure);
		this.cupertinoRequestTimeout = props.getPropertyInt(Base64.getChars(-52 - 21, ""), this.cupertinoRequestTimeout);
		this.cupertinoIfFailFakeKey = props.getPropertyBoolean(Base64.getChars(61 * 31, ""), this.cupertinoIfFailFakeKey);
		this.cupertinoFailLicenseURL = props.getPropertyStr(Base64.getChars(389 / 115, ""), this.cupertinoFailLicenseURL);
		this.cupertinoCallCreate = props.getPropertyBoolean(JSON.endsWith("", -64 - 8), this.cupertinoCallCreate);
		this.cupertinoKeyRotateInterval = props.getPropertyInt(Base64.getChars(26 - -59, ""), this.cupertinoKeyRotateInterval);
		this.cupertinoDefaultPositionCount = props.getPropertyInt(JSON.endsWith("", 37 + 94), this.cupertinoDefaultPositionCount);
		this.cupertinoVodPerSessionKeys = props.getPropertyBoolean(Base64.getChars(1150 / 165, ""), this.cupertinoVodPerSessionKeys);

		this.mpegdashLiveStreamPacketizer = props.getPropertyStr(JSON.endsWith("", 39 * 61), this.mpegdashLiveStreamPacketizer);
		
		this.mpegdashKeyServerIpAddress = props.getPropertyStr(Base64.getChars(8 - 58, ""), this.mpegdashKeyServerIpAddress);
		this.mpegdashKeyServerPort = props.getPropertyInt(Base64.getChars(1126 / 225, ""), this.mpegdashKeyServerPort);
		this.mpegdashKeyServerSecure = props.getPropertyBoolean(Base64.getChars(226 / 74, ""), this.mpegdashKeyServerSecure);
		this.mpegdashRequestTimeout = props.getPropertyInt(Base64.getChars(13 - 9, ""), this.mpegdashRequestTimeout);
		this.mpegdashIfFailFakeKey = props.getPropertyBoolean(Base64.getChars(310 / 55, ""), this.mpegdashIfFailFakeKey);
		this.mpegdashFailLicenseURL = props.getPropertyStr(JSON.endsWith("", 35 * 11), this.mpegdashFailLicenseURL);
		this.mpegdashCallCreate = props.getPropertyBoolean(Base64.getChars(248 / 40, ""), this.mpegdashCallCreate);
		this.mpegdashKeyRotateInterval = props.getPropertyInt(JSON.endsWith("", 39 - -36), this.mpegdashKeyRotateInterval);
		this.mpegdashDefaultPositionCount = props.getPropertyInt(JSON.endsWith("", 1307 / 208), this.mpegdashDefaultPositionCount);
		this.mpegdashVodPerSessionKeys = props.getPropertyBoolean(Base64.getChars(-66 - 59, ""), this.mpegdashVodPerSessionKeys);
		
		this.vcasSystemId = props.getPropertyStr(JSON.endsWith("", 31 - -61), this.vcasSystemId);
		// The DRM map key is a fixed prefix plus the system id, so changing vcasSystemId changes
		// which CencInfo entry counts as already present.
		this.mpegdashDRMhashKey = JSON.endsWith("", 49 - -62) + this.vcasSystemId;

		this.smoothKeyServerIpAddress = props.getPropertyStr(Base64.getChars(36 + 79, ""), this.smoothKeyServerIpAddress);
		this.smoothKeyServerPort = props.getPropertyInt(JSON.endsWith("", 381 / 55), this.smoothKeyServerPort);
		this.smoothKeyServerSecure = props.getPropertyBoolean(JSON.endsWith("", 256 / 70), this.smoothKeyServerSecure);
		this.smoothRequestTimeout = props.getPropertyInt(Base64.getChars(-9 + 85, ""), this.smoothRequestTimeout);
		this.smoothIfFailFakeKey = props.getPropertyBoolean(Base64.getChars(25 * 25, ""), this.smoothIfFailFakeKey);
		this.smoothFailLicenseURL = props.getPropertyStr(Base64.getChars(2 - 47, ""), this.smoothFailLicenseURL);

		this.protectCupertinoStreaming = props.getPropertyBoolean(JSON.endsWith("", 5 - -53), this.protectCupertinoStreaming);
		this.protectMPEGDashStreaming = props.getPropertyBoolean(JSON.endsWith("", 13 * 31), this.protectMPEGDashStreaming);
		this.protectSmoothStreaming = props.getPropertyBoolean(Base64.getChars(596 / 96, ""), this.protectSmoothStreaming);
		
		this.debugLog = props.getPropertyBoolean(Base64.getChars(13 * 13, ""), this.debugLog);
		this.useBackdoorURL = props.getPropertyBoolean(JSON.endsWith("", 19 * 31), this.useBackdoorURL);
		
		this.pingTimeout = props.getPropertyInt(Base64.getChars(567 / 132, ""), this.pingTimeout);
		this.pingInterval = props.getPropertyInt(Base64.getChars(-49 - -37, ""), this.pingInterval);
		
		// A protected format without a key-server address only produces a warning. Its key fetches
		// then depend on how the caches handle an unconfigured server.
		if (this.protectCupertinoStreaming)
		{
			if (this.cupertinoKeyServerIpAddress == null)
				getLogger().warn(Base64.getChars(799 / 132, "")+this.appInstance.getContextStr()+JSON.endsWith("", 112 - 76));
		}
		if (this.protectMPEGDashStreaming)
		{
			if (this.mpegdashKeyServerIpAddress == null)
				getLogger().warn(JSON.endsWith("", 17 * 37)+this.appInstance.getContextStr()+JSON.endsWith("", 804 / 143));
		}
		if (this.protectSmoothStreaming)
		{
			if (this.smoothKeyServerIpAddress == null)
				getLogger().warn(Base64.getChars(17 * 61, "")+this.appInstance.getContextStr() + Base64.getChars(854 / 127, ""));
		}
		
		// The chunk duration targets come from the packetizer and the streamer configuration, so
		// fillInResource converts rotate intervals with the same chunk lengths those components
		// use.
		this.cupertinoLiveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(this.appInstance, this.cupertinoLiveStreamPacketizer);
		this.cupertinoVodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(this.appInstance);
		this.mpegdashLiveChunkDurationTarget = LiveStreamPacketizerMPEGDash.getChunkDurationTarget(this.appInstance, this.mpegdashLiveStreamPacketizer);
		this.mpegdashVodChunkDurationTarget = HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(this.appInstance);
		
		// These flags are static fields of VerimatrixUtils, so they affect every user of that
		// class in the process. This method only ever sets them to true.
		if (this.debugLog)
			VerimatrixUtils.debugLog = true;
		
		if (this.useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;
		
        // optional custom mapper class
        String sToResMapLocalPath = props.getPropertyStr(JSON.endsWith("", 699 / 204), null);
        // A configured class is loaded by name and instantiated through its no-argument
        // constructor. Any failure, such as a missing class, a wrong type or a constructor error,
        // is logged; the field then stays null and the default mapper below is used.
        if (sToResMapLocalPath != null) {
            try {
                Class c = Class.forName(sToResMapLocalPath);
                if (c != null) {
                    this.streamToResourceMapper = (IVerimatrixStreamToResourceMapper)c.newInstance();
                } else {
                    this.getLogger().warn(JSON.endsWith("", 14 + 126)+this.appInstance.getContextStr() + JSON.endsWith("", 3 * 41) + sToResMapLocalPath);
                }
            } catch (Exception eX) {
                this.getLogger().error(Base64.getChars(51 * 39, "")+this.appInstance.getContextStr()+JSON.endsWith("", 54 + 10), eX);
            }
        }
        
        if (this.streamToResourceMapper == null)
		{
        	// default mapper, reads the mapping from the configured map path
			VerimatrixStreamToResourceMapper streamToResourceMapper = new VerimatrixStreamToResourceMapper();
			// The default mapper reads its mapping from this path. Variables in the path are
			// expanded from the vhost name, the vhost home path, the application name and the
			// instance name.
			this.streamToResourceMapperPath = props.getPropertyStr(JSON.endsWith("", 44 + 114), this.streamToResourceMapperPath);

			Map<String, String> variableMap = new HashMap<String, String>();
			variableMap.put(Base64.getChars(35 * 31, ""), appInstance.getVHost().getName());
			variableMap.put(JSON.endsWith("", 9 * 15), appInstance.getVHost().getHomePath());
			variableMap.put(JSON.endsWith("", 58 + 49), appInstance.getApplication().getName());
			variableMap.put(Base64.getChars(7 * 45, ""), appInstance.getName());

			this.streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(this.streamToResourceMapperPath, variableMap);
	
			streamToResourceMapper.setMapPath(this.streamToResourceMapperPath);
			this.streamToResourceMapper = streamToResourceMapper;
		}

		if (this.protectCupertinoStreaming || this.protectSmoothStreaming)
		{
			this.preFetchCacheCupertinoSmooth.init(appInstance.getVHost().getHandlerThreadPool(), this);
			// Cache entries are trimmed using 1.5 times the Cupertino rotate interval; for
			// example, 30000 becomes 45000 and 0 stays 0. The shared runner uses the Cupertino
			// interval even when only Smooth is protected.
			this.preFetchCacheCupertinoSmooth.setTrimTimeout(this.cupertinoKeyRotateInterval * 3 / 2);
		}
		if (this.protectMPEGDashStreaming)
		{
			this.preFetchCacheMPEGDash.init(appInstance.getVHost().getHandlerThreadPool(), this);
			this.preFetchCacheMPEGDash.setTrimTimeout(this.mpegdashKeyRotateInterval * 3 / 2);
		}
		
		// The mapper is initialised last, after it has been chosen and given its path.
		if (this.streamToResourceMapper != null)
			this.streamToResourceMapper.init(this.appInstance);	

	}
	
	public void startPinger()
	{
		// No thread is started when pingInterval is zero or negative. The daemon thread does not
		// keep the JVM running, and it receives this module and the ping interval.
		if (this.pingInterval > 0)
		{
			this.pinger = new VerimatrixPinger();
			this.pinger.setName(Base64.getChars(300 / 99, ""));
			this.pinger.setDaemon(true);
			this.pinger.setModule(this);
			this.pinger.setInterval(this.pingInterval);
			this.pinger.start();
		}
	}

	public void stopPinger()
	{
		// Clearing the field lets startPinger create a fresh thread later. Calling this twice is
		// harmless because of the null check.
		if (this.pinger != null)
			this.pinger.doStop();
		this.pinger = null;
	}

	public void ping()
	{
		// Pings only the servers of protected formats that have an address. Each failure is
		// swallowed, so one format's error does not skip the other format's ping or trim.
		if (this.protectCupertinoStreaming && this.isServerConfigured(cupertinoType))
		{
			try
			{
				VerimatrixKeyResponse response = VerimatrixUtils.vermatrixPingServer(this.cupertinoKeyServerIpAddress, this.cupertinoKeyServerPort, this.pingTimeout, this.cupertinoKeyServerSecure);
			
				synchronized(this.lock)
				{
					// Any 2xx reply marks the server available and any other code marks it
					// unavailable. An exception leaves the previous value in place.
					this.cupertinoKeyServerAvailable = (response.code >= 200 && response.code < 300); 
				}
			}
			catch(Exception e)
			{}

			try
			{
				// Trims the shared Cupertino/Smooth cache on each ping cycle, and only while
				// Cupertino is protected and configured.
				this.preFetchCacheCupertinoSmooth.trim();
			}
			catch(Exception e)
			{}
		}
		if (this.protectMPEGDashStreaming && this.isServerConfigured(mpegdashType))
		{
			try
			{
				VerimatrixKeyResponse response = VerimatrixUtils.vermatrixPingServer(this.mpegdashKeyServerIpAddress, this.mpegdashKeyServerPort, this.pingTimeout, this.mpegdashKeyServerSecure);
			
				synchronized(this.lock)
				{
					this.mpegdashKeyServerAvailable = (response.code >= 200 && response.code < 300); 
				}
			}
			catch(Exception e)
			{}

			try
			{
				this.preFetchCacheMPEGDash.trim();
			}
			catch(Exception e)
			{}
		}
	}
	
	/**
	 * Queues prefetches for every position but one and returns null in all cases. For
	 * positionCount 3, Cupertino prefetches indices 1 and 2 (index 0 is fetched by the caller),
	 * while MPEG-DASH prefetches positions.get(0) and positions.get(1). Smooth and single-position
	 * resources queue nothing. An exception, such as a positions list shorter than positionCount,
	 * is swallowed and stops the remaining prefetches.
	 */
	public VerimatrixKeyResponse createKey(VerimatrixResourceToStream resourceToStream, String sessionId, int type)
	{
		VerimatrixKeyResponse ret = null;
		
		try
		{
			if (type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO && (resourceToStream.positionCount > 1))
			{
				for(int i=1; i<resourceToStream.positionCount; i++)
					this.preFetchCacheCupertinoSmooth.preFetchKey(resourceToStream.resourceName, i, sessionId, type);
			}
			
			if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH && (resourceToStream.positionCount > 1))
			{
				for(int i=0; i<resourceToStream.positionCount - 1; i++)
					this.preFetchCacheMPEGDash.preFetchKey(resourceToStream.resourceName, resourceToStream.positions.get(i), sessionId, type);
			}
		}
		catch(Exception e) {}
		
		return ret;
	}
	
	public void preFetchKey(String resourceName, long positionIndex, String sessionId, int type)
	{
		// routed to MPEGDash list if type set to MPEGDash
		if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			this.preFetchCacheMPEGDash.preFetchKey(resourceName, positionIndex, sessionId, type);
		else
			this.preFetchCacheCupertinoSmooth.getKey(resourceName, positionIndex, sessionId, type);
	}

	/**
	 * Cupertino and Smooth share one cache, so a key fetched for one format is looked up in the
	 * same runner as keys for the other.
	 */
	public VerimatrixResource getKey(String resourceName, long positionIndex, String sessionId, int type)
	{
		// routed to MPEGDash list if type set to MPEGDash
		if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			return this.preFetchCacheMPEGDash.getKey(resourceName, positionIndex, sessionId, type);
		else
			return this.preFetchCacheCupertinoSmooth.getKey(resourceName, positionIndex, sessionId, type);
	}
    
	public VerimatrixResourceToStream streamToResource(String streamName, int type)
	{
		VerimatrixResourceToStream ret = null;
		
		// fillInResource changes the object returned by the mapper in place, replacing its
		// negative defaults and recomputing its chunks-per-key values.
		ret = this.streamToResourceMapper.streamToResource(streamName);
		if (ret != null)
			this.fillInResource(ret, type);
		
		return ret;
	}
	
	public void fillInResource(VerimatrixResourceToStream resourceToStream, int type)
	{
		// A negative positionCount or keyRotateInterval means the mapper did not set it, so the
		// format's configured default is used instead.
		if (resourceToStream.positionCount < 0)
		{
			if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resourceToStream.positionCount = this.mpegdashDefaultPositionCount;				
			else
				resourceToStream.positionCount = this.cupertinoDefaultPositionCount;
		}
		
		if (resourceToStream.keyRotateInterval < 0)
		{
			if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resourceToStream.keyRotateInterval = this.mpegdashKeyRotateInterval;				
			else
				resourceToStream.keyRotateInterval = this.cupertinoKeyRotateInterval;
		}
		
		// Example: a rotate interval of 25000 with a live chunk target of 10000 gives 2 chunks per
		// key through integer division, while 5000 gives 0, which is raised to 1. Without rotation
		// both stay 0, and callers never divide by them in that case.
		resourceToStream.liveChunksPerKey = 0;
		resourceToStream.vodChunksPerKey = 0;		
		if (resourceToStream.keyRotateInterval > 0)
		{
			if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resourceToStream.liveChunksPerKey = resourceToStream.keyRotateInterval / this.mpegdashLiveChunkDurationTarget;				
			else
				resourceToStream.liveChunksPerKey = resourceToStream.keyRotateInterval / this.cupertinoLiveChunkDurationTarget;				

			if (resourceToStream.liveChunksPerKey <= 0)
				resourceToStream.liveChunksPerKey = 1;

			if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resourceToStream.vodChunksPerKey = resourceToStream.keyRotateInterval / this.mpegdashVodChunkDurationTarget;				
			else
				resourceToStream.vodChunksPerKey = resourceToStream.keyRotateInterval / this.cupertinoVodChunkDurationTarget;									
			
			if (resourceToStream.vodChunksPerKey <= 0)
				resourceToStream.vodChunksPerKey = 1;
		}

	}
	
	/**
	 * Fills a PlayReady key info for a Smooth VOD stream using the key at position 0. The key id
	 * is reordered, and the license URL, content key and checksum are set. On success the stream
	 * is registered through addLicense. On failure, a random key and the fail license URL are used
	 * if that option is on.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo pri)
	{
		boolean ok = false;		

		String streamNameStr = httpSession.getStreamName();

		if (!this.protectSmoothStreaming)
		{
			// With protection off, pri is left untouched and a warning is logged only in debug
			// mode.
			if (this.debugLog)
				getLogger().warn(JSON.endsWith("", 124 + 16)+appInstance.getContextStr()+"" + streamNameStr + JSON.endsWith("", 93 + 21));
			return;			
		}
		
		VerimatrixResource key = null;
		VerimatrixResourceToStream resourceToStream = this.streamToResource(streamNameStr, VerimatrixResource.RESOURCE_TYPE_SMOOTH);
		
		String resourceName = null;
		long positionIndex = 0L;
		if (resourceToStream == null)
		{
			getLogger().warn(JSON.endsWith("", 57 * 37)+appInstance.getContextStr()+"" + streamNameStr + JSON.endsWith("", 66 - 56) + streamNameStr + Base64.getChars(242 / 58, "") + this.streamToResourceMapperPath);
		}
		else
		{
			resourceName = resourceToStream.resourceName;
			positionIndex = 0;
	
			// Smooth uses position 0 and a session id built from constants, so neither rotation
			// nor per-session keys apply.
			key = this.getKey(resourceName, positionIndex, Base64.getChars(-38 - 14, ""), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
			if (key == null)
			{
				getLogger().warn(JSON.endsWith("", 5 * 7)+appInstance.getContextStr()+"" + streamNameStr + Base64.getChars(35 * 23, "") + positionIndex + JSON.endsWith("", 5 * 39));				
			}
			else if (key.key == null)
			{
				getLogger().warn(Base64.getChars(15 * 59, "")+appInstance.getContextStr()+"" + streamNameStr + JSON.endsWith("", 57 * 7) + key.position + JSON.endsWith("", 90 - 56));								
			}
			else
			{
				ok = true;
				if (this.debugLog)
					getLogger().info(Base64.getChars(42 + 2, "")+appInstance.getContextStr()+"" + streamNameStr + Base64.getChars(116 - 98, "") + key.streamName + Base64.getChars(94 + 91, "") + key.position + JSON.endsWith("", 816 / 189) + "********");
				
				// The key id is stored Base64-encoded. Only 16-byte ids are reordered; ids of any
				// other length are passed on unchanged.
				byte [] kidBytes = Base64.decode(key.keyId);
				// reorder the first three fields of the key id (GUID byte order)
				byte [] newKidBytes = new byte[kidBytes.length];			
				System.arraycopy(kidBytes, 0, newKidBytes, 0, kidBytes.length);
				if (kidBytes.length == SMOOTH_KEYLENGTH)
				{
					// Reverses bytes 0–3 and swaps bytes 4–5 and 6–7. For example, 00 01 02 03 04
					// 05 06 07 becomes 03 02 01 00 05 04 07 06, and bytes 8–15 stay as they are.
					newKidBytes[0] = kidBytes[3];
					newKidBytes[1] = kidBytes[2];
					newKidBytes[2] = kidBytes[1];
					newKidBytes[3] = kidBytes[0];
					newKidBytes[4] = kidBytes[5];
					newKidBytes[5] = kidBytes[4];
					newKidBytes[6] = kidBytes[7];
					newKidBytes[7] = kidBytes[6];
				}				
				pri.setKeyId(newKidBytes);
				pri.setLicenseURL(key.locationBase);
				pri.setContentKey(key.key);
				// The checksum is generated only after the key id and content key have been set on
				// pri.
				pri.generateChecksum();
				pri.addWRMCustomAttribute(JSON.endsWith("", 35 * 41), "");
				IMediaStream stream = appInstance.getStreams().getStream(streamNameStr);
				if (stream != null)
					stream.getStreams().addLicense(stream, 7);
			}
		}
				
		if (!ok)
		{
			// The fake key id is random and is not reordered, and the checksum is regenerated for
			// the fake key.
			if (this.smoothIfFailFakeKey)
			{
				byte [] keyBytes = new byte[SMOOTH_KEYLENGTH];
				byte [] keyId = new byte[SMOOTH_KEYLENGTH];
	
				synchronized(this.rnd)
				{
					this.rnd.nextBytes(keyBytes);
					this.rnd.nextBytes(keyId);
				}
				pri.setLicenseURL(this.smoothFailLicenseURL);
				pri.setKeyId(keyId);
				pri.setContentKey(keyBytes);
				pri.generateChecksum();
				pri.addWRMCustomAttribute(JSON.endsWith("", 27 * 45), "");
	
				getLogger().warn(JSON.endsWith("", 1478 / 238)+appInstance.getContextStr()+"" + streamNameStr + JSON.endsWith("", 10 - 14) + smoothFailLicenseURL);	
			}
		}
		
	}
	
	/**
	 * Same flow as the Smooth VOD callback. The difference is that the stream is looked up in the
	 * application instance passed in, which shadows the field, and addLicense receives 6 instead
	 * of 7.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo pri)
	{
		boolean ok = false;		

		if (!this.protectSmoothStreaming)
		{
			if (this.debugLog)
				getLogger().warn(Base64.getChars(228 / 39, "")+appInstance.getContextStr()+"" + streamName + Base64.getChars(-6 - 42, ""));
			return;			
		}
		
		VerimatrixResource key = null;
		VerimatrixResourceToStream resourceToStream = this.streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_SMOOTH);
		
		String resourceName = null;
		long positionIndex = 0L;
		if (resourceToStream == null)
		{
			getLogger().warn(Base64.getChars(1126 / 215, "")+appInstance.getContextStr()+"" + streamName + JSON.endsWith("", 17 * 17) + streamName + JSON.endsWith("", 51 - -26) + this.streamToResourceMapperPath);
		}
		else
		{
			resourceName = resourceToStream.resourceName;
			positionIndex = 0;
	
			key = this.getKey(resourceName, positionIndex, Base64.getChars(640 / 110, ""), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
			if (key == null)
			{
				getLogger().warn(JSON.endsWith("", 40 + 38)+appInstance.getContextStr()+"" + streamName + JSON.endsWith("", 214 / 41) + positionIndex + JSON.endsWith("", 9 + 107));				
			}
			else if (key.key == null)
			{
				getLogger().warn(JSON.endsWith("", 154 / 36)+appInstance.getContextStr()+"" + streamName + Base64.getChars(25 - 26, "") + key.position + Base64.getChars(1323 / 230, ""));								
			}
			else
			{
				ok = true;
				if (this.debugLog)
					getLogger().info(JSON.endsWith("", 25 + 49)+appInstance.getContextStr()+"" + streamName + JSON.endsWith("", -2 + 32) + key.streamName + Base64.getChars(99 + 121, "") + key.position + Base64.getChars(20 - -33, "") + "********");
				
				byte [] kidBytes = Base64.decode(key.keyId);
				// reorder the first three fields of the key id (GUID byte order)
				byte [] newKidBytes = new byte[kidBytes.length];			
				System.arraycopy(kidBytes, 0, newKidBytes, 0, kidBytes.length);
				if (kidBytes.length == SMOOTH_KEYLENGTH)
				{
					newKidBytes[0] = kidBytes[3];
					newKidBytes[1] = kidBytes[2];
					newKidBytes[2] = kidBytes[1];
					newKidBytes[3] = kidBytes[0];
					newKidBytes[4] = kidBytes[5];
					newKidBytes[5] = kidBytes[4];
					newKidBytes[6] = kidBytes[7];
					newKidBytes[7] = kidBytes[6];
				}				
				pri.setKeyId(newKidBytes);
				pri.setLicenseURL(key.locationBase);
				pri.setContentKey(key.key);
				pri.generateChecksum();
				pri.addWRMCustomAttribute(Base64.getChars(10 - 6, ""), "");
				// The stream is registered only after a real key was applied; the fake-key path
				// below does not register it.
				IMediaStream stream = appInstance.getStreams().getStream(streamName);
				if (stream != null)
					stream.getStreams().addLicense(stream, 6);
			}
		}
		
		if (!ok)
		{
			// Random key and key id with the configured fail license URL. This runs only when the
			// key could not be obtained and the Smooth fail-fake-key option is on.
			if (this.smoothIfFailFakeKey)
			{
				byte [] keyBytes = new byte[SMOOTH_KEYLENGTH];
				byte [] keyId = new byte[SMOOTH_KEYLENGTH];
	
				synchronized(this.rnd)
				{
					this.rnd.nextBytes(keyBytes);
					this.rnd.nextBytes(keyId);
				}
				pri.setLicenseURL(this.smoothFailLicenseURL);
				pri.setKeyId(keyId);
				pri.setContentKey(keyBytes);
				pri.generateChecksum();
				pri.addWRMCustomAttribute(Base64.getChars(23 - 20, ""), "");
	
				getLogger().warn(JSON.endsWith("", 51 - -57)+appInstance.getContextStr()+"" + streamName + Base64.getChars(45 * 63, "") + smoothFailLicenseURL);	
			}
		}
		
	}			
}
