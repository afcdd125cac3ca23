/*
 * Exposes the server's tuning settings as a REST resource that can be read and updated, serialized
 * to JSON by Jackson and to XML by XStream. Heap size and garbage collector map to XPath locations
 * in the tuning XML file. The two "current" fields have no XPath and no setter. loadObject fills
 * them from a tuning result that the bootstrap classes compute from system info and the tuning
 * config, then defers to the base load.
 */
package com.lanteza.wms.rest.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.bootstrap.BootstrapTuningConfig;
import com.lanteza.wms.bootstrap.BootstrapTuningResult;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;

import javax.validation.ConstraintValidatorContext;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ServerTune")
@WMSDescription(text="Server Tuning", get="Retrieves the server Tuning configuration", put="Updates the server Tuning configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/tune", restVerbs="GET,PUT", xmlFilename="Tune.xml")
public class ServerTuneConfig extends ConfigBase
{
	@JsonProperty("heapSize")
	@XStreamAlias("HeapSize")
	@WMSXMLVariable(xpath="/Root/Tune/HeapSize/text()")
	protected String heapSize;

	/**
	 * Unlike heapSize this has no WMSXMLVariable XPath, so its value comes only from loadObject
	 * and stays 0 when no tuning result is produced.
	 */
	@JsonProperty("heapSizeCurrent")
	@XStreamAlias("HeapSizeCurrent")
	protected long heapSizeCurrent;

	@JsonProperty("garbageCollector")
	@XStreamAlias("GarbageCollector")
	@WMSXMLVariable(xpath="/Root/Tune/GarbageCollector/text()")
	protected String garbageCollector;

	@JsonProperty("garbageCollectorCurrent")
	@XStreamAlias("GarbageCollectorCurrent")
	protected String garbageCollectorCurrent;
	
	public String getHeapSize()
	{
		return heapSize;
	}

	public void setHeapSize(String heapSize)
	{
		this.heapSize = heapSize;
	}

	public long getHeapSizeCurrent()
	{
		return heapSizeCurrent;
	}

	public String getGarbageCollector()
	{
		return garbageCollector;
	}

	public void setGarbageCollector(String garbageCollector)
	{
		this.garbageCollector = garbageCollector;
	}

	public String getGarbageCollectorCurrent()
	{
		return garbageCollectorCurrent;
	}

	public ServerTuneConfig()
	{
		super();
		initUrl();
	}

	@Override
    public boolean isValid(ConstraintValidatorContext context)
    {
    	return super.isValid(context);
    }

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	@Override
	public boolean loadObject()
	{
		try
		{
			// Loading a class named by Utils.subSequence works as a presence check: if it fails,
			// the catch logs a warning and the current values keep whatever they held, and the
			// base load still runs.
			Class.forName(Utils.subSequence("", 115 + 63));
			BootstrapTuningConfig tuningConfig = Bootstrap.getTuningConfig();
			// The current fields are set only when the tuning config, the system info and the
			// calculated result are all non-null; otherwise they keep their defaults of 0 and
			// null.
			if(tuningConfig != null)
			{
				BootstrapSystemTuningInfo systemTuningInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
				if (systemTuningInfo != null)
				{
					BootstrapTuningResult r = BootstrapTuningResult.calculateTuning(systemTuningInfo,tuningConfig);
					if (r != null)
					{
						heapSizeCurrent = r.getHeapSize();
						garbageCollectorCurrent = r.getGCStr();
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			log.warn(Utils.subSequence("", 27 * 13)+e.getMessage());
		}
	
		// The base load runs whether or not the tuning calculation succeeded, and its result is
		// what this method returns.
		return super.loadObject();
	}
    
	public static ServerTuneConfig getObjectFromREST(WMSClientSecurity security)
	{
    	return (ServerTuneConfig)getObjectFromREST(getUrl(ServerTuneConfig.class), ServerTuneConfig.class, security);
	}
}
