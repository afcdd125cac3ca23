// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.filter.codec;

public class ProtocolCodecFilter extends org.apache.mina.common.IoFilterAdapter
{
}
