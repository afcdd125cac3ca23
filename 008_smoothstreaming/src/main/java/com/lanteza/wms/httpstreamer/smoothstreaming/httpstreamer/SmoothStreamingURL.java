package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

public class SmoothStreamingURL
{
}
