/*
 * Turns each RTP packet of an audio track matched by canHandle into one audio packet, with no
 * reassembly across RTP packets. A packet that passes the SSRC check has its padding and up to two
 * trailing marker bytes removed. Its 32-bit timestamp is widened and stored, and its payload is
 * wrapped in a fresh RTPPacket of type 8 and codec 11. The packet is written to the track with an
 * RTCP-synced timecode only when the RTCP handler reports time sync ready; until then it is
 * dropped and the missing-RTCP check runs. startup registers this object as the timecode provider
 * so getAdjTimecode can serve RTCP events.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase
  implements IRTPDePacketizer, IRTPTimecodeProvider
{
  private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
  private RTPSequence sequence = new RTPSequence();
  private long timecode = -1L;
  private RolloverLong timestamp = new RolloverLong(32);
  /**
   * Built and discarded within one handleRTPPacket call, and set back to null after each handled
   * packet.
   */
  private RTPPacket packet = null;
  /**
   * Reset to zero together with packet after every handled packet.
   */
  private int fragmentCount = 0;
  /**
   * True until the sample-rate warning has been logged once; after that it stays false for the
   * life of this object.
   */
  private boolean sampleRateWarned = true;

  public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePkItem)
  {
    super.init(rtpContext, rtpDePkItem);
    if (this.debugLog)
    {
      WMSLogger logger = WMSLoggerFactory.getLogger(null);
      logger.debug(com.lanteza.util.JSON.endsWith("", -32-7));
    }
  }

  public boolean canHandle(RTPTrack rtpTrack)
  {
    if (rtpTrack.isAudio())
    {
      String sampleType = rtpTrack.getSampleType();
      if ((sampleType != null) && (sampleType.toLowerCase(Locale.ENGLISH).startsWith(com.lanteza.util.JSON.endsWith("", 19*45))))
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
      logger.debug(com.lanteza.util.JSON.endsWith("", 635/111) + rtpTrack.getTrackId() + "" + size + com.lanteza.util.JSON.endsWith("", 272/60) + DebugUtils.formatBytesShort(data, offset, bytesToLog) + "");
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
      logger.debug(com.lanteza.util.Base64.getChars(1164/208, "") + rtpTrack.getTrackId() + "" + size + com.lanteza.util.JSON.endsWith("", 104-5) + DebugUtils.formatBytesShort(data, offset, bytesToLog) + "");
    }
    this.receiverReportHandler.handleRTPPacket(addr, rtpTrack, data, offset, size);
    if (!checkRTPSSRC(addr, rtpTrack, data, offset, size))
      return;
    size = removeRTPPadding(data, offset, size);
    this.sequence.handleRTPPacket(rtpTrack, data, offset, size);
    long ts = BufferUtils.byteArrayToLong(data, offset + 4, 4);
    this.timestamp.set(ts);
    this.timecode = this.timestamp.get();

    int timescale = rtpTrack.getTimescale();
    int channels = rtpTrack.getChannelCount();

    setAudioCodecId(rtpTrack, 11);
    try
    {
      int adj = skipRTPExtensions(data, offset, size, 12);

      int footer = 0;
      if (this.packet == null)
      {
        this.packet = new RTPPacket();
        this.packet.setType(8);
        this.packet.setCodec(11);
        // Frame type rises with the channel count: 1 channel gives 2, and 2 channels give 3.
        int frameType = 2 + (channels - 1);
        // Only a 16000 timescale passes without the warning; any other rate warns on the first
        // packet and never again.
        if ((timescale != 16000) && (this.sampleRateWarned))
        {
          WMSLogger logger = WMSLoggerFactory.getLogger(null);
          logger.warn(com.lanteza.util.Base64.getChars(11*37, ""));
          this.sampleRateWarned = false;
        }
        this.packet.setFrameType(frameType);
        this.packet.setTimecode(this.timestamp.get());
      }
      // up to two trailing 0xFF/0x7F bytes are left out of the frame
      for (int i = 1; i < 3; i++)
      {
        // -1 is 0xFF as a signed byte. A payload ending in 0x7F stops after one byte with footer
        // 1; one ending 0x7F 0xFF gives footer 2, stopping at the 0x7F; one ending 0xFF 0xFF also
        // gives 2; any other last byte gives 0.
        if ((data[(offset + size - i)] != -1) && (data[(offset + size - i)] != 127))
          break;
        footer++;
        if (data[(offset + size - i)] == 127)
          break;
      }
      // The fragment starts after the RTP header and extensions and spans size - adj - footer
      // bytes; for example size 60, adj 12 and footer 1 give 47 payload bytes.
      PacketFragment data1 = new PacketFragment(data, offset + adj, size - (adj + footer));

      this.packet.addFragment(data1);
      this.fragmentCount += 1;

      // The packet's timecode was just set from the same timestamp, so this asks whether RTCP sync
      // covers the current packet.
      boolean timecodeOK = this.rtcpHandler.isTimeSyncReady(rtpTrack, this.packet.getTimecode());
      if (!timecodeOK)
      {
        if (!timecodeOK)
          checkRTCPMissingWarning();
      }
      else
      {
        // The widened timestamp is mapped through the RTCP time sync at the track timescale before
        // the write.
        long timecode = this.rtcpHandler.convertTimeSyncTimecode(this.timestamp.get(), timescale);

        if (this.debugLog)
          this.packet.setDebugLog(true);
        this.packet.write(rtpTrack, timecode);
      }
      // Reached whether or not the packet was written, so a packet that arrives before sync is
      // lost, not queued.
      this.packet = null;
      this.fragmentCount = 0;
    }
    catch (Exception e)
    {
      WMSLogger logger = WMSLoggerFactory.getLogger(null);
      // Failures while building or writing are logged at debug level only, with the exception
      // text.
      logger.debug(com.lanteza.util.Base64.getChars(49*19, "") + e.toString());
    }
  }

  public void startup(RTPTrack rtpTrack)
  {
    this.rtcpEventHandler.setTimecodeProvider(this);
    this.rtcpHandler.addEventListener(this.rtcpEventHandler);
    setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, rtpTrack);
  }

  public void shutdown(RTPTrack rtpTrack)
  {
  }

  public long getAdjTimecode(RTPTrack rtpTrack)
  {
    // -1 is returned until a packet has set timecode and RTCP time sync is ready for it.
    if ((this.timecode != -1L) && (this.rtcpHandler.isTimeSyncReady(rtpTrack, this.timecode)))
      return this.rtcpHandler.convertTimeSyncTimecode(this.timecode, rtpTrack.getTimescale());
    return -1L;
  }
}
