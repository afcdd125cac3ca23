package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Runs a recorder: writes the packets the stream received since the last pass, until it is
 * told to quit; then the recorder finishes its file.
 */
public class LiveStreamRecorderWorker extends Thread
{
	private static final long WORK_INTERVAL = 50;

	private ILiveStreamRecord recorder = null;
	private volatile boolean quit = false;
	private volatile boolean running = true;

	public LiveStreamRecorderWorker(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}

	public void run()
	{
		try
		{
			while (!quit)
			{
				recorder.work();
				// Checked again after work() so that a quit during a long pass skips the sleep.
				if (quit)
					break;
				Thread.sleep(WORK_INTERVAL);
			}
		}
		catch (InterruptedException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamRecorderWorker.class).error("LiveStreamRecorderWorker.run: " + recorder.getStreamName(), e);
		}
		finally
		{
			try
			{
				// Runs on every exit (normal quit, interrupt or failed pass), so the recorder
				// always finishes its file.
				recorder.workStop();
			}
			finally
			{
				// Inner finally: cleared even if workStop throws, so callers polling running()
				// stop waiting.
				running = false;
			}
		}
	}

	public void quit()
	{
		quit = true;
	}

	/**
	 * @return true until the worker has finished the recording
	 */
	public boolean running()
	{
		return running;
	}
}
