/*
 * Stand-in for the installer framework (com.branerix.install), which is not available here: the
 * members that the web UI install steps call, doing the real file work, with the installer
 * variables and labels from maps.
 */
package com.branerix.install.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

public final class GeneralUtils
{
    private GeneralUtils()
    {
    }

    /**
     * @return the path with the separators of this system and no doubled ones
     */
    public static String fixFileName(String a_path)
    {
        return a_path.replace('\\', '/').replaceAll("/+", "/").replace('/', File.separatorChar);
    }

    /**
     * @return false when the source doesn't exist or can't be copied
     */
    public static boolean copyFile(String a_source, String a_target, boolean a_overwrite) throws IOException
    {
        File source = new File(a_source);
        File target = new File(a_target);
        if (!source.isFile() || (target.exists() && !a_overwrite))
        {
            return false;
        }
        target.getAbsoluteFile().getParentFile().mkdirs();
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        return true;
    }

    public static void addToVectorIfNotExists(Vector<String> a_vector, String a_value)
    {
        if (!a_vector.contains(a_value))
        {
            a_vector.add(a_value);
        }
    }

    /**
     * @param a_keepFolder true to remove only what the folder holds
     */
    public static void removeAllFilesAndFolders(String a_folder, boolean a_keepFolder)
    {
        File folder = new File(a_folder);
        File[] children = folder.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                removeAllFilesAndFolders(child.getPath(), false);
            }
        }
        if (!a_keepFolder)
        {
            folder.delete();
        }
    }

    public static boolean isWindows()
    {
        return File.separatorChar == '\\';
    }

    public static String endLine()
    {
        return System.lineSeparator();
    }

    /**
     * Writes an internet shortcut: a .url file on Windows, a .lnk file elsewhere.
     */
    public static void CreateInternetShortcut(String a_file, String a_url, String a_iconFile)
    {
        File file = new File(a_file + (isWindows() ? ".url" : ".lnk"));
        file.getAbsoluteFile().getParentFile().mkdirs();
        String content = "[InternetShortcut]\nURL=" + a_url + "\n" + (a_iconFile == null ? "" : "IconFile=" + a_iconFile + "\n");
        try
        {
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            LogFile.Log("Shortcut not written: " + file + ": " + e.getMessage(), 20);
        }
    }

    /**
     * @return the text as HTML in the font, indented, bold when asked, ending the line when asked
     */
    public static String getHTMLText(String a_text, String a_indent, String a_fontFace, int a_size, boolean a_bold,
                                     boolean a_italic, boolean a_endLine)
    {
        String text = a_text;
        if (a_bold)
        {
            text = "<b>" + text + "</b>";
        }
        if (a_italic)
        {
            text = "<i>" + text + "</i>";
        }
        return a_indent + "<font face=\"" + a_fontFace + "\" size=\"" + a_size + "\">" + text + "</font>" + (a_endLine ? "" : "<br>");
    }
}
