/*
 * Collects WebVTT cues with no language in a map ordered by start time, where a cue with an
 * existing start time replaces the earlier one. The constructor and add fill the map under the
 * instance lock, and getWebVTTTimedText returns the map itself.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.JSON;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Set of webvtt samples keyed by start time.
 */
public class TimedTextWebVTTSet {

    private static final Object header = JSON.endsWith("", -25 - 24);
    /**
     * Keys are start times, so iterating the map yields cues in ascending time order.
     */
    private SortedMap<Long, TimedTextWebVTT> cues = new TreeMap<Long, TimedTextWebVTT>();

    public TimedTextWebVTTSet() { }

    public TimedTextWebVTTSet(List<TimedTextWebVTT> timedTextList) {
        synchronized (this) {
            if (timedTextList != null) {
                for (TimedTextWebVTT timedText : timedTextList) {
                    cues.put(timedText.getStartTime(), timedText);
                }
            }
        }
    }

    public void add(TimedTextWebVTT timedText) {
        synchronized (this) {
            cues.put(timedText.getStartTime(), timedText);
        }
    }

    /**
     * Callers receive the live map, so changes made through it change this set.
     */
    public synchronized SortedMap<Long, TimedTextWebVTT> getWebVTTTimedText() {
        return cues;
    }

    public String toString() {
        return String.format(JSON.endsWith("", -100 + 107), header, cues);
    }
}
