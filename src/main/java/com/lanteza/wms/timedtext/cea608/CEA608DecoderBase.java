/*
 * Holds the stream, a shared CEA608ToTimedTextConverter and the caption listeners. The protected
 * notify methods pass each batch of decoded captions or XDS commands to every listener, with this
 * decoder as the source. The field, XDS and verbose setters go straight to the converter; the
 * other setters only store values in protected fields.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Common part of the live CEA-608 decoders: the parser of both fields, its settings and the
 * listeners told about decoded captions and XDS packets.
 */
public abstract class CEA608DecoderBase implements ICEA608Decoder
{
	protected IMediaStream stream = null;
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();
	/**
	 * CopyOnWriteArrayList lets addCaptionListener run while a notify loop iterates without a
	 * ConcurrentModificationException; a loop already running sees the list as it was when the
	 * loop began.
	 */
	protected List<ICEA608CaptionListener> listeners = new CopyOnWriteArrayList<ICEA608CaptionListener>();

	protected long lastCaptionDTS = 0;
	protected int idleTimeToFlushDecoder = 250;
	protected boolean log608AsRaw = false;
	protected boolean log608AsSCC = false;
	/**
	 * Defaults to 10, and numLogMessages counts alongside it; setMaximumWarnMessages changes only
	 * the limit and never resets the count.
	 */
	protected int maximumWarnMessages = 10;
	protected int numLogMessages = 0;

	public CEA608DecoderBase(IMediaStream stream)
	{
		this.stream = stream;
		// The converter's context string becomes the stream's context string plus a trailing
		// space; with a null stream it is left untouched.
		if (stream != null)
			parser.contextStr = stream.getContextStr() + " ";
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}

	public void addCaptionListener(ICEA608CaptionListener listener)
	{
		listeners.add(listener);
	}

	protected void notifyCaptionsAdded(ArrayList<TimedTextEntry> captions)
	{
		for (ICEA608CaptionListener listener : listeners)
		{
			// Each listener call has its own try, so a listener that throws is logged and the
			// listeners after it are still called.
			try
			{
				listener.onCaptionsAdded(this, captions);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CEA608DecoderBase.class).error("CEA608DecoderBase.notifyCaptionsAdded: " + e.toString(), e);
			}
		}
	}

	protected void notifyXDSAdded(ArrayList<XDSCommand> xdsCommands)
	{
		for (ICEA608CaptionListener listener : listeners)
		{
			try
			{
				listener.onXDSAdded(this, xdsCommands);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CEA608DecoderBase.class).error("CEA608DecoderBase.notifyXDSAdded: " + e.toString(), e);
			}
		}
	}

	public void setEnableField1(boolean enable)
	{
		// The converter numbers the fields from zero: field 1 is index 0 and field 2 is index 1.
		parser.setFieldEnabled((short)0, enable);
	}

	public void setEnableField2(boolean enable)
	{
		parser.setFieldEnabled((short)1, enable);
	}

	public void setXDSParsingEnabled(boolean enable)
	{
		parser.setXDSParsingEnabled(enable);
	}

	public void setVerboseLogging(boolean verboseLogging)
	{
		parser.setDebugVerboseParsing(verboseLogging);
	}

	public void setIdleTimeToFlushDecoder(int idleTimeToFlushDecoder)
	{
		this.idleTimeToFlushDecoder = idleTimeToFlushDecoder;
	}

	public void setLog608AsRaw(boolean log608AsRaw)
	{
		this.log608AsRaw = log608AsRaw;
	}

	public void setLog608AsSCC(boolean log608AsSCC)
	{
		this.log608AsSCC = log608AsSCC;
	}

	public void setMaximumWarnMessages(int maximumWarnMessages)
	{
		this.maximumWarnMessages = maximumWarnMessages;
	}
}
