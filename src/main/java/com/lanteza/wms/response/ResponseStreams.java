/*
 * Collects the play streams of one connection, each at most once; output swaps the list for an
 * empty one under the lock, then lets each stream's player write its packets with the client's
 * response chunk objects for data, video and audio.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The play streams of a connection that have media ready; output lets each player write its packets.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return streams.size() > 0;
	}

	public int output(OutputStream out, Client client)
	{
		List<IMediaStream> pending;
		synchronized(this)
		{
			// Swapping instead of iterating under the lock lets streams be added while players
			// write; those wait for the next output.
			pending = streams;
			streams = new ArrayList<IMediaStream>();
		}

		int written = 0;
		for (IMediaStream stream : pending)
		{
			IMediaStreamPlay player = stream.getPlayer();
			if (player == null)
				continue;
			// Each stream gets a fresh totals array, which is not read back here.
			long[] totals = new long[8];
			written += player.play(out, client.getRespAMFDataObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFAudioObj(stream), totals);
		}
		return written;
	}
}
