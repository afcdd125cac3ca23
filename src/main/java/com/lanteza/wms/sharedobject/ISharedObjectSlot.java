/*
 * Contract for one slot: its name and AMF value, its own version, the owning object's version, and
 * the last operation and client id recorded against it.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

/**
 * One named value (slot) of a shared object.
 */
public interface ISharedObjectSlot
{
	public AMFData getData();

	public int getLastClientId();

	public int getLastOperation();

	public String getName();

	public int getSlotVersion();

	public int getSoVersion();

	public void incSlotVersion();

	public void init(String name, AMFData data, int slotVersion);

	public void setData(byte[] dataBytes);

	public void setData(AMFData data);

	/**
	 * The byte-array setters take encoded data, and this one also takes a deserialization context.
	 */
	public void setData(byte[] dataBytes, AMFDataContextDeserialize context);

	public void setLastClientId(int lastClientId);

	public void setLastOperation(int lastOperation);

	public void setName(String name);

	public void setSlotVersion(int slotVersion);

	public void setSoVersion(int soVersion);
}
