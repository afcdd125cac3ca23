package com.lanteza.wms.util;

public interface IIdleWorkerNotify
{
}
