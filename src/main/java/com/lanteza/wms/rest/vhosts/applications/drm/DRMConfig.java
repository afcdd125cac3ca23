/*
 * Maps one application's DRM settings between the REST API (JSON through Jackson, XML through
 * XStream) and the application XML file, with most scalar fields bound to the Application element
 * through WMSXMLProperty. Loading goes through loadXMLNode, which first fills licenseType and
 * inUse from the thread's ServerStatusConfig and then hands the node to the base class. Saving
 * goes through isValid, which checks the Verimatrix key server settings, and then saveObject,
 * which refreshes the host and application names, updates the applications cache and delegates to
 * the base class. Three static ModuleConfig descriptors are shared by every instance and built
 * lazily by initModules, which both constructors call.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.server.ServerStatusConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModuleConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.w3c.dom.Node;

/**
 * All Jackson auto-detection is switched off, so only fields carrying an explicit JsonProperty are
 * read or written as JSON, and the getters and setters below play no part in JSON binding.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("DRM")
@WMSDescription(text = "Application DRM", get = "Retrieves the DRM configuration for the specified Application", put = "Updates the DRM configuration for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class DRMConfig extends ApplicationConfigBase {

    /**
     * Has no WMSXMLProperty; loadXMLNode sets it from server status rather than from the XML file.
     */
    @JsonProperty("licenseType")
    @XStreamAlias("LicenseType")

    protected String licenseType;

    /**
     * Also has no WMSXMLProperty; loadXMLNode copies it from the server status object.
     */
    @JsonProperty("inUse")
    @XStreamAlias("InUse")

    protected boolean inUse;

    @JsonProperty("ezDRMUsername")
    @XStreamAlias("EZDRMUsername")
    @WMSXMLProperty(root = "/Root/Application", name = "", defaultValue = "")

    protected String drmEZDRMUsername;

    @JsonProperty("ezDRMPassword")
    @XStreamAlias("EZDRMPassword")
    @WMSXMLProperty(root = "/Root/Application", name = "", defaultValue = "")

    protected String drmEZDRMPassword;

    /**
     * This and the later WMSXMLProperty fields give the XML element name and the default used when
     * the element is absent; booleans default to "false" and ports to "0".
     */
    @JsonProperty("buyDRMUserKey")
    @XStreamAlias("BuyDRMUserKey")
    @WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMUserKey", defaultValue = "")

    protected String drmBuyDRMUserKey;

    @JsonProperty("buyDRMProtectSmoothStreaming")
    @XStreamAlias("BuyDRMProtectSmoothStreaming")
    @WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMProtectSmoothStreaming", defaultValue = "false")

    protected boolean drmBuyDRMProtectSmoothStreaming;

    @JsonProperty("buyDRMProtectCupertinoStreaming")
    @XStreamAlias("BuyDRMProtectCupertinoStreaming")
    @WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMProtectCupertinoStreaming", defaultValue = "false")

    protected boolean drmBuyDRMProtectCupertinoStreaming;

    @JsonProperty("buyDRMProtectMpegDashStreaming")
    @XStreamAlias("BuyDRMProtectMpegDashStreaming")
    @WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMProtectMpegDashStreaming", defaultValue = "false")

    protected boolean drmBuyDRMProtectMpegDashStreaming;

    @JsonProperty("verimatrixProtectCupertinoStreaming")
    @XStreamAlias("VerimatrixProtectCupertinoStreaming")
    @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixProtectCupertinoStreaming", defaultValue = "false")

    protected boolean drmVerimatrixProtectCupertinoStreaming;

    @JsonProperty("verimatrixCupertinoKeyServerIpAddress")
    @XStreamAlias("VerimatrixCupertinoKeyServerIpAddress")
    @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyServerIpAddress", defaultValue = "")

    protected String drmVerimatrixCupertinoKeyServerIpAddress;

    /**
     * The default of 0 fails isValid whenever Cupertino protection is enabled, because isValid
     * requires a port of at least 1.
     */
    @JsonProperty("verimatrixCupertinoKeyServerPort")
    @XStreamAlias("VerimatrixCupertinoKeyServerPort")
    @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyServerPort", defaultValue = "0")

    protected int drmVerimatrixCupertinoKeyServerPort;

    @JsonProperty("verimatrixCupertinoVODPerSessionKeys")
    @XStreamAlias("VerimatrixCupertinoVODPerSessionKeys")
    @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoVODPerSessionKeys", defaultValue = "false")

    protected boolean drmVerimatrixCupertinoVODPerSessionKeys;

    @JsonProperty("verimatrixProtectSmoothStreaming")
    @XStreamAlias("VerimatrixProtectSmoothStreaming")
    @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixProtectSmoothStreaming", defaultValue = "false")

    protected boolean drmVerimatrixProtectSmoothStreaming;

    @JsonProperty("verimatrixSmoothKeyServerIpAddress")
    @XStreamAlias("VerimatrixSmoothKeyServerIpAddress")
    @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothKeyServerIpAddress", defaultValue = "")

    protected String drmVerimatrixSmoothKeyServerIpAddress;

    /**
     * As with the Cupertino port, the default of 0 is rejected by isValid when Smooth protection
     * is enabled.
     */
    @JsonProperty("verimatrixSmoothKeyServerPort")
    @XStreamAlias("VerimatrixSmoothKeyServerPort")
    @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothKeyServerPort", defaultValue = "0")

    protected int drmVerimatrixSmoothKeyServerPort;

    @JsonProperty("cupertinoEncryptionAPIBased")
    @XStreamAlias("CupertinoEncryptionAPIBased")
    @WMSXMLProperty(root = "/Root/Application", name = "cupertinoEncryptionAPIBased", defaultValue = "false")

    protected boolean cupertinoEncryptionAPIBased;

    /**
     * A nested configuration object with no WMSXMLProperty, so its content is handled by its own
     * class and not by this one's property mapping.
     */
    @JsonProperty("buyDRMStreamMaps")
    @XStreamAlias("BuyDRMStreamMaps")

    protected BuyDRMStreamMapsConfig buyDRMStreamMapObject;

    @JsonProperty("verimatrixStreamMaps")
    @XStreamAlias("VerimatrixStreamMaps")

    protected VerimatrixStreamMapsConfig verimatrixStreamMapObject;

    /**
     * Static, so every DRMConfig instance shares the same descriptor, and XStreamOmitField keeps
     * it out of XStream output.
     */
    @XStreamOmitField
    public static ModuleConfig drmEZDRMMod = null;
    @XStreamOmitField
    public static ModuleConfig drmBUYDRMMod = null;
    @XStreamOmitField
    public static ModuleConfig drmVerimatrixMod = null;

    /**
     * Both constructors call initModules, so the shared module descriptors exist once any instance
     * has been created.
     */
    public DRMConfig() {
        super();

        initModules();
    }

    public DRMConfig(String vhostName, String appName) {
        super(vhostName, appName);

        initModules();
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public boolean isInUse() {
        return inUse;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    public String getDrmEZDRMUsername() {
        return drmEZDRMUsername;
    }

    public void setDrmEZDRMUsername(String drmEZDRMUsername) {
        this.drmEZDRMUsername = drmEZDRMUsername;
    }

    public String getDrmEZDRMPassword() {
        return drmEZDRMPassword;
    }

    public void setDrmEZDRMPassword(String drmEZDRMPassword) {
        this.drmEZDRMPassword = drmEZDRMPassword;
    }

    public String getDrmBuyDRMUserKey() {
        return drmBuyDRMUserKey;
    }

    public void setDrmBuyDRMUserKey(String drmBuyDRMUserKey) {
        this.drmBuyDRMUserKey = drmBuyDRMUserKey;
    }

    public boolean isDrmBuyDRMProtectSmoothStreaming() {
        return drmBuyDRMProtectSmoothStreaming;
    }

    public void setDrmBuyDRMProtectSmoothStreaming(boolean drmBuyDRMProtectSmoothStreaming) {
        this.drmBuyDRMProtectSmoothStreaming = drmBuyDRMProtectSmoothStreaming;
    }

    public boolean isDrmBuyDRMProtectCupertinoStreaming() {
        return drmBuyDRMProtectCupertinoStreaming;
    }

    public void setDrmBuyDRMProtectCupertinoStreaming(boolean drmBuyDRMProtectCupertinoStreaming) {
        this.drmBuyDRMProtectCupertinoStreaming = drmBuyDRMProtectCupertinoStreaming;
    }

    public boolean isDrmBuyDRMProtectMpegDashStreaming() {
        return drmBuyDRMProtectMpegDashStreaming;
    }

    public void setDrmBuyDRMProtectMpegDashStreaming(boolean drmBuyDRMProtectMpegDashStreaming) {
        this.drmBuyDRMProtectMpegDashStreaming = drmBuyDRMProtectMpegDashStreaming;
    }

    public BuyDRMStreamMapsConfig getBuyDRMStreamMapObject() {
        return buyDRMStreamMapObject;
    }

    public void setBuyDRMStreamMapObject(BuyDRMStreamMapsConfig buyDRMStreamMapObject) {
        this.buyDRMStreamMapObject = buyDRMStreamMapObject;
    }

    public boolean isDrmVerimatrixProtectCupertinoStreaming() {
        return drmVerimatrixProtectCupertinoStreaming;
    }

    public void setDrmVerimatrixProtectCupertinoStreaming(boolean drmVerimatrixProtectCupertinoStreaming) {
        this.drmVerimatrixProtectCupertinoStreaming = drmVerimatrixProtectCupertinoStreaming;
    }

    public String getDrmVerimatrixCupertinoKeyServerIpAddress() {
        return drmVerimatrixCupertinoKeyServerIpAddress;
    }

    public void setDrmVerimatrixCupertinoKeyServerIpAddress(String drmVerimatrixCupertinoKeyServerIpAddress) {
        this.drmVerimatrixCupertinoKeyServerIpAddress = drmVerimatrixCupertinoKeyServerIpAddress;
    }

    public int getDrmVerimatrixCupertinoKeyServerPort() {
        return drmVerimatrixCupertinoKeyServerPort;
    }

    public void setDrmVerimatrixCupertinoKeyServerPort(int drmVerimatrixCupertinoKeyServerPort) {
        this.drmVerimatrixCupertinoKeyServerPort = drmVerimatrixCupertinoKeyServerPort;
    }

    public boolean isDrmVerimatrixCupertinoVODPerSessionKeys() {
        return drmVerimatrixCupertinoVODPerSessionKeys;
    }

    public void setDrmVerimatrixCupertinoVODPerSessionKeys(boolean drmVerimatrixCupertinoVODPerSessionKeys) {
        this.drmVerimatrixCupertinoVODPerSessionKeys = drmVerimatrixCupertinoVODPerSessionKeys;
    }

    public boolean isDrmVerimatrixProtectSmoothStreaming() {
        return drmVerimatrixProtectSmoothStreaming;
    }

    public void setDrmVerimatrixProtectSmoothStreaming(boolean drmVerimatrixProtectSmoothStreaming) {
        this.drmVerimatrixProtectSmoothStreaming = drmVerimatrixProtectSmoothStreaming;
    }

    public String getDrmVerimatrixSmoothKeyServerIpAddress() {
        return drmVerimatrixSmoothKeyServerIpAddress;
    }

    public void setDrmVerimatrixSmoothKeyServerIpAddress(String drmVerimatrixSmoothKeyServerIpAddress) {
        this.drmVerimatrixSmoothKeyServerIpAddress = drmVerimatrixSmoothKeyServerIpAddress;
    }

    public int getDrmVerimatrixSmoothKeyServerPort() {
        return drmVerimatrixSmoothKeyServerPort;
    }

    public void setDrmVerimatrixSmoothKeyServerPort(int drmVerimatrixSmoothKeyServerPort) {
        this.drmVerimatrixSmoothKeyServerPort = drmVerimatrixSmoothKeyServerPort;
    }

    public VerimatrixStreamMapsConfig getVerimatrixStreamMapObject() {
        return verimatrixStreamMapObject;
    }

    public void setVerimatrixStreamMapObject(VerimatrixStreamMapsConfig verimatrixStreamMapObject) {
        this.verimatrixStreamMapObject = verimatrixStreamMapObject;
    }

    public boolean isCupertinoEncryptionAPIBased() {
        return cupertinoEncryptionAPIBased;
    }

    public void setCupertinoEncryptionAPIBased(boolean cupertinoEncryptionAPIBased) {
        this.cupertinoEncryptionAPIBased = cupertinoEncryptionAPIBased;
    }

    @Override
    protected Field[] getDeclaredFields() {
        // Reads the fields of the runtime class, so an instance of a subclass lists that
        // subclass's own fields and not those declared here.
        List<Field> fields = Arrays.asList(this.getClass().getDeclaredFields());

        List<Field> declaredFields = new ArrayList<Field>();

        // Keeps every field except those whose names both start and end with the two strings given
        // below; a field matching only one of them is still kept.
        for (Field field : fields) {
            if (field.getName().startsWith(Severity.substring(66 - 64, "")) && field.getName().endsWith(Utils.subSequence("", 94 - 20))) {
                continue;
            }

            declaredFields.add(field);
        }

        // Returns a new array on each call, so callers may change it without affecting later
        // results.
        return declaredFields.toArray(new Field[declaredFields.size()]);
    }

    /**
     * Builds each of the three descriptors only while its static field is still null, so repeated
     * construction keeps the first instance and never resets its name, description or class name.
     * All three get order 999.
     */
    public static void initModules() {
        if (drmEZDRMMod == null) {
            drmEZDRMMod = new ModuleConfig();
            drmEZDRMMod.setName(Severity.substring(-7 - -28, ""));
            drmEZDRMMod.setOrder(999);
            drmEZDRMMod.setDescription(Severity.substring(94 + 89, ""));
            drmEZDRMMod.setClassName(Utils.subSequence("", -25 - -24));
        }
        if (drmBUYDRMMod == null) {
            drmBUYDRMMod = new ModuleConfig();
            drmBUYDRMMod.setName(Severity.substring(114 - 61, ""));
            drmBUYDRMMod.setOrder(999);
            drmBUYDRMMod.setDescription(Utils.subSequence("", 98 + 107));
            drmBUYDRMMod.setClassName(Severity.substring(923 / 201, ""));
        }
        if (drmVerimatrixMod == null) {
            drmVerimatrixMod = new ModuleConfig();
            drmVerimatrixMod.setName(Severity.substring(9 * 53, ""));
            drmVerimatrixMod.setOrder(999);
            drmVerimatrixMod.setDescription(Utils.subSequence("", 23 - 20));
            drmVerimatrixMod.setClassName(Utils.subSequence("", 532 / 137));
        }
    }

    /**
     * Starts from the base class result and only ever lowers it to false, so a base class failure
     * is never overridden. Every failing check adds its own message rather than stopping at the
     * first one.
     */
    @Override
    public boolean isValid(ConstraintValidatorContext context) {
        boolean ret = super.isValid(context);

        // The checks run when no save field list is set, meaning a full save, or when the list
        // holds both named entries; a partial save that names only one of them skips Verimatrix
        // validation entirely.
        if (saveFieldList == null || (saveFieldList.contains(Utils.subSequence("", -62 - -44)) && saveFieldList.contains(Severity.substring(35 * 55, "")))) {
            // Cupertino protection requires both a non-empty key server address and a positive
            // port. For example, protection on with address "" and port 0 adds two messages and
            // returns false.
            if (drmVerimatrixProtectCupertinoStreaming) {
                if (drmVerimatrixCupertinoKeyServerIpAddress == null || drmVerimatrixCupertinoKeyServerIpAddress.length() < 1) {
                    addErrorMessage(context, Severity.substring(1037 / 217, ""), "");
                    ret = false;
                }

                if (drmVerimatrixCupertinoKeyServerPort < 1) {
                    addErrorMessage(context, Utils.subSequence("", 59 - 14), "");
                    ret = false;
                }
            }

            // Applies the same two rules to the Smooth key server; the Cupertino and Smooth
            // settings are checked independently, so both blocks can add messages in one call.
            if (drmVerimatrixProtectSmoothStreaming) {
                if (drmVerimatrixSmoothKeyServerIpAddress == null || drmVerimatrixSmoothKeyServerIpAddress.length() < 1) {
                    addErrorMessage(context, Severity.substring(17 * 13, ""), "");
                    ret = false;
                }

                if (drmVerimatrixSmoothKeyServerPort < 1) {
                    addErrorMessage(context, Utils.subSequence("", 9 - 57), "");
                    ret = false;
                }
            }
        }

        return ret;
    }

    /**
     * Adds no checks of its own, so the result is exactly the base class result.
     */
    @Override
    public boolean hasWarnings() {
        boolean ret = super.hasWarnings();

        return ret;
    }

    /**
     * Reloads vhostName and appName from string variables before anything else, so the cache
     * update and the base save both use those values rather than whatever the constructor set.
     */
    @Override
    public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
        vhostName = getStringVariable(Utils.subSequence("", 58 - 6));
        appName = getStringVariable(Severity.substring(217 / 59, ""));
        // Updates the applications cache with this object before the base save runs, so the cache
        // changes even if the save then throws.
        ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
        return super.saveObject();
    }

    /**
     * The license fields are set before the base class parses the node, so they come from server
     * status and not from the XML.
     */
    @Override
    public boolean loadXMLNode(Node node, String url) {
        try {
            // If this class lookup fails, the ClassNotFoundException is swallowed, licenseType and
            // inUse keep their current values, and loading still goes on to the base class.
            Class.forName(Utils.subSequence("", 112 + 52));
            ServerStatusConfig config = ServerStatusConfig.getThreadLocalObject();
            // A licensed server supplies its own license type; otherwise a fixed string is used,
            // so licenseType is not taken from the server when DRM is unlicensed.
            if (config.isDrmLicensed()) {
                licenseType = config.getLicenseType();
            } else {
                licenseType = Utils.subSequence("", -48 - 7);
            }
            // Set whether or not DRM is licensed.
            inUse = config.isDrmInUse();
        } catch (ClassNotFoundException e) {
        }
        return super.loadXMLNode(node, url);
    }

    /**
     * Fills the two path parameters of the class's REST location from the arguments, resolves the
     * URL through getUrl, and fetches and casts the result with the given client security.
     */
    public static DRMConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity) {
        HashMap params = new HashMap<>();
        params.put(Utils.subSequence("", -39 - -44), vhostName);
        params.put(Severity.substring(3 - 61, ""), appName);
        String url = getUrl(params, DRMConfig.class);

        return (DRMConfig) getObjectFromREST(url, DRMConfig.class, clientSecurity);
    }

}
