package com.branerix.gwtui.server.admin.session;

import com.branerix.component.shared.VisualState;
import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.admin.forms.HttpsConnectorForm;
import com.branerix.gwtui.server.webserver.WebServer;
import com.branerix.gwtui.shared.FieldUpdate;

/**
 * The HttpsConnectorState class represents the configuration of the HTTPS connector.
 * 
 */
public class HttpsConnectorState {

	/**
	 * Fixed at construction; commitHttpsPort always writes this value and HTTPS_PORT always shows
	 * it.
	 */
	private final int m_configuredPort;
	private WebServer m_webServer;

	/**
     * Construct a new instance and set the internal default port to the configured Https Port.
     * 
     * @param httpsPort
     *            the port to configure.
     * @param webServer
     *            the web server whose connector is configured.
     */
	public HttpsConnectorState(int httpsPort, WebServer webServer) {
		m_configuredPort = httpsPort;
		m_webServer = webServer;
	}

	/**
     * Saves the keystore path and password to the web server configuration.
     * 
     * @throws ConfigurationException
     *             if something goes wrong while updating the file.
     */
	public void commitKeystore(String path, String password) throws ConfigurationException {
		m_webServer.setKeyStore(path, password);
	}

	/**
	 * Saves the HTTPS port to the configuration file.
	 * 
	 * @throws ConfigurationException
	 *             if something goes wrong while updating the file.
	 */
	public void commitHttpsPort() throws ConfigurationException {
		m_webServer.setHttpsPort(m_configuredPort);
	}

	/**
	 * Gets the field update values of this HttpsConnectorState.
	 * 
	 * @param fieldName
	 *            the field id.
	 */
	public FieldUpdate getFieldUpdate(HttpsConnectorForm.Field fieldName) {
		FieldUpdate update = new FieldUpdate();

		update.setName(fieldName.asName());

		switch (fieldName) {

		case FILE_PATH:
			// String.valueOf shows a null path as the text "null" instead of throwing.
			update.setValue(String.valueOf(m_webServer.getConfigFilePath()));
			update.setState(VisualState.READONLY);
			break;
		case KEYSTORE_PATH:
			update.setValue(String.valueOf(m_webServer.getKeyStoreFilePath()));
			update.setState(VisualState.READONLY);
			break;
		case HTTPS_PORT:

			// hidden for JBoss
			if (m_webServer.getType().equals(WebServer.WebserverType.JBOSS)) {
				update.setState(VisualState.HIDDEN);
				break;

			} else {
				update.setValue(String.valueOf(m_configuredPort));
				update.setState(VisualState.READONLY);
			}
			break;
		case CONNECTOR_PORT:

			// hidden for JBoss
			if (m_webServer.getType().equals(WebServer.WebserverType.JBOSS)) {
				update.setState(VisualState.HIDDEN);
				break;
			} else {
				// CONNECTOR_PORT shows what the web server reports now, HTTPS_PORT the configured
				// value, so the two can differ until commitHttpsPort runs.
				update.setValue(String.valueOf(m_webServer.getHttpsPort()));
				update.setState(VisualState.READONLY);
			}
			break;
		// Any other field yields an update with only a name, no value or state.
		default:
			break;
		}
		return update;
	}

}
