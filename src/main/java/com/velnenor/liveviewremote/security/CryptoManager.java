package com.velnenor.liveviewremote.security;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption support for API.
 */
public class CryptoManager {

    /** The key alias of hard code key */
    public static final String ALIAS_HARDKEY = "LVRA_HardKey";

    private static final String CIPHER_AES_ALGORITHM = "AES/CBC/ISO10126Padding";

    // Placeholder key bytes.
    private static final byte[] REGISTRATION_CIPHER_KEY = new byte[] {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    private static final byte[] IV_FOR_REGISTRATION = new byte[] {
            0x39, 0x19, (byte) 0xa9, (byte) 0xb7, 0x38, 0x16, 0x78, (byte) 0xb5,
            (byte) 0x82, (byte) 0x86, 0x3c, (byte) 0xf7, (byte) 0x82, (byte) 0xc8, 0x50, (byte) 0xd1
    };

    private final Context mContext;

    private final String mAlias;

    /**
     * Creates a CryptoManager.
     *
     * @param context the context
     * @param alias   the key alias.
     */
    public CryptoManager(Context context, String alias) {
        mContext = context;
        mAlias = alias;
    }

    /**
     * Encrypt a string with hard code key.
     *
     * @param data The string to encrypt.
     * @return The result string.
     * @throws GeneralSecurityException If encryption fails.
     */
    public String encryptWithHardCodeKey(String data)
            throws GeneralSecurityException {
        SecretKey secretKey = generateHardCodeKey();
        Cipher cipher = Cipher.getInstance(CIPHER_AES_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(IV_FOR_REGISTRATION));
        byte[] byteArray = data.getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(cipher.doFinal(byteArray), Base64.DEFAULT);
    }

    /**
     * Decrypt a string with hard code key.
     *
     * @param encryptedString The string to decrypt.
     * @return The result string.
     * @throws GeneralSecurityException If decryption fails.
     */
    public String decryptWithHardCodeKey(String encryptedString)
            throws GeneralSecurityException {
        SecretKey secretKey = generateHardCodeKey();
        Cipher cipher = Cipher.getInstance(CIPHER_AES_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(IV_FOR_REGISTRATION));
        byte[] encryptedByteArray = Base64.decode(encryptedString, Base64.DEFAULT);
        byte[] byteArray = cipher.doFinal(encryptedByteArray);
        return new String(byteArray, StandardCharsets.UTF_8);
    }

    private SecretKey generateHardCodeKey() {
        return new SecretKeySpec(REGISTRATION_CIPHER_KEY, "AES");
    }

}
