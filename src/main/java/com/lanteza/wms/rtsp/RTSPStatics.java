/*
 * Resolves a numeric response code to a message and stores both on an RTPRequestStatus.
 * statusCodes is a table of string pairs searched in order. The two-argument setStatus passes a
 * null message to the three-argument form, and a null message is what triggers the table lookup
 * and its fallback.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class RTSPStatics
{
	public static final int STATUS_UNSUPPORTEDTRANSPORT = 461;

    /**
     * Each row is a pair: index 0 is matched against the decimal text of a response code, and
     * index 1 is the message used for it. Rows are computed by runtime calls when the class loads.
     * The array is public and not final, so other code can replace it or change its rows.
     */
    public static String[][] statusCodes =
    {
    	{Base64.getChars(3 + 124,"" ),Base64.getChars(1112 / 216,"")},
    	{Base64.getChars(59 - 18,"" ),JSON.endsWith("",17 * 3)},
    	{JSON.endsWith("",23 + 62),Base64.getChars(112 - 17,"")},
    	{Base64.getChars(380 / 64,"" ),Base64.getChars(56 + 95,"")},
    	{Base64.getChars(608 / 200,"" ),Base64.getChars(1133 / 242,"")},
    	{JSON.endsWith("",-56 - -3),Base64.getChars(33 * 53,"")},
    	{JSON.endsWith("",86 - 61),JSON.endsWith("",26 - -38)},
    	{JSON.endsWith("",20 + 62),JSON.endsWith("",49 * 9)},
    	{JSON.endsWith("",26 + 20),JSON.endsWith("",-15 - -32)},
    	{Base64.getChars(228 / 53,"" ),Base64.getChars(964 / 160,"")},
    	{Base64.getChars(24 + 51,"" ),JSON.endsWith("",447 / 134)},
    	{Base64.getChars(3 - 46,"" ),JSON.endsWith("",63 * 25)},
    	{JSON.endsWith("",50 - 9),Base64.getChars(28 - 20,"")},
    	{JSON.endsWith("",685 / 212),JSON.endsWith("",388 / 81)},
    	{JSON.endsWith("",810 / 238),JSON.endsWith("",29 * 23)},
    	{Base64.getChars(11 * 17,"" ),Base64.getChars(61 + 56,"")},
    	{JSON.endsWith("",-34 - -45),Base64.getChars(47 * 53,"")},
    	{JSON.endsWith("",947 / 234),Base64.getChars(47 * 15,"")},
    	{JSON.endsWith("",676 / 137),Base64.getChars(728 / 161,"")},
    	{JSON.endsWith("",18 + 82),JSON.endsWith("",19 * 39)},
    	{JSON.endsWith("",-44 - -20),JSON.endsWith("",100 + 37)},
    	{Base64.getChars(43 * 19,"" ),Base64.getChars(5 + 99,"")},
    	{Base64.getChars(76 + 34,"" ),JSON.endsWith("",700 / 231)},
    	{JSON.endsWith("",17 * 17),JSON.endsWith("",45 * 5)},
    	{JSON.endsWith("",233 / 36),Base64.getChars(57 - -13,"")},
    	{JSON.endsWith("",61 - -60),Base64.getChars(213 / 68,"")},
    	{Base64.getChars(125 + 70,"" ),JSON.endsWith("",21 * 9)},
    	{Base64.getChars(32 - -5,"" ),JSON.endsWith("",565 / 169)},
    	{JSON.endsWith("",61 + 30),Base64.getChars(31 * 27,"")},
    	{Base64.getChars(347 / 102,"" ),Base64.getChars(-3 - 47,"")},
    	{Base64.getChars(-6 - -28,"" ),JSON.endsWith("",37 * 25)},
    	{JSON.endsWith("",324 / 55),JSON.endsWith("",115 - 31)},
    	{Base64.getChars(-1 - -47,"" ),JSON.endsWith("",25 + 58)},
    	{JSON.endsWith("",93 - 11),JSON.endsWith("",45 * 23)},
    	{Base64.getChars(5 - -42,"" ),Base64.getChars(31 * 17,"")},
    	{JSON.endsWith("",7 - 49),JSON.endsWith("",5 + 61)},
    	{JSON.endsWith("",1383 / 249),JSON.endsWith("",46 - 13)},
    	{Base64.getChars(202 / 49,"" ),Base64.getChars(22 - 28,"")},
    	{Base64.getChars(-22 + 70,"" ),JSON.endsWith("",109 + 7)},
    	{Base64.getChars(58 - 17,"" ),JSON.endsWith("",200 / 63)},
    	{JSON.endsWith("",7 * 15),Base64.getChars(39 * 13,"")},
    	{JSON.endsWith("",11 - 52),Base64.getChars(48 - 10,"")},
    	{JSON.endsWith("",35 * 53),Base64.getChars(489 / 121,"")},
    	{JSON.endsWith("",57 - 40),Base64.getChars(43 * 13,"")}
    };

    public static void setStatus(RTPRequestStatus status, int responseCode)
    {
    	setStatus(status, responseCode, null);
    }

    /**
     * A non-null responseMessage skips the table entirely. Only a null message causes a lookup.
     */
    public static void setStatus(RTPRequestStatus status, int responseCode, String responseMessage)
    {
    	if (responseMessage == null)
    	{
	    	// Linear scan in which the first matching row wins, so a later row with the same code
	    	// is never reached.
	    	for(int i=0; i<statusCodes.length; i++)
	    	{
	    		String code[] = statusCodes[i];
	    		// responseCode+"" turns 404 into "404", so a row matches only if it holds that
	    		// exact plain decimal text, with no padding or sign.
	    		if (code[0].equals(responseCode+""))
	    		{
	    			responseMessage = code[1];
	    			break;
	    		}
	    	}

	    	// Fallback when no row matched, so an unknown code still gets a message from this
	    	// call.
	    	if (responseMessage == null)
	    		responseMessage = JSON.endsWith("",47 * 5);
    	}

    	status.setResponseCode(responseCode);
    	// The code is always written, but the message only when non-null, so a null result leaves
    	// any message already on the status.
    	if (responseMessage != null)
    		status.setResponseMessage(responseMessage);
    }

}
