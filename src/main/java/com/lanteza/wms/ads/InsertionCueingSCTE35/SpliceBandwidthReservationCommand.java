/*
 * Represents the bandwidth reservation splice command (type 0x07); the table parser creates it
 * without reading any payload bytes.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

public class SpliceBandwidthReservationCommand extends SpliceCommand
{	
	public SpliceBandwidthReservationCommand()
	{
		type = SPLICE_COMMAND_BANDWIDTH_RES;
		name = Base64.getChars(461/96, "");	
	}	
}
