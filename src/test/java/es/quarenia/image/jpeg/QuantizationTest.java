/*
 * Checks that Quantization builds luminance and chrominance tables from a quality value and that
 * both builders refuse a quality of 0 or 100.
 */
package es.quarenia.image.jpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class QuantizationTest {

	@Test
	public void buildsTablesFromAQuality() throws Exception {
		Quantization lum = new Quantization(), chr = new Quantization();
		lum.initLumTable(50);
		assertEquals(16, lum.getOTable()[0]);
		assertEquals(99, lum.getOTable()[63]);
		// Each divisor entry is 0.125 over the table value, here 16 at quality 50, checked to
		// within 1e-12.
		assertEquals(0.125 / 16, lum.getLumDivsTable()[0], 1e-12);
		chr.initChrTable(75);
		assertEquals(9, chr.getOTable()[0]);
		assertEquals(0.125 / 9, chr.getChrDivsTable()[0], 1e-12);
		// Quality 1 scales by 50: every entry is clamped to 255, stored as the byte -1.
		chr.initChrTable(1);
		assertEquals(-1, chr.getOTable()[0]);
	}

	@Test
	public void refusesAQualityOutOfRange() throws Exception {
		Quantization q = new Quantization();
		// Each out-of-range quality is tried on both tables separately, so one builder refusing
		// does not hide the other accepting it.
		for (int quality : new int[] {0, 100}) {
			try {
				q.initLumTable(quality);
				fail("lum " + quality);
			} catch (Exception e) {
			}
			try {
				q.initChrTable(quality);
				fail("chr " + quality);
			} catch (Exception e) {
			}
		}
	}
}
