/*
 * Describes one provider of timed text for on-demand content: its name, source type, description,
 * implementing class, the file extensions and output types it handles, and free-form properties.
 * Values are stored and returned as given, with no validation or locking. The list getters return
 * the live lists.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class VODTimedTextProviderItem
{

    private static final Class<VODTimedTextProviderItem> selfClass = VODTimedTextProviderItem.class;
    private String name;
    private String sourceType;
    private String description;
    private String baseClass;
    /**
     * Starts empty; setFileExtensions replaces it with a new list rather than appending to it.
     */
    private ArrayList<String> fileExtensions;
    private ArrayList<String> outputTypes;
    private WMSProperties properties;

    public VODTimedTextProviderItem(String name, String type, String baseClass)
    {
        this.name = null;
        sourceType = null;
        // The description defaults to an empty string. Name, type and base class come from the
        // constructor and may be null.
        description = "";
        this.baseClass = null;
        fileExtensions = new ArrayList<String>();
        outputTypes = new ArrayList<String>();
        properties = new WMSProperties();
        this.name = name;
        sourceType = type;
        this.baseClass = baseClass;
    }

    public String getBaseClass()
    {
        return baseClass;
    }

    public void setBaseClass(String baseClass)
    {
        this.baseClass = baseClass;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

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

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * A null or empty array is ignored and the previous types are kept; otherwise a new list
     * replaces the old one, so types are not merged. For example, setting two types and then one
     * leaves only that one, and a later empty array still leaves it.
     */
    public void setOutputTypes(String outputType[])
    {
        if (ArrayUtils.isEmpty(outputType))
        {
            return;
        } else
        {
            // A new list is built rather than clearing the old one, so a list obtained earlier
            // from getOutputTypes keeps its old contents.
            outputTypes = new ArrayList<String>();
            String types[] = outputType;
            int count = types.length;
            for (int j = 0; j < count; j++)
            {
                String type = types[j];
                outputTypes.add(type);
            }

            return;
        }
    }

    public List<String> getOutputTypes()
    {
        return outputTypes;
    }

    /**
     * Same rules as setOutputTypes: empty input is ignored, and non-empty input replaces the list,
     * keeping duplicates in their given order.
     */
    public void setFileExtensions(String fileExtensions[])
    {
        if (ArrayUtils.isEmpty(fileExtensions))
        {
            return;
        } else
        {
            this.fileExtensions = new ArrayList<String>();
            String extensions[] = fileExtensions;
            int count = extensions.length;
            for (int j = 0; j < count; j++)
            {
                String fileExtension = extensions[j];
                this.fileExtensions.add(fileExtension);
            }

            return;
        }
    }

    public List<String> getFileExtensions()
    {
        return fileExtensions;
    }

    public String getSourceType()
    {
        return sourceType;
    }

    /**
     * Sets the value that getSourceType returns, even though the setter and getter names differ.
     */
    public void setType(String type)
    {
        sourceType = type;
    }

    @Override
    public String toString()
    {
        // Formats the name, source type, base class, both lists and the properties for logging.
        return String.format(com.lanteza.util.Base64.getChars(43 - 11, ""), new Object[] {
                com.lanteza.util.Base64.getChars(942 / 174, ""), name, sourceType, baseClass, StringUtils.toStringList(outputTypes),
                StringUtils.toStringList(fileExtensions), StringUtils.toStringList(properties)
        });
    }
}
