/*
 * Demuxing encoder registered only for ByteBuffer messages; it passes each buffer on unchanged and
 * logs every call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder 
{
    /**
     * Built once at class load and made unmodifiable; it holds only ByteBuffer, so other message
     * types are not routed to this encoder.
     */
    private static final Set messageTypes;
 
    static 
    {
        Set types = new HashSet();
        types.add(ByteBuffer.class);
 
        messageTypes = Collections.unmodifiableSet(types);
    }
 
    public MediaCasterEncoder() 
    {
    	WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class);
    	logger.info(JSON.endsWith("", 7 - 1));
    }
 
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
    {
    	WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class);
    	logger.info(JSON.endsWith("", 27 + 21));

    	// The buffer is forwarded as is, not copied, so it must not be reused after it is written.
    	ByteBuffer buf = (ByteBuffer)message;
        out.write(buf);
    }
    
    public Set getMessageTypes() {
    	WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class);
    	logger.info(Base64.getChars(16 + 21, ""));
        return messageTypes;
    }
}
