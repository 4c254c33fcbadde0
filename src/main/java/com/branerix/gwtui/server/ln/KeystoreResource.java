/*
 * Holds a key store file with its password; toString gives the class name and path, such as
 * KeystoreImpl[keystores/server.jks], because getClass picks the subclass.
 */
package com.branerix.gwtui.server.ln;

import java.io.File;

/**
 * A key store file and its password.
 */
public class KeystoreResource
{
    private final File m_file;
    private final String m_password;

    public KeystoreResource(File a_file, String a_password)
    {
        m_file = a_file;
        m_password = a_password;
    }

    public String getPath()
    {
        return m_file.getPath();
    }

    public String getPassword()
    {
        return m_password;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + m_file + "]";
    }
}
