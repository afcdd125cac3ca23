/*
 * Holds an ordered list of AMF values and converts it to and from a byte stream, with type code
 * 10. Values are added, inserted, replaced or read by index; the typed getters go through get and
 * give a default value when the index is past the end. deserialize reads items one after another
 * until the buffer is used up. serialize writes them back in list order, optionally after some
 * preamble bytes, and may write a switch byte before items that need the target encoding. The
 * context's object encoding is reset to 0 after every item on both paths, so no item inherits the
 * encoding chosen for the one before it.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{
	/**
	 * Raw list of AMFData elements, in wire order; getValue hands out this same list.
	 */
	private List items;
    
    public AMFDataList()
	{
    	super();
    	items = new ArrayList();
    	type = 10;
	}
	
	public AMFDataList(byte[] buffer) {
		super();
		items = new ArrayList();
		type = 10;
		deserialize(ByteBuffer.wrap(buffer));
	}

	public AMFDataList(byte[] buffer, int offset, int len) {
		super();
		items = new ArrayList();
		type = 10;
		deserialize(ByteBuffer.wrap(buffer, offset, len));
	}

	public AMFDataList(ByteBuffer buffer)
	{
		super();
    	items = new ArrayList();
    	type = 10;
		deserialize(buffer);
	}

	public AMFDataList(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		super();
		items = new ArrayList();
		type = 10;
		deserialize(buffer, context);
	}

	/**
	 * An index at or past the end gives null instead of an exception; a negative index still
	 * reaches List.remove and throws.
	 */
	public AMFData remove(int index)
    {
    	if (index < items.size())
    		return (AMFData) items.remove(index);
    	else
    		return null;
    }

	public int size()
	{
		return items.size();
	}

	public void add(AMFData item)
    {
        items.add(item);
    }

	public void add(String s)
    {
        items.add(new AMFDataItem(s));
    }    
    
	public void add(double n)
    {
        items.add(new AMFDataItem(n));
    }    

	public void add(int n)
    {
        items.add(new AMFDataItem(n));
    }    
    
	public void add(long n)
    {
        items.add(new AMFDataItem(n));
    }    

	public void add(Date d)
    {
        items.add(new AMFDataItem(d));
    }    

	public void add(boolean b)
    {
        items.add(new AMFDataItem(b));
    }    

	public void add(int index, AMFData item)
    {
        items.add(index,item);
    }

	public void add(int index, String s)
    {
		items.add(index,new AMFDataItem(s));
    }    
    
	public void add(int index, double n)
    {
		items.add(index,new AMFDataItem(n));
    }    

	public void add(int index, int n)
    {
		items.add(index,new AMFDataItem(n));
    }    
    
	public void add(int index, long n)
    {
		items.add(index,new AMFDataItem(n));
    }    

	public void add(int index, Date d)
    {
		items.add(index,new AMFDataItem(d));
    }    

	public void add(int index, boolean b)
    {
		items.add(index,new AMFDataItem(b));
    }    

	public void set(int index, AMFData item)
    {
        items.set(index,item);
    }

	public void set(int index, String s)
    {
		items.set(index,new AMFDataItem(s));
    }    
    
	public void set(int index, double n)
    {
		items.set(index,new AMFDataItem(n));
    }    

	public void set(int index, int n)
    {
		items.set(index,new AMFDataItem(n));
    }    
    
	public void set(int index, long n)
    {
		items.set(index,new AMFDataItem(n));
    }    

	public void set(int index, Date d)
    {
		items.set(index,new AMFDataItem(d));
    }    

	public void set(int index, boolean b)
    {
		items.set(index,new AMFDataItem(b));
    }    

	/**
	 * Returns -1 when the index is past the end or the slot holds null; any exception, such as one
	 * from a negative index, is logged and also gives -1.
	 */
	public int getType(int index)
	{
		try
		{
			if (index >= items.size())
				return -1;
			
			AMFData itemData = (AMFData) items.get(index);
			if (itemData == null)
				return -1;

			return itemData.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.getChars(819 / 189, ""),e);
			return -1;
		}
	}
	
	/**
	 * Same bounds handling as getType: null past the end or after a logged exception.
	 */
	public AMFData get(int index)
	{
		try
		{
			if (index >= items.size())
				return null;
			
			return (AMFData) items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.endsWith("", 101 + 12),e);
			return null;
		}
	}
	
    public String getString(int index)
    {
        // The slot is cast to AMFDataItem, so the scalar getters expect plain items rather than
        // lists or objects; each one gives its default (null, 0 or false) when get returns null.
        AMFDataItem item =  (AMFDataItem) get(index);
        String ret = null;
        if(item != null)
        {
            ret = item.toString();
        }
        return ret;
    }

    public int getInt(int index)
    {
        AMFDataItem item =  (AMFDataItem) get(index);
        int ret = 0;
        if(item != null)
        {
            ret = item.intValue();
        }
        return ret;
    }

    public long getLong(int index)
    {
        AMFDataItem item =  (AMFDataItem) get(index);
        long ret = 0;
        if(item != null)
        {
            ret = item.longValue();
        }
        return ret;
    }
    
    public double getDouble(int index)
    {
        AMFDataItem item =  (AMFDataItem) get(index);
        double ret = 0.0;
        if(item != null)
        {
            ret = item.doubleValue();
        }
        return ret;
    }

    public float getFloat(int index)
    {
        AMFDataItem item =  (AMFDataItem) get(index);
        float ret = (float)0.0;
        if(item != null)
        {
            ret = item.floatValue();
        }
        return ret;
    }

    public short getShort(int index)
    {
        AMFDataItem item =  (AMFDataItem) get(index);
        short ret = 0;
        if(item != null)
        {
            ret = item.shortValue();
        }
        return ret;
    }

    public byte getByte(int index)
    {
        AMFDataItem item =  (AMFDataItem) get(index);
        byte ret = 0;
        if(item != null)
        {
            ret = item.byteValue();
        }
        return ret;
    }

    public boolean getBoolean(int index)
    {
        AMFDataItem item =  (AMFDataItem) get(index);
        boolean ret = false;
        if(item != null)
        {
            ret = item.booleanValue();
        }
        return ret;
    }

    public Date getDate(int index)
    {
        AMFDataItem item =  (AMFDataItem) get(index);
        Date ret = null;
        if(item != null)
        {
            // A non-null item gives a Date only when its type is DATA_TYPE_DATE; any other type
            // gives null.
            if (item.getType() == AMFData.DATA_TYPE_DATE)
            	ret = (Date)item.getValue();
        }
        return ret;
    }

    public AMFDataObj getObject(int index)
    {
    	return (AMFDataObj)get(index);
    }
    
	@Override
	public void deserialize(ByteBuffer in)
	{
		deserialize(in,AMFData.createContextDeserialize());
	}
	
	/**
	 * Each item's deserializer is left to advance the buffer; the loop ends once nothing remains.
	 */
	@Override
	public void deserialize(ByteBuffer in, AMFDataContextDeserialize context)
	{
		try
		{
			while(in.hasRemaining())
			{
				AMFData item = deserializeInnerObject(in, context);
				// A null item is logged and skipped, so the list can end up shorter than the
				// number of encoded values.
				if (item != null)
					items.add(item);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.getChars(8 - -29, ""));
				// Resets the encoding so the next top-level item is read from encoding 0.
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// An exception stops reading; items read before it are kept, and the log records the
			// buffer position and limit.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(JSON.endsWith("", 1265 / 199)+in.position()+""+in.limit()+Base64.getChars(46 + 54, ""),e);
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.getChars(1264 / 193, "")+DebugUtils.formatBytes(in.array())+JSON.endsWith("", 526 / 132));
		}
		
	}
	
	@Override
	public void serialize(DataOutputStream servermsg)
	{
		serialize(servermsg, AMFData.createContextSerialize(0), null);
	}

	@Override
	public void serialize(DataOutputStream servermsg, int inheritedObjectEncoding)
	{
		serialize(servermsg,AMFData.createContextSerialize(inheritedObjectEncoding), null);
	}

	@Override
	public void serialize(DataOutputStream servermsg, AMFDataContextSerialize context)
	{
		serialize(servermsg, context, null);
	}
	
	/**
	 * Writes into the caller's stream; on an exception the error is logged and the bytes already
	 * written stay in the stream.
	 */
	public void serialize(DataOutputStream servermsg, AMFDataContextSerialize context, byte[] preambleData)
	{
		try
		{
			if (preambleData != null)
			{
				servermsg.write(preambleData);
			}

			// The switch is checked for each item because the encoding goes back to 0 after every
			// item. For example, with target 3 and two items that both trigger the switch, byte 17
			// is written twice, once before each item.
			int targetObjectEncoding = context.getTargetEncoding();
			
			for(int i = 0; i < items.size(); i++)
			{
				AMFData item = (AMFData) items.get(i);
				
				// switch the stream to AMF3 before an item that needs it
				if (context.getObjectEncoding() < targetObjectEncoding && triggerAMF3Switch(item))
				{
					servermsg.write(17);
					context.setObjectEncoding(targetObjectEncoding);
				}
				
				item.serialize(servermsg,context);
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.getChars(41 * 35, ""),e);
		}
		
	}
	
	@Override
	public byte[] serialize()
    {
        return serialize(AMFData.createContextSerialize(0));
    }

    @Override
    public byte[] serialize(int inheritedObjectEncoding)
    {
    	return serialize(AMFData.createContextSerialize(inheritedObjectEncoding));
    }

    @Override
    public byte[] serialize(AMFDataContextSerialize context)
    {
    	 return serialize(context, null);
    }
    
    /**
     * Builds the output in memory; if serialization fails part-way, the bytes written before the
     * failure are still returned.
     */
    public byte[] serialize(AMFDataContextSerialize context, byte[] preambleData)
    {
    	 ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream servermsg = new DataOutputStream(out);
         serialize(servermsg, context, preambleData);
         return out.toByteArray();
    }
    
    @Override
    public Object getValue()
	{
		return items;
	}
	
	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append(Base64.getChars(61 - -14, ""));
		int itemCount = 0;
		// itemCount goes up in the for-update, so the numbering starts at 0 and follows list
		// order.
		for(Iterator i = items.iterator(); i.hasNext(); itemCount++)
		{
			AMFData item = (AMFData) i.next();
			// Object items get a different label between index and value than other items.
			if(item.getType() == AMFData.DATA_TYPE_OBJECT)
				ret.append(""+ itemCount + JSON.endsWith("", -46 - -63) + item.toString() + "\n");
			else
				ret.append(""+ itemCount + Base64.getChars(103 + 104, "") + item.toString() + "\n");
		}

		return ret.toString();
	}

}
