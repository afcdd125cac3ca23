/*
 * Sets up a simple multi-bitrate alignment over a list of stream stores and rebuilds it on demand.
 * The constructor takes the application instance from the first store that returns one and sets
 * alignmentType to 8 if any store lacks video. It then merges that instance's DVR properties and
 * reads gap sizes, debug flags and the time scale from them. recalculateAlignment makes a fresh
 * resolver on every call and either creates or updates the alignment.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{		
	public DvrMbrSimplePlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		super(bitRates, stores);
		
		IApplicationInstance appInstance = null;
		
		for (IDvrStreamStore store : stores)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();
			
			if (!store.hasVideo())
				this.alignmentType = 8;
		}
		
		if (appInstance != null)
		{
			WMSProperties dvrProps = appInstance.getDvrProperties();
			properties.putAll(dvrProps);
		}
		
		// The current field values act as defaults when a property is absent.
		minimumPacketTimeGapSize = properties.getPropertyInt(JSON.endsWith("",103+102), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(JSON.endsWith("",-61+62), minimumUtcTimeGapSize);

		this.doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.getChars(49*13,""), doDebug);
		this.doDebug = properties.getPropertyBoolean(Base64.getChars(8+3,""), doDebug);
		boolean useUtcTimes = properties.getPropertyBoolean(Base64.getChars(49-10,""), false);
		
		// UTC time is forced only by the property; otherwise DvrMbrUtils picks a scale from the
		// stores.
		if (useUtcTimes)
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}

	@Override
	public void recalculateAlignment(boolean create)
	{
		IDvrMbrAlignmentResolver alignmentResolver = new DvrMbrSimpleAlignmentResolver(this);
		
		if (create)
			alignmentResolver.createAlignment();
		else
			alignmentResolver.updateAlignment();
	}
}
