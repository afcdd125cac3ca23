package com.lanteza.wms.protocol.wowz;

public class WOWZUtils
{
}
