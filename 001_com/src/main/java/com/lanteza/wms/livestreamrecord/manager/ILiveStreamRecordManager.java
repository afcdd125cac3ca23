package com.lanteza.wms.livestreamrecord.manager;

public interface ILiveStreamRecordManager
{
}
