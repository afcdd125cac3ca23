package com.lanteza.wms.vhost;

public interface IVHostRTSPRequestValidator
{
}
