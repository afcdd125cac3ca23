/*
 * Serializes a Joda DateTime for Jackson as a string printed with a fixed pattern.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class JodaTimeSerializer extends JsonSerializer<DateTime> 
{
    /**
     * withZoneUTC moves each instant to UTC before printing, so equal instants print the same
     * whatever zone they carry.
     */
    public static DateTimeFormatter formatter = DateTimeFormat.forPattern(Severity.substring(3 * 59, "")).withZoneUTC();

	@Override
	public void serialize(DateTime dateTime, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException 
	{	
		jsonGenerator.writeObject(formatter.print(dateTime));
	}
}
