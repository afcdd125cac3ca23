package com.lanteza.wms.performance;

public class PerformanceTest
{
}
