/*
 * Moves each decoded video frame into the encoder buffers through the native session and applies
 * pending overlays, destination rectangles and padding first. The frame is popped under the
 * session-video lock only when an encoder frame slot is also free. The transfer runs outside the
 * lock, either directly or split across pooled ParallelRunner tasks, one per true encode, with a
 * countLock counter as the join. Afterwards it issues any pending frame grabs. Under the lock it
 * then advances the decoder and encoder counters and hands the frame to every non-pass-through
 * encoder worker.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;
	/**
	 * Taken once in init, this fixes how many ParallelRunner slots exist.
	 */
	private int trueVideoEncodeCount = 0;

	private boolean multiThreadScaler = true;
	private ThreadPool threadPool = null;
	private Object countLock = new Object();
	/**
	 * Count of parallel transfers still running for the current frame. It is guarded by countLock,
	 * not by lock.
	 */
	private int pendingRunnerCount = 0;
	private ParallelRunner[] parallelRunners = null;

	/**
	 * One native transfer for a single runner index. The fields are set by run before each submit,
	 * and one instance per index is reused every frame.
	 */
	class ParallelRunner implements Runnable
	{
		int runnerIndex = -1;
		TranscoderDecodedFrame decodedFrame = null;
		long encoderFrameNumber = 0;

		public ParallelRunner(int runnerIndex)
		{
			this.runnerIndex = runnerIndex;
		}

		@Override
		public void run()
		{
			try
			{
				// Both counters are taken modulo their buffer's frame total; with 4 decoder
				// frames, decoderNextFrame 10 maps to slot 2.
				nativeSession.videoDecoderTransferFrameSingle(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderFrameNumber
						% sessionVideo.getEncoderTotalFrames(), runnerIndex);
				doNativeLogging();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).error(Base64.getChars(62 - 17, "") + getContextStr() + JSON.endsWith("", 52 + 84), e);
			}
			// The decrement and notify happen even after an exception, so the waiting run loop is
			// always released.
			synchronized (countLock)
			{
				pendingRunnerCount--;
				countLock.notify();
			}
		}
	};

	public TranscoderWorkerVideoScaler()
	{
		super();
	}

	public void init(LiveStreamTranscoder transcoder, TranscoderStreamSourceVideo liveVideo)
	{
		this.contextStr = transcoder.getContextStr();
		super.init(transcoder);
		sessionVideo = this.transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
		this.sourceVideo = liveVideo;
		videoDecoderWorker = this.transcodingSession.getVideoDecoderWorker();
		videoEncoderWorkers = this.transcodingSession.getVideoEncoderWorkers();
		trueVideoEncodeCount = transcoder.getTranscodingStream().getCountOfTrueVideoEncodes();

		// The parallel path is used only when there are two or more true encodes. For example, 3
		// encodes give runners indexed 0, 1 and 2, and 1 encode uses the single transfer.
		if (multiThreadScaler && trueVideoEncodeCount > 1)
		{
			threadPool = transcoder.getAppInstance().getVHost().getHandlerThreadPool();
			parallelRunners = new ParallelRunner[trueVideoEncodeCount];
			for (int i = 0; i < parallelRunners.length; i++)
				parallelRunners[i] = new ParallelRunner(i);
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).info(JSON.endsWith("", -51 - -27) + getContextStr() + Base64.getChars(61 * 23, "") + trueVideoEncodeCount);
		}

	}

	public void addDecodedFrame(TranscoderDecodedFrame frame)
	{
		synchronized (this.lock)
		{
			// Queueing the frame then calling runIfNeeded under the same lock that isWorkWaiting
			// takes keeps the check consistent with the queue.
			sessionVideo.addScalerDecodedFrame(frame);
			runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long nextFrame)
	{
		synchronized (this.lock)
		{
			// Freeing an encoder slot may unblock a frame already queued, which is why runIfNeeded
			// follows.
			sessionVideo.markEncoderFrameDone(nextFrame);
			runIfNeeded();
		}
	}

	protected boolean isWorkWaiting()
	{
		synchronized (this.lock)
		{
			if (!active)
				return false;
			return sessionVideo.isScalerWorkWaiting();
		}
	}

	public void run()
	{
		int exceedCount = 0;
		while (true)
		{
			try
			{
				TranscoderDecodedFrame frame = null;
				boolean done = false;
				long encoderFrameNumber = -1;
				synchronized (this.lock)
				{
					// As in the other workers, at most maxCycleCount + 1 frames are processed per
					// run.
					if (this.active && exceedCount <= maxCycleCount)
					{
						encoderFrameNumber = sessionVideo.getEncoderNextFrame();
						// A negative value means no encoder slot is free, so no decoded frame is
						// popped and it stays queued.
						if (encoderFrameNumber < 0)
							done = true;
						else
						{
							frame = sessionVideo.popScalerDecodedFrame();
							if (frame == null)
								done = true;
							else
								exceedCount++;
						}
					}
					else
						done = true;

					if (done)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}

				// frameCount is read here and incremented only after the after-scale notification,
				// so both notifications see the same value.
				sessionVideo.notifyOnBeforeScaleFrame(sourceVideo, frameCount);

				if (sourceVideo.isOverlayAvailable())
				{
					Map<Integer, TranscoderVideoOverlayFrame> overlayFrames = sourceVideo.getAndClearPendingOverlays();
					Iterator<Integer> i = overlayFrames.keySet().iterator();
					while (i.hasNext())
					{
						int overlayIndex = i.next();
						TranscoderVideoOverlayFrame overlayFrame = overlayFrames.get(overlayIndex);
						// A null map entry clears that overlay index in the native decoder buffer.
						if (overlayFrame == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndex, null);
							continue;
						}
						if (!overlayFrame.isEnabled())
							continue;
						TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();
						// Frames for which a() is false are skipped without touching the native
						// overlay.
						if (!videoFrame.a())
							continue;
						// Any source or destination side under 4 pixels is logged and skipped, so
						// the previous overlay at that index stays in place.
						if (videoFrame.getWidth() < 4 || videoFrame.getDstWidth() < 4 || videoFrame.getHeight() < 4 || videoFrame.getDstHeight() < 4)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(
									Base64.getChars(53 * 13, "") + getContextStr() + "" + JSON.endsWith("", 926 / 161) + Base64.getChars(39 + 68, "")
											+ videoFrame.getWidth() + "" + videoFrame.getHeight() + Base64.getChars(-16 + 75, "")
											+ videoFrame.getDstWidth() + "" + videoFrame.getDstHeight());
							continue;
						}
						boolean isTransparent = overlayFrame.isTransparent();
						// A transparent overlay is passed as null, the same as clearing the index.
						nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndex, isTransparent ? null : videoFrame);
					}
				}
				// set dst rect on encoders
				List<TranscoderStreamDestination> dests = liveStreamTranscoder.getTranscodingStream().getDestinations();
				for (TranscoderStreamDestination dest : dests)
				{
					TranscoderStreamDestinationVideo destVideo = dest.getVideo();
					long frameSizeIndex = destVideo.getFrameSizeIndex();
					if (frameSizeIndex < 0)
						continue;
					// The rectangle and padding are pushed only when flagged as changed, and the
					// check clears the flag. A null array is passed through as null.
					if (destVideo.checkAndClearDidDstRectChange())
					{
						int[] inDstRect = destVideo.getDstRect();
						long[] dstRect = null;
						if (inDstRect != null)
						{
							// The four int values are widened into the long array the native call
							// takes.
							dstRect = new long[4];
							for (int i = 0; i < 4; i++)
							{
								dstRect[i] = inDstRect[i];
							}
						}
						nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, frameSizeIndex, dstRect);
					}

					if (destVideo.checkAndClearDidPaddingChange())
					{
						int[] inPadding = destVideo.getPadding();
						long[] dstPadding = null;
						if (inPadding != null)
						{
							dstPadding = new long[4];
							for (int i = 0; i < 4; i++)
								dstPadding[i] = inPadding[i];
						}
						nativeSession.videoEncoderBufferSetPadding(nativeObj, frameSizeIndex, dstPadding);
					}

					if (destVideo.isOverlayAvailable())
					{
						Map<Integer, TranscoderVideoOverlayFrame> overlayFrames = destVideo.getAndClearPendingOverlays();
						Iterator<Integer> i = overlayFrames.keySet().iterator();
						while (i.hasNext())
						{
							int overlayIndex = i.next();
							TranscoderVideoOverlayFrame overlayFrame = overlayFrames.get(overlayIndex);
							if (overlayFrame == null)
							{
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, overlayIndex, null);
								continue;
							}
							if (!overlayFrame.isEnabled())
								continue;
							TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();
							if (!videoFrame.a())
								continue;
							if (videoFrame.getWidth() < 4 || videoFrame.getDstWidth() < 4 || videoFrame.getHeight() < 4 || videoFrame.getDstHeight() < 4)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(
										Base64.getChars(28 - 8, "") + getContextStr() + JSON.endsWith("", 63 * 17) + videoFrame.getWidth() + "" + videoFrame.getHeight()
												+ JSON.endsWith("", 696 / 212) + videoFrame.getDstWidth() + "" + videoFrame.getDstHeight());
								continue;
							}
							boolean isTransparent = overlayFrame.isTransparent();
							nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, overlayIndex, isTransparent ? null : videoFrame);
						}
					}
				}

				if (multiThreadScaler && parallelRunners != null)
				{
					synchronized (countLock)
					{
						// The counter is set before any runner is submitted, so a runner finishing
						// early cannot drive it below the true pending count.
						pendingRunnerCount = parallelRunners.length;
					}
					for (int i = 0; i < parallelRunners.length; i++)
					{
						parallelRunners[i].encoderFrameNumber = encoderFrameNumber;
						parallelRunners[i].decodedFrame = frame;
						threadPool.execute(parallelRunners[i]);
					}

					// wait sits in a loop on the counter, so wakeups before every runner has
					// finished just wait again. This also ensures no runner is still using its
					// fields when they are reset for the next frame.
					while (true)
					{
						synchronized (countLock)
						{
							if (pendingRunnerCount <= 0)
								break;
							countLock.wait();
						}
					}
				}
				else
				{
					try
					{
						nativeSession.videoDecoderTransferFrame(nativeObj, frame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderFrameNumber
								% sessionVideo.getEncoderTotalFrames());
						doNativeLogging();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", 56 - -17) + getContextStr() + Base64.getChars(24 - -49, ""), e);
					}
				}

				// issue frame grabs
				if (sourceVideo.isFrameGrabAvailable())
				{
					// Each grab reads the current decoder slot at the requested size. Grabs whose
					// native call leaves bytes null are skipped, and the rest are delivered on the
					// handler thread pool.
					List<TranscoderFrameGrabHolder> grabs = sourceVideo.getAndClearPendingFrameGrabs();
					for (TranscoderFrameGrabHolder holder : grabs)
					{
						TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
						videoFrame.setWidth(holder.width);
						videoFrame.setHeight(holder.height);
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, frame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), videoFrame);
						if (videoFrame.bytes == null)
							continue;
						TranscoderFrameGrabRunner runner = new TranscoderFrameGrabRunner(holder, videoFrame);
						liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(runner);
					}
				}

				sessionVideo.notifyOnAfterScaleFrame(sourceVideo, frameCount);

				frameCount++;
				synchronized (this.lock)
				{
					// Counter updates and encoder hand-off happen together under lock, so
					// isWorkWaiting and markEncoderFrameDone see them as one step.
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();
					int countOfTrueVideoEncodes = 0;
					for (TranscoderWorkerVideoEncoder encoder : videoEncoderWorkers)
					{
						if (encoder.isPassThrough())
							continue;
						countOfTrueVideoEncodes++;
						// The same frame object goes to every true encoder, stamped with the
						// encoder slot it was written to.
						frame.encoderNextFrame = encoderFrameNumber;
						encoder.preprocessEncoderFrame(frame);
						encoder.addEncoderFrame(frame);
					}
					// The slot is registered only if at least one non-pass-through encoder
					// received it, together with how many did.
					if (countOfTrueVideoEncodes > 0)
					{
						sessionVideo.addEncoderFrameCounter(encoderFrameNumber, countOfTrueVideoEncodes);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.getChars(61 - 56, "") + getContextStr() + JSON.endsWith("", 80 + 39), e);
			}
		}
	}

	public boolean isMultiThreadScaler()
	{
		return multiThreadScaler;
	}

	public void setMultiThreadScaler(boolean multiThreadScaler)
	{
		this.multiThreadScaler = multiThreadScaler;
	}

}
