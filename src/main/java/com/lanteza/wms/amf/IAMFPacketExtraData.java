package com.lanteza.wms.amf;

/**
 * Data that travels with a packet (under a name in the packet's extra data map) without being part of its bytes.
 */
public interface IAMFPacketExtraData
{
}
