package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

public class HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext
{
}
