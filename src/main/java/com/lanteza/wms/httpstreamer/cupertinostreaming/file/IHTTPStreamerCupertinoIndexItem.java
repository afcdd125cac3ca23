/*
 * An index entry with start and stop timecodes, plus encryption info that can be read and replaced
 * on the entry.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

public interface IHTTPStreamerCupertinoIndexItem
{
	long getStartTimecode();

	long getStopTimecode();

	CupertinoEncInfo getEncInfo();

	void setEncInfo(CupertinoEncInfo encInfo);
}
