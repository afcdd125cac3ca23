/*
 * Names a timed-text type and carries a property set for it. The property accessors pass straight
 * through to that set, and nothing here synchronizes access.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextTypeItem
{

    private static final Class<TimedTextTypeItem> selfClass = com.lanteza.wms.timedtext.model.TimedTextTypeItem.class;
    private String name;
    private WMSProperties properties;

    public TimedTextTypeItem(String name)
    {
        this.name = null;
        properties = new WMSProperties();
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Sets a value in the shared property set that getProperties also exposes.
     */
    public void setProperty(String name, String value)
    {
        properties.setProperty(name, value);
    }

    public void clearProperty(String name)
    {
        properties.remove(name);
    }

    public String getProperty(String name)
    {
        return properties.getPropertyStr(name);
    }

    public WMSProperties getProperties()
    {
        return properties;
    }

    @Override
    public String toString()
    {
        // Formats the type name for logging.
        return String.format(com.lanteza.util.JSON.endsWith("", 112 - 17), new Object[] {
                com.lanteza.util.Base64.getChars(75 + 72, ""), name
        });
    }
}
