/*
 * Static helpers for a live HLS-style packetizer. They map stream modes to chunk file extensions
 * and parse chunk filenames back into an index and a mode. They encrypt a chunk's block list,
 * either through a pluggable encryptor or with an AES cipher whose IV comes from the chunk's
 * playlist index. They also read a per-stream key file into encryption settings, round millisecond
 * durations to whole seconds, and build audio and video codec strings. Playlist tag and filename
 * templates are kept as constants whose brace tokens are replaced by other code. The only mutable
 * shared state is initProvider, which encryptChunk2 clears after its first security-provider
 * registration attempt.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	
	/**
	 * Maps modes 2, 3 and 4 to their own extension strings; any other mode keeps the default
	 * assigned first, so an unknown mode still yields an extension rather than null.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String ext = Base64.getChars(35-44, "");
		switch (streamMode)
		{
		case 2:
			ext = JSON.endsWith("",36+47);
			break;
		case 3:
			ext = Base64.getChars(13-37, "");
			break;
		case 4:
			ext = Base64.getChars(11*55, "");			
			break;
		default:
			break;
		}
		return ext;
	}
	
	/**
	 * Reads the index from the text between the last underscore and the last dot, matching the
	 * "_{index}{ext}" tail of MEDIAFILENAMEPATTERN; for example "chunk_42.seg" gives 42. It
	 * returns -1 when there is no underscore, when the last dot comes before it, or when that text
	 * is not a number (such as "a_.b", whose empty field fails to parse).
	 */
	public static long chunkFilenameToIndex(String filename)
	{
		long index = -1;
		int pos1 = filename.lastIndexOf("_");
		if (pos1 >= 0)
		{
			int pos2 = filename.lastIndexOf(".");
			if (pos2 >= 0 && pos1 < pos2)
			{
				String indexStr = filename.substring(pos1+1, pos2);
				try
				{
					index = Long.parseLong(indexStr);
				}
				catch(Exception e) {}
			}
		}
		return index;
	}
	
	/**
	 * Starts from the TS mode and inspects the extension, including its leading dot, taken from
	 * the last dot onward. A name with no dot stays TS.
	 */
	public static int chunkFilenameToStreamMode(String filename)
	{
		int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;

		// The three prefix tests below run independently and do not stop at a match, so if more
		// than one prefix matched, the last test that matched decides the mode.
		int pos = filename.lastIndexOf(".");
      	if (pos >= 0)
      	{
      		try
      		{
      			String ext = filename.substring(pos);
      			if (StringUtils.isEmpty(ext) == false)
          		{
      				// update mode if its another one
      				if (ext.startsWith(Base64.getChars(1277/187, "")))
      				{
		      			streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
          			}

      				// update mode if its another one
      				if (ext.startsWith(Base64.getChars(1247/187, "")))
      				{
		      			streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
          			}

      				// update mode if its another one
      				if (ext.startsWith(Base64.getChars(-61-(-6), "")))
      				{
		      			streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AC3;
          			}
          			
          		}
      		}
      		catch(Exception e)
      		{
      		}
      	}
      	return streamMode;
	}
	
	public static final String CODEC_H264_ID = "";

	public static final String CRLF_STR = "\n";

	public static final String EMPTYPLAYLISTSTR = "";

	public static final String PLAYLISTSTARTSTR = "";
	/**
	 * This token is embedded in EXTXVERSIONSTR, so the version number is supplied by replacing it
	 * in that tag.
	 */
	public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:{ext-x-version}";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTINDEPENDENTSEGMENTSSTR = "#EXT-X-INDEPENDENT-SEGMENTS";
	public static final String PLAYLISTIFRAMESONLY = "#EXT-X-I-FRAMES-ONLY";
	
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String PLAYLISTPLAYLISTTYPESTR = "#EXT-X-PLAYLIST-TYPE";
	

	public static final String PLAYLISTSTART = "";
	public static final String PLAYLISTBYTERANGE = "#EXT-X-BYTERANGE";
	public static final String PLAYLISTSTREAMINF = "";
	public static final String PLAYLISTIFRAMESTREAMINF = "#EXT-X-I-FRAME-STREAM-INF";
	public static final String PLAYLISTMEDIA = "";
	public static final String PLAYLIST_GROUPID_AUDIO = "audioGroup";
	public static final String PLAYLIST_GROUPID_VIDEO = "videoGroup";

	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";

	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";

	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	public static final String RENDITIONPLACHOLDER = "{rendition}";
	public static final String LANGUAGEPLACHOLDER = "{language}";
	public static final String TITLEPLACHOLDER = "{title}";
	
	public static final String PLAYSTARTPLACEHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACEHOLDER = "{playDuration}";
	public static final String PLAYSEEKPLACEHOLDER = "{playSeek}";
	public static final String NGRPEPLACHOLDER = "";

	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	
	public static final String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";

	public static final String SESSIONIDPLACEHOLDER = "{sessionid}";
	public static final String DVRPLACEHOLDER = "";
	public static final String SECURETOKENPLACEHOLDER = "{secureToken}";
	
	/**
	 * Shared by every caller of encryptChunk2: it is true until the first call with non-null
	 * encryption info, which attempts the provider registration and then sets it to false.
	 */
	public static boolean initProvider = true;
	
	public static final String PARAMETERDELIMITERKEY = "_";
	public static final String DVRKEY = "";
	public static final String PLAYSTARTKEY = "";
	public static final String PLAYDURATIONKEY = "";
	public static final String PLAYSEEKKEY = "";
	public static final String SESSIONIDKEY = "";
	public static final String BITRATEKEY = "";
	public static final String NGRPKEY = "";
	public static final String AUDIOONLYKEY = "";
	public static final String VIDEOONLYKEY = "";
	public static final String KEYFRAMEONLYKEY = "";
	public static final String LANGUAGEIDKEY = "";
	public static final String SYSTEMLANGUAGEIDKEY = "";
	public static final String TITLEKEY = "";
	public static final String SECURETOKENKEY = "";

	/**
	 * Both key tags take the method and key URL from the {encmethod} and {enckeyurl} tokens; the
	 * second form also carries an explicit IV through {encIV}.
	 */
	public static final String ENCKEYSTR 			= "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
	public static final String ENCKEYSTRWITHIV 		= "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\",IV=\"{encIV}\"";
	public static final String ENCKEYONLYSTR		= "";
	public static final String ENCKEYURLSESSIONIDPLACEHOLDER = "{encKeySessionid}";
	public static final String ENCPLAYREADYHEADER 	= "#EXT-X-INI-PRHDR:{playReadyHeader}";
	public static final String ENCPLAYREADYHEADERMSFT 	= "#EXT-X-PLAYREADYHEADER:{playReadyHeader}";
	
	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	public static final String RESOLUTIONSTR = ",RESOLUTION={resolution-width}x{resolution-height}";
	
	public static final String CHUNKLISTNAMEPLACEHOLDER = "{chunklistName}";
	public static final String MEDIANAMEPLACEHOLDER = "{mediaName}";

	public static final String BITRATEPLACEHOLDER = "{bitrate}";

	/**
	 * The tokens sit back to back with no separators, so any delimiter between values has to come
	 * from the text substituted for each token.
	 */
	public static final String FILENAMEBASEPATTERN = "{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}{secureToken}";

	/**
	 * Ends in "_{index}{ext}", the layout that chunkFilenameToIndex relies on when it reads the
	 * index between the last underscore and the last dot.
	 */
	public static final String MEDIAFILENAMEPATTERN = "{mediaName}{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}{secureToken}_{index}{ext}";
	public static final String CHUNKLISTFILENAMEPATTERN = CHUNKLISTNAMEPLACEHOLDER+FILENAMEBASEPATTERN;

	/**
	 * Absolute template: domain, application, instance and stream path segments, then the file
	 * name and query string; URLPATTERN_RELATIVE keeps only the file name and query.
	 */
	public static final String URLPATTERN = DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;

	public static final String ENCMETHOD_DEFAULT = "AES-128";

	//for subtitle tracks
	public static final String SUBTITLELISTNAMEPLACEHOLDER = "{subtitlelistName}";
	public static final String SUBTITLEBASEPATTERN = "{sessionid}{bitrate}{language}{title}{playStart}{playDuration}{playSeek}{dvr}";
	public static final String SUBTITLELISTFILENAMEPATTERN = SUBTITLELISTNAMEPLACEHOLDER+SUBTITLEBASEPATTERN;

	public static final String DEFAULT_MEDIANAME = "media";
	public static final String DEFAULT_CHUNKLISTNAME = "chunklist";
	public static final String DEFAULT_EXT = "";

	/**
	 * Each caption_* token is filled per subtitle rendition; FORCED is fixed to NO in the template
	 * itself.
	 */
	public static final String PLAYLISTMEDIASUBTITLES="#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"{caption_group}\",NAME=\"{caption_name}\",DEFAULT={caption_is_default},FORCED=NO,URI=\"{caption_url}\",LANGUAGE=\"{caption_language_id}\"";
	
	public static final String DEFAULT_SUBTITLELISTNAME = "subtitlelist";
	public static final String DEFAULT_SUBTITLECHUNKLISTNAME = "subtitlechunk";
	public static final String DEFAULT_SUBTITLEGROUPNAME = "subs";

	/**
	 * Works only when an encryptor is supplied and reports itself as a chunk encryptor; otherwise
	 * the chunk is left untouched. Each block is passed in order, with the final flag set only for
	 * the last block so the encryptor can finish its output there. Null results are dropped, and
	 * the chunk's list is replaced by the new list of encrypted blocks; an empty chunk ends up
	 * with an empty list.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor enc)
	{
		if (enc != null && enc.isChunkEncryptor())
		{
			List<LiveStreamingCupertinoBlock> chunkBlockList = chunk.getBlockList();
			List<LiveStreamingCupertinoBlock> encBlockList =  new ArrayList<LiveStreamingCupertinoBlock>();
			
			int blocks = chunkBlockList.size();
			for(int i=0; i<blocks; i++)
			{
				LiveStreamingCupertinoBlock block = chunkBlockList.get(i);
				
				byte[] encBytes = enc.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(), i==(blocks-1));
				if (encBytes != null)
					encBlockList.add(new LiveStreamingCupertinoBlock(encBytes, 0, encBytes.length));
				
			}
			
			chunk.setBlockList(encBlockList);
		}		
	}

	/**
	 * Does nothing when encInfo is null. Otherwise it encrypts all blocks of the chunk as one
	 * continuous cipher stream and swaps in the encrypted blocks.
	 */
	public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
	{
		if (encInfo != null)
		{
			// Registration is attempted once; a failure is logged at info level and the flag is
			// still cleared, so later calls do not retry.
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("",433/141)+e.toString());
				}
				initProvider = false;
			}

			try
			{
				// The key comes straight from the decoded key bytes in encInfo, which getEncInfo
				// fills only from a 32-hex-digit key (16 bytes).
				SecretKeySpec key = new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.endsWith("",29*47));
  
		        long chunkID = chunk.getChunkIndexForPlaylist();
		        // The 16-byte IV holds the chunk's playlist index in bytes 8 to 15 and leaves
		        // bytes 0 to 7 zero, so each chunk gets a distinct IV derived from its position in
		        // the playlist.
		        byte[] iv1 = new byte[16];  
		        BufferUtils.longToByteArray(chunkID, iv1, 8, 8);  
		        IvParameterSpec iv = new IvParameterSpec(iv1);
				
	        
		        Cipher aesCipherForEncryption = Cipher.getInstance(Base64.getChars(862/219, ""), "");
				aesCipherForEncryption.init(Cipher.ENCRYPT_MODE, key, iv);
				
				List<LiveStreamingCupertinoBlock> chunkBlockList = chunk.getBlockList();
				List<LiveStreamingCupertinoBlock> encBlockList =  new ArrayList<LiveStreamingCupertinoBlock>();
				
				int blocks = chunkBlockList.size();

				byte[] encBytes2=null;
				int len1=0;
				int len2=0;
				// All blocks except the last go through update and the last through doFinal, so
				// the cipher state carries across block boundaries and padding is added only at
				// the end of the chunk. When there are no blocks, doFinal is never called and the
				// chunk receives an empty list.
				for(int i=0; i<blocks; i++)
				{
					LiveStreamingCupertinoBlock block = chunkBlockList.get(i);
					len1 += block.getLen();
					
					encBytes2=null;
					if(i==(blocks-1))
						encBytes2 = aesCipherForEncryption.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					else
						encBytes2 = aesCipherForEncryption.update(block.getBuffer(), block.getOffset(), block.getLen());
						
					// Cipher.update can return null when the input does not fill a whole cipher
					// block; such bytes stay buffered and come out in a later call, so nothing is
					// lost by skipping the null.
					if (encBytes2 != null)
        			{
						len2 += encBytes2.length;
        				encBlockList.add(new LiveStreamingCupertinoBlock(encBytes2, 0, encBytes2.length));
        			}
				}
				
				// The block list is replaced only after every block has been processed, so if an
				// exception occurs the chunk keeps its original blocks and the error is only
				// logged.
				chunk.setBlockList(encBlockList);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars(406/122, ""),e);
			}
			
		}		
	}
	
	/**
	 * Returns null when there is no key file for the stream. Otherwise it reads the key file into
	 * a map and looks up each setting under a primary name with one or more fallbacks; the key URL
	 * has four alternatives. It then decodes the key and IV, maps the method name, and may load
	 * PlayReady data.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		CupertinoEncInfo encInfo = null;

		int encMethod = CupertinoEncInfo.METHOD_NONE;
		String encKey = null;
		String encKeyFormat = null;
		String encKeyFormatVersions = null;
		String enckeyurl = null;
		byte[] encKeyBytes = null;
		byte[] encIVBytes = null;
		
		boolean encKeyRotation = false;

		PlayReadyKeyInfo playReadyKeyInfo = null;
		
		String streamKeysPath = appInstance.getStreamKeyPath();
		// The key file is found by joining the application instance's stream key directory with
		// the stream name and a fixed suffix.
		File keyFile = new File(streamKeysPath+"/"+streamName+Base64.getChars(240/57, ""));
		
		if (keyFile.exists())
		{
    		Map<String, String> keyFileData =  HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);

    		enckeyurl = keyFileData.get(Base64.getChars(732/138, ""));
    		if (enckeyurl == null) 
    		{
    			enckeyurl = keyFileData.get(JSON.endsWith("",231/76));
    			if (enckeyurl == null) 
    			{
    				enckeyurl = keyFileData.get(JSON.endsWith("" , 48-13));
    				if (enckeyurl == null) 
        				enckeyurl = keyFileData.get(JSON.endsWith("" , 173/43));
    			}
    		}
    		
    		encKeyFormat = keyFileData.get(Base64.getChars(1236/210, ""));
    		if (encKeyFormat == null) 
    			encKeyFormat = keyFileData.get(Base64.getChars(860/159, ""));
    		
    		encKeyFormatVersions = keyFileData.get(Base64.getChars(1185/235, ""));
    		if (encKeyFormatVersions == null) 
    			encKeyFormatVersions = keyFileData.get(JSON.endsWith("" , 23-15));
    		
    		String enckeyrotation = keyFileData.get(Base64.getChars(61*53, ""));
    		if (enckeyrotation == null) 
    			enckeyrotation = keyFileData.get(JSON.endsWith("",(-27)-(-28)));
    		
    		String encMethodStr = keyFileData.get(Base64.getChars(35*35, ""));
    		if (encMethodStr == null) 
    			encMethodStr = keyFileData.get(JSON.endsWith("",8-40));

    		encKey = keyFileData.get(JSON.endsWith("|}`",7-(-16)));
    		if (encKey == null) 
    			encKey = keyFileData.get(Base64.getChars(621/184, ""));
    		
    		String encIV = keyFileData.get(Base64.getChars(774/126, ""));
    		if (encIV == null) 
    			encIV = keyFileData.get(JSON.endsWith("",1051/217));

    		// After an optional two-character prefix is stripped, only exactly 32 hex characters
    		// are decoded, giving 16 bytes. Any other length is logged with the file and length,
    		// and the bytes stay null.
    		if (encKey != null)
    		{
    			if (encKey.startsWith(Base64.getChars(572/154, "3|")) || encKey.startsWith(JSON.endsWith("",37*35)))
    				encKey = encKey.substring(2);
    			
    			if (encKey.length() == 32)
    				encKeyBytes = BufferUtils.decodeHexString(encKey);
    			else
    			{
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.endsWith("",67+10)+keyFile+Base64.getChars(-26-32, "")+encKey.length());
    			}
    		}

    		// The IV follows the same rule as the key: a two-character prefix is removed, exactly
    		// 32 hex characters become 16 bytes, and any other length is only logged.
    		if (encIV != null)
    		{
    			if (encIV.startsWith(Base64.getChars(23*59, "}6")) || encIV.startsWith(JSON.endsWith("3\\", 47-44)))
    				encIV = encIV.substring(2);
    			
    			if (encIV.length() == 32)
    				encIVBytes = BufferUtils.decodeHexString(encIV);
    			else
    			{
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.endsWith("",35*45)+keyFile+JSON.endsWith("",57*11)+encIV.length());
    			}
    		}

    		// map the method name to its numeric encryption method id
    		if (encMethodStr != null)
    		{
    			// Matching is done after uppercasing and trimming, so case and surrounding spaces
    			// in the file do not matter. An unrecognized name is logged and leaves the method
    			// as METHOD_NONE.
    			String encMethodName = encMethodStr.toUpperCase().trim();
    			
    			if (encMethodName.equals(Base64.getChars(52-13, "IGGO")))
        			encMethod = CupertinoEncInfo.METHOD_NONE;
    			else if (encMethodName.equals(JSON.endsWith("",867/193)))
        			encMethod = CupertinoEncInfo.METHOD_AES_128;
    			else if (encMethodName.equals(Base64.getChars(-35-52, "")))
        			encMethod = CupertinoEncInfo.METHOD_SAMPLE_AES;
    			else if (encMethodName.equals(Base64.getChars(84-81, "")))
        			encMethod = CupertinoEncInfo.METHOD_CHUNK_PLAYREADY;
    			else if (encMethodName.equals(JSON.endsWith("",318/48)))
        			encMethod = CupertinoEncInfo.METHOD_SAMPLE_PLAYREADY;
    			else if (encMethodName.equals(JSON.endsWith("",11-(-27))))
        			encMethod = CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY;
    			else
    			{
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.endsWith("",-31-46)+encMethodStr+JSON.endsWith("",930/157));
    			}
    		}
    		else if (encKeyBytes != null)
    		{
        		// With no method given but a valid 16-byte key decoded, AES-128 is assumed.
        		encMethod = CupertinoEncInfo.METHOD_AES_128;
    		}
    		
			if (enckeyrotation != null)
			{
				enckeyrotation = enckeyrotation.toLowerCase();
				encKeyRotation = enckeyrotation.startsWith("")  || enckeyrotation.startsWith("");
			}
			
    		// Any of the three PlayReady methods triggers parsing of the PlayReady fields from the
    		// same key file map.
    		if (encMethod == CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY || encMethod == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY || encMethod == CupertinoEncInfo.METHOD_SAMPLE_PLAYREADY)
            {
    			playReadyKeyInfo = PlayReadyUtils.parseKeyFile(keyFileData,
    					JSON.endsWith("", 5-19));
            }
    	}

		// An info object is built when PlayReady data was parsed or when both a key URL and key
		// text are present. The test uses the key text rather than the decoded bytes. The IV is
		// attached only when it decoded to 16 bytes.
		if (playReadyKeyInfo != null || (enckeyurl != null && encKey != null))
		{
    		encInfo = new CupertinoEncInfo(encMethod, encKey, encKeyBytes, enckeyurl, encKeyFormat, encKeyFormatVersions, encKeyRotation);
    		if (playReadyKeyInfo != null)
    		{
    			encInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
    		}
    		if (encIVBytes != null)
    		{
    			encInfo.setEncIVBytes(encIVBytes);
    		}
		}
		
		return encInfo;
	}

	/**
	 * Rounds half up to whole seconds with a floor of 1; for example, 1499 ms gives 1, 1500 ms
	 * gives 2, and 0 or negative input gives 1.
	 */
	public static int millisToSecondsDuration(long duration)
	{
		int len = (int)Math.round(duration/1000.0);
		if (len <= 0)
			len = 1;
		return len;
	}
	
	/**
	 * Rounds up instead: 1001 ms gives 2 and 3000 ms gives 3, while zero or negative input is
	 * raised to 1.
	 */
	public static int millisToSecondsCeilDuration(long duration)
	{
		int len = (int)Math.ceil(duration/1000.0);
		if (len <= 0)
			len = 1;
		return len;
	}
	

	/**
	 * Returns null when the codec info is missing or either display dimension is zero or negative;
	 * otherwise it joins the width and height.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo codecInfo)
	{
		String resStr = null;

		if (codecInfo != null)
		{
			int width = codecInfo.getDisplayWidth();
			int height = codecInfo.getDisplayHeight();
			if (width > 0 && height > 0)
			{
				resStr = ""+width+""+height;  
			}
		}
		return resStr;
	}
	
	/**
	 * Only codec ids 2, 1 and 10 produce a string; any other id returns null. For id 2 the audio
	 * object type is appended unconditionally, while id 10 appends it only when it is positive.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfo)
	{
		String codecs = null;
		if (codecInfo != null)
		{
    		switch(codecInfo.getCodecId())
    		{
        		case 2:
        			int objType = codecInfo.getAudioObjectType();
        			codecs = JSON.endsWith("", 17*17)+objType;
        			break;

        		case 1:
        			// The codec config decides between the two AC-3 family strings, depending on
        			// whether AC3Utils recognises it as E-AC-3.
        			codecs = AC3Utils.isCodecConfigEAC3(codecInfo.getCodecConfig())?JSON.endsWith("",47-27): JSON.endsWith("",-24-40);
        			break;

        		case 10:
        			objType = codecInfo.getAudioObjectType();
        			if (objType > 0)
        				codecs = Base64.getChars(37-33, "").concat(""+objType);
        			break;

    		}
		}
		return codecs;
	}
	
	/**
	 * Covers the same three codec ids as the single-argument form and returns null for the others;
	 * the format id is not consulted on any path.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfo, int codecStringFormatId)
	{
		String codecs = null;
		if (codecInfo != null)
		{
    		switch(codecInfo.getCodecId())
    		{
        		case 1:
        			codecs = AC3Utils.isCodecConfigEAC3(codecInfo.getCodecConfig())?Base64.getChars(23*47, ""): Base64.getChars(198/37, "");
        			break;

        		case 2:
        			codecs = JSON.endsWith("", -38-(-34))+codecInfo.getAudioObjectType();
        			break;

        		case 10:
        			if (codecInfo.getAudioObjectType() > 0)
        				codecs = JSON.endsWith("", 33+113)+codecInfo.getAudioObjectType();
        			break;

    		}
		}
		return codecs;
	}
	
	/**
	 * Delegates with cleanupH264Codec set to false, so the real profile and level are reported.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfo, int codecStringFormatId)
	{
		return codecInfoVideoToCodecsStr(codecInfo, codecStringFormatId, false);
	}
	
	public static String codecInfoVideoToCodecsStr(int videoCodecId, int videoProfile, int videoLevel, int codecStringFormatId)
	{
		return codecInfoVideoToCodecsStr(videoCodecId, videoProfile, videoLevel, codecStringFormatId, false);
	}
	
	/**
	 * Only codec id 7 yields a value. With format 2 the string is a prefix plus the hex of three
	 * bytes (profile, zero, level), each cast to its low 8 bits; for example, profile 100 and
	 * level 31 encode the bytes 64 00 1F. That path always sets codecs, so the fallback applies
	 * only to other formats. There, cleanup gives a fixed string; otherwise profile and level are
	 * printed as decimals joined by a dot, such as 100.31, and both must be positive.
	 */
	public static String codecInfoVideoToCodecsStr(int videoCodecId, int videoProfile, int videoLevel, int codecStringFormatId, boolean cleanupH264Codec)
	{
		String codecs = null;

		switch(videoCodecId)
		{
    		case 7:
    			if (codecStringFormatId == 2)
    			{
        			byte[] codecBytes = new byte[3];
        			codecBytes[0]=(byte)videoProfile;
        			codecBytes[2]=(byte)videoLevel;
        			codecs = Base64.getChars(70+107, "")+BufferUtils.encodeHexString(codecBytes);
    			}
    			if (codecs == null)
    			{
        			if (cleanupH264Codec)
        			{
        				codecs = Base64.getChars(19*5, "");
        			}
        			else if (videoProfile > 0 && videoLevel > 0)
        			{
        				codecs = JSON.endsWith("", 1136/222) + videoProfile + "." + videoLevel;
        			}
    			}
    			break;

		}
		return codecs;
	}
	
	/**
	 * For format 2 the three bytes after the first codec config byte are hex-encoded, which needs
	 * at least four config bytes; a shorter or null config falls through to the non-hex fallback.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfo, int codecStringFormatId, boolean cleanupH264Codec)
	{
		String codecs = null;
		if (codecInfo != null)
		{
    		switch(codecInfo.getCodecId())
    		{
        		case 7:
        			if (codecStringFormatId == 2)
        			{
            			byte[] codecConfig = codecInfo.getCodecConfig();
            			if (codecConfig != null && codecConfig.length >= 4)
            			{
                			if (cleanupH264Codec)
                			{
                				// A copy is changed so that the stream's own codec config is not
                				// altered: byte 1 becomes 66 and byte 3 becomes 30, while byte 2
                				// is kept.
                				byte[] codecConfig2 = new byte[codecConfig.length];
                				System.arraycopy(codecConfig, 0, codecConfig2, 0, codecConfig2.length);
                				// in memory only...change the profile and level
                				codecConfig2[1]=0x42;	//baseline 66
                				codecConfig2[3]=0x1E;	//30
                				codecConfig = codecConfig2;
                			}
                			// skip the first codec config byte and encode the next three
                			codecs = Base64.getChars(-7-43, "")+BufferUtils.encodeHexString(codecConfig, 1, 3);
            			}
        			}
        			// Reached for formats other than 2 or when the config was too short. The
        			// decimal form needs both the profile and the level from the codec info to be
        			// positive, otherwise null is returned.
        			if (codecs == null)
        			{
            			if (cleanupH264Codec)
            			{
            				codecs = JSON.endsWith("", 110-24);
            			}
            			else
            			{
            				int videoLevel = codecInfo.getVideoLevel();
            				int videoProfile = codecInfo.getVideoProfile();
            				if (videoLevel > 0 && videoProfile > 0)
                				codecs = JSON.endsWith("", 60-42) + videoProfile + "." + videoLevel;
            			}
        			}
        			break;

    		}
		}
		return codecs;
	}
	
	/**
	 * Converts an existing codec string between its two forms, depending on the format id, and
	 * returns the input unchanged when it does not fit the expected shape.
	 */
	public static String codecInfoVideoToCodecsStr(String videoCodecStr, int codecStringFormatId)
	{
		String codecs = videoCodecStr;
		if (codecStringFormatId == 2)
		{
			// The format-2 branch needs two dots after the prefix. The first field goes to byte 0
			// and everything after the second dot to byte 2; for example, P.100.31 becomes P.
			// followed by the hex of 64 00 1F. A non-numeric or non-positive field leaves the
			// string unchanged.
			if (codecs.toLowerCase(Locale.ENGLISH).startsWith(Base64.getChars(76+4, "")))
			{
    			int pos1 = codecs.indexOf(".");
    			if (pos1 >= 0)
    			{
    				int pos2 = codecs.indexOf(".", pos1+1);
    				if (pos2 >= 0)
    				{
    					String levelStr = codecs.substring(pos1+1, pos2);
    					String profileStr = codecs.substring(pos2+1);

    					int level = -1;
    					int profile = -1;

    					try
    					{
    						level = Integer.parseInt(levelStr);
    						profile = Integer.parseInt(profileStr);
    					}
    					catch(Exception e) {}

    					if (level > 0 && profile > 0)
    					{
    	        			byte[] codecBytes = new byte[3];
    	        			codecBytes[0]=(byte)level;
    	        			codecBytes[2]=(byte)profile;
    	        			codecs = codecs.substring(0, pos1+1);
    	        			codecs += BufferUtils.encodeHexString(codecBytes);
    					}
    				}
    			}
			}
		}
		else
		{
			// The reverse branch handles exactly one dot, since the second search starts after the
			// first dot and so can never return 0. Hex after the dot that decodes to at least
			// three bytes is rewritten as byte 0 and byte 2 in decimal; for example, P.64001F
			// becomes P.100.31.
			if (codecs.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("",125-74)))
			{
    			int pos1 = codecs.indexOf(".");
    			if (pos1 >= 0)
    			{
    				int pos2 = codecs.indexOf(".", pos1+1);
    				if (pos2 <= 0)
    				{
    					String codecBytesStr = codecs.substring(pos1+1);
						byte[] codecBytes = new byte[3];
						try
						{
							codecBytes = BufferUtils.decodeHexString(codecBytesStr);
						}
						catch(Exception ex) {}
						
						if (codecBytes != null && codecBytes.length >= 3)
						{
    	        			codecs = codecs.substring(0, pos1+1);
    	        			codecs += codecBytes[0] + "." + codecBytes[2];
						}
    				}
    			}
			}
		}
		return codecs;
	}
	
}
