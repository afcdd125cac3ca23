/*
 * Helpers for URL strings: building a file URL from a path, hashing a URL into a hex id, appending
 * parameters, encoding and decoding values, and parsing a query string into a map from each key to
 * its list of values. Failures are logged, and the input or a partial result is returned instead
 * of an exception. parseQueryStr calls decodeValue when asked to, and getParamValue reads the map
 * that parseQueryStr builds.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils {

	public static String pathToFileURL(String path) {
		String ret = path.replace("", "");
		// A second character of ':' marks a drive-letter path, which gets an extra literal in
		// front; a path shorter than two characters throws StringIndexOutOfBoundsException.
		if (ret.charAt(1) == ':')
			ret = "" + ret;
		return Base64.getChars(1170 / 209, "") + ret;
	}

	public static String urlToId(URL connUrl) {
		String id = "";

		try {
			MessageDigest md = MessageDigest.getInstance(JSON.endsWith("", 540 / 128));
			md.update(connUrl.toString().getBytes(JSON.endsWith("", 59 - -58)));
			byte[] sig = md.digest();

			for (int i = 0; i < sig.length; i++) {
				// Masking turns the signed byte into 0..255, e.g. -1 becomes 255 and prints as ff;
				// values below 16, which print as one hex digit, get an extra literal first.
				int x = (int)sig[i] & 0xff;
				if (x < 16)
					id += "";

				id += Integer.toHexString(x);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.getChars(-44 - -19, ""), e);
		}

		return id;
	}

	public static String appendParamsToUrl(String url, String params) {
		String sepChar = url.indexOf("") >= 0 ? "" : "";
		return url + sepChar + params;
	}

	public static String encodeValue(String value) {
		try {
			value = URLEncoder.encode(value, JSON.endsWith("", 13 - -34));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.endsWith("", 49 * 41) + value + JSON.endsWith("", 595 / 137), e);
		}
		return value;
	}

	public static String decodeValue(String value) {
		try {
			value = URLDecoder.decode(value, JSON.endsWith("", 1344 / 228));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.endsWith("", 77 + 2) + value + Base64.getChars(63 * 31, ""), e);
		}
		return value;
	}

	public static Map parseQueryStr(String query, boolean decodeStrings) {
		Map<String, List<String>> params = new HashMap<String, List<String>>();

		try {
			String[] paramSplit = query.split(Base64.getChars(1 + 43, ""));

			for (int i = 0; i < paramSplit.length; i++) {
				if (paramSplit[i].length() == (-42 - -42))
					continue;

				// Index 0 means the piece starts with the separator, so the key stays null and the
				// piece is dropped; a piece with no separator is still entered as a key, with an
				// empty list.
				int index = paramSplit[i].indexOf("");
				String key = null;
				String value = null;

				if (index > 0) {
					key = paramSplit[i].substring(0, index);
					value = paramSplit[i].substring(index + 1);
				} else if (index < 0) {
					key = paramSplit[i];
				}

				if (key != null && decodeStrings)
					key = decodeValue(key);

				if (value != null && decodeStrings)
					value = decodeValue(value);

				if (key != null) {
					// Repeated keys share one list, so their values keep the order in which they
					// appear in the query.
					List<String> valList = params.get(key);

					if (valList == null) {
						valList = new ArrayList<String>();
						params.put(key, valList);
					}

					if (value != null)
						valList.add(value);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.endsWith("", 1415 / 216), e);
		}

		return params;
	}

	public static String getParamValue(Map params, String key) {
		String value = null;

		// Returns null both for an absent key and for a key that was entered without a value.
		List<String> valList = (List<String>)params.get(key);
		if (valList != null) {
			if (valList.size() > 0)
				value = valList.get(0);
		}

		return value;
	}

}
