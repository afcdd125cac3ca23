package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZUtils;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RTMP handshake. After the version byte each side sends a 1536 byte block (C1, S1): time,
 * version, random bytes and an HMAC-SHA256 digest placed by one of two schemes; each side answers
 * with a block (C2, S2) whose last 32 bytes are a digest keyed by the other side's digest. The
 * encrypted handshake (version byte 6) also carries Diffie-Hellman public keys from which both
 * sides derive the RC4 keys of the connection.
 */
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;
	public static final int DIGEST_SIZE = 32;
	public static final int DH_KEY_SIZE = 128;

	private static final byte[] KEY_TAIL = {
		(byte)0xD4, (byte)0xB9, (byte)0xAF, (byte)0x30, (byte)0xFA, (byte)0x18, (byte)0xB2, (byte)0xD4,
		(byte)0x7D, (byte)0x57, (byte)0xFB, (byte)0xAB, (byte)0x02, (byte)0xD6, (byte)0x37, (byte)0x79,
		(byte)0x0E, (byte)0xB3, (byte)0x53, (byte)0x2F, (byte)0x43, (byte)0xE7, (byte)0x25, (byte)0xA3,
		(byte)0x9A, (byte)0xCA, (byte)0x97, (byte)0x20, (byte)0xD6, (byte)0x9B, (byte)0x7F, (byte)0x9D};

	/** player key: the text part (30 bytes) keys C1 digests, the whole key keys C2 digests */
	static final byte[] PLAYER_KEY = concat("Genuine Adobe Flash Player 001".getBytes(), KEY_TAIL);
	static final int PLAYER_KEY_TEXT_LEN = 30;
	/** server key: the text part (36 bytes) keys S1 digests, the whole key keys S2 digests */
	static final byte[] SERVER_KEY = concat("Genuine Adobe Flash Media Server 001".getBytes(), KEY_TAIL);
	static final int SERVER_KEY_TEXT_LEN = 36;

	/** Diffie-Hellman group of the encrypted handshake: 1024 bit MODP group (RFC 2409 group 2), generator 2 */
	static final BigInteger DH_PRIME = new BigInteger(
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
		"EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
		"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
	static final BigInteger DH_GENERATOR = BigInteger.valueOf(2);

	/**
	 * Must stay declared above the prebuilt blocks below, because static fields initialize in
	 * textual order and createBlock uses it; moved lower, class loading fails with a
	 * NullPointerException.
	 */
	private static final SecureRandom random = new SecureRandom();

	/** S1 of the plain handshake, server version 3.5.1.1, digest by the first scheme */
	public static final byte[] clientHandshakeRTMPFMS3 = createBlock(new byte[]{3, 5, 1, 1}, SERVER_KEY, SERVER_KEY_TEXT_LEN, 0);
	/** S1 announcing WOWZ version 1 */
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = createBlock(new byte[]{3, 5, 1, 1}, SERVER_KEY, SERVER_KEY_TEXT_LEN, 1);
	/** C1 of a client connection, player version 10.0.32.18, digest by the first scheme */
	public static final byte[] clientHandshakeRTMPFLASH10 = createBlock(new byte[]{10, 0, 32, 18}, PLAYER_KEY, PLAYER_KEY_TEXT_LEN, 0);
	/** C1 announcing WOWZ version 1 */
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = createBlock(new byte[]{10, 0, 32, 18}, PLAYER_KEY, PLAYER_KEY_TEXT_LEN, 1);

	/** the encrypted handshake is offered only while a provider is set */
	public static SecureHandshakeProvider rtmpTransportSecureHandshakeProvider = new SecureHandshakeProvider();

	/**
	 * Diffie-Hellman key agreement and RC4 key setup of the encrypted handshake.
	 */
	public static class SecureHandshakeProvider
	{
		/**
		 * Puts a new public key into S1 at the place the scheme gives, sets the client's RC4
		 * ciphers from the shared secret and returns the private key used.
		 */
		public void setupEncryption(Client client, byte[] c1, int c1Offset, byte[] s1, int scheme)
		{
			// 1022 random bits with bit 0 set, so the private key is odd, never zero and below
			// 2^1022.
			BigInteger privateKey = new BigInteger(DH_KEY_SIZE * 8 - 2, random).setBit(0);
			byte[] serverPublic = toFixed(DH_GENERATOR.modPow(privateKey, DH_PRIME), DH_KEY_SIZE);
			// S1's own bytes pick the key's place. The key region never covers the four offset
			// bytes or the digest region of the same scheme, so writing the key moves neither.
			System.arraycopy(serverPublic, 0, s1, getDHOffset(s1, 0, scheme), DH_KEY_SIZE);

			byte[] clientPublic = new byte[DH_KEY_SIZE];
			System.arraycopy(c1, c1Offset + getDHOffset(c1, c1Offset, scheme), clientPublic, 0, DH_KEY_SIZE);
			byte[] secret = toFixed(new BigInteger(1, clientPublic).modPow(privateKey, DH_PRIME), DH_KEY_SIZE);

			RC4 cipherIn = new RC4();
			// Only the first 16 bytes of each 32-byte HMAC form an RC4 key.
			cipherIn.setKey(hmac(secret, serverPublic, 0, DH_KEY_SIZE), 0, 16);
			RC4 cipherOut = new RC4();
			cipherOut.setKey(hmac(secret, clientPublic, 0, DH_KEY_SIZE), 0, 16);
			// the outgoing key stream starts after the length of the handshake answer
			cipherOut.encrypt(new byte[HANDSHAKE_SIZE], 0, HANDSHAKE_SIZE);

			client.setRTMPEncryptHandlerIn(cipherIn);
			client.setRTMPEncryptHandlerOut(cipherOut);
		}
	}

	/**
	 * S0: the encrypted handshake (6) is answered in kind, anything else as plain RTMP (3).
	 */
	public static byte getServerHandshakeType(byte clientType)
	{
		return clientType == 6 ? (byte)6 : (byte)3;
	}

	/**
	 * Digest scheme of a client's C1: 1 or 2 when its digest checks out with the first or second scheme, 0 when none does.
	 */
	public static int getClientHandshakeLocation(byte[] c1, int offset)
	{
		for (int scheme = 0; scheme < 2; scheme++)
		{
			if (findDigest(c1, offset, scheme, PLAYER_KEY, PLAYER_KEY_TEXT_LEN) >= 0)
				return scheme + 1;
		}
		return 0;
	}

	/**
	 * S2 for a client's C1: with a digest scheme (1, 2) random bytes closed by a digest keyed by the client's digest, else a copy of C1.
	 */
	public static byte[] generateServerHandshake(byte[] c1, int offset, int validationVersion, boolean encrypt)
	{
		if (validationVersion < 1)
			return copyBlock(c1, offset);
		int digestPos = getDigestOffset(c1, offset, validationVersion - 1);
		return createAnswer(c1, offset + digestPos, SERVER_KEY);
	}

	/**
	 * S1 of the encrypted handshake: server public key and digest placed by the client's scheme; sets the client's ciphers.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] c1, int offset, int validationVersion, boolean encrypt)
	{
		// Scheme 1 only for client scheme 2; 0 and 1 both give scheme 0.
		int scheme = validationVersion == 2 ? 1 : 0;
		byte[] s1 = new byte[HANDSHAKE_SIZE];
		random.nextBytes(s1);
		s1[0] = s1[1] = s1[2] = s1[3] = 0;
		s1[4] = 3; s1[5] = 5; s1[6] = 1; s1[7] = 1;
		// With no provider or no encryption, S1 carries no public key and the client's ciphers are
		// left unset.
		if (encrypt && rtmpTransportSecureHandshakeProvider != null)
			rtmpTransportSecureHandshakeProvider.setupEncryption(client, c1, offset, s1, scheme);
		// Must come after the public key is written, since the digest covers every byte of S1 but
		// its own 32.
		putDigest(s1, scheme, SERVER_KEY, SERVER_KEY_TEXT_LEN);
		return s1;
	}

	/**
	 * C2 for a server's S1 (at offset): answered by the server's digest when it has one, else a copy of S1.
	 */
	public static byte[] generateClientHandshake(byte[] s1, int offset)
	{
		for (int scheme = 0; scheme < 2; scheme++)
		{
			int digestPos = findDigest(s1, offset, scheme, SERVER_KEY, SERVER_KEY_TEXT_LEN);
			if (digestPos >= 0)
				return createAnswer(s1, offset + digestPos, PLAYER_KEY);
		}
		return copyBlock(s1, offset);
	}

	/**
	 * C2 for a server that speaks WOWZ: a copy of its S1.
	 */
	public static byte[] generateWOWZClientHandshake(byte[] s1, int offset)
	{
		return copyBlock(s1, offset);
	}

	static byte[] createBlock(byte[] version, byte[] key, int keyLen, int wowzVersion)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		random.nextBytes(block);
		block[0] = block[1] = block[2] = block[3] = 0;
		System.arraycopy(version, 0, block, 4, 4);
		// The WOWZ version is written before the digest is taken, so the digest is computed over
		// the block as it is then.
		if (wowzVersion > 0)
			WOWZUtils.putWOWZVersion(block, 0, wowzVersion);
		putDigest(block, 0, key, keyLen);
		return block;
	}

	private static byte[] createAnswer(byte[] buf, int digestPos, byte[] key)
	{
		byte[] answer = new byte[HANDSHAKE_SIZE];
		random.nextBytes(answer);
		// The answer key is the HMAC of the other side's 32-byte digest; the answer's last 32
		// bytes are the HMAC of its first 1504.
		byte[] tempKey = hmac(key, buf, digestPos, DIGEST_SIZE);
		byte[] digest = hmac(tempKey, answer, 0, HANDSHAKE_SIZE - DIGEST_SIZE);
		System.arraycopy(digest, 0, answer, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return answer;
	}

	private static byte[] copyBlock(byte[] buf, int offset)
	{
		byte[] copy = new byte[HANDSHAKE_SIZE];
		System.arraycopy(buf, offset, copy, 0, HANDSHAKE_SIZE);
		return copy;
	}

	/**
	 * Digest position of a block: scheme 0 from the four bytes at 8, scheme 1 from the four bytes at 772.
	 */
	static int getDigestOffset(byte[] buf, int offset, int scheme)
	{
		int base = scheme == 0 ? 8 : 772;
		int sum = (buf[offset + base] & 0xFF) + (buf[offset + base + 1] & 0xFF) + (buf[offset + base + 2] & 0xFF) + (buf[offset + base + 3] & 0xFF);
		// The sum of four bytes is 0..1020, so the digest starts at 12..739 for scheme 0 (ending
		// by 771, before the scheme 1 offset bytes at 772) and at 776..1503 for scheme 1 (ending
		// by 1535).
		return (sum % 728) + base + 4;
	}

	/**
	 * Public key position of a block: scheme 0 from the four bytes at 1532, scheme 1 from the four bytes at 768.
	 */
	static int getDHOffset(byte[] buf, int offset, int scheme)
	{
		int base = scheme == 0 ? 1532 : 768;
		int sum = (buf[offset + base] & 0xFF) + (buf[offset + base + 1] & 0xFF) + (buf[offset + base + 2] & 0xFF) + (buf[offset + base + 3] & 0xFF);
		// Scheme 0 puts the 128-byte key at 772..1403, ending by 1531 before its offset bytes at
		// 1532; scheme 1 at 8..639, ending by 767 before its offset bytes at 768.
		return (sum % 632) + (scheme == 0 ? 772 : 8);
	}

	private static byte[] blockDigest(byte[] buf, int offset, int digestPos, byte[] key, int keyLen)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			// keyLen 30 or 36 keys the HMAC with the text part of the key only.
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			// The HMAC covers all 1536 bytes except the 32 at digestPos, i.e. 1504 bytes.
			mac.update(buf, offset, digestPos);
			mac.update(buf, offset + digestPos + DIGEST_SIZE, HANDSHAKE_SIZE - digestPos - DIGEST_SIZE);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void putDigest(byte[] block, int scheme, byte[] key, int keyLen)
	{
		int digestPos = getDigestOffset(block, 0, scheme);
		byte[] digest = blockDigest(block, 0, digestPos, key, keyLen);
		System.arraycopy(digest, 0, block, digestPos, DIGEST_SIZE);
	}

	/**
	 * Position of the block's digest when it checks out with the scheme and key, else -1.
	 */
	static int findDigest(byte[] buf, int offset, int scheme, byte[] key, int keyLen)
	{
		// A short buffer fails here before any offset byte is read, so it never throws out of
		// bounds.
		if (buf.length < offset + HANDSHAKE_SIZE)
			return -1;
		int digestPos = getDigestOffset(buf, offset, scheme);
		byte[] digest = blockDigest(buf, offset, digestPos, key, keyLen);
		for (int i = 0; i < DIGEST_SIZE; i++)
		{
			if (digest[i] != buf[offset + digestPos + i])
				return -1;
		}
		return digestPos;
	}

	static byte[] hmac(byte[] key, byte[] data, int offset, int len)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			// The whole array is the key, unlike blockDigest.
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("RequestConnectHandshake.hmac: ", e);
			throw new IllegalStateException(e);
		}
	}

	private static byte[] toFixed(BigInteger value, int len)
	{
		// toByteArray may add a sign byte (129 bytes for a value with bit 1023 set), which is
		// dropped. Shorter values are padded with leading zeros, e.g. 127 bytes get one zero byte
		// in front.
		byte[] raw = value.toByteArray();
		byte[] ret = new byte[len];
		if (raw.length > len)
			System.arraycopy(raw, raw.length - len, ret, 0, len);
		else
			System.arraycopy(raw, 0, ret, len - raw.length, raw.length);
		return ret;
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}
}
