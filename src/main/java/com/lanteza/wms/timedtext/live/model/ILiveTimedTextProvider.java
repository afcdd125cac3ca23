/*
 * Contract for a live caption source bound to a stream. It is initialized with a name, a provider
 * item and the live context. It keeps captions per language, which can be added one at a time and
 * purged by time, and it is fed the stream's incoming audio/video and data packets.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;

import java.util.List;

public interface ILiveTimedTextProvider
{
	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx);

	public String getName();

	public String getSourceType();

	public TimedTextLanguageRendition getLanguageRendition(String languageId);

	public boolean supportsInterface(Class<?> interfaceRequested);

	public List<String> getExpectedLanguages();

	public void setExpectedLanguages(List<String> expectedLanguages);

	public void addGenericCaption(String languageId, TimedTextEntry newCaption);

	public void purgeCaptions(long startTime);

	public void onIngestAVPacket(AMFPacket packet);

	public void onIngestDataPacket(AMFPacket packet);
}
