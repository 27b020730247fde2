/*
 * Tests PPSecurity without a key store: key generation and setting, the login challenge computed
 * independently here, and the static encData/decData format, each checked against JCA output. A
 * local ECB helper and Base64 helper rebuild the expected values.
 */
package cn.alrovan.merchant;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** 随机密钥、登录挑战响应与静态加解密 */
class PPSecurityTest {
	static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Encrypts the same way as PPCrypto but on its own, so the expected values do not depend on
	 * the code under test.
	 */
	static byte[] ecb(String alg, byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance(alg + "/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg));
		return cipher.doFinal(data);
	}

	@Test
	void keys() {
		PPSecurity sec = new PPSecurity();
		// A fresh instance holds a 24-byte key, the DESede key size.
		assertEquals(24, sec.getKey().length);
		assertEquals(16, sec.genKey(16).length);
		assertFalse(Arrays.equals(sec.genKey(), sec.genKey()));
		byte[] pin = "0123456789abcdefghijklmn".getBytes(StandardCharsets.US_ASCII);
		sec.setKey(pin);
		assertArrayEquals(pin, sec.getKey());
	}

	@Test
	void loginBothForms() throws Exception {
		byte[] rand = { 1, 2, 3, 4, 5, 6, 7, 8 };
		byte[] passHash = MessageDigest.getInstance("MD5").digest("secret".getBytes());
		// The 24-byte 3DES key is the 16-byte MD5 of the password followed by its first 8 bytes
		// again, so the first and third DES keys match.
		byte[] key = Arrays.copyOf(passHash, 24);
		System.arraycopy(passHash, 0, key, 16, 8);
		byte[] nameRand = Arrays.copyOf("alice".getBytes(), 13);
		// Plaintext is the name bytes then the 8 random bytes: "alice" is 5 bytes, giving 13,
		// which padding makes one 16-byte block.
		System.arraycopy(rand, 0, nameRand, 5, 8);
		byte[] encdata = ecb("DESede", nameRand, key);
		// The expected challenge is Base64 of the MD5 of the 3DES output.
		String challenge = b64(MessageDigest.getInstance("MD5").digest(encdata));

		PPSecurity sec = new PPSecurity();
		assertTrue(sec.login("alice", rand, passHash, challenge));
		assertTrue(sec.login("alice", b64(rand), b64(passHash), challenge));
		// The same challenge must fail for another user name, since the name is part of the
		// encrypted input.
		assertFalse(sec.login("bob", rand, passHash, challenge));
		// 失败的登录不得输出正确的挑战码或 3des 中间结果
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Capturing System.out lets the test check that failed logins print neither the correct
		// challenge nor the 3DES output.
		System.setOut(new PrintStream(log));
		try {
			// A wrong 16-byte challenge is tried through both the Base64 and the byte-array forms.
			assertFalse(sec.login("alice", b64(rand), b64(passHash), b64(new byte[16])));
			assertFalse(sec.login("alice", rand, passHash, b64(new byte[16])));
		} finally {
			System.setOut(out);
		}
		assertFalse(log.toString().contains(challenge));
		assertFalse(log.toString().contains(b64(encdata)));
	}

	@Test
	void staticEncDecData() throws Exception {
		byte[] data = "order=42;amount=9.90".getBytes(StandardCharsets.UTF_8);
		byte[] key = new PPSecurity().getKey();
		for (String enc : new String[] { "DESede", "AES" }) {
			for (String[] hash : new String[][] { { "MD5", "MD5" }, { "SHA1", "SHA-1" } }) {
				String s = PPSecurity.encData(data, key, enc, hash[0], "0");
				// Expected format is Base64 ciphertext, a semicolon, then Base64 digest of the
				// plaintext; "SHA1" maps to the JCA name "SHA-1".
				assertEquals(b64(ecb(enc, data, key)) + ";" + b64(MessageDigest.getInstance(hash[1]).digest(data)), s);
				assertArrayEquals(data, PPSecurity.decData(s, key, enc, hash[0], "0"));
			}
		}
		String s = PPSecurity.encData(data, key, "AES", "MD5", "0");
		String cipher = s.split(";")[0];
		// A digest part that does not match the plaintext yields an empty array.
		assertEquals(0, PPSecurity.decData(cipher + ";" + b64(new byte[16]), key, "AES", "MD5", "0").length);
		// With no semicolon and digest part, decData also returns empty.
		assertEquals(0, PPSecurity.decData(cipher, key, "AES", "MD5", "0").length);
		// An unknown digest name in decData yields an empty array.
		assertEquals(0, PPSecurity.decData(s, key, "AES", "SHA256", "0").length);
	}
}
