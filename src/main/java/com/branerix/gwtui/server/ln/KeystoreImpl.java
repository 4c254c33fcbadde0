/*
 * Manages one key store file: load reads it, or build makes a new RSA key pair with a self-signed
 * certificate in memory, and commit writes the store back. Once the store is loaded or built, the
 * key pair can yield a CSR, its certificate can be replaced by a CA-signed chain, and trusted CA
 * certificates can be added; both imports commit the file at once. Methods that read or change the
 * store need load to have succeeded or build to have run first.
 */
package com.branerix.gwtui.server.ln;

import com.branerix.gwtui.server.security.CaCertUtils;
import com.branerix.gwtui.server.security.CertPrincipal;
import com.branerix.gwtui.server.security.CertWrapper;
import com.branerix.gwtui.server.security.PemUtils;
import com.branerix.gwtui.server.util.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * A key store file with one key pair, its certificate chain and trusted CA certificates.
 */
public class KeystoreImpl extends KeystoreResource
{
    /**
     * Two years of 365 days in milliseconds: 2 × 365 × 86,400,000 = 63,072,000,000; the 2L makes
     * the whole product long, since the result is beyond the int range.
     */
    private static final long VALIDITY = 2L * 365 * 24 * 60 * 60 * 1000;

    private final KeystoreType m_type;
    private final String m_alias;
    private KeyStore m_keyStore;

    /**
     * @param a_alias the alias of the key pair
     */
    public KeystoreImpl(File a_file, String a_password, String a_alias)
    {
        super(a_file, a_password);
        // The text after the last dot picks the format: server.p12 gives PKCS12, while a name
        // without a dot yields the whole name, which, like any unknown extension, falls back to
        // JKS.
        String name = a_file.getName();
        KeystoreType type = KeystoreType.parseExtension(name.substring(name.lastIndexOf('.') + 1));
        m_type = type == null ? KeystoreType.JKS : type;
        m_alias = a_alias;
    }

    /**
     * @return true when the file exists and holds a key pair
     */
    public boolean load()
    {
        File file = new File(getPath());
        if (!file.exists())
        {
            return false;
        }
        // m_keyStore is replaced only after a successful load; a missing file, a wrong password or
        // corrupt content gives false and keeps the previous store.
        try (InputStream in = new FileInputStream(file))
        {
            KeyStore keyStore = SecurityUtil.getKeyStoreInstance(m_type);
            keyStore.load(in, getPassword().toCharArray());
            m_keyStore = keyStore;
            // A store that holds only certificate entries loads but still reports no key pair.
            return getKeyAlias() != null;
        }
        catch (IOException | GeneralSecurityException e)
        {
            return false;
        }
    }

    private String getKeyAlias() throws GeneralSecurityException
    {
        // Returns the first key entry the store enumerates, or null when there is none.
        for (Enumeration<String> aliases = m_keyStore.aliases(); aliases.hasMoreElements();)
        {
            String alias = aliases.nextElement();
            if (m_keyStore.isKeyEntry(alias))
            {
                return alias;
            }
        }
        return null;
    }

    /**
     * @return the key pair's entry
     */
    public StoreEntry getKey()
    {
        try
        {
            String alias = getKeyAlias();
            return new StoreEntry(alias, m_keyStore.getCertificate(alias));
        }
        catch (GeneralSecurityException e)
        {
            throw new KeystoreException(e);
        }
    }

    private PrivateKey getPrivateKey() throws GeneralSecurityException
    {
        // The key is read with the store password, so the key entry must share it, as build and
        // importCaReply set it.
        return (PrivateKey) m_keyStore.getKey(getKeyAlias(), getPassword().toCharArray());
    }

    /**
     * Replaces the key store in memory by one with a new key pair and a self-signed certificate
     * for the subject; {@link #commit()} writes it.
     */
    public void build(CertPrincipal a_subject)
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
            certificate.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
            certificate.setSubjectDN(a_subject.toX500Principal());
            certificate.setIssuerDN(a_subject.toX500Principal());
            // Validity starts one minute (60000 ms) before now, so a check on a clock slightly
            // behind still finds the certificate valid, and it ends VALIDITY after now.
            certificate.setNotBefore(new Date(System.currentTimeMillis() - 60000));
            certificate.setNotAfter(new Date(System.currentTimeMillis() + VALIDITY));
            certificate.setPublicKey(pair.getPublic());
            certificate.setSignatureAlgorithm("SHA256WithRSAEncryption");
            KeyStore keyStore = SecurityUtil.createKeyStore(m_type);
            // The entry goes under the configured alias, while later lookups use whichever key
            // entry getKeyAlias finds first; in a store built here that is the only entry.
            keyStore.setKeyEntry(m_alias, pair.getPrivate(), getPassword().toCharArray(),
                    new Certificate[] {certificate.generate(pair.getPrivate(), "BC")});
            m_keyStore = keyStore;
        }
        catch (GeneralSecurityException e)
        {
            throw new KeystoreException(e);
        }
    }

    /**
     * Writes the key store file.
     */
    public void commit() throws IOException
    {
        File file = new File(getPath());
        // A bare file name has no parent, so there is no folder to create.
        if (file.getParentFile() != null)
        {
            file.getParentFile().mkdirs();
        }
        // The stream truncates an existing file; a store failure becomes KeystoreException, while
        // an IOException goes to the caller.
        try (OutputStream out = new FileOutputStream(file))
        {
            m_keyStore.store(out, getPassword().toCharArray());
        }
        catch (GeneralSecurityException e)
        {
            throw new KeystoreException(e);
        }
    }

    /**
     * Writes a certificate signing request for the key pair, in PEM form.
     */
    public void createCsr(Writer a_writer)
    {
        try
        {
            CaCertUtils.generateCsr(getKey().getCertificate(), getPrivateKey(), a_writer);
        }
        catch (GeneralSecurityException e)
        {
            throw new KeystoreException(e);
        }
    }

    /**
     * Replaces the certificate of the key pair by the chain that a CA signed for it.
     */
    public Status importCaReply(File a_reply)
    {
        Status status = new Status();
        // read throws KeystoreException for an unreadable file before the try, so that case
        // propagates instead of becoming a failure status.
        List<CertWrapper> chain = CaCertUtils.orderChain(read(a_reply));
        try
        {
            // The first certificate of the ordered chain must carry the public key of the existing
            // key pair, so a reply for another key is refused.
            if (chain.isEmpty())
            {
                status.setFailure("Certificate not found");
            }
            else if (!chain.get(0).getX509Certificate().getPublicKey().equals(getKey().getCertificate().getPublicKey()))
            {
                status.setFailure("The reply is not for the key pair of the key store");
            }
            else
            {
                Certificate[] certificates = new Certificate[chain.size()];
                for (int i = 0; i < certificates.length; i++)
                {
                    certificates[i] = chain.get(i).getX509Certificate();
                }
                // The alias and private key stay; only the chain attached to them changes, and
                // commit writes it at once.
                m_keyStore.setKeyEntry(getKeyAlias(), getPrivateKey(), getPassword().toCharArray(), certificates);
                commit();
                status.setSuccess(chain.get(0).printDetails());
            }
        }
        catch (GeneralSecurityException | IOException e)
        {
            status.setFailure(e.getMessage());
        }
        return status;
    }

    /**
     * Adds a trusted CA certificate.
     */
    public Status importCaCertificate(File a_certificate)
    {
        Status status = new Status();
        List<CertWrapper> certificates = read(a_certificate);
        try
        {
            // A file with several certificates is refused as a whole rather than importing only
            // the first.
            if (certificates.size() != 1)
            {
                status.setFailure(certificates.isEmpty() ? "Certificate not found" : "More than one certificate found");
            }
            else
            {
                X509Certificate certificate = certificates.get(0).getX509Certificate();
                // The trusted entry is stored under the wrapper's alias in lower case; an existing
                // certificate entry with that alias is overwritten.
                m_keyStore.setCertificateEntry(certificates.get(0).getAlias().toLowerCase(), certificate);
                commit();
                status.setSuccess(certificates.get(0).printDetails());
            }
        }
        catch (GeneralSecurityException | IOException e)
        {
            status.setFailure(e.getMessage());
        }
        return status;
    }

    private static List<CertWrapper> read(File a_file)
    {
        try
        {
            // ISO-8859-1 maps each byte to one character, so any file decodes without error and
            // the ASCII PEM text is kept unchanged.
            return PemUtils.getCertificates(new String(Files.readAllBytes(a_file.toPath()), StandardCharsets.ISO_8859_1));
        }
        catch (IOException e)
        {
            throw new KeystoreException(e);
        }
    }
}
