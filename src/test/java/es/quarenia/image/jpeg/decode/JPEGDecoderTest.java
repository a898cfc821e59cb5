/*
 * Decodes sample JPEG files with JPEGDecoder and compares the pixels with what javax.imageio reads
 * from the same file, over every sampling layout, progressive, non-interleaved and
 * restart-interval files, and the three output forms. Helpers turn each output form into separate
 * R, G and B planes so one comparison serves all forms. Further checks cover the report text,
 * refusal messages, splitting a file into header and data files and reading the header back, and
 * reusing one decoder across images and forms.
 */
package es.quarenia.image.jpeg.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.quarenia.image.jpeg.Component;
import es.quarenia.image.jpeg.Huffman;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JPEGDecoderTest {

	/**
	 * Paths are relative to the working directory, so these files are found only when run from the
	 * project root.
	 */
	static final String RES = "src/test/resources/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** R, G and B planes as javax.imageio reads the file; a grey file gives its raster level in all three. */
	static int[][] expected(String name) throws Exception {
		BufferedImage im = ImageIO.read(new File(RES + name));
		int w = im.getWidth();
		int[][] p = new int[3][w * im.getHeight()];
		// A single raster band marks a grey image; its raw sample is used instead of getRGB so the
		// level is compared without getRGB's colour conversion.
		boolean grey = im.getRaster().getNumBands() == 1;
		for (int i = 0; i < p[0].length; i++) {
			int x = i % w, y = i / w;
			int rgb = im.getRGB(x, y);
			for (int c = 0; c < 3; c++) {
				// For colour, c of 0, 1 and 2 takes red, green and blue from the packed int.
				p[c][i] = grey ? im.getRaster().getSample(x, y, 0) : (rgb >> (16 - 8 * c)) & 0xFF;
			}
		}
		return p;
	}

	/** R, G and B planes from the output form the decoder was set to. */
	static int[][] planes(JPEGDecoder d) {
		int n = d.getFrame().getWidth() * d.getFrame().getHeight();
		int[][] p = new int[3][n];
		boolean grey = d.isGrayScale();
		// Packed ints come from getIntRGB; a single byte vector is widened by convertToIntRGB,
		// read below as three entries per colour pixel or one per grey pixel; separate planes
		// leave v null and are read as bytes.
		int[] v = d.isIntReturnType() ? d.getIntRGB() : d.isSingleVectorRGB() ? d.convertToIntRGB() : null;
		for (int i = 0; i < n; i++) {
			for (int c = 0; c < 3; c++) {
				if (v == null) {
					// A grey decode fills only one plane, taken from getBlues for all three
					// channels.
					byte[] b = grey || c == 2 ? d.getBlues() : c == 0 ? d.getReds() : d.getGreens();
					// Masking with 0xFF turns the signed byte back into 0 to 255.
					p[c][i] = b[i] & 0xFF;
				} else if (grey) {
					p[c][i] = v[i];
				} else {
					// Packed ints hold red in bits 16 to 23, so shifts of 16, 8 and 0 pick each
					// channel; the vector form keeps each pixel's three values side by side.
					p[c][i] = d.isIntReturnType() ? (v[i] >> (16 - 8 * c)) & 0xFF : v[3 * i + c];
				}
			}
		}
		return p;
	}

	/** form 0: packed ints (default); 1: one byte vector; 2: separate planes. */
	static JPEGDecoder decoder(int form) {
		JPEGDecoder d = new JPEGDecoder();
		// Form 1 is the only one without packed ints and form 2 the only one without a single
		// vector, which gives the three forms listed above.
		d.setIntReturnType(form != 1);
		d.setSingleVectorRGB(form != 2);
		return d;
	}

	static void assertLooksLike(String name, JPEGDecoder d) throws Exception {
		int[][] e = expected(name), g = planes(d);
		long sum = 0;
		for (int c = 0; c < 3; c++) {
			for (int i = 0; i < e[c].length; i++) {
				sum += Math.abs(e[c][i] - g[c][i]);
			}
		}
		// The check is on the mean absolute difference over every channel value, at most 2; e.g. a
		// 64x48 image has 9216 values, so the summed difference may reach 18432.
		double mean = sum / (3.0 * e[0].length);
		assertTrue(name + ": mean difference " + mean, mean <= 2);
	}

	/** Decodes each file in every output form and checks it against javax.imageio. */
	static void assertEveryFormLooksLike(String... names) throws Exception {
		for (String name : names) {
			for (int form = 0; form < 3; form++) {
				JPEGDecoder d = decoder(form);
				d.decode(RES + name);
				assertLooksLike(name, d);
			}
		}
	}

	static String refusal(JPEGDecoder d, String file) {
		try {
			d.decode(file);
		} catch (Exception e) {
			// decode wraps the failure, so the reason is read from the cause's message.
			return e.getCause().getMessage();
		}
		// fail throws an AssertionError, so the null return is never reached.
		fail("decoded " + file);
		return null;
	}

	@Test
	public void decodesEveryLayout() throws Exception {
		// Cases follow the decoder's sampling index, so the position i is also the expected
		// getIdSampling value.
		String[][] cases = {{"444-64x48.jpg", "11x11x11"}, {"211-64x48.jpg", "21x11x11"}, {"12x11x11-64x48.jpg", "12x11x11"},
				{"22x12x12-64x48.jpg", "22x12x12"}, {"420-64x48-comment.jpg", "22x11x11"}, {"22x22x21-64x48.jpg", "22x22x21"},
				{"421-64x48.jpg", "22x21x11"}, {"22x21x21-64x48.jpg", "22x21x21"}, {"grey-64x48.jpg", "11"},
				{"grey21-64x48.jpg", "21"}, {"grey22-64x48.jpg", "22"}};
		for (int i = 0; i < cases.length; i++) {
			JPEGDecoder d = new JPEGDecoder();
			d.decode(RES + cases[i][0]);
			assertEquals(cases[i][1], d.getSampling());
			assertEquals(i, d.getIdSampling());
			assertLooksLike(cases[i][0], d);
		}
	}

	@Test
	public void givesTheThreeOutputForms() throws Exception {
		assertEveryFormLooksLike("420-64x48-comment.jpg", "grey-64x48.jpg");
	}

	@Test
	public void decodesProgressive() throws Exception {
		JPEGDecoder d = new JPEGDecoder();
		// The report starts with the frame type number, 2 for this progressive file where the
		// baseline file gives 0.
		assertTrue(d.decode(RES + "prog-420-64x48.jpg").startsWith("2. "));
		assertTrue(d.isProgressive());
		assertLooksLike("prog-420-64x48.jpg", d);
		// DC scans of fewer components than the frame: Y with Cb, then Cr alone, first pass and refinement.
		d = new JPEGDecoder();
		d.decode(RES + "prog-420-split-dc-64x48.jpg");
		assertLooksLike("prog-420-split-dc-64x48.jpg", d);
		// One DC scan per component; at 52x40 the luma has a padding block past the width and a padding block row.
		assertEveryFormLooksLike("prog-lonedc-420-52x40.jpg");
	}

	@Test
	public void decodesNonInterleaved() throws Exception {
		JPEGDecoder d = new JPEGDecoder();
		assertTrue(d.decode(RES + "nonint-420-64x48.jpg").endsWith("(Non Interleaved)"));
		assertLooksLike("nonint-420-64x48.jpg", d);
	}

	@Test
	public void followsRestartIntervals() throws Exception {
		JPEGDecoder d = new JPEGDecoder();
		d.decode(RES + "restart-420-64x48.jpg");
		assertLooksLike("restart-420-64x48.jpg", d);
	}

	@Test
	public void decodesTheSameCoefficientsAlikeProgressiveOrSequential() throws Exception {
		// Odd edges: row 29 of 4:2:0 16x31, column 29 of 2:1 interleaved 31x16.
		String[][] twins = {{"prog-444-61x45-sequential.jpg", "prog-444-61x45.jpg"}, {"420-16x31.jpg", "prog-420-16x31.jpg"},
				{"211-31x16.jpg", "prog-211-31x16.jpg"}, {"22x12x12-31x16.jpg", "prog-22x12x12-31x16.jpg"}};
		for (String[] twin : twins) {
			// Reference pixels come from the sequential file only; the progressive twin is held to
			// the sequential decode, not to javax.imageio.
			int[][] e = expected(twin[0]);
			for (int form = 0; form < 3; form++) {
				JPEGDecoder progressive = decoder(form), sequential = decoder(form);
				progressive.decode(RES + twin[1]);
				sequential.decode(RES + twin[0]);
				int[][] g = planes(sequential);
				// The two decodes must match exactly in every form, while each sequential value
				// only has to stay within 5 of javax.imageio's.
				assertArrayEquals(twin[1] + " form " + form, g, planes(progressive));
				for (int c = 0; c < 3; c++) {
					for (int i = 0; i < g[c].length; i++) {
						assertTrue(twin[0] + " form " + form + " pixel " + i, Math.abs(e[c][i] - g[c][i]) <= 5);
					}
				}
			}
		}
	}

	@Test
	public void keepsTheLastPixelOfAnOddWidth() throws Exception {
		for (String name : new String[] {"420-61x45.jpg", "421-61x45.jpg", "prog-420-61x45.jpg", "prog-421-61x45.jpg"}) {
			int[][] e = expected(name);
			// The last index is the bottom-right pixel, where a width of 61 and a height of 45
			// both end partway through a block.
			int last = e[0].length - 1;
			for (int form = 0; form < 3; form++) {
				JPEGDecoder d = decoder(form);
				d.decode(RES + name);
				int[][] g = planes(d);
				for (int c = 0; c < 3; c++) {
					assertEquals(name + " form " + form, e[c][last], g[c][last]);
				}
			}
		}
	}

	@Test
	public void decodesImagesOfOneMCURow() throws Exception {
		// With 2x2 luma factors an MCU is 16 pixels high, so heights of 16 and 10 give a single
		// MCU row.
		assertEveryFormLooksLike("420-64x16.jpg", "420-100x10.jpg", "421-100x10.jpg");
	}

	@Test
	public void reportsOnTheImage() throws Exception {
		JPEGDecoder d = new JPEGDecoder();
		// The report gives the frame type number, its name in Spanish and English, the size and
		// the sampling index, here 4 for 22x11x11, then the scan mode.
		assertEquals("0. No diferencial, DCT Básico (Baseline DCT,non-differential). Ancho/width:64, Alto/height:48. Sampling:4 (Interleaved)",
				d.decode(RES + "420-64x48-comment.jpg"));
		assertEquals("Baseline DCT,non-differential", d.getJpegType());
		assertEquals("hola mundo", d.getComments());
		assertFalse(d.isGrayScale());
		d = new JPEGDecoder();
		d.decode(RES + "444-64x48.jpg");
		Component[] cs = d.getFrame().getComponents();
		// At 4:4:4 each of the three components keeps the full 64x48 size.
		assertEquals(3, cs.length);
		for (Component c : cs) {
			assertEquals(64, c.getWidth());
			assertEquals(48, c.getHeight());
		}
		d = new JPEGDecoder();
		d.decode(RES + "grey-64x48.jpg");
		assertTrue(d.isGrayScale());
	}

	@Test
	public void refusesWhatItCannotDecode() throws Exception {
		JPEGDecoder d = new JPEGDecoder();
		// pom.xml exists but is not JPEG; the reason comes in Spanish, then English on a second
		// line.
		assertEquals("El formato del fichero no es JPEG.\nThe file format is not JPEG.", refusal(d, "pom.xml"));
		// A null name is refused through the same wrapped cause as the other failures.
		assertTrue(refusal(d, null).startsWith("No se ha encontrado la imagen."));
		assertTrue(refusal(d, RES + "q16-64x48.jpg").startsWith("Identificador no válido de la tabla de cuantización. Id:16"));
		byte[] jpeg = Files.readAllBytes(new File(RES + "444-64x48.jpg").toPath());
		// The search for the baseline frame marker 0xFF 0xC0 starts after the 2-byte
		// start-of-image marker.
		int sof = 2;
		while ((jpeg[sof] & 0xFF) != 0xFF || (jpeg[sof + 1] & 0xFF) != 0xC0) {
			sof++;
		}
		// Rewriting the marker's second byte gives frame types 3, 5 to 7, 9 to 11 and 13 to 15;
		// each must be refused with a message starting with its number, using the one decoder d
		// throughout.
		for (int n : new int[] {3, 5, 6, 7, 9, 10, 11, 13, 14, 15}) {
			jpeg[sof + 1] = (byte) (0xC0 + n);
			File f = tmp.newFile();
			Files.write(f.toPath(), jpeg);
			assertTrue("SOF" + n, refusal(d, f.getPath()).startsWith(n + ". No están soportadas"));
		}
	}

	/** Splits the file name with d into header and a new data file, then joins the two again. */
	byte[] splitAndJoin(JPEGDecoder d, String name, File header) throws Exception {
		File data = tmp.newFile();
		// Arguments are the source, the data file to write and the header file to write, in that
		// order.
		d.writeDataFile(RES + name, data.getPath(), header.getPath());
		byte[] h = Files.readAllBytes(header.toPath()), b = Files.readAllBytes(data.toPath());
		// Header bytes go first and data bytes after them, which rebuilds the source exactly only
		// if the split lost and repeated nothing.
		byte[] joined = Arrays.copyOf(h, h.length + b.length);
		System.arraycopy(b, 0, joined, h.length, b.length);
		return joined;
	}

	@Test
	public void splitsIntoHeaderAndDataFiles() throws Exception {
		// The grey file's scan header is 8 bytes long, not 12.
		for (String name : new String[] {"420-64x48-comment.jpg", "grey-comment-64x48.jpg"}) {
			File header = tmp.newFile();
			assertArrayEquals(Files.readAllBytes(new File(RES + name).toPath()), splitAndJoin(new JPEGDecoder(), name, header));
			byte[] h = Files.readAllBytes(header.toPath());
			// Scanning back from the end finds the last 0xFF 0xDA, the start-of-scan marker.
			int sos = h.length - 2;
			while ((h[sos] & 0xFF) != 0xFF || (h[sos + 1] & 0xFF) != 0xDA) {
				sos--;
			}
			// The header must end right after the scan header, whose 2-byte big-endian length
			// counts itself but not the marker, e.g. a length of 12 puts the end at sos + 14.
			assertEquals(name, h.length, sos + 2 + ((h[sos + 2] & 0xFF) << 8 | (h[sos + 3] & 0xFF)));
		}
	}

	@Test
	public void readsTheHeaderFileAsTheWholeFileGivesIt() throws Exception {
		// The grey file has a comment of odd length before its frame.
		for (String name : new String[] {"420-64x48-comment.jpg", "grey-comment-64x48.jpg"}) {
			File header = tmp.newFile();
			splitAndJoin(new JPEGDecoder(), name, header);
			JPEGDecoder h = new JPEGDecoder(), whole = new JPEGDecoder();
			assertTrue(name, h.readHeaderFile(header.getPath()).startsWith("0. No diferencial"));
			whole.decode(RES + name);
			// isHuffmansCorrect is expected true after reading the colour file's header and false
			// for the grey one.
			assertEquals(name, !name.startsWith("grey"), h.isHuffmansCorrect());
			assertEquals(64, h.getFrame().getWidth());
			assertEquals(48, h.getFrame().getHeight());
			for (int q = 0; q < 2; q++) {
				assertArrayEquals(whole.getQuantizationTables()[q].getTable(), h.getQuantizationTables()[q].getTable());
			}
			for (int t : new int[] {0, 1, 16, 17}) {
				Huffman a = whole.getHuffmans()[t], b = h.getHuffmans()[t];
				assertArrayEquals(a.getCategories(), b.getCategories());
				assertArrayEquals(a.getCodes(), b.getCodes());
				assertArrayEquals(a.getLengths(), b.getLengths());
			}
		}
	}

	@Test
	public void headerFileCallsRefuseBadInput() throws Exception {
		try {
			// A blank name is refused, with the reason on the cause as with decode.
			new JPEGDecoder().readHeaderFile(" ");
			fail();
		} catch (Exception e) {
			assertTrue(e.getCause().getMessage().startsWith("No se ha informado el nombre del fichero de cabecera"));
		}
		try {
			new JPEGDecoder().writeDataFile("pom.xml", tmp.newFile().getPath(), tmp.newFile().getPath());
			fail();
		} catch (Exception e) {
			// writeDataFile puts the not-JPEG message on the exception itself, not on a cause.
			assertEquals("El formato del fichero no es JPEG.\nThe file format is not JPEG.", e.getMessage());
		}
	}

	@Test
	public void splitsAndReadsHeadersAfterEarlierWork() throws Exception {
		JPEGDecoder d = new JPEGDecoder();
		d.decode(RES + "420-64x48-comment.jpg");
		assertTrue(d.isHuffmansCorrect());
		byte[] whole = Files.readAllBytes(new File(RES + "420-64x48-comment.jpg").toPath());
		File header = tmp.newFile();
		// Splitting twice with the same decoder and header file must give the same bytes each
		// time, and reading that header twice after a full decode must keep the Huffman check
		// passing.
		for (int split = 0; split < 2; split++) {
			assertArrayEquals(whole, splitAndJoin(d, "420-64x48-comment.jpg", header));
		}
		for (int read = 0; read < 2; read++) {
			d.readHeaderFile(header.getPath());
			assertTrue(d.isHuffmansCorrect());
		}
	}

	@Test
	public void sizesEachComponentFromItsFactors() throws Exception {
		JPEGDecoder d = new JPEGDecoder();
		d.decode(RES + "420-61x45.jpg");
		// The chroma components at 2x2 over 1x1 take half the size rounded up: 61 gives 31 and 45
		// gives 23.
		int[][] sizes = {{61, 45}, {31, 23}, {31, 23}};
		for (int i = 0; i < 3; i++) {
			Component c = d.getFrame().getComponents()[i];
			assertArrayEquals(sizes[i], new int[] {c.getWidth(), c.getHeight()});
		}
	}

	@Test
	public void oneDecoderServesSeveralImagesAndForms() throws Exception {
		JPEGDecoder reused = new JPEGDecoder();
		// 211 then prog-12, 420 then 421, and grey then 444 in separate planes each broke a reused decoder.
		String[] names = {"444-64x48.jpg", "420-64x48-comment.jpg", "prog-420-64x48.jpg", "211-64x48.jpg", "prog-12-64x48.jpg",
				"420-64x48.jpg", "421-64x48.jpg", "grey-64x48.jpg", "444-64x48.jpg"};
		// Forms change between images, so the reused decoder switches output form as well as
		// image.
		int[] forms = {0, 1, 0, 1, 0, 1, 0, 2, 2};
		for (int i = 0; i < names.length; i++) {
			JPEGDecoder fresh = decoder(forms[i]);
			// The reused decoder is set to the same form as the fresh one before each decode.
			reused.setIntReturnType(forms[i] != 1);
			reused.setSingleVectorRGB(forms[i] != 2);
			reused.decode(RES + names[i]);
			fresh.decode(RES + names[i]);
			assertArrayEquals(names[i], planes(fresh), planes(reused));
			// Comments are compared too, so text from an earlier image must not carry into a later
			// one.
			assertEquals(names[i], fresh.getComments(), reused.getComments());
		}
	}
}
