/*
 * Stand-in for the installer framework (com.branerix.install), which is not available here: the
 * members that the web UI install steps call, doing the real file work, with the installer
 * variables and labels from maps.
 */
package com.branerix.install.utils;

import com.branerix.install.InstallerSupport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Vector;

public final class InstallerUtils
{
    public static final String GENFONTFACE = "Arial";
    public static final int NORMAL = 2;

    private InstallerUtils()
    {
    }

    /**
     * @return the text of the label, the key itself when the installer has no such label
     */
    public static String getLabel(InstallerSupport a_support, String a_key)
    {
        return a_support.getLabels().getProperty(a_key, a_key);
    }

    /**
     * @return the text of the label with the argument in its place {0}
     */
    public static String getLabel1(InstallerSupport a_support, String a_key, String a_argument)
    {
        return MessageFormat.format(getLabel(a_support, a_key), a_argument);
    }

    public static int getNumFilesInPath(String a_path)
    {
        File[] children = new File(a_path).listFiles();
        int count = 0;
        if (children != null)
        {
            for (File child : children)
            {
                count += child.isDirectory() ? getNumFilesInPath(child.getPath()) : 1;
            }
        }
        return count;
    }

    /**
     * Copies the folder tree, leaving out the excluded paths.
     */
    public static void copyAllFilesAndFoldersWithFilterAndProgress(InstallerSupport a_support, String a_source, String a_target,
            Vector<String> a_excludes, boolean a_overwrite, int a_total, int a_done) throws IOException
    {
        File source = new File(a_source);
        if (a_excludes.contains(source.getPath()))
        {
            return;
        }
        if (source.isDirectory())
        {
            new File(a_target).mkdirs();
            File[] children = source.listFiles();
            for (File child : children)
            {
                copyAllFilesAndFoldersWithFilterAndProgress(a_support, child.getPath(), new File(a_target, child.getName()).getPath(),
                        a_excludes, a_overwrite, a_total, a_done);
            }
        }
        else
        {
            GeneralUtils.copyFile(a_source, a_target, a_overwrite);
        }
    }

    /**
     * Adds the names of the list file (one a line) of the installed files.
     */
    public static void readInstalledFiles(String a_listFile, Vector<String> a_fileNames) throws IOException
    {
        File file = new File(a_listFile);
        if (file.isFile())
        {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
            {
                if (!line.trim().isEmpty())
                {
                    a_fileNames.add(line.trim());
                }
            }
        }
    }
}
