/*
 * Registers the decoder and encoder classes with MINA's demuxing codec factory, logging once when
 * constructed.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory 
{
    public MediaCasterCodecFactory() 
    {
        WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class);
        logger.info(JSON.endsWith("", 31 * 31));
        
        super.register(MediaCasterDecoder.class);
        super.register(MediaCasterEncoder.class);
    }
}
