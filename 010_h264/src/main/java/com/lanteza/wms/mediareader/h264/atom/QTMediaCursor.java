package com.lanteza.wms.mediareader.h264.atom;

public class QTMediaCursor
{
}
