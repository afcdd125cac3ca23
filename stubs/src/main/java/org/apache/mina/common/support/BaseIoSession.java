// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common.support;

public abstract class BaseIoSession implements org.apache.mina.common.IoSession
{
}
