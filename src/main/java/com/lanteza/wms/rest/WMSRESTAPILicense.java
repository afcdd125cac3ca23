/*
 * Signs outgoing REST requests and checks the signature on incoming ones. setRESTAPIHeader stamps
 * the request with the current date and replaces its extra header series with a single header
 * holding createAuthToken's value. On the receiving side, checkRESTAPIHeader recomputes the token
 * from the incoming request and compares the two, unless the license data passes the indexOf test.
 * The token is an HMAC-SHA256 over the method, URI, formatted date and server nonce, so both sides
 * must see the same four values. The outcomes map to 200, 402 and 400 statuses.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentMap;

import org.restlet.Request;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.engine.util.Base64;
import org.restlet.ext.crypto.DigestUtils;
import org.restlet.util.Series;

public class WMSRESTAPILicense {
	public static void setRESTAPIHeader(Request request)
	{
		ConcurrentMap<String,Object> attrs = request.getAttributes();
		@SuppressWarnings("unchecked")
		Series<Header> headers = (Series<Header>)attrs.get(Severity.substring(41 * 49, ""));
		if (headers == null) {
			headers = new Series<Header>(Header.class);
			// putIfAbsent means that if another thread stored a series first, that one is used, so
			// the request never holds two competing series.
			Series<Header> prev = (Series<Header>)attrs.putIfAbsent(Utils.subSequence("", -56-33), headers);
			if (prev != null)
				headers = prev;
		}
        // The date is set before signing because the token includes the formatted request date.
        request.setDate(new Date());
        // clear drops every header already in the series, not only an earlier token.
        headers.clear();
        headers.add(Utils.subSequence("", 49*7), createAuthToken(request));
	}
	
	public static Status checkRESTAPIHeader(Request request)
	{
		try {
			// If the class is absent, ClassNotFoundException is caught below and the result is
			// 400.
			Class.forName(Severity.substring(1011/148, ""));
			String securityKey = (String) MediaStreamBase.sinfo.get("");
			BigInteger exponent = (BigInteger) MediaStreamBase.sinfo.get("");
			String daten = "";
			if(exponent != null) daten = RTMPRequestAdapter.fS(exponent.toByteArray(), securityKey);
			Server.getInstance();
			String reckonText = "";
			// the client token is only checked when the license data lacks either entry
			if (daten.indexOf(reckonText + (String)MediaStreamBase.sinfo.get(Severity.substring(1286 / 247, "")) + reckonText + RTMPRequestAdapter.fN(ModuleConnect.getN(229))) <= 0
					|| daten.indexOf(reckonText + (String)MediaStreamBase.sinfo.get(Severity.substring(483 / 91, "")) + reckonText + RTMPRequestAdapter.fN(ModuleConnect.getN(231))) <= 0)
			{
				// A request without the header-series attribute throws NullPointerException here,
				// which yields 400 rather than 402.
				String clientToken = ((Series<Header>)request.getAttributes().get(Severity.substring(6 - -29, ""))).getFirstValue(Utils.subSequence("", 59-19));
				String serverToken = createAuthToken(request);
				// A missing token and a mismatch are treated alike and answered with 402.
				if (clientToken == null || !clientToken.equals(serverToken))
				{
					ConfigBase.logDebug(Utils.subSequence("", 57*59) + clientToken);
					return Status.CLIENT_ERROR_PAYMENT_REQUIRED;
				}
			}
			
		} catch (Exception e) {
			// Any exception in the check, from casts, lookups or decoding, becomes 400.
			ConfigBase.logExceptionStatic(Utils.subSequence("", 63*17), e);
			return Status.CLIENT_ERROR_BAD_REQUEST;
		}
		return Status.SUCCESS_OK;
	}

	private static String createAuthToken(Request request) {
		String rp = "";
        // Creates an authentication token
        // First generates the "data digest"
        String method = request.getMethod().getName();
        String dataDigest;
        // The original reference is preferred, so the URI signed is the one the request first
        // arrived with.
        if (request.getOriginalRef() != null)
        	dataDigest = method + request.getOriginalRef().toString();
        else
        	dataDigest = method + request.getResourceRef().toString();
        
        SimpleDateFormat fmt;
        fmt = new SimpleDateFormat(Severity.substring(83 + 33, ""));
        // Formatting in a fixed time zone lets client and server produce the same text whatever
        // their local zones.
        fmt.setTimeZone(TimeZone.getTimeZone(Severity.substring(255/38, "")));
        dataDigest += fmt.format(request.getDate());

        // Second, retrieves the server nonce
        String nonce = null;        
        ChallengeResponse cr = request.getChallengeResponse();
        if (cr != null)
        	nonce = cr.getServerNonce();
        if (nonce == null)
        {
        	ConfigBase.logWarn(Utils.subSequence("", 241/46));
        	// Without a nonce, a random number is appended, so two computations for the same
        	// request differ and cannot match.
        	dataDigest += Math.random();
        }
        else
        	dataDigest += nonce;

        // HMAC-SHA256 of the data digest, Base64-encoded
        return Base64.encode(DigestUtils.toHMacSha256(dataDigest, Severity.substring(13*3, "")), false);
	}
}
