package com.lanteza.wms.client;

public class ClientResponseTracker
{
}
