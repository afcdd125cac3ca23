/*
 * Serves as the base adapter for DVR playback. It chooses which versioned store to stream, clamps
 * start times to the storage window, and decides whether a playlist has entries. It also collects
 * manifest entries for a request, estimates bitrate, and maps store entries onto a shared
 * multi-bitrate playlist timeline as shifted entries. The debug flag getters stack three layers,
 * where the field default is overridden by the application properties and then by the application
 * instance's DVR properties. The shifting path reads those flags, optionally refreshes an
 * alignment, and then either filters entries directly or walks the alignment's aligner items. The
 * static logging helpers send output to standard out or to the class logger, depending on a flag.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	private static final Class<DvrPlayerAdapterBase> logClass = DvrPlayerAdapterBase.class;
	/**
	 * A constant argument passed to the warning that isPlaylistReady logs when a store has no DVR
	 * manager.
	 */
	private static final Object warnFormat = Base64.getChars( 59 * 15, "" );

	public static final String DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE = "";

	/**
	 * These are fallback values for the debug getters below, used only when no property overrides
	 * them; subclasses can change them because they are protected.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	protected boolean debugOnEmptyDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;
	
	/**
	 * Each layer passes the current value as the default, so a later property overrides an earlier
	 * one only when it is set. The application instance's DVR properties are checked last and so
	 * win. A null context returns the field value unchanged.
	 */
	protected boolean isDebug( IHTTPStreamerApplicationContext appCtx )
	{
		boolean lDebug = debug;

		if ( appCtx != null )
		{
			lDebug = appCtx.getProperties( ).getPropertyBoolean(
					Base64.getChars( 94 + 46, "" ), lDebug );

			if ( appCtx.getAppInstance( ) != null )
				lDebug = appCtx.getAppInstance( ).getDvrProperties( ).getPropertyBoolean(
						JSON.endsWith( "", 18 + 52 ), lDebug );
		}
		return lDebug;
	}

	/**
	 * Uses the same layering as isDebug, with a different property key at each level. The result
	 * enables logging of shifted entries in the aligner-based shifting path.
	 */
	protected boolean isMbrShiftDebug( IHTTPStreamerApplicationContext appCtx )
	{
		boolean lDebugDvrShifted = debugDvrShifted;

		if ( appCtx != null )
		{
			lDebugDvrShifted = appCtx.getProperties( ).getPropertyBoolean(
					JSON.endsWith( "", 656 / 151 ),
					lDebugDvrShifted );

			if ( appCtx.getAppInstance( ) != null )
				lDebugDvrShifted = appCtx.getAppInstance( )
						.getDvrProperties( )
						.getPropertyBoolean(
								Base64.getChars( 60 + 29, "" ),
								lDebugDvrShifted );
		}
		return lDebugDvrShifted;
	}

	/**
	 * Uses the same layering as isDebug.
	 */
	protected boolean isMbrDebugOnEmptyShiftedEntries(
			IHTTPStreamerApplicationContext appCtx )
	{
		boolean lDebugOnEmptyShiftedEntries = debugOnEmptyDvrShifted;

		if ( appCtx != null )
		{
			lDebugOnEmptyShiftedEntries = appCtx.getProperties( )
					.getPropertyBoolean(
							Base64.getChars( 51 * 25, "" ),
							lDebugOnEmptyShiftedEntries );

			if ( appCtx.getAppInstance( ) != null )
				lDebugOnEmptyShiftedEntries = appCtx.getAppInstance( )
						.getDvrProperties( )
						.getPropertyBoolean(
								Base64.getChars( -66 - 60, "" ),
								lDebugOnEmptyShiftedEntries );
		}
		return lDebugOnEmptyShiftedEntries;
	}

	/**
	 * Uses the same layering as isDebug. The result decides whether extra details are logged when
	 * an aligned entry cannot be found in its alternate store.
	 */
	protected boolean isDebugDetailsOnRecordDNE(
			IHTTPStreamerApplicationContext appCtx )
	{
		boolean lDebugDvrDetailsOnDNE = debugDvrDetailsOnRecordDNE;

		if ( appCtx != null )
		{
			lDebugDvrDetailsOnDNE = appCtx.getProperties( ).getPropertyBoolean(
					Base64.getChars( -39 - -12, "" ),
					lDebugDvrDetailsOnDNE );

			if ( appCtx.getAppInstance( ) != null )
				lDebugDvrDetailsOnDNE = appCtx.getAppInstance( )
						.getDvrProperties( )
						.getPropertyBoolean(
								JSON.endsWith( "", 49 * 55 ),
								lDebugDvrDetailsOnDNE );
		}
		return lDebugDvrDetailsOnDNE;
	}

	/**
	 * Resolves a store through a fallback chain: the store named by streamName, then the default
	 * streaming store, then the highest versioned store. It returns that store's stream name, or
	 * null when the manager is null or no store is found.
	 */
	@Override
	public String determineStreamVersion( IDvrStreamManager manager,
			String streamName )
	{
		String versionedStreamName = null;
		IDvrStreamStore store = null;

		if ( manager != null )
		{
			int version = DvrStreamManagerUtils
					.parseVersionedStreamForVersion( streamName );

			// The named lookup is tried only when the name parses to a version. For any other
			// name, the lookup skips straight to the default store.
			if ( version > -1 )
				store = manager.getStreamStore( streamName );

			if ( store == null )
				store = manager.getDefaultStreamingStore( );

			if ( store == null )
				store = manager.getHighestVersionedStore( );

			if ( store != null )
				versionedStreamName = store.getStreamName( );
		}
		return versionedStreamName;
	}

	/**
	 * Takes the video track (type 9) unless the store is audio-only, and then clamps the time to
	 * the storage window through the three-argument overload.
	 */
	protected long determineDvrStartTime( long inStartTime,
			IDvrStreamStore store )
	{
		if ( store == null )
			return inStartTime;

		int dvrStartTimeMediaType = 9;

		// Use the audio track when the store has no video
		if ( !store.hasVideo( ) && store.hasAudio( ) )
			dvrStartTimeMediaType = 8;
		return determineDvrStartTime( dvrStartTimeMediaType, inStartTime, store );
	}

	/**
	 * Unlike determineDvrStartTime, this does not clamp to the storage window; it only snaps the
	 * time to the closest entry start on the video track, or on the audio track when there is no
	 * video.
	 */
	protected long determineDvrEndTime( long inStartTime, IDvrStreamStore store )
	{
		if ( store == null )
			return inStartTime;

		int dvrStartTimeMediaType = 9;

		// Use the audio track when the store has no video
		if ( !store.hasVideo( ) && store.hasAudio( ) )
			dvrStartTimeMediaType = 8;

		inStartTime = store.getClosestStartTime( dvrStartTimeMediaType,
				inStartTime );
		return inStartTime;
	}

	protected long determineDvrStartTime( int mediaType, long inStartTime,
			IDvrStreamStore store )
	{
		if ( store == null )
			return inStartTime;

		// A window of zero or less means the store keeps everything, so only the snapping step
		// applies.
		int window = store.getDvrStorageWindowSeconds( );

		// Bounded by time window
		if ( window > 0 )
		{
			// The window is given in seconds and converted to the clock's milliseconds with a long
			// multiply. For example, with a current time of 100000 and a 30-second window, the
			// window starts at 70000. A requested start of 50000 is raised to 70000 and then
			// snapped.
			long playlistTimeWindowStart = store.getPurgeController( )
					.getCurrentTime( )
					- ( window * 1000L );

			// When the window is longer than the elapsed time, the difference is negative, so it
			// is floored at 0.
			if ( playlistTimeWindowStart < 0 )
				playlistTimeWindowStart = 0;

			if ( inStartTime < playlistTimeWindowStart )
				inStartTime = playlistTimeWindowStart;
		}
		// The clamped time is snapped to the closest start the store knows for this media type, so
		// the result lines up with a real entry.
		inStartTime = store.getClosestStartTime( mediaType, inStartTime );
		return inStartTime;
	}

	/**
	 * Returns true only when a loaded store with a manager and a manifest has at least one live or
	 * recorded entry in the requested range. Every failed precondition returns false.
	 */
	@Override
	public boolean isPlaylistReady( IDvrStreamStore store,
			DvrPlaylistRequest playlistRequest )
	{
		if ( store != null && store.isLoaded( ) )
		{
			if ( store.getDvrManager( ) == null )
			{
				WMSLoggerFactory.getLogger( logClass ).warn(
						String.format( JSON.endsWith( "", 539 / 83 ),
								warnFormat, store ) );
				return false;
			}

			IDvrManifest manifest = store.getManifest( );

			if ( manifest == null )
				return false;

			// A null request is treated as a default request, so the checks below can read its
			// fields.
			if ( playlistRequest == null )
				playlistRequest = new DvrPlaylistRequest( );

			// Converts request time into the dvr time scale
			DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils
					.convertToDvrTimeScale( manifest.getTimeMap( ), playlistRequest );

			// If conversion to the DVR time scale gives nothing, a default request supplies the
			// start and end.
			if ( dvrPlaylistRequest == null )
			{
				dvrPlaylistRequest = new DvrPlaylistRequest( );
			}

			long range = 0;
			long start = dvrPlaylistRequest.getPlaylistStart( );
			long end = dvrPlaylistRequest.getPlaylistEnd( );
			int playlistEntriesReady = 0;

			// The variable holds the media type here (9 video, 8 audio) and is then reused as the
			// live entry count in the live branch.
			if ( store.hasVideo( ) )
				playlistEntriesReady = 9;
			else
				// Audio-only store
				playlistEntriesReady = 8;

			// For a live request, count from the desired start time until now
			if ( playlistRequest.isLiveRequest( ) )
			{
				playlistEntriesReady = manifest.getNumberLiveEntries(
						playlistEntriesReady, start );
				range = playlistEntriesReady;
			}
			else
			{
				// Search for the recorded entries currently available in time window
				range = manifest.getNumberRecordedEntries( playlistEntriesReady, start,
						end );

			}
			return range > 0;
		}
		return false;
	}

	/**
	 * Works on an all-or-nothing basis: a null or empty group is not ready, and the loop stops at
	 * the first store that is not ready.
	 */
	@Override
	public boolean isPlaylistReady( List<IDvrStreamStore> storeGroup,
			DvrPlaylistRequest playlistRequest )
	{
		if ( CollectionUtils.isEmpty( storeGroup ) )
			return false;

		for ( IDvrStreamStore store : storeGroup )
		{
			if ( isPlaylistReady( store, playlistRequest ) == false )
				return false;
		}
		return true;
	}

	/**
	 * Spans from the first entry's start to the last entry's stop. At least two entries are
	 * needed, so an empty or single-entry list gives 0. For example, a first start of 1000 and a
	 * last stop of 7000 give 6000.
	 */
	protected long calculateDuration( List<DvrMbrShiftedEntry> entries )
	{
		long duration = 0L;

		if ( entries != null )
		{
			int size = entries.size( );

			if ( size > 1 )
				duration = entries.get( size - 1 ).stop
						- entries.get( 0 ).start;
		}
		return duration;
	}

	/**
	 * Averages over up to five recorded entries taken from the manifest at the given timecode. The
	 * store must be non-null and have a manifest.
	 */
	@Override
	public int calcBitrate( IDvrStreamStore store, int mediaType, long timecode )
	{
		IDvrManifest manifest = store.getManifest( );
		int averageEntryCt = 5;
		List<DvrManifestEntry> recentFrags = manifest.getRecordedEntriesWithLimit(
				mediaType, timecode, averageEntryCt );
		return calcBitrate( recentFrags );
	}

	/**
	 * Sums bytes and durations over chunk entries only; other entry kinds are skipped. The result
	 * is byteSum times 8000 divided by the duration sum. For example, 500000 bytes over 4000 gives
	 * 1000000, which is bits per second when durations are in milliseconds. A null or empty list,
	 * or a zero total duration, gives 0.
	 */
	public int calcBitrate( List<DvrManifestEntry> entries )
	{
		int bitrate = 0;

		if ( entries != null && entries.isEmpty( ) != true )
		{
			long byteSum = 0L;
			long durationSum = 0L;

			for ( DvrManifestEntry entry : entries )
			{
				if ( entry instanceof DvrManifestChunkEntry )
				{
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) entry;
					byteSum += chunkEntry.getDvrArtifact( ).size;
					durationSum += chunkEntry.getDuration( );
				}
			}

			if ( durationSum > 0L )
			{
				bitrate = (int) ( byteSum * 8L * 1000L / durationSum );
			}
		}
		return bitrate;
	}

	/**
	 * Obtains the entries of the store's video track, or of its audio track when
	 * there is no video.
	 */
	protected List<DvrManifestEntry> getEntries(
			IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest,
			boolean limitRange )
	{
		// A store with neither video nor audio yields null, as does a null store.
		if ( dvrStreamStore == null )
			return null;

		if ( dvrStreamStore.hasVideo( ) )
			return getEntries( 9, dvrStreamStore, playlistRequest, limitRange );
		else if ( dvrStreamStore.hasAudio( ) )
			return getEntries( 8, dvrStreamStore, playlistRequest, limitRange );

		return null;
	}

	/**
	 * Picks live or recorded entries for one media type according to the request. With limitRange,
	 * it widens start and end to whatever the manifest expands them to.
	 */
	protected List<DvrManifestEntry> getEntries( int mediaType,
			IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest,
			boolean limitRange )
	{
		if ( dvrStreamStore == null )
			return null;

		IDvrManifest manifest = dvrStreamStore.getManifest( );

		// With no request, it returns every live entry from time 0.
		if ( playlistRequest == null )
		{
			return manifest.getLiveEntries( mediaType, 0L );
		}

		// The request is served as live only when both the request and the store are live. A live
		// request on a finished store falls through to the recorded branches.
		boolean liveRequested = playlistRequest.isLiveRequest( )
				&& dvrStreamStore.isLive( );
		DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils
				.convertToDvrTimeScale( dvrStreamStore.getManifest( ).getTimeMap( ),
						playlistRequest );

		long start = dvrPlaylistRequest.getPlaylistStart( );

		if ( limitRange )
		{
			start = manifest.expandStartTime( mediaType, start );
		}

		// Live entries are taken from start onward; the end is ignored.
		if ( liveRequested )
		{
			return manifest.getLiveEntries( mediaType, start );
		}
		else if ( dvrPlaylistRequest.hasSpecifiedEnd( ) )
		{
			long end = dvrPlaylistRequest.getPlaylistEnd( );

			if ( limitRange )
			{
				end = manifest.expandEndTime( mediaType, end );
			}
			return manifest.getRecordedEntries( mediaType, start, end );
		}
		else
		{
			// When the request has no specified end, it returns recorded entries from start to the
			// end of the manifest.
			return manifest.getRecordedEntries( mediaType, start );
		}
	}

	/**
	 * Never returns null. It falls back to an empty property set when the context, its application
	 * instance or that instance's DVR properties are missing, so callers can chain property reads.
	 */
	protected WMSProperties getDvrProperties(
			IHTTPStreamerApplicationContext appCtx )
	{
		WMSProperties dvrProperties = new WMSProperties( );

		if ( appCtx == null )
			return dvrProperties;

		IApplicationInstance appInstance = appCtx.getAppInstance( );

		if ( appInstance == null )
			return dvrProperties;

		dvrProperties = appInstance.getDvrProperties( );

		if ( dvrProperties == null )
			return new WMSProperties( );

		return dvrProperties;
	}

	/**
	 * Builds the request from the HTTP variables through a delegate. The delegate's name comes
	 * from a DVR property, with a default name when the property is empty. If the factory returns
	 * null, a fresh default DvrPlaylistRequest is returned.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(
			IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore,
			Map<String, String> httpRequestVars )
	{
		DvrBasePlaylistRequestDelegate playlistRequestDelegate = new DvrBasePlaylistRequestDelegate( );
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest( );

		// Obtain any playlist request delegate properties
		String playlistRequestDelegatePropName = getDvrProperties( appCtx )
				.getPropertyStr( JSON.endsWith( "", 746 / 151 ), "" );

		if ( StringUtils.isEmpty( playlistRequestDelegatePropName ) )
		{
			playlistRequestDelegatePropName = JSON.endsWith( "", 9 - -24 );
		}

		playlistRequestDelegate = DvrPlaylistRequestDelegateFactory
				.createInstance( playlistRequestDelegatePropName );

		if ( playlistRequestDelegate != null )
		{
			playlistRequest = playlistRequestDelegate.getDvrPlaylistRequest( appCtx,
					dvrStore, httpRequestVars );
		}
		return playlistRequest;
	}

	/**
	 * Follows the same delegate lookup as the single-store overload, but hands the delegate the
	 * whole multi-rate store list.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(
			IHTTPStreamerApplicationContext appCtx,
			List<IDvrStreamStore> multiRateStores,
			Map<String, String> httpRequestVars )
	{
		DvrBasePlaylistRequestDelegate playlistRequestDelegate = new DvrBasePlaylistRequestDelegate( );
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest( );

		// Obtain any playlist request delegate properties
		String playlistRequestDelegatePropName = getDvrProperties( appCtx )
				.getPropertyStr( JSON.endsWith( "", 67 + 74 ),
						"" );

		if ( StringUtils.isEmpty( playlistRequestDelegatePropName ) )
		{
			playlistRequestDelegatePropName = Base64.getChars( 3 + 31, "" );
		}

		playlistRequestDelegate = DvrPlaylistRequestDelegateFactory
				.createInstance( playlistRequestDelegatePropName );

		if ( playlistRequestDelegate != null )
		{
			playlistRequest = playlistRequestDelegate.getDvrPlaylistRequest( appCtx,
					multiRateStores, httpRequestVars );
		}
		return playlistRequest;
	}

	/**
	 * Returns null when the store or its manager is absent; otherwise it returns the manager's
	 * encryption delegate.
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(
			IDvrStreamStore storeToWriteTo )
	{
		DvrBaseEncryptionInfoDelegate delegate = null;

		if ( storeToWriteTo != null )
		{
			IDvrStreamManager manager = storeToWriteTo.getDvrManager( );

			if ( manager != null )
			{
				delegate = manager.getEncryptionDelegate( );
			}
		}
		return delegate;
	}

	/**
	 * Reads the shift debug and missing-record flags from the properties on each call, then shifts
	 * with output going to the logger rather than standard out.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(
			IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store,
			List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest,
			IDvrMbrPlaylistAlignment alignment )
	{
		boolean debugShift = isMbrShiftDebug( appCtx );
		boolean debugDvrDetailsOnRecordDNE = isDebugDetailsOnRecordDNE( appCtx );

		return dvrEntriesToShiftedEntries( debugShift, debugDvrDetailsOnRecordDNE,
				false, store, entries, playlistRequest, alignment );
	}

	/**
	 * The entries list must be non-null. The media type is taken from the first entry, and the
	 * first and last entry indexes bound the range mapped. Without a request, it uses packet time
	 * with a playlist start of 0.
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries( boolean debug,
			boolean debugDvrDetailsOnRecordDNE, boolean writeToConsole, IDvrStreamStore store,
			List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest,
			IDvrMbrPlaylistAlignment playlistAlignment )
	{
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>( );

		String storeName = ( store == null )
				? Base64.getChars( 36 + 124, "" )
				: store.getContextStr( );
		int size = entries.size( );

		if ( size > 0 )
		{
			DvrManifestEntry firstEntry = entries.get( 0 );
			int mediaType = firstEntry.type;
			int firstIndex = firstEntry.getIndex( );
			DvrManifestEntry lastEntry = entries.get( size - 1 );
			int lastIndex = lastEntry.getIndex( );
			IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
			long playlistStart = 0L;

			if ( playlistRequest != null )
			{
				timeScale = playlistRequest.getTimeScale( );
				playlistStart = playlistRequest.getPlaylistStart( );
			}

			// In the alignment path, the store must be non-null because its stream name keys the
			// lookup. The highwater is recalculated before reading the alignment. A store missing
			// from the alignment gets an empty list.
			if ( playlistAlignment != null )
			{
				playlistAlignment.recalculateHighwater( );
				DvrPlaylistAlignmentEntry alignedStore = playlistAlignment
						.get( store.getStreamName( ) );

				if ( alignedStore == null )
					return shiftedEntries;

				List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems = alignedStore.getStoreItems( );
				shiftedEntries = dvrEntriesToShiftedEntries( debug,
						debugDvrDetailsOnRecordDNE, writeToConsole, store, playlistRequest,
						storeName + storeName + ""
								+ playlistAlignment.getDebugId( ), mediaType, firstIndex,
						lastIndex, timeScale, playlistStart, alignerItems );
			}
			else
			{
				// Without an alignment, each entry keeps its own index and timecodes and is
				// dropped only when it falls before the playlist start.
				for ( int i = 0; i < size; i++ )
				{
					DvrManifestEntry e = entries.get( i );

					if ( e != null )
					{
						long date = e.getStartTimecode( );

						if ( isEntryInRange( timeScale, playlistStart, e ) == true
								&& isTimeInRange( timeScale, playlistStart, date ) )
						{
							long endTime = e.getStopTimecode( );
							long index = e.getIndex( );
							DvrMbrShiftedEntry mbrEntry = new DvrMbrShiftedEntry( store, e,
									index, date, endTime );
							shiftedEntries.add( mbrEntry );
						}
					}
				}
			}
		}
		return shiftedEntries;
	}

	/**
	 * Walks the aligner items for one store and turns them into shifted entries on the shared
	 * playlist timeline. An item with an alternate entry maps that one entry from another store.
	 * Any other item maps a run of this store's entries, moving their indexes by playlistIndex
	 * minus storeIndex and their times by the item's delta.
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries( boolean debug,
			boolean debugDvrDetailsOnRecordDNE, boolean writeToConsole, IDvrStreamStore store,
			DvrPlaylistRequest playlistRequest, String contextName, int mediaType,
			int firstIndex, int lastIndex, IDvrConstants.DvrTimeScale timeScale, long playlistStart,
			List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems )
	{
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>( );

		if ( debug )
		{
			String storeDisplayName = Base64
					.getChars(
							-59 + 63,
							"" )
					+ contextName + "";
			logMessage( writeToConsole, String.format(
					JSON.endsWith( "", 660 / 211 ),
					storeDisplayName, playlistStart, timeScale, playlistRequest ) );
			logMessage(
					writeToConsole,
					String.format(
							Base64.getChars( 47 - -56, "" ),
							storeDisplayName, firstIndex, lastIndex ) );
			logAlignerItems( writeToConsole, storeDisplayName, alignerItems );
		}

		int size = alignerItems.size( );

		if ( size > 0 )
		{
			/*
			 * look back into the aligner map and figure out if we should start from the
			 * beginning or from the last fragment we shifted on the previous iteration
			 */
			int startAt = 0;

			// The backward scan finds the last item whose store index is non-negative and below
			// firstIndex. For example, with store indexes 10, 20 and 30 and a firstIndex of 25,
			// i=2 fails because 30 is not below 25, and i=1 passes because 20 is below 25, so
			// startAt is 1. Item 0 is never picked by the scan but is the default.
			if ( firstIndex > alignerItems.get( 0 ).storeIndex )
				for ( int i = size - 1; i > 0; i-- )
				{
					if ( alignerItems.get( i ).storeIndex >= 0
							&& alignerItems.get( i ).storeIndex < firstIndex )
					{
						startAt = i;
						break;
					}
				}
			else
				startAt = 0;

			if ( debug )
			{
				logMessage( writeToConsole, String.format(
						Base64.getChars( 372 / 97, "" ), contextName,
						startAt, size ) );
			}

			boolean exit = false;

			// The loop ends early once exit is set, which happens when a run reaches a store index
			// past lastIndex.
			for ( int i = startAt; i < size && exit == false; i++ )
			{
				DvrPlaylistAlignmentEntry.AlignerItem alignerItem = alignerItems.get( i );

				if ( alignerItem.altEntry != null )
				{
					DvrMbrAlternateEntry altStoreRecord = alignerItem.altEntry;
					long date = alignerItem.dvrStart;

					if ( isEntryInRange( timeScale, playlistStart, altStoreRecord.entry )
							&& isTimeInRange( timeScale, playlistStart, date ) )
					{
						// The entry is reread from the alternate store by index. Its start is the
						// item's dvrStart, and its end is that start plus the reread entry's
						// duration.
						DvrManifestEntry entry = altStoreRecord.store
								.getRecordedEntryByIndex( mediaType,
										altStoreRecord.entry.getIndex( ) );

						if ( entry != null )
						{
							long endTime = date + entry.getDuration( );
							DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(
									altStoreRecord.store, entry, alignerItem.playlistIndex, date,
									endTime );

							if ( debug )
								logShiftedEntry( writeToConsole,
										contextName + Base64.getChars( 57 - -64, "" ),
										shiftedEntry );
							shiftedEntries.add( shiftedEntry );
						}
						else
						{
							// A missing alternate entry is logged even when debug is off. The
							// request and alignment details are added only when
							// debugDvrDetailsOnRecordDNE is set.
							logMessage(
									writeToConsole,
									String.format(
											Base64.getChars( 376 / 91, "" ),
											contextName, mediaType,
											altStoreRecord ) );

							if ( debugDvrDetailsOnRecordDNE )
							{
								logMessage(
										writeToConsole,
										String.format(
												Base64.getChars( 298 / 99, "" ),
												contextName, playlistRequest ) );
								logAlignmentFailure(
										writeToConsole,
										alignerItems,
										altStoreRecord.store, altStoreRecord.entry.getIndex( ) );
							}
						}
					}
				}
				else if ( i == size - 1 )
				{
					// we've reached the final fragment

					long drift = alignerItem.delta;
					// The last item has no following item to bound its run, so it maps every store
					// entry from max(storeIndex, firstIndex) through lastIndex. It applies the
					// same index offset and time delta.
					long index = alignerItem.playlistIndex - alignerItem.storeIndex;
					long entryIndexLoopStart = alignerItem.storeIndex;
					entryIndexLoopStart = Math.max( entryIndexLoopStart, firstIndex );

					long entryIndexLoopEnd = lastIndex;

					for ( int storeIndex = (int) entryIndexLoopStart; storeIndex <= entryIndexLoopEnd; storeIndex++ )
					{
						DvrManifestEntry e = store.getRecordedEntryByIndex( mediaType,
								storeIndex );

						if ( e != null )
						{
							long date = e.dvrStart + drift;

							if ( isEntryInRange( timeScale, playlistStart, e )
									&& isTimeInRange( timeScale, playlistStart, date ) )
							{
								long endTime = date + e.getDuration( );
								long playlistIndex = e.getIndex( ) + index;
								DvrMbrShiftedEntry mbrEntry = new DvrMbrShiftedEntry( store, e,
										playlistIndex, date, endTime );

								if ( debug )
									logShiftedEntry(
											writeToConsole,
											contextName + JSON.endsWith( "", 17 + 90 ),
											mbrEntry );
								shiftedEntries.add( mbrEntry );
							}
						}
					}
				}
				else
				{
					// A middle item covers as many store entries as there are playlist slots
					// before the next item. For example, with storeIndex 40, playlistIndex 45,
					// delta 200 and the next playlistIndex 48, the length is 3. Store entries 40
					// to 42 become playlist entries 45 to 47, each with dvrStart plus 200.
					long length = alignerItems.get( i + 1 ).playlistIndex
							- alignerItem.playlistIndex;

					long drift = alignerItem.delta;
					long index = alignerItem.playlistIndex - alignerItem.storeIndex;

					for ( int j = 0; j < length; j++ )
					{
						try
						{
							long entryIndexLoopStart = alignerItem.storeIndex + j;

							// Indexes below firstIndex are skipped. The first index past lastIndex
							// ends both this run and the outer loop, because later items only go
							// higher.
							if ( entryIndexLoopStart >= firstIndex )
							{
								if ( entryIndexLoopStart > lastIndex )
								{
									exit = true;
									break;
								}
								else
								{
									DvrManifestEntry e = store.getRecordedEntryByIndex(
											mediaType, (int) entryIndexLoopStart );

									if ( e != null )
									{
										long date = e.dvrStart + drift;

										if ( isEntryInRange( timeScale, playlistStart, e )
												&& isTimeInRange( timeScale, playlistStart, date ) )
										{
											long endTime = date + e.getDuration( );
											long playlistIndex = e.getIndex( ) + index;
											DvrMbrShiftedEntry mbrEntry = new DvrMbrShiftedEntry(
													store, e, playlistIndex, date, endTime );

											if ( debug )
												logShiftedEntry( writeToConsole, contextName
														+ JSON.endsWith( "", 992 / 213 ), mbrEntry );
											shiftedEntries.add( mbrEntry );
										}
									}
								}
							}
						}
						catch ( Exception ex )
						{
							if ( debug )
								logMessage( writeToConsole, String.format(
										Base64.getChars( 713 / 142, "" ),
										contextName, ex.toString( ),
										DebugUtils.stackTraceToString( ex ) ) );
						}
					}
				}
			}
		}

		if ( debug )
		{
			logShiftedEntries( writeToConsole, contextName, shiftedEntries );
		}
		return shiftedEntries;
	}

	/**
	 * Null or empty messages are dropped. Other messages go to standard out when useStdOut is set,
	 * and to the class logger at info level otherwise.
	 */
	private static void logMessage( boolean useStdOut, String message )
	{
		if ( StringUtils.isEmpty( message ) )
			return;

		if ( useStdOut )
		{
			System.out.println( message );
		}
		else
			WMSLoggerFactory.getLogger( logClass ).info( message );
	}

	/**
	 * Dumps the store's tracks and the given entries, then reruns the shift with both debug flags
	 * forced on so every step is logged. The shifted result is discarded.
	 */
	protected void logDetailsWhenShiftingFails( IDvrStreamStore store,
			List<DvrManifestEntry> entries, DvrPlaylistRequest request,
			IDvrMbrPlaylistAlignment playlistAlignment )
	{
		boolean useStdOut = false;
		logStoreDetails( useStdOut, store );
		logStoreRecords( useStdOut, entries );
		dvrEntriesToShiftedEntries( true, true, useStdOut, store, entries, request,
				playlistAlignment );
	}

	/**
	 * Logs the audio and the video entry found at the failed index, followed by the store's track
	 * details and every aligner item. Any exception is printed rather than thrown.
	 */
	private static void logAlignmentFailure( boolean useStdOut,
			List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems, IDvrStreamStore storeToPrint,
			int storeEntryIndex )
	{
		try
		{
			WMSLoggerFactory.getLogger( logClass );

			DvrManifestEntry entryAudioFailed = storeToPrint.getRecordedEntryByIndex(
					8, storeEntryIndex );
			DvrManifestEntry entryVideoFailed = storeToPrint.getRecordedEntryByIndex(
					9, storeEntryIndex );
			logMessage( useStdOut, Base64.getChars( 27 * 25, "" ) );
			logMessage( useStdOut, String.format(
					JSON.endsWith( "", 3 * 55 ), storeEntryIndex,
					entryAudioFailed ) );
			logMessage( useStdOut, String.format(
					JSON.endsWith( "", 61 * 51 ), storeEntryIndex,
					entryVideoFailed ) );
			logStoreDetails( useStdOut, storeToPrint );
			logAlignerItems( useStdOut, "", alignerItems );
		}
		catch ( Exception ex )
		{
			ex.printStackTrace( );
		}
	}

	/**
	 * Logs the audio track before the video track, skipping any track the store lacks.
	 */
	public static void logStoreDetails( boolean useStdOut, IDvrStreamStore store )
	{
		if ( store.hasAudio( ) )
		{
			logStoreTrackDetails( useStdOut, store, 8 );
		}

		if ( store.hasVideo( ) )
		{
			logStoreTrackDetails( useStdOut, store, 9 );
		}
	}

	/**
	 * Logs each entry's manifest representation. A null list or entry ends the dump through the
	 * caught exception.
	 */
	public static void logStoreRecords( boolean useStdOut,
			List<DvrManifestEntry> entries )
	{
		try
		{
			for ( DvrManifestEntry entry : entries )
			{
				logMessage( useStdOut, entry.getManifestRepresentation( ) );
			}
		}
		catch ( Exception ex )
		{
			ex.printStackTrace( );
		}
	}

	/**
	 * Logs, for one track, the first and last entry index, start timecode, packet time and UTC
	 * time, and then scans the recorded entries for gaps in the index sequence. For example,
	 * indexes 3, 4 and 6 log a gap from 4 to 6. The closing message is written only when no gap
	 * was found.
	 */
	private static void logStoreTrackDetails( boolean useStdOut,
			IDvrStreamStore store, int mediaType )
	{
		WMSLoggerFactory.getLogger( logClass );

		try
		{
			DvrManifestEntry firstEntry = store.getManifest( ).getFirstEntry(
					mediaType );
			DvrManifestEntry lastEntry = store.getManifest( )
					.getLastRecordedEntry( mediaType );
			String storeName = store.getStreamName( );
			logMessage( useStdOut, String.format(
					JSON.endsWith( "", 992 / 174 ), storeName,
					mediaType, firstEntry.getIndex( ), lastEntry.getIndex( ) ) );
			logMessage( useStdOut, String.format(
					JSON.endsWith( "", 743 / 223 ), storeName,
					mediaType, firstEntry.getStartTimecode( ),
					lastEntry.getStartTimecode( ) ) );
			logMessage(
					useStdOut,
					String.format(
							Base64.getChars( -45 - -64, "" ),
							storeName, mediaType, firstEntry.getPacketStartTime( ),
							lastEntry.getPacketStartTime( ) ) );
			logMessage( useStdOut, String.format(
					Base64.getChars( -38 - -39, "" ), storeName,
					mediaType, firstEntry.getUtcStartTime( ),
					lastEntry.getUtcStartTime( ) ) );
			List<DvrManifestEntry> entries = store.getManifest( )
					.getRecordedEntries( mediaType );
			boolean hasMissingIndicies = false;
			int previousIndex = -1;
			for ( DvrManifestEntry entry : entries )
			{
				int index = entry.getIndex( );

				if ( previousIndex != -1 )
				{
					if ( previousIndex + 1 != index )
					{
						hasMissingIndicies = true;
						logMessage(
								useStdOut,
								String.format(
										Base64.getChars( 1381 / 218, "" ),
										storeName, mediaType, previousIndex, index ) );
					}
				}
				previousIndex = index;
			}

			if ( hasMissingIndicies == false )
				logMessage(
						useStdOut,
						String.format(
								Base64.getChars( 23 * 37, "" ),
								storeName ) );
		}
		catch ( Exception ex )
		{
			ex.printStackTrace( );
		}
	}

	/**
	 * Writes a single line for an empty or null list; otherwise it writes one line per shifted
	 * entry, prefixed with the store name.
	 */
	private static void logShiftedEntries( boolean useStdOut, String storeName,
			List<DvrMbrShiftedEntry> shiftedEntries )
	{
		if ( CollectionUtils.isEmpty( shiftedEntries ) )
		{
			logMessage( useStdOut, JSON.endsWith( "", -47 - -38 )
					+ storeName + JSON.endsWith( "", 572 / 176 ) );
		}
		else
			for ( DvrMbrShiftedEntry entry : shiftedEntries )
			{
				logMessage( useStdOut, Base64.getChars( 51 * 5, "" ) + storeName
						+ JSON.endsWith( "", 5 * 55 ) + entry );
			}
	}

	private static void logShiftedEntry( boolean useStdOut, String entryType,
			DvrMbrShiftedEntry entry )
	{
		logMessage( useStdOut, JSON.endsWith( "", 5 * 27 )
				+ entryType + JSON.endsWith( "", 49 * 27 ) + entry );
	}

	/**
	 * Numbers the items from 0 in list order.
	 */
	private static void logAlignerItems( boolean useStdOut, String storeName,
			List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems )
	{
		WMSLoggerFactory.getLogger( logClass );
		long i = 0;

		for ( DvrPlaylistAlignmentEntry.AlignerItem f : alignerItems )
		{
			logMessage( useStdOut,
					storeName + JSON.endsWith( "", 51 + 57 ) + i
							+ JSON.endsWith( "", 25 + 69 ) + f );
			i++;
		}
	}

	/**
	 * Only the DVR time scale is checked here, with a 100 tolerance. For example, with a playlist
	 * start of 5000, a time of 4950 passes and 4899 fails. Every other scale returns true.
	 */
	private static boolean isTimeInRange( IDvrConstants.DvrTimeScale timeScale,
			long playListStart, long time )
	{
		if ( timeScale == IDvrConstants.DvrTimeScale.DVR_TIME )
		{
			if ( time + 100L < playListStart )
				return false;
		}
		return true;
	}

	/**
	 * Packet time uses a 100 tolerance and UTC time uses a 1000 tolerance, each checked against
	 * the entry's own field. DVR time always passes here because isTimeInRange covers it. A null
	 * entry is out of range.
	 */
	private static boolean isEntryInRange( IDvrConstants.DvrTimeScale timeScale,
			long playListStart, DvrManifestEntry entry )
	{
		if ( entry == null )
			return false;

		if ( timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME )
		{
			if ( entry.packetTime + 100L < playListStart )
				return false;
		}
		else if ( timeScale == IDvrConstants.DvrTimeScale.UTC_TIME )
		{

			if ( entry.utcTime + 1000L < playListStart )
				return false;
		}
		return true;
	}

	/**
	 * Looks up the alignment by the id stored in the session's DVR info through the shared
	 * alignment manager. It returns null when the session or its DVR info is missing.
	 */
	@Override
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(
			IHTTPStreamerSession httpSession )
	{
		if ( httpSession == null )
			return null;

		DvrSessionInfo sessionInfo = httpSession.getDvrSessionInfo( );

		if ( sessionInfo == null )
			return null;

		String alignmentId = sessionInfo.getPlaylistAlignmentId( );
		return DvrMbrAlignmentManager.getInstance( )
				.getDvrMbrPlaylistAlignment( alignmentId );
	}

	/**
	 * Parses the chunk bytes into an atom tree and takes a top-level atom. Inside that atom it
	 * finds the child matching the DVR header GUID bytes and parses it into header data. Empty
	 * bytes or any missing atom along the way yield null. The chunk and its byte array must be
	 * non-null.
	 */
	protected UUIDDvrHeaderData getChunkHeader( DvrChunk chunk )
	{
		UUIDDvrHeaderData outData = null;
		byte[] chunkData = chunk.getBytes( );

		if ( chunkData.length == 0 )
		{
			return outData;
		}

		IAtom headerAtom = null;
		IAtom atom = new AtomBytesToTree( ).bytesToAtoms( chunkData ).getAtom(
				JSON.endsWith( "", 327 / 78 ) );

		if ( atom == null )
		{
			return outData;
		}
		else
			headerAtom = atom.getAtom( Base64.getChars( 842 / 191, "" ),
					DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES );

		if ( headerAtom == null )
		{
			return outData;
		}

		outData = AtomDetailParser.parseUUIDDvrHeader( headerAtom );
		return outData;
	}

	/**
	 * Orders AMF packets by absolute timecode. It returns only the sign of the long difference, so
	 * the comparison is not truncated to an int. As a non-static inner class, it needs an adapter
	 * instance to be created.
	 */
	public final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		@Override
		public int compare( AMFPacket o1, AMFPacket o2 )
		{
			long t1 = o1.getAbsTimecode( );
			long t2 = o2.getAbsTimecode( );
			long result = t1 - t2;

			if ( result < 0 )
				return -1;
			if ( result > 0 )
				return 1;
			else
				return 0;
		}
	}
}
