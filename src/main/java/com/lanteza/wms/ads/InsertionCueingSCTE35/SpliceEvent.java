/*
 * Reads one splice event from a buffer in field order, moving the buffer's position past it; an
 * insert and a schedule share the layout but code their times differently. Fields absent from the
 * bytes keep INVALID, false or null, so toString prints only what was read.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One splice event of a splice_insert() (with splice_time()) or splice_schedule() (with utc_splice_time).
 */
public class SpliceEvent
{
	public static final int INVALID = -1;

	public boolean isInsert = false;
	public long spliceEventId = INVALID;
	public boolean spliceEventCancel = false;
	public boolean outOfNetwork = false;
	public boolean programSplice = false;
	public boolean durationFlag = false;
	public boolean spliceImmediate = false;
	public SpliceTime spliceTime = null;
	public long utcSpliceTime = INVALID;
	public Map<Integer, Object> components = new LinkedHashMap<Integer, Object>();
	public boolean autoReturn = false;
	public long breakDuration = INVALID;
	public int uniqueProgramId = INVALID;
	public int availNum = INVALID;
	public int availsExpected = INVALID;

	public SpliceEvent(ByteBuffer bb, boolean isInsert)
	{
		this.isInsert = isInsert;
		// Masked so the 32-bit id reads as unsigned.
		spliceEventId = bb.getInt() & 0xffffffffL;
		spliceEventCancel = (bb.get() & 0x80) != 0;
		// A cancelled event carries no further fields, so the buffer is left just after the cancel
		// byte.
		if (spliceEventCancel)
			return;

		int flags = bb.get() & 0xff;
		outOfNetwork = (flags & 0x80) != 0;
		programSplice = (flags & 0x40) != 0;
		durationFlag = (flags & 0x20) != 0;
		// The immediate bit counts only for splice_insert; in a schedule it is ignored.
		spliceImmediate = isInsert && (flags & 0x10) != 0;

		if (programSplice)
		{
			if (isInsert)
			{
				if (!spliceImmediate)
					spliceTime = new SpliceTime(bb);
			}
			else
				utcSpliceTime = bb.getInt() & 0xffffffffL;
		}
		else
		{
			int componentCount = bb.get() & 0xff;
			// Each component gives a tag and a time: a Long UTC time for a schedule, a SpliceTime
			// for an insert, or null for an immediate insert; a repeated tag replaces the earlier
			// entry.
			for (int i = 0; i < componentCount; i++)
			{
				int componentTag = bb.get() & 0xff;
				Object time = null;
				if (!isInsert)
					time = Long.valueOf(bb.getInt() & 0xffffffffL);
				else if (!spliceImmediate)
					time = new SpliceTime(bb);
				components.put(componentTag, time);
			}
		}

		if (durationFlag)
		{
			int b = bb.get() & 0xff;
			autoReturn = (b & 0x80) != 0;
			// break_duration is 33 bits, the low bit of this byte above a 32-bit int: byte 0x81
			// then 0x00000000 gives autoReturn true and 4294967296.
			breakDuration = ((long)(b & 0x01) << 32) | (bb.getInt() & 0xffffffffL);
		}

		uniqueProgramId = bb.getShort() & 0xffff;
		availNum = bb.get() & 0xff;
		availsExpected = bb.get() & 0xff;
	}

	public String toString()
	{
		StringBuilder s = new StringBuilder();
		s.append("splice_event_id:" + spliceEventId);
		if (spliceEventCancel)
			return s.append(" cancel").toString();
		s.append(" out_of_network:" + outOfNetwork);
		if (spliceImmediate)
			s.append(" immediate");
		if (spliceTime != null)
			s.append(" " + spliceTime.toString());
		if (utcSpliceTime != INVALID)
			s.append(" utc_splice_time:" + utcSpliceTime);
		if (!components.isEmpty())
			s.append(" components:" + components);
		if (durationFlag)
			s.append(" break_duration:" + breakDuration + " auto_return:" + autoReturn);
		s.append(" unique_program_id:" + uniqueProgramId + " avail_num:" + availNum + " avails_expected:" + availsExpected);
		return s.toString();
	}
}
