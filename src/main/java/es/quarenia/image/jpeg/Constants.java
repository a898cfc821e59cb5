package es.quarenia.image.jpeg;

import java.util.HashMap;

/**
 * Class <b>Constants</b>. <br />
 * <hr />
 * Clase encargada de almacenar las constantes propias del algoritmo y necesarias
 * durante el proceso del mismo. <br />
 * También establece y almacena los dos tipos de formato que la aplicación 
 * reconoce. <br />
 * <br />
 * Class in charge of storing the necessary constants for the algorithm. <br />
 * It also establishes and stores the two types of format which the application
 * recognizes.
 */
public class Constants {

	public static final String JPEG_FORMAT = "jpeg";
	public static final String JPG_FORMAT = "jpg";			

	/**
	 * BMP_FORMAT is never put into formats, so getFormats does not report it.
	 */
	public static final String BMP_FORMAT = "bmp";
	
	// Almacenarmos los formatos en los que se puede 
	// generar el output del sistema.
	// Store the formats in wich the system output 
	// can be generated.
	private static HashMap<String, String> formats = null;	
	
	static {
		// Each key equals its value, so the map works as a lookup of the accepted format names.
		formats = new HashMap<String, String>();
		formats.put(JPEG_FORMAT, JPEG_FORMAT);
		formats.put(JPG_FORMAT, JPG_FORMAT);
	}		
	
	/**
	 * Devuelve un HashMap con la colección de formato oidentificadores de los formatos 
	 * que el sistema admite. <br />
	 * <br />
	 * @return HashMap Colección de formatos. Format collection.
	 */
	public static HashMap<String, String> getFormats() {
		// Returns the shared static map itself, so a change made by one caller is seen by every
		// later caller.
		return formats;
	}
}
