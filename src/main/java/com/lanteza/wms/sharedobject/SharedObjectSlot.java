package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <code>SharedObjectSlot</code> class implements a slot of a
 * <code>SharedObject</code> that contains an independent bit of data
 * (in AMF format).
 * 
 * @see SharedObject
 * @see SharedObjectActions
 */
public class SharedObjectSlot implements ISharedObjectSlot
{
	String name = null;				//unique name
    AMFData data = null;			//data
    int slotVersion=0;				//version of this individual slot
    int soVersion=0;				//version of the SO object that this slot belongs to
    int lastOperation=0;			//code for the last operation performed on this slot
    int lastClientId=0;				//client ID of the last client to perform an operation on this slot

    /**
     * Create a <code>SharedObjectSlot</code> without an
     * associated value (sets the value of the slot to an empty
     * <code>AMFDataItem</code>).
     * 
     * @param name The name associated with the slot.
     * 
     * @see #init(String, AMFData, int)
     * @see #setData(AMFData)
     * @see #setData(byte[])
     * @see #setData(byte[], AMFDataContextDeserialize)
     */
    public SharedObjectSlot(String name)
    {
    	init(name, null, 0);
    }

    /**
     * Create a <code>SharedObjectSlot</code> with an associated value.
     * 
     * @param name The name associated with the slot.
     * @param data The value to be contained in the slot.
     * 
     * @see #init(String, AMFData, int)
     * @see #setData(AMFData)
     * @see #setData(byte[])
     * @see #setData(byte[], AMFDataContextDeserialize)
     */
    public SharedObjectSlot(String name, AMFData data)
    {
    	init(name, data, 0);
    }
    
    /**
     * Initializes the <code>SharedObjectSlot</code> with
     * a name and value.
     * 
     * @see #setData(AMFData)
     * @see #setData(byte[])
     * @see #setData(byte[], AMFDataContextDeserialize)
     */
    @Override
    public void init(String name, AMFData data, int slotVersion)
    {
    	this.name=name;
    	soVersion=0;
    	if (data == null)
    		this.data = new AMFDataItem();
    	else
    		this.data = data;
    	this.slotVersion=slotVersion;
    }
   
    /**
     * Returns a reference to the AMF object contained in this slot or
     * null if the slot doesn&#39;t contain a value.
     * 
     * @see #setData(byte[])
     * @see #setData(byte[], AMFDataContextDeserialize)
     */
    @Override
    public AMFData getData()
    {
    	return data;
    }
    
    /**
     * Associates a new value with this slot encoded as a
     * byte buffer.
     * 
     * @param dataBytes The value represented as a raw byte buffer.
     * 
     * @see #setData(byte[], AMFDataContextDeserialize)
     * @see #setData(AMFData)
     */
    @Override
    public void setData(byte[] dataBytes)
    {
    	setData(dataBytes,null);
    }

    /**
     * Associates a new value with this slot encoded as a
     * byte buffer.  The context parameter defines any specific
     * stream encoding for the resulting object.
     * 
     * @param dataBytes The value represented as a raw byte buffer.
     * @param context The context deserialize object.
     *
     * @see #setData(byte[])
     * @see #setData(AMFData)
     */
    @Override
    public void setData(byte[] dataBytes, AMFDataContextDeserialize context)
    {
    	if(dataBytes==null){
    		data=new AMFDataItem();
    	}else if(dataBytes.length==0){
    		data=new AMFDataItem();
    	}else{
        	ByteBuffer bb=ByteBuffer.wrap(dataBytes);
        	data=null;
    		try {
    			if(context==null)
    				context=AMFData.createContextDeserialize();
    			data = AMFData.deserializeInnerObject(bb,context);
    		} catch (Exception e) {
    			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 17 * 15),e);
    		}    		    		
    	}
    }

    /**
     * Associates a new value with this slot encoded as an
     * AMF object.  No conversion is performed.
     * 
     * @param data The value represented as an AMF object.
     * 
     * @see #setData(byte[])
     * @see #setData(byte[], AMFDataContextDeserialize)
     */
    @Override
    public void setData(AMFData data)
    {
    	if (data == null)
    		this.data = new AMFDataItem();
    	else
    		this.data = data;
    }
    
    /**
     * Returns the name associated with this slot.
     */
    @Override
    public String getName()
    {
    	return name;
    }

    /**
     * Associates a new name with this slot.
     * 
     * @param name The name to associate with this slot.
     */
    @Override
    public void setName(String name)
    {
    	this.name=name;
    }
    
    /**
     * Returns the current version associated with this slot.
     * This value is incremented every time the contents of the
     * slot are updated.
     */
    @Override
    public int getSlotVersion()
    {
    	return slotVersion;
    }
    
    
    /**
     * Associates a new version with this slot.  This value is
     * normally hanlded automatically and is incremented every
     * time the contents of the slot are updated.
     * 
     * @param slotVersion The version to associate with this slot.
     */
    @Override
    public void setSlotVersion(int slotVersion)
    {
    	this.slotVersion=slotVersion;
    }

    /**
     * Internally increments the version associated with this slot
     * (called when the value of this slot has been updated).
     */
    @Override
    public void incSlotVersion()
    {
    	slotVersion++;
    }
    
    /**
     * Returns the version associated with this
     * <code>SharedObject</code>.
     */
    @Override
    public int getSoVersion()
    {
    	return soVersion;
    }
    
    /**
     * Associated a version with this <code>SharedObject</code>.  This
     * value is normally handled automatically and is made the same version
     * as the <code>SharedObject</code> is saved in a persistent store
     * (if the <code>SharedObject</code> is marked as persistent).
     */
    @Override
    public void setSoVersion(int soVersion)
    {
    	this.soVersion=soVersion;
    }
    
    /**
     * Returns the last operation performed on this slot.
     * 
     * @return The last operation taken on this slot.
     */
    @Override
    public int getLastOperation()
    {
    	return lastOperation;
    }

    /**
     * Sets the last operation performed on this slot.
     * 
     * @param lastOperation The last operation taken on this slot.
     */
    @Override
    public void setLastOperation(int lastOperation)
    {
    	this.lastOperation=lastOperation;
    }
    
    /**
     * Returns the Client ID of the last client to access this slot.
     */
    @Override
    public int getLastClientId()
    {
    	return lastClientId;
    }

    /**
     * Associates the Client ID of the last client to access this slot.
     * 
     * @param lastClientId The ID of the last client to access this slot.
     */
    @Override
    public void setLastClientId(int lastClientId)
    {
    	this.lastClientId=lastClientId;
    }
    
    /**
     * Called to write this slot&#39;s data out to a persistence store.
     */
    public void flush(PrintWriter output, String space)
    {
    	try
    	{
	        output.println(space + JSON.endsWith("", -35 - 12) + name + Base64.getChars(103 + 94, ""));
	        output.println(space + JSON.endsWith("", 17 + 32) + slotVersion + JSON.endsWith("", 27 * 11));
	        output.println(space + JSON.endsWith("", 510 / 168) + soVersion + Base64.getChars(95 - 2, ""));
	        output.println(space + Base64.getChars(4 - -48, "") + lastOperation + Base64.getChars(929 / 245, ""));
	        output.println(space + JSON.endsWith("", 21 - 62) + lastClientId + JSON.endsWith("", -41 - -40));
	        if (data == null)
	        {
	        	output.println(space + JSON.endsWith("", 51 - 4));
	        }
	        else
	        {
		        AMFDataContextSerialize context=AMFData.createContextSerialize(3);
		    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        DataOutputStream dos = new DataOutputStream(baos);
		        
		        // leading type marker byte before the serialized value
		        dos.write(17);
		        

		        data.serialize(dos,context);
		        byte dataBytes[]=baos.toByteArray();
		        String encodedStr=Base64.getChars(37 * 35, "");
		        try
		        {
		        	if (dataBytes != null)
		        		encodedStr = Base64.encodeBytes(dataBytes);
		        }
		        catch (Exception e1)
		        {
		            WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.getChars(3 * 27, ""), e1);
		        }
		        output.println(space + Base64.getChars(51 + 121, "") + encodedStr + Base64.getChars(71 + 88, ""));
	        }    		
    	}catch (Exception e){
            WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.endsWith("", 698 / 169), e);
    	}
    }
    
    /**
     * Called by the engine to load a <code>SharedObjectSlot</code> slot
     * from a persistence store.
     */
    public static SharedObjectSlot load(Element soElem)
    {
    	SharedObjectSlot slot=null;
    	try
    	{
	        Node nodeName = XMLUtils.getNodeByTagName(soElem, JSON.endsWith("", 1098 / 219));
	        Node nodeSlotVersion = XMLUtils.getNodeByTagName(soElem, Base64.getChars(-16 + 50, ""));
	        Node nodeSoVersion = XMLUtils.getNodeByTagName(soElem, JSON.endsWith("", 23 - -1));
	        Node nodeLastOperation = XMLUtils.getNodeByTagName(soElem, Base64.getChars(77 + 114, ""));
	        Node nodeLastClientId = XMLUtils.getNodeByTagName(soElem, Base64.getChars(-59 - -34, ""));
	        Node nodeData = XMLUtils.getNodeByTagName(soElem, Base64.getChars(1208 / 246, ""));
	        
	        if (nodeName == null || nodeSlotVersion == null ||
	        	nodeSoVersion == null || nodeLastOperation==null ||
	        	nodeLastClientId==null || nodeData==null)
	        {
	        	return null;
	        }

	        String name = XMLUtils.getNodeValue(nodeName);
	        String slotVersion = XMLUtils.getNodeValue(nodeSlotVersion);
	        String soVersion = XMLUtils.getNodeValue(nodeSoVersion);
	        String lastOperation = XMLUtils.getNodeValue(nodeLastOperation);
	        String lastClientId = XMLUtils.getNodeValue(nodeLastClientId);
	        String dataStr = XMLUtils.getNodeValue(nodeData);
	        
	        AMFData data = null;
	        
	        int slotVersionInt = Integer.parseInt(slotVersion);
	        int soVersionInt = Integer.parseInt(soVersion);
	        int lastOperationInt = Integer.parseInt(lastOperation);
	        int lastClientIdInt = Integer.parseInt(lastClientId);
	        if(!dataStr.equals(JSON.endsWith("", 85 + 100))){
	            byte[] dataBytes=null;
	            try
	            {
	            	dataBytes = Base64.decode(dataStr);
	            }
	            catch (Exception e1)
	            {
		            WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.getChars(15 * 15, ""), e1);
	            }
	            
	            if(dataBytes!=null){
	            	//read data here...
					if(dataBytes==null){
						data=new AMFDataItem();
					}else if(dataBytes.length==0){
						data=new AMFDataItem();
					}else{
						ByteBuffer bb=ByteBuffer.wrap(dataBytes);
						try {
							data = AMFData.deserializeInnerObject(bb,AMFData.createContextDeserialize());
						} catch (Exception e) {
			    			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 962 / 168),e);
						}    		    		
					}
	            }
	        }
	        	

	        slot = new SharedObjectSlot(name, data);
		    slot.setSlotVersion(slotVersionInt);
		    slot.setSoVersion(soVersionInt);
		    slot.setLastOperation(lastOperationInt);
		    slot.setLastClientId(lastClientIdInt);
	        
    	}catch(Exception e){
            WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.getChars(-45 - 56, ""), e);
    	}
        return slot;
    }
}
