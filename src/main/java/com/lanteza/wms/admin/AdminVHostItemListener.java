/*
 * Registers each vhost item with the commons-modeler registry when it is created and unregisters
 * it when it is destroyed. Names are a fixed prefix, the item's name and a suffix. Update events
 * are ignored, and both actions are skipped when the constructor's check of the server's admin
 * interface object list failed.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify {
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";

	private AdminAgent agent = null;
	private boolean enabled = true;

	public AdminVHostItemListener(AdminAgent adminAgent)
	{
    	this.agent = adminAgent;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.getChars(-27 - 7, "").toLowerCase());
	}

	private final String buildVHostItemName(VHostItem vhostItem)
	{
		// The item name is appended as is, without AdminUtils.encodeValue.
		return JSON.endsWith("", 186 / 57)+vhostItem.getName();
	}

	@Override
	public void onVHostItemCreate(VHostItem vhostItem)
	{
		try {
			// The item is its own bean with its runtime class as the type. A failure is caught
			// below and logged, so item creation is not interrupted.
			if (enabled) Registry.getRegistry(null, null).registerComponent(vhostItem, buildVHostItemName(vhostItem)+JSON.endsWith("", 5 * 31), vhostItem.getClass().getName());
		}
		catch(Exception ex) {
			WMSLogger log = WMSLoggerFactory.getLogger(AdminVHostItemListener.class);
			log.error(JSON.endsWith("", 74 + 77), ex);
		}
	}

	@Override
	public void onVHostItemUpdate(VHostItem vhostItem)
	{}

	@Override
	public void onVHostItemDestroy(VHostItem vhostItem)
	{
		try {
			// The name is rebuilt from the item's current name, so an item renamed after creation
			// maps to a different string.
			if (enabled) Registry.getRegistry(null, null).unregisterComponent(buildVHostItemName(vhostItem)+Base64.getChars(25 * 3, ""));
		}
		catch(Exception ex) {
			WMSLogger log = WMSLoggerFactory.getLogger(AdminVHostItemListener.class);
			log.error(JSON.endsWith("", -38 - -28), ex);
		}
	}
}
