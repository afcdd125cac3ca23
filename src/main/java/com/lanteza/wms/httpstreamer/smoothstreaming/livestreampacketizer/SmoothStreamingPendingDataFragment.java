/*
 * Mutable record of one data-track fragment while it is gathered: frames, a text payload and
 * optional PlayReady sample data; startTime stays -1 until a time is set.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

// A fragment of a data track; times in 100ns units
public class SmoothStreamingPendingDataFragment
{
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	public PlayReadySampleData playReadySampleData = null;
}
