package com.lanteza.io;

/**
 * Writes a text file of an application.
 */
public interface ITextWriter
{
}
