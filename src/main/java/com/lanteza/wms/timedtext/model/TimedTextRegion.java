/*
 * Holds one timed-text region's identifier, an optional style reference and a property set. The id
 * and properties are read under a per-instance lock that callers can also obtain, while the style
 * reference is accessed without it.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextRegion
{
    private static final Class<TimedTextRegion> selfClass = TimedTextRegion.class;
    /**
     * Exposed through getLock so a caller can hold it across several calls. It guards id and the
     * properties reference.
     */
    protected Object lock;
    protected String id;
    protected String styleRef = null;
    protected WMSProperties properties;

    public TimedTextRegion(String key)
    {
        lock = new Object();
        properties = new WMSProperties();
        id = key;
    }

    public Object getLock()
    {
        return lock;
    }

    public WMSProperties getProperties()
    {
        synchronized (lock)
        {
            return properties;
        }
    }

    public String getId()
    {
        synchronized (lock)
        {
            return id;
        }
    }

    public void setId(String str)
    {
        synchronized (lock)
        {
            id = str;
        }
    }

    public String getStyleRef()
    {
        return styleRef;
    }

    public void setStyleRef(String str)
    {
        styleRef = str;
    }

    @Override
    public String toString()
    {
        // Formats the id, style reference and properties list into one string for logging.
        return String.format(com.lanteza.util.Base64.getChars(46 - -2, ""), new Object[] {
                com.lanteza.util.JSON.endsWith("", -5 - 2), id, styleRef, StringUtils.toStringList(properties)
        });
    }
}
