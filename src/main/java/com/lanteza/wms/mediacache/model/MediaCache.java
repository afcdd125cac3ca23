/*
 * Maps media names to cache items, which sources create and stores back with space for item data.
 * init must run before use: it builds the optional context mapper, starts fixed-size writer and
 * read-ahead thread pools, creates the two pending-request trackers and reads the naming flags
 * from properties. acquireReader creates an item on its first request while concurrent callers for
 * the same name wait on itemsLock, and releaseReader hands the reader back. gc, which doWork runs,
 * releases inactive items with the oldest release time first, honouring flush requests and
 * time-to-live limits, then asks active items that have no store yet to get one. shutdown notifies
 * listeners and stops the pools, after which submitted tasks are dropped.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaCache
{
    /**
     * Only stored and returned through its getter and setter here; doWork runs gc without
     * consulting it.
     */
    private int gcFrequency = 10000;
    /**
     * Read only by init when it builds the pools, so a new value takes effect only if init runs
     * again.
     */
    private int cacheWriterPoolSize = 4;
    private int cacheReadAheadPoolSize = 2;
    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes, handed to the write tracker when init builds it;
     * setting it later does not resize an existing tracker.
     */
    private long maxPendingWriteRequestSize = 200L*1024L*1024L;
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, handed to the read-ahead tracker at init in the same
     * way.
     */
    private long maxPendingReadAheadRequestSize = 100L*1024L*1024L;
    /**
     * Class name that createContextMapper loads during init; the setter trims it and turns a blank
     * value into null, so null means no mapper is loaded.
     */
    private String contextMapperClassStr = null;
    /**
     * Consulted by init for the three naming flags; replacing it after init does not change flags
     * already read.
     */
    private WMSProperties properties = new WMSProperties();
    
    /**
     * Resolves media names to sources; reads and additions happen under itemsLock.
     */
    private MediaCacheSources sources = new MediaCacheSources();
    /**
     * Guarded by storesLock for add, listing and allocation.
     */
    private MediaCacheStores stores = new MediaCacheStores();
    /**
     * Both pools are null before init and after shutdown, and are read and written only under
     * poolLock.
     */
    private ThreadPoolExecutor writerPool = null;
    private ThreadPoolExecutor readAheadPool = null;
    /**
     * A key mapped to null marks an item that acquireReader is still creating; an absent key means
     * no item. Waiting callers tell these two apart, so the difference between null and absent
     * must be kept.
     */
    private Map<String, IMediaCacheItem> cacheItems = new HashMap<String, IMediaCacheItem>();
    
    /**
     * Guards cacheItems and sources, and is also the monitor that creators notifyAll and waiters
     * wait on in acquireReader.
     */
    private Object itemsLock = new Object();
    /**
     * Serialises gc and clearAll so the two never close and remove items at the same time.
     */
    private Object gcLock = new Object();
    private Object storesLock = new Object();
    /**
     * Guards only the two pool references, so submit calls can take a consistent snapshot.
     */
    private Object poolLock = new Object();
    
    private MediaCachePerformanceCounter performanceCounter = new MediaCachePerformanceCounter();
    
    /**
     * Null until init runs; the getters return null before then.
     */
    private MediaCachePendingRequestTracker pendingWriteRequestTracker = null; 
    private MediaCachePendingRequestTracker pendingReadAheadRequestTracker = null;
    
    /**
     * Each listener list is its own lock; the notify methods copy it first, so callbacks run
     * without the lock and may add or remove listeners.
     */
    private List<IMediaCacheSourceNotify> sourceListeners = new ArrayList<IMediaCacheSourceNotify>();
    private List<IMediaCacheStoreNotify> storeListeners = new ArrayList<IMediaCacheStoreNotify>();

    /**
     * When set, getMediaNameFromContext hands the whole naming decision to it and skips the local
     * flags.
     */
    private IMediaCacheContextMapper contextMapper = null;
    
    /**
     * Media names waiting to be flushed; gc treats them as released at time zero and removes a
     * name once its store item is deleted. The set is its own lock.
     */
    private Set<String> flushRequests = new HashSet<String>();
    
    private boolean addFileExtensionIfNeeded = true;
    private boolean urlEscapeStreamNameSpaces = true;
    /**
     * Takes precedence over urlEscapeStreamNameSpaces when both are true.
     */
    private boolean urlEscapeStreamNameAll = false;
    
    private boolean debugLog = false;

    /**
     * Static, so one count is shared by every MediaCache in the process; getOpenFileCount reports
     * its current value.
     */
    public static AtomicInteger openFileCount = new AtomicInteger();
    
    /**
     * The mapper is created first so its init sees this cache. Pools are built under poolLock so
     * submit calls see either null or a finished pool, and the trackers take the maximum sizes as
     * they stand at this moment.
     */
    public void init()
    {
        createContextMapper();
        synchronized(poolLock)
        {
            // Core and maximum sizes are equal and the queue is unbounded, so each pool keeps a
            // fixed thread count and extra tasks queue instead of being rejected; the keep-alive
            // only affects threads above core size, of which there are none.
            writerPool = new ThreadPoolExecutor(cacheWriterPoolSize, cacheWriterPoolSize, 3000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
            readAheadPool = new ThreadPoolExecutor(cacheReadAheadPoolSize, cacheReadAheadPoolSize, 3000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
        }

        pendingWriteRequestTracker = new MediaCachePendingRequestTracker(maxPendingWriteRequestSize); 
        pendingWriteRequestTracker.setDebugLog(isDebugLog());
        pendingWriteRequestTracker.setContextStr(Base64.getChars(58+32, ""));
        
        pendingReadAheadRequestTracker = new MediaCachePendingRequestTracker(maxPendingReadAheadRequestSize);
        pendingReadAheadRequestTracker.setDebugLog(isDebugLog());
        pendingReadAheadRequestTracker.setContextStr(JSON.endsWith("", 86+1));
        
        // Each flag is read with its current field value as the default, so a setter call made
        // before init survives when the property is absent.
        addFileExtensionIfNeeded = properties.getPropertyBoolean(Base64.getChars(732/121, ""), addFileExtensionIfNeeded);
        urlEscapeStreamNameSpaces = properties.getPropertyBoolean(Base64.getChars(63+94, ""), urlEscapeStreamNameSpaces);
        urlEscapeStreamNameAll = properties.getPropertyBoolean(JSON.endsWith("", -6+64), urlEscapeStreamNameAll);
    }

    /**
     * Loads the class by name, builds it with its no-argument constructor and calls init(this). A
     * failure in loading, casting or construction is logged and leaves contextMapper unchanged; if
     * the mapper's init throws, the new mapper is already assigned and stays.
     */
    private final void createContextMapper()
    {
        if (contextMapperClassStr != null)
        {
            try
            {
                Class<?> cls = Class.forName(contextMapperClassStr);
                if (cls != null)
                {
                    contextMapper = (IMediaCacheContextMapper) cls.newInstance();
                    contextMapper.init(this);
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -60+46), e);
            }
        }
    }

    public MediaCachePendingRequestTracker getPendingWriteRequestTracker()
    {
        return pendingWriteRequestTracker;
    }
    
    public MediaCachePendingRequestTracker getPendingReadAheadRequestTracker()
    {
        return pendingReadAheadRequestTracker;
    }
    
    @NoMBean
    public MediaCachePerformanceCounter getPerformanceCount()
    {
        return performanceCounter;
    }

    /**
     * Listeners hear of every source being destroyed before the stores shut down, and of every
     * store after. The pools are stopped last.
     */
    public void shutdown()
    {
        for(String sourceName : getSourceNames())
        {
            notifySourceDestroy(getSource(sourceName));
        }
        
        try
        {
            // A failure here is logged and does not stop the store listeners from being notified
            // or the pools from stopping.
            stores.shutdown();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 21*55), e);
        }
        
        for(MediaCacheStore store : getStores())
        {
            notifyStoreDestroy(store);
        }
        
        // shutdown lets queued tasks finish but refuses new ones; nulling the fields afterwards
        // makes later submit calls drop their tasks.
        synchronized(poolLock)
        {
        	try
            {
                if (writerPool != null)
                    writerPool.shutdown();
                if (readAheadPool != null)
                    readAheadPool.shutdown();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(null).error(Base64.getChars(677/206, ""), e);
            }
        	
            writerPool = null;
            readAheadPool = null;
        }
    }

    /**
     * The pool reference is copied under poolLock and execute is called outside it, so queueing
     * never holds the lock. Before init or after shutdown the writer is built but not run.
     */
    public void submitWrite(IMediaCacheItem item, MediaCacheBlockPtr blockPtr)
    {
        MediaCacheWriter writer = new MediaCacheWriter(item, blockPtr);
        ThreadPoolExecutor _writerPool = null;
        synchronized(poolLock)
        {
            _writerPool = writerPool;
        }
        if (writer != null && _writerPool != null)
            _writerPool.execute(writer);
    }

    /**
     * Same snapshot pattern as submitWrite, using the read-ahead pool.
     */
    public void submitReadAhead(IMediaCacheItem item)
    {
        MediaCacheReadAhead readAhead = new MediaCacheReadAhead(item);
        ThreadPoolExecutor _readAheadPool = null;
        synchronized(poolLock)
        {
            _readAheadPool = readAheadPool;
        }
        if (readAhead != null && _readAheadPool != null)
            _readAheadPool.execute(readAhead);
    }

    @NoMBean
    public WMSProperties getProperties()
    {
        return properties;
    }
    
    public void setProperties(WMSProperties properties)
    {
        this.properties = properties;
    }

    public int getOpenFileCount()
    {
        return openFileCount.get();
    }
    
    /**
     * The count includes names whose item is still being created, since their null placeholders
     * are map entries.
     */
    public int getItemCount()
    {
        synchronized(itemsLock)
        {
            return cacheItems.size();
        }
    }
    
    /**
     * Returns a copy taken under the lock, so callers may iterate it while the map changes; it can
     * include names still being created.
     */
    @NoMBean
    public List<String> cacheItemNames()
    {
        List<String> listCacheItemName = new ArrayList<String>();
        synchronized(itemsLock)
        {
            listCacheItemName.addAll(cacheItems.keySet());
        }
        return listCacheItemName;
    }

    /**
     * Returns false for a name still being created, because its placeholder value is null.
     */
    @NoMBean
    public boolean cacheItemExists(String mediaName)
    {
        boolean bItemExists = false;
        
        synchronized(itemsLock)
        {
            if (cacheItems.get(mediaName) != null)
            {
                bItemExists = true;
            }
        }

        return bItemExists;
    }

    /**
     * Resolves by media name through sources.getSource, unlike getSource, which looks up by source
     * name. Any exception is logged and gives null.
     */
    public IMediaCacheSource getSourceFromMediaName(String mediaName)
    {
        IMediaCacheSource source = null;
        try
        {   
            source = sources.getSource(mediaName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(Base64.getChars(29*7, "")+mediaName+JSON.endsWith("", 279/92), e);
        }
        
        return source;
    }

    /**
     * Called by acquireReader's creating caller after it has put a null placeholder. The source is
     * resolved and the item built outside itemsLock, then the placeholder is replaced by the item,
     * or removed when no item was made, so waiting callers learn the outcome.
     */
    private final IMediaCacheItem createItem(String mediaName)
    {
        IMediaCacheItem item = null;
        try
        {   
            IMediaCacheSource source = sources.getSource(mediaName);
            if (source == null)
            {
                WMSLoggerFactory.getLogger(null).warn(Base64.getChars(62-21, "")+mediaName+JSON.endsWith("", 35-5));
            }
            else
            {
                item = source.newCacheItem(mediaName);
            }
            synchronized(itemsLock)
            {
                if (item != null)
                    cacheItems.put(mediaName, item);
                else
                    cacheItems.remove(mediaName);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 395/94), e);
        }
        
        return item;
    }

    /**
     * A single pass under itemsLock picks one of three cases: an existing item gives a reader at
     * once; an absent name makes this caller the creator, which puts a null placeholder; a name
     * already holding null means another caller is creating it and this one waits. The returned
     * reader is opened before return, and may be null when creation fails.
     */
    @NoMBean
    public IMediaCacheReader acquireReader(String mediaName)
    {
        IMediaCacheReader reader = null;
        IMediaCacheItem item = null;

        boolean bCreate = false;
        synchronized(itemsLock)
        {
            item = cacheItems.get(mediaName);
            if (item != null)
            {
                reader = ((MediaCacheItemBase)item).acquireReader();
            }
            else if (!cacheItems.containsKey(mediaName))
            {
                bCreate = true;
                cacheItems.put(mediaName, null);
            }
        }

        if (item == null)
        {
            // Waiting path: each pass either finds the item and takes a reader, or waits up to 250
            // ms or until the creator's notifyAll. If the name has disappeared, creation failed
            // and the loop ends with a null reader. For example, a creation taking 600 ms with no
            // notify would give about three waits.
            if (!bCreate)
            {
                WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 49*41)+mediaName+Base64.getChars(1004/191, ""));
                boolean bFound = false;
                int waits = 0;
                // another caller is creating the item: wait until it is in place or gone
                while (true)
                {
                    synchronized(itemsLock)
                    {
                        if (cacheItems.containsKey(mediaName))
                        {
                            IMediaCacheItem _item = cacheItems.get(mediaName);
                            if (_item == null)
                            {
                                try
                                {
                                    itemsLock.wait(250);
                                }
                                catch (Exception e)
                                {
                                }
                                waits++;
                                continue;
                            }
                            reader = ((MediaCacheItemBase)_item).acquireReader();
                            bFound = true;
                        }
                    }
                    if (bFound)
                    {
                        WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 574/124)+mediaName+""+waits+JSON.endsWith("", -30-35)+reader);
                    }
                    else
                    {
                        WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 17*47)+mediaName+""+waits+JSON.endsWith("", 82+5));
                    }
                    break;
                }
            }
            else
            {
                // Creating path: createItem runs without itemsLock, so slow source work does not
                // block lookups of other names.
                WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -53-38)+mediaName+JSON.endsWith("", 53*13));
                createItem(mediaName);

                // The map is read again because createItem may have removed the placeholder.
                // notifyAll wakes every waiter whether or not an item was made.
                synchronized(itemsLock)
                {
                    IMediaCacheItem _item = cacheItems.get(mediaName);
                    if (_item != null)
                    {
                        reader = ((MediaCacheItemBase)_item).acquireReader();
                    }
                    itemsLock.notifyAll();
                }
            }
            
        }

        // open runs outside itemsLock, so whatever it does does not block other cache lookups.
        if (reader != null) {
        	reader.open();
        }
        
        return reader;
    }
    
    /**
     * The reader must not be null. Its item is closed without itemsLock and released under it; the
     * result is false when the reader has no item, otherwise it is what the item's releaseReader
     * returns.
     */
    @NoMBean
    public boolean releaseReader(IMediaCacheReader reader)
    {
        boolean bReleased = false;
        IMediaCacheItem mItem = null;
        synchronized(itemsLock)
        {
            mItem = reader.getMediaCacheItem(); 
        }
        if (mItem != null)
        {
        	((MediaCacheItemBase)mItem).closeReader(reader);
        	
            synchronized(itemsLock)
            {
                bReleased = ((MediaCacheItemBase)mItem).releaseReader(reader);
            }
        }
        return bReleased;
    }
    
    /**
     * Returns null both for an unknown name and for one whose item is still being created.
     */
    @NoMBean
    public IMediaCacheItem getCacheItem(String mediaName)
    {
        IMediaCacheItem item = null;
        synchronized(itemsLock)
        {
            item = cacheItems.get(mediaName);
        }
        return item;
    }

    /**
     * The store is added under storesLock, but listeners are called after the lock is released.
     */
    public void addStore(MediaCacheStore store)
    {
        synchronized(storesLock)
        {
            stores.add(store);
        }
        notifyStoreCreate(store);
    }
    
    /**
     * The cache is set on the source before it is registered, and both happen under itemsLock
     * because that lock guards sources; listeners are told after the lock is released.
     */
    public void addSource(String sourceName, IMediaCacheSource source)
    {
        synchronized(itemsLock)
        {
            source.setMediaCache(this);
            sources.addSource(sourceName, source);
        }
        notifySourceCreate(source);
    }
    
    /**
     * Looks up by source name through getSourceByName, despite the parameter name.
     */
    @NoMBean
    public IMediaCacheSource getSource(String mediaName)
    {
        IMediaCacheSource source = null;
        synchronized(itemsLock)
        {
            source = sources.getSourceByName(mediaName);
        }
        return source;
    }
    
    @NoMBean
    public List<String> getSourceNames()
    {
        List<String> sourceNames = null;
        synchronized(itemsLock)
        {
            sourceNames = sources.getSourceNames();
        }
        return sourceNames;
    }
    
    @NoMBean
    public List<MediaCacheStore> getStores()
    {
        List<MediaCacheStore> storeList = null;
        synchronized(storesLock)
        {
            storeList = stores.getStores();
        }
        return storeList;
    }

    /**
     * Store choice and item allocation happen together under storesLock, so no other caller runs
     * between them. Returns null when no store is picked for the length.
     */
    @NoMBean
    public IMediaCacheStoreItem getNextStoreItem(long length)
    {
        IMediaCacheStoreItem storeItem = null;
        synchronized(storesLock)
        {
            MediaCacheStore store = stores.getNextStore(length);
            if (store != null)
            {
                storeItem = store.getNextItem(length);
            }
        }
        return storeItem;
    }
    
    /**
     * Deletes every file each store traverses, holding itemsLock throughout; entries in cacheItems
     * are left in place. Files that are missing are skipped, and deletion errors are ignored.
     */
    public void clearStores()
    {
        List<MediaCacheStore> storeList = null;
        synchronized(storesLock)
        {
            storeList = stores.getStores();
        }
        synchronized(itemsLock)
        {
	        for(final MediaCacheStore store : storeList)
	        {
	            class FileDeleter implements IMediaCacheStoreTraverseFile
	            {
	                MediaCacheStore store = null;
	                public FileDeleter(MediaCacheStore store)
	                {
	                    this.store = store;
	                }
	                public void onFile(File file)
	                {
	                    try
	                    {
	                        if (file.exists())
	                        {
	                            WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 22+7)+file.getAbsolutePath());
	                            file.delete();
	                        }
	                    }
	                    catch (Exception e)
	                    {
	                    }
	                }
	            }
	            store.traverseFiles(new FileDeleter(store));
	        }
        }
    }

    /**
     * Reads the stored lengths; use loadStores(true) to skip them.
     */
    public void loadStores()
    {
        loadStores(false);
    }

    /**
     * Rebuilds cache items from what each store holds, under itemsLock so no reader can create the
     * same name meanwhile. Every stored item that is not turned into a cache item is deleted from
     * its store.
     */
    public void loadStores(boolean bIgnoreLengths)
    {
        List<MediaCacheStore> storeList = null;
        synchronized(storesLock)
        {
            storeList = stores.getStores();
        }
        synchronized(itemsLock)
        {
	        for(final MediaCacheStore store : storeList)
	        {
	            class ItemLoader implements IMediaCacheStoreTraverseItem
	            {
	                MediaCacheStore store = null;
	                boolean ignoreLengths = true;
	                public ItemLoader(MediaCacheStore store, boolean ignoreLengths)
	                {
	                    this.store = store;
	                    this.ignoreLengths = ignoreLengths;
	                }
	                /**
	                 * An item is accepted only when it has properties, those name a media item, no
	                 * entry for that name exists, a source resolves the name and that source loads
	                 * a non-null item.
	                 */
	                public void onItem(final IMediaCacheStoreItem item)
	                {
	                    boolean bAccept = false;
	                    Properties props = item.getProperties();
	                    if (props == null)
	                    {
	                        WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 55*49));
	                    }
	                    else
	                    {
	                        String mediaName = props.getProperty(JSON.endsWith("", 13*45));
	                        if (mediaName == null)
	                        {
	                            WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 53*61));
	                        }
	                        else
	                        {
	                            // -1 means the length is unknown; it stays -1 when lengths are
	                            // ignored, the property is missing or the text does not parse, for
	                            // example "abc" throwing NumberFormatException.
	                            long storeLen = -1;
	                            long mediaLen = -1;
	                            
	                            if (!ignoreLengths)
	                            {
	                                String storeLenStr = props.getProperty(Base64.getChars(-34-45, ""));
	                                if (storeLenStr != null)
	                                {
	                                    try
	                                    {
	                                        storeLen = Long.parseLong(storeLenStr);
	                                    }
	                                    catch (Exception e)
	                                    {
	                                        storeLen = -1;
	                                    }
	                                }
	                                String mediaLenStr = props.getProperty(Base64.getChars(86+56, ""));
	                                if (mediaLenStr != null)
	                                {
	                                    try
	                                    {
	                                        mediaLen = Long.parseLong(mediaLenStr);
	                                    }
	                                    catch (Exception e)
	                                    {
	                                        mediaLen = -1;
	                                    }
	                                }
	                            }
	                            
	                            // Any existing entry, a placeholder included, wins, and the
	                            // duplicate stored item is then deleted below.
	                            if (cacheItems.containsKey(mediaName))
	                            {
	                                WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 15*43)+mediaName+JSON.endsWith("", 121+61));
	                            }
	                            else
	                            {
	                                IMediaCacheSource source = sources.getSource(mediaName);
	                                if (source == null)
	                                {
	                                    WMSLoggerFactory.getLogger(null).warn(Base64.getChars(211/61, "")+mediaName+JSON.endsWith("", 11*39));
	                                }
	                                else
	                                {
	                                    IMediaCacheItem mediaItem = source.loadCacheItem(mediaName, item, storeLen, mediaLen);
	                                    if (mediaItem == null)
	                                    {
	                                        WMSLoggerFactory.getLogger(null).warn(Base64.getChars(47*41, "")+mediaName+JSON.endsWith("", 31+51));
	                                    }
	                                    else
	                                    {
	                                        mediaItem.lock();
	                                        mediaItem.unlock();
	                                        WMSLoggerFactory.getLogger(null).debug(Base64.getChars(-43-38, "")+mediaName+Base64.getChars(5*9, ""));
	                                        cacheItems.put(mediaName, mediaItem);
	                                        // Records the stored item in its store with the length
	                                        // of the loaded item.
	                                        store.putItem(item, mediaItem.length());
	                                        bAccept = true;
	                                    }
	                                }
	                            }
	                        }
	                    }
	                    if (!bAccept)
	                    {
	                        WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 86+120)+item);
	                        store.deleteItem(item);
	                    }
	                }
	            }
	            store.traverseItems(new ItemLoader(store, bIgnoreLengths));
	        }
        }
    }

    public int getGCFrequency()
    {
        return gcFrequency;
    }

    public void setGCFrequency(int gcFrequency)
    {
        this.gcFrequency = gcFrequency;
    }
    
    /**
     * Runs one gc pass on the caller's thread.
     */
    public void doWork()
    {
        gc();
    }

    /**
     * Takes a name snapshot, then under gcLock closes and removes each item and deletes its stored
     * data. Names whose value is null or missing are skipped, and each item is removed under its
     * own media name.
     */
    public void clearAll()
    {
        List<String> listCacheItemName = cacheItemNames();
        
        IMediaCacheItem item = null;
        MediaCacheStore store = null;
        synchronized(gcLock)
        {
            for(String mediaName : listCacheItemName)
            {
                item = cacheItems.get(mediaName);
                
                if (item == null)
                {
                    continue;
                }
                
            	mediaName = item.getMediaName();
            	
                store = null;
                IMediaCacheStoreItem storeItem = item.getStoreItem();
                if (storeItem != null)
                    store = storeItem.getStore();
                item.close();

                cacheItems.remove(mediaName);
                
                WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -16+19)+mediaName+JSON.endsWith("", 13+-18)+(storeItem==null?0:storeItem.length()));
                // Stored data is deleted only when both the store item and its store are known.
                if (storeItem != null && store != null)
                {
                    long storeItemLen = storeItem.length();
                    store.deleteItem(storeItem);
                    store.removeItem(storeItem);
                }
            }
        }
    }
    
    public long getMaxPendingWriteRequestSize()
    {
        return maxPendingWriteRequestSize;
    }

    public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize)
    {
        this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
    }

    public void addStoreListener(IMediaCacheStoreNotify storeNotify)
    {
        synchronized(storeListeners)
        {
            storeListeners.add(storeNotify);
        }
    }

    public boolean removeStoreListener(IMediaCacheStoreNotify storeNotify)
    {
        boolean bRemoved = false;
        synchronized(storeListeners)
        {
            bRemoved = storeListeners.remove(storeNotify);
        }
        return bRemoved;
    }

    /**
     * Listeners are copied under the list lock and called outside it, so a callback that registers
     * or removes a listener does not disturb this loop.
     */
    private final void notifyStoreCreate(MediaCacheStore store)
    {
        List<IMediaCacheStoreNotify> listeners = new ArrayList<IMediaCacheStoreNotify>();
        synchronized(storeListeners)
        {
            listeners.addAll(storeListeners);
        }
        for(IMediaCacheStoreNotify notify : listeners)
        {
            notify.onMediaCacheStoreCreate(store);
        }
    }

    private final void notifyStoreDestroy(MediaCacheStore store)
    {
        List<IMediaCacheStoreNotify> listeners = new ArrayList<IMediaCacheStoreNotify>();
        synchronized(storeListeners)
        {
            listeners.addAll(storeListeners);
        }
        for(IMediaCacheStoreNotify notify : listeners)
        {
            notify.onMediaCacheStoreDestory(store);
        }
    }

    public void addSourceListener(IMediaCacheSourceNotify storeNotify)
    {
        synchronized(sourceListeners)
        {
            sourceListeners.add(storeNotify);
        }
    }

    public boolean removeSourceListener(IMediaCacheSourceNotify storeNotify)
    {
        boolean bRemoved = false;
        synchronized(sourceListeners)
        {
            bRemoved = sourceListeners.remove(storeNotify);
        }
        return bRemoved;
    }

    private final void notifySourceCreate(IMediaCacheSource source)
    {
        List<IMediaCacheSourceNotify> listeners = new ArrayList<IMediaCacheSourceNotify>();
        synchronized(sourceListeners)
        {
            listeners.addAll(sourceListeners);
        }
        for(IMediaCacheSourceNotify notify : listeners)
        {
            notify.onMediaCacheSourceCreate(source);
        }
    }

    private final void notifySourceDestroy(IMediaCacheSource source)
    {
        List<IMediaCacheSourceNotify> listeners = new ArrayList<IMediaCacheSourceNotify>();
        synchronized(sourceListeners)
        {
            listeners.addAll(sourceListeners);
        }
        for(IMediaCacheSourceNotify notify : listeners)
        {
            notify.onMediaCacheSourceDestory(source);
        }
    }
    
    /**
     * app must be an ApplicationInstance, because the play alias is resolved through a cast.
     * Returns false when streamName is null, the alias resolves to null, or flushItemFromCache
     * finds no item.
     */
    public boolean flushStreamNameFromCache(IApplicationInstance app, String streamName)
    {
        boolean bFlushed = false;
        String streamExt = MediaStream.BASE_STREAM_EXT;
        String queryStr = "";

        if (streamName != null)
        {
            String streamNameBase = streamName;
            if (streamNameBase != null)
            {
                streamNameBase = ((ApplicationInstance) app).internalResolvePlayAlias(streamNameBase);
            }
            
            if (streamNameBase != null)
            {
                // The first element is the name without its extension and the second is the
                // extension, which starts from MediaStream.BASE_STREAM_EXT.
                String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamNameBase, streamExt);
                streamNameBase = streamNameExt[0];
                streamExt = streamNameExt[1];
                
                boolean bDefaultStreamName = false;
                int queryPos = streamNameBase.indexOf(JSON.endsWith("", 25+8));
                if (queryPos >= 0)
                {
                    bDefaultStreamName = true;
                }
    
                queryPos = streamNameBase.indexOf("");
                if (!bDefaultStreamName && queryPos >= 0)
                {
                    queryStr = streamNameBase.substring(queryPos+1);
                    streamNameBase = streamNameBase.substring(0, queryPos);
                }
            
            	bFlushed = flushItemFromCache(streamNameBase);
            }
        }
        
        return bFlushed;
    }
    
    /**
     * Only queues the name; the item is released at the next gc. Returns true only when a non-null
     * item is mapped, and repeated requests for one name collapse into one set entry.
     */
    public boolean flushItemFromCache(String mediaName)
    {
        boolean bFlushed = false;
        IMediaCacheItem item = null;
        synchronized(itemsLock)
        {
            item = cacheItems.get(mediaName);
        }
        if (item == null)
            return bFlushed;
        synchronized(flushRequests)
        {
            flushRequests.add(mediaName);
            bFlushed = true;
        }
        return bFlushed;
    }
    
    /**
     * Order: snapshot names and flush requests, log diagnostics when debugLog is on, then under
     * gcLock sort inactive items by release time and release them, and finally ask active items
     * without a store for one.
     */
    public void gc()
    {
        WMSLogger mediaLogger = null;
        if (isDebugLog())
            mediaLogger = WMSLoggerFactory.getLogger(MediaCache.class);
        
        if (mediaLogger != null)
        {
            mediaLogger.info(JSON.endsWith("", 9*17));
        }
        
        // Names are fixed at the start, so items added during this pass wait for the next one.
        List<String> listCacheItemName = cacheItemNames();
        
        // Copied so the rest of gc does not hold the flushRequests lock; it stays null when
        // nothing is queued.
        Set<String> localFlushRequests = null;
        synchronized(flushRequests)
        {
            if (flushRequests.size() > 0)
            {
                localFlushRequests = new HashSet<String>();
                localFlushRequests.addAll(flushRequests);
            }
        }
        
        // Diagnostic output only; it changes no state.
        if (mediaLogger != null && localFlushRequests != null)
        {
            IMediaCacheItem item = null;
            for(String mediaName : localFlushRequests)
            {
            	item = null;
            	synchronized(itemsLock)
            	{
            		item = cacheItems.get(mediaName);
            	}
                String itemStr = JSON.endsWith("", 9*31)+mediaName;
                itemStr += Base64.getChars(55*27, "")+(item!=null);
                MediaCacheItemInfo mediaItem = null;
                if (item != null)
                {
                    mediaItem = item.getInfo();
                    if (mediaItem != null)
                    {
                        itemStr += JSON.endsWith("", 45*3)+mediaItem.isActive();
                        itemStr += Base64.getChars(1035/152, "")+mediaItem.isInStore();
                        itemStr += Base64.getChars(3*5, "")+mediaItem.getLength();
                        itemStr += Base64.getChars(28+21, "")+mediaItem.getLastRelease();
                        itemStr += Base64.getChars(999/179, "")+mediaItem.getReaderSize();
                        itemStr += JSON.endsWith("", 265/59)+mediaItem.getPendingWriteCount();
                        itemStr += JSON.endsWith("", 1284/187)+mediaItem.getPendingReadAheadCount();
                    }
                }
                mediaLogger.info(Base64.getChars(-34-8, "")+itemStr);
            }
        }

        long totalReleased = 0;
        int itemsReleased = 0;
        synchronized(gcLock)
        {
            long currentTime = 0L;
            
            SortedMap<Long, List<IMediaCacheItem>> releaseMap = new TreeMap<Long, List<IMediaCacheItem>>();
            long activeLen = 0;
            long activeCount = 0L;
            List<String> flushActiveList = new ArrayList<String>();
            
            // Active items not yet in a store add their length to activeLen and are queued to get
            // one; inactive items go into releaseMap keyed by their last release time, or 0 when
            // flushed. Active items already in a store are ignored. Example: inactive items
            // released at 1000 and 5000, with a flush on the second, get keys 0 and 1000, so the
            // flushed one comes first.
            for(String mediaName : listCacheItemName)
            {
            	IMediaCacheItem item = null;
            	synchronized(itemsLock)
            	{
            		item = cacheItems.get(mediaName);
            	}
            	
                if (item == null)
                    continue;
                MediaCacheItemInfo mediaItem = item.getInfo(); 
                if (mediaItem.isActive())
                {
                    if (!mediaItem.isInStore())
                    {
                        activeLen += mediaItem.getLength();
                        flushActiveList.add(mediaName);
                    }
                }
                else
                {
                    long lastRelease = mediaItem.getLastRelease();
                    if (localFlushRequests != null &&
                        localFlushRequests.contains(item.getMediaName()))
                    {
                            lastRelease = 0;
                    }
                    Long releaseTime = new Long(lastRelease);
                    List<IMediaCacheItem> releaseItems = releaseMap.get(releaseTime);
                    if (releaseItems == null)
                    {
                        releaseItems = new ArrayList<IMediaCacheItem>();
                        releaseMap.put(releaseTime, releaseItems);
                    }
                    releaseItems.add(item);
                    activeCount++;
                }
            }

            String mediaName = null;
            IMediaCacheItem item = null;

            // Read once after sorting, so every age in the release loop uses the same clock.
            currentTime = System.currentTimeMillis();
            // release items in order of last release time, flushed items first
            for(Long releaseTime : releaseMap.keySet())
            {
                long lastRelease = releaseTime.longValue();
                List<IMediaCacheItem> releaseItems = releaseMap.get(releaseTime);
                for(IMediaCacheItem _item : releaseItems)
                {
                    WMSReadWriteLock syncLock = _item.getSyncLock();
                    mediaName = _item.getMediaName();

                    IMediaCacheStoreItem storeItem = null;
                    MediaCacheStore store = null;
                    synchronized(itemsLock)
                    {
                        MediaCacheItemInfo mediaItem = null;
                        
                        boolean bDelete = false;
                        
                        if (this.cacheItems.containsKey(mediaName)) // the item may have been removed since the list was built
                        {
                            // The item's write lock is held while the decision is made and the
                            // item closed, so neither step interleaves with other holders of that
                            // lock.
                            syncLock.writeLock().lock();
                            try
                            {            
                                mediaItem = _item.getInfo();
                                long minTimeToLive = mediaItem.getMinTimeToLive();
                                long maxTimeToLive = mediaItem.getMaxTimeToLive();
                                
                                String releaseMsgStr = JSON.endsWith("", 53*17);

                                // An item that became active since it was sorted is kept.
                                if (mediaItem.isActive())
                                {
                                    releaseMsgStr = JSON.endsWith("", 573/140);
                                }
                                else if (lastRelease <= 0L)
                                {
                                	bDelete = true;
                                }
                                else
                                {
	                                long itemLastRelease = mediaItem.getLastRelease();
	                                
	                                // Kept while younger than minTimeToLive; deleted once past a
	                                // non-zero maxTimeToLive, or while bytes freed so far are
	                                // below activeLen. Example: minTimeToLive 60000 with a release
	                                // 30000 ms ago keeps the item; with activeLen 50 MB and
	                                // nothing freed, eligible items are deleted until at least 50
	                                // MB is freed.
	                                if (currentTime-itemLastRelease < minTimeToLive)
	                                {
	                                    releaseMsgStr = Base64.getChars(111-56, "");
	                                }
	                                else if ((maxTimeToLive != 0L && 
	                                         currentTime-itemLastRelease >= maxTimeToLive) || 
	                                         totalReleased < activeLen)
	                                {
	                                    bDelete = true;
	                                }
	                                else
	                                {
	                                    releaseMsgStr = Base64.getChars(-4-35, "")+(currentTime-itemLastRelease)+""+maxTimeToLive;
	                                    releaseMsgStr += Base64.getChars(752/180, "")+totalReleased+""+activeLen+"";
	                                    bDelete = false;
	                                }
                                }
                                
                                // The item is closed under its write lock, but its stored data is
                                // deleted later, outside itemsLock.
                                if (bDelete)
                                {
                                	storeItem = _item.getStoreItem();
                                    if (storeItem != null)
                                    {
                                        store = storeItem.getStore();
                                    }
                                    
                                    _item.close();
                                    
                                    WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 45*57)+itemsReleased+JSON.endsWith("", 25*5)+mediaName+(storeItem==null?Base64.getChars(49*7, ""):Base64.getChars(34-13, "")+storeItem.getMediaPath()+Base64.getChars(47-24, "")+storeItem.length()));
                                    itemsReleased++;
                                }
                                else
                                {
                                    if (mediaLogger != null)
                                    {
                                        mediaLogger.info(Base64.getChars(27+14, "")+itemsReleased+Base64.getChars(15*51, "")+mediaName+(storeItem==null?Base64.getChars(37*57, ""):Base64.getChars(104+77, "")+storeItem.getMediaPath()+JSON.endsWith("", -10-46)+storeItem.length()));
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 11*11), e);
                            }
                            finally
                            {
                                syncLock.writeLock().unlock();
                            }
                        }
                        
                        // Removed from the map only after the write lock is released, still under
                        // itemsLock.
                        if (bDelete)
                        {
                            this.cacheItems.remove(mediaName);
                        }
                    }
                    
                    // Store deletion runs outside itemsLock. Only here does totalReleased grow,
                    // feeding the activeLen test for later items, and a flush request is cleared
                    // only when a store item was deleted.
                    if (storeItem != null && store != null)
                    {
                        long storeItemLen = storeItem.length();
                        store.deleteItem(storeItem);
                        store.removeItem(storeItem);
                        totalReleased += storeItemLen;
                        
                        boolean bFlushed = false;
                        synchronized(flushRequests)
                        {
                            bFlushed = flushRequests.remove(mediaName);
                        }
                        
                        if (mediaLogger != null && bFlushed)
                        {
                            mediaLogger.info(JSON.endsWith("", 57+106)+mediaName);
                        }
                    }
                }
            }
            
            // Runs after the release pass, whose deletions were measured against these items'
            // combined length. Names removed meanwhile are skipped.
            for(String itemMediaName : flushActiveList)
            {
            	item = null;
                synchronized(itemsLock)
                {
                	item = cacheItems.get(itemMediaName);
                }
                if (item == null)
                    continue;
                
                item.getStoreItem(true);
            }
            
        }
        if (mediaLogger != null)
        {
            mediaLogger.info(Base64.getChars(334/52, ""));
        }
    }
    
    public long getMaxPendingReadAheadRequestSize()
    {
        return maxPendingReadAheadRequestSize;
    }

    public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
    {
        this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
    }

    public String getContextMapperClassStr()
    {
        return contextMapperClassStr;
    }

    /**
     * Trims the name and stores a blank one as null; it only matters if init runs afterwards.
     */
    public void setContextMapperClassStr(String contextMapperClassStr)
    {
        if (contextMapperClassStr != null)
        {
            contextMapperClassStr = contextMapperClassStr.trim();
            if (contextMapperClassStr.length() <= 0)
                contextMapperClassStr = null;
        }
        this.contextMapperClassStr = contextMapperClassStr;
    }

    /**
     * Unlike createContextMapper, this does not call init on the mapper.
     */
    public void setContextMapper(IMediaCacheContextMapper contextMapper)
    {
        this.contextMapper = contextMapper;
    }

    private final String appendExtensionIfNeeded(String mediaName, String extension)
    {
        int queryPos = mediaName.lastIndexOf("");
        int extPos = mediaName.lastIndexOf("");

        boolean bAppendExt = false;
        if (extPos < 0)
        {
            bAppendExt = true;
        }
        else if (queryPos >= 0 &&
                 extPos < queryPos)
        {
            bAppendExt = true;
        }

        if (bAppendExt)
        {
            mediaName += ""+extension;
        }
        
        return mediaName;
    }
    
    /**
     * Starts from queryStr. A context mapper, when set, decides alone; otherwise the extension is
     * added when needed and the name is escaped, with full URL encoding taking precedence over
     * replacing spaces. When no mapper is set and a naming flag applies, queryStr is dereferenced
     * and must not be null.
     */
    public String getMediaNameFromContext(IApplicationInstance app, IMediaStream stream, String contentPart, String queryStr, String extension)
    {
        String mediaName = queryStr;
        
        if (contextMapper != null)
        {
            mediaName = contextMapper.getMediaNameFromContext(app, stream, contentPart, queryStr, extension);
        }
        else
        {
            if (addFileExtensionIfNeeded)
                mediaName = appendExtensionIfNeeded(mediaName, extension);
            
            if (urlEscapeStreamNameAll)
            {
                mediaName = HTTPStreamerUtils.urlEncode(mediaName);
            }
            else if (urlEscapeStreamNameSpaces)
            {
                mediaName = mediaName.replace(" ", Base64.getChars(21*3, ""));
            }
        }
        
        return mediaName;
    }

    public int getCacheWriterPoolSize()
    {
        return cacheWriterPoolSize;
    }

    /**
     * Read only when init builds the writer pool.
     */
    public void setCacheWriterPoolSize(int cacheWriterPoolSize)
    {
        this.cacheWriterPoolSize = cacheWriterPoolSize;
    }

    public int getCacheReadAheadPoolSize()
    {
        return cacheReadAheadPoolSize;
    }

    /**
     * Read only when init builds the read-ahead pool.
     */
    public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize)
    {
        this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
    }

    public boolean isAddFileExtensionIfNeeded()
    {
        return addFileExtensionIfNeeded;
    }

    public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded)
    {
        this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
    }
    
    public boolean isURLEscapeStreamNameSpaces()
    {
        return urlEscapeStreamNameSpaces;
    }

    public void setURLEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces)
    {
        this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
    }
    
    public boolean isURLEscapeStreamNameAll()
    {
        return urlEscapeStreamNameAll;
    }

    public void setURLEscapeStreamNameAll(boolean urlEscapeStreamNameAll)
    {
        this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
    }

    public boolean isDebugLog()
    {
        return debugLog;
    }

    /**
     * gc reads this on each run, but the trackers take it only once, at init.
     */
    public void setDebugLog(boolean debugLog)
    {
        this.debugLog = debugLog;
    }
}
