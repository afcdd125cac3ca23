package com.lanteza.util;

public class IOPerformanceCounter
{
}
