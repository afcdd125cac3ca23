package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

public interface ISharedObjectSlot
{
	AMFData getData();
	int getLastClientId();
	int getLastOperation();
	String getName();
	int getSlotVersion();
	int getSoVersion();
	void incSlotVersion();
	void init(String name, AMFData data, int slotVersion);
	void setData(byte[] dataBytes);
	void setData(AMFData data);
	void setData(byte[] dataBytes, AMFDataContextDeserialize context);
	void setLastClientId(int lastClientId);
	void setLastOperation(int lastOperation);
	void setName(String name);
	void setSlotVersion(int slotVersion);
	void setSoVersion(int soVersion);
}
