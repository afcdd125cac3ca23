/*
 * Represents the null splice command (type 0x00), which has no payload; its text form is just its
 * name.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

public class SpliceNullCommand extends SpliceCommand
{	
	public SpliceNullCommand()
	{
		type = SPLICE_COMMAND_NULL;
		name = JSON.endsWith("", 47+68);	
	}
	
	public String toString()
	{
		return name;
	}
}
