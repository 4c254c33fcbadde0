package com.branerix.gwtui.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Unpacks zip archives such as web archives.
 */
public final class UnpackUtil
{
    private UnpackUtil()
    {
    }

    /**
     * Unpacks every entry of an archive into a directory, creating the folders the entries name.
     * @param a_archive the zip archive
     * @param a_targetDir the directory to unpack into
     * @throws IOException when the archive can't be read, an entry would lie outside the directory,
     *         or a file can't be written
     */
    public static void unpack(File a_archive, File a_targetDir) throws IOException
    {
        ZipInputStream in = new ZipInputStream(new FileInputStream(a_archive));
        try
        {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
            {
                File file = new File(a_targetDir, entry.getName());
                if (!file.getCanonicalFile().toPath().startsWith(a_targetDir.getCanonicalFile().toPath()))
                {
                    throw new IOException("The entry " + entry.getName() + " lies outside " + a_targetDir);
                }
                if (entry.isDirectory())
                {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try
                {
                    IOUtils.copy(in, out);
                }
                finally
                {
                    out.close();
                }
            }
        }
        finally
        {
            in.close();
        }
    }
}
