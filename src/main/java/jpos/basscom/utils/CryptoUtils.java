package jpos.basscom.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of person data and of the offline key.
 * An encrypted value is IV (16 bytes) + AES/CBC/PKCS5 cipher text + HMAC-SHA256
 * (32 bytes) of IV and cipher text, so a wrong key is detected on decryption.
 */
public class CryptoUtils
{
	private static final int IV_LENGTH = 16;
	private static final int MAC_LENGTH = 32;
	private static final int PBKDF2_ITERATIONS = 10000;

	/**
	 * An AES key with the key used for the HMACs; both are derived from the
	 * key bytes given (SHA-256 of a label and the bytes).
	 */
	public static class AESKey
	{
		private byte[] encKey;
		private byte[] authKey;

		public AESKey(byte[] key)
		{
			// Encryption and MAC keys come from the same secret under different labels; changing a
			// label makes every stored value fail to decrypt.
			encKey = derive("ENC", key);
			authKey = derive("AUTH", key);
		}

		private static byte[] derive(String label, byte[] key)
		{
			try
			{
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				digest.update(label.getBytes(StandardCharsets.US_ASCII));
				return digest.digest(key);
			}
			catch (GeneralSecurityException e)
			{
				throw new IllegalStateException(e);
			}
		}

		public byte[] getAuthKey()
		{
			return authKey;
		}

		private byte[] getEncKey()
		{
			return encKey;
		}

		/**
		 * Wipes the key bytes.
		 */
		public void dispose()
		{
			// The arrays are zeroed in place, so the key must not be used afterwards.
			Arrays.fill(encKey, (byte)0);
			Arrays.fill(authKey, (byte)0);
		}
	}

	/**
	 * A 256 bit key from a password and salt (PBKDF2 with HMAC-SHA256).
	 */
	public static byte[] generateAESKeyFromPassword(String password, String salt) throws GeneralSecurityException
	{
		// The salt is taken as UTF-8 bytes; the same password and salt always give the same key.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), PBKDF2_ITERATIONS, 256);
		try
		{
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		}
		finally
		{
			spec.clearPassword();
		}
	}

	public static byte[] encryptAES(byte[] data, AESKey key) throws GeneralSecurityException
	{
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncKey(), "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(data);

		// Layout is IV | cipher text | MAC, e.g. 20 bytes of data pad to 32, giving 16 + 32 + 32 =
		// 80 bytes.
		byte[] result = new byte[IV_LENGTH + encrypted.length + MAC_LENGTH];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		// The MAC covers the IV as well as the cipher text, so a changed IV is also detected.
		byte[] mac = mac(key, result, IV_LENGTH + encrypted.length);
		System.arraycopy(mac, 0, result, IV_LENGTH + encrypted.length, MAC_LENGTH);
		return result;
	}

	/**
	 * @throws GeneralSecurityException if the value was not encrypted with this key
	 */
	public static byte[] decryptAES(byte[] data, AESKey key) throws GeneralSecurityException
	{
		// The shortest valid value holds one cipher block: 16 + 16 + 32 = 64 bytes.
		if (data == null || data.length < IV_LENGTH + 16 + MAC_LENGTH)
			throw new GeneralSecurityException("Encrypted value is too short.");

		int macStart = data.length - MAC_LENGTH;
		// The MAC is checked before decrypting, so a wrong key fails here and not on padding.
		// isEqual does not stop at the first differing byte.
		if (!MessageDigest.isEqual(mac(key, data, macStart), Arrays.copyOfRange(data, macStart, data.length)))
			throw new GeneralSecurityException("Encrypted value does not match the key.");

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getEncKey(), "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
		return cipher.doFinal(data, IV_LENGTH, macStart - IV_LENGTH);
	}

	/**
	 * Decrypts with a key given as bytes (as made by generateAESKeyFromPassword).
	 */
	public static byte[] decryptAES(byte[] data, byte[] key) throws GeneralSecurityException
	{
		AESKey aesKey = new AESKey(key);
		try
		{
			return decryptAES(data, aesKey);
		}
		finally
		{
			// The derived keys are wiped even when decryption throws.
			aesKey.dispose();
		}
	}

	private static byte[] mac(AESKey key, byte[] data, int length) throws GeneralSecurityException
	{
		Mac hmac = Mac.getInstance("HmacSHA256");
		hmac.init(new SecretKeySpec(key.getAuthKey(), "HmacSHA256"));
		hmac.update(data, 0, length);
		return hmac.doFinal();
	}
}
