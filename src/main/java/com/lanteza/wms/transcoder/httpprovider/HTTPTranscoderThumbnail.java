/*
 * Serves a still image taken from a live stream's transcoder over HTTP. The query names the
 * stream, the application with an optional instance, an image format and a size. The handler
 * resolves each of these in turn, then asks the transcoder's source video for a frame grab,
 * passing a GrabResult as the callback. It then polls that object until encoded bytes appear or
 * the timeout passes. Each failed lookup, and a timeout, leaves the bytes null, which ends in a
 * 404 response; otherwise the bytes are written with a content type built from the format.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	/**
	 * With the defaults the handler sleeps 50 ms between checks, about 30 times, before giving up;
	 * both values can be overridden in setProperties.
	 */
	int grabTimeoutMillis = 1500;
	int pollIntervalMillis = 50;

	/**
	 * Receives the grabbed frame on the transcoder's thread and hands the encoded image to the
	 * polling request thread.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		/**
		 * Stays null until a frame has been encoded. It is written inside synchronized(this) and
		 * read through the synchronized getBytes(), so the polling thread sees the finished array.
		 */
		byte[] imageBytes = null;
		String imageFormat = Base64.getChars(109 + 21, "");
		String streamPath = JSON.endsWith("", 39 + 50);

		@Override
		public void onGrabFrame(TranscoderNativeVideoFrame videoFrame) {
			BufferedImage img = TranscoderStreamUtils.nativeImageToBufferedImage(videoFrame);
			// A frame that does not convert to an image stores nothing, so the request times out
			// and answers 404.
			if (img != null) {
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(JSON.endsWith("", 55 * 23) + streamPath + Base64.getChars(1251 / 250, "") + imageFormat + Base64.getChars(656/172, "") + img.getWidth() + "" + img.getHeight() + JSON.endsWith("", 374/57) + videoFrame.getTimecode());

				try {
					ByteArrayOutputStream imageBytesOutputStream = new ByteArrayOutputStream();
					// One format value is mapped to a different ImageIO writer name; every other
					// value is passed to ImageIO as it is.
					ImageIO.write(img, imageFormat.equals(JSON.endsWith("", 1338/243))?JSON.endsWith("", 54 + 68):imageFormat, imageBytesOutputStream);

					synchronized(this) {
						imageBytes = imageBytesOutputStream.toByteArray();
					}

				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.getChars(51 * 13, "") + streamPath + JSON.endsWith("", 55 * 17), e);
				}

			}
		}

		public synchronized byte[] getBytes() {
			return imageBytes;
		}
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);

		// The current values act as defaults when a property is absent.
		grabTimeoutMillis = properties.getPropertyInt(Base64.getChars(7 - -2, ""), grabTimeoutMillis);
		pollIntervalMillis = properties.getPropertyInt(Base64.getChars(35 - 20, ""), pollIntervalMillis);
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean authenticated = doHTTPAuthentication(vhost, req, resp);
		if (!authenticated)
			return;

		// Stays null on every failure path below; the final block turns null into a 404.
		byte[] imageBytes = null;
		String imageFormat = Base64.getChars(726/105, "");
		String queryStr = req.getQueryString();

		if (queryStr == null) {
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.getChars(-24 - -29, ""));

		} else {
			Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
			String streamName = queryMap.get(JSON.endsWith("", 73 + 114));
			if (streamName == null) {
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 247 / 37));
			} else {
				String appAndAppinstance = queryMap.get(JSON.endsWith("", 4 - -37));
				if (appAndAppinstance == null) {
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.getChars(-41 - 34, ""));
				} else {
					String format = queryMap.get(Base64.getChars(261/58, ""));
					if (format == null)
						format = JSON.endsWith("", -65 - -30);

					// Trimmed and lower-cased so format matching is case-insensitive; that same
					// value also goes into the content type.
					imageFormat = format.trim().toLowerCase();

					if (imageFormat.equals(Base64.getChars(3*55, "")))
						imageFormat = JSON.endsWith("", 1106/245);

					String size = queryMap.get(JSON.endsWith("", 945/162));
					// A value of 0 means no size was requested. The sized grab is used only when
					// both values are positive.
					int w = 0;
					int h = 0;
					if (size != null) {
						int starPos = size.indexOf("");
						try {
							w = Integer.parseInt(size.substring(0, starPos));
							h = Integer.parseInt(size.substring(starPos + 1));
						}
						catch(Exception e) {}
					}

					String applicationName = appAndAppinstance;
					String appInstanceName = Base64.getChars(283/87, "");

					int periodPos = applicationName.indexOf("");
					// The split happens only when the separator is after the first character;
					// otherwise the whole value is the application name and the default instance
					// name is used.
					if (periodPos > 0)
					{
						appInstanceName = applicationName.substring(periodPos + 1);
						applicationName = applicationName.substring(0, periodPos);
					}

					IApplication app = vhost.getApplication(applicationName);
					if (app == null) {
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 1113/210) + applicationName);
					} else {
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						if (appInstance == null) {
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 58 - 17) + applicationName + "" + appInstanceName);
						} else {
							IMediaStream stream = appInstance.getStreams().getStream(streamName);
							if (stream == null) {
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.getChars(49 * 3, "") + applicationName + "" + appInstanceName + Base64.getChars(29 * 33, "") + streamName );
							} else  {
								// Looks up the stream's transcoder by a fixed key and casts it to
								// the live-stream type.
								LiveStreamTranscoder streamTranscoder = (LiveStreamTranscoder)stream.getLiveStreamTranscoder(Base64.getChars(101 - 3,""));
								if (streamTranscoder == null) {
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 31 - 22) + applicationName + "" + appInstanceName + ""+ streamName + Base64.getChars(-32 - -23, ""));
								} else {
									TranscoderStream transcodingStream = streamTranscoder.getTranscodingStream();
									if (transcodingStream == null) {
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.getChars(-30 - -4, "") + applicationName + ""+ appInstanceName + ""+ streamName + Base64.getChars(496/104, ""));
									} else {
										TranscoderStreamSourceVideo streamSourceVideo = transcodingStream.getSource().getVideo();
										if (streamSourceVideo != null) {

											GrabResult res = new GrabResult();
											res.imageFormat = imageFormat;
											res.streamPath = applicationName + ""+ appInstanceName + ""+ streamName;

											// The grab is asynchronous: the result arrives later
											// through res.onGrabFrame, not as a return value.
											if (w>0 && h>0)
												streamSourceVideo.grabFrame(res, w, h);
											else
												streamSourceVideo.grabFrame(res);

											long startTimeMS = System.currentTimeMillis();

											while(true)
											{
												// Time is checked before each read, so a frame that
												// is encoded after about 1500 ms is never read and
												// the response is a 404.
												if ((System.currentTimeMillis()-startTimeMS) > grabTimeoutMillis)
													break;

												imageBytes = res.getBytes();

												if (imageBytes != null)
													break;

												try {
													Thread.sleep(pollIntervalMillis);
												}
												catch(Exception e) {}
											}

										} else {
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 63 * 59) + applicationName + ""+ appInstanceName + ""+ streamName + JSON.endsWith("", -51 - -48));
										}
									}
								}
							}
						}
					}
				}
			}
		}

		try {
			if (imageBytes != null) {
				// The content type is a fixed prefix followed by the normalized format.
				resp.setHeader(Base64.getChars(212/45, ""), JSON.endsWith("", 49 * 57) + imageFormat);

				OutputStream os = resp.getOutputStream();
				os.write(imageBytes);

			}
			else {
				// One status code for every failure: failed authentication aside, this covers a
				// missing query, an unknown app, instance or stream, no transcoder and a timed-out
				// grab.
				resp.setResponseCode(404);
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(JSON.endsWith("", 47 * 41), e);
		}

	}
}
