package com.lanteza.wms.stream.file;

/**
 * One file of a playlist: its name and extension, where to start and how long to play
 * (milliseconds; a negative length plays to the end), and the timecodes in the file where
 * it starts and stops once they are known.
 */
public class PlaylistNode
{
	private String name = null;
	private String streamExt = null;
	/**
	 * setQueryStr keeps this non-null, storing an empty string when given null.
	 */
	private String queryStr = "";
	private double playStart = 0;
	private double playLen = -1;
	/**
	 * Defaults to 1, a transition that MediaStreamFilePlay treats as a playlist reset.
	 */
	private int playReset = 1;
	/**
	 * Both timecodes stay -1 until known; the isStartTCValid and isStopTCValid checks accept 0 and
	 * above.
	 */
	private long startTC = -1;
	private long stopTC = -1;
	private boolean sentStreamNotFound = false;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr == null ? "" : queryStr;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}

	public boolean isStartTCValid()
	{
		return startTC >= 0;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public boolean isStopTCValid()
	{
		return stopTC >= 0;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	/**
	 * @return the played length in milliseconds once start and stop are known, else 0
	 */
	public long getDuration()
	{
		if (!isStartTCValid() || !isStopTCValid())
			return 0;
		// A stop before the start gives 0, not a negative length. For example, start 2000 and stop
		// 9500 give 7500.
		return Math.max(0, stopTC - startTC);
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
}
