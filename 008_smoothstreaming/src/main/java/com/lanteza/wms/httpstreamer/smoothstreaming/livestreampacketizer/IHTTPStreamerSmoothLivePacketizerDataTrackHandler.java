package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

public interface IHTTPStreamerSmoothLivePacketizerDataTrackHandler
{
}
