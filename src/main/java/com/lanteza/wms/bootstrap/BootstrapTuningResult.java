/*
 * Works out the heap size in megabytes and the collector option for a start from a
 * BootstrapTuningConfig and the machine's BootstrapSystemTuningInfo. calculateTuning uses half the
 * physical memory for an "auto" heap, or the JVM's maximum heap when physical memory reads 0. Any
 * other size goes through parseSizeMB, and results under 256 MB are raised to that floor. An
 * "auto" collector keeps the G1 option.
 */
package com.lanteza.wms.bootstrap;

/**
 * Heap size (megabytes) and garbage collector option that a tuning config gives on this machine.
 */
public class BootstrapTuningResult
{
	public static final String GC_DEFAULT = "-XX:+UseG1GC";
	public static final long HEAP_MINIMUM = 256L;

	private long heapSize = 0;
	private String gcStr = GC_DEFAULT;

	public static BootstrapTuningResult calculateTuning(BootstrapSystemTuningInfo info, BootstrapTuningConfig config)
	{
		BootstrapTuningResult result = new BootstrapTuningResult();

		String heapStr = config.getHeapSize();
		if (BootstrapTuningConfig.AUTO.equalsIgnoreCase(heapStr))
			result.heapSize = (info.getPhysicalMemory() > 0) ? info.getPhysicalMemory() / 2 : info.getHeapMemory();
		else
			result.heapSize = parseSizeMB(heapStr, info.getHeapMemory());
		if (result.heapSize < HEAP_MINIMUM)
			result.heapSize = HEAP_MINIMUM;

		if (!BootstrapTuningConfig.AUTO.equalsIgnoreCase(config.getGarbageCollector()))
			result.gcStr = config.getGarbageCollector();

		return result;
	}

	// "2000", "2000M", "4G", "512k" (the JVM's -Xmx forms) in megabytes
	static long parseSizeMB(String sizeStr, long defaultValue)
	{
		try
		{
			String str = sizeStr.trim().toUpperCase();
			long factor = 1024L * 1024L;
			// Null, empty or non-numeric text throws and returns defaultValue from the catch.
			// Example: "4G" gives 4 × 1024³ / 1024² = 4096, while "512k" divides down to 0, which
			// calculateTuning then lifts to 256.
			char unit = str.charAt(str.length() - 1);
			if (unit == 'G' || unit == 'M' || unit == 'K')
			{
				str = str.substring(0, str.length() - 1);
				factor = (unit == 'G') ? 1024L * 1024L * 1024L : (unit == 'M') ? 1024L * 1024L : 1024L;
			}
			return (Long.parseLong(str) * factor) / (1024L * 1024L);
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public long getHeapSize()
	{
		return heapSize;
	}

	public String getGCStr()
	{
		return gcStr;
	}
}
