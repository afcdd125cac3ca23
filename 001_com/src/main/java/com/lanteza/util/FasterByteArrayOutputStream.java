package com.lanteza.util;

public class FasterByteArrayOutputStream extends java.io.OutputStream implements IFasterByteArrayOutputStream
{
}
