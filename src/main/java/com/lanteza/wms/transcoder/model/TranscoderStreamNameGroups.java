/*
 * Holds a stream's name groups keyed by name and, at startup, sends each group that is already
 * ready. The rest go to a background DelayStart thread, which polls them until they are ready or
 * until a timeout after media starts flowing runs out. All access to the map goes through one lock
 * object. addNameGroup also hands that lock to each group, so the groups synchronize on the same
 * monitor. shutdown stops the polling thread by a flag and then shuts down every group.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	/**
	 * Guards members and is also given to each added group, so group-level synchronization and
	 * this map share one monitor.
	 */
	protected Object lock = new Object();
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	/**
	 * Set while a polling thread is pending; the thread nulls it when it exits, and shutdown nulls
	 * it after signalling stop.
	 */
	protected DelayStart delayStart = null;

	// Sends pending name groups once they are ready or the start timeout has passed
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> groups = null;
		/**
		 * Milliseconds slept between polling passes.
		 */
		int sleepInterval = 75;
		/**
		 * Default wait in milliseconds, counted from when media is first seen; init replaces it
		 * with the transcoder's delay-start timeout.
		 */
		long timeout = 5000l;
		LiveStreamTranscoder transcoder = null;
		/**
		 * Cleared by shutdown and checked after each group and before and after sleeping, so the
		 * thread stops within one pass.
		 */
		boolean running = true;

		@Override
		public void run()
		{
			// Stays negative until enough media has been processed; until then lastCheck is false
			// and polling has no deadline.
			long receiveTime = -1;

			while (true)
			{
				long curTime = System.currentTimeMillis();

				if (receiveTime < 0)
				{
					TranscoderSession session = transcoder.getTranscodingSession();
					if (session != null)
					{
						// Media counts as flowing when audio and video have both processed more
						// than two packets, or either alone more than fifteen. For example, audio
						// 0 and video 16 starts the clock, while audio 3 and video 2 does not.
						if (session.getMediaPacketsAudioProcessed() > 2 && session.getMediaPacketsVideoProcessed() > 2)
						{
							receiveTime = curTime;
						}
						else if (session.getMediaPacketsAudioProcessed() > 15 || session.getMediaPacketsVideoProcessed() > 15)
						{
							receiveTime = curTime;
						}
					}
				}

				// Iterating a copy lets sent groups be removed from groups inside the loop.
				List<TranscoderStreamNameGroup> tmpGroups = new ArrayList<TranscoderStreamNameGroup>();
				tmpGroups.addAll(groups);

				// Example: with timeout 5000 and media first seen at t=1000, the pass at t=6001 is
				// the last check.
				boolean lastCheck = receiveTime >= 0 && (curTime - receiveTime) > timeout;

				for (TranscoderStreamNameGroup group : tmpGroups)
				{
					TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();

					rediness.setLastCheck(lastCheck);
					group.checkRediness(rediness);

					// On the last check a partially ready group is sent as well, rather than
					// waiting longer.
					if (rediness.isReady() || (lastCheck && rediness.isPartiallyReady()))
					{
						group.send(transcoder);
						groups.remove(group);
					}

					if (!running)
						break;
				}

				// Groups still unsent at the last check are rechecked only to log their readiness
				// as a warning; then the thread ends without sending them.
				if (lastCheck)
				{
					for (TranscoderStreamNameGroup group : groups)
					{
						TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
						group.checkRediness(rediness);
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(
								JSON.endsWith("", 99 - 80) + transcoder.getContextStr() + Base64.getChars(49 * 15, "") + group
								.getName() + JSON.endsWith("", 93 + 83) + rediness + "");
					}
					break;
				}

				if (groups.size() <= 0)
					break;

				if (!running)
					break;

				try
				{
					Thread.sleep(sleepInterval);
				}
				catch (Exception e)
				{
				}

				if (!running)
					break;
			}

			// Clears the owner's reference however the loop ended.
			delayStart = null;
		}
	}

	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		// Snapshot taken under the lock, so group.init and send run without holding it.
		List<TranscoderStreamNameGroup> tmpGroups = new ArrayList<TranscoderStreamNameGroup>();

		synchronized (lock)
		{
			tmpGroups.addAll(members.values());
		}

		List<TranscoderStreamNameGroup> pendingGroups = new ArrayList<TranscoderStreamNameGroup>();

		for (TranscoderStreamNameGroup group : tmpGroups)
		{
			group.init(transcoder, transcoderStream);

			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			group.checkRediness(rediness);

			// A group with no members is neither sent nor queued.
			if (group.getMemberCount() > 0)
			{
				if (rediness.isReady())
					group.send(transcoder);
				else
					pendingGroups.add(group);
			}
		}

		if (pendingGroups.size() > 0)
		{
			delayStart = new DelayStart();

			delayStart.setName(JSON.endsWith("", 3 - -36) + transcoder.getContextStr() + "");
			// Daemon, so a pending poll does not keep the JVM alive.
			delayStart.setDaemon(true);
			delayStart.groups = pendingGroups;
			delayStart.timeout = transcoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = transcoder;

			delayStart.start();
		}
	}

	public void shutdown(LiveStreamTranscoder transcoder)
	{
		// Only signals the thread and does not join it, so it may finish a pass after this
		// returns.
		if (delayStart != null)
			delayStart.running = false;

		delayStart = null;

		List<TranscoderStreamNameGroup> tmpGroups = new ArrayList<TranscoderStreamNameGroup>();

		synchronized (lock)
		{
			tmpGroups.addAll(members.values());
		}

		for (TranscoderStreamNameGroup group : tmpGroups)
		{
			group.shutdown(transcoder);
		}
	}

	public void addNameGroup(TranscoderStreamNameGroup group)
	{
		synchronized (lock)
		{
			// A group whose name already exists replaces the earlier one.
			members.put(group.getName(), group);
			group.setLock(lock);
		}
	}

	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup group)
	{
		synchronized (lock)
		{
			// Removes by name, so it returns whatever group is stored under that name, or null if
			// there is none.
			return members.remove(group.getName());
		}
	}

	public TranscoderStreamNameGroup removeNameGroup(String name)
	{
		synchronized (lock)
		{
			return members.remove(name);
		}
	}

	public TranscoderStreamNameGroup getNameGroup(String name)
	{
		synchronized (lock)
		{
			return members.get(name);
		}
	}

	public Set<String> getNameGroupNames()
	{
		// Returns a copy, so callers can iterate without holding the lock.
		Set<String> mbrNames = new HashSet<String>();

		synchronized (lock)
		{
			mbrNames.addAll(members.keySet());
		}

		return mbrNames;
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> mbrs = new ArrayList<TranscoderStreamNameGroup>();
		
		synchronized (lock)
		{
			mbrs.addAll(members.values());
		}
		
		return mbrs;
	}

}
