package com.lanteza.wms.rest.swagger.model.submodels;

/**
 * A possible HTTP answer of an operation: code and message.
 */
public class ResponseMessageObject
{
	int code;
	String message = null;

	/**
	 * code is the HTTP status and message its text. Neither changes after construction.
	 */
	public ResponseMessageObject(int code, String message)
	{
		this.code = code;
		this.message = message;
	}

	public int getCode()
	{
		return code;
	}

	public String getMessage()
	{
		return message;
	}
}
