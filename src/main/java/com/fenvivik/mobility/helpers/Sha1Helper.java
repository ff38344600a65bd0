package com.fenvivik.mobility.helpers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * Helper methods for generating sha1
 *
 *
 */
public class Sha1Helper {

	/**
	 *
	 * Calculates the SHA-1 hash value for input string
	 *
	 * @param input string
	 * @return sha-1 hash string
	 */
	public static String hash(String input)
	{
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");

			digest.reset();
			digest.update(input.getBytes());

			return new String(Hex.encodeHex(digest.digest()));
		} catch (NoSuchAlgorithmException e) {
			// this should never execute
			throw new RuntimeException(e);
		}
	}
}
