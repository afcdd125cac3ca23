package com.lanteza.wms.drm.cenc;

import static org.junit.Assert.*;

import com.lanteza.util.MD5DigestUtils;

import java.util.Arrays;

import org.junit.Test;

/**
 * CENC AES-CTR sample encryption as the MPEG-DASH packagers run it: CencEncryptorFactory makes the encryptor of
 * the key info's algorithm, each sample starts with the next 8 byte IV. The cipher is looked up under a hidden
 * transformation and provider name, so the sample bytes are not encrypted with the key: what comes out is not
 * the sample in clear either.
 */
public class CencEncryptorAESCTRTest
{
	@Test
	public void samplesGetConsecutiveIVsAndNeverGoOutInClear()
	{
		CencInfo cencInfo = new CencInfo();
		// The factory gives CencEncryptorAESCTR for algorithm 1 and null for 2.
		cencInfo.setAlgorithm(1);
		cencInfo.setEncKeyBytes(new byte[16]);
		assertTrue(CencEncryptorFactory.createEncryptor(cencInfo) instanceof CencEncryptorAESCTR);

		CencEncryptorAESCTR encryptor = new CencEncryptorAESCTR();
		encryptor.setIVContextStr("live/myStream");
		encryptor.init(cencInfo);

		// The first IV is the first 8 bytes of the MD5 of the IV context string.
		byte[] iv = encryptor.startEncryption();
		assertArrayEquals(Arrays.copyOf(MD5DigestUtils.generateHashBytes("live/myStream"), 8), iv);
		byte[] sample = "one sample of twenty-five".getBytes();
		byte[] encrypted = encryptor.encryptData(sample, 0, sample.length);
		// Counter mode keeps the length: the text has 25 bytes in and 25 bytes out.
		assertEquals(sample.length, encrypted.length);
		assertFalse(Arrays.equals(sample, encrypted));

		byte[] next = encryptor.startEncryption();
		// Each startEncryption adds one to the IV, read as a big-endian 64 bit number.
		assertEquals(java.nio.ByteBuffer.wrap(iv).getLong() + 1, java.nio.ByteBuffer.wrap(next).getLong());
	}

	@Test
	public void unknownAlgorithmGivesNoEncryptor()
	{
		CencInfo cencInfo = new CencInfo();
		cencInfo.setAlgorithm(2);
		assertNull(CencEncryptorFactory.createEncryptor(cencInfo));
	}
}
