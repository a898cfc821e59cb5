package es.quarenia.image.jpeg;

/**
 * Class <b>Quantization</b>. <br />
 * <hr />
 * Clase encargada de albergar y ofrecer los mecanismos básicos para el uso de las características normalizadas <br />
 * de una tabla de cuantización. Esta clase ofrece la infraestructura mínima a las clases de procesamiento encar- <br />
 * gadas de utilizarla. <br />
 * <br />
 * Class in charge of hosting and offering the basic mechanism for the use of the normalized characteristics of <br />
 * a quantization table. This class offers the basic infrastructure to those processing classes in charge of using <br />
 * it.
 */
public class Quantization {
	// Tabla ZIGZAG
	private static final int ZIGZAGindex[] = new int[64];
	static {
		// Entry 0 is never assigned and stays 0 from the array default. Only entries 1 to 63 are
		// set here.
		ZIGZAGindex[1] = 1;
		ZIGZAGindex[2] = 5; ZIGZAGindex[3] = 6; ZIGZAGindex[4] = 14; ZIGZAGindex[5] = 15; ZIGZAGindex[6] = 27; ZIGZAGindex[7] = 28;
		ZIGZAGindex[8] = 2; ZIGZAGindex[9] = 4; ZIGZAGindex[10] = 7; ZIGZAGindex[11] = 13; ZIGZAGindex[12] = 16; ZIGZAGindex[13] = 26; 
		ZIGZAGindex[14] = 29; ZIGZAGindex[15] = 42;	
		ZIGZAGindex[16] = 3; ZIGZAGindex[17] = 8; ZIGZAGindex[18] = 12; ZIGZAGindex[19] = 17; ZIGZAGindex[20] = 25; ZIGZAGindex[21] = 30; 
		ZIGZAGindex[22] = 41; ZIGZAGindex[23] = 43; ZIGZAGindex[24] = 9; ZIGZAGindex[25] = 11;
		ZIGZAGindex[26] = 18; ZIGZAGindex[27] = 24; ZIGZAGindex[28] = 31; ZIGZAGindex[29] = 40; ZIGZAGindex[30] = 44; ZIGZAGindex[31] = 53;
		ZIGZAGindex[32] = 10; ZIGZAGindex[33] = 19; ZIGZAGindex[34] = 23; ZIGZAGindex[35] = 32; ZIGZAGindex[36] = 39; ZIGZAGindex[37] = 45; 
		ZIGZAGindex[38] = 52; ZIGZAGindex[39] = 54;	ZIGZAGindex[40] = 20; ZIGZAGindex[41] = 22;
		ZIGZAGindex[42] = 33; ZIGZAGindex[43] = 38; ZIGZAGindex[44] = 46; ZIGZAGindex[45] = 51; ZIGZAGindex[46] = 55; ZIGZAGindex[47] = 60;
		ZIGZAGindex[48] = 21; ZIGZAGindex[49] = 34; ZIGZAGindex[50] = 37; ZIGZAGindex[51] = 47; ZIGZAGindex[52] = 50; ZIGZAGindex[53] = 56; 
		ZIGZAGindex[54] = 59; ZIGZAGindex[55] = 61;	ZIGZAGindex[56] = 35; ZIGZAGindex[57] = 36;
		ZIGZAGindex[58] = 48; ZIGZAGindex[59] = 49; ZIGZAGindex[60] = 57; ZIGZAGindex[61] = 58; ZIGZAGindex[62] = 62; ZIGZAGindex[63] = 63;
	}	
	
	
	// Divisores para estandarizar el cálculo del DCT
	// Divisors to normalize the DCT calculation
	private static final double[] DEF_DIVISORS = {0.125, 0.09011997777179934, 0.09567085808222033, 0.10630376188381872, 0.125, 0.15909482264998828, 
			                    0.23096988319021516, 0.4530637236410742,  0.09011997777179934, 0.06497288314871685, 0.06897484483022932, 
			                    0.07664074126422714, 0.09011997777179934, 0.11470097504660243, 0.16652000591245825, 0.32664074162993795, 
			                    0.09567085808222033, 0.06897484483022932, 0.07322330468950675, 0.08136137693434371, 0.09567085808222033, 
			                    0.12176590559490434, 0.17677669532766466, 0.34675996165334005, 0.10630376188381872, 0.07664074126422714, 
			                    0.08136137693434371, 0.09040391832521304, 0.10630376188381872, 0.1352990251514618, 0.19642373971988847, 
			                    0.385299025569096, 0.125, 0.09011997777179934, 0.09567085808222033, 0.10630376188381872, 0.125, 0.15909482264998828, 
			                    0.23096988319021516, 0.4530637236410742, 0.15909482264998828, 0.11470097504660243, 0.12176590559490434, 
			                    0.1352990251514618, 0.15909482264998828, 0.20248930075224983, 0.29396890082908633, 0.5766407420945601, 
			                    0.23096988319021516, 0.16652000591245825, 0.17677669532766466, 0.19642373971988847, 0.23096988319021516, 
			                    0.29396890082908633, 0.42677669552721315, 0.8371526026168227, 0.4530637236410742, 0.32664074162993795,					  
			                    0.34675996165334005, 0.385299025569096, 0.4530637236410742, 0.5766407420945601, 0.8371526026168227, 1.6421339014361256};
	private double[] divsLum = DEF_DIVISORS.clone();
	
	/**
	 * Starts with the same 64 values as DEF_DIVISORS. Each init method sets its own array to
	 * DEF_DIVISORS divided by the new table.
	 */
	private double[] divsChr = {0.125, 0.09011997777179934, 0.09567085808222033, 0.10630376188381872, 0.125, 0.15909482264998828, 0.23096988319021516, 
			                    0.4530637236410742,  0.09011997777179934, 0.06497288314871685, 0.06897484483022932, 0.07664074126422714, 0.09011997777179934,
			                    0.11470097504660243, 0.16652000591245825, 0.32664074162993795, 0.09567085808222033, 0.06897484483022932, 0.07322330468950675,
			                    0.08136137693434371, 0.09567085808222033, 0.12176590559490434, 0.17677669532766466, 0.34675996165334005, 0.10630376188381872,
			                    0.07664074126422714, 0.08136137693434371, 0.09040391832521304, 0.10630376188381872, 0.1352990251514618, 0.19642373971988847,
			                    0.385299025569096, 0.125, 0.09011997777179934, 0.09567085808222033, 0.10630376188381872, 0.125, 0.15909482264998828,
			                    0.23096988319021516, 0.4530637236410742, 0.15909482264998828, 0.11470097504660243, 0.12176590559490434, 0.1352990251514618,
			                    0.15909482264998828, 0.20248930075224983, 0.29396890082908633, 0.5766407420945601, 0.23096988319021516, 0.16652000591245825,
			                    0.17677669532766466, 0.19642373971988847, 0.23096988319021516, 0.29396890082908633, 0.42677669552721315, 0.8371526026168227,
			                    0.4530637236410742, 0.32664074162993795, 0.34675996165334005, 0.385299025569096, 0.4530637236410742, 0.5766407420945601, 
			                    0.8371526026168227, 1.6421339014361256};	
	

	// ATRIBUTOS // ATTRIBUTES
	
	// tablas internas // internal tables
	public int[] table = null;
	/**
	 * Allocated on the first enhanceTable call and reused on later calls. It holds the base table
	 * gathered through ZIGZAGindex.
	 */
	public int[] prTable = null;
	/**
	 * Signed bytes: stored values from 128 to 255 read back as negative, so readers need & 0xFF.
	 * initLumTable and initChrTable both overwrite this one array, and the later call wins.
	 */
	protected byte[] oTable = new byte[64];
	
	// Tablas estándar de cuantificación
	// Standard quantification tables
	private static final int[] DEF_LUMINANCE_TABLE_INT = {16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55, 14, 13, 16, 24, 40, 57, 
		                                                  69, 56, 14, 17, 22, 29, 51, 87, 80, 62, 18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 
		                                                  64, 81, 104, 113, 92, 49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99};
	
	/**
	 * Used by initChrTable only when no base table has been set with setTable.
	 */
	private static final int[] DEF_CHROMINANCE_TABLE_INT = {17, 18, 24, 47, 99, 99, 99, 99, 18, 21, 26, 66, 99, 99, 99, 99, 24, 26, 56, 99, 99, 
		                                                    99, 99, 99, 47, 66, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
		                                                    99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99};	
	
	
    // MÉTODOS // METHODS
    /**
     * Establecemos la tabla base que se utilizará como punto de partida. <br />
     * Si la tabla se deja con su valor predeterminado, es <b>null</b>, se usa la tabla estándar recomendada por 
     * el ISO. En otro caso será una tabla con valores de cuantificación colocados por el usuario.<br />
     * Esta tabla la deberá establecer el autor antes de la inicialización de algún elemento que la requiera todo ello 
     * contenido dentro del mismo proceso de codificación. <br />
     * <br />   
     * We set the table wich will be used as the starting point. <br />
     * If this table is left as <b>null</b> value, the standard table is used. In other case it will have the quantification value placed
     * by user. <br />
     * This table has to be set by the author before the initialization of any element which requires it and contained in 
     * the encoding process.
     * 
     * @param table int[] Tabla base. Base table.
     */
    public void setTable(int[] table) {
        this.table = table;
    }	
	
	
	/**
	 * Devuelve la tabla base. <br />
	 * <br />   
	 * Returns the base table.
	 * 
	 * @return int[] Tabla base. Base table.
	 */
	public int[] getTable() {
		return table;
	}
	
    /**
     * Establece la tabla escalada. <br />
     * Esta tabla suele emplearse solo consus valores. El mecanismo de trabajo con tablas o matrices de cuatificacion 
     * es la tabla base. <br />
     * <br />   
     * Sets the scale table. <br />
     * <br />
     * This table is often used only with its values. The mechanism of work with normalization tables or matrices is
     * the base table.
     * 
     * @param oTable int[] Tabla escalada. Scal table.
     */
    public void setOTable(int[] oTable) {  
    	// Copies into the existing array, so a reference from getOTable stays valid. The argument
    	// needs at least 64 entries, and each value keeps only its low 8 bits.
    	for (byte c = 0; c < 64; c++) {
    		this.oTable[c] = (byte)oTable[c];
    	}  	
    }	
	
	
	/**
	 * Devuelve la tabla escalada. <br />
	 * <br />   
	 * Returns the scale table.
	 * 
	 * @return byte[] Tabla escalada. Scale table.
	 */
	public byte[] getOTable() {
		return oTable;
	}	
	
	/**
	 * Inicializamos la tabla de cuantificación para imágenes de luminancia. <br />
	 * En funcion de la calidad recibida por parámetro se construye la tabla de cuanticación a partir 
	 * de la tabla de luminancia estandarizada. La calidad expresada como un número entero comprendido 
	 * entre 1 y 99. Si la tabla ha sido previamente establecida, por defecto es null, se emplea la nueva tabla
	 * para el cálculo en caso contrario se emplea la tabla estándar.  <br />
	 * <br />   
	 * We initialize the quantification table for luminance images. <br />
	 * We build the quantification table depending on the quality received from the standardized 
	 * luminance table as parameter. The quality is expressed as en integer between 1 and 99. 
	 * If the table has been previously set (by default is null), we use that table for the 
	 * calculation. Otherwise we use the standard one.
	 * 
	 * @param pQuality int El valor de la calidad. Quality value.
	 * @throws Exception 
	 */
	public void initLumTable(int pQuality) throws Exception {
		 
		int[] tbl = null;
		double aux = -1;
		// The quality is validated first, so a value outside 1 to 99 throws before oTable or
		// divsLum change.
		double q = calcQuality(pQuality);

		// Tabla dada por defecto a generar
		// Table by default to be generated
		if (table == null) { // Construir tabla de cuantificación
			                 // Build quantification table
			tbl = DEF_LUMINANCE_TABLE_INT;
		} else { // Crear tabla porpia
			     // Create own table
			tbl = table;	
		}
		
		// Generamos la tabla
		for (int i=0; i<64; i++) {
			// The +50 does not round because aux is a double; the fraction is dropped by the later
			// casts. For example, quality 50 gives q 100, and 16 gives 16.5, stored as 16. Quality
			// 75 gives q 50, and 16 gives 8.5, stored as 8.
			aux = ((tbl[i] * q) + 50) / 100;				
			if (aux < 1)                                  
				aux = 1;                                  
			else if (aux > 255)                           
				aux = 255;
			// After clamping, aux is between 1 and 255, so this cast never gives 0. Values above
			// 127 wrap to negative bytes.
			oTable[i] = (byte)aux;
			// The divisor is the same truncated value stored in oTable, and it is at least 1. Each
			// call starts again from DEF_DIVISORS, so only the last quality counts.
			divsLum[i] = DEF_DIVISORS[i] / (int)aux;
		}	
	}
	
	
	/**
	 * Inicializamos la tabla de cuantificación para imágenes de crominancia. <br />
	 * En funcion de la calidad recibida por parámetro se construye la tabla de cuanticación a partir 
	 * de la tabla de crominancia estandarizada. Si la tabla ha sido previamente establecida, por defecto es null, 
	 * se emplea la nueva tabla para el cálculo en caso contrario se emplea la tabla estándar. La calidad expresada 
	 * como un número entero comprendido entre 1 y 99.<br />
	 * <br />   
	 * We initialize the quantification table for chrominance images. <br />
	 * We build the quantification table depending on the quality received from the standardized 
	 * chrominance table as parameter. The quality is expressed as en integer between 1 and 99. 
	 * If the table has been previously set (by default is null), we use that table for the 
	 * calculation. Otherwise we use the standard one.
	 * 
	 * @param pQuality int El valor de la calidad. Quality value.
	 * @throws Exception 
	 */
	public void initChrTable(int pQuality) throws Exception {
		
		int[] tbl = null;
		double q = -1;
		double aux = -1;


		q = calcQuality(pQuality);

		// Tabla dada por defecto a generar
		// Table by default to be generated
		if (table == null) { // Construir tabla de cuantificación
			                 // Build quantification table
			tbl = DEF_CHROMINANCE_TABLE_INT;
		} else { // Crear tabla porpia
			     // Create own table
			tbl = table;	
		}
		
		// Generamos la tabla
		for (int i=0; i<64; i++) {
			// Same scaling as initLumTable. For example, quality 50 gives q 100, and 17 gives
			// 17.5, stored as 17.
			aux = ((tbl[i] * q) + 50) / 100;				
			if (aux < 1)                                  
				aux = 1;                                  
			else if (aux > 255)                           
				aux = 255;				 
			oTable[i] = (byte)aux;
			// Starts again from DEF_DIVISORS, just as in initLumTable.
			divsChr[i] = DEF_DIVISORS[i] / (int)aux;				
		}	
	}
	
	
	/**
	 * Calculamos el valor de la calidad. El parametro ha de estar comprendido entre 1 y 99.
	 * calculate the quality value. The parameter has to be beween 1 and 99.
	 * 
	 * @param pQuality int El valor de la calidad. Quality value.
	 * @return double Valor de la calidad Quality value.
	 * @throws Exception 
	 */
	private double calcQuality(int pQuality) throws Exception {
		
		double q = -1;
		
		// Accepts 1 to 99; 0 and 100 throw.
		if ((pQuality > 0) && (pQuality < 100)) {
			q = pQuality;			
			if (q < 50) {
				// For qualities below 50, for example 1 gives 5000 and 25 gives 200.
				q = 5000 / q;
			} else {
				// For qualities of 50 and above, for example 50 gives 100 and 99 gives 2. The
				// result scales the table in percent.
				q = 200 - (q * 2);		
			}
		} else {
			throw new Exception("Error del parámetro en la inicialización de la tabla de cuantización. " +
							    "El valor de la calidad no está entre 1 y 99.\nParameter error in the " +
							    "initialization of the quantization table. The quality value is not " +
							    "between 1 and 99.");
		}
		return q;
	}	
	
	/**
	 * Para hacer más eficiente el procesamiento de estas tablas en los algoritmos de 
     * codificación/cuantización/decodificación, especialmente su utilización  para el conjunto de bloques, 
	 * generamos una tabla reordenada con los símbolos utilizados en el procesamiento <i>ZigZag</i>.<br />
	 * <br />
	 * In order to make it more efficient the processing of these tables in the algorithm of the encoding /
	 * decoding /processing and encoding, especially for the application in the block group, we generate an 
	 * ordered table which will be used in order the <i>ZigZag</i> processing.
	 * 
	 * @throws Exception 
	 */
	public void enhanceTable() throws Exception {
		
		// Reads the base table, so setTable must be called first with at least 64 entries. With
		// table null the loop throws NullPointerException.
		if (prTable == null) {
			prTable = new int[64];
		}
		
		for (int i=0; i<64; i++) {
			// A gather step: output position i takes the base-table entry at ZIGZAGindex[i].
			prTable[i] = table[ZIGZAGindex[i]];
		}
	}
	
	
	/**
	 * Devuelve el conjunto de divisores para la tabla de luminancia (<i>Y</i>). Usados por las clases de procesamiento. <br />
	 * <br />
	 * Returns the set of divisors for the luminance table (<i>Y</i>). These are used by the processing classes.
	 * 
	 * @return Arreglo de double con los valores de los divisores. Double array with the divisors values.
	 */
	public double[] getLumDivsTable() {
		// Returns the live array, so callers see the values set by the last initLumTable.
		return divsLum;
	}
	

	/**
	 * Devuelve el conjunto de divisores para la tabla de crominancia (<i>CbCr</i>). Usados por las clases de procesamiento. <br />
	 * <br />
	 * Returns the set of divisors for the chrominance table (<i>CbCr</i>). These are used by the processing classes.
	 * 
	 * @return Arreglo de double con los valores de los divisores. Double array with the divisors values.
	 */
	public double[] getChrDivsTable() {
		return divsChr;
	}	
}
