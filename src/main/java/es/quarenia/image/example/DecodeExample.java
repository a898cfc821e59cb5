package es.quarenia.image.example;

import es.quarenia.image.jpeg.decode.JPEGDecoder;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Class <b>DecodeExample</b>. <br />
 * <hr />
 * Ejemplo de uso: decodifica una imagen <code>JPEG</code> en un fichero PNG <br />
 * y muestra lo que informa el decodificador. <br />
 * <br />
 * Usage example: decodes a <code>JPEG</code> image into a PNG file <br />
 * and prints what the decoder reports.
 */
public class DecodeExample {

	// MÉTODOS // METHODS
	/**
	 * @param args String[] La imagen JPEG y el PNG a escribir. The JPEG image and the PNG to write.
	 */
	public static void main(String[] args) throws Exception {
		JPEGDecoder decoder = new JPEGDecoder();
		try {
			System.out.println(decoder.decode(args[0]));
		} catch (Exception e) {
			for (Throwable t = e; t != null; t = t.getCause()) {
				System.err.println(t.getMessage());
			}
			System.exit(1);
		}
		System.out.println("Type: " + decoder.getJpegType());
		System.out.println("Sampling: " + decoder.getSampling());
		System.out.println("Progressive: " + decoder.isProgressive());
		System.out.println("Gray scale: " + decoder.isGrayScale());
		System.out.println("Comments: " + decoder.getComments());

		int width = decoder.getFrame().getWidth();
		int height = decoder.getFrame().getHeight();
		int[] pixels = decoder.getIntRGB();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			if (decoder.isGrayScale()) {
				p = (p << 16) | (p << 8) | p;
			}
			image.setRGB(i % width, i / width, p);
		}
		ImageIO.write(image, "png", new File(args[1]));
	}
}
