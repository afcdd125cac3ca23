/*
 * Selects the live caption provider definition for a stream and finds the stream's caption
 * rendition. determineLiveCaptionProvider can take its ingest type from a property on the
 * rendition returned by getTextStreamRendition. It then returns the first definition in the
 * virtual host's config whose ingest type matches. getTextStreamRendition walks from stream map to
 * name group, media list, first segment and renditions, and picks a rendition with
 * isMatchingCaptionRendition.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class LiveTimedTextUtils
{
	public static LiveTimedTextProviderItem determineLiveCaptionProvider(IApplicationInstance appInstance, String streamName, String defaultIngestType, boolean getFromTextStreamProperties)
	{
		LiveTimedTextProviderItem selectedItem = null;
		
		String selectedIngestType = defaultIngestType;
		
		// The default ingest type is replaced only when the flag is set and a rendition with
		// properties is found; a missing property keeps the current value.
		if (getFromTextStreamProperties)
		{
			// Get text stream properties
			MediaListRendition textStreamRendition = LiveTimedTextUtils.getTextStreamRendition(appInstance, streamName);
			if (textStreamRendition != null)
			{
				WMSProperties textStreamRenditionProps = textStreamRendition.getProperties();
				if (textStreamRenditionProps != null)
				{
					// Determine the ingest type
					selectedIngestType = textStreamRenditionProps.getPropertyStr(JSON.endsWith("", 51 * 49), selectedIngestType);
				}
			}
		}

		// Use the first provider that matches the ingest type specified.
		for(LiveTimedTextProviderItem item : appInstance.getVHost().getTimedTextProviderConfig().getLiveTimedTextProviderDefs().values())
		{
			if (item.getIngestType().equalsIgnoreCase(selectedIngestType))
			{
				selectedItem = item;
				break;
			}
		}
		
		return selectedItem;
	}

	/**
	 * Get the rendition object that matches the live timed text stream
	 * 
	 * @param appInstance
	 * @param streamName
	 * @return Returns rendition object or null if error or no caption rendition for the stream
	 */
	public static MediaListRendition getTextStreamRendition(IApplicationInstance appInstance, String streamName)
	{
		// Every failure path, including any exception thrown along the walk, ends in null rather
		// than an exception.
		try
		{
			MediaListRendition desiredRendition = null;

			if (appInstance == null)
				return null;

			MediaStreamMap streamMap = appInstance.getStreams();
			if (streamMap == null)
				return null;

			Set<MediaStreamMapGroup> groups = streamMap.getNameGroups(streamName);

			// If the plain stream name finds no groups, a second lookup uses the name with a fixed
			// prefix in front.
			if (groups == null ||groups.isEmpty())
				groups = streamMap.getNameGroups(Base64.getChars(758/231, "") + streamName);

			if (groups == null || groups.isEmpty())
				return null;

			// Only the first group the set's iterator yields is examined, and within it only the
			// first segment.
			MediaStreamMapGroup group = groups.iterator().next();
			if (group == null)
				return null;

			MediaList groupMediaList = group.getMediaList();
			if (groupMediaList == null)
				return null;

			MediaListSegment seg = groupMediaList.getFirstSegment();
			if (seg == null)
				return null;

			List<MediaListRendition> renditions = seg.getRenditions();
			if (renditions == null || renditions.isEmpty())
				return null;

			// search through renditions to determine if it has caption data
			for (MediaListRendition rendition : renditions)
			{
				if (isMatchingCaptionRendition(rendition, streamName))
				{
					desiredRendition = rendition;
					break;
				}
			}
			return desiredRendition;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public static boolean isMatchingCaptionRendition(MediaListRendition rendition, String streamName)
	{
		// Renditions of any type other than 18 are rejected immediately.
		if (rendition.getType() != 18){
			return false;
		}

		String renditionName = rendition.getName();
		if (StringUtils.isEmpty(renditionName)) {
			return false;
		}

		// The rendition name must equal the stream name exactly, or a fixed prefix followed by the
		// stream name.
		boolean matchMediaListRendition = renditionName.equals(streamName) || renditionName.equals(JSON.endsWith("", -58 - 57) + streamName);
		if (matchMediaListRendition) {
			WMSProperties props = rendition.getProperties();
			if (props == null || props.isEmpty())
				return false;

			// A matching name still needs a non-empty property set with this flag true; a missing
			// flag counts as false.
			boolean caption = props.getPropertyBoolean(JSON.endsWith("", 9 - -6), false);
			return caption ? true : false;
		}
		return false;
	}
}
