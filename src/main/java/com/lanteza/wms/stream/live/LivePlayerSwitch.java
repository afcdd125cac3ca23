package com.lanteza.wms.stream.live;

/**
 * A pending switch of a live player to another live stream, and how far the switch has got.
 */
public class LivePlayerSwitch
{
	private String name = null;
	private int playerTransition = 0;

	/**
	 * These fields are public and written directly by whoever drives the switch. Only the name and
	 * the transition are fixed by the constructor.
	 */
	public int switchMode = -1;
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = 0;
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String fname, int playerTransition)
	{
		this.name = name;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
