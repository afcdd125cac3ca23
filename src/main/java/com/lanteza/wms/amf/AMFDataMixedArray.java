/*
 * Reads and writes an AMF mixed array: string-keyed members kept in the inherited members map,
 * with their order kept in the order list, where the keys "0", "1", ... stand for indexed
 * elements. The context decides the format: in AMF3 the dense indexed run and the named entries
 * are kept apart, while in AMF0 every key is written as a name followed by a value. The context is
 * also used to register this array and to look up back-references to it. Both the type code 8 set
 * in the constructors and the context's isAMF0 result pick which branch runs.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
	
	public AMFDataMixedArray()
	{
		super();
		type = 8;
	}
	
	public AMFDataMixedArray(byte[] buffer) {
		super();
		type = 8;
		deserialize(ByteBuffer.wrap(buffer));
	}

	
	public AMFDataMixedArray(byte[] buffer, int offset, int len) {
		super();
		type = 8;
		deserialize(ByteBuffer.wrap(buffer, offset, len));
	}

	
	public AMFDataMixedArray(ByteBuffer in)
	{
		super();
		type = 8;
		deserialize(in);
	}
	
	public AMFDataMixedArray(ByteBuffer in,AMFDataContextDeserialize context)
	{
		super();
		type = 8;
		deserialize(in,context);
	}

	@Override
	public void deserialize(ByteBuffer in)
	{
		deserialize(in, AMFData.createContextDeserialize());
	}
	
	@Override
	public void deserialize(ByteBuffer in, AMFDataContextDeserialize context)
	{
		try {
			if(!context.isAMF0())
	        {
	        	// AMF3 input
	        	
	            int header = (context.isIntData()) ? context.clearIntData() : AMF3Utils.deserializeInt(in);
	            if ((header & 1) == 0)
	            {
	                WMSLoggerFactory.getLogger(AMFDataObj.class).error(JSON.endsWith("", -36 - 8));
	            }
	            int elems = header >> 1;
				
				// Registered before its members are read.
				context.addObject(this);
				String key;

				// Deserialize associative elements
				while ((key = AMF3Utils.deserializeString(in, context)).length() != 0)
				{
					AMFData inner = deserializeInnerObject(in, context);
					if (inner != null)
					{
						members.put(key,inner);
						order.remove(key);
						order.add(key);
					}
				}

				// Fill in the indexed elements
				for (int i = 0; i < elems; i++)
				{
					AMFData inner = deserializeInnerObject(in, context);
					if (inner != null)
					{
						key =  new String(""+i);
						members.put(key,inner);
						order.remove(key);
						order.add(i,key);
					}
				}
				
				return;
	        }
			
			// AMF0 input
			
			context.addObject(this);
			in.getInt(); // element count is ignored
			
			// Three bytes is the least a further entry can take: a two-byte key length and one
			// value byte.
			while (in.remaining() >= 3)
	        {
				String key = null;
	            int keySize = BufferUtils.getUnsignedShort(in);
	            
	            // A zero length that is followed by the end marker ends the array; a zero length
	            // without it is read as an empty key.
	            if ((keySize == 0) && isObjEnd(in, context)) {
	                break;
	            }
	            
	            if (keySize > 0)
	            {
	                byte[] keyBytes = new byte[keySize];
	                in.get(keyBytes);
	                key = new String(keyBytes, Base64.getChars(676 / 217, ""));
	            }
	            else
	            {
	                key = new String();
	            }
	            
	            AMFData inner = deserializeInnerObject(in, context);
	            if (inner != null){
					members.put(key,inner);
					order.add(key);
				} else {
					WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.endsWith("", -15 - 45));
				}
	        }
		} 
		catch (Exception e)
		{
			// Read errors are logged with the buffer capacity and position, and the entries parsed
			// so far are kept.
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.getChars(39 + 44, "")+in.capacity() + "" +in.position() + JSON.endsWith("", 43 - -16),e);
		}		
	}

	@Override
	public void serialize(DataOutputStream servermsg)
	{
		serialize(servermsg, AMFData.createContextSerialize(0));
	}

	@Override
	public void serialize(DataOutputStream servermsg, int inheritedObjectEncoding)
	{
		serialize(servermsg, AMFData.createContextSerialize(inheritedObjectEncoding));
	}
	
	@Override
	public void serialize(DataOutputStream servermsg, AMFDataContextSerialize context)
	{
		try
		{
	        if(!context.isAMF0())
	        {
	        	servermsg.write(9);

				// A negative result means the array has not been written yet in this context;
				// otherwise only a back-reference is sent.
				int reference = context.getObjectReference(this);
				if (reference < 0)
				{
					List<String> dense = new ArrayList<String>(order);
					int denseLen = 0;
					// Counts the unbroken run of keys "0", "1", ... starting at "0" and removes
					// them from the copy. Example: order [0,1,3,a] gives denseLen 2 and leaves
					// [3,a], so "3" is sent as a named entry. The header is then (2 << 1) | 1 = 5.
					for(int i = 0, denseLenMax = dense.size(); i < denseLenMax; i++, denseLen++)
					{
						String keyi = new String(""+i);
						if (!dense.contains(keyi))
							break;
						dense.remove(keyi);
					}
					
					AMF3Utils.serializeInt(servermsg, (denseLen << 1) | 1);
	
					for(Iterator<String> i = dense.iterator(); i.hasNext();)
					{
						String key = i.next();
						context.writeString(servermsg, key);
						AMFData item = members.get(key);
						item.serialize(servermsg, context);
					}
					
					AMF3Utils.serializeZeroLengthString(servermsg);
	
					// Serialize elements
					for (int i = 0; i < denseLen; i++)
					{
						String keyi = new String(""+i);
						AMFData item = members.get(keyi);
						item.serialize(servermsg, context);
					}
				}
				else
				{
					// The low bit is left at 0 to mark a reference.
					AMF3Utils.serializeInt(servermsg, (reference << 1));
				}
	        }
	        else
	        {
	        	servermsg.write(8);
	        	
	        	// The count written is one past the highest numeric key, or zero if there is none
	        	boolean numKeys = false;
	        	int maxIdx = 0;
				for(Iterator<String> i = order.iterator(); i.hasNext();)
				{
					String key = i.next();
					try {
						int keyIdx = Integer.parseInt(key);
						if ( keyIdx > maxIdx)
							maxIdx = keyIdx;
						numKeys = true;
					}
					catch(Exception e)
					{}
				}
				if (numKeys)
				{
					maxIdx++;
				}
				 
				servermsg.writeInt(maxIdx);
				
				for(Iterator<String> i = order.iterator(); i.hasNext();)
	            {
	            	String key = i.next();
	                // writeUTF writes a two-byte length and then the key, which matches what the
	                // AMF0 reader expects.
	                servermsg.writeUTF(key);
	                AMFData item = members.get(key);
					item.serialize(servermsg, context);
	            }
				// An empty key followed by byte 9 closes the array, which is what isObjEnd looks
				// for when reading.
				servermsg.writeShort(0);
	        	servermsg.write(9);
	        	
	        }			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.getChars(59 * 55, ""),e);
		}		
	}
	
	@Override
	public String toString()
    {
        StringBuffer ret = new StringBuffer();
        ret.append(Base64.getChars(-6 - 63, ""));
        int count = 0;
        for (Iterator i = order.iterator(); i.hasNext();)
        {
        	String key = (String) i.next();
            AMFData item = members.get(key);
            if (count++ > 0)
	            ret.append(JSON.endsWith("", 45 + 15));
			// Values with type 2, 11, 15 or 34 are written with a different separator than the
			// other types.
			switch (item.getType())
			{
				case 2:
				case 11:
				case 15:
				case 34:
					ret.append(""+key + Base64.getChars(57 * 9, "") + item.toString() + "");
					break;
				default:
		            ret.append(""+key + Base64.getChars(61 * 33, "") +item.toString());
					break;
			}

        }

        ret.append("");
        return ret.toString();
    }

}
