/*
 * Supplies the endpoint, WSDL location, client keystore, its password and the server certificate.
 */
package com.branerix.gwtui.server.ifs;

public interface HasAttrServiceConfig {
    String getEndpoint();
    String getWsdl();
    String getClientKeystore();
    String getClientKeystorePassword();
    String getServerCertificate();
}
