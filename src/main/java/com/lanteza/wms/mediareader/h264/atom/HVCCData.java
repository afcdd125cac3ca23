package com.lanteza.wms.mediareader.h264.atom;

// the hvcC box of an H.265 sample description
public class HVCCData extends QTCodecDataBase
{
}
