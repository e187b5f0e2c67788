package com.utils.iab;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's own symmetric cipher: AES keyed by the first 16 bytes of SHA-256 of the key string,
 * cipher bytes as upper-case hex text. Failures (e.g. text made with another key) throw an unchecked exception.
 */
public class SecurityUtils {

	public static String encryptString(String plainText, String key) {
		try {
			byte[] bytes = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(bytes.length * 2);
			for (byte b : bytes)
				hex.append(String.format("%02X", b & 0xFF));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	public static String decryptString(String hexText, String key) {
		try {
			byte[] bytes = new byte[hexText.length() / 2];
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = (byte) Integer.parseInt(hexText.substring(2 * i, 2 * i + 2), 16);
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(bytes), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("Decryption failed", e);
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
		return cipher;
	}
}
