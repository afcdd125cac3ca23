/*
 * Records request/response exchanges to a text file while capture is switched on. Each public
 * writeMsg overload checks enabled and then goes through the five-argument form, which writes a
 * separator line, the request, and then the response and its entity. Every line goes through
 * writeLine: it opens a versioned file lazily on first use, then writes and flushes under a single
 * lock, so exchanges from several threads never interleave within a line.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.util.FileUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

public class MessageCapture
{
	private static final Class<MessageCapture> loggerClass = MessageCapture.class;
	private static String defaultFileName = Severity.substring(96 - 81, "");
	private String fileName = null;
	private File file = null;
	private FileWriter fileWriter = null;

	private Object lock = new Object();
	/**
	 * Off by default, so every writeMsg call does nothing until setEnable(true) is called.
	 */
	private boolean enabled = false;

	public MessageCapture()
	{
	}

	public void setEnable(boolean enable)
	{
		enabled = enable;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public void writeMsg(Request request, Response response, Representation entity, String fmt)
	{
		if (enabled)
			writeMsg(request, null, response, entity, fmt);
	}

	public void writeMsg(Request request, Object object, Status status, Representation entity, String fmt)
	{
		if (enabled)
		{
			// Builds a Response only to carry the given status, so that the shared path can print
			// it.
			Response response = new Response(request);
			response.setStatus(status);
			writeMsg(request, object, response, entity, fmt);
		}
	}

	public void writeMsg(Request request, Object object, Response response, Representation entity, String fmt)
	{
		if (enabled)
		{
			writeLine(Utils.subSequence("", 23 * 61));
			writeRequest(request, object, fmt);
			writeResponse(response, entity, fmt);
		}
	}

	private final void writeRequest(Request request, Object object, String fmt)
	{
		writeLine(request.toString());
		
		// Only PUT and POST requests have their object logged, as JSON built by a new ObjectMapper
		// each time.
		if (request.getMethod() == Method.PUT || request.getMethod() == Method.POST)
			writeObjectAsJson(object);
	}

	private final void writeResponse(Response response, Representation entity, String fmt)
	{
		MediaType desiredMedia = MediaType.APPLICATION_JSON;
		
		// A case-insensitive match of fmt on the fixed label selects XML; any other value keeps
		// JSON.
		if (fmt.equalsIgnoreCase(Severity.substring(65 + 72, "")))
			desiredMedia = MediaType.APPLICATION_XML;

		if (response != null)
			writeLine(response.toString());
		
		if (entity != null)
		{
			MediaType origMedia = entity.getMediaType();
			
			// The media type is changed only while the text is read and is put back afterwards, so
			// the caller's entity keeps its original type.
			entity.setMediaType(desiredMedia);
			
			try
			{
				writeLine(entity.getText());
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			entity.setMediaType(origMedia);
		}
	}

	private final void writeObjectAsJson(Object object)
	{
		ObjectMapper objectMapper = new ObjectMapper();
		try
		{
			writeLine(objectMapper.writeValueAsString(object));
		}
		catch (JsonProcessingException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns null, after logging, if FileUtils.versionFile throws. openFile then fails on new
	 * File(null) and logs that error.
	 */
	private final String getVersionedFilePath(String baseFilePath)
	{
		String versionedFilePath = null;
		File versionedFile = null;

		try
		{
			versionedFile = new File(baseFilePath);
			FileUtils.versionFile(versionedFile);
			versionedFilePath = versionedFile.getAbsolutePath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Severity.substring(9 * 9, ""), e);
		}

		return versionedFilePath;
	}

	private final void openFile(boolean overWrite)
	{
		try
		{
			// An empty file name falls back to the static default name.
			if (StringUtils.isEmpty(fileName))
				fileName = defaultFileName;
			
			String versionedFilePath = getVersionedFilePath((new File(fileName)).getCanonicalPath());
			file = new File(versionedFilePath);

			// No append flag is given, so FileWriter truncates any existing file at the versioned
			// path.
			fileWriter = new FileWriter(versionedFilePath);
			
			WMSLoggerFactory.getLogger(loggerClass).info(Utils.subSequence("", 31 * 25) + versionedFilePath + Utils.subSequence("", 112 + 48));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Severity.substring(28 - -60, "") + file + Severity.substring(-13 - 32, ""), e);
		}
	}

	private final void writeLine(String str)
	{
		synchronized (lock)
		{
			try
			{
				// The file is opened only here, inside the lock, so two threads cannot both open
				// it.
				if (fileWriter == null)
					openFile(false);

				fileWriter.write(str + "\n");
				fileWriter.flush();
			}
			catch (IOException e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Utils.subSequence("", -20 - 62) + file + Utils.subSequence("", 807 / 184), e);
			}
		}
	}

}
