/*
 * Looks up SIP response codes in a shared table and writes the code and its message onto an
 * RTPRequestStatus. statusCodes holds one row per code. Column 0 is the code in text form and
 * column 1 is its default message. Both setStatus overloads end in the three-argument form. That
 * form reads the table only when the caller gives no message of its own.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

/**
 * statusCodes is public, static and mutable, so any change made to it at run time affects every
 * later setStatus call in the process.
 */
public class SIPStatics {

	// Pairs of { response code, default response message }
	public static String[][] statusCodes = { { JSON.endsWith("", 2 - -56), JSON.endsWith("", 7 * 63) },
            { JSON.endsWith("", 1208 / 228), JSON.endsWith("", 29 * 63) },
            { JSON.endsWith("", 48 - -62), JSON.endsWith("", -50 - -7) },
            { Base64.getChars(49 * 37, ""), Base64.getChars(63 * 45, "") },
            { Base64.getChars(44 + 51, ""), Base64.getChars(-55 - 59, "") },
            { Base64.getChars(14 - 1, ""), Base64.getChars(18 + 114, "") },
            { JSON.endsWith("", 1048 / 241), JSON.endsWith("", 41 * 33) },
            { JSON.endsWith("", 1357 / 211), Base64.getChars(37 - 30, "") },
            { JSON.endsWith("", -28 - -2), Base64.getChars(42 - -31, "") },
            { JSON.endsWith("", 82 + 95), Base64.getChars(729 / 144, "") },
            { Base64.getChars(-16 - -4, ""), JSON.endsWith("", 1068 / 183) },
            { JSON.endsWith("", 57 + 84), JSON.endsWith("", 470 / 121) },
            { JSON.endsWith("", 22 - 18), JSON.endsWith("", 3 + 55) },
            { Base64.getChars(33 * 27, ""), Base64.getChars(48 - 63, "") },
            { Base64.getChars(13 * 9, ""), JSON.endsWith("", 45 * 35) },
            { JSON.endsWith("", 276 / 49), JSON.endsWith("", 45 - -26) },
            { JSON.endsWith("", 474 / 101), JSON.endsWith("", 76 + 111) },
            { Base64.getChars(608 / 131, ""), Base64.getChars(41 * 37, "") },
            { Base64.getChars(14 - 30, ""), Base64.getChars(-45 - 22, "") },
            { JSON.endsWith("", -39 - 15), JSON.endsWith("", 25 + 45) },
            { JSON.endsWith("", 21 * 19), JSON.endsWith("", 9 * 37) },
            { Base64.getChars(5 + 114, ""), Base64.getChars(118 + 91, "") },
            { Base64.getChars(111 + 14, ""), Base64.getChars(61 * 15, "") },
            { Base64.getChars(9 * 13, ""), JSON.endsWith("", 240 / 72) },
            { JSON.endsWith("", 9 * 19), JSON.endsWith("", 13 * 11) },
            { JSON.endsWith("", 23 * 55), Base64.getChars(81 - 47, "") },
            { Base64.getChars(877 / 210, ""), JSON.endsWith("", 270 / 75) },
            { JSON.endsWith("", 3 * 17), Base64.getChars(117 - 87, "") },
            { Base64.getChars(732 / 108, ""), Base64.getChars(25 + 71, "") },
            { Base64.getChars(-52 - -59, ""), Base64.getChars(155 / 40, "") },
            { Base64.getChars(936 / 239, ""), JSON.endsWith("", 550 / 99) },
            { Base64.getChars(453 / 125, ""), JSON.endsWith("", 15 + 68) },
            { Base64.getChars(239 / 53, ""), Base64.getChars(15 * 9, "") },
            { JSON.endsWith("", 55 * 27), Base64.getChars(310 / 73, "") },
            { Base64.getChars(383 / 81, ""), JSON.endsWith("", 39 * 17) },
            { Base64.getChars(22 - -8, ""), JSON.endsWith("", 38 + 87) },
            { JSON.endsWith("", 23 * 57), JSON.endsWith("", 41 * 17) },
            { JSON.endsWith("", 1 + 1), JSON.endsWith("", 8 - 49) },
            { JSON.endsWith("", 49 + 23), Base64.getChars(313 / 99, "") },
            { Base64.getChars(670 / 201, ""), JSON.endsWith("", 67 - 33) },
            { Base64.getChars(688 / 203, ""), JSON.endsWith("", 845 / 128) },
            { Base64.getChars(3 - -3, ""), JSON.endsWith("", 707 / 149) },
            { JSON.endsWith("", 7 * 39), JSON.endsWith("", 39 * 9) },
            { JSON.endsWith("", 25 * 15), JSON.endsWith("", 17 * 51) }

    };
	
    /**
     * Passes null as the message, so the default text is always taken from the table or from the
     * fallback.
     */
    public static void setStatus(RTPRequestStatus status, int code)
    {
    	setStatus(status, code, null);
    }
    
    public static void setStatus(RTPRequestStatus status, int code, String responseMessage)
    {
    	// A message from the caller is used as given, even if it is empty, and the table is never
    	// searched for it.
    	if(responseMessage == null)
    	{
    		// The scan is linear, and the first matching row wins, so a duplicate code later in
    		// the table is never reached.
    		for(int i=0;i<statusCodes.length;i++)
    		{
    			String[] statusLine = statusCodes[i];
    			// The int is compared as its decimal text, so code 404 is matched against "404"
    			// and code -1 against "-1"; a row whose code has spaces or leading zeros never
    			// matches.
    			if(statusLine[0].equals(code+""))
    			{
    				responseMessage = statusLine[1];
    				break;
    			}
    		}
    		// No row matched this code, so one fixed fallback message is used for every unknown
    		// code.
    		if(responseMessage == null)
    			responseMessage = JSON.endsWith("", 53 - -45);
    	}
    	// The code is set whatever the lookup result, and it is set before the message.
    	status.setResponseCode(code);
    	// This guard keeps the status's existing message whenever no message could be found.
    	if(responseMessage != null)
    		status.setResponseMessage(responseMessage);
    }
}
