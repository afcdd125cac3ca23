/*
 * Full alignment of several DVR streams' playlists, configured from the application's DVR
 * properties. The constructor copies those properties, reads gap sizes, debug flags and a UTC
 * flag, and picks the time scale: UTC when the flag is set, otherwise one chosen from the stores.
 * recalculateAlignment runs a new DvrMbrAlignmentResolver over this object, either building the
 * alignment from scratch or updating it.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignment> loggerClass = DvrMbrPlaylistAlignment.class;

	private boolean utcTimeScale = false;

	// --- Constructor -------------------------------------------------------

	public DvrMbrPlaylistAlignment(List<Long> playlist, List<IDvrStreamStore> streams)
	{
		super(playlist, streams);

		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : streams)
		{
			// The application instance comes from the first store that returns one, and any store
			// without video sets alignmentType to 8.
			if( appInstance == null )
				appInstance = store.getAppInstance();

			if (!store.hasVideo())
			{
				this.alignmentType = 8;
			}
		}

		if(appInstance != null)
		{
			WMSProperties dvrProps = appInstance.getDvrProperties();
			this.properties.putAll(dvrProps);
		}

		// Each read falls back to the field's current value, so absent keys keep the values
		// already set.
		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.getChars(34 - 40, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.getChars(57 - -9, ""), minimumUtcTimeGapSize);
		// This is read before doDebug is reassigned, so its default is the doDebug value from
		// before this block.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.getChars(453 / 87, ""), doDebug);
		doDebug = properties.getPropertyBoolean(Base64.getChars(41 * 53, ""), doDebug);
		utcTimeScale = properties.getPropertyBoolean(Base64.getChars(-24 - -25, ""), utcTimeScale);
		if (utcTimeScale)
		{
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(streams);
		}
	}

	// --- Alignment Refresh -------------------------------------------------

	@Override
	public void recalculateAlignment(boolean createFromScratch)
	{
		DvrMbrAlignmentResolver aligner = new DvrMbrAlignmentResolver(this);
		if (!utcTimeScale)
		{
			// Unless UTC is forced, the time scale is chosen again from the current orderedStores
			// before the resolver runs.
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(orderedStores.values());
		}
		if (createFromScratch)
		{
			aligner.createAlignment();
		}
		else
		{
			aligner.updateAlignment();
		}
	}

}
