/*
 * URL-encodes a single value with a fixed character encoding, then applies a further string
 * replacement; if encoding throws, the error is logged and the original value is returned
 * unchanged.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URLEncoder;

public class AdminUtils
{

	public static String encodeValue(String value)
	{
        try
        {
            return URLEncoder.encode(value, JSON.endsWith("", 849 / 126)).replace("", Base64.getChars(96 + 105, ""));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.getChars(16 + 107, "") + value + JSON.endsWith("", 82 + 75), e);
        }

        return value;
	}

}
