/*
 * Receives sections from MPEG2SectionAssembler: headerNotify accepts or declines a section, and
 * sectionNotify then delivers it.
 */
package com.lanteza.wms.transport.mpeg2;

public interface IMPEG2SectionListener
{
	public boolean headerNotify(MPEG2Section section);

	public void sectionNotify(MPEG2Section section, boolean payloadStart);

	public void adaptationHeader(AdaptationField adaptationField);
}
