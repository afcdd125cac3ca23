/*
 * Process-wide registry that builds and caches one playlist alignment per set of DVR stream
 * stores. getDvrMbrPlaylistAlignment derives a key from the stores' context strings, builds the
 * alignment on first request through a resolver, and registers an AlignmentStoreListener on each
 * store's DVR manager. When a store is destroyed and the listener finds that no other stream in
 * the set still has a DVR store, it removes the cached entry, so the next request rebuilds it. The
 * map is read and changed only while holding the manager's monitor.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class DvrMbrAlignmentManager
{
	/**
	 * Being volatile is what lets the double-checked creation in getInstance publish a fully built
	 * instance to other threads.
	 */
	private volatile static DvrMbrAlignmentManager instance = null;

	// --- Constructor -------------------------------------------------------

	private DvrMbrAlignmentManager()
	{

	}

	// --- Singleton Factory -------------------------------------------------

	public static DvrMbrAlignmentManager getInstance()
	{
		if (instance == null)
		{
			synchronized (DvrMbrAlignmentManager.class)
			{
				// The second check inside the lock stops two racing callers from each creating a
				// manager.
				if (instance == null)
					instance = new DvrMbrAlignmentManager();
			}
		}
		return instance;
	}

	// --- Alignment Management ----------------------------------------------

	private final HashMap<String, IDvrMbrPlaylistAlignment> alignments = new HashMap<String, IDvrMbrPlaylistAlignment>();

	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String alignmentId)
	{
		return alignments.get(alignmentId);
	}

	/**
	 * A null or empty stream list returns null. The key ignores store order, so the same stores in
	 * any order share one alignment; the playlist is used only when building, so a later call with
	 * a different playlist still gets the cached alignment.
	 */
	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appContext, List<Long> playlist, List<IDvrStreamStore> streams)
	{
		if (CollectionUtils.isEmpty(streams))
			return null;

		String alignmentId = determineId(streams);
		if (!alignments.containsKey(alignmentId))
		{
			IDvrMbrPlaylistAlignment alignment = buildAlignment(appContext, alignmentId, playlist, streams);
			alignments.put(alignmentId, alignment);
			// Listeners are attached only when an alignment is first built, so each store gets one
			// listener per cached alignment.
			AlignmentStoreListener listener = new AlignmentStoreListener(alignmentId, streams);
			for (IDvrStreamStore store : streams)
			{
				store.getDvrManager().addDvrStoreListener(listener);
			}
			return alignment;
		}
		else
		{
			return alignments.get(alignmentId);
		}
	}

	// --- Helpers ---------------------------------------------------------

	private final IDvrMbrPlaylistAlignment buildAlignment(IHTTPStreamerApplicationContext appContext, String alignmentId, List<Long> playlist, List<IDvrStreamStore> streams)
	{
		IDvrMbrAlignmentResolver resolver = null;
		DvrMbrPlaylistAlignmentBase alignment = null;

		boolean useSimpleAlignment = false;
		if (appContext != null)
		{
			// A boolean application property, false by default and when there is no context,
			// selects the simple alignment and resolver pair over the full one.
			useSimpleAlignment = appContext.getProperties().getPropertyBoolean(JSON.endsWith("", 51 - 37), useSimpleAlignment);
		}

		if (useSimpleAlignment)
		{
			alignment = new DvrMbrSimplePlaylistAlignment(playlist, streams);
			resolver = new DvrMbrSimpleAlignmentResolver((DvrMbrSimplePlaylistAlignment) alignment);
		}
		else
		{
			alignment = new DvrMbrPlaylistAlignment(playlist, streams);
			resolver = new DvrMbrAlignmentResolver((DvrMbrPlaylistAlignment) alignment);
		}
		// The resolver fills the alignment in place, and the alignment, not the resolver, is
		// returned.
		resolver.createAlignment();

		return alignment;
	}

	public String determineId(Collection<IDvrStreamStore> streams)
	{
		// The TreeSet sorts and removes duplicates, and the strings are joined with nothing
		// between them; for example, context strings "b", "a", "b" give "ab".
		TreeSet<String> set = new TreeSet<String>();
		for (IDvrStreamStore store : streams)
		{
			set.add(store.getContextStr());
		}

		String str = "";
		for (String s : set)
		{
			str += s + "";
		}
		return str;
	}

	/**
	 * Uses the same scheme as determineId, but over stream names instead of context strings.
	 */
	public String determineShortId(Collection<IDvrStreamStore> streams)
	{
		TreeSet<String> set = new TreeSet<String>();
		for (IDvrStreamStore store : streams)
		{
			set.add(store.getStreamName());
		}

		String str = "";
		for (String s : set)
		{
			str += s + "";
		}
		return str;
	}

	// --- IDvrStoreListener Implementation ----------------------------------

	public class AlignmentStoreListener implements IDvrStoreListener
	{
		/**
		 * Names are kept instead of stores, so the check at destroy time looks up whichever stores
		 * are registered at that moment.
		 */
		private String alignmentId;
		private List<String> streamNames;

		public AlignmentStoreListener(String alignmentId, List<IDvrStreamStore> streams)
		{
			this.streamNames = new ArrayList<String>();
			this.alignmentId = alignmentId;
			for (IDvrStreamStore store : streams)
			{
				streamNames.add(store.getStreamName());
			}
		}

		/**
		 * The destroyed store's own name is skipped. The alignment is dropped only when none of
		 * the other streams in the set still resolves to a DVR store in the same application
		 * instance.
		 */
		@Override
		public void dvrStreamStoreDestroy(IDvrStreamStore store)
		{
			boolean allGone = true;
			IApplicationInstance appInstance = store.getAppInstance();
			for (String name : streamNames)
			{
				if (!name.equals(store.getStreamName()) && DvrStreamManagerUtils.getDvrStore(appInstance, JSON.endsWith("", 18 + 28), name) != null)
				{
					allGone = false;
					break;
				}
			}
			if (allGone)
			{
				// This alignment is stale now...remove it.
				synchronized (DvrMbrAlignmentManager.this)
				{
					IDvrMbrPlaylistAlignment alignment = alignments.remove(alignmentId);
				}
			}
		}

		/**
		 * The remaining events leave the cache untouched.
		 */
		@Override
		public void dvrStreamStoreCreate(IDvrStreamStore store)
		{
		}

		@Override
		public void dvrStreamStoreInit(IDvrStreamStore store)
		{
		}

		@Override
		public void dvrStreamStorageLoaded(IDvrStreamManager mgr, IDvrStreamStore store)
		{
		}

		@Override
		public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fs, boolean deleteFiles)
		{
		}

	}
}
