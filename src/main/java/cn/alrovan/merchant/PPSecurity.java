/*
 * Manages one symmetric session key plus keystore material, and uses them for key wrapping, login
 * checks and data protection. The constructor and init create a 24-byte key in m_randKey;
 * envelopKey methods encrypt a key with a certificate's public key and base64 it, and the
 * unEnvelopKey methods reverse this with a private key and store the result back in m_randKey. The
 * login methods rebuild a challenge as base64(md5(3DES(name bytes + rand))) keyed by the password
 * hash and compare it to the one given. encData produces "base64(ciphertext);base64(digest of
 * plaintext)" and decData splits, decrypts and checks that digest. Instance encData/decData and
 * unEnvelopKey(String) read fields that only init sets, so init must run first.
 */
package cn.alrovan.merchant;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PPSecurity {
	/**
	 * Session key used by encData(byte[]) and decData(String); replaced by init, unEnvelopKey and
	 * setKey.
	 */
	private byte[] m_randKey;			// 随机密钥
	private String m_CertPath;		// PEM 证书文件
	private String m_JksPath;			// 密钥库名称
	private String m_JksPass;			// 密钥库密码
	private String m_Alias;				// 密钥别名
	private KeyStore m_jks; 			// 密钥库句柄
	private X509Certificate m_cert;		// 密钥库证书
	/**
	 * Set only by init; stays null until then, so unEnvelopKey(String) depends on init having run.
	 */
	private PrivateKey 		m_privkey;	// 密钥库私钥
	
	/**
	 * init keeps the caller's spelling when it matches case-insensitively, so "aes" stays "aes";
	 * comparisons elsewhere also ignore case.
	 */
	private String m_EncMode; // 数据加密方式 AES/DESede
	private String m_HashMode; // 数据摘要算法 MD5/SHA1
	private String m_ZipMode; // 数据压缩方式 0/1

	public PPSecurity() {
		// Security.addProvider adds nothing if a provider with the same name is already installed,
		// so the repeated registrations in this class have no further effect.
		Security.addProvider(new BouncyCastleProvider());
		m_randKey = genKey();
	}

	/**
	 * @param JksPath
	 *            JKS文件路径
	 * @param JksPass
	 *            密钥库密码
	 * @param Alias
	 *            密钥别名
	 * @param EncMode
	 *            数据加密方式 AES/DESede
	 * @param  HashMode 
	 * 			  数据摘要算法 MD5/SHA1 
	 * @param ZipMode 
	 * 		  	  数据压缩方式 0/1
	 * @return 
	 * 		成功返回 true
	 * @throws Exception 
	 */
	public boolean init(String JksPath, String JksPass,
			String Alias, String EncMode, String HashMode, String ZipMode) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		// Discards any key made by the constructor or set earlier.
		m_randKey = genKey();
		m_JksPath = JksPath;
		m_JksPass = JksPass;
		m_Alias = Alias;
		m_EncMode = EncMode;
		m_HashMode = HashMode;
		m_ZipMode = ZipMode;
		
		// Any other value falls back, e.g. "RC4" becomes "DESede"; a null EncMode throws
		// NullPointerException here, before anything is loaded.
		if (m_EncMode.compareToIgnoreCase("DESede") != 0 && m_EncMode.compareToIgnoreCase("AES") != 0)
			m_EncMode = "DESede";
		
		if (m_HashMode.compareToIgnoreCase("MD5") != 0 && m_HashMode.compareToIgnoreCase("SHA1") != 0)
			m_HashMode = "MD5";
		
		if (m_ZipMode.compareToIgnoreCase("0") != 0 && m_ZipMode.compareToIgnoreCase("1") != 0)
			m_ZipMode = "0";
		
		
		// Each of the three lookups is given the path and password again, so the store is opened
		// by path each time rather than through m_jks.
		m_jks = PPCACert.getKeyStoreByPath(JksPath, JksPass);	
		m_cert = (X509Certificate) PPCACert.getCertificateByStore(JksPath, Alias,JksPass);
		m_privkey = PPCACert.getPrivateKeyByStore(JksPath, Alias,JksPass);
		// Only ever returns true; failures reach the caller as exceptions.
		return true;
	}

	
	
	// **************************************************************************
	//
	// 随机密钥相关函数 生成/包装密钥/解包密钥
	//
	// **************************************************************************

	/** 得到随机密钥 */
	public byte[] getKey() {
		// Returns the field's own array, so a caller writing into it changes the session key.
		return m_randKey;
	}

	/** 生成随机密钥 */
	public byte[] genKey() {
		// 24 bytes matches a three-key DESede key length and an AES-192 key length, so the default
		// key suits either EncMode.
		return PPCrypto.genKey(24);
	}

	/** 生成随机密钥 */
	public byte[] genKey(int keyLen) {
		return PPCrypto.genKey(keyLen);
	}

	/** 包装随机密钥 */
	public String envelopKeyByB64Str(String szCert, byte[] randKey) throws Exception {
		Certificate cert = PPCACert.getCertificateByStr(szCert);
		// The result can be turned back into randKey with unEnvelopKey and the private key
		// matching this certificate.
		byte[] encedKey = PPCACert.encryptByPublicKey(randKey, cert);
		return PPCrypto.base64EncodeStr(encedKey);
	}
	
	
	/** 包装随机密钥 */
	public String envelopKey(String CertPath, byte[] randKey) throws Exception{
		Certificate cert = PPCACert.getCertificateByPath(CertPath);
		byte[] encedKey = PPCACert.encryptByPublicKey(randKey, cert);
		return PPCrypto.base64EncodeStr(encedKey);
	}
	
	/** 解包随机密钥 */
	public boolean unEnvelopKey(String szJksPath, String szPass,
			String szAlias, String szDigitEnvelop) throws Exception {
		// The base64 envelope is decoded, decrypted with the private key under szAlias in the
		// given keystore, and the result overwrites m_randKey; returns true or throws.
		byte[] envelope = PPCrypto.base64StrDecode(szDigitEnvelop);
		m_randKey = PPCACert.decryptByPrivateKey(envelope, szJksPath, szPass,
				szAlias);
		return true;
	}
	
	/** 解包随机密钥,使用密钥库句柄 */
	public byte[] unEnvelopKey(String szDigitEnvelop) throws Exception {
			byte[] envelope = PPCrypto.base64StrDecode(szDigitEnvelop);
			// Uses the private key loaded by init instead of reopening a keystore.
			m_randKey = PPCACert.decryptByPrivateKey(envelope, m_privkey);
			return m_randKey;
	}

	// **************************************************************************
	//
	// 登录挑战响应功能
	//
	// **************************************************************************
	/**
	 * 登录响应
	 * 
	 * @param usrname
	 *            登录用户名
	 * @param rand
	 *            登录随机数,二进制格式
	 * @param passHash
	 *            密码Hash值,二进制格式（MD5） 效果: response=base64(md5(3des((name+rand),
	 *            passHash)))
	 * @param challenge
	 *            根据用户名和密码计算得到的挑战码
	 * @return 计算结果与传进来的挑战码想同时，返回 true, 否则返回 false
	 */

	public boolean login(String usrname, byte[] rand, byte[] passHash,
			String challenge) throws Exception {
		System.out.println("------------------------------------------------");
		System.out.println("login()param username: " + usrname);
		System.out.println("login()param rand:     "
				+ PPCrypto.base64EncodeStr(rand));
		System.out.println("login()param passHash: ******");
		System.out.println("login()param challenge:" + challenge);
		System.out.println("------------------------------------------------");
		// getBytes uses the platform default charset, so the client must encode the name the same
		// way for non-ASCII names to match.
		byte[] namebytes = usrname.getBytes();
		// Buffer is the name bytes followed by the rand bytes, e.g. "bob" plus 8 random bytes
		// gives 11 bytes.
		byte[] tmp = new byte[namebytes.length + rand.length];
		System.arraycopy(namebytes, 0, tmp, 0, namebytes.length);
		System.arraycopy(rand, 0, tmp, namebytes.length, rand.length);

		System.out.println("login() name+rand base64:"
				+ PPCrypto.base64EncodeStr(tmp));

		// Builds a 24-byte 3DES key: with 16 or more hash bytes, bytes 0-15 are followed by bytes
		// 0-7 again, so a 16-byte MD5 digest K1K2 becomes K1K2K1, and a 20-byte digest uses only
		// its first 16. A shorter hash is copied and the rest stays zero, e.g. 10 bytes plus 14
		// zero bytes.
		byte[] passHash24 = new byte[24];
		if (16 <= passHash.length) {
			System.arraycopy(passHash, 0, passHash24, 0, 16);
			System.arraycopy(passHash, 0, passHash24, 16, 8);
		} else {
			System.arraycopy(passHash, 0, passHash24, 0, passHash.length);
		}

		// 3des 加密 (用户名+rand)
		byte[] encdata = PPCrypto.des3EcbEnc(tmp, passHash24);
		System.out.println("login() 3des enc:        ******");

		// 服务器端计算 挑战码
		String hashstr = PPCrypto.base64EncodeStr(PPCrypto.md5Hash(encdata));
		System.out.println("login() server computed challenge:******");

		// 比较服务器中 hashstr 是否与传进来的 challenge 相同
		if (hashstr.compareToIgnoreCase(challenge) == 0) {
			System.out.println("login()  challenge compare OK!");
			return true;
		} else {
			System.out.println("login()  challenge compare ERR!");
			System.out
					.println("------------------------------------------------");
			return false;
		}
	}

	/**
	 * 登录响应
	 * 
	 * @param usrname
	 *            登录用户名
	 * @param rand
	 *            登录随机数,base64 后的格式
	 * @param passHash
	 *            密码Hash值,base64 后的格式（MD5）
	 * @param challenge
	 *            根据用户名和密码计算得到的挑战码
	 * @return 计算结果与传进来的挑战码想同时，返回 true, 否则返回 false
	 */
	public boolean login(String usrname, String rand, String passHash,
			String challenge) throws Exception {
		System.out.println("------------------------------------------------");
		System.out.println("login()param username: " + usrname);
		System.out.println("login()param rand:     " + rand);
		System.out.println("login()param passHash: ******");
		System.out.println("login()param challenge:" + challenge);
		System.out.println("------------------------------------------------");
		byte[] namebytes = usrname.getBytes();
		// Here rand and passHash arrive as base64 and are decoded first; the rest matches the
		// byte-array overload.
		byte[] randbytes = PPCrypto.base64StrDecode(rand);
		byte[] tmp = new byte[namebytes.length + randbytes.length];
		System.arraycopy(namebytes, 0, tmp, 0, namebytes.length);
		System.arraycopy(randbytes, 0, tmp, namebytes.length, randbytes.length);

		System.out.println("login() name+rand base64:"
				+ PPCrypto.base64EncodeStr(tmp));

		byte[] passHashBytes = PPCrypto.base64StrDecode(passHash);
		byte[] passHash24 = new byte[24];
		if (16 <= passHashBytes.length) {
			System.arraycopy(passHashBytes, 0, passHash24, 0, 16);
			System.arraycopy(passHashBytes, 0, passHash24, 16, 8);
		} else {
			System.arraycopy(passHashBytes, 0, passHash24, 0,
					passHashBytes.length);
		}

		// 3des 加密 (用户名+rand)
		byte[] encdata = PPCrypto.des3EcbEnc(tmp, passHash24);
		System.out.println("login() 3des enc:        ******");

		// 服务器端计算 挑战码
		String hashstr = PPCrypto.base64EncodeStr(PPCrypto.md5Hash(encdata));
		System.out.println("login() server computed challenge:******");

		// 比较服务器中 hashstr 是否与传进来的 challenge 相同
		if (hashstr.compareToIgnoreCase(challenge) == 0) {
			System.out.println("login()  challenge compare OK!");
			return true;
		} else {
			System.out.println("login()  challenge compare ERR!");
			System.out
					.println("------------------------------------------------");
			return false;
		}
	}
	
	
	// **************************************************************************
	//
	// 数据加密相关,对外使用的函数 有这两个/encData/decData
	//
	// **************************************************************************
	/** 通过指定的密钥对关键数据信息进行加密，加密算法为使用 EncMode */
	public static String encData(byte[] data, byte[] randKey, String EncMode, String HashMode, String ZipMode)
			throws Exception {
		// Takes the modes per call with no normalization: any EncMode other than AES uses DESede,
		// and any HashMode other than SHA1 uses MD5.
		Security.addProvider(new BouncyCastleProvider());
		byte[] encdata;
		String encBase64;
		String hash;
		
		if (EncMode.compareToIgnoreCase("AES") == 0){
			encdata = PPCrypto.aesEcbEnc(data, randKey);
			encBase64 = PPCrypto.base64EncodeStr(encdata);
			// The digest is taken over the plaintext, so decData can only check it after
			// decrypting.
			if (HashMode.compareToIgnoreCase("SHA1") == 0)
				hash = PPCrypto.base64EncodeStr(PPCrypto.sha1Hash(data));
			else
				hash = PPCrypto.base64EncodeStr(PPCrypto.md5Hash(data));
			// The base64 alphabet has no ';', so decData's split on ';' yields exactly these two
			// parts.
			return encBase64 + ";" + hash;
		}
		else{
			encdata = PPCrypto.des3EcbEnc(data, randKey);
			encBase64 = PPCrypto.base64EncodeStr(encdata);
			if (HashMode.compareToIgnoreCase("SHA1") == 0)
				hash = PPCrypto.base64EncodeStr(PPCrypto.sha1Hash(data));
			else
				hash = PPCrypto.base64EncodeStr(PPCrypto.md5Hash(data));
			return encBase64 + ";" + hash;
		}
	}
	

	/** 通过指定的密钥对关键数据信息进行加密，加密算法为使用 EncMode*/
	public String encData(byte[] data, byte[] randKey)
			throws Exception {
		byte[] encdata;
		String encBase64;
		String hash;
		
		// Reads m_EncMode and m_HashMode from init; without init they are null and this throws
		// NullPointerException.
		if (m_EncMode.compareToIgnoreCase("AES") == 0){
			encdata = PPCrypto.aesEcbEnc(data, randKey);
			encBase64 = PPCrypto.base64EncodeStr(encdata);
			if (m_HashMode.compareToIgnoreCase("SHA1") == 0)
				hash = PPCrypto.base64EncodeStr(PPCrypto.sha1Hash(data));
			else
				hash = PPCrypto.base64EncodeStr(PPCrypto.md5Hash(data));
			return encBase64 + ";" + hash;
		}
		else{
			encdata = PPCrypto.des3EcbEnc(data, randKey);
			encBase64 = PPCrypto.base64EncodeStr(encdata);
			if (m_HashMode.compareToIgnoreCase("SHA1") == 0)
				hash = PPCrypto.base64EncodeStr(PPCrypto.sha1Hash(data));
			else
				hash = PPCrypto.base64EncodeStr(PPCrypto.md5Hash(data));
			return encBase64 + ";" + hash;
		}
	}
	
	/** 通过指定的密钥对关键数据信息进行加密 */
	public String encData(byte[] data) throws Exception{
		// Encrypts with the current m_randKey, e.g. the one unwrapped by unEnvelopKey.
		return encData(data, m_randKey);
	}

	
	/** 通过指定的密钥对关键数据信息进行解密，解密算法为使用 EncMode */
	public static byte[] decData(String szData, byte[] randKey, String EncMode, String HashMode, String ZipMode)
			throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		byte[] encdata;
		byte[] rawdata;
		String hash;
		// Input without a ';' or with more than one gives an empty array; split drops trailing
		// empty strings, so "abc;" also yields one token. An empty array reports both a format and
		// a digest mismatch, while decryption errors propagate as exceptions.
		String[] tokens = szData.split(";");
		if (2 != tokens.length)
			return new byte[0];

		encdata = PPCrypto.base64StrDecode(tokens[0]);
		 hash = tokens[1];
		// 将摘要中的空格还原为加号
		hash = hash.replaceAll(" ", "+");
		
		if (EncMode.compareToIgnoreCase("AES") == 0)
			rawdata = PPCrypto.aesEcbDec(encdata, randKey);
		else
			rawdata = PPCrypto.des3EcbDec(encdata, randKey);
			
			// A HashMode that is neither MD5 nor SHA1 rejects every input here, whereas encData
			// falls back to MD5 for it.
			if (HashMode.compareToIgnoreCase("MD5") == 0) {
				if (false == hash.equals(PPCrypto.base64EncodeStr(PPCrypto
						.md5Hash(rawdata))))
					return new byte[0];
			} else if (HashMode.compareToIgnoreCase("SHA1") == 0) {
				if (false == hash.equals(PPCrypto.base64EncodeStr(PPCrypto
						.sha1Hash(rawdata))))
					return new byte[0];
			}
			else
				return new byte[0];
				
			
			return rawdata;
	}
	
	/** 通过指定的密钥对关键数据信息进行解密，解密算法为使用 EncMode  */
	public byte[] decData(String szData, byte[] randKey)
			throws Exception {
		byte[] encdata;
		byte[] rawdata;
		String hash;
		String[] tokens = szData.split(";");
		if (2 != tokens.length)
			return new byte[0];

		encdata = PPCrypto.base64StrDecode(tokens[0]);
		 hash = tokens[1];
		// 将摘要中的空格还原为加号
		hash = hash.replaceAll(" ", "+");
		
		if (m_EncMode.compareToIgnoreCase("AES") == 0)
			rawdata = PPCrypto.aesEcbDec(encdata, randKey);
		else
			rawdata = PPCrypto.des3EcbDec(encdata, randKey);
			
			// After init m_HashMode is MD5 or SHA1 in some letter case, so the final else only
			// applies when init has not normalized it.
			if (m_HashMode.compareToIgnoreCase("MD5") == 0) {
				if (false == hash.equals(PPCrypto.base64EncodeStr(PPCrypto
						.md5Hash(rawdata))))
					return new byte[0];
			} else if (m_HashMode.compareToIgnoreCase("SHA1") == 0) {
				if (false == hash.equals(PPCrypto.base64EncodeStr(PPCrypto
						.sha1Hash(rawdata))))
					return new byte[0];
			}
			else
				return new byte[0];
				
			
			return rawdata;
	}

	public byte[] decData(String szData) throws Exception{
		// Decrypts with the current m_randKey, so unwrap or set the sender's key first.
		return decData(szData, m_randKey);
	}

	/**
	 * 证书更新, 目前未实现, 总是返回空串
	 */
	public String updateCert(String szCert, boolean bOK){
		return "";
	}

	/**
	 * 验证证书, 目前总是返回 true
	 */
	public boolean veryfyCert(String szCert) {
		return true;
	}
	
	/**
	 * 设置密钥
	 */
	public void setKey(byte[] pin){
		// Copies pin so that later changes to the caller's array do not alter the session key; a
		// null pin throws NullPointerException.
		byte[] tmp = new byte[pin.length];
		System.arraycopy(pin, 0, tmp, 0, pin.length);
		this.m_randKey = tmp;
	}

	public static void main(String[] args) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
	}
}
