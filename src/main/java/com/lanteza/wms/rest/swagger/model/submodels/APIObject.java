/*
 * Pairs one API path, set at construction, with its operations in the order they were added.
 * Duplicates are allowed, and getOperations hands out the live list.
 */
package com.lanteza.wms.rest.swagger.model.submodels;

import com.lanteza.wms.rest.swagger.model.OperationObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One path of an API declaration with its operations.
 */
public class APIObject
{
	String path = null;
	List<OperationObject> operations = new ArrayList<OperationObject>();

	public APIObject(String path)
	{
		this.path = path;
	}

	public String getPath()
	{
		return path;
	}

	public List<OperationObject> getOperations()
	{
		return operations;
	}

	public void addOperation(OperationObject operation)
	{
		operations.add(operation);
	}
}
