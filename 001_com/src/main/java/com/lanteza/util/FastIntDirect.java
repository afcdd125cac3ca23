package com.lanteza.util;

public class FastIntDirect implements IFastIntBuffer
{
}
