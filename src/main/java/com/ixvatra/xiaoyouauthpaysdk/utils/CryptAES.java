/*
 * Encrypts and decrypts strings with one shared cipher setup; encryption swallows failures while
 * decryption lets them reach the caller.
 */
package com.ixvatra.xiaoyouauthpaysdk.utils;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// AES/ECB/PKCS5Padding with the UTF-8 bytes of the key; the cipher text travels as Base64
public class CryptAES
{
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String AES_Encrypt(String sKey, String sText)
	{
		try
		{
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, sKey).doFinal(sText.getBytes(UTF8)), Base64.NO_WRAP);
		}catch (Exception e)
		{
			e.printStackTrace();
			// A failed encryption yields an empty string rather than null.
			return "";
		}
	}

	public static String AES_Decrypt(String sKey, String sBase64) throws Exception
	{
		return new String(cipher(Cipher.DECRYPT_MODE, sKey).doFinal(Base64.decode(sBase64, Base64.NO_WRAP)), UTF8);
	}

	private static Cipher cipher(int iMode, String sKey) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key's UTF-8 bytes are used as they are, so the key must be 16, 24 or 32 bytes long.
		cipher.init(iMode, new SecretKeySpec(sKey.getBytes(UTF8), "AES"));
		return cipher;
	}
}
