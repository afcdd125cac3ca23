/*
 * Holds the renditions of one live multi-bitrate playlist: video entries keyed by bitrate string
 * in insertion order, plus the name and bitrate of a separate audio rendition. put and
 * remapBitrates both renumber the entries afterwards, so each entry's index equals its position in
 * the map, which get(int) relies on.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Live multi-bitrate playlist: video entries keyed by bitrate (in insertion order) plus the audio rendition
public class SmoothStreamingLivePlaylist
{
	private LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	/**
	 * Putting an existing bitrate replaces its entry but keeps that key's original position,
	 * because a LinkedHashMap keeps insertion order on re-put; the new entry takes over the old
	 * index.
	 */
	public void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		entries.put(bitrate, entry);
		reindex();
	}

	private void reindex()
	{
		int index = 0;
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
			entry.setIndex(index++);
	}

	public boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	/**
	 * Copies the values into a list on every call to reach one position, so a lookup costs time
	 * linear in the entry count; an out-of-range index gives null instead of throwing.
	 */
	public SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= entries.size())
			return null;
		return new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values()).get(index);
	}

	public List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	/**
	 * Video names come first in entry order, with repeats kept; the audio name is appended last,
	 * and only when it is set and not already among them.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
			streamNames.add(entry.getStreamName());
		if (audioStreamName != null && !streamNames.contains(audioStreamName))
			streamNames.add(audioStreamName);
		return streamNames;
	}

	// Give entries new bitrate keys (old key to new key), keeping their order
	public void remapBitrates(Map<String, String> remapBitrates)
	{
		LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> newEntries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> entry : entries.entrySet())
		{
			// Keys absent from the map keep their old key, which is still written back as the
			// playlist bitrate. Example: entries 800000 and 400000 with map {800000 to 800} become
			// 800 and 400000, in that order. Two old keys mapped to one new key leave one entry,
			// the later one, at the earlier one's position.
			String newKey = remapBitrates.get(entry.getKey());
			if (newKey == null)
				newKey = entry.getKey();
			entry.getValue().setPlaylistBitrate(newKey);
			newEntries.put(newKey, entry.getValue());
		}
		entries = newEntries;
		reindex();
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
