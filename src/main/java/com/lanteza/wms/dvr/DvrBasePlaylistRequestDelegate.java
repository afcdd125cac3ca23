package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrBasePlaylistRequestDelegate {
    private static final Class<DvrBasePlaylistRequestDelegate> logClass = DvrBasePlaylistRequestDelegate.class;

    /** Get the default playlist request for the given dvr store
     *
     * @param store - the IDvrStreamStore for the stream to use
     * @param properties - incoming request properties
     * @return DvrPlaylistRequest
     */
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, Map<String, String> properties) {
        DvrPlaylistRequest defaultRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, store);
        if (isLoggingEnabled(appCtx)) {
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", -11 - -34),
                Base64.getChars(7 * 35, ""), store.getContextStr(), defaultRequest));
        }
        return defaultRequest;
    }

    private final boolean isLoggingEnabled(IHTTPStreamerApplicationContext appCtx) {
        return getDvrProperties(appCtx).getPropertyBoolean(Base64.getChars(-23 - 46, ""), false);
    }

    /** Get the default playlist request for the given dvr stores
     *
     * @param streamStores
     * @param properties - incoming request properties
     * @return DvrPlaylistRequest
     */
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> streamStores, Map<String, String> properties) {
        IDvrConstants.DvrTimeScale timeScale = chooseTimeScale(streamStores);
        DvrPlaylistRequest defaultRequest = getDefaultPlaylistRequest(timeScale, streamStores);
        if (isLoggingEnabled(appCtx)) {
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 121 - 63),
                JSON.endsWith("", 123 - 36),
                describeStores(streamStores),
                defaultRequest));
        }
        return defaultRequest;
    
    }

    private final Object describeStores(List<IDvrStreamStore> streamStores) {
        String result = "";
        for (IDvrStreamStore s : streamStores) {
            result += s.getContextStr() + JSON.endsWith("", 961 / 179);
        }
        return result + "";
    }

    /** Wraps the call to get a live or a recorded playlist request
     *
     * @param timeScale
     * @param store
     * @return
     */
    protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store) {
        if (store == null) {
            return null;
        }
        else if (isStoreLive(store)) {
            return getDefaultLivePlaylistRequest(timeScale, store);
        }
        else {
            return getDefaultRecordedPlaylistRequest(timeScale, store);
        }
    }
    
    /** Get the default live playlist request for the given store
     *
     * @param timeScale
     * @param store
     * @return
     */
    protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store) {
        if (store == null) {
            return null;
        }
        
        // get the type of manifest to use
        int manifestType = chooseManifestType(store);
        
        // Find when this recording starts...
        IDvrManifest manifest = store.getManifest();
        if (manifest == null) {
            return null;
        }
        long start = getFirstStartTime(timeScale, manifestType, manifest);
        
        // get the playlist request with just the start time...
        DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
        if (start != -1) {
            request.setPlaylistStart(start);
        }
        return request;
    }
    
    /** Get the default recorded playlist request for the given store
     *
     * @param timeScale
     * @param store
     * @return
     */
    protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store) {
        if (store == null) {
            return null;
        }
        
        // get the type of manifest to use
        int manifestType = chooseManifestType(store);
        
        // Find when this recording starts...
        IDvrManifest manifest = store.getManifest();
        if (manifest == null) {
            return null;
        }
        DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
        // the range runs from the first entry to the end of the last recorded entry
        long start = getFirstStartTime(timeScale, manifestType, manifest);
        long stop = getLastEndTime(timeScale, manifestType, manifest);
        
        // Set the time range for the request
        if (start != -1) {
            request.setPlaylistStart(start);
        }
        if (stop != -1) {
            request.setPlaylistEnd(stop);
        }
        
        return request;
    }

    /** Choose a type of manifest depending on the type of clips in the store
     * post: 8 (audio) if the store has audio but no video; otherwise 9
     * @param storeToUse
     * @return
     */
    protected int chooseManifestType(IDvrStreamStore storeToUse) {
        // choose a type of manifest depending on the type of clips in the store
        int type = 9;
        if (storeToUse != null && !storeToUse.hasVideo() && storeToUse.hasAudio()) {
            type = 8;
        }
        return type;
    }

    /** Return true if the store is live (or missing)
     *
     * @param storeToUse
     * @return
     */
    protected boolean isStoreLive(IDvrStreamStore storeToUse) {
        return storeToUse == null ? true : storeToUse.isLive();
    }
    
    

    /** Get the default playlist request for the given stores
     *
     * @param timeScale
     * @param streamStores
     * @return
     */
    protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores) {
        if (CollectionUtils.isEmpty(streamStores)) {
            return null;
        }
        else if (areStoresLive(streamStores)) {
            return getDefaultLivePlaylistRequest(timeScale, streamStores);
        }
        else {
            return getDefaultRecordedPlaylistRequest(timeScale, streamStores);
        }
    }
    
    /** Get the default live playlist request for the given stores
     *
     * @param timeScale
     * @param streamStores
     * @return
     */
    protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores) {
        if (CollectionUtils.isEmpty(streamStores)) {
            return null;
        }
        // choose a type of manifest depending on the type of clips in the stores
        int manifestType = chooseManifestType(streamStores);

        // Find when this recording starts...
        long firstTimecode = getEarliestStartTime(timeScale, streamStores, manifestType);

        // get the playlist request with just the start time...
        DvrPlaylistRequest request = new DvrPlaylistRequest();
        request.setTimeScale(timeScale);
        if (firstTimecode != -1) {
            request.setPlaylistStart(firstTimecode);
        }
        
        return request;
    }

    /** Get the default recorded playlist request for the given stores
     *
     * @param timeScale
     * @param streamStores
     * @return
     */
    protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores) {
        if (CollectionUtils.isEmpty(streamStores)) {
            return null;
        }

        if (!hasEntriesInAllStores(streamStores)) {
            return null;
        }

        // choose a type of manifest depending on the type of clips in the stores
        int manifestType = chooseManifestType(streamStores);

        // Find when this recording starts and stops...
        long firstTimecode = getEarliestStartTime(timeScale, streamStores, manifestType);
        long lastTimecode = getLatestEndTime(timeScale, streamStores, manifestType);

        DvrPlaylistRequest request = new DvrPlaylistRequest();
        // set the start & stop times...
        if (firstTimecode != -1) {
            request.setPlaylistStart(firstTimecode);
        }
        if (lastTimecode != -1) {
            request.setPlaylistEnd(lastTimecode);
        }
        request.setTimeScale(timeScale);
        return request;
    }

    /** Choose the time scale for the request
     * @param streamStores
     * @return PACKET_TIME unless the packet times of one of the stores are not increasing, then UTC_TIME
     */
    protected IDvrConstants.DvrTimeScale chooseTimeScale(List<IDvrStreamStore> streamStores) {
        IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
        for (IDvrStreamStore store : streamStores) {
            if (store == null) {
                continue;
            }
            else if (!DvrMbrUtils.arePacketTimesIncreasing(store)) {
                timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
            }
        }
        return timeScale;
    }

    /** Make certain there is at least one entry in every store.
     * @param streamStores
     * @return
     */
    private final boolean hasEntriesInAllStores(List<IDvrStreamStore> streamStores) {
        if (CollectionUtils.isEmpty(streamStores)) {
            return false;
        }

        for (IDvrStreamStore s : streamStores) {
            // if the store is empty, don't return a default range
            if (!hasLiveEntries(s)) {
                return false;
            }
        }
        return true;
    }

    private final boolean hasLiveEntries(IDvrStreamStore s) {
        if (s == null) {
            return false;
        }
        IDvrManifest manifest = s.getManifest();
        if (manifest == null) {
            return false;
        }
        
        // Choose the type of manifest to use
        int manifestType = chooseManifestType(s);
        
        // return true if there are entries in the given manifest
        return manifest.getNumberLiveEntries(manifestType, 0L) > 0;
    }

    /** Return true if all stores are live
     *
     * @param streamStores
     * @return
     */
    protected boolean areStoresLive(List<IDvrStreamStore> streamStores) {
        if (CollectionUtils.isEmpty(streamStores)) {
            return false;
        }
        boolean allLive = true;
        for (IDvrStreamStore s : streamStores) {
            // if all stores are live, return a live playlist request
            if (!isStoreLive(s)) {
                allLive = false;
                break;
            }
        }
        return allLive;
    }

    protected int chooseManifestType(List<IDvrStreamStore> streamStores) {
        int manifestType = 9;
        if (!CollectionUtils.isEmpty(streamStores)) {
            for (IDvrStreamStore s : streamStores) {
            manifestType = chooseManifestType(s);
                if (!s.hasVideo() && s.hasAudio()) {
                    manifestType = 8;
                }
            }
        }
        return manifestType;
    }

    protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appCtx) {
        WMSProperties props = new WMSProperties();
        if (appCtx == null) {
            return props;
        }
        IApplicationInstance appInstance = appCtx.getAppInstance();
        if (appInstance == null) {
            return props;
        }
        WMSProperties appProps = appInstance.getDvrProperties();
        return appProps == null ? props : appProps;
    }

    private final long getFirstStartTime(IDvrConstants.DvrTimeScale timeScale, int manifestType, IDvrManifest manifest) {
        long start = -1;
        if (manifest != null) {
            DvrManifestEntry entry = manifest.getFirstEntry(manifestType);
            if (entry != null) {
                switch (timeScale) {
                    case DVR_TIME:
                        start = entry.getStartTimecode();
                        break;
                    case PACKET_TIME:
                        start = entry.getPacketStartTime();
                        break;
                    case UTC_TIME:
                        start = entry.getUtcStartTime();
                        break;
                    default:
                        break;
                }
            }
        }
        return start;
    }

    private final long getLastEndTime(IDvrConstants.DvrTimeScale timeScale, int manifestType, IDvrManifest manifest) {
        long end = -1;
        if (manifest != null) {
            DvrManifestEntry entry = manifest.getLastRecordedEntry(manifestType);
            if (entry != null) {
                switch (timeScale) {
                    case DVR_TIME:
                        end = entry.getStopTimecode();
                        break;
                    case PACKET_TIME:
                        end = entry.getPacketStartTime() + entry.getDuration();
                        break;
                    case UTC_TIME:
                        end = entry.getUtcStartTime() + entry.getDuration();
                        break;
                    default:
                        break;
                }
            }
        }
        return end;
    }

    private final long getEarliestStartTime(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores, int manifestType) {
        long firstTimecode = -1;
        
        for (IDvrStreamStore store : streamStores) {
            IDvrManifest manifest = store.getManifest();
            if (manifest == null) {
                continue;
            }
            
            long start = getFirstStartTime(timeScale, manifestType, manifest);
            if (start == -1) {
                continue;
            }

            // take the earliest start time across all stores
            if (firstTimecode == -1) {
                firstTimecode = start;
            }
            else {
                firstTimecode = Math.min(firstTimecode, start);
            }
        }
        return firstTimecode;
    }

    private final long getLatestEndTime(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores, int manifestType) {
        long lastTimecode = -1;
        
        for (IDvrStreamStore store : streamStores) {
            IDvrManifest manifest = store.getManifest();
            if (manifest == null) {
                continue;
            }
            
            long endTime = getLastEndTime(timeScale, manifestType, manifest);
            if (endTime == -1) {
                continue;
            }

            if (lastTimecode == -1) {
                lastTimecode = endTime;
            }
            else {
                lastTimecode = Math.max(lastTimecode, endTime);
            }
        }
        return lastTimecode;
    }
}
