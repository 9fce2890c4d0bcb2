/*
 * Runs AES in CBC mode with PKCS5 padding. The key is the password's UTF-8 bytes, and the IV is
 * the first 16 of those bytes. encrypt and desEncrypt share doFinal and differ only in the cipher
 * mode.
 */
package net.galvelix.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES对称加解密，密码的UTF-8字节即密钥（16、24或32字节）
 */
public class AESEncrypt {

	public static byte[] encrypt(byte[] data, String pwd) {
		return doFinal(Cipher.ENCRYPT_MODE, data, pwd);
	}

	// 解密
	public static byte[] desEncrypt(byte[] data, String pwd) {
		return doFinal(Cipher.DECRYPT_MODE, data, pwd);
	}

	private static byte[] doFinal(int mode, byte[] data, String pwd) {
		try {
			byte[] key = pwd.getBytes(StandardCharsets.UTF_8);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// A key that is not 16, 24 or 32 bytes makes init fail. With a 16-byte key, such as
			// StubServer's 16 hex digits, the IV equals the key.
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(key, 16)));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// Every GeneralSecurityException becomes an unchecked IllegalArgumentException, so
			// callers need no throws clause.
			throw new IllegalArgumentException("AES出错：" + e.getMessage(), e);
		}
	}
}
