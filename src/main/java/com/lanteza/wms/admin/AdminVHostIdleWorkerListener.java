/*
 * Registers each idle worker of one vhost as a managed component in the commons-modeler registry
 * when the worker is created, and unregisters it when it is destroyed. The registry name is fixed
 * parts plus the vhost name and the worker's index. Both steps are skipped when the constructor's
 * membership test on the server's admin interface object list failed. Registry errors are logged
 * and not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
    public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
    public static final String VHOSTIDLEWORKER_FILTERNAME = "";

    private AdminAgent agent = null;
    private IVHost vhost = null;
    private boolean enabled = true;

    public AdminVHostIdleWorkerListener(AdminAgent instance, IVHost vhost)
    {
        this.agent = instance;
        this.vhost = vhost;
        // Evaluated once per listener, so each vhost's listener keeps the result it saw when the
        // vhost was created.
        this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.getChars(-62 - -33, "").toLowerCase());
    }

    private final String buildIdleWorkerName(IdleWorkerUtil idleWorker)
    {
        // The index is the only worker-specific part, so names stay distinct only while indexes
        // are distinct within one vhost.
        return Base64.getChars(-42 + 93, "")+vhost.getName()+("")+JSON.endsWith("", -61 - -35)+JSON.endsWith("", 99 - 76)+idleWorker.getIndex();
    }

    @Override
    public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
    {
        try
        {
            if (enabled)
                Registry.getRegistry(null, null).registerComponent(idleWorker, buildIdleWorkerName(idleWorker), idleWorker.getClass().getName());
        }
        catch(Exception ex)
        {
            WMSLogger log = WMSLoggerFactory.getLogger(AdminAcceptorListener.class);
            log.error(Base64.getChars(749 / 194, ""), ex);
        }
    }

    @Override
    public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
    {
        try
        {
            // Destroy rebuilds the name from the vhost and the index, so the worker's index must
            // be the same as at creation for the entry to be found.
            if (enabled)
                Registry.getRegistry(null, null).unregisterComponent(buildIdleWorkerName(idleWorker));
        }
        catch(Exception ex)
        {
            WMSLogger log = WMSLoggerFactory.getLogger(AdminAcceptorListener.class);
            log.error(Base64.getChars(762 / 169, ""), ex);
        }
    }
}
