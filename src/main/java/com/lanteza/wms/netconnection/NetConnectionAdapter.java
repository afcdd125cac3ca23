/*
 * Runs an outgoing RTMP handshake on a connection, then moves the connection's traffic on each
 * call. The handshake stage stored on the connection picks the path. At stage 0 it writes a
 * 1537-byte opening packet. At stage 1 it collects reply bytes across calls, answers in plain or
 * WOWZ mode and moves to stage 2. After that, each body goes to NetConnectionProcessData and an
 * acknowledgement is queued when needed. Every call past stage 0 also flushes queued responses and
 * any publisher media into the response stream and updates the byte counters.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter
{
	public static void service(INetConnection  nc, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			int handshake = nc.getHandshake();
			
			if (handshake == 0)
			{
				OutputStream output = response.getOutputStream();
				
				// The packet is one version byte (set to 3) followed by a 1536-byte handshake
				// body.
				byte[] data = new byte[1 + 1536];
				
				data[0] = 3;
				
				IServer server = Server.getInstance();
				
				if(((Server)server).debugWOWZProtocol)
				{
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.getChars(-5 - 49, "") + server.isInitiateWOWZConnections());
				}
				
				if(server.isInitiateWOWZConnections())
				{
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, data, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				}
				else
				{
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, data, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				}

			    output.write(data);
			    
			    // Setting stage 1 before returning makes the next call treat incoming bytes as the
			    // handshake reply.
			    nc.setHandshake(1);
			    return;
			}
			
			int contentLength = request.getContentLength();
			int contentIndex = request.getHeaderLength();
			ByteBuffer bb = request.getBody();
				
			((NetConnection)nc).incrementTotalInBytes(contentLength);
			
			if (handshake == 1) {
				int i;
				
				byte[] data = null;
				if (contentLength == 0)
					return;
				data = readBodyWithLeftOver(nc, bb, contentIndex, contentLength);
				i = data.length;
				// While fewer than 3073 bytes have arrived, everything so far is stored back on
				// the connection to be joined with the next body. For example, 2000 bytes and then
				// 1500 bytes give 3500 on the second call.
				if (i < 3073) {
					nc.setLeftOverData(data, 0, data.length);
					return;
				}
				
			    OutputStream output = response.getOutputStream();
			    // The version is read from offset 1, past the version byte. A result of 1 or more
			    // puts the connection and the stream into protocol 4 with a new WOWZ session
			    // before the answer is written.
			    int wowzVer = WOWZUtils.getWOWZServerVersion(data, 1);
			    
			    if(Server.getInstance().debugWOWZProtocol)
				{
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.getChars(18 - 10, "") + wowzVer);
				}
			    
			    if(wowzVer >= 1)
			    {
			    	WOWZSession wowzSession = new WOWZSession(wowzVer, 0);
					nc.setProtocol(4);
					nc.setWowzSession(wowzSession);
					
					IFasterByteArrayOutputStream.setProtocol(output, 4);
					IFasterByteArrayOutputStream.setWOWZSession(output, wowzSession);
			    	output.write(RequestConnectHandshake.generateWOWZClientHandshake(data,1));
			    }
			    else
			    {
			    	output.write(RequestConnectHandshake.generateClientHandshake(data,1));
			    }
			    
				nc.setHandshake(2);
				
				// Zeroing the length keeps the handshake bytes from being parsed again as
				// messages, but pending output below is still flushed.
				contentLength = 0;
				
				INetConnectionCallResult	 callResult = nc.getHandshakeResult();
				if (callResult != null)
				{
					callResult.onResult(nc, null, null);
				}

			}
			
			if (contentLength > 0)
			{
				nc.setLastValidateTime(System.currentTimeMillis());

				// A response the processor leaves in this list is only logged as an error and is
				// not sent.
				List respRequestList = new ArrayList();
				NetConnectionProcessData.processNextRequest(nc, bb, contentIndex, contentLength, respRequestList);
				
				if (respRequestList.size() > 0)
				{
					WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.getChars(57 * 59, "")+respRequestList.size());
				}
				
				nc.packetComplete();
				nc.checkPingTimeout();
				nc.checkLastIdlePing();
				
				long totalInBytes = nc.getTotalInBytes();
				
				// When the total input passes the next threshold, the threshold is raised. A
				// 16-byte acknowledgement is then queued with the running total, cast to int, in
				// its last four bytes.
				if (totalInBytes > nc.getNextConfirmBytesReceived())
				{
					nc.incrementNextConfirmBytesReceived();

					long bytesIn = totalInBytes;
					byte[] data = new byte[12 + 4];
					data[0] = 2;
					data[6] = 4;
					data[7] = 3;
					BufferUtils.intToByteArray((int)bytesIn, data, 12, 4);

					ResponseFunction respRequest = new ResponseFunction(nc);
					respRequest.addBytes(data);
					nc.getRespFunctions().add(respRequest);
				}
				nc.setLastValidateTime(System.currentTimeMillis());
			}

			int totalOut = 0;
	
			OutputStream output = response.getOutputStream();
			// These are applied again on every call so the stream follows the connection's current
			// protocol, which the handshake may just have changed.
			IFasterByteArrayOutputStream.setProtocol(output, nc.getProtocol());
			
			IFasterByteArrayOutputStream.setWOWZSession(output, nc.getWowzSession());
			
			ResponseFunctions responseFunctions = nc.getRespFunctions();
			if (responseFunctions.isPending()) {
				totalOut += responseFunctions.output(output, nc.getSendChunkSize());
			}
			
			
			INetConnectionPublisher publisher = nc.getPublishHandler();
			if (publisher != null) {
				byte[] chunk = null;
				long[] timerArr = new long[8];
				
				int bytes = publisher.play(nc, output, timerArr);
				
				totalOut += bytes;
				((NetConnection)nc).incrementMediaOutBytes(bytes, 1L);
			}
			
			((NetConnection)nc).incrementTotalOutBytes(totalOut);
		}
		catch(Exception e)
		{
			// Exceptions are logged and swallowed, so the stage and counters stay as they were
			// when the failure happened.
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(JSON.endsWith("", 28 - 47), e);
		}
	}
	
	/**
	 * Puts bytes kept from earlier calls in front of this body and clears them from the
	 * connection. The MINA buffer is released here, so callers must not touch bb afterwards.
	 */
	private static byte[] readBodyWithLeftOver(INetConnection nc, ByteBuffer bb, int contentIndex, int contentLength)
	{
		byte[] data = null;
		
		byte[] leftOverData = nc.getLeftOverData();
		nc.clearLeftOverData();
		
		if (leftOverData != null)
		{
			data = new byte[leftOverData.length+contentLength];
			System.arraycopy(leftOverData, 0, data, 0, leftOverData.length);
			bb.position(contentIndex);
			bb.get(data, leftOverData.length, contentLength);
		}
		else
		{
			data = new byte[contentLength];
			bb.position(contentIndex);
			bb.get(data);
		}
		
		bb.release();
		bb = null;
		return data;
	}
}
