package com.branerix.gwtui.server.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Packs a directory into a zip archive.
 */
public final class ZipUtil
{
    private ZipUtil()
    {
    }

    /**
     * Zips the content of a directory, with entry names relative to it.
     * @param a_zipFile path of the archive to write
     * @param a_directory path of the directory to pack
     * @throws IOException when a file can't be read or the archive can't be written
     */
    public static void zipFile(String a_zipFile, String a_directory) throws IOException
    {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(a_zipFile));
        try
        {
            addDirectory(out, new File(a_directory), "");
        }
        finally
        {
            out.close();
        }
    }

    private static void addDirectory(ZipOutputStream a_out, File a_directory, String a_prefix) throws IOException
    {
        File[] children = a_directory.listFiles();
        if (children == null)
        {
            throw new IOException("Not a directory: " + a_directory);
        }
        for (File child : children)
        {
            if (child.isDirectory())
            {
                a_out.putNextEntry(new ZipEntry(a_prefix + child.getName() + "/"));
                a_out.closeEntry();
                addDirectory(a_out, child, a_prefix + child.getName() + "/");
            }
            else
            {
                a_out.putNextEntry(new ZipEntry(a_prefix + child.getName()));
                FileUtils.copyFile(child, a_out);
                a_out.closeEntry();
            }
        }
    }
}
