/*
 * Holds one stream's transcoding setup: a single source, destinations keyed by id, and name
 * groups, plus the integer constants that destination sections and other transcoder code compare
 * against. Destinations are added, looked up, removed and listed under a lock on the map itself,
 * so each of those steps sees a consistent set even while other threads edit it. init and shutdown
 * forward to the name groups, with init doing so only for transcoder type 1. The counting methods
 * report how many destinations need a real audio or video encode and how many pass the track
 * through.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains the configuration information for one stream (source and destinations)
 */
public class TranscoderStream
{
	/**
	 * Bare names of the placeholders; the lines below wrap each as ${Name}, e.g.
	 * STREAMNAME_PLACEHOLDER is the literal text "${SourceStreamName}".
	 */
	public final static String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public final static String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public final static String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	
	public final static String STREAMNAME_PLACEHOLDER = "${"+STREAMNAME_PLACEHOLDERNAME+"}";
	public final static String AUDIOBITRATE_PLACEHOLDER = "${"+AUDIOBITRATE_PLACEHOLDERNAME+"}";
	public final static String VIDEOBITRATE_PLACEHOLDER = "${"+VIDEOBITRATE_PLACEHOLDERNAME+"}";
	
	// stream transcoding constants
	public final static int TRANSCODING_PASSTHROUGH = -1;
	/**
	 * These two sentinels go into a destination section's codec field in place of a codec id;
	 * TranscoderStreamDestination compares getCodec() against them to answer isVideoPassThru,
	 * isAudioDisable and the like.
	 */
	public final static int TRANSCODING_DISABLE = -2;

	// encoding constants
	public final static int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	
	// decoding constants
	public final static int DECODING_IMPLEMENTATION_DEFAULT = 0;
	
	// video encoding constants
	public final static int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_NVENC = 6;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_X264 = 7;
	
	// video decoding constants
	public final static int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public final static int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	/**
	 * QUICKSYNC_AUTO has the same value as QUICKSYNC, so a test against either one matches the
	 * same setting.
	 */
	public final static int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = 1;
	public final static int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;
	public final static int DECODING_VIDEO_IMPLEMENTATION_H264_CUDA = 3;
	
	
	// audio encoding constants
	public final static int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	
	// audio decoding constants
	public final static int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	
	// framesize fit mode contants
	public final static int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public final static int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public final static int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public final static int FRAMESIZE_FITMODE_CROP = 4;
	public final static int FRAMESIZE_FITMODE_STRETCH = 5;
	public final static int FRAMESIZE_FITMODE_MATCHSOURCE = 6;
	
	// pixel format constants
	public final static int FOURCC_YV12 = ('Y' << 0) | ('V' << 8) | ('1' << 16) | ('2' << 24); // YUV planar 4:2:0
	/**
	 * Each FourCC packs four characters with the first in the lowest byte, e.g. YV12 above is 89 +
	 * 86*256 + 49*65536 + 50*16777216 = 842094169.
	 */
	public final static int FOURCC_I420 = ('I' << 0) | ('4' << 8) | ('2' << 16) | ('0' << 24); // YUV planar 4:2:0
	public final static int FOURCC_NV12 = ('N' << 0) | ('V' << 8) | ('1' << 16) | ('2' << 24); // YUV planar 4:2:0 NV12 order
	/**
	 * Written as numeric character codes but packed the same way as the character forms above,
	 * lowest byte first.
	 */
	public final static int FOURCC_ARGB = (65) | (82 << 8) | (71 << 16) | (66 << 24);
	public final static int FOURCC_BGRA = (66) | (71 << 8) | (82 << 16) | (65 << 24);
	public final static int FOURCC_VUYA = (86) | (85 << 8) | (89 << 16) | (65 << 24);
	
	/**
	 * Values 0 to 3 select the base mode in the low bits; every flag from INTERLACED (256) upward
	 * is a distinct power of two, so one base mode can be ORed with flags without overlap, e.g.
	 * BILINEAR | INTERLACED = 2 + 256 = 258.
	 */
	public final static long SCALER_MODE_NEIGHBOUR = 0 ;
	public final static long SCALER_MODE_BILINEAR = 2 ;
	public final static long SCALER_MODE_POLYPHASE8 = 3 ;
	public final static long SCALER_MODE_BEST = 1 ;
	public final static long SCALER_MODE_INTERLACED =256 ;
	public final static long SCALER_MODE_HOR_PIN_BEG =4096 ;
	public final static long SCALER_MODE_HOR_PIN_END =8192 ;
	public final static long SCALER_MODE_VERT_PIN_BEG =16384 ;
	public final static long SCALER_MODE_VERT_PIN_END =32768 ;
	public final static long SCALER_MODE_INP_ITU601 =16777216 ;
	public final static long SCALER_MODE_INP_ITU709 =33554432 ;
	public final static long SCALER_MODE_OUT_ITU601 =268435456 ;
	public final static long SCALER_MODE_OUT_ITU709 =536870912 ;
	// bicubic modes
	public final static long SCALER_MODE_BICUBIC =1048576 ;
	/**
	 * The bicubic variants use bits 21 and 22: NOTCH is bit 21, CATMULL_ROM bit 22, MITCHELL both
	 * (2097152 + 4194304 = 6291456), and B_SPLINE is 0, the variant left when neither bit is set.
	 */
	public final static long SCALER_MODE_B_SPLINE =0 ;
	public final static long SCALER_MODE_NOTCH =2097152 ;
	public final static long SCALER_MODE_CATMULL_ROM =4194304 ;
	public final static long SCALER_MODE_MITCHELL =6291456 ;

	/**
	 * Created eagerly, so getSource never returns null unless code elsewhere replaces it.
	 */
	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * Keyed by destination id; every method here that touches it synchronizes on the map itself,
	 * and outside code editing it should take the same lock.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// Name groups are set up only for transcoder type 1; for any other type nameGroups keeps
		// its constructed state.
		if(liveStreamTranscoder.getTranscoderType() == 1)
		{
			nameGroups.init(liveStreamTranscoder, transcoderStream);
		}
	}
	
	/**
	 * Only destinations count here; a stream with a source but no destinations is empty.
	 */
	public boolean isEmpty()
	{
		if(destinations.size() > 0)
			return false;
		
		return true;
	}

	public void close(LiveStreamTranscoder liveStreamTranscoder) 
	{
		
	}
	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder) 
	{
		// Called for every transcoder type, not only the type that init sets up.
		nameGroups.shutdown(liveStreamTranscoder);
	}
	
	// count number of destinations with pass through audio
	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
		// Held for the whole loop so a concurrent put or remove cannot change the map
		// mid-iteration; destinations with no audio section are skipped.
		synchronized(destinations)
		{
			for(TranscoderStreamDestination destination:destinations.values())
			{
				TranscoderStreamDestinationAudio audio = destination.getAudio();
				if(audio != null && audio.isPassThrough())
				{
					count++;
				}
			}
		}
		
		return count;
	}
	
	// count number of destinations with audio encoding
	public int getCountOfTrueAudioEncodes()
	{
		// Counts audio that is neither pass-through nor disabled, e.g. destinations with
		// pass-through, disabled and encoded audio give 1 here and 1 from the pass-through count.
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination destination:destinations.values())
			{
				TranscoderStreamDestinationAudio audio = destination.getAudio();
				if(audio != null && !audio.isPassThrough() && !audio.isDisable())
				{
					count++;
				}
			}
		}
		
		return count;
	}

	// count number of destinations with pass through video
	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination destination:destinations.values())
			{
				TranscoderStreamDestinationVideo video = destination.getVideo();
				if(video != null && video.isPassThrough())
				{
					count++;
				}
			}
		}
		
		return count;
	}

	// count number of destinations with video encoding
	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination destination:destinations.values())
			{
				TranscoderStreamDestinationVideo video = destination.getVideo();
				if(video != null && !video.isPassThrough() && !video.isDisable())
				{
					count++;
				}
			}
		}
		
		return count;
	}
	
	public TranscoderStreamSource getSource()
	{
		return this.source;
	}
	
	public void putDestination(String destinationId, TranscoderStreamDestination destination)
	{
		synchronized(destinations)
		{
			// An existing entry with the same id is replaced, so ids stay unique.
			destinations.put(destinationId, destination);
		}
	}
	
	public TranscoderStreamDestination getDestination(String destinationId)
	{
		synchronized(destinations)
		{
			return destinations.get(destinationId);
		}
	}

	public TranscoderStreamDestination removeDestination(String destinationId)
	{
		synchronized(destinations)
		{
			// Returns the removed destination, or null when no entry had that id.
			return destinations.remove(destinationId);
		}
	}

	public Set<String> getDestinationNames()
	{
		// Returns a copy of the keys, so callers may iterate or change it without holding the
		// lock.
		Set<String> destinationNames = new HashSet<String>();
		synchronized(destinations)
		{
			destinationNames.addAll(destinations.keySet());
		}
		return destinationNames;
	}
	
	public List<TranscoderStreamDestination> getDestinations()
	{
		// Snapshot list taken under the lock; later map changes do not show in it.
		List<TranscoderStreamDestination> destinationList = new ArrayList<TranscoderStreamDestination>();
		synchronized(destinations)
		{
			destinationList.addAll(destinations.values());
		}
		return destinationList;
	}
	
	/**
	 * Assembles text from helper-generated fragments: a header, the source's text between
	 * fragments, then each destination's text, closing with "}".
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.getChars(-43-(-21), ""));
		
		sb.append(Base64.getChars(-28-46, "") +source.toString()+ Base64.getChars(-38-62, ">1>"));
		
		sb.append(Base64.getChars(17+22, ""));

		int count=0;
		// Iterates a snapshot, so the lock is not held while each destination builds its text.
		Iterator<TranscoderStreamDestination> d = getDestinations().iterator();
		while(d.hasNext())
		{
			// The separator fragment goes only between entries, never before the first one.
			if(count > 0) 
			{
				sb.append(JSON.endsWith("", (-27-37)));
			}
			sb.append(d.next().toString());
			count++;
		}
		
		sb.append("}"); 
		
		return sb.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
}
