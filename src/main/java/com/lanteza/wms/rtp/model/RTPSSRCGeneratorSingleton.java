package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out random 32 bit RTP synchronization sources, never the same one twice while the server runs.
 */
public class RTPSSRCGeneratorSingleton
{
	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();
	private Set<Long> used = new HashSet<Long>();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		while (true)
		{
			// The mask turns the signed int into its unsigned 32-bit value; for example, -1
			// becomes 4294967295. Zero and values already handed out are drawn again.
			long ssrc = random.nextInt() & 0xffffffffL;
			if (ssrc != 0 && used.add(ssrc))
				return ssrc;
		}
	}
}
