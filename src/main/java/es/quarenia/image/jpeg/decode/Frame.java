package es.quarenia.image.jpeg.decode;

import es.quarenia.image.jpeg.Component;

/**
 * Class <b>Frame</b>. <br />
 * <hr />
 * Clase que recoge los datos del encabezado principal de una imagen JPEG. es la encargada de
 * almacenar todos los datos relativos al fotograma o marco de bloques de una imagen JPEG. Estos
 * datos son recopilados por los marcadores que caracterizan a este encabezado principal. En caso
 * de imágenes progresivas se pueden encontrar varios encabezados principales.
 * Contains the main header data of a JPEG image. This class registers all data related with the 
 * frame or block mark. These data are collected by the markers which characterize the main header.
 * In the case of progressive images, it is possible to find different headers.
 */
public class Frame {
	
	// ATRIBUTOS // ATTRIBUTES
	
	// CONSTANTES // CONSTANTS
	private final static String SAMPLING_1_1_1 = "111";
	/**
	 * Each key is the digits of every component's numBlocks joined in component order. Keys with
	 * three digits stand for three components, and keys with one digit for a single grey
	 * component.
	 */
	private final static String SAMPLING_2_1_1 = "211";
	private final static String SAMPLING_4_2_2 = "422";
	private final static String SAMPLING_4_1_1 = "411";
	private final static String SAMPLING_4_4_2 = "442";
	private final static String SAMPLING_4_2_1 = "421";	
	private final static String SAMPLING_1_1_1_GREY = "1";
	private final static String SAMPLING_2_2_2_GREY = "2";
	private final static String SAMPLING_4_4_4_GREY = "4";	
	
	/**
	 * These values index samplings through getSampling. Changing a value or reordering samplings
	 * changes the string reported for that type.
	 */
	protected final static int VALUE_1_1_1 = 0;
	protected final static int VALUE_2_1_1_HORIZONTAL = 1;
	protected final static int VALUE_2_1_1_VERTICAL = 2;
	protected final static int VALUE_4_2_2_HORIZONTAL = 3;
	protected final static int VALUE_4_2_2_VERTICAL = 7;
    protected final static int VALUE_4_1_1 = 4;	
	protected final static int VALUE_4_4_2_VERTICAL = 5;
	protected final static int VALUE_4_2_1 = 6;		
	protected final static int VALUE_1_1_1_GREY = 8;
	protected final static int VALUE_2_2_2_GREY = 9;
	protected final static int VALUE_4_4_4_GREY = 10;	
	
	/**
	 * Eleven entries, indexed 0 to 10 by samplingType.
	 */
	private static String[] samplings = {"11x11x11", "21x11x11", "12x11x11", "22x12x12", "22x11x11", "22x22x21", 
			                             "22x21x11", "22x21x21", "11", "21", "22"};
	// VARIABLES
    protected Component[] components = null;
    protected int samplingType = 0;
    	
	private int pixelRange = 0;
	private int height = 0;
	private int width = 0;
	protected int numComp = 0;
	
	/**
	 * Both maxima start at -1; calcMaxSamplings sets them from the current components.
	 */
	private int maxVertical = -1;
	private int maxHorizontal = -1;
	
	protected int maxNumBlocks = -1;
	
    // MÉTODOS // METHODS
    /**
     * Establece el rango de píxels. <br />
     * <br />
     * Sets the pixels range.
     * 
     * @param pixelRange int El rango de píxels. Pixels range.
     */
    public void setPixelRange(int pixelRange) {
        this.pixelRange = pixelRange;
    }	
	
    /**
     * Obtiene el rango de píxels. <br />
     * <br />
     * Gets the pixels range.
     * 
     * @return int El rango de píxels. Pixel range.
     */
    public int getPixelRange() {
        return pixelRange;
    }	
	
    /**
     * Establece la altura. <br />
     * <br />
     * Sets the height.
     * 
     * @param height int La altura. Height.
     */
    public void setHeight(int height) {
        this.height = height;
    }	    
    
    /**
     * Obtiene la altura. <br />
     * <br />
     * Gets the height.
     * 
     * @return int La altura. Height.
     */
    public int getHeight() {
        return height;
    }    
	
    /**
     * Establece el ancho. <br />
     * <br />
     * Sets the width.
     * 
     * @param width int El ancho. Width.
     */
    public void setWidth(int width) {
        this.width = width;
    }	
   
    /**
     * Obtiene el ancho. <br />
     * <br />
     * Gets the width.
     * 
     * @return int El ancho. Width.
     */
    public int getWidth() {
        return width;
    }	   
   
    /**
     * Establece el número de componentes. <br />
     * <br />
     * Sets the component number.
     * 
     * @param numComp int El número de componentes. Component number.
     * @throws Exception 
     */
    public void setNumComp(int numComp) throws Exception {
        // numComp is assigned before the check, so after a throw getNumComp returns the rejected
        // count while components keeps its previous array.
        this.numComp = numComp;
        if (this.numComp > 0) {
            // Every call creates new Component objects, so any earlier ones are discarded.
            components = new Component[this.numComp]; 
            for (int i = 0; i < this.numComp; i++) {
                components[i] = new Component();
            }
        } else {
            throw new Exception("El número de componentes del frame principal es menor que 1.\n" +
                                "The component number in the main frame is less than 1.");
        }
    }          
   
    /**
     * Obtiene el número de componentes. <br />
     * <br />
     * Gets the component number.
     * 
     * @return int El número de componentes. Component number.
     */
    public int getNumComp() {
        return numComp;
    } 
    
    /**
     * Establece los componentes. <br />
     * <br />
     * Sets the components.
     * 
     * @param components Component[] Los componentes. Components.
     */
    public void setComponents(Component[] components) {
        // Does not update numComp; the caller keeps the array length and numComp in step.
        this.components = components;
    }
    
    /**
     * Obtiene los componentes. <br />
     * <br />
     * Gets the components.
     * 
     * @return Component[] Los componentes. Components.
     */
    public Component[] getComponents() {
        return components;
    }  
    
    /**
     * Calcula el tamaño de los componentes. <br />
     * <br />
     * Calculate the components size.
     * 
     * @throws Exception 
     */
    public void calcComponentsSizes() throws Exception {
    	
    	// For example, numBlocks of 4, 1 and 1 give the key "411". Each component's numBlocks must
    	// already be set, since calcSize does not set it.
    	String value = "";
    	int i = 0;
    	
    	// The maxima must be known before calcSize divides each factor by them.
    	calcMaxSamplings();
    	
    	for (i = 0; i < numComp; i++) {
    		components[i].calcSize(maxHorizontal, maxVertical, width, height);    		
    		value += components[i].getNumBlocks();
    	}
    	
    	if (value.equals(SAMPLING_1_1_1)) {
    		samplingType = VALUE_1_1_1;
    		maxNumBlocks = 1;
    	} else if (value.equals(SAMPLING_2_1_1)) {
    		// "211" fits both layouts, so the first component's vertical factor chooses between
    		// them.
    		if (components[0].getVerticalFactor() == 2) {
    			samplingType = VALUE_2_1_1_VERTICAL;
    		} else {
    			components[1].tIdct = 1;
    			components[2].tIdct = 1;    			
    			samplingType = VALUE_2_1_1_HORIZONTAL;
    		}
    		maxNumBlocks = 2;
    	} else if (value.equals(SAMPLING_4_2_2)) {
    		// If neither pair of factors matches, samplingType keeps its earlier value while
    		// maxNumBlocks still becomes 4.
    		if ((components[1].getVerticalFactor() == 1) && (components[2].getVerticalFactor() == 1)) {
    			samplingType = VALUE_4_2_2_VERTICAL;
    		} else if ((components[1].getHorizontalFactor() == 1) && (components[2].getHorizontalFactor() == 1)) {
    			components[1].tIdct = 1;
    			components[2].tIdct = 1;
    			samplingType = VALUE_4_2_2_HORIZONTAL;
    		}
    		maxNumBlocks = 4;
    	} else if (value.equals(SAMPLING_4_1_1)
    			&& (components[0].getVerticalFactor() == 2) && (components[0].getHorizontalFactor() == 2)) {
    		components[1].tIdct = 2;
    		components[2].tIdct = 2;    			
    		samplingType = VALUE_4_1_1;
    		maxNumBlocks = 4;
    	} else if (value.equals(SAMPLING_4_4_2) && (components[2].getVerticalFactor() == 1)) {
    		samplingType = VALUE_4_4_2_VERTICAL;
    		maxNumBlocks = 4;
    	} else if (value.equals(SAMPLING_4_2_1) && (components[1].getVerticalFactor() == 1)) {
    		components[1].tIdct = 3;
    		components[2].tIdct = 2;    			    			
    		samplingType = VALUE_4_2_1;
    		maxNumBlocks = 4;
    	} else if (value.equals(SAMPLING_1_1_1_GREY)) {
    		samplingType = VALUE_1_1_1_GREY;
    		
    		maxNumBlocks = 1;
    	} else if (value.equals(SAMPLING_2_2_2_GREY)) {
    		samplingType = VALUE_2_2_2_GREY;
    		
    		// Grey keys come from one component, and maxNumBlocks is 1 for each of them.
    		maxNumBlocks = 1;
    	} else if (value.equals(SAMPLING_4_4_4_GREY)) {
    		samplingType = VALUE_4_4_4_GREY;
    		
    		maxNumBlocks = 1;
    	} else {    		
    		// calcSize has already run on every component, so their sizes stay updated even though
    		// this throws.
    		throw new Exception("Sampling no evaluado:" + value + ".\n" +
    				            "Sampling type not supported:" + value + ".");
    	}    	
    }       
    
    /**
     * Calculamos los factores de muestreo máximos de la imagen.<br />
     * <br />
     * We calculate the maximum sampling factors of the image.
     * 
     * @throws Exception 
     */
    public void calcMaxSamplings() throws Exception {    	
    	
    	// The maxima are the current frame's own, so a larger factor of an earlier frame is dropped.
    	maxHorizontal = -1;
    	maxVertical = -1;
    	for (int i = 0; i < numComp; i++) {
    		Component comp = components[i];
    		if (comp.getHorizontalFactor() > maxHorizontal) {
    			maxHorizontal = comp.getHorizontalFactor();
    		}
    		if (comp.getVerticalFactor() > maxVertical) {
    			maxVertical = comp.getVerticalFactor();
    		}
    	}    	
    }
    
    /**
     * Devuelve el factor vertical máximo. <br />
     * <br />
     * Returns the maximun vertical factor.
     * 
     * @return int El factor vertical máximo. Maximum vertical factor.
     */
    public int getMaxVertical() {
    	return maxVertical;
    }
    
    /**
     * Devuelve el factor horizontal maximo. <br />
     * <br />
     * Returns the maximum horizontal factor.
     * 
     * @return int El factor horizontal máximo. Maximum horizontal factor.
     */
    public int getMaxHorizontal() {
    	return maxHorizontal;
    }

    /**
     * Indica el sistema de muestreo. <br />
     * <br />
     * Indicates the sampling system.
     * 
     * @return Cadena con el sistema de muestreo. The string with the sampling system.
     */
    protected String getSampling() {
    	// samplingType must stay within 0 to 10 to index samplings.
    	return samplings[samplingType];
    }
}
