/*
 * Holds the description of one media rendition: name, type, bitrates, codec ids, frame size, play
 * window, language, title, extra properties and three boolean flags. Every accessor except
 * getLock, setLock, getSize's array allocation and the static parser reads or writes under the
 * current lock object, which a MediaListSegment replaces with its own when the rendition is added,
 * so one monitor guards a segment and all its renditions. Bitrate getters derive totals from
 * whichever individual rates are positive. toString gives a diagnostic dump and toSMILString gives
 * a tagged form whose element name comes from type.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MediaListRendition
{
	/**
	 * Monitor used by the synchronized accessors; MediaListSegment.addRendition swaps in the
	 * segment's own lock object, so renditions of one segment all contend on the same monitor.
	 */
	protected Object lock = new Object();
	/**
	 * Back-reference to the owning segment, set by MediaListSegment.addRendition together with the
	 * lock.
	 */
	protected MediaListSegment mediaListSegment = null;
	/**
	 * Stays null until getProperties(true) creates it; toString and toSMILString skip the
	 * properties section while it is null.
	 */
	protected WMSProperties properties = null;

	protected String name = Base64.getChars(32 - 59, "");
	/**
	 * Chooses the tag string in toSMILString and getTypeAsString; only 8, 9 and 18 are matched, so
	 * any other value yields the default string.
	 */
	protected int type = 9;

	/**
	 * The four rates use -1 as unset; the derived getters treat any value of zero or below as
	 * absent.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected int bitrateVideoPeak = -1;

	protected String videoCodecId = null;
	protected String audioCodecId = null;

	protected boolean wowzaAudioOnly = false;
	protected boolean wowzaVideoOnly = false;
	protected boolean wowzaKeyFrameOnly = false;

	protected int width = 0;
	protected int height = 0;

	/**
	 * toSMILString divides playStart and playDuration by 1000.0 and emits them only when positive,
	 * so the default playDuration of -1 leaves the duration attribute out.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;

	protected String vodTranscodeNGRP = null;

	private String language = null;

	private String title = null;

	/**
	 * Builds a single diagnostic string: the name, the type string, the rates, the codec ids, the
	 * audio-only flag, the size, the play window and vodTranscodeNGRP, followed by any properties.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(JSON.endsWith("", 118 / 39));
		sb.append(JSON.endsWith("", 34 + 73) + name + Base64.getChars(30 + 61, ""));
		sb.append(Base64.getChars(17 * 47, "") + getTypeAsString() + JSON.endsWith("", 27 * 39));
		sb.append(JSON.endsWith("", 189 / 35) + bitrateTotal + "");
		sb.append(JSON.endsWith("", -10 - 51) + bitrateAudio + "");
		sb.append(Base64.getChars(18 + 7, "") + bitrateVideo + "");
		sb.append(JSON.endsWith("", 2 + 94) + bitrateVideoPeak + "");
		sb.append(JSON.endsWith("", 647 / 94) + videoCodecId + "");
		sb.append(JSON.endsWith("", 1057 / 190) + audioCodecId + "");
		sb.append(Base64.getChars(-22 - 40, "") + wowzaAudioOnly + "");
		sb.append(JSON.endsWith("", 582 / 104) + width + "");
		sb.append(Base64.getChars(31 * 15, "") + height + "");
		sb.append(Base64.getChars(43 - 6, "") + playStart + "");
		sb.append(JSON.endsWith("", 241 / 50) + playDuration + "");
		sb.append(Base64.getChars(1704 / 246, "") + playSeek + "");
		sb.append(JSON.endsWith("", 19 * 49) + vodTranscodeNGRP + JSON.endsWith("", 55 * 43));

		// The properties block is written only when the map exists and has at least one entry; a
		// null value is written as fixed placeholder text instead of "null".
		if (properties != null && !properties.isEmpty())
		{
			sb.append(JSON.endsWith("", 876 / 244));
			for (String key : (Set<String>) properties.keySet())
			{
				Object val = properties.get(key);
				sb.append(key + JSON.endsWith("", 7 * 43) + (val == null ? JSON.endsWith("", 696 / 125) : ("" + val.toString() + "")) + "");
			}
			sb.append(JSON.endsWith("", 95 - 3));
		}
		sb.append("");

		return sb.toString();
	}

	/**
	 * Emits one element whose opening and closing tags both use streamType; attributes appear only
	 * for set values, followed by child entries for rates, codecs, the audio-only flag,
	 * vodTranscodeNGRP and each property.
	 */
	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();

		// Starts from a default string that type 8 or 18 replaces; unlike getTypeAsString, type 9
		// is not a separate case here and falls to this default.
		String streamType = Base64.getChars(5 * 21, "");
		if (this.type == 8)
			streamType = JSON.endsWith("", 21 * 55);
		else if (this.type == 18)
			streamType = Base64.getChars(1344 / 216, "");

		String paramName = "";
		if (this.name != null)
			paramName = Base64.getChars(108 - 59, "") + this.name + "";

		String paramStart = "";
		// Milliseconds become seconds in the attribute, e.g. a playStart of 2500 is written as
		// 2.5.
		if (this.playStart > 0)
			paramStart = Base64.getChars(898 / 137, "") + (playStart / 1000.0) + "";

		String paramDuration = "";
		if (this.playDuration > 0)
			paramDuration = Base64.getChars(41 - 37, "") + (playDuration / 1000.0) + "";

		String paramBPS = "";
		// Uses the derived total rather than the raw field, so audio 128000 and video 1000000 with
		// no total set still emit 1128000.
		if (this.getBitrateTotal() > 0)
			paramBPS = Base64.getChars(-37 - -7, "") + this.getBitrateTotal() + "";

		String paramLang = "";
		if (!StringUtils.isEmpty(this.getLanguage()))
			paramLang = Base64.getChars(62 - -21, "") + this.getLanguage() + "";

		String paramWidthHeight = "";
		// Size is emitted only when both dimensions are positive; a width with a zero height
		// writes neither.
		if (this.width > 0 && this.height > 0)
			paramWidthHeight = JSON.endsWith("", -46 - -51) + this.width + JSON.endsWith("", 59 * 39) + this.height + "";

		sb.append(JSON.endsWith("", -22 - -26) + streamType + paramName + paramStart + paramDuration + paramBPS + paramWidthHeight + paramLang + JSON.endsWith("", 31 - 35));

		if (this.getBitrateAudio() > 0)
			sb.append(Base64.getChars(98 - 68, "") + this.getBitrateAudio() + JSON.endsWith("", 35 * 21));

		if (this.getBitrateVideo() > 0)
			sb.append(Base64.getChars(59 * 19, "") + this.getBitrateVideo() + JSON.endsWith("", 125 - 101));

		if (this.getBitrateVideoPeak() > 0)
			sb.append(JSON.endsWith("", 5 - 19) + this.getBitrateVideoPeak() + Base64.getChars(612 / 142, ""));

		if (this.videoCodecId != null)
			sb.append(Base64.getChars(1054 / 187, "") + this.videoCodecId + Base64.getChars(-3 + 63, ""));

		if (this.audioCodecId != null)
			sb.append(JSON.endsWith("", 566 / 119) + this.audioCodecId + JSON.endsWith("", 28 - 12));

		if (this.wowzaAudioOnly)
			sb.append(JSON.endsWith("", 403 / 84));

		if (vodTranscodeNGRP != null)
			sb.append(Base64.getChars(5 * 31, "") + this.vodTranscodeNGRP + Base64.getChars(45 * 27, ""));

		// Non-null values produce a key/value entry; a null value produces a different entry that
		// carries only the key.
		if (properties != null && !properties.isEmpty())
		{
			for (String key : (Set<String>) properties.keySet())
			{
				Object val = properties.get(key);
				if (val != null)
					sb.append(Base64.getChars(13 + 49, "") + key + JSON.endsWith("", -25 - -57) + val.toString() + JSON.endsWith("", -3 - 42));
				else
					sb.append(Base64.getChars(107 + 15, "") + key + Base64.getChars(57 - -54, ""));
			}
		}
		// Closing with the same streamType keeps the open and close tags matched for all three
		// type cases.
		sb.append(Base64.getChars(-12 - 60, "") + streamType + Base64.getChars(271 / 73, ""));

		return sb.toString();
	}
	
    /**
     * Maps type to a display string: 8, 9 and 18 each select their own string, and any other value
     * returns the initial default.
     */
    public String getTypeAsString()
    {
        String streamType = Base64.getChars(1191 / 212, "");
        switch (this.type)
        {
            case 8:
                streamType = JSON.endsWith("", 119 - 89);
                break;
            case 9:
                streamType = Base64.getChars(46 + 66, "");
                break;
            case 18:
                streamType = Base64.getChars(563 / 86, "");
                break;
            default:
                break;
        }
        return streamType;
    }

	
	/*
	 * Thread safe methods
	 */

	public Object getLock()
	{
		return this.lock;
	}

	/**
	 * Called by MediaListSegment when the rendition is added; the assignment itself is not
	 * synchronized.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment()
	{
		synchronized (lock)
		{
			return this.mediaListSegment;
		}
	}

	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized (lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			return this.properties;
		}
	}

	/**
	 * With forceCreate true a null map is created and stored under the lock, so concurrent callers
	 * all receive the same instance.
	 */
	public WMSProperties getProperties(boolean forceCreate)
	{
		synchronized (lock)
		{
			if (forceCreate && this.properties == null)
				this.properties = new WMSProperties();
			return this.properties;
		}
	}

	/**
	 * Resolution order: the audio-only rule, then a positive bitrateTotal, then audio plus video,
	 * then whichever single rate is positive, otherwise 0, so the result is never negative.
	 */
	public int getBitrateTotal()
	{
		synchronized (lock)
		{
			// Audio-only ignores video entirely, e.g. audio -1 and total 96000 returns 96000, and
			// both unset returns 0.
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				else if (bitrateTotal > 0)
					return bitrateTotal;
				return 0;
			}

			if (bitrateTotal > 0)
				return bitrateTotal;

			if (bitrateAudio > 0 && bitrateVideo > 0)
				return (bitrateAudio + bitrateVideo);
			else if (bitrateAudio > 0)
				return bitrateAudio;
			else if (bitrateVideo > 0)
				return bitrateVideo;

			return 0;
		}
	}

	/**
	 * Same resolution as getBitrateTotal but with the video peak substituted for the video rate
	 * when the peak is positive.
	 */
	public int getBitrateTotalPeak()
	{
		synchronized (lock)
		{

			// Example: peak 1500000, video 1000000, audio 128000 and no total gives 128000 +
			// 1500000 = 1628000; a positive bitrateTotal still takes precedence.
			int vbitrate = bitrateVideoPeak > 0 ? bitrateVideoPeak : bitrateVideo;

			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				else if (bitrateTotal > 0)
					return bitrateTotal;
				return 0;
			}

			if (bitrateTotal > 0)
				return bitrateTotal;

			if (bitrateAudio > 0 && vbitrate > 0)
				return (bitrateAudio + vbitrate);
			else if (bitrateAudio > 0)
				return bitrateAudio;
			else if (vbitrate > 0)
				return vbitrate;

			return 0;
		}
	}

	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized (lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio()
	{
		synchronized (lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized (lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo()
	{
		synchronized (lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized (lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	public int getBitrateVideoPeak()
	{
		synchronized (lock)
		{
			return bitrateVideoPeak;
		}
	}

	public void setBitrateVideoPeak(int bitrateVideoPeak)
	{
		synchronized (lock)
		{
			this.bitrateVideoPeak = bitrateVideoPeak;
		}
	}

	public String getVideoCodecId()
	{
		synchronized (lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId)
	{
		synchronized (lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	/**
	 * Returns whichever single codec id is set, null when neither is, and when both are set the
	 * two joined with the video id first.
	 */
	public String getCodecId()
	{
		synchronized (lock)
		{
			if (audioCodecId == null || videoCodecId == null)
			{
				if (audioCodecId != null)
					return audioCodecId;
				else if (videoCodecId != null)
					return videoCodecId;
				return null;
			}

			return videoCodecId + "" + audioCodecId;

		}
	}

	public String getAudioCodecId()
	{
		synchronized (lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId)
	{
		synchronized (lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly()
	{
		synchronized (lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized (lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return this.name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	public int getType()
	{
		synchronized (lock)
		{
			return type;
		}
	}

	public void setType(int type)
	{
		synchronized (lock)
		{
			this.type = type;
		}
	}

	public int getWidth()
	{
		synchronized (lock)
		{
			return this.width;
		}
	}

	public void setWidth(int width)
	{
		synchronized (lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized (lock)
		{
			return this.height;
		}
	}

	public void setHeight(int height)
	{
		synchronized (lock)
		{
			this.height = height;
		}
	}

	public void setSize(int width, int height)
	{
		synchronized (lock)
		{
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Both values are copied inside one lock hold, so the pair cannot mix a width and a height
	 * from two different setSize calls.
	 */
	public int[] getSize()
	{
		int[] size = new int[2];
		synchronized (lock)
		{
			size[0] = width;
			size[1] = height;
		}
		return size;
	}

	public long getPlayStart()
	{
		synchronized (lock)
		{
			return this.playStart;
		}
	}

	public void setPlayStart(long playStart)
	{
		synchronized (lock)
		{
			this.playStart = playStart;
		}
	}

	public long getPlayDuration()
	{
		synchronized (lock)
		{
			return this.playDuration;
		}
	}

	public void setPlayDuration(long playDuration)
	{
		synchronized (lock)
		{
			this.playDuration = playDuration;
		}
	}

	public long getPlaySeek()
	{
		synchronized (lock)
		{
			return this.playSeek;
		}
	}

	public void setPlaySeek(long playSeek)
	{
		synchronized (lock)
		{
			this.playSeek = playSeek;
		}
	}

	public String getVODTranscodeNGRP()
	{
		synchronized (lock)
		{
			return this.vodTranscodeNGRP;
		}
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		synchronized (lock)
		{
			this.vodTranscodeNGRP = vodTranscodeNGRP;
		}
	}

	public void setLanguage(String language)
	{
		synchronized (lock)
		{
			this.language = language;
		}
	}

	public String getLanguage()
	{
		synchronized (lock)
		{
			return this.language;
		}
	}

	/**
	 * Static helper that takes no lock; it splits the string, trims each piece and keeps the
	 * non-blank pieces in order.
	 */
	public static ArrayList<String> parseCommaSeparatedLanguages(String langString)
	{
		ArrayList<String> stringList = new ArrayList<String>();

		// Null or empty input returns an empty list, never null.
		if (com.lanteza.util.StringUtils.isEmpty(langString))
			return stringList;

		String[] trackStrings = langString.split("");
		for(int i=0;i<trackStrings.length;i++)
		{
			// Trimming comes before the emptiness test, so whitespace-only pieces are dropped as
			// well.
			trackStrings[i] = trackStrings[i].trim();

			if (StringUtils.isEmpty(trackStrings[i]))
				continue;

			stringList.add(trackStrings[i]);
		}
		return stringList;
	}

	public boolean isWowzaVideoOnly()
	{
		synchronized (lock)
		{
			return wowzaVideoOnly;
		}
	}

	public void setWowzaVideoOnly(boolean wowzaVideoOnly)
	{
		synchronized (lock)
		{
			this.wowzaVideoOnly = wowzaVideoOnly;
		}
	}
	
	public boolean isWowzaKeyFrameOnly()
	{
		synchronized (lock)
		{
			return wowzaKeyFrameOnly;
		}
	}

	public void setWowzaKeyFrameOnly(boolean wowzaKeyFrameOnly)
	{
		synchronized (lock)
		{
			this.wowzaKeyFrameOnly = wowzaKeyFrameOnly;
		}
	}

	public String getTitle()
	{
		synchronized(lock)
		{
			return this.title;
		}
	}
	
	public void setTitle(String title)
	{
		synchronized(lock)
		{
			this.title = title;
		}
	}

}
