/*
 * Declares the read-write properties of one DASH index entry: its number, start and stop
 * timecodes, creation date and common encryption info. HTTPStreamerMPEGDashIndexItemBase
 * implements them.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.drm.cenc.CencInfo;

import java.util.Date;

public interface IHTTPStreamerMPEGDashIndexItem
{
	int getIndex();

	void setIndex(int index);

	long getStartTimecode();

	void setStartTimecode(long startTimecode);

	long getStopTimecode();

	void setStopTimecode(long stopTimecode);

	Date getCreationDate();

	void setCreationDate(Date creationDate);

	CencInfo getEncInfo();

	void setEncInfo(CencInfo encInfo);
}
