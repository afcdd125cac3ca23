/*
 * Watches one stream of a multi-program transport stream for splice information sections and hands
 * each one, parsed into a SpliceInformationTable, to a listener. monitorStart builds a section
 * assembler, registers this object with it and starts the stream on the transport. The assembler
 * then calls headerNotify, which accepts only table ID 0xfc, and then sectionNotify. monitorStop
 * dereferences the transport and the assembler, so it needs a prior monitorStart.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.IMPEG2SectionListener;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;
import com.lanteza.wms.transport.mpeg2.MPEG2SectionAssembler;

public class SITAssembler implements IMPEG2SectionListener
{
	private MPEG2SectionAssembler sectionAssembler = null;
	private int streamId = -1;
	private MPEG2MPTS transportStream = null;
	protected boolean deliverSection = false;

	public IMPEG2StreamListener listener = null;
	
	public SpliceInformationTable sit = null;
	
	public void adaptationHeader(AdaptationField adaptationField)
	{
		if (listener != null)
			listener.adaptationFieldAvailable(adaptationField);
	}
	
	public boolean headerNotify(MPEG2Section header)
	{
		return (header.getTableID() == SpliceInformationTable.SIT_TABLE_ID);
	}

	/**
	 * A non-empty section is parsed, and any exception from parsing goes to the listener's error
	 * log instead of propagating. An empty section logs info only when the listener's throttle
	 * allows it.
	 */
	public void sectionNotify(MPEG2Section section, boolean emptySection)
	{
		if (!emptySection)
		{
			try
			{
				if (listener != null)
					listener.sitAvailable(new SpliceInformationTable(section));
			} catch (Exception e) {
				if (listener != null)
					listener.logError(JSON.endsWith("", 111-3), e);
			}
		}
		else if (listener != null && listener.logThrottleDoLog())
		{
			listener.logInfo(Base64.getChars(591/147, ""));
		}
	}

	public void monitorStart(int streamId, IMPEG2StreamListener mpegStreamListener, MPEG2MPTS mpegTransportStream)
	{
		sectionAssembler = new MPEG2SectionAssembler();
		sectionAssembler.setHeaderLengthMin(3);
		sectionAssembler.listeners.add(this);
		listener = mpegStreamListener;
		transportStream = mpegTransportStream;
		this.streamId = streamId;
		
		transportStream.startStream(streamId, sectionAssembler);		
	}
	
	public void monitorStop()
	{
		// The listener is cleared first, so a callback that arrives during shutdown finds null and
		// delivers nothing.
		listener = null;
    	transportStream.stopStream(streamId);	
		sectionAssembler.listeners.remove(this);
		sectionAssembler = null;
		transportStream = null;
	}
}
