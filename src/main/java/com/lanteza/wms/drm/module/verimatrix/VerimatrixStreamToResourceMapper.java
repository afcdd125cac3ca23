/*
 * Maps stream names to Verimatrix resource settings read from a text file at mapPath. Each usable
 * line is split at delimiter into a stream name and a resource description. parseResource turns
 * the description into a ResourceHolder with resource name, position count, key rotation interval,
 * key ids and their positions. loadMapFile builds a fresh map and swaps it in under lock,
 * recording the file's modification time and size. streamToResource reloads whenever
 * mapFileChanged sees either value differ, then copies the holder into a new
 * VerimatrixResourceToStream.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{

    /**
     * Parsed form of one map line. A value of -1 in positionCount or keyRotateInterval means the
     * value was absent or not a number, and keyIds and positions are kept index-aligned.
     */
    class ResourceHolder
    {
        String streamName = null;
        String resourceName = null;
        long positionCount = -1;
        int keyRotateInterval = -1;

        List<String> keyIds = new ArrayList<String>();
        List<Long> positions = new ArrayList<Long>();
    }
    
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();

	/**
	 * Modification time and size from the last successful load, compared by mapFileChanged, and -1
	 * until a load records them.
	 */
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter = "";
	
	public ResourceHolder parseResource(String resourceLine)
	{
		ResourceHolder rh = new ResourceHolder();
		String[] arr = null;
		String s = resourceLine.trim();
		
		if(s.startsWith("")) {
			s = s.substring(1);
		}
		
		if(s.endsWith("")) {
			s = s.substring(0, s.length()- 1);
		}
		
		arr = s.split("");
		for(int i = 0; i < arr.length; i++) {
			String pair = arr[i].trim();
			if(pair.length() > 0) {
				int idx = pair.indexOf("");
				if(idx >= 0) {
					String prop = pair.substring(0, idx).trim();
					String val = pair.substring(idx+1).trim();
					if(prop.equalsIgnoreCase(JSON.endsWith("", 37 + 3))) {
						rh.resourceName = val;
					} else if (prop.equalsIgnoreCase(JSON.endsWith("", 16 - 60))) {
						// A value that is not a number leaves -1, which streamToResource treats as
						// unset.
						long l = -1;
						try
						{
							l = Long.parseLong(val);
						}
						catch (Exception e) {}
						rh.positionCount = l;	
					} else if (prop.equalsIgnoreCase(JSON.endsWith("", 184 / 45))) {
						long l = -1;
						try
						{
							l = Long.parseLong(val);
						}
						catch (Exception e) {}
						rh.keyRotateInterval =(int) l;
					} else if (prop.equalsIgnoreCase(JSON.endsWith("", 526 / 87))) {
						String[] idArray = val.split(Base64.getChars(-61 - -40, ""));
						for(String id : idArray) {
							id = id.trim();
							// Key ids are UUID-like; the last 8 hex digits carry the position
							if(id.length() == 36 && id.charAt(8) == '-' && id.charAt(13) == '-' && id.charAt(18) == '-' && id.charAt(27) == '-'){
								String hexStr = id.substring(28);
								long l = -1;
								try
								{
									// The last eight characters are four hex bytes, and the mask
									// reads them as unsigned, so ffffffff gives 4294967295 rather
									// than -1. If decoding fails, the position stays -1.
									l = BufferUtils.byteArrayToInt(BufferUtils.decodeHexString(hexStr)) & 0x00000000ffffffffL;
								}
								catch (Exception e) {}
								// The id is added even when its position is -1, so keyIds and
								// positions keep the same length.
								rh.keyIds.add(id);
								rh.positions.add(l);
							}
						}		
					}
				}
			}
		}
		
		int keyIdCount = rh.keyIds.size();
		long positionCount = rh.positionCount;
		// The position count cannot exceed the number of key ids found, so a count of 10 with 4
		// ids becomes 4. With no ids, the parsed count is kept.
		if(keyIdCount > 0 && positionCount > keyIdCount) {
			rh.positionCount = keyIdCount;
		}
		
		return rh;
	}

	//Primary file loader
	public void loadMapFile()
	{
		// Built without the lock, so readers keep seeing the previous map until the swap below.
		Map<String, ResourceHolder> newMap = new HashMap<String, ResourceHolder>();
		
		long tempFileLastModDate = -1;
		long tempFileLastSize = -1;
		boolean didLoad = false;
		
		//Process the file
		BufferedReader reader = null;
		
		try
		{
			File file = new File(mapPath);
			// A missing file only logs a warning. didLoad stays false, so the current map and
			// stamps are kept.
			if(file.exists() == false) {
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(JSON.endsWith("", -17 - 6) +  mapPath + JSON.endsWith("", -58 - -32));
			} else {
				reader = new BufferedReader(new FileReader(file));
			
				String currentLine = null;
				while((currentLine = reader.readLine()) != null ) {
					currentLine = currentLine.trim();
					if(currentLine.startsWith("") || currentLine.length() == 0) {
						continue;
					}
					
					String streamName = null;
					String resourceLine = null;
					
					int idx = currentLine.indexOf(delimiter);
					if(idx >= 0) {
						streamName = currentLine.substring(0, idx).trim();
						resourceLine = currentLine.substring(idx+1).trim();
						if(streamName != null && resourceLine != null) {
							ResourceHolder rh = parseResource(resourceLine);
							rh.streamName = streamName;
							// A line whose description has no resource name is logged and left
							// out. A later line for the same stream replaces an earlier one.
							if(rh.resourceName != null) {
								newMap.put(streamName, rh);
							} else {
								WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(JSON.endsWith("", 20 - 12) +  streamName);
							}
						}
					}					
				}
				
				reader.close();
				reader = null;
				
				tempFileLastModDate = file.lastModified();
				tempFileLastSize = file.length();
				
				didLoad = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.getChars(765 / 234, ""), e);
		}
		finally
		{
			try
			{
				if(reader != null) {
					reader.close();
				}
				reader = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(JSON.endsWith("", 113 + 65), e);
			}
		}
		
		// After a failed load the stamps are not advanced, so a later lookup that still sees the
		// changed file retries the load.
		if(didLoad) {
			int count = 0;
			
			synchronized(lock) {
				map.clear();
				map.putAll(newMap);
				
				if(tempFileLastModDate > 0) {
					mapFileLastModDate = tempFileLastModDate;
					mapFileLastSize = tempFileLastSize;
				}			

				count = map.size();
			}
			
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(JSON.endsWith("", 30 - -2) + count);
		}
	}
	
	public boolean mapFileChanged()
	{
		long tempFileLastModDate = -1;
		long tempFileLastSize = -1;
		
		try
		{			
			File file = new File(mapPath);
			if(file.exists()) {
				tempFileLastModDate = file.lastModified();
				tempFileLastSize = file.length();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.getChars(35 - -25, ""), e);
		}
		
		// A file that grows from 120 to 150 bytes with an unchanged modification time still counts
		// as changed. A missing file yields -1 for both values and never counts as changed.
		if(
			 ((tempFileLastModDate > 0 && tempFileLastModDate != mapFileLastModDate) ||
			  (tempFileLastSize > 0 && tempFileLastSize != mapFileLastSize) )
		) {
			return true;
		}
		
		return false;
	}
	
	
	//Setup
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		// Loads at once, so mapPath and delimiter must be set beforehand.
		loadMapFile();
	}
	
	public void setDelimiter(String varDelim)
	{
		this.delimiter = varDelim;
	}
	
	public String getMapPath()
	{
		return mapPath;
	}

	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}

	
	//Mapping: streamName
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if(this.mapFileChanged()) {
			this.loadMapFile();
		}
		
		ResourceHolder rh = null;
		synchronized(lock) {
			rh = map.get(streamName);
		}
		
		VerimatrixResourceToStream resourceMapping = null;
		if(rh != null) {
			resourceMapping = new VerimatrixResourceToStream();
			resourceMapping.streamName = rh.streamName;
			resourceMapping.resourceName = rh.resourceName;
			// Fields left at -1 are not copied, which keeps the defaults of
			// VerimatrixResourceToStream.
			if(rh.positionCount >= 0) {
				resourceMapping.positionCount = rh.positionCount;
			}			
			if(rh.keyRotateInterval >= 0) {
				resourceMapping.keyRotateInterval = rh.keyRotateInterval;
			}
			if(rh.keyIds.isEmpty() == false) {
				resourceMapping.keyIds.addAll(rh.keyIds);
			}
			if(rh.positions.isEmpty() == false) {
				resourceMapping.positions.addAll(rh.positions);
			}
		}
		
		return resourceMapping;
	}		
}
