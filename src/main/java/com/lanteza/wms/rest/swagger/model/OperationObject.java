/*
 * Holds one Swagger operation for Jackson to serialize: HTTP method, nickname, parameters and
 * optional fields that are left out while null. Each new instance starts with its own list holding
 * five of the static response messages. addResponseMessage appends to that list, and
 * setResponseMessages replaces it outright. The message objects are the same instances in every
 * operation's list, so mutating one shows up everywhere.
 */
package com.lanteza.wms.rest.swagger.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.swagger.model.submodels.ResponseMessageObject;

import java.util.ArrayList;
import java.util.List;

public class OperationObject
{
	public static ResponseMessageObject MESSAGE_200 = new ResponseMessageObject(200, Severity.substring(-28 - 41, ""));
	/**
	 * MESSAGE_201 and MESSAGE_409 are not in the default list and appear only when added
	 * explicitly.
	 */
	public static ResponseMessageObject MESSAGE_201 = new ResponseMessageObject(201, Severity.substring(297 / 93, ""));
	public static ResponseMessageObject MESSAGE_400 = new ResponseMessageObject(400, Utils.subSequence("", 1434 / 246));
	public static ResponseMessageObject MESSAGE_402 = new ResponseMessageObject(402, Utils.subSequence("", 100 + 27));
	public static ResponseMessageObject MESSAGE_404 = new ResponseMessageObject(404, Utils.subSequence("", 47 * 63));
	public static ResponseMessageObject MESSAGE_409 = new ResponseMessageObject(409, Severity.substring(3 * 39, ""));
	public static ResponseMessageObject MESSAGE_415 = new ResponseMessageObject(415, Severity.substring(393 / 82, ""));
	
	//
	private String							type			= Severity.substring(120 + 64, "");
	private String							method			= null;
	private String  						nickname 		=	null;
	/**
	 * Starts empty rather than null, so addParameter works at once. After setParameters(null),
	 * addParameter throws.
	 */
	private List<ParameterObject> 			parameters		=	new ArrayList<>();
	//
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private String							summary			= null;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private String							notes			= null;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private List<ResponseMessageObject>			responseMessages	= null;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private String[]						produces		= null;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private String[]						consumes		= null;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private boolean 						deprecated		= false;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private List<AuthorizationObject>			authorizations	= null;
	
	/**
	 * method and nickname are stored as given; the default response messages are filled in last.
	 */
	public OperationObject(String method, String nickname){
		this.method = method;
		this.nickname = nickname;
		initResponseMessages();
	}
	
	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getSummary()
	{
		return summary;
	}

	public void setSummary(String summary)
	{
		this.summary = summary;
	}

	public String getNotes()
	{
		return notes;
	}

	public void setNotes(String notes)
	{
		this.notes = notes;
	}

	public void setType(String type){
		this.type=type;
	}
	
	public String getType(){
		return type;
	}
	
	public String getNickname(){
		return nickname;
	}
	
	public void setNickname(String nickname){
		this.nickname = nickname;
	}
	
	public void addParameter(ParameterObject parameter){
		parameters.add(parameter);
	}
	
	public List<ResponseMessageObject> getResponseMessages()
	{
		return responseMessages;
	}

	public void setResponseMessages(List<ResponseMessageObject> responseMessages)
	{
		this.responseMessages = responseMessages;
	}

	/**
	 * Recreates the list if setResponseMessages set it to null, so appending still works
	 * afterwards.
	 */
	public void addResponseMessage(ResponseMessageObject responseMessage)
	{
		if(responseMessages==null)
			responseMessages = new ArrayList<>();
		responseMessages.add(responseMessage);
	}
	
	public String[] getProduces()
	{
		return produces;
	}

	public void setProduces(String[] produces)
	{
		this.produces = produces;
	}

	public String[] getConsumes()
	{
		return consumes;
	}

	public void setConsumes(String[] consumes)
	{
		this.consumes = consumes;
	}

	public boolean isDeprecated()
	{
		return deprecated;
	}

	public void setDeprecated(boolean deprecated)
	{
		this.deprecated = deprecated;
	}

	public List<ParameterObject> getParameters()
	{
		return parameters;
	}

	public void setParameters(List<ParameterObject> parameters)
	{
		this.parameters = parameters;
	}

	public List<AuthorizationObject> getAuthorizations()
	{
		return authorizations;
	}

	public void setAuthorizations(List<AuthorizationObject> authorizations)
	{
		this.authorizations = authorizations;
	}

	/**
	 * Replaces any existing list. Only the 200, 400, 402, 404 and 415 messages are added, in that
	 * order.
	 */
	private final void initResponseMessages()
	{
		this.responseMessages = new ArrayList<>();
		responseMessages.add(MESSAGE_200);
		responseMessages.add(MESSAGE_400);
		responseMessages.add(MESSAGE_402);
		responseMessages.add(MESSAGE_404);
		responseMessages.add(MESSAGE_415);
	}
}
