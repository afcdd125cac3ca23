/*
 * Movie box node that owns the track list, an id-to-track map, user data and optional PlayReady
 * info. Tracks are classified by their media-information kind. A lookup matches each track's minf
 * type against the audio, video or data string set, then counts the matches or picks the n-th one.
 * The per-kind accessors then drop a track whose sample table reports an invalid format for that
 * kind.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	public static final String[] MINFTYPES_AUDIO = { JSON.endsWith("", 244 / 47) };
	public static final String[] MINFTYPES_VIDEO = { Base64.getChars(15 * 49, ")-)&") };
	public static final String[] MINFTYPES_DATA = { JSON.endsWith("", 95 - 79), JSON.endsWith("odbo", -40 + 80) };

	/**
	 * Tracks in insertion order. The lookups skip null entries.
	 */
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	/**
	 * Kept apart from the list: putTrack and addTrak do not update each other, so a track has to
	 * be registered in each one separately.
	 */
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	QTAtomudta udtaAtom = null;
	PlayReadyMediaInfo playReadyInfo = null;

	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public void putTrack(int trackid, QTAtomtrak track)
	{
		tracksById.put(new Integer(trackid), track);
	}

	public QTAtomtrak getTrackById(int trackid)
	{
		return tracksById.get(new Integer(trackid));
	}

	public void addTrak(QTAtomtrak atom)
	{
		tracks.add(atom);
	}

	/**
	 * Removing shifts later tracks down, which changes the indices that getTrak and getTrackByMinf
	 * count.
	 */
	public QTAtomtrak removeTrak(int index)
	{
		return tracks.remove(index);
	}

	/**
	 * Returns null when the index is past the end. A negative index still reaches the list and
	 * throws.
	 */
	public QTAtomtrak getTrak(int index)
	{
		if (index < tracks.size())
			return tracks.get(index);
		return null;
	}

	public int getTrakCount()
	{
		return tracks.size();
	}
	
	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	/**
	 * Counts matches from zero and stops at the index-th one. If there are fewer matches, it
	 * returns the last match rather than null, so with two audio tracks an index of 5 gives the
	 * second track. It returns null only when nothing matches.
	 */
	public QTAtomtrak getTrackByMinf(String[] minfs, int index)
	{
		Set<String> minftypes = new HashSet<String>();
		for(int i=0; i<minfs.length; i++)
			minftypes.add(minfs[i]);
		
		int tindex = 0;
		QTAtomtrak atom = null;
		for (QTAtomtrak thisAtom : tracks)
		{
			if (thisAtom == null)
				continue;
			if (minftypes.contains(thisAtom.getMinfType()))
			{
				atom = thisAtom;
				if (index == tindex)
					break;
				tindex++;
			}
		}
		
		return atom;
	}

	public int getTrackCountByMinf(String[] minfs)
	{
		Set<String> minftypes = new HashSet<String>();
		for(int i=0; i<minfs.length; i++)
			minftypes.add(minfs[i]);

		int tindex = 0;
		for (QTAtomtrak thisAtom : tracks)
		{
			if (thisAtom == null)
				continue;
			if (minftypes.contains(thisAtom.getMinfType()))
				tindex++;
		}
		return tindex;
	}

	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}

	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}

	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}

	/**
	 * When no track is found, stbl is null, the format call throws inside the try, and the empty
	 * string is returned. If the track exists but its mdia, minf or stbl link is missing, the
	 * exception is swallowed with the track kept. Only a present stbl that reports an invalid
	 * format clears it.
	 */
	public String getAudioTrackLanguage(int index)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, index);		
		try
		{
			QTAtomstbl stbl = (track != null)?track.getMdiaAtom().getMinfAtom().getStblAtom() : null;
			if (!stbl.isValidAudioFormat())
				track = null;
		}
		catch (Exception e)
		{}
		
		if (track == null)
			return "";
		
		return track.getLanguageStr();
	}
	
	/**
	 * Same lookup and format check as the audio case, but against the data kinds and the
	 * data-format test.
	 */
	public String getDataTrackLanguage(int index)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA, index);		
		try
		{
			QTAtomstbl stbl = (track != null)?track.getMdiaAtom().getMinfAtom().getStblAtom() : null;
			if (!stbl.isValidDataFormat())
				track = null;
		}
		catch (Exception e)
		{}
		
		if (track == null)
			return "";
		
		return track.getLanguageStr();
	}
	
	/**
	 * Same check as getAudioTrackLanguage but with the video format test: null is returned when
	 * nothing matches or stbl rejects the format.
	 */
	public QTAtomtrak getVideoTrack(int index)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_VIDEO, index);
		try
		{
			QTAtomstbl stbl = (track != null)?track.getMdiaAtom().getMinfAtom().getStblAtom() : null;
			if (!stbl.isValidVideoFormat())
				track = null;
		}
		catch (Exception e)
		{}
	
		return track;
	}
	
	/**
	 * Applies the same audio check as getAudioTrackLanguage, but returns the track instead of its
	 * language.
	 */
	public QTAtomtrak getAudioTrack(int index)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, index);
		try
		{
			QTAtomstbl stbl = (track != null)?track.getMdiaAtom().getMinfAtom().getStblAtom() : null;
			if (!stbl.isValidAudioFormat())
				track = null;
		}
		catch (Exception e)
		{}
	
		return track;
	}
	
	/**
	 * Applies the data-kind lookup and data-format check, returning the track or null.
	 */
	public QTAtomtrak getDataTrack(int index)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA, index);
		try
		{
			QTAtomstbl stbl = (track != null)?track.getMdiaAtom().getMinfAtom().getStblAtom() : null;
			if (!stbl.isValidDataFormat())
				track = null;
		}
		catch (Exception e)
		{}
	
		return track;
	}
	
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo)
	{
		this.playReadyInfo = playReadyInfo;
	}
}
