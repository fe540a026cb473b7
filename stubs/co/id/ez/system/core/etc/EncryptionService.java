/* Stand-in for the maker's core library (not served): AES, Base64 and HMAC-SHA256 digests on the JDK's own ciphers. */
package co.id.ez.system.core.etc;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionService
{
	private static final EncryptionService INSTANCE = new EncryptionService();

	public static EncryptionService encryptor()
	{
		return INSTANCE;
	}

	/** AES (ECB, so the same text and key always give the same output) under the SHA-256 of pKey; Base64 text. */
	public String encrypt(String pText, String pKey)
	{
		return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, pText.getBytes(StandardCharsets.UTF_8), pKey));
	}

	public String decrypt(String pText, String pKey)
	{
		return new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(pText), pKey), StandardCharsets.UTF_8);
	}

	public String Base64Encrypt(String pText)
	{
		return Base64.getEncoder().encodeToString(pText.getBytes(StandardCharsets.UTF_8));
	}

	public String Base64Decrypt(String pText)
	{
		return new String(Base64.getDecoder().decode(pText), StandardCharsets.UTF_8);
	}

	/** HMAC-SHA256 under pKey of the parts joined by '|', in Base64. */
	public String generateKey(String pKey, String... pParts)
	{
		try
		{
			Mac tMac = Mac.getInstance("HmacSHA256");
			tMac.init(new SecretKeySpec(pKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Base64.getEncoder().encodeToString(tMac.doFinal(String.join("|", pParts).getBytes(StandardCharsets.UTF_8)));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public boolean validateKey(String pDigest, String pKey, String... pParts)
	{
		return generateKey(pKey, pParts).equals(pDigest);
	}

	private byte[] crypt(int pMode, byte[] pData, String pKey)
	{
		try
		{
			byte[] tKey = MessageDigest.getInstance("SHA-256").digest(pKey.getBytes(StandardCharsets.UTF_8));
			Cipher tCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			tCipher.init(pMode, new SecretKeySpec(tKey, "AES"));
			return tCipher.doFinal(pData);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
}
