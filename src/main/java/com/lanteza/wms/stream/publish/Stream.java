/*
 * Drives one published stream from an in-memory playlist of PlaylistItem entries. A background
 * worker (run) starts each item by building a publishing provider, then calls the provider's play
 * until it reports it has nothing more to send. Callers get an instance through createInstance,
 * which makes a Publisher and publishes the stream name, then queue items with play or
 * addToPlaylist; the first successful add starts the worker. The playlist, currentItem, nextItem,
 * provider, publisher and closed are shared between callers and the worker and are read or changed
 * under the lock object, while listener callbacks and provider calls run outside it. Navigation
 * methods only set nextItem, which the worker picks up on its next pass. close or closeAndWait
 * sets closed, after which the worker clears the playlist, closes the provider, and unpublishes
 * and closes the publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class that represents a stream in the publisher flow.
 */
public class Stream implements Runnable
{
	/**
	 * When true, startItem logs each item as it starts.
	 */
	private boolean switchLog = true;
	private Publisher publisher = null;
	private IPublishingProvider provider = null;
	private String streamName = null;
	private boolean closed = false;
	private Thread thread = null;
	private boolean threadRunning = false;
	/**
	 * Each item's index equals its list position; the add and remove methods renumber items after
	 * every change so the worker's index + 1 step finds the right follower.
	 */
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	/**
	 * The item the worker is playing; null before the first start and after a non-repeating
	 * playlist ends.
	 */
	private PlaylistItem currentItem = null;
	/**
	 * A requested jump target, set by the navigation methods and consumed and cleared by the
	 * worker at the top of its loop.
	 */
	private PlaylistItem nextItem = null;
	/**
	 * When true, the worker wraps from the last item back to the first.
	 */
	private boolean repeat = true;
	/**
	 * Milliseconds the worker sleeps between provider play calls and while idle; attach can
	 * replace the default of 75 with an application stream property.
	 */
	private int pollingInterval = 75;
	/**
	 * Guards the shared playlist and playback state; the listener list uses its own monitor
	 * instead.
	 */
	private Object lock = new Object();
	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
	/**
	 * True at construction and after play(..., true), so the worker starts the first item even
	 * when repeat is false; the worker clears it after it starts an item.
	 */
	private boolean restartPending = true;
	private boolean sendOnMetadata = false;
	/**
	 * When false, item start and length are seconds and are multiplied by 1000; when true they are
	 * used as milliseconds.
	 */
	private boolean timesInMilliseconds = false;
	private long startLiveOnPreviousBufferTime = 4100;
	private boolean startLiveOnPreviousKeyFrame = false;
	/**
	 * Added to the publisher's max timecode before it is handed to the next provider, but only
	 * when that timecode is positive.
	 */
	private int timeOffsetBetweenItems = 0;
	private boolean moveToNextIfLiveStreamMissing = true;
	private boolean unpublishOnEnd = false;
	private double vodSpeed = 1.0;
	/**
	 * Wall-clock time of the last wrap to the first item, or -1 before any wrap; used to throttle
	 * wraps that come too close together.
	 */
	private long lastWrapTime = -1;
	
	public Stream()
	{
		
	}
	
	public static Stream createInstance(IVHost vhost, String appInstanceName, String streamName)
	{
	    // Delegates with a fixed media stream name.
	    return createInstance(vhost, appInstanceName, Base64.getChars(-29 - -3, ""), streamName);
	}
	 
    /**
     * Returns null when Publisher.createInstance gives null; otherwise the stream name is already
     * published before any item is queued.
     */
    public static Stream createInstance(IVHost vhost, String appInstanceName, String mediaStreamName, String streamName)
	{
		Stream stream = null;
		Publisher publisher = Publisher.createInstance(vhost, appInstanceName, mediaStreamName);
		if (publisher != null)
		{
			stream = new Stream();
			stream.attach(publisher, streamName);
		}
		return stream;
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Same as the other factories, but the Publisher is built from an existing application
	 * instance.
	 */
	public static Stream createInstance(IApplicationInstance appInstance, String streamName)
	{
		Stream stream = null;
		Publisher publisher = Publisher.createInstance(appInstance);
		if (publisher != null)
		{
			stream = new Stream();
			stream.attach(publisher, streamName);
		}
		return stream;
	}
	
	/**
	 * Must run before the worker starts, since run and startItem read publisher and streamName;
	 * the integer property falls back to the current polling interval when it is not set.
	 */
	private final void attach(Publisher publisher, String streamName)
	{
		pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(Base64.getChars(-51 - 23, ""), pollingInterval);
		
		this.streamName = streamName;
		this.publisher = publisher;
		this.publisher.publish(this.streamName);
	}
	
	/**
	 * Each pass picks the item to start under the lock, notifies stop for the item it replaces,
	 * starts the new one, then calls the provider's play once and, when that returns false,
	 * advances to the following item. The loop exits when closed is seen under the lock or the
	 * thread is interrupted, then tears down.
	 */
	public void run()
	{
		try
		{
			while (true)
			{
				PlaylistItem nextItem = null, oldItem = null;
				boolean sleep = false;
				
				// Decide if we are starting the next item or waiting for the next item to end
				synchronized(lock)
				{
					// A requested jump takes priority over normal progression.
					if (this.nextItem != null)
					{
						nextItem = this.nextItem;
						oldItem = currentItem;
						currentItem = nextItem;
						this.nextItem = null;
					}
					else if (currentItem == null)
					{
						if (playlist.size() > 0)
						{
							// With no current item, the first item is restarted only after a fresh
							// play request or when repeating; otherwise the worker idles until a
							// jump or a replacing play arrives.
							if (restartPending || repeat)
							{
								nextItem = playlist.get(0);
								oldItem = currentItem;
								currentItem = nextItem;
							}
							else
							{
								sleep = true;
							}
						}
						else
						{
							sleep = true;
						}
					}
				}
				
				// Listener calls, here and elsewhere, happen outside the lock.
				if (oldItem != null)
					notifyItemStop(oldItem);
				
				// Once closed, no new item is started, but the pass still reaches the closed check
				// below so the loop can exit.
				if (!closed)
				{
					if (sleep)
					{
						Thread.sleep(pollingInterval);
						continue;
					}
					
					if (nextItem != null)
						startItem(nextItem);
					// Cleared after each pass that does not sleep, so once a non-repeating
					// playlist ends the worker idles instead of replaying from item 0.
					restartPending = false;
				}
				
				IPublishingProvider localProvider = null;
				Publisher localPublisher = null;
				
				// Snapshots provider and publisher so play runs outside the lock and a provider
				// swapped by a later startItem does not affect this call.
				synchronized(lock)
				{
					
					if (closed)
						break;

					localProvider = provider;
					localPublisher = publisher;
				}
				
				if (localPublisher != null && localProvider != null)
				{
					// A false result means the current item is finished; the stream's direct
					// messages are processed on every pass, whatever play returned.
					boolean played = localProvider.play(localPublisher);
					((MediaStream)localPublisher.getStream()).processSendDirectMessages();
					if (!played)
					{
						nextItem = null;
						oldItem = null;
						synchronized(lock)
						{
							if (currentItem != null)
							{
								// Example: current index 2 in a 3-item list gives nextIndex 3,
								// past the end, so the worker wraps to item 0 when repeating, or
								// stops.
								int nextIndex = currentItem.getIndex() + 1;
								long sleepFor = 0;
								long now = System.currentTimeMillis();
								if (nextIndex >= playlist.size())
								{
									if (playlist.size() > 0 && repeat)
									{
										// Example with a 75 ms interval: wraps at 1000 and 1040
										// differ by 40, which is under 75, so the worker sleeps 75
										// ms, and this sleep runs while the lock is held.
										if (lastWrapTime >= 0 && now - lastWrapTime < pollingInterval)
										{
											sleepFor = pollingInterval;
										}
										lastWrapTime = now;
										nextItem = playlist.get(0);
										oldItem = currentItem;
										currentItem = nextItem;
									}
									else
									{
										// End of a non-repeating playlist: currentItem becomes
										// null so the next pass idles; with unpublishOnEnd the
										// worker also exits and unpublishes.
										oldItem = currentItem;
										currentItem = null;
										if (unpublishOnEnd)
											closed = true;
									}
								}
								else
								{
									nextItem = playlist.get(nextIndex);
									oldItem = currentItem;
									currentItem = nextItem;
								}
								if (sleepFor > 0)
									Thread.sleep(sleepFor);
							}
						}
						if (oldItem != null)
							notifyItemStop(oldItem);
						if (nextItem != null)
							startItem(nextItem);
					}
					else
						Thread.sleep(pollingInterval);
				}
				else
					Thread.sleep(pollingInterval);
			}
		}
		catch (InterruptedException e){closed = true;}
		
		// References are detached and threadRunning is cleared under the lock so closeAndWait sees
		// the exit; the provider and publisher are closed afterwards outside the lock.
		IPublishingProvider localProvider = null;
		Publisher localPublisher = null;
		synchronized(lock)
		{
			localProvider = provider;
			localPublisher = publisher;

			playlist.clear();
			provider = null;
			publisher = null;
			playlist = null;
			threadRunning = false;
		}
		
		if (localProvider != null)
			localProvider.close();
		
		if (localPublisher != null)
		{
			localPublisher.unpublish();
			localPublisher.close();
		}
	}
	
	/**
	 * Get copy of current playlist
	 */
	public List<PlaylistItem> getPlaylist()
	{
		// The returned list is detached from the internal one, but it holds the same PlaylistItem
		// objects.
		List<PlaylistItem> copy = new ArrayList<PlaylistItem>();
		synchronized(lock)
		{
			copy.addAll(playlist);
		}
		return copy;
	}
	
	/**
	 * Get the current item being sent
	 */
	public PlaylistItem getCurrentItem()
	{
		PlaylistItem item;
		synchronized(lock)
		{
			item = currentItem;
		}
		return item;
	}
	
	/**
	 * Add the media name, start and length to the internal playlist.  If needed, this method starts the publish thread.
	 * @param name
	 * @param start
	 * @param length
	 * @param replaceCurrent
	 * @return true if added to playlist
	 */
	public boolean play(String name, int start, int length, boolean replaceCurrent)
	{
		boolean createThread = false;
		PlaylistItem current = null;
		synchronized (lock)
		{
			if (closed)
				return false;
			
			// Replacing clears the list and drops the current item so that, with restartPending
			// set, the worker starts the new first item; the dropped item's stop is notified
			// below.
			if (replaceCurrent)
			{
				playlist.clear();
				current = currentItem;
				currentItem = null;
				restartPending = true;
			}
			
			// The new item's index is its position at the end of the list.
			int index = playlist.size();
			playlist.add(new PlaylistItem(name, start, length, index));
			
			// thread is never reset to null, so only the first successful add on an instance
			// creates the worker, and it is started outside the lock.
			if (thread == null)
			{
				thread = new Thread(this);
				threadRunning = true;
				createThread = true;
			}
		}
		
		if (current != null)
			notifyItemStop(current);
		if (createThread)
			thread.start();

		return true;
	}
	
	/**
	 * Add the media name, start and length at the index; if index is < 0 then it is inserted at 0.  If index is > the size of the playlist, it is inserted at the end of the playlist.
	 * @param index
	 * @param name
	 * @param start
	 * @param length
	 * @return true if added to playlist
	 */
	public boolean addToPlaylist(int index, String name, int start, int length)
	{
		boolean createThread = false;
		synchronized(lock)
		{
			if (closed)
				return false;
			
			// Example: index -3 becomes 0, and index 10 with 4 items becomes 4, which appends.
			if (index < 0)
				index = 0;
			else if (index > playlist.size())
				index = playlist.size();

			playlist.add(index, new PlaylistItem(name, start, length, index));
			
			int count = playlist.size();
			// Renumbers from the insertion point, since every later item moved up by one.
			for(int i = index;i < count; i++)
			{
				playlist.get(i).setIndex(i);
			}

			if (thread == null)
			{
				thread = new Thread(this);
				threadRunning = true;
				createThread = true;
			}
		}
		
		if (createThread)
			thread.start();

		return true;
	}
	
	/**
	 * Add the media name, start and length after the anchor name.  If the anchor is not found, then returns false.
	 * @param anchorName
	 * @param name
	 * @param start
	 * @param length
	 * @return true if added to playlist
	 */
	public boolean addToPlaylist(String anchorName, String name, int start, int length)
	{
		boolean createThread = false;
		boolean added = false;
		synchronized(lock)
		{
			// Finds the first item named anchorName; with duplicate names, the new item goes after
			// the first match.
			int count = playlist.size();
			int index = 0;
			for(;index < count; index++)
			{
				if (playlist.get(index).getName().equals(anchorName))
					break;
			}
			
			// index equal to count means no match: nothing is added, no worker is started and
			// false is returned.
			if (index < count)
			{
				index += 1;
				playlist.add(index, new PlaylistItem(name, start, length, index));
				added = true;

				// re-adjust all the indexes after the changed item
				count = playlist.size();
				for(int i = index;i < count; i++)
				{
					playlist.get(i).setIndex(i);
				}

				if (thread == null)
				{
					thread = new Thread(this);
					threadRunning = true;
					createThread = true;
				}
			}
		}
		
		if (createThread)
			thread.start();

		return added;
	}
	
	/**
	 * Remove the media name and start at the index.  If the current item or next item matches the index, then this method won't remove that entry from the playlist.
	 * @param index
	 * @return true if the item is removed from the playlist
	 */
	public boolean removeFromPlaylist(int index)
	{
		boolean removed = false;
		synchronized(lock)
		{
			// -1 stands for "none", so it never matches a valid index.
			int indexOfCurrent = currentItem == null ? -1 : currentItem.getIndex();
			int indexOfNext = nextItem == null ? -1 : nextItem.getIndex();
			int count = playlist.size();
			
			if (index < count)
			{
				PlaylistItem item = playlist.get(index);
				// The playing item and a pending jump target are kept; the call logs a warning and
				// returns false instead.
				if (index != indexOfCurrent && index != indexOfNext)
				{
					playlist.remove(index);
					removed = true;
				}
				else
					WMSLoggerFactory.getLogger(Stream.class).warn(JSON.endsWith("", 35 * 23) + index + Base64.getChars(762 / 187, "") + item.getName());
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(JSON.endsWith("", 576 / 83) + index + Base64.getChars(25 - -6, "") + playlist.size());

			if (removed)
			{
				// re-adjust all the indexes after the changed item
				count = playlist.size();
				// Renumbers from the removed position, since every later item moved down by one.
				for(int i = index;i < count; i++)
				{
					playlist.get(i).setIndex(i);
				}
			}
		}
		
		return removed;
	}
	
	/**
	 * Remove the media name and start from the internal playlist.  If the current or next item matches, then this method won't remove that entry from the playlist.
	 * @param name
	 * @return true if the item is removed from the playlist
	 */
	public boolean removeFromPlaylist(String name)
	{
		boolean removed = false;
		synchronized(lock)
		{
			int indexOfCurrent = currentItem == null ? -1 : currentItem.getIndex();
			int indexOfNext = nextItem == null ? -1 : nextItem.getIndex();
			List<PlaylistItem> toRemove = new ArrayList<PlaylistItem>();
			
			// Matches are collected first and removed in one step, because removing while
			// iterating this list would throw ConcurrentModificationException.
			for(PlaylistItem item : playlist)
			{
				if (item.getName().equals(name))
				{
					int index = item.getIndex();
					if (index != indexOfCurrent && index != indexOfNext)
					{
						toRemove.add(item);
						removed = true;
					}
					else
						WMSLoggerFactory.getLogger(Stream.class).warn(Base64.getChars(7 + 95, "") + index + Base64.getChars(124 - 113, "") + item.getName());
				}
			}

			if (removed)
			{
				playlist.removeAll(toRemove);
				
				// re-adjust all the indexes after the changed item
				int count = playlist.size();
				// Renumbers the whole list, since matches can sit anywhere in it.
				for(int i = 0;i < count; i++)
				{
					playlist.get(i).setIndex(i);
				}
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.getChars(9 * 61, "") + name);
		}
		
		return removed;
	}
	
	/**
	 * Parse the playlist file and add the items to the internal playlist.  If needed, this method starts the publish thread.
	 * @param filePath the playlist file path
	 * @return true if added to playlist
	 */
	public boolean play(String filePath)
	{
		try
		{
			File fXmlFile = new File(filePath);
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// never resolve external entities or load external DTDs
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document doc = documentBuilder.parse(fXmlFile);
		
			doc.getDocumentElement().normalize();
		
			// The root attribute sets repeat only when it matches one of two values, ignoring
			// case; an empty or other value leaves repeat unchanged.
			String repeatStr = doc.getDocumentElement().getAttribute(Base64.getChars(652 / 98, ""));
			if(repeatStr.length() > 0)
			{
				synchronized(lock)
				{
					if(repeatStr.equalsIgnoreCase(Base64.getChars(29 + 104, "")))
						repeat = true;
					else if(repeatStr.equalsIgnoreCase(JSON.endsWith("", 79 + 9)))
						repeat = false;
				}
			}
			
			NodeList list = doc.getElementsByTagName(Base64.getChars(82 + 19, ""));
			// No matching elements means nothing is queued and false is returned.
			if(list.getLength() == 0)
				return false;
			
			for(int s = 0; s < list.getLength(); s++)
			{
				Node node = list.item(s);
				if(node.getNodeType() == Node.ELEMENT_NODE)
				{
					Element element = (Element) node;
					String name = element.getAttribute(Base64.getChars(9 * 43, ""));
					String startStr = element.getAttribute(JSON.endsWith("", 12 + 57));
					String lengthStr = element.getAttribute(JSON.endsWith("", 11 * 35));
					// A missing start gives 0 and a missing length gives -1, which startItem
					// treats as no duration limit because it applies a length only when it is
					// above 0.
					int start = startStr.length() > 0 ? Integer.parseInt(startStr) : 0;
					int length = lengthStr.length() > 0 ? Integer.parseInt(lengthStr) : -1;
					// The first element replaces the current playlist and later ones append; a
					// failure stops parsing with earlier items still queued.
					if (!play(name, start, length, s == 0))
						return false;
				}
			}
		}
		
		catch(Exception e)
		{
			// Any parse, file or number-format error returns false; items added before the error
			// stay in the playlist.
			return false;
		}
		
		return true;
	}
	
	/**
	 * Close and exit the thread
	 */
    public void close()
    {
		// Only sets the flag; the worker notices it at its next closed check, after the current
		// play call or sleep returns.
		synchronized (lock)
		{
	    	closed = true;
		}
    }
    
    /**
     * Close and wait up to 3 seconds for the thread to exit
     */
    public void closeAndWait()
    {
    	long now = 0;
    	boolean isRunning = false;
		synchronized (lock)
		{
	    	closed = true;
	    	isRunning = threadRunning;
		}
    	
    	now = System.currentTimeMillis();
    	if (isRunning)
    	{
    	    while (true)
    	    {
    	    	synchronized (lock)
    	    	{
    	    		isRunning = threadRunning;
    	    	}
    	    	
    	    	// Polls every millisecond until the worker clears threadRunning or more than 3000
    	    	// ms have passed, and returns either way.
    	    	if (System.currentTimeMillis() - now > 3000 || !isRunning)
    	    		break;
    	    	
    	    	try{Thread.sleep(1);}catch(Exception e) {}
    	    }
    	}
    }

	public String getName()
	{
		String name;
		synchronized (lock)
		{
			name = streamName;
		}
		return name;
	}
	
	public boolean getRepeat()
	{
		synchronized (lock)
		{
			return repeat;
		}
	}

	public void setRepeat(boolean repeat)
	{
		synchronized (lock)
		{
			this.repeat = repeat;
		}
	}
	
	/**
	 * Only requests a jump; the worker starts that item on its next pass.
	 */
	public void play(int index)
	{
		Object lock = this.lock;
		synchronized (lock)
		{
			if (closed)
				return;
			
			// Example: index 5 in a 3-item list selects item 2; a negative remainder such as -1
			// fails the range check and nothing changes.
			index = index % playlist.size();
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}

	public void next(int count)
	{
		Object lock = this.lock;
		synchronized (lock)
		{
			if (closed)
				return;
			
			int nextIndex = 0;
			// With no current item the target is the first item; example: current 2, count 2, size
			// 3 gives (2 + 2) % 3 = 1.
			if (currentItem != null)
				nextIndex = (currentItem.getIndex() + count) % playlist.size();
			if (nextIndex >= 0 && nextIndex < playlist.size())
				nextItem = playlist.get(nextIndex);
		}
	}

	public void next()
	{
		Object lock = this.lock;
		synchronized (lock)
		{
			if (closed)
				return;
			
			int nextIndex = 0;
			// From the last item this wraps to item 0.
			if (currentItem != null)
				nextIndex = (currentItem.getIndex() + 1) % playlist.size();
			if (nextIndex >= 0 && nextIndex < playlist.size())
				nextItem = playlist.get(nextIndex);
		}
	}
	
	public void previous()
	{
		Object lock = this.lock;
		synchronized (lock)
		{
			if (closed)
				return;
			
			int previousIndex = 0;
			if (currentItem != null)
			{
				// From item 0 this wraps to the last item; example: size 4, current 0 gives 3.
				previousIndex = currentItem.getIndex() - 1;
				if (previousIndex < 0)
					previousIndex = playlist.size() - 1;
			}
			else
				previousIndex = playlist.size() - 1;
			if (previousIndex >= 0 && previousIndex < playlist.size())
				nextItem = playlist.get(previousIndex);
		}
	}
	
    public void previous(int count)
    {
		Object lock = this.lock;
		synchronized (lock)
		{
			if (closed)
				return;
			
			int previousIndex = 0;
			if (currentItem != null)
			{
				// A step below zero lands on the last item instead of wrapping by the remainder;
				// example: current 1, count 3, size 5 gives -2, so item 4.
				previousIndex = currentItem.getIndex() - count;
				if (previousIndex < 0)
					previousIndex = playlist.size() - 1;
			}
			else
				previousIndex = playlist.size() - 1;
			if (previousIndex >= 0 && previousIndex < playlist.size())
				nextItem = playlist.get(previousIndex);
		}
    }
	
	/**
	 * Runs only on the worker thread: builds a provider from the item's start value, swaps it in,
	 * closes the previous provider and notifies listeners.
	 */
	private final void startItem(PlaylistItem item)
	{
		long now = System.currentTimeMillis();
		IPublishingProvider newProvider = null;
		Publisher localPublisher = null;
		synchronized (lock)
		{
			localPublisher = publisher;
		}
		
		if (localPublisher != null && item != null)
		{
			String streamname = localPublisher.getAppInstance().getContextStr() + "" + streamName;
			String name = item.getName();
			int start = item.getStart();
			int length = item.getLength();
			int index = item.getIndex();
			// The publisher's max timecode, plus the gap when it is positive, is handed to the new
			// provider.
			long maxTimecode = localPublisher.getMaxTimecode();
			if (maxTimecode > 0)
				maxTimecode += timeOffsetBetweenItems;
			
			// start picks the source: -2 or lower is a live stream, -1 is a media reader with no
			// seek, and 0 or more is a media reader that seeks when start is above 0.
			if (start <= -2)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(JSON.endsWith("", -51 - 47) + streamname + Base64.getChars(3 * 29, "") + index + JSON.endsWith("", 761 / 157) + name + Base64.getChars(48 - 45, "") + start + Base64.getChars(44 - -22, "") + length);

				newProvider = new PublishingProviderLive(localPublisher, maxTimecode, item.getName());
				((PublishingProviderLive)newProvider).setStartOnPreviousBufferTime(startLiveOnPreviousBufferTime);
				((PublishingProviderLive)newProvider).setStartOnPreviousKeyFrame(startLiveOnPreviousKeyFrame);
				((PublishingProviderLive)newProvider).setStopIfStreamMissing(moveToNextIfLiveStreamMissing);
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(now);
				// A length of 0 or less leaves the duration unset; example: length 10 in seconds
				// gives 10000.
				if (length > 0)
					newProvider.setDuration(length * (timesInMilliseconds ? 1 : 1000));
			}
			else if (start == -1)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.getChars(43 * 45, "") + streamname + Base64.getChars(36 - 38, "") + index + Base64.getChars(9 + 39, "") + name + Base64.getChars(51 * 57, "") + start + Base64.getChars(45 * 5, "") + length);

				newProvider = new PublishingProviderMediaReader(localPublisher, maxTimecode, item.getName());
				((PublishingProviderMediaReader)newProvider).setSpeed(vodSpeed);
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(now);
				if (length > 0)
					newProvider.setDuration(length * (timesInMilliseconds ? 1 : 1000));
			}
			else
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(JSON.endsWith("", 54 - -36) + streamname + JSON.endsWith("", 9 * 3) + index + Base64.getChars(76 - 44, "") + name + Base64.getChars(57 * 37, "") + start + JSON.endsWith("", 51 - -8) + length);

				newProvider = new PublishingProviderMediaReader(localPublisher, maxTimecode, item.getName());
				((PublishingProviderMediaReader)newProvider).setSpeed(vodSpeed);
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(now);
				if (start > 0)
					newProvider.seek(start * (timesInMilliseconds ? 1 : 1000));
				if (length > 0)
					newProvider.setDuration(length * (timesInMilliseconds ? 1 : 1000));
			}
		}
		
		// With no publisher or no item, newProvider stays null; the old provider is still closed
		// and replaced by null, so run skips play and sleeps.
		IPublishingProvider oldProvider = null;
		synchronized (lock)
		{
			oldProvider = this.provider;
			this.provider = newProvider;
		}
		
		if (oldProvider != null)
			oldProvider.close();
		
		// Listeners are notified even when no provider was built.
		notifyItemStart(item);
	}
	
	public int getPollingInterval()
	{
		return pollingInterval;
	}

	public void setPollingInterval(int pollingInterval)
	{
		// Read by the worker on every sleep, so a change applies from the next wait.
		this.pollingInterval = pollingInterval;
	}
	
	public Publisher getPublisher()
	{
		Publisher publisher;
		synchronized (lock)
		{
			publisher = this.publisher;
		}
		return publisher;
	}
	
	public void addListener(IStreamActionNotify listener)
	{
		// The listener list has its own monitor; the notify methods copy it first, so callbacks
		// can add or remove listeners during notification.
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}
	
	public void removeListener(IStreamActionNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}
	
	private final void notifyItemStart(PlaylistItem item)
	{
		List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
		synchronized (this.listeners)
		{
			listeners.addAll(this.listeners);
		}
		
		for(IStreamActionNotify l : listeners)
		{
			l.onPlaylistItemStart(this, item);
		}
	}
	
	private final void notifyItemStop(PlaylistItem item)
	{
		List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
		synchronized (this.listeners)
		{
			listeners.addAll(this.listeners);
		}
		
		for(IStreamActionNotify l : listeners)
		{
			l.onPlaylistItemStop(this, item);
		}
	}
	
	public boolean isSwitchLog()
	{
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog)
	{
		this.switchLog = switchLog;
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	/**
	 * This and the settings below are read by startItem when it builds a provider, so a change
	 * takes effect from the next item that starts.
	 */
	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
	
	public boolean isTimesInMilliseconds()
	{
		return timesInMilliseconds;
	}

	public void setTimesInMilliseconds(boolean timesInMilliseconds)
	{
		this.timesInMilliseconds = timesInMilliseconds;
	}

	public boolean isStartLiveOnPreviousKeyFrame()
	{
		return startLiveOnPreviousKeyFrame;
	}

	public void setStartLiveOnPreviousKeyFrame(boolean startLiveOnPreviousKeyFrame)
	{
		this.startLiveOnPreviousKeyFrame = startLiveOnPreviousKeyFrame;
	}
	
	public long getStartLiveOnPreviousBufferTime()
	{
		return startLiveOnPreviousBufferTime;
	}

	public void setStartLiveOnPreviousBufferTime(long startLiveOnPreviousBufferTime)
	{
		// Applies only to live items, which start is -2 or lower.
		this.startLiveOnPreviousBufferTime = startLiveOnPreviousBufferTime;
	}
	
	public int getTimeOffsetBetweenItems()
	{
		return timeOffsetBetweenItems;
	}

	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}
	
	public boolean isMoveToNextIfLiveStreamMissing()
	{
		return moveToNextIfLiveStreamMissing;
	}

	public void setMoveToNextIfLiveStreamMissing(boolean moveToNextIfLiveStreamMissing)
	{
		this.moveToNextIfLiveStreamMissing = moveToNextIfLiveStreamMissing;
	}
	
	/**
	 * When TRUE, the stream is closed and unpublished when the playlist finishes without repeating. When FALSE, the stream stays published.
	 * @return true if the stream is unpublished at the end of the playlist
	 */
	public boolean isUnpublishOnEnd()
	{
		return unpublishOnEnd;
	}

	public void setUnpublishOnEnd(boolean unpublishOnEnd)
	{
		this.unpublishOnEnd = unpublishOnEnd;
	}
	
	public double getVODSpeed() 
	{
		return vodSpeed;
	}

	public void setVODSpeed(double vodSpeed) 
	{
		// Applies only to media-reader items, which start is -1 or higher.
		this.vodSpeed = vodSpeed;
	}
}
