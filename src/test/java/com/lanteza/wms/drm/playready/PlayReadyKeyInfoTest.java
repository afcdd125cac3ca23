package com.lanteza.wms.drm.playready;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * PlayReady key information as a key in hashed collections: two instances with the same key id and content key,
 * each in its own array, are equal and are found under each other.
 */
public class PlayReadyKeyInfoTest
{
	private static PlayReadyKeyInfo keyInfo()
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		keyInfo.setContentKey(new byte[] {16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1});
		return keyInfo;
	}

	@Test
	public void equalKeyInfosHashAlike()
	{
		PlayReadyKeyInfo first = keyInfo();
		PlayReadyKeyInfo second = keyInfo();
		Set<PlayReadyKeyInfo> keys = new HashSet<PlayReadyKeyInfo>();
		keys.add(first);

		assertEquals(first, second);
		assertEquals(first.hashCode(), second.hashCode());
		assertTrue(keys.contains(second));
	}
}
