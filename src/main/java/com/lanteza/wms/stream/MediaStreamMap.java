/*
 * Keeps the registry of media streams for one application instance, along with the helpers that
 * depend on it. Streams live in one map keyed by a long that packs a client or connection id into
 * the high 32 bits and the stream index into the low 32 bits. A second map ties each published
 * name to the stream publishing it; the first map is guarded by streamLock, and the second,
 * together with the name groups, by streamNamesLock. Lookups create streams on demand and fire
 * module and listener callbacks, while destroyStream undoes that and releases any license holders.
 * The class also queues play and publish notices to playing clients, and keeps per-stream
 * packetizers and DVR recorders that are created once per name pair, each under its own map
 * monitor.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
	/**
	 * Logger key used by getDvrRecorders; the other methods name the class directly when they log.
	 */
	private final static Class<MediaStreamMap> loggerClass = com.lanteza.wms.stream.MediaStreamMap.class;

	/**
	 * Pairs a name group with the System.currentTimeMillis time at which its delayed removal was
	 * requested; doWatchdog unlinks the group once that time plus nameGroupRemoveDelayTime has
	 * passed.
	 */
	class NameGroupHolder
	{
		/**
		 * Stays -1 until unlinkNameGroup stamps it.
		 */
		long timestamp = -1;
		MediaStreamMapGroup group = null;
	}

	/**
	 * Keyed by (owner id << 32) + stream index. A key whose value is null is a slot reserved by
	 * getNextStreamIndex before the stream exists, which is why getStreams and
	 * getPlayingStreamsByName drop nulls. Guarded by streamLock.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Maps a published name to the stream publishing it, one stream per name; a later
	 * setStreamName for the same name replaces the earlier entry. Guarded by streamNamesLock.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * License holders per stream, keyed like streams and then by server counter id; destroyStream
	 * removes and releases them together with the stream.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * The same per-counter holders for packetizers, keyed by the packetizer object. These are
	 * guarded by streamLock even though the packetizers themselves sit under their own monitor.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	/**
	 * Both group structures stay null until initNameGroups runs from an add or a remove; readers
	 * treat null as no groups. Guarded by streamNamesLock.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next group id. It starts at 1 and only grows, and is consumed by addNameGroup for groups
	 * without an id and by getNextNameGroupId.
	 */
	protected long nameGroupId = 1;
	/**
	 * Milliseconds a removed group stays linked. 0 removes it at once, a positive value defers
	 * removal to doWatchdog, and a negative value leaves removed groups linked indefinitely.
	 */
	protected int nameGroupRemoveDelayTime = 0;
	/**
	 * Groups awaiting delayed removal, keyed by group name, so re-adding a group of the same name
	 * cancels the pending removal.
	 */
	protected Map<String, NameGroupHolder> nameGroupDelayRemoveMap = new HashMap<String, NameGroupHolder>();

	/**
	 * Two separate locks, so name lookups don't contend with updates to the stream map; no method
	 * here takes one lock while holding the other.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();

	protected IApplicationInstance appInstance = null;
	/**
	 * Listener list guarded by its own monitor; the notify methods iterate over a copy.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();

	/**
	 * 65536 is 2^16, the count of values the 0xFFFF mask in getNextStreamIndex() can yield (0 to
	 * 65535), of which 0 is skipped.
	 */
	public final static int MAXSTREAMINDEX = 65536; // Maximum local stream index
	/**
	 * Counter behind getNextStreamIndex(). Only its low 16 bits are used, so the indexes it yields
	 * cycle through 1 to 65535.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();

	/**
	 * Keyed by packetizer name followed by stream name. Guarded by synchronizing on the map
	 * itself, which getLiveStreamPacketizerLock hands out.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * DVR recorders, keyed the same way and guarded by this map's own monitor.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

	/**
	 * Turns on the extra info and warn logging in both removeDvrRecorder overloads.
	 */
	public boolean debugDVRShutdown = false;

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Reads the flag from the DVR properties, passing the current false as the default when
		// the property is absent.
		debugDVRShutdown = appInstance.getDvrProperties().getPropertyBoolean(Base64
				.getChars(742 / 111, ""), debugDVRShutdown);
	}

	public WMSReadWriteLock getStreamListLock()
	{
		// Hands out streamLock so callers can lock the stream map across several operations of
		// their own.
		return streamLock;
	}

	public WMSReadWriteLock getStreamNameLock()
	{
		// Hands out streamNamesLock, which guards published names and name groups.
		return streamNamesLock;
	}

	public List<String> getPublishStreamNames()
	{
		// The result is a snapshot copied under the read lock, so later publishes don't change it;
		// it stays null only if the copy throws.
		List<String> list = null;
		streamNamesLock.readLock().lock();
		try
		{
			list = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					Base64.getChars(679 / 146, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return list;
	}

	public List<IMediaStream> getStreams()
	{
		// Copies the values under the read lock, then strips the null reservation slots outside
		// the lock. Walking from the end keeps the remaining indexes valid while removing.
		List<IMediaStream> list = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			list.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					Base64.getChars(7 * 9, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		// remove null streams
		for (int s = list.size() - 1; s >= 0; s--)
		{
			if (list.get(s) == null)
				list.remove(s);
		}
		return list;
	}

	public IMediaStream getStream(IClient client, int StreamID)
	{
		// Lookup only; delegates with doCreate false.
		return getStream(client, StreamID, false);
	}

	public IMediaStream getStreamClientless(int streamIndex, String streamType)
	{
		// Looks up, and creates if absent, a stream under the bare index with no owner id in the
		// high 32 bits, so index 7 is key 7. The module and listener create callbacks run whenever
		// appInstance is set, for a found stream as well as a new one.
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamIndex));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					Base64.getChars(-48 - -42, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null)
		{
			// The stream is built outside the write lock; only the put is locked.
			stream = MediaStreamFactory.createStream(streamType, this, streamIndex);

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamIndex), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
						JSON.endsWith("", 10 - -11) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		}

		if (appInstance != null)
		{
			appInstance.getModFunctions().onStreamCreate(stream);
			notifyMediaStreamCreate(stream);
		}

		return stream;
	}

	public IMediaStream getStream(IClient client, int streamIndex, boolean doCreate)
	{
		// Finds a client's stream and, when doCreate is true and nothing is found, creates it and
		// wires it to the client.
		IMediaStream stream = null;
		long idx = streamIndex;
		if (client != null)
		{
			// Example: client id 5 and index 3 give (5L << 32) + 3 = 21474836483; without a client
			// the key is just the index. Casting to long before the shift keeps the id's bits from
			// being shifted out of an int.
			idx = (((long) client.getClientId()) << 32) + streamIndex;
		}

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(idx));
			// On a plain lookup the answer comes from the client's own stream cache and replaces
			// the map result, so a stream present in streams but missing from the cache reads as
			// null here.
			if (!doCreate)
			{
				Map streamCache = (Map) ((Client) client).getStreamCache();
				synchronized (streamCache)
				{
					stream = (IMediaStream) streamCache.get(new Long(idx));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					Base64.getChars(618 / 164, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null && doCreate)
		{
			// Default type, used when the client names none.
			String streamType = JSON.endsWith("", 405 / 65);
			String clientStreamType = client != null ? client.getStreamType() : null;
			if (clientStreamType != null)
				streamType = clientStreamType;

			// The stream gets the bare index, not the packed key, as its source number.
			stream = MediaStreamFactory.createStream(streamType, this, streamIndex);

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(idx), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
						Base64.getChars(99 + 47, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// Copies the client's buffer time and its packetizer and transcoder lists onto the new
			// stream, registers the stream with the client, and caches it under the same packed
			// key that removeStream(IClient, int) later evicts.
			if (client != null)
			{
				stream.setBufferTime(client.getBufferTime());
				stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
				((Client) client).registerStream(stream);
				stream.setClient(client);

				Map streamCache = (Map) ((Client) client).getStreamCache();
				synchronized (streamCache)
				{
					streamCache.put(new Long(idx), stream);
				}
			}
			// Creation callbacks run only after the stream is in both the map and the client
			// cache.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}
		return stream;
	}

	public IMediaStream getStream(INetConnection conn, int streamId)
	{
		return getStream(conn, streamId, false);
	}

	public IMediaStream getStream(INetConnection conn, int streamIndex, boolean doCreate)
	{
		// Connection variant: keys use the net connection id in the high 32 bits, and there is no
		// cache lookup.
		IMediaStream stream = null;
		long idx = streamIndex;
		if (conn != null)
			idx = (((long) conn.getNetConnectionId()) << 32) + streamIndex;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(idx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					JSON.endsWith("", 47 * 19) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null && doCreate)
		{
			if (conn != null)
			{
				// Default type, used when the connection names none.
				String streamType = Base64.getChars(49 - 43, "");
				String connStreamType = conn.getStreamType();
				if (connStreamType != null)
					streamType = connStreamType;
				stream = MediaStreamFactory.createStream(streamType, this, streamIndex);
			}
			else
			{
				try
				{
					// With no connection, the stream class is loaded by name and instantiated
					// reflectively; a failure here is swallowed by the empty catch.
					Class streamClass = Class.forName(JSON.endsWith("", 22 - -55));
					if (streamClass != null)
					{
						stream = (IMediaStream) streamClass.newInstance();
					}
				}
				catch (Exception e)
				{
				}
				// Gives the stream the bare index as its source number.
				stream.setSrc(streamIndex);
			}

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(idx), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
						Base64.getChars(55 * 61, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (conn != null)
			{
				conn.registerStream(stream);
			}

			// Unlike the client overload, only the module callback fires here; listeners added
			// with addMediaStreamListener are not told.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
			}
		}
		return stream;
	}

	public IMediaStream getStream(String streamName)
	{
		// Name lookup under the read lock; returns null when nothing is published under the name.
		IMediaStream stream = null;
		streamNamesLock.readLock().lock();
		try
		{
			stream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					Base64.getChars(-49 - 55, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return stream;
	}

	public void setStreamName(IMediaStream stream, String streamName)
	{
		// Replaces any earlier mapping for the name.
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.put(streamName, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					JSON.endsWith("", -28 - 22) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	public void clearStreamName(String streamName)
	{
		// Removes the name unconditionally; the two-argument overload removes it only if the given
		// stream still owns the name.
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.remove(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					Base64.getChars(10 - 24, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	public long streamToIndex(IMediaStream stream)
	{
		// Rebuilds a stream's map key from its client id and source index, using the same formula
		// as getStream(IClient, int, boolean); a stream without a client maps to its bare source
		// index.
		IClient client = stream.getClient();
		long streamIndex = stream.getSrc();
		if (client != null)
		{
			streamIndex = (((long) client.getClientId()) << 32) + streamIndex;
		}
		return streamIndex;
	}

	public void clearStreamName(String streamName, IMediaStream stream)
	{
		// Removes the name only when the mapped stream has the same packed key as the given one,
		// so a stream that stops publishing can't clear a name a newer stream has taken. Example:
		// stream A with key 21474836483 unpublishing while the name maps to B with key 21474836484
		// leaves the mapping alone.
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream mappedStream = streamNames.get(streamName);
			if (mappedStream != null)
			{
				if (streamToIndex(stream) == streamToIndex(mappedStream))
				{
					streamNames.remove(streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					Base64.getChars(45 - 39, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	public int getNextStreamIndex(INetConnection conn)
	{
		// Finds the smallest free index, counting up from 1, for a connection and reserves it by
		// storing null under its key. The read-locked check skips taken slots cheaply, and the
		// write-locked recheck covers another thread reserving the same key between the two locks.
		int streamIdx = 0;
		while (true)
		{
			// Example: connection id 2 trying index 1 builds key (2L << 32) + 1 = 8589934593.
			Long mapKey = new Long((((long) conn.getNetConnectionId()) << 32) + (++streamIdx));
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(mapKey))
				{
					mapKey = null;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
						Base64.getChars(50 - -61, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			// Slot already taken: try the next index.
			if (mapKey == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(mapKey))
				{
					mapKey = null;
				}
				else
				{
					streams.put(mapKey, null);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
						Base64.getChars(925 / 246, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// A non-null key means this call stored the reservation; otherwise the loop goes on.
			if (mapKey != null)
				break;
		}
		return streamIdx;
	}

	/**
	 * Returns the next available ID for a new stream on the client.
	 * @param client - the client to check
	 * @return the ID for a new stream
	 */
	public int getNextStreamIndex(IClient client)
	{
		int streamIdx = 0;
		while (true)
		{
			// Same reservation scheme as the connection overload, but keyed by client id; it loops
			// until a key is reserved.
			Long mapKey = new Long((((long) client.getClientId()) << 32) + (++streamIdx));
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(mapKey))
				{
					mapKey = null;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
						Base64.getChars(43 * 31, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (mapKey == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(mapKey))
				{
					mapKey = null;
				}
				else
				{
					streams.put(mapKey, null);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
						JSON.endsWith("", 30 - -40) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (mapKey != null)
				break;
		}
		return streamIdx;
	}

	public int getNextStreamIndex()
	{
		// Server-wide index taken from the shared counter and keyed without an owner id.
		int streamIdx = 0;
		while (true)
		{
			// Masks to the low 16 bits. A counter value of 65536 gives 0, which is skipped, and
			// 65537 gives 1. Indexes advance from the last one issued rather than searching from
			// 1.
			streamIdx = (int) (nextStreamId.incrementAndGet() & 0x0000FFFF);
			if (streamIdx == 0)
				continue;

			Long mapKey = new Long(streamIdx);
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(mapKey))
				{
					mapKey = null;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
						Base64.getChars(46 + 88, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (mapKey == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(mapKey))
				{
					mapKey = null;
				}
				else
				{
					streams.put(mapKey, null);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
						Base64.getChars(57 + 105, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (mapKey != null)
				break;
		}
		return streamIdx;
	}

	public int getCount()
	{
		// The count includes reservation slots, because null values are still entries in the map.
		int nStreams = 0;
		streamLock.readLock().lock();
		try
		{
			nStreams = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					Base64.getChars(61 * 7, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		return nStreams;
	}

	public void removeStream(INetConnection conn, int streamIndex)
	{
		// Destroys the stream under the connection's packed key.
		destroyStream((((long) conn.getNetConnectionId()) << 32)
				+ streamIndex, Base64.getChars(10 - -59, ""));
	}
	
	public void removeStream(IClient client, int streamIndex)
	{
		// Evicts the stream from the client's cache before destroying it, so plain getStream
		// lookups stop finding it even if destroyStream then finds nothing in the map.
		long idx = (((long) client.getClientId()) << 32) + streamIndex;
		Map streamCache = (Map) ((Client) client).getStreamCache();

		synchronized (streamCache)
		{
			streamCache.remove(new Long(idx));
		}

		destroyStream(idx, JSON.endsWith("", 30 + 114));
	}

	public void removeStream(int streamIndex)
	{
		// Bare-index variant, for streams created without an owner.
		destroyStream(streamIndex, Base64.getChars(105 + 85, ""));
	}

	private final void destroyStream(long streamIndex, String prefixMsg)
	{
		// shutdown media stream
		IMediaStream stream = null;
		// Teardown runs in a fixed order: look the stream up, run the destroy callbacks, shut it
		// down, drop the map entry and its licenses under one write lock, release the licenses
		// after unlocking, and finally detach it from its client and connection. Callbacks run
		// before shutdown so they still see a live stream.
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamIndex));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					JSON.endsWith("", 88 + 61) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream != null)
		{
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}
			stream.shutdown();
		}
		else
		{
			// A missing stream is logged with the caller's prefix and the key, but the key and its
			// licenses are still removed below, which also clears a null reservation.
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).warn(
					Base64.getChars(51 * 59, "") + prefixMsg
							+ Base64.getChars(842 / 230, "") + streamIndex);
		}

		// unregister media stream
		Map licenses = null;
		Long mapKey = new Long(streamIndex);
		streamLock.writeLock().lock();
		try
		{
			streams.remove(mapKey);
			licenses = streamLicenses.remove(mapKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					JSON.endsWith("", 73 - 35) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		// Licenses are released outside streamLock, so the license counter calls never run while
		// the stream map is locked.
		if (licenses != null)
		{
			releaseLicenses(licenses);
		}

		// remove play/publish stats of stream
		if (stream != null)
		{
			// Clears the stream from the client's registration and from its play and publish
			// lists.
			Client client = (Client) stream.getClient();
			if (client != null)
			{
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}

			INetConnection netConn = stream.getNetConnection();
			if (netConn != null)
			{
				netConn.unregisterStream(stream);
			}
			// Info log entry carrying status 200 and the stream's source index.
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(null, stream, JSON.endsWith("", 951 / 246), "", 200,
					stream.getSrc() + "");
		}
	}

	public String getAppName()
	{
		// Both name getters fall back to a fixed string when there is no application instance.
		if (appInstance != null)
			return appInstance.getApplication().getName();
		return Base64.getChars(59 + 24, "");
	}

	public String getAppInstanceName()
	{
		if (appInstance != null)
			return appInstance.getName();
		return Base64.getChars(8 + 12, "");
	}

	public IVHost getVHost()
	{
		// Null without an application instance.
		if (appInstance != null)
			return appInstance.getVHost();
		return null;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void notifyPlayUnpublish(IMediaStream stream)
	{
		// Sends unpublish notices only if this stream is the one currently mapped under its name,
		// compared by packed key, so a stale publisher finishing late does not tell players that a
		// newer publish ended.
		Boolean found = false;
		String streamName = stream.getName();
		IMediaStream streamNameStream = null;
		streamNamesLock.readLock().lock();
		try
		{
			streamNameStream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					Base64.getChars(67 + 3, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		if (streamNameStream != null)
		{
			found = streamToIndex(streamNameStream) == streamToIndex(stream);
		}
		if (found == true)
		{
			notifyPlayUnpublish(streamName);
		}
	}

	private final List<IMediaStream> getPlayingStreamsByName(String streamName)
	{
		// Snapshots the stream map under the read lock and filters outside it, keeping play
		// streams whose name equals the given one; callers get a private list they can act on
		// without holding streamLock.
		List<IMediaStream> outputStreams = new ArrayList<IMediaStream>();
		List<IMediaStream> streamList = new ArrayList<IMediaStream>();
		// copy the stream list so we can iterate through it
		streamLock.readLock().lock();
		try
		{
			streamList.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					Base64.getChars(14 + 117, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		for (IMediaStream playStream : streamList)
		{
			// skip null streams
			if (playStream == null)
				continue;
			// skip non-play streams
			if (!playStream.isPlay())
				continue;
			// skip streams not playing the stream
			if (!playStream.getName().equals(streamName))
				continue;

			outputStreams.add(playStream);
		}

		streamList.clear();
		streamList = null;

		return outputStreams;
	}

	public void notifyPlayUnpublish(String streamName)
	{
		// For every stream playing the name, resets its player and, if the client is connected,
		// queues a status message on the client's response list carrying the stream name and
		// client id. Players whose client is disconnected are still reset.
		List<IMediaStream> outputStreams = getPlayingStreamsByName(streamName);

		for (IMediaStream playStream : outputStreams)
		{
			IMediaStreamPlay stream = playStream.getPlayer();
			if (stream != null)
			{
				stream.resetNoLookup();
			}

			IClient client = playStream.getClient();
			if (client == null)
				continue;

			// The client id is sent as a double, the AMF number type.
			double streamID = client.getClientId();
			if (client.isConnected())
			{
				// send the play unpublish notification to the client
				ResponseFunction respFunc = new ResponseFunction(client,
						playStream.getRespAMFDataObj());
				respFunc.createDefaultMessage(JSON.endsWith("", 1174 / 179), 0.0);

				AMFDataObj unpublishResultObj = null;
				unpublishResultObj = new AMFDataObj();
				unpublishResultObj.put(Base64.getChars(5 - 61, ""),
						new AMFDataItem(JSON.endsWith("", 52 - 3)));
				unpublishResultObj.put(Base64.getChars(915 / 248, ""),
						new AMFDataItem(JSON.endsWith("", 115 + 127)));
				unpublishResultObj.put(JSON.endsWith("", 300 / 65), new AMFDataItem(
						streamName + JSON.endsWith("", 14 - -53)));
				unpublishResultObj.put(JSON.endsWith("", 57 * 59),
						new AMFDataItem(streamID));

				// The response goes out on the player's own stream index.
				respFunc.setSrc(playStream.getSrc());
				respFunc.addBody(unpublishResultObj);
				((Client) client).getRespFunctions().add(respFunc);
			}
		}
	}

	public int broadcastGetObjectEncoding(IMediaStream stream)
	{
		// Returns the lowest object encoding among clients playing the stream's name, with -1
		// meaning none seen yet. Example: players at encodings 3 and 0 give 0, and no players with
		// clients also gives 0.
		int objectEncoding = -1;

		// find all streams playing this stream
		List<IMediaStream> outputStreams = getPlayingStreamsByName(stream.getName());
		for (IMediaStream playStream : outputStreams)
		{
			IClient client = playStream.getClient();
			if (client == null)
				continue;

			int tEncoding = client.getObjectEncoding();
			if (objectEncoding == -1)
			{
				objectEncoding = tEncoding;
			}
			else
			{
				if (tEncoding < objectEncoding)
					objectEncoding = tEncoding;
			}
		}

		if (objectEncoding == -1)
			objectEncoding = 0;

		return objectEncoding;
	}

	public void broadcasePlayMessage(IMediaStream stream, long timecode, ByteBuffer message, int streamType)
	{
		// find all streams playing this stream
		List<IMediaStream> outputStreams = getPlayingStreamsByName(stream.getName());
		for (IMediaStream playStream : outputStreams)
		{

			IClient client = playStream.getClient();
			if (client == null)
				continue;

			if (client.isConnected())
			{
				ResponseFunction respFunc = new ResponseFunction(client, playStream.getRespAMFDataObj());
				respFunc.createBroadcastMessage(message);
				respFunc.setSrc(playStream.getSrc());
				respFunc.setTimecode(timecode);
				respFunc.setType(streamType == 0 ? 18 : 15);
				((Client) client).getRespFunctions().add(respFunc);
			}
		}
	}

	public void notifyPlayPublish(IMediaStream stream)
	{
		// Resets each player with reset(true), then queues a status notice carrying the publishing
		// stream's name to each connected client.
		List<IMediaStream> outputStreams = getPlayingStreamsByName(stream.getName());
		for (IMediaStream playStream : outputStreams)
		{
			IMediaStreamPlay pstream = playStream.getPlayer();
			if (pstream != null)
			{
				pstream.reset(true);
			}

			IClient client = playStream.getClient();
			if (client == null)
				continue;

			double clientID = (double) client.getClientId();
			if (client.isConnected() == true)
			{
				// send the play publish notification to the client
				ResponseFunction respFunc = new ResponseFunction(client,
						playStream.getRespAMFDataObj());
				respFunc.createDefaultMessage(JSON.endsWith("", 17 * 3), 0.0);

				AMFDataObj publishResultObj = null;
				publishResultObj = new AMFDataObj();
				publishResultObj.put(Base64.getChars(492 / 123, ""), new AMFDataItem(
						Base64.getChars(41 * 29, "")));
				publishResultObj.put(JSON.endsWith("", 54 - -18), new AMFDataItem(
						JSON.endsWith("", 748 / 234)));
				publishResultObj.put(Base64.getChars(59 - 14, ""),
						new AMFDataItem(stream.getName()
								+ JSON.endsWith("", 47 * 31)));
				publishResultObj.put(Base64.getChars(755 / 121, ""), new AMFDataItem(clientID));

				respFunc.setSrc(playStream.getSrc());
				respFunc.addBody(publishResultObj);
				((Client) client).getRespFunctions().add(respFunc);
			}
		}
	}

	public void addMediaStreamListener(IMediaStreamNotify msl)
	{
		// Listener list changes are made under the list's monitor.
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.add(msl);
		}
	}

	public void removeMediaStreamListener(IMediaStreamNotify msl)
	{
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.remove(msl);
		}
	}

	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		// Calls listeners on a copy taken under the monitor, so a listener can add or remove
		// listeners from its callback without disturbing the loop, and the monitor is not held
		// during callbacks.
		ArrayList<IMediaStreamNotify> temp = null;
		synchronized (mediaStreamListeners)
		{
			temp = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		for (IMediaStreamNotify msl : temp)
		{
			msl.onMediaStreamCreate(stream);
		}
	}

	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		// Same copy-then-call scheme for destroy notices.
		ArrayList<IMediaStreamNotify> temp = null;
		synchronized (mediaStreamListeners)
		{
			temp = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		for (IMediaStreamNotify msl : temp)
		{
			msl.onMediaStreamDestroy(stream);
		}
	}

	// Live stream packetizers
	private final String buildPacketizerKey(String streamName, String packetizerName)
	{
		// Builds the map key as the packetizer name followed by the stream name, so every key for
		// one stream ends with that stream name, which the suffix search relies on.
		return packetizerName + "" + streamName;
	}

	private final List<String> getPacketizerKeysEndingWith(String inStreamName)
	{
		// Copies the keys under the map monitor and filters them outside it.
		List<String> keys = new ArrayList<String>();
		List<String> tempKeys = new ArrayList<String>();
		synchronized (liveStreamPacketizers)
		{
			tempKeys.addAll(liveStreamPacketizers.keySet());
		}
		inStreamName = "" + inStreamName;
		for (String key : tempKeys)
		{
			if (key.endsWith(inStreamName))
				keys.add(key);
		}
		return keys;
	}

	public void removeLiveStreamPacketizer(String inStreamName)
	{
		// Removes every packetizer registered for a stream, finding them by key suffix and passing
		// the leading part of each key, cut at the position indexOf returns, as the packetizer
		// name.
		List<String> packetizerKeys = getPacketizerKeysEndingWith(inStreamName);
		for (String packetizerKey : packetizerKeys)
		{
			int pos = packetizerKey.indexOf("");
			if (pos < 0)
				continue;
			removeLiveStreamPacketizer(inStreamName, packetizerKey.substring(0, pos));
		}
	}

	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String liveStreamPacketizerName)
	{
		// Removing the entry first, under the monitor, means only one caller gets the packetizer
		// and runs its teardown: destroy notice, shutdown, id release, then license release. Ids
		// of 0 or less were not taken from the generator and are not returned to it.
		ILiveStreamPacketizer liveStreamPacketizer = null;
		String mapkey = buildPacketizerKey(streamName, liveStreamPacketizerName);
		synchronized (liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.remove(mapkey);
		}
		if (liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
			liveStreamPacketizer.shutdown();
			int packetizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
			if (packetizerId > 0)
				Server.getInstance().getClientIdGenerator().releaseId(packetizerId);

			// Packetizer licenses are guarded by streamLock, matching addLicense.
			Map licenses = null;
			streamLock.writeLock().lock();
			try
			{
				licenses = packetizerLicenses.remove(liveStreamPacketizer);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
						JSON.endsWith("", 741 / 179) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (licenses != null)
			{
				releaseLicenses(licenses);
			}

			WMSLoggerFactory.getLogger(null).info(
					JSON.endsWith("", 3 * 23)
							+ appInstance.getApplication().getName() + ""
							+ appInstance.getName() + "" + streamName
							+ Base64.getChars(201 / 57, "") + liveStreamPacketizerName);
		}
		return liveStreamPacketizer;
	}

	public Object getLiveStreamPacketizerLock()
	{
		// Returns the map itself as the monitor object; synchronizing on it blocks packetizer
		// lookup, creation and removal here.
		return liveStreamPacketizers;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String inStreamName, String liveStreamPacketizerName, boolean doCreate)
	{
		// Get-or-create. The first check is under the monitor; the definition lookup and
		// reflective construction run outside it; a second check under the monitor decides which
		// caller wins. The loser drops its instance and returns its generator id, and only the
		// winner sets doInit and runs the create notice, init and init notice outside the lock.
		// With doCreate false the result is null when nothing is registered.
		LiveStreamPacketizerItem liveStreamPacketizerDef = null;
		ILiveStreamPacketizer liveStreamPacketizer = null;
		boolean doInit = false;

		IApplicationInstance appInstance = getAppInstance();

		String mapkey = buildPacketizerKey(inStreamName, liveStreamPacketizerName);
		synchronized (liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.get(mapkey);
		}

		if (liveStreamPacketizer == null && doCreate)
		{
			try
			{
				// The definition comes from the virtual host's packetizer list by name; no
				// definition means a warning and a null result.
				liveStreamPacketizerDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(
						liveStreamPacketizerName);
				if (liveStreamPacketizerDef == null)
				{
					WMSLoggerFactory.getLogger(null).warn(
							Base64.getChars(550 / 137, "") + appInstance.getContextStr()
									+ "" + inStreamName + Base64.getChars(594 / 113, "") + liveStreamPacketizerName + ""
									+ inStreamName);
				}
				else
				{
					String baseclassStr = liveStreamPacketizerDef.getBaseClass();
					// A class that cannot be loaded or instantiated ends in the catch below, which
					// logs a warning and leaves the result null.
					Class baseclass = Class.forName(baseclassStr);
					if (baseclass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(
								Base64.getChars(29 * 29, "") + appInstance.getContextStr()
										+ "" + inStreamName + Base64.getChars(89 + 1, "") + liveStreamPacketizerName + ""
										+ inStreamName + JSON.endsWith("", 18 + 61) + baseclassStr);
					}
					else
					{
						liveStreamPacketizer = (ILiveStreamPacketizer) baseclass.newInstance();
						// The id is taken before the recheck so the generator is not called under
						// the monitor; it is released again if another thread already registered a
						// packetizer.
						int id = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (liveStreamPacketizers)
						{
							ILiveStreamPacketizer oldLiveStreamPacketizer = liveStreamPacketizers.get(mapkey);
							if (oldLiveStreamPacketizer == null)
							{
								liveStreamPacketizers.put(mapkey, liveStreamPacketizer);
								liveStreamPacketizer.setLiveStreamPacketizerId(id);
								doInit = true;
							}
							else
							{
								liveStreamPacketizer = oldLiveStreamPacketizer;
								Server.getInstance().getClientIdGenerator()
										.releaseId(id);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(
						Base64.getChars(42 + 82, "") + appInstance.getContextStr()
								+ "" + inStreamName + Base64.getChars(-6 - -59, "") + liveStreamPacketizerName
								+ "" + inStreamName + JSON.endsWith("", 96 + 11), e);
			}
		}

		// Notices and init run outside the monitor, in the order create notice, init, init notice.
		if (doInit && liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, inStreamName);
			liveStreamPacketizer.init(inStreamName, liveStreamPacketizerName, appInstance, liveStreamPacketizerDef);
			appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, inStreamName);
			WMSLoggerFactory.getLogger(null).info(
					JSON.endsWith("", 994 / 153)
							+ appInstance.getContextStr() + "" + inStreamName
							+ JSON.endsWith("", 39 * 49) + liveStreamPacketizerName + "" + inStreamName);
		}
		return liveStreamPacketizer;
	}

	// Groups

	private final void initNameGroups()
	{
		// Callers hold the streamNamesLock write lock.
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}

	private final MediaStreamMapGroup findNameGroupByHash(MediaStreamMapGroup groupObj)
	{
		// Linear search comparing toHashString values, so two distinct group objects with the same
		// hash string count as duplicates; returns null before the first add.
		MediaStreamMapGroup foundGroup = null;
		if (nameGroups != null)
		{
			String groupStr = groupObj.toHashString();
			for (MediaStreamMapGroup checkGroup : nameGroups)
			{
				if (groupStr.equals(checkGroup.toHashString()))
				{
					foundGroup = checkGroup;
					break;
				}
			}
		}
		return foundGroup;
	}

	private final MediaStreamMapGroup findNameGroupById(int groupId)
	{
		// Linear search by id; returns null if the id is absent or no group was ever added.
		MediaStreamMapGroup foundGroup = null;
		if (nameGroups != null)
		{
			for (MediaStreamMapGroup checkGroup : nameGroups)
			{
				if (groupId == checkGroup.getId())
				{
					foundGroup = checkGroup;
					break;
				}
			}
		}
		return foundGroup;
	}

	public long getNextNameGroupId(MediaStreamMapGroup addGroup)
	{
		// Hands out the current counter value and advances it under the write lock, so concurrent
		// callers get distinct ids; the first call returns 1.
		long groupId = -1;
		streamNamesLock.writeLock().lock();
		try
		{
			groupId = nameGroupId;
			nameGroupId++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					Base64.getChars(23 - 13, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return groupId;
	}

	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup addGroup)
	{
		// Adds a group after immediately unlinking any group with the same hash string, even when
		// a removal delay is set. It also cancels a pending delayed removal under the same group
		// name, gives the group the next id if its id is negative, and indexes each of its names.
		// Returns the group passed in, not the one it replaced.
		MediaStreamMapGroup foundDupGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			foundDupGroup = findNameGroupByHash(addGroup);
			if (foundDupGroup != null)
			{
				unlinkNameGroup(foundDupGroup, false);
			}
			nameGroupDelayRemoveMap.remove(addGroup.getName());
			foundDupGroup = addGroup;
			if (addGroup.getId() < 0)
			{
				addGroup.setId(nameGroupId);
				nameGroupId++;
			}
			nameGroups.add(addGroup);

			// add names to group lookup
			for (String streamName : addGroup.getNames())
			{
				// Each name maps to the set of groups that contain it; a set is created on first
				// use.
				Set<MediaStreamMapGroup> groupMap = streamNameToGroup.get(streamName);
				if (groupMap == null)
				{
					groupMap = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(streamName, groupMap);
				}
				groupMap.add(addGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					Base64.getChars(958 / 150, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return foundDupGroup;
	}

	private final void unlinkNameGroup(MediaStreamMapGroup delGroup, boolean delayRemove)
	{
		// Caller holds the streamNamesLock write lock. A positive delay records the group for
		// doWatchdog, and a negative delay leaves it linked. Removal takes the group out of the
		// list and out of each name's set, dropping sets left empty so getNameGroups(String)
		// returns null for names with no groups.
		boolean doRemove = true;

		if (delayRemove && nameGroupRemoveDelayTime != 0)
		{
			doRemove = false;
			if (nameGroupRemoveDelayTime > 0)
			{
				NameGroupHolder groupHolder = new NameGroupHolder();
				groupHolder.timestamp = System.currentTimeMillis();
				groupHolder.group = delGroup;
				// Keyed by group name, so a second delayed removal of the same name replaces the
				// earlier entry and its timestamp.
				nameGroupDelayRemoveMap.put(delGroup.getName(), groupHolder);
			}
		}

		if (doRemove)
		{
			nameGroups.remove(delGroup);

			// remove names from group lookup
			for (String streamName : delGroup.getNames())
			{
				Set<MediaStreamMapGroup> groupMap = streamNameToGroup.get(streamName);
				if (groupMap == null)
					continue;
				groupMap.remove(delGroup);
				if (groupMap.size() <= 0)
					streamNameToGroup.remove(streamName);
			}
		}
	}

	public MediaStreamMapGroup removeNameGroup(int delId)
	{
		// Returns the matched group even when its removal is only scheduled or, with a negative
		// delay, not done at all.
		MediaStreamMapGroup delGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			delGroup = findNameGroupById(delId);
			if (delGroup != null)
			{
				unlinkNameGroup(delGroup, true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					JSON.endsWith("", 19 * 23) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return delGroup;
	}

	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup delGroup)
	{
		// Matches by hash string, so the argument need not be the stored object; the stored group
		// is what gets unlinked and returned.
		MediaStreamMapGroup removeGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			removeGroup = findNameGroupByHash(delGroup);
			if (removeGroup != null)
			{
				unlinkNameGroup(removeGroup, true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					JSON.endsWith("", 88 - 24) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return removeGroup;
	}

	public Set<MediaStreamMapGroup> getNameGroups()
	{
		// Returns a copy of all groups, or null if no group was ever added or removed.
		Set<MediaStreamMapGroup> groupSet = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				groupSet = new HashSet<MediaStreamMapGroup>();
				groupSet.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					JSON.endsWith("", 96 + 77) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return groupSet;
	}

	public MediaStreamMapGroup getNameGroupByGroupName(String name)
	{
		// Returns the first group whose name equals the argument, or null.
		MediaStreamMapGroup getGroup = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				for (MediaStreamMapGroup group : nameGroups)
				{
					if (!name.equals(group.getName()))
						continue;
					getGroup = group;
					break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					Base64.getChars(35 * 49, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return getGroup;
	}

	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		// Returns a copy of the groups listing the name, or null when no group lists it.
		Set<MediaStreamMapGroup> groupSet = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> tempSet = streamNameToGroup.get(streamName);
				if (tempSet != null)
				{
					groupSet = new HashSet<MediaStreamMapGroup>();
					groupSet.addAll(tempSet);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					Base64.getChars(59 * 21, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return groupSet;
	}

	public Set<String> getNameGroupStreamNames(String streamName)
	{
		// Builds a set filled by addNamesToSet from every group that lists streamName; null when
		// no group lists it.
		Set<String> nameList = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);

				if (groups != null)
				{
					if (nameList == null)
						nameList = new HashSet<String>();
					for (MediaStreamMapGroup group : groups)
					{
						group.addNamesToSet(nameList);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					Base64.getChars(46 + 77, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return nameList;
	}

	// DVR recorders

	private final String buildDvrRecorderKey(String streamName, String recorderName)
	{
		// Same key layout as packetizers: recorder name followed by stream name.
		return recorderName + "" + streamName;
	}

	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderName, boolean create)
	{
		// Same get-or-create pattern as getLiveStreamPacketizer, keyed by recorder and stream
		// name. On creation, when the recorder exposes a license holder, it also checks that
		// holder against server counter 3 before init.
		ILiveStreamDvrRecorder dvrRecorder = null;
		// Context text for log lines: the application instance's context plus the stream name, or
		// the recorder name plus the stream name when there is no instance.
		String contextStr = recorderName + "";
		if (appInstance != null)
			contextStr = appInstance.getContextStr() + "";
		contextStr += streamName;
		DvrRecorderItem dvrRecorderDef = null;
		boolean doInit = false;

		// Shadows the field with the same value, taken from getAppInstance.
		IApplicationInstance appInstance = getAppInstance();

		String mapkey = buildDvrRecorderKey(streamName, recorderName);
		synchronized (dvrRecorders)
		{
			dvrRecorder = dvrRecorders.get(mapkey);
		}

		if (dvrRecorder == null && create)
		{
			try
			{
				dvrRecorderDef = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(
						recorderName);
				if (dvrRecorderDef == null)
				{
					WMSLoggerFactory.getLogger(null).warn(
							Base64.getChars(423 / 133, "") + contextStr + Base64.getChars(35 * 11, "") + recorderName);
				}
				else
				{
					String baseClass = dvrRecorderDef.getBaseClass();
					Class classDef = Class.forName(baseClass);
					if (classDef == null)
					{
						WMSLoggerFactory.getLogger(null).warn(
								Base64.getChars(-5 - 61, "") + contextStr
										+ Base64.getChars(-13 - 7, "") + baseClass);
					}
					else
					{
						dvrRecorder = (ILiveStreamDvrRecorder) classDef.newInstance();
						int id = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (dvrRecorders)
						{
							ILiveStreamDvrRecorder oldDvrRecorder = dvrRecorders.get(mapkey);
							if (oldDvrRecorder == null)
							{
								dvrRecorders.put(mapkey, dvrRecorder);
								dvrRecorder.setDvrRecorderId(id);
								doInit = true;
							}
							else
							{
								dvrRecorder = oldDvrRecorder;
								Server.getInstance().getClientIdGenerator()
										.releaseId(id);
							}
						}

						// add license to the dvr recorder
						final int serverCounter = 3;

						// License step. It builds two byte arrays from ModuleConnect.lc: out1, a
						// plain copy, and out2, the copy XORed with bytes of key1. Then, holding
						// the server counter's monitor, it asks the application counter to
						// validate out1 and to accept or reject using out2.
						LicenseHolder holder = dvrRecorder.getLicenseHolder();
						if (holder != null)
						{
							// Both keys are BigIntegers read from MediaStreamBase.sinfo and used
							// as byte arrays via toByteArray.
							BigInteger key1 = (BigInteger) MediaStreamBase.sinfo
									.get(JSON.endsWith("", 778 / 141));
							BigInteger key2 = (BigInteger) MediaStreamBase.sinfo
									.get(JSON.endsWith("", 62 + 86));
							byte[] k1 = key1.toByteArray();
							byte[] k2 = key2.toByteArray();

							byte[] out1 = new byte[ModuleConnect.lc.length];
							byte[] out2 = new byte[ModuleConnect.lc.length];
							System.arraycopy(ModuleConnect.lc, 0, out1, 0,
									ModuleConnect.lc.length);
							System.arraycopy(ModuleConnect.lc, 0, out2, 0,
									ModuleConnect.lc.length);

							for (int i = 0; i < out2.length; i++)
							{
								// Key bytes are taken cyclically from an offset. Example with a
								// 4-byte k1: byte 0 uses k1[11 % 4] = k1[3] and byte 1 uses k1[12
								// % 4] = k1[0].
								out2[i] ^= k1[(i + 11) % k1.length];
							}

							boolean res = false;
							LicenseCounter sCounter = Server.getInstance().getLicenseCounter(
									serverCounter);
							LicenseCounter aCounter = ((ApplicationInstance) appInstance)
									.getLicenseCounter(serverCounter);
							// Lock order is the server counter's monitor around the application
							// counter calls, as in addLicense and releaseLicenses.
							synchronized (sCounter)
							{
								res = aCounter.validateNewConnection(holder, out1);
								if (res)
									aCounter.acceptConnection(holder, out2);
								else
									aCounter.rejectConnection(holder, 0, out2);
							}
							// Rechecks out1 byte by byte against lc XORed with four key bytes per
							// position. Any mismatch logs the two bytes and calls System.exit(1),
							// which stops the whole JVM, not only this recorder.
							if (out1 != null)
							{
								byte[] innerV_rr = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, innerV_rr, 0,
										ModuleConnect.lc.length);

								for (int i = 0; i < ModuleConnect.lc.length; i++)
								{
									innerV_rr[i] ^= k2[(i + 3) % k2.length];
									innerV_rr[i] ^= k1[(i + 8) % k1.length];
									innerV_rr[i] ^= k2[(i + 2) % k2.length];
									innerV_rr[i] ^= k1[(i + 1) % k1.length];
									if (innerV_rr[i] != out1[i])
									{
										WMSLoggerFactory
												.getLogger(LiveReceiver.class)
												.error(JSON.endsWith("", 65 + 113)
														+ out1[i] + "" + innerV_rr[i]);
										System.exit(1);
									}
								}
							}
							// Same kind of recheck for out2, against lc XORed with k1 at offset 11
							// and k2 at offset 8; v0, v2 and v3 hold the intermediate bytes for
							// the error line.
							if (out2 != null)
							{
								byte[] innerV_rr = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, innerV_rr, 0,
										ModuleConnect.lc.length);
								for (int i = 0; i < ModuleConnect.lc.length; i++)
								{
									byte v0 = innerV_rr[i];
									byte v2 = innerV_rr[i] ^= k1[(i + 11) % k1.length];
									byte v3 = innerV_rr[i] ^= k2[(i + 8) % k2.length];
									if (out2[i] != innerV_rr[i])
									{
										WMSLoggerFactory.getLogger(null).error(
												Base64.getChars(11 * 31, "") + i + Base64.getChars(1104 / 182, "") + out2[i]
														+ JSON.endsWith("", 778 / 175) + innerV_rr[i]
														+ Base64.getChars(1027 / 148, "") + v0 + "" + v2 + "" + v3 + ""
														+ JSON.endsWith("", -40 - -45) + k1.length + "" + k2.length
														+ JSON.endsWith("", 19 - -44) + out2.length + "" + ModuleConnect.lc.length + ""
														+ innerV_rr.length + "");
										System.exit(1);
									}
								}
							}
							// A rejected holder only produces a warning with the context text
							// inserted; the recorder is still returned and initialized.
							if (!res)
							{
								WMSLoggerFactory.getLogger(LiveReceiver.class).warn(
										RTMPRequestAdapter.fN(ModuleConnect.getN(146))
												.replace(JSON.endsWith("", -40 - -44),
														contextStr));
							}
							else
							{
								sCounter = Server.getInstance().getLicenseCounter(
										serverCounter);
								sCounter.getCurrent();
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// An exception in the license step after the recorder was registered still leaves
				// doInit true, so the init below still runs.
				WMSLoggerFactory.getLogger(null).error(
						Base64.getChars(1 + 28, "") + contextStr
								+ Base64.getChars(-46 - -58, ""), e);
			}
		}

		// Notices and init run outside the monitor, in the order create notice, init, init notice.
		if (doInit && dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
			dvrRecorder.init(streamName, recorderName, appInstance, dvrRecorderDef);
			appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
			WMSLoggerFactory.getLogger(null).info(
					JSON.endsWith("", 7 - -47)
							+ contextStr + Base64.getChars(85 - 51, "")
							+ recorderName);
		}
		return dvrRecorder;
	}

	private final List<String> getDvrKeysEndingWith(String inStreamName)
	{
		// Copies the keys under the map monitor and filters them by suffix outside it.
		List<String> keys = new ArrayList<String>();
		List<String> tempKeys = new ArrayList<String>();
		synchronized (dvrRecorders)
		{
			tempKeys.addAll(dvrRecorders.keySet());
		}
		inStreamName = "" + inStreamName;
		for (String key : tempKeys)
		{
			if (key.endsWith(inStreamName))
				keys.add(key);
		}
		return keys;
	}

	public void removeDvrRecorder(String inStreamName)
	{
		if (debugDVRShutdown)
			WMSLoggerFactory.getLogger(null).info(
					Base64.getChars(52 + 105, "") + inStreamName);
		// Removes every recorder for the stream through the two-argument overload, taking the
		// recorder name from the leading part of each key.
		List<String> dvrKeys = getDvrKeysEndingWith(inStreamName);
		for (String dvrKey : dvrKeys)
		{
			int pos = dvrKey.indexOf("");
			if (pos < 0)
				continue;
			removeDvrRecorder(inStreamName, dvrKey.substring(0, pos));
		}
	}

	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String dvrRecorderName)
	{
		// Removes the map entry first, under the monitor, so only one caller tears a recorder
		// down. It then sends the destroy notice, shuts the recorder down and, if the recorder has
		// a license holder, disconnects it from counter 3 of the recorder's own application
		// instance.
		String mapkey = buildDvrRecorderKey(streamName, dvrRecorderName);
		ILiveStreamDvrRecorder dvrRecorder = null;
		if (debugDVRShutdown)
		{
			WMSLoggerFactory.getLogger(null).info(
					String.format(JSON.endsWith("",
							175 / 56), this.appInstance.getApplication().getName()
							+ ""
							+ this.appInstance.getName(),
							streamName, dvrRecorderName, mapkey));
		}
		synchronized (dvrRecorders)
		{
			dvrRecorder = dvrRecorders.remove(mapkey);
		}
		if (dvrRecorder == null)
		{
			if (debugDVRShutdown)
			{
				WMSLoggerFactory.getLogger(null).warn(
						String.format(JSON.endsWith("",
								37 - -45), this.appInstance.getApplication().getName()
								+ ""
								+ this.appInstance.getName(),
								mapkey));
			}
		}
		else
		{
			this.appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);
			dvrRecorder.shutdown();

			String contextStr = this.appInstance.getContextStr() + "" + streamName;

			LicenseHolder holder = dvrRecorder.getLicenseHolder();
			if (holder != null)
			{
				IApplicationInstance appInstance = dvrRecorder.getAppInstance();
				final int serverCounter = 3;

				BigInteger key1 = (BigInteger) MediaStreamBase.sinfo.get(Base64
						.getChars(40 - -59, ""));
				BigInteger key2 = (BigInteger) MediaStreamBase.sinfo
						.get(JSON.endsWith("", 4 - -42));
				byte[] k1 = key1.toByteArray();
				byte[] k2 = key2.toByteArray();

				byte[] out1 = new byte[ModuleConnect.lc.length];
				System
						.arraycopy(ModuleConnect.lc, 0, out1, 0, ModuleConnect.lc.length);
				// out1 here is lc XORed with k1 from offset 11, the same form as out2 in the add
				// path, and is what disconnect receives.
				for (int i = 0; i < out1.length; i++)
				{
					out1[i] ^= k1[(i + 11) % k1.length];
				}

				synchronized (Server.getInstance().getLicenseCounter(serverCounter))
				{
					LicenseCounter aCounter = ((ApplicationInstance) appInstance)
							.getLicenseCounter(serverCounter);
					aCounter.disconnect(holder, out1);
				}

				// Rechecks the disconnect bytes; any mismatch logs the details and ends the JVM
				// with System.exit(1).
				byte[] innerV_rr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, innerV_rr, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					byte v0 = innerV_rr[i];
					byte v2 = innerV_rr[i] ^= k1[(i + 11) % k1.length];
					byte v3 = innerV_rr[i] ^= k2[(i + 8) % k2.length];
					if (out1[i] != innerV_rr[i])
					{
						WMSLoggerFactory.getLogger(null).error(
								JSON.endsWith("", -48 - -41) + i + Base64.getChars(24 - 13, "") + out1[i]
										+ JSON.endsWith("", 124 + 13) + innerV_rr[i]
										+ JSON.endsWith("", 19 * 25) + v0 + "" + v2 + "" + v3
										+ "" + JSON.endsWith("", 121 / 38) + k1.length + "" + k2.length
										+ JSON.endsWith("", 936 / 214) + out1.length + "" + ModuleConnect.lc.length + ""
										+ innerV_rr.length + "");
						System.exit(1);
					}
				}
			}
		}
		return dvrRecorder;
	}

	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		// Snapshot of all recorders taken under the map monitor.
		List<ILiveStreamDvrRecorder> recorderList = new ArrayList<ILiveStreamDvrRecorder>();
		try
		{
			synchronized (dvrRecorders)
			{
				recorderList.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(
					Base64.getChars(763 / 236, "") + e.toString());
		}
		return recorderList;
	}

	// Licensing

	private final void releaseLicenses(Map licenses)
	{
		// For each counter id in the map, disconnects its holder from the application instance's
		// counter of that id while holding the server counter's monitor, then rechecks the
		// disconnect bytes and exits the JVM on a mismatch. Exceptions are logged per entry, so
		// one failing counter does not stop the rest.
		Iterator keys = licenses.keySet().iterator();
		while (keys.hasNext())
		{
			int serverCounterID = ((Integer) (keys.next())).intValue();
			// The int is autoboxed back to an Integer for the lookup, matching the Integer keys
			// addLicense stores.
			LicenseHolder holder = (LicenseHolder) (licenses.get(serverCounterID));
			if (holder == null)
				continue;

			try
			{
				BigInteger key1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars(-16 - 11,
						""));
				BigInteger key2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars(-28 - -20,
						""));
				byte[] k1 = key1.toByteArray();
				byte[] k2 = key2.toByteArray();

				byte[] out1 = new byte[ModuleConnect.lc.length];
				System
						.arraycopy(ModuleConnect.lc, 0, out1, 0, ModuleConnect.lc.length);
				for (int i = 0; i < out1.length; i++)
				{
					out1[i] ^= k1[(i + 11) % k1.length];
				}

				synchronized (Server.getInstance().getLicenseCounter(serverCounterID))
				{
					LicenseCounter aCounter = ((ApplicationInstance) appInstance)
							.getLicenseCounter(serverCounterID);
					aCounter.disconnect(holder, out1);
				}

				byte[] innerV_rr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, innerV_rr, 0, ModuleConnect.lc.length);

				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					byte v0 = innerV_rr[i];
					byte v2 = innerV_rr[i] ^= k1[(i + 11) % k1.length];
					byte v3 = innerV_rr[i] ^= k2[(i + 8) % k2.length];
					if (out1[i] != innerV_rr[i])
					{
						WMSLoggerFactory.getLogger(null).error(
								JSON.endsWith("", 63 - 54) + i + JSON.endsWith("", 16 - 11) + out1[i]
										+ JSON.endsWith("", 55 - -57) + innerV_rr[i]
										+ Base64.getChars(17 * 25, "") + v0 + "" + v2 + "" + v3
										+ "" + Base64.getChars(61 * 39, "") + k1.length + "" + k2.length
										+ Base64.getChars(-40 - -11, "") + out1.length + ""
										+ ModuleConnect.lc.length + "" + innerV_rr.length + "");
						System.exit(1);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class)
						.info(JSON.endsWith("", 17 * 35) + e.toString());
			}
		}
	}

	public LicenseHolder addLicense(IMediaStream stream, int serverCounterID)
	{
		// Gets or creates the stream's holder for a counter under the streamLock write lock. Only
		// a stream present in the map gets a holder, so an unknown or destroyed stream yields
		// null. Counter validation runs only when the holder is new; a repeat call returns the
		// existing holder without touching the counters.
		LicenseHolder holder = null;
		boolean checkLicense = false;
		long streamIdx = streamToIndex(stream);
		Long mapKey = new Long(streamIdx);
		Integer licenseKey = new Integer(serverCounterID);
		streamLock.writeLock().lock();
		try
		{
			IMediaStream licenseStream = (IMediaStream) (streams.get(mapKey));
			if (licenseStream != null)
			{
				Map licenses = streamLicenses.get(mapKey);
				if (licenses == null)
				{
					licenses = new HashMap();
					streamLicenses.put(mapKey, licenses);
				}
				holder = (LicenseHolder) (licenses.get(licenseKey));
				if (holder == null)
				{
					checkLicense = true;
					holder = new LicenseHolder();
					licenses.put(licenseKey, holder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					Base64.getChars(78 + 9, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		// The counter calls and byte checks run after the write lock is released.
		if (holder != null && checkLicense)
		{
			try
			{
				BigInteger key1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars(377 / 105,
						""));
				BigInteger key2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars(88 + 89,
						""));
				byte[] k1 = key1.toByteArray();
				byte[] k2 = key2.toByteArray();

				byte[] out1 = new byte[ModuleConnect.lc.length];
				byte[] out2 = new byte[ModuleConnect.lc.length];
				System
						.arraycopy(ModuleConnect.lc, 0, out1, 0, ModuleConnect.lc.length);
				System
						.arraycopy(ModuleConnect.lc, 0, out2, 0, ModuleConnect.lc.length);

				for (int i = 0; i < out2.length; i++)
				{
					out2[i] ^= k1[(i + 11) % k1.length];
				}

				boolean res = false;
				LicenseCounter sCounter = Server.getInstance().getLicenseCounter(
						serverCounterID);
				LicenseCounter aCounter = ((ApplicationInstance) appInstance)
						.getLicenseCounter(serverCounterID);
				synchronized (sCounter)
				{
					// The validate result picks accept or reject; either way the holder stays in
					// the map and is returned, so destroyStream releases it later.
					res = aCounter.validateNewConnection(holder, out1);
					if (res)
						aCounter.acceptConnection(holder, out2);
					else
						aCounter.rejectConnection(holder, 0, out2);
				}
				// Same out1 and out2 rechecks as in getDvrRecorder; a mismatch ends the JVM.
				if (out1 != null)
				{
					byte[] innerV_rr = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, innerV_rr, 0,
							ModuleConnect.lc.length);

					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						innerV_rr[i] ^= k2[(i + 3) % k2.length];
						innerV_rr[i] ^= k1[(i + 8) % k1.length];
						innerV_rr[i] ^= k2[(i + 2) % k2.length];
						innerV_rr[i] ^= k1[(i + 1) % k1.length];
						if (innerV_rr[i] != out1[i])
						{
							WMSLoggerFactory.getLogger(null).error(
									Base64.getChars(202 / 31, "") + out1[i] + "" + innerV_rr[i]);
							System.exit(1);
						}
					}
				}
				if (out2 != null)
				{
					byte[] innerV_rr = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, innerV_rr, 0,
							ModuleConnect.lc.length);

					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						byte v0 = innerV_rr[i];
						byte v2 = innerV_rr[i] ^= k1[(i + 11) % k1.length];
						byte v3 = innerV_rr[i] ^= k2[(i + 8) % k2.length];
						if (out2[i] != innerV_rr[i])
						{
							WMSLoggerFactory.getLogger(null).error(
									JSON.endsWith("", 41 * 17)
											+ i + Base64.getChars(-7 - 55, "") + out2[i]
											+ JSON.endsWith("", -27 - 54) + innerV_rr[i]
											+ JSON.endsWith("", -36 - 15) + v0 + "" + v2
											+ "" + v3 + "" + JSON.endsWith("", 191 / 52) + k1.length + ""
											+ k2.length + Base64.getChars(-43 - -24, "") + out2.length + ""
											+ ModuleConnect.lc.length + "" + innerV_rr.length + "");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class)
						.info(Base64.getChars(104 + 51, "") + e.toString());
			}
		}

		return holder;
	}

	public LicenseHolder addLicense(ILiveStreamPacketizer liveStreamPacketizer, int serverCounterID)
	{
		// Same as the stream overload but keyed by the packetizer object, with no check that the
		// packetizer is registered; removeLiveStreamPacketizer releases these holders.
		LicenseHolder holder = null;
		boolean checkLicense = false;
		Integer licenseKey = new Integer(serverCounterID);
		streamLock.writeLock().lock();
		try
		{
			Map licenses = packetizerLicenses.get(liveStreamPacketizer);
			if (licenses == null)
			{
				licenses = new HashMap();
				packetizerLicenses.put(liveStreamPacketizer, licenses);
			}
			holder = (LicenseHolder) (licenses.get(licenseKey));
			if (holder == null)
			{
				checkLicense = true;
				holder = new LicenseHolder();
				licenses.put(licenseKey, holder);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
					JSON.endsWith("", 87 + 37) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		// Validation runs only for a newly created holder, after the write lock is released.
		if (holder != null && checkLicense)
		{
			try
			{
				BigInteger key1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars(-31 - 41,
						""));
				BigInteger key2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 1 - -22));
				byte[] k1 = key1.toByteArray();
				byte[] k2 = key2.toByteArray();

				byte[] out1 = new byte[ModuleConnect.lc.length];
				byte[] out2 = new byte[ModuleConnect.lc.length];
				System
						.arraycopy(ModuleConnect.lc, 0, out1, 0, ModuleConnect.lc.length);
				System
						.arraycopy(ModuleConnect.lc, 0, out2, 0, ModuleConnect.lc.length);

				for (int i = 0; i < out2.length; i++)
				{
					out2[i] ^= k1[(i + 11) % k1.length];
				}

				boolean res = false;
				LicenseCounter sCounter = Server.getInstance().getLicenseCounter(
						serverCounterID);
				LicenseCounter aCounter = ((ApplicationInstance) appInstance)
						.getLicenseCounter(serverCounterID);
				synchronized (sCounter)
				{
					res = aCounter.validateNewConnection(holder, out1);
					if (res)
						aCounter.acceptConnection(holder, out2);
					else
						aCounter.rejectConnection(holder, 0, out2);
				}
				if (out1 != null)
				{
					byte[] innerV_rr = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, innerV_rr, 0,
							ModuleConnect.lc.length);

					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						innerV_rr[i] ^= k2[(i + 3) % k2.length];
						innerV_rr[i] ^= k1[(i + 8) % k1.length];
						innerV_rr[i] ^= k2[(i + 2) % k2.length];
						innerV_rr[i] ^= k1[(i + 1) % k1.length];
						if (innerV_rr[i] != out1[i])
						{
							WMSLoggerFactory.getLogger(null).error(
									JSON.endsWith("", 42 - 1) + out1[i] + "" + innerV_rr[i]);
							System.exit(1);
						}
					}
				}
				if (out2 != null)
				{
					byte[] innerV_rr = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, innerV_rr, 0,
							ModuleConnect.lc.length);

					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						byte v0 = innerV_rr[i];
						byte v = innerV_rr[i] ^= k1[(i + 11) % k1.length];
						byte v2 = innerV_rr[i] ^= k2[(i + 8) % k2.length];
						if (out2[i] != innerV_rr[i])
						{
							WMSLoggerFactory.getLogger(null).error(
									JSON.endsWith("", 9 * 39) + i + JSON.endsWith("", 57 * 29) + out2[i]
											+ JSON.endsWith("", -12 - 15) + innerV_rr[i]
											+ JSON.endsWith("", 1156 / 193) + v0 + "" + v + ""
											+ v2 + "" + JSON.endsWith("", 27 - -36) + k1.length + "" + k2.length
											+ JSON.endsWith("", 104 + 5) + out2.length + "" + ModuleConnect.lc.length + ""
											+ innerV_rr.length + "");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class)
						.info(JSON.endsWith("", 410 / 61) + e.toString());
			}
		}

		return holder;
	}

	public void doWatchdog()
	{
		// perform watchdog tasks
		if (nameGroupRemoveDelayTime > 0)
		{
			// Runs only with a positive delay. Under the streamNamesLock write lock, it unlinks
			// each group whose removal was requested more than nameGroupRemoveDelayTime ms ago.
			// Example: a removal requested at 1000 with a delay of 500 is carried out when now is
			// 1501 but not at 1500, since the test is strict.
			long nowTime = System.currentTimeMillis();
			streamNamesLock.writeLock().lock();
			try
			{
				if (nameGroupDelayRemoveMap.size() > 0)
				{
					Iterator<Map.Entry<String, NameGroupHolder>> removeIterator = nameGroupDelayRemoveMap
							.entrySet().iterator();
					while (removeIterator.hasNext())
					{
						Map.Entry<String, NameGroupHolder> removeEntry = removeIterator.next();
						NameGroupHolder groupHolder = removeEntry.getValue();
						if (nowTime > groupHolder.timestamp + nameGroupRemoveDelayTime)
						{
							WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class)
									.info(JSON.endsWith("", 110 - 40)
											+ groupHolder.group.getName());
							// unlinkNameGroup with delayRemove false removes the group at once
							// instead of rescheduling it.
							unlinkNameGroup(groupHolder.group, false);
							// Removing through the iterator lets the map shrink during the loop
							// without a ConcurrentModificationException.
							removeIterator.remove();
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(com.lanteza.wms.stream.MediaStreamMap.class).info(
						JSON.endsWith("", 3 * 37) + e.toString());
			}
			finally
			{
				streamNamesLock.writeLock().unlock();
			}
		}
	}

	public int getNameGroupRemoveDelayTime()
	{
		return nameGroupRemoveDelayTime;
	}

	public void setNameGroupRemoveDelayTime(int nameGroupRemoveDelayTime)
	{
		// Pending entries are judged against the new value at the next watchdog run. With 0 or
		// less, doWatchdog stops acting and entries already scheduled stay in the map.
		this.nameGroupRemoveDelayTime = nameGroupRemoveDelayTime;
	}

}
