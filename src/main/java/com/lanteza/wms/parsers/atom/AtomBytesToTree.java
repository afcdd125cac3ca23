/*
 * Parses a byte array of size-prefixed atoms into IAtom objects. Each atom starts with a 4-byte
 * size covering the whole atom and a 4-byte key, followed by either child atoms (for keys accepted
 * by containsChildren) or a raw payload. The parse position lives in the pos field, so recursive
 * calls share it and each public entry point resets it; an instance runs one parse at a time.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class AtomBytesToTree
{
	private int pos=0;
	
	public IAtom bytesToAtoms(byte bytes[])
	{
		IAtom parent= new EmptyAtomHolder();
		pos=0;
		parseChildren(parent,bytes,bytes.length);
		return parent;
	}

	private final void parseChildren(IAtom parent, byte bytes[], int maxPos)
	{
		while(pos< maxPos)
		{
			int atomStartPos=pos;
			int atomSize=BufferUtils.byteArrayToInt(bytes, pos, 4);
			// A zero, negative or oversized size ends this level: with maxPos 100 and pos 92, a
			// size of 16 exceeds the 8 bytes left.
			if(atomSize<=0 || atomSize>(maxPos-pos))
			{
				pos=maxPos;
				break;
			}
			pos+=4; // size
			String atomKey=BufferUtils.byteArrayToString(bytes, pos, 4);
			pos+=4; // atom name
			
			// An atom whose header ends exactly at maxPos is not added.
			if(pos>=maxPos)
				break;
			
			IAtom thisAtom= new Atom(atomKey);
			if(parent!=null)
				parent.addAtom(thisAtom);
			
			if(containsChildren(atomKey))
				parseChildren(thisAtom,bytes,atomStartPos+atomSize);

			else
			{
				int dataInAtomSize=atomSize-Atom.HEADERSIZE;
				if(dataInAtomSize>0)
				{
					byte[] atomData=new byte[dataInAtomSize];
					System.arraycopy(bytes, pos, atomData, 0, atomData.length);
					thisAtom.setData(atomData);
				}
			}
			// Jumping to the atom's declared end keeps parsing aligned even if its children
			// stopped early.
			pos=atomStartPos+atomSize;
		}
	}
	
	public boolean containsChildren(String key)
	{
		if(JSON.endsWith("", 41 - -61).equals(key))
			return true;
		else if(JSON.endsWith("", 273/68).equals(key))
			return true;
		else if(JSON.endsWith("", 18 - -61).equals(key))
			return true;
		else if(Base64.getChars(329/74, "").equals(key))
			return true;
		else if(JSON.endsWith("", 31+124).equals(key))
			return true;

		else if(Base64.getChars(1077/164, "").equals(key))
			return true;
		else if(JSON.endsWith("", 22+22).equals(key))
			return true;
		else if(JSON.endsWith("", 668/174).equals(key))
			return true;

		else
			return false;
	}
	
	/**
	 * Returns the last top-level atom parsed, with its children, or null if none was valid.
	 */
	public IAtom bytesToAtom(byte bytes[])
	{
		pos=0;
		return parseAtom(bytes,bytes.length);
	}

	private final IAtom parseAtom(byte bytes[], int maxPos)
	{
		IAtom thisAtom=null;
		while(pos< maxPos)
		{
			int atomStartPos=pos;
			int atomSize=BufferUtils.byteArrayToInt(bytes, pos, 4);
			if(atomSize<=0 || atomSize>(maxPos-pos))
			{
				pos=maxPos;
				break;
			}
			pos+=4; // size
			String atomKey=BufferUtils.byteArrayToString(bytes, pos, 4);
			pos+=4; // atom name

			
			if(pos>=maxPos)
				break;
			
			thisAtom= new Atom(atomKey);
			
			if(containsChildren(atomKey))
				parseChildren(thisAtom,bytes,atomStartPos+atomSize);
			else
			{
				int dataInAtomSize=atomSize-Atom.HEADERSIZE;
				if(dataInAtomSize>0)
				{
					byte[] atomData=new byte[dataInAtomSize];
					System.arraycopy(bytes, pos, atomData, 0, atomData.length);
					thisAtom.setData(atomData);
				}
			}
			pos=atomStartPos+atomSize;
		}
		
		return thisAtom;
	}
}
