package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;

// Session of the direct (progressive) HTTP streamer: the base session's state and timeout handling suffice
public class HTTPStreamerSessionDirect extends HTTPStreamerSessionBase
{
}
