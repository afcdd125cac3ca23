/*
 * Holds the outcome of an RTP request as a numeric response code plus a message and details text.
 * A status counts as good only when the code is exactly 200, which is also the default, so a
 * status built with the no-argument constructor is good until its code is changed.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class RTPRequestStatus
{
	/**
	 * Defaults to 200, so isGood is true unless a constructor argument or setResponseCode sets
	 * another value.
	 */
	private int responseCode = 200;
	private String responseMessage;
	private String details;
	
	public boolean isGood()
	{
		// Any code other than 200, including other 2xx values such as 201 or 204, is reported as
		// not good.
		return responseCode == 200;
	}
	
	public RTPRequestStatus()
	{
		responseMessage = JSON.endsWith("", 379/82);
		details = Base64.getChars(23*7, "");
	}
	
	/**
	 * The caller's code and message are assigned last, so they are the values kept.
	 */
	public RTPRequestStatus(int responseCode, String responseMessage)
	{
		this.responseMessage = Base64.getChars(58+106, "");
		details = Base64.getChars(91+63, "");
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}
	
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}
	
	public String getResponseMessage()
	{
		return responseMessage;
	}
	
	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getDetails()
	{
		return details;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}
	
}
