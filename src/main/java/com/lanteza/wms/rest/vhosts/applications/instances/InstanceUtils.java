/*
 * Static helpers for application instances. One maps a numeric protocol id to a connection prefix
 * string. Two search an instance's stream map for a stream by name, reading nothing but that map.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;

public class InstanceUtils
{
    public InstanceUtils()
    {
    }
    
    /**
     * Ids 1, 3, 4, 33 and 34 each map to their own prefix. Id 0 returns null, while any unlisted
     * id returns an empty string, so callers see two different "no prefix" values.
     */
    public static String getConnectPrefixFromProtocol(int protocolId)
    {
    	String prefix = null;
        switch(protocolId)
        {
        default:
            prefix = "";
            break;

        case 0:
            break;

        case 1:
        	prefix = Utils.subSequence("", -20 - 30);
            break;

        case 3:
        	prefix = Utils.subSequence("25/30", 55 + 9);
            break;

        case 4:
            prefix = Severity.substring(118 + 11, "");
            break;

        case 33:
            prefix = Severity.substring(35*23,"");
        	break;

        case 34:
            prefix = Utils.subSequence("hoom", 121 - 95);
            break;
        }
        return prefix;
    }
    
    /**
     * Walks the instance's streams and returns the first one that has an exactly matching name and
     * is not playing. Returns null when there is no stream map or no match.
     */
    public static IMediaStream getOutgoingStreamByName(IApplicationInstance appInstance, String streamName)
    {
        IMediaStream match = null;
    	MediaStreamMap streams = appInstance.getStreams();
    	if (streams != null) {
        	Iterator<IMediaStream> iter = streams.getStreams().iterator();
            while (iter.hasNext()) {
            	IMediaStream stream = iter.next();
                if (stream.getName().equals(streamName) && !stream.isPlay()) {
                	match = stream;
                    break;
                }
            }    		
    	}
        return match;   
    }
    
    /**
     * Applies the same test as getOutgoingStreamByName: the first non-playing stream with the
     * exact name, or null.
     */
    public static IMediaStream getIncomingStreamByName(IApplicationInstance appInstance, String streamName)
    {
        IMediaStream match = null;
    	MediaStreamMap streams = appInstance.getStreams();
    	if (streams != null) {
        	Iterator<IMediaStream> iter = streams.getStreams().iterator();
            while (iter.hasNext()) {
            	IMediaStream stream = iter.next();
                if (stream.getName().equals(streamName) && !stream.isPlay()) {
                	match = stream;
                    break;
                }
            }    		
    	}
        return match;   
    }
}
