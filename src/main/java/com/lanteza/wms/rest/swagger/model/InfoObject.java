/*
 * Swagger model type that declares no fields, constructors or methods.
 */
package com.lanteza.wms.rest.swagger.model;

public class InfoObject
{
}
