package com.lanteza.util;

public class FastLongDirect implements IFastLongBuffer
{
}
