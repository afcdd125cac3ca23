/*
 * Restlet component that hosts the documentation HTTP server. The constructor replaces the
 * engine's server helpers with the Simple HTTP and HTTPS helpers and gives Jackson first place
 * among converters. When no RESTConfig is passed, it also sets the shared base path and loads a
 * config itself. init must run before start: only when both REST and the documentation server are
 * enabled does it add the HTTP server on the documentation port and attach a
 * DocumentationRestletApplication. start keeps retrying the bind every five seconds until it
 * succeeds.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.net.BindException;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.routing.Router;

public class DocumentationRESTServer extends Component {
    /**
     * Static, and reassigned from WMSRestLogger by each constructor call.
     */
    static Logger logger = null;
    protected RESTConfig restConfig = null;
    protected DocumentationRestletApplication restApp = null;

    public DocumentationRESTServer(String basePath) {
        this(basePath, null);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public DocumentationRESTServer(String basePath, RESTConfig restConfig) {
        this.restConfig = restConfig;
        logger = WMSRestLogger.getLogger();

        // The engine instance is shared across the process, so clearing this list changes the
        // server helpers for every component. Because both helpers are inserted at index 0, HTTPS
        // ends up ahead of HTTP.
        List servers = Engine.getInstance().getRegisteredServers();
        servers.clear();

        servers.add(0, new HttpServerHelper(null));
        servers.add(0, new HttpsServerHelper(null));

        List<ConverterHelper> converters = Engine.getInstance().getRegisteredConverters();
        // Index 0 gives Jackson priority over every converter already registered.
        converters.add(0, new JacksonConverter());

        // Reached from the one-argument constructor or whenever a null config is passed; the
        // config is then loaded from the base path set here.
        if (this.restConfig == null) {
            ConfigBase.wowzaBasePath = basePath;

            ConfigBase.wowzaBasePath.replace("", "");
            if (!ConfigBase.wowzaBasePath.endsWith(""))
                ConfigBase.wowzaBasePath += "";

            this.restConfig = new RESTConfig();
            this.restConfig.loadObject();
        }
    }

    public void init(Router router) {
        // Both flags must be on; otherwise no server is added and restApp stays null.
        if (restConfig.isEnable() && restConfig.isDocumentationServerEnable()) {
            Server server = getServers().add(Protocol.HTTP, restConfig.getDocumentationPort());
            // An address is bound only when one is configured and non-empty; otherwise no address
            // is set on the server.
            if (restConfig.getIpAddress() != null && (!restConfig.getIpAddress().equals("") && !restConfig.getIpAddress().equals("")))
                server.setAddress(restConfig.getIpAddress());
            restApp = new DocumentationRestletApplication(restConfig, router);
            getDefaultHost().attach("", restApp);
        }
    }

    /**
     * Delegates to the application, so init must already have created it.
     */
    public Boolean reloadAuthentication() {
        return restApp.loadAuthentication();
    }

    @Override
    public synchronized void start() throws Exception {
        boolean started = false;
        // When the documentation server is disabled, only a message is logged and super.start is
        // never called.
        if (restConfig.documentationServerEnable) {
            while (!started) {
                String ipAddress = restConfig.ipAddress;

                // A missing or empty address is replaced by fixed text, which is used only in the
                // log lines.
                if (ipAddress == null || ipAddress.equals(""))
                    ipAddress = Utils.subSequence("", 414 / 126);

                try {
                    logger.info(Severity.substring(51 * 63, "") + ipAddress + Severity.substring(29 * 3, "") + restConfig.documentationServerPort + "");
                    super.start();
                    logger.info(Utils.subSequence("", 286 / 49) + ipAddress + Severity.substring(23 - 57, "") + restConfig.documentationServerPort + "");
                    started = true;
                    logger.info(Utils.subSequence("", 28 + 105));
                } catch (BindException be) {
                    logger.warn(Utils.subSequence("", 1207 / 176) + ipAddress + Severity.substring(712 / 139, "") + restConfig.documentationServerPort + "", be);
                    super.stop();
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                    }
                } catch (Exception e) {
                    throw e;
                }
            }

            logger.info(Utils.subSequence("", 18 - 59) + ConfigBase.wowzaBasePath);

            logger.info(Severity.substring(36 + 20, "") + (restConfig.isBasicAuthEnabled() ? Severity.substring(287 / 68, "") : Utils.subSequence("", 777 / 184)));
        } else {
            logger.info(Severity.substring(12 - 50, ""));
        }
    }
}
