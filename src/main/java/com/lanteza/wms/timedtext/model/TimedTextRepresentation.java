/*
 * Aggregates a timed-text document's styles, regions and per-language renditions, each keyed by
 * id, plus properties and data track indices. Map access goes through a shared lock object, and
 * the key getters return fresh lists so callers can iterate without holding that lock. Renditions
 * keep insertion order, so languages are reported in the order they were added; styles and regions
 * have no defined order. The data track methods lock the instance itself instead of lock, so they
 * do not exclude the map operations.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TimedTextRepresentation
{
    private static final Class<TimedTextRepresentation> selfClass = TimedTextRepresentation.class;
    protected String name;
    protected String timedTextType;
    protected String sourceType;
    protected Map<String, TimedTextStyle> styles;
    protected Map<String, TimedTextRegion> regions;
    /**
     * LinkedHashMap keeps insertion order. Re-adding an existing language code replaces its
     * rendition without moving it in that order.
     */
    protected Map<String, TimedTextLanguageRendition> renditions; // ordered renditions
    protected WMSProperties properties;
    /**
     * Maps a track type to its index in the source. It is guarded by the object's own monitor
     * rather than by lock.
     */
    private HashMap<String, Integer> dataTrackIndices;
    protected Object lock;

    public TimedTextRepresentation(String type) 
    {
        name = null;
        sourceType = null;
        timedTextType = null;
        styles = new HashMap<String, TimedTextStyle>();
        regions = new HashMap<String, TimedTextRegion>();
        renditions = new LinkedHashMap<String, TimedTextLanguageRendition>();
        properties = new WMSProperties();
        dataTrackIndices = new HashMap<String, Integer>();
        lock = new Object();
        // timedTextType is fixed at construction; there is no setter for it.
        timedTextType = type;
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

    public String getName()
    {
        synchronized (lock)
        {
            return name;
        }
    }

    public void setName(String name)
    {
        synchronized (lock)
        {
            this.name = name;
        }
    }

    /**
     * Returns null when no rendition is stored under languageCode, including when the map is
     * empty.
     */
    public TimedTextLanguageRendition getLanguageRendition(String languageCode)
    {
        synchronized (lock)
        {
            if (renditions == null || renditions.isEmpty())
                return null;
            else
                return renditions.get(languageCode);
        }
    }

    public void addLanguageRendition(String languageCode, TimedTextLanguageRendition rendition)
    {
        synchronized (lock)
        {
            // A null or empty code, or a null rendition, is dropped silently, leaving the map
            // unchanged with no signal to the caller. A duplicate code overwrites the earlier
            // rendition.
            if (StringUtils.isEmpty(languageCode) || rendition == null)
                return;
            else
                renditions.put(languageCode, rendition);
        }
    }

    public void removeLanguageRendition(String languageCode)
    {
        synchronized (lock)
        {
            if (StringUtils.isEmpty(languageCode))
                return;
            else
                renditions.remove(languageCode);
        }
    }

    /**
     * Keys are copied under the lock into a new list, so the result is a snapshot that later adds
     * or removes do not change.
     */
    public List<String> getLanguageKeys()
    {
        ArrayList<String> ret = new ArrayList<String>();
        synchronized (lock)
        {
            ret.addAll(renditions.keySet());
        }
        return ret;
    }

    public void clearLanguageRenditions()
    {
        synchronized (lock)
        {
            renditions.clear();
        }
    }

    public TimedTextStyle getStyle(String styleId)
    {
        synchronized (lock)
        {
            if (styles == null || styles.isEmpty())
                return null;
            else
                return styles.get(styleId);
        }
    }

    public void addStyle(String styleId, TimedTextStyle style)
    {
        synchronized (lock)
        {
            // Same rules as for renditions: an empty id or a null style is dropped, and a repeated
            // id replaces the earlier style.
            if (StringUtils.isEmpty(styleId) || style == null)
                return;
            else
                styles.put(styleId, style);
        }
    }

    public void removeStyle(String styleId)
    {
        synchronized (lock)
        {
            if (StringUtils.isEmpty(styleId))
                return;
            else
                styles.remove(styleId);
        }
    }

    public List<String> getStyleKeys()
    {
        ArrayList<String> ret = new ArrayList<String>();
        synchronized (lock)
        {
            ret.addAll(styles.keySet());
        }
        return ret;
    }

    public void clearStyles()
    {
        synchronized (lock)
        {
            styles.clear();
        }
    }

    public TimedTextRegion getRegion(String regionId)
    {
        synchronized (lock)
        {
            if (regions == null || regions.isEmpty())
                return null;
            else
                return regions.get(regionId);
        }
    }

    /**
     * regionId is used as the map key and is not checked against region.getId(), so the two can
     * differ.
     */
    public void addRegion(String regionId, TimedTextRegion region)
    {
        synchronized (lock)
        {
            if (StringUtils.isEmpty(regionId) || region == null)
                return;
            else
                regions.put(regionId, region);
        }
    }

    public void removeRegion(String regionId)
    {
        synchronized (lock)
        {
            if (StringUtils.isEmpty(regionId))
                return;
            else
                regions.remove(regionId);
        }
    }

    public List<String> getRegionKeys()
    {
        ArrayList<String> ret = new ArrayList<String>();
        synchronized (lock)
        {
            ret.addAll(regions.keySet());
        }
        return ret;
    }

    public void clearRegions()
    {
        synchronized (lock)
        {
            regions.clear();
        }
    }

    public String getTimedTextType()
    {
        return timedTextType;
    }

    public void setSourceType(String type)
    {
        sourceType = type;
    }

    public String getSourceType()
    {
        return sourceType;
    }

    /**
     * Returns the live map, not a copy. Changes made through it affect this representation and
     * bypass the synchronized methods.
     */
    public synchronized Map<String, Integer> getSourceDataTracksInfo()
    {
        return dataTrackIndices;
    }

    /**
     * A repeated type overwrites its earlier index.
     */
    public synchronized void addDataTrackIndex(String type, int index)
    {
        dataTrackIndices.put(type, Integer.valueOf(index));
    }

    /**
     * The type must have been added first. For an unknown type, get returns null and intValue
     * throws NullPointerException.
     */
    public synchronized int getDataTrackIndex(String type)
    {
        return dataTrackIndices.get(type).intValue();
    }

    @Override
    public String toString()
    {
        // Formats the name and properties list for logging.
        return String.format(com.lanteza.util.Base64.getChars(-51 - -56, ""), new Object[] {
                com.lanteza.util.Base64.getChars(86 + 69, ""), name, com.lanteza.util.StringUtils.toStringList(properties)
        });
    }
}
