package com.cysavio.http;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the platform protocol: AES/CBC with the key below and a random IV sent in front of
 * the data, all in URL-safe Base64 without padding, so the text also serves as a raw query string.
 */
public class HTTPAlgorithmUtil {
    private static final byte[] KEY = "cysavio-plat-key".getBytes(StandardCharsets.UTF_8);
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int BASE64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    public static String encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] all = ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array();
            return Base64.encodeToString(all, BASE64);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null for text that is not of this cipher.
     */
    public static String decrypt(String text) {
        try {
            byte[] all = Base64.decode(text.trim(), BASE64);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
