package com.branerix.gwtui.server.security;

import com.branerix.gwtui.server.ln.StoreEntry;
import com.branerix.gwtui.server.util.Status;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.util.List;

/**
 * Collection of trusted certificates in a keystore.
 */
public interface Truststore
{
    /**
     * Import a X.509 CA certificate into the container.
     * @param a_cerFile the CA certificate file.
     * @return status information.
     */
    Status importCertificate(File a_cerFile);

    /**
     * Delete a X.509 CA certificate from the container.
     * @param a_cert the certificate.
     * @return the status.
     * @throws KeyStoreException on exception.
     */
    Status deleteCaCertificate(StoreEntry a_cert) throws KeyStoreException;
    
    /**
     * Write the current data as a keystore file.
     * @throws IOException on error.
     */
    void commit() throws IOException;
    
    /**
     * Load the keystore.
     *
     * @return true if file exists, false otherwise.
     */
    boolean load();
    
    /**
     * Create a new, empty keystore.
     */
    void build();
    
    /**
     * Get all entries from the store.
     * @return the current keystore entries.
     */
    List<StoreEntry> getAllEntries();
}
