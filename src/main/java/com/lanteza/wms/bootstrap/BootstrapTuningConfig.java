package com.lanteza.wms.bootstrap;

/**
 * The start's tuning choices: heap size ("auto" or a size such as 2000M / 4G) and garbage collector
 * ("auto" or the JVM option to use).
 */
public class BootstrapTuningConfig
{
	public static final String AUTO = "auto";

	private String heapSize = AUTO;
	private String garbageCollector = AUTO;

	public BootstrapTuningConfig(String heapSize, String garbageCollector)
	{
		// Null or blank keeps "auto". Values are trimmed, and "auto" is matched ignoring case.
		if (heapSize != null && heapSize.trim().length() > 0)
			this.heapSize = heapSize.trim();
		if (garbageCollector != null && garbageCollector.trim().length() > 0)
			this.garbageCollector = garbageCollector.trim();
	}

	public String getHeapSize()
	{
		return heapSize;
	}

	public String getGarbageCollector()
	{
		return garbageCollector;
	}
}
