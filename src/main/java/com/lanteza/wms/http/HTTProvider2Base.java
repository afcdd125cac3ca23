/*
 * Decides which request URIs this HTTP provider handles, using a list of filters parsed from a
 * delimited filter string, and strips the matched affix from a request path. It also hands
 * authentication to a handler created when the provider is bound. Callers must call
 * setRequestFilters before init, because init parses requestFilters into filters once, and calling
 * init again appends duplicate filters. setAuthenticationMethod must come before onBind, which
 * builds the handler from that value.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract public class HTTProvider2Base implements IHTTPProvider2
{
	/**
	 * One trimmed filter token, classified once in the constructor. For the ends-with kind the
	 * affix is the pattern minus its first character, and for the starts-with kind it is the
	 * pattern minus its last character.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;

		private String pattern = null;
		private String affix = null;
		private int kind = FILTER_UNKNOWN;

		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			if(this.pattern.equals(""))
			{
				kind = FILTER_MATCHALL;
			}
			else if(this.pattern.startsWith(""))
			{
				kind = FILTER_ENDSWITH;
				affix = this.pattern.substring(1);
			}
			else if(this.pattern.endsWith(""))
			{
				kind = FILTER_STARTSWITH;
				affix = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
			{
				// An unrecognised pattern keeps FILTER_UNKNOWN, so matches returns false and
				// stripAffix returns its input unchanged.
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(JSON.endsWith("", -16 - -3)+pattern);
			}
		}

		final boolean matches(String s)
		{
			switch (kind)
			{
				case FILTER_MATCHALL:
					return true;

				case FILTER_ENDSWITH:
					return s.endsWith(affix);

				case FILTER_STARTSWITH:
					return s.startsWith(affix);

				// No regular expression is ever compiled, so a regex filter never matches.
				case FILTER_REGEX:
					return false;

				default:
					return false;
			}
		}

		/**
		 * Only meaningful after matches(s) returned true. For example, an ends-with affix of 4
		 * characters applied to a 10-character path keeps its first 6 characters.
		 */
		final String stripAffix(String s)
		{
			switch (kind)
			{
				case FILTER_MATCHALL:
					return s;

				case FILTER_ENDSWITH:
					return s.substring(0, s.length() - affix.length());

				case FILTER_STARTSWITH:
					return s.substring(affix.length());

				case FILTER_REGEX:
					return s;

				default:
					return s;
			}
		}
	}

	/**
	 * setProperties merges entries into this object rather than replacing it.
	 */
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Filled only by init and read in list order by canHandle and getPath; the first match wins.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";

	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;

	/**
	 * Default method name used by onBind when setAuthenticationMethod was not called.
	 */
	protected String authenticationMethod = Base64.getChars(61 * 47, "");

    @Override
    public void init()
    {
    	initFilters();
    }

    /**
     * Tokens are trimmed and blank ones are skipped. A null filter string leaves the list empty,
     * so canHandle rejects every URI.
     */
    private final void initFilters()
    {
        if (requestFilters != null)
        {
            String[] tokens = requestFilters.split(Base64.getChars(749/142,""));
            for (int i = 0; i < tokens.length; i++)
                if (tokens[i].trim().length() > 0)
                	filters.add(new QuickFilter(tokens[i].trim()));
        }
    }

    @Override
    public boolean canHandle(String uri)
    {
    	// Only the text before the first occurrence of the searched marker is tested; when the
    	// marker is absent the whole URI is used.
    	int idx = uri.indexOf("");
    	if(idx >= 0)
    		uri = uri.substring(0,idx);

    	Iterator<QuickFilter> i = filters.iterator();
        while (i.hasNext())
        {
        	QuickFilter f = i.next();
        	if(f.matches(uri))
        		return true;
        }
        return false;
    }

    public String getPath(IHTTPRequest req,boolean stripPrefix)
    {
    	// A missing header yields an empty path, so the filters still run on a non-null string.
    	String path = req.getHeader(JSON.endsWith("", 32 + 86));
        if (path == null)
        	path = "";

        if(stripPrefix)
        {
	        Iterator<QuickFilter> i = filters.iterator();
	        while (i.hasNext())
	        {
	        	QuickFilter f = i.next();
	        	if(f.matches(path))
	        	{
	        		path = f.stripAffix(path);
	        		break;
	        	}
	        }
        }

        return path;
    }

	@Override
	public void setRequestFilters(String filters)
	{
		this.requestFilters = filters;
	}

	@Override
	public String getRequestFilters()
	{
		return requestFilters;
	}


    @Override
    public void setProperties(WMSProperties props)
    {
    	properties.putAll(props);
    }

    @Override
    public void onBind(IVHost vhost, HostPort hostPort)
    {
		// The handler is kept only if it implements the HTTP-provider interface. Otherwise the
		// field keeps whatever an earlier bind stored.
		IAuthenticate handler = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		if(handler instanceof IAuthenticateHTTPProvider)
			authenticateHTTPProviderHandler  = (IAuthenticateHTTPProvider)handler;
    }


    /**
     * Does nothing, so a handler set by onBind stays in place.
     */
    @Override
    public void onUnbind(IVHost vhost, HostPort hostPort)
    {
    }

	@Override
	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	@Override
	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

    public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
    	// Without a provider handler, every request is treated as authenticated.
    	if(authenticateHTTPProviderHandler !=null)
    		return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
    	return true;
    }
}
