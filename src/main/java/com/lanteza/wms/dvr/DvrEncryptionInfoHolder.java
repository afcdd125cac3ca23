/*
 * Holds a list of IDvrEncryptionInfo items and converts it to and from a binary form: a version
 * byte, an item count, then each item as an int length followed by its bytes. serialize writes
 * that form to a DataOutputStream or returns it as an array, and getSerializeSize predicts its
 * length. deserialize reads it back from bytes, Base64 text or a ByteBuffer, appending each item
 * that DvrEncryptionInfoFactory builds. Lookups by encryption type scan the list in order.
 * Exceptions on the write and read paths are logged and not rethrown.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder> logClass = DvrEncryptionInfoHolder.class;
	/**
	 * Starts empty and grows through the add methods and deserialize; setEncrypts replaces it with
	 * a new list.
	 */
	private List<IDvrEncryptionInfo>	encrypts = new ArrayList<IDvrEncryptionInfo>();

	public int size(){
		return CollectionUtils.size(encrypts);
	}

	public boolean isEmpty(){
		return CollectionUtils.isEmpty(encrypts);
	}

	/**
	 * Returns the first item whose encryption type equals drmType, or null when the list is empty
	 * or nothing matches; later items with the same type are never reached.
	 */
	public IDvrEncryptionInfo getEncryption(int drmType){

		if(this.encrypts != null && this.size() > 0){
			for(IDvrEncryptionInfo ei : this.encrypts){
				if(ei.getEncryptionType() == drmType){
					return ei;
				}
			}
		}
		return null;
	}

	public void setEncrypts(List<IDvrEncryptionInfo> encrypts){
		// Copies the given entries into a fresh list, so later changes to the caller's list do not
		// reach this holder, while the item objects themselves are shared.
		this.encrypts = new ArrayList<IDvrEncryptionInfo>();
		this.encrypts.addAll(encrypts);
	}

	public void addEncryption(IDvrEncryptionInfo encryptionInfo)
	{
		encrypts.add(encryptionInfo);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptionList)
	{
		encrypts.addAll(encryptionList);
	}

	/**
	 * Returns the live list, so changes made through it change this holder.
	 */
	public List<IDvrEncryptionInfo> getEncrypts(){
		return encrypts;
	}

	/**
	 * Example: two items whose getSerializeSize values are 10 and 20 give 1 + 4 header bytes plus
	 * (4 + 10) + (4 + 20), so 43. With no items the result is 0.
	 */
	public int getSerializeSize()
	{
		int serializeSize = 0;
		int size = CollectionUtils.size(encrypts);
		if(size > 0){
			//version(byte)+size
			serializeSize += 1 + Integer.SIZE / Byte.SIZE;

			//item-byte length(int)+ item bytes
			for(IDvrEncryptionInfo ei : encrypts)
			{
				serializeSize += (Integer.SIZE/Byte.SIZE) + ei.getSerializeSize();
			}
		}
		return serializeSize;
	}

	public void serialize(DataOutputStream dos)
	{
		byte[] bufSerialized = null;
		try
		{
			//byte version
			dos.writeByte(1);

			int size = CollectionUtils.size(encrypts);
			//number of encryptions
			dos.writeInt(size);

			if (size > 0)
			{
				for (IDvrEncryptionInfo ei : encrypts)
				{
					bufSerialized = ei.serialize();
					// A null item still writes a 0 length, so the count written above stays in
					// step with the entries that follow; deserialize skips such entries.
					if (bufSerialized != null)
					{
						//length of the serialized information
						dos.writeInt(bufSerialized.length);

						//serialized information
						dos.write(bufSerialized);
					}
					else
					{
						// we save a '0' length as it should have some byte information
						dos.writeInt(0);
					}
				}
			}

		}
		catch(Exception ex)
		{
			// The exception ends the loop, leaving whatever was already written in the stream.
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(-51 - -8, ""), ex);
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos);
		return baos.toByteArray();
	}

	public void deserializeBase64(String s)
	{
		try
		{
			if (StringUtils.isEmpty(s))
				return;

			// Empty text or an empty decoded array leaves the holder unchanged.
			byte[] c = Base64.decode(s);
			if (ArrayUtils.isEmpty(c))
				return;

			deserialize(c);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -65 - -21), ex);
		}
	}

	public void deserialize(byte[] b)
	{
		deserialize(ByteBuffer.wrap(b));
	}

	public void deserialize(ByteBuffer bb)
	{
		byte[] bEncryptionInfo = null;

		try
		{
			//version
			byte objectVersion = bb.get();
			// The version byte is read only to move past it; its value does not change how the
			// rest is parsed.
			int size = bb.getInt();

			if (size > 0)
			{
				int itemSize = 0;
				for (int i=0; i<size; i++)
				{
					// An entry with a length of 0 or below is skipped without reading any further
					// bytes for it.
					itemSize = bb.getInt();
					if (itemSize > 0)
					{
						bEncryptionInfo = new byte[itemSize];
						bb.get(bEncryptionInfo, 0, bEncryptionInfo.length);
						IDvrEncryptionInfo ei = DvrEncryptionInfoFactory.deserialize(bEncryptionInfo);

						// Items are appended, so deserializing into a holder that already has
						// items keeps the old ones; items the factory returns as null are dropped.
						if (ei != null)
							addEncryption(ei);
					}
				}
			}
		}
		catch(Exception ex)
		{
			// If the buffer runs short, the items read before the failure stay in the holder.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 58 + 114) + bb.capacity() + "" + bb.position() + JSON.endsWith("", 771 / 254), ex);
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.getChars(662 / 131, ""),
				JSON.endsWith("", 9 + 56),
				CollectionUtils.size(encrypts),
				 encrypts);
	}

}
