package com.branerix.gwtui.server.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Wraps a web archive into an enterprise archive for application servers that install EAR files.
 */
public final class EarUtil
{
    private EarUtil()
    {
    }

    /**
     * Writes an EAR holding the web archive and a META-INF/application.xml that names it, in a new temporary
     * directory.
     * @param a_war the web archive
     * @param a_names the EAR name, the web module name, the context root, the display name and the description,
     *            in that order
     * @return the EAR file, named after the first name
     * @throws IOException when the archive can't be written
     */
    public static File createEAR(InputStream a_war, String... a_names) throws IOException
    {
        String webUri = a_names[1] + ".war";
        String applicationXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<application xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"5\">\n"
            + "  <description>" + xml(a_names[4]) + "</description>\n"
            + "  <display-name>" + xml(a_names[3]) + "</display-name>\n"
            + "  <module><web><web-uri>" + xml(webUri) + "</web-uri><context-root>" + xml(a_names[2])
            + "</context-root></web></module>\n</application>\n";

        File directory = File.createTempFile("ear", "");
        if (!directory.delete() || !directory.mkdir())
        {
            throw new IOException("Failed to create directory " + directory);
        }
        File ear = new File(directory, a_names[0] + ".ear");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(ear));
        try
        {
            out.putNextEntry(new ZipEntry("META-INF/application.xml"));
            out.write(applicationXml.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry(webUri));
            IOUtils.copy(a_war, out);
            out.closeEntry();
        }
        finally
        {
            out.close();
        }
        return ear;
    }

    /**
     * Deletes an EAR made by {@link #createEAR} and its directory.
     * @param a_directory the directory of the EAR
     * @param a_name the EAR's name without ".ear"
     * @throws IOException when the file or the directory can't be deleted
     */
    public static void deleteEarFile(String a_directory, String a_name) throws IOException
    {
        File ear = new File(a_directory, a_name + ".ear");
        if (ear.exists() && !ear.delete())
        {
            throw new IOException("Failed to delete " + ear);
        }
        File directory = new File(a_directory);
        String[] rest = directory.list();
        if (rest != null && rest.length == 0 && !directory.delete())
        {
            throw new IOException("Failed to delete " + directory);
        }
    }

    private static String xml(String a_text)
    {
        return StringEscapeUtils.escapeXml(a_text);
    }
}
