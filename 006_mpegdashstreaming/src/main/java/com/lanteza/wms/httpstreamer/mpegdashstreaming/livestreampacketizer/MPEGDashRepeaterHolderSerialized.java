package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

public class MPEGDashRepeaterHolderSerialized
{
}
