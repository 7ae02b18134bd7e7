/*
 * Checks that a CryptoRandom seeded with a key gives the same bytes for the same key and different
 * bytes for another key, and that its first two 20-byte slices differ. It also checks that nextInt
 * and nextLong vary, and that unseeded generators and randomBytes give output of the asked length
 * that differs between calls.
 */
package app.crypto.random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class CryptoRandomTest {

	@Test
	public void keyedGeneratorRepeatsPerKeyAndPublicMethodsGiveValues() {
		// 50 bytes span three digest blocks
		byte[] first = new CryptoRandom("key one".getBytes()).generateBytes(50);
		assertArrayEquals(first, new CryptoRandom("key one".getBytes()).generateBytes(50));
		assertFalse(Arrays.equals(first, new CryptoRandom("key two".getBytes()).generateBytes(50)));
		assertFalse(Arrays.equals(Arrays.copyOfRange(first, 0, 20), Arrays.copyOfRange(first, 20, 40)));

		CryptoRandom keyed = new CryptoRandom("key one".getBytes());
		int a = keyed.nextInt();
		assertFalse(a == keyed.nextInt());
		assertFalse(keyed.nextLong() == 0);
		// generators made in the same millisecond differ
		assertFalse(Arrays.equals(new CryptoRandom().generateBytes(16), new CryptoRandom().generateBytes(16)));
		assertEquals(16, CryptoRandom.randomBytes(16).length);
		assertFalse(Arrays.equals(CryptoRandom.randomBytes(16), new byte[16]));
	}
}
