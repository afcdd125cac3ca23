package com.lanteza.wms.parsers.atom;

import java.util.List;

// a box of an ISO base media file: an id, its own data and child boxes
public interface IAtom
{
	public String getId();

	public byte[] getData();

	/**
	 * Bytes of getData that belong to the box; the writer copies exactly this many.
	 */
	public int getDataLen();

	public void setData(byte[] data);

	// whole size of the box as written: header, data and children
	public int getAtomLength();

	public int getChildrenAtomLength();

	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	public IAtom getAtom(String atomId);

	public IAtom getAtom(String atomId, byte[] atomData);

	public void removeAtom(String atomId);

	public void removeAtom(String atomId, byte[] atomData);
}
