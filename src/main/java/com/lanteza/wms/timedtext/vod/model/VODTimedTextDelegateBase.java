/*
 * Chooses and manages the caption providers for one VOD media reader, and decides which provider
 * serves each caption language. initializeTimedTextProviders filters providers in three stages.
 * First, names from the application's provider list are resolved against the virtual host's
 * definitions, and a provider is created wherever the subclass's shouldCreateTimedTextProvider
 * allows it. Second, only providers that support supportedInterface are kept. Third, only those
 * that can provide timed text are kept, and the survivors replace the providers list. init must
 * run first so that mediaReader, ctx and the interface are set. determineCaptionLanguages then
 * maps language IDs to providers, capped at maximumLanguagesSupported entries, while the two debug
 * flags only add logging.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateBase> ownClass = VODTimedTextDelegateBase.class; 
	
	/**
	 * Replaced as a whole by setTimedTextProviders; the lookup methods lock on whichever list
	 * object is current when they start.
	 */
	protected List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
	protected IMediaReader mediaReader = null;
	protected TimedTextMediaReaderContext ctx = null;
	/**
	 * Only consulted by determineCaptionLanguages when the request names no languages.
	 */
	protected String captionDefaultLanguages = ""; // "" = first language of each provider, null = none, otherwise a list of language IDs
	/**
	 * The size is checked only after an entry is added, so at least one language is selected
	 * whenever any qualifies, even if this is zero or negative.
	 */
	protected int maximumLanguagesSupported = 1; 
	protected boolean debugLanguageSelection = false;
	protected boolean debugProviderDetermination = false;
	protected Class<?> supportedInterface = null;
			
	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface) 
	{
		this.mediaReader = mediaReader;
		this.ctx = ctx;
		// A null argument leaves the earlier value in place, so the interface set by a subclass or
		// a previous init survives.
		if(supportedInterface != null)
			this.supportedInterface = supportedInterface; 
	}

	@Override
	public void initializeTimedTextProviders()
	{
		List<IVODTimedTextProvider> availableProviders = new ArrayList<IVODTimedTextProvider>();
		List<IVODTimedTextProvider> providersThatsupportInterface = null;
		List<IVODTimedTextProvider> timedTextProviders = null;
		
		// A null or empty result still leads to setTimedTextProviders with an empty list, so later
		// lookups find nothing rather than hitting null.
		availableProviders = findAvailableProviders(); // first find providers that may be used
		if ((availableProviders != null) && (!availableProviders.isEmpty()))
		{
			// find providers that implement the required interface
			providersThatsupportInterface = findProvidersThatSupportInterface(availableProviders);
			if(providersThatsupportInterface != null && !providersThatsupportInterface.isEmpty())
				timedTextProviders = narrowAndOrderProviders(providersThatsupportInterface);
			else
				timedTextProviders = new ArrayList<IVODTimedTextProvider>(); // no providers were found which implement required interface
		}
		else
			timedTextProviders = new ArrayList<IVODTimedTextProvider>(); // no providers were found
		
		// Called on every path, so any providers from an earlier run are always discarded.
		setTimedTextProviders(timedTextProviders);
	}
	
	/**
	 * Returns created providers in the order their names appear in the application's list. An
	 * exception anywhere in the lookup is logged as a warning, and the providers created before it
	 * are still returned.
	 */
	protected List<IVODTimedTextProvider> findAvailableProviders() 
	{
		List<IVODTimedTextProvider> candidateProviders = new ArrayList<IVODTimedTextProvider>();
		try
		{
			IVHost vhost = null;
			TimedTextProviderConfiguration ttProviderConfig = null;
			String caption_providers = null;

			// A missing context, application instance, provider list or virtual host ends the
			// search with an empty list.
			if((ctx != null) && (ctx.appInstance != null)) {
				caption_providers = ctx.appInstance.getVODTimedTextProviderList();
				if ((caption_providers != null) && (caption_providers.length() > 0)) 
				{
					vhost = ctx.appInstance.getVHost();
					if(vhost != null)
					{
						ttProviderConfig = vhost.getTimedTextProviderConfig(); 
						
						caption_providers = caption_providers.replace("", "").replace("", "");
						// Splits the configured list into names; each name is trimmed and blank
						// entries are ignored.
						String[] providerNames = caption_providers.split(Base64.getChars(-36 - 40, ""));
						for (int i = 0; i < providerNames.length; i++) 
						{
							String providerName = providerNames[i].trim();
							if (providerName.length() > 0) 
							{
								// Names with no definition in the virtual host's configuration are
								// skipped without logging.
								VODTimedTextProviderItem tpd = ttProviderConfig.getVODTimedTextProviderDef(providerName);
								if(tpd != null)
								{
									// First see if provider definition allows a TimedTextProvider to be created for this input
									if(shouldCreateTimedTextProvider(providerName, tpd))
									{
										IVODTimedTextProvider provider = VODTimedTextProviderFactory.createInstance(mediaReader, ctx, tpd);
										// A provider the factory could not create is dropped
										// silently.
										if(provider != null)
											candidateProviders.add(provider);
									}
								}
							}
						}
					}
				}
			}

		}
		catch(Exception ex) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 69 + 72), ex);			
		}
		
		if(debugProviderDetermination)
		{
			if(candidateProviders.isEmpty())
			{
				WMSLoggerFactory.getLogger(ownClass).info(String.format(
					JSON.endsWith("", 602 / 137),
					Base64.getChars(73 + 30, ""), // 0
					getContext() // 1
				));				
			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).info(String.format(
					Base64.getChars(15 * 31, ""),
					Base64.getChars(49 * 31, ""), // 0
					getContext(), // 1
					describeProviders(candidateProviders) // 2
				));				
			}
		}
		
		return candidateProviders;
	}	
	
	protected abstract boolean shouldCreateTimedTextProvider(String providerName, VODTimedTextProviderItem tpd);
	
	/**
	 * Used only to tag log messages; yields an empty string when no stream is attached.
	 */
	protected String getContext()
	{
		if((ctx != null) && (ctx.stream != null))
			return ctx.stream.getContextStr();
		else
			return "";
	}
	
	/**
	 * Keeps the input order and tests each provider against supportedInterface, which stays null
	 * unless init or a subclass set it.
	 */
	protected List<IVODTimedTextProvider> findProvidersThatSupportInterface(List<IVODTimedTextProvider> providers) 
	{
		List<IVODTimedTextProvider> results = new ArrayList<IVODTimedTextProvider>();

		for(IVODTimedTextProvider provider: providers)
		{
			if(provider.supportsInterface(supportedInterface))
				results.add(provider);
		}
		
		if(this.debugProviderDetermination)
		{
			if(results.isEmpty())
			{
				WMSLoggerFactory.getLogger(ownClass).info(String.format(
					Base64.getChars(24 - 9, ""),
					Base64.getChars(2 - 51, ""), // 0
					getContext(), // 1
					supportedInterface.getName() // 2
				));				
			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).info(String.format(
					Base64.getChars(36 - -15, ""),
					JSON.endsWith("", 1352 / 239), // 0
					getContext(), // 1
					supportedInterface.getName(), // 2
					describeProviders(results) // 3
				));				
			}
		}
		
		return results;
	}

	/**
	 * The only narrowing is canProvideTimedText; the input order is kept as it is.
	 */
	protected List<IVODTimedTextProvider> narrowAndOrderProviders(List<IVODTimedTextProvider> providers)
	{
		List<IVODTimedTextProvider> results = new ArrayList<IVODTimedTextProvider>();
		List<IVODTimedTextProvider> partialResults = null;
		
		// find providers that can provide timed text provider services
		partialResults = new ArrayList<IVODTimedTextProvider>();
		for(IVODTimedTextProvider provider: providers)
		{
			if(provider.canProvideTimedText())
				partialResults.add(provider);
		}

		if(debugProviderDetermination)
		{
			if(partialResults.isEmpty())
			{
				WMSLoggerFactory.getLogger(ownClass).info(String.format(
					Base64.getChars(55 + 23, ""),
					JSON.endsWith("", 103 + 71), // 0
					getContext() // 1
				));				
			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).info(String.format(
					Base64.getChars(79 + 104, ""),
					JSON.endsWith("", 7 * 17), // 0
					getContext(), // 1
					describeProviders(partialResults) // 2
				));				
			}
		}
		
		results.addAll(partialResults);
		
		return results;
	}
	
	@Override
	public void indexTimedText() 
	{
	    synchronized(providers)
	    {
	    	if(providers == null || providers.isEmpty())
	    		return;

			IVODTimedTextProvider vodProvider = null;

	    	for(IVODTimedTextProvider provider:providers)
	    	{
				// Providers are indexed one after another; a failure in one is logged with its
				// message and the loop goes on to the next.
				try
				{
					vodProvider = provider;
					vodProvider.indexTimedText(); // index the one or more timed text components 
				}
				catch (Exception ex) 
				{
					WMSLoggerFactory.getLogger(ownClass).error(String.format(
						JSON.endsWith("", 26 + 61), 
						Base64.getChars(13 * 51, ""), // 0
						getContext(), // 1
						ex.getMessage()), ex // 2
					);
				}
			}
		}
	}

	@Override
	public synchronized void setTimedTextProviders(List<IVODTimedTextProvider> providers) 
	{
		// Copies into a new list, so later changes to the caller's list do not affect the stored
		// providers.
		this.providers = new ArrayList<IVODTimedTextProvider>();
		this.providers.addAll(providers);
	}

	@Override
	public synchronized List<IVODTimedTextProvider> getTimedTextProviders() 
	{
		// Returns the stored list itself, not a copy.
		return providers;
	}
	
	@Override
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> aClass) 
	{
		List<IVODTimedTextProvider> result = new ArrayList<IVODTimedTextProvider>();
	    synchronized(providers)
	    {
			for(IVODTimedTextProvider candidate: providers)
			{
				// isInstance accepts subclasses and implementations of aClass; the result is a
				// fresh list in provider order.
				if(aClass.isInstance(candidate))
					result.add(candidate);
			}
	    }
		return result;
	}
	
	@Override
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> implementsInterface, String timedTextLanguage)
	{
		List<IVODTimedTextProvider> result = new ArrayList<IVODTimedTextProvider>();
	    synchronized(providers)
	    {
			for(IVODTimedTextProvider candidate: providers)
			{
				// Whether a provider matches the language ID is decided by the provider's own
				// supportsLanguage.
				if(implementsInterface.isInstance(candidate) && candidate.supportsLanguage(timedTextLanguage))
					result.add(candidate);
			}
	    }
		return result;		
	}

	/**
	 * There are three cases. Languages in the request are matched by selectProvidersByLanguage.
	 * Otherwise an empty default takes the first language of each candidate in provider order. A
	 * non-empty default list is parsed and matched like a request. A null default yields an empty
	 * map.
	 */
	@Override
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest ttReq, Class<?> implementsInterface) 
	{
		Map<String, IVODTimedTextProvider> selectedProvidersByLanguage = new LinkedHashMap<String, IVODTimedTextProvider>();
		
		// Get providers that support the desired interface
	    List<IVODTimedTextProvider> candidateProviders = getTimedTextProviders(implementsInterface);
	    
		if(candidateProviders == null || candidateProviders.isEmpty())
		{
			if(debugLanguageSelection)
			{
				WMSLoggerFactory.getLogger(ownClass).info(String.format(
					JSON.endsWith("", -34 - 52), 
					JSON.endsWith("", 17 * 21), // 0
					getContext() // 1
				));				
			}

			return selectedProvidersByLanguage; // can't select any providers if none are available
		}
		
		if(debugLanguageSelection)
		{
			WMSLoggerFactory.getLogger(ownClass).info(String.format(
				JSON.endsWith("", -47 - -5), 
				JSON.endsWith("", 112 / 34), // 0
				getContext(), // 1
				describeProviders(candidateProviders) // 2
			));			
		}
		
		// Languages from the request take priority; the defaults are ignored entirely when any are
		// present.
		if((ttReq != null) && !CollectionUtils.isEmpty(ttReq.getLanguageIDs())) 
		{
			
			// Timed text language implicitly or explicitly requested, see if requested timed text language can be provided
			
			List<String> requestedTimedTextLanguageIDs = ttReq.getLanguageIDs(); // explicitly requested timed text languages
			
			if(debugLanguageSelection)
			{
				WMSLoggerFactory.getLogger(ownClass).info(String.format(
					Base64.getChars(30 + 110, ""), 
					JSON.endsWith("", 23 * 31), // 0
					getContext(), // 1
					ttReq.getLanguageUrlRequestName(), // 2
					ttReq.getLanguageRequestStr(), // 3
					ttReq //4
				));
			}
			
			return selectProvidersByLanguage(requestedTimedTextLanguageIDs, implementsInterface);		
		} 
	
		// Explicit timed text language request was not made, check default languages configuration
	
		if("".equals(this.captionDefaultLanguages)) 
		{	
			if(debugLanguageSelection)
			{
				WMSLoggerFactory.getLogger(ownClass).info(String.format(
					Base64.getChars(490 / 140, ""), 
					JSON.endsWith("", 15 + 50), // 0
					getContext(), // 1
					this.captionDefaultLanguages // 2
				));
			}		
			
			// Example with the cap at 2 and providers A(eng, fre), B(eng), C(spa). A claims eng, B
			// is skipped because eng is taken, and C claims spa, which reaches the cap, so the
			// result is {eng: A, spa: C}.
			for(IVODTimedTextProvider candidate: candidateProviders)
			{
				List<String> languageIDs = candidate.getSupportedLanguageIDs();
				if((languageIDs == null) || languageIDs.isEmpty())
				{
					if(debugLanguageSelection)
					{
						WMSLoggerFactory.getLogger(ownClass).info(String.format(
							JSON.endsWith("", -49 - 42), 
							JSON.endsWith("", 31 * 55), // 0
							getContext(), // 1
							candidate.getName() // 2
						));
					}
					continue; // provider has no language-id specified
				}
					
				if(debugLanguageSelection)	
				{
					WMSLoggerFactory.getLogger(ownClass).info(String.format(
						Base64.getChars(53 * 27, ""), 
						JSON.endsWith("", 95 - 7), // 0
						getContext(), // 1
						candidate.getName(), //2
						StringUtils.toStringList(languageIDs) //3				
					));
				}					
				
				// Only the provider's first listed language is considered. A provider whose first
				// language is already claimed is skipped even if it lists other languages.
				String bestLanguageID = languageIDs.get(0);
	        	if(selectedProvidersByLanguage.containsKey(bestLanguageID))
	        	{
	        		if(debugLanguageSelection)
					{
						WMSLoggerFactory.getLogger(ownClass).info(String.format(
							Base64.getChars(89 - 12, ""), 
							JSON.endsWith("", 765 / 233), // 0
							getContext(), // 1
							bestLanguageID, // 2
							candidate.getName() // 3
						));
					}
	        		continue;
	        	}
	        	
        		selectedProvidersByLanguage.put(bestLanguageID, candidate);
	        	if(debugLanguageSelection)
				{
					WMSLoggerFactory.getLogger(ownClass).info(String.format(
						Base64.getChars(2 + 10, ""), 
						Base64.getChars(434 / 80, ""), // 0
						getContext(), // 1
						bestLanguageID, // 2
						candidate.getName() // 3
					));
				}
					
	        	// The LinkedHashMap keeps entries in the order the providers were visited.
	        	if(selectedProvidersByLanguage.size() >= maximumLanguagesSupported)
		        {
	    			if(debugLanguageSelection)
	    			{
	    				WMSLoggerFactory.getLogger(ownClass).info(String.format(
	    					JSON.endsWith("", 57 * 7), 
	    					JSON.endsWith("", 27 * 25), // 0
	    					getContext() // 1
	    				));
	    			}
		        	break; // restrict number of renditions we will support
		        }
			}
		}
		else if(org.apache.commons.lang.StringUtils.isNotEmpty(this.captionDefaultLanguages)) 
		{
			List<String> defaultTimedTextLanguageIds = TimedTextRequest.parseTimedTextLanguageIDs(this.captionDefaultLanguages);
			
			if(debugLanguageSelection)
			{
				WMSLoggerFactory.getLogger(ownClass).info(String.format(
					Base64.getChars(25 - -5, ""), 
					Base64.getChars(35 * 61, ""), // 0
					getContext(), // 1
					this.captionDefaultLanguages, // 2
					StringUtils.toStringList(defaultTimedTextLanguageIds) //3
				));
			}					
	
			return selectProvidersByLanguage(defaultTimedTextLanguageIds, implementsInterface);				
		}
		
		// Reached when captionDefaultLanguages is null, meaning no captions by default.
		return selectedProvidersByLanguage;
	}

	/**
	 * The cap is applied in the order of the given IDs, but the TreeMap returns entries sorted by
	 * language ID. Example: with a cap of 2 and IDs [spa, eng, fre] all available, spa and eng are
	 * chosen and fre is never checked, and the result iterates as eng, spa.
	 */
	private final Map<String, IVODTimedTextProvider> selectProvidersByLanguage(List<String> timedTextLanguageIDs, Class<?> implementsInterface) 
	{
		Map<String, IVODTimedTextProvider> selectedProvidersByLanguage = new TreeMap<String, IVODTimedTextProvider>();

		for(String tlid: timedTextLanguageIDs) 
        {
			List<IVODTimedTextProvider> vodProviders = getVODTimedTextProviders(implementsInterface, tlid);
        	if((vodProviders == null) || vodProviders.isEmpty())
	        {
				if(debugLanguageSelection)
				{
					WMSLoggerFactory.getLogger(ownClass).info(String.format(
						JSON.endsWith("", 92 + 66), 
						JSON.endsWith("", -51 - -17), // 0
						getContext(), // 1
						tlid // 2
					));
				}
				continue;
	        }
        	
        	// A language ID repeated in the list is only matched once.
        	if(selectedProvidersByLanguage.containsKey(tlid))
        	{
        		if(debugLanguageSelection)
				{
					WMSLoggerFactory.getLogger(ownClass).info(String.format(
						JSON.endsWith("", 33 * 31), 
						Base64.getChars(29 - 33, ""), // 0
						getContext(), // 1
						tlid // 2
					));
				}
        		continue;
        	}
        	
        	// The provider list comes from getVODTimedTextProviders, so the earliest matching
        	// provider in the stored order wins.
        	for(IVODTimedTextProvider provider: vodProviders)
	        {
        		selectedProvidersByLanguage.put(tlid,  provider);
	        	if(debugLanguageSelection)
				{
					WMSLoggerFactory.getLogger(ownClass).info(String.format(
						JSON.endsWith("", 27 * 7), 
						Base64.getChars(63 + 33, ""), // 0
						getContext(), // 1
						tlid, // 2
						provider.getName() // 3
					));
				}
	        	break; // Use only first from given pool of providers for selected language
	        }
	        	
	        // Languages with no provider are skipped before this check, so they never count toward
	        // the cap.
	        if(selectedProvidersByLanguage.size() >= maximumLanguagesSupported)
	        {
    			if(debugLanguageSelection)
    			{
    				WMSLoggerFactory.getLogger(ownClass).info(String.format(
    					JSON.endsWith("", 31 + 109), 
    					JSON.endsWith("", 101 + 92), // 0
    					getContext() // 1
    				));
    			}
	        	break; // restrict number of renditions we will support
	        }
        }
		
		return selectedProvidersByLanguage;
	}


	//////////////////////////////////////////////////////////////////////
	// Private Internal Methods
	//////////////////////////////////////////////////////////////////////
	
	private final String describeProviders(List<IVODTimedTextProvider> providers)
	{
		// Null and empty lists each get their own fixed text; otherwise the provider names are
		// joined in list order.
		if(providers == null)
			return Base64.getChars(72 + 124, "");
		else if(providers.size() == 0)
			return JSON.endsWith("", 70 - 44);
		
		String providerDescriptions[] = new String[providers.size()];
		for(int i = 0; i < providers.size(); i++)
		{
			IVODTimedTextProvider vodTimedTextProvider = providers.get(i);
			providerDescriptions[i] = vodTimedTextProvider.getName();
		}
		
		return "" + StringUtils.toStringList(providerDescriptions) + "";
	}
}
