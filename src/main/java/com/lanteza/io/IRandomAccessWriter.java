package com.lanteza.io;

/**
 * Writes a media file, or media data out of a file.
 */
public interface IRandomAccessWriter
{
}
