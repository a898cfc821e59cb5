package es.quarenia.image.jpeg;

import java.util.Arrays;

/**
 * Class <b>Huffman</b>. <br />
 * <hr />
 * Clase encargada de almacenar una tabla de Huffman leída de un segmento DHT <br />
 * de una imagen <code>JPEG</code> y de buscar el código con el que empieza <br />
 * una ventana de 16 bits de los datos codificados. <br />
 * <br />
 * Class in charge of storing a Huffman table read from a DHT segment of a <br />
 * <code>JPEG</code> image and of finding the code that begins a 16-bit <br />
 * window of the coded data.
 */
public class Huffman {
	// ATRIBUTOS // ATTRIBUTES
	
	private int id = -1;
	
	// número de códigos de cada longitud, de 1 a 16
	// number of codes of each length, from 1 to 16
	private int[] counters = new int[17];
	
	/**
	 * Indexed from 1: the symbol, the code bits and the code length of each code. Index 0 is
	 * reserved for the answer when no code matches.
	 */
	private int[] categories = null;
	private int[] codes = null;
	private int[] lengths = null;
	
	// índice del código con el que empieza cada ventana de 16 bits
	// index of the code that begins each 16-bit window
	private char[] lookup = null;
	
	// MÉTODOS // METHODS
	/**
	 * Establece el identificador de la tabla. <br />
	 * <br />
	 * Sets the table identifier.
	 * 
	 * @param id int El identificador de la tabla. The table identifier.
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Devuelve el número de códigos de cada longitud (posiciones 1 a 16). <br />
	 * <br />
	 * Returns the number of codes of each length (positions 1 to 16).
	 * 
	 * @return int[] Contadores por longitud. Counters by length.
	 */
	public int[] getCounters() {
		return counters;
	}
	
	/**
	 * Establece los símbolos de la tabla. <br />
	 * <br />
	 * Sets the table symbols.
	 * 
	 * @param categories int[] Los símbolos. The symbols.
	 */
	public void setCategories(int[] categories) {
		this.categories = categories;
	}
	
	/**
	 * Devuelve los símbolos de la tabla. <br />
	 * <br />
	 * Returns the table symbols.
	 * 
	 * @return int[] Los símbolos, o null. The symbols, or null.
	 */
	public int[] getCategories() {
		return categories;
	}
	
	/**
	 * Establece los códigos de la tabla. <br />
	 * <br />
	 * Sets the table codes.
	 * 
	 * @param codes int[] Los códigos. The codes.
	 */
	public void setCodes(int[] codes) {
		this.codes = codes;
	}
	
	/**
	 * Devuelve los códigos de la tabla. <br />
	 * <br />
	 * Returns the table codes.
	 * 
	 * @return int[] Los códigos. The codes.
	 */
	public int[] getCodes() {
		return codes;
	}
	
	/**
	 * Establece las longitudes de los códigos. <br />
	 * <br />
	 * Sets the code lengths.
	 * 
	 * @param lengths int[] Las longitudes. The lengths.
	 */
	public void setLengths(int[] lengths) {
		this.lengths = lengths;
	}
	
	/**
	 * Devuelve las longitudes de los códigos. <br />
	 * <br />
	 * Returns the code lengths.
	 * 
	 * @return int[] Las longitudes. The lengths.
	 */
	public int[] getLengths() {
		return lengths;
	}
	
	/**
	 * Prepara la búsqueda de códigos una vez rellenas las tablas. <br />
	 * <br />
	 * Prepares the code search once the tables are filled.
	 */
	public void prepareTable() {
		lookup = new char[1 << 16];
		for (int k = 1; k < codes.length; k++) {
			// Every window whose first lengths[k] bits are codes[k] begins with code k.
			int shift = 16 - lengths[k];
			int start = codes[k] << shift;
			int end = Math.min(start + (1 << shift), lookup.length);
			if (start < end) {
				Arrays.fill(lookup, start, end, (char) k);
			}
		}
	}
	
	/**
	 * Devuelve el índice del código con el que empieza la ventana, o 0 si ninguno. <br />
	 * <br />
	 * Returns the index of the code that begins the window, or 0 if none does.
	 * 
	 * @param window int Los 16 bits siguientes, el primero el más alto. The next 16 bits, first bit highest.
	 * @return int Índice del código. Code index.
	 */
	public int getCodeValue(int window) {
		return lookup[window];
	}
	
	/**
	 * Deja vacías las tablas de una tabla que ningún segmento DHT define. <br />
	 * <br />
	 * Leaves empty tables for a table that no DHT segment defines.
	 */
	public void createEmptyTables() {
		categories = new int[0];
		codes = new int[0];
		lengths = new int[0];
		prepareTable();
	}
}
