/*
 * Detects which servlet container the process runs in from system properties and returns a
 * matching WebServer, whose subclasses report and change HTTP/HTTPS ports, keystore and config
 * file. getInstance picks the subtype. If neither container property is set, or a constructor
 * throws IllegalStateException, it returns a shared placeholder that reports no support. The
 * static keystore helpers build an HttpsKeyStore for the local host's fully qualified name, using
 * the KeystoreManager default password.
 */
package com.branerix.gwtui.server.webserver;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.ln.KeystoreManager;
import com.branerix.gwtui.server.util.HostUtil;

import java.io.File;

public abstract class WebServer {

    /**
     * Container kinds returned by getType; OTHER is what the placeholder reports.
     */
    public enum WebserverType {
        TOMCAT,
        JBOSS,
        WEBSPHERE,
        OTHER
    }

    public abstract boolean isSupported();

    public abstract HttpsKeyStore getKeyStore();

    public abstract String getKeyStoreFilePath();

    public abstract int getHttpsPort();

    public abstract int getHttpPort();

    public abstract boolean isHttpsSupported();

    public abstract void setHttpsPort(int portNumber) throws ConfigurationException;

    public abstract void setKeyStore(String path, String password) throws ConfigurationException;

    public abstract String getConfigFilePath();

    public abstract WebserverType getType();

    /**
     * Returns a new subclass instance per call when a container is detected, otherwise the single
     * shared NULL_SERVER.
     */
    public static WebServer getInstance() throws ConfigurationException {

        WebServer webServer = NULL_SERVER;
        String catalinaHome = System.getProperty("catalina.home");
        String agentPath = System.getProperty("com.ibm.system.agent.path");
        try
        {
	        // catalina.home is checked before the IBM agent path. A catalina.home containing
	        // "jboss" (e.g. /opt/jboss/server) selects JBoss, and any other value selects Tomcat.
	        if (catalinaHome != null) {
	            if (catalinaHome.contains("jboss")) {
	                webServer = new JBossWebServer();
	            } else {
	                webServer = new TomcatWebServer();
	            }
	        }else if (agentPath != null) {
	        	webServer = new WebsphereWebServer(); 	
	        }
        }
        catch (IllegalStateException e){}
        // If a constructor threw IllegalStateException, no assignment happened, so webServer is
        // still NULL_SERVER here.
        return webServer;
    }

    public static  HttpsKeyStore getDefaultKeyStore(){
        String localHostname = HostUtil.getLocalHostName();
        // For a host named alpha the file is alpha_https.jks inside the KeystoreManager base
        // directory.
        File file = new File(KeystoreManager.getInstance().getBasedir(), localHostname + "_https" + ".jks");

        return new HttpsKeyStore(HostUtil.getFullyQualifiedHostName(localHostname), file, KeystoreManager.getInstance().getDefaultPassword());
    }

    /**
     * Uses the same host name and password as getDefaultKeyStore, but for a file the caller
     * chooses.
     */
    public static  HttpsKeyStore getKeyStore(File file){

        return new HttpsKeyStore(HostUtil.getFullyQualifiedHostName(HostUtil.getLocalHostName()), file, KeystoreManager.getInstance().getDefaultPassword());
    }

    /**
     * Placeholder for an undetected container. isSupported and isHttpsSupported return false and
     * getType returns OTHER, while every port, keystore and path accessor and both setters throw
     * UnsupportedOperationException. Callers must check isSupported before using it.
     */
    private static final WebServer NULL_SERVER = new WebServer() {

        @Override
        public boolean isSupported() {
            return false;
        }

         @Override
        public int getHttpsPort() {
            throw new UnsupportedOperationException();
        }

         @Override
        public int getHttpPort() {
            throw new UnsupportedOperationException();
        }

        @Override
        public HttpsKeyStore getKeyStore() {
            throw new UnsupportedOperationException();
        }

        @Override
        public WebserverType getType() {
            return WebserverType.OTHER;
        }

        @Override
        public void setHttpsPort(int setHttpsPort) throws ConfigurationException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setKeyStore(String path, String password) throws ConfigurationException {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getConfigFilePath() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getKeyStoreFilePath() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isHttpsSupported() {
            return false;
        }
    };


}
