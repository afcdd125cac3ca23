package com.lanteza.wms.request;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * The handshake answers as RTMPRequestAdapter builds them: S1 and S2 of 1536 bytes, S2 closed by a digest
 * keyed by the client's C1 digest, found by either digest scheme; a C1 without a valid digest is echoed.
 */
public class RequestConnectHandshakeTest
{
	private static byte[] c0c1(int scheme)
	{
		byte[] c1 = RequestConnectHandshake.createBlock(new byte[]{10, 0, 32, 18}, RequestConnectHandshake.PLAYER_KEY, RequestConnectHandshake.PLAYER_KEY_TEXT_LEN, 0);
		if (scheme == 1)
		{
			c1 = new byte[1536];
			c1[4] = 10;
			int pos = RequestConnectHandshake.getDigestOffset(c1, 0, 1);
			byte[] digest = RequestConnectHandshake.hmac(Arrays.copyOf(RequestConnectHandshake.PLAYER_KEY, RequestConnectHandshake.PLAYER_KEY_TEXT_LEN), concat(Arrays.copyOf(c1, pos), Arrays.copyOfRange(c1, pos + 32, 1536)), 0, 1536 - 32);
			System.arraycopy(digest, 0, c1, pos, 32);
		}
		byte[] ret = new byte[1537];
		ret[0] = 3;
		System.arraycopy(c1, 0, ret, 1, 1536);
		return ret;
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Test
	public void s2CarriesDigestKeyedByClientDigestForBothSchemes()
	{
		for (int scheme = 0; scheme < 2; scheme++)
		{
			byte[] c0c1 = c0c1(scheme);
			int version = RequestConnectHandshake.getClientHandshakeLocation(c0c1, 1);
			assertEquals(scheme + 1, version);
			byte[] s2 = RequestConnectHandshake.generateServerHandshake(c0c1, 1, version, false);
			assertEquals(1536, s2.length);
			int c1Digest = 1 + RequestConnectHandshake.getDigestOffset(c0c1, 1, scheme);
			byte[] key = RequestConnectHandshake.hmac(RequestConnectHandshake.SERVER_KEY, c0c1, c1Digest, 32);
			assertArrayEquals(RequestConnectHandshake.hmac(key, s2, 0, 1504), Arrays.copyOfRange(s2, 1504, 1536));
		}
		// S1 carries the server's digest: the client side finds it and answers with its own C2
		assertEquals(1536, RequestConnectHandshake.clientHandshakeRTMPFMS3.length);
		assertTrue(RequestConnectHandshake.findDigest(RequestConnectHandshake.clientHandshakeRTMPFMS3, 0, 0, RequestConnectHandshake.SERVER_KEY, RequestConnectHandshake.SERVER_KEY_TEXT_LEN) > 0);
	}

	@Test
	public void c1WithWrongDigestIsEchoed()
	{
		byte[] c0c1 = c0c1(0);
		c0c1[1 + RequestConnectHandshake.getDigestOffset(c0c1, 1, 0)] ^= 1;
		int version = RequestConnectHandshake.getClientHandshakeLocation(c0c1, 1);
		assertEquals(0, version);
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), RequestConnectHandshake.generateServerHandshake(c0c1, 1, version, false));
	}
}
