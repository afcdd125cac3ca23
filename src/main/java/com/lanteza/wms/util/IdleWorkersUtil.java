/*
 * State is guarded by this object's monitor, apart from the worker listener list, which has its
 * own lock. Threads are started and halted, and listeners told, only after the monitor is
 * released. start builds workerCount daemon workers and assigns the pending clients. halt takes
 * all workers and forgets every assignment and every pending client, so those clients must
 * register again after the next start.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The idle workers of a VHost: a set of IdleWorkerUtil threads that call onIdle of the registered idle
 * clients every poll period. Clients are spread over the workers in turn; clients registered before
 * start() wait until the workers run.
 */
public class IdleWorkersUtil
{
	/**
	 * The worker count, poll period and minimum wait are read only in start, so changing them
	 * affects the next start.
	 */
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	/**
	 * Maps each client to its worker, so that unregistering reaches the right thread.
	 */
	private Map<IIdleNotify, IdleWorkerUtil> assignments = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleNotify> pending = new ArrayList<IIdleNotify>();
	private int nextWorker = 0;
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();

	public synchronized void setWorkerCount(int workerCount)
	{
		// Values below 1 become 1; for example, 0 gives one worker.
		this.workerCount = Math.max(1, workerCount);
	}

	public synchronized void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public synchronized void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public void start()
	{
		List<IdleWorkerUtil> created = new ArrayList<IdleWorkerUtil>();
		synchronized (this)
		{
			// A second start while workers exist does nothing, while a start after halt builds
			// fresh workers.
			if (workers.size() > 0)
				return;
			for (int i = 0; i < workerCount; i++)
			{
				IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, pollFreq);
				worker.setMinimumWaitTime(minimumWaitTime);
				worker.setDaemon(true);
				workers.add(worker);
				created.add(worker);
			}
			for (IIdleNotify idleClient : pending)
				assign(idleClient);
			pending.clear();
		}
		// Threads are started and listeners notified outside the monitor.
		for (IdleWorkerUtil worker : created)
		{
			worker.start();
			for (IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerCreate(worker);
		}
	}

	public void halt()
	{
		List<IdleWorkerUtil> stopped = null;
		synchronized (this)
		{
			stopped = new ArrayList<IdleWorkerUtil>(workers);
			workers.clear();
			assignments.clear();
			pending.clear();
		}
		for (IdleWorkerUtil worker : stopped)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerDestroy(worker);
		}
	}

	private void assign(IIdleNotify idleClient)
	{
		// Round robin: with 3 workers, successive clients go to workers 0, 1, 2, 0 and so on.
		IdleWorkerUtil worker = workers.get(nextWorker++ % workers.size());
		worker.registerIdleClient(idleClient);
		assignments.put(idleClient, worker);
	}

	public synchronized void registerIdleClient(IIdleNotify idleClient)
	{
		// A client that is already assigned or pending is ignored.
		if (assignments.containsKey(idleClient) || pending.contains(idleClient))
			return;
		if (workers.size() == 0)
			pending.add(idleClient);
		else
			assign(idleClient);
	}

	public synchronized void unregisterIdleClient(IIdleNotify idleClient)
	{
		IdleWorkerUtil worker = assignments.remove(idleClient);
		if (worker != null)
			worker.unregisterIdleClient(idleClient);
		// Covers a client registered before start, which is still pending.
		pending.remove(idleClient);
	}

	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	private List<IIdleWorkerNotify> getListeners()
	{
		synchronized (listeners)
		{
			// A copy lets callbacks run without the list lock while listeners are added or
			// removed.
			return new ArrayList<IIdleWorkerNotify>(listeners);
		}
	}
}
