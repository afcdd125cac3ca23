/*
 * Turns a transcoder template XML file into the destinations, decode settings and stream name
 * groups of a TranscoderStream, and converts codec, profile, fit-mode and fourcc values between
 * numbers and text. loadTemplate drives the read: it parses each Encode into a detached
 * destination through loadEncodeSettings, overlays, parameters and rect. It then applies Decode
 * settings to the stream's source, initialises the source, registers and initialises the enabled
 * destinations, and adds name groups last. The element helpers match child names ignoring case and
 * fall back to a default when an element is missing, so optional sections need no null checks. The
 * other static helpers map frame-size rounding and encoder implementation and profile ids, and
 * convert grabbed native frames to images.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationBase;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSource;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads transcoder templates and converts transcoder values to and from their text forms.
 *
 * A template is an XML file:
 * <pre>
 * &lt;Root&gt;&lt;Transcode&gt;
 *   &lt;Encodes&gt;&lt;Encode&gt;
 *     &lt;Enable&gt;true&lt;/Enable&gt;&lt;Name&gt;360p&lt;/Name&gt;&lt;StreamName&gt;${SourceStreamName}_360p&lt;/StreamName&gt;
 *     &lt;Video&gt;&lt;Codec&gt;7&lt;/Codec&gt;&lt;Implementation&gt;0&lt;/Implementation&gt;&lt;GPUID&gt;-1&lt;/GPUID&gt;&lt;Bitrate&gt;850000&lt;/Bitrate&gt;
 *       &lt;Profile&gt;main&lt;/Profile&gt;&lt;FrameSize&gt;&lt;FitMode&gt;fit-height&lt;/FitMode&gt;&lt;Width&gt;640&lt;/Width&gt;&lt;Height&gt;360&lt;/Height&gt;&lt;/FrameSize&gt;
 *       &lt;KeyFrameInterval&gt;&lt;FollowSource&gt;true&lt;/FollowSource&gt;&lt;Interval&gt;60&lt;/Interval&gt;&lt;/KeyFrameInterval&gt;&lt;SkipFrameCount&gt;0&lt;/SkipFrameCount&gt;
 *       &lt;Overlays&gt;&lt;Overlay&gt;&lt;Index&gt;0&lt;/Index&gt;&lt;ImagePath&gt;logo.png&lt;/ImagePath&gt;&lt;Opacity&gt;100&lt;/Opacity&gt;&lt;X&gt;0&lt;/X&gt;&lt;Y&gt;0&lt;/Y&gt;&lt;/Overlay&gt;&lt;/Overlays&gt;
 *       &lt;Parameters&gt;&lt;Parameter&gt;&lt;Name&gt;..&lt;/Name&gt;&lt;Value&gt;..&lt;/Value&gt;&lt;/Parameter&gt;&lt;/Parameters&gt;&lt;/Video&gt;
 *     &lt;Audio&gt;&lt;Codec&gt;10&lt;/Codec&gt;&lt;Bitrate&gt;96000&lt;/Bitrate&gt;&lt;Parameters/&gt;&lt;/Audio&gt;
 *     &lt;Properties&gt;..&lt;/Properties&gt;
 *   &lt;/Encode&gt;&lt;/Encodes&gt;
 *   &lt;Decode&gt;&lt;Video&gt;&lt;Implementation&gt;0&lt;/Implementation&gt;&lt;GPUID&gt;-1&lt;/GPUID&gt;&lt;Overlays/&gt;&lt;Parameters/&gt;&lt;/Video&gt;&lt;Properties/&gt;&lt;/Decode&gt;
 *   &lt;StreamNameGroups&gt;&lt;StreamNameGroup&gt;&lt;Name&gt;all&lt;/Name&gt;&lt;StreamName&gt;${SourceStreamName}_all&lt;/StreamName&gt;
 *     &lt;Members&gt;&lt;Member&gt;&lt;EncodeName&gt;360p&lt;/EncodeName&gt;&lt;/Member&gt;&lt;/Members&gt;&lt;/StreamNameGroup&gt;&lt;/StreamNameGroups&gt;
 * &lt;/Transcode&gt;&lt;/Root&gt;
 * </pre>
 * A codec is an FLV codec id, a codec name, "PassThru" or "Disable"; a bitrate is a number of bits per second or an
 * expression naming the source bitrate (kept as the bitrate string). An encode whose codec is not known is refused.
 */
public class TranscoderStreamUtils
{
	/**
	 * Fit modes are numbered by position plus one: a template's "fit-height" is stored as 3 and
	 * mode 1 prints as "letterbox", so this order fixes the numbers both conversions use.
	 */
	private static final String[] FITMODE_NAMES = new String[] {"letterbox", "fit-width", "fit-height", "crop", "stretch", "match-source"};

	/**
	 * Checks a template URL without parsing it. For http(s) URLs it sends a HEAD request and
	 * counts only a 200 response, so a 404 answers false. For any other scheme the template exists
	 * when its stream opens. Malformed URLs and I/O errors are caught and answer false instead of
	 * throwing.
	 */
	public static boolean doesTemplateExist(String templateUrl)
	{
		try
		{
			URLConnection connection = new URL(templateUrl).openConnection();
			if (connection instanceof HttpURLConnection)
			{
				HttpURLConnection httpConnection = (HttpURLConnection)connection;
				httpConnection.setRequestMethod("HEAD");
				int code = httpConnection.getResponseCode();
				httpConnection.disconnect();
				return code == HttpURLConnection.HTTP_OK;
			}
			InputStream in = connection.getInputStream();
			in.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Reads the template at templateUrl into transcoderStream. Answers false when the template cannot be read
	 * or names an encode the transcoder cannot make.
	 */
	public static boolean loadTemplate(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream, String templateUrl)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With this feature set the parser throws on any DOCTYPE, so a template that carries
			// one fails and loadTemplate answers false. A parser that does not know the feature
			// throws from setFeature, with the same result.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(templateUrl);

			// The root element's name is not checked; only its first Transcode child, in any
			// letter case, is read.
			Element transcode = child(doc.getDocumentElement(), "Transcode");
			if (transcode == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error("TranscoderStreamUtils.loadTemplate: no Transcode element: "+templateUrl);
				return false;
			}

			// Destinations are collected here and put into the stream only after every encode has
			// parsed, so an unknown codec returns false before any destination is registered.
			List<TranscoderStreamDestination> destinations = new ArrayList<TranscoderStreamDestination>();
			// Disabled encodes are still parsed and their codecs checked, so one with an unknown
			// codec fails the whole template even though registration would skip it.
			for (Element encode : children(child(transcode, "Encodes"), "Encode"))
			{
				TranscoderStreamDestination destination = new TranscoderStreamDestination();
				// A missing or empty Enable counts as enabled, but any text other than "true" in
				// any case, such as "yes", disables the encode.
				destination.setEnable(boolValue(encode, "Enable", true));
				destination.setName(text(encode, "Name", ""));
				// StreamName is set only when present, so an encode without one keeps whatever
				// stream name the new destination starts with.
				String streamName = text(encode, "StreamName", null);
				if (streamName != null)
					destination.setStreamName(streamName);
				XMLUtils.loadConfigProperies(encode, "Properties/*", destination.getProperties());

				Element video = child(encode, "Video");
				if (video != null)
				{
					TranscoderStreamDestinationVideo destinationVideo = destination.addVideo();
					if (!loadEncodeSettings(video, destinationVideo, true, templateUrl, destination.getName()))
						return false;
					// Profile, skip count and the FrameSize and KeyFrameInterval values default to
					// what the new destination video already holds, so a missing element leaves
					// that value as constructed.
					destinationVideo.setProfile(text(video, "Profile", destinationVideo.getProfile()));
					destinationVideo.setSkipFrameCount(intValue(video, "SkipFrameCount", destinationVideo.getSkipFrameCount()));
					Element frameSize = child(video, "FrameSize");
					if (frameSize != null)
					{
						destinationVideo.setFrameSizeFitMode(frameSizeFitModeFromString(text(frameSize, "FitMode", null), destinationVideo.getFrameSizeFitMode()));
						destinationVideo.setFrameSizeWidth(intValue(frameSize, "Width", destinationVideo.getFrameSizeWidth()));
						destinationVideo.setFrameSizeHeight(intValue(frameSize, "Height", destinationVideo.getFrameSizeHeight()));
						// Crop and Padding are read as Left, Top, Right, Bottom with 0 for any
						// missing side, and an absent element sets null.
						destinationVideo.setCrop(rect(child(frameSize, "Crop")));
						destinationVideo.setPadding(rect(child(frameSize, "Padding")));
					}
					Element keyFrameInterval = child(video, "KeyFrameInterval");
					if (keyFrameInterval != null)
					{
						destinationVideo.setKeyFrameIntervalFollowSource(boolValue(keyFrameInterval, "FollowSource", destinationVideo.isKeyFrameIntervalFollowSource()));
						destinationVideo.setKeyFrameIntervalInterval(intValue(keyFrameInterval, "Interval", destinationVideo.getKeyFrameIntervalInterval()));
					}
					// Overlays are keyed by their Index, which defaults to their position in the
					// Overlays list.
					for (TranscoderVideoOverlayFrame overlay : overlays(child(video, "Overlays")))
						destinationVideo.addOverlayImage(overlay.getIndex(), overlay);
					for (String[] parameter : parameters(child(video, "Parameters")))
						destinationVideo.addEncodingParameter(parameter[0], parameter[1]);
				}

				Element audio = child(encode, "Audio");
				if (audio != null)
				{
					TranscoderStreamDestinationAudio destinationAudio = destination.addAudio();
					if (!loadEncodeSettings(audio, destinationAudio, false, templateUrl, destination.getName()))
						return false;
					for (String[] parameter : parameters(child(audio, "Parameters")))
						destinationAudio.addEncodingParameter(parameter[0], parameter[1]);
				}

				destinations.add(destination);
			}

			// Decode settings go onto the stream's existing source object and are read only when a
			// Decode element is present.
			Element decode = child(transcode, "Decode");
			if (decode != null)
			{
				TranscoderStreamSource source = transcoderStream.getSource();
				XMLUtils.loadConfigProperies(decode, "Properties/*", source.getProperties());
				Element video = child(decode, "Video");
				if (video != null)
				{
					TranscoderStreamSourceVideo sourceVideo = source.getVideo();
					sourceVideo.setImplementation(intValue(video, "Implementation", sourceVideo.getImplementation()));
					sourceVideo.setGPUID(intValue(video, "GPUID", sourceVideo.getGPUID()));
					for (TranscoderVideoOverlayFrame overlay : overlays(child(video, "Overlays")))
						sourceVideo.addOverlayImage(overlay.getIndex(), overlay);
					for (String[] parameter : parameters(child(video, "Parameters")))
						sourceVideo.addEncodingParameter(parameter[0], parameter[1]);
				}
				Element audio = child(decode, "Audio");
				if (audio != null)
					source.getAudio().setImplementation(intValue(audio, "Implementation", source.getAudio().getImplementation()));
			}

			// The source is initialised whether or not the template has a Decode element, after
			// its settings are applied and before any destination is registered.
			transcoderStream.getSource().init(liveStreamTranscoder, transcoderStream);

			for (TranscoderStreamDestination destination : destinations)
			{
				// Disabled encodes are dropped here, so they are never put into the stream or
				// initialised.
				if (!destination.isEnable())
					continue;
				transcoderStream.putDestination(destination.getName(), destination);
				if (destination.getVideo() != null)
					destination.getVideo().init(destination);
				if (destination.getAudio() != null)
					destination.getAudio().init(destination);
				// Video and audio are initialised only when the encode declared them, while the
				// data part is initialised for every registered destination.
				destination.getData().init(destination);
			}

			// Name groups are read last. Member encode names are stored as written, with no check
			// that a registered destination has that name, and a missing Name, StreamName or
			// EncodeName becomes an empty string.
			for (Element groupElement : children(child(transcode, "StreamNameGroups"), "StreamNameGroup"))
			{
				TranscoderStreamNameGroup group = new TranscoderStreamNameGroup();
				group.setName(text(groupElement, "Name", ""));
				group.setStreamName(text(groupElement, "StreamName", ""));
				for (Element memberElement : children(child(groupElement, "Members"), "Member"))
				{
					TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
					member.setName(text(memberElement, "EncodeName", ""));
					group.addMember(member);
				}
				transcoderStream.getNameGroups().addNameGroup(group);
			}
			return true;
		}
		catch (Exception e)
		{
			// Any parse, I/O or runtime error is logged with the template URL and answers false.
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error("TranscoderStreamUtils.loadTemplate: "+templateUrl, e);
		}
		return false;
	}

	/**
	 * Applies the Codec, Implementation, GPUID and Bitrate of a Video or Audio element to
	 * settings. It answers false, after logging the encode name and URL, only when the codec is
	 * unknown.
	 */
	private static boolean loadEncodeSettings(Element element, TranscoderStreamDestinationBase settings, boolean isVideo, String templateUrl, String encodeName)
	{
		// A missing Codec means pass-through, not an error.
		String codecStr = text(element, "Codec", "PassThru");
		int codec = codecFromString(codecStr, isVideo);
		if (codec == Integer.MIN_VALUE)
		{
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error("TranscoderStreamUtils.loadTemplate: encode "+encodeName+": unknown "+(isVideo ? "video" : "audio")+" codec: "+codecStr+": "+templateUrl);
			return false;
		}
		settings.setCodec(codec);
		settings.setImplementation(intValue(element, "Implementation", settings.getImplementation()));
		settings.setGPUID(intValue(element, "GPUID", settings.getGPUID()));
		// A numeric Bitrate such as 850000 goes to setBitrate and leaves the bitrate string null.
		// Any other text, including a number too large for an int like 3000000000, is kept whole
		// as the bitrate string while the int keeps its current value. An absent Bitrate changes
		// neither.
		String bitrateStr = text(element, "Bitrate", null);
		if (bitrateStr != null)
		{
			try
			{
				settings.setBitrate(Integer.parseInt(bitrateStr));
			}
			catch (NumberFormatException e)
			{
				settings.setBitrateStr(bitrateStr);
			}
		}
		return true;
	}

	/**
	 * Codec id of a template codec value; Integer.MIN_VALUE when the transcoder cannot make it.
	 */
	private static int codecFromString(String codecStr, boolean isVideo)
	{
		// PassThru and Disable are matched first in any case and skip the codec list below, so
		// both are allowed for audio and video.
		if (codecStr.equalsIgnoreCase("PassThru"))
			return TranscoderStream.TRANSCODING_PASSTHROUGH;
		if (codecStr.equalsIgnoreCase("Disable"))
			return TranscoderStream.TRANSCODING_DISABLE;
		int codec;
		try
		{
			// A numeric value is used directly as the codec id, and any other text is looked up as
			// a name through FLVUtils for the matching media type. Either way the id must pass the
			// list below, so "7" is accepted for video but refused for audio.
			codec = Integer.parseInt(codecStr);
		}
		catch (NumberFormatException e)
		{
			codec = isVideo ? FLVUtils.videoCodecStringToId(codecStr) : FLVUtils.audioCodecStringToId(codecStr);
		}
		// the encoders the native library offers: H.264, VP8, VP9, H.265 video; AAC, Vorbis audio
		if (isVideo)
			return (codec == 7 || codec == 8 || codec == 9 || codec == 12) ? codec : Integer.MIN_VALUE;
		return (codec == 10 || codec == 9) ? codec : Integer.MIN_VALUE;
	}

	/**
	 * Builds one overlay per Overlay child. Opacity defaults to 100, Enable to true, and position,
	 * size and alignment to 0. Index defaults to the number of overlays already built, so three
	 * unindexed overlays get 0, 1 and 2.
	 */
	private static List<TranscoderVideoOverlayFrame> overlays(Element overlaysElement)
	{
		List<TranscoderVideoOverlayFrame> overlays = new ArrayList<TranscoderVideoOverlayFrame>();
		for (Element element : children(overlaysElement, "Overlay"))
		{
			TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame(text(element, "ImagePath", null), intValue(element, "Opacity", 100));
			overlay.setIndex(intValue(element, "Index", overlays.size()));
			overlay.setEnabled(boolValue(element, "Enable", true));
			overlay.setDstX(intValue(element, "X", 0));
			overlay.setDstY(intValue(element, "Y", 0));
			overlay.setDstWidth(intValue(element, "Width", 0));
			overlay.setDstHeight(intValue(element, "Height", 0));
			overlay.setDstAlign(intValue(element, "Align", 0));
			overlays.add(overlay);
		}
		return overlays;
	}

	/**
	 * Returns name/value pairs from the Parameter children in document order. A Parameter without
	 * a Name is skipped, a missing Value becomes an empty string, and repeated names are all kept.
	 */
	private static List<String[]> parameters(Element parametersElement)
	{
		List<String[]> parameters = new ArrayList<String[]>();
		for (Element element : children(parametersElement, "Parameter"))
		{
			String name = text(element, "Name", null);
			if (name != null)
				parameters.add(new String[] {name, text(element, "Value", "")});
		}
		return parameters;
	}

	/**
	 * Returns Left, Top, Right, Bottom in that order in a four-element array, or null for a
	 * missing element, so callers can pass child() straight in.
	 */
	private static int[] rect(Element element)
	{
		if (element == null)
			return null;
		return new int[] {intValue(element, "Left", 0), intValue(element, "Top", 0), intValue(element, "Right", 0), intValue(element, "Bottom", 0)};
	}

	/**
	 * Searches only direct children, compares names ignoring case and returns the first match. A
	 * null parent returns null, so lookups chain through missing sections.
	 */
	private static Element child(Element parent, String name)
	{
		if (parent == null)
			return null;
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase(name))
				return (Element)node;
		}
		return null;
	}

	/**
	 * Matches like child but returns every match in document order. A null parent gives an empty
	 * list, so loops over a missing section run zero times.
	 */
	private static List<Element> children(Element parent, String name)
	{
		List<Element> result = new ArrayList<Element>();
		if (parent == null)
			return result;
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase(name))
				result.add((Element)node);
		}
		return result;
	}

	/**
	 * An element that exists but is empty yields "" instead of the default. The text includes the
	 * text of nested elements and is trimmed.
	 */
	private static String text(Element parent, String name, String defaultValue)
	{
		Element element = child(parent, name);
		if (element == null)
			return defaultValue;
		return element.getTextContent().trim();
	}

	/**
	 * Missing, empty or non-integer text, such as "1.5" or "abc", gives the default instead of an
	 * error.
	 */
	private static int intValue(Element parent, String name, int defaultValue)
	{
		String value = text(parent, name, null);
		if (value == null || value.length() == 0)
			return defaultValue;
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * Missing or empty text gives the default. Otherwise only "true" in any case is true, so "1"
	 * or "yes" gives false.
	 */
	private static boolean boolValue(Element parent, String name, boolean defaultValue)
	{
		String value = text(parent, name, null);
		if (value == null || value.length() == 0)
			return defaultValue;
		return Boolean.parseBoolean(value);
	}

	/**
	 * Reads the four characters from the lowest byte up, so 0x34333231 becomes "1234", with each
	 * byte taken as one char.
	 */
	public static String fourccToString(int fourcc)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 4; i++)
			sb.append((char)((fourcc >> (8 * i)) & 0xff));
		return sb.toString();
	}

	/**
	 * Numbers index FITMODE_NAMES from 1, so 0, a negative number or anything above the six names
	 * prints "unknown".
	 */
	public static String frameSizeFitModeToString(int fitMode)
	{
		if (fitMode >= 1 && fitMode <= FITMODE_NAMES.length)
			return FITMODE_NAMES[fitMode - 1];
		return "unknown";
	}

	/**
	 * Reverses frameSizeFitModeToString ignoring case, so "Crop" gives 4. Null or an unknown name
	 * keeps the caller's default instead of failing the template.
	 */
	private static int frameSizeFitModeFromString(String fitModeStr, int defaultValue)
	{
		if (fitModeStr == null)
			return defaultValue;
		for (int i = 0; i < FITMODE_NAMES.length; i++)
		{
			if (FITMODE_NAMES[i].equalsIgnoreCase(fitModeStr))
				return i + 1;
		}
		return defaultValue;
	}

	/**
	 * The multiple an encoded frame's width and height are rounded to: H.265 codes 8x8 blocks at least,
	 * the other encoders need even sizes (4:2:0 chroma).
	 */
	public static int codecIdToFrameSizeRound(int codecId)
	{
		return codecId == 12 ? 8 : 2;
	}

	/**
	 * The name of a video encoder implementation (TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_*), as shown in
	 * the destination stream's metadata.
	 */
	public static String videoEncoderImplementationIdToString(int codecId, int implementation)
	{
		switch (implementation)
		{
			case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC:
			case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2:
				return "QuickSync";
			case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA:
			case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2:
				return "CUDA";
			case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL:
				return "OpenCL";
			case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVENC:
				return "NVENC";
			case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_X264:
				return "x264";
			default:
				return "default";
		}
	}

	/**
	 * The native encoder's profile constant for an H.264 profile name (baseline, main, high).
	 */
	public static int videoProfileToId(String profile)
	{
		if (profile != null)
		{
			// The name is trimmed and lowered with English rules, so " High " selects high. Null,
			// "baseline" or any unknown name falls back to baseline.
			String lowered = profile.trim().toLowerCase(Locale.ENGLISH);
			if (lowered.equals("main"))
				return (int)TranscoderSessionNative.H264_MAIN;
			if (lowered.equals("high"))
				return (int)TranscoderSessionNative.H264_HIGH;
		}
		return (int)TranscoderSessionNative.H264_BASELINE;
	}

	/**
	 * The H.264 profile_idc of a native encoder profile constant.
	 */
	public static int videoProfileIdToNumber(int profileId)
	{
		// Any id other than main or high, baseline included, maps to 66.
		if (profileId == TranscoderSessionNative.H264_MAIN)
			return 77;
		if (profileId == TranscoderSessionNative.H264_HIGH)
			return 100;
		return 66;
	}

	/**
	 * A grabbed frame as an image: BGRA frames are copied, planar YUV 4:2:0 (I420, YV12) and NV12 frames converted
	 * (BT.601). Null when the frame holds no picture or another layout.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame frame)
	{
		if (frame == null || !frame.a())
			return null;
		int width = frame.getWidth();
		int height = frame.getHeight();
		byte[] bytes = frame.getBytes();
		int offset = frame.getFrameStartOffset();
		int fourcc = (int)frame.getFourcc();
		// The image is TYPE_INT_RGB, so any alpha in the frame is dropped.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		try
		{
			if (fourcc == TranscoderStream.FOURCC_BGRA)
			{
				// A stride of zero or less means rows are packed at four bytes per pixel. Bytes
				// run B, G, R, A, so a pixel of 10, 20, 30, 255 becomes RGB 0x1E140A.
				int stride = frame.getStride() > 0 ? frame.getStride() : width * 4;
				for (int y = 0; y < height; y++)
				{
					int pos = offset + y * stride;
					for (int x = 0; x < width; x++, pos += 4)
						image.setRGB(x, y, ((bytes[pos + 2] & 0xff) << 16) | ((bytes[pos + 1] & 0xff) << 8) | (bytes[pos] & 0xff));
				}
				return image;
			}
			// Any other fourcc gives null instead of a guessed conversion.
			if (fourcc != TranscoderStream.FOURCC_I420 && fourcc != TranscoderStream.FOURCC_YV12 && fourcc != TranscoderStream.FOURCC_NV12)
				return null;
			int stride = frame.getStride() > 0 ? frame.getStride() : width;
			// Luma stride falls back to the width. NV12 keeps U and V interleaved in one plane
			// whose rows are as wide as luma rows. I420 and YV12 use two half-width planes, each
			// ceil(height/2) rows high.
			int chromaStride = fourcc == TranscoderStream.FOURCC_NV12 ? stride : stride / 2;
			int lumaSize = stride * height;
			int chromaSize = chromaStride * ((height + 1) / 2);
			// I420 stores U before V, and YV12 stores V before U. For 640x360 at stride 640, luma
			// is 230400 bytes and each chroma plane is 320*180 = 57600. I420 U then starts at
			// offset+230400 and V at offset+288000, and YV12 swaps the two.
			int uPlane = offset + lumaSize + (fourcc == TranscoderStream.FOURCC_YV12 ? chromaSize : 0);
			int vPlane = offset + lumaSize + (fourcc == TranscoderStream.FOURCC_YV12 ? 0 : chromaSize);
			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
				{
					// Each 2x2 block of pixels shares one chroma sample, hence the y/2 and x/2
					// below.
					int lum = (bytes[offset + y * stride + x] & 0xff) - 16;
					int u;
					int v;
					if (fourcc == TranscoderStream.FOURCC_NV12)
					{
						// Each NV12 chroma pair is U then V, so the column offset is (x/2)*2.
						int pos = offset + lumaSize + (y / 2) * chromaStride + (x / 2) * 2;
						u = (bytes[pos] & 0xff) - 128;
						v = (bytes[pos + 1] & 0xff) - 128;
					}
					else
					{
						int pos = (y / 2) * chromaStride + x / 2;
						u = (bytes[uPlane + pos] & 0xff) - 128;
						v = (bytes[vPlane + pos] & 0xff) - 128;
					}
					// This is a fixed-point BT.601 studio-range conversion with coefficients
					// scaled by 256 and +128 for rounding. Y=235 with U=V=128 gives
					// (298*219+128)>>8 = 255 in all three channels, which is white, and Y=16 gives
					// 0, which is black.
					int r = clip((298 * lum + 409 * v + 128) >> 8);
					int g = clip((298 * lum - 100 * u - 208 * v + 128) >> 8);
					int b = clip((298 * lum + 516 * u + 128) >> 8);
					image.setRGB(x, y, (r << 16) | (g << 8) | b);
				}
			}
			return image;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// A bytes array shorter than the stated size and stride lands here; the overrun is
			// logged and null is returned instead of a partial image.
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).warn("TranscoderStreamUtils.nativeImageToBufferedImage: frame smaller than "+width+"x"+height);
			return null;
		}
	}

	/**
	 * Keeps each converted component within 0..255. Extreme YUV values, such as Y=255 with V=255
	 * giving 481 for red, would otherwise spill into the next byte of the packed pixel.
	 */
	private static int clip(int value)
	{
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
