package com.branerix.gwtui.server.config;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.errors.EncodingException;

/**
 * Wrapper around a {@link File} instance. The file name is stored URL-encoded; calling getDisplayName will decode it again. This will
 * ensure that special characters, such as +, are properly displayed
 *
 */
public class UUFile {

    private final File m_file;

    /**
     * Create a {@link UUFile} instance. The path of the resulting file will be exactly the same as file.getAbsolutePath()
     *
     * @param a_file File to wrap
     */
    public UUFile(File a_file) {
        m_file = a_file;
    }

    /**
     * Create a new {@link UUFile} instance.
     *
     * @param a_parent Parent directory
     * @param a_displayName Name of the file to create
     */
    public UUFile(UUFile a_parent, String a_displayName) {
        this(a_parent.getFile(), a_displayName);
    }

    /**
     * Create a new {@link UUFile} instance.
     *
     * @param a_parent Parent directory
     * @param a_displayName Name of the file. Note that this isn't an actual file name. The method getDisplayName will return this value
     */
    public UUFile(File a_parent, String a_displayName) {
        try {
            // The display name is URL-encoded so any character can appear in the stored file name,
            // for example "a+b c" becomes "a%2Bb+c".
            String fileName = ESAPI.encoder().encodeForURL(a_displayName);

            // Encode "*" as well, which the URL encoder leaves as is
            fileName = fileName.replace("*", "%2A");

            m_file = new File(a_parent, fileName);
        } catch (EncodingException e) {
            // Wrapped unchecked so callers of the constructor need not handle the encoder's
            // checked exception.
            throw new RuntimeException("URL encode failure", e);
        }
    }

    /**
     * Get wrapped file.
     *
     * @return File.
     */
    public File getFile() {
        return m_file;
    }

    /**
     * Get display name. This differs from {@link java.io.File#getName()} in the sense that {@link java.io.File#getName()} will return an
     * encoded value.
     *
     * @return Display name
     */
    public String getDisplayName() {
        String displayName = "";
        // Files wrapped directly are decoded as well, so a raw "+" in their name shows as a space.
        String encodedName = m_file.getName();

        try {
            displayName = URLDecoder.decode(encodedName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not expected to
            // happen.
            throw new RuntimeException("URLDecode failure", e);
        }

        return displayName;
    }
}
