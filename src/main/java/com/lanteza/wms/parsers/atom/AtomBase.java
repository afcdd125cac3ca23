/*
 * Node of an atom tree: each node has an id, an optional data payload and an ordered list of child
 * atoms. Lookups and removals scan the children in order and act on the first match, optionally
 * requiring the child's data to begin with given bytes.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String id=null;
	private List<IAtom> children= new ArrayList<IAtom>();
	private byte[] data=null;
	
	public AtomBase(String id)
	{
		this.id=id;
	}
	
	public String getId()
	{
		return id;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	public int getDataLen()
	{
		return data==null?0:data.length;
	}
	
	public void setData(byte[] data)
	{
		this.data=data;
	}
	
	/**
	 * Sums each child's getAtomLength; an empty list gives 0.
	 */
	public int getChildrenAtomLength()
	{
		int totalLength=0;
		for(IAtom atom:children)
		{
			totalLength+=atom.getAtomLength();
		}
		return totalLength;
	}
	
	public List<IAtom> getAtoms()
	{
		return children;
	}
	
	public void addAtom(IAtom atom)
	{
		children.add(atom);
	}
	
	public IAtom getAtom(String atomId)
	{
		IAtom rval=null;
		for(IAtom atom:children)
		{
			if(atomId.equals(atom.getId()))
			{
				rval=atom;
				break;
			}
		}
		return rval;
	}

	/**
	 * Null data matches nothing, and empty data falls back to an id-only lookup; otherwise the
	 * length check keeps startsWith from reading past a shorter payload. The prefix {1,2} matches
	 * a child with data {1,2,3} but not one with {1}.
	 */
	public IAtom getAtom(String atomId,byte[] atomData)
	{
		if(atomData==null)
			return null;

		int atomDataLen=atomData.length;
		if(atomDataLen==0)
			return getAtom(atomId);

		IAtom rval=null;
		for(IAtom atom:children)
		{
			if(atomId.equals(atom.getId()))
			{
				if(atomDataLen<=atom.getDataLen() && BufferUtils.startsWith(atom.getData(), atomData))
				{
					rval=atom;
					break;
				}
			}
		}
		return rval;
	}

	/**
	 * Only the first child with this id is removed; later duplicates stay.
	 */
	public void removeAtom(String atomId)
	{
		int remAtomIndex=-1;
		for(int i=0;i<children.size();i++)
		{
			IAtom atom=children.get(i);
			if(atomId.equals(atom.getId()))
			{
				remAtomIndex=i;
				break;
			}
		}
		if(remAtomIndex!=-1)
			children.remove(remAtomIndex);
	}

	public void removeAtom(String atomId,byte[] atomData)
	{
		if(atomData==null)
			return;
		
		int atomDataLen=atomData.length;
		if(atomDataLen==0)
		{
			removeAtom(atomId);
			return;
		}

		int remAtomIndex=-1;
		for(int i=0;i<children.size();i++)
		{
			IAtom atom=children.get(i);
			if(atomId.equals(atom.getId()))
			{
				if(atomDataLen<=atom.getDataLen() && BufferUtils.startsWith(atom.getData(), atomData))
				{
					remAtomIndex=i;
					break;
				}
			}
		}
		if(remAtomIndex!=-1)
			children.remove(remAtomIndex);
	}

	public String toString()
	{
		return String.format(Base64.getChars(6+43, ""), getId(), getDataLen(), getDebugAtomBytes(data));
	}
	
	/**
	 * Shows at most the first 16 bytes, with line breaks stripped so toString stays on one line.
	 */
	protected String getDebugAtomBytes(byte bytes[])
	{
		if(bytes==null)
			return "";
		return DebugUtils.formatBytes(bytes,0,Math.min(bytes.length, 16)).replaceAll("\n", "");
	}
}
