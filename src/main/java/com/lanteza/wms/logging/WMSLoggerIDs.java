/*
 * Holds the shared vocabulary for log records: field-name keys, category and event names, one
 * control name, integer status codes grouped by event kind, and protocol labels, plus three string
 * arrays built when the class initializes. The class declares no methods and no instance state,
 * and every member is public static final, so callers read the values directly. The arrays are
 * filled by static calls to Base64.getChars and JSON.endsWith with computed int arguments. Those
 * calls run once, in textual order, the first time a member that is not a compile-time constant is
 * used.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Instances carry no state, since every member is static. Reading one of the literal String or int
 * constants does not initialize the class, because Java inlines constant variables into the
 * reading class. Reading FD_ALL, CAT_ALL or EVT_ALL does initialize it and runs every helper call.
 * If one of those calls throws, the caller gets ExceptionInInitializerError, and later uses get
 * NoClassDefFoundError.
 */
public class WMSLoggerIDs
{
	///////////////////////////////////////////////////////////////////////
	// Field Definitions
	///////////////////////////////////////////////////////////////////////

	public final static String FD_x_event = "x-event";
	/**
	 * Field-name keys for a log record. Because each is a compile-time constant, its value is
	 * copied into every class that uses it. Changing a value here has no effect on those classes
	 * until they are recompiled as well.
	 */
	public final static String FD_x_category = "x-category";
	public final static String FD_date = "date";
	public final static String FD_time = "time";
	public final static String FD_tz = "";
	public final static String FD_x_ctx = "x-ctx";
	public final static String FD_x_ctx_override = "x-ctx-override";
	public final static String FD_x_vhost = "x-vhost";
	public final static String FD_x_app = "x-app";
	public final static String FD_x_appinst = "x-appinst";
	public final static String FD_c_ip = "";
	public final static String FD_c_proto = "c-proto";
	public final static String FD_s_uri = "s-uri";
	public final static String FD_c_referrer = "c-referrer";
	public final static String FD_c_user_agent = "c-user-agent";
	public final static String FD_c_client_id = "c-client-id";
	/**
	 * The c-, s-, cs-, sc- and x- prefixes on these keys follow the W3C extended log file format
	 * convention. For example, cs-bytes is counted in the client-to-server direction and sc-bytes
	 * in the server-to-client direction, with x- marking extension fields.
	 */
	public final static String FD_cs_bytes = "cs-bytes";
	public final static String FD_sc_bytes = "sc-bytes";
	public final static String FD_x_sname = "x-sname";
	public final static String FD_x_file_size = "x-file-size";
	public final static String FD_x_file_length = "x-file-length";
	public final static String FD_x_spos = "x-spos";
	public final static String FD_cs_stream_bytes = "cs-stream-bytes";
	public final static String FD_sc_stream_bytes = "sc-stream-bytes";
	public final static String FD_s_ip = "";
	public final static String FD_x_duration = "x-duration";
	public final static String FD_x_status = "x-status";
	public final static String FD_cs_uri_stem = "cs-uri-stem";
	public final static String FD_cs_uri_query = "cs-uri-query";
	public final static String FD_x_sname_query = "x-sname-query";
	public final static String FD_x_file_name = "x-file-name";
	public final static String FD_x_file_ext = "";
	public final static String FD_x_suri_query = "x-suri-query";
	public final static String FD_x_suri_stem = "x-suri-stem";
	public final static String FD_x_suri = "x-suri";
	public final static String FD_x_severity = "x-severity";
	public final static String FD_x_comment = "x-comment";
	public final static String FD_s_port = "s-port";
	public final static String FD_x_stream_id = "x-stream-id";

	////////////////////////////////////////////////////////////////////////
	// Category Definitions
	////////////////////////////////////////////////////////////////////////

	public final static String CAT_server = "server";
	/**
	 * Category names that tag which subsystem a record belongs to. They are compared as plain
	 * strings, so the exact lowercase spelling of each value is what matters, not the constant
	 * name.
	 */
	public final static String CAT_vhost = "vhost";
	public final static String CAT_application = "application";
	public final static String CAT_session = "session";
	public final static String CAT_stream = "stream";
	public final static String CAT_rtsp = "";
	public final static String CAT_cupertino = "cupertino";   // cupertino
	public final static String CAT_sanjose = "sanjose";     // sanjose
	public final static String CAT_smoothstreaming = "smoothstreaming"; // smoothstreaming
	public final static String CAT_dvrchunk = "dvrchunk";                     // dvrchunk
	public final static String CAT_webm = "";
	public final static String CAT_transcoder = "transcoder";
	public final static String CAT_mpegdash = "mpegdash";                       // mpegdash

	///////////////////////////////////////////////////////////////////////
	// Event Definitions
	///////////////////////////////////////////////////////////////////////

	public final static String EVT_connect_pending = "connect-pending";
	/**
	 * Event names are lowercase and mostly hyphenated. A value cannot always be derived from its
	 * constant name: EVT_connect_pending holds "connect-pending", but EVT_setbuffertime holds
	 * "setbuffertime" with no hyphens.
	 */
	public final static String EVT_connect = "connect";
	public final static String EVT_connect_burst = "connect-burst";
	public final static String EVT_disconnect = "disconnect";
	public final static String EVT_publish = "publish";
	public final static String EVT_unpublish = "unpublish";
	public final static String EVT_play = "play";
	public final static String EVT_pause = "pause";
	public final static String EVT_setbuffertime = "setbuffertime";
	public final static String EVT_create = "create";
	public final static String EVT_destroy = "destroy";
	public final static String EVT_setstreamtype = "setstreamtype";
	public final static String EVT_unpause = "unpause";
	public final static String EVT_seek = "seek";
	public final static String EVT_stop = "stop";
	public final static String EVT_record = "record";
	public final static String EVT_recordstop = "recordstop";
	public final static String EVT_server_start = "server-start";
	public final static String EVT_server_stop = "server-stop";
	public final static String EVT_vhost_start = "vhost-start";
	public final static String EVT_vhost_stop = "vhost-stop";
	public final static String EVT_app_start = "app-start";
	public final static String EVT_app_stop = "app-stop";
	public final static String EVT_comment = "comment";
	public final static String EVT_announce = "announce";
	public final static String EVT_describe = "describe";
	/**
	 * In the decoder and encoder group the names run words together while the values split them.
	 * EVT_decoderaudiostart holds "decoder-audio-start", so code that builds a value from the name
	 * by replacing underscores would get it wrong.
	 */
	public final static String EVT_decoderaudiostart = "decoder-audio-start";
	public final static String EVT_decoderaudiostop = "decoder-audio-stop";
	public final static String EVT_decodervideostart = "decoder-video-start";
	public final static String EVT_decodervideostop = "decoder-video-stop";
	public final static String EVT_encoderaudiostart = "encoder-audio-start";
	public final static String EVT_encoderaudiostop = "encoder-audio-stop";
	public final static String EVT_encodervideostart = "encoder-video-start";
	public final static String EVT_encodervideostop = "encoder-video-stop";

	/**
	 * Unlike the event values above, this value starts with an uppercase CTRL- prefix. A
	 * case-sensitive comparison against the lowercase event names therefore never matches it.
	 */
	public final static String CTRL_playlist_node = "CTRL-playlist-node";

	///////////////////////////////////////////////////////////////////////
	// Response Codes
	///////////////////////////////////////////////////////////////////////

	public final static int STAT_connect_pending_wating = 100;
	/**
	 * Status codes are grouped by the event they describe, and the same number recurs across
	 * groups. In every group, 200 is named successful and 500 is named internal error. A logged
	 * number therefore only gains its specific meaning together with the event it was logged for.
	 */
	public final static int STAT_connect_successful = 200;
	/**
	 * This constant and STAT_connect_redirect both equal 302. A switch on a status int cannot list
	 * both as case labels, because Java rejects duplicate case constants. A comparison against 302
	 * is true for either name.
	 */
	public final static int STAT_connect_application_not_available = 302;
	public final static int STAT_connect_unknown_protocol = 400;
	public final static int STAT_connect_rejected_by_application = 401;
	public final static int STAT_connect_rejected_by_module = 403;
	public final static int STAT_connect_application_not_found = 404;
	/**
	 * The value 409 is named resource limit here but in use under publish. Reading 409 back out of
	 * a record means resource limit only when the event is connect, and in use only when it is
	 * publish.
	 */
	public final static int STAT_connect_resource_limit = 409;
	public final static int STAT_connect_license_limit = 413;
	public final static int STAT_connect_redirect = 302;
	public final static int STAT_connect_internal_error = 500;
	public final static int STAT_connect_bad_gateway = 502;
	public final static int STAT_connect_service_unavailable = 503;

	/**
	 * Play codes reuse the connect numbers for matching outcomes. For example, 401 is named
	 * rejected by application and 403 rejected by module in both groups.
	 */
	public final static int STAT_play_successful = 200;
	public final static int STAT_play_bad_request = 400;
	public final static int STAT_play_rejected_by_application = 401;
	public final static int STAT_play_rejected_by_module = 403;
	public final static int STAT_play_stream_not_found = 404;
	public final static int STAT_play_unsupported_media_type = 415;
	public final static int STAT_play_internal_error = 500;

	public final static int STAT_publish_successful = 200;
	public final static int STAT_publish_bad_request = 400;
	public final static int STAT_publish_rejected_by_application = 401;
	public final static int STAT_publish_in_use = 409;
	public final static int STAT_publish_unsupported_media_type = 415;
	public final static int STAT_publish_internal_error = 500;

	public final static int STAT_stop_successful = 200;
	/**
	 * The stop group adds 408 for a client disconnect. This number appears in no other group, so
	 * it identifies a stop by itself.
	 */
	public final static int STAT_stop_client_disconnect = 408;

	public final static int STAT_general_successful = 200;
	public final static int STAT_general_internal_error = 500;

	////////////////////////////////////////////////////////////////////////
	// Protocols
	////////////////////////////////////////////////////////////////////////

	public final static String PROTO_RTMP = "";
	/**
	 * Protocol values are human-readable labels, not identifiers. Several contain a space and a
	 * parenthesised qualifier, such as "http (cupertino)" or "http (streamer)". Equality checks
	 * must use the full label, including the space.
	 */
	public final static String PROTO_RTMPS = "";
	public final static String PROTO_RTMPT = "";
	public final static String PROTO_RTMPTS = "";
	public final static String PROTO_RTMPE = "rtmpe";
	/**
	 * This label alone carries an uppercase, hyphenated qualifier, "(HTTP-1.1)". A case-sensitive
	 * match on "http" would not find it.
	 */
	public final static String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";
	public final static String PROTO_WOWZ = "";
	public final static String PROTO_WOWZE = "wowze";
	public final static String PROTO_WOWZS = "";
	public final static String PROTO_RTSP = "";
	public final static String PROTO_HTTPSTREAMER = "http (streamer)";
	public final static String PROTO_HTTPCUPERTINO = "http (cupertino)";
	public final static String PROTO_HTTPSMOOTH = "http (smooth)";
	public final static String PROTO_HTTPSANJOSE = "http (sanjose)";
	public final static String PROTO_HTTPDVRCHUNK = "";
	public final static String PROTO_HTTPMPEGDASH = "http (mpegdash)";

	/**
	 * The first four HTTPS labels match their HTTP counterparts above, with "https" in place of
	 * "http". For example, "http (smooth)" becomes "https (smooth)".
	 */
	public final static String PROTO_HTTPSSTREAMER = "https (streamer)";
	public final static String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	public final static String PROTO_HTTPSSMOOTH = "https (smooth)";
	public final static String PROTO_HTTPSSANJOSE = "https (sanjose)";
	/**
	 * The label text says "dvr", while the constant name says DVRCHUNK and CAT_dvrchunk holds
	 * "dvrchunk". Matching this label against the category value by substring therefore fails in
	 * that direction.
	 */
	public final static String PROTO_HTTPSDVRCHUNK = "https (dvr)";

	//////////////////////////////////////////////////////////////////////
	// ALL Field Definitions
	//////////////////////////////////////////////////////////////////////

	public final static String[] FD_ALL = {  	Base64.getChars(3 * 49, ""), JSON.endsWith("", 63 * 5),
									   			Base64.getChars(52 + 118, ""), Base64.getChars(1080 / 203, ""), JSON.endsWith("", 35 + 108),
									   			JSON.endsWith("", 121 + 38), JSON.endsWith("", 869 / 149),
									   			Base64.getChars(24 - 12, ""), JSON.endsWith("", 254 / 55),
									   			Base64.getChars(-15 - 26, ""), Base64.getChars(63 * 35, ""), Base64.getChars(-14 - 38, ""),
									   			JSON.endsWith("", -39 - -9), Base64.getChars(2 + 1, ""),
									   			JSON.endsWith("", 23 * 59), JSON.endsWith("", 595 / 96),
									   			JSON.endsWith("", 56 + 113), JSON.endsWith("", 49 - 36),
									   			JSON.endsWith("", 405 / 69), Base64.getChars(246 / 75, ""),
									   			JSON.endsWith("", 89 + 62), JSON.endsWith("", 100 + 31),
									   			Base64.getChars(990 / 159, ""), Base64.getChars(48 - -63, ""),
									   			Base64.getChars(-27 - -56, ""), JSON.endsWith("", 8 + 61),
									   			Base64.getChars(526 / 131, ""), Base64.getChars(25 * 27, ""),
									   			JSON.endsWith("", 352 / 77), JSON.endsWith("", 74 + 20),
									   			JSON.endsWith("{)cokm$osx", 934 / 237), Base64.getChars(865 / 234, ""),
									   			JSON.endsWith("", 21 * 47), JSON.endsWith("", 15 * 59),
									   			JSON.endsWith("", 31 * 49), Base64.getChars(55 + 36, ""),
									   			Base64.getChars(231 / 38, "")  };

	//////////////////////////////////////////////////////////////////////
	// ALL Categories
	//////////////////////////////////////////////////////////////////////
	public final static String[] CAT_ALL = {   JSON.endsWith("", 63 * 29), Base64.getChars(7 - -56, ""),
												Base64.getChars(941 / 251, ""), Base64.getChars(704 / 167, ""),
												JSON.endsWith("", 31 - 8), Base64.getChars(60 - -24, ""),
												JSON.endsWith("", 829 / 128), JSON.endsWith("", -11 - -47),
												JSON.endsWith("", 125 + 121), JSON.endsWith("", 58 + 90),
												Base64.getChars(1162 / 199, ""), Base64.getChars(89 + 118, "") };

	//////////////////////////////////////////////////////////////////////
	// ALL Events
	//////////////////////////////////////////////////////////////////////

	public final static String[] EVT_ALL = {   Base64.getChars(344 / 114, ""),
											   JSON.endsWith("", 1139 / 223), JSON.endsWith("", 33 + 89),
											   Base64.getChars(1 - -44, ""), Base64.getChars(1012 / 146, ""),
											   JSON.endsWith("", 910 / 222), Base64.getChars(1 - -25, ""),
											   JSON.endsWith("", 37 * 57), JSON.endsWith("", 24 - -17), Base64.getChars(65 - 39, ""),
											   Base64.getChars(282 / 58, ""), Base64.getChars(-38 - -52, ""),
											   JSON.endsWith("", 39 * 55), Base64.getChars(-46 - -4, ""),
											   Base64.getChars(447 / 64, ""), JSON.endsWith("vimpp(usi{~", 16 - -16),
											   Base64.getChars(1 + 105, ""), JSON.endsWith("", 997 / 178),
											   JSON.endsWith("", 25 * 17), JSON.endsWith("", 116 + 111),
											   JSON.endsWith("", 42 + 10), JSON.endsWith("", 55 + 46),
											   JSON.endsWith("", 45 * 11), Base64.getChars(399 / 79, ""),
											   JSON.endsWith("", 27 * 23), JSON.endsWith("gaveuako", 57 * 27),
											   JSON.endsWith("", 1015 / 242), Base64.getChars(58 + 57, ""),
											   JSON.endsWith("", 63 * 17), Base64.getChars(-49 - -7, ""),
											   Base64.getChars(36 - -8, ""), JSON.endsWith("", -57 - 8),
											   Base64.getChars(-27 - 23, ""), JSON.endsWith("", 9 * 17)};


}
