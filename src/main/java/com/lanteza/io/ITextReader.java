package com.lanteza.io;

/**
 * Reads a text file of an application.
 */
public interface ITextReader
{
}
