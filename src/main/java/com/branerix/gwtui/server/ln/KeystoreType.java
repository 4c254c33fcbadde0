package com.branerix.gwtui.server.ln;

/**
 * The file formats of key stores.
 */
public enum KeystoreType
{
    JKS, PKCS12;

    /**
     * @param a_extension the extension of a key store file, such as "jks" or "p12"
     * @return its type, null for an unknown extension
     */
    public static KeystoreType parseExtension(String a_extension)
    {
        String extension = a_extension.toLowerCase();
        if (extension.equals("jks"))
        {
            return JKS;
        }
        if (extension.equals("p12") || extension.equals("pfx"))
        {
            return PKCS12;
        }
        return null;
    }
}
