package com.lanteza.wms.amf;

public class AMFObjChunk
{
}
