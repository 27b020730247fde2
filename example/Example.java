/*
 * Command-line demo: loads a JKS key store into a PPSecurity instance, wraps the instance's
 * session key with a PEM certificate and unwraps it, then encrypts and decrypts the text argument
 * with that key and prints all three results.
 */
import java.nio.charset.StandardCharsets;

import cn.alrovan.merchant.PPSecurity;

/** 示例: 加载密钥库, 包装/解包会话密钥, 加密并解密一段文本 */
public class Example {
	public static void main(String[] args) throws Exception {
		// All seven arguments are positional; any other count prints usage and exits with status
		// 2.
		if (args.length != 7) {
			System.err.println("usage: Example <jks> <pass> <alias> <pem> <AES|DESede> <MD5|SHA1> <text>");
			System.exit(2);
		}
		PPSecurity sec = new PPSecurity();
		sec.init(args[0], args[1], args[2], args[4], args[5], "0");

		String envelope = sec.envelopKey(args[3], sec.getKey());
		sec.unEnvelopKey(envelope);
		String enc = sec.encData(args[6].getBytes(StandardCharsets.UTF_8));
		String dec = new String(sec.decData(enc), StandardCharsets.UTF_8);

		System.out.println("envelope:  " + envelope);
		System.out.println("encrypted: " + enc);
		System.out.println("decrypted: " + dec);
	}
}
