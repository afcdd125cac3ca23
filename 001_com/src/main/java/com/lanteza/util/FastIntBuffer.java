package com.lanteza.util;

public class FastIntBuffer extends FastTypeBuffer implements IFastIntBuffer
{
}
