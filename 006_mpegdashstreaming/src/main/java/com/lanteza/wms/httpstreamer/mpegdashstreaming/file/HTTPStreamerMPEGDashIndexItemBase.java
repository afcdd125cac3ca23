package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

public abstract class HTTPStreamerMPEGDashIndexItemBase implements IHTTPStreamerMPEGDashIndexItem
{
}
