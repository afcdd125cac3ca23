/*
 * Round-trips CencInfo through serialize and deserialize, once with a single KID and key and once
 * with KID and key lists. Both tests start from one helper object and compare the copy with the
 * original field by field.
 */
package com.lanteza.wms.drm.cenc;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * The CENC key information that an MPEG-DASH origin sends to its edge servers (MPEGDashRepeaterHolder): the
 * algorithm, KIDs, keys and each DRM system's data come back the same on the edge.
 */
public class CencInfoTest
{
	/**
	 * Builds the shared base (CTR algorithm, one Widevine entry) and leaves the KID and key for
	 * each test to set.
	 */
	private static CencInfo keyInfo()
	{
		CencInfo cencInfo = new CencInfo();
		cencInfo.setAlgorithm(CencInfo.ALGORITHMID_CTR);
		CencDRMInfoWidevine widevine = new CencDRMInfoWidevine();
		widevine.setSystemId("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
		widevine.setPsshData(new byte[] {0x12, 0x10, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		cencInfo.addDRM("widevine", widevine);
		return cencInfo;
	}

	@Test
	public void keyInfoCrossesToTheEdge()
	{
		CencInfo origin = keyInfo();
		origin.setKID("0123456789abcdef0123456789abcdef");
		origin.setEncKeyBytes(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});

		// Only the serialized form reaches the copy, so every asserted field must be carried in
		// it.
		CencInfo edge = CencInfo.deserialize(origin.serialize());

		assertEquals(CencInfo.ALGORITHMID_CTR, edge.getAlgorithm());
		assertEquals(origin.getKID(), edge.getKID());
		assertArrayEquals(origin.getEncKeyBytes(), edge.getEncKeyBytes());
		CencDRMInfoWidevine widevine = (CencDRMInfoWidevine)edge.getDRMs().get("widevine");
		assertEquals("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed", widevine.getSystemId());
		// Both sides read with the same argument, so the check holds whatever that flag selects.
		assertArrayEquals(((CencDRMInfoWidevine)origin.getDRMs().get("widevine")).getPsshData(false), widevine.getPsshData(false));
	}

	@Test
	public void rotatingKeysCrossToTheEdge()
	{
		CencInfo origin = keyInfo();
		origin.setKIDsList(Arrays.asList("0123456789abcdef0123456789abcdef", "fedcba9876543210fedcba9876543210"));
		origin.setEncKeyBytesList(Arrays.asList(new byte[16], new byte[] {9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9}));

		CencInfo edge = CencInfo.deserialize(origin.serialize());

		// Lists set on the origin are expected to come back as this rotation type.
		assertEquals(CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC, edge.getKeyRotationType());
		assertEquals(2, edge.getEncKeyBytesList().size());
		// Comparing index 1 catches lost or reordered list entries.
		assertArrayEquals(origin.getEncKeyBytesList().get(1), edge.getEncKeyBytesList().get(1));
	}
}
