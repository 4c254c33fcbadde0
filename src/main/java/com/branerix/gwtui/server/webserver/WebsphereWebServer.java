/*
 * Marks a WebSphere container as supported while reporting no HTTP or HTTPS details: ports are -1,
 * keystore values are null and the config path is empty.
 */
package com.branerix.gwtui.server.webserver;

import com.branerix.gwtui.server.ConfigurationException;

public class WebsphereWebServer extends WebServer{

	@Override
	public boolean isSupported() {		
		return true;
	}

	@Override
	public HttpsKeyStore getKeyStore() {
		return null;
	}

	@Override
	public String getKeyStoreFilePath() {
		return null;
	}

	@Override
	public int getHttpsPort() {
		return -1;
	}

	@Override
	public int getHttpPort() {
		return -1;
	}

	@Override
	public boolean isHttpsSupported() {
		return false;
	}

	/**
	 * Both setters accept their arguments and ignore them, so callers get no error but nothing
	 * changes.
	 */
	@Override
	public void setHttpsPort(int portNumber) throws ConfigurationException {
	}

	@Override
	public void setKeyStore(String path, String password) throws ConfigurationException {
	}

	@Override
	public String getConfigFilePath() {
		return "";
	}

	@Override
	public WebserverType getType() {
		return WebserverType.WEBSPHERE;
	}


}
