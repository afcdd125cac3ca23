/*
 * Reads one logical byte stream spread over a list of fragments, each with a buffer, offset and
 * length. A cursor, made of the fragment index and the position inside that fragment, advances on
 * each getByte call. skip and get build on getByte so the cursor and the bytesRead count stay in
 * step. The static trim caps a fragment list at a byte count. It shortens the fragment that
 * crosses the limit and removes every fragment after it.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments = null;
	/**
	 * -1 means no fragment is loaded yet, so the first getByte moves to index 0.
	 */
	private int fragmentIndex = -1;
	private int posInFragment = 0;
	private int bytesRead = 0;
	private byte[] buffer = null;
	private int bufferOffset = 0;
	private int fragmentLength = 0;
	/**
	 * Supplied by the caller and used only by remaining(); it is not compared with the fragments'
	 * real lengths.
	 */
	private int totalLength = 0;

	public PacketFragmentListReader(List<IPacketFragment> fragments, int totalLength)
	{
		this.fragments = fragments;
		this.totalLength = totalLength;
	}

	/**
	 * Example: lengths 4, 4, 4 with maxLen 6 become 4 and 2, and the third fragment is removed.
	 * Dropped fragments are collected and removed only after the iteration ends, so the list is
	 * not changed while being iterated.
	 */
	public static void trim(List<IPacketFragment> fragments, int maxLen) {
		int count = 0;
		List<IPacketFragment> dropped = null;	
		Iterator<IPacketFragment> iterator = fragments.iterator();
		IPacketFragment cur;
		while (iterator.hasNext()) {
			cur = iterator.next();
			if (count >= maxLen) {
				if (dropped == null)
					dropped = new ArrayList<IPacketFragment>();
				dropped.add(cur);
			} else {
				int currentLen = cur.getLen();
				if (count + currentLen <= maxLen) {
					count += currentLen;
					continue;
				} else {
					cur.setLen(maxLen - count);
					count += (maxLen - count);
				}
			}
		}
		if (dropped != null)
			fragments.removeAll(dropped);
	}

	public int remaining() {
		return totalLength - bytesRead;
	}

	public int count() {
		return bytesRead;
	}

	public int getByte() {
		int ret = 0;
		// Skips zero-length fragments. Once the list is exhausted, buffer stays null, and the call
		// returns 0 without counting a byte, so reads past the end yield zeros.
		if (fragmentIndex == -1 || posInFragment >= fragmentLength) {
			do {
				fragmentIndex++;
				IPacketFragment fragment = null;
				buffer = null;
				if (fragmentIndex < fragments.size()) {
					fragment = fragments.get(fragmentIndex);
					buffer = fragment.getBuffer();
					bufferOffset = fragment.getOffset();
					fragmentLength = fragment.getLen();
				}
			} while(buffer != null && fragmentLength <= 0);
			posInFragment = 0;
		}
		if (buffer != null) {
			ret = buffer[bufferOffset + posInFragment] & 0xff;
			posInFragment++;
			bytesRead++;
		}
		return ret;
	}
	
	public void skip() {
		getByte();
	}

	/**
	 * The first byte is read through getByte so that a fragment gets loaded. After that the method
	 * jumps by moving posInFragment directly, and calls getByte again only when more bytes are
	 * pending than the current fragment still holds. A negative n is logged and ignored.
	 */
	public void skip(int n) {
		if (n <= 0) {
			if (n < 0)
				WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(Base64.getChars(60 - -39, "") + n);
			return;
		}
		int skipped = 0;
		getByte();
		skipped++;
		while (true) {
			int pending = n - skipped;
			if (pending == 0)
				break;
			if (pending > fragmentLength - posInFragment) {
				// load next fragment
				int remaining = fragmentLength - posInFragment;
				skipped += remaining;
				posInFragment += remaining;
				bytesRead += remaining;
				getByte();
				skipped++;
			} else {
				// skip on current fragment
				skipped += pending;
				posInFragment += pending;
				bytesRead += pending;
			}
			if (skipped == n)
				break;
		}
	}

	public void get(byte[] dst) {
		get(dst, 0, dst.length);
	}

	/**
	 * Writes exactly len bytes into dst starting at off. Positions past the end of the data are
	 * filled with 0.
	 */
	public void get(byte[] dst, int off, int len) {
		for (int i = 0; i < len; i++) {
			dst[off + i] = (byte) getByte();
		}
	}
}
