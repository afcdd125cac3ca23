package com.lanteza.wms.security;

public abstract class SecureTokenDef
{
}
