package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample encryption data of one fragment (the PIFF track encryption uuid box body after its
 * header): for each sample its IV and, if any sample has sub samples, the sub sample entries
 * (2 bytes clear count, 4 bytes encrypted count).
 */
public class PlayReadySampleData
{
	private List<PlayReadyEncryptionResult> results = new ArrayList<PlayReadyEncryptionResult>();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private byte[] keyId = null;
	private int size = 0;

	public synchronized void add(PlayReadyEncryptionResult result)
	{
		results.add(result);
	}

	/**
	 * Builds the box body from all samples added so far.
	 */
	public synchronized void flush()
	{
		boolean subSamples = isSubSamples();
		fragments = new ArrayList<PacketFragment>();
		size = 0;
		for (PlayReadyEncryptionResult result : results)
		{
			byte[] iv = result.getIv();
			int ivLen = iv == null ? 0 : iv.length;
			List<int[]> segments = result.getSegments();
			// Once any sample has segments, every entry gets a sub sample part, and a sample
			// without segments gets a count of 0. Example: an 8 byte IV with 3 segments gives 8 +
			// 2 + 3 * 6 = 32 bytes.
			byte[] entry = new byte[ivLen + (subSamples ? 2 + segments.size() * 6 : 0)];
			if (ivLen > 0)
				System.arraycopy(iv, 0, entry, 0, ivLen);
			if (subSamples)
			{
				int pos = ivLen;
				BufferUtils.intToByteArray(segments.size(), entry, pos, 2);
				pos += 2;
				for (int[] segment : segments)
				{
					BufferUtils.intToByteArray(segment[0], entry, pos, 2);
					BufferUtils.intToByteArray(segment[1], entry, pos + 2, 4);
					pos += 6;
				}
			}
			fragments.add(new PacketFragment(entry, 0, entry.length));
			size += entry.length;
		}
	}

	public synchronized boolean isSubSamples()
	{
		for (PlayReadyEncryptionResult result : results)
		{
			if (!result.getSegments().isEmpty())
				return true;
		}
		return false;
	}

	public synchronized List<PacketFragment> getFragments()
	{
		return fragments;
	}

	/**
	 * Counts the entries built by the last flush, not samples added since.
	 */
	public synchronized int getCount()
	{
		return fragments.size();
	}

	public synchronized int getSize()
	{
		return size;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	/**
	 * Taken from the first sample that has an IV; with none, the small CTR size is assumed.
	 */
	public synchronized int getIvLen()
	{
		for (PlayReadyEncryptionResult result : results)
		{
			if (result.getIv() != null)
				return result.getIv().length;
		}
		return PlayReadyEncryptor.CTR_IVSIZESMALL;
	}

	/**
	 * 1 for AES-CTR (8 byte IV), 2 for AES-CBC (16 byte IV).
	 */
	public int getAlgorithmId()
	{
		// Only the large IV size maps to CBC; any other length maps to CTR.
		return getIvLen() == PlayReadyEncryptor.CTR_IVSIZELARGE ? PlayReadyKeyInfo.ALGORITHMID_CBC : PlayReadyKeyInfo.ALGORITHMID_CTR;
	}
}
