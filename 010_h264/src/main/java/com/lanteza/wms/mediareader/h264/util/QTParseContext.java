package com.lanteza.wms.mediareader.h264.util;

public class QTParseContext
{
}
