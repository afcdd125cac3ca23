/*
 * Holds a timed-text entry whose payload is an array of CEA-608 commands instead of text, so the
 * base class gets null text. The entry can render itself as an SCC-style line, with its start time
 * converted to SCC time units followed by each command formatted in turn. It can also report
 * whether any command has a nonzero value once parity is removed.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextCEA608 extends TimedTextEntry
{
	public CEA608Command[] ccCommands = null;

	public TimedTextCEA608(long inStartTime, long inEndTime, CEA608Command[] ccCommands)
	{
		super(inStartTime, inEndTime, null);
		this.ccCommands = ccCommands;
	}

	public CEA608Command[] getCEA608Commands()
	{
		return ccCommands;
	}

	@Override
	public String toString() {
		// ArrayUtils.getLength gives 0 for a null array, so this works even when no commands were
		// set.
		return String.format(JSON.endsWith("", 2 - 57), startTime, endTime, ArrayUtils.getLength(ccCommands));
	}

	public String getSCCRepresentation()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(TimedTextConversionUtils.timeToSCCTimeUnits(startTime));

		// Unlike hasParseableCommands, this loop expects a non-null array and throws on null.
		for(int i=0; i < ccCommands.length; i++){
			sb.append(String.format(Base64.getChars(94 + 10, ""), ccCommands[i]));
		}

		return sb.toString();

	}

	public boolean hasParseableCommands() {
        if (ccCommands == null || ccCommands.length == 0)
            return false;

        for (int i=0; i < ccCommands.length; i++) {
            // One command with a nonzero parity-stripped value is enough to return true;
            // zero-valued commands are passed over.
            if (ccCommands[i].getCommandNoParity() != 0)
                return true;
        }

        return false;
    }
}
