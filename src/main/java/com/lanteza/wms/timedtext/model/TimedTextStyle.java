/*
 * Holds one timed-text style's identifier, an optional reference to another style and its
 * properties. The id and properties are accessed under a per-instance lock that callers can share,
 * while the style reference is accessed without it.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextStyle
{

    private static final Class<TimedTextStyle> selfClass = com.lanteza.wms.timedtext.model.TimedTextStyle.class;
    /**
     * Obtainable through getLock so a caller can keep id and properties consistent across several
     * calls.
     */
    protected Object lock;
    protected String id;
    protected String styleRef = null;
    protected WMSProperties properties;

    public TimedTextStyle(String key)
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
        // Formats the id and properties for logging; styleRef is not included in the output.
        return String.format(com.lanteza.util.JSON.endsWith("", 638 / 122), new Object[] {
                com.lanteza.util.Base64.getChars(26 + 79, ""), id, StringUtils.toStringList(properties)
        });
    }
}
