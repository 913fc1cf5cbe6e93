package com.dalredor.launcher.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An object offering a SharedPreferences like API for
 * storing string values encrypted on disk, with the
 * option of encrypting the keys too.
 */
public class EncryptedPreferences {

    private final SharedPreferences preferences;
    private final boolean encrypted;

    private final Cipher encryptCipher;
    private final Cipher decryptCipher;
    private final Cipher keyCipher;

    /**
     * Create preferences and specify encryption key and mode.
     * @param context The application's context.
     * @param name The name of the preference to retrieve.
     * @param encryptionKey The key to use for encryption.
     * @param encrypted Whether the preference keys are encrypted as well. Values are always encrypted.
     */
    public EncryptedPreferences(Context context, String name, String encryptionKey, boolean encrypted) {
        try {
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            keyCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            initCiphers(encryptionKey);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }

        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.encrypted = encrypted;
    }

    protected void initCiphers(String secretKey) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
        final IvParameterSpec ivSpec = createIv();
        final SecretKeySpec key = createKey(secretKey);
        encryptCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        decryptCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        keyCipher.init(Cipher.ENCRYPT_MODE, key);

    }

    protected IvParameterSpec createIv() {
        String ivString = "fldsjfodasjifudslfjdsaofshaufihadsf";
        final byte[] iv = new byte[encryptCipher.getBlockSize()];
        System.arraycopy(ivString.getBytes(), 0, iv, 0, encryptCipher.getBlockSize());

        return new IvParameterSpec(iv);
    }

    protected SecretKeySpec createKey(String secretKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        byte[] keyBytes = hashKey(secretKey);
        return new SecretKeySpec(keyBytes, "AES/CBC/PKCS5Padding");
    }

    protected byte[] hashKey(String secretKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.reset();

        return sha256.digest(secretKey.getBytes("UTF-8"));
    }

    /**
     * Put a value into the preferences, or remove it if the value is null.
     * @param key The key.
     * @param value The value.
     */
    public void putValue(String key, String value) {
        if (value == null) {
            preferences.edit().remove(encodeKey(key)).commit();
        } else {
            storeEncrypted(encodeKey(key), value);
        }
    }

    /**
     * Returns the stored value.
     * @param key The key of the stored value
     * @return The stored value or null if no value was found.
     */
    public String getValue(String key) {
        return preferences.contains(encodeKey(key)) ? decrypt(preferences.getString(encodeKey(key), "")) : null;
    }

    /**
     * Return the plain key or encrypted key depending on mode
     */
    private String encodeKey(String preferenceKey) {
        return encrypted ? encrypt(preferenceKey, keyCipher) : preferenceKey;
    }

    /**
     * Encrypt and store a value
     */
    private void storeEncrypted(String key, String value) {
        String encryptedValue = encrypt(value, encryptCipher);
        preferences.edit().putString(key, encryptedValue).commit();
    }

    protected String encrypt(String value, Cipher cipher) {
        byte[] cipheredBytes;
        try {
            cipheredBytes = doCipher(cipher, value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }

        return Base64.encodeToString(cipheredBytes, Base64.NO_WRAP);
    }

    protected String decrypt(String result) {
        byte[] bytes = Base64.decode(result, Base64.NO_WRAP);
        byte[] cipheredBytes = doCipher(decryptCipher, bytes);
        try {
            return new String(cipheredBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }
    }

    private static byte[] doCipher(Cipher cipher, byte[] bytes) {
        try {
            return cipher.doFinal(bytes);
        } catch(Exception e) {
            throw new CryptoException(e);
        }
    }

    public static class CryptoException extends RuntimeException {

        public CryptoException(Throwable e) {
            super(e);
        }

    }

}
