/*
 * Builds a stream of a named type. It finds the type's definition in the virtual host,
 * instantiates its base class, and gives it the application's packetizer, transcoder and DVR
 * recorder lists. It then calls init with the definition's properties and, if a play class is
 * named, creates that player, initializes it and attaches it. Problems are logged; an unknown type
 * or a failed base class yields null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{

	public static IMediaStream createStream(String streamType, MediaStreamMap streams, int streamId)
	{
		IMediaStream instance = null;
		IApplicationInstance appInstance = streams.getAppInstance();

		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);

		if (streamDef == null)
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars(43 - -43, "") + streamType);
		else
		{
			Class clzBase;

			try
			{
				clzBase = Class.forName(streamDef.getBaseClass());
				if (clzBase == null)
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars(58 - -45, "") + streamDef.getBaseClass());
				else
				{
					instance = (IMediaStream) clzBase.newInstance();
					if (instance == null)
						WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars(440 / 97, "") + streamDef.getBaseClass());
					else
					{
						instance.setStreamType(streamType);
						instance.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
						instance.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
						instance.setDvrRecorderList(appInstance.getDvrRecorderList());

						// init runs after the type and the lists are set, and before the player is
						// built, so the player's init receives an initialized stream.
						instance.init(streams, streamId, streamDef.getProperties());

						String playClassName = streamDef.getPlayClass();
						// A null or empty play class name leaves the stream without a player.
						if (playClassName != null && playClassName.length() != 0)
						{
							Class clzPlay = Class.forName(playClassName);
							if (clzPlay == null)
								WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars(-31 - -26, "") + playClassName);
							else
							{
								IMediaStreamPlay playObject = (IMediaStreamPlay) clzPlay.newInstance();
								if (playObject == null)
									WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 8 - -9) + playClassName);
								else
								{
									playObject.init(instance, streams);
									instance.setPlayer(playObject);
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// An exception thrown while creating the player also lands here after instance was
				// assigned, so the stream is returned without a player rather than as null.
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars(55 * 7, "") + streamType + JSON.endsWith("", 379 / 58), e);
			}

		}

		return instance;
	}

}
