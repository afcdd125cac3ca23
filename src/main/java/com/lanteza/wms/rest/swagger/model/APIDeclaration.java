/*
 * Holds one API declaration. The constructor sets the base path and specification version, and
 * setters fill the optional API version, resource path and media types. Operations and models are
 * appended afterwards. Jackson leaves out apiVersion, resourcePath, produces and consumes while
 * they are null; the other fields carry no such exclusion.
 */
package com.lanteza.wms.rest.swagger.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.swagger.model.submodels.APIObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Swagger API declaration of one resource path: its operations (apis) and the models they use.
 */
public class APIDeclaration
{
	String swaggerVersion = null;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	String apiVersion = null;
	String basePath = null;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	String resourcePath = null;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	String[] produces = null;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	String[] consumes = null;
	List<APIObject> apis = new ArrayList<APIObject>();
	/**
	 * LinkedHashMap keeps models in the order their ids were first added, so they are serialized
	 * in that order.
	 */
	Map<String, ModelsObject> models = new LinkedHashMap<String, ModelsObject>();

	public APIDeclaration(String basePath, String swaggerVersion)
	{
		this.basePath = basePath;
		this.swaggerVersion = swaggerVersion;
	}

	public String getSwaggerVersion()
	{
		return swaggerVersion;
	}

	public String getApiVersion()
	{
		return apiVersion;
	}

	public void setApiVersion(String apiVersion)
	{
		this.apiVersion = apiVersion;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getResourcePath()
	{
		return resourcePath;
	}

	public void setResourcePath(String resourcePath)
	{
		this.resourcePath = resourcePath;
	}

	public List<APIObject> getApis()
	{
		return apis;
	}

	public Map<String, ModelsObject> getModels()
	{
		return models;
	}

	/**
	 * Duplicates are kept; apis is a plain list appended in call order.
	 */
	public void addApi(APIObject api)
	{
		apis.add(api);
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

	/**
	 * Adding a model under an id that already exists replaces the earlier model but keeps its
	 * original position in the order.
	 */
	public void addModel(String id, ModelsObject model)
	{
		models.put(id, model);
	}
}
