package jpos.basscom.utils;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A token that lets head office check a member's password without the
 * password being sent: a random salt and the PBKDF2 hash of the upper-cased
 * member name and password, both Base64, joined by ':'.
 */
public class AuthenticationToken
{
	private static final int ITERATIONS = 10000;
	private static final int KEY_BITS = 256;

	private String token = null;

	/**
	 * Makes the token for a member name and password.
	 * @return false if either is empty or the hash cannot be made
	 */
	public boolean initialise(String memName, String password)
	{
		// Cleared first so that after a failed call generateToken returns null rather than an
		// older token.
		token = null;
		if (memName == null || memName.trim().length() == 0 || password == null || password.length() == 0)
			return false;

		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		// The name is trimmed and both parts are upper-cased before hashing, so the checking side
		// must hash the same input, e.g. " smith" and "Pw" hash as "SMITH:PW".
		PBEKeySpec spec = new PBEKeySpec((memName.trim().toUpperCase() + ":" + password.toUpperCase()).toCharArray(), salt, ITERATIONS, KEY_BITS);
		try
		{
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			token = Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash);
			return true;
		}
		catch (GeneralSecurityException e)
		{
			Utils.logError(e);
			return false;
		}
		finally
		{
			// Runs on success and on failure, wiping the spec's copy of the password.
			spec.clearPassword();
		}
	}

	public String generateToken()
	{
		return token;
	}
}
