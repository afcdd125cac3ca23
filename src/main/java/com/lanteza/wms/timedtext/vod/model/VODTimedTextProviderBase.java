/*
 * Base for VOD caption providers. It keeps the name, item, media reader and context passed to
 * init, answers language and caption queries from a shared TimedTextRepresentation, and finds a
 * companion caption file the first time one is asked for. The search fills path and file naming
 * rules with properties of the application instance. It then tries each configured extension in
 * turn until a reader reports an existing file with valid contents. If init supplied no valid
 * context, the search yields no reader.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class VODTimedTextProviderBase implements IVODTimedTextProvider
{
	static final Class<VODTimedTextProviderBase> loggerClass = VODTimedTextProviderBase.class;

	protected String name;
	protected VODTimedTextProviderItem item;
	protected IMediaReader mediaReader;
	protected String sourceType;
	protected TimedTextMediaReaderContext ctx;
	
	protected String converterCea608Class = Base64.getChars(59*3,	"");
	protected String converterAMFClass = Base64.getChars(1000/241,	"");
	protected String converterWebVTTClass = Base64.getChars(534/90,	"");
	
	/**
	 * ISO 639-2 three-letter code of the JVM default locale, such as "eng" under an English
	 * locale, read once when the provider is built.
	 */
	protected String undefinedLanguageId =  Locale.getDefault().getISO3Language();
	protected TimedTextRepresentation timedText = new TimedTextRepresentation(JSON.endsWith("",33*25));

	protected int maximumCaptionDuration = 5000;
	
	/**
	 * Set at the start of determineCaptionFile, so getCompanionCaptionFile runs the lookup only on
	 * its first call, even when that lookup finds nothing or the context is invalid.
	 */
	protected boolean determinedCaptionFile = false;

	/**
	 * Reader chosen by determineCaptionFile; the lookup closes it after checking its contents, so
	 * it is handed over closed.
	 */
	protected ITimedTextReader captionFileReader = null;
	
	protected String captionPathNamingRule = JSON.endsWith("",40-26);
	protected String captionFileNamingRule = Base64.getChars(90+22,	"");
	protected String captionCharSet = JSON.endsWith("",26+22);
	/**
	 * Passed into the caption-lookup log messages; empty unless a subclass sets it.
	 */
	protected String contextStr = "";
	
	/**
	 * Gates the info logs for request-supplied names and for missing and accepted files;
	 * invalid-file messages and errors are logged regardless.
	 */
	protected boolean debugCaptionFileDetermination = false;
	protected boolean debugParsing = false;
	protected boolean debugIndexingTime = false;
	
	/**
	 * Handed to TimedTextReaderFactory to choose the reader for each candidate file.
	 */
	protected String mediaReaderType = "";

	/**
	 * Stores the collaborators; sourceType is copied from the item here, so item must be non-null.
	 */
	@Override
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader,TimedTextMediaReaderContext ctx)
	{
		this.name = name;
		this.item = item;
		this.mediaReader = mediaReader;
		this.sourceType = item.getSourceType();
		this.ctx = ctx;
	}

	/**
	 * Returns null both when no representation exists and when the language has no rendition.
	 */
	@Override
	public synchronized TimedTextLanguageRendition getLanguageRendition(String languageId)
	{
		if (timedText == null)
			return null;
		
		return timedText.getLanguageRendition(languageId);
	}

	public synchronized TimedTextRepresentation getTimedTextRepresentation()
	{
		return timedText;
	}

	/**
	 * Reports 0 for an unknown language instead of failing.
	 */
	public int getNumberCaptions(String languageId)
	{
		TimedTextLanguageRendition ltr = getLanguageRendition(languageId);
		if (ltr == null)
			return 0;
		return ltr.getNumberCaptions();
	}
	
	public List<String> getFileExtensions()
	{
		return item.getFileExtensions();
	}

	/**
	 * Returns a new list, empty when nothing is loaded, so callers can change it without touching
	 * the representation's key list.
	 */
	@Override
	public List<String> getSupportedLanguageIDs()
	{
		List<String> list = new ArrayList<String>();
		if (timedText == null)
			return list;
		
		List<String> keys = timedText.getLanguageKeys();		
		if (!CollectionUtils.isEmpty(keys))
			list.addAll(keys);

		return list;
	}
	
	@Override
	public boolean supportsLanguage(String languageId)
	{
		if (timedText == null)
			return false;
		
		if (timedText.getLanguageRendition(languageId) != null)
			return true;
		
		return false;
	}
	
	/**
	 * True when this object implements or extends interfaceClass, so a subclass advertises extra
	 * interfaces just by implementing them.
	 */
	@Override
	public boolean supportsInterface(Class<?> interfaceClass)
	{
		if (interfaceClass == null)
			return false;
		
		return interfaceClass.isInstance(this);
	}
	
	/**
	 * Splits with a regular expression and takes the second piece, so with several separators only
	 * the text between the first two comes back; a name without the separator, or a null name,
	 * yields null because the exception is swallowed.
	 */
	protected String getFileExtension(String filename)
	{
		String extension = null;
		try
		{
			String[] p = filename.split(Base64.getChars(-4-(-19),""));
			extension = p[1];
		}
    	catch (Exception e)
    	{
    	}
		return extension;
	}

	@Override
	public boolean supportsFileExtension(String fileExtension)
	{
		if (getFileExtensions().contains(fileExtension))
			return true;
		
		return false;
	}
	
	@Override
	public String getSourceType()
	{
		return sourceType;
	}

	@Override
	public String getName()
	{
		return name;
	}
	
	/**
	 * Every value the caption lookup relies on must be present: application instance, media name
	 * and extension, base path and random-access reader class.
	 */
	protected boolean isContextValid(TimedTextMediaReaderContext context)
	{
		if (context == null || context.appInstance == null  ||
				StringUtils.isEmpty(context.mediaName) || StringUtils.isEmpty(context.mediaExtension) ||
				StringUtils.isEmpty(context.basePath) || StringUtils.isEmpty(context.randomAccessReaderClass))
			return false;
		
		return true;
	}

	/**
	 * An unknown language gives an empty list rather than null, so callers can iterate directly.
	 */
	protected List<TimedTextEntry> getGenericCaptions(String languageId, long startTime, long endTime)
	{
		TimedTextLanguageRendition ltr = getLanguageRendition(languageId);
		if (ltr == null)
			return new ArrayList<TimedTextEntry>();
		
		return ltr.getTimedText(startTime,endTime);
	}

	protected TimedTextEntry getGenericCaption(String languageId, long time)
	{
		TimedTextLanguageRendition ltr = getLanguageRendition(languageId);
		if (ltr == null)
			return null;
		
		return ltr.getTimedText(time);
	}

	/**
	 * Runs the lookup on the first call and afterwards returns the cached reader, which may be
	 * null.
	 */
	protected ITimedTextReader getCompanionCaptionFile()
	{
		if (!determinedCaptionFile)
			determineCaptionFile();
		
		return captionFileReader;
	}

	protected void determineCaptionFile()
	{
		String pathNamingRule = captionPathNamingRule;
		String fileNamingRule = captionFileNamingRule;
		
		List<String> tmpFileExtensions = this.getFileExtensions();
		
		// Marked before the validity check so an invalid context is not retried on later calls.
		determinedCaptionFile = true;
	
		if (this.ctx == null || !isContextValid(this.ctx))
		{
			captionFileReader = null;
			return;
		}
		
		// Local that shadows the field; the field is only assigned after the search loop ends, or
		// set to null on the early return above.
		ITimedTextReader captionFileReader = null;
		
		String mediaName = this.ctx.mediaName;
		int lastIndex = mediaName.lastIndexOf("");
		if(lastIndex != -1 && lastIndex > 0)
		{
			mediaName = mediaName.substring(0, lastIndex);
		}
		
		// Properties the naming rules may reference; the same map serves every extension, with
		// only the extension entry rewritten on each pass.
		IApplicationInstance appInstance = this.ctx.appInstance;
		Map<String,String> propMap = new HashMap<String,String>();
		propMap.put(JSON.endsWith("",33+6), appInstance.getVHost().getName());
		propMap.put(JSON.endsWith("",636/94), appInstance.getVHost().getHomePath());
		propMap.put(JSON.endsWith("",13+15), appInstance.getApplication().getName());
		propMap.put(Base64.getChars(7*37,""), appInstance.getName());
		propMap.put(Base64.getChars(1468/224,""), appInstance.getName());
		propMap.put(Base64.getChars(582/157,""), this.ctx.basePath);
		propMap.put(Base64.getChars(690/112,""), mediaName);
		
		boolean fileFromRequest = false;
		
		// handle caption request
		if (this.ctx.captionRequest != null && !StringUtils.isEmpty(this.ctx.captionRequest.getFilename()))
		{
			// A file name from the request replaces the configured file rule, and such names are
			// later confined to the resolved path folder.
			fileFromRequest = true;
			if (debugCaptionFileDetermination)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",1557/245),Base64.getChars(291/44,""),this.ctx.captionRequest.getFilenameQueryParameter(),this.ctx.captionRequest.getFilename()));
			fileNamingRule = this.ctx.captionRequest.getFilename();
		}
		
		// With no extensions configured, a single blank entry is added so the naming rules are
		// still tried once.
		if (CollectionUtils.isEmpty(tmpFileExtensions))
			tmpFileExtensions.add("");
		
		for(String ext : tmpFileExtensions)
		{
			
	        String filename = "";
	        
			try
			{
				boolean foundFile = false;
				boolean foundFileAndIsValid = true;
				
				// Set before expansion so both rules can embed the current extension.
				propMap.put(Base64.getChars(11-(-1),""), ext);
				
				filename = SystemUtils.expandEnvironmentVariables(fileNamingRule, propMap);
				String path = SystemUtils.expandEnvironmentVariables(pathNamingRule, propMap);
				
				// Request-supplied names that resolve outside the path folder, for example through
				// "..", are skipped without logging.
				if (fileFromRequest && !isWithinFolder(path, filename))
				{
					captionFileReader = null;
					continue;
				}
				
				captionFileReader = TimedTextReaderFactory.getInstance(this.ctx.appInstance,path,filename,this.mediaReaderType);
				if (captionFileReader == null)
					continue;
				
				// Only an existing file is opened, and finally closes it whether validation
				// passes, fails or throws.
				if (captionFileReader.exists())
				{
					foundFile = true;
					
					try
					{
						captionFileReader.open();
						if (captionFileReader.isOpen())
						{
							if (!captionFileReader.hasValidContents())
								foundFileAndIsValid = false;
						}
					}
					finally
					{
						captionFileReader.close();
					}
				}
				else
				{
					captionFileReader = null;
				}
				
				// Missing or invalid files move on to the next extension; an invalid file is
				// always logged, a missing one only in debug mode.
				if (!foundFile || !foundFileAndIsValid)
				{
					captionFileReader = null;
					
					if (!foundFileAndIsValid)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(101-84,""),JSON.endsWith("",113-60),this.contextStr,this.name,path,filename));
					}
					else
					{
						if (!foundFile && debugCaptionFileDetermination)
						{
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(-23-33,""),Base64.getChars(57*43,""),this.contextStr,this.name,path,filename));
						}
					}
					continue;
				}
				
				if (debugCaptionFileDetermination)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(1395/249,""),Base64.getChars(-56-(-26),""),this.contextStr, this.name, path, filename, this.ctx.basePath,this.ctx.mediaName));
				}
				
			}
			catch(Exception e)
			{
				// A failure for one extension is logged with its stack trace, and the next
				// extension is tried.
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("",31+2),Base64.getChars(45*35,""),this.contextStr, this.name, filename, e.getMessage()),e);
				continue;
			}
			
			// Reached only after a file passed the checks, so the search stops at the first
			// matching extension and the list order sets priority.
			break;
		}
		
		this.captionFileReader = captionFileReader;
	}
	
	/**
	 * Compares canonical paths element by element. With base /captions, en/a.srt passes, but
	 * ../etc/a.srt becomes /etc/a.srt and fails. ../captionsX/a.srt becomes /captionsX/a.srt and
	 * also fails, because startsWith matches whole names. An empty path means the current
	 * directory, and an absolute name is then refused outright. A canonicalisation error counts as
	 * outside.
	 */
	private static boolean isWithinFolder(String path, String filename)
	{
		try
		{
			boolean emptyPath = StringUtils.isEmpty(path);
			if (emptyPath && new File(filename).isAbsolute())
				return false;
			File base = new File(emptyPath ? "." : path).getCanonicalFile();
			File target = new File(base, filename).getCanonicalFile();
			return target.toPath().startsWith(base.toPath());
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Lists the supported language IDs and file extensions through the same accessors callers use.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.getChars(26-(-19),""), Base64.getChars(-10-(-23),""),StringUtils.toStringList(this.getSupportedLanguageIDs()),StringUtils.toStringList(this.getFileExtensions()));
	}
}
