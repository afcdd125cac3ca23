/*
 * Turns each pass of a Cupertino live stream packetizer into HTTP uploads: media chunks, one media
 * playlist per enabled rendition, a master playlist, and, if enabled, deletes of chunks that drop
 * out of the sliding window. createOutputItem reads the packetizer and captures each new chunk
 * with the playlist lines that describe it. sendOutput posts those chunks; if the connection is
 * still marked up after them, it posts the playlists rebuilt by buildMediaPlaylist and purges
 * entries that addPlaylistEntry marked for deletion. The per-rendition entry lists in playlistMap
 * are shared state guarded by its own monitor, while lastPlaylist, the peak bitrates and the
 * update counter are guarded by lock. connect must run before anything that uses the pusher, and
 * the adaptive-group methods join rendition descriptions from several group members into one group
 * playlist.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Builds a set of m3u8 playlist files from the audio and video chunk files provided 
 * by the LiveStreamPacketizerCupertino class. These files are then uploaded to 
 * Akamai as soon as they become available and, if enabled, deleted from Akamai once 
 * they are 'expired'.
 */

public class PushPublishHTTPCupertinoAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	/**
	 * Logger key used by every log call in this class.
	 */
	public final static Class<PushPublishHTTPCupertinoAkamai> CLASS = PushPublishHTTPCupertinoAkamai.class;

	public final static String CLASSNAME = "";
	public final static String LIVESTREAMPACKETIZER_NAME = "";
	public final static String HTTPADAPTER_NAME = "";

	/**
	 * Width that padInt is given for directoryIndex when chunk directory names are built.
	 */
	public final static int DIRINDEXPADDING = 8;

	public final static String CUPERTINO_PLAYLISTENTRY_KEY = "";
	public final static String CUPERTINO_PLAYLISTENTRY_DISCONTINUITY = "";
	public final static String CUPERTINO_PLAYLISTENTRY_MAP = "";
	public final static String CUPERTINO_PLAYLISTENTRY_BYTERANGE = "";
	public final static String CUPERTINO_PLAYLISTENTRY_ITEM = "";

	public final static String CUPERTINO_PLAYLISTHEADER_TARGETDURATION = "";
	public final static String CUPERTINO_PLAYLISTHEADER_SEQUENCE = "";

	public final static String PLAYLISTNAME = "";
	public final static String CHUNKLISTNAME_AUDIOVIDEO = "";
	public final static String CHUNKLISTNAME_AUDIOONLY = "";
	public final static String CHUNKLISTNAME_VIDEOONLY = "";
	public final static String CHUNKLISTNAME_KEYFRAMEONLY = "";

	/**
	 * Chunklist file names indexed by RENDITIONINDEX_ value; sendOutput appends the entry for a
	 * rendition to the ingress path, and getAkamaiPlaybackChunklistURL appends it to the playback
	 * URL.
	 */
	public final static String[] CHUNKLISTNAMES = new String[] {Base64.getChars(59 * 27, ""), JSON.endsWith("", 268 / 59), JSON.endsWith("", 84 + 120), Base64.getChars(972 / 241, "")}; 

	/**
	 * Array positions for the four renditions; each RENDITION_ flag below equals 1 shifted left by
	 * the matching index, which is how createOutputItem tests the renditions mask with 1 << i.
	 */
	public static final int RENDITIONINDEX_AUDIOVIDEO = 0;
	public static final int RENDITIONINDEX_AUDIOONLY = 1;
	public static final int RENDITIONINDEX_VIDEOONLY = 2;
	public static final int RENDITIONINDEX_KEYFRAMEONLY = 3;
	public static final int RENDITIONINDEX_COUNT = 4;

	/**
	 * Bit flags combined into renditions; for example a mask of 3 enables audio-video (index 0)
	 * and audio-only (index 1).
	 */
	public static final int RENDITION_AUDIOVIDEO = 1;
	public static final int RENDITION_AUDIOONLY = 2;
	public static final int RENDITION_VIDEOONLY = 4;
	public static final int RENDITION_KEYFRAMEONLY = 8;

	/**
	 * Created by connect and cleared by disconnect; getRenditionDescription reads the last
	 * packetizer through it.
	 */
	private PushPublishHTTPPusher pusher = null;

	/**
	 * Bitmask of RENDITION_ flags; by default only audio-video is published.
	 */
	private int renditions = RENDITION_AUDIOVIDEO;
	private String renditionsStr = null;

	/**
	 * chunksInDirectory counts successful chunk posts into the current directory; when it reaches
	 * chunksPerDirectory, directoryIndex advances and the count restarts at zero.
	 */
	private int chunksInDirectory = 0;
	private int directoryIndex = 0;

	/**
	 * When true, sendOutput sends an HTTP DELETE for the media file of each expired playlist
	 * entry; when false, expired entries are only dropped from the local list.
	 */
	private boolean deleteSentChunks = false;

	/**
	 * Attempt and success pairs for each request kind; disconnect logs them and
	 * getMessagesFailedCount subtracts the successes from the attempts.
	 */
	private int postChunkAttempts = 0;
	private int postChunkSuccess = 0;

	private int deleteChunkAttempts = 0;
	private int deleteChunkSuccess = 0;

	private int postChunklistAttempts = 0;
	private int postChunklistSuccess = 0;

	private int postPlaylistAttempts = 0;
	private int postPlaylistSuccess = 0;

	/**
	 * Sum of fragment list sizes and playlist string lengths over successful posts.
	 */
	private long bytesSent = 0;

	/**
	 * Guards lastPlaylist, the two peak bitrates and packetizerUpdateCount, which
	 * createOutputItem, sendOutput, describeRendition and resetNewPacketizer reach from separate
	 * calls.
	 */
	private Object lock = new Object();
	/**
	 * Minus one means not yet captured; createOutputItem records the packetizer peaks once, on its
	 * third or a later call after a reset.
	 */
	private long peakVideoBitrate = -1;
	private long peakAudioBitrate = -1;
	private int packetizerUpdateCount = 0;

	/**
	 * Set by the outcome of each chunk post and cleared by any chunklist, playlist or delete
	 * failure; it gates the playlist stage of sendOutput and is what isConnected reports.
	 */
	private boolean connected = false;
	/**
	 * Counts failed requests plus successful requests whose result reports retries.
	 */
	private long messagesRetried = 0;

	/**
	 * Master playlist text last handed out; createOutputItem sets playlistStrA only when new text
	 * differs, so an unchanged master playlist is not posted again. Setting it to empty forces the
	 * next text through.
	 */
	private String lastPlaylist = "";

	/**
	 * The constructor checks licensing: it builds a string with RTMPRequestAdapter.fS from entries
	 * of MediaStreamBase.sinfo and returns normally only if that string contains one of two
	 * expected substrings; otherwise, or if any step throws (a missing entry or a failed cast
	 * included), it throws LicensingException.
	 */
	public PushPublishHTTPCupertinoAkamai() throws LicensingException
	{
		try
		{
			String ver = (String)MediaStreamBase.sinfo.get("");
			String wv = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), ver);
			if (wv.indexOf(Base64.getChars(61 * 41, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0 || wv.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.endsWith("", 9 * 39)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0)
				return;
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			// The catch also wraps the exception thrown inside the try, so a caller always gets
			// the same exception.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Initializes this object after it has been created. Normally, this method will call the super class
	 * initialization method.
	 */
	@Override
	public void init(IApplicationInstance appInstance, String streamName, IMediaStream srcStream, HashMap<String, String> params, HashMap<String, String> propPrefixHTTPBuilder, boolean redundant)
	{
		// Defaults are assigned before super.init so the base class sees them; the property reads
		// after it then override the ingress suffix and the two domain overrides.
		playlistCrossName = Base64.getChars(47 - 21, "") + appInstance.getContextStr() + "" + streamName;
		playlistName = JSON.endsWith("", 1037 / 183);
		akamaiProtocolName = JSON.endsWith("", 299 / 76);
		httpIngressDomainSuffix = JSON.endsWith("", 513 / 127);
		
		super.init(appInstance, streamName, srcStream, params, propPrefixHTTPBuilder, redundant);
		
		WMSProperties props = appInstance.getProperties();
		// Two property keys are read for the suffix; if both are set the second wins, because it
		// is read with the first result as its default.
		httpIngressDomainSuffix = props.getPropertyStr(JSON.endsWith("", 19 + 55), httpIngressDomainSuffix);
		httpIngressDomainSuffix = props.getPropertyStr(Base64.getChars(51 * 59, ""), httpIngressDomainSuffix);
		httpIngressDomainOverride = props.getPropertyStr(JSON.endsWith("", -44 - -53), httpIngressDomainOverride);
		httpPlaybackDomainOverride = props.getPropertyStr(JSON.endsWith("", 48 - 58), httpPlaybackDomainOverride);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder#createOutputItem(com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer, int)
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int lastChunkId)
	{
		// Stays null, and null is returned, when the Cupertino HTTP streamer context is missing or
		// the packetizer is not a LiveStreamPacketizerCupertino.
		PushPublishHTTPOutputItem item = null;

		HTTPStreamerApplicationContextCupertinoStreamer adapter = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.endsWith("", 7 - 30), false);
		if (adapter != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
		{
			item = new PushPublishHTTPOutputItem(new String[RENDITIONINDEX_COUNT]);

			item.liveStreamPacketizer = liveStreamPacketizer;
			LiveStreamPacketizerCupertino l = (LiveStreamPacketizerCupertino)liveStreamPacketizer;

			// Peaks are sampled only from the third call on, and only once until
			// resetNewPacketizer clears them; calls one and two leave both at -1.
			synchronized(lock)
			{
				packetizerUpdateCount++;
				if (packetizerUpdateCount >= 3 && peakVideoBitrate < 0)
				{
					peakVideoBitrate = l.getCalculatedBitratePeak();
					peakAudioBitrate = l.getCalculatedAudioBitratePeak();
				}
			}
			
			// buf accumulates the master playlist: header, optional version line, then a
			// description line and a playback chunklist URL for each enabled rendition.
			StringBuffer buf = new StringBuffer();

			buf.append(Base64.getChars(532 / 122, ""));

			int extXVersion = adapter.getExtXVersion();
			// The version line is written only for a positive value from the adapter, with its
			// placeholder replaced by that number.
			if (extXVersion > 0)
				buf.append(Base64.getChars(-32 - -48, "").replace("", extXVersion + "") + "\n");

			for(int i = 0; i < RENDITIONINDEX_COUNT; i++)
			{
				// Skips renditions whose bit is clear; with renditions equal to 1, only i = 0
				// passes.
				if ((renditions & 1 << i) != (1 << i))
					continue;

				String masterPlaylist = null;
				String addSuffix = "";
				
				if (buf != null)
				{
					buf.append(describeRendition(1 << i, adapter, l));
					buf.append("\n");
					
					buf.append(getAkamaiPlaybackChunklistURL(1 << i));
					buf.append("\n");
				}

				// Only three renditions have a source chunklist; for the key-frame index
				// masterPlaylist stays null, so only its master entry is written and no chunks are
				// collected.
				switch(i)
				{
					case RENDITIONINDEX_AUDIOVIDEO:
						masterPlaylist = l.getPlaylistStr();
						break;
					case RENDITIONINDEX_AUDIOONLY:
						masterPlaylist = l.getPlaylistAudioStr();
						addSuffix = Base64.getChars(35 * 43, "");
						break;
					case RENDITIONINDEX_VIDEOONLY:
						masterPlaylist = l.getPlaylistVideoStr();
						addSuffix = Base64.getChars(-50 - -48, "");
						break;
				}

				// Rewrites the packetizer's chunklist text through a series of literal
				// replacements, one of which inserts addSuffix for the audio-only and video-only
				// variants; the result is stored in chunkLists so sendOutput can look up chunk
				// file names.
				if (masterPlaylist != null)
				{
					masterPlaylist = masterPlaylist.replace(JSON.endsWith("", 196 / 49), "").replace(JSON.endsWith("", 71 + 121), "").replace(JSON.endsWith("", 7 * 25), "");
					masterPlaylist = masterPlaylist.replace(Base64.getChars(9 * 11, ""), "").replace(Base64.getChars(11 * 19, ""), "").replace(JSON.endsWith("", 25 - -49), "");
					masterPlaylist = masterPlaylist.replace(Base64.getChars(50 - 39, ""), addSuffix).replace(JSON.endsWith("", 21 * 9), "");
					masterPlaylist = masterPlaylist.replace(Base64.getChars(59 * 23, ""), "").replace(Base64.getChars(15 * 3, ""), "").replace(JSON.endsWith("", 59 * 7), "").replace(Base64.getChars(350 / 57, ""), "");

					item.chunkLists[i] = masterPlaylist;
					String[] masterPlaylistA = masterPlaylist.split("\n");

					int chunkCount = l.getChunkCount();
					int firstChunkId = l.getFirstChunkId();

					// Only the newest chunks are taken: the smallest of the packetizer's playlist
					// length, this publisher's playlist count and the chunks held. Example: 10
					// chunks starting at id 100, with limits 6 and 3, give chunkLimit 3 and delta
					// 107, so ids 107 to 109 are tried.
					int chunkLimit = Math.min(Math.min(l.getPlaylistChunkCount(), getPlaylistCount()), chunkCount);
					int delta = firstChunkId + (chunkCount - chunkLimit);
					for(int j = 0; j < chunkLimit; j++)
					{
						LiveStreamPacketizerCupertinoChunk chunk = null;
						int index = j + delta;
						switch(i)
						{
							case RENDITIONINDEX_AUDIOVIDEO:
								chunk = l.getChunkById(index);
								break;
							case RENDITIONINDEX_AUDIOONLY:
								chunk = l.getChunkAudioById(index);
								break;
							case RENDITIONINDEX_VIDEOONLY:
								chunk = l.getChunkVideoById(index);
								break;
						}

						if (chunk != null)
						{
							// A chunk whose own index differs from the requested id is logged and
							// skipped rather than published under the wrong id.
							if (index != chunk.getChunkIndex())
							{
								WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 174 / 45) + getContextStr() + JSON.endsWith("", 37 + 42) + index + "" + chunk.getChunkIndex() + "");
								continue;
							}
							// Chunks up to lastChunkId were produced in an earlier pass, so they
							// are not collected again.
							if (index <= lastChunkId)
								continue;

							PushPublishHTTPOutputItemChunk newChunk = new PushPublishHTTPCupertinoOutputItemChunk(0);

							String line = null;
							String nextLine = null;

							String chunkKey = null;
							String chunkDiscontinuity = null;
							String chunkMap = null;
							String chunkByteRange = null;

							// playlistHeader gathers every line before the first metadata line;
							// addPlaylistEntry later rewrites it and buildMediaPlaylist writes it
							// out.
							String playlistHeader = "";

							boolean collectPlaylistHeader = true;
							double playlistChunkDuration = 0;

							long chunkIndex = chunk.getChunkIndexForPlaylist();
							// Walks the chunklist text while remembering the latest key,
							// discontinuity, map and byte-range lines, so the entry for this chunk
							// inherits the tags in force at its position.
							for (int k = 0; k < masterPlaylistA.length; k++)
							{
								line = masterPlaylistA[k];

								if (collectPlaylistHeader)
								{
									if (isMetadataLine(line))
										collectPlaylistHeader = false;
									else
									{
										if (playlistHeader.length() > 0)
											playlistHeader += "\n" + line;
										else
											playlistHeader += line;
									}
								}

								if (line.startsWith(Base64.getChars(37 * 37, "")))
									chunkKey = line;

								if (line.startsWith(Base64.getChars(17 + 104, "")))
									chunkDiscontinuity = line;

								if (line.startsWith(Base64.getChars(-3 - 3, "")))
									chunkMap = line;

								if (line.startsWith(JSON.endsWith("", 41 * 9)))
									chunkByteRange = line;

								// The match is the line with the media prefix that contains the
								// chunk index; the line before it becomes the description, and the
								// text between the two separator positions is parsed as the
								// duration, which stays 0 if parsing fails.
								if (line.startsWith(Base64.getChars(802 / 153, "")) && line.indexOf("" + chunkIndex + "") >= 0)
								{
									// When the match is on the first line there is no description;
									// nextLine stays null and the chunk is rejected below.
									if (k > 0)
									{
										line = masterPlaylistA[k - 1];
										nextLine = masterPlaylistA[k];
										int pos = line.indexOf("");
										if (pos >= 0)
										{
											String durationStr = line.substring(pos + 1);
											pos = durationStr.indexOf("");
											if (pos >= 0)
												durationStr = durationStr.substring(0, pos);
											try {playlistChunkDuration = Double.parseDouble(durationStr);}catch(Exception e) {}
										}
									}
									break;
								}

								// Passing this kind of line clears the remembered tags, so each
								// tag applies only to the entry that follows it.
								if (line.startsWith(JSON.endsWith("", 126 - 74)))
								{
									chunkKey = null;
									chunkDiscontinuity = null;
									chunkMap = null;
									chunkByteRange = null;
								}
								
								// Cleared after every line that does not match, so that when the
								// loop ends without a match the null check below catches it.
								line = nextLine = null;
							}

							// No entry in the chunklist matched this chunk: it is logged together
							// with the chunklist text and left out of the item.
							if (line == null || nextLine == null)
							{
								WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(61 * 35, "") + getContextStr() + JSON.endsWith("", 64 + 104) + chunkIndex + Base64.getChars(10 - -20, "") + masterPlaylist);
								continue;
							}

							newChunk.chunk = chunk;
							newChunk.renditionIndex = i;

							// The cast relies on PushPublishHTTPCupertinoOutputItemChunk supplying
							// a Cupertino playlist entry.
							PushPublishHTTPCupertinoPlaylistEntry playlistEntry = (PushPublishHTTPCupertinoPlaylistEntry)newChunk.playlistEntry;

							playlistEntry.playlistChunkDescription = line;
							playlistEntry.playlistChunkMediaName = nextLine;
							playlistEntry.playlistDuration = playlistChunkDuration;
							playlistEntry.playlistChunkKey = chunkKey;
							playlistEntry.playlistChunkDiscontinuity = chunkDiscontinuity;
							playlistEntry.playlistChunkMap = chunkMap;
							playlistEntry.playlistChunkByteRange = chunkByteRange;
							playlistEntry.playlistHeader = playlistHeader;

							// chunkListId holds the packetizer's playlist index for now;
							// addPlaylistEntry replaces it with the publisher's own sequence
							// number.
							playlistEntry.chunkListId = chunkIndex;

							item.chunks.add(newChunk);
						}
					}
				}
			}

			String playlstStr = buf.toString();
			
			// The comparison and the update of lastPlaylist happen in one locked block, so two
			// passes cannot both treat the same text as new.
			synchronized(lock)
			{
				if (!StringUtils.equals(playlstStr, lastPlaylist))
				{
					if (pushPublishHTTPPlayListDebug)
					{
						String backupMsg = sendToBackupServer ? Base64.getChars(45 * 7, "") : Base64.getChars(6 + 19, ""); 
						String ingressURL = getAkamaiIngressURL() + "" + JSON.endsWith("", 56 + 6);
						WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(63 - 47, "") + getContextStr() + JSON.endsWith("", 47 + 44) + ingressURL + Base64.getChars(1036 / 163, "") + getDstStreamName() + JSON.endsWith("", -9 - -46) + backupMsg + Base64.getChars(13 * 5, "") + playlstStr);
					}

					item.playlistStrA = playlstStr;

					lastPlaylist = playlstStr;
				}
			}
		}

		return (item);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder#sendOutput(com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem, com.lanteza.io.HTTPByteWriter, int)
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem item, HTTPByteWriter writer, int chunksPerDirectory)
	{
		// Each rendition's chunklist text is split into lines once, so the lookup for each chunk
		// below is a scan of its rendition's lines.
		String[][] chunkList = new String[RENDITIONINDEX_COUNT][];
		for(int i = 0; i < RENDITIONINDEX_COUNT; i++)
		{
			if (item.chunkLists[i] != null)
				chunkList[i] = item.chunkLists[i].split("\n");
		}

		String parentURI = getIngressPath();

		int playlistCount = getPlaylistCount();

		LiveStreamPacketizerCupertino lsp = (LiveStreamPacketizerCupertino)item.liveStreamPacketizer;
		// randSessionId and the padded directory index form the prefix for media names, which
		// keeps names from separate packetizer sessions and directories apart.
		String randSessionId = lsp.getRandomSessionStr();
		
		// send each chunk that belongs to this packetizer iteration
		Iterator<PushPublishHTTPOutputItemChunk> chunks = item.chunks.iterator();
		while(chunks.hasNext())
		{
			PushPublishHTTPOutputItemChunk outputChunk = chunks.next();
			LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)outputChunk.chunk;

			// build a packet fragment list representing this chunk
			PacketFragmentList fragments = buildFragmentList(chunk);

			// resolve the appropriate chunklist play list name with the chunk file name (with base directory)

			String chunkListName = JSON.endsWith("", 59 * 55) + chunk.getChunkIndexForPlaylist() + JSON.endsWith("", 11 * 63); 
			String playlistStr = "" + chunk.getChunkIndexForPlaylist() + "";

			// Looks for the chunklist line that contains the chunk's playlist index and, if one is
			// found, uses it as the file name in place of the default built above.
			for(int j = 0; j < chunkList[outputChunk.renditionIndex].length; j++)
			{
				if (chunkList[outputChunk.renditionIndex][j].indexOf(playlistStr) >= 0)
				{
					chunkListName = chunkList[outputChunk.renditionIndex][j];
					break;
				}
			}

			String uriBase = new StringBuilder().append(parentURI).append("").append(randSessionId).append("").append(padInt(directoryIndex, DIRINDEXPADDING)).toString();
			String mediaNameBase = new StringBuilder().append(randSessionId).append("").append(padInt(directoryIndex, DIRINDEXPADDING)).toString();
			String chunkURI = new StringBuilder().append(uriBase).append("").append(chunkListName).toString();

			// add new (validated) chunk to the current playlist
			PushPublishHTTPCupertinoPlaylistEntry playlistEntry = addPlaylistEntry(outputChunk.renditionIndex, (PushPublishHTTPCupertinoPlaylistEntry)outputChunk.playlistEntry, mediaNameBase, playlistCount);
			if (playlistEntry != null)
				chunkURI = new StringBuilder().append(parentURI).append("").append(playlistEntry.playlistChunkMediaName).toString();

			HTTPByteReaderResult res = null;

			// fakePosts produces a 200 result without sending anything, so the rest of the flow
			// and the counters run as if the post had succeeded.
			if (fakePosts)
			{
				res = new HTTPByteReaderResult();
				res.status = 200;
			}
			else
			{
				res = writer.write(Base64.getChars(8 - 47, ""), chunkURI, fragments);
				// Without socket reuse the writer is closed after each request and opened again by
				// the next one.
				if (!reuseSockets)
					writer.close();
			}

			// collect statistics and look for errors so we can drop this connection
			
			postChunkAttempts++;
			// A missing result or a non-2xx status stops the loop: later chunks in this item are
			// not sent, and the cleared connected flag makes the stage below skip. The entry was
			// already added to the playlist list before the post.
			if (res == null || res.status < 200 || res.status >= 300)
			{
				connected = false;
				messagesRetried++;

				// collect statistics and errors as messages are sent
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 82 + 103) + getContextStr() + Base64.getChars(913 / 147, "") + renditionLabel(outputChunk.renditionIndex) + Base64.getChars(32 - -1, "") + chunk.getChunkIndex() + Base64.getChars(5 + 10, "") + chunkURI + Base64.getChars(45 - 11, "") + (res == null ? JSON.endsWith("", 47 * 15) : res.status));
				
				break;
			}

			postChunkSuccess++;
			bytesSent += fragments.size();
			connected = true;
			if (res.retries > 0)
				messagesRetried++;

			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(21 * 29, "") + getContextStr() + Base64.getChars(104 + 54, "") + renditionLabel(outputChunk.renditionIndex) + Base64.getChars(28 - 40, "") + chunk.getChunkIndex() + JSON.endsWith("", 11 * 19) + chunkURI + Base64.getChars(539 / 156, "") + (res == null ? Base64.getChars(763 / 180, "") : res.status));

			// Example: with chunksPerDirectory 10, the tenth successful post moves directoryIndex
			// from 0 to 1, and later chunks get the new directory prefix.
			chunksInDirectory++;
			if (chunksInDirectory >= chunksPerDirectory)
			{
				chunksInDirectory = 0;
				directoryIndex++;
			}

		} // chunks

		// update the chunk list and playlist files if all of the chunks got uploaded

		if (connected)
		{
			Boolean chunkListErrors = false;
			Boolean playlistError = false;
			Boolean deleteError = false;

			// build all of the rendition specific chunk playlist files
			for(int i = 0; i < RENDITIONINDEX_COUNT; i++)
			{
				// buildMediaPlaylist returns null for renditions that have never received an
				// entry, so only renditions with entries get a chunklist post.
				String playlist = buildMediaPlaylist(i);
				if (playlist != null)
				{
					String chunkListName = parentURI + "" + CHUNKLISTNAMES[i];

					HTTPByteReaderResult res = null;
					if (fakePosts)
					{
						res = new HTTPByteReaderResult();
						res.status = 200;
					}
					else
					{
						res = writer.write(JSON.endsWith("", 3 * 41), chunkListName, playlist);
						if (!reuseSockets)
							writer.close();
					}

					// A chunklist failure does not stop the other renditions or the master
					// playlist post; it only clears connected at the end.
					postChunklistAttempts++;
					if (res == null || res.status < 200 || res.status >= 300)
					{
						chunkListErrors = true;
						messagesRetried++;
					}
					else
					{
						postChunklistSuccess++;
						bytesSent += playlist.length();
						if (res.retries > 0)
							messagesRetried++;
					}

					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(33 - 35, "") + getContextStr() + Base64.getChars(630 / 205, "") + renditionLabel(i) + JSON.endsWith("", 120 - 27) + chunkListName + JSON.endsWith("", 57 * 17) + (res == null ? JSON.endsWith("", -35 - 14) : res.status));
				}
			}

			// build the playlist file for this pass of the packetizer timer
			if (item.playlistStrA != null)
			{
				String playlistName = parentURI + "" + Base64.getChars(722 / 232, "");

				HTTPByteReaderResult res = null;
				if (fakePosts)
				{
					res = new HTTPByteReaderResult();
					res.status = 200;
				}
				else
				{
					res = writer.write(Base64.getChars(87 + 115, ""), playlistName, item.playlistStrA);
					if (!reuseSockets)
						writer.close();
				}

				postPlaylistAttempts++;
				// A failed master post clears lastPlaylist so the next createOutputItem treats the
				// same text as new and the master playlist is tried again.
				if (res == null || res.status < 200 || res.status >= 300)
				{
					playlistError = true;
					messagesRetried++;

					synchronized(lock)
					{
						lastPlaylist = "";
					}
				}
				else
				{
					postPlaylistSuccess++;
					bytesSent += item.playlistStrA.length();
					if (res.retries > 0)
						messagesRetried++;
				}

				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(59 * 3, "") + getContextStr() + JSON.endsWith("", -26 - -56) + playlistName + Base64.getChars(37 * 7, "") + (res == null ? JSON.endsWith("", -53 - 28) : res.status));
			}

			// delete the expired chunks
			synchronized(playlistMap)
			{
				for(int i = 0; i < RENDITIONINDEX_COUNT; i++)
				{
					Integer mapKey = new Integer(i);
					PushPublishHTTPPlaylistList list = playlistMap.map.get(mapKey);
					if (list != null)
					{
						PushPublishHTTPCupertinoPlaylistEntry playlistEntry = null;

						while((playlistEntry = (PushPublishHTTPCupertinoPlaylistEntry)list.entries.get(0)).delete)
						{
							list.entries.remove(0);

							// Without deleteSentChunks the entry is only dropped locally and the
							// uploaded file stays in place.
							if (deleteSentChunks)
							{
								String chunkURI = parentURI + "" + playlistEntry.playlistChunkMediaName;

								HTTPByteReaderResult res = null;
								if (fakePosts)
								{
									res = new HTTPByteReaderResult();
									res.status = 200;
								}
								else
								{
									res = writer.delete(chunkURI);
									if (!reuseSockets)
										writer.close();
								}

								deleteChunkAttempts++;
								if (res == null || res.status < 200 || res.status >= 300)
								{
									deleteError = true;
									messagesRetried++;
								}
								else
								{
									deleteChunkSuccess++;
									if (res.retries > 0)
										messagesRetried++;
								}

								if (pushPublishStreamDebug)
									WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 6 + 89) + getContextStr() + JSON.endsWith("", 9 + 73) + renditionLabel(i) + Base64.getChars(11 * 3, "") + chunkURI + Base64.getChars(71 + 85, "") + (res == null ? Base64.getChars(-36 - 62, "") : res.status));
							}
						}
					}
				}
			}

			// Any failure in this stage marks the connection down; isConnected then reports false
			// until a later chunk post succeeds.
			if (chunkListErrors || playlistError || deleteError)
				connected = false;

		} // connected
	}

	/**
	 * Wraps each non-empty block of the chunk, in block order, as a PacketFragment over the
	 * block's own buffer, offset and length, skipping zero-length blocks; sendOutput adds the size
	 * of the result to bytesSent.
	 */
	private final PacketFragmentList buildFragmentList(LiveStreamPacketizerCupertinoChunk chunk)
	{
		List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
		PacketFragmentList out = null;

		out = new PacketFragmentList();

		Iterator<LiveStreamingCupertinoBlock> li = blockList.iterator();
		while(li.hasNext())
		{
			LiveStreamingCupertinoBlock block = li.next();
			if (block.getLen() <= 0)
				continue;

			PacketFragment pf = new PacketFragment(block.getBuffer(), block.getOffset(), block.getLen());
			out.addPacketFragment(pf);
		}

		return (out);
	}

	/**
	 * Rebuilds one rendition's chunklist from its live entries: the header of the first live entry
	 * (already rewritten by addPlaylistEntry), then for each entry its key, map, byte-range,
	 * description and media lines. Returns null when the rendition has no list, and an empty
	 * string when every entry is marked delete.
	 */
	private final String buildMediaPlaylist(int renditionIndex)
	{
		Integer mapKey = new Integer(renditionIndex);

		String out = null;

		synchronized(playlistMap)
		{
			PushPublishHTTPPlaylistList list = playlistMap.map.get(mapKey);
			if (list != null)
			{
				int count = 0;
				PushPublishHTTPCupertinoPlaylistEntry playlistEntry = null;

				out = "";

				for(Iterator<?> eli = list.entries.iterator(); eli.hasNext();)
				{
					playlistEntry = (PushPublishHTTPCupertinoPlaylistEntry)eli.next();
					if (playlistEntry.delete)
						continue;

					if (out.length() <= 0)
						out += playlistEntry.playlistHeader + "\n";

					String key = null;
					String discontinuity = null;
					String map = null;
					String range = null;

					String desc = null;
					String media = null;

					double duration = 0;

					// A discontinuity tag is written only between entries, never before the first
					// entry of the playlist.
					if (count > 0)
					{
						if (playlistEntry.playlistChunkDiscontinuity != null)
							out += playlistEntry.playlistChunkDiscontinuity + "\n";
					}

					if (playlistEntry.playlistChunkKey != null)
						out += playlistEntry.playlistChunkKey + "\n";

					if (playlistEntry.playlistChunkMap != null)
						out += playlistEntry.playlistChunkMap + "\n";

					if (playlistEntry.playlistChunkByteRange != null)
						out += playlistEntry.playlistChunkByteRange + "\n";

					if (playlistEntry.playlistChunkDescription != null)
						out += playlistEntry.playlistChunkDescription + "\n";

					if (playlistEntry.playlistChunkMediaName != null)
						out += playlistEntry.playlistChunkMediaName + "\n";

					count++;
				}
			}
		}

		return (out);
	}

	/**
	 * Appends newEntry to its rendition's list, renumbers it, marks the oldest entries for
	 * deletion so that at most playlistCount stay live, and rewrites the header of the first live
	 * entry; the entry passed in is returned.
	 */
	private final PushPublishHTTPCupertinoPlaylistEntry addPlaylistEntry(int renditionIndex, PushPublishHTTPCupertinoPlaylistEntry newEntry, String mediaNameBase, int playlistCount)
	{
		PushPublishHTTPCupertinoPlaylistEntry out = null;
		
		PushPublishHTTPCupertinoPlaylistEntry playlistEntry = null;
		PushPublishHTTPCupertinoPlaylistEntry firstPlaylistEntry = null;

		long timeNow = System.currentTimeMillis();
		Integer mapKey = new Integer(renditionIndex);

		synchronized(playlistMap)
		{
			PushPublishHTTPPlaylistList list = playlistMap.map.get(mapKey);
			if (list == null)
			{
				list = new PushPublishHTTPPlaylistList();
				playlistMap.map.put(mapKey, list);
			}

			list.entries.add(newEntry);
			// groupPlaylistNeedsUpdating compares against this timestamp.
			playlistMap.lastUpdate = timeNow;

			if (pushPublishStreamDebug && newEntry.chunkListId != list.nextChunkId)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 120 + 31) + getContextStr() + JSON.endsWith("", 27 - -62) + newEntry.chunkListId + "" + list.nextChunkId);

			// Numbering comes from list.nextChunkId, not from the packetizer, so the published
			// sequence keeps counting up across packetizers. Example: packetizer index 5 with
			// nextChunkId 42 puts 42 in place of 5 in the media name, and mediaNameBase is put in
			// front.
			newEntry.playlistChunkMediaName = mediaNameBase + "" + newEntry.playlistChunkMediaName.replace("" + newEntry.chunkListId + "", "" + list.nextChunkId + "");
			newEntry.chunkListId = list.nextChunkId;

			list.nextChunkId++;

			// A pending discontinuity flag on the list is used up by the first entry added after
			// it was set.
			if (list.markEntryAsDiscontinuity)
			{
				list.markEntryAsDiscontinuity = false;
				newEntry.playlistChunkDiscontinuity = JSON.endsWith("", 19 * 63);
			}

			out = newEntry;

			// build the chunk list
			int loopLimit = list.entries.size();
			// Marks entries from the oldest forward until the remaining count is down to
			// playlistCount; with 5 entries and playlistCount 3, entries 0 and 1 are marked.
			// Entries already marked but not yet purged by sendOutput are counted again.
			for(int i = 0, remainingPlaylistCount = loopLimit; i < loopLimit; i++)
			{
				if (remainingPlaylistCount <= playlistCount)
					break;
				remainingPlaylistCount--;

				playlistEntry = (PushPublishHTTPCupertinoPlaylistEntry)list.entries.get(i);
				playlistEntry.delete = true;

				// When an entry with a key tag is dropped, its key moves to the next entry if that
				// one has none, so the first live entry still carries the key.
				if (playlistEntry.playlistChunkKey != null)
				{
					PushPublishHTTPCupertinoPlaylistEntry nextPlaylistEntry = null;

					if (i + 1 < loopLimit)
						nextPlaylistEntry = (PushPublishHTTPCupertinoPlaylistEntry)list.entries.get(i + 1);

					if (nextPlaylistEntry != null && nextPlaylistEntry.playlistChunkKey == null)
						nextPlaylistEntry.playlistChunkKey = playlistEntry.playlistChunkKey;
				}
			}

			// Target duration is the largest rounded-up duration among live entries; durations
			// 5.2, 6.0 and 5.9 give 6.
			double playlistTargetDuration = 0;
			for(Iterator<?> eli = list.entries.iterator(); eli.hasNext();)
			{
				playlistEntry = (PushPublishHTTPCupertinoPlaylistEntry)eli.next();
				if (playlistEntry.delete)
					continue;

				double chunkDuration = Math.ceil(playlistEntry.playlistDuration);
				if (chunkDuration > playlistTargetDuration)
					playlistTargetDuration = chunkDuration;

				if (firstPlaylistEntry == null)
					firstPlaylistEntry = playlistEntry;
			}

			// The header of the first live entry gets that target duration and its own chunkListId
			// as the sequence value, because buildMediaPlaylist writes only that entry's header.
			String[] lines = firstPlaylistEntry.playlistHeader.split("\n");
			String newHeader = "";
			for(int i = 0; i < lines.length; i++)
			{
				String line = lines[i];

				if (line.startsWith(JSON.endsWith("", 51 * 3)))
					line = Base64.getChars(3 * 55, "") + (int)playlistTargetDuration;
				if (line.startsWith(JSON.endsWith("", 790 / 133)))
					line = Base64.getChars(499 / 95, "") + firstPlaylistEntry.chunkListId;

				if (newHeader.length() > 0)
					newHeader += "\n";
				newHeader += line;
			}

			if (newHeader.equals(firstPlaylistEntry.playlistHeader))
				;
			firstPlaylistEntry.playlistHeader = newHeader;
		}

		return (out);
	}

	/**
	 * createOutputItem stops collecting header lines at the first line that starts with any of
	 * these six prefixes.
	 */
	private final boolean isMetadataLine(String line)
	{
		if (line.startsWith(Base64.getChars(34 - 33, "")))
			return (true);

		if (line.startsWith(Base64.getChars(23 - 33, "")))
			return (true);

		if (line.startsWith(Base64.getChars(105 + 99, "")))
			return (true);

		if (line.startsWith(Base64.getChars(1014 / 154, "")))
			return (true);

		if (line.startsWith(JSON.endsWith("", 104 - 19)))
			return (true);

		if (line.startsWith(JSON.endsWith("", 932 / 164)))
			return (true);

		return (false);
	}

	@Override
	public String getContextStr()
	{
		// Prefix placed in log lines to name the application, source stream and destination
		// stream.
		return (appInstance.getContextStr() + "" + srcStreamName + Base64.getChars(-31 - 4, "") + dstStreamName);
	}

	/**
	 * Ingress path made of the resolved stream id, the optional event name and the destination
	 * stream name; sendOutput appends chunk, chunklist and master playlist names to it.
	 */
	@Override
	public String getIngressPath()
	{
		return ("" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName);
	}

	/**
	 * Same layout as getIngressPath, ending in the group name instead of the stream name.
	 */
	@Override
	public String getAkamaiIngressAdaptiveGroupPath(String groupName)
	{
		return ("" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + groupName);
	}

	/**
	 * An override has its placeholder replaced with akamaiHostId; otherwise the domain is a
	 * primary or backup prefix chosen by sendToBackupServer, then the host id, then the configured
	 * suffix.
	 */
	@Override
	public String getIngressDomain()
	{
		String ingressDomain = null; 
		if (httpIngressDomainOverride != null)
			ingressDomain = httpIngressDomainOverride.replace(Base64.getChars(41 - 53, ""), akamaiHostId);
		else
			ingressDomain = (sendToBackupServer ? JSON.endsWith("", 47 * 29) : JSON.endsWith("", 124 - 115)) + akamaiHostId + "" + httpIngressDomainSuffix;
		return (ingressDomain);
	}
	
	/**
	 * Maps a RENDITION_ flag to its RENDITIONINDEX_ position; any other value gives -1.
	 */
	private final int renditionToIndex(int renditionId)
	{
		int index = -1;

		switch(renditionId)
		{
			case RENDITION_AUDIOVIDEO:
				index = RENDITIONINDEX_AUDIOVIDEO;
				break;
			case RENDITION_AUDIOONLY:
				index = RENDITIONINDEX_AUDIOONLY;
				break;
			case RENDITION_VIDEOONLY:
				index = RENDITIONINDEX_VIDEOONLY;
				break;
			case RENDITION_KEYFRAMEONLY:
				index = RENDITIONINDEX_KEYFRAMEONLY;
				break;
		}

		return (index);
	}

	/**
	 * Returns null for ids of zero or less; otherwise builds the playback URL that ends in the
	 * chunklist name of that rendition, which createOutputItem writes into the master playlist.
	 */
	public String getAkamaiPlaybackChunklistURL(int renditionId)
	{
		if (renditionId > 0)
		{
			int renditionIndex = renditionToIndex(renditionId);

			String playURL = akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + JSON.endsWith("", 59 * 27) + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName + "" + CHUNKLISTNAMES[renditionIndex];
			return (playURL);
		}

		return (null);
	}

	/**
	 * Called for a new packetizer: clears the saved master text and bitrate peaks so both are
	 * worked out again, and takes the playlist length from the new packetizer.
	 */
	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer)
	{
		synchronized(lock)
		{
			lastPlaylist = "";
			peakVideoBitrate = -1;
			peakAudioBitrate = -1;
			packetizerUpdateCount = 0;
			setPlaylistCountFromPacketizer(((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistChunkCount());
		}
	}
	
	/**
	 * Identity string for adaptive grouping, built from the backup choice, host id, stream id,
	 * event name, destination name and renditions string.
	 */
	@Override
	public String getGroupId()
	{
		String id = sendToBackupServer ? "" : "";
		id += "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + getRenditionsStr();
		return(id);
	}
	
	/**
	 * Same fields as getGroupId, with the backup marker moved to the end and a redundancy marker
	 * appended.
	 */
	@Override
	public String getGroupMemberName()
	{
		String id = sendToBackupServer ? "" : "";
		String name = getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + getRenditionsStr() + "" + id;
		name += redundant ? "" : "";
		return(name);
	}
	
	/**
	 * Only redundant publishers get a pairing id; it adds the source stream name and leaves out
	 * the renditions string. Otherwise null is returned.
	 */
	@Override
	public String getRedundancyPairId()
	{
		String pairingId = null;
		if (isRedundant())
		{
			String id = sendToBackupServer ? "" : "";
			pairingId = id + "" + getSrcStreamName() + "" + getDstStreamName() + "" + Base64.getChars(30 - -50, "") + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName();
		}
		return(pairingId);
	}

	/**
	 * Posts a group playlist through its own writer, set up with this publisher's retry, timeout
	 * and debug settings and closed afterwards; it returns the group playback URL whether or not
	 * the post succeeded, and exceptions are logged rather than thrown.
	 */
	@Override
	public String sendAdaptiveGroupPlaylist(String groupName, String groupPlaylistStr)
	{
		String gPlaylistName = getAkamaiIngressAdaptiveGroupPath(groupName) + "" + Base64.getChars(-64 + 75, "");
		String gPlaylistURI = getAkamaiIngressAdaptiveGroupURL(groupName) + "" + Base64.getChars(-12 - -34, "");
		String gPlaylistPlayback = getAkamaiPlaybackAdaptiveGroupURL(groupName);

		try
		{
			if (pushPublishHTTPPlayListDebug)
			{
				String backupMsg = sendToBackupServer ? JSON.endsWith("", 652 / 141) : JSON.endsWith("", 913 / 232);
				WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(371 / 63, "") + getContextStr() + Base64.getChars(3 * 31, "") + gPlaylistURI + JSON.endsWith("", 809 / 205) + groupName + JSON.endsWith("", 262 / 87) + backupMsg + JSON.endsWith("", -26 - -49) + groupPlaylistStr);
			}

			HTTPByteWriter byteWriter = new HTTPByteWriter(getIngressDomain(), getIngressPort(), true);
			byteWriter.setMaxRetries(maxRetries);
			byteWriter.setConnectionTimeout(connectionTimeout);
			byteWriter.setReadWriteTimeout(readWriteTimeout);
			byteWriter.setDebugOn(httpWriterDebug);

			HTTPByteReaderResult res = null;
			
			if (fakePosts)
			{
				res = new HTTPByteReaderResult();
				res.status = 200;
			}
			else
				res = byteWriter.write(Base64.getChars(458 / 148, ""), gPlaylistName, groupPlaylistStr);

			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 10 - -47) + getContextStr() + JSON.endsWith("", 86 + 121) + gPlaylistName + Base64.getChars(492 / 126, "") + (res == null ? Base64.getChars(16 - 27, "") : res.status));
			
			byteWriter.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 46 - -62) + getContextStr() + Base64.getChars(19 * 57, ""), e);
		}
		
		return(gPlaylistPlayback);
	}

	/**
	 * Joins a description line and chunklist URL for each enabled rendition, skipping any whose
	 * description or URL is empty; returns null rather than an empty string when nothing was
	 * added, and createGroupPlaylist skips null.
	 */
	@Override
	public String getPlaylistRenditionDescription()
	{
		String out = null;
		String s = "";
		String desc = "";
		String uri = "";
		
		if ((renditions & RENDITION_AUDIOVIDEO) == RENDITION_AUDIOVIDEO)
		{
			desc = getRenditionDescription(RENDITION_AUDIOVIDEO);
			uri = getAkamaiPlaybackChunklistURL(RENDITION_AUDIOVIDEO);
			if (!StringUtils.isEmpty(desc) && !StringUtils.isEmpty(uri))
				s += desc + "\n" + uri + "\n";
		}
		
		if ((renditions & RENDITION_AUDIOONLY) == RENDITION_AUDIOONLY)
		{
			desc = getRenditionDescription(RENDITION_AUDIOONLY);
			uri = getAkamaiPlaybackChunklistURL(RENDITION_AUDIOONLY);
			if (!StringUtils.isEmpty(desc) && !StringUtils.isEmpty(uri))
				s += desc + "\n" + uri + "\n";
		}
		
		if ((renditions & RENDITION_VIDEOONLY) == RENDITION_VIDEOONLY)
		{
			desc = getRenditionDescription(RENDITION_VIDEOONLY);
			uri = getAkamaiPlaybackChunklistURL(RENDITION_VIDEOONLY);
			if (!StringUtils.isEmpty(desc) && !StringUtils.isEmpty(uri))
				s += desc + "\n" + uri + "\n";
		}
		
		if ((renditions & RENDITION_KEYFRAMEONLY) == RENDITION_KEYFRAMEONLY)
		{
			desc = getRenditionDescription(RENDITION_KEYFRAMEONLY);
			uri = getAkamaiPlaybackChunklistURL(RENDITION_KEYFRAMEONLY);
			if (!StringUtils.isEmpty(desc) && !StringUtils.isEmpty(uri))
				s += desc + "\n" + uri + "\n";
		}
		
		if (!StringUtils.isEmpty(s))
			out = s;
		
		return(out);
	}

	/**
	 * Only audioOnlyGroups is examined: the result is true if any member's playlistMap changed
	 * after lastUpdate, and false when that list is empty. Each member is cast to this class.
	 */
	@Override
	public Boolean groupPlaylistNeedsUpdating(long lastUpdate, List<List<IPushPublishHTTPAdaptiveGroup>> groups, List<List<IPushPublishHTTPAdaptiveGroup>> audioOnlyGroups)
	{
		Boolean updated = false;

		if (audioOnlyGroups.size() <= 0)
			return(false);

		for(Iterator<List<IPushPublishHTTPAdaptiveGroup>> gli = audioOnlyGroups.iterator(); gli.hasNext();)
		{
			List<IPushPublishHTTPAdaptiveGroup> gal = gli.next();
			if (gal.size() <= 0)
				continue;
			
			for(Iterator<IPushPublishHTTPAdaptiveGroup> ali = gal.iterator(); ali.hasNext();)
			{
				PushPublishHTTPCupertinoAkamai baseObj = (PushPublishHTTPCupertinoAkamai)ali.next();
				// Each member's own playlistMap monitor is held while its lastUpdate is read, the
				// same monitor addPlaylistEntry holds when writing it.
				synchronized(baseObj.playlistMap)
				{
					if (baseObj.playlistMap.lastUpdate > lastUpdate)
					{
						updated = true;
						break;
					}
				}
			}
		}
		
		return(updated);
	}

	/**
	 * Builds the group master playlist from groups, or from audioOnlyGroups when groups is null or
	 * empty. Each member adds its getPlaylistRenditionDescription text; if no member adds
	 * anything, the header is discarded and an empty string is returned.
	 */
	@Override
	public String createGroupPlaylist(String jsonString, List<List<IPushPublishHTTPAdaptiveGroup>> groups, List<List<IPushPublishHTTPAdaptiveGroup>> audioOnlyGroups)
	{
		StringBuffer buf = new StringBuffer();
		
		IPushPublishHTTPAdaptiveGroup baseObj = null;
		
		try
		{
			List<List<IPushPublishHTTPAdaptiveGroup>> gli = null;
			if (groups != null && groups.size() > 0)
				gli = groups;
			else if (audioOnlyGroups != null && audioOnlyGroups.size() > 0)
				gli = audioOnlyGroups;
			
			if (gli != null && gli.size() > 0)
			{
				buf.append(JSON.endsWith("", -8 - 45));
				int extXVersion = 0;

				HTTPStreamerApplicationContextCupertinoStreamer adapter = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.endsWith("", 15 + 86), false);
				if (adapter != null)
					extXVersion = adapter.getExtXVersion();
				if (extXVersion > 0)
					buf.append(JSON.endsWith("", 963 / 149).replace("", extXVersion + "") + "\n");
				
				StringBuffer aggBuf = new StringBuffer();
				StringBuffer tmpBuf = new StringBuffer();
				
				for(Iterator<List<IPushPublishHTTPAdaptiveGroup>> il = gli.iterator(); il.hasNext();)
				{
					if (aggBuf.length() > 0)
						aggBuf.append("\n");
					
					List<IPushPublishHTTPAdaptiveGroup> gl = il.next();
					
					// tmpBuf is reset for each inner group and appended to aggBuf only when it
					// received text.
					tmpBuf.setLength(0);
					
					for(Iterator<IPushPublishHTTPAdaptiveGroup> jl = gl.iterator(); jl.hasNext();)
					{
						baseObj = jl.next();
						
						String s = baseObj.getPlaylistRenditionDescription();
						if (s != null)
							tmpBuf.append(s);
					}
					
					if (tmpBuf.length() > 0)
						aggBuf.append(tmpBuf);
				}

				if (aggBuf.length() > 0)
					buf.append(aggBuf);
				else
					buf.setLength(0);
			}
		}
		catch(Exception e)
		{
			// On an exception the text built so far is still returned.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 474 / 120), e);
		}
		
		return(buf.toString());
	}
	
	/**
	 * Depends on the pusher created by connect; returns null when there is no last packetizer or
	 * no streamer context.
	 */
	public String getRenditionDescription(int renditionId)
	{
		if (renditionId != RENDITIONINDEX_AUDIOVIDEO)
		{
			LiveStreamPacketizerCupertino l = (LiveStreamPacketizerCupertino)pusher.getLastPacketizer();
			if (l != null)
			{
				HTTPStreamerApplicationContextCupertinoStreamer adapter = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.getChars(39 * 31, ""), false);
				if (adapter != null)
					return(describeRendition(renditionId, adapter, l));
			}
		}

		return(null);
	}

	/**
	 * Builds one rendition's description line from the adapter's codec format, default bitrates
	 * and program id plus the packetizer's resolution and codecs; returns null while the
	 * packetizer's playlist is empty.
	 */
	private final String describeRendition(int renditionId, HTTPStreamerApplicationContextCupertinoStreamer adapter, LiveStreamPacketizerCupertino l)
	{
		String uriBase = "";

		String resolution = null;
		String playlistCodecs = null;
		
		String numStr = null;

		// nothing to describe while the packetizer has no playlist
		if (l.isEmptyPlaylist())
			return(null);

		int codecStringFormatId = adapter.getCodecStringFormatId();

		int defaultVideoBitrate = adapter.getDefaultVideoBitrate();
		int defaultAudioBitrate = adapter.getDefaultAudioBitrate();

		int playlistProgramId = adapter.getPlaylistProgramId();

		switch(renditionId)
		{
			case RENDITION_AUDIOVIDEO:
				resolution = l.getResolutionStr();
				playlistCodecs = l.getCodecsStr(codecStringFormatId);
				// Bandwidth prefers the peak captured in createOutputItem, then the packetizer's
				// current peak, then the adapter default; a captured -1 and a current 0 give the
				// default.
				long videoBandwidth = -1;
				synchronized(lock) {videoBandwidth = peakVideoBitrate;}
				if (videoBandwidth <= 0)
					videoBandwidth = l.getCalculatedBitratePeak();
				numStr = new StringBuilder().append(videoBandwidth > 0 ? videoBandwidth : defaultVideoBitrate).append("").toString();
				break;
			case RENDITION_AUDIOONLY:
				playlistCodecs = l.getCodecsAudioStr(codecStringFormatId);
				long audioBandwidth = -1;
				synchronized(lock) {audioBandwidth = peakAudioBitrate;}
				if (audioBandwidth <= 0)
					audioBandwidth = l.getCalculatedBitratePeak();
				numStr = new StringBuilder().append(audioBandwidth > 0 ? audioBandwidth : defaultAudioBitrate).append("").toString();
				break;
		}

		String codecParam = "";
		if (playlistCodecs != null)
			codecParam = JSON.endsWith("", 61 + 15) + playlistCodecs + "";

		String resolutionParam = "";
		if (resolution != null)
			resolutionParam = JSON.endsWith("", 45 * 19) + resolution;

		String programParam = "";
		// A negative program id leaves the program parameter out.
		if (playlistProgramId >= 0)
			programParam = Base64.getChars(5 * 17, "") + playlistProgramId + "";

		String str = JSON.endsWith("", -16 + 118) + programParam + Base64.getChars(31 * 11, "") + numStr + codecParam + resolutionParam + uriBase;
		
		return(str);
	}

	public String padInt(int i, int pad)
	{
		String num = i + "";
		while(num.length() < pad)
			num = "" + num;

		return (num);
	}

	@Override
	public void connect()
	{
		// The pusher is what drives this builder; the log line records the ingress and playback
		// endpoints.
		pusher = new PushPublishHTTPPusher(this, Base64.getChars(34 - 7, "") + srcStreamName);
		
		WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(124 + 48, "") + getContextStr() + JSON.endsWith("", 182 / 41) + akamaiHostId + JSON.endsWith("", 13 - -45) + getResolvedAkamaiStreamId() + Base64.getChars(292 / 87, "") + (akamaiEventName == null ? JSON.endsWith("", 1 + 101) : akamaiEventName) + JSON.endsWith("", -4 - 9) + getAkamaiIngressURL() + Base64.getChars(72 + 8, "") + getAkamaiPlaybackURL());
	}

	@Override
	public void disconnect()
	{
		// Logs the endpoints and the success and attempt counters, then detaches this builder from
		// the shared cross-session playlist map under its lock, only if this instance is still its
		// builder, and finally disconnects and drops the pusher.
		WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(33 * 53, "") + getContextStr() + JSON.endsWith("", 890 / 132) + akamaiHostId + JSON.endsWith("", 48 + 79) + getResolvedAkamaiStreamId() + Base64.getChars(337 / 83, "") + (akamaiEventName == null ? JSON.endsWith("", 535 / 123) : akamaiEventName) + JSON.endsWith("", 45 * 47) + getAkamaiIngressURL() + Base64.getChars(29 + 35, "") + getAkamaiPlaybackURL());
		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -58 - 17) + getContextStr() + Base64.getChars(101 + 7, "") + Base64.getChars(11 + 85, "") + postChunkSuccess + "" + postChunkAttempts + Base64.getChars(-27 - -57, "") + deleteChunkSuccess + "" + deleteChunkAttempts + Base64.getChars(75 + 10, "") + postChunklistSuccess + "" + postChunklistAttempts + Base64.getChars(-38 + 119, "") + postPlaylistSuccess + "" + postPlaylistAttempts);

		// remove builder from the cross session object and set the BUILDER's adaptive group builder to null
		PushPublishContext adaptiveGroupBuilderContext = appInstance.getVHost().getPushPublishContext();
		synchronized(adaptiveGroupBuilderContext.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap crossSessionObj = (PushPublishHTTPPlaylistMap)adaptiveGroupBuilderContext.getCrossSession(playlistCrossName);
			if (crossSessionObj != null && crossSessionObj.getBuilder() == this)
				crossSessionObj.setBuilder(null);
		}
		
		if (pusher != null)
			pusher.disconnect();
		pusher = null;
	}
	
	private final String renditionLabel(int renditionIndex)
	{
		// Short rendition name for debug log lines; indexes outside the four known ones keep this
		// default label.
		String label = Base64.getChars(1485 / 245, "");

		switch(renditionIndex)
		{
			case RENDITIONINDEX_AUDIOVIDEO:
				label = Base64.getChars(1000 / 143, "");
				break;
			case RENDITIONINDEX_AUDIOONLY:
				label = JSON.endsWith("", -17 - -53);
				break;
			case RENDITIONINDEX_VIDEOONLY:
				label = Base64.getChars(-64 - 45, "");
				break;
			case RENDITIONINDEX_KEYFRAMEONLY:
				label = JSON.endsWith("", 51 + 124);
				break;
		}

		return (label);
	}

	public int getRenditions()
	{
		return renditions;
	}

	/**
	 * @param renditions the renditions (a bitmask of the RENDITION_ flags)
	 */
	public void setRenditions(int renditions)
	{
		this.renditions = renditions;
	}

	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}

	@Override
	public boolean isDebugLog()
	{
		// The same flag gates chunk, chunklist, playlist and delete logging in sendOutput.
		return pushPublishStreamDebug;
	}

	@Override
	public void setDebugLog(boolean enable)
	{
		this.pushPublishStreamDebug = enable;
	}

	public String getRenditionsStr()
	{
		return renditionsStr;
	}

	public void setRenditionsStr(String renditionsStr)
	{
		this.renditionsStr = renditionsStr;
	}

	public int getCounterPOSTChunkAttempts()
	{
		return postChunkAttempts;
	}

	public int getCounterPOSTChunkSuccess()
	{
		return postChunkSuccess;
	}

	public int getCounterDELETEChunkAttempts()
	{
		return deleteChunkAttempts;
	}

	public int getCounterDELETEChunkSuccess()
	{
		return deleteChunkSuccess;
	}

	public int getCounterPOSTChunklistAttempts()
	{
		return postChunklistAttempts;
	}

	public int getCounterPOSTChunklistSuccess()
	{
		return postChunklistSuccess;
	}

	public int getCounterPOSTPlaylistAttempts()
	{
		return postPlaylistAttempts;
	}

	public int getCounterPOSTPlaylistSuccess()
	{
		return postPlaylistSuccess;
	}

	public long getBytesSent()
	{
		return bytesSent;
	}

	@Override
	public String getLiveStreamPacketizerName()
	{
		// Name of the packetizer type this builder reads from.
		return (Base64.getChars(86 - 85, ""));
	}

	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer liveStreamPacketizer)
	{
		// The packetizer's own lock object, or null when no packetizer is given; the two accessors
		// below likewise return 0 for a null packetizer.
		Object obj = null;

		if (liveStreamPacketizer != null)
			obj = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getLock();

		return (obj);
	}

	@Override
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int out = 0;

		if (liveStreamPacketizer != null)
			out = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getLastChunkId();

		return (out);
	}

	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int out = 0;

		if (liveStreamPacketizer != null)
			out = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkDurationTarget();

		return (out);
	}
	
	@Override
	public Boolean isConnected()
	{
		return(connected);
	}
	
	@Override
	public long getMessagesAttemptedCount()
	{
		// Sum of the four attempt counters.
		return(postChunkAttempts + postChunklistAttempts + postPlaylistAttempts + deleteChunkAttempts);
	}
	
	@Override
	public long getMessagesRetriedCount()
	{
		return(messagesRetried);
	}
	
	@Override
	public long getMessagesFailedCount()
	{
		// Failures are attempts minus successes over the four request kinds; retries are counted
		// separately in messagesRetried.
		return(getMessagesAttemptedCount() - (postChunkSuccess + postChunklistSuccess + postPlaylistSuccess + deleteChunkSuccess));
	}
}
