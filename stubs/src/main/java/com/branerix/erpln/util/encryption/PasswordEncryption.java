/*
 * Stand-in for the ERP connector library's password encryption (com.branerix.erpln), which is not
 * available here. Passwords are encrypted with AES-GCM under a key of this stand-in and written as
 * Base64 text; only text written by this class can be decrypted.
 */
package com.branerix.erpln.util.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class PasswordEncryption
{
    private static final int IV_LENGTH = 12;
    private static final SecretKeySpec KEY = deriveKey();

    private PasswordEncryption()
    {
    }

    private static SecretKeySpec deriveKey()
    {
        try
        {
            PBEKeySpec spec = new PBEKeySpec("erpln-password-encryption".toCharArray(),
                    "webui".getBytes(StandardCharsets.UTF_8), 10000, 128);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the password encrypted, as Base64 text
     */
    public static String getEncryptionPassword(String a_plainText)
    {
        try
        {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(a_plainText.getBytes(StandardCharsets.UTF_8));
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(result);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the plain text of a password encrypted by {@link #getEncryptionPassword(String)}
     * @throws IllegalArgumentException when the text is not such a password
     */
    public static String getDecryptedPasswords(String a_encrypted)
    {
        try
        {
            byte[] data = Base64.getDecoder().decode(a_encrypted.trim());
            if (data.length <= IV_LENGTH)
            {
                throw new IllegalArgumentException("Not an encrypted password");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalArgumentException("Not an encrypted password", e);
        }
    }
}
