package com.lanteza.util;

public class FastLongBuffer extends FastTypeBuffer implements IFastLongBuffer
{
}
