/*
 * Configuration record for one live timed-text provider: name, type, ingest type, description,
 * implementing class name, output types and free-form properties. LiveTimedTextProviderFactory
 * reads the name and base class to instantiate and initialise the provider.
 * determineLiveCaptionProvider selects an item by its ingest type.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class LiveTimedTextProviderItem
{
    private static final Class<LiveTimedTextProviderItem> selfClass = LiveTimedTextProviderItem.class;
    private String name = null;
	private String type = null;
	private String ingestType = null;
	private String description = "";
    private String baseClass = null;
    /**
     * Starts empty and is returned directly by getOutputTypes, so callers see, and can change, the
     * stored list.
     */
    private ArrayList<String> outputTypes = new ArrayList<String>();

    /**
     * setProperty, clearProperty and getProperty all delegate to this object, and getProperties
     * returns the same instance.
     */
    private WMSProperties properties = new WMSProperties();

	public LiveTimedTextProviderItem(String name, String type, String ingestType, String baseClass)
	{
		this.name = name;
		this.type = type;
		this.ingestType = ingestType;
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

    public void setOutputTypes(String [] outputTypes)
	{
        // A null or empty array leaves the current list as it was; otherwise the list is replaced
        // by a new one in array order, with duplicates kept.
        if(ArrayUtils.isEmpty(outputTypes))
			return;

        this.outputTypes = new ArrayList<String>();
        for(String outputType : outputTypes)
            this.outputTypes.add(outputType);
    }

	public List<String> getOutputTypes()
	{
		return this.outputTypes;
	}
	
	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getIngestType()
	{
		return ingestType;
	}

	public void setIngestType(String ingestType)
	{
		this.ingestType = ingestType;
	}

	@Override
	public String toString()
	{
		// Output types and properties are rendered through StringUtils.toStringList, after the
		// plain fields.
		return	String.format(JSON.endsWith("", 20 - 39),
							  JSON.endsWith("", 16 - -32),
							  				name,
							  				type,
							  				ingestType,
							  				baseClass,
							  				StringUtils.toStringList(outputTypes),
							  				StringUtils.toStringList(properties));
	}
}
