/*
 * Builds a rendition index for a live stream from a parsed media list playlist. The init method
 * sets up a disconnected stream bound to the HTTP session and then, for one media reader content
 * type, calls indexPlaylist to fill the index. Each kept rendition is stored twice: in a map keyed
 * by its bitrate as a string, for lookups, and in a list that keeps playlist order, for iteration.
 * Both collections are changed and read only while holding the lock on the items map. The chunk,
 * playlist-string and ABST methods return null, and the file open, close and indexing methods do
 * nothing.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
    protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
    protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

    @Override
    public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String path, String streamExt, String streamName, long reqLength, long reqStartTime, long chunkDuration, TimedTextRequest ttReq,
                     String outputFormatExt)
    {
        // The base class init runs first; the lines below then read appInstance, streamExt and
        // streamName.
        super.init(appContext, httpSession, path, streamExt, streamName, reqLength, reqStartTime, chunkDuration, ttReq, outputFormatExt);

        MediaStreamMap streamMap = appInstance.getStreams();
        stream = new MediaStreamDisconnected();
        stream.init(streamMap, 0, new WMSProperties());
        stream.setName(streamName, null, streamExt, null, 0.0, -1, 1);
        stream.setHTTPStreamerSession(httpSession);

        // Only content type code 2 triggers indexing. For any other type the collections stay
        // empty, so the name and bitrate accessors return empty lists.
        int fileFormat = appInstance.getMediaReaderContentType(streamExt);
        if (fileFormat == 2)
            indexPlaylist();
    }

    @SuppressWarnings("unchecked")
    public void indexPlaylist()
    {
        // The path is used only in the log messages below.
        String playlistPath = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

        try
        {
            MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
            // Each early exit sets reloadMediaList to true and leaves the index unchanged.
            if (mediaList == null)
            {
                reloadMediaList = true;
                WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(JSON.endsWith("", 973 / 156) + playlistPath + Base64.getChars(11 - -6, ""));
                return;
            }

            MediaListSegment mediaListSegment = mediaList.getFirstSegment();
            if (mediaListSegment == null)
            {
                reloadMediaList = true;
                WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(JSON.endsWith("", -50 - 15) + playlistPath + Base64.getChars(17 * 25, ""));
                return;
            }

            List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
            // A null rendition list would throw here and reach the catch block below, which logs
            // it.
            if (mediaListRenditions.size() <= 0)
            {
                reloadMediaList = true;
                WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(JSON.endsWith("", -10 - 30) + playlistPath + JSON.endsWith("", 3 * 59));
                return;
            }

            // This is cleared before the loop. If every rendition is skipped, the flag stays false
            // even though the index is empty.
            reloadMediaList = false;
            for (MediaListRendition mlr : mediaListRenditions)
            {
                // only muxed renditions (type 9) that are not audio-only are indexed
                if (mlr.getType() != 9 || mlr.isWowzaAudioOnly())
                    continue;

                // This local shadows the streamName field, so each item gets the rendition's name,
                // not the requested stream name.
                String streamName = mlr.getName();
                long bitrate = mlr.getBitrateTotal();

                HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
                item.setStreamName(streamName);
                item.setBitrate(bitrate);
                synchronized (items)
                {
                    // The key is the decimal form of the long, so 1500000 becomes "1500000". Two
                    // renditions with the same bitrate leave the map pointing at the later one,
                    // while order holds both, so getBitrates lists that value twice.
                    items.put(bitrate + "", item); // setup map for fast lookups
                    order.add(item); // keep order for iteration
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.getChars(47 * 55, "") + playlistPath + JSON.endsWith("", 877 / 186), e);
        }
    }

    /**
     * The live index has no file to read, so indexFile, close and open have empty bodies.
     */
    @Override
    public void indexFile(IHTTPStreamerSession httpSession)
    {

    }

    @Override
    public void close()
    {

    }

    @Override
    public void open()
    {

    }

    @Override
    public List<String> getStreamNamesRaw()
    {
        List<String> list = new ArrayList<String>();
        for (HTTPStreamerSanJoseLiveIndexItem item : getOrderedItems())
            list.add(item.getStreamName());
        return list;
    }

    @Override
    public List<String> getStreamNames()
    {
        List<String> list = new ArrayList<String>();
        for (HTTPStreamerSanJoseLiveIndexItem item : getOrderedItems())
        {
            // Names for which adjustStreamName returns null are dropped. This list can then be
            // shorter than getBitrates, and its positions may no longer line up with it.
            String streamName = adjustStreamName(item.getStreamName());
            if (streamName != null)
                list.add(streamName);
        }
        return list;
    }

    /**
     * Copies the order list under the lock, so callers can iterate without holding it while
     * indexPlaylist adds items.
     */
    private final List<HTTPStreamerSanJoseLiveIndexItem> getOrderedItems()
    {
        List<HTTPStreamerSanJoseLiveIndexItem> list = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
        synchronized (items)
        {
            list.addAll(order);
        }
        return list;
    }

    @Override
    public List<Long> getBitrates()
    {
        List<Long> list = new ArrayList<Long>();
        for (HTTPStreamerSanJoseLiveIndexItem item : getOrderedItems())
            list.add(new Long(item.getBitrate()));
        return list;
    }

    @Override
    public String bitrateStrToStreamName(String bitrateStr)
    {
        String name = null;

        HTTPStreamerSanJoseLiveIndexItem item = null;
        synchronized (items)
        {
            // The lookup needs an exact string match with the stored key: "800000" finds an item,
            // but "800000 " or "800k" returns null.
            item = items.get(bitrateStr);
        }
        if (item != null)
            name = adjustStreamName(item.getStreamName());
        return name;
    }

    /**
     * Chunks, playlist text and ABST data are not produced by this index, so callers receive null
     * from these three methods.
     */
    @Override
    public LiveStreamPacketizerSanJoseChunk getChunk(int chunkNumber, long startTime)
    {
        return null;
    }
    
    @Override
    public String getPlaylistStr()
    {
        return null;
    }
    
    @Override
    public byte[] getABSTData(String clientId)
    {
        return null;
    }


}
