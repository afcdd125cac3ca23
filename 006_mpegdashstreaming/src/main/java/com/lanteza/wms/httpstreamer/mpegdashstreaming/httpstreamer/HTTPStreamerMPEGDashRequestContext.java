package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;

public class HTTPStreamerMPEGDashRequestContext implements IHTTPStreamerRequestContext
{
}
