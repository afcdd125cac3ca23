/*
 * Turns running byte and duration totals into amounts since the previous event. The totals come
 * from WMSLoggerFactory global log values. Each call first clears five output values, then handles
 * one of two event kinds. Client events are keyed by vhost plus client id; stream events by vhost,
 * client id and stream name. The difference from the stored totals is published back as global
 * values, and the state is dropped when the category matches a closing value. Any exception is
 * swallowed, so missing inputs leave the outputs cleared.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	public final static String FD_cs_bytes_inc = "";
	public final static String FD_sc_bytes_inc = "";
	public final static String FD_cs_stream_bytes_inc = "";
	public final static String FD_sc_stream_bytes_inc = "";
	public final static String FD_x_duration_inc = "";
	
	/**
	 * Last seen totals for one client; the setters report the increase and store the new total.
	 */
	class ClientLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0.0;
		
		public ClientLogInfo(long csBytes,long scBytes,double duration) 
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}
		
		/**
		 * Returns v minus the stored total, at least 0, and stores v. Stored 1000 and v 1500 gives
		 * 500; v 200 gives 0, and later increases are measured from 200.
		 */
		public long setCSBytes(long v)
		{
			long inc = v - csBytes;
			csBytes = v;
			if (inc < 0)
				inc = 0;
			return(inc);
		}
		
		public long setSCBytes(long v)
		{
			long inc = v - scBytes;
			scBytes = v;
			if (inc < 0)
				inc = 0;
			return(inc);
		}
		
		public double setDuration(double v) 
		{
			double inc = v - duration;
			duration = v;
			if (inc < 0)
				inc = 0;
			// Rounded to three decimals: an increase of 1.23456 becomes Math.round(1234.56)/1000.0
			// = 1.235.
			return(Math.round(inc*1000.0)/1000.0);
		}
	}

	/**
	 * Same delta logic as ClientLogInfo, kept per stream.
	 */
	class StreamLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0.0;
		
		public StreamLogInfo(long csBytes,long scBytes,double duration) 
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}
		
		public long setStreamCSBytes(long v)
		{
			long inc = v - csBytes;
			csBytes = v;
			if (inc < 0)
				inc = 0;
			return(inc);
		}
		
		public long setStreamSCBytes(long v)
		{
			long inc = v - scBytes;
			scBytes = v;
			if (inc < 0)
				inc = 0;
			return(inc);
		}
		
		public double setDuration(double v) 
		{
			double inc = v - duration;
			duration = v;
			if (inc < 0)
				inc = 0;
			return(Math.round(inc*1000.0)/1000.0);
		}
	}
	
	/**
	 * Entries persist across calls until a closing category removes them.
	 */
	Map<String, ClientLogInfo> mapClientLogInfo = new HashMap<String, ClientLogInfo>();
	Map<String, StreamLogInfo> mapStreamLogInfo = new HashMap<String, StreamLogInfo>();

	@Override
	public void onLog(Level logLevel, String service, IMediaStream stream, String event, String category, int clientId, String desc)
	{	
		try
		{
			// Cleared first so stale increments from an earlier event are never left behind when
			// this event matches neither branch or fails.
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 76 + 30));
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(113 + 61, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(8 - 11, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(380 / 62, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 84 + 25));

			if (event.equals(Base64.getChars(100 - 21, "")))
			{
				String vhost = (String)WMSLoggerFactory.getGlobalLogValue(Base64.getChars(684 / 154, ""));
				// A missing client id makes this cast throw; the catch ends the call with the
				// outputs cleared.
				String idStr = ((Integer)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 30 - 5))).toString();
				String key = vhost + "" + idStr;
				
				long csBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.getChars(99 + 19, ""));
				long scBytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 59 - -39));
				double duration = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.getChars(61 + 69, ""));
	
				long rcsBytes = 0;
				long rscBytes = 0;
				double rduration = 0;
				
				ClientLogInfo clientLogInfo = mapClientLogInfo.get(key);
				// First sighting stores the totals as a baseline and reports zero. Totals of 5000
				// then 7000 report 0, then 2000.
				if (clientLogInfo == null)
				{
					clientLogInfo = new ClientLogInfo(csBytes,scBytes,duration);
					mapClientLogInfo.put(key, clientLogInfo);
				}
				else
				{
					rcsBytes = clientLogInfo.setCSBytes(csBytes);
					rscBytes = clientLogInfo.setSCBytes(scBytes);
					rduration = clientLogInfo.setDuration(duration);
				}
				
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 54 - 10), rcsBytes);
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 27 * 25), rscBytes);
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars(273 / 84, ""), rduration);
				
				// Removed only after the increments are published, so the final delta is still
				// logged.
				if (category.equals(JSON.endsWith("", -30 - -60)))
				{
					mapClientLogInfo.remove(key);
				}
			}
			else if (event.equals(Base64.getChars(23 * 61, "")))
			{
				String vhost = (String)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 1189 / 181));
				// Defaults stand in for a missing vhost, client id or stream, so a stream key can
				// always be built.
				if (vhost == null)
					vhost = Base64.getChars(45 * 31, "");
				String clientIdStr = JSON.endsWith("", 592 / 173);
				if (WMSLoggerFactory.getGlobalLogValue(Base64.getChars(17 - 58, "")) != null)
					clientIdStr = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.getChars(31 * 39, ""))).toString();
				String streamName = JSON.endsWith("", 37 * 13);
				if (stream != null)
					streamName = stream.getSrc()+"";
				String key = vhost + "" + clientIdStr + "" + streamName;
				
				long streamCSBytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 728 / 112));
				long streamSCBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.getChars(63 * 59, ""));
				double duration = (Double)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 80 - 44));
	
				long rstreamCSBytes = 0;
				long rstreamSCBytes = 0;
				double rduration = 0;
				
				// Same baseline-then-delta handling as the client branch.
				StreamLogInfo streamLogInfo = mapStreamLogInfo.get(key);
				if (streamLogInfo == null)
				{
					streamLogInfo = new StreamLogInfo(streamCSBytes,streamSCBytes,duration);
					mapStreamLogInfo.put(key, streamLogInfo);
				}
				else
				{
					rstreamCSBytes = streamLogInfo.setStreamCSBytes(streamCSBytes);
					rstreamSCBytes = streamLogInfo.setStreamSCBytes(streamSCBytes);
					rduration = streamLogInfo.setDuration(duration);
				}
				
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars(27 * 5, ""), rstreamCSBytes);
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars(-64 - 10, ""), rstreamSCBytes);
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 121 + 85), rduration);
				
				// Closing category drops the stream state after its last increments are published.
				if (category.equals(Base64.getChars(288 / 50, "")))
				{
					mapStreamLogInfo.remove(key);
				}
			}
		}
		catch(Exception e) 
		{
		}
	}

}
