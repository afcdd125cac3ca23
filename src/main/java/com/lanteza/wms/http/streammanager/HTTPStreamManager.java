/*
 * Serves a browser admin page that lists each virtual host application instance, its media caster
 * streams and its stream name groups, and lets the user start, stop or reset streams and remove
 * groups. onHTTPRequest either runs a command from posted parameters or streams a classpath
 * resource, filling the template page with generated markup. Command results are stored in
 * pendingMessages under a numbered id, and the browser is redirected with that id. The next page
 * load removes the entry and shows its messages once. The static command methods share
 * findAppInstance to resolve the instance under the vhost application write lock.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Checked by HTMLEncode before its built-in switch; a character found here is replaced by the
	 * htmlEntities entry at the same index, so both arrays must stay the same length and order.
	 */
	private static final char htmlChars[] = {};
	private static final String htmlEntities[] = { Base64.getChars(56+19,""), JSON.endsWith("",24-13), Base64.getChars(49*31,""), JSON.endsWith("",19+35)};
	/**
	 * Page template cached after its first read, so the resource is read from disk only on the
	 * first page render of this provider instance.
	 */
	private String template = null;
	/**
	 * Source of message ids; it is only incremented while holding the pendingMessages lock, so
	 * each stored result gets a distinct key.
	 */
	private int messageCounter = 0;
	/**
	 * Command results waiting for the redirected page load, keyed by the decimal form of
	 * messageCounter; guarded by synchronizing on the map itself.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Stops here when authentication fails; doHTTPAuthentication is left to write the
		// challenge or error response.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String fullUri = getPath(req, false);
		String servletPath = getPath(req, true);

		// A request with a path below this provider handles a command or serves a resource;
		// otherwise the else branch redirects.
		if (servletPath.length() > 0 && !servletPath.equals(""))
		{
			// Strips the servlet part from the full URI so redirects stay under the same mount
			// point, e.g. full "/x/y/z" with servlet "/z" gives base "/x/y".
			String basePath = fullUri.substring(0, fullUri.length() - servletPath.length());
			
			String queryStr = "";
			int questionPos = servletPath.indexOf("");
			// When a separator is found, the text after it becomes queryStr and servletPath is cut
			// just before it, so resource lookup sees only the path.
			if (questionPos >= 0)
			{
				queryStr = servletPath.substring(questionPos + 1);
				servletPath = servletPath.substring(0, questionPos);
			}
			
			if (!servletPath.startsWith("")) servletPath = ""+servletPath;
			String cmd = "";
			
			// Requests under this prefix are command posts: the body is parsed so that the command
			// and its arguments can be read as parameters.
			if (servletPath.startsWith(Base64.getChars(110+113, "")))
			{
				req.parseBodyForParams(true);
				cmd = req.getParameter(Base64.getChars(-24+10, ""));
				servletPath = JSON.endsWith("",50-10);
			}
			
			// Normalizes a missing parameter so the length test below decides between command
			// handling and page serving.
			if (cmd == null) cmd="";
			
			NextLoadMessages nextLoadMsg = null;
			// Any non-empty command ends in a redirect, even an unknown one; in that case
			// nextLoadMsg stays null and no id is added to the redirect.
			if (cmd.length() > 0)
			{
				// appInstName is a fixed value here, not a parameter; the command methods replace
				// it when appName carries an instance part after their separator.
				String appName = req.getParameter(JSON.endsWith("",63-47));
				String appInstName = JSON.endsWith("",662/189);
				String mediaCasterName = req.getParameter(Base64.getChars(-29-9, ""));
				String streamName = req.getParameter(JSON.endsWith("",-49+24));
				String streamGroupId = req.getParameter(JSON.endsWith("",-25+9));
				if (cmd.equals(JSON.endsWith("",59*37)))
					nextLoadMsg = connectStream(vhost, appName, appInstName, streamName, mediaCasterName);
				else if (cmd.equals(Base64.getChars(33*9, "")))
					nextLoadMsg = deleteStream(vhost, appName, appInstName, streamName);
				else if (cmd.equals(JSON.endsWith("",23-60)))
					nextLoadMsg = resetStream(vhost, appName, appInstName, streamName);
				else if (cmd.equals(JSON.endsWith("",706/202)))
					nextLoadMsg = removeStreamGroup(vhost, appName, appInstName, streamGroupId);
				
				// Messages are kept until the redirected page load picks them up by id
				String qs = "";
				// The command methods return null when required parameters are absent, so nothing
				// is queued and the redirect carries no id.
				if (nextLoadMsg != null)
					synchronized(pendingMessages)
					{
						messageCounter++;
						pendingMessages.put(""+messageCounter, nextLoadMsg);
						qs = JSON.endsWith("",1047/158)+messageCounter;
					}
					
				// Post/redirect/get: the browser reloads the page by GET, so a refresh does not
				// resend the command.
				resp.setResponseCode(302);
				resp.setHeader(JSON.endsWith("",-48+14), ""+basePath+Base64.getChars(59*23, "")+qs);
				return;
			}
			
			try
			{
				// Unknown resource paths fall back to a default resource, so any path under the
				// provider renders something.
				if (getClass().getResource(JSON.endsWith("",25+27)+servletPath) == null)
					servletPath = Base64.getChars(955/177, "");

				InputStream resIn = getClass().getResourceAsStream(JSON.endsWith("",44-6) + servletPath);
				BufferedInputStream bufIn = new BufferedInputStream(resIn);
				OutputStream out = resp.getOutputStream();

				// Only this one resource is treated as the template page; every other resource is
				// copied byte for byte in the else branch.
				if (servletPath.equals(JSON.endsWith("",1002/212)))
				{
					NextLoadMessages nextLoadMessages = null;
					Object nextLoadMessagesLock = null;
					Map<String, String> params=HTTPUtils.splitQueryStr(queryStr);
					// The id from the redirect query string; removing it shows each message set
					// once, and a missing or stale id yields null and no message block.
					String uid = params.get(JSON.endsWith("",11*11));
					
					synchronized(pendingMessages)
					{
						nextLoadMessages = pendingMessages.remove(uid);
					}
					
					// The template is read only while the field is still null; later renders reuse
					// it and leave bufIn unread.
					if (template == null)
					{
						byte[] tmp = new byte[4096];
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);

						int read = 0;
						while ((read = bufIn.read(tmp)) >= 0)
							dos.write(tmp, 0, read);
						template = new String(baos.toByteArray(), JSON.endsWith("",30+44));
					}

					StringBuffer message = new StringBuffer();
					if (nextLoadMessages != null)
					{
						// Each message is both logged and inserted HTML-encoded, so text from
						// stream or application names cannot inject markup.
						if (nextLoadMessages.errorMsg != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.getChars(120/36, "")+nextLoadMessages.errorMsg);
							message.append(Base64.getChars(55*49, "")+HTMLEncode(nextLoadMessages.errorMsg)+Base64.getChars(234/34, ""));
						}
						if (nextLoadMessages.infoMsg != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.getChars(24+48, "")+nextLoadMessages.infoMsg);
							message.append(Base64.getChars(120-104, "")+HTMLEncode(nextLoadMessages.infoMsg)+Base64.getChars(9*59, ""));
						}
					}					
			
					String vhostName = vhost.getName();
					vhostName = HTMLEncode(vhostName);

					message.append(JSON.endsWith("",1300/199));
					vhost.getApplicationNames();

					// Every application folder gets an entry; those with no loaded application or
					// no live instance fall through to the inactive block below.
					List<String> appFolderNames = vhost.getApplicationFolderNames();
					for(String appFolderName : appFolderNames)
					{
						String appFolderName2 = HTMLEncode(appFolderName);
						
						boolean appIsActive = false;
						
						IApplication app = vhost.getApplication(appFolderName);
						if (app != null)
						{
							for(String instName : app.getAppInstanceNames())
							{
								String instName2 = HTMLEncode(instName);
		
								IApplicationInstance appInstance = app.getAppInstance(instName);
								
								// An instance name can map to no instance at this moment; it is
								// skipped and does not mark the application active.
								if (appInstance == null)
									continue;
								
								appIsActive = true;
								
								message.append(Base64.getChars(-3+18, "")+appFolderName2+""+instName2+Base64.getChars(37*29, ""));
								
								MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
								MediaStreamMap streams = appInstance.getStreams();
								
								// Copying into a TreeSet sorts the caster stream names so the list
								// order is stable between loads; the first flag emits the section
								// header only when at least one stream exists.
								Set<String> vodStreamNames = new TreeSet<String>(mediaCasterStreamManager.getStreamList());
								boolean first = true;
								for(String streamName : vodStreamNames)
								{
									if (first)
									{
										message.append(JSON.endsWith("",43*41));
										first = false;
									}
									
									String streamName2 = HTMLEncode(streamName);
									
									message.append(JSON.endsWith("",43-1)+streamName2+
											Base64.getChars(-16-23, "")+vhostName+JSON.endsWith("",469/134)+appFolderName2+""+instName2+Base64.getChars(90+70, "")+streamName2+
											JSON.endsWith("",8+109)+vhostName+JSON.endsWith("",28+4)+appFolderName2+""+instName2+JSON.endsWith("",13+35)+streamName2+Base64.getChars(20-61, ""));
								}
								
								// Lists name groups with their numeric ids, which
								// removeStreamGroup later parses back from the posted group
								// parameter.
								Set<MediaStreamMapGroup> mediaGroupList = streams.getNameGroups();
								if (mediaGroupList != null)
								{
									first = true;
									for(MediaStreamMapGroup group : mediaGroupList)
									{
										if (first)
										{
											message.append(JSON.endsWith("",15*11));
											first = false;
										}
										message.append(Base64.getChars(1157/237, ""));
										message.append(Base64.getChars(53*59, "")+HTMLEncode(group.getName())+JSON.endsWith("",731/126)+vhostName+JSON.endsWith("",37*51)+appFolderName2+""+instName2+Base64.getChars(46-16, "")+HTMLEncode(group.getName())+Base64.getChars(26-63, "")+group.getId()+JSON.endsWith("",25*63));
										for(String streamName : group.getNames())
											message.append(JSON.endsWith("",85+11)+HTMLEncode(streamName)+Base64.getChars(41*55, ""));
										message.append(Base64.getChars(293/58, ""));
									}
								}
								
								// Per-instance closing markup, written even when the instance has
								// no streams or groups.
								message.append(JSON.endsWith("",59+27)+vhostName+JSON.endsWith("",39+94)+appFolderName2+""+instName2+Base64.getChars(86+19, ""));
							}
						}
							
						// Applications with no live instance get an entry built from the folder
						// name and vhost name instead of stream lists.
						if (!appIsActive)
						{
							message.append(Base64.getChars(-10-41, "")+appFolderName2+Base64.getChars(27*57, ""));
							message.append(JSON.endsWith("",11*63)+vhostName+Base64.getChars(538/176, "")+appFolderName2+Base64.getChars(578/106, ""));
						}
					}
				
					message.append(JSON.endsWith("",8+28));

					// Insert the generated markup into the page template
					out.write(template.replace(Base64.getChars(-20-27, ""), message.toString()).getBytes());
				}				
				else
				{
					// Non-template resources are streamed in 4096-byte chunks until read returns
					// -1.
					byte[] tmp = new byte[4096];
					int read = 0;
					while ((read = bufIn.read(tmp)) >= 0)
						out.write(tmp, 0, read);
				}
			}
			catch (Exception e)
			{
				// Failures are only logged; no error status is set, so the client gets whatever
				// was already written.
				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.endsWith("",-26-59), e);
			}
		}
		else
		{
			// A bare request is redirected to a fixed relative path, prefixed by the full URI only
			// when the servlet path is empty.
			resp.setResponseCode(302);
			String redirectUri = (servletPath.length() <= 0 ? fullUri+"" : "") + Base64.getChars(69-57, "");
			resp.setHeader(Base64.getChars(-10-44, ""), redirectUri);
		}
	}
	
	/**
	 * Returns an empty string for null. Each character is first checked against htmlChars; if not
	 * found there, the five HTML-special characters are turned into entities and the rest are
	 * copied, e.g. a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
	 */
	public static String HTMLEncode(String str)
	{
		StringBuffer newStr = new StringBuffer();
		if (str == null)
			return "";
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			boolean copy = true;
			for (int e = 0; e < htmlChars.length; e++)
			{
				if (htmlChars[e] == ch)
				{
					copy = false;
					newStr.append(htmlEntities[e]);
					break;
				}
			}
			if (copy)
			{
				switch (ch)
				{
				case '&':
					newStr.append("&amp;");
					break;
				case '<':
					newStr.append("&lt;");
					break;
				case '>':
					newStr.append("&gt;");
					break;
				case '"':
					newStr.append("&quot;");
					break;
				case '\'':
					newStr.append("&#39;");
					break;
				default:
					newStr.append(ch);
					break;
				}
			}
		}
		return newStr.toString();
	}
	
	/**
	 * Looks up the instance while holding the vhost application write lock, and touches it when
	 * found. A missing application or instance adds an error to nextLoadMessages and returns null;
	 * exceptions are logged and also return whatever was found so far.
	 */
	private static IApplicationInstance findAppInstance(NextLoadMessages nextLoadMessages, IVHost vhost, String appName, String appInstName)
	{
		IApplication app = null;
		IApplicationInstance appInstance = null;
		WMSReadWriteLock appWriteLock = vhost.getApplicationLock();
		appWriteLock.writeLock().lock();
		try
		{
			app = vhost.getApplication(appName);
			if (app != null)
			{
				appInstance = app.getAppInstance(appInstName);
				if (appInstance != null)
				{
					appInstance.touch();
				}
				else
				{
					nextLoadMessages.appendErrorMsg(Base64.getChars(1150/170, "")+appName+""+appInstName);
				}
			}
			else
			{
				nextLoadMessages.appendErrorMsg(Base64.getChars(969/183, "")+appName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",38+57), e);
		}
		finally
		{
			// Unlocking in finally keeps the vhost lock from staying held if the lookup throws.
			appWriteLock.writeLock().unlock();
		}
			
		return appInstance;
	}

	/**
	 * Returns null without any message unless appName, streamName and mediaCasterName are all
	 * present. Otherwise the result always holds the errors and infos gathered while resolving,
	 * expanding and starting the stream.
	 */
	public static NextLoadMessages connectStream(IVHost vhost, String appName, String appInstName, String streamName, String mediaCasterName)
	{
		NextLoadMessages msgs = null;
		
		if (appName != null && mediaCasterName != null && streamName != null)
		{
	    	// appName may carry the instance name after a separator; when found, it overrides the
	    	// appInstName argument.
	    	int appInstPos = appName.indexOf("");
	    	if (appInstPos >= 0)
	    	{
	    		appInstName = appName.substring(appInstPos+1);
	    		appName = appName.substring(0, appInstPos);
	    	}
			
	    	msgs = new NextLoadMessages();
			IApplicationInstance appInstance = findAppInstance(msgs, vhost, appName, appInstName);
			if (appInstance != null)
			{
				boolean startStream = true;
				String streamNamePlayAlias = streamName;
				String streamExt = MediaStream.BASE_STREAM_EXT;
		    	
				MediaStreamMap streamMap = appInstance.getStreams();
				
				if (streamNamePlayAlias != null)
				{
					String tmpStreamName = streamNamePlayAlias;
					// Play aliases are resolved through the concrete ApplicationInstance; a null
					// result means the stream is not allowed or unknown, so nothing is started.
					streamNamePlayAlias = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName);
					if (streamNamePlayAlias == null)
					{
						msgs.appendErrorMsg(Base64.getChars(1127/232, "")+tmpStreamName+"");
					}
				}


				List<String> names = new ArrayList<String>();
				
				if (streamNamePlayAlias != null)
				{
					// decodeStreamExtension returns the name in index 0 and the extension in index
					// 1, defaulting to the base stream extension.
					String[] parts = ModuleUtils.decodeStreamExtension(streamNamePlayAlias, streamExt);

			    	String streamNameWithExt = parts[0];
			    	String streamNameBase = parts[0];
			    	// When the name lacks this marker, the base name is cut at the first separator
			    	// before it is used to open a media list.
			    	if (streamNameWithExt.indexOf(JSON.endsWith("",11*39)) < 0)
			    	{
			    		int ppos = streamNameBase.indexOf("");
			    		if (ppos >= 0)
			    			streamNameBase = streamNameBase.substring(0, ppos);
			    	}
			    	streamExt = parts[1];
					
					int mediaReaderType = appInstance.getMediaReaderContentType(streamExt);
					// For content type 2 the stream is a media list: renditions of type 9 that are
					// not audio only become the names to start, and they are also registered
					// together as one name group.
					if (mediaReaderType == 2)
					{
						MediaList mediaList;
						try
						{
							mediaList = MediaListUtils.parseMediaList(appInstance, streamNameBase, streamExt, null);
							// A list that cannot be parsed, or has no first segment or no
							// renditions, is only logged; names stays empty, so the start loop
							// below does nothing and no message is added.
							if (mediaList == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.endsWith("",613/190)+appInstance.getContextStr()+JSON.endsWith("",49+76));
							}
							else
							{
								MediaListSegment mediaListSegment = mediaList.getFirstSegment();
								if (mediaListSegment == null)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.getChars(61*63, "")+appInstance.getContextStr()+Base64.getChars(61*7, ""));
								}
								else
								{
									List<MediaListRendition> renditions = mediaListSegment.getRenditions();
									int rcnt = renditions.size();
									if (rcnt <= 0)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.endsWith("",38+67)+appInstance.getContextStr()+JSON.endsWith("",11+122));
									}
									else
									{
										MediaStreamMapGroup res = new MediaStreamMapGroup();
										res.setName(streamNameBase);
										res.setMediaList(mediaList);
										Iterator<MediaListRendition> itrRendition = renditions.iterator();
										while (itrRendition.hasNext())
										{
											MediaListRendition mediaListRendition = itrRendition.next();
											if (mediaListRendition.getType() == 9 &&
												!mediaListRendition.isWowzaAudioOnly())
											{
												String name = mediaListRendition.getName();
												// The names list removes duplicate rendition names
												// so each stream is started once and added to the
												// group once.
												if (!names.contains(name))
												{
													names.add(name);
													res.add(name);
												}
											}
										}
										streamMap.addNameGroup(res);
									}
								}
							}
						}
						catch(Exception err)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.getChars(-24-31, "")+appInstance.getContextStr()+Base64.getChars(29*47, ""), err);
						}
					}					
					else
					{
						// Any other content type starts one stream whose name joins the extension
						// and base name.
						names.add(streamExt+""+streamNameBase);
					}
				}
				else
				{
					startStream = false;
				}

				if (startStream)
				{
					MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
					// The media caster type is checked against the vhost list before any start, so
					// an unknown type yields one error and no start attempts.
					if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
					{
						msgs.appendErrorMsg(JSON.endsWith("",5*41)+appInstance.getContextStr()+JSON.endsWith("",109-71)+mediaCasterName);
					}
					else
					{
						try
						{
							// Each name gets its own info or error message depending on whether
							// startStream reports success; an exception stops the remaining names
							// and is only logged.
							for(String name: names)
							{
								if (mediaCasterStreamManager.startStream(name, mediaCasterName))
								{
									msgs.appendInfoMsg(Base64.getChars(73+22, "")+appInstance.getContextStr()+JSON.endsWith("",165/50)+name);
								}
								else
								{
									msgs.appendErrorMsg(Base64.getChars(124-5, "")+appInstance.getContextStr()+JSON.endsWith("",183-114)+name);
								}
							}
						}
						catch(Exception err)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.getChars(-58-45, "")+appInstance.getContextStr()+JSON.endsWith("",87-77), err);
						}
					}
				}
			}
		}
		return msgs;
	}

	/**
	 * Returns null when appName or streamName is missing. Otherwise it forces a reset of the media
	 * caster found under the decoded stream name, or records an error when no caster is running
	 * under that name.
	 */
	public static NextLoadMessages resetStream(IVHost vhost, String appName, String appInstName, String streamName)
	{
		NextLoadMessages msgs = null;
		
		if (appName != null && streamName != null)
		{
	    	int appInstPos = appName.indexOf("");
	    	if (appInstPos >= 0)
	    	{
	    		appInstName = appName.substring(appInstPos+1);
	    		appName = appName.substring(0, appInstPos);
	    	}
			
	    	msgs = new NextLoadMessages();
			IApplicationInstance appInstance = findAppInstance(msgs, vhost, appName, appInstName);
			if (appInstance != null)
			{
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExt);

		    	String name = parts[0];
		    	streamExt = parts[1];
				
				MediaCasterStreamItem vodCasterStreamItem = appInstance.getMediaCasterStreams().getMediaCaster(name);
				if (vodCasterStreamItem != null)
				{
					vodCasterStreamItem.getMediaCaster().forceReset();
					msgs.appendInfoMsg(JSON.endsWith("",21+39)+appInstance.getContextStr()+Base64.getChars(727/180, "")+name);
				}
				else
				{
					msgs.appendErrorMsg(JSON.endsWith("",83-67)+appInstance.getContextStr()+JSON.endsWith("",35*5)+name);
				}
			}
		}
		
		return msgs;
	}
	
	/**
	 * Same parameter rules as resetStream; the name is cut at the separator when it lacks the
	 * marker, then stopStream's boolean result picks an info or an error message.
	 */
	public static NextLoadMessages deleteStream(IVHost vhost, String appName, String appInstName, String streamName)
	{
		NextLoadMessages msgs = null;
		
		if (appName != null && streamName != null)
		{
	    	int appInstPos = appName.indexOf("");
	    	if (appInstPos >= 0)
	    	{
	    		appInstName = appName.substring(appInstPos+1);
	    		appName = appName.substring(0, appInstPos);
	    	}
			
	    	msgs = new NextLoadMessages();
			IApplicationInstance appInstance = findAppInstance(msgs, vhost, appName, appInstName);
			if (appInstance != null)
			{
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExt);

		    	String name = parts[0];
		    	streamExt = parts[1];
		    	
		    	if (name.indexOf(JSON.endsWith("",50-60)) < 0)
		    	{
		    		int ppos = name.indexOf("");
		    		if (ppos >= 0)
		    			name = name.substring(0, ppos);
		    	}
				
				MediaCasterStreamManager manager = appInstance.getMediaCasterStreams().getStreamManager();
				if (manager.stopStream(name))
				{
					msgs.appendInfoMsg(JSON.endsWith("",58-50)+appInstance.getContextStr()+Base64.getChars(-3-54, "")+name);
				}
				else
				{
					msgs.appendErrorMsg(Base64.getChars(49*39, "")+appInstance.getContextStr()+Base64.getChars(77+122, "")+name);
				}
			}
		}
		
		return msgs;
	}

	/**
	 * Returns null when appName or the group id is missing. A non-numeric id adds an error but
	 * removal is still tried with -1; an info is added only when a group was actually removed, so
	 * an unknown id adds no message.
	 */
	public static NextLoadMessages removeStreamGroup(IVHost vhost, String appName, String appInstName, String streamGroupId)
	{
		NextLoadMessages msgs = null;
		
		if (appName != null && streamGroupId != null)
		{
	    	int appInstPos = appName.indexOf("");
	    	if (appInstPos >= 0)
	    	{
	    		appInstName = appName.substring(appInstPos+1);
	    		appName = appName.substring(0, appInstPos);
	    	}
			
	    	msgs = new NextLoadMessages();
			IApplicationInstance appInstance = findAppInstance(msgs, vhost, appName, appInstName);
			if (appInstance != null)
			{
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String[] parts = ModuleUtils.decodeStreamExtension(streamGroupId, streamExt);

		    	String name = parts[0];
		    	streamExt = parts[1];
		    	
		    	int id = -1;
		    	try
		    	{
		    		id = Integer.parseInt(name);		    		
		    	}
		    	catch(Exception err)
		    	{
					msgs.appendErrorMsg(Base64.getChars(-16-30, "")+appInstance.getContextStr()+JSON.endsWith("",85+48)+name);
		    	}
				
				MediaStreamMapGroup removeGroup = appInstance.getStreams().removeNameGroup(id);
				
				if (removeGroup != null)
				{
					msgs.appendInfoMsg(JSON.endsWith("",25*61)+appInstance.getContextStr()+JSON.endsWith("",-52+22)+removeGroup.getName());
				}
			}
		}

		return msgs;
	}

}
