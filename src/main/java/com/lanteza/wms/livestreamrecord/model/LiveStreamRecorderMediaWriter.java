/*
 * Records a live stream by polling the stream's buffered play packets and handing them to a media
 * writer chosen by type. A worker thread drives work(), which runs under writeLock. It picks a
 * start packet, rebases each packet's absolute timecode onto the recording timeline, and queues
 * audio, video and data packets in WriterContext. It then flushes them once per pass. lastSeq
 * remembers the last packet taken, so each pass resumes after it. Publish and unpublish events
 * flush or reopen the writer and reset per-publish state, keeping the last output timecode as an
 * offset. Segmenting and split requests only log a warning.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveStreamRecorderMediaWriter extends LiveStreamRecorderBase {
	private static final Class<LiveStreamRecorderMediaWriter> loggerClass = LiveStreamRecorderMediaWriter.class;

	/**
	 * Batches one pass of packets as parallel buffer and timecode lists per kind; index n of each
	 * buffer list pairs with index n of the matching timecode list.
	 */
	class WriterContext {
		LiveStreamRecorderMediaWriter owner = LiveStreamRecorderMediaWriter.this;
		List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>(), videoBuffers = new ArrayList<ByteBuffer>(), dataBuffers = new ArrayList<ByteBuffer>();
		List<Long> audioTimecodes = new ArrayList<Long>(), videoTimecodes = new ArrayList<Long>(), dataTimecodes = new ArrayList<Long>();
		int packetCount;

		public void addAudio(ByteBuffer data, long timecode) {
			audioBuffers.add(data);
			audioTimecodes.add(new Long(timecode));
			packetCount++;
		}

		public void addVideo(ByteBuffer data, long timecode) {
			videoBuffers.add(data);
			videoTimecodes.add(new Long(timecode));
			packetCount++;
		}

		public void addData(ByteBuffer data, long timecode) {
			dataBuffers.add(data);
			dataTimecodes.add(new Long(timecode));
			packetCount++;
		}

		/**
		 * Forwards the batch only when a writer exists and there is something to write, or when
		 * flushStream asks the writer to flush anyway. It always clears needsHeader and empties
		 * the lists, so a batch is never written twice.
		 */
		final void flush(boolean flushStream) {
			if (owner.mediaWriter != null && (packetCount > 0 || flushStream)) {
				owner.mediaWriter.writePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, owner.needsHeader, flushStream);
			}
			owner.needsHeader = false;
			packetCount = 0;

			audioBuffers.clear();
			videoBuffers.clear();
			dataBuffers.clear();
			audioTimecodes.clear();
			videoTimecodes.clear();
			dataTimecodes.clear();
		}
	}

	/**
	 * Added to every rebased timecode; it is non-zero only after a republish, when resetState
	 * copies the previous outputTimecode here.
	 */
	private long timecodeOffset = 0;
	private long startTimecode = -1;
	private boolean waitForKeyFrame = true;
	private long lastSeq = -1;
	private long outputTimecode = -1;
	private int videoPacketCount = 0;
	private int mediaPacketCount = 0;
	private boolean needAudioConfig = true;
	private boolean needVideoConfig = true;
	/**
	 * Package-visible so WriterContext can pass it to writePackets and clear it after the first
	 * flush.
	 */
	boolean needsHeader = true;

	private WriterContext writerContext = new WriterContext();
	private IMediaWriter mediaWriter = null;

	private String mediaWriterType = null;

	public void setMediaWriterType(String mediaWriterType) {
		this.mediaWriterType = mediaWriterType;
	}

	/**
	 * Flushes with flushStream true before dropping the reference, so packets queued in the last
	 * pass reach the writer.
	 */
	private final void closeWriter() {
		writerContext.flush(true);
		mediaWriter = null;
	}

	/**
	 * The append flag is set on the stream before the writer is created from the virtual host's
	 * writer set and mediaWriterType.
	 */
	private final void openWriter(boolean isAppend) {

		stream.setAppend(isAppend);
		mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), mediaWriterType, stream);
		mediaWriter.setVersionFile(isVersionFile());
		mediaWriter.setWaitForVideoKeyFrame(waitForKeyFrame);

	}

	/**
	 * quit is called under writeLock, but the polling wait runs outside it, since work() also
	 * takes writeLock.
	 */
	private final void stopWorker(boolean isWait) {
		synchronized (writeLock) {
			// stop the current worker
			if (worker != null) {
				worker.quit();
			}
		}

		if (worker != null && isWait) {
			while (worker.running())
				try {
					Thread.sleep(1);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(loggerClass).error(this.contextStr + JSON.endsWith("", -19 - -36), e);
				}
		}
		setRecorderState(0);
	}

	@Override
	public void startRecording(IMediaStream stream, boolean isAppend) {
		this.startRecording(stream, null, isAppend, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String recordPath, boolean isAppend) {
		this.startRecording(stream, recordPath, isAppend, null);
	}

	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String recordPath, Map<String, Object> metaDataMap, long durationMS) {
		WMSLoggerFactory.getLogger(loggerClass).warn(this.contextStr + Base64.getChars(296 / 50, ""));
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String recordPath, Map<String, Object> metaDataMap, long durationMS) {
		WMSLoggerFactory.getLogger(loggerClass).warn(this.contextStr + Base64.getChars(35 * 59, ""));
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String recordPath, Map<String, Object> metaDataMap, String segmentSchedule) {
		WMSLoggerFactory.getLogger(loggerClass).warn(this.contextStr + Base64.getChars(23 * 15, ""));
	}

	@Override
	public void startRecording(IMediaStream stream, String recordPath, boolean isAppend, Map<String, Object> metaDataMap, int durationMS) {
		WMSLoggerFactory.getLogger(loggerClass).warn(this.contextStr + JSON.endsWith("", -23 - -26));
	}

	@Override
	public void startRecording(IMediaStream stream, String recordPath, boolean isAppend, Map<String, Object> metaDataMap) {

		// Any earlier worker is told to quit without waiting and its queued packets are flushed
		// before the new target file is set up.
		try {
			stopWorker(false);
			worker = null;
			closeWriter();

			this.stream = stream;
			setAppendFile(isAppend);
			if (recordPath == null)
				setFilePath(stream.getStreamFileForWrite().getAbsolutePath());
			else
				setFilePath(recordPath);

			currentOutputFile = this.getFilePath();

			// The notifier forwards the stream's publish events to onPublish and onUnPublish; it
			// is only attached when streamRecorder is null.
			if (streamRecorder == null) {
				streamNotifier = new LiveStreamRecordActionNotifier(this);

				this.stream.addClientListener(streamNotifier);
			}

			// Timeline fields start fresh, so the first work pass searches for a new start packet
			// and writes from time zero with no offset.
			startTimecode = -1;
			waitForKeyFrame = true;
			lastSeq = -1;
			outputTimecode = -1;
			timecodeOffset = 0;
			videoPacketCount = 0;
			mediaPacketCount = 0;

			openWriter(isAppendFile());

			worker = new LiveStreamRecorderWorker(this);
			worker.setDaemon(true);
			worker.start();
		} catch (Exception e) {
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr + Base64.getChars(233 / 54, ""), e);
		}
	}

	@Override
	public void stopRecording() {
		try {
			if (this.getSegmentSchedule() != null)
				this.getSegmentSchedule().stop();
			stopWorker(true);
			worker = null;
		} catch (Exception e) {
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.endsWith("", 1311 / 221), e);
		}
	}

	@Override
	public void splitRecordingNow() {
		WMSLoggerFactory.getLogger(loggerClass).warn(this.contextStr + Base64.getChars(57 * 45, ""));
	}

	// ///////////////////////////////////////////////////////////////////////
	// resets the per-publish state; the last output timecode is kept as the
	// offset so a republished stream continues the recorded timeline.
	// ///////////////////////////////////////////////////////////////////////
	private final void resetState() {
		// Nested synchronization is harmless here because Java monitors are reentrant and
		// onPublish and onUnPublish already hold writeLock.
		synchronized (writeLock) {
			if (outputTimecode != -1)
				timecodeOffset = outputTimecode;

			startTimecode = -1;
			waitForKeyFrame = true;
			lastSeq = -1;
			outputTimecode = -1;
			videoPacketCount = 0;
			mediaPacketCount = 0;
			needAudioConfig = true;
			needVideoConfig = true;
			needsHeader = true;
		}
	}

	@Override
	public void onPublish() {
		debug(loggerClass, Base64.getChars(84 + 61, ""));
		// The writer is reopened in append mode so a republished stream continues the same file,
		// its timecodes shifted by timecodeOffset.
		synchronized (writeLock) {
			resetState();
			openWriter(true);
		}
	}

	@Override
	public void onUnPublish() {
		debug(loggerClass, JSON.endsWith("", 61 * 3));
		// Closing first flushes pending packets, and only then does resetState read outputTimecode
		// into timecodeOffset.
		synchronized (writeLock) {
			closeWriter();
			resetState();
		}
	}

	@Override
	public void workStop() {
		synchronized (writeLock) {
			closeWriter();
		}

		// The listener is removed after the writer is closed, so no publish event can reopen the
		// writer during shutdown.
		if (streamNotifier != null) {
			this.stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}

	protected List<AMFPacket> getPlayPackets() {
		return this.stream.getPlayPackets();
	}

	@Override
	public void work() {
		synchronized (writeLock) {
			try {
				setRecorderState(1);

				if (stream == null || mediaWriter == null)
					return;

				// grab the play packet array
				List<AMFPacket> playPackets = getPlayPackets();
				if (playPackets == null)
					return;
				int playPacketCount = playPackets.size();
				if (playPacketCount == 0)
					return;
				AMFPacket amfPacket = null;
				// get the seq number count of the first packet
				long firstPacketSeq = playPackets.get(0).getSeq();

				// get the array index of the last packet recorded
				int playPacketIndex = (lastSeq == -1) ? 0 : (int) (lastSeq - firstPacketSeq + 1);
				if (playPacketIndex < 0)
					playPacketIndex = 0;

				if (playPacketIndex < playPacketCount) {
					// find the start timecode if we haven't already
					if (startTimecode == -1) {
						AMFPacket packet;
						// Scans from the newest packet backwards. With start-on-key-frame off, the
						// newest audio or video packet becomes the start. Otherwise the scan
						// continues to the newest video key frame. If no video has been counted
						// and more than 20 media packets have been seen, the current audio packet
						// is used instead. The counters are fields, so they build up across passes
						// until resetState.
						for (int i = playPacketCount - 1; i >= 0; i--) {
							packet = playPackets.get(i);

							int packetType = packet.getType();
							if (packetType == 9 || packetType == 8) {
								mediaPacketCount++;
								if (!this.isStartOnKeyFrame()) {
									playPacketIndex = i;
									startTimecode = packet.getAbsTimecode();
									break;
								}

								if (packetType == 9) {
									videoPacketCount++;
									// we need to start on the key frame to insure
									// we get video config data
									if (FLVUtils.isVideoKeyFrame(packet)) {
										playPacketIndex = i;
										startTimecode = packet.getAbsTimecode();
										break;
									}
								} else if (videoPacketCount == 0 && mediaPacketCount > 20) {
									// no video packets so start without a keyframe
									playPacketIndex = i;
									startTimecode = packet.getAbsTimecode();
									break;
								}
							}
						}
					}

					// While no start is found, nothing is queued and the pass only flushes an
					// empty batch.
					if (startTimecode >= 0) {
						for (int i = playPacketIndex; i < playPacketCount; i++) {

							amfPacket = playPackets.get(i);

							int packetType = amfPacket.getType();

							// lastSeq advances even for packets that are skipped below, so they
							// are not looked at again on the next pass.
							lastSeq = amfPacket.getSeq();
							boolean hasPacketData = true;
							int packetSize = amfPacket.getSize();

							if (isRecordData() || (packetType == 9 || packetType == 8)) {
								hasPacketData = true;

								// don't bother storing past frame command packets
								if (packetType == 9 && packetSize >= 2) {
									int h264HeaderByte = amfPacket.getFirstByte();
									int h264PacketTypeByte = amfPacket.getSecondByte();
									// Only two-byte video packets with these header and type bits
									// count as frame commands; larger packets are always kept.
									if (packetSize == 2 && (h264HeaderByte & 0x50) == 0x50 && (h264PacketTypeByte == 0 || h264PacketTypeByte == 1)) {
										hasPacketData = false;
									}
								}

								if (hasPacketData) {
									long currentTimecode = amfPacket.getAbsTimecode();
									long time = currentTimecode - startTimecode;
									// Packets stamped before the start point are dropped rather
									// than written with a negative time.
									if (time < 0)
										continue;

									// Example: start 5000, packet 5400 and offset 12000 after a
									// republish give an output timecode of 12400.
									outputTimecode = (time + timecodeOffset);

									if (packetType == 8) {
										// On the first audio packet after a reset, the stream's
										// codec config packet is queued ahead of it for the codec
										// id checked here. The flag is cleared even if the codec
										// differs or the lookup fails, so this happens once per
										// publish.
										if (needAudioConfig) {
											int audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
											if (audioCodec == 10) {
												try {
													AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
													if (audioConfigPacket != null)
														writerContext.addAudio(audioConfigPacket.getDataBuffer(), outputTimecode);
												} catch (Exception e) {
													setRecorderState(-1, e.getLocalizedMessage());
													WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.endsWith("", 2 + 42), e);
												}
											}
											needAudioConfig = false;
										}
									} else if (packetType == 9) {
										// Same one-time config step for video, for the two codec
										// ids checked, queued with the same output timecode as the
										// packet.
										if (needVideoConfig) {
											int videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
											if (videoCodec == 7 || videoCodec == 12) {
												try {
													AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
													if (videoConfigPacket != null)
														writerContext.addVideo(videoConfigPacket.getDataBuffer(), outputTimecode);
												} catch (Exception e) {
													setRecorderState(-1, e.getLocalizedMessage());
													WMSLoggerFactory.getLogger(loggerClass).error(contextStr + Base64.getChars(1229 / 246, ""), e);
												}
											}
											needVideoConfig = false;
										}
									}

									// For these data types the helper returns a copy stamped with
									// the output timecode; on null the original packet is kept.
									if (packetType == 18 || packetType == 15) {
										AMFPacket timedPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, outputTimecode);
										if (timedPacket != null)
											amfPacket = timedPacket;
									}

									switch (packetType) {
										case 8:
											writerContext.addAudio(amfPacket.getDataBuffer(), outputTimecode);
											break;
										case 9:
											writerContext.addVideo(amfPacket.getDataBuffer(), outputTimecode);
											break;
										default:
											writerContext.addData(amfPacket.getDataBuffer(), outputTimecode);
											break;
									}
								}
							}
						}
					}
					// One flush per pass, so each writePackets call receives everything gathered
					// since lastSeq.
					writerContext.flush(false);
				}
			} catch (Exception e) {
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.endsWith("", 823 / 145) + getStreamName() + JSON.endsWith("", 7 * 19) + getCurrentFile(), e);
				// Any exception stops the worker after the error state is recorded, so a failing
				// stream is not retried every pass.
				worker.quit();
			}
		}
	}

}
