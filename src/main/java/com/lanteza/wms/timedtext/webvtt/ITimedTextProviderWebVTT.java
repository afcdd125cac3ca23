/*
 * Contract for a provider that hands out its timed text, and WebVTT cues for one language within a
 * start and end time.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public interface ITimedTextProviderWebVTT
{
	public TimedTextRepresentation getTimedTextRepresentation();

	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime);
}
