/*
 * Runs the decode example on two sample images and checks its console output and the PNG it writes
 * against a separate JPEGDecoder decoding the same file. It then runs the example in its own JVM
 * on a file that is not JPEG, to check the printed reason and the exit status.
 */
package es.quarenia.image.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.quarenia.image.jpeg.decode.JPEGDecoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DecodeExampleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesWhatTheDecoderGivesAsAPng() throws Exception {
		for (String name : new String[] {"420-64x48-comment.jpg", "grey-64x48.jpg"}) {
			String jpeg = "src/test/resources/" + name;
			File png = tmp.newFile(name + ".png");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintStream stdout = System.out;
			// Capturing stdout is needed because main prints the decoder's report there; the
			// previous stream is put back in finally so a failing run does not leave later code
			// printing into the buffer.
			System.setOut(new PrintStream(out, true, "UTF-8"));
			try {
				DecodeExample.main(new String[] {jpeg, png.getPath()});
			} finally {
				System.setOut(stdout);
			}
			JPEGDecoder d = new JPEGDecoder();
			String text = d.decode(jpeg);
			// The example prints the text returned by decode, then a newline and the type line, so
			// the captured output must begin with both in that order.
			assertTrue(out.toString("UTF-8").startsWith(text + "\nType: " + d.getJpegType()));
			BufferedImage im = ImageIO.read(png);
			int[] px = d.getIntRGB();
			for (int i = 0; i < px.length; i++) {
				// A grey decode gives one level per pixel; multiplying by 0x010101 repeats it in
				// the red, green and blue bytes, e.g. 200 becomes 0xC8C8C8, the same value the
				// example builds with its shifts.
				int p = d.isGrayScale() ? px[i] * 0x010101 : px[i];
				// The mask drops the alpha byte that getRGB adds; 64 is the width both file names
				// give.
				assertEquals(name + " pixel " + i, p, im.getRGB(i % 64, i / 64) & 0xFFFFFF);
			}
		}
	}

	@Test
	public void exitsWithOneOnAFileThatIsNotJpeg() throws Exception {
		// A child JVM is needed because main calls System.exit(1) on failure, which would end the
		// running JVM; stderr is merged into stdout so the cause messages main prints can be
		// searched in one string.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				DecodeExample.class.getName(), "pom.xml", tmp.newFile().getPath()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(1, p.waitFor());
		assertTrue(out, out.contains("The file format is not JPEG."));
	}
}
