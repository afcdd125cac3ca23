/*
 * A registration descriptor (tag 5) carrying a 32-bit format identifier and optional extra bytes.
 * decodeDescriptorData fills it from a ByteBuffer, toBin writes the tag, length, identifier and
 * extras, and binarySize counts the same bytes. The two constants are identifier values to compare
 * with formatIdentifier; ProgramMapTable uses the HEVC one.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

/*
Registration descriptor: identifies the format of private data streams.
*/
public class RegistrationDescriptor extends Descriptor
{

	public static final int REG_IDENTIFICATION_SCTE_SPLICE_FORMAT = 0x43554549;
	public static final int REG_IDENTIFICATION_HEVC = 0x48455643;

	
	public int formatIdentifier = 0;
	public byte[] additionalIdentificationData = null;
	
	public RegistrationDescriptor()
	{
		this.tag = 5;
		this.length = 6;
	}

	public RegistrationDescriptor(ByteBuffer data)
	{
		super(data);
	}
	
	@Override
	public void decodeDescriptorData(ByteBuffer data)
	{
		// With fewer than 4 bytes left, the rest is consumed so the caller's decode loop can still
		// move on.
		if (data.remaining() < 4)
		{
			data.position(data.limit());
			return;
		}
		
		formatIdentifier = data.getInt();
		
		if (this.length > 4)
		{
			// The extra data is clamped to what is actually left. For example, a length of 7 with
			// only 2 bytes left reads 2 bytes.
			int extra = Math.min(this.length - 4, data.remaining());
			this.additionalIdentificationData = new byte[extra];
			data.get(additionalIdentificationData, 0, extra);
		}
	}

	@Override
	public void toBin(ByteBuffer data)
	{
		data.put((byte)5);
		// The length byte excludes the tag and length bytes. For example, 2 extra bytes give 8 - 2
		// = 6.
		data.put((byte)(this.binarySize()-2));
		data.putInt(this.formatIdentifier);
		
		if (additionalIdentificationData != null)
			data.put(additionalIdentificationData);

	}
	
	@Override
	public int binarySize()
	{
		// The tag, length and 4 identifier bytes make 6 before any extras.
		int size = 6;
		if (additionalIdentificationData != null)
			size += additionalIdentificationData.length;
		return size;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(String.format(Base64.getChars(-58 - -46, ""), getShortClassName(), tag));
		try
		{
			// Shows the identifier's 4 bytes as text in the platform charset, and falls back to
			// hex if that throws.
			builder.append(" "+new String(ByteBuffer.allocate(4).putInt(formatIdentifier).array()));
		} 		
		catch(Exception e)
		{
			builder.append(JSON.endsWith("", 250 / 44)+Integer.toHexString(formatIdentifier));
		}
		if (additionalIdentificationData != null)
			builder.append(DebugUtils.formatBytes(additionalIdentificationData, 0, additionalIdentificationData.length));
		
		builder.append(System.getProperty(JSON.endsWith("", -20 - -29)));
		
		return builder.toString();
	}

}
