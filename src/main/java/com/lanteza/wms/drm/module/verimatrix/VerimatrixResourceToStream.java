package com.lanteza.wms.drm.module.verimatrix;

import java.util.ArrayList;
import java.util.List;

/**
 * The Verimatrix resource a stream is encrypted with, from the stream map file, and how its keys rotate.
 */
public class VerimatrixResourceToStream
{
	public String streamName = null;
	public String resourceName = null;
	public long positionCount = -1; // number of keys (positions); -1: module default
	public int keyRotateInterval = -1; // milliseconds; -1: module default
	public int liveChunksPerKey = 0;
	public int vodChunksPerKey = 0;
	/**
	 * Both lists start empty rather than null, so callers can add or iterate without a null check.
	 */
	public List<String> keyIds = new ArrayList<String>();
	public List<Long> positions = new ArrayList<Long>();
}
