/*
 * Manages a trust keystore file: reading, adding and deleting trusted CA certificates, and writing
 * the file back. Most changes work on the in-memory KeyStore and then commit, which saves to the
 * file path and installs the store as the JVM's default SSL trust; several readers call load
 * again, so the file on disk wins over unsaved in-memory state. The keystore type comes from the
 * file extension at construction. Security and I/O failures are mostly rethrown as the unchecked
 * KeystoreException, while a missing or empty file just makes load return false.
 */
package com.branerix.gwtui.server.security;

import com.branerix.gwtui.server.ln.KeystoreException;
import com.branerix.gwtui.server.ln.KeystoreResource;
import com.branerix.gwtui.server.ln.KeystoreType;
import com.branerix.gwtui.server.ln.SecurityUtil;
import com.branerix.gwtui.server.ln.StoreEntry;
import com.branerix.gwtui.server.util.Status;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Collection of trusted certificates in a keystore.
 */
public class TruststoreImpl extends KeystoreResource implements Truststore
{
    /** Logger. */
    private static final Logger LOG = ESAPI.getLogger(TruststoreImpl.class);
    
    /**
     * Null until load finds the file or build creates an empty store.
     */
    private KeyStore m_keyStore;
    /**
     * Result of the last load call.
     */
    private boolean m_valid = false;
    private final KeystoreType m_type;
    /**
     * Captured once at construction and used by refreshTrust to create trust managers.
     */
    private final String m_defaultTrustAlgorithm = TrustManagerFactory.getDefaultAlgorithm();

    /**
     * Constructor.
     *
     * @param a_file the keystore file.
     * @param a_password the keystore password.
     */
    public TruststoreImpl(File a_file, String a_password)
    {
        super(a_file, a_password);
        // Example: "conf/trust.jks" gives the extension "jks" for KeystoreType.parseExtension; a
        // path with no dot gives a null type.
        m_type = getStoreType(super.getPath());
    }

    @Override
    public Status importCertificate(File a_cerFile)
    {
        try
        {
            // Loads the file first; starts an empty in-memory store only when there is none, so an
            // import can create a file that does not exist yet.
            if (m_keyStore == null && !load())
            {
                build();
            }
            
            // Reads the whole certificate file as one string, since the PEM parser takes text and
            // may find several certificates in it.
            return processCaCertificate(FileUtils.readFileToString(a_cerFile));
        }
        catch (IOException ioe)
        {
            // Both checked failures become the unchecked KeystoreException, which is why this
            // method declares no throws.
            throw new KeystoreException(ioe);
        }
        catch (GeneralSecurityException gse)
        {
            throw new KeystoreException(gse);
        }
    }
    
    @Override
    public Status deleteCaCertificate(StoreEntry a_cert) throws KeyStoreException
    {
        // Relies on an earlier load or build having set m_keyStore.
        Status status = new Status();
        if (m_keyStore.containsAlias(a_cert.getAlias()))
        {
            m_keyStore.deleteEntry(a_cert.getAlias());
            try
            {
                // The entry is removed in memory first, then written to disk and trust is
                // refreshed.
                commit();
            }
            catch (IOException ioe)
            {
                status.setFailure("Failed to delete certificate");
            }
            // The final status reflects whether the alias is gone from the in-memory store.
            if (!m_keyStore.containsAlias(a_cert.getAlias()))
            {
                status.setSuccess("Certificate deleted");
            }
            else
            {
                status.setFailure("Failed to delete certificate");
            }
        }
        else
        {
            status.setFailure("Certificate not found");
        }
        
        return status;
    }
    
    @Override
    public boolean load()
    {
        // Each call rereads the file, replacing the in-memory store when the file exists.
        m_valid = openFromPath(super.getPath());
        return m_valid;
    }
    
    @Override
    public List<StoreEntry> getAllEntries()
    {
        List<StoreEntry> result = new ArrayList<StoreEntry>();
        // Reloads so the list matches the file; when the file is missing the result is an empty
        // list.
        if (load())
        {
            try
            {
                for (Enumeration<String> aliases = m_keyStore.aliases(); aliases.hasMoreElements();)
                {
                    String alias = aliases.nextElement();
                    // Only trusted certificate entries are listed; key entries are skipped.
                    if (m_keyStore.isCertificateEntry(alias))
                    {
                        StoreEntry entry = new StoreEntry(alias, m_keyStore.getCertificate(alias));
                        result.add(entry);
                    }
                }
            }
            catch (KeyStoreException e) { /** not life threatening */ }
        }
        
        return result;
    }

    @Override
    public void build()
    {
        // Starts an empty store of the type derived from the extension; nothing is written until
        // commit.
        m_keyStore = SecurityUtil.createKeyStore(m_type);
        LOG.info(Logger.EVENT_SUCCESS, toString() + ": created without a key pair");
    }

    /*
     * Open the keystore.
     */
    private boolean openFromPath(String path)
    {
        InputStream stream = null;
        boolean success = false;
        try
        {
            File asFile = new File(path);
            // A missing file is not an error: success stays false and m_keyStore is left as it
            // was.
            if (asFile.exists())
            {
                stream = new FileInputStream(asFile);
                m_keyStore = SecurityUtil.getKeyStoreInstance(m_type);
                // The same password protects the file for both load here and store in commit.
                m_keyStore.load(stream, super.getPassword().toCharArray());
                success = true;
            }
        }
        catch (GeneralSecurityException gse)
        {
            throw new KeystoreException(gse);
        }
        catch (EOFException eof)
        {
            // do nothing.
        }
        catch (IOException ioe)
        {
            // Show user there's an exception, other than file not found.
            if (ioe.getMessage().contains("Illegal key size"))
            {
                // Key-size failures are surfaced to the caller instead of being logged and read as
                // "file not found".
                throw new KeystoreException(ioe.getMessage());
            }
            
            LOG.error(Logger.EVENT_FAILURE, ioe.getMessage(), ioe);
        }
        finally
        {
            IOUtils.closeQuietly(stream);
        }
        
        return success;
    }
    
    /*
     * Get the type of the keystore.
     */
    private KeystoreType getStoreType(String path)
    {
        // The regex escape is needed because split takes a pattern and a bare dot matches any
        // character.
        String[] parts = path.split("\\.");
        KeystoreType type = null;
        if (parts.length > 1)
        {
            type = KeystoreType.parseExtension(parts[parts.length - 1]);
        }
        
        return type;
    }
    
    /*
     * Import a CA certificate in PEM format.
     */
    private Status processCaCertificate(final String a_pem) throws KeyStoreException, IOException
    {
        Status status = new Status();
        final List<CertWrapper> imported = PemUtils.getCertificates(a_pem);
        
        // Exactly one certificate is accepted; zero or several leave the store untouched.
        if (imported.size() == 1)
        {
            // Aliases are lowercased, so importing a certificate with the same alias in another
            // case replaces the existing entry.
            final String newAlias = imported.get(0).getAlias().toLowerCase();  
            if (m_keyStore.containsAlias(newAlias))
            {
                m_keyStore.deleteEntry(newAlias); // overwrite existing CA certificates
            }
            
            m_keyStore.setCertificateEntry(newAlias, imported.get(0).getX509Certificate());
            // Writing and refreshing trust happen before the reload, so the new certificate is in
            // effect even if the reload fails.
            commit();
            
            // Success, with the certificate details, is reported only when the written file reads
            // back.
            if(load())
            {
                status.setSuccess(imported.get(0).printDetails());
            }            
        }
        else if (imported.isEmpty())
        {
            status.setFailure("Certificate not found");
        }
        else
        {
            status.setFailure("More than one certificate found");
        }
        
        return status;
    }

    @Override
    public void commit() throws IOException
    {
        FileOutputStream outStream = null;
    
        try
        {
            // Opening the stream truncates the existing file before the store is written.
            outStream = new FileOutputStream(super.getPath());
            m_keyStore.store(outStream, super.getPassword().toCharArray());
            // Trust is refreshed only after a successful store; if store fails, the default SSL
            // context keeps its previous trust.
            refreshTrust();
        }
        catch (GeneralSecurityException gse)
        {
            throw new KeystoreException(gse);
        }
        finally
        {
            IOUtils.closeQuietly(outStream);
        }
    }
    
    /**
     * Inject the keystore's trusted certificates into the default SSL context and socket factory.
     */
    public void refreshTrust()
    {
        try
        {
            // The trust managers take this store's certificates as their anchors.
            final TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(m_defaultTrustAlgorithm);
            tmFactory.init(m_keyStore);
            final SSLContext sslContext = SSLContext.getInstance("TLS"); //$NON-NLS-1$
            sslContext.init(null, tmFactory.getTrustManagers(), null);
            // Replaces the JVM-wide default context and the HttpsURLConnection factory, so later
            // default TLS connections in the whole process use this trust.
            SSLContext.setDefault(sslContext);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            LOG.info(Logger.EVENT_SUCCESS, "SSL trust set; file=" + getPath());
        }
        catch (GeneralSecurityException gse)
        {
            // Failure is logged, not thrown, so commit still completes with the file written.
            LOG.error(Logger.EVENT_FAILURE, "Failure to set SSL trust; file=" + getPath(), gse);
        }
    }
}
