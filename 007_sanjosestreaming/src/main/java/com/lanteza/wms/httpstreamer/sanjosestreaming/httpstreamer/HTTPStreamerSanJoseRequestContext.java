package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;

public class HTTPStreamerSanJoseRequestContext implements IHTTPStreamerRequestContext
{
}
