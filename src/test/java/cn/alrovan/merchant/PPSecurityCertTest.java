/*
 * Tests PPSecurity against a real RSA key store: a one-time setup runs the JDK's keytool to make a
 * JKS file and a PEM export in a temp directory, and the tests then check init's fallback and
 * password check, key wrapping through both certificate forms, and instance encryption with digest
 * checking.
 */
package cn.alrovan.merchant;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 密钥库、数字信封与实例加解密; 密钥库由 keytool 在临时目录生成 */
class PPSecurityCertTest {
	static final String PASS = "storepass1";
	static final String ALIAS = "merchant";
	@TempDir
	static Path dir;
	static String jks, pem;

	static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		// Runs keytool from the running JDK so the test does not rely on the PATH.
		cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, cmd, 1, args.length);
		// A non-zero keytool exit fails setup, so every test sees a usable store.
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	@BeforeAll
	static void makeKeystore() throws Exception {
		jks = dir.resolve("merchant.jks").toString();
		pem = dir.resolve("merchant.pem").toString();
		// Key password equals store password because the private key lookup reuses the store
		// password.
		keytool("-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-storetype", "JKS", "-keystore", jks,
				"-storepass", PASS, "-keypass", PASS, "-alias", ALIAS, "-dname", "CN=merchant", "-validity", "365");
		// -rfc writes Base64 PEM text, the form a PEM path expects.
		keytool("-exportcert", "-rfc", "-keystore", jks, "-storepass", PASS, "-alias", ALIAS, "-file", pem);
	}

	@Test
	void initFallsBackAndRejectsWrongPassword() throws Exception {
		PPSecurity sec = new PPSecurity();
		// Unsupported names still make init return true, and the next assertion expects output
		// equal to DESede with MD5, so those are the fallbacks.
		assertTrue(sec.init(jks, PASS, ALIAS, "RC4", "SHA256", "9"));
		byte[] data = "fallback".getBytes(StandardCharsets.UTF_8);
		assertEquals(PPSecurity.encData(data, sec.getKey(), "DESede", "MD5", "0"), sec.encData(data));
		assertArrayEquals(data, sec.decData(sec.encData(data)));
		// A wrong store password must throw, not return false.
		assertThrows(Exception.class, () -> new PPSecurity().init(jks, "wrongpass", ALIAS, "AES", "MD5", "0"));
	}

	@Test
	void envelopeRoundTrip() throws Exception {
		PPSecurity sec = new PPSecurity();
		byte[] key = sec.genKey();
		assertTrue(sec.unEnvelopKey(jks, PASS, ALIAS, sec.envelopKey(pem, key)));
		assertArrayEquals(key, sec.getKey());

		// Removing the BEGIN/END lines and joining the rest leaves the Base64 DER that
		// envelopKeyByB64Str takes.
		String b64Cert = String.join("", Files.readAllLines(Path.of(pem))).replaceAll("-----[A-Z ]+-----", "");
		sec.init(jks, PASS, ALIAS, "AES", "SHA1", "0");
		key = sec.genKey();
		// The one-argument unEnvelopKey uses the store from init and both returns the key and
		// installs it as the instance key.
		assertArrayEquals(key, sec.unEnvelopKey(sec.envelopKeyByB64Str(b64Cert, key)));
		assertArrayEquals(key, sec.getKey());
	}

	@Test
	void instanceEncDecData() throws Exception {
		byte[] data = "订单 42".getBytes(StandardCharsets.UTF_8);
		for (String[] modes : new String[][] { { "AES", "SHA1" }, { "DESede", "MD5" } }) {
			PPSecurity sec = new PPSecurity();
			sec.init(jks, PASS, ALIAS, modes[0], modes[1], "0");
			String s = sec.encData(data);
			assertArrayEquals(data, sec.decData(s));
			// Keeping the ciphertext but swapping the digest part for "AAAA" must yield an empty
			// array instead of an exception.
			assertEquals(0, sec.decData(s.split(";")[0] + ";AAAA").length);
		}
	}
}
