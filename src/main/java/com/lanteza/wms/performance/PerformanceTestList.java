package com.lanteza.wms.performance;

import java.util.LinkedHashMap;

/**
 * The performance tests of the performance settings, by name, in the order they were read.
 */
public class PerformanceTestList extends LinkedHashMap<String, PerformanceTest>
{
	/**
	 * Putting a test again under the same name replaces it but keeps its first position.
	 */
	private static final long serialVersionUID = 1L;
}
