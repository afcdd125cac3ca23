package com.lanteza.util;

public interface IBandwidthThrottler
{
}
