package com.branerix.gwtui.server.security;

import com.branerix.gwtui.server.ln.KeystoreException;

import java.io.IOException;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMWriter;

/**
 * Helper class for certificate operations.
 */
public final class CaCertUtils
{
    /**
     * Static helpers only; not instantiable.
     */
    private CaCertUtils() { super(); }
    
    /**
     * Create certificate-signing-request (CSR) file
     * @param a_signedCert the signed certificate.
     * @param a_key        the private key.
     * @param a_outWriter  the output writer.
     * @return true on success.
     */
    public static boolean generateCsr(X509Certificate a_signedCert, PrivateKey a_key, Writer a_outWriter)
    {
        boolean success = false;
        // The request reuses the signed certificate's subject, public key and signature algorithm.
        final X509Name subject = new X509Name(a_signedCert.getSubjectDN().toString());
        final PEMWriter pemWriter = new PEMWriter(a_outWriter);
        try
        {
            // create a request matching the subject, public key and signature algorithm
            // of the signed certificate.
            final String signatureAlgorithm = a_signedCert.getSigAlgName();
            // a_key must be the private key matching the certificate's public key, or the verify
            // below fails.
            final PKCS10CertificationRequest pkcs10 = new PKCS10CertificationRequest(
                                                            signatureAlgorithm, 
                                                            subject,
                                                            a_signedCert.getPublicKey(),
                                                            null,           // attributes
                                                            a_key);   // private key
            // verify checks the request's signature against its embedded public key. On a mismatch
            // nothing is written and false is returned.
            if (pkcs10.verify()) // important!
            {
                pemWriter.writeObject(pkcs10);
                pemWriter.flush();
                success = true;
            }
        }
        catch (GeneralSecurityException gse)
        {
            // Crypto and I/O failures surface as an unchecked KeystoreException instead of a false
            // return.
            throw new KeystoreException(gse);
        }
        catch (IOException ioe)
        {
            throw new KeystoreException(ioe);
        }
        finally
        {
            // Closing the PEM writer also closes the caller's writer, on success and on failure
            // alike.
            IOUtils.closeQuietly(pemWriter);
        }
        
        return success;
    }
    
    /**
     * Order certificate chain from the last signed certificate up to the root issuer.
     * @param a_unordered the unordered certificates.
     * @return the ordered chain, or the given list if no root issuer is found.
     */
    public static List<CertWrapper> orderChain(final List<CertWrapper> a_unordered)
    {
        final List<CertWrapper> ordered = new ArrayList<CertWrapper>();
        CertWrapper issuer = null;
        
        // gather all top-level certificates
        for (final CertWrapper cert : a_unordered)
        {
            // Every root issuer is added, but only the last one found starts the walk. With roots
            // R1 and R2 and R2 issuing I, the result is [I, R2, R1].
            if (cert.isRootIssuer())
            {
                issuer = cert;
                ordered.add(issuer);
            }
        }
        if (issuer == null)
        {
            // Without any root, the very same input list is returned, not a copy.
            return a_unordered;
        }
        
        // loop through the less ordered list, looking for a cert
        // issued by issuer. Keep hunting until no match is found.
        do 
        {
            boolean workToDo = false;
            for (final CertWrapper cert : a_unordered)
            {
                // The first certificate issued by the current issuer wins, so only one branch is
                // followed. cert != issuer excludes the issuer itself. Certificates not on that
                // path are left out of the result.
                if (cert.isIssuedBy(issuer) && cert != issuer)
                {
                    issuer = cert;
                    ordered.add(issuer);
                    workToDo = true;
                    break;
                }
            }
            if (!workToDo)
            {
                break;
            }
        }
        while (true);
        
        // reverse the list: last signed certificate first, root last
        final List<CertWrapper> chain = new ArrayList<CertWrapper>();
        // For example, ordered [Root, Inter, Leaf] becomes [Leaf, Inter, Root].
        for (int index = ordered.size() - 1; index >= 0; index--)
        {
            chain.add(ordered.get(index));
        }
        
        return chain;
    }
}
