package com.lanteza.wms.parsers.atom;

// writes a box tree back into bytes: size, id, data, then the children; a holder without a box of its own writes only its children
public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		// The buffer is sized from the root's length, so each box's length must count its header,
		// data and children.
		byte[] out = new byte[atom.getAtomLength()];
		int pos = 0;
		if (atom instanceof EmptyAtomHolder)
		{
			for (IAtom child : atom.getAtoms())
				pos = write(child, out, pos);
		}
		else
			write(atom, out, pos);
		return out;
	}

	private int write(IAtom atom, byte[] out, int pos)
	{
		int size = atom.getAtomLength();
		out[pos] = (byte)(size >> 24);
		out[pos + 1] = (byte)(size >> 16);
		out[pos + 2] = (byte)(size >> 8);
		out[pos + 3] = (byte)size;
		byte[] id = atom.getId().getBytes();
		// Ids longer than four bytes are cut; shorter ones leave the rest of the id field zero.
		System.arraycopy(id, 0, out, pos + 4, Math.min(4, id.length));
		pos += Atom.HEADERSIZE;
		if (atom.getDataLen() > 0)
		{
			System.arraycopy(atom.getData(), 0, out, pos, atom.getDataLen());
			pos += atom.getDataLen();
		}
		for (IAtom child : atom.getAtoms())
			pos = write(child, out, pos);
		return pos;
	}
}
