package com.lanteza.wms.livestreamrecord.manager;

public class StreamRecorderFileVersionDelegate
{
}
