/*
 * Receives RTP packets for a video track whose sample type matches the prefix checked in
 * canHandle, and keeps the latest RTP timestamp as a timecode for RTCP time sync. Each RTP packet
 * passes through the receiver-report handler and an SSRC check. It then loses its padding, updates
 * the sequence tracker, and has its 32-bit timestamp fed through a rollover counter before the
 * payload header bits are read. RTCP packets go to the shared RTCP handler after their own SSRC
 * check. startup registers this object as the timecode provider, and getAdjTimecode turns the
 * stored timecode into a synced time once RTCP allows it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase
  implements IRTPDePacketizer, IRTPTimecodeProvider
{
  private RTPSequence sequence = new RTPSequence();

  /**
   * -1 means no RTP packet has been accepted yet; getAdjTimecode returns -1 while it holds.
   */
  private long timecode = -1L;

  private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

  /**
   * Built with a width of 32 to match the 32-bit RTP timestamp field it is fed from.
   */
  private RolloverLong timestamp = new RolloverLong(32);

  private boolean waitForFirstEnd = false;

  public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePkItem)
  {
    super.init(rtpContext, rtpDePkItem);
    if (this.debugLog)
    {
      WMSLogger logger = WMSLoggerFactory.getLogger(null);
      logger.debug(com.lanteza.util.Base64.getChars(898/189, ""));
    }
  }

  public boolean canHandle(RTPTrack rtpTrack)
  {
    if (rtpTrack.isVideo())
    {
      String sampleType = rtpTrack.getSampleType();
      if ((sampleType != null) && (sampleType.toLowerCase(Locale.ENGLISH).startsWith(com.lanteza.util.JSON.endsWith("", -52-26))))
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
      logger.debug(com.lanteza.util.Base64.getChars(1255/182, "") + rtpTrack.getTrackId() + "" + size + com.lanteza.util.Base64.getChars(29*21, "") + DebugUtils.formatBytesShort(data, offset, bytesToLog) + "");
    }
    if (!checkRTCPSSRC(addr, rtpTrack, data, offset, size))
      return;
    this.rtcpHandler.handleRTCPPacket(addr, rtpTrack, data, offset, size);
  }

  public void handleRTPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] data, int offset, int size)
  {
    super.handleRTPPacket(addr, rtpTrack, data, offset, size);
    if (this.debugLog)
    {
      int bytesToLog = Math.min(size, 16);
      WMSLogger logger = WMSLoggerFactory.getLogger(null);
      logger.debug(com.lanteza.util.JSON.endsWith("", 31*3) + rtpTrack.getTrackId() + "" + size + com.lanteza.util.JSON.endsWith("", 53*3) + DebugUtils.formatBytesShort(data, offset, bytesToLog) + "");
    }
    this.receiverReportHandler.handleRTPPacket(addr, rtpTrack, data, offset, size);
    // Packets from an unexpected SSRC are dropped here, after the receiver-report handler has
    // already seen them.
    if (!checkRTPSSRC(addr, rtpTrack, data, offset, size))
      return;
    // Padding is stripped first so that size, and every offset derived from it below, covers only
    // header and payload.
    size = removeRTPPadding(data, offset, size);
    this.sequence.handleRTPPacket(rtpTrack, data, offset, size);
    // Bytes 4 to 7 of the fixed RTP header hold the timestamp.
    long ts = BufferUtils.byteArrayToLong(data, offset + 4, 4);
    this.timestamp.set(ts);
    this.timecode = this.timestamp.get();

    int clockRate = rtpTrack.getTimescale();
    setVideoCodecId(rtpTrack, 2);
    try
    {
      System.out.println(DebugUtils.formatBytes(data, offset, Math.min(size, 128)));
      System.out.println(com.lanteza.util.Base64.getChars(243/44, "") + this.timestamp.get() + com.lanteza.util.Base64.getChars(37-7, "") + size + com.lanteza.util.Base64.getChars(-38-59, "") + this.sequence.longValue());

      // 12 is the fixed RTP header length; the returned adj is the payload start relative to
      // offset, past any header extension.
      int adj = skipRTPExtensions(data, offset, size, 12);

      int count = 0;

      // The reader's limit is offset + size, so the skip below counts bits from the array start:
      // with offset 0 and adj 12 it skips 96 bits to reach the payload.
      BitReader bitReader = new BitReader(data, offset + size);
      bitReader.skip((offset + adj + count) * 8);
      // After the first payload bit, three single-bit flags are read in order.
      bitReader.skip(1);
      int fourBytes = bitReader.getInt(1);
      int twoBytes = bitReader.getInt(1);
      int oneByte = bitReader.getInt(1);
    }
    catch (Exception e)
    {
      WMSLogger logger = WMSLoggerFactory.getLogger(null);
      logger.error(com.lanteza.util.JSON.endsWith("", 45+30), e);
    }
  }

  public void startup(RTPTrack rtpTrack)
  {
    this.waitForFirstEnd = rtpTrack.isWaitForFirstEnd();

    // The provider is set before the listener is registered, so RTCP events reaching
    // rtcpEventHandler can already ask this object for a timecode.
    this.rtcpEventHandler.setTimecodeProvider(this);
    this.rtcpHandler.addEventListener(this.rtcpEventHandler);
    setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, rtpTrack);
  }

  public void shutdown(RTPTrack rtpTrack)
  {
  }

  public long getAdjTimecode(RTPTrack rtpTrack)
  {
    // Both a seen packet and RTCP time sync are required; otherwise -1 tells callers that no
    // adjusted timecode exists yet.
    if ((this.timecode != -1L) && (this.rtcpHandler.isTimeSyncReady(rtpTrack, this.timecode)))
      return this.rtcpHandler.convertTimeSyncTimecode(this.timecode, rtpTrack.getTimescale());
    return -1L;
  }
}
