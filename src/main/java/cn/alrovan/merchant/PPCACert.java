/*
 * Static helpers for RSA certificate work: load a JKS key store from a file and take a certificate
 * or private key by alias, read an X.509 certificate from a PEM file or a Base64 DER string, and
 * encrypt with a certificate's public key or decrypt with a private key. Each store lookup reloads
 * the file, so callers pass path, alias and password on every call.
 */
package cn.alrovan.merchant;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

/** 证书与密钥库函数: 读取 JKS/PEM 证书, RSA 公钥加密/私钥解密 */
public class PPCACert {
	/**
	 * PKCS#1 v1.5 padding limits one plaintext to the modulus size minus 11 bytes, e.g. 245 bytes
	 * for a 2048-bit key.
	 */
	private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";

	/** 读取 JKS 密钥库 */
	public static KeyStore getKeyStoreByPath(String path, String pass) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		// A wrong store password makes load throw, so no half-loaded store is returned.
		try (InputStream in = new FileInputStream(path)) {
			ks.load(in, pass.toCharArray());
		}
		return ks;
	}

	/** 取密钥库中别名对应的证书 */
	public static Certificate getCertificateByStore(String path, String alias, String pass) throws Exception {
		return getKeyStoreByPath(path, pass).getCertificate(alias);
	}

	/** 取密钥库中别名对应的私钥, 私钥密码与密钥库密码相同 */
	public static PrivateKey getPrivateKeyByStore(String path, String alias, String pass) throws Exception {
		// The key password is taken to be the store password; KeyStore.getKey returns null for an
		// unknown alias, which the cast passes through.
		return (PrivateKey) getKeyStoreByPath(path, pass).getKey(alias, pass.toCharArray());
	}

	/** 读取 PEM 证书文件 */
	public static Certificate getCertificateByPath(String path) throws Exception {
		try (InputStream in = new FileInputStream(path)) {
			// The X.509 factory accepts both DER bytes and Base64 text with BEGIN/END lines, so a
			// keytool -rfc export reads directly.
			return CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/** 由 BASE64 编码的 DER 证书得到证书 */
	public static Certificate getCertificateByStr(String cert) throws Exception {
		// The basic Base64 decoder rejects line breaks and PEM header lines, so the caller must
		// strip them first.
		byte[] der = PPCrypto.base64StrDecode(cert);
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/** 用证书公钥加密 */
	public static byte[] encryptByPublicKey(byte[] data, Certificate cert) throws Exception {
		// A new Cipher per call keeps these static methods free of shared state.
		Cipher cipher = Cipher.getInstance(RSA_MODE);
		cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
		return cipher.doFinal(data);
	}

	/** 用私钥解密 */
	public static byte[] decryptByPrivateKey(byte[] data, PrivateKey key) throws Exception {
		Cipher cipher = Cipher.getInstance(RSA_MODE);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	/** 用密钥库中的私钥解密 */
	public static byte[] decryptByPrivateKey(byte[] data, String path, String pass, String alias) throws Exception {
		return decryptByPrivateKey(data, getPrivateKeyByStore(path, alias, pass));
	}
}
