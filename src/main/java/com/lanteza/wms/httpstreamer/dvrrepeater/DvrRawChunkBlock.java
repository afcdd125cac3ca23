/*
 * Encodes one DVR chunk, with its index and type, as a versioned binary block and reads it back.
 * The layout is a version byte (2), a flags byte whose low bit marks shared-secret encryption, the
 * index and type as ints, a payload length int, and the chunk bytes passed through
 * LiveRepeaterKey. When a shared secret is present it selects the key conversion; otherwise the
 * encryption key and method are used. Reading also accepts version 1 blocks, which have no flags
 * byte.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> loggerClass = DvrRawChunkBlock.class;
	
	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}

	/**
	 * The -1 defaults mark an unset block, and serialize writes nothing until both fields are
	 * non-negative and a chunk is set.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk;
	
	public DvrRawChunkBlock()
	{
		
	}
	
	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}

	/**
	 * When that precondition fails, only a warning is logged, so the byte-array overload below
	 * returns an empty array.
	 */
	public void serialize(DataOutputStream dos, String repeaterSharedSecret, String repeaterEncryptionKey, String repeaterEncryptionMethod )
	{
		try
		{
			if(index >= 0 && type >= 0 && chunk != null)
			{
				dos.writeByte(2); // Write the version
				// Write a bit indicating if this is encrypted
				dos.writeByte((byte)(!StringUtils.isEmpty(repeaterSharedSecret)?1:0));

				dos.writeInt(index);
				dos.writeInt(type);
			
				byte[] originalData = chunk.serialize(false);
				// A null or empty chunk payload is written as length 0, and the reader then leaves
				// chunk unset.
				if(originalData != null && originalData.length > 0)
				{
					// Writer and reader must agree on whether a shared secret is set, because that
					// choice picks which LiveRepeaterKey conversion is applied.
					byte[] keyedData = toRepeaterKey(originalData, repeaterSharedSecret, repeaterEncryptionKey, repeaterEncryptionMethod);
					dos.writeInt(keyedData.length);
					dos.write(keyedData);
				}
				else
					dos.writeInt(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", -12-19)+index+JSON.endsWith("", 282/51)+type+JSON.endsWith("", 125-65)+chunk);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(826/178, ""), e);
		}
	}
	
	public byte[] serialize(String repeaterSharedSecret, String repeaterEncryptionKey, String repeaterEncryptionMethod)
	{
		ByteArrayOutputStream byteOutArr = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(byteOutArr);
		
		serialize(dos, repeaterSharedSecret, repeaterEncryptionKey, repeaterEncryptionMethod );
		
		return byteOutArr.toByteArray();
	}
	
	public void deserialize(byte[] serializedHolder, String repeaterSharedSecret, String repeaterEncryptionKey, String repeaterEncryptionMethod)
	{
		ByteBuffer byteBuffer = ByteBuffer.wrap(serializedHolder);
		deserialize(byteBuffer, repeaterSharedSecret, repeaterEncryptionKey, repeaterEncryptionMethod);
	}
	
	public void deserialize(ByteBuffer byteBuffer, String repeaterSharedSecret, String repeaterEncryptionKey, String repeaterEncryptionMethod)
	{
		try
		{
			boolean isEncrypted = false;
			int version = 0;
			byte bitfield = 0;

			// A version 1 block has no flags byte, so isEncrypted stays false and the next read is
			// the index.
			version = byteBuffer.get();
			if(version > 1)
			{
				bitfield = byteBuffer.get();
				isEncrypted = (bitfield & 1) == 1;
			}
			
			index = byteBuffer.getInt();
			type = byteBuffer.getInt();

			int dataLen =  byteBuffer.getInt();
			if(dataLen > 0)
			{
				// The length is checked before allocating. For example, a dataLen of 500 with 200
				// bytes left throws, the exception is caught below, and index and type stay set
				// while chunk is not.
				if(dataLen > byteBuffer.remaining())
					throw new BufferUnderflowException();

				byte[] dataArr = new byte[dataLen];
				byteBuffer.get(dataArr, 0, dataLen);
				
				// for some reason we have a key but the data wasn't encrypted
				if(!StringUtils.isEmpty(repeaterSharedSecret) && !isEncrypted)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(7*59, ""));
				}
				// we don't have a key but the data was encrypted
				else if(StringUtils.isEmpty(repeaterSharedSecret) && isEncrypted)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 99+106));
				}

				dataArr = toEncryptionKey(dataArr, repeaterSharedSecret, repeaterEncryptionKey, repeaterEncryptionMethod);

				chunk = new DvrChunk();
				chunk.deserialize(dataArr);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(178/57, "")+byteBuffer.capacity()+""+byteBuffer.position()+"", e);
		}
	}
	
	/**
	 * Reverses toRepeaterKey using the same rule, the shared secret first and otherwise the
	 * encryption key and method.
	 */
	private static byte[] toEncryptionKey(byte[] data, String repeaterSharedSecret, String repeaterEncryptionKey, String repeaterEncryptionMethod)
	{
		byte[] encryptedRepeaterData = null;
		
		if(!StringUtils.isEmpty(repeaterSharedSecret))
		{
			encryptedRepeaterData = LiveRepeaterKey.repeaterKeyToEncryptionKey(data, repeaterSharedSecret);
		}
		else
		{
			encryptedRepeaterData = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(data, repeaterEncryptionKey, repeaterEncryptionMethod);
		}
		
		return encryptedRepeaterData;
	}
	
	private static byte[] toRepeaterKey(byte[] data, String repeaterSharedSecret, String repeaterEncryptionKey, String repeaterEncryptionMethod )
	{
		byte[] encryptedRepeaterData = null;
		
		if(!StringUtils.isEmpty(repeaterSharedSecret))
		{
			encryptedRepeaterData = LiveRepeaterKey.encryptionKeyToRepeaterKey(data, repeaterSharedSecret);
		}
		else
		{
			encryptedRepeaterData = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(data, repeaterEncryptionKey, repeaterEncryptionMethod);
		}
		
		return encryptedRepeaterData;
	}
	

	@Override
	public String toString()
	{
		return String.format(Base64.getChars(247/42, ""), index, type, chunk);
	}
	
}
