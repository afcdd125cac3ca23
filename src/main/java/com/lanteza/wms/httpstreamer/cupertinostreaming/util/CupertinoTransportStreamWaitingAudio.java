/*
 * A group of queued audio fragments with their byte size, count, codec, and first and last
 * timecodes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

public class CupertinoTransportStreamWaitingAudio
{
	public List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	public int size = 0;
	public int count = 0;
	public int codec = -1;
	public long timecode = -1;
	public long lastTimecode = -1;
}
