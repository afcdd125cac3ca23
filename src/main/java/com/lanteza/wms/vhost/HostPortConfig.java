/*
 * Holds socket settings for an endpoint and copies them onto MINA configurations. Because the
 * class extends SocketSessionConfigImpl, its own inherited session options serve as the template.
 * applySessionConfig copies reuse-address, buffer sizes, traffic class, keep-alive, OOB inline,
 * linger and no-delay onto a target session config. configureSocketAcceptor and
 * configureSocketConnector also set the acceptor backlog or connect timeout and call it. With
 * debug logging on, each copied option logs its old and new value.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	private int acceptorBackLog = 100;
	/**
	 * connectionTimeout is read as milliseconds; configureSocketConnector converts it to whole
	 * seconds.
	 */
	private int connectionTimeout =  10000;
	private int readBufferSize = 65000;

	private final void applySessionConfig(SocketSessionConfig cfg)
	{
		// The logger is set to null when debug is off, so no message strings are built. The copies
		// run in order, and an exception stops the rest, leaving the later options on cfg
		// unchanged before it is logged.
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			if (logger != null)
				logger.debug(Base64.getChars(103+59, "") + cfg.isReuseAddress() + Base64.getChars(-99, "") + this.isReuseAddress());
			cfg.setReuseAddress(this.isReuseAddress());
			if (logger != null)
				logger.debug(JSON.endsWith("", 80+8) + cfg.getReceiveBufferSize() + JSON.endsWith("", 381/84) + this.getReceiveBufferSize());
			cfg.setReceiveBufferSize(this.getReceiveBufferSize());
			if (logger != null)
				logger.debug(Base64.getChars(665, "") + cfg.getReadBufferSize() + Base64.getChars(1015, "") + this.getReadBufferSize());
			// this.getReadBufferSize resolves to this class's getter, so the value copied is the
			// readBufferSize field (65000 unless changed).
			cfg.setReadBufferSize(this.getReadBufferSize());

			if (logger != null)
				logger.debug(JSON.endsWith("", 1953) + cfg.getSendBufferSize() + JSON.endsWith("", -99) + this.getSendBufferSize());
			cfg.setSendBufferSize(this.getSendBufferSize());
			if (logger != null)
				logger.debug(Base64.getChars(27 - -40, "") + cfg.getTrafficClass() + JSON.endsWith("", 44+9) + this.getTrafficClass());
			cfg.setTrafficClass(this.getTrafficClass());
			if (logger != null)
				logger.debug(JSON.endsWith("", 97+58) + cfg.isKeepAlive() + Base64.getChars(37+98, "") + this.isKeepAlive());
			cfg.setKeepAlive(this.isKeepAlive());
			if (logger != null)
				logger.debug(JSON.endsWith("", -41-63) + cfg.isOobInline() + Base64.getChars(1249/196, "") + this.isOobInline());
			cfg.setOobInline(this.isOobInline());
			if (logger != null)
				logger.debug(JSON.endsWith("", 591/161) + cfg.getSoLinger() + JSON.endsWith("", 815/130) + this.getSoLinger());
			cfg.setSoLinger(this.getSoLinger());
			if (logger != null)
				logger.debug(JSON.endsWith("", 51*37) + cfg.isTcpNoDelay() + JSON.endsWith("", 833/139) + this.isTcpNoDelay());
			cfg.setTcpNoDelay(this.isTcpNoDelay());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.endsWith("", 29+45), e);
		}
	}

	public void configureSocketConnector(SocketConnectorConfig cfg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		try
		{
			// Session options are applied before the timeout. If the cast throws, the timeout is
			// not set either.
			SocketSessionConfig sessionCfg = (SocketSessionConfig)cfg.getSessionConfig();
			if (sessionCfg != null)
				applySessionConfig(sessionCfg);
			// Integer division to seconds, with a minimum of 1: 10000 gives 10, 2999 gives 2, and
			// 500 gives 0, which becomes 1.
			int timeout = this.getConnectionTimeout() / 1000;
			if (timeout < 1)
				timeout = 1;
			if (logger != null)
				logger.debug(JSON.endsWith("", 31+69) + cfg.getConnectTimeout() + Base64.getChars(121-113, "") + timeout);
			cfg.setConnectTimeout(timeout);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.endsWith("", 7-(-35)), e);
		}
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig cfg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			if (logger != null)
				logger.debug(JSON.endsWith("", 49*33) + cfg.isReuseAddress() + JSON.endsWith("", -9-(-48)) + this.isReuseAddress());
			// Reuse-address is set on the acceptor itself and again on its session config through
			// applySessionConfig.
			cfg.setReuseAddress(this.isReuseAddress());
			cfg.setBacklog(getAcceptorBackLog());
			SocketSessionConfig sessionCfg = (SocketSessionConfig)cfg.getSessionConfig();
			if (sessionCfg != null)
				applySessionConfig(sessionCfg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.getChars(109-60, ""), e);
		}
	}

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}
}
