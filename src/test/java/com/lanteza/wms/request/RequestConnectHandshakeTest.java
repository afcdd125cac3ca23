package com.lanteza.wms.request;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.VHost;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * The handshake answers as RTMPRequestAdapter builds them: S1 and S2 of 1536 bytes, S2 closed by a digest
 * keyed by the client's C1 digest, found by either digest scheme; a C1 without a valid digest is echoed;
 * the encrypted handshake sets RC4 ciphers that match the client's.
 */
public class RequestConnectHandshakeTest
{
	// C0 (version 3) and a Flash player's C1: version field, the Diffie-Hellman public key (if any) where the
	// scheme places it, and the digest keyed by the player key where the scheme places it
	private static byte[] c0c1(int scheme, byte[] publicKey)
	{
		// Seeded by the scheme, so each scheme's C1 is the same on every run.
		byte[] c1 = new byte[1536];
		new Random(scheme).nextBytes(c1);
		c1[4] = 10;
		// The public key is written before the digest is computed, so the digest covers it.
		if (publicKey != null)
			System.arraycopy(publicKey, 0, c1, RequestConnectHandshake.getDHOffset(c1, 0, scheme), 128);
		int pos = RequestConnectHandshake.getDigestOffset(c1, 0, scheme);
		// The digest covers C1 without its own 32 bytes (1536 - 32 = 1504 bytes), keyed by the
		// first PLAYER_KEY_TEXT_LEN bytes of PLAYER_KEY.
		byte[] digest = RequestConnectHandshake.hmac(Arrays.copyOf(RequestConnectHandshake.PLAYER_KEY, RequestConnectHandshake.PLAYER_KEY_TEXT_LEN), concat(Arrays.copyOf(c1, pos), Arrays.copyOfRange(c1, pos + 32, 1536)), 0, 1536 - 32);
		System.arraycopy(digest, 0, c1, pos, 32);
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
			byte[] c0c1 = c0c1(scheme, null);
			// Offset 1 skips C0. The result is scheme + 1 for the scheme whose digest matched, and
			// 0 when none did.
			int version = RequestConnectHandshake.getClientHandshakeLocation(c0c1, 1);
			assertEquals(scheme + 1, version);
			byte[] s2 = RequestConnectHandshake.generateServerHandshake(c0c1, 1, version, false);
			assertEquals(1536, s2.length);
			int c1Digest = 1 + RequestConnectHandshake.getDigestOffset(c0c1, 1, scheme);
			// The key is the HMAC of C1's 32 digest bytes under the full SERVER_KEY. S2's last 32
			// bytes must be the HMAC of its first 1504 bytes under that key.
			byte[] key = RequestConnectHandshake.hmac(RequestConnectHandshake.SERVER_KEY, c0c1, c1Digest, 32);
			assertArrayEquals(RequestConnectHandshake.hmac(key, s2, 0, 1504), Arrays.copyOfRange(s2, 1504, 1536));
		}
		// S1 carries the server's digest where a client looks for it
		assertEquals(1536, RequestConnectHandshake.clientHandshakeRTMPFMS3.length);
		// findDigest returns the digest's offset, which is above 0 when found.
		assertTrue(RequestConnectHandshake.findDigest(RequestConnectHandshake.clientHandshakeRTMPFMS3, 0, 0, RequestConnectHandshake.SERVER_KEY, RequestConnectHandshake.SERVER_KEY_TEXT_LEN) > 0);
	}

	@Test
	public void rc4MatchesTestVector()
	{
		RC4 rc4 = new RC4();
		rc4.setKey("Key".getBytes(), 0, 3);
		byte[] text = "Plaintext".getBytes();
		rc4.encrypt(text, 0, text.length);
		assertEquals("bbf316e8d940af0ad3", BufferUtils.encodeHexString(text).toLowerCase());
	}

	private static RC4 clientCipher(byte[] secret, byte[] publicKey)
	{
		RC4 rc4 = new RC4();
		// The key is the first 16 bytes of the HMAC of a 128 byte public key under the shared
		// secret. Running 1536 bytes through the cipher brings its keystream to the point past the
		// handshake.
		rc4.setKey(RequestConnectHandshake.hmac(secret, publicKey, 0, 128), 0, 16);
		rc4.encrypt(new byte[1536], 0, 1536);
		return rc4;
	}

	// the encrypted handshake (C0 = 6): both sides derive the same RC4 keys from the Diffie-Hellman keys in
	// C1 and S1, so what the client encrypts after C2 the server's cipher decrypts, and back
	@Test
	public void encryptedHandshakeGivesMatchingCiphers()
	{
		// A fixed seed gives the same key every run; setBit(0) makes the value odd and so never
		// zero.
		BigInteger clientPrivate = new BigInteger(1000, new Random(5)).setBit(0);
		byte[] clientPublic = fixed(RequestConnectHandshake.DH_GENERATOR.modPow(clientPrivate, RequestConnectHandshake.DH_PRIME));
		byte[] c0c1 = c0c1(0, clientPublic);
		// The digest was computed over C1 only, so changing C0 to 6 leaves it valid.
		c0c1[0] = 6;
		Client client = new Client(new VHost("rtmpe"), 1);

		int version = RequestConnectHandshake.getClientHandshakeLocation(c0c1, 1);
		assertEquals(1, version);
		byte[] s1 = RequestConnectHandshake.generateServerHandshake(client, c0c1, 1, version, true);
		assertEquals(1536, s1.length);
		byte[] serverPublic = Arrays.copyOfRange(s1, RequestConnectHandshake.getDHOffset(s1, 0, 0), RequestConnectHandshake.getDHOffset(s1, 0, 0) + 128);
		// g^b from S1 raised to the client's a gives g^(ab) mod p, the same secret the server
		// derives.
		byte[] secret = fixed(new BigInteger(1, serverPublic).modPow(clientPrivate, RequestConnectHandshake.DH_PRIME));

		// C2 goes through the server's incoming cipher as the adapter reads it
		client.getRTMPEncryptHandlerIn().encrypt(new byte[1536], 0, 1536);
		byte[] up = "connect".getBytes();
		clientCipher(secret, serverPublic).encrypt(up, 0, up.length);
		client.getRTMPEncryptHandlerIn().encrypt(up, 0, up.length);
		assertEquals("connect", new String(up));
		byte[] down = "_result".getBytes();
		client.getRTMPEncryptHandlerOut().encrypt(down, 0, down.length);
		clientCipher(secret, clientPublic).encrypt(down, 0, down.length);
		assertEquals("_result", new String(down));
	}

	/**
	 * Writes the value big-endian into 128 bytes. A shorter value is left-padded with zeros, and
	 * the extra sign byte of a 129 byte toByteArray is dropped.
	 */
	private static byte[] fixed(BigInteger value)
	{
		byte[] raw = value.toByteArray();
		byte[] ret = new byte[128];
		int n = Math.min(raw.length, 128);
		System.arraycopy(raw, raw.length - n, ret, 128 - n, n);
		return ret;
	}

	@Test
	public void c1WithWrongDigestIsEchoed()
	{
		byte[] c0c1 = c0c1(0, null);
		// Flipping one bit of the digest makes both schemes fail, so the version is 0 and the
		// answer is C1 unchanged.
		c0c1[1 + RequestConnectHandshake.getDigestOffset(c0c1, 1, 0)] ^= 1;
		int version = RequestConnectHandshake.getClientHandshakeLocation(c0c1, 1);
		assertEquals(0, version);
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), RequestConnectHandshake.generateServerHandshake(c0c1, 1, version, false));
	}
}
