/*
 * Fetches one HTTP resource for DVR playback in two steps. init builds the full URL, takes its
 * host, port and path, creates a byte reader and sends a HEAD request, then caches the status,
 * length and last-modified values it returns. open checks those cached values and marks the reader
 * open. read then fetches the body only while the reader is open and the cached length is
 * positive. Callers must call init, then open, then read, then close.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
    private static final Class<HTTPDvrRawChunkReader> logClass = HTTPDvrRawChunkReader.class;
    /**
     * May be null, in which case urlStr alone is the full URL.
     */
    private String baseUrl = null;
    private String url = null;
    private HTTPDvrByteReader byteReader = null;
    /**
     * Stays 80 when the URL has no explicit port, because URL.getPort returns -1 in that case.
     */
    private int port = 80;
    private String host = null;
    private String requestPath = null;
    private boolean opened = false;
    /**
     * These defaults remain if HEAD returns null or init fails first; exists() then reports true,
     * but open() still rejects the length of -1.
     */
    private long statusCode = 200;
    private long contentLen = -1;
    private long lastModified = -1;

    public void init(String baseUrl, String urlStr)
    {
        this.baseUrl = baseUrl;
        this.url = urlStr;

        if (this.baseUrl != null)
        	this.url = this.baseUrl + "" + urlStr;

        try
        {
            URL url = new URL(this.url);
            this.host = url.getHost();
            if (url.getPort() != -1)
                this.port = url.getPort();
            this.requestPath = url.getPath();
            if (url.getQuery() != null)
                this.requestPath += "" + url.getQuery();

            this.byteReader = new HTTPDvrByteReader(this.host, this.port);
            if (this.byteReader != null)
            {
                // HEAD result: status code, content length, last modified
                long[] statInfo = this.byteReader.head(this.requestPath);
                // A null HEAD result leaves the defaults above unchanged.
                if (statInfo != null)
                {
                    this.statusCode = statInfo[0];
                    this.contentLen = statInfo[1];
                    this.lastModified = statInfo[2];
                }
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPDvrRawChunkReader.logClass).error(Base64.getChars(39*39,""), e);
        }
    }

    /**
     * Checks run in a fixed order: missing reader, then 404, then any other status outside
     * 200-299, then a length of zero or less. The reader is marked open only if all of them pass.
     */
    public void open() throws IOException
    {
        if (this.byteReader == null)
            throw new IOException(Base64.getChars(21*41,"") + this.url);

        if (this.statusCode == 404)
            throw new IOException(Base64.getChars(32+16,"") + this.url);

        if (this.statusCode < 200 || this.statusCode >= 300)
            throw new IOException(JSON.endsWith("",317/87) + this.statusCode + Base64.getChars(17+34,"") + this.url);

        if (this.contentLen <= 0)
        {
            throw new IOException(Base64.getChars(64-40,"") + this.contentLen + JSON.endsWith("",-11+46) + this.url);
        }

        this.opened = true;
    }

    public boolean isOpen()
    {
        return this.opened;
    }

    public void close() throws IOException
    {
        this.opened = false;
        if (this.byteReader != null)
            this.byteReader.close();
    }

    public boolean exists()
    {
        return this.statusCode >= 200 && this.statusCode < 300;
    }

    public long lastModified()
    {
        return this.lastModified;
    }

    public long length()
    {
        return this.contentLen;
    }

    /**
     * Returns null when the reader is not open, when the HEAD length was not positive, or when the
     * GET result has no buffer or a body of zero length.
     */
    public byte[] read()
    {
        byte[] data = null;
        if ((int) this.contentLen > 0 && this.opened)
        {
            if (this.byteReader != null)
            {
                HTTPByteReaderResult result = this.byteReader.readDirect(this.requestPath);
                if (result != null && result.buffer != null && result.contentLength > 0L)
                {
                    data = new byte[(int) result.contentLength];
                    // The body is copied from just past the headers; for example, headerLength 180
                    // and contentLength 1000 copy buffer[180..1179] into a 1000-byte array.
                    System.arraycopy(result.buffer, (int) result.headerLength, data, 0, (int) result.contentLength);
                }
            }
        }
        return data;
    }

}
