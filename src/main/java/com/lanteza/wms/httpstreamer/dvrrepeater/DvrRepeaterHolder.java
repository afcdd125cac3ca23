/*
 * Carries one DVR repeater message and converts it to and from a framed byte form. A message is a
 * type code, a timecode, a sequence number, a stream name and a body that depends on the type: a
 * manifest, added entries, removal ranges, store state, a window size or text. serialize writes
 * the body with DataOutputStream, optionally transforms it whole through LiveRepeaterKey with the
 * primary key, then prefixes a 4-byte header of length, format version and flag; deserialize
 * reverses those steps into a fresh holder. With no primary key, each added manifest entry is
 * instead transformed on its own with the secondary key and an origin context, so both ends must
 * use the same keys. addEntriesToRepeaterHolders splits long entry lists across several holders.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
    private static final Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;

	/**
	 * Type codes. serialize writes the code as the first body byte and deserialize reads it back
	 * with readByte, so every code must fit in a signed byte and be the same on both ends.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	
	public static final int REPEATER_STATE_INFO = 7;
	
	public static final int REPEATER_INITIAL_MANIFEST_END = 8;
	public static final int REPEATER_DVR_STORE_INITIAL_ATTRIBUTES = 9;
	public static final int REPEATER_REMOVE_DVR_STORE = 10;
	
	public static final int REPEATER_MSG = 100;
	
	public static final String PING_MSG = "";
	
	/**
	 * Written and read with every body, but only deserialize ever assigns it, so holders built
	 * locally carry 0.
	 */
	private long timecode = 0;
	private long sequence = 0;
	
	// Repeater Data
	private int repeaterType = 0;
	private String repeaterMessage = null;
	private IDvrManifest manifest = null;
	/**
	 * Starts empty because serialize writes it with writeUTF, which throws on null. A null passed
	 * through a constructor therefore makes serialize log the error and return without header
	 * bytes.
	 */
	private String versionedStreamName = "";
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;
	private int dvrWindow = 0;
	
	/**
	 * Sent only with REPEATER_ADD_MANIFEST_ENTRIES, as a UTF string after the entries. serialize
	 * writes null as an empty string and deserialize turns an empty string back into null.
	 */
	private String originRepeaterContext;
	
	// Creates an empty message (e.g. for ping)
	public DvrRepeaterHolder()
	{
		this.versionedStreamName="";
	}
	
	public DvrRepeaterHolder(int repeatType, long sequence, String versionedStreamName)
	{
		this.repeaterType = repeatType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}
	
	public DvrRepeaterHolder(int repeatType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = repeatType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}
	
	/**
	 * Used for REPEATER_ADD_MANIFEST_ENTRIES. The list is kept by reference, so a subList handed
	 * in by addEntriesToRepeaterHolders stays a view of the caller's list.
	 */
	public DvrRepeaterHolder(int repeatType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries, String originRepeaterContext)
	{
		this.repeaterType = repeatType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
		this.originRepeaterContext = originRepeaterContext;
	}
	
	public DvrRepeaterHolder(int repeatType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeatType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}
	
	public DvrRepeaterHolder(int repeatType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this.repeaterType = repeatType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}
	
	/**
	 * Used for REPEATER_DVR_STORE_INITIAL_ATTRIBUTES, where serialize writes the window as its
	 * whole body.
	 */
	public DvrRepeaterHolder(int repeatType, long sequence, String versionedStreamName, int dvrWindow)
	{
		this.repeaterType = repeatType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.dvrWindow = dvrWindow;
	}
	
	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}

	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}
	
	/**
	 * Reads only the flag byte at offset + 3 and tests its low bit, the bit serialize sets in
	 * versionFlags. Input shorter than the 4-byte header is reported as not encrypted. An
	 * out-of-range offset is caught, logged and also reported as false.
	 */
	public static boolean sniffForEncryption(byte[] payload, int offset, int len)
	{
		boolean isEncrypted = false;
		
		try
		{
			// first 4 bytes
			//      [0.0] - 2 byte length
			//		[0.2] - version
			//		[0.3] - encryption-flag
			if(len < 4)
				return false;

			isEncrypted = ((payload[offset + 0x3] & 0x1) == 1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("",55 * 43),e);
			isEncrypted = false;
		}
		
		return isEncrypted;
	}
	
	
	/**
	 * Returns an empty holder (type 0) when len is below 4 or the declared length is too large,
	 * and returns null when any later read or decode step throws. Example: len 40 with a declared
	 * length of 39 is rejected, because only 38 bytes follow the 2-byte length field.
	 */
	public static DvrRepeaterHolder deserialize(byte[] payload, int offset, int len, String key, String secondaryKey)
	{
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder();
		
		// A non-empty primary key does two things: the whole body is decrypted with it, and the
		// added entries are then not decrypted one by one. The header flag does not decide this.
		boolean isEncrypted = !StringUtils.isEmpty(key);
		
		boolean isDeserializableEncrypted = false;
		
		// first 4 bytes
		//      [0.0] - 2 byte length
		//		[0.2] - version
		//		[0.3] - encryption-flag
		// [1.0-15] - payload
		try
		{
			if(len < 4)
				return repeaterHolder;

			int bufPos = 0;
			
			// Body length, as written by serialize's writeShort. The body starts after the full
			// 4-byte header.
			int msgLen = BufferUtils.byteArrayToInt(payload, offset + bufPos, 2);
			bufPos+=2;
			
			if(msgLen > len - bufPos)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(546/90,"")+msgLen+""+len);
				return repeaterHolder;
			}
			
			// Only versions above 1 carry the origin context after the added entries.
			int serialVersion = BufferUtils.byteArrayToInt(payload, offset + bufPos, 1);
			bufPos+=1;
			
			boolean isEncryptedFlag = ((payload[offset + bufPos] & 0x1) == 1);
			bufPos+=1;

			// Kept only to decide, in the catch block, whether a failure is logged.
			isDeserializableEncrypted = isEncryptedFlag;
			
			byte[] messagePayload = new byte[msgLen];
			
			System.arraycopy(payload, offset + bufPos, messagePayload, 0, msgLen);

			byte[] payloadArray = decryptPayload(messagePayload, key);
	
			ByteArrayInputStream bais = new ByteArrayInputStream(payloadArray);
			DataInputStream dis = new DataInputStream(bais);

			// readByte is signed, which is why type codes above 127 could not be told apart.
			repeaterHolder.repeaterType = dis.readByte();
			
			long timecode = dis.readLong();
			repeaterHolder.timecode = timecode;
			
			
			long sequence = dis.readLong();
			repeaterHolder.sequence = sequence;
			
			String versionedStreamName = dis.readUTF();
			
			repeaterHolder.versionedStreamName = versionedStreamName;

			// Types without a case here carry nothing past the common fields: start, end, reset,
			// initial-manifest-end, remove-store and unknown codes.
			switch (repeaterHolder.repeaterType)
			{
				case REPEATER_INITIAL_MANIFEST:
				{
					// A zero or negative length leaves manifest null. This matches serialize
					// writing 0 when it has no manifest.
					int manifestLength = dis.readInt();
					if(manifestLength > 0)
					{
						// The length is checked against the bytes still unread before any
						// allocation. A corrupt length therefore throws, and the method returns
						// null instead of allocating an oversized array.
						checkRemaining(dis, manifestLength, 1);
						byte[] manifestPayload = new byte[manifestLength];
						// After checkRemaining, the in-memory stream holds at least manifestLength
						// bytes, so this single read fills the whole array.
						dis.read(manifestPayload);
					
						repeaterHolder.manifest = new DvrInternalManifest();
						repeaterHolder.manifest.deserialize(manifestPayload);
					}
					break;
				}
				case REPEATER_STATE_INFO:
				{
					// A length-prefixed state blob, checked against the remaining bytes the same
					// way as the manifest.
					int stateLength = dis.readInt();
					if(stateLength > 0)
					{
						checkRemaining(dis, stateLength, 1);
						byte[] statePayload = new byte[stateLength];
						dis.read(statePayload);
					
						repeaterHolder.state = DvrStreamStoreState.deserialize(statePayload);
					}
					break;
				}
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
				{
					// A length-prefixed serialized range group, used to say which entries to
					// remove.
					int manifestEntriesLength = dis.readInt();
					if(manifestEntriesLength > 0)
					{
						checkRemaining(dis, manifestEntriesLength, 1);
						byte[] manifestEntriesPayload = new byte[manifestEntriesLength];
						dis.read(manifestEntriesPayload);
					
						repeaterHolder.entryRanges = new DvrManifestEntryRangeGroup();
						repeaterHolder.entryRanges.deserialize(manifestEntriesPayload);
					}
					break;
				}
				case REPEATER_ADD_MANIFEST_ENTRIES:
				{
					byte[][] entriesPayloadArray = null;
					
					// Entry count. A unit size of 4 requires at least 4 bytes per entry for its
					// length prefix; for example, 10 entries need 40 available bytes.
					int manifestEntriesSize = dis.readInt();				
					if(manifestEntriesSize > 0)
					{
						checkRemaining(dis, manifestEntriesSize, 4);
						entriesPayloadArray = new byte[manifestEntriesSize][];
						for(int i=0;i<manifestEntriesSize;i++)
						{
							// A length of 0, which serialize writes for a null entry, leaves this
							// slot null.
							int manifestEntryLength = dis.readInt();
							if(manifestEntryLength > 0)
							{
								checkRemaining(dis, manifestEntryLength, 1);
								entriesPayloadArray[i] = new byte[manifestEntryLength];
								
								dis.read(entriesPayloadArray[i]);
							}
						}
					}
					
					// serialize always writes version 2, so its own output always includes this
					// string.
					if(serialVersion > 1)
					{
						repeaterHolder.originRepeaterContext = dis.readUTF();
						if(repeaterHolder.originRepeaterContext != null && repeaterHolder.originRepeaterContext.length() <= 0)
							repeaterHolder.originRepeaterContext = null;
					}
					
					// Entries are decoded only after the origin context has been read, because the
					// per-entry secondary decryption needs that context.
					if(manifestEntriesSize > 0)
					{
						List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
						
						for(int i=0;i<manifestEntriesSize;i++)
						{
							// without a primary key each entry carries its own secondary encryption
							if(!isEncrypted)
								entriesPayloadArray[i] = decryptPayloadEx(entriesPayloadArray[i], secondaryKey, repeaterHolder.originRepeaterContext);
							
							entries.add(DvrManifestEntryFactory.deserialize(entriesPayloadArray[i]));							
						}
						repeaterHolder.manifestEntries = entries;
					}
					break;
				}
				case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
				{
					// The window is the whole body for this type.
					repeaterHolder.dvrWindow = dis.readInt();
					break;
				}
				case REPEATER_MSG:
				{
					repeaterHolder.repeaterMessage = dis.readUTF();
					break;
				}
			}
		}
		catch (Exception e)
		{
			// Failures on messages flagged as encrypted are not logged. In every case the caller
			// receives null.
			if(!isDeserializableEncrypted)
				WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(7*23,""),e);
			
			repeaterHolder = null;
		}
		
		return repeaterHolder;
	}
	
	/**
	 * Builds a REPEATER_MSG holder with sequence 0 and an empty stream name. The message must not
	 * be null, because serialize writes it with writeUTF.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(repeaterMessage);
		
		return holder;
	}
	
	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String repeaterMessage)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(repeaterMessage);
		holder.sequence = sequence;
		
		return holder;
	}

	/**
	 * Maximum number of entries per holder. The framed body length is stored in only 2 bytes, so
	 * each message's body has to stay within that range.
	 */
	private static final int MAX_ENTRIES_PER_MESSAGE = 100;
	/**
	 * Appends one ADD_MANIFEST_ENTRIES holder per slice of up to 100 entries. All slices share the
	 * same sequence and origin context. For example, 250 entries give the slices 0–100, 100–200
	 * and 200–250. Null or empty input adds nothing.
	 */
	public static void addEntriesToRepeaterHolders(String vsn, long sequence, List<DvrRepeaterHolder> repeatList, List<DvrManifestEntry> manifestEntries, String originRepeaterContext)
	{
		if(manifestEntries == null || manifestEntries.isEmpty())
			return;

		int total = manifestEntries.size();
		
		for(int index = 0; index < total; index+=MAX_ENTRIES_PER_MESSAGE)
		{
			int end = Math.min(index+MAX_ENTRIES_PER_MESSAGE, total);
			
			List<DvrManifestEntry> entriesInRange = manifestEntries.subList(index, end);
			repeatList.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, sequence, vsn, entriesInRange, originRepeaterContext));
		}		
	}
	
	/**
	 * Builds the layout deserialize reads and stores it in header, with hoffset 0 and hlen set to
	 * the full length. Any failure is logged, and the returned object then holds only timecode and
	 * type, with no header assigned.
	 */
	public DvrRepeaterHolderSerialized serialize(String key, String secondaryKey, String originContext)
	{
		DvrRepeaterHolderSerialized holderSerialized = new DvrRepeaterHolderSerialized();

		boolean isEncrypted = !StringUtils.isEmpty(key);
		
		holderSerialized.timecode = timecode;
		// Every case in the switch below replaces this with 9. Only REPEATER_RESET and unknown
		// codes keep their own value.
		holderSerialized.type = repeaterType;
		
		// first 4 bytes
		//      [0.0] - 2 byte length
		//		[0.2] - version
		//		[0.3] - encryption-flag
		// [1.0-15] - payload
		
		try
		{
			// Version 2 tells deserialize to read the origin context after the added entries.
			byte binaryFormatVersion = 2;
			
			// Its low bit is the flag tested by sniffForEncryption and deserialize.
			byte versionFlags = (byte)(0);
			if(!StringUtils.isEmpty(key))
				versionFlags = 1;
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeUTF(versionedStreamName);
			
			switch (repeaterType)
			{
				case REPEATER_START:
					holderSerialized.type = 9;
					break;
				case REPEATER_END:
					holderSerialized.type = 9;
					break;
				case REPEATER_INITIAL_MANIFEST:
				{
					holderSerialized.type = 9;
					if(manifest == null)
					{
						dos.writeInt(0);
						break;
					}
					byte[] manifestPayload = manifest.serialize(true);
					dos.writeInt(manifestPayload.length);
					dos.write(manifestPayload);
					break;
				}
				case REPEATER_ADD_MANIFEST_ENTRIES:
				{
					holderSerialized.type = 9;
					// A null or empty list is written as count 0, and the origin context string
					// still follows it. This keeps the layout deserialize expects for version 2.
					if(manifestEntries != null && !manifestEntries.isEmpty())
					{
						dos.writeInt(manifestEntries.size());
						for(DvrManifestEntry entry : manifestEntries)
						{
							if(entry == null)
							{
								dos.writeInt(0);
								continue;
							}
							
							byte[] entryPayload = entry.serialize();
							// With a primary key, the whole body is transformed later, so entries
							// go in as they are. Otherwise each entry is transformed with the
							// secondary key and the originContext argument.
							if(isEncrypted)
							{
								dos.writeInt(entryPayload.length);
								dos.write(entryPayload);
								continue;
							}
							
							// without a primary key each entry gets its own secondary encryption
							byte[] encryptedEntry = encryptPayloadEx(entryPayload, secondaryKey, originContext);
							dos.writeInt(encryptedEntry.length);
							dos.write(encryptedEntry);
						}
					}
					else
						dos.writeInt(0);
					
					// Writes the field, not the originContext argument used for the per-entry
					// transform.
					dos.writeUTF((originRepeaterContext == null) ? "" : originRepeaterContext);
					break;
				}
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
				{
					holderSerialized.type = 9;
					if(entryRanges == null)
					{
						dos.writeInt(0);
						break;
					}
					byte[] rangesPayload = entryRanges.serialize();
					dos.writeInt(rangesPayload.length);
					dos.write(rangesPayload);
					break;
				}
				case REPEATER_STATE_INFO:
				{
					holderSerialized.type = 9;
					// When there is no state, nothing is written, not even a length.
					if(state != null)
					{
						byte[] statePayload = state.serialize();
						dos.writeInt(statePayload.length);
						dos.write(statePayload);
					}
					break;
				}
				case REPEATER_INITIAL_MANIFEST_END:
					holderSerialized.type = 9;
					break;
				case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
					holderSerialized.type = 9;
					dos.writeInt(dvrWindow);
					break;
				case REPEATER_REMOVE_DVR_STORE:
					holderSerialized.type = 9;
					break;
				case REPEATER_MSG:
					holderSerialized.type = 9;
					dos.writeUTF(repeaterMessage);
					break;
			}
			
			// The body is transformed only after every type-specific field has been written, so
			// the length written below counts the transformed bytes.
			byte[] streamBytes = encryptStreamBytes(bos, key);
			
			ByteArrayOutputStream headerBos = new ByteArrayOutputStream();
			DataOutputStream headerDos = new DataOutputStream(headerBos);
			
			// writeShort keeps only the low 16 bits. A 70000-byte body, for example, would be
			// framed with the length 4464.
			headerDos.writeShort(streamBytes.length);
			headerDos.writeByte(binaryFormatVersion);
			headerDos.writeByte(versionFlags);
			headerDos.write(streamBytes);
			
			byte[] header = headerBos.toByteArray();
			int headerLength = header.length;
			
			holderSerialized.header = header;
			holderSerialized.hoffset = 0;
			holderSerialized.hlen = headerLength;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(53 - -52,""),e);
		}
		
		return holderSerialized;
	}

	/**
	 * Throws when count units of unitSize bytes would exceed what remains. Integer division rounds
	 * down: 11 bytes left with unitSize 4 allow at most 2 units. For the byte-array-backed streams
	 * used here, available() is the exact number of unread bytes.
	 */
	private static void checkRemaining(DataInputStream dis, int count, int unitSize) throws IOException
	{
		if(count > dis.available() / unitSize)
			throw new IOException("Length exceeds remaining data: " + count);
	}

	/**
	 * Applies the per-entry LiveRepeaterKey transform keyed by the secondary key and the origin
	 * context. decryptPayloadEx must receive the same pair to reverse it.
	 */
	private static byte[] encryptPayloadEx(byte[] payload, String key, String originContext)
	{
		byte[] keyBytes = null;
		
		keyBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(payload, key, originContext);

		return keyBytes;
	}
	
	private static byte[] decryptPayloadEx(byte[] payload, String key, String originContext)
	{
		byte[] keyBytes = null;
		
		keyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(payload, key, originContext); 
		
		return keyBytes;
	}
	
	/**
	 * An empty key leaves the body bytes as written. Otherwise the whole body goes through
	 * LiveRepeaterKey with the key, which decryptPayload reverses on the receiving side.
	 */
	private static byte[] encryptStreamBytes(ByteArrayOutputStream bos, String key)
	{
		byte[] streamBytes = null;
		
		if(!StringUtils.isEmpty(key))
			streamBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(bos.toByteArray(),key);
		else
			streamBytes = bos.toByteArray();
		
		return streamBytes;
	}
	
	/**
	 * An empty key returns the same array, not a copy.
	 */
	private static byte[] decryptPayload(byte[] payload, String key)
	{
		byte[] decryptedPayload = null;
		
		if(!StringUtils.isEmpty(key))
			decryptedPayload = LiveRepeaterKey.encryptionKeyToRepeaterKey(payload,key); 
		else
			decryptedPayload = payload;
		return decryptedPayload;
	}
	
	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public DvrStreamStoreState getState()
	{
		return state;
	}

	public int getDVRWindow()
	{
		return dvrWindow;
	}

	/**
	 * Maps each type constant to a display name and returns a fallback name for any other value.
	 * toString uses it.
	 */
	public static String repeaterTypeToString(int repeatType)
	{
		String name = 
			repeatType==REPEATER_START ? JSON.endsWith("",35 * 7) :
			repeatType==REPEATER_END ? Base64.getChars(277/52,"") :
			repeatType==REPEATER_RESET ? Base64.getChars(37 * 43, "") :
			repeatType==REPEATER_INITIAL_MANIFEST ? Base64.getChars(552/127,"") :
			repeatType==REPEATER_ADD_MANIFEST_ENTRIES ? JSON.endsWith("",17 * 57) :
			repeatType==REPEATER_REMOVE_MANIFEST_ENTRIES ? Base64.getChars(10 - -24, "") :
			repeatType==REPEATER_STATE_INFO  ? Base64.getChars(31 - 33, "") : 
			repeatType==REPEATER_INITIAL_MANIFEST_END ? Base64.getChars(29*7,"") :
			repeatType==REPEATER_DVR_STORE_INITIAL_ATTRIBUTES ? Base64.getChars(51*17,"") :
			repeatType==REPEATER_REMOVE_DVR_STORE ? JSON.endsWith("",52 + 65) :
			repeatType==REPEATER_MSG ? Base64.getChars(20+31,"") :
			Base64.getChars(148/38,"");
		return name;
		
	}
	
	/**
	 * Formats sequence, timecode, type name, message, stream name, entry count (0 when there is no
	 * list), window and origin context.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.getChars(27-4
		,""), sequence, timecode, repeaterTypeToString(repeaterType), repeaterMessage, this.versionedStreamName, (manifestEntries == null ? 0 : manifestEntries.size()), dvrWindow, originRepeaterContext);
	}

}
