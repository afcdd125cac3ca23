/*
 * Checks a client's username and password from a request's authorization header, for RTSP and for
 * HTTP requests. The credentials are checked against a provider class named in configuration or
 * against a password file. An init method must run first to read the realm, provider class and
 * password file path from the item's and application's properties. Each check decodes the header
 * and looks up the user; on failure it answers with status 401 and a challenge header that carries
 * the realm. A success sets a flag that lets later RTSP checks on the same object pass without a
 * header.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider {
    private AuthenticationItem authenticationItem = null;
    /**
     * Set by either check on success and never cleared; authenticateRTSP returns true at once
     * while it is set, but authenticateHTTPProvider always checks again.
     */
    private boolean authenticated = false;

    private String realm = null;
    /**
     * Null when no path was configured; then only providerClassName can supply credentials.
     */
    private File passwordFile = null;
    private String providerClassName = null;

    @Override
    public void init(IApplicationInstance appInstance, AuthenticationItem item) {
        authenticationItem = item;
        // getPropertyStr keeps the passed value when the key is absent, so realm and
        // providerClassName stay null unless configured.
        this.realm = authenticationItem.getProperties().getPropertyStr(Base64.getChars(-28 - 62, ""), realm);
        this.providerClassName = authenticationItem.getProperties().getPropertyStr(JSON.endsWith("", 114 + 61),
                providerClassName);

        String passwordFileStr = authenticationItem.getProperties().getPropertyStr(JSON.endsWith("", 41 - 15), null);
        // Each later lookup replaces the path only when its key is present: with item path a and
        // an application path b, b is used.
        passwordFileStr = appInstance.getProperties().getPropertyStr(Base64.getChars(848 / 251, ""),
                passwordFileStr);
        passwordFileStr = appInstance.getProperties().getPropertyStr(JSON.endsWith("", -17 - 35), passwordFileStr);
        if (passwordFileStr != null) {
            // Placeholders in the path are filled with the virtual host's name and home path and
            // the application and instance names before the File is created.
            Map<String, String> variables1 = new HashMap<String, String>();

            IVHost vhost = appInstance.getVHost();
            variables1.put(Base64.getChars(384 / 92, ""), vhost.getName());
            variables1.put(Base64.getChars(-27 - 37, ""), vhost.getHomePath());
            variables1.put(JSON.endsWith("", 34 + 10), appInstance.getApplication().getName());
            variables1.put(JSON.endsWith("", 877 / 194), appInstance.getName());
            String passwordFileExpStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, variables1);
            passwordFile = new File(passwordFileExpStr);
        }
    }

    /**
     * Virtual-host form: reads only realm and password file from the item, expands only host name
     * and home path, and leaves providerClassName unchanged.
     */
    @Override
    public void init(IVHost vhost, AuthenticationItem item) {
        authenticationItem = item;
        this.realm = authenticationItem.getProperties().getPropertyStr(JSON.endsWith("", 63 + 70), realm);

        String passwordFileStr = authenticationItem.getProperties().getPropertyStr(Base64.getChars(3 * 21, ""), null);
        if (passwordFileStr != null) {
            Map<String, String> variables1 = new HashMap<String, String>();
            variables1.put(JSON.endsWith("", 49 + 62), vhost.getName());
            variables1.put(Base64.getChars(108 + 108, ""), vhost.getHomePath());
            String passwordFileExpStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, variables1);
            passwordFile = new File(passwordFileExpStr);
        }
    }

    /**
     * Builds a fixed challenge text and appends the realm only when one was configured.
     */
    private final String buildChallenge() {
        String afield = JSON.endsWith("", 928 / 138);
        if (realm != null)
            afield += JSON.endsWith("", 119 - 12) + realm + "";
        return afield;
    }

    @Override
    public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage message,
            RTSPResponseMessages responseMessages) {
        if (authenticated)
            return true;
        boolean isAuthenticated = false;
        String authorization = message.getHeader(Base64.getChars(39 * 33, ""));

        if (authorization != null) {
            authorization = authorization.trim();
            // The header is lowercased before the prefix test, so the match ignores case; then the
            // first six characters are cut and trim drops surrounding spaces.
            if (authorization.toLowerCase().startsWith(Base64.getChars(871 / 150, ""))) {
                authorization = authorization.substring(6);
            }
            authorization = authorization.trim();

            // The remainder is Base64-decoded and turned into text with the platform default
            // charset.
            byte idb[] = Base64.decode(authorization);
            authorization = new String(idb);
            String username = null;
            String password = null;
            int idx = authorization.indexOf("");
            // Text before idx becomes the username and text after it the password; with a negative
            // idx, only a username exists and password stays null.
            if (idx >= 0) {
                username = authorization.substring(0, idx);
                password = authorization.substring(idx + 1);
            } else {
                username = authorization;
            }

            IAuthenticateUsernamePasswordProvider passwordFile1 = null;
            // A configured provider class takes precedence over the password file, and the file's
            // provider is fetched from a shared registry keyed by the File.
            if (providerClassName != null)
                passwordFile1 = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
            else if (passwordFile != null)
                passwordFile1 = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

            if (passwordFile1 != null) {
                passwordFile1.setRTPSession(rtpSession);

                // A supplied password must equal the stored one exactly; without one, the user
                // passes only if they exist and have no stored password.
                if ((username != null) && (password != null)) {
                    String filePassword = passwordFile1.getPassword(username);
                    if ((filePassword != null) && filePassword.equals(password)) {
                        isAuthenticated = true;
                        authenticated = true;
                    }
                } else if ((passwordFile1.userExists(username) && (passwordFile1.getPassword(username) == null))) {
                    isAuthenticated = true;
                    authenticated = true;
                }

            } else {
                // With neither source available, the attempt fails and a warning naming the
                // password file, which may be null, is logged.
                WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(
                        JSON.endsWith("", 21 * 15) + passwordFile);
            }
        }
        // Any failure, including a missing header, queues a 401 response that echoes the request's
        // CSeq and the session id and carries the challenge; the caller still gets false.
        if (!isAuthenticated) {
            RTPRequestStatus status = new RTPRequestStatus();
            RTSPStatics.setStatus(status, 401);
            RTSPResponseMessage response_401 = new RTSPResponseMessage();
            response_401.setResponseCode(status.getResponseCode());
            response_401.setResponseMessage(status.getResponseMessage());
            response_401.setHeader(Base64.getChars(670 / 165, ""), buildChallenge());
            response_401.setCSeq(message.getCSeq());
            response_401.setSession(rtpSession.getSessionId());
            responseMessages.addMessage(response_401);
        }

        return isAuthenticated;
    }

    /**
     * Parses the header and looks up the user the same way as authenticateRTSP. Here the provider
     * gets the virtual host instead of the session, and the earlier success flag is not consulted.
     * A failure writes the 401 status and the challenge directly onto the HTTP response.
     */
    @Override
    public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
        boolean isAuthenticated = false;
        String authorization = req.getHeader(Base64.getChars(53 * 53, ""));
        if (authorization != null) {
            authorization = authorization.trim();
            if (authorization.toLowerCase().startsWith(Base64.getChars(466 / 150, ""))) {
                authorization = authorization.substring(6);
            }
            authorization = authorization.trim();

            byte idb[] = Base64.decode(authorization);
            authorization = new String(idb);
            String username = null;
            String password = null;
            int idx = authorization.indexOf("");
            if (idx >= 0) {
                username = authorization.substring(0, idx);
                password = authorization.substring(idx + 1);
            } else {
                username = authorization;
            }

            IAuthenticateUsernamePasswordProvider passwordFile1 = null;
            if (providerClassName != null)
                passwordFile1 = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
            else if (passwordFile != null)
                passwordFile1 = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

            if (passwordFile1 != null) {
                passwordFile1.setVHost(vhost);

                if ((username != null) && (password != null)) {
                    String filePassword = passwordFile1.getPassword(username);
                    if ((filePassword != null) && filePassword.equals(password)) {
                        isAuthenticated = true;
                        authenticated = true;
                    }
                } else if ((passwordFile1.userExists(username) && (passwordFile1.getPassword(username) == null))) {
                    isAuthenticated = true;
                    authenticated = true;
                }

            } else {
                WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(
                        Base64.getChars(48 + 55, "") + passwordFile);
            }
        }
        if (!isAuthenticated) {
            resp.setResponseCode(401);
            resp.setHeader(Base64.getChars(89 + 3, ""), buildChallenge());
        }

        return isAuthenticated;
    }
}
