// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common;

/**
 * The result of a write: done once the message has been written out or the write failed.
 */
public interface WriteFuture extends IoFuture
{
}
