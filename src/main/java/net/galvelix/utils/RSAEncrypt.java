/*
 * Each instance makes a fresh 2048-bit RSA key pair when it is built. The public key's X.509
 * encoding, Base64-encoded, is what Example and the tests send as "Pk". decrypt with PKCS1 padding
 * reverses StubServer's rsa, recovering the AES password from Sd.
 */
package net.galvelix.utils;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * 本地RSA密钥对，公钥随OPEN发给服务器，私钥解密服务器返回的对称密码
 */
public class RSAEncrypt {
	private KeyPair keyPair;

	public RSAEncrypt() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keyPair = generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			// A JVM with no RSA generator fails the constructor with an unchecked exception.
			throw new IllegalStateException(e);
		}
	}

	public PublicKey getPublicKey() {
		return keyPair.getPublic();
	}

	public PrivateKey getPrivateKey() {
		return keyPair.getPrivate();
	}

	/**
	 * The key comes in as an argument, so callers pass getPrivateKey() from the same instance that
	 * sent the public key.
	 */
	public byte[] decrypt(PrivateKey privateKey, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		return cipher.doFinal(data);
	}
}
