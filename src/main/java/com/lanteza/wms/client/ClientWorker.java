/*
 * Drains a client's queued request data on a pool thread. run takes one RequestData at a time from
 * the client and passes it to processNextReq. processNextReq parses it into a list of function
 * calls, touches the client, then runs the calls. Callers set the running flag through setRunning.
 * run clears it when the queue is empty or when an exception ends the loop.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;

import org.apache.mina.common.ByteBuffer;

/**
 * Works through the data a client sent: RTMP chunks into messages, messages to their handlers.
 * As a task on the virtual host's thread pool it drains the client's queued request data.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	public static void processNextReq(IVHost vhost, Client client, ByteBuffer in, int index, int len)
	{
		ArrayList functions = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, in, index, len, functions);
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, functions);
	}

	public void run()
	{
		// Recorded so getThread names the thread currently draining; the finally block resets it
		// to null however run ends.
		thread = Thread.currentThread();
		try
		{
			while (isRunning())
			{
				RequestData reqData;
				// Taking the next item and clearing the flag share the lock that isRunning and
				// setRunning use, so running is never seen true after the queue was found empty.
				synchronized(this)
				{
					reqData = client.getNextRequestData();
					if (reqData == null)
					{
						running = false;
						break;
					}
				}
				// Each request is parsed from offset 0 up to its recorded size.
				processNextReq(client.getVHost(), client, reqData.getIn(), 0, reqData.getSize());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run[" + client.getClientId() + "]: ", e);
			setRunning(false);
		}
		finally
		{
			thread = null;
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public Thread getThread()
	{
		return thread;
	}
}
