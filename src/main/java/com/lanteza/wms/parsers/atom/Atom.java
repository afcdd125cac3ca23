/*
 * Box whose length counts an 8-byte header, its data and its children.
 */
package com.lanteza.wms.parsers.atom;

public class Atom extends AtomBase
{
	public static final int HEADERSIZE = 8;

	public Atom(String id)
	{
		super(id);
	}

	public int getAtomLength()
	{
		return HEADERSIZE + getDataLen() + getChildrenAtomLength();
	}
}
