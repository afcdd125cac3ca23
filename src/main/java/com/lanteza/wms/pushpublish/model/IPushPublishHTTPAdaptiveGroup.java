package com.lanteza.wms.pushpublish.model;

import java.util.List;

/**
 * An HTTP push that belongs to an adaptive group (several renditions under one master playlist) or to a
 * redundancy pair (primary and backup ingest).
 */
public interface IPushPublishHTTPAdaptiveGroup
{
	public String getGroupId();
	public String getGroupMemberName();
	public boolean isInAdaptiveGroup();
	public List<String> getAdaptiveGroupItems();
	public boolean isInRedundancyPair();
	public boolean isSendToBackupServer();
	public String getRedundancyPairId();
	public String getPlaylistRenditionDescription();
	/**
	 * ModulePushPublish passes null as groups and a list of source and backup lists as
	 * pairedGroups.
	 */
	public Boolean groupPlaylistNeedsUpdating(long lastUpdate, List<List<IPushPublishHTTPAdaptiveGroup>> groups, List<List<IPushPublishHTTPAdaptiveGroup>> pairedGroups);
	public String createGroupPlaylist(String name, List<List<IPushPublishHTTPAdaptiveGroup>> groups, List<List<IPushPublishHTTPAdaptiveGroup>> pairedGroups);
	/**
	 * ModulePushPublish only logs the returned string.
	 */
	public String sendAdaptiveGroupPlaylist(String name, String playlist);
}
