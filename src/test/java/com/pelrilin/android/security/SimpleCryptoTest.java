/*
 * Checks that decrypt with the same seed returns what encrypt produced, even for non-ASCII and
 * empty text, and that it throws for any other seed or input.
 */
package com.pelrilin.android.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SimpleCryptoTest {

	@Test
	public void decryptGivesBackWhatEncryptMadeAndThrowsOnAnythingElse() throws Exception {
		String secret = SimpleCrypto.encrypt("seed", "anna-pass åäö");
		assertEquals("anna-pass åäö", SimpleCrypto.decrypt("seed", secret));
		assertEquals("", SimpleCrypto.decrypt("seed", SimpleCrypto.encrypt("seed", "")));

		// Swapping the last character between "0" and "1" always changes the ciphertext.
		String tampered = secret.substring(0, secret.length() - 1) + (secret.endsWith("0") ? "1" : "0");
		for (String[] bad : new String[][] { { "other", secret }, { "seed", "" }, { "seed", "anna-pass" }, { "seed", tampered } }) {
			try {
				SimpleCrypto.decrypt(bad[0], bad[1]);
				fail("decrypt(" + bad[0] + ", " + bad[1] + ") did not throw");
			} catch (Exception expected) {
			}
		}
	}
}
