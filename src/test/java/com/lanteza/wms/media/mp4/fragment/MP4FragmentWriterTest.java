/*
 * Checks how CENC encryption changes the DASH init file size: a first track with CTR encryption
 * and one DRM entry must add exactly 80 bytes over two clear tracks.
 */
package com.lanteza.wms.media.mp4.fragment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.wms.drm.cenc.CencDRMInfoWidevine;
import com.lanteza.wms.drm.cenc.CencInfo;

public class MP4FragmentWriterTest
{
	@Test
	public void initSizeWithClearMainTrackAndEncryptedOtherTrack()
	{
		CencInfo cencInfo = new CencInfo();
		cencInfo.setAlgorithm(CencInfo.ALGORITHMID_CTR);
		cencInfo.setKID("0123456789abcdef0123456789abcdef");
		cencInfo.setEncKeyBytes(new byte[16]);
		CencDRMInfoWidevine drm = new CencDRMInfoWidevine();
		drm.setSystemId("00000000-0000-0000-0000-000000000001");
		drm.setPsshData(new byte[] {1, 2, 3, 4});
		// The DRM entry goes in under the name "drm" and carries the four PSSH bytes set above.
		cencInfo.addDRM("drm", drm);
		MP4FragmentWriterMedia encrypted = new MP4FragmentWriterMedia();
		encrypted.cencInfo = cencInfo;

		// the clear main track carries no pssh box; the encrypted track adds its 80-byte sinf box
		int clearSize = MP4FragmentWriter.getDashInitFileSize(new MP4FragmentWriterMedia(), new MP4FragmentWriterMedia(), false);
		assertEquals(clearSize + 80, MP4FragmentWriter.getDashInitFileSize(encrypted, new MP4FragmentWriterMedia(), false));
	}
}
