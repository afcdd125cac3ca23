package com.lanteza.wms.util;

public class MediaListUtils
{
}
