package com.lanteza.wms.bootstrap;

import java.lang.management.ManagementFactory;

/**
 * What the machine and the JVM offer, for tuning: processor cores, the JVM's maximum heap and the
 * physical memory (both in megabytes).
 */
public class BootstrapSystemTuningInfo
{
	private int cores = 1;
	private long heapMemory = 0;
	private long physicalMemory = 0;

	public static BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		BootstrapSystemTuningInfo info = new BootstrapSystemTuningInfo();
		Runtime runtime = Runtime.getRuntime();
		info.cores = runtime.availableProcessors();
		// Bytes to megabytes; a JVM without a heap limit reports Long.MAX_VALUE here.
		info.heapMemory = runtime.maxMemory() / (1024L * 1024L);
		// This is 0 when the attribute cannot be read, and calculateTuning then uses the heap
		// size.
		info.physicalMemory = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(ManagementFactory.getPlatformMBeanServer(), 0L) / (1024L * 1024L);
		return info;
	}

	public int getCores()
	{
		return cores;
	}

	public long getHeapMemory()
	{
		return heapMemory;
	}

	public long getPhysicalMemory()
	{
		return physicalMemory;
	}
}
