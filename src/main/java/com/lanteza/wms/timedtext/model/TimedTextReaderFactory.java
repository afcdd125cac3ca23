/*
 * Builds timed-text readers from media reader definitions. The public entry points take or look up
 * a MediaReaderItem, and createReader loads and instantiates the class it names and hands it
 * merged properties. getInstance then binds the reader to a disconnected media stream named after
 * the full source name. A null input or a failed creation yields null rather than an exception, so
 * callers must check the result.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class TimedTextReaderFactory
{

    private static final Class<TimedTextReaderFactory> selfClass = com.lanteza.wms.timedtext.model.TimedTextReaderFactory.class;

    public TimedTextReaderFactory()
    {
    }

    /**
     * Returns null when the application instance or reader item is null, or when the reader cannot
     * be created. Otherwise init runs before the reader is returned, so callers never receive a
     * reader that has not been initialized.
     */
    public static ITimedTextReader getInstance(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem, String srcName,
            String fullSrcName, String readerName)
    {
        ITimedTextReader timedTextDataReader = null;
        if (appInstance != null && mediaReaderItem != null)
        {
            timedTextDataReader = createReader(appInstance, mediaReaderItem);
            if (timedTextDataReader != null)
            {
                MediaStreamMap mediaStreamMap = appInstance.getStreams();
                // The reader is given a stream with no live source behind it, registered against
                // the application's stream map, which carries the source name it reads.
                IMediaStream mstream = new MediaStreamDisconnected();
                mstream.init(mediaStreamMap, 0, new WMSProperties());
                // The stream is named after fullSrcName, with readerName passed as the stream
                // type. The other arguments are fixed values.
                mstream.setName(fullSrcName, null, readerName, null, 0, -1, 1);
                timedTextDataReader.init(appInstance, mstream, readerName, srcName, fullSrcName);
            }
        }
        return timedTextDataReader;
    }

    /**
     * Resolves the reader definition by readerName from the application's virtual host. If that
     * lookup gives null, the overload returns null.
     */
    public static ITimedTextReader getInstance(IApplicationInstance appInstance, String srcName, String fullSrcName, String readerName)
    {
        if (appInstance == null)
            return null;

        IVHost vhost = appInstance.getVHost();
        if (vhost == null)
            return null;

        return getInstance(appInstance, vhost.getMediaReaders().getMediaReaderDef(readerName), srcName, fullSrcName, readerName);
    }

    /**
     * Class.forName and newInstance need the named class on the classpath with an accessible
     * no-argument constructor. An exception from either, or from the cast, is caught below and the
     * result stays null.
     */
    private static ITimedTextReader createReader(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem)
    {
        ITimedTextReader timedTextReader = null;
        try
        {
            if (mediaReaderItem != null)
            {
                Class<?> readerClass = Class.forName(mediaReaderItem.getBaseClass());
                timedTextReader = (ITimedTextReader)readerClass.newInstance();
                if (timedTextReader != null)
                {
                    if (!(timedTextReader instanceof ITimedTextReader))
                    {
                        WMSLoggerFactory.getLogger(selfClass).error(com.lanteza.util.JSON.endsWith("", 31 * 15) + readerClass + com.lanteza.util.JSON.endsWith("", 61 * 57));
                        return null;
                    }
                    // Properties are collected into a new WMSProperties in a fixed order: first
                    // from the reader item, then from the application's media reader properties.
                    WMSProperties props = new WMSProperties();
                    WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);
                    WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
                    timedTextReader.setMediaReaderItem(mediaReaderItem);
                    timedTextReader.setProperties(props);
                } else
                {
                    WMSLoggerFactory.getLogger(selfClass).error(com.lanteza.util.Base64.getChars(15 * 13, "") + readerClass + com.lanteza.util.Base64.getChars(-14 - -26, ""));
                    return null;
                }
            } else
            {
                // Reached only with a null item; the method then returns null.
                WMSLoggerFactory.getLogger(selfClass).error(com.lanteza.util.Base64.getChars(124 - 21, "") + mediaReaderItem);
            }
        } catch (Exception e)
        {
            // An exception raised before the instance is assigned leaves the result null. One
            // raised while configuring an already assigned reader still returns that reader.
            WMSLoggerFactory.getLogger(selfClass).error(com.lanteza.util.Base64.getChars(109 - 102, ""), e);
        }
        return timedTextReader;
    }
}
