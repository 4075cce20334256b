/*
 * Encrypts and decrypts strings with AES in CBC mode, and exchanges the ciphertext as Base64 text
 * without line breaks. Both directions derive the key and IV from the same key-base string through
 * createCipher, so a value decrypts only with the key base it was encrypted with. Any exception in
 * either direction yields an empty string instead of being thrown.
 */
package com.caldavo.system.CALDAVOLocationService.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 文字列の暗号化・復号化（担当者IDなどをキーの元にしたAES、Base64文字列）
 */
public class ComCipher {

	/** 変換方式 */
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/** 唯一のインスタンス */
	private static final ComCipher INSTANCE = new ComCipher();

	private ComCipher() {
	}

	/**
	 * インスタンスを取得します。
	 */
	public static ComCipher getInstance() {
		return INSTANCE;
	}

	/**
	 * 暗号化します。空（null）の平文は空文字、失敗時も空文字を返します。
	 * @param keyBase キーの元（担当者ID）
	 * @param plain 平文
	 * @return 暗号文（Base64）
	 */
	public String Encrypt(String keyBase, String plain) {
		// Empty input returns empty without encryption, so callers get the same empty result for
		// empty plaintext and for a failure.
		if (plain == null || plain.length() == 0) {
			return "";
		}
		try {
			byte[] data = createCipher(Cipher.ENCRYPT_MODE, keyBase).doFinal(plain.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 復号化します。空（null）の暗号文は空文字、失敗時も空文字を返します。
	 * @param keyBase キーの元（担当者ID）
	 * @param encrypted 暗号文（Base64）
	 * @return 平文
	 */
	public String Dencrypt(String keyBase, String encrypted) {
		if (encrypted == null || encrypted.length() == 0) {
			return "";
		}
		try {
			// Bad Base64, a different key base or broken padding all land in the catch and return
			// empty.
			byte[] data = createCipher(Cipher.DECRYPT_MODE, keyBase).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
			return new String(data, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	/** キー＝SHA-256(キーの元)の先頭16バイト、IV＝その後半16バイト */
	private static Cipher createCipher(int mode, String keyBase) throws Exception {
		// A null key base is hashed as an empty string. The 32 digest bytes are split in two:
		// bytes 0–15 become the AES-128 key and bytes 16–31 the IV, so the same key base always
		// gives the same pair.
		byte[] hash = MessageDigest.getInstance("SHA-256")
				.digest((keyBase == null ? "" : keyBase).getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(hash, 0, 16), "AES"),
				new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
		return cipher;
	}
}
