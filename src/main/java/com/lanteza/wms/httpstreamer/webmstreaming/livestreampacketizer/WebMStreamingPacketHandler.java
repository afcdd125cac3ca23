package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

// Packet handler of WebM live streaming; the WebM utilities log under its name
public class WebMStreamingPacketHandler
{
}
