/*
 * Pulls a remote audio stream over a network session and republishes it as a live media stream in
 * the application instance. init creates and publishes a clientless stream, then resolves the
 * stream name to a URL, which schedules a Reconnector on the vhost thread pool to open the
 * session. Bytes arriving in onData go to a ShoutCastDecoder, whose callbacks on the inner
 * FrameReceiver turn MP3 and AAC frames and metadata maps into timestamped audio and data packets;
 * header and title metadata are also cached so MetaDataProvider can seed players that join later.
 * Closing of the current session, the watchdog timeout and resetConnection all go through
 * scheduleReconnect, whose reconnectPending flag stops a second Reconnector from starting while
 * one is retrying. Stream state is guarded by the inherited lock and the reconnect flags by
 * stateLock, which is taken inside lock or on its own but never held while lock is acquired.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{

    private static final Class logClass = ShoutCastReceiver.class;


    /**
     * The group counts set how many MP3 or AAC frames make up one outgoing audio packet; the
     * default of 1 sends each MP3 frame directly, and only values above 1 route MP3 frames through
     * PacketBuffer.
     */
    public static final int DEFAULT_SHOUTCASTMP3GROUPCOUNT = 1;
    public static final int DEFAULT_SHOUTCASTAACGROUPCOUNT = 1;


    public static final String DEFAULT_CHARACTERENCODING = "";

    /**
     * With the default of false, the first audio frame of a session gets timecode 0 instead of the
     * wall clock.
     */
    public static final boolean DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK = false;

    /**
     * Masking keeps only the low 40 bits of the wall clock, so the value wraps about every 34.8
     * years (2^40 ms).
     */
    public static final long SYSTEMCLOCK_TIMECODEMASK = 0x000000FFFFFFFFFFL; // 40 bits of milliseconds

    /**
     * Supplies the packets a new player receives before live data: the cached header packet, then
     * the most recent stored metadata packet at or before the player's join timecode.
     */
    class MetaDataProvider implements IMediaStreamMetaDataProvider
    {
        /**
         * Runs under lock for the packet list, while the header packet is read from its
         * AtomicReference without locking.
         */
        public void onStreamStart(List seed, long join_tc)
        {
            // The header packet is added first, so it always precedes the title metadata in the
            // seed list.
            AMFPacket headerPacket = headerMetaDataPacket.get();
            if (headerPacket != null)
                seed.add(headerPacket);

            synchronized(lock)
            {
                AMFPacket match = null;

                long tc = -1;
                // Walks the list until the first packet newer than join_tc; when packets are
                // appended in timecode order, match ends up as the latest one not after the join
                // point.
                for(AMFPacket p : metaDataPackets)
                {
                    if (join_tc < p.getAbsTimecode())
                        break;

                    tc = p.getAbsTimecode();
                    match = p;
                }

                // Pruning only happens when a match was found. Example: join_tc 700000, packets at
                // 0, 100000, 650000, 800000; match is 650000; the packet at 0 is 700000 ms behind
                // and removed, the one at 100000 is exactly 600000 ms behind, so the loop stops
                // and keeps it.
                if (match != null)
                {
                    seed.add(match);

                    // drop metadata packets older than ten minutes, stopping at the first newer one or the match
                    Iterator<AMFPacket> i = metaDataPackets.iterator();
                    while(i.hasNext())
                    {
                        AMFPacket p = i.next();
                        long tcMsgBehind = join_tc - p.getAbsTimecode();
                        // Stopping at the match guarantees the packet just handed to this player
                        // is never removed.
                        if (p.getAbsTimecode() == tc || tcMsgBehind <= 10*60*1000)
                            break;

                        i.remove();
                    }
                }
            }
        }
    }

    /**
     * Remembers the audio format of the last frame buffered for grouping, so a format change can
     * force a flush of frames in the old format.
     */
    class PacketInfo
    {
        int mp3Frequency = -1;
        int mp3SamplesPerFrame = -1;
        int mp3Channels = -1;
        int aacFrequency = -1;
        int aacSamplesPerFrame = -1;
        int aacChannels = -1;

        /**
         * Any stored frequency counts as set; before the first grouped frame both are -1 and no
         * comparison is made.
         */
        public boolean isSet()
        {
            return (mp3Frequency != -1 || aacFrequency != -1);
        }

        public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
        {
            return aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels;
        }

        public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
        {
            return mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels;
        }

        public int getMP3frequency() {
            return mp3Frequency;
        }

        public void setMP3frequency(int mp3Frequency) {
            this.mp3Frequency = mp3Frequency;
        }

        public int getMP3samplesPerFrame() {
            return mp3SamplesPerFrame;
        }

        public void setMP3samplesPerFrame(int mp3SamplesPerFrame) {
            this.mp3SamplesPerFrame = mp3SamplesPerFrame;
        }

        public int getMP3channels() {
            return mp3Channels;
        }

        public void setMP3channels(int mp3Channels) {
            this.mp3Channels = mp3Channels;
        }

        public int getAACfrequency() {
            return aacFrequency;
        }

        public void setAACfrequency(int aacFrequency) {
            this.aacFrequency = aacFrequency;
        }

        public int getAACsamplesPerFrame() {
            return aacSamplesPerFrame;
        }

        public void setAACsamplesPerFrame(int aacSamplesPerFrame) {
            this.aacSamplesPerFrame = aacSamplesPerFrame;
        }

        public int getAACchannels() {
            return aacChannels;
        }

        public void setAACchannels(int aacChannels) {
            this.aacChannels = aacChannels;
        }

    }

    /**
     * Collects several MP3 frames and writes them out as one audio packet behind a single frame
     * header, carrying timecodes as deltas between flushed groups.
     */
    class PacketBuffer
    {
        byte[] buffer = null;
        int usedLength = 0;
        int packetCount = 0;
        long unusedTimecode = 0;
        int groupCount = 0;
        /**
         * Timecode of the first frame in the current group, or -1 when no frame has been added
         * since the last flush.
         */
        long pendingTimecode = -1;
        /**
         * Timecode of the previously flushed group, or -1 before the first flush.
         */
        long lastTimecode = -1;

        public PacketBuffer(int groupCount)
        {
            this.groupCount = groupCount;
        }

        /**
         * Emits nothing when no buffer exists or it is empty, but the fill counters are reset in
         * every case.
         */
        public void flush(IMediaStream stream, byte[] audioFrameHeader)
        {
            if (buffer != null)
            {
                if (usedLength > 0)
                {
                    // The first flush is stamped absolute 0; later ones carry the distance from
                    // the previous group, e.g. groups starting at 1000 and 1104 give a delta of
                    // 104.
                    if (lastTimecode < 0)
                        stream.setAudioTC(0, true);
                    else
                        stream.setAudioTC(pendingTimecode - lastTimecode, false);

                    // pendingTimecode is cleared so the next setTimecode call captures the first
                    // frame of the following group.
                    lastTimecode = pendingTimecode;
                    pendingTimecode = -1;

                    stream.setAudioSize(audioFrameHeader.length + usedLength);
                    stream.startAudioPacket();
                    stream.addAudioData(audioFrameHeader, 0, audioFrameHeader.length);
                    stream.addAudioData(buffer, 0, usedLength);
                }
            }

            usedLength = 0;
            packetCount = 0;
        }

        /**
         * Only the first call after a flush takes effect, so a group is stamped with its earliest
         * frame's timecode.
         */
        public void setTimecode(long timecode)
        {
            if (pendingTimecode < 0)
                pendingTimecode = timecode;
        }

        /**
         * The array is allocated once and its capacity is fixed by the first call. Example: a
         * first size of 417 with groupCount 4 gives (512*4)<<1 = 4096 bytes, as multiplication
         * binds tighter than the shift.
         */
        public void setSize(int size)
        {
            if (buffer == null) {
                buffer = new byte[Math.max(size, 512)*groupCount<<1];
            }
        }

        public void inc()
        {
            packetCount++;
        }

        /**
         * Allocates with the same formula when setSize was never called, then appends the bytes
         * after those already buffered.
         */
        public void add(byte[] audioFrame, int offset, int length)
        {
            if (buffer == null) {
                buffer = new byte[Math.max(length, 512)*groupCount<<1];
            }

            System.arraycopy(audioFrame, offset, buffer, usedLength, length);
            usedLength += length;
        }
    }

    /**
     * Decoder callback that turns parsed frames and metadata into stream packets, deriving audio
     * timecodes from cumulative sample counts so integer rounding never builds up.
     */
    class FrameReceiver implements IShoutCastFrameReceiver
    {
        /**
         * True until the first audio frame reaches a stream; that frame is written with an
         * absolute timecode and every later one with a delta.
         */
        boolean firstFrame = true;
        long unusedBase = 0;
        /**
         * Samples counted since the current base timecode; reset on a format change and seeded
         * from the start time on the first frame.
         */
        long sampleCounter = 0;
        /**
         * Running absolute timecode in milliseconds of the last audio frame, also used to stamp
         * metadata packets.
         */
        long timecode = 0;
        int unusedCounter = 0;
        int mp3Frequency = -1;
        int mp3SamplesPerFrame = -1;
        int mp3Channels = -1;
        /**
         * Timecode at which the current MP3 or AAC format began; later frame times are this base
         * plus the samples counted since it.
         */
        long mp3BaseTimecode = 0;
        int aacFrequency = -1;
        int aacSamplesPerFrame = -1;
        int aacChannels = -1;
        long aacBaseTimecode = 0;
        PacketInfo packetInfo = new PacketInfo();
        /**
         * Created lazily on the first MP3 frame when grouping is enabled.
         */
        PacketBuffer packetBuffer = null;

        public FrameReceiver()
        {
        }

        /**
         * Truncating division. Example: 1152 samples at 44100 Hz gives 26 ms; since callers pass
         * the cumulative count, three frames give 3456*1000/44100 = 78 ms and the remainder is
         * never lost.
         */
        private final long samplesToMillis(long samples, int frequency)
        {
            return samples*1000/frequency;
        }

        /**
         * Builds a data packet whose body is an AMF list of the given name followed by a mixed
         * array of the map's entries, addressed to the stream id in destId.
         */
        private final AMFPacket buildAMFPacket(Map<String, String> amfMap, String amfDataName, int destId)
        {
            AMFDataList amfdl = new AMFDataList();
            AMFDataMixedArray amfdm = new AMFDataMixedArray();

            WMSLogger logger = null;
            // The logger is fetched only when debug is on, so the per-entry logging below costs
            // nothing otherwise.
            if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
                logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);

            if (logger != null)
                logger.debug(JSON.endsWith("", 996 / 151));

            Iterator<String> i = amfMap.keySet().iterator();
            while(i.hasNext())
            {
                String key = i.next();
                String val = amfMap.get(key);
                if (logger != null)
                    logger.debug(Base64.getChars(57 * 61, "")+key+Base64.getChars(68 - 46, "")+val);

                // Four keys named by constant strings are stored as numbers; any other key keeps
                // its string value.
                if (key.equals(Base64.getChars(65 + 79, ""))) {
                    int intVal = 0;
                    // A missing or non-numeric value silently becomes 0 rather than aborting the
                    // packet.
                    try {intVal = Integer.parseInt(val);} catch(Exception e) {}
                    amfdm.put(key, new AMFDataItem((double)intVal));
                }
                else if (key.equals(Base64.getChars(-32 - -12, ""))) {
                    int intVal = 0;
                    try {intVal = Integer.parseInt(val);} catch(Exception e) {}
                    amfdm.put(key, new AMFDataItem((double)intVal));
                }
                else if (key.equals(JSON.endsWith("", -59 - -55))) {
                    int intVal = 0;
                    try {intVal = Integer.parseInt(val);} catch(Exception e) {}
                    amfdm.put(key, new AMFDataItem((double)intVal));
                }
                else if (key.equals(Base64.getChars(6 - 33, ""))) {
                    int intVal = 0;
                    try {intVal = Integer.parseInt(val);} catch(Exception e) {}
                    amfdm.put(key, new AMFDataItem((double)intVal));
                }
                else
                    amfdm.put(key, new AMFDataItem(val));
            }

            amfdl.add(new AMFDataItem(amfDataName));
            amfdl.add(amfdm);

            byte[] amfData = amfdl.serialize();
            int amfLen = amfData.length;

            // Type 18 is also the data type set on the stream in onMetaData, so the stored and the
            // live packet share a type.
            AMFPacket packet = new AMFPacket(18, destId, amfLen);
            packet.addData(amfData, 0, amfLen);

            return packet;
        }

        /* (non-Javadoc)
         * @see com.lanteza.wms.mediacaster.shoutcast.IShoutCastFrameReceiver#onMetaData(java.util.Map)
         */
        public void onMetaData(Map<String, String> metaData)
        {
            // Listeners are notified before anything else, and a listener failure is only logged,
            // so stream delivery below still happens.
            try
            {
                notifyMetaDataMetaData(metaData);
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(ShoutCastReceiver.logClass).error(String.format(Base64.getChars(32 - -24, ""),Base64.getChars(-17 - 2, ""),getContextStr(),ex.toString()), ex);
            }

            synchronized(lock)
            {
                IMediaStream stream = getStream();

                // With metadata events disabled or no stream, listeners have still been told but
                // no packets are built or cached.
                if (!sendOnMetaDataEvents || stream == null)
                    return;

                // This copy is cached with the current audio timecode so MetaDataProvider can give
                // it to players who join later.
                AMFPacket packet = buildAMFPacket(metaData, JSON.endsWith("", 15 * 57), stream.getSrc());
                packet.setAbsTimecode(timecode);
                metaDataPackets.add(packet);

                // A second packet under a different name is what goes to the live stream now.
                packet = buildAMFPacket(metaData, JSON.endsWith("", 879 / 151), stream.getSrc());

                AMFDataList amfdl = new AMFDataList(packet.getData());

                stream.setDataType(18);
                // Sent with an absolute timecode equal to the last audio frame's, placing the data
                // event at the current point in the audio.
                stream.setDataTC(timecode, true);
                stream.setDataSize(packet.getSize());

                stream.startDataPacket();
                stream.addDataData(packet.getData(), 0, packet.getSize());
            }
        }

        /* (non-Javadoc)
         * @see com.lanteza.wms.mediacaster.shoutcast.IShoutCastFrameReceiver#onHeaderData(java.util.Map)
         */
        public void onHeaderData(Map<String, String> headerData)
        {
            try
            {
                // As in onMetaData, listener failures are logged and do not stop caching.
                notifyMetaDataHeaderData(headerData);
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(ShoutCastReceiver.logClass).error(String.format(JSON.endsWith("", -43 - 45),JSON.endsWith("", 9 - 22),getContextStr(),ex.toString()), ex);
            }

            synchronized(lock)
            {
                IMediaStream stream = getStream();
                if (!sendOnMetaDataEvents || stream == null)
                    return;

                // Only one header packet is kept; each call replaces the previous one and
                // openSession clears it on every new connection.
                AMFPacket packet = buildAMFPacket(headerData, Base64.getChars(409 / 71, ""), stream.getSrc());
                headerMetaDataPacket.set(packet);
            }
        }

        @Override
        public void onCodecConfigAAC(AACFrame aacFrame, byte[] data, long pts)
        {
            // Sends the AAC codec configuration as its own audio packet stamped absolute 0, ahead
            // of any frame data.
            synchronized(lock)
            {
                IMediaStream stream = getStream();
                if (stream != null)
                {
                    stream.setAudioTC(0, true);

                    aacFrame.getRateIndex();
                    aacFrame.getChannelIndex();

                    // Two leading bytes are set here; AACUtils fills the remaining two from offset
                    // 2 out of the frame's parameters.
                    byte[] buffer = new byte[4];
                    buffer[0] = (byte)0xaf;
                    buffer[1] = 0x00;
                    AACUtils.encodeAACCodecConfig(aacFrame, buffer, 2);

                    stream.setAudioSize(buffer.length);
                    stream.startAudioPacket();
                    stream.addAudioData(buffer, 0, buffer.length);
                }
            }
        }

        @Override
        public void onFrameAAC(AACFrame aacFrame, byte[] data, long pts)
        {
            // Everything, including format tracking, is skipped while no stream exists, so frames
            // arriving then do not advance the sample counter.
            synchronized (lock)
            {
                IMediaStream stream = getStream();
                if (stream != null)
                {
                    final int sampleCount = aacFrame.getSampleCount();
                    final int frequency = aacFrame.getSampleRate();
                    final int channels = aacFrame.getChannels();

                    // The first frame only records the format and notifies listeners; the check
                    // below then sees no change.
                    if (aacFrequency == -1)
                    {
                        aacFrequency = frequency;
                        aacChannels = channels;
                        aacSamplesPerFrame = sampleCount;

                        notifyAACEncodeInfo(aacFrequency, aacChannels, aacSamplesPerFrame);
                    }

                    // On a format change the timeline restarts from the current timecode with a
                    // zero sample count, so the new rate does not rescale time already sent.
                    if (aacFrequency != frequency || aacSamplesPerFrame != sampleCount || aacChannels != channels)
                    {
                        aacFrequency = frequency;
                        aacSamplesPerFrame = sampleCount;
                        aacChannels = channels;

                        notifyAACEncodeInfo(aacFrequency, aacChannels, aacSamplesPerFrame);
                        aacBaseTimecode = timecode;
                        sampleCounter = 0;
                    }

                    long tc = 0;
                    if (firstFrame)
                    {
                        // First frame: start at the masked wall clock or 0, and seed the sample
                        // counter with the equivalent sample count. Example: 1000 ms at 44100 Hz
                        // seeds 44100 samples, so the next 1024-sample frame reaches 45124 samples
                        // = 1023 ms and gets a delta of 23.
                        long ptsMs = setTimecodesBasedOnSystemClock ? System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK : 0;
                        tc = ptsMs;
                        sampleCounter = (ptsMs * aacFrequency) / 1000;
                        timecode = tc;
                    }
                    else
                    {
                        // Later frames: absolute time = base + cumulative samples in ms; the delta
                        // from the last timecode is sent and added to it.
                        sampleCounter += sampleCount;
                        long ptsMs = aacBaseTimecode + samplesToMillis(sampleCounter, frequency);
                        tc = ptsMs - timecode;
                        timecode += tc;
                    }

                    stream.setAudioTC(tc, firstFrame);

                    byte[] buffer = new byte[2];
                    buffer[0] = (byte)0xaf;
                    buffer[1] = 0x01;

                    // The payload length is the two leading bytes plus the frame minus its first 7
                    // bytes, and the copy below starts 7 bytes past the offset passed as pts.
                    stream.setAudioSize(buffer.length + aacFrame.getSize() - 7);
                    stream.startAudioPacket();
                    stream.addAudioData(buffer, 0, buffer.length);
                    stream.addAudioData(data, (int)(pts + 7), aacFrame.getSize() - 7);

                    firstFrame = false;
                }
            }
        }

        /* (non-Javadoc)
         * @see com.lanteza.wms.mediacaster.shoutcast.IShoutCastFrameReceiver#onFrameMP3(int, int, int, byte[], byte[], byte[])
         */
        public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] mp3Frame, byte[] mp3FrameHeader, byte[] mp3FrameTrailer)
        {
            // MP3 format changes are tracked even while there is no stream, unlike the AAC path.
            synchronized(lock)
            {
                if (mp3Frequency == -1)
                {
                    mp3Frequency = frequency;
                    mp3SamplesPerFrame = samplesPerFrame;
                    mp3Channels = channels;

                    notifyMP3EncodeInfo(mp3Frequency, mp3Channels, mp3SamplesPerFrame);
                }

                // A format change rebases the timeline on the current timecode and zeroes the
                // sample count, matching the AAC handling.
                if (mp3Frequency != frequency || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
                {
                    mp3Frequency = frequency;
                    mp3SamplesPerFrame = samplesPerFrame;
                    mp3Channels = channels;

                    notifyMP3EncodeInfo(mp3Frequency, mp3Channels, mp3SamplesPerFrame);
                    mp3BaseTimecode = timecode;
                    sampleCounter = 0;
                }

                IMediaStream stream = getStream();
                if (stream != null)
                {
                    long tc = 0;
                    // Same timecode scheme as AAC: wall clock or 0 for the first frame, cumulative
                    // sample time afterwards. Example: 1152-sample frames at 44100 Hz from 0 give
                    // absolute 26, 52, 78 ms.
                    if (firstFrame)
                    {
                        long ptsMs = setTimecodesBasedOnSystemClock ? System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK : 0;
                        tc = ptsMs;
                        sampleCounter = (ptsMs * mp3Frequency) / 1000;
                        timecode = tc;
                    }
                    else
                    {
                        sampleCounter += samplesPerFrame;
                        long ptsMs = mp3BaseTimecode + samplesToMillis(sampleCounter, frequency);
                        tc = ptsMs - timecode;
                        timecode += tc;
                    }

                    // Grouping path: frames are buffered and the per-frame delta tc is not used;
                    // PacketBuffer recomputes deltas between group start times.
                    if (mp3GroupCount > 1)
                    {
                        if (packetBuffer == null)
                            packetBuffer = new PacketBuffer(mp3GroupCount);

                        // If the format of buffered frames differs from the current one, the
                        // buffer is flushed before adding this frame so a group never mixes
                        // formats.
                        if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
                        {
                            packetBuffer.flush(stream, mp3FrameHeader);
                        }

                        // Only the first frame of a group sets its timecode; the frame body and
                        // trailer are appended, and the header is supplied once at flush.
                        packetBuffer.setTimecode(timecode);
                        packetBuffer.setSize(mp3Frame.length + mp3FrameTrailer.length);
                        packetBuffer.add(mp3Frame, 0, mp3Frame.length);
                        packetBuffer.add(mp3FrameTrailer, 0, mp3FrameTrailer.length);
                        packetBuffer.inc();

                        // Example: with a group count of 3, every third frame triggers a flush and
                        // one packet carries three frames.
                        if (packetBuffer.packetCount >= mp3GroupCount)
                        {
                            packetBuffer.flush(stream, mp3FrameHeader);
                        }

                        // Recorded after buffering, so the next frame is compared with the format
                        // just buffered.
                        packetInfo.setMP3channels(mp3Channels);
                        packetInfo.setMP3frequency(mp3Frequency);
                        packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
                    }
                    else
                    {
                        // Ungrouped path: header, frame and trailer go out as one audio packet
                        // carrying this frame's delta, or its absolute time if it is the first.
                        stream.setAudioTC(tc, firstFrame);

                        stream.setAudioSize(mp3Frame.length + mp3FrameHeader.length + mp3FrameTrailer.length);
                        stream.startAudioPacket();
                        stream.addAudioData(mp3FrameHeader, 0, mp3FrameHeader.length);
                        stream.addAudioData(mp3Frame, 0, mp3Frame.length);
                        stream.addAudioData(mp3FrameTrailer, 0, mp3FrameTrailer.length);
                    }

                    firstFrame = false;
                }
            }
        }

        /* (non-Javadoc)
         * @see com.lanteza.wms.mediacaster.shoutcast.IShoutCastFrameReceiver#onTrim()
         */
        public void onTrim()
        {
            // The stream is looked up outside lock but trimmed under it, keeping trimming apart
            // from packet writes.
            IMediaStream stream = getStream();
            if (stream != null)
            {
                synchronized(lock)
                {
                    stream.trim();
                }
            }
        }
    }

    /**
     * Background task that retries opening the session until it succeeds or the URL or license
     * becomes invalid; started only through scheduleReconnect.
     */
    class Reconnector implements Runnable
    {
        private ShoutCastReceiver receiver = null;

        public Reconnector(ShoutCastReceiver receiver)
        {
            super();
            this.receiver = receiver;
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        public void run()
        {
            try
            {

                // The decoder and frame receiver state are reset before reconnecting; openSession
                // later nulls the decoder so the next onData builds a new decoder with a new
                // FrameReceiver and timecodes restart.
                resetStream();
                resetStreamTimecodes();

                // The stream is marked not running until data flows again.
                synchronized(lock)
                {
                    setStreamRunning(false);
                }

                IoSession session = null;
                while(true)
                {
                    long now = System.currentTimeMillis();
                    // Each attempt waits at least 100 ms, even when getReconnectDelay returns
                    // less.
                    int ms = Math.max(getReconnectDelay(now),100);
                    WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 13 - -56)+ms);
                    if (ms > 0)
                        Thread.sleep(ms);

                    // While the watchdog is running, the attempt is skipped and the loop sleeps
                    // again, so connection and watchdog never overlap.
                    synchronized(stateLock)
                    {
                        if (watchdogActive)
                            continue;
                    }

                    // The license check is done outside lock; its result is acted on inside lock
                    // with the URL checks.
                    boolean licensed = getMediaCasterStreamItem().isValid();
                    now = System.currentTimeMillis();
                    setConnectLastAttempt(now);

                    // Reset before each attempt so the time spent reconnecting does not count
                    // toward the stream timeout.
                    resetStreamTimeout();

                    synchronized(lock)
                    {
                        // With no URL, an unresolved URL or no license, retrying stops and the
                        // pending flag is cleared so a later scheduleReconnect can start a new
                        // task.
                        if (sourceUrl == null || !urlResolved || !licensed)
                        {
                            synchronized(stateLock)
                            {
                                reconnectPending = false;
                            }
                            break;
                        }

                        ((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
                        // A null session means the connect failed; a failure is reported to the
                        // application and the loop retries after the next delay.
                        session = openSession();
                        if (session != null)
                        {
                            setConnectLastSuccess(now);
                            // The session is registered before reconnectPending is cleared, so a
                            // closure seen by sessionClosed after this point can schedule a new
                            // reconnect.
                            addSession(session);
                            synchronized(stateLock)
                            {
                                reconnectPending = false;
                            }
                            ((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
                            break;
                        }
                        ((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
                    }
                }
            }
            catch (Exception ex)
            {
                // An exception, including an interrupt during sleep, ends the task after logging.
                WMSLoggerFactory.getLogger(ShoutCastReceiver.logClass).error(String.format(Base64.getChars(37 * 15, ""),JSON.endsWith("", 43 * 39),getContextStr(),ex.toString()), ex);
            }
        }
    }

    /**
     * Created lazily by onData and set to null by openSession, so each connection gets its own
     * decoder.
     */
    private ShoutCastDecoder decoder = null;
    /**
     * Kept across data chunks for timecode continuity; only resetStream discards it.
     */
    private FrameReceiver frameReceiver = null;

    private ShoutCastURL sourceUrl = null;
    /**
     * When set, openSession connects here instead of sourceUrl; an unparsable redirect leaves it
     * null and sourceUrl is used.
     */
    private ShoutCastURL redirectUrl = null;
    private ShoutCastSessionHandler sessionHandler = null;
    /**
     * True once a stream name has been resolved; sessionClosed and resetConnection only schedule a
     * reconnect while it is true, and teardown clears it.
     */
    private boolean urlResolved = false;
    /**
     * Guarded by stateLock; true from scheduleReconnect until the Reconnector exits its retry
     * loop.
     */
    private boolean reconnectPending = false;
    /**
     * Guarded by stateLock; set for the duration of doWatchdog so the Reconnector skips attempts
     * meanwhile.
     */
    private boolean watchdogActive = false;
    /**
     * Separate from lock so the watchdog can check the reconnect state without waiting on the
     * stream lock.
     */
    private Object stateLock = new Object();

    /**
     * Latest header metadata packet for late joiners; replaced on each header callback and cleared
     * on each new connection.
     */
    private AtomicReference<AMFPacket> headerMetaDataPacket = new AtomicReference<AMFPacket>(null);
    /**
     * Title metadata packets in arrival order, guarded by lock; trimmed by MetaDataProvider and
     * cleared on each new connection.
     */
    private LinkedList<AMFPacket> metaDataPackets = new LinkedList<AMFPacket>();

    private String characterEncoding = Base64.getChars(97 - 37, "");

    private int mp3GroupCount = DEFAULT_SHOUTCASTMP3GROUPCOUNT;
    private int aacGroupCount = DEFAULT_SHOUTCASTAACGROUPCOUNT;
    /**
     * Guarded by synchronizing on the set itself; a listener added twice is stored once.
     */
    private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
    /**
     * Turns off building and sending metadata packets, while listeners are still notified.
     */
    private boolean sendOnMetaDataEvents = true;

    private boolean setTimecodesBasedOnSystemClock = DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK;

    /**
     * Passed to the session handler on every connect; loaded from the application properties in
     * init.
     */
    private boolean icyMetaDataEnabled = true;

    public ShoutCastReceiver()
    {
        // The type code is set here; the session handler receives this receiver for both of its
        // constructor arguments.
        super();
        mediaCasterType = 2;
        sessionHandler = new ShoutCastSessionHandler(this, this);
        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.getChars(28 - -18, ""));
    }

    /* (non-Javadoc)
     * @see com.lanteza.wms.mediacaster.MediaCaster#init(com.lanteza.wms.mediacaster.MediaCasterStreamItem, com.lanteza.wms.mediacaster.MediaCasterItem, com.lanteza.wms.application.IApplicationInstance, java.lang.String, java.lang.String)
     */
    public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt)
    {
        // The base class is initialised first because the settings below are read through
        // getProperties.
        super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, streamName, streamExt);

        // Settings come from the properties now and may be overridden again from a JSON alias in
        // resolveSourceUrl.
        ShoutCastStreamContext ctx = new ShoutCastStreamContext();
        ctx.loadSettings(getProperties());
        applyStreamContext(ctx);

        icyMetaDataEnabled = getProperties().getPropertyBoolean(JSON.endsWith("", -2 - 30), icyMetaDataEnabled);

        MediaStreamMap streams = appInstance.getStreams();
        // A clientless stream at the next free index acts as the publisher that players subscribe
        // to.
        IMediaStream inStream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterItem.getStreamType());
        WMSLoggerFactory.getLogger(null).info(null, inStream, JSON.endsWith("", 92 + 34), "", 200, null);

        String streamNameMod = mediaCasterItem.idStringToName(streamName);

        // The stream publishes without recording, keeping whatever append setting it was created
        // with.
        boolean record = false;
        boolean appendRecord = inStream.isAppend();
        inStream.setOpen(true);
        inStream.setPlay(false);
        inStream.setRecord(record);
        inStream.setAppend(appendRecord);
        inStream.setName(streamName);
        inStream.setExt(streamExt);
        inStream.setQueryStr("");
        // Players joining this stream are seeded with cached metadata through MetaDataProvider.
        inStream.setMetaDataProvider(new MetaDataProvider());

        streams.notifyPlayPublish(inStream);
        inStream.startPublishing();

        WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 8 + 17), appInstance.getVHost().getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.getChars(53 * 31, ""), appInstance.getApplication().getName());
        WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 12 - -17), appInstance.getName());
        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, inStream, JSON.endsWith("", 62 + 104), "", 200, streamName);

        inStream.notifyActionPublish(streamName, record, appendRecord);

        // The stream must be set before resolveSourceUrl, because scheduleReconnect reaches the
        // thread pool through getStream.
        setStream(inStream);

        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.getChars(37 * 53, "")+mp3GroupCount);

        // Resolves the name to a URL and, on success, schedules the first connection.
        resolveSourceUrl(streamNameMod);
    }

    private final void applyStreamContext(ShoutCastStreamContext ctx)
    {
        // Each setting passes its current value as the fallback, so only values present in the
        // context change anything.
        setCharacterEncoding(ctx.characterEncoding.get(getCharacterEncoding()));
        mp3GroupCount = ctx.mp3GroupCount.get(mp3GroupCount);
        aacGroupCount = ctx.aacGroupCount.get(aacGroupCount);
        setTimecodesBasedOnSystemClock = ctx.setTimecodesBasedOnSystemClock.get(setTimecodesBasedOnSystemClock);
        setStreamTimeout(ctx.streamTimeout.get(streamTimeout));
        setReconnectWaitTime(ctx.reconectWaitTime.get(reconnectWaitTime));
    }

    private final IoSession openSession()
    {
        // Called from the Reconnector while it already holds lock; the reentrant lock is taken
        // again here.
        synchronized(lock)
        {
            if (sourceUrl == null)
                return null;

            // A redirect target takes priority over the configured source.
            ShoutCastURL url = redirectUrl == null ? sourceUrl : redirectUrl;
            WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.endsWith("", 11 * 53)+url.toLogString());

            // Cached metadata is cleared so players joining after the reconnect do not receive
            // metadata from the previous connection.
            headerMetaDataPacket.set(null);
            metaDataPackets.clear();

            MediaCasterConnection connectionDriver = ((VHost)getStream().getStreams().getVHost()).getMediaCasterConnection();

            sessionHandler.setICYMetadata(icyMetaDataEnabled);
            sessionHandler.setPath(url.getPathWithQuery());
            sessionHandler.setAuthority(url.getAuthority());
            // Nulling the decoder makes the first onData of the new connection create a fresh
            // decoder.
            decoder = null;

            int timeoutMs = getMediaCasterDef().getConnectionTimeout();

            IoSession session = null;
            try
            {
                // Connect failures are logged and leave session null, which the Reconnector treats
                // as a failed attempt to retry.
                session = connectionDriver.connect(sessionHandler, url.getIp(), url.getPort(), timeoutMs);
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 19 * 15),Base64.getChars(66 + 115, ""),contextStr,e.toString()),e);
            }

            return session;
        }
    }

    private final ShoutCastURL parseUrl(String strUrl)
    {
        // Splits the string with java.net.URI; returns null when parsing fails or the URI has no
        // host, e.g. a plain name with no scheme.
        ShoutCastURL url = null;

        int port = -1;
        String path = null;
        String query = null;
        String authority = null;
        String ip = null;

        try
        {
            URI uri = new URI(strUrl);
            ip = uri.getHost();
            port = uri.getPort();
            path = uri.getPath();
            query = uri.getQuery();
            String uriAuthority = uri.getAuthority();
            if (uriAuthority != null)
            {
                int mark = uriAuthority.indexOf("");
                if (mark >= 0)
                {
                    authority = uriAuthority.substring(0,mark);
                }
            }
        }
        catch(Exception ex)
        {
            // A syntax error clears the host, so the method returns null instead of a partial URL.
            ip = null;
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 63 - 43),Base64.getChars(501 / 79, ""),contextStr,strUrl,ex.toString()),ex);
        }

        // URI reports -1 when no port is given; 80 is used then.
        if (port == -1) {
            port = 80;
        }

        if (path == null) {
            path = "";
        }
        else if (path.length() == 0)
            path = "";

        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.endsWith("", 9 * 11)+strUrl+JSON.endsWith("", -40 - 60)+ip+Base64.getChars(5 - 55, "")+port+JSON.endsWith("", 82 - 66)+path);

        // The query is kept separate so the session handler can send path and query together.
        if (ip != null)
        {
            url = new ShoutCastURL(ip, port, path, authority);
            if (query != null)
                url.setQuery(query);
        }

        return url;
    }

    private final void scheduleReconnect()
    {
        // The check-and-set runs under stateLock so concurrent callers start only one Reconnector;
        // the task is submitted after the lock is released.
        boolean connectPending = false;
        synchronized(stateLock)
        {
            if (!reconnectPending)
            {
                reconnectPending = true;
                connectPending = true;
            }
        }

        if (connectPending)
            getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
    }

    private final boolean resolveSourceUrl(String ref)
    {
        // Returns true only when a new source URL was parsed, in which case a reconnect has also
        // been scheduled.
        boolean urlChanged = false;
        String logRef = null;
        synchronized(lock)
        {
            String context = logRef = ref;
            // The application resolves the name as a stream alias; a null result means no target
            // was found.
            ref = ((ApplicationInstance)appInstance).internalResolveStreamAlias(ref, this);
            if (ref != null && ref.trim().startsWith(""))
            {
                try
                {
                    context = ref;
                    // When the guard passes, the resolved text is parsed as JSON: a URI field
                    // becomes the new ref and the other fields are applied as stream settings.
                    JSON json = new JSON(context);
                    ref = ShoutCastStreamContext.getURI(json);
                    if (ref == null)
                    {
                        WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(1267 / 186, ""),JSON.endsWith("", -23 - 49),contextStr,context));
                    }
                    else
                    {
                        ShoutCastStreamContext ctx = new ShoutCastStreamContext();
                        ctx.loadSettings(json);
                        applyStreamContext(ctx);
                    }
                }
                catch (Exception ex)
                {
                    WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(9 * 61, ""),Base64.getChars(907 / 244, ""),contextStr,ex.toString()), ex);
                    // Any JSON failure discards the reference, ending in the not-found branch
                    // below.
                    ref = null;
                }
            }

            if (ref != null)
            {
                // A reference that fails to parse marks the URL unresolved, so closing the session
                // will not schedule a reconnect.
                sourceUrl = parseUrl(ref);

                if (sourceUrl != null)
                {
                    WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.endsWith("", 3 * 31)+sourceUrl.toLogString());
                    urlResolved = true;
                    urlChanged = true;
                    scheduleReconnect();
                }
                else
                {
                    WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.getChars(25 * 15, ""));
                    urlResolved = false;
                }
            }
            else
            {
                WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.getChars(-16 - 60, "")+logRef);
                // An unfound alias still counts as resolved, but sourceUrl is left unchanged; the
                // Reconnector stops if it is null.
                urlResolved = true;
            }
        }

        return urlChanged;
    }

    private final void teardown()
    {
        // Clearing both URLs and urlResolved first means neither sessionClosed nor a running
        // Reconnector will reconnect.
        synchronized(lock)
        {
            WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.getChars(97 + 16, "")+sourceUrl);

            sourceUrl = null;
            redirectUrl = null;
            urlResolved = false;

            setStreamRunning(false);

            // The session is removed before closing it, so the closure is not taken as loss of the
            // current session.
            IoSession session = getLastSession();
            if (session != null)
            {
                removeSession(session);
                WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.endsWith("", 49 + 25));
                session.close();
            }

            IMediaStream stream = getStream();
            if (stream != null)
            {
                MediaStreamMap streams = getAppInstance().getStreams();
                int streamId = getStream().getSrc();
                try
                {
                    IApplicationInstance appInstance = getAppInstance();
                    if (appInstance != null)
                    {
                        WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 61 * 39), appInstance.getVHost().getName());
                        WMSLoggerFactory.putGlobalLogValue(Base64.getChars(9 * 3, ""), appInstance.getApplication().getName());
                        WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 644 / 203), appInstance.getName());
                    }
                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars(49 * 49, ""), "", 200, stream.getName());

                    // The stream is closed and unpublished in sequence; any failure is logged, and
                    // the stream is still removed from the map and detached below.
                    stream.close();
                    stream.publish();
                    stream.stopPublishing();
                    stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
                }
                catch (Exception ex)
                {
                    WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 729 / 201),Base64.getChars(57 * 25, ""),contextStr,ex.toString()),ex);
                }
                streams.removeStream(streamId);
                setStream(null);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.lanteza.wms.mediacaster.IMediaCasterDataReceiver#onData(org.apache.mina.common.ByteBuffer)
     */
    public void onData(ByteBuffer in)
    {
        // Runs under lock, so decoding and the frame callbacks it triggers are serialised with
        // reconnects and teardown.
        synchronized(lock)
        {
            // A new FrameReceiver is made only when none exists, so a new decoder after a
            // reconnect keeps the old timecode state unless resetStream cleared it.
            if (decoder == null)
            {
                if (frameReceiver == null)
                {
                    frameReceiver = new FrameReceiver();
                }

                decoder = new ShoutCastDecoder(this, frameReceiver);
            }

            byte[] arr = null;
            int bin = in.limit();
            try
            {
                // Uses the backing array when there is one; if the call throws, the bytes are
                // copied out instead.
                arr = in.array();
            }
            catch(Exception ex)
            {

            }

            if (arr == null)
            {
                arr = new byte[in.limit()];
                in.get(arr);
            }

            // The decoder receives bytes 0 to limit of the array.
            decoder.addData(arr,0,bin);

            IMediaStream stream = getStream();
            if (stream != null)
            {
                // Byte and message counters are updated per chunk: one message of bin bytes.
                stream.getMediaIOPerformance().incrementMessagesIn(bin, 1);
            }

            IApplicationInstance appInst = getAppInstance();
            if (appInst != null)
            {
                appInst.getIOPerformanceCounter().incrementMessagesIn(bin, 1);
            }
        }
    }

    public void sessionOpened(IoSession session)
    {
    }

    public void resetStreamTimecodes()
    {
        // Does nothing without a stream; only streams implementing IMediaStreamTimecodeControl can
        // be reset, others just log a warning.
        IMediaStream stream = getStream();

        if (stream == null)
            return;

        if (stream instanceof IMediaStreamTimecodeControl)
        {
            WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.getChars(1147 / 218, ""));
            ((IMediaStreamTimecodeControl)stream).resetTimecodes();
        }
        else
        {
            WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(JSON.endsWith("", 787 / 244));
        }
    }

    public void resetStream()
    {
        // The decoder is reset but kept; openSession nulls it on the next connect.
        if (decoder != null)
             decoder.reset();
        // Dropping the frame receiver restarts timecodes: the next one begins with firstFrame true
        // and zero counters.
        frameReceiver =null;
        // The watchdog's missing-packet tracking restarts so stale values cannot trigger an
        // immediate reset.
        streamMissingTime = -1;
        streamLastSeq = -1;
    }

    public void sessionClosed(IoSession session)
    {
        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.getChars(33 * 61, ""));
        synchronized(lock)
        {
            // Checked before removeSession, as removal changes what counts as the current session.
            boolean current = isCurrentSession(session);

            removeSession(session);

            WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.getChars(32 - 15, "")+current+JSON.endsWith("", 2 - -44)+urlResolved);
            // Only losing the live session of a resolved URL reconnects; closes started by
            // teardown or resetConnection do not.
            if (current && urlResolved)
                scheduleReconnect();
        }
    }

    public void shutdown(boolean waitForComplete)
    {
        // waitForComplete is ignored; teardown runs synchronously.
        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.endsWith("", 1081 / 171)+sourceUrl);
        teardown();
    }

    public void registerPlayer(IMediaStreamPlay player)
    {

    }

    public void unregisterPlayer(IMediaStreamPlay player)
    {

    }

    public void resetConnection()
    {
        // Drops the current connection and, if the URL is resolved, schedules a reconnect; the
        // pending flag means an existing Reconnector is not duplicated.
        synchronized(lock)
        {
            setStreamRunning(false);
            IoSession session = getLastSession();
            WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.endsWith("", 1227 / 243)+session);
            if (session != null)
            {
                // Removing the session before closing it keeps sessionClosed from seeing it as
                // current and scheduling a reconnect as well.
                removeSession(session);
                session.close();
            }
            if (urlResolved)
                scheduleReconnect();
        }
    }

    public void forceReset()
    {
        // Called from the watchdog while lock is held; resetConnection takes the reentrant lock
        // again.
        resetConnection();
    }

    public void doRedirect(String url)
    {
        // Only stores the target; it is used at the next openSession, and a string that fails to
        // parse clears any earlier redirect.
        synchronized(lock)
        {
            redirectUrl = parseUrl(url);
        }
        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.getChars(1152 / 184, "")+redirectUrl);
    }

    public boolean doWatchdog()
    {
        // Returns false at once while a reconnect is pending, so the watchdog never judges a
        // stream that is still connecting.
        synchronized(stateLock)
        {
            if (reconnectPending)
                return false;
            // Set before the check and cleared afterwards even if it throws, so the Reconnector is
            // never blocked for good.
            watchdogActive = true;
        }

        boolean urlChanged = false;
        try
        {
            urlChanged = doWatchdogInternal();
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(851 / 139, ""),JSON.endsWith("", -46 - 12),contextStr,ex.toString()), ex);
        }

        synchronized(stateLock)
        {
            watchdogActive = false;
        }

        return urlChanged;
    }

    public boolean doWatchdogInternal()
    {
        // Checks the stream only when validateMediaCaster succeeds; in every case the result is
        // false.
        boolean powered = validateMediaCaster();
        if (powered)
        {
            int reason = 0;
            boolean noPackets = false;
            boolean doReset = false;
            long now = System.currentTimeMillis();
            // A timeout of zero or below disables stall detection; only the reason and time are
            // recorded.
            if (streamTimeout <= 0) {
                reason = 1; // timeout not enabled
            }
            else
            {
                synchronized(lock)
                {
                    IoSession session = getLastSession();
                    if (session == null)
                    {
                        reason = 2; // no session
                    }
                    else
                    {
                        IMediaStream stream = getStream();
                        if (stream == null)
                        {
                            reason = 4; // no stream
                        }
                        else
                        {
                            reason = 100; // watching

                            // Progress is judged by the sequence number of the newest play packet;
                            // an empty list or an unchanged number counts as no new packets.
                            List playPackets = stream.getPlayPackets();
                            if (playPackets.size() == 0)
                            {
                                noPackets = true;
                            }
                            else
                            {
                                AMFPacket amfPacket = (AMFPacket)playPackets.get(playPackets.size()-1);
                                long curLastSeq = amfPacket.getSeq();
                                if (curLastSeq != streamLastSeq)
                                    streamLastSeq = curLastSeq;
                                else
                                    noPackets = true;
                            }

                            if (noPackets)
                            {
                                reason = 101; // no new packets

                                // The first quiet check only records the start of the gap; a reset
                                // happens on a later check. Example: quiet from 10000 with a 12000
                                // ms timeout resets at the first check after 22000, since 12000
                                // elapsed is not yet greater.
                                if (streamMissingTime == -1) {
                                    streamMissingTime = now;
                                }
                                else if ((now-streamMissingTime) > streamTimeout) {
                                    doReset = true;
                                }
                            }
                            else
                            {
                                streamMissingTime = -1;
                            }

                            // On reset the timeout is rearmed, and the connection is dropped and
                            // rescheduled only if resetMediaCaster allows it.
                            if (doReset) {
                                setStreamRunning(false);
                                resetStreamTimeout();
                                if (resetMediaCaster()) {
                                    setStreamTimeoutLastReset(now);
                                    WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.endsWith("", -6 - 48)+sourceUrl+Base64.getChars(13 * 45, ""));
                                    forceReset();
                                }
                            }
                            else if (!noPackets) {
                                setStreamRunning(true);
                            }
                        }
                    }
                }
            }
            // The reason code and time are recorded whenever the media caster is valid, including
            // when no check ran.
            setStreamTimeoutReason(reason);
            setStreamTimeoutLastTime(now);
        }

        return false;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(String charEncoding) {
        this.characterEncoding = charEncoding;
    }

    /**
     * Adding or removing synchronizes on the set, so callers on any thread see a consistent set.
     */
    public void addMetaDataListener(IShoutCastMetaDataNotify listener) {
        synchronized(metaDataListeners)
        {
            metaDataListeners.add(listener);
        }
    }

    public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener) {
        synchronized(metaDataListeners)
        {
            return metaDataListeners.remove(listener);
        }
    }

    public void notifyMetaDataHeaderData(Map<String, String> headerData) {

        // Listeners are copied under the set's lock and called outside it, so a callback may add
        // or remove listeners without blocking or disturbing the loop.
        List<IShoutCastMetaDataNotify> metaDataList = new ArrayList<IShoutCastMetaDataNotify>();
        synchronized(metaDataListeners)
        {
            metaDataList.addAll(metaDataListeners);
        }

        for(IShoutCastMetaDataNotify shoutCastMetaData :metaDataList)
        	shoutCastMetaData.onHeaderData(this,headerData);
    }

    public void notifyMetaDataMetaData(Map<String, String> metaData) {

        List<IShoutCastMetaDataNotify> metaDataList = new ArrayList<IShoutCastMetaDataNotify>();
        synchronized(metaDataListeners)
        {
            metaDataList.addAll(metaDataListeners);
        }

        for(IShoutCastMetaDataNotify shoutCastMetaData :metaDataList)
        	shoutCastMetaData.onMetaData(this,metaData);
    }

    public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame)
    {
        // Same snapshot-then-call pattern as the metadata notifications; called from the frame
        // callbacks while lock is held.
        List<IShoutCastMetaDataNotify> metaDataList = new ArrayList<IShoutCastMetaDataNotify>();
        synchronized (metaDataListeners)
        {
            metaDataList.addAll(metaDataListeners);
        }

        for (IShoutCastMetaDataNotify shoutCastMetaData : metaDataList)
            shoutCastMetaData.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
    }

    public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
    {
        List<IShoutCastMetaDataNotify> metaDataList = new ArrayList<IShoutCastMetaDataNotify>();
        synchronized (metaDataListeners)
        {
            metaDataList.addAll(metaDataListeners);
        }

        for (IShoutCastMetaDataNotify shoutCastMetaData : metaDataList)
            shoutCastMetaData.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
    }

    public boolean isSendOnMetaDataEvents() {
        return sendOnMetaDataEvents;
    }

    public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents) {
        this.sendOnMetaDataEvents = sendOnMetaDataEvents;
    }

    /**
     * Lets outside code add a packet for late joiners; MetaDataProvider assumes the list is in
     * timecode order, so packets should be added in that order.
     */
    public void addPacketToMetaDataPackets(AMFPacket packet) {
        synchronized(lock)
        {
            metaDataPackets.add(packet);
        }
    }

    /**
     * Replaces the header packet given first to every new player; the next connection clears it
     * again.
     */
    public void setHeaderMetaDataPacket(AMFPacket packet) {
        synchronized(lock)
        {
            headerMetaDataPacket.set(packet);
        }
    }

    /**
     * Read only when the first frame of a frame receiver is processed, so a change takes effect
     * after the next stream reset.
     */
    public boolean isSetTimecodesBasedOnSystemClock() {
        return setTimecodesBasedOnSystemClock;
    }

    public void setSetTimecodesBasedOnSystemClock(
            boolean setTimecodesBasedOnSystemClock) {
        this.setTimecodesBasedOnSystemClock = setTimecodesBasedOnSystemClock;
    }

}
