/*
 * Holds one XDS command code and the payload bytes appended to it in order, and formats both
 * through CEA608XDSUtils.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

import java.util.ArrayList;

public class XDSCommand
{

	ArrayList<Byte> bytes = new ArrayList<Byte>();

	private short command = (short)0;
	public XDSCommand(short command)
	{
		this.command = command;
	}
	
	public void add(byte val)
	{
		bytes.add(val);
	}
	
	/**
	 * Returns the live list, so changes made by the caller change this command.
	 */
	public ArrayList<Byte> getBytes()
	{
		return bytes;
	}
	
	/**
	 * Casts each byte straight to a char, one character per byte, with no charset decoding.
	 */
	public String getBytesAsString()
	{
		String str = "";
		for(byte b: bytes)
		{
			str += (char)b;
		}
		return str;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.getChars(161,""), CEA608XDSUtils.getXDSCommandString(command), bytes);
	}

	public short getCommand()
	{
		return command;
	}
}
