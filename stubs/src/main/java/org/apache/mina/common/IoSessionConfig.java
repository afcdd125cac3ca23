// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common;

/**
 * Transport settings of the sessions of a service (socket options).
 */
public interface IoSessionConfig
{
}
