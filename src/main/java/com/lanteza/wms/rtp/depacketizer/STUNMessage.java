/*
 * Builds, serializes, parses and checks STUN messages. Each message is a 20-byte header (type,
 * body length, magic cookie, 12-byte transaction id) followed by type-length-value attributes.
 * Outgoing messages are built by a constructor plus the addAttribute helpers, and serialize()
 * writes the header and then the attributes in the order they were added. The integrity and
 * fingerprint helpers hash the message serialized so far, so they protect only attributes added
 * before them. Incoming bytes are screened by isSTUNMessage, turned into an object by
 * parseSTUNMessage, and checked by isSTUNMessageValid against a password and the CRC.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class STUNMessage
{
    private static final Class<STUNMessage> loggerClass = STUNMessage.class;

    ///////////////////////////////////////////////////////////////////////////////////
    // STUN message type constants
    ///////////////////////////////////////////////////////////////////////////////////
    public static final int STUN_BINDING_REQUEST = 0x0001;
    public static final int STUN_BINDING_INDICATION = 0x0011;
    public static final int STUN_BINDING_RESPONSE = 0x0101;
    public static final int STUN_BINDING_ERROR_RESPONSE = 0x0111;
    
    ///////////////////////////////////////////////////////////////////////////////////
    // STUN message attribute type constants
    ///////////////////////////////////////////////////////////////////////////////////
    public static final int STUN_ATTR_MAPPED_ADDRESS = 0x0001;
    public static final int STUN_ATTR_USERNAME = 0x0006;
    public static final int STUN_ATTR_MESSAGE_INTEGRITY = 0x0008;
    public static final int STUN_ATTR_ERROR_CODE = 0x0009;
    public static final int STUN_ATTR_UNKNOWN_ATTRIBUTES = 0x000A;
    public static final int STUN_ATTR_REALM = 0x0014;
    public static final int STUN_ATTR_NONCE = 0x0015;
    public static final int STUN_ATTR_XOR_MAPPED_ADDRESS = 0x0020;
    public static final int STUN_ATTR_SOFTWARE = 0x8022;
    public static final int STUN_ATTR_ALTERNATE_SERVER = 0x8023;
    public static final int STUN_ATTR_FINGERPRINT = 0x8028;
    public static final int STUN_ATTR_RETRANSMIT_COUNT = 0xFF00;
	public static final int STUN_ATTR_PRIORITY = 0x0024;
    public static final int STUN_ATTR_USE_CANDIDATE = 0x0025;
    public static final int STUN_ATTR_ICE_CONTROLLED = 0x8029;
    public static final int STUN_ATTR_ICE_CONTROLLING = 0x802A;

    ///////////////////////////////////////////////////////////////////////////////////
    // STUN message struct constants
    ///////////////////////////////////////////////////////////////////////////////////
    public static final int HEADER_SIZE = 20;
    public static final int TRANSACTIONID_SIZE = 12;
    /**
     * Written into header bytes 4 to 7 by serialize, and used as the XOR mask for the port and
     * address in addAttributeMappedAddress.
     */
    public static final int MAGIC_COOKIE = 0x2112A442;
    public static final String HMAC_SHA1_ALGORITHM = "";
    
    ///////////////////////////////////////////////////////////////////////////////////
    // STUN value constants
    ///////////////////////////////////////////////////////////////////////////////////
    public static final int STUN_FINGERPRINT_XOR_VALUE = 0x5354554e;
    public static final int ADDRESS_FAMILY_IPV4 = 1;
    public static final int ADDRESS_FAMILY_IPV6 = 2;
    /**
     * Placed in the top byte of every PRIORITY value by addAttributePriority.
     */
    public static final int ICE_TYPE_PREFERENCE_PRFLX = 110;
    
    
    ///////////////////////////////////////////////////////////////////////////////////
    // STUN message fields
    ///////////////////////////////////////////////////////////////////////////////////
    protected List<STUNMessageAttribute> attributes = new ArrayList<STUNMessageAttribute>();
	/**
	 * Guards the attributes list; every read or change of that list in this class happens inside
	 * synchronized(lock).
	 */
	protected Object lock = new Object();

    protected int msgType = 0;
    protected byte[] transactionId = null;

	/**
	 * Field initializers run before constructor bodies, so this generator exists by the time
	 * ensureTransactionId uses it.
	 */
	protected SecureRandom rnd = new SecureRandom();

    /**
     * Leaves msgType at 0 and gives the message a random 12-byte transaction id.
     */
    public STUNMessage()
    {
    	ensureTransactionId();
    }

    public STUNMessage(int msgType)
    {
		this.msgType = msgType;
    	ensureTransactionId();
    }

    
	/**
	 * Fills the id only when it is still null, so an id already copied in by the three-argument
	 * constructor is kept.
	 */
	private final void ensureTransactionId()
	{
		if (transactionId == null)
		{
			transactionId = new byte[TRANSACTIONID_SIZE];
			rnd.nextBytes(transactionId);
		}		
	}

	/**
	 * Copies at most 12 bytes into a new array, so a shorter id is zero-padded at the end and a
	 * longer one is cut. For example, an 8-byte id leaves bytes 8 to 11 zero, while a null id
	 * falls through to a random one.
	 */
	public STUNMessage(int msgType, byte[] transactionId)
    {
		this.msgType = msgType;
		if (transactionId != null)
		{
			this.transactionId = new byte[TRANSACTIONID_SIZE];
			System.arraycopy(transactionId, 0, this.transactionId, 0, Math.min(this.transactionId.length, transactionId.length));
		}
		ensureTransactionId();
    }

    /**
     * Returns a new list holding the current attributes, so adding to or removing from the result
     * does not change this message.
     */
    public List<STUNMessageAttribute> getAttributes()
	{
		List<STUNMessageAttribute> ret = new ArrayList<STUNMessageAttribute>();
		synchronized(lock)
		{
			ret.addAll(attributes);
		}
		return ret;
	}
    
    /**
     * The header's 20 bytes plus whatever each attribute reports as its length. This value sizes
     * the array in serialize.
     */
    public int getLength()
    {
    	int length = HEADER_SIZE;
		synchronized(lock)
		{
	        for(STUNMessageAttribute a : attributes)
	        {
	        	length += a.getLength();
	        }
		}
    	return length;
    }
    
    /**
     * Holds the lock for the whole write; the nested lock taken by getLength is re-entered by the
     * same thread. Each attribute writes itself at the current offset and returns the next one.
     * For example, one attribute reporting 8 bytes gives a 28-byte array whose length field is 8.
     * If anything throws, the error is logged and the array, possibly partly filled or null, is
     * returned.
     */
    public byte[] serialize()
    {
    	byte[] rawBytes = null;
		try
		{
	    	synchronized(lock)
	    	{
	    		rawBytes = new byte[this.getLength()];
	    		int offset = 0;
	    		
	    		// Only the low 10 bits of the type are written; for example, 0x0101 passes through
	    		// unchanged.
	    		BufferUtils.intToByteArray(msgType&0x3FF, rawBytes, offset, 2);
	    		offset += 2;
	    		// The length field counts only the attribute bytes, which is the total minus the
	    		// 20-byte header.
	    		BufferUtils.intToByteArray(rawBytes.length - HEADER_SIZE, rawBytes, offset, 2);
	    		offset += 2;
	    		BufferUtils.intToByteArray(MAGIC_COOKIE, rawBytes, offset, 4);
	    		offset += 4;
	    		System.arraycopy(transactionId, 0, rawBytes, offset, transactionId.length);
	    		
	    		offset += transactionId.length;
	    		
		        for(STUNMessageAttribute a : attributes)
		        {
		        	offset = a.serialize(rawBytes, offset);
		        }
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.getChars(-52 - -2, ""),e);
		}
        return rawBytes;
	}

    /**
     * value may be null; parseSTUNMessage passes null for zero-length attributes.
     */
    public void addAttribute(int type, byte[] value)
    {
    	STUNMessageAttribute a = new STUNMessageAttribute(type, value);
		synchronized(lock)
		{
	        attributes.add(a);
		}
    }

    public void addAttribute(int type)
    {
    	STUNMessageAttribute a = new STUNMessageAttribute(type);
		synchronized(lock)
		{
	        attributes.add(a);
		}
    }

    /**
     * Hashes a serialized copy of the message whose length field already includes the integrity
     * attribute still to be added: 4 header bytes plus a 20-byte value. For example, a body length
     * of 40 is hashed as 64. The resulting digest is then appended as the MESSAGE-INTEGRITY
     * attribute.
     */
    public void addAttributeMessageIntegrity(byte[] key)
	{
		try
		{
			SecretKeySpec mackey = new SecretKeySpec(key, JSON.endsWith("", 1319 / 200));
			Mac hmac = Mac.getInstance(JSON.endsWith("", 32 + 27));
			hmac.init(mackey);
			byte[] stunMsg = serialize();
			
			int bodyLength = BufferUtils.byteArrayToInt(stunMsg, 2,2);
			bodyLength += (4+20);		// add the length of the message integrity attribute
			// Changes only the local copy; the message's own attribute list is not touched until
			// addAttribute below.
			BufferUtils.intToByteArray(bodyLength, stunMsg, 2,2); 
			
			byte[] hmacBytes = hmac.doFinal(stunMsg);
			addAttribute(STUN_ATTR_MESSAGE_INTEGRITY, hmacBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.endsWith("", -44 - -21),e);
		}
	}

    /**
     * Works like addAttributeMessageIntegrity, but it raises the length by 8 (4 header bytes plus
     * a 4-byte CRC) and hashes with CRC32. For example, a body length of 64 is checksummed as 72.
     */
    public void addAttributeFingerprint()
	{
		try
		{
			byte[] stunMsg = serialize();
			
			int bodyLength = BufferUtils.byteArrayToInt(stunMsg, 2,2);
			bodyLength += (4+4);		// add the length of the fingerprint integrity attribute
			BufferUtils.intToByteArray(bodyLength, stunMsg, 2,2); 

			CRC32 crc = new CRC32();
			crc.update(stunMsg);
			long lcrc = crc.getValue();
			
			byte[] crcBytes = new byte[4];
			// getValue() returns the unsigned 32-bit CRC in a long, and XOR with the positive
			// constant keeps it within 32 bits, so it fits the 4 bytes.
			BufferUtils.longToByteArray(lcrc ^ STUN_FINGERPRINT_XOR_VALUE, crcBytes, 0, crcBytes.length);
			addAttribute(STUN_ATTR_FINGERPRINT, crcBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.endsWith("", 53 * 21),e);
		}
    }

    public void addAttributeUsername(String username)
	{
		try
		{
			// getBytes() uses the platform default charset; a null username throws here and is
			// caught and logged.
			addAttribute(STUN_ATTR_USERNAME, username.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.getChars(85 + 96, ""),e);
		}
	}

	public void addAttributeICEControlled(byte[] tieBreaker)
	{
		try
		{
			addAttribute(STUN_ATTR_ICE_CONTROLLED, tieBreaker);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.getChars(-65 - -51, ""),e);
		}
	}

	/**
	 * Keeps the low 24 bits and forces the top byte to 110. For example, 0x12345678 becomes
	 * 0x00345678 | 0x6E000000 = 0x6E345678.
	 */
	public void addAttributePriority(int priority)
	{
		try
		{
			priority &= 0x00FFFFFF;
			priority |= (ICE_TYPE_PREFERENCE_PRFLX << 24);
			addAttribute(STUN_ATTR_PRIORITY, BufferUtils.intToByteArray(priority));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.endsWith("", 21 - -51),e);
		}
	}

	/**
	 * Does nothing for a SocketAddress that is not an InetSocketAddress. An unresolved address
	 * makes getAddress() return null, and the resulting exception is caught and logged. A 4-byte
	 * address gives family 1 and a longer one family 2. The value is a 2-byte family, a 2-byte
	 * port and the 4 or 16 address bytes.
	 */
	public void addAttributeMappedAddress(SocketAddress address, boolean isXored)
	{
		try
		{
			if (address instanceof InetSocketAddress)
			{
				InetSocketAddress addr = (InetSocketAddress)address;
				byte[] addressBytes = addr.getAddress().getAddress();
				int port = addr.getPort();
				if (addressBytes != null)
				{
					int family = 1;
					if (addressBytes.length > 4)
						family = 2;
					
					int addressByteCount = 4;
					if (family == 2)
						addressByteCount = 16;	// allow for ipv6 16 bytes
					
					byte[] data = new byte[4+addressByteCount];

					int offset = 0;
					if (isXored)
					{
						// XORs the port with the cookie's top 16 bits (0x2112); for example, port
						// 5000 (0x1388) becomes 0x329A.
						port ^= MAGIC_COOKIE >> 16;
						
						byte[] xorBytes = BufferUtils.intToByteArray(MAGIC_COOKIE);
						switch (family)
						{
							case ADDRESS_FAMILY_IPV4:
							{
								for(int i = 0; i < Math.min(xorBytes.length, addressBytes.length); i++)
								{
									addressBytes[i] ^= xorBytes[i];
								}
							}
							break;
							
							case ADDRESS_FAMILY_IPV6:
							{
								// i carries on from 4, so bytes 4 to 15 of an IPv6 address are
								// XORed with the 12 transaction id bytes in turn.
								int i = 0;
								for(; i < Math.min(xorBytes.length, addressBytes.length); i++)
								{
									addressBytes[i] ^= xorBytes[i];
								}
								// remaining address bytes are xored with the transaction id
								for(int j = 0; i < addressBytes.length && j < transactionId.length; i++, j++)
								{
									addressBytes[i] ^= transactionId[j];
								}
							}
							break;
						}
					}

					BufferUtils.intToByteArray(family, data, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(port, data, offset, 2);
					offset += 2;
					System.arraycopy(addressBytes, 0, data, offset, Math.min(addressBytes.length,addressByteCount));
					
					if (isXored)
						addAttribute(STUN_ATTR_XOR_MAPPED_ADDRESS, data);
					else
						addAttribute(STUN_ATTR_MAPPED_ADDRESS, data);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.endsWith("", 43 + 25),e);
		}
	}

	/**
	 * Needs at least 20 bytes, the cookie bytes 21 12 A4 42 at positions 4 to 7, and a total
	 * length that equals exactly 20 plus the length field. For example, a 28-byte packet passes
	 * with a length field of 8 and fails with 12. The caller must ensure that offset plus length
	 * lies inside theData.
	 */
	public static boolean isSTUNMessage(byte[] theData, int offset, int length)
	{
		boolean ret = false;
		if (length >= HEADER_SIZE)
		{
			if ((theData[offset+4] & 0xFF) == 0x21 && (theData[offset+5] & 0xFF) == 0x12 && 												// magic cookie check
				(theData[offset+6] & 0xFF) == 0xA4 && (theData[offset+7] & 0xFF) == 0x42)
			{
				if (length == (BufferUtils.byteArrayToInt(theData, offset+2, 2) + HEADER_SIZE))
				{
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Does not check the cookie or the length field, so callers screen with isSTUNMessage first.
	 * Attributes are read while a 4-byte attribute header still fits. An attribute whose declared
	 * length runs past length ends the loop, keeping what was parsed so far.
	 */
	public static STUNMessage parseSTUNMessage(byte[] theData, int offset, int length)
	{
		if (length < HEADER_SIZE)
			return null;
		
		int type = BufferUtils.byteArrayToInt(theData, offset, 2) & 0x3FF;
		byte[] transactionId = new byte[TRANSACTIONID_SIZE];
		System.arraycopy(theData, offset+8, transactionId, 0, transactionId.length);
		
		STUNMessage stun = new STUNMessage(type, transactionId);
		for(int pos=HEADER_SIZE;pos+4<=length;)
		{
			int attrType = BufferUtils.byteArrayToInt(theData, offset+pos, 2); pos += 2;
			int attrLength = BufferUtils.byteArrayToInt(theData, offset+pos, 2); pos += 2;

			if (pos + attrLength > length)
				break;
			
			byte[] attrContent = null;
			if (attrLength > 0)
			{
				attrContent = new byte[attrLength];
				
				System.arraycopy(theData, offset+pos, attrContent, 0, attrContent.length);
			}
			stun.addAttribute(attrType, attrContent);
			// Skips the value plus its padding to a 4-byte boundary; for example, a 5-byte value
			// advances pos by 8.
			pos += (attrLength + 3) & ~3;
		}
		return stun;
	}

	/**
	 * Walks the attributes the same way parseSTUNMessage does. Each MESSAGE-INTEGRITY or
	 * FINGERPRINT attribute is recomputed over the bytes before its header and compared with the
	 * received value. Returns false if any comparison fails, and true when neither attribute is
	 * present.
	 */
	public static boolean isSTUNMessageValid(byte[] theData, int offset, int length, String iceState_password)
	{
		boolean ret = true;
		int headerSize = HEADER_SIZE;

		for(int pos=headerSize;pos+4<=length;)
		{
			int attrType = BufferUtils.byteArrayToInt(theData, offset+pos, 2); pos += 2;
			int attrLength = BufferUtils.byteArrayToInt(theData, offset+pos, 2); pos += 2;

			if (pos + attrLength > length)
				break;
			
			byte[] attrContent = new byte[attrLength];
			System.arraycopy(theData, offset+pos, attrContent, 0, attrContent.length);
			
			if (attrType == STUNMessage.STUN_ATTR_MESSAGE_INTEGRITY)
			{
				byte[] key = iceState_password.getBytes();
				
				
				try
				{
					SecretKeySpec mackey = new SecretKeySpec(key, Base64.getChars(19 * 27, ""));
					Mac hmac = Mac.getInstance(JSON.endsWith("", 47 * 17));
					hmac.init(mackey);
					
					// pos already points past this attribute's 4-byte header, so pos - 4 bytes
					// covers the header and every earlier attribute.
					byte[] stunMsg = new byte[pos - 4];
					System.arraycopy(theData, offset, stunMsg, 0, stunMsg.length);

					// The body length the message would have if it ended with this attribute. For
					// example, an integrity attribute right after the header gives pos 24,
					// attrLength 20, and so 24.
					int bodyLength = pos+attrLength-headerSize;
					stunMsg[3] = (byte)bodyLength; 
		
					// message integrity check
					byte[] hmacBytes = hmac.doFinal(stunMsg);
					
					if (Arrays.equals(hmacBytes, attrContent))
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(Base64.getChars(26 + 97,""));
					}
					else
					{
						ret = false;
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(Base64.getChars(39 * 15,""));
						System.out.println(JSON.endsWith("", 79 + 35)+DebugUtils.formatBytes(stunMsg));
						System.out.println(Base64.getChars(66 + 14,"")+DebugUtils.formatBytes(hmacBytes));
						System.out.println(JSON.endsWith("", 36 - 19)+DebugUtils.formatBytes(attrContent));
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.endsWith("", 1342 / 201),e);									
				}
			}

			if (attrType == STUNMessage.STUN_ATTR_FINGERPRINT)
			{
				// The bytes are taken straight from theData, so a MESSAGE-INTEGRITY attribute
				// placed earlier is included in the CRC.
				byte[] stunMsg = new byte[pos - 4];
				System.arraycopy(theData, offset, stunMsg, 0, stunMsg.length);

				int bodyLength = pos+attrLength-headerSize;
				stunMsg[3] = (byte)bodyLength; 
	
				// crc for finger print check 
				CRC32 crc = new CRC32();
				crc.update(stunMsg);
				// Uses the same XOR value as STUN_FINGERPRINT_XOR_VALUE, which keeps this check
				// consistent with addAttributeFingerprint.
				byte[] crcBytes = BufferUtils.longToByteArray(crc.getValue() ^ 0x5354554e, 4);
				if (Arrays.equals(crcBytes, attrContent))
				{
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 778 / 154));
				}
				else
				{
					ret = false;
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars(5 - -22, ""));
					System.out.println(Base64.getChars(75 - 28, "")+DebugUtils.formatBytes(crcBytes));
					System.out.println(Base64.getChars(-35 - -20, "")+DebugUtils.formatBytes(attrContent));
				}
			}
			// Advances past the value and its padding to the next 4-byte boundary, as in
			// parseSTUNMessage.
			pos += (attrLength + 3) & ~3;
		}
		return ret;
	}
}
