/*
 * Builds 64x48 frames with chosen sampling factors and checks the sampling name that
 * calcComponentsSizes leaves on the frame, and that an unsupported layout of factors is refused.
 */
package es.quarenia.image.jpeg.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.quarenia.image.jpeg.Component;

import org.junit.Test;

public class FrameTest {

	/** A fresh 64x48 frame whose components take the horizontal and vertical factors in pairs. */
	private static Frame frame(int... factors) throws Exception {
		Frame f = new Frame();
		f.setWidth(64);
		f.setHeight(48);
		f.setNumComp(factors.length / 2);
		for (int i = 0; i < f.getNumComp(); i++) {
			Component c = f.getComponents()[i];
			c.setHorizontalFactor(factors[2 * i]);
			c.setVerticalFactor(factors[2 * i + 1]);
			// The block count per component is its horizontal times vertical factor, e.g. 2 and 2
			// give 4.
			c.setNumBlocks(factors[2 * i] * factors[2 * i + 1]);
		}
		// Sizes are computed only after every component has its factors, since the sampling name
		// checked below follows from them.
		f.calcComponentsSizes();
		return f;
	}

	@Test
	public void calcComponentsSizesPicksEachSamplingType() throws Exception {
		// The name joins each component's horizontal and vertical factor with x between
		// components, e.g. factors 2,2 1,1 1,1 give 22x11x11; a single component gives one pair
		// such as 21.
		assertEquals("11x11x11", frame(1, 1, 1, 1, 1, 1).getSampling());
		assertEquals("21x11x11", frame(2, 1, 1, 1, 1, 1).getSampling());
		assertEquals("12x11x11", frame(1, 2, 1, 1, 1, 1).getSampling());
		assertEquals("22x12x12", frame(2, 2, 1, 2, 1, 2).getSampling());
		assertEquals("22x11x11", frame(2, 2, 1, 1, 1, 1).getSampling());
		assertEquals("22x22x21", frame(2, 2, 2, 2, 2, 1).getSampling());
		assertEquals("22x21x11", frame(2, 2, 2, 1, 1, 1).getSampling());
		assertEquals("22x21x21", frame(2, 2, 2, 1, 2, 1).getSampling());
		assertEquals("11", frame(1, 1).getSampling());
		assertEquals("21", frame(2, 1).getSampling());
		assertEquals("22", frame(2, 2).getSampling());
	}

	@Test
	public void calcComponentsSizesRefusesAnUnknownLayout() throws Exception {
		try {
			frame(3, 1, 1, 1, 1, 1);
			fail();
		} catch (Exception e) {
			// Only the start of the message is fixed, so wording after it may change without
			// breaking this check.
			assertTrue(e.getMessage().startsWith("Sampling no evaluado:311."));
		}
	}
}
