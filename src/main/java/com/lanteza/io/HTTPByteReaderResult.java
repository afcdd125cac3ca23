package com.lanteza.io;

/**
 * The answer of an HTTP request: status, the bytes received (header, then content from headerLength),
 * the content length, and how many retries it took.
 */
public class HTTPByteReaderResult
{
	/**
	 * Content starts at buffer[headerLength]. status stays 500 unless a request sets it.
	 */
	public int status = 500;
	public byte[] buffer = null;
	public long headerLength = 0;
	public long contentLength = 0;
	public int retries = 0;
}
