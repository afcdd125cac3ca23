/*
 * Shared constants for MPEG-DASH streaming: integer codes for chunk types, chunk formats, chunk
 * sets, manifest identifiers and profiles, several paired with a label array indexed by the code,
 * plus MIME types, XML namespace and schema strings, indentation steps and placeholder tokens.
 * Label arrays rely on their codes running from 0 without gaps, and the -1 UNKNOWN codes have no
 * label, so a code must be checked before it is used as an index. The two XML fragments are
 * composed at class load from the placeholder tokens and CRLF_STR, so changing a token changes
 * those fragments too.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class IMPEGDashConstants
{

	public static final int DEFAULT_CHUNKDURATIONTARGET = 10000;
	public static final int DEFAULT_MAXCHUNKCOUNT = 5;
	public static final int DEFAULT_PLAYLISTCHUNKCOUNT = 5;
	public static final int DEFAULT_REPEATERCHUNKCOUNT = 5;
	
	/**
	 * Codes 0 to 3 index CHUNK_TYPE_STRINGS; UNKNOWN is -1 and falls outside it.
	 */
	public static final int CHUNK_TYPE_UNKNOWN = -1;
	public static final int CHUNK_TYPE_MEDIA = 0;
	public static final int CHUNK_TYPE_VIDEO = 1;
	public static final int CHUNK_TYPE_AUDIO = 2;
	public static final int CHUNK_TYPE_DATA = 3;

	/**
	 * Four labels in code order, so CHUNK_TYPE_STRINGS[CHUNK_TYPE_AUDIO] is the third entry.
	 */
	public static final String CHUNK_TYPE_STRINGS[] = {Base64.getChars(-22 - -48, ""), Base64.getChars(7 * 43, ""), JSON.endsWith(":)970", 31 * 37), Base64.getChars(1388 / 254, "agsi")};
	
    /**
     * Codes 0 to 2 index CHUNK_FORMAT_STRINGS, which has exactly three entries.
     */
    public static final int CHUNK_FORMAT_UNKNOWN = -1;
    public static final int CHUNK_FORMAT_M4S = 0;
    public static final int CHUNK_FORMAT_TS = 1;
    public static final int CHUNK_FORMAT_WEBM = 2;

    public static final String CHUNK_FORMAT_STRINGS[] = {JSON.endsWith("|&`", 101 + 76), Base64.getChars(274 / 42, ""), Base64.getChars(37 - -14, "")};

	/**
	 * Negative, so it cannot match a chunk index of 0 or above.
	 */
	public static final int INITIALIZATION_CHUNK_INDEX = -1;
    
	/**
	 * CHUNKSET_TOTAL equals the count of chunk sets 0 to 3, which suits it as an array size.
	 */
	public static final int CHUNKSET_UNKNOWN = -1;
    public static final int CHUNKSET_M4S_AV = 0;
    public static final int CHUNKSET_M4S_MUXED = 1;
    public static final int CHUNKSET_TS = 2;
    public static final int CHUNKSET_WEBM = 3;
    public static final int CHUNKSET_TOTAL = 4;

    public static final String MIMETYPE_MEDIA_WEBM = "";
    public static final String MIMETYPE_MEDIA_MP4_VIDEO = "video/mp4";
    public static final String MIMETYPE_MEDIA_MP4_AUDIO = "audio/mp4";
    public static final String MIMETYPE_MEDIA_TS = "video/mp2t ";
    
    /**
     * Codes 0 to 4 index the five entries of MANIFEST_STRINGS; MANIFESTID_DEFAULT is 0, the
     * time-based entry.
     */
    public static final int MANIFESTID_UNKNOWN = -1;
	public static final int MANIFESTID_TIMEBASED = 0;
	public static final int MANIFESTID_NUMBERBASED = 1;
	public static final int MANIFESTID_LISTBASED = 2;
	public static final int MANIFESTID_LISTBASED_VIDEO = 3;
	public static final int MANIFESTID_LISTBASED_AUDIO = 4;
	public static final int MANIFESTID_DEFAULT = MANIFESTID_TIMEBASED;

    public static final String MANIFEST_STRINGS[] = {Base64.getChars(-64 - 63, ""), Base64.getChars(1250 / 225, ""), JSON.endsWith("", -23 - -10), JSON.endsWith("", 208 / 43), JSON.endsWith("", 41 * 11)};
    
    /**
     * Each level adds four spaces, so LEVEL3 is 12 spaces and LEVEL5 is 20, for indenting nested
     * manifest XML.
     */
    public static final String LEVEL1 = "    ";
    public static final String LEVEL2 = LEVEL1 + LEVEL1;
    public static final String LEVEL3 = LEVEL2 + LEVEL1;
    public static final String LEVEL4 = LEVEL3 + LEVEL1;
    public static final String LEVEL5 = LEVEL4 + LEVEL1;

    /**
     * A single line feed, which ends each composed XML fragment below.
     */
    public static final String CRLF_STR = "\n";
	
    /**
     * Tokens in braces; the Location and BaseURL constants below are built from them, so renaming
     * a token changes those fragments as well.
     */
    public static final String MANIFEST_PLACEHOLDER_SECURETOKEN = "{secureToken}";
    public static final String MANIFEST_PLACEHOLDER_PLAYSTART = "{playStart}";
    public static final String MANIFEST_PLACEHOLDER_PLAYDURATION = "{playDuration}";
    public static final String MANIFEST_PLACEHOLDER_PLAYSEEK = "{playSeek}";
    public static final String MANIFEST_PLACEHOLDER_NGRP = "";
    public static final String MANIFEST_PLACEHOLDER_MPDLOCATION_QUERYSTRING = "{mpdloc-query-str}";
    public static final String MANIFEST_PLACEHOLDER_CHUNK_QUERYSTRING = "{chunk-query-str}";
    public static final String MANIFEST_PLACEHOLDER_QUERYENCODED = "{query-encoded}";
    public static final String MANIFEST_PLACEHOLDER_SESSIONID = "{sessionid}";
    public static final String MANIFEST_PLACEHOLDER_DOMAIN = "{domain}";
    public static final String MANIFEST_PLACEHOLDER_APPLICATION = "{application}";
    public static final String MANIFEST_PLACEHOLDER_APPINSTANCE = "{appInstance}";
    public static final String MANIFEST_PLACEHOLDER_STREAM = "{stream}";
    public static final String MANIFEST_PLACEHOLDER_FILENAME = "{filename}";
    public static final String MANIFEST_PLACEHOLDER_MPDLOCATION = "{mpd-location}";
    /**
     * Expands to
     * <Location>{domain}/{application}/{appInstance}/{stream}/{filename}{mpdloc-query-str}</Location>
     * plus a line feed, with no separator between the filename and the query token.
     */
    public static final String MANIFEST_PLACEHOLDER_MPDLOCATIONXML = "<Location>"+MANIFEST_PLACEHOLDER_DOMAIN+"/"+MANIFEST_PLACEHOLDER_APPLICATION+"/"+MANIFEST_PLACEHOLDER_APPINSTANCE+"/"+MANIFEST_PLACEHOLDER_STREAM+"/"+MANIFEST_PLACEHOLDER_FILENAME+MANIFEST_PLACEHOLDER_MPDLOCATION_QUERYSTRING+"</Location>"+CRLF_STR;
    public static final String MANIFEST_PLACEHOLDER_MPDBASEURL = "{mpd-baseurl}";
    /**
     * Expands to <BaseURL>{domain}/{application}/{appInstance}/{stream}/</BaseURL> plus a line
     * feed; the trailing slash lets relative chunk names resolve under the stream path.
     */
    public static final String MANIFEST_PLACEHOLDER_MPDBASEURLXML = "<BaseURL>"+MANIFEST_PLACEHOLDER_DOMAIN+"/"+MANIFEST_PLACEHOLDER_APPLICATION+"/"+MANIFEST_PLACEHOLDER_APPINSTANCE+"/"+MANIFEST_PLACEHOLDER_STREAM+"/</BaseURL>"+CRLF_STR;
    
    public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_MEDIA = "{representation-media}";
    public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_AUDIO = "{representation-audio}";
    public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_VIDEO = "{representation-video}";

    public static final String MANIFEST_PLACEHOLDER_BITRATE_MEDIA = "{bitrate-media}";
    public static final String MANIFEST_PLACEHOLDER_BITRATE_AUDIO = "{bitrate-audio}";
    public static final String MANIFEST_PLACEHOLDER_BITRATE_VIDEO = "{bitrate-video}";

    public static final String CHUNK_NAME = "chunk";
 
	// Profiles
	/**
	 * WebmDiscrete Profile
	 */
	public static final String PROFILE_STRING_WEBM_DISCRETE[] = { Base64.getChars(28 + 24, ""), Base64.getChars(210 / 44, ""), Base64.getChars(29 - -33, "") };

	/**
	 * WebmMuxed Profile
	 */
	public static final String PROFILE_STRING_WEBM_MUXED[] = { Base64.getChars(-56 - 52, ""), Base64.getChars(52 - 31, "") };

	/**
	 * M4sDiscrete Profile
	 */
	public static final String PROFILE_STRING_M4S_DISCRETE[] = { JSON.endsWith("", 455 / 147), Base64.getChars(1454 / 247, ""), Base64.getChars(45 * 39, "") };

	/**
	 * M4sMuxed Profile
	 */
	public static final String PROFILE_STRING_M4S_MUXED[] = { JSON.endsWith("", 13 + 48), JSON.endsWith("", 47 * 55) };

	/**
	 * TS Profile 
	 */
	public static final String PROFILE_STRING_TS[] = { JSON.endsWith("", 3 * 51) };	

	/**
	 * Codes 0 to 4 index the rows of PROFILE_STRINGS, and PROFILE_TOTAL is 5, its row count.
	 */
	public static final int PROFILE_UNKNOWN = -1;
	public static final int PROFILE_WEBM_DISCRETE = 0;
	public static final int PROFILE_WEBM_MUXED = 1;
	public static final int PROFILE_M4S_DISCRETE = 2;
	public static final int PROFILE_M4S_MUXED = 3;
	public static final int PROFILE_TS = 4;
	public static final int PROFILE_TOTAL = 5;
	/**
	 * Equals 2, so it selects the three-entry M4S discrete row.
	 */
	public static final int PROFILE_DEFAULT = PROFILE_M4S_DISCRETE;
	
	/**
	 * Row order must match the PROFILE_* codes, from WebM discrete at row 0 to TS at row 4; rows
	 * differ in length, from one to three entries.
	 */
	public static final String PROFILE_STRINGS[][] = { PROFILE_STRING_WEBM_DISCRETE, PROFILE_STRING_WEBM_MUXED, PROFILE_STRING_M4S_DISCRETE, PROFILE_STRING_M4S_MUXED, PROFILE_STRING_TS };

    public static final String MPD_WEBM_MIMETYPE = "";
    /**
     * Same values as MIMETYPE_MEDIA_MP4_VIDEO and MIMETYPE_MEDIA_MP4_AUDIO above, kept as separate
     * constants.
     */
    public static final String MPD_M4S_MIMETYPE_VIDEO = "video/mp4";
    public static final String MPD_M4S_MIMETYPE_AUDIO = "audio/mp4";
    public static final String MPD_3GPP_MIMETYPE = "video/3gpp";
    
    public static final String XMLHEADER_10_UTF8 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    public static final String MPD_XMLNS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String MPD_XMLNS_PLAYREADY = "urn:microsoft:playready";

	public static final String MPD_MP4_PROTECTION_SCHEME = "";
	public static final String MPD_MPEG2TS_PROTECTION_SCHEME = "urn:mpeg:dash:13818:1:CA_descriptor:2011";

	public static final String MPD_XMLNS_CENC = "urn:mpeg:cenc:2013";
	
    /**
     * Namespace and schema location in one value separated by a space, the pair form that
     * xsi:schemaLocation takes.
     */
    public static final String MPD_XSI_SCHEMALOCATION = "urn:mpeg:DASH:schema:MPD:2011 http://standards.iso.org/ittf/PubliclyAvailableStandards/MPEG-DASH_schema_files/DASH-MPD.xsd";
    public static final String MPD_MPEGB_SCHEMALOCATION = "urn:mpeg:mpegB:schema:DASH:MPD:DIS2011";
    public static final String MPD_XMLNS_XLINK = "http://www.w3.org/1999/xlink";
    /**
     * Same value as MPD_PROFILE_WEBM_VOD below, used in the namespace role.
     */
    public static final String MPD_WEBM_XMLNS = "urn:webm:dash:profile:webm-on-demand:2012";
    public static final String MPD_M4S_XMLNS = "urn:mpeg:dash:schema:mpd:2011";
    /**
     * Same value as MPD_MPEGB_SCHEMALOCATION above.
     */
    public static final String MPD_MPEGB_XMLNS = "urn:mpeg:mpegB:schema:DASH:MPD:DIS2011";
    
    public static final String MPD_PROFILE_WEBM_VOD = "urn:webm:dash:profile:webm-on-demand:2012";
    public static final String MPD_PROFILE_M4S_MAIN = "urn:mpeg:dash:profile:isoff-main:2011";
    public static final String MPD_PROFILE_M4S_LIVE = "urn:mpeg:dash:profile:isoff-live:2011";
    public static final String MPD_PROFILE_M4S_FULL = "urn:mpeg:dash:profile:full:2011";
    public static final String MPD_PROFILE_MPEGB_FULL = "urn:mpeg:mpegB:profile:dash:isoff-basic-on-demand:cm";
    public static final String MPD_PROFILE_DASHIF = "urn:com:dashif:dash264";
    public static final String MPD_PROFILE_M4S_LIVE_HBBTV = "urn:hbbtv:dash:profile:isoff-live:2011";

	public static final String MPD_AUDIO_CHAN_CONFIG_SCHEME_URI_MPEG = "urn:mpeg:dash:23003:3:audio_channel_configuration:2011";
	public static final String MPD_AUDIO_CHAN_CONFIG_SCHEME_URI_DOLBY = "urn:dolby:dash:audio_channel_configuration:2011";

	public static final String MPD_AUDIO_PURPOSE_CLASSIFICATION_SCHEME_URI = "urn:tva:metadata:cs:AudioPurposeCS:2007";
	public static final String MPD_AUDIO_ROLE_SCHEME_URI = "urn:mpeg:dash:role:2011";

	public static final int DEFAULT_PROPERTY_DASH_HTTP_REDIRECT_DEFAULT_STATUS_CODE = 307;	// 307 - Temporary Redirect

}
