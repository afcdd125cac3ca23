package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Plays files to a stream's client through a playlist player: each play request adds the
 * file to the playlist (a play with reset starts a new playlist).
 */
public class MediaStreamFilePlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected Playlist playlist = null;
	protected PlaylistPlayer playlistPlayer = null;
	protected int bufferTime = 0;
	protected boolean throttled = true;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	/**
	 * @return true if the player paces the file to the client's buffer, false if it sends as fast as it can
	 */
	public boolean isThrottled()
	{
		return throttled;
	}

	/**
	 * Adds the file to the playlist. Start and length come in seconds as the client sends them
	 * (a negative start plays from the beginning, a negative length to the end); a play
	 * transition of 1 or 3 resets the playlist.
	 */
	public void setName(String name, String alternateGroupName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		PlaylistNode node = new PlaylistNode();
		node.setName(name);
		node.setStreamExt(ext);
		node.setQueryStr(queryStr);
		// Seconds become milliseconds, so 2.5 becomes 2500; a start of 0 or below plays from the
		// beginning.
		node.setPlayStart(playStart > 0 ? playStart * 1000.0 : 0);
		// Only a negative length becomes -1, to the end; 0 stays 0 ms and 10 seconds becomes
		// 10000.
		node.setPlayLen(playLen >= 0 ? playLen * 1000.0 : -1);
		node.setPlayReset(playTransition);

		// Playlist and player are replaced together under this lock, so getPlaylistPlayer and
		// shutdown never see a new playlist paired with the old player.
		synchronized (this)
		{
			boolean reset = (playTransition == 1 || playTransition == 3);
			// A new player is also built when none exists yet or shutdown has cleared it, whatever
			// the transition asks.
			if (reset || playlist == null || playlistPlayer == null)
			{
				// The old player is shut down before it is replaced, so it is not left running
				// beside the new one.
				if (playlistPlayer != null)
					playlistPlayer.shutdown();

				playlist = new Playlist();
				playlist.add(node);
				playlistPlayer = new PlaylistPlayer(playlist, parent);
				// The new player takes the last buffer time set, since setBufferTime may have run
				// before this player existed.
				playlistPlayer.setBufferTime(bufferTime);
			}
			else
				playlist.add(node);
		}
	}

	public void switchName(String name, String alternateGroupName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		PlaylistPlayer player = getPlaylistPlayer();
		if (player != null)
			player.switchName(name, alternateGroupName, ext, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Stops the playlist.
	 */
	public void stopName(String name, String alternateGroupName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		shutdown();
	}

	/**
	 * Callers take the player under the lock and call it after releasing it, so no call into a
	 * player holds this object's lock.
	 */
	private synchronized PlaylistPlayer getPlaylistPlayer()
	{
		return playlistPlayer;
	}

	public boolean play()
	{
		PlaylistPlayer player = getPlaylistPlayer();
		return player != null && player.play();
	}

	public int play(OutputStream out, AMFObj respAMFDataObj, AMFObj respAMFVideoObj, AMFObj respAMFAudioObj, long[] totals)
	{
		PlaylistPlayer player = getPlaylistPlayer();
		// Without a player nothing is written and 0 is returned.
		if (player == null)
			return 0;
		return player.play(parent, out, respAMFDataObj, respAMFVideoObj, respAMFAudioObj, totals);
	}

	public void startPlay()
	{
		PlaylistPlayer player = getPlaylistPlayer();
		if (player != null)
			player.startPlay();
	}

	public void switchPlay()
	{
		PlaylistPlayer player = getPlaylistPlayer();
		if (player != null)
			player.switchPlay();
	}

	public void interruptPlay()
	{
		PlaylistPlayer player = getPlaylistPlayer();
		if (player != null)
			player.interruptPlay();
	}

	public void reset(boolean testMode)
	{
		PlaylistPlayer player = getPlaylistPlayer();
		if (player != null)
			player.reset(testMode);
	}

	public void resetNoLookup()
	{
		reset(true);
	}

	public void seek(int location)
	{
		PlaylistPlayer player = getPlaylistPlayer();
		if (player != null)
			player.seek(location);
	}

	public void pause(int pauseType, long location)
	{
		PlaylistPlayer player = getPlaylistPlayer();
		if (player != null)
			player.pause(pauseType, location);
	}

	public void pauseRaw(int pauseType, long location)
	{
		PlaylistPlayer player = getPlaylistPlayer();
		if (player != null)
			player.pauseRaw(pauseType, location);
	}

	public void setBufferTime(int bufferTime)
	{
		// The buffer time is stored even when there is no player, so the next player built in
		// setName gets it.
		PlaylistPlayer player = null;
		synchronized (this)
		{
			this.bufferTime = bufferTime;
			player = playlistPlayer;
		}
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	/**
	 * Files are not repeated from an origin.
	 */
	public void initLiveStreamRepeating(String packetizer, String repeater)
	{
	}

	public void updateLoggingValues()
	{
		PlaylistPlayer player = getPlaylistPlayer();
		if (player != null)
			player.updateLoggingValues();
	}

	public double length()
	{
		PlaylistPlayer player = getPlaylistPlayer();
		return player == null ? 0 : player.length();
	}

	public long size()
	{
		PlaylistPlayer player = getPlaylistPlayer();
		return player == null ? 0 : player.size();
	}

	public void shutdown()
	{
		PlaylistPlayer player = null;
		// The fields are cleared under the lock and the player is shut down after it, so the next
		// setName always builds a fresh playlist and player.
		synchronized (this)
		{
			player = playlistPlayer;
			playlistPlayer = null;
			playlist = null;
		}
		if (player != null)
			player.shutdown();
	}

	public void close()
	{
		shutdown();
	}
}
