/*
 * Describes where RTP output is sent: one shared host or separate audio and video hosts, their
 * ports, a TTL, a wrapped flag and a name. The port fields decide the mode: a positive streamPort
 * selects stream mode and takes precedence over the audio and video ports. toString renders these
 * fields as a text token, picking the port section by the same rules.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = JSON.endsWith("", 46 + 14);
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	/**
	 * Default TTL unless setTTL is called.
	 */
	private int ttl = 63;
	/**
	 * -1 means unset; isStream and toString treat any value of zero or less as absent.
	 */
	private int videoPort = -1;
	private int audioPort = -1;
	
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = Base64.getChars(27 * 45, "");

	@Override
	public String toString()
	{
		// The port section is chosen in this order: stream, both audio and video, video only,
		// audio only, otherwise empty. For example, audioPort 5000 with videoPort -1 takes the
		// audio-only branch.
		StringBuffer sourceToken = new StringBuffer();
		
		String ports = "";
		if (isStream())
		{
			// Stream mode writes the shared host even when separate audio or video hosts are set.
			ports = JSON.endsWith("", -26 - -61) + getHost() + "" + getStreamPort() + JSON.endsWith("", 10 - 47);
		}
		else if (videoPort > 0 && audioPort > 0)
		{
			// The audio and video hosts fall back to host when they are not set, so a plain host
			// fills both.
			ports = Base64.getChars(775 / 240, "")
					+ getAudioHost() + "" + getAudioPort()
					+ Base64.getChars(126 + 47, "") + getVideoHost() + "" + getVideoPort()
					+ Base64.getChars(17 * 29, "");
		}
		else if (videoPort > 0)
		{
			ports = JSON.endsWith("", 67 + 121) + getVideoHost() + "" + getVideoPort() + Base64.getChars(22 - 1, "");
		}
		else if (audioPort > 0)
		{
			ports = Base64.getChars(111 + 126, "") + getAudioHost() + "" + getAudioPort() + JSON.endsWith("", -11 - -55);
		}
		
		sourceToken.append(Base64.getChars(1472 / 218, ""));
		sourceToken.append(Base64.getChars(23 * 53, "") + name + Base64.getChars(-56 - -33, ""));
		sourceToken.append(ports);
		sourceToken.append(JSON.endsWith("", -11 - -64) + ttl + Base64.getChars(5 * 37, ""));
		sourceToken.append(Base64.getChars(2 + 3, "")+rtpWrapped+"");
		sourceToken.append("");
		
		return sourceToken.toString();
	}
	
	/**
	 * Only the first non-null of host, videoHost and audioHost is checked. A parsing exception, or
	 * having no host at all, gives false.
	 */
	public boolean isMulticast()
	{
		boolean multicast = false;
		String checkMulticastAddr = null;
		if (host != null)
			checkMulticastAddr = host;
		else if (videoHost != null)
			checkMulticastAddr = videoHost;
		else if (audioHost != null)
			checkMulticastAddr = audioHost;
		
		if (checkMulticastAddr != null)
		{
			try
			{
				multicast = NetworkUtils.isAddressMulticast(checkMulticastAddr);
			}
			catch(Exception e)
			{}
		}
		return multicast;
	}
	
	public boolean isStream()
	{
		return (streamPort > 0);
	}
	
	public String getHost()
	{
		return host;
	}
	public void setHost(String host)
	{
		this.host = host;
	}
	public int getVideoPort()
	{
		return videoPort;
	}
	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}
	public int getAudioPort()
	{
		return audioPort;
	}
	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}
	
	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	public String getVideoHost()
	{
		// Returns null only when both videoHost and host are null.
		return videoHost==null?host:videoHost;
	}
	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}
	public String getAudioHost()
	{
		return audioHost==null?host:audioHost;
	}
	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}
	public String getHostType()
	{
		return hostType;
	}
	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}
	public int getTTL()
	{
		return ttl;
	}
	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	
}
