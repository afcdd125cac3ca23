/*
 * Wraps one two-byte caption command and the field it came from, and derives the parity-stripped
 * bytes, a channel bit and a service number from it for the decoders and the parser.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

public class CEA608Command {
	public short command = 0;
	public short field = 0;
	
	public CEA608Command(short field, short command) {
		this.field = field;
		this.command = command;
	}

	public short getField() {
		return field;
	}

	public byte getHighByteNoParity() {
		return (byte)( (command & 0x7F00) >> 8 );
	}

	public byte getLowByteNoParity() {
		return (byte)( command & 0x007F );
	}

	public short getCommandNoParity() {
		return (short)( command & 0x7F7F );
	}

	public short getCCChannel() {
		return (short)( (getHighByteNoParity() & 0x08) >> 3 );
	}

	/**
	 * Bit 3 of the parity-free high byte gives channel 0 or 1, and field 1 adds two, so high byte
	 * 0x1C on field 1 yields service 3.
	 */
	public short getCCService() {
		short ccservice = (short)( (getHighByteNoParity() & 0x08) >> 3 );
		if (field==1) {
			ccservice += 2;
		}
		return ccservice;
	}
	
	@Override
	public String toString() {
		String out = String.format(Base64.getChars(319 / 104, ""), (field+1), command);
		return out;
	}
	


}
