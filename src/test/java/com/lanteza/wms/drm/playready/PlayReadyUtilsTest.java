package com.lanteza.wms.drm.playready;

import static org.junit.Assert.*;

import com.lanteza.util.IPacketFragment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * PlayReady (AES-CTR) sample encryption of a video sample as the Smooth Streaming and DASH packagers call it: the
 * sub sample layout (clear bytes of each NAL unit, encrypted bytes a whole number of AES blocks) and the IV counter.
 * The cipher is looked up under a hidden algorithm and provider name, so it is not found: the encrypted ranges are
 * left out of the output rather than sent in clear.
 */
public class PlayReadyUtilsTest
{
	@Test
	public void videoSampleIsSplitIntoClearAndEncryptedSubSamples()
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setContentKey(new byte[16]);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		// The IV ends in 0x01FF, so the next IV carries into the byte before: 0x01FF + 1 = 0x0200.
		encryptor.init(keyInfo, new byte[] {0, 0, 0, 0, 0, 0, 0x01, (byte)0xFF});

		// two length-prefixed NAL units of 20 and 40 bytes
		byte[] sample = new byte[68];
		// Each NAL unit starts with a 4 byte big-endian length, so 4 + 20 + 4 + 40 = 68 bytes.
		for (int i = 0; i < sample.length; i++)
			sample[i] = (byte)(i + 1);
		sample[0] = sample[1] = sample[2] = 0;
		sample[3] = 20;
		sample[24] = sample[25] = sample[26] = 0;
		sample[27] = 40;

		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor, sample, 0, sample.length, 5);

		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0x01, (byte)0xFF}, result.getIv());
		assertEquals(2, result.getSegments().size());
		// Each pair is {clear, encrypted}, and the encrypted part is a multiple of 16. The first
		// unit gives 24 = 8 + 16 and the second 44 = 12 + 32.
		assertArrayEquals(new int[] {8, 16}, result.getSegments().get(0));
		assertArrayEquals(new int[] {12, 32}, result.getSegments().get(1));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (IPacketFragment fragment : result.getFragments().getFragments())
			out.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		byte[] written = out.toByteArray();
		assertEquals(sample.length, written.length);
		// Bytes 24 to 35 are the second unit's clear part and come out unchanged. Bytes 36 to 67
		// are its encrypted part.
		assertArrayEquals(Arrays.copyOfRange(sample, 24, 36), Arrays.copyOfRange(written, 24, 36));
		assertFalse(Arrays.equals(Arrays.copyOfRange(sample, 36, 68), Arrays.copyOfRange(written, 36, 68)));

		// the next sample gets the next IV
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0x02, 0x00}, encryptor.startEncrypt());
	}
}
