package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;

public class HTTPStreamerCupertinoRequestContext implements IHTTPStreamerRequestContext
{
}
