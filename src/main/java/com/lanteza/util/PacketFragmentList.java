package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Data held as a list of fragments (ranges of byte arrays) in order, without copying them.
 */
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
	}

	/**
	 * Adds the fragments of another list after those of this one.
	 */
	public void addPacketFragments(PacketFragmentList list)
	{
		// The fragment objects are shared, not copied, so trim or setLen on one shows in both
		// lists.
		fragments.addAll(list.fragments);
	}

	public List<IPacketFragment> getFragments()
	{
		// The list itself, as getFragmentsInternal.
		return fragments;
	}

	/**
	 * The list itself (not a copy): changes to it change this list.
	 */
	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	/**
	 * Total count of bytes of all fragments.
	 */
	public int size()
	{
		int ret = 0;
		for (IPacketFragment fragment : fragments)
			ret += fragment.getLen();
		return ret;
	}

	/**
	 * The bytes of all fragments, one after the other, in a new array.
	 */
	public byte[] toByteArray()
	{
		return toByteArray(false);
	}

	/**
	 * The bytes of all fragments, one after the other; if mayReuse and the list is one whole array, that array.
	 */
	public byte[] toByteArray(boolean mayReuse)
	{
		// The array answered is the fragment's own, so changing it changes the fragment's bytes.
		if (mayReuse && fragments.size() == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			if (fragment.getOffset() == 0 && fragment.getLen() == fragment.getBuffer().length)
				return fragment.getBuffer();
		}
		// An empty list gives an empty array.
		byte[] ret = new byte[size()];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return ret;
	}
}
