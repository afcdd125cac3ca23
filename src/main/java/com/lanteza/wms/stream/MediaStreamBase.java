package com.lanteza.wms.stream;

import com.lanteza.wms.server.ReleaseInfo;

import java.util.Collections;
import java.util.Map;

/**
 * Server-wide values the stream classes share: the product name and the licence information.
 * No licence key exists here, so the licence information holds no entries and every check
 * that reads it refuses.
 */
public class MediaStreamBase
{
	public static final Map<String, Object> sinfo = Collections.emptyMap();

	/**
	 * Read once when the class loads; productName and serverName both take this same value.
	 */
	public static final String p = ReleaseInfo.getProject();
	public static final String productName = p;
	public static final String serverName = p;
}
