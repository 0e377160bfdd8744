package com.frame.timerplatform;

import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 *  数据源密码解密
 */
public class MD5Pass {

	/**
	 * The AES key is the MD5 digest of this string.
	 */
	private static final String KEY="timerplatform";

	/**
	 * Decrypts the Base64 text of quartz.properties' password (AES/ECB/PKCS5Padding).
	 * @param data
	 * @return the plain password
	 * @throws Exception when data is not such a text
	 */
	public static String DecryptString(String data) throws Exception
	{
		byte[] key = MessageDigest.getInstance("MD5").digest(KEY.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(data)), "UTF-8");
	}
}
