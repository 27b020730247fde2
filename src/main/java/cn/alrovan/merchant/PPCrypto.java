/*
 * Thin wrappers over the JCA: secure random key bytes, single-line Base64, AES and DESede in ECB
 * mode with PKCS5 padding, and MD5 or SHA-1 digests. Each cipher call builds a fresh Cipher, and
 * the shared SecureRandom is the only state.
 */
package cn.alrovan.merchant;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** 基础密码函数: 随机数/BASE64/3DES/AES/摘要 */
public class PPCrypto {
	private static final SecureRandom m_random = new SecureRandom();

	/** 生成 len 字节的随机密钥 */
	public static byte[] genKey(int len) {
		// Zero gives an empty array; a negative len throws NegativeArraySizeException.
		byte[] key = new byte[len];
		m_random.nextBytes(key);
		return key;
	}

	/** BASE64 编码, 单行 */
	public static String base64EncodeStr(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/** BASE64 解码 */
	public static byte[] base64StrDecode(String str) {
		// Input must be unbroken Base64; whitespace or newlines cause an IllegalArgumentException.
		return Base64.getDecoder().decode(str);
	}

	/** 3DES ECB 加密 */
	public static byte[] des3EcbEnc(byte[] data, byte[] key) throws Exception {
		return ecb("DESede", Cipher.ENCRYPT_MODE, data, key);
	}

	/** 3DES ECB 解密 */
	public static byte[] des3EcbDec(byte[] data, byte[] key) throws Exception {
		return ecb("DESede", Cipher.DECRYPT_MODE, data, key);
	}

	/** AES ECB 加密 */
	public static byte[] aesEcbEnc(byte[] data, byte[] key) throws Exception {
		return ecb("AES", Cipher.ENCRYPT_MODE, data, key);
	}

	/** AES ECB 解密 */
	public static byte[] aesEcbDec(byte[] data, byte[] key) throws Exception {
		return ecb("AES", Cipher.DECRYPT_MODE, data, key);
	}

	/** MD5 摘要 */
	public static byte[] md5Hash(byte[] data) throws Exception {
		return MessageDigest.getInstance("MD5").digest(data);
	}

	/** SHA1 摘要 */
	public static byte[] sha1Hash(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(data);
	}

	private static byte[] ecb(String alg, int mode, byte[] data, byte[] key) throws Exception {
		// PKCS5 padding always adds 1 to one block of bytes, e.g. 20 bytes become 32 under AES and
		// 24 under DESede; decrypting with the wrong key usually fails the padding check and
		// throws.
		Cipher cipher = Cipher.getInstance(alg + "/ECB/PKCS5Padding");
		// Key length must suit the algorithm: 16, 24 or 32 bytes for AES, 24 for DESede, else init
		// throws InvalidKeyException.
		cipher.init(mode, new SecretKeySpec(key, alg));
		return cipher.doFinal(data);
	}
}
