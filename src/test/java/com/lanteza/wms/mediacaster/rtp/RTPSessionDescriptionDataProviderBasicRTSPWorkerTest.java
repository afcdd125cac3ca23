package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/** The RTSP worker's receive path for an interleaved RTSP session: messages as the session handler hands them on. */
public class RTPSessionDescriptionDataProviderBasicRTSPWorkerTest
{
	@Test
	public void messageArrivingWhileAnotherIsProcessedIsQueuedForTheProcessingThread() throws Exception
	{
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(),
			new Class<?>[] {IApplicationInstance.class}, (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.FALSE : null);
		final RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), appInstance, null);
		worker.setRTPRequestTransportMode(1);
		final List<Throwable> failures = new ArrayList<Throwable>();
		Thread first, second;
		// the worker is busy (as while it sends a keep-alive): the first message waits, the second arrives meanwhile
		synchronized (worker)
		{
			first = receive(worker, failures);
			while (first.getState() != Thread.State.BLOCKED)
				Thread.sleep(1);
			second = receive(worker, failures);
			second.join(1000);
		}
		first.join();
		second.join();
		assertEquals(new ArrayList<Throwable>(), failures);
	}

	private static Thread receive(final RTPSessionDescriptionDataProviderBasicRTSPWorker worker, final List<Throwable> failures)
	{
		// an interleaved packet of channel 0 with an empty body
		Thread thread = new Thread(() -> worker.onMessage(null, ByteBuffer.wrap(new byte[] {0x24, 0, 0, 0})));
		thread.setUncaughtExceptionHandler((t, e) -> { synchronized (failures) { failures.add(e); } });
		thread.start();
		return thread;
	}
}
