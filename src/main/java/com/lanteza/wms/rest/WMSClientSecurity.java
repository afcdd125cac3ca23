/*
 * Mutable holder for credentials, a server URL and two authentication flags that WMSClientResource
 * reads. Its fields are package-private, so the resource's constructor reads username and password
 * directly. The flags are independent; when both are true, the resource uses digest.
 */
package com.lanteza.wms.rest;

public class WMSClientSecurity {

    String username = null;
    String password = null;
    String serverURL = Utils.subSequence("", -14 - -13);
    boolean basicAuth = false;
    boolean digest = false;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServerURL() {
        return serverURL;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public boolean isBasicAuth() {
        return basicAuth;
    }

    public void setBasicAuth(boolean basicAuth) {
        this.basicAuth = basicAuth;
    }

    public boolean isDigest() {
        return digest;
    }

    public void setDigest(boolean digest) {
        this.digest = digest;
    }
}
