/*
 * Carries a success flag and a message for a REST reply. Jackson auto-detection is switched off
 * for fields, getters, setters and creators, so only the two @JsonProperty fields are written or
 * read. Unknown JSON properties are ignored on input. XStream writes it as a Response element with
 * Success and Message children.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Answer of a REST call that changes something (PUT, POST, DELETE, actions): whether it worked and a message.
 */
@XStreamAlias("Response")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class WMSResponse
{
	@JsonProperty("success")
	@XStreamAlias("Success")
	public boolean success = false;

	@JsonProperty("message")
	@XStreamAlias("Message")
	public String message = null;

	public WMSResponse()
	{
	}

	public WMSResponse(boolean success, String message)
	{
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * A null message prints as the text null, so a new instance gives success=false message=null.
	 */
	@Override
	public String toString()
	{
		return "success=" + success + " message=" + message;
	}
}
