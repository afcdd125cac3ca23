/*
 * Reassembles VP8 frames from RTP packets, following the VP8 RTP payload descriptor, and writes
 * each frame to the track as one video packet. Payloads that share an RTP timestamp are appended
 * as fragments to one RTPPacket, which is sent on the marker bit or on a change of timestamp. On a
 * sequence gap, older packets are dropped. Forward jumps, or more than 30 consecutive mismatches,
 * discard data until a packet with the marker bit arrives. The first key frame with enough header
 * bytes supplies width and height for a WebM codec config stored on the track, and syncTimecode,
 * updated by accepted packets, feeds getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase
  implements IRTPDePacketizer, IRTPTimecodeProvider
{
  private RTPSequence sequence = new RTPSequence();
  /**
   * Frame being assembled; startPacket creates it lazily, and it is set to null after each send or
   * discard.
   */
  private RTPPacket packet = null;
  private byte[] frameBuffer = null;
  private byte[] configBuffer = null;
  private Object lock = new Object();
  /**
   * Widened RTP timestamp of the last packet accepted in order, or of the marker packet that ended
   * a wait; -1 until then.
   */
  private long syncTimecode = -1L;
  /**
   * Sequence value of the last accepted packet; -1 disables the gap check for the first packet.
   */
  private long lastSequence = -1L;
  /**
   * True while a resync is pending; payloads are discarded until a packet carries the marker bit.
   */
  private boolean waitingForKeyframe = false;
  /**
   * Packets discarded during the current wait; reset to zero when a wait starts.
   */
  private int waitCount = 0;
  private boolean pending = false;
  private int pendingCount = 0;
  private byte[] scratchBuffer = null;
  private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
  private RolloverLong timestamp = new RolloverLong(32);
  private boolean codecConfigFound = false;
  private long lastTimecode = -1L;
  private long lastTimestamp = -1L;
  private RTPPacket currentPacket = null;
  /**
   * Counts consecutive sequence mismatches; cleared only when a packet is accepted in order.
   */
  private int outOfOrderCount = 0;
  private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
  /**
   * Cleared once a codec config has been stored, so later key frames do not rebuild it.
   */
  private boolean needCodecConfig = true;

  public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePkItem)
  {
    super.init(rtpContext, rtpDePkItem);
    if (this.debugLog)
    {
      WMSLogger logger = WMSLoggerFactory.getLogger(null);
      logger.debug(com.lanteza.util.Base64.getChars(615/162, ""));
    }
  }

  public boolean canHandle(RTPTrack rtpTrack)
  {
    if (rtpTrack.isVideo())
    {
      String sampleType = rtpTrack.getSampleType();
      if ((sampleType != null) && (sampleType.toLowerCase(Locale.ENGLISH).startsWith(com.lanteza.util.Base64.getChars(-26-31, ""))))
        return true;
    }
    return false;
  }

  public void handleRTCPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] data, int offset, int size)
  {
    super.handleRTCPPacket(addr, rtpTrack, data, offset, size);
    if (this.debugLog)
    {
      int bytesToLog = Math.min(size, 16);
      WMSLogger logger = WMSLoggerFactory.getLogger(null);
      logger.debug(com.lanteza.util.Base64.getChars(59*9, "") + rtpTrack.getTrackId() + "" + size + com.lanteza.util.Base64.getChars(-51-(-60), "") + DebugUtils.formatBytesShort(data, offset, bytesToLog) + "");
    }
    com.lanteza.wms.rtp.model.RTPPort rtcpPort = rtpTrack.getRTCPPort();
    if (!checkRTCPSSRC(addr, rtpTrack, data, offset, size))
      return;
    this.rtcpHandler.handleRTCPPacket(addr, rtpTrack, data, offset, size);
  }

  /**
   * Does nothing while a frame is open, so only the first packet of a timestamp sets the timecode;
   * frame type 2 stays unless a key frame changes it to 1.
   */
  private final void startPacket(long timestamp)
  {
    if (this.packet == null)
    {
      this.packet = new RTPPacket();
      this.packet.setType(9);
      this.packet.setCodec(8);
      this.packet.setFrameType(2);
      this.packet.setTimecode(timestamp);
    }
  }

  /**
   * Builds a log prefix from the stream name, or a fixed label when rtpTrack is null, followed by
   * the current time in the default zone and locale.
   */
  public static String logTimeContext(RTPTrack rtpTrack)
  {
    String prefix = "";
    Date date = new Date();
    FastDateFormat fdf = FastDateFormat.getInstance(com.lanteza.util.Base64.getChars(21*55, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
    String timeContext = "";
    String streamName = rtpTrack == null ? com.lanteza.util.Base64.getChars(3-(-62), "") : rtpTrack.getStream().getStreamName();
    timeContext += streamName + com.lanteza.util.Base64.getChars(-53-(-24), "");
    timeContext += fdf.format(date);
    timeContext += com.lanteza.util.JSON.endsWith("", 19-12);
    return timeContext;
  }

  /**
   * Once the track reports a codec config, the result is cached and the track is not asked again.
   */
  protected boolean isCodecConfig(RTPTrack rtpTrack)
  {
    if (!this.codecConfigFound)
      this.codecConfigFound = rtpTrack.isCodecConfig();
    return this.codecConfigFound;
  }

  protected byte[] getCodecConfig(RTPTrack rtpTrack)
  {
    return rtpTrack.getCodecConfig();
  }

  public void handleRTPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] data, int offset, int size)
  {
    super.handleRTPPacket(addr, rtpTrack, data, offset, size);
    if (this.debugLog)
    {
      int bytesToLog = Math.min(size, 16);
      WMSLogger logger = WMSLoggerFactory.getLogger(null);
      logger.debug(com.lanteza.util.Base64.getChars(11*17, "") + rtpTrack.getTrackId() + "" + size + com.lanteza.util.Base64.getChars(776/151, "") + DebugUtils.formatBytesShort(data, offset, bytesToLog) + "");
    }
    com.lanteza.wms.rtp.model.RTPPort rtpPort = rtpTrack.getRTPPort();
    this.receiverReportHandler.handleRTPPacket(addr, rtpTrack, data, offset, size);
    if (!checkRTPSSRC(addr, rtpTrack, data, offset, size))
      return;
    size = removeRTPPadding(data, offset, size);
    this.sequence.handleRTPPacket(rtpTrack, data, offset, size);
    long time = BufferUtils.byteArrayToLong(data, offset + 4, 4);
    this.timestamp.set(time);

    setVideoCodecId(rtpTrack, 8);
    try
    {
      int adj = skipRTPExtensions(data, offset, size, 12);

      // The marker bit is the top bit of the second RTP header byte, and it ends a frame.
      boolean marker = ((data[(offset + 1)] >> 7 & 0x1) == 1);

      // A new timestamp means a new frame, so any frame still open is sent even though its marker
      // packet never arrived.
      if (this.timestamp.get() != this.lastTimestamp)
      {
        if (this.packet != null)
          sendPacket(rtpTrack, this.packet, false);
        this.packet = null;
        this.lastTimestamp = this.timestamp.get();
      }
      // While waiting, every payload is thrown away, including the marker packet itself; the next
      // packet resumes normal handling with syncTimecode and lastSequence already set.
      if (this.waitingForKeyframe)
      {
        if (marker)
        {
          this.syncTimecode = this.timestamp.get();
          this.lastSequence = this.sequence.longValue();
          this.waitingForKeyframe = false;
        }
        this.waitCount += 1;
        this.packet = null;
        if (this.debugLog)
        {
          WMSLogger logger = WMSLoggerFactory.getLogger(null);
          logger.debug(logTimeContext(rtpTrack) + com.lanteza.util.Base64.getChars(84-20, "") + this.waitCount);
        }
      }
      else
      {
        long seq = this.sequence.longValue();
        // Example: with lastSequence 100, seq 103 is a forward gap that starts a wait; seq 99 is
        // older and is dropped on its own, unless it is the 31st mismatch in a row.
        if ((this.lastSequence != -1L) && (this.lastSequence + 1L != seq))
        {
          boolean resync = false;
          this.outOfOrderCount += 1;
          // More than 30 consecutive mismatches force a resync even for backward sequence numbers,
          // so a stream restarted at a lower number can recover.
          if (this.outOfOrderCount > 30)
          {
            resync = true;
            this.waitingForKeyframe = true;
            this.waitCount = 0;
            if (this.debugLog)
            {
              WMSLogger logger = WMSLoggerFactory.getLogger(null);
              logger.debug(logTimeContext(rtpTrack) + com.lanteza.util.JSON.endsWith("", 5-43) + seq + com.lanteza.util.Base64.getChars(420/64, "") + this.lastSequence + com.lanteza.util.JSON.endsWith("", 17*61) + this.outOfOrderCount);
            }
          }
          else if (seq > this.lastSequence)
          {
            resync = true;
            this.waitingForKeyframe = true;
            this.waitCount = 0;
            if (this.debugLog)
            {
              WMSLogger logger = WMSLoggerFactory.getLogger(null);
              logger.debug(logTimeContext(rtpTrack) + com.lanteza.util.Base64.getChars(-33+110, "") + seq + com.lanteza.util.JSON.endsWith("", 67+49) + this.lastSequence + com.lanteza.util.JSON.endsWith("", 48-4) + this.outOfOrderCount);
            }
          }
          else
          {
            // An older packet is dropped without touching the open frame; outOfOrderCount has
            // already grown.
            if (this.debugLog)
            {
              WMSLogger logger = WMSLoggerFactory.getLogger(null);
              logger.debug(logTimeContext(rtpTrack) + com.lanteza.util.Base64.getChars(29*23, "") + seq + com.lanteza.util.JSON.endsWith("", 91-84) + this.lastSequence + com.lanteza.util.JSON.endsWith("", 15*9) + this.outOfOrderCount);
            }
            return;
          }
          // On a resync the open frame is discarded and lastSequence moves to this packet, so the
          // wait starts from here.
          if (this.waitingForKeyframe)
          {
            this.packet = null;
            this.lastSequence = this.sequence.longValue();
            return;
          }
        }
        // Only packets accepted in order reach this point, and the mismatch run ends.
        this.syncTimecode = this.timestamp.get();
        this.lastSequence = this.sequence.longValue();
        this.outOfOrderCount = 0;

        // VP8 payload descriptor: first byte, then the optional extension bytes
        int count = adj;
        // An empty payload leaves the packet unused.
        if (count < size)
        {
          byte hdr = data[(offset + count++)];
          // First descriptor byte: X (bit 7) signals an extension byte, N (bit 5) a non-reference
          // frame, S (bit 4) the start of a partition, and the low three bits give the partition
          // index.
          boolean X = (hdr >> 7 & 0x1) == 1;
          boolean N = (hdr >> 5 & 0x1) == 1;
          boolean S = (hdr >> 4 & 0x1) == 1;
          int PID = hdr & 0x7;

          byte hdrExt = 0;
          byte hdrTl0PicIdx = 0;
          byte hdrTidKeyIdx = 0;
          boolean I = false;
          boolean L = false;
          boolean T = false;
          boolean K = false;
          // The extension byte says which optional fields follow, in this order: picture ID (I),
          // TL0PICIDX (L), then one byte shared by TID (T) and KEYIDX (K).
          if (X)
          {
            // Each optional byte is bounds-checked; a truncated descriptor returns, dropping the
            // packet without changing the open frame.
            if (count >= size)
            {
              return;
            }

            hdrExt = data[(offset + count++)];

            I = (hdrExt >> 7 & 0x1) == 1;
            L = (hdrExt >> 6 & 0x1) == 1;
            T = (hdrExt >> 5 & 0x1) == 1;
            K = (hdrExt >> 4 & 0x1) == 1;
          }
          int pictureID = 0;
          if (I)
          {
            if (count >= size)
            {
              return;
            }

            byte hdrPic = data[(offset + count++)];

            // With the top bit set, the picture ID is 15 bits: bytes 0x81 0x23 give (0x01 << 8) |
            // 0x23 = 291.
            boolean useShort = (hdrPic >> 7 & 0x1) == 1;

            pictureID = hdrPic & 0x7F;
            if (useShort)
            {
              if (count >= size)
              {
                return;
              }

              hdrPic = data[(offset + count++)];
              pictureID <<= 8;
              pictureID |= hdrPic & 0xFF;
            }

          }
          int tl0PicIdx = 0;
          if (L)
          {
            if (count >= size)
            {
              return;
            }

            hdrTl0PicIdx = data[(offset + count++)];
          }
          int keyIdx = 0;
          // T and K share one byte, which is read once if either is set.
          if (T || K)
          {
            if (count >= size)
            {
              return;
            }

            hdrTidKeyIdx = data[(offset + count++)];

            if (T)
            {
              int tID = hdrTidKeyIdx >> 6 & 0x3;
            }
            if (K)
              keyIdx = hdrTidKeyIdx >> 8 & 0x7;
          }
          // count now points at the VP8 payload; a descriptor that fills the whole packet adds
          // nothing.
          if (count < size)
          {
            startPacket(this.timestamp.get());
            // Only the first packet of partition 0 begins with the VP8 frame header.
            if ((S) && (PID == 0))
            {
              byte partInfo = data[(offset + count)];

              // key frame: width and height are read from the frame header
              if ((partInfo & 0x1) == 0)
              {
                this.packet.setFrameType(1);

                if (this.needCodecConfig)
                {
                  // Requires the header bytes through count + 9 to exist; shorter packets leave
                  // needCodecConfig set for a later key frame.
                  if (count + 10 < size)
                  {
                    // After the 3-byte frame tag and the 3-byte start code, width and height are
                    // 16-bit little-endian with the top two scaling bits masked off: bytes 0x80
                    // 0x02 give 640, and bytes 0xE0 0x01 give 480.
                    int width = (data[(offset + count + 7)] & 0x3F) << 8 | data[(offset + count + 6)] & 0xFF;
                    int height = (data[(offset + count + 9)] & 0x3F) << 8 | data[(offset + count + 8)] & 0xFF;

                    MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
                    videoCodecInfo.setCodecId(8);

                    videoCodecInfo.setVideoWidth(width);
                    videoCodecInfo.setVideoHeight(height);
                    videoCodecInfo.setDisplayWidth(width);
                    videoCodecInfo.setDisplayHeight(height);

                    // The WebM track config is built from the dimensions; codec id 8 matches the
                    // one set on the track above.
                    rtpTrack.setCodecConfig(WebMUtils.videoCodecConfigToWebMTrack(videoCodecInfo, 0, 0));
                    this.needCodecConfig = false;
                  }
                }
              }
            }
            // The fragment covers the payload from count to the end of the unpadded packet.
            PacketFragment data1 = new PacketFragment(data, offset + count, size - count);
            this.packet.addFragment(data1);

            // The marker bit closes the frame at once; a later packet with the same timestamp then
            // starts a new one.
            if (marker)
            {
              if (this.packet != null)
                sendPacket(rtpTrack, this.packet, false);
              this.packet = null;
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      WMSLogger logger = WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class);
      logger.error(com.lanteza.util.JSON.endsWith("", 527/78), e);
    }
  }

  public void startup(RTPTrack rtpTrack)
  {
    // The provider is set before the listener is added, so RTCP events can query getAdjTimecode at
    // once.
    this.rtcpEventHandler.setTimecodeProvider(this);
    this.rtcpHandler.addEventListener(this.rtcpEventHandler);
    setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, rtpTrack);
  }

  public void shutdown(RTPTrack rtpTrack)
  {
  }

  public long getAdjTimecode(RTPTrack rtpTrack)
  {
    // Returns -1 until a packet has set syncTimecode and RTCP time sync is ready for it; during a
    // wait it keeps the value from before the gap.
    if ((this.syncTimecode != -1L) && (this.rtcpHandler.isTimeSyncReady(rtpTrack, this.syncTimecode)))
      return this.rtcpHandler.convertTimeSyncTimecode(this.syncTimecode, rtpTrack.getTimescale());
    return -1L;
  }
}
