/*
 * Holds a list of DvrRawChunkBlock and encodes them as one message. The message holds a version
 * byte (2), a flags byte whose low bit marks shared-secret encryption, the encryption method as a
 * length-prefixed string, a block count, and each block's bytes behind a length int. Reading takes
 * the method from the header, passes it to every block and appends each decoded block to the
 * current list. The list methods lock the holder, and getBlockList hands out the live list itself.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> loggerClass = DvrRawChunksHolder.class;
	
	/**
	 * setBlockList can replace this with null; getNumberChunks and serialize then treat it as
	 * empty.
	 */
	private List<DvrRawChunkBlock> blocks = new ArrayList<DvrRawChunkBlock>();
	
	public DvrRawChunksHolder()
	{
	}
	
	public synchronized void addChunk(DvrRawChunkBlock chunk)
	{
		blocks.add(chunk);
	}

	public synchronized List<DvrRawChunkBlock> getBlockList()
	{
		return blocks;
	}
	
	public synchronized void setBlockList(List<DvrRawChunkBlock> blocks)
	{
		this.blocks = blocks;
	}
	
	public synchronized int getNumberChunks()
	{
		int numberBlocks = 0;
		
		if(this.blocks == null)
			numberBlocks = 0;
		else
			numberBlocks = this.blocks.size();
		
		return numberBlocks;
	}
	
	public synchronized void serialize(DataOutputStream dos, String repeaterSharedSecret, String repeaterEncryptionKey, String repeaterEncryptionMethod)
	{
		try
		{
			byte encryptedBit = (byte)(!StringUtils.isEmpty(repeaterSharedSecret)?1:0);
			
			if(this.blocks != null && !this.blocks.isEmpty())
			{
				dos.writeByte(2); // Version
				dos.writeByte(encryptedBit);
				// Write the encryption method
				if(StringUtils.isEmpty(repeaterEncryptionMethod))
				{
					dos.writeShort(0);
				}
				else
				{
					dos.writeShort(repeaterEncryptionMethod.length());
					dos.writeBytes(repeaterEncryptionMethod);
				}
				dos.writeInt(this.blocks.size());
				
				for(DvrRawChunkBlock block : this.blocks)
				{
					// A block that yields no bytes, such as one with a negative index or a null
					// chunk, is written as length 0. The reader skips it, so the header count can
					// exceed the number of blocks recovered.
					byte[] blockPayload = block.serialize(repeaterSharedSecret, repeaterEncryptionKey, repeaterEncryptionMethod);
					
					if(blockPayload != null && blockPayload.length > 0)
					{
						dos.writeInt(blockPayload.length);
						dos.write(blockPayload);
					}
					else
					{
						dos.writeInt(0);
					}
				}
			
			}
			else
			{
				// An empty list still gets a full header with a count of 0. writeUTF("") writes
				// the same zero short as the empty-method branch above.
				dos.writeByte(2); // Version
				// Write a bit indicating if this is encrypted
				dos.writeByte(encryptedBit);
				// Write an empty encryption method
				dos.writeUTF("");
				dos.writeInt(0);
				
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(93-7, "")+this.blocks);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(47*27, ""), e);
		}
	}
	
	public byte[] serialize(String repeaterSharedSecret, String repeaterEncryptionKey, String repeaterEncryptionMethod)
	{
		ByteArrayOutputStream byteOutArr = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(byteOutArr);
		
		serialize(dos, repeaterSharedSecret, repeaterEncryptionKey, repeaterEncryptionMethod );
		
		return byteOutArr.toByteArray();
	}
	
	/**
	 * There is no method argument here; the encryption method is read from the message header
	 * instead.
	 */
	public void deserialize(byte[] serializedHolder, String repeaterSharedSecret, String repeaterEncryptionKey)
	{
		ByteArrayInputStream inputByteArray = new ByteArrayInputStream(serializedHolder);
		DataInputStream dis = new DataInputStream(inputByteArray);
		deserialize(dis, repeaterSharedSecret, repeaterEncryptionKey);
	}
	
	public void deserialize(DataInputStream dis, String repeaterSharedSecret, String repeaterEncryptionKey)
	{
		try
		{
			boolean isEncrypted = false;
			byte bitfield = 0;
			String repeaterEncryptionMethod = null;
			
			int version = (int)dis.readByte();
			// A version 1 message carries neither flags nor a method, so blocks are decoded
			// unencrypted with a null method.
			if(version > 1)
			{
				bitfield = dis.readByte();
				isEncrypted = (bitfield & 1) == 1;
				
				repeaterEncryptionMethod = dis.readUTF();
				if(repeaterEncryptionMethod != null && repeaterEncryptionMethod.length() <= 0)
					repeaterEncryptionMethod = null;
			}
			
			int numberOfBlocks =  dis.readInt();
			if(numberOfBlocks > 0)
			{
				int iBlock = 0;
				for(iBlock=0; iBlock < numberOfBlocks; iBlock++)
				{
					int blockByteLength = dis.readInt();
					// Zero-length entries are skipped. Decoded blocks are appended to the existing
					// list, so decoding twice into one holder accumulates blocks.
					if(blockByteLength > 0)
					{
						byte[] blockByteArray = readBlock(dis, blockByteLength);
						
						DvrRawChunkBlock chunkBlock = new DvrRawChunkBlock();
						chunkBlock.deserialize(blockByteArray, repeaterSharedSecret, repeaterEncryptionKey, repeaterEncryptionMethod);
						addChunk(chunkBlock);
					}
				}
			}
				
		}
		catch(Exception e)
		{
			// Blocks decoded before the failure stay in the list.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 736/227)+dis+"", e);
		}
	}

	/**
	 * Loops because a single read may return fewer bytes than asked, and hitting the end first
	 * throws EOFException. For example, a length of 150000 takes reads of up to 65536, 65536 and
	 * 18928 bytes.
	 */
	private static byte[] readBlock(DataInputStream dis, int length) throws IOException
	{
		byte[] buffer = new byte[Math.min(length, 65536)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
		int remaining = length;
		while(remaining > 0)
		{
			int read = dis.read(buffer, 0, Math.min(remaining, buffer.length));
			if(read < 0)
				throw new EOFException();
			out.write(buffer, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}
}
