/*
 * Serialises media packets, metadata and control commands for the live stream transcoders of one
 * stream onto a thread pool. The producer methods add a command to a shared queue under a lock,
 * and they submit this runnable only when no run is already scheduled. run drains the queue in
 * batches and submits itself again if items remain. Each command goes to every named transcoder
 * the stream still reports, and per-transcoder codec state is used to detect codec changes and to
 * inject stored codec configuration before media. Forwarding, close and shutdown calls reach a
 * transcoder only while its license holder is valid.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{

	/**
	 * One queued command. type selects how run handles it; packet, timecode and flag are read only
	 * for media and metadata commands.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		/**
		 * Carries the isModified argument of handleOnMetadata through to the transcoder.
		 */
		boolean flag = false;
		int type = COMMAND_PACKET;

		public PacketHolder(int type)
		{
			this.type = type;
		}

		public PacketHolder(AMFPacket amfPacket)
		{
			this.packet = amfPacket;
			this.type = COMMAND_PACKET;
		}

		public PacketHolder(AMFPacket amfPacket, long timecode, boolean isModified)
		{
			this.packet = amfPacket;
			this.timecode = timecode;
			this.flag = isModified;
			this.type = COMMAND_ONMETADATA;
		}

	}

	/**
	 * Per-transcoder state kept across run invocations in transcoderInfos, keyed by transcoder
	 * name.
	 */
	class TranscoderInfo
	{
		/**
		 * Both flags stay true until a codec configuration has been handled for that media type.
		 * reset sets them back to true, so the configuration is sent again after a reset or codec
		 * change.
		 */
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;
		/**
		 * -1 means no non-empty packet of that type has been seen yet. The first such packet
		 * records its codec, and later packets are compared with it.
		 */
		int videoCodec = -1;
		int audioCodec = -1;

		final void reset()
		{
			needAudioConfig = true;
			needVideoConfig = true;
			audioCodec = -1;
			videoCodec = -1;
		}

	}

	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;
	public static final int COMMAND_SHUTDOWN = 5;
	
	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamTranscoder> transcoders = null;
	/**
	 * Accessed only from run, where only one invocation processes commands at a time, so it is not
	 * guarded by lock.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();

	/**
	 * Pending commands in arrival order. It is guarded by lock together with scheduled.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True while a run is submitted or processing. Producers submit a new run only when it is
	 * false, so concurrent calls do not start parallel processing.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Number of commands one run processes before it gives the pool thread back. Any leftover
	 * commands go to a newly submitted run.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	/**
	 * Snapshot of the map's keys. run looks each name up on the stream for every command, so a
	 * transcoder the stream no longer returns is skipped.
	 */
	private List<String> transcoderNames = new ArrayList<String>();
	
	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * Until this is called, transcoderNames is empty and run drops every command. Each call
	 * replaces the whole name list, and a null map fails on keySet.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> transcoders)
	{
		this.transcoders = transcoders;
		transcoderNames.clear();
		transcoderNames.addAll(transcoders.keySet());
	}
	
	/**
	 * Queues a reset command, which clears each transcoder's codec state and resets its stream.
	 * Like the other producer methods, it submits run only if none is pending.
	 */
	public void resetTimecodes()
	{
		boolean execute = false;
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(LiveStreamTranscoderRunner.COMMAND_RESETSTREAM));
			if (!scheduled)
			{
				scheduled = true;
				execute = true;
			}
		}
		
		// The submission happens outside the lock, so the lock is not held while the pool accepts
		// the task.
		if (execute)
			threadPool.execute(this);
	}
	
	/*
	 *  Queues a received onMetaData packet for the transcoders.
	 */
	public void handleOnMetadata(AMFPacket amfPacket, long timecode, boolean isModified)
	{
		boolean execute = false;
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(amfPacket, timecode, isModified));
			if (!scheduled)
			{
				scheduled = true;
				execute = true;
			}
		}
		if (execute)
			threadPool.execute(this);
	}

	/**
	 * Queues one media packet. Packets reach the transcoders in the order of these calls.
	 */
	public void handlePacket(AMFPacket amfPacket)
	{
		boolean execute = false;
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(amfPacket));
			if (!scheduled)
			{
				scheduled = true;
				execute = true;
			}
		}
		if (execute)
			threadPool.execute(this);
	}

	/**
	 * Queues a close command. For each transcoder, run clears its codec state and calls close when
	 * the license is valid.
	 */
	public void close()
	{
		boolean execute = false;
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!scheduled)
			{
				scheduled = true;
				execute = true;
			}
		}
		if (execute)
			threadPool.execute(this);
	}

	/**
	 * Queues a shutdown command, which releases each transcoder's license slot, unregisters it
	 * from the server and shuts it down. The runner keeps draining any commands that follow.
	 */
	public void shutdown()
	{
		boolean execute = false;
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_SHUTDOWN));
			if (!scheduled)
			{
				scheduled = true;
				execute = true;
			}
		}
		if (execute)
			threadPool.execute(this);
	}
	
	@Override
	public void run()
	{
		// Holds the command taken in the current iteration.
		PacketHolder amfPacket = null;

		int cycleCount = 0;

		String streamName = stream.getName();
		MediaStreamMap streams = stream.getStreams();
		String streamInstance = streams.getAppInstance().getContextStr()+""+streamName;

		while (true)
		{
			try
			{
				boolean done = false;
				boolean rescheduled = false;
				synchronized (lock)
				{
					// cycleCount also counts the final iteration that hits the limit. With
					// maxCycleCount 20, iterations 1 to 20 each take a command and iteration 21
					// ends the run.
					cycleCount++;
					if (cycleCount > maxCycleCount)
						done = true;
					else if (packetQueue.size() > 0)
						amfPacket = packetQueue.remove(0);
					else
						done = true;

					// On exit the flag is cleared. If commands remain because the limit was
					// reached, the flag is set again and a new run is submitted, so leftover
					// commands always get a scheduled run.
					if (done)
					{
						scheduled = false;
						if (packetQueue.size() > 0)
						{
							rescheduled = true;
							scheduled = true;
						}
					}
				}

				// Submitting before the break lets the next batch start on another pool thread
				// while this one returns.
				if (rescheduled)
					threadPool.execute(this);

				if (done)
					break;

				try
				{
					if (amfPacket != null)
					{
						for(String transcoderName : transcoderNames)
						{
							ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(transcoderName);
							if(liveStreamTranscoder == null)
								continue;

							// State is created the first time a transcoder receives a command.
							TranscoderInfo transcoderInfo = transcoderInfos.get(transcoderName);
							if(transcoderInfo == null)
							{
								transcoderInfo = new TranscoderInfo();
								transcoderInfos.put(transcoderName,transcoderInfo);
							}
							
							if (amfPacket.type == COMMAND_PACKET)
							{
								boolean firstPacket = false;

								int amfType = amfPacket.packet.getType();
								
								// codec has changed
								if(amfType == IVHost.CONTENTTYPE_AUDIO)
								{
									// Empty packets are ignored for codec tracking. Example:
									// audioCodec holds 10 and a packet with codec 2 arrives, so
									// firstPacket becomes true. The reset sets audioCodec back to
									// -1, and the next non-empty audio packet records 2.
									if(amfPacket.packet.getSize() > 0)
									{
										int audioCodec = FLVUtils.getAudioCodec(amfPacket.packet);
										if(transcoderInfo.audioCodec < 0)
											transcoderInfo.audioCodec = audioCodec;
										else if(transcoderInfo.audioCodec != audioCodec)
											firstPacket = true;
									}
								}
								else if(amfType == IVHost.CONTENTTYPE_VIDEO && amfPacket.packet.getSize() > 0)
								{
									int videoCodec = FLVUtils.getVideoCodec(amfPacket.packet);
									if(transcoderInfo.videoCodec < 0)
										transcoderInfo.videoCodec = videoCodec;
									else if(transcoderInfo.videoCodec != videoCodec)
										firstPacket = true;
								}
								
								// A codec switch resets the transcoder before this packet is
								// forwarded, so the configuration for the new codec is requested
								// again below.
								if (firstPacket)
								{
									resetTranscoder(liveStreamTranscoder, transcoderInfo);
								}

								AMFPacket sendPacket = null;
								// Only the branch matching this packet's type runs, and it clears
								// that type's flag. An empty packet restores the flag, so the next
								// packet tries again.
								if (transcoderInfo.needAudioConfig || transcoderInfo.needVideoConfig)
								{
									if (transcoderInfo.needAudioConfig && amfType == IVHost.CONTENTTYPE_AUDIO)
									{
										transcoderInfo.needAudioConfig = false;

										if(amfPacket.packet.getSize() <= 0)
											transcoderInfo.needAudioConfig = true;
										else if (FLVUtils.getAudioCodec(amfPacket.packet) == 10 && !FLVUtils.isAudioCodecConfig(amfPacket.packet))	// AAC
										{
											// A non-config AAC frame with its configuration still
											// pending gets the stored config packet for its
											// timecode injected first. If none is stored, the flag
											// stays set and the frame is forwarded alone. A packet
											// that is itself config only clears the flag.
											sendPacket = stream.getAudioCodecConfigPacket(amfPacket.packet.getAbsTimecode());
											if (sendPacket == null)
												transcoderInfo.needAudioConfig = true;
										}
									}
									else if (transcoderInfo.needVideoConfig && amfType == IVHost.CONTENTTYPE_VIDEO)
									{

										transcoderInfo.needVideoConfig = false;
										
										if(amfPacket.packet.getSize() <= 0)
											transcoderInfo.needVideoConfig = true;
										else
										{
											int videoCodec = FLVUtils.getVideoCodec(amfPacket.packet);
											// H.264 or HEVC
											if ((videoCodec == 7 || videoCodec == 12) && !FLVUtils.isVideoCodecConfig(amfPacket.packet))
											{
												// Video codecs 7 and 12 follow the same rule as AAC
												// audio.
												sendPacket = stream.getVideoCodecConfigPacket(amfPacket.packet.getAbsTimecode());
												if (sendPacket == null)
													transcoderInfo.needVideoConfig = true;
											}
										}
									}
								}

								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								
								if (sendPacket != null)
								{
									// The stored config is copied and stamped with the current
									// packet's timecode, so it arrives in step with the media it
									// precedes. The stored object itself is not re-timestamped.
									AMFPacket newSendPacket = new AMFPacket(sendPacket.getType(), sendPacket.getSrc(), sendPacket.getSize());
									newSendPacket.setAbsTimecode(amfPacket.packet.getAbsTimecode());
									newSendPacket.addData(sendPacket.getData(), 0, sendPacket.getSize());
									// Without a valid license, neither the injected config nor the
									// packet is forwarded, but the codec state above is still
									// updated.
									if (licenseHolder != null && licenseHolder.isValid())
										liveStreamTranscoder.handlePacket(stream, newSendPacket);
								}

								if (licenseHolder != null && licenseHolder.isValid())
									liveStreamTranscoder.handlePacket(stream, amfPacket.packet);
							}
							else if (amfPacket.type == COMMAND_ONMETADATA)
							{
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								
								if (licenseHolder != null && licenseHolder.isValid())
									liveStreamTranscoder.handleOnMetadata(stream, amfPacket.packet, amfPacket.timecode, amfPacket.flag);
							}
							else if (amfPacket.type == COMMAND_RESETSTREAM)
							{
								resetTranscoder(liveStreamTranscoder, transcoderInfo);
							}
							else if (amfPacket.type == COMMAND_CLOSE)
							{
								try
								{
									// Codec state is cleared before the license check, so it
									// resets even when close is not forwarded. A failing close is
									// logged, and the loop moves on to the next transcoder.
									transcoderInfo.reset();
									
									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									
									if (licenseHolder != null && licenseHolder.isValid())
										liveStreamTranscoder.close(stream);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.endsWith("",300/46), e);
								}
							}
							else if (amfPacket.type == COMMAND_SHUTDOWN)
							{
								// License validity is read before the slot is released below,
								// because it decides whether the transcoder is shut down at the
								// end.
								boolean isLicenseValid = false;

								try
								{
									transcoderInfo.reset();
									
									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									
									if (licenseHolder != null && licenseHolder.isValid())
										isLicenseValid = true;
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.getChars(13*17,""), e);
								}

								// release the license counter slot and verify the derived key
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (licenseHolder != null)
								{
									try
									{
										// Derives a key from ModuleConnect.lc and a value in
										// MediaStreamBase.sinfo, and passes it when disconnecting
										// the holder from the connect-type-1 license counter. It
										// then derives the key again and compares the two byte by
										// byte.
										IApplicationInstance appInstance = stream.getStreams().getAppInstance();
										
										int connectType = 1;

										BigInteger bi_notify = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(26-22,""));
										BigInteger bi_notify2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("",75+90));
										
										byte[] notify = bi_notify.toByteArray();
										byte[] notify2 = bi_notify2.toByteArray();
										
										byte[] modlc = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, modlc, 0, ModuleConnect.lc.length);
										// Each byte is XORed with a wrapped, offset index.
										// Example: with notify of length 4, byte 0 uses notify[3]
										// and byte 1 uses notify[0].
										for(int j=0;j<modlc.length;j++)
										{
											modlc[j]^=notify[(j+11)%notify.length];
										}

										// The server's license counter for this connect type is
										// held as a monitor while the application instance's
										// counter disconnects the holder.
										synchronized(Server.getInstance().getLicenseCounter(connectType))
										{
											((ApplicationInstance)appInstance).getLicenseCounter(connectType).disconnect(licenseHolder, modlc);
										}
										
										byte[] modlc2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, modlc2, 0, ModuleConnect.lc.length);
										
										for(int j=0;j<ModuleConnect.lc.length;j++)
										{
											byte b1 = modlc2[j];
											byte b2 = modlc2[j]^=notify[(j+11)%notify.length];
											byte b3 = modlc2[j]^=notify2[(j+8)%notify2.length];
											
											// On the first differing byte, the values are logged
											// and the process exits with status 1.
											if(modlc[j] != modlc2[j])
											{
												WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -53-9)
														+j+JSON.endsWith("", 19*39)+modlc[j]+JSON.endsWith("", -63 - -40)+modlc2[j]
																+JSON.endsWith("", 1338/236)+
																b1+""+b2+""+b3+""+
																Base64.getChars(37*57, "")+
																notify.length+""+notify2.length+Base64.getChars(37*25, "")+modlc.length+""+ModuleConnect.lc.length+""+modlc2.length+"");
												System.exit(1);
												
											}
										}
									}
									catch(Exception e)
									{
										// Failures here are ignored, so unregistering and shutdown
										// still run.
										;
									}
								}

								try
								{
									// Derives the key the same way, passes it to the server when
									// unregistering the transcoder, then compares it again byte by
									// byte, exiting the process on a mismatch.
									BigInteger bi_notify = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(9*11,""));
									BigInteger bi_notify2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(35*47,""));
									byte[] notify = bi_notify.toByteArray();
									byte[] notify2 = bi_notify2.toByteArray();
									byte[] modlc = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, modlc, 0, ModuleConnect.lc.length);
									for(int j=0;j<modlc.length;j++)
									{
										modlc[j]^=notify[(j+11)%notify.length];
									}
									Server server = Server.getInstance();
									server.unregisterLiveStreamTranscoder(liveStreamTranscoder, modlc);
									if(modlc != null)
									{
										byte[] modlc2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, modlc2, 0, ModuleConnect.lc.length);
										for(int j=0;j<ModuleConnect.lc.length;j++)
										{
											modlc2[j]^=notify[(j+11)%notify.length];
											modlc2[j]^=notify2[(j+13)%notify2.length];
											if(modlc2[j] != modlc[j])
											{
												WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.endsWith("",53-44) + modlc[j] + "" + modlc2[j]);
												System.exit(1);
											}
										}
									}
								}
								catch(Exception e)
								{
									;
								}
								
								try
								{
									// SHUTDOWN
									if(isLicenseValid)
									{
										// Shutdown and the destroy notification to the application
										// instance happen only if the license was valid before the
										// slot was released.
										liveStreamTranscoder.shutdown(stream);
										stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.getChars(1090/252,""), e);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// A failure in one command is logged here, and the loop continues with the
					// next command.
					WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.getChars(19*17,""), e);
				}

			}
			catch (Exception e)
			{
				// Failures in the queue handling are logged, and the loop continues instead of
				// ending the run.
				WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.getChars(63*39,""), e);
			}
		}

	}

	/**
	 * Always clears the codec state so configuration is sent again, but calls resetStream only
	 * under a valid license.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder transcoder, TranscoderInfo info)
	{
		// clear codec configuration flags and codec ids
		info.reset();

		LicenseHolder licenseHolder = transcoder.getLicenseHolder();
		
		if (licenseHolder != null && licenseHolder.isValid())
			transcoder.resetStream(stream);
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	/**
	 * run reads this on every iteration, so a change also affects a batch already in progress.
	 */
	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}
}
