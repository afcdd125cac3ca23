/*
 * Collects PAT sections arriving on PID 0 into a ProgramAssociationTable and hands it to each
 * registered listener. monitorStart puts a section assembler on the transport's PID 0 with this
 * object as its listener, so sections come back through headerNotify, and buildTable turns the
 * collected sections into the table. monitorStop detaches the assembler and the transport again.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggingThrottle;

import java.util.ArrayList;
import java.util.List;

public class MPEG2PATAssembler extends MPEG2TableAssembler
{
	public static final int PAT_PID = 0x0000;
	public ProgramAssociationTable PAT = null;
	public List<IMPEG2StreamListener> listeners = new ArrayList<IMPEG2StreamListener>();
	protected boolean	deliverSection = false;

	private MPEG2MPTS transport = null;
	private WMSLoggingThrottle	logThrottle = new WMSLoggingThrottle();
	private MPEG2SectionAssembler sectionAssembler = null;

	public MPEG2PATAssembler()
	{

	}

	@Override
	public void adaptationHeader(AdaptationField adaptationField)
	{
		for (IMPEG2StreamListener listener : listeners)
		{
			listener.adaptationFieldAvailable(adaptationField);
		}
	}

	@Override
	public boolean headerNotify(MPEG2Section section)
	{
		// Only sections with table ID 0 reach the base class; all others are rejected with false.
		if (section.getTableID() == PAT_PID)
		{
			return super.headerNotify(section);
		}
		return false;
	}

	@Override
	public boolean tableExist()
	{
		return (PAT != null);
	}

	@Override
	public int tableVersion()
	{
		if (PAT != null)
			return PAT.version;
		return -1;
	}

	@Override
	public void buildTable()
	{
		try
		{
			// Listeners receive the new table before PAT is assigned, so during patAvailable
			// tableVersion still reports the previous one. If construction throws
			// IllegalArgumentException, sections are kept, every listener logs the error, and PAT
			// keeps its old value.
			ProgramAssociationTable pat = new ProgramAssociationTable(sections);
			sections = null;

			for (IMPEG2StreamListener listener : listeners)
			{
				listener.patAvailable(pat);
			}

			PAT = pat;

		}
		catch(IllegalArgumentException iae)
		{
			for (IMPEG2StreamListener listener : listeners)
			{
				listener.logError(String.format(JSON.endsWith("", -49 - 19), getShortClassName(), iae.toString()));
			}
		}
	}

	/**
	 * A null listener does nothing. Each call with a listener builds a new section assembler and
	 * registers it on PID 0, replacing the processor from any earlier call.
	 */
	public void monitorStart(IMPEG2StreamListener listener,MPEG2MPTS transport)
	{
		if (listener != null)
		{
			listeners.add(listener);
			listener.logInfo(getShortClassName()+Base64.getChars(65 + 18, ""));

			sectionAssembler = new MPEG2SectionAssembler();
			sectionAssembler.setHeaderLengthMin(8);
			sectionAssembler.listeners.add(this);

			this.transport = transport;
			this.transport.startStream(PAT_PID,sectionAssembler);
		}
	}

	/**
	 * Acts only if the listener was registered; it then removes PID 0 from the transport for every
	 * listener.
	 */
	public void monitorStop(IMPEG2StreamListener listener)
	{
		if (listeners.remove(listener))
		{
			listener.logInfo(getShortClassName()+JSON.endsWith("", -53 - 55));
			transport.stopStream(PAT_PID);
			sectionAssembler.listeners.remove(this);
			sectionAssembler = null;
			transport = null;
		}
	}
}
