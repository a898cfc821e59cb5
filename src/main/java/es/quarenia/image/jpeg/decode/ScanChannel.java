package es.quarenia.image.jpeg.decode;

/**
 * Class <b>ScanChannel</b>. <br /> 
 * <hr />
 * Clase encargada de recoger los datos relativos al stream de imagen, un canal por
 * cada componente de la imagen.<br />
 * Los canales SOS y SOF0 se unen en la consecución de información de la imagen. La 
 * imagen completa utiliza el canal representado por el identificador del componente.<br />
 * El conjunto de datos lo proporcionan los marcadores que caracterizan al encabezado 
 * SOS y SOF0 de una imagen <code>JPEG</code>.
 * <br /><br />
 * Class in charge of collecting the image stream data, one channel for each image 
 * component. <br />
 * The SOS and SOF0 channels join in the achievement of image information. The complete 
 * image is represented by the component identifier information. <br />
 * The data set is provided by the markers that characterize the SOS and SOF0 headers in 
 * a <code>JPEG</code> image. 
 */
public class ScanChannel {
	
	/**
	 * All three fields start at 0 by Java default, and the setters store any value without checks.
	 * A channel that is never configured reads id 0 and table 0.
	 */
	protected int id;
	protected int dcTable;
	protected int acTable;
	
    // MÉTODOS // METHODS
    // Manejo de la información
    // Management of information
    /**
     * Establece la tabla Huffman DC. <br />
     * <br />
     * Sets the Huffman DC table.
     * 
     * @param dcTable int La tabla Huffman DC. Huffman DC table.
     */
    public void setDcTable(int dcTable) {
        // Not checked against the Huffman tables present, so it may name a table that does not
        // exist.
        this.dcTable = dcTable;
    }	
	
	
	
	/**
	 * Devuelve la tabla Huffman DC. <br />
	 * <br />
	 * Returns the Huffman DC table.
	 * 
	 * @return int La tabla Huffman DC. Huffman DC table.
	 */
	public int getDcTable() {
    	return dcTable;
    }

	
    /**
     * Establece la tabla Huffman AC. <br />
     * <br />
     * Sets the Huffman AC table.
     * 
     * @param acTable int La tabla Huffman AC. Huffman AC table.
     */
    public void setAcTable(int acTable) {
        this.acTable = acTable;
    }
	
    /**
     * Devuelve la tabla Huffman AC. <br />
     * <br />
     * Returns the Huffman AC table.
     * 
     * @return int La tabla Huffman AC. Huffman AC table.
     */
    public int getAcTable() {
        return acTable;
    }    
    /**
     * Establece el identificador del componente. <br />
     * <br />
     * Sets the component identifier.
     * 
     * @param id int El identificador del componente. Component identifier.
     */
    public void setId(int id) {
        // Per the class description, this identifier links the channel to the frame component with
        // the same id.
        this.id = id;
    }
    
    /**
     * Devuelve el identificador del componente. <br />
     * <br />
     * Returns the component identifier.
     * 
     * @return int El identificador del componente. Component identifier.
     */
    public int getId() {
        return id;
    }      
}
