/*
 * Converts a string property to and from its stored form for ObjectBox. Writing derives an AES key
 * from the SHA-256 digest of SEED and encrypts the UTF-8 bytes in CBC mode with PKCS7 padding and
 * CryptoHelper.IV. It stores the result as Base64 text without line breaks. Reading hands the
 * stored text and the same SEED to CryptoHelper.decrypt.
 */
package com.dorsara.streamer.entity;

import crypto.CryptoHelper;

import android.util.Base64;

import io.objectbox.converter.PropertyConverter;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptionConverter implements PropertyConverter<String, String> {
    private static final String SEED = "YOUR_ENCRYPTION_KEY";

    @Override
    public String convertToDatabaseValue(String entityProperty) {
        try {
            String s;
            try {
                // The AES key is the SHA-256 digest of the seed
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] seedBytes = SEED.getBytes("UTF-8");
                digest.update(seedBytes, 0, seedBytes.length);
                byte[] keyBytes = digest.digest();
                SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
                byte[] iv = CryptoHelper.IV;
                // entityProperty must be non-null, since its bytes are read directly.
                byte[] data = entityProperty.getBytes("UTF-8");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                s = Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                // Wrapping the encoding failure lets the single outer catch turn every failure
                // into one rethrow.
                throw new GeneralSecurityException(e);
            }
            return s;
        } catch (GeneralSecurityException e) {
            // sneakyThrow never returns; the throw keyword only shows the compiler that the method
            // ends here, and the checked exception reaches callers undeclared.
            throw sneakyThrow(e);
        }
    }

    @Override
    public String convertToEntityProperty(String databaseValue) {
        return CryptoHelper.decrypt(SEED, databaseValue);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
