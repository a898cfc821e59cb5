package es.quarenia.image.jpeg;

/**
 * Class <b>Component</b>. <br />
 * <hr />
 * Clase encargada de establecer la estructura básica de un componente<br />
 * que será de utilidad tanto a los mecanismos de decodificación como <br />
 * codificación de una imagen <code>JPEG</code>. <br />
 * <br />
 * Class in charge of establishiing the structure of a basic component <br />
 * that be of utility of both the decoding and encoding mechanism of <br />
 * the images in <code>JPEG</code> format.
 */
public class Component {
	// ATRIBUTOS // ATTRIBUTES
	
	private int id = -1;	
	
	// factoresde muestreo horizontal y vertical
	// horizontal and vertical sampling factors
	public int hFactor = -1;
	/**
	 * Both factors must be set before calcSize and before Frame reads them; the -1 defaults mean
	 * the value has not been set yet.
	 */
	public int vFactor = -1;	
	
	public int qTable = -1;
	
	private int width = -1;
	private int height = -1;	
	
	/**
	 * Frame.calcComponentsSizes joins every component's value into a key such as "411", so this
	 * must be set first; the -1 default matches no key and makes that method throw.
	 */
	public int numBlocks = -1;
	/**
	 * Frame.calcComponentsSizes sets this to 1, 2 or 3 for the second and third components in some
	 * subsampled layouts; all other components keep 0.
	 */
	public int tIdct = 0;
	

    // MÉTODOS // METHODS
    /**
     * Establece en identificador del componente. <br />
     * <br />
     * Sets the component identifier.
     * 
     * @param id int El identificador del componente. The component identifier.
     * @throws Exception 
     */
    public void setId(int id) throws Exception {
        // Accepts 0 to 255 inclusive. Any other value throws and leaves the identifier unchanged,
        // which is -1 if it was never set.
        boolean valido = (id >= 0 && id <= 255);
        if (valido) {
            this.id = id;            
        } else {
            throw new Exception("The component identifier value is not valid. The identifier value must be between 0 and 255.\n"
                                + "El valor del identificador del componente no es válido. El valor del identificador debe " + 
                                "comprender entre el 0 y el 255.");
        }        
    }	
	
    
	/**
	 * Devuelve el identificador del componente. <br />
	 * <br />
	 * Returns the component identifier.
	 * 
	 * @return int El identificador del componente. The component identifier.
	 */
	public int getId() {
		return id;
	}	
	
	/**
	 * Establece el ded cuantificación asociado al componente. <br />
	 * <br />
	 * Sets the quantization table associated with the component.
	 * 
	 * @param qTable int La tabla de cuantificacón. The quantization table.
	 */
	public void setQuantizationTable(int qTable) {
		// Stored without a range check, unlike setId.
		this.qTable = qTable;
	}
	

	/**
	 * Devuelve la tabla de cuantificación asociada al componente. <br />
	 * <br />
	 * Returns the quantization table associated with the component.
	 * 
	 * @return int número de la tabla de cuantificación. Number of the quantization table.
	 */
	public int getQuantizationTable() {
		return qTable;
	}	
	
	/**
	 * Establece el factor de muestreo horizontal. <br />
	 * <br />
	 * Sets the horizontal sampling factor.
	 * 
	 * @param hFactor int El factor de muestreo horizontal.
	 */
	public void setHorizontalFactor(int hFactor) {
		this.hFactor = hFactor;
	}
	

	/**
	 * Devuelve el factor de muestreo horizontal. <br />
	 * <br />
	 * Returns the horizontal sampling factor.
	 * 
	 * @return int Factor de muestreo horizontal. Horizontal sampling factor.
	 */
	public int getHorizontalFactor() {
		return hFactor;
	}	
	
	/**
	 * Establece el factor de muestreo vertical. <br />
	 * <br />
	 * Sets the vertical sampling factor.
	 * 
	 * @param vFactor int Factor de muestreo vertical. Vertical sampling factor.
	 */
	public void setVerticalFactor(int vFactor) {
		this.vFactor = vFactor;
	}
		
	/**
	 * Devuelve el factor de muestreo vertical. <br />
	 * <br />
	 * Return the vertical sampling factor.
	 * 
	 * @return int Factor de muestreo vertical. Vertical sampling factor.
	 */
	public int getVerticalFactor() {
		return vFactor;
	}	
	
	/**
	 * Calcula el ancho y la altura del componente. <br />
	 *   
	 * Ancho y altura máximos respecto al fotograma. <br />
	 * Respecto al muestreo de la imagen completa. <br />
	 * <br />
	 * Calculate the component width and height. <br />
	 * <br />
	 * Width and height relative to the frame.<br />
	 * Respect to the full-image sampling. 
	 * 
	 * @param pMaxHorizontal int Muestreo horizontal máximo. Maximum horizontal sampling.
	 * @param pMaxVertical int Muestreo vertical máximo. Maximum vertical sampling.
	 * @param pWidth int Ancho del fotograma. Frame width.
	 * @param pHeight int Altura del fotograma. Frame height.
	 * @throws Exception 
	 */
	public void calcSize(int pMaxHorizontal, int pMaxVertical, int pWidth, int pHeight) throws Exception {
		// The checks run in order, and the first one that fails throws before width or height
		// change.
		if (pMaxHorizontal < 0) {
			throw new Exception("El muestreo máximo horizontal es incorrecto.\nHorizontal maximum sampling is incorrect.");
		} else if (pMaxVertical < 0) {
			throw new Exception("El muestreo máximo vertical es incorrecto.\nVertical maximum sampling is incorrect.");
		} else if (pWidth < 1) {
			throw new Exception("El ancho del Frame es incorrecto.\nFrame width is incorrect.");
		} else if (pHeight < 1) {
			throw new Exception("La altura del Frame es incorrecta.\nFrame height is incorrect.");
		}
		
		// Rounded up: with vFactor 1 and pMaxVertical 2, a height of 45 gives 23.
		height = (pHeight * vFactor + pMaxVertical - 1) / pMaxVertical;	
		width = (pWidth * hFactor + pMaxHorizontal - 1) / pMaxHorizontal;
	}
	
	/**
	 * Establece el ancho. <br />
	 * <br />
	 * Sets the width.
	 * 
	 * @param width int Ancho. Width.
	 */
	public void setWidth(int width) {
		// Overwrites the value computed by calcSize, with no range check.
		this.width = width;
	}		
	
	/**
	 * Devuelve el ancho. <br />
	 * <br />
	 * Returns the width. 
	 * 
	 * @return int El ancho. The width.
	 */
	public int getWidth() {
		return width;
	}		
	
	/**
	 * Establece la altura. <br />
	 * <br />
	 * Sets the height.
	 * 
	 * @param height int La altura. The height.
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	
	/**
	 * Devuelve la altura. <br />
	 * <br />
	 * Returns the height.
	 * 
	 * @return int La altura. The height.
	 */
	public int getHeight() {
		return height;
	}	
	
    /**
     * Establece el número de bloques del componente. <br />
     * <br />
     * Sets the number of blocks in the components.
     * 
     * @param numBlocks int El número de bloques. The number of blocks.
     */
    public void setNumBlocks(int numBlocks) {
        this.numBlocks = numBlocks;
    }	
    
    /**
     * Devuelve el número de bloques del componente. <br />
     * <br />
     * Returns the number of blocks in the components.
     * 
     * @return El número de bloques. The number of blocks.
     */
    public int getNumBlocks() {
        return numBlocks;
    }    		
}
