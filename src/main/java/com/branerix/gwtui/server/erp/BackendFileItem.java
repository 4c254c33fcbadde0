/*
 * Makes a commons-fileupload item whose content is copied to a path on the ERP server and then
 * deleted locally. getOutputStream wraps the disk item's stream so that closing it triggers
 * transfer. Afterwards, isValidFileItem tells whether the copy succeeded, and getServerFile gives
 * the target path.
 */
package com.branerix.gwtui.server.erp;

import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * An uploaded file that goes on to the ERP server as soon as it has arrived.
 */
public class BackendFileItem extends DiskFileItem
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient: the call channel is left out when the item is serialized.
     */
    private final transient BaanDLLCall m_dllCall;
    private final String m_serverFile;
    private boolean m_transferred;

    public BackendFileItem(BaanDLLCall a_dllCall, String a_serverFile, String a_fieldName, String a_contentType,
                           boolean a_isFormField, String a_fileName, File a_tempDir)
    {
        // A size threshold of 0 makes DiskFileItem move content to a temporary file as soon as any
        // byte arrives; a null a_tempDir means the system's default temporary folder.
        super(a_fieldName, a_contentType, a_isFormField, a_fileName, 0, a_tempDir);
        m_dllCall = a_dllCall;
        m_serverFile = a_serverFile;
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        final OutputStream out = super.getOutputStream();
        return new OutputStream()
        {
            @Override
            public void write(int a_byte) throws IOException
            {
                out.write(a_byte);
            }

            @Override
            public void write(byte[] a_bytes, int a_offset, int a_length) throws IOException
            {
                out.write(a_bytes, a_offset, a_length);
            }

            @Override
            public void close() throws IOException
            {
                // The disk stream is closed first so that get() in transfer sees the complete
                // content.
                out.close();
                transfer();
            }
        };
    }

    private void transfer() throws IOException
    {
        // Form fields and file inputs left empty have no usable name and are not sent;
        // m_transferred stays false for them.
        if (isValidName())
        {
            try
            {
                m_dllCall.putFile(m_serverFile, get());
                // Set only after putFile returns, so a failed copy leaves the item invalid.
                m_transferred = true;
            }
            catch (BaanDLLCallException e)
            {
                // Wrapped so the failure can leave through OutputStream.close, which only declares
                // IOException.
                throw new IOException(e.getMessage(), e);
            }
            finally
            {
                // The local copy is deleted whether or not putFile succeeded.
                delete();
            }
        }
    }

    private boolean isValidName()
    {
        return !isFormField() && getName() != null && !getName().isEmpty();
    }

    /**
     * @return true for a file that arrived on the ERP server
     */
    public boolean isValidFileItem()
    {
        return m_transferred;
    }

    /**
     * @return the path of the file on the ERP server
     */
    public String getServerFile()
    {
        return m_serverFile;
    }
}
