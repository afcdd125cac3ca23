/*
 * Turns the payload bytes of successive packets into whole sections. processMpeg2Packet first
 * deals with the adaptation field and copies out the payload. On a payload-unit-start packet it
 * follows the pointer field, so the open section is finished or abandoned before the next one
 * starts. feed writes bytes into the open MPEG2Section, asks the listeners about its header once,
 * and on completion hands the section to those that accepted it, recorded in deliverTo.
 */
package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects the PSI sections (PAT, PMT, SCTE-35 splice information...) carried by the TS packets of one PID and hands
 * each complete section to the listeners that accepted its header.
 */
public class MPEG2SectionAssembler implements IMPEG2PacketProcessor
{
	/**
	 * Iteration works on a snapshot, so a listener may be added while a packet is being processed.
	 */
	public List<IMPEG2SectionListener> listeners = new CopyOnWriteArrayList<IMPEG2SectionListener>();

	/**
	 * The 3 bytes are the table id and section length, which is also why completion below is
	 * checked at sectionLength + 3.
	 */
	private int headerLengthMin = 3;
	private boolean adaptationHeaders = false;
	private MPEG2Section section = null;
	private boolean headerChecked = false;
	private List<IMPEG2SectionListener> deliverTo = new ArrayList<IMPEG2SectionListener>();

	public void setHeaderLengthMin(int headerLengthMin)
	{
		// Values below 3 are raised to 3, so 1 becomes 3.
		this.headerLengthMin = Math.max(3, headerLengthMin);
	}

	@Override
	public void notifyAdaptationHeaders(boolean notify)
	{
		this.adaptationHeaders = notify;
	}

	@Override
	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException
	{
		if ((packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.ADAPTATION_FIELD_PRESENT_MASK) != 0)
		{
			if (adaptationHeaders)
			{
				AdaptationField adaptationField = packet.adaptationFieldRead();
				if (adaptationField != null)
				{
					for (IMPEG2SectionListener listener : listeners)
						listener.adaptationHeader(adaptationField);
				}
			}
			else
			{
				// When adaptation fields are not reported, the field is still consumed: a length
				// is read and that many bytes are skipped, so the payload read starts after it.
				int length = packet.payloadRead();
				if (length > 0)
					packet.payloadSkip(length);
			}
		}

		if ((packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.PAYLOAD_PRESENT_MASK) == 0 || packet.payloadAvailable() <= 0)
			return;

		byte[] payload = new byte[packet.payloadAvailable()];
		packet.payloadRead(payload, 0, payload.length);

		int pos = 0;
		if (packet.PUSI)
		{
			// The pointer counts the bytes that end the previous section. With a pointer of 5,
			// bytes 1 to 5 go to the open section and a new section starts at index 6.
			int pointer = payload[0] & 0xff;
			pos = 1;
			if (section != null)
			{
				int tail = Math.min(pointer, payload.length - pos);
				if (tail > 0)
					feed(payload, pos, tail);
				// If the tail did not complete the section, its accepting listeners get the
				// partial section with true.
				if (section != null)
					abandonSection();
			}
			pos += pointer;
			// If the pointer exceeds the payload, the length here is not positive and feed's loop
			// does not run.
			feed(payload, pos, payload.length - pos);
		}
		else if (section != null)
			feed(payload, 0, payload.length);
	}

	private void feed(byte[] data, int offset, int length)
	{
		int end = offset + length;
		while (offset < end)
		{
			if (section == null)
			{
				// An 0xff byte where a table id would start is stuffing.
				if ((data[offset] & 0xff) == 0xff)
					break; // stuffing up to the end of the packet
				section = new MPEG2Section();
				headerChecked = false;
				deliverTo.clear();
			}

			int written = 0;
			try
			{
				// write reports how many of the offered bytes it took. Bytes it leaves are looped
				// round to begin the next section.
				written = section.write(Arrays.copyOfRange(data, offset, end));
			}
			catch (IOException e)
			{
				abandonSection();
				break;
			}
			// Stops when nothing is taken, so the loop cannot spin.
			if (written <= 0)
				break;
			offset += written;

			int sectionLength = section.getSectionLength();
			// For example, a sectionLength of 13 completes the section at 16 bytes.
			boolean complete = sectionLength >= 0 && section.bytesWritten() >= sectionLength + 3;
			if (!headerChecked && (complete || section.bytesWritten() >= headerLengthMin))
			{
				headerChecked = true;
				for (IMPEG2SectionListener listener : listeners)
				{
					if (listener.headerNotify(section))
						deliverTo.add(listener);
				}
			}

			if (complete)
			{
				// The section is cleared before notifying, so the next bytes start a new section.
				MPEG2Section done = section;
				section = null;
				for (IMPEG2SectionListener listener : deliverTo)
					listener.sectionNotify(done, false);
				deliverTo.clear();
			}
		}
	}

	private void abandonSection()
	{
		MPEG2Section dropped = section;
		section = null;
		for (IMPEG2SectionListener listener : deliverTo)
			listener.sectionNotify(dropped, true);
		deliverTo.clear();
	}
}
