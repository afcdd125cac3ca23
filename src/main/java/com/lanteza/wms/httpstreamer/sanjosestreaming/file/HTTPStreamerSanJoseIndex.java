/*
 * Builds two things for one requested stream: a text manifest listing media entries, and a binary
 * bootstrap box per media entry that lists its fragment numbers and timings. init fills a list of
 * index items, either one for the plain stream or one per qualifying rendition of a parsed media
 * list. Later calls iterate a snapshot of that list, so per-item work runs outside the lock.
 * getPlaylistStr calls getABSTData for each item and Base64-encodes the bytes into the manifest.
 * When a transcoder VOD session exists, it lists the session's destinations with per-destination
 * metadata instead of the items themselves.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/*
 * Builds the playlist and the ABST bootstrap data for the index items of a single stream or of a media list.
 */

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Maps a bitrate, written as a decimal string, to its index item. Only indexPlaylist fills it,
	 * so for a single stream it stays empty. Both collections are guarded by the lock on this map.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Items in creation order; this list, not the map, decides how many items exist and in what
	 * sequence they are listed. If two renditions share a bitrate, both stay here while the map
	 * keeps only the later one.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

    // A media list gets one index item per matching rendition; any other stream gets a single index item.
	@Override
	public void init(IHTTPStreamerApplicationContext appInstance, IHTTPStreamerSession httpStreamerSession, String mediaType, String streamName, String streamExt, long playStart, long playDuration, long playSeek, TimedTextRequest ttRequest, String vodTranscodeNGRP)
	{
		// The base class must be initialised first, because appInstance, httpStreamerSession and
		// the play values read below are expected to be in place once it has run.
		super.init(appInstance, httpStreamerSession, mediaType, streamName, streamExt, playStart, playDuration, playSeek, ttRequest, vodTranscodeNGRP);
		MediaStreamMap msm = this.appInstance.getStreams();
		// A disconnected stream object is created and named from the request, then tied to the
		// HTTP session, and stored as this index's stream.
		this.stream = new MediaStreamDisconnected();
		stream.init(msm, 0, new WMSProperties());
		stream.setName(streamExt, null, streamName, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);
		
		// Media list
        if (this.appInstance.getMediaReaderContentType(streamName) == 2)
        {
            // Fills items and order from the media list; on failure both stay empty and every
            // later lookup returns null.
            indexPlaylist();
        }
        // Single stream
        else
        {
            // The item gets the name with its extension appended and copies this index's play
            // window and transcode setting unchanged.
            HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
            item.setStreamName(streamName+streamExt);

            item.setPlayStart(this.getPlayStart());
            item.setPlayDuration(this.getPlayDuration());
            item.setPlaySeek(this.getPlaySeek());
            item.setVODTranscodeNGRP(this.getVODTranscodeNGRP());
            
            // Only order is filled here, so bitrate lookups through items never find this item;
            // getChunk and getABSTData reach it through the single-item shortcut instead.
            synchronized (items)
            {
                order.add(item);
            }
        }
	}

	/**
	 * Returns item names exactly as stored, in order, with no adjustment.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> items = copyOrder();
		for (HTTPStreamerSanJoseIndexItem item : items)
		{
			streamNames.add(item.getStreamName());
		}
		return streamNames;
	}

	/**
	 * Passes each stored name through adjustStreamName and drops any name it turns into null, so
	 * the result can be shorter than the item count.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> items = copyOrder();
		for (HTTPStreamerSanJoseIndexItem item : items)
		{
			String steamName = adjustStreamName(item.getStreamName());

			if (steamName != null)
				streamNames.add(steamName);
		}
		return streamNames;
	}

	/**
	 * One entry per item in list order, so index i lines up with getStreamNamesRaw at index i.
	 */
	@Override
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		List<HTTPStreamerSanJoseIndexItem> _items = copyOrder();
		for (HTTPStreamerSanJoseIndexItem item : _items)
		{
			bitrates.add(new Long(item.getBitrate()));
		}
		return bitrates;
	}

	/**
	 * The key must be the decimal bitrate string that indexPlaylist used, such as "800000". An
	 * unknown key, or any key for a single stream, yields null.
	 */
	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseIndexItem item = null;
        synchronized (items)
        {
            item = items.get(bitrateStr);
        }
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}

    /**
     * Each early return sets reloadMediaList to true and adds no items. An exception thrown
     * partway through keeps the items already added and logs the error.
     */
    public void indexPlaylist()
    {        
        // Used only to give the log messages below some context.
        String contextStr = this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + streamExt + "" + streamName;
        try
        {
            MediaList mediaList = MediaListUtils.parseMediaList(this.appInstance, streamName, streamExt, this.httpStreamerSession);
            if (mediaList == null)
            {
            	reloadMediaList = true;
                WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.endsWith("", 854 / 188) + contextStr + Base64.getChars(33 + 2, ""));
                return;
            }

            MediaListSegment mediaListSegment = mediaList.getFirstSegment();
            if (mediaListSegment == null)
            {
            	reloadMediaList = true;
                WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.getChars(-13 - -19, "") + contextStr + JSON.endsWith("", 1485 / 221));
                return;
            }
            
            List<MediaListRendition> renditions = mediaListSegment.getRenditions();
            if (renditions.size() <= 0)
            {
            	reloadMediaList = true;
                WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.getChars(66 + 110, "") + contextStr + Base64.getChars(-16 - 12, ""));
                return;
            }
            
            // Cleared before the loop, so a media list with renditions counts as loaded even if
            // the type filter below skips every one of them.
            reloadMediaList = false;
            for (MediaListRendition rendition : renditions)
            {
                // Renditions whose type is not 9, and those flagged audio-only, get no index item.
                if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
                    continue;
                
                String streamName = rendition.getName();
                long bitrate = rendition.getBitrateTotal();
                HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
                item.setStreamName(streamName);
                item.setBitrate(bitrate);
                item.setResolvePlayAlias(true);
                
                // A positive request value wins; otherwise the rendition's own value is used. For
                // example, a request playStart of 0 and a rendition playStart of 30000 gives the
                // item 30000.
                item.setPlayStart(getPlayStart()>0 ? getPlayStart() : rendition.getPlayStart());
                item.setPlayDuration(getPlayDuration()>0 ? getPlayDuration() : rendition.getPlayDuration());
                item.setPlaySeek(getPlaySeek()>0 ? getPlaySeek() : rendition.getPlaySeek());
                item.setVODTranscodeNGRP(this.getVODTranscodeNGRP());

                // The map and the list are updated together under one lock, so a reader taking
                // that lock sees both in step.
                synchronized (items)
                {
                    items.put(bitrate+"", item);
                    order.add(item);
                }
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.endsWith("", 56 - 32) + contextStr + JSON.endsWith("", 76 + 36), ex);
        }
    }

	/**
	 * Indexes each item in turn. Each item has its own try block, so one failing item is logged
	 * and the rest are still indexed.
	 */
	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		List<HTTPStreamerSanJoseIndexItem> items = copyOrder();
		for (HTTPStreamerSanJoseIndexItem item : items)
		{
			String contextStr = this.appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.indexFile(httpSession);
			}
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.endsWith("", 59 * 61) + contextStr + JSON.endsWith("", 179 / 41), ex);
            }
		}
	}
	
	/**
	 * Copies the list under the lock and returns the copy, so callers can loop and call into items
	 * without holding the lock. Items added after the copy is taken are not seen.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> copyOrder()
    {
        List<HTTPStreamerSanJoseIndexItem> results = new ArrayList<HTTPStreamerSanJoseIndexItem>();
        synchronized (items)
        {
            results.addAll(order);
        }
        return results;
    }

	/**
	 * Closes each item in turn; a failure is logged for that item and does not stop the rest from
	 * closing.
	 */
	@Override
	public void close()
	{
		List<HTTPStreamerSanJoseIndexItem> items = copyOrder();
		for (HTTPStreamerSanJoseIndexItem item : items)
		{
			String contextStr = this.appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.endsWith("", 802 / 130) + contextStr + JSON.endsWith("", 60 - 55), ex);
            }
		}
	}

	/**
	 * Opens each item in turn; as in close, one failure is logged and the loop carries on.
	 */
	@Override
	public void open()
	{
		List<HTTPStreamerSanJoseIndexItem> items = copyOrder();
		for (HTTPStreamerSanJoseIndexItem item : items)
		{
			String contextStr = this.appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.getChars(541 / 147, "") + contextStr + Base64.getChars(-24 - -1, ""), ex);
            }
		}
	}

    /**
     * Chooses the item under the lock, then builds the box outside it. With no items, or with
     * several items and a null name, the result is null.
     */
    @Override
    public byte[] getABSTData(String streamName)
    {
        init();

        byte[] abst = null;
        HTTPStreamerSanJoseIndexItem indexItem = null;

        // When there are several items, streamName is looked up in items, whose keys are bitrate
        // strings, so it must be given in that form to match.
        synchronized (items)
        {
            // TODO: maybe do position instead of streamName?
            if (order.size() == 1)
            {
                // For the simple case just do index 0 :)
                indexItem = order.get(0);
            }
            else if (streamName != null && order.size() > 1)
            {
                indexItem = items.get(streamName);
            }
        }

        if (indexItem != null)
            abst = getABSTData(indexItem);

        return abst;
    }
	
    /**
     * Sizes the buffer up front, writes each box with a size placeholder, then back-fills the
     * sizes, innermost first. Returns null for a null item, for an item with no index entries, or
     * on any exception, which is logged.
     */
    public byte[] getABSTData(HTTPStreamerSanJoseIndexItem indexItem)
    {
        init();

        byte[] abst = null;
        if (indexItem == null)
            return abst;

        SanJoseRandomAccessBuffer absBuff = null;
        int totalAbstLength = 0;
        try
        {
            // Each index entry becomes one fragment. Zero entries means there is nothing to
            // describe, so null is returned before a buffer is made.
            int indexCount = indexItem.getIndexCount();
            if (indexCount <= 0)
                return abst;

            // A single segment run is written, and it spans every fragment.
            int segmentRunCount = 1;

            String movieIdentifier = "";
            String movieQualityModifier = "";
            String drmData = "";
            String metadata = "";
            String segmentQualityModifier = "";
            String fragmentQualityModifier = "";

            // One fragment entry is written per index entry; each entry takes 4 + 8 + 4 = 16
            // bytes, which are added to the buffer size below.
            int fragmentRunCount = indexCount;

            // header
            totalAbstLength += 8;   // size and type
            totalAbstLength += 4;   // version flags
            totalAbstLength += 4;   // bootstrap ident
            totalAbstLength += 1;   // grouping
            totalAbstLength += 4;   // time scale
            totalAbstLength += 8;   // current media time
            totalAbstLength += 8;   // asset reference time

            // header strings
            totalAbstLength += SanJoseUtilities.getABSTStringLength(movieIdentifier);

            // header counts
            totalAbstLength += 1;   // server entries
            totalAbstLength += 1;   // server entry
            totalAbstLength += 1;   // quality entries

            totalAbstLength += SanJoseUtilities.getABSTStringLength(movieQualityModifier)
                    + SanJoseUtilities.getABSTStringLength(drmData)
                    + SanJoseUtilities.getABSTStringLength(metadata);

            // first child box
            totalAbstLength += 1;   // box count
            totalAbstLength += 8;   // size and type
            totalAbstLength += 4;   // version flags
            totalAbstLength += 1;   // quality entries
            totalAbstLength += SanJoseUtilities.getABSTStringLength(segmentQualityModifier);
            totalAbstLength += 4;   // entry count
            totalAbstLength += segmentRunCount * (4 + 4);

            // second child box
            totalAbstLength += 1;   // box count
            totalAbstLength += 8;   // size and type
            totalAbstLength += 4;   // version flags
            totalAbstLength += 4;   // time scale
            totalAbstLength += 1;   // quality entries
            totalAbstLength += SanJoseUtilities.getABSTStringLength(fragmentQualityModifier);
            totalAbstLength += 4;   // entry count

            // The fixed fields add up to 88 bytes, plus getABSTStringLength for each of the six
            // empty strings. For 10 fragments the buffer therefore gets 88 + those lengths + 160
            // bytes.
            absBuff = new SanJoseRandomAccessBuffer(totalAbstLength + (fragmentRunCount * (4 + 8 + 4)));

            byte[] b4 = new byte[4];
            byte[] b8 = new byte[8];

            // atom size
            long abstATOMStart = absBuff.getFilePointer();
            // Four bytes reserved for the outer box size; the box's start offset was saved just
            // before, and writeAtomSize(abstATOMStart) fills them in at the end.
            absBuff.write(b4);
            absBuff.write(JSON.endsWith("", 892 / 161).getBytes());

            // version flags
            BufferUtils.longToByteArray(1, b4, 0, 1);
            // Written as one version byte with value 1, followed by three flag bytes that are all
            // zero.
            absBuff.write(b4, 0, 1);
            BufferUtils.longToByteArray(0, b4, 0, 3);
            absBuff.write(b4, 0, 3);

            // bootstrap ident
            BufferUtils.intToByteArray(1, b4, 0, 4);
            absBuff.write(b4);

            // grouping
            BufferUtils.intToByteArray(0 << 6 | (0 != 0 ? 0x20 : 0) | (0 != 0 ? 0x01 : 0), b4, 0, 1);
            // All the operands in the grouping expression are the constant 0, so 0<<6 | 0 | 0
            // writes a single zero byte.
            absBuff.write(b4, 0, 1);

            // time scale
            BufferUtils.longToByteArray(1000, b8, 0, 4);
            absBuff.write(b8, 0, 4);

            // current media time
            BufferUtils.longToByteArray(indexItem.getIndexItem(indexCount - 1).getStopTimecode(), b8, 0, 8);
            // The current media time is the stop timecode of the last index entry. With the time
            // scale of 1000 written above, timecodes count thousandths of a second.
            absBuff.write(b8);

            // asset reference time
            BufferUtils.longToByteArray(0L, b8, 0, 8);
            absBuff.write(b8);

            // Each string field is its bytes followed by a zero terminator. Because every string
            // here is empty, each field is a lone zero byte.
            absBuff.write(movieIdentifier.getBytes());
            absBuff.write(0);

            // server item count and one empty entry
            absBuff.write(1);
            // The count of 1 just before this declares one server entry, and this zero byte is
            // that entry as an empty string.
            absBuff.write(0);

            // quality item count
            absBuff.write(1);
            absBuff.write(movieQualityModifier.getBytes());
            absBuff.write(0);

            // DRM
            absBuff.write(drmData.getBytes());
            absBuff.write(0);

            // metadata
            absBuff.write(metadata.getBytes());
            absBuff.write(0);

            // **** first child box: one run covering all fragments ****
            absBuff.write(1);
            // The start of the first child box is remembered so that its own size can be
            // back-filled after its entries are written.
            long xBoxStart = absBuff.getFilePointer();
            absBuff.write(b4);
            absBuff.write(Base64.getChars(31 * 31, "").getBytes());

            BufferUtils.longToByteArray(1, b4, 0, 1);
            absBuff.write(b4, 0, 1);
            BufferUtils.longToByteArray(0, b4, 0, 3);
            absBuff.write(b4, 0, 3);

            absBuff.write(1);
            absBuff.write(segmentQualityModifier.getBytes());
            absBuff.write(0);

            // The run table holds segmentRunCount pairs, each pair being a first segment number
            // and the count of fragments in that segment.
            BufferUtils.longToByteArray(segmentRunCount, b4, 0, 4);
            absBuff.write(b4);

            // The loop runs once, writing segment 1 with indexCount fragments. For 10 index
            // entries that is the pair (1, 10).
            int frag = 1;
            for (int i = 0; i < segmentRunCount; i++)
            {
                BufferUtils.longToByteArray(frag, b4, 0, 4);
                absBuff.write(b4);
                BufferUtils.longToByteArray(indexCount, b4, 0, 4);
                absBuff.write(b4);
                frag++;
            }

            // Closes the first child box; its size has to be known before the second child box is
            // written after it.
            absBuff.writeAtomSize(xBoxStart);

            // **** second child box: one entry per fragment ****
            absBuff.write(1);
            // The same offset variable is reused to record where the second child box starts.
            xBoxStart = absBuff.getFilePointer();
            absBuff.write(b4);
            absBuff.write(Base64.getChars(-31 - 5, "").getBytes());

            BufferUtils.longToByteArray(1, b4, 0, 1);
            absBuff.write(b4, 0, 1);
            BufferUtils.longToByteArray(0, b4, 0, 3);
            absBuff.write(b4, 0, 3);

            // This box carries its own time scale of 1000, matching the outer header, so fragment
            // times share the same units.
            BufferUtils.longToByteArray(1000, b4, 0, 4);
            absBuff.write(b4);

            absBuff.write(1);
            absBuff.write(fragmentQualityModifier.getBytes());
            absBuff.write(0);

            // fragment run count
            BufferUtils.longToByteArray(fragmentRunCount, b4, 0, 4);
            // The count written here equals indexCount, which is the number of entries the loop
            // below writes.
            absBuff.write(b4);

            // Fragment numbers run from 1 to indexCount, matching the single segment run written
            // earlier.
            for (int i = 0; i < indexCount; i++)
            {
                int frag_movieFragment = i + 1;
                IHTTPStreamerSanJoseIndexItem packet = indexItem.getIndexItem(i);
                long frag_firstFragmentTime = packet.getStartTimecode();
                // Duration is stop minus start, stored in 4 bytes. For example, an entry from 4000
                // to 8000 is written as fragment number, 4000 (in 8 bytes), then 4000 (in 4
                // bytes).
                long frag_firstFragmentDuration = packet.getStopTimecode() - packet.getStartTimecode();

                // fragment number
                BufferUtils.longToByteArray(frag_movieFragment, b4, 0, 4);
                absBuff.write(b4);

                // fragment timestamp
                BufferUtils.longToByteArray(frag_firstFragmentTime, b8, 0, 8);
                absBuff.write(b8);

                // fragment duration
                BufferUtils.longToByteArray(frag_firstFragmentDuration, b4, 0, 4);
                absBuff.write(b4);
            }

            // Back-fills the second child's size, then the outer size. The outer box is done last
            // so that its size covers both children.
            absBuff.writeAtomSize(xBoxStart);

            absBuff.writeAtomSize(abstATOMStart);

            // convert the random access file into a byte array;
            absBuff.close();
            // The bytes are taken from the buffer only after it has been closed.
            abst = absBuff.toArray();
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars(47 * 43, ""), ex);
        }

        return abst;
    }

	/**
	 * Builds the whole manifest in one buffer. If an exception occurs, whatever was appended
	 * before it is still returned.
	 */
	@Override
	public String getPlaylistStr()
	{
		init();
		
	    // Whether a transcoder VOD session exists decides which entries are listed: the index
	    // items when there is none, otherwise the session's destinations.
	    TranscoderVODSession vodSession = httpStreamerSession.getTranscoderVODSession();
	    
        StringBuffer sb = new StringBuffer();

        int w = -1;
        int h = -1;
        long actualDuration = -1;
        String mimeType = null;
        byte[] onMetaData = null;

        // The first pass picks the size, duration, mime type and metadata that go into the
        // manifest header.
        List<HTTPStreamerSanJoseIndexItem> items = copyOrder();
        for (HTTPStreamerSanJoseIndexItem item : items)
        {
        	int curW = item.getWidth();
        	int curH = item.getHeight();
        	// The stored size is replaced only when both the width and the height are larger. For
        	// example, 640x360 followed by 1280x720 gives 1280x720, but a later 1920x600 does not
        	// replace it because 600 is less than 720.
        	if (curH > 0 && (curW>0 && curW>w) && curH > h)
        	{
        		w = curW;
        		h = curH;
        	}
        	
        	// Duration and mime type come from the first item that gives a value that is not
        	// negative or not null.
        	if (actualDuration < 0)
        		actualDuration = item.getTrimmedDuration();
        	
        	if (mimeType == null)
        		mimeType = item.getMimeType();
        	
	        // With a VOD session, the metadata bytes of the first item that has any become the
	        // base copy for every destination below.
	        if (vodSession != null && onMetaData == null) {
	            onMetaData = item.getMetaDataBytes();
	        }
        }

        HTTPStreamerSanJoseTranscoderVODIndex tc = null;
        if (vodSession != null) {
            tc = (HTTPStreamerSanJoseTranscoderVODIndex) this.httpStreamerSession.getTranscoderVODIndex();
        }
        
        // A positive maximum size from the transcoder index overrides the size taken from the
        // items.
        if (tc != null && tc.maxWidth > 0 && tc.maxHeight > 0)
        {
            w = tc.maxWidth;
            h = tc.maxHeight;
        }
        
        try
        {
        	sb.append(Base64.getChars(11 - 38, ""));
	        
	        sb.append(JSON.endsWith("", 433 / 81));
	        if (streamName != null)
	        {
	            sb.append(JSON.endsWith("", 173 / 46) + xmlCleanStr(streamName) + JSON.endsWith("", 518 / 88) + "\n");
	        }
	        
	        if (w > 0 && h > 0)
	        {
            	sb.append(JSON.endsWith("", 61 * 23) + w + Base64.getChars(-43 - -6, "") + "\n");
            	sb.append(Base64.getChars(1037 / 192, "") + h + JSON.endsWith("", 251 / 59) + "\n");
	        }
	        
	        if (actualDuration > 0)
	        {
	        	// Converts the duration to seconds with a fraction; for example, 95500 becomes
	        	// 95.5.
	        	sb.append(JSON.endsWith("", 508 / 118) + ((double)actualDuration/1000.0) + JSON.endsWith("", 446 / 75) + "\n");
	        }
	        
	        if (mimeType != null)
	        {
	        	sb.append(JSON.endsWith("", 56 - 38) + mimeType + Base64.getChars(93 + 113, "") + "\n");
	        }
	        
	        sb.append(JSON.endsWith("", 19 * 7));
	        
	        sb.append(JSON.endsWith("", 653 / 183));
        	
            // bootstrapIndex numbers the media entries in the order they are written;
            // absBitrateIndex numbers the separate bootstrap entries.
            int bootstrapIndex = 1;
            Map<String, ABSTCacheItem> absBitratesHash = new HashMap<String, ABSTCacheItem>();
            int absBitrateIndex = 1;
        	for (HTTPStreamerSanJoseIndexItem item : items)
	        {
	            byte[] abst = getABSTData(item);

                final String keyPrefix = Base64.getChars(465 / 70, "");
                int bootstrapRef = 0;
	            if (abst != null)
	            {
	                // The count is read from order directly. It decides between sharing bootstrap
	                // entries through the CRC cache and always writing one entry with reference 1.
	                if(this.order.size() > 1) {
	                    // identical bootstrap data is listed only once and shared by reference
            		    Checksum checksum = new CRC32();
            		    // The CRC32 of the box bytes is the cache key. For three items with
            		    // identical bytes only entry 1 is written and all three refer to it; if
            		    // the second item's bytes differ, it gets entry 2.
            		    checksum.update(abst, 0, abst.length);
            		    long abstCRC = checksum.getValue();
	                    
	                    ABSTCacheItem itemCache = absBitratesHash.get(keyPrefix+""+abstCRC);
	                    if (itemCache == null) {
	                        String abstPacket = Base64.encodeBytes(abst, 8);
	                        itemCache = new ABSTCacheItem(absBitrateIndex, abstPacket);
	                        absBitrateIndex++;
	                        absBitratesHash.put(keyPrefix+""+abstCRC, itemCache);
		                    sb.append(JSON.endsWith("", 50 - 36) + keyPrefix
		                            + Base64.getChars(19 * 49, "") + itemCache.itemIndex
		                            + JSON.endsWith("", 1381 / 232) + itemCache.itemValue
		                            + Base64.getChars(99 - 57, "") + "\n");
	                    }
	                    // Each media entry points to a bootstrap entry by its index. If
	                    // getABSTData returned null, the reference stays 0 and no bootstrap entry
	                    // is written for the item.
	                    bootstrapRef = itemCache.itemIndex;
	                }
	                else {
	                    // With a single item, its bootstrap entry is always numbered 1 and always
	                    // written.
	                    bootstrapRef = 1;
	                    sb.append(Base64.getChars(713 / 150, "") + keyPrefix
	                            + JSON.endsWith("", 41 + 117) + bootstrapRef
	                            + JSON.endsWith("", -17 - -27) + Base64.encodeBytes(abst, 8)
	                            + JSON.endsWith("", 115 + 45) + "\n");
	                }
	            }
	            
                // Item entries are written only when there is no VOD session; otherwise the
                // destination loop below takes their place.
                if (vodSession == null)
                {
                    long itemBitrate = item.getBitrate();
                    // The fallback order is the declared bitrate, then the calculated bitrate,
                    // then 125000.
                    if (itemBitrate <= 0)
                    {
                    	itemBitrate = item.getCalculatedBitrate();
                    	if (itemBitrate <= 0)
                    		itemBitrate = 125000;
                    }
                    
                    // Integer division by 1024; for example, 125000 gives 122, and 500 gives 0,
                    // which is then raised to 1.
                    long kbitrate = itemBitrate/1024;
                    
                    // Never report less than 1k.
                    if (kbitrate <= 0)
                    	kbitrate = 1;
                    
                    // This is the raw bits-per-second value, in the same decimal form as the keys
                    // of items.
                    String bitrateStr = itemBitrate + "";
                    String kbitrateStr = kbitrate + "";
        			
                    int curW = item.getWidth();
                    int curH = item.getHeight();
                    String resStr = "";
                    if (curW > 0 && curH > 0)
                    	resStr = Base64.getChars(-36 - 8, "") + curW + JSON.endsWith("", 245 / 39) + curH + Base64.getChars(491 / 77, "");
                    
                    // Each play value is put into the template only when it is positive, or when
                    // it is not null for the transcode setting; otherwise its placeholder is
                    // removed. The bitrate is substituted last.
                    String urlParams = JSON.endsWith("", 1340 / 197);
                    if (playStart > 0)
                    	urlParams = urlParams.replace(JSON.endsWith("", 45 - 46), JSON.endsWith("", 275 / 65)+playStart);
                    else
                    	urlParams = urlParams.replace(JSON.endsWith("", 342 / 60), "");
                    
                    if (playDuration > 0)
                    	urlParams = urlParams.replace(JSON.endsWith("", 1284 / 208), Base64.getChars(125 - 29, "")+playDuration);
                    else
                    	urlParams = urlParams.replace(Base64.getChars(45 * 23, ""), "");

                    if (playSeek > 0)
                    	urlParams = urlParams.replace(Base64.getChars(86 - 75, ""), JSON.endsWith("", 57 * 21)+playSeek);
                    else
                    	urlParams = urlParams.replace(JSON.endsWith("", 19 + 59), "");
                    
                    if (vodTranscodeNGRP != null)
                    	urlParams = urlParams.replace(JSON.endsWith("", 119 - 1), Base64.getChars(55 - -62, "")+HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
                    else
                    	urlParams = urlParams.replace(JSON.endsWith("", 17 * 49), "");
            		
                    urlParams = urlParams.replace(JSON.endsWith("", 625 / 190), bitrateStr);

                    
                    // Each entry carries its own running index, its bootstrap reference, an
                    // optional resolution, the bitrate in kilobits and the URL parameters.
                    sb.append(Base64.getChars(112 + 35, "") + bootstrapIndex
                            + JSON.endsWith("", 20 - 49) + bootstrapRef
                            + Base64.getChars(17 * 41, "") + resStr
                            + JSON.endsWith("", -38 - 35) + kbitrateStr
	                    	+ Base64.getChars(-66 - -59, "") + urlParams
                            + JSON.endsWith("", 37 * 5) + "\n");
                    
                    String meta = item.getMetaData();
                    if (meta != null) {
                        sb.append(JSON.endsWith("", 1035 / 171)+meta+JSON.endsWith("", 15 * 19) + "\n");
                    }
	            
            		sb.append(Base64.getChars(74 + 104, ""));
                    // Incremented only when an entry is actually written, so the indexes stay
                    // contiguous.
                    bootstrapIndex++;
                }
	        }
            // Destinations are numbered continuing from bootstrapIndex. They always point to
            // bootstrap entry 1, because rateRefId is fixed at 1.
            if (vodSession != null)
            {
                // The destination list and map are read under the session lock, so they cannot
                // change partway through this loop.
                synchronized (vodSession.getLock())
                {
                    List<String> order2 = this.httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
                    Map<String, ?> hash = this.httpStreamerSession.getTranscoderVODIndexDestinationsMap();

                    for (String name : order2)
                    {
                        // A name that appears in the order list but has no entry in the map is
                        // skipped.
                        HTTPStreamerSanJoseTranscoderVODDestinationIndex index = (HTTPStreamerSanJoseTranscoderVODDestinationIndex) hash.get(name);
                        if (index == null)
                            continue;

                        // Override the video properties of the onMetaData copy with the transcoder's values.
                        AMFDataList onMetaDataList = null;
                        AMFDataMixedArray metaMA = null;
                        if (onMetaData != null) {
                            try {
                                // The metadata is parsed fresh from the bytes for each
                                // destination, so changes made for one destination never reach
                                // another. A parse failure means no metadata is written for that
                                // destination.
                                onMetaDataList = new AMFDataList(onMetaData);
                                if (onMetaDataList != null && onMetaDataList.size() >= 2 && onMetaDataList.getType(1) == 8)
                                    metaMA = (AMFDataMixedArray) onMetaDataList.get(1);
                            }
                            catch (Exception ignore) {
                            }
                        }
                        // Only destinations that transcode video get their size, frame rate, level
                        // and profile written into the mixed array taken from the second list
                        // element.
                        if (metaMA != null && index.isVideoTranscode) {
                            metaMA.put(Base64.getChars(42 - -13, ""), new AMFDataItem(Base64.getChars(53 - -61, "")));
                            metaMA.put(JSON.endsWith("", 39 * 13), new AMFDataItem(index.frameRate));
                            metaMA.put(Base64.getChars(99 - 97, ""), new AMFDataItem(index.frameRate));
                            metaMA.put(JSON.endsWith("", 96 + 3), new AMFDataItem(index.level));
                            metaMA.put(Base64.getChars(1102 / 199, ""), new AMFDataItem(index.profile));
                            metaMA.put(Base64.getChars(-38 - -11, ""), new AMFDataItem(index.width));
                            metaMA.put(JSON.endsWith("", 23 * 61), new AMFDataItem(index.height));
                            metaMA.put(JSON.endsWith("", 121 - 101), new AMFDataItem(index.width));
                            metaMA.put(Base64.getChars(1018 / 181, ""), new AMFDataItem(index.height));
                            metaMA.put(Base64.getChars(25 - -27, ""), new AMFDataItem(index.width));
                            metaMA.put(Base64.getChars(114 - 4, ""), new AMFDataItem(index.height));
                        }

                        byte[] metaData = null;
                        String metaDataB64 = null;
                        // Metadata is written whenever the mixed array was found, including for
                        // destinations that keep the source's original values.
                        if (metaMA != null) {
                            metaData = onMetaDataList.serialize();
                            metaDataB64 = Base64.encodeBytes(metaData, 8);
                        }

                        // Destination bitrates are also divided by 1024 and raised to at least 1,
                        // as for the items.
                        long destRate = index.getBitrate()/1024;
                        if (destRate <= 0)
                            destRate = 1;
                        String destRateStr = destRate + "";

                        // ID
                        String rateIdStr = bootstrapIndex + "";

                        // ref ID
                        int rateRefId = 1;

                        // resolution
                        String resRateStr = "";
                        // The resolution is included only when the destination has both a positive
                        // width and a positive height.
                        if (index.width > 0 && index.height > 0)
                            resRateStr = Base64.getChars(67 - 34, "") + index.width + Base64.getChars(41 - -4, "") + index.height + JSON.endsWith("", 113 + 103);

                        // Uses the same substitution rules as the item entries, except that the
                        // destination name replaces the last placeholder instead of a bitrate.
                        String urlParams = JSON.endsWith("", 691 / 127);
                        if (playStart > 0)
                        	urlParams = urlParams.replace(JSON.endsWith("", 250 / 50), JSON.endsWith("", 59 + 56)+playStart);
                        else
                        	urlParams = urlParams.replace(Base64.getChars(31 * 31, ""), "");
                        
                        if (playDuration > 0)
                        	urlParams = urlParams.replace(Base64.getChars(405 / 114, ""), Base64.getChars(-33 - 27, "")+playDuration);
                        else
                        	urlParams = urlParams.replace(Base64.getChars(119 + 65, ""), "");
                        
                        if (playSeek > 0)
                        	urlParams = urlParams.replace(Base64.getChars(61 * 37, ""), JSON.endsWith("", 53 * 51)+playSeek);
                        else
                        	urlParams = urlParams.replace(JSON.endsWith("", 29 + 9), "");
                        
                        if (vodTranscodeNGRP != null)
                        	urlParams = urlParams.replace(JSON.endsWith("", 1001 / 250), Base64.getChars(26 - -48, "")+HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
                        else
                        	urlParams = urlParams.replace(Base64.getChars(15 * 55, ""), "");
                    		
                        urlParams = urlParams.replace(JSON.endsWith("", 50 + 11), name);
                        
                        sb.append(JSON.endsWith("", -36 - 23) + rateIdStr
                                + Base64.getChars(21 - 26, "") + rateRefId
                                + Base64.getChars(-2 + 20, "") + resRateStr
                                + Base64.getChars(309 / 66, "") + destRateStr
                                + JSON.endsWith("", 55 * 9) + urlParams
                                + Base64.getChars(-66 - 47, "") + "\n");
                        if (metaDataB64 != null)
                            sb.append(JSON.endsWith("", 113 + 10) + metaDataB64 + Base64.getChars(31 * 3, "") + "\n");
                        sb.append(JSON.endsWith("", 1 + 23));

                        // Advances the shared counter so that the next destination gets the next
                        // index.
                        bootstrapIndex++;
                    }
                }
            }
            sb.append(Base64.getChars(723 / 116, ""));

        }
        catch (Exception ex)
        {
            // The exception is logged and the partial manifest is returned to the caller.
            WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.endsWith("", -46 - -3), ex);
        }

        return sb.toString();
	}
	
	/**
	 * A bitrate of zero or less gives no lookup key, so only a single-item index can return a
	 * chunk in that case. Both the bitrate and the timecode are passed on to the chosen item.
	 */
	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long timecode)
	{
	    LiveStreamPacketizerSanJoseChunk chunk = null;
        String bitrateStr = null;
        HTTPStreamerSanJoseIndexItem indexItem = null;

        if (bitrate > 0)
            bitrateStr = bitrate + "";

        // The item is chosen under the lock, the same way as in getABSTData, but here the lookup
        // key is a bitrate.
        synchronized (items)
        {
            // TODO: maybe do position instead of streamName?
            if (order.size() == 1)
            {
                // For the simple case just do index 0 :)
                indexItem = order.get(0);
            }
            else if (bitrateStr != null && order.size() > 1)
            {
                indexItem = items.get(bitrateStr);
            }
        }

        // A null item, because of no match or no items, gives a null chunk.
        if (indexItem != null)
            chunk = indexItem.getChunk(timecode, bitrate);
        
        return chunk;
	}
}
