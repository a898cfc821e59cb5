/*
 * Checks that VectorUtils repeats each grey byte or int three times, returns null for an empty
 * byte vector, and splits packed ints into red, green and blue values.
 */
package es.quarenia.image.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class VectorUtilsTest {

	@Test
	public void expandsGreyAndUnpacksInts() throws Exception {
		VectorUtils u = new VectorUtils();
		assertArrayEquals(new byte[] {1, 1, 1, -2, -2, -2}, u.obtainByteRGBGray(new byte[] {1, -2}));
		assertNull(u.obtainByteRGBGray(new byte[0]));
		assertArrayEquals(new int[] {7, 7, 7, 200, 200, 200}, u.obtainIntRGBGray(new int[] {7, 200}));
		// The top byte is dropped: 0x7FFF8040 gives 255, 128 and 64.
		assertArrayEquals(new int[] {255, 128, 64, 1, 2, 3}, u.obtainIntRGB(new int[] {0x7FFF8040, 0x010203}));
	}
}
