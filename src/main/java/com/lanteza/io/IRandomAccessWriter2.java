/*
 * Adds nothing to IRandomAccessWriter; it is an empty subinterface of it.
 */
package com.lanteza.io;

public interface IRandomAccessWriter2 extends IRandomAccessWriter
{
}
