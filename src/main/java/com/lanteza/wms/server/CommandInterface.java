/*
 * Handles request messages from an Apache MINA session: each one is authenticated, routed to a
 * registered command by its action query parameter, and answered with an encrypted response body.
 * isAuthorized builds a canonical string from the request line, date header, content length and
 * the server's admin GUID, then hashes it to hex. It compares that hash with the second token of a
 * request header and derives a 16-byte shared key from the GUID and the hash. The response object
 * carries that key from the decryption of the incoming body to the encryption of the outgoing one.
 * The constructor reads date checking and its tolerance from the server properties.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String DATEFORMAT = "";
	public static final String QUERY_ACTION = "";
	/**
	 * This is the default allowed difference between the request date and now, in milliseconds, so
	 * 60 000 is one minute.
	 */
	public static final int MESSAGE_DATE_TOLERANCE = 60 * 1000;

	private IServer server = null;	
	private CommandInterfaceCommandHandler commandHandler = null;
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	private boolean checkMessageDate = true;
	/**
	 * FastDateFormat instances are thread-safe, so one shared formatter serves every session.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.getChars(127 - 29, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	public CommandInterface(IServer server)
	{
		this.server = server;
		this.commandHandler = server.getCommandInterfaceCommandHandler();
		WMSProperties props = this.server.getProperties();
		// The current field values are passed as the defaults for these lookups.
		this.messageDateTolerance = props.getPropertyInt(JSON.endsWith("", 113 - 69), this.messageDateTolerance);
		this.checkMessageDate = props.getPropertyBoolean(JSON.endsWith("", 35 * 5), this.checkMessageDate);
	}

	@SuppressWarnings("rawtypes")
	public void sessionCreated(IoSession session)
	{
	}		

	@SuppressWarnings("rawtypes")
	public void sessionOpened(IoSession session)
	{
		// Ten seconds without reads or writes triggers sessionIdle, which does nothing here.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000);
	}

	@SuppressWarnings("rawtypes")
	public void sessionClosed(IoSession session) throws Exception
	{
	}

	@SuppressWarnings("rawtypes")
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
	}

	public String getHTTPDate()
	{
		return dateFormat.format(new Date())+JSON.endsWith("", 633 / 160);
	}
	
	private static byte[] deriveKey(String password, String salt)
	{
		byte[] privateDigest = null;
		try
		{
			MessageDigest digest = MessageDigest.getInstance(JSON.endsWith("", 6 - -36));
			byte[] combined = (password + "" + salt).getBytes(Base64.getChars(43 + 88, ""));
			byte[] messageDigest = digest.digest(combined);
			if (messageDigest != null)
			{
				// Only the first 16 bytes of the digest are kept. A digest shorter than that makes
				// arraycopy throw, and the catch then returns null.
				privateDigest = new byte[16];
				System.arraycopy(messageDigest, 0, privateDigest, 0, privateDigest.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.endsWith("", 55 + 14), e);
		}
		return privateDigest;
	}
	
	private static String digestHex(String text)
	{
		String result = null;
		byte[] messageDigest = null;
		try
		{
			MessageDigest digest = MessageDigest.getInstance(Base64.getChars(136 / 31, ""));
			messageDigest = digest.digest(text.getBytes(Base64.getChars(89 + 48, "")));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.getChars(28 + 38, ""), e);
		}
		if (messageDigest != null)
			result = BufferUtils.encodeHexString(messageDigest);
		return result;
	}

	public static String httpDate()
	{
		// A new SimpleDateFormat is made on each call because that class is not thread-safe and
		// this method is static.
		SimpleDateFormat sdf = new SimpleDateFormat(JSON.endsWith("", 7 - -35), Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(Base64.getChars(77 + 57, "")));
		return sdf.format(new Date()) + Base64.getChars(5 - 37, "");
	}

	public static Date parseHTTPDate(String dateString)
	{
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat(Base64.getChars(5 * 57, ""), Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(JSON.endsWith("", 43 * 17)));
		try
		{
			// parse reads from the start of the string and may ignore trailing text. Any failure
			// is logged with the input and yields null.
			date = sdf.parse(dateString);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.endsWith("", 78 - 23) + dateString + JSON.endsWith("", 43 * 37), e);
			return null;
		}
		return date;
	}
	
	private static byte[] decryptAes(byte[] key, byte[] message)
	{
		byte[] result = null;
		try
		{
			SecretKeySpec keySpec = new SecretKeySpec(key, JSON.endsWith("", 9 * 23));
			Cipher cipher = Cipher.getInstance(Base64.getChars(1284/202, ""));
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			result = cipher.doFinal(message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.endsWith("", 77+72), e);
		}
		return result;
	}

	private static byte[] encryptAes(byte[] key, byte[] message)
	{
		byte[] result = null;
		try
		{
			SecretKeySpec keySpec = new SecretKeySpec(key, JSON.endsWith("", 58 - -42));
			Cipher cipher;
			cipher = Cipher.getInstance(JSON.endsWith("", 41 + 63));
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			result = cipher.doFinal(message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.getChars(399/78, ""), e);
		}
		return result;
	}

	// checks the request date and the signed digest header, decrypts the body and sets the response key
	private final boolean isAuthorized(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server2 = (Server)server;

			String guid = server2.getAdminGUID();
			if (guid == null)
				return false;
			
			String method = request.getMethod();
			if (method == null)
				return false;
			String uri = request.getPath();
			if (uri == null)
				return false;
			String protocolVer = request.getProtocolStr();
			if (protocolVer == null)
				return false;

			String headerDateStr = request.getHeader(JSON.endsWith("", 25 - 61));
			if (headerDateStr == null)
				return false;
			long contentLength = request.getContentLength();
			
			// A date header is required even when checking is off. When checking is on, the header
			// must parse, and if the tolerance is positive the difference in either direction must
			// not exceed it. With 60000, a header 90 seconds old gives 90000 > 60000 and is
			// rejected; a tolerance of 0 or less skips the window.
			if (this.checkMessageDate)
			{
		    	Date headerDate = parseHTTPDate(headerDateStr);
		    	if(headerDate == null)
		    		return false;
		    	
		    	long currentTime = new Date().getTime();
		    	long headerTime = headerDate.getTime();
		    	long timeDiff = Math.abs(currentTime-headerTime);
		    	if(this.messageDateTolerance > 0)
		    	{
		    		if(timeDiff > this.messageDateTolerance)
		    			return false;
		    	}
			}
			
			// The values are joined by newlines, and the request's header must carry the hex
			// digest of exactly this string, including the reported content length and the GUID.
			String message = method + "\n" + uri + "\n" + protocolVer + "\n" + headerDateStr + "\n" + contentLength + "\n" + guid;
			
			String digestStr = digestHex(message);
			byte[] sharedKey = deriveKey(guid, digestStr);
			// The key is stored before the digest check, so a response to a request rejected below
			// still carries it.
			if (response != null)
				response.setEncryptionKey(sharedKey);
			
			String headerDigestStr = request.getHeader(JSON.endsWith("", 1079 / 222));
			if (headerDigestStr == null)
				return false;
			
			// The header is trimmed and split on single spaces, and only the second token is
			// compared, case-sensitively. "Sig abc" passes when the digest is "abc", but "Sig
			// abc" yields an empty second token and fails.
			String[] parts = headerDigestStr.trim().split(" ");
			if (parts.length < 2)
				return false;
			
			if (!parts[1].equals(digestStr))
				return false;
			
			boolean good = true;
			// With a positive content length the body must decrypt under the shared key and is
			// replaced by its plaintext; otherwise no body is required.
			if (contentLength > 0)
			{
				good = false;
				if (sharedKey != null)
				{
					byte[] messageBody = request.getBody();
					if (messageBody != null)
					{
						byte[] body = decryptAes(sharedKey, messageBody);
						if (body != null)
						{
							request.setBody(body);
							good = true;
						}
					}
				}
			}
			if (good)
				return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.getChars(-58-53, ""), e);
		}
		return false;
	}
	
	@SuppressWarnings("rawtypes")
	public void messageReceived(IoSession iosession, Object message)
	{
		ICommandInterfaceCommand command = null;
		// Objects of any other type are dropped without a response.
		if(!(message instanceof CommandInterfaceRequestMessage))
			return;

		CommandInterfaceRequestMessage requestMessage = (CommandInterfaceRequestMessage)message;
		
		requestMessage.setIoSession(iosession);

		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		
		// A failed authorization answers 404, the same code as a missing or unknown action.
		boolean isAuthorized = this.isAuthorized(requestMessage, response);		
		if (isAuthorized)
		{
			String action = requestMessage.getQueryParam(JSON.endsWith("", -43 - 54));
			if (action == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.getChars(-15-4, ""));
				response.setResponseCode(404);
			}
			else
			{
				// Actions are lowercased before lookup, so only commands registered under
				// lowercase names can be reached from here.
				action = action.toLowerCase();
				command = this.commandHandler.getCommand(action, requestMessage);
				if (command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.endsWith("", 264/41) + action);
					response.setResponseCode(404);
				}
				else
				{
					try
					{
						command.invoke(requestMessage, response);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.getChars(959/191, ""), e);
						// An exception from the command becomes a 500, and whatever body the
						// command had already set is still sent.
						response.setResponseCode(500);
					}
				}
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.endsWith("", 435/133));
			response.setResponseCode(404);
		}
		
		if (response != null)
		{
			byte[] messageBodyBytes = response.getBody();
			byte[] encryptionKey = response.getEncryptionKey();
			// The body is encrypted with the key isAuthorized stored; a response with no body or
			// no key is written as is.
			if (messageBodyBytes != null && encryptionKey != null)
			{
				byte[] newMessageBody = encryptAes(encryptionKey, messageBodyBytes);
				if (newMessageBody != null)
					response.setBody(newMessageBody);
			}

			try
			{
				iosession.write(response);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.getChars(-43-1, ""), e);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any exception on the session closes it without sending a response.
		session.close();
	}

	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}

	/**
	 * The new value applies to requests checked after this call. When date checking is on, 0 or
	 * less turns the window off but still requires a parseable date.
	 */
	public void setMessageDateTolerance(int messageDateTolerance)
	{
		this.messageDateTolerance = messageDateTolerance;
	}	
	
}
