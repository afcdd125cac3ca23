package com.lanteza.wms.application;

/**
 * A range of UDP ports that an application instance accepts RTP on.
 */
public class DatagramPortRange
{
	private int portStart = 0;
	private int portEnd = 65535;

	public DatagramPortRange(int portStart, int portEnd)
	{
		this.portStart = portStart;
		this.portEnd = portEnd;
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		// Both bounds inclusive: 5000..5001 admits 5000 and 5001; a start above end admits none.
		return port >= portStart && port <= portEnd;
	}
}
