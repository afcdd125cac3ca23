/*
 * Tracks which fixed-size blocks of one media source have been copied into a cache store file,
 * using a byte mask whose 16-byte header holds block size and block count and whose remaining bits
 * flag cached blocks. init either builds a fresh mask and properties from the source length and
 * last-modified time, or adopts an existing store item and checks it against the source.
 * tiggerReadAhead, addReadAhead and preload queue block ids, and startReadAhead hands the item to
 * the media cache, which calls readAhead. readAhead picks one block, reads it through a reader and
 * submits it for writing; saveBlock then writes it to the store file under a throttle and sets its
 * mask bits. One read-write lock guards the counters, mask, pending map and queues, while the
 * reader list has its own monitor.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class MediaCacheItemBase implements IMediaCacheItem
{
	public static final int MASK_HEADERSIZE = 16;	// 1 long for blockSize and 1 long for blockCount
	/**
	 * Each mask byte covers eight blocks, so block n sits in byte 16 + n/8 at bit n%8; for example
	 * block 13 maps to byte 17, bit 5 (value 0x20).
	 */
	public static final int MASK_BLOCKSPERBYTE = 8;

	/**
	 * Extra bytes added to the requested store size in getStoreSizeForBlocks, beyond the media
	 * bytes and the mask.
	 */
	public static final int STORESIZE_PROPSEXTRA = 3072;

	protected IMediaCacheSource mediaCacheSource = null;
	protected WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	/**
	 * Count of lock() calls not yet matched by unlock(); nothing blocks on it, but getInfo reports
	 * the item active while it is above zero.
	 */
	protected int lockCount = 0;
	/**
	 * Time of the latest unlock or reader release; it stays -1 until then, and getInfo treats any
	 * value <= 0 as active.
	 */
	protected long lastRelease = -1;
	protected List<IMediaCacheReader> readers = new ArrayList<IMediaCacheReader>();
	/**
	 * Monitor for the readers list only, so acquireReader and releaseReader never take the
	 * read-write lock.
	 */
	protected Object readerLock = new Object();

	protected String mediaName = null;
	protected IMediaCacheStoreItem mediaCacheStoreItem = null;
	protected Properties props = new Properties();
	/**
	 * Stays null until init or initFromStoreItem fills it; the same array is pushed to the store
	 * item whenever bits change.
	 */
	protected byte[] blockMask = null;
	protected long blockSize = 0;
	protected long blockCount = 0;
	/**
	 * Blocks read from the source but not yet written to the store, keyed by block id; readAhead
	 * adds entries, and saveBlock or a failed read removes them.
	 */
	protected Map<Long, MediaCacheBlockPtr> pendingWrites = new HashMap<Long, MediaCacheBlockPtr>();
	protected String localPath = null;
	protected boolean isLocal = false;
	/**
	 * FIFO of block ids waiting for read-ahead; readAhead takes from the front and puts a refused
	 * block back at the front.
	 */
	protected List<Long> pendingReadAheads = new ArrayList<Long>();
	/**
	 * Next block of a full sequential preload, or -1 when no preload is running; preload() sets it
	 * to 0 and readAhead advances it up to blockCount.
	 */
	protected long preloadBlock = -1;
	/**
	 * True while a read-ahead pass is submitted, so startReadAhead never has two passes in flight.
	 */
	protected boolean isReadAheadRunning = false;
	/**
	 * Cleared by close(); after that readAhead selects no more blocks.
	 */
	protected boolean isOpen = true;
	protected long pendingWriteCount = 0;

	/**
	 * Time-to-live bounds in milliseconds: 60,000 and 1,200,000; here they are only stored and
	 * reported through getInfo.
	 */
	protected long minTimeToLive = 1000 * 60;
	protected long maxTimeToLive = 1000 * 60 * 20;

	/**
	 * Makes init warn only once about a missing or empty source.
	 */
	protected boolean reportMissing = true;
	/**
	 * Both stay -1 until setLength and setLastModified are called; init treats a length <= 0 as
	 * empty media.
	 */
	protected long length = -1;
	protected long lastModified = -1;

	protected boolean debugLog = false;
	protected long lastDebugLog = -1;

	public MediaCacheItemBase()
	{
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public WMSReadWriteLock getSyncLock()
	{
		return lock;
	}

	public IMediaCacheSource getMediaCacheSource()
	{
		return mediaCacheSource;
	}

	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource)
	{
		this.mediaCacheSource = mediaCacheSource;
	}

	public void incPendingWriteCount()
	{
		lock.writeLock().lock();
		try
		{
			pendingWriteCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(-27 - -40, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void decPendingWriteCount()
	{
		lock.writeLock().lock();
		try
		{
			pendingWriteCount--;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(45 * 7, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public long getPendingWriteCount()
	{
		long count = 0;
		lock.readLock().lock();
		try
		{
			count = pendingWriteCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(60 - 29, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return count;
	}

	public void addPendingWrites(MediaCacheBlockPtr ptr)
	{
		lock.writeLock().lock();
		try
		{
			// Keyed by the pointer's block id, so a second pointer for the same block replaces the
			// first.
			pendingWrites.put(new Long(ptr.getBlockId()), ptr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 2 - 49), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public MediaCacheBlockPtr removePendingWrites(long blockId)
	{
		MediaCacheBlockPtr ptr = null;
		lock.writeLock().lock();
		try
		{
			ptr = pendingWrites.remove(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 44 + 67), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ptr;
	}

	public boolean isPendingWrites(long blockId)
	{
		boolean found = false;
		lock.readLock().lock();
		try
		{
			found = pendingWrites.containsKey(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 1 + 52), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return found;
	}

	public MediaCacheBlockPtr getPendingWrites(long blockId)
	{
		MediaCacheBlockPtr ptr = null;
		lock.readLock().lock();
		try
		{
			ptr = pendingWrites.get(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(84 + 54, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ptr;
	}

	/**
	 * Doesn't block the caller: it raises the use count under the write lock and returns the new
	 * count. readAhead brackets its source read with lock() and unlock().
	 */
	public int lock()
	{
		int count = 0;
		lock.writeLock().lock();
		try
		{
			lockCount += 1;
			count = lockCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 19 - -39), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return count;
	}

	public int unlock()
	{
		int count = 0;
		lock.writeLock().lock();
		try
		{
			// The release time is stamped here so getInfo can report when the item last went idle.
			lockCount -= 1;
			count = lockCount;
			lastRelease = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 22 + 44), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return count;
	}

	public int getLockCount()
	{
		lock.readLock().lock();
		try
		{

			// This return is the normal exit; the trailing return is reached only after a caught
			// exception.
			return lockCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 853 / 148), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return lockCount;
	}

	/**
	 * Picks the reader in order: a class named by the source, loaded by reflection and built with
	 * its no-argument constructor; otherwise a local reader when isLocal; otherwise a cached
	 * reader. A reader that is created is linked to this item and added to readers, and the caller
	 * must hand it back through releaseReader. Returns null when creation fails.
	 */
	protected IMediaCacheReader acquireReader()
	{
		IMediaCacheReader reader = null;
		synchronized (readerLock)
		{
			String readerClass = mediaCacheSource.getReaderClass();
			if (readerClass != null)
			{
				try
				{
					Class<?> c = Class.forName(readerClass);
					if (c == null)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -12 - 4) + readerClass);
						return reader;
					}
					reader = (IMediaCacheReader) c.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.getChars(58 - 19, ""), e);
				}
			}
			else if (isLocal)
			{
				reader = new MediaCacheReaderLocal();
			}
			else
			{
				reader = new MediaCacheReaderCached();
			}

			if (reader == null)
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 109 - 79) + readerClass);
			else
			{
				reader.setMediaCacheItem(this);
				readers.add(reader);
			}
		}
		return reader;
	}

	/**
	 * Closes under the write lock, so the close never overlaps other write-locked work on this
	 * item.
	 */
	protected void closeReader(IMediaCacheReader reader)
	{
		lock.writeLock().lock();
		try
		{
			reader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(418 / 63, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns whether the reader was in the list, and stamps lastRelease either way.
	 */
	protected boolean releaseReader(IMediaCacheReader reader)
	{
		boolean ret = false;
		synchronized (readerLock)
		{
			lastRelease = System.currentTimeMillis();
			ret = readers.remove(reader);
		}
		return ret;
	}

	/**
	 * The reader count is taken under readerLock before the read lock is acquired, so the two
	 * locks are never held together here.
	 */
	public MediaCacheItemInfo getInfo()
	{
		MediaCacheItemInfo info = new MediaCacheItemInfo();

		int readerCount = 0;
		synchronized (readerLock)
		{
			readerCount = readers.size();
		}

		lock.readLock().lock();
		try
		{
			// For example, lockCount 0, no readers, no pending writes or read-aheads and
			// lastRelease 5000 gives false; the same state with lastRelease -1 gives true.
			boolean isActive = lockCount > 0 || readerCount > 0 || pendingWriteCount > 0 || pendingReadAheads.size() > 0 || lastRelease <= 0;

			long _lastRelease = lastRelease;

			boolean inStore = mediaCacheStoreItem != null;

			long length = length();

			info.setPendingReadAheadCount(pendingReadAheads.size());
			info.setReaderSize(readerCount);
			info.setPendingWriteCount(pendingWriteCount);
			info.setActive(isActive);
			info.setLastRelease(_lastRelease);
			info.setInStore(inStore);
			info.setLength(length);
			info.setMinTimeToLive(minTimeToLive);
			info.setMaxTimeToLive(maxTimeToLive);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(633 / 103, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return info;
	}

	/**
	 * Adopts an existing store item. Its properties must be present and hold four keys, and its
	 * mask must be longer than the 16-byte header. The block size and count are then decoded and
	 * validate compares the stored length and last-modified time with the source. Any failed check
	 * logs at debug level and returns false, though the store item and props fields have already
	 * been replaced.
	 */
	private final boolean initFromStoreItem(IMediaCacheStoreItem mediaCacheStoreItem)
	{
		boolean ret = false;
		lock.writeLock().lock();
		try
		{
			this.mediaCacheStoreItem = mediaCacheStoreItem;

			props = mediaCacheStoreItem.getProperties();
			if (props == null)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 37 - 47) + mediaCacheStoreItem + JSON.endsWith("", 9 - -9));
			}
			else if (!props.containsKey(Base64.getChars(19 * 21, "")))
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.getChars(730 / 163, "") + mediaCacheStoreItem + JSON.endsWith("", 45 * 53));
			}
			else if (!props.containsKey(JSON.endsWith("", 36 - 4)))
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.getChars(-4 - -2, "") + mediaCacheStoreItem + Base64.getChars(47 * 19, ""));
			}
			else if (!props.containsKey(JSON.endsWith("", 59 - -10)))
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.getChars(-17 - 48, "") + mediaCacheStoreItem + Base64.getChars(30 - 29, ""));
			}
			else if (!props.containsKey(Base64.getChars(768 / 170, "")))
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 68 - 23) + mediaCacheStoreItem + JSON.endsWith("", 108 + 89));
			}
			else
			{
				blockMask = mediaCacheStoreItem.getBlockMask();
				if (blockMask == null)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars(39 * 27, "") + mediaCacheStoreItem + JSON.endsWith("", 1294 / 248));
				}
				else if (blockMask.length <= MASK_HEADERSIZE)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 615 / 128) + mediaCacheStoreItem + JSON.endsWith("", 17 * 29));
				}
				else
				{
					// Decodes the header in the same layout that init writes: bytes 0–7 hold the
					// block size and bytes 8–15 hold the block count.
					blockSize = BufferUtils.byteArrayToLong(blockMask, 0, 8);
					blockCount = BufferUtils.byteArrayToLong(blockMask, 8, 8);
					ret = validate();
					if (!ret)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.getChars(35 - -63, "") + mediaCacheStoreItem + JSON.endsWith("", 40 - -50));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(87 + 95, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	public IMediaCacheStoreItem getStoreItem()
	{
		return getStoreItem(false);
	}

	/**
	 * Overwrites the blockSize and blockCount fields from the source default, then returns length
	 * + 16 + ceil(blockCount/8) + 3072. For example, length 10,000,000 with block size 1,048,576
	 * gives 10 blocks, 2 mask bytes and a total of 10,003,090.
	 */
	private final long getStoreSizeForBlocks()
	{
		long blockLoc = 0;

		long length = length();
		blockSize = mediaCacheSource.getDefaultBlockSize();
		blockCount = length / blockSize + (length % blockSize > 0 ? 1 : 0);

		blockLoc = length;

		long headerLen = MASK_HEADERSIZE + ((int) ((blockCount / MASK_BLOCKSPERBYTE) + (((blockCount % MASK_BLOCKSPERBYTE) > 0) ? 1 : 0)));
		return blockLoc + headerLen + STORESIZE_PROPSEXTRA;
	}

	/**
	 * With create set and no store item yet, asks the MediaCache for one sized by
	 * getStoreSizeForBlocks, then pushes the current mask, properties and length into it.
	 * Otherwise it returns the existing item, which may be null. init calls this while already
	 * holding the write lock, so the nested acquisition relies on the lock being reentrant.
	 */
	public IMediaCacheStoreItem getStoreItem(boolean create)
	{
		IMediaCacheStoreItem mediaCacheStoreItem = null;
		lock.writeLock().lock();
		try
		{

			if (create && this.mediaCacheStoreItem == null)
			{
				MediaCache mediaCache = mediaCacheSource.getMediaCache();
				long length = length();

				mediaCacheStoreItem = mediaCache.getNextStoreItem(getStoreSizeForBlocks());

				if (mediaCacheStoreItem != null)
				{
					this.mediaCacheStoreItem = mediaCacheStoreItem;
					this.mediaCacheStoreItem.setBlockMask(blockMask);
					this.mediaCacheStoreItem.setProperties(props);
					this.mediaCacheStoreItem.initMedia(length);
				}
			}
			else
				mediaCacheStoreItem = this.mediaCacheStoreItem;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 5 * 25), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return mediaCacheStoreItem;
	}

	/**
	 * Reads the debug flag from the cache and lets a source property override it, then takes one
	 * of four paths: source missing, source empty, build new state, or adopt the given store item.
	 */
	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem)
	{

		boolean ret = false;
		this.mediaName = mediaName;
		MediaCache mediaCache = mediaCacheSource.getMediaCache();
		debugLog = mediaCache.isDebugLog();
		debugLog = mediaCacheSource.getProperties().getPropertyBoolean(JSON.endsWith("", 88 - 46), debugLog);

		lock.writeLock().lock();
		try
		{
			boolean exists = exists();
			long length = length();
			long lastMod = lastModified();
			if (!exists)
			{
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.getChars(17 * 27, "") + mediaName);
					reportMissing = false;
				}
			}
			else if (length <= 0)
			{
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.getChars(45 * 3, "") + length + Base64.getChars(28 - -30, "") + mediaName);
					reportMissing = false;
				}
			}
			else if (mediaCacheStoreItem == null)
			{
				blockSize = mediaCacheSource.getDefaultBlockSize();
				blockCount = (length / blockSize) + ((length % blockSize) > 0 ? 1 : 0);

				int blockBitsSize = ((int) ((blockCount / MASK_BLOCKSPERBYTE) + (((blockCount % MASK_BLOCKSPERBYTE) > 0) ? 1 : 0)));

				blockMask = new byte[MASK_HEADERSIZE + blockBitsSize];
				BufferUtils.longToByteArray(blockSize, blockMask, 0, 8);
				BufferUtils.longToByteArray(blockCount, blockMask, 8, 8);

				// The stored length and last-modified time are what validate later compares
				// against the source.
				props.setProperty(Base64.getChars(357 / 52, ""), length + "");
				props.setProperty(JSON.endsWith("", 84 - 29), lastMod + "");
				props.setProperty(JSON.endsWith("", 15 * 41), mediaName);
				props.setProperty(Base64.getChars(-32 - 9, ""), mediaCacheSource.getName());

				// Returns true even if the cache had no store item to give; a later
				// getStoreItem(true) retries.
				getStoreItem(true);

				ret = true;
			}
			else
				ret = initFromStoreItem(mediaCacheStoreItem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 63 - -40), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	public boolean validate()
	{
		return validate(null);
	}

	/**
	 * Valid only when both stored strings exist and equal the current length() and lastModified()
	 * in decimal; for example, stored "2500000" matches a length of 2500000.
	 */
	public boolean validate(Properties props)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			long len = length();
			long lastMod = lastModified();
			if (props == null)
				props = this.props;

			String storeLen = props.getProperty(Base64.getChars(719 / 209, ""));
			if (storeLen != null)
			{
				String storeLastMod = props.getProperty(JSON.endsWith("", 1291 / 200));
				if (storeLastMod != null	 && storeLen.equals(len+"") && storeLastMod.equals(lastMod+""))
					ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(-12 - 62, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	public long blockSize()
	{
		return blockSize;
	}

	/**
	 * A block id outside the mask, or a null mask, throws inside the try; the exception is logged
	 * and false is returned.
	 */
	public boolean isBlockInCache(long blockId)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			long blockMaskOffset = MASK_HEADERSIZE + (blockId / MASK_BLOCKSPERBYTE);
			// For bit 7 the cast gives -128, and the equality test still holds because both sides
			// widen to the same negative int.
			byte bitPos = (byte) (1 << (blockId % MASK_BLOCKSPERBYTE));
			return (blockMask[(int) blockMaskOffset] & bitPos) == bitPos;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(53 * 45, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Takes no lock itself. It sets one bit, then persists just that mask byte, creating the store
	 * item if needed.
	 */
	protected void setBlockMask(long blockId)
	{
		long blockMaskOffset = MASK_HEADERSIZE + (blockId / MASK_BLOCKSPERBYTE);
		byte bitPos = (byte) (1 << (blockId % MASK_BLOCKSPERBYTE));
		blockMask[(int) blockMaskOffset] |= bitPos;
		IMediaCacheStoreItem mediaCacheStoreItem = getStoreItem(true);
		if (mediaCacheStoreItem != null)
			mediaCacheStoreItem.updateBlockMask(blockMask, blockMaskOffset, 1);
	}

	/**
	 * Sets bits for a run of blocks and persists only the bytes it touched. For example, block 6
	 * with count 4 covers blocks 6–9 and writes offsets 16–17, a length of 2.
	 */
	protected void setBlockMask(long blockId, long blockCount)
	{
		long minBlockMaskOffset = MASK_HEADERSIZE + (blockId / MASK_BLOCKSPERBYTE);
		long maxBlockMaskOffset = minBlockMaskOffset;

		for (int i = 0; i < blockCount; i++)
		{

			long blockMaskOffset = MASK_HEADERSIZE + ((blockId + i) / MASK_BLOCKSPERBYTE);
			byte bitPos = (byte) (1 << ((blockId + i) % MASK_BLOCKSPERBYTE));
			blockMask[(int) blockMaskOffset] |= bitPos;

			maxBlockMaskOffset = blockMaskOffset;

		}
		IMediaCacheStoreItem mediaCacheStoreItem = getStoreItem(true);
		if (mediaCacheStoreItem != null)
			mediaCacheStoreItem.updateBlockMask(blockMask, minBlockMaskOffset, maxBlockMaskOffset - minBlockMaskOffset + 1);

	}

	/**
	 * Maps a byte range onto blocks. For example, offset 1,000,000 with length 200,000 and block
	 * size 1,048,576 spans blocks 0 and 1, a count of 2.
	 */
	public MediaCacheBlockPtr getBlockPtr(long offset, long len)
	{
		MediaCacheBlockPtr ptr = new MediaCacheBlockPtr();

		long blockId1 = offset / blockSize;
		long blockId2 = (offset + len - 1) / blockSize;

		ptr.blockId = blockId1;
		ptr.blockSize = blockSize;
		ptr.blockCount = blockId2 - blockId1 + 1;

		return ptr;
	}

	/**
	 * Test-and-set of the running flag happens under the lock, and the submission happens after
	 * the lock is released.
	 */
	public void startReadAhead()
	{
		MediaCache mediaCache = getMediaCacheSource().getMediaCache();
		boolean _isReadAheadRunning = false;

		lock.writeLock().lock();
		try
		{
			if (!isReadAheadRunning)
			{
				isReadAheadRunning = true;
				_isReadAheadRunning = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(-2 - 52, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (_isReadAheadRunning)
			mediaCache.submitReadAhead(this);
	}

	public boolean isPendingReadAhead(long blockId)
	{
		boolean ret = false;

		lock.readLock().lock();
		try
		{
			ret = pendingReadAheads.contains(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(-58 - 16, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * Doesn't check for duplicates; tiggerReadAhead does that filtering before calling here.
	 */
	public void addReadAhead(long blockId)
	{
		Long _blockId = new Long(blockId);

		lock.writeLock().lock();
		try
		{
			pendingReadAheads.add(_blockId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(9 * 49, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		startReadAhead();
	}

	/**
	 * Restarts the preload from block 0; blocks already cached or pending are skipped later in
	 * readAhead.
	 */
	public void preload()
	{
		lock.writeLock().lock();
		try
		{
			preloadBlock = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 49 * 5), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		startReadAhead();
	}

	public long posToBlock(long pos)
	{
		return pos / getBlockSize();
	}

	/**
	 * True once pos is past percent of the way through its block. For example, block size
	 * 1,000,000, percent 75 and pos 2,800,000 give 800,000 > 750,000, so true.
	 */
	public boolean isReadAheadTrigger(long pos, int percent)
	{
		long blockSize = getBlockSize();

		long posInBlock = pos - ((pos / blockSize) * blockSize);
		long triggerPos = (blockSize * percent) / 100;
		return posInBlock > triggerPos;
	}

	/**
	 * Queues the block after pos unless it is past the last block, already queued, pending a write
	 * or already cached.
	 */
	public void tiggerReadAhead(long pos)
	{
		long nextBlockId = posToBlock(pos) + 1;
		Long _nextBlockId = new Long(nextBlockId);
		boolean readAhead = false;
		if (nextBlockId < getBlockCount())
		{
			lock.readLock().lock();
			try
			{
				if (!pendingReadAheads.contains(_nextBlockId) && !pendingWrites.containsKey(_nextBlockId) && !isBlockInCache(nextBlockId))
					readAhead = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 49 * 13), e);
			}
			finally
			{
				lock.readLock().unlock();
			}
		}

		if (readAhead)
			addReadAhead(nextBlockId);
	}

	/**
	 * One pass: select at most one block under the write lock, read it from the source outside the
	 * lock, then resubmit this item if work remains.
	 */
	public void readAhead()
	{
		MediaCache mediaCache = getMediaCacheSource().getMediaCache();

		boolean restartReadyHeadReadAhead = false;
		MediaCacheBlockPtr ptr = null;
		long blockId = -1;
		long pos = 0;
		long len = 0;
		long minPos = 0;
		long maxPos = 0;

		lock.writeLock().lock();
		try
		{

			if (isOpen && getMediaFile() != null)
			{
				// Queued blocks come first; entries that became cached or pending meanwhile are
				// dropped.
				while (pendingReadAheads.size() > 0)
				{
					blockId = pendingReadAheads.remove(0);
					if (isBlockInCache(blockId) || isPendingWrites(blockId))
						blockId = -1;
					else
						break;
				}

				// The preload cursor is used only when the queue yields nothing.
				if (blockId < 0 && preloadBlock >= 0)
				{
					while (preloadBlock >= 0)
					{
						blockId = preloadBlock++;

						// After the last block is handed out, the cursor resets to -1 so the
						// preload ends.
						if (preloadBlock >= getBlockCount())
							preloadBlock = -1;
						if (isBlockInCache(blockId) || isPendingWrites(blockId))
							blockId = -1;
						else
							break;
					}
				}
			}

			if (blockId >= 0)
			{
				long fileLen = length();
				long blockSize = getBlockSize();

				pos = blockId * blockSize;
				len = blockSize;

				// Clips the final block. For example, file length 2,500,000, block size 1,048,576
				// and block 2 give pos 2,097,152 and len 402,848.
				if (pos + len > fileLen)
					len = fileLen - pos;

				MediaCachePendingRequestTracker tracker = mediaCache.getPendingReadAheadRequestTracker();
				// Reserves len bytes of the cache-wide pending budget; when refused, the block
				// goes back to the head of the queue for the next pass.
				boolean pendingRequestsOK = tracker.incPendingRequestSizeIfOK(len);

				// only issue the read ahead if the pending request size is under the allowed limit
				if (pendingRequestsOK)
				{
					ptr = new MediaCacheBlockPtr();
					ptr.blockId = blockId;
					ptr.blockSize = blockSize;
					ptr.blockCount = 1;

					ptr.bufferOffset = 0;
					ptr.bufferLen = len;
					ptr.readResult = 0;
					ptr.setPendingRequestTracker(tracker);

					// Registered before the read so tiggerReadAhead and later passes skip this
					// block, and getPendingWrites can return the pointer to other threads.
					addPendingWrites(ptr);
					incPendingWriteCount();
				}
				else
				{
					pendingReadAheads.add(0, new Long(blockId));
				}
				restartReadyHeadReadAhead = pendingReadAheads.size() > 0 || preloadBlock >= 0;
			}

			// The running flag is cleared under the same lock that inspected the queue, so a later
			// startReadAhead sees false and submits a new pass.
			if (!restartReadyHeadReadAhead)
				isReadAheadRunning = false;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(63 - -17, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (ptr != null)
		{
			MediaCachePerformanceCounter perfCountSystem = mediaCache.getPerformanceCount();
			MediaCachePerformanceCounter perfCountSource = getMediaCacheSource().getPerformanceCount();
			perfCountSystem.incReadSource(len);
			perfCountSource.incReadSource(len);

			boolean isSubmittedWrite = false;
			// Holds the use count during the read so getInfo reports the item active.
			lock();
			try
			{
				IMediaCacheReader reader = null;
				try
				{
					reader = acquireReader();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.getChars(33 * 49, ""), e);
				}

				if (reader != null)
				{
					boolean isOpen = false;
					try
					{
						reader.open();
						isOpen = true;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 1199 / 209), e);
					}

					if (isOpen)
					{
						MediaCacheReadResult result = null;
						boolean readResult = false;
						try
						{
							result = read(new MediaCacheReadContext(reader), pos, (int) len);
							// A short read counts as failure.
							readResult = result.len == len;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 1319 / 241), e);
						}

						try
						{
							// readResult 1 means the buffer is filled and 2 means the read failed;
							// notifyAll wakes threads waiting on this pointer.
							synchronized (ptr)
							{
								if (readResult)
								{
									ptr.buffer = result.buffer;
									ptr.bufferOffset = result.offset;
									ptr.readResult = 1;
								}
								else
								{
									ptr.readResult = 2;
								}
								ptr.notifyAll();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.getChars(35 * 13, ""), e);
						}

						if (readResult)
						{
							try
							{
								mediaCache.submitWrite(this, ptr);
								isSubmittedWrite = true;
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.getChars(873 / 160, ""), e);
							}
						}
					}

					if (isOpen)
					{
						try
						{
							closeReader(reader);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 723 / 149), e);
						}
					}

					try
					{
						releaseReader(reader);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 123 + 35), e);
					}
				}
				// When the block never reached the writer, this path returns the budget and drops
				// the pending entry, since saveBlock will not run for it.
				if (!isSubmittedWrite)
				{
					try
					{
						MediaCachePendingRequestTracker tracker = ptr.getPendingRequestTracker();
						if (tracker != null)
							tracker.decPendingRequestSize(ptr.getBufferLen());
						pendingWriteCount--;
						removePendingWrites(ptr.getBlockId());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 112 + 93), e);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 19 * 47), e);
			}
			finally
			{
				unlock();
			}
		}

		if (restartReadyHeadReadAhead)
			mediaCache.submitReadAhead(this);
	}

	/**
	 * Writes the pointer's buffer into the store media file at the block offset in throttled
	 * chunks. Each loop turn takes the write lock, writes what the throttler allows and syncs. The
	 * final turn sets the mask bits and clears the pending state. Between turns it sleeps for half
	 * the store's fill frequency.
	 */
	public void saveBlock(MediaCacheBlockPtr ptr)
	{
		long blockId = -1;

		boolean isComplete = false;
		MediaCache mediaCache = getMediaCacheSource().getMediaCache();
		MediaCacheStore mediaCacheStore = getStoreItem().getStore();
		IBandwidthThrottler bandwidthThrottler = mediaCacheStore.getWriteRateThrottler();
		byte[] buffer = ptr.getBuffer();
		int bufferOffset = (int) ptr.getBufferOffset();
		long blockOffset = ptr.getBlockOffset();
		int totalWriteSize = 0;
		int bytesLeftToSave = (int) ptr.getBufferLen();

		// For example, a fill frequency of 100 gives a 50 ms sleep; 0 or a negative value falls
		// back to 50 ms.
		int writeRateCheckInterval = mediaCacheStore.getWriteRateFillFrequency();
		if (writeRateCheckInterval > 0)
			writeRateCheckInterval = writeRateCheckInterval / 2;
		if (writeRateCheckInterval <= 0)
			writeRateCheckInterval = 50;

		// Reads the store item field directly, so one must already be assigned, as the
		// getStoreItem() call above also requires.
		File mediaFile = new File(mediaCacheStoreItem.getMediaPath());
		RandomAccessFile mediaRAF = null;
		try
		{
			mediaRAF = new WowzaRandomAccessFile(mediaFile, Base64.getChars(42 + 111, ""));
			MediaCache.openFileCount.incrementAndGet();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(814 / 168, "") + mediaFile + JSON.endsWith("", 14 - -61), e);
		}

		while (true)
		{
			lock.writeLock().lock();
			try
			{
				IMediaCacheStoreItem mediaCacheStoreItem = getStoreItem(true);

				if (mediaCacheStoreItem == null)
				{
					isComplete = true;
				}
				else if (mediaRAF == null)
				{
					isComplete = true;
				}
				else
				{
					int writeSize = bytesLeftToSave;

					// The throttler may grant fewer bytes or none; with none, nothing is written
					// this turn and the loop sleeps.
					if (bandwidthThrottler != null)
						writeSize = (int) bandwidthThrottler.getByteAllocation(writeSize);

					if (writeSize > 0)
					{
						try
						{
							mediaRAF.seek(blockOffset + totalWriteSize);
							mediaRAF.write(buffer, bufferOffset + totalWriteSize, writeSize);
						}
						catch (Exception e)
						{
							StringBuilder sb = new StringBuilder();
							sb.append(JSON.endsWith("", 949 / 202));
							sb.append(mediaFile.getAbsolutePath());
							sb.append(JSON.endsWith("", 14 - 25));
							sb.append(bufferOffset);
							sb.append(JSON.endsWith("", -49 - 59));
							sb.append(totalWriteSize);
							sb.append("");
							sb.append(writeSize);
							sb.append(Base64.getChars(41 * 35, ""));
							sb.append(buffer.length);
							sb.append(Base64.getChars(708 / 218, ""));
							sb.append(blockOffset);
							sb.append(JSON.endsWith("", 39 - 8));
							sb.append(mediaRAF.length());
							sb.append(Base64.getChars(119 + 33, ""));
							sb.append(ptr.getBufferLen());
							sb.append(" ");
							WMSLoggerFactory.getLogger(null).error(sb.toString(), e);
						}

						FileDescriptor fd = mediaRAF.getFD();
						// Syncs each chunk so the data is on disk before the mask bit marks the
						// block cached.
						if (fd != null)
							fd.sync();
					}

					totalWriteSize += writeSize;
					bytesLeftToSave -= writeSize;

					if (bytesLeftToSave <= 0)
					{
						try
						{
							blockId = ptr.getBlockId();
							setBlockMask(blockId, ptr.getBlockCount());
						}
						catch (Exception e)
						{
							StringBuilder sb = new StringBuilder();
							sb.append(Base64.getChars(17 * 53, ""));
							sb.append(mediaFile.getAbsolutePath());
							sb.append(JSON.endsWith("", 1443 / 237));
							sb.append(bufferOffset);
							sb.append(JSON.endsWith("", 60 - 21));
							sb.append(totalWriteSize);
							sb.append("");
							sb.append(writeSize);
							sb.append(Base64.getChars(-39 - -21, ""));
							sb.append(buffer.length);
							sb.append(Base64.getChars(16 - 52, ""));
							sb.append(blockOffset);
							sb.append(Base64.getChars(33 * 51, ""));
							sb.append(mediaRAF.length());
							sb.append(JSON.endsWith("", 964 / 231));
							sb.append(ptr.getBufferLen());
							sb.append(JSON.endsWith("", 12 - -48));
							sb.append(blockId);
							sb.append(JSON.endsWith("", -43 - 18));
							sb.append(ptr.getBlockCount());
							sb.append(" ");
							WMSLoggerFactory.getLogger(null).error(sb.toString(), e);
						}

						try
						{
							MediaCachePendingRequestTracker tracker = ptr.getPendingRequestTracker();
							if (tracker != null)
								tracker.decPendingRequestSize(ptr.getBufferLen());
							pendingWriteCount--;
							removePendingWrites(blockId);
						}
						catch (Exception e)
						{
							StringBuilder sb = new StringBuilder();
							sb.append(JSON.endsWith("", 1073 / 194));
							sb.append(mediaFile.getAbsolutePath());
							sb.append(Base64.getChars(25 * 47, ""));
							sb.append(bufferOffset);
							sb.append(Base64.getChars(614 / 91, ""));
							sb.append(totalWriteSize);
							sb.append("");
							sb.append(writeSize);
							sb.append(Base64.getChars(278 / 45, ""));
							sb.append(buffer.length);
							sb.append(JSON.endsWith("", 15 * 37));
							sb.append(blockOffset);
							sb.append(Base64.getChars(12 - -8, ""));
							sb.append(mediaRAF.length());
							sb.append(Base64.getChars(13 - -59, ""));
							sb.append(ptr.getBufferLen());
							sb.append(Base64.getChars(56 - -14, ""));
							sb.append(blockId);
							sb.append(JSON.endsWith("", 3 * 27));
							sb.append(ptr.getBlockCount());
							sb.append(" ");
							WMSLoggerFactory.getLogger(null).error(sb.toString(), e);
						}
						isComplete = true;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 63 * 53), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}

			if (isComplete)
			{
				// The file is closed once, outside the lock, after completion or when there is no
				// store item or open file.
				if (mediaRAF != null)
				{
					try
					{
						mediaRAF.close();
						MediaCache.openFileCount.decrementAndGet();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 93 + 24) + mediaFile + Base64.getChars(17 * 23, ""), e);
					}
					mediaRAF = null;
				}

				if (debugLog && bandwidthThrottler != null)
				{
					if (bandwidthThrottler instanceof BandwidthThrottlerTokenBased)
					{
						long timeNow = System.currentTimeMillis();
						if (lastDebugLog < 0 || (timeNow - lastDebugLog) > 5000)
						{
							lastDebugLog = timeNow;

							double throughputKB = ((BandwidthThrottlerTokenBased) bandwidthThrottler).getThroughput() / 1024.00;
							double rateKB = (double) (((BandwidthThrottlerTokenBased) bandwidthThrottler).getRate() / 1024);
							StringBuilder sb = new StringBuilder();
							sb.append(Base64.getChars(31 * 17, ""));
							sb.append(mediaCacheSource.getName());
							sb.append(Base64.getChars(124 - 63, ""));
							sb.append(((BandwidthThrottlerTokenBased) bandwidthThrottler).getBucketSize());
							sb.append(Base64.getChars(120 - 18, ""));
							sb.append(((BandwidthThrottlerTokenBased) bandwidthThrottler).getMaxBucketSize());
							sb.append(JSON.endsWith("", 48 + 29));
							sb.append(throughputKB);
							sb.append(JSON.endsWith("", 43 - -64));
							sb.append(rateKB);
							sb.append(JSON.endsWith("", 35 * 33));
							// Percentage of the rate, truncated to two decimals; for example,
							// throughput 512 KB with a rate of 1024 KB gives 5000 / 100 = 50.0.
							sb.append(((long) (throughputKB * 100 * 100 / rateKB)) / 100.00);
							sb.append("");
							WMSLoggerFactory.getLogger(null).info(sb.toString());
						}
					}
				}
				break;
			}
			else
			{
				try
				{
					if (writeRateCheckInterval > 0)
						Thread.sleep(writeRateCheckInterval);
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Creates the store item as a side effect when none exists, and returns null if the cache
	 * supplies none.
	 */
	public File getMediaFile()
	{
		File mediaFile = null;
		IMediaCacheStoreItem mediaCacheStoreItem = getStoreItem(true);
		if (mediaCacheStoreItem != null)
			mediaFile = new File(mediaCacheStoreItem.getMediaPath());
		return mediaFile;
	}

	/**
	 * Stops readAhead from selecting blocks; it leaves readers and files as they are.
	 */
	public void close()
	{
		lock.writeLock().lock();
		try
		{
			isOpen = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 336 / 94), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getBlockSize()
	{
		return blockSize;
	}

	public long getBlockCount()
	{
		return blockCount;
	}

	public String getLocalPath()
	{
		return localPath;
	}

	public void setLocalPath(String localPath)
	{
		this.localPath = localPath;
	}

	public boolean isLocal()
	{
		return isLocal;
	}

	public void setLocal(boolean isLocal)
	{
		this.isLocal = isLocal;
	}

	public long length()
	{
		return length;
	}

	public void setLength(long len)
	{
		this.length = len;
	}

	public long lastModified()
	{
		return lastModified;
	}

	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}

	/**
	 * Subclasses report whether the source exists; init checks this first.
	 */
	public abstract boolean exists();

	/**
	 * Subclasses read from the source; readAhead passes a context that wraps its reader and
	 * requires the returned len to equal the request.
	 */
	public abstract MediaCacheReadResult read(MediaCacheReadContext readContext, long pos, long len);

}
