/*
 * Publishes a set of transcoder output renditions under one stream name as a name group, carrying
 * a media list, in the application instance's stream map. Members are added first and share this
 * object's lock. init expands the stream name, drops members with disabled or missing destinations
 * and moves the group to the active state. checkRediness is then called until the caller decides
 * to call send. send checks member codecs and registers the group once. shutdown unregisters the
 * group if it was sent.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	/**
	 * Lifecycle values: PREINIT until init finishes, ACTIVE afterwards, SHUTDOWN once shutdown
	 * runs; send only registers while ACTIVE.
	 */
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;

	/**
	 * Guards members, names, nameGroup, lifecycle and isSent. addMember hands this same object to
	 * each member, so member flags and group state share one monitor. Members added before a
	 * setLock call keep the old object.
	 */
	protected Object lock = new Object();

	protected String name = "";
	protected String streamName = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();

	
	/**
	 * Holds exactly one segment, added in the constructor; addMember and removeMember keep that
	 * segment's renditions in step with the member list.
	 */
	protected MediaList mediaList = new MediaList();
	
	/**
	 * Non-null only while a group built by addInternal is registered in the stream map;
	 * removeInternal clears it.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	
	protected int lifecycle = STATE_PREINIT;
	/**
	 * Set once registration has completed while ACTIVE. It stops checkRediness, and it tells
	 * shutdown whether there is anything to unregister.
	 */
	protected boolean isSent = false;
	
	
	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);
	}

	/**
	 * The state check is done under the lock, but the lock is released before codec validation and
	 * registration, because those call out to the transcoder and the stream map.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			if(isSent || lifecycle != STATE_ACTIVE)
				return;
		}
		
		// Validation can remove members, so the member count is read only after it. If validation
		// removes every member, the group is never registered and only a warning is logged.
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());
		
		int size;
		synchronized(lock)
		{
			size = members.size();
		}

		if(size > 0)
		{
			addInternal(liveStreamTranscoder);
			
			// shutdown may have run while addInternal was registering. In that case shutdown saw
			// isSent false and removed nothing, so the registration is undone here instead.
			boolean isRemoveAfterSend = false;
			synchronized(lock)
			{
				if(lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					isRemoveAfterSend = true;
			}
			
			if(isRemoveAfterSend)
			{
				removeInternal(liveStreamTranscoder);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.endsWith("", 407 / 98)+liveStreamTranscoder.getContextStr()+JSON.endsWith("", 41 - -44)+getName());
		}
	}
	
	/**
	 * Builds a new map group named after the expanded streamName, marked as a transcode result and
	 * sharing this group's media list. Its entries are the member names, taken from a snapshot so
	 * the lock is not held during the calls. The group is then added to the stream map, stored in
	 * nameGroup, and the transcoder is notified.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streams =liveStreamTranscoder.getAppInstance().getStreams(); 
		
		MediaStreamMapGroup md = new MediaStreamMapGroup();
		md.setTranscodeResult(true);
		md.setName(streamName);
		md.setMediaList(mediaList);
		
		List<TranscoderStreamNameGroupMember> mClol = new ArrayList<TranscoderStreamNameGroupMember>(); 
		synchronized(lock)
		{
			mClol.addAll(members);
		}
		for(TranscoderStreamNameGroupMember member : mClol)
		{
			String memberName = member.getName();
			md.add(memberName);
		}
		streams.addNameGroup(md);
		
		synchronized(lock)
		{
			nameGroup = md;
		}
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.getChars(1109 / 170, "")+liveStreamTranscoder.getContextStr()+JSON.endsWith("", -8 - 11)+md.getName());
	}

	/**
	 * Takes and clears nameGroup in one locked step, so concurrent callers unregister and notify
	 * at most once; when nothing is registered it does nothing.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup md = null;
		synchronized(lock)
		{
			md = nameGroup;
			nameGroup = null;
		}
		if(md != null)
		{
			streams.removeNameGroup(md);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.getChars(24 + 61, "")+liveStreamTranscoder.getContextStr()+Base64.getChars(-37 - -63, "")+md.getName());
		}
	}

	
	/**
	 * Stores the transcoder and stream that checkRediness later hands to members. Variables in
	 * streamName are expanded once here, using one property mapped to the transcoder's stream
	 * name, so setStreamName must come before init. Members are validated before the group becomes
	 * ACTIVE.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		Map<String, String> propertyMap = new HashMap<String, String>();
		propertyMap.put(JSON.endsWith("", 112 + 7), liveStreamTranscoder.getStreamName());
		streamName = SystemUtils.expandEnvironmentVariables(streamName, propertyMap);

		validateMembers(liveStreamTranscoder, transcodingStream);
		
		synchronized(lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}
	
	/**
	 * The state is set to SHUTDOWN before the removal, so a send that is still running will undo
	 * its own registration. Clearing isSent makes a second shutdown call do nothing.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean isRemove = false;
		
		synchronized(lock)
		{
			lifecycle = STATE_SHUTDOWN;

			if(isSent)
			{
				isSent = false;
				isRemove = true;
			}
		}
		
		if(isRemove)
			removeInternal(liveStreamTranscoder);
	}

	
	/**
	 * Runs only before the group is sent. Each member writes into the shared rediness object, and
	 * flags are only ever set to true, so one member still missing data marks the whole group.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
		List<TranscoderStreamNameGroupMember> mClol = null;
		synchronized(lock)
		{
			if(!isSent)
			{
				mClol = new ArrayList<TranscoderStreamNameGroupMember>();
				mClol.addAll(members);
			}
		}

		if(mClol != null && mClol.size() > 0)
		{
			for(TranscoderStreamNameGroupMember member : mClol)
			{
				member.checkRediness(rediness, liveStreamTranscoder, transcodingStream);
			}
		}
	}
	
	
	/**
	 * Audio is kept only if its effective codec id is 10 or 2, and for 2 the requested rendition
	 * audio codec id must also equal a fixed string. Video is kept only for ids 7 or 12. For
	 * example, a member with audio on but no destination audio settings gets -1 from getAudioCodec
	 * and is removed.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> mClol = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			mClol.addAll(members);
		}

		for(TranscoderStreamNameGroupMember member : mClol)
		{
			boolean isRemoved = false;
			//audio codec
			if(member.isAudio)
			{
				int sourceTranscodeAudioCodecId = member.getAudioCodec(liveStreamTranscoder, transcodingStream);
				String reqAudioCodecId = member.getMediaListRendition().getAudioCodecId();
				// A missing requested id is replaced before it is logged and compared below.
				if(reqAudioCodecId == null)
					reqAudioCodecId = JSON.endsWith("", 15 - 45);
				if(!(sourceTranscodeAudioCodecId == 10 || sourceTranscodeAudioCodecId == 2))
				{
					isRemoved = true;
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.endsWith("", 13 * 47)+liveStreamTranscoder.getContextStr()+JSON.endsWith("", 862 / 128)+member.getName()+Base64.getChars(65 + 125, "")+FLVUtils.audioCodecToString(sourceTranscodeAudioCodecId)+Base64.getChars(173 / 42, "")+reqAudioCodecId+"");
				}
				if(sourceTranscodeAudioCodecId == 2 && !Base64.getChars(2 + 116, "").equals(reqAudioCodecId))
				{
					isRemoved = true;
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.getChars(11 * 35, "")+liveStreamTranscoder.getContextStr()+JSON.endsWith("", 5 * 3)+member.getName()+JSON.endsWith("", 120 + 25)+FLVUtils.audioCodecToString(sourceTranscodeAudioCodecId)+Base64.getChars(1024 / 151, "")+reqAudioCodecId+"");
				}
			}
			if(member.isVideo)
			{
				int sourceTranscodeVideoCodecId = member.geVideoCodec(liveStreamTranscoder, transcodingStream);
				String reqVideoCodecId = member.getMediaListRendition().getVideoCodecId();
				if(reqVideoCodecId == null)
					reqVideoCodecId = JSON.endsWith("", 55 * 25);
				if(!(sourceTranscodeVideoCodecId == 7 || sourceTranscodeVideoCodecId == 12))
				{
					isRemoved = true;
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.getChars(43 * 7, "")+liveStreamTranscoder.getContextStr()+Base64.getChars(383 / 74, "")+member.getName()+JSON.endsWith("", 40 - 39)+FLVUtils.videoCodecToString(sourceTranscodeVideoCodecId)+JSON.endsWith("", 11 * 29)+reqVideoCodecId+"");
				}
			}
			if(isRemoved)
			{
				// Removing a member also takes its rendition out of the media list segment; the
				// loop walks a copy, so removal does not disturb iteration.
				removeMember(member);
			}
		}
	}
	
	/**
	 * For each member, a disabled destination removes it silently. A missing stream or session
	 * destination removes it with a warning. Otherwise the member's audio and video flags are
	 * cleared to match the destination's disable settings, so later codec checks skip that track.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> mClol = new ArrayList<TranscoderStreamNameGroupMember>(); 
		synchronized(lock)
		{
			mClol.addAll(members);
		}
		for(TranscoderStreamNameGroupMember member : mClol)
		{
			String name = member.getName();
			
			TranscoderStreamDestination transcodingDestination = transcodingStream.getDestination(name);
			TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination transcodingSessionDestination = transcodingSession.getSessionDestination(name);

			if(transcodingDestination != null)
			{
				if(!transcodingDestination.isEnable())
				{
					removeMember(member);
					continue;
				}
			}
			
			if(transcodingDestination == null || transcodingSessionDestination == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.endsWith("", 867 / 125)+liveStreamTranscoder.getContextStr()+JSON.endsWith("", 17 * 49)+name);
				removeMember(member);
				continue;
			}
			else
			{
				// The member shares this lock after addMember, so its track flags are written
				// under the same monitor that member code reads them with.
				synchronized(lock)
				{
					if(transcodingDestination.isAudioDisable())
						member.isAudio = false;
					if(transcodingDestination.isVideoDisable())
						member.isVideo = false;
				}				
			}
		}
	}
	

	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public int getMemberCount()
	{
		synchronized(lock)
		{
			return members.size();
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public String getStreamName()
	{
		synchronized(lock)
		{
			return streamName;
		}
	}

	public void setStreamName(String streamName)
	{
		synchronized(lock)
		{
			this.streamName = streamName;
		}
	}

	/**
	 * The member takes the group's lock, and its rendition joins the segment of the media list
	 * that send publishes.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}

	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember ret = null;
		synchronized(lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		return ret;
	}
	
	/**
	 * Returns a snapshot; changing the returned list does not change the group.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> retVal = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			retVal.addAll(members);
		}
		return retVal;
	}


}
