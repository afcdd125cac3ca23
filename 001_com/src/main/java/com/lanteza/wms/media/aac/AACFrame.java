package com.lanteza.wms.media.aac;

public class AACFrame
{
}
