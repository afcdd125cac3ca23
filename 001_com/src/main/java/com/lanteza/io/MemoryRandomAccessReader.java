package com.lanteza.io;

public class MemoryRandomAccessReader implements IRandomAccessReader
{
}
