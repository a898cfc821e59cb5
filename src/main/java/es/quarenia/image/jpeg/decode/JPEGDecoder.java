/*
 * Decodes Huffman-coded baseline, extended sequential and progressive JPEG files into pixel
 * arrays. decode loads the whole file into data and walks its markers with read16, building the
 * quantization tables, the Huffman tables and the Frame. For each scan it calls readData, which
 * sends interleaved sequential scans through doMCU, where each MCU is converted to colour at once.
 * Non-interleaved and progressive scans go into progDeco and are converted after the marker loop.
 * All bit reading shares residue, bitsLeft, word and wordResult, refilled by readDataWord. Output
 * goes to iRgb, rgb or the three planes, as chosen with setSingleVectorRGB and setIntReturnType
 * before decode.
 */
package es.quarenia.image.jpeg.decode;

import es.quarenia.image.jpeg.Component;
import es.quarenia.image.jpeg.Huffman;
import es.quarenia.image.jpeg.Quantization;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class JPEGDecoder {
	
	/**
	 * Whole input file. decode reuses the array when the next file has the same length;
	 * writeDataFile and readHeaderFile always allocate a new one.
	 */
	private byte[] data;
	/**
	 * Byte count returned by the single read call. It bounds every marker loop and the
	 * readDataWord refills, so bytes beyond it are never decoded.
	 */
	private int dataLength;
	/**
	 * Read cursor into data, shared by read8, read16, readByte, jumpMarker and readDataWord.
	 * readDataWord moves it back two bytes when it meets a table or scan marker inside entropy
	 * data, so that the marker loop reads that marker next.
	 */
	private int dataPos;
	/**
	 * Channel count the MCU decoders loop over. It is set from channels.length, or from sDC.length
	 * for non-interleaved scans, before each run of MCUs.
	 */
	private int nCh;
	/**
	 * Status of the last readDataWord call. The bit readers refill only while it is 0, and the
	 * scan loops in readData keep going while it is above -1. An odd value means one data byte
	 * came before a marker, and that byte is still added to the bit buffer.
	 */
	private int wordResult;
	/**
	 * Number of unread bits held in residue. It goes negative when a read asks for more bits than
	 * remain, and the MCU decoders use that as their signal to stop.
	 */
	private int bitsLeft;
	/**
	 * sDC holds one running DC predictor per channel and is cleared at the start of each restart
	 * interval. deq refers to the block most recently handed to the inverse DCT.
	 */
	private int[] sDC,deq;
	/**
	 * Block buffers for interleaved decoding. The first digit is the component index and the
	 * second the block within the MCU, as getMatrix maps them. The whole-image converters repoint
	 * them at blocks of progDeco.
	 */
	private int[] c00,c01,c02,c03;
	private int[] c10,c11,c12,c13;
	private int[] c20,c21,c22,c23;
	/**
	 * Scratch references. block is the coefficient block being filled; inp, inpCr and inpCb are
	 * the luma and chroma blocks a converter is reading.
	 */
	private int[] block,inp,inpCr,inpCb;
	private ScanChannel ch;
	private ScanChannel[] channels;
	private Component cmp;
	private int width,height;
	/**
	 * maxSize is the length of the output array: the pixel count, or three bytes per pixel for the
	 * colour byte vector. maxSize3 keeps the pixel count in that byte case, and the grey byte
	 * converters use it as their write bound.
	 */
	private int maxSize,maxSize3;
	/**
	 * Last decoded Huffman symbol. getHuffVal returns it again, unchanged, when no bits are left
	 * to decode.
	 */
	private int huffValue;
	/**
	 * Output index where the next block starts. The per-MCU converters read it and advance it; the
	 * whole-image converters keep their own local cursor instead.
	 */
	private int pos;
	private byte[] reds,greens,blues,rgb;
	private int[] iRgb;
	/**
	 * rowWidth is width - 7. After pixel 7 of a block row the cursor has already moved 7 places,
	 * so adding rowWidth lands on the same block column one row down. colWidth is the start column
	 * of the last block column.
	 */
	private int rowWidth,colWidth;
	/**
	 * Number of MCUs in one MCU row, rounded up and based on the first component's horizontal
	 * factor. For width 100 and factor 2 it is (100 + 15) / 16 = 7.
	 */
	private int mcuColLen;
	private int sampling;
	/**
	 * Set when an SOF2 marker is read. It selects progressive scan decoding and the convertAll
	 * path after the marker loop.
	 */
	private boolean progr;
	/**
	 * nonInt marks a sequential scan that holds fewer channels than the image has components.
	 * secRow becomes true once the first MCU row of a 4:1:1 or 4:2:1 image is buffered, so later
	 * rows can be blended with the row below.
	 */
	private boolean nonInt,secRow;
	/**
	 * numScans counts the scans decoded so far and MCULen is the number of MCUs in the whole
	 * image. eobRun is how many further blocks a progressive end-of-band run still covers, and
	 * posMCU is the index of the MCU being decoded.
	 */
	private int numScans,numHuffmans,MCULen,eobRun,posMCU;
	private Frame frame;
	private Huffman[] huffmans;
	private Huffman currentAC,currentDC;
	private Quantization[] quantizations;
	/**
	 * col and row give the pixel position of the next block, residue holds the buffered bits, and
	 * widthPer8 is the array distance between a pixel and the pixel eight image rows below it.
	 */
	private int col,row,residue,widthPer8;
	/**
	 * Spectral band of the current scan. endSpSel is stored one past the last index, so that loops
	 * can test k < endSpSel.
	 */
	private int startSpSel,endSpSel;
	/**
	 * Successive-approximation bit positions from the scan header. lowApprox is the left shift
	 * applied to first-pass values, and a nonzero highApprox selects the refinement decoders.
	 */
	private int lowApprox,highApprox;
	/**
	 * restartInterval is the number of MCUs between restart markers; it is large by default, so
	 * the data runs out first. word holds the last 16 or 8 bits delivered by readDataWord.
	 */
	private int restartInterval,word;
	/**
	 * Maps each position in the zig-zag coefficient stream to its raster index in the 8x8 block.
	 * For example, stream position 2 maps to 8, which is row 1, column 0.
	 */
	private int[] naturalOrder=new int[]{0,1,8,16,9,2,3,10,17,24,32,25,18,11,4,5,12,19,26,33,40,48,41,34,27,20,13,6,7,14,21,28,35,42,49,56,57,50,43,36,29,22,15,23,30,37,44,51,58,59,52,45,38,31,39,46,53,60,61,54,47,55,62,63};
	/**
	 * Per-pixel chroma terms used by the convert111 methods. They are computed once per block, so
	 * the pixel loop only has to add them to the luma value.
	 */
	private int[] redChroma,greenChroma,blueChroma;
	/**
	 * 1 << lowApprox, the value of one refinement bit. For example, it is 2 when lowApprox is 1.
	 */
	private int lowApproxBit;
	private int nBlocks;
	/**
	 * Block buffer for interleaved 4:1:1 and 4:2:1 images, indexed [component][block][row buffer
	 * 0..2][MCU column][coefficient]. Keeping three MCU rows lets each band be blended with the
	 * rows above and below it.
	 */
	private int[][][][][] bDeco;
	/**
	 * Coefficient store for progressive and non-interleaved images, indexed [component][block
	 * within MCU][MCU index][coefficient]. It is kept across every scan of the image until
	 * conversion.
	 */
	protected int[][][][] progDeco;
	/**
	 * sngVectorRGB selects one output array (iRgb or rgb) over three separate planes. intRetType
	 * then picks packed ints over bytes, but only has an effect when sngVectorRGB is set.
	 */
	private boolean sngVectorRGB=true;
	private boolean intRetType=true;
	/**
	 * Text of the last COM segment read, built with the platform default charset.
	 */
	private String comments;
	/**
	 * Name of the coding process. It is set when the SOF marker is read and also when an
	 * unsupported type is rejected.
	 */
	private String imgType;
	/**
	 * Block planes of the one component in the current single-channel progressive scan, taken from
	 * progDeco.
	 */
	private int[][][] pgrBlock;
	/**
	 * Zero-based component index of the current progressive channel, derived from the scan's
	 * component id minus one.
	 */
	private int idCmp=-1;
	private boolean isGray=false;
	/**
	 * Left-neighbour data for horizontal chroma blending. For each of the 8 rows it holds the last
	 * luma sample and the last raw chroma samples of the previous MCU. The arrays ending in 2
	 * serve the lower strip of 4:2:2 MCUs.
	 */
	private int[] antY=new int[8];
	private int[] antY2=new int[8];
	private int[] antCr=new int[8];
	private int[] antCr2=new int[8];
	private int[] antCb=new int[8];
	private int[] antCb2=new int[8];
	/**
	 * Indices 0..2 of the bDeco row buffers holding the next, previous and current MCU rows. They
	 * rotate after each converted band.
	 */
	private int nxtRow=0;
	private int prvRow=0;
	private int curRow=0;
	
	
	/**
	 * Allocates the fixed 64-entry block buffers once per instance; buffers that depend on the
	 * image size are allocated per decode. restartInterval starts large, so scan loops stop on the
	 * data alone until a DRI segment sets an interval.
	 */
	public JPEGDecoder(){
		quantizations=null;
		frame=null;
		restartInterval=268435455;
		// A nonzero wordResult stops the bit readers from refilling until readData resets it to 0
		// at the start of a scan.
		wordResult=5;
		huffValue=-1;
		redChroma=new int[64];
		greenChroma=new int[64];
		blueChroma=new int[64];
		c00=new int[64];
		c01=new int[64];
		c02=new int[64];
		c03=new int[64];
		c10=new int[64];
		c11=new int[64];
		c12=new int[64];
		c13=new int[64];
		c20=new int[64];
		c21=new int[64];
		c22=new int[64];
		c23=new int[64];
		deq=new int[64];
		huffmans=null;
	}

	/**
	 * Obtiene la representación de la imagen pasada por parámetro.
	 * @param pFile Localización de la imagen JPEG.
	 * @return Cadena con información descriptiva del modo de compresión.
	 * @throws Exception
	 */
	public String decode(String pFile) throws Exception{
		File inputFile;
		FileInputStream input=null;
		boolean rt=true;
		String toRet="";
		try{
			// A null path is rejected before any File is built. The catch at the end wraps this
			// message the same way as any other failure.
			if(pFile==null){
				throw new Exception("No se ha encontrado la imagen. "+pFile+".\n" +
						"Image not found "+pFile+".");
			}
			inputFile=new File(pFile);
			input=new FileInputStream(inputFile);
			if(inputFile!=null){
				if(input!=null){
					// These resets let one instance decode several files in turn, each starting at
					// byte 0 and without the previous image's DRI value.
					dataPos=0;
					numScans=0;
					restartInterval=268435455;
					// The buffer is reused only when its length equals the file length; the null
					// test covers the first call.
					if(data==null || (data!=null && data.length!=inputFile.length())){
						data=new byte[(int)inputFile.length()];
					}
					// A single read call fills the buffer. dataLength is the count it returned,
					// which may be below the file length, and every later loop is bounded by it.
					dataLength=input.read(data);
					if(dataLength>=0){
						// The first two bytes must be the SOI marker 0xFFD8; otherwise the else
						// branch below rejects the file.
						int actual=read16();
						if(actual==0xFFD8){
							// Fresh tables for each image: two quantization tables for ids 0 and
							// 1, and four Huffman slots. Slots 0 and 1 hold DC tables and 16 and
							// 17 hold AC tables, since readScanHeader adds 16 to AC ids and
							// readHuffmanTable rejects ids whose slot is null.
							quantizations=new Quantization[2];
							quantizations[0]=new Quantization();
							quantizations[1]=new Quantization();
							huffmans=new Huffman[18];
							huffmans[0]=new Huffman();
							huffmans[1]=new Huffman();
							huffmans[16]=new Huffman();
							huffmans[17]=new Huffman();
							// Clears the decoding cursors and the 4:1:1/4:2:1 row-buffer state
							// left over from a previous image.
							numHuffmans=0;
							pos=0;
							secRow=false;
							posMCU=0;
							nxtRow=0;
							prvRow=0;
							curRow=0;
							row=0;
							col=0;
							sDC=null;
							progr=false;
							comments=null;
							// Marker loop. It runs until EOI, until the data ends, or until the
							// first scan ends when that scan is interleaved and sequential.
							while(dataPos<dataLength && rt){
								// Two bytes that match no case go to the default branch, so the
								// loop simply moves on two bytes at a time.
								actual=read16();
								switch(actual){
									case 0xFFC0:
										{
											// Baseline frame. readFrame fills frame, and the
											// result string reports its width, height and sampling
											// type.
											readFrame();
											toRet="0. No diferencial, DCT Básico (Baseline DCT,non-differential). Ancho/width:"+
												frame.getWidth()+", Alto/height:"+frame.getHeight()+". Sampling:"+frame.samplingType;
											imgType="Baseline DCT,non-differential";
										}
										break;
									case 0xFFC1:
										{
											readFrame();
											toRet="1. No diferencial, DCT secuencial extendido (Extended sequential DCT,non-differential). Ancho/width:"
												+frame.getWidth()+", Alto/height:"+frame.getHeight()+". Sampling:"+frame.samplingType;
											imgType="Extended sequential DCT,non-differential";
										}
										break;
									case 0xFFC2:
										{
											// progr must be set before any scan is read, so that
											// readData takes the progressive path for every scan
											// of this image.
											progr=true;
											readFrame();
											
											toRet="2. No diferencial, DCT progresivo (Progressive DCT,non-differential)."+
												"Ancho/width:"+frame.getWidth()+", Alto/height:"+frame.getHeight()+". Sampling:"+frame.samplingType;
											imgType="Progressive DCT,non-differential";
										}
										break;
									case 0xFFC3:
										{
											// Unsupported SOF types record imgType and then throw,
											// which ends the whole decode through the catch below.
											imgType="Lossless sequential non-differential";
											throw new Exception("3. No están soportadas las imágenes JPEG del tipo secuencial, no" +
													" diferencial, sin pérdida de datos (Lossless sequential non-differential).\nThe" +
													" JPEG images of sequencial type, non differencial, lossless data are not supported.");
										}
									case 0xFFC4:
										{
											readHuffmanTable();
										}
										break;
									case 0xFFC5:
										{
											imgType="Differential sequential DCT";
											throw new Exception("5. No están soportadas las imágenes JPEG del tipo diferencial secuencial DCT (Differential sequential DCT).\nThe JPEG images of DCT sequencial differencial type are not supported.");
										}
									case 0xFFC6:
										{
											imgType="Differential progressive DCT";
											throw new Exception("6. No están soportadas las imágenes JPEG del tipo diferencial progresivo DCT (Differential progressive DCT).\nThe JPEG images of DCT progressive differencial type are not supported.");
										}
									case 0xFFC7:
										{
											imgType="Differential lossless sequential";
											throw new Exception("7. No están soportadas las imágenes JPEG del tipo diferencial secuencial, sin pérdida de datos (Differential lossless sequential).\nThe JPEG images of sequencial differencial, lossless data, are not supported.");
										}
									case 0xFFC9:
										{
											imgType="Extended sequential DCT,non-differential, arithmetic coding";
											throw new Exception("9. No están soportadas las imágenes JPEG del tipo codificación aritmética, no diferencial, con DCT secuencial extendido (Extended sequential DCT,non-differential, arithmetic coding).\nThe JPEG images encoded with arithmetic, non differencial, extended sequencial DCT, are not supported.");
										}
									case 0xFFCA:
										{
											imgType="Progressive DCT,non-differential, arithmetic coding";
											throw new Exception("10. No están soportadas las imágenes JPEG del tipo codificación aritmética, no diferencial, con DCT progresivo (progressive DCT,non-differential, arithmetic coding).\nThe JPEG images encoded with arithmetic, non differencial, progressive DCT, are not supported.");
										}
									case 0xFFCB:
										{
											imgType="Lossless sequential,non-differential, arithmetic coding";
											throw new Exception("11. No están soportadas las imágenes JPEG del tipo codificación aritmética, no diferencial, sin pérdida de datos (lossless sequential,non-differential, arithmetic coding).\nJPEG images of the arithmetic coding type, non-differential, without loss of data are not supported.");
										}
									case 0xFFCD:
										{
											imgType="Differential sequential DCT,arithmetic coding";
											throw new Exception("13. No están soportadas las imágenes JPEG del tipo codificación aritmética, diferencial, con DCT secuencial (Differential sequential DCT,arithmetic coding).\nJPEG images with Differential sequential DCT and arithmetic coding are not supported.");
										}
									case 0xFFCE:
										{
											imgType="Differential progressive DCT,arithmetic coding";
											throw new Exception("14. No están soportadas las imágenes JPEG del tipo codificación aritmética, diferencial, con DCT progresivo (Differential progressive DCT,arithmetic coding).\nJPEG images with differential progressive DCT and arithmetic coding are not supported.");
										}
									case 0xFFCF:
										{
											imgType="Differential lossless sequential,arithmetic coding";
											throw new Exception("15. No están soportadas las imágenes JPEG del tipo codificación aritmética, diferencial, sin pérdida de datos (Differential lossless sequential,arithmetic coding).\nJPEG images with differential lossless sequential and arithmetic coding are not supported.");
										}
									case 0xFFD9:
										{
											rt=false;
										}
										break;
									case 0xFFDA:
										{
											// readData decodes the whole scan. rt stays true only
											// for progressive or non-interleaved images, whose
											// later scans still carry data, so a sequential
											// interleaved image stops here without needing EOI.
											readData();
											numScans++;
											rt=progr || nonInt;
										}
										break;
									case 0xFFDB:
										{
											readQuantization();
										}
										break;
									case 0xFFDD:
										{
											readRestartInterval();
										}
										break;
									// APP0 to APP15 all fall through to jumpMarker and are skipped
									// whole.
									case 0xFFE0:
										;
									case 0xFFE1:
										;
									case 0xFFE2:
										;
									case 0xFFE3:
										;
									case 0xFFE4:
										;
									case 0xFFE5:
										;
									case 0xFFE6:
										;
									case 0xFFE7:
										;
									case 0xFFE8:
										;
									case 0xFFE9:
										;
									case 0xFFEA:
										;
									case 0xFFEB:
										;
									case 0xFFEC:
										;
									case 0xFFED:
										;
									case 0xFFEE:
										;
									case 0xFFEF:
										{
											jumpMarker();
										}
										break;
									case 0xFFFE:
										{
											readComments();
										}
										break;
									default:
								}
								
								
							}
							// Progressive coefficients are complete only after the last scan, so
							// dequantization, inverse DCT and colour conversion run once here,
							// starting from pixel (0, 0).
							if(progr){
								row=0;
								col=0;
								dequantizeAndinverseDCTAll();
								convertAllToRGB();
							}
							// Non-interleaved blocks were already transformed in doMCUNonInt, so
							// only colour conversion remains. Progressive images reach the else
							// branch, because readData makes nonInt false whenever progr is set.
							if(nonInt){
								row=0;
								col=0;
								convertAllToRGB();
								imgType+=" (Non Interleaved)";
								toRet+=" (Non Interleaved)";
							}else{
								toRet+=" (Interleaved)";
							}
						}else{
							throw new Exception("El formato del fichero no es JPEG.\nThe file format is not JPEG.");
						}
					}else{
						throw new Exception("Error al leer el fichero de imagen. "+pFile+".\n" +
								"Error while reading image file."+pFile+".");
					}
				}
			}
		}catch(Exception e){
			// Every failure, including the messages thrown above, is rethrown wrapped with the
			// file name; the finally block still closes the stream.
			throw new Exception("Error en la decodificación de la imagen/Error decoding image "+pFile,e);
		}finally{
			if(input!=null){
				input.close();
			}
		}
		return toRet;
	}
	
	/**
	 * Skips a segment. Its length field counts its own two bytes, so the cursor moves len - 2
	 * bytes past it; for len 16, 14 bytes are skipped.
	 */
	private void jumpMarker() throws Exception{
		int len=read16();
		dataPos+=len-2; 
	}
	/**
	 * Reads one DQT segment, which may hold several tables. Each table is taken as 65 bytes (one
	 * id byte and 64 one-byte entries), so len 130 gives two tables.
	 */
	private void readQuantization() throws Exception{
		int len,qtableLen;
		len=read16()-2;
		qtableLen=65;
		int c=0;
		while(c<len){
			byte tp=readByte();
			// The id byte is read whole and signed, so any value other than 0 or 1 throws,
			// including one with a nonzero precision nibble.
			if(tp<0 || tp>=quantizations.length){
				throw new Exception("Identificador no válido de la tabla de cuantización. Id:"+tp+
						"\nInvalid quantization table identifier. Id:"+tp);
			}
			// The entries are stored in stream order. idct2 later multiplies by the prTable of
			// this Quantization object.
			quantizations[tp].setTable(readQuantizationTable());
			quantizations[tp].setOTable(quantizations[tp].getTable());
			quantizations[tp].enhanceTable();
			c+=qtableLen;
		}
	}
	
	/**
	 * Reads 64 unsigned bytes through read8 in the order they appear.
	 */
	private int[] readQuantizationTable() throws Exception {
		int[] tToRet=new int[64];
		for(int i=0;i<64;i++){
			tToRet[i]=read8();
		}
		return tToRet;
	}

	/**
	 * Parses an SOF segment into frame: precision, height, width, component count, then three
	 * bytes per component. The length must equal 8 + 3 * components, for example 17 for three; a
	 * mismatch throws before any component is read.
	 */
	private void readFrame() throws Exception{
		int len,comp,size;
		len=read16();
		// frame is created once and reused across decodes; its components array must already hold
		// at least comp entries, or the check below throws.
		if(frame==null){
			frame=new Frame();
		}
		frame.setPixelRange(read8());
		frame.setHeight(read16());
		frame.setWidth(read16());
		comp=read8();
		frame.setNumComp(comp);
		if((comp*3+8)==len){
			if(frame.getComponents()==null || comp>frame.getComponents().length){
				throw new Exception("Número de componentes no válido. Componentes:"+comp+
						"\nInvalid number of components. Components:"+comp);
			}
			Component ccomp;
			for(int i=0;i<comp;i++){
				ccomp=frame.getComponents()[i];
				ccomp.setId(read8());
				size=read8();
				// The sampling byte holds the horizontal factor in its high nibble and the
				// vertical factor in its low nibble; 0x21 gives h = 2, v = 1 and two blocks per
				// MCU.
				ccomp.setHorizontalFactor(size>>4);
				ccomp.setVerticalFactor(size&0xF);
				ccomp.setNumBlocks(ccomp.getVerticalFactor()*ccomp.getHorizontalFactor());
				ccomp.setQuantizationTable(read8());
			}
			// Called after every component's factors are known; frame.samplingType, which drives
			// the converter choice, is read only after this call.
			frame.calcComponentsSizes();
		}else{
			throw new Exception("El tamaño de la cabecera del Frame no coincide con el tamaño esperado.\nThe frame header size does not match the expected size.");
		}
	}
	
	/**
	 * Reads a DHT segment holding one or more tables. Each table is one id byte, 16 counts of
	 * codes per length, then its symbols, so count advances by 17 plus the number of symbols.
	 */
	private void readHuffmanTable() throws Exception {
		int len;
		len=read16()-2;
		int count=0;
		int code,catLen;
		while(count<len){
			int id=read8();
			// The id needs a low nibble of 0..3 and must name a preallocated slot, so only ids 0,
			// 1, 16 and 17 pass.
			if((id&0x0F)<=3 && id<huffmans.length && huffmans[id]!=null){//Debe ser valor entre 0..3 y 16..19
				int[] counters=huffmans[id].getCounters();
				catLen=0;
				for(int k=1;k<17;k++){
					counters[k]=read8();
					catLen+=counters[k];
				}
				huffmans[id].setId(id);
				// One extra entry, because index 0 of the category, code and length tables is
				// reserved.
				catLen+=1;
				huffmans[id].setCategories(new int[catLen]);
				huffmans[id].setCodes(new int[catLen]);
				huffmans[id].setLengths(new int[catLen]);
				count+=17+catLen-1;
				int[] catTable=huffmans[id].getCategories();
				catTable[0]=0;
				for(int k=1;k<catLen;k++){
					catTable[k]=read8();
				}
				int[] lengthTable=huffmans[id].getLengths();
				int[] codeTable=huffmans[id].getCodes();
				// Los códigos empiezan en la posición 1; la 0 se reserva
				int contCod=1;
				int veces;
				code=0;
				// Builds canonical codes: codes of the same length are consecutive, and moving on
				// to the next length doubles the next code. With one code of length 2 and two of
				// length 3, the codes are 00, then 010 and 011.
				for(int k=1;k<=16;k++){
					veces=counters[k];
					for(int j=1;j<=veces;j++){
						codeTable[contCod]=code;
						lengthTable[contCod]=k;
						code++;
						contCod++;
					}
					// Stops generating codes once contCod reaches the segment length.
					if(contCod>=len){
						break;
					}
					code<<=1;
				}
				// Slot 0 receives a length one greater than that of the last code; prepareTable
				// then builds the lookup that getCodeValue uses.
				lengthTable[0]=lengthTable[lengthTable.length-1]+1;
				huffmans[id].prepareTable();
				// numHuffmans counts every table read, including redefinitions of the same slot;
				// isHuffmansCorrect compares it with 4.
				numHuffmans++;
			}else{
				throw new Exception("Identificador no válido de la tabla de Huffman. Id:"+id+
						"\nInvalid Huffman table identifier. Id:"+id);
			}
		}
	}
	
	/**
	 * A DRI segment must be exactly 4 bytes long: its length field and a 16-bit MCU count. Any
	 * other length throws.
	 */
	private void readRestartInterval() throws Exception{
		int len=read16();
		if(len==4){
			restartInterval=read16();
		}else{
			throw new Exception("Error en la longitud del marcador Restart Interval. Su valor no es 4.\nRestart Interval marker length error. Its value is not 4.");
		}
	}
	
	/**
	 * Decodes one scan. It reads the scan header, derives the geometry, allocates the output array
	 * unless a matching one exists, then loops the matching scan reader until readDataWord reports
	 * that the scan data has ended (wordResult below 0).
	 */
	private void readData() throws Exception{
		int rest;
		readScanHeader();
		width=frame.getWidth();
		height=frame.getHeight();
		rowWidth=width-7;
		// multiplyExact throws ArithmeticException instead of wrapping when width * height
		// overflows int.
		maxSize=Math.multiplyExact(width,height);
		widthPer8=8*width;
		// colWidth is the start column of the last 8-pixel block column: width 100 gives 96, and
		// width 64 gives 56.
		rest=width%8;
		isGray=isGrayScale();
		if(rest==0){
			colWidth=width-8;
		}else{
			colWidth=width-rest;
		}
		
		if(sDC==null){
			sDC=new int[frame.numComp];
		}
		// Progressive output for a single vector is allocated later, in convertAllToRGB. The
		// separate planes in the branch below are allocated here in every mode.
		if(sngVectorRGB && !progr){
			if(intRetType && (iRgb==null||(iRgb!=null && iRgb.length!=maxSize))){
				iRgb=new int[maxSize];
				reds=null;
				greens=null;
				blues=null;
				rgb=null;
			}else if(!intRetType){
				// For colour byte output maxSize becomes three bytes per pixel. Grey images keep
				// one byte per pixel, so their array is maxSize / 3 long.
				maxSize=Math.multiplyExact(maxSize,3);
				if(rgb==null || (rgb!=null && ((rgb.length!=maxSize && !isGray) || (maxSize/3!=rgb.length && isGray)))){
					if(!isGray){
						rgb=new byte[maxSize];
					}else{
						rgb=new byte[maxSize/3];
					}
				}
			}
		}else if(!sngVectorRGB){
			// Grey images need only blues, which the grey converters write; reds and greens are
			// allocated only for colour.
			if(blues==null || ((reds==null || reds.length!=maxSize) && !isGray) || (blues!=null && maxSize!=blues.length && isGray)){
				if(!isGray){
					reds=new byte[maxSize];
					greens=new byte[maxSize];
				}
				blues=new byte[maxSize];
			}
		}
		// Clears the bit reader so the scan starts with no leftover bits and refills enabled.
		wordResult=0;
		bitsLeft=0;
		residue=0;
		word=0;
		// A sequential scan carrying fewer than three channels of a multi-component image is
		// decoded as non-interleaved.
		nonInt=channels.length<3 && !progr && frame.numComp>1;
		// This is the pixel count only when maxSize was tripled for byte output; the grey byte
		// converters bound their writes with it.
		maxSize3=(maxSize/3);
		if(!progr && !nonInt){
			// MCUs per row for interleaved data, rounded up. Width 100 with a first-component
			// factor of 2 gives 7.
			mcuColLen=((frame.getWidth()+8*frame.components[0].getHorizontalFactor()-1)/(8*frame.components[0].getHorizontalFactor()));
			// 4:1:1 and 4:2:1 need three MCU-row buffers. They are rebuilt only when the column
			// count changes or, for 4:2:1, when the buffer lacks two Cr blocks per MCU; 4:1:1
			// keeps one.
			if((frame.samplingType==Frame.VALUE_4_1_1 && ((bDeco!=null && bDeco[0][0][0].length!=mcuColLen) || bDeco==null))){
				bDeco=new int[3][][][][];
				bDeco[0]=new int[4][3][mcuColLen][64];
				bDeco[1]=new int[1][3][mcuColLen][64];
				bDeco[2]=new int[1][3][mcuColLen][64];
			}else if((frame.samplingType==Frame.VALUE_4_2_1 && ((bDeco!=null && (bDeco[0][0][0].length!=mcuColLen || bDeco[1].length!=2)) || bDeco==null))){
				bDeco=new int[3][][][][];
				bDeco[0]=new int[4][3][mcuColLen][64];
				bDeco[1]=new int[2][3][mcuColLen][64];
				bDeco[2]=new int[1][3][mcuColLen][64];
			}
			// Each readScanData call decodes at most one restart interval; the loop ends once
			// readDataWord has returned a negative status.
			while(wordResult>-1){
				readScanData();
			}
		}else if(nonInt){
			mcuColLen=((frame.getWidth()+8*frame.components[0].getHorizontalFactor()-1)/(8*frame.components[0].getHorizontalFactor()));
			// MCULen is the MCU count of the whole image: columns times rows, each rounded up.
			MCULen=(mcuColLen)*((frame.getHeight()+8*frame.components[0].getVerticalFactor()-1)/(8*frame.components[0].getVerticalFactor()));
			// progDeco is rebuilt on the image's first scan; later scans add planes to it.
			if(progDeco==null || numScans==0 ){
				progDeco=new int[3][][][];
			}
			// Each channel of this scan takes the first plane that is still empty, so planes are
			// filled in the order the scans arrive.
			for(int i=0;i<channels.length;i++){
				if(progDeco[0]==null){
					progDeco[0]=new int[frame.components[0].vFactor*frame.components[0].hFactor][MCULen][64];
				}else if(progDeco[1]==null){
					progDeco[1]=new int[frame.components[1].vFactor*frame.components[1].hFactor][MCULen][64];
				}else if(progDeco[2]==null){
					progDeco[2]=new int[frame.components[2].vFactor*frame.components[2].hFactor][MCULen][64];
				}
			}
			posMCU=0;
			col=0;
			row=0;
			pos=0;
			// One DC predictor per channel of this scan.
			sDC=new int[channels.length];
			while(wordResult>-1){
				readScanDataNonInt();
			}
		}else if(progr){
			mcuColLen=((frame.getWidth()+8*frame.components[0].getHorizontalFactor()-1)/(8*frame.components[0].getHorizontalFactor()));
			MCULen=(mcuColLen)*((frame.getHeight()+8*frame.components[0].getVerticalFactor()-1)/(8*frame.components[0].getVerticalFactor()));
			// Reallocated when missing, or on the first scan when the component count differs; &&
			// binds before ||.
			if(progDeco==null || progDeco.length!=frame.numComp && numScans==0){
				progDeco=new int[frame.numComp][][][];
			}
			// All component planes are created on the first scan, so later scans only add
			// coefficients or bits to blocks that already exist.
			if(numScans==0){
				for(int i=0;i<frame.numComp;i++){
					progDeco[i]=new int[frame.components[i].vFactor*frame.components[i].hFactor][MCULen][64];
				}
			}
			// Each progressive scan restarts the MCU and pixel cursors and clears any end-of-band
			// run left from the previous scan.
			posMCU=0;
			col=0;
			row=0;
			pos=0;
			eobRun=0;
			while(wordResult>-1){
				readScanDataProgr();
			}
		}
	}

	
	private void readScanHeader() throws Exception {
		/**
		* <p>Lee la información del StartOfScan</p>
		* <p>Read the Start of Scan information</p>
		*/
		int len = read16();
		int numComp = read8(); 
		int value;
		channels = new ScanChannel[numComp];
		// The header length must be 6 plus 2 per component, for example 10 for two components.
		if (len != 2 * numComp + 6) {
			throw new Exception("Error leyendo la cabecera de Start Of Scan. La longitud de la cabecera no es correcta.\nError reading the Start of Scan header. The header length is not correct.");
		} 
		if (numComp > frame.components.length) {
			throw new Exception("Error leyendo la cabecera de Start Of Scan. El número de componentes no es correcto.\nError reading the Start of Scan header. The number of components is not correct.");
		}
		for (int i = 0; i < numComp; i++) {
			channels[i] = new ScanChannel();
			ScanChannel channel = channels[i];
			int compId = read8();
			// Component ids are later used as id - 1 array indices, so they must lie in
			// 1..components.length.
			if (compId < 1 || compId > frame.components.length) {
				throw new Exception("Error leyendo la cabecera de Start Of Scan. El identificador de componente no es correcto.\nError reading the Start of Scan header. The component identifier is not correct.");
			}
			channel.setId(compId);
			value = read8();
			// The table byte names the DC table in its high nibble and the AC table in its low
			// nibble; AC tables live at index 16 + id in huffmans.
			int dcTable = value >> 4;
			int acTable = (value & 0xF) + 16;
			if (dcTable >= huffmans.length || acTable >= huffmans.length || huffmans[dcTable] == null || huffmans[acTable] == null) {
				throw new Exception("Error leyendo la cabecera de Start Of Scan. La tabla de Huffman no es correcta.\nError reading the Start of Scan header. The Huffman table is not correct.");
			}
			channel.setDcTable(dcTable);
			channel.setAcTable(acTable);
			// An AC table whose categories are still null gets empty tables, so that later lookups
			// have arrays to read.
			if (huffmans[channel.getAcTable()].getCategories() == null) {
				huffmans[channel.getAcTable()].createEmptyTables();
			}
		}
		startSpSel = read8();
		endSpSel = read8();
		if (startSpSel > 63 || endSpSel > 63) {
			throw new Exception("Error leyendo la cabecera de Start Of Scan. La selección espectral no es correcta.\nError reading the Start of Scan header. The spectral selection is not correct.");
		}
		// Stored as an exclusive bound: a band of 1..5 gives startSpSel 1 and endSpSel 6.
		endSpSel ++;
		value = read8();
		// High nibble Ah, low nibble Al. A nonzero Ah selects the refinement decoders in
		// readScanDataProgr.
		highApprox = value >> 4;
		lowApprox = value & 0x0F;
		lowApproxBit  = 1 << lowApprox;
		// sampling keeps the frame's sampling type for the converter dispatch.
		sampling = frame.samplingType;
	}

	
	private void readScanData() throws Exception {
		/**
		* Lee los datos de imagen correspondientes al scan actual
		* Read the image data relevant to the current scan
		*/
		nCh = channels.length;
		// Each call starts a restart interval: leftover padding bits are dropped and the DC
		// predictors are reset.
		bitsLeft = 0;
		residue = 0;
		int j = 0;
		for (j = 0; j < nCh; j++) {
			sDC[j] = 0;
		}
		j = 0;
		wordResult = 0;
		// Decodes MCUs until the interval's MCU count is reached, or until both the data and the
		// buffered bits are gone. A restart marker makes readDataWord return 5 or 6, which stops
		// refills; the next call from readData restores wordResult to 0.
		while ((wordResult > -1 || bitsLeft > 0) && restartInterval > j++) {
				doMCU();
		}			
	}

	

	/**
	 * Decodes one non-interleaved sequential scan. With one channel it derives the pixel step per
	 * MCU (hDesp) and how many blocks of a row's last MCU lie inside the image (nBlock), then runs
	 * a loop for single blocks, horizontal blocks or vertical pairs. Scans with two channels
	 * decode every block per MCU.
	 */
	private void readScanDataNonInt() throws Exception {
		int numComp = 0;	//Número de componente a procesar si existe un solo canal
		int posCol = 0;
		int hDesp = 0;	//Desplazamiento horizontal, en píxeles, de cada MCU
		int numBlocks = 0;
		int vFactor = 0;
		int nBlock = 0;
		int vBlock = -1;
		boolean isNoPair = false;
		boolean hasVFactor = false;
		int numPair = 0;
		int numMCUs = 0;
		Component comp = null;
		nCh = sDC.length;
		bitsLeft = 0;
		residue = 0;
		posMCU = 0;
		for (int i = 0; i < nCh; i++)
			sDC[i] = 0;
		wordResult = 0;
		if (channels.length==1) {	//En una imagen no intercalada sólo hay un canal
			numComp = channels[0].id - 1;
			comp = frame.components[numComp];
			numBlocks = comp.getNumBlocks();
			vFactor = comp.vFactor;
			// A 2-block component with vertical factor 2, in a frame whose largest component has
			// more than two blocks, moves 32 pixels per MCU; otherwise it moves 8 pixels per
			// block.
			if(vFactor == 2 && (numBlocks == 2) && frame.maxNumBlocks > 2){
				hDesp = 32;
			}else{
				hDesp = numBlocks * 8;
			}			
			numMCUs = mcuColLen / vFactor;
			if (mcuColLen % vFactor > 0)
				numMCUs++;
			if(vFactor == 2 && (numBlocks == 2) && frame.maxNumBlocks > 2){
				// nBlock counts the blocks of a row's last MCU that lie inside the image. For
				// width 100, hDesp 16 and 7 MCUs: 2 - (112 - 100) / 8 = 1. A result of 0 becomes
				// 11, a block index never reached, so nothing is cut.
				nBlock = numBlocks - (((numMCUs * hDesp) - frame.getWidth()) / 16);
			}else{
				nBlock = numBlocks - (((numMCUs * hDesp) - frame.getWidth()) / 8);
			}				
			if(nBlock==0){
				nBlock = 11;
			}
			hasVFactor = vFactor > 1;
			if (hasVFactor) {
				// With a vertical factor, vBlock is the number of blocks in the upper row of the
				// MCU.
				vBlock = numBlocks / vFactor;
				numPair = 2;
			}
			ch = channels[0];
			currentAC = huffmans[ch.acTable];
			currentDC = huffmans[ch.dcTable];
			nBlocks = comp.numBlocks;
			if((hDesp==8) && !hasVFactor){	//Factor de muestreo de 1x1 y mcu sin bloques verticales
				// Runs while MCUs remain, or past that count as long as the data still reads
				// without a marker.
				while (posMCU < MCULen || wordResult == 0) {
					doMCUNonInt(posMCU,numComp,11);
					posMCU++;
				}
				return;
			}
			if((hDesp > 8) && !hasVFactor){	//Factor de muestreo horizontal y mcu sin bloques verticales
				while (posMCU < MCULen || wordResult == 0) {
					posCol += hDesp;
					// Once posCol passes the last block column this MCU ends its row, so only its
					// first nBlock blocks are decoded.
					if (posCol > colWidth) {
						doMCUNonInt(posMCU,numComp,nBlock);
						posCol = 0;
					}else{
						doMCUNonInt(posMCU,numComp,11);
					}
					posMCU++;
				}
				return;
			}				
			while (posMCU < MCULen || wordResult == 0) {
				posCol += hDesp;
				if (posCol > colWidth) {
					// Vertical pairs alternate two passes per MCU row: first numPair 2, then
					// posMCU steps back one MCU row and numPair 1 is used. isNoPair tracks which
					// pass comes next. The extra posMCU++ steps two entries per unit.
					doMCUNonInt(posMCU,numComp,nBlock,numPair,vBlock);
					if(hasVFactor){
						if(posCol == width || nBlock > 2 || nBlock >= numBlocks)
							posMCU++;
						if(!isNoPair){
							numPair = 1;
							posMCU -= mcuColLen;
						}else{
							numPair = 2;
						}
						isNoPair = !isNoPair;
					}
					posCol = 0;
				}else{
					doMCUNonInt(posMCU,numComp,11,numPair,vBlock);
					if(hasVFactor){
						posMCU++;
					}
				}
				posMCU++;
			}
			return;
		}
		// Two channels in one non-interleaved scan: each MCU holds every block of both channels.
		while (posMCU < MCULen || wordResult == 0) {
			doMCUNonInt();
			posMCU++;
		}
	}

	
	
	/**
	 * Decodes one restart interval of a progressive scan. For one channel it sets that component's
	 * planes, Huffman tables, blocks per step and pixel step per block. It then loops MCUs,
	 * picking the DC or AC decoder from the spectral start and the first-pass or refinement form
	 * from Ah.
	 */
	private void readScanDataProgr() throws Exception {	
		int posCol = 0;
		int vFactor = 1;
		int cont = 0;
		int hDesp = 0;
		int vDesp = 0;
		int blockDisp = 0;	//Un scan intercalado no recorre columnas de bloques
		int numBlocks = 0;	
		int idComp = 0;
		Component comp = null;
		ScanChannel chan = null;
		nCh = channels.length;
		bitsLeft = 0;
		residue = 0;
		int j = 0;
		if(channels.length==1){	//En una imagen progresiva no intercalada sólo hay un canal
			idComp = channels[0].id - 1;
			comp = frame.components[idComp];
			vFactor = comp.vFactor;
			// When the component's factor divides the largest one, hDesp is 8 times the largest
			// factor: 16 when it is 2. blockDisp is then 16 for a factor-1 component and 8 for a
			// factor-2 one.
			hDesp = comp.hFactor * 8 * (frame.getMaxHorizontal() / comp.hFactor);
			blockDisp = hDesp / comp.hFactor;
			if(blockDisp==0)
				blockDisp = 8;
			numBlocks = comp.getNumBlocks();
			vDesp = numBlocks / vFactor;
			chan = channels[0];
			idCmp = chan.getId() - 1;			
			currentAC=huffmans[chan.acTable];
			currentDC=huffmans[chan.dcTable];
			nBlocks = frame.components[idCmp].hFactor;
			// Grey DC scans read every block of the MCU in one step, and col does not advance.
			if(isGray && startSpSel == 0){
				nBlocks *= frame.components[idCmp].vFactor;
				blockDisp = 0;	//Los bloques DC en gris van seguidos, sin saltar el relleno
			}
			pgrBlock = progDeco[idComp];
			sDC[0] = 0;
		}else{
			for (j = 0; j < nCh; j++) {
				sDC[j] = 0;
			}
			j = 0;
		}
		// A call that continues after a restart marker keeps posMCU; only a finished pass over the
		// image starts again at 0.
		if(posMCU >= MCULen)
			posMCU = 0;
		wordResult = 0;
		// The first scan of an interleaved image is a DC first pass over all channels; j counts
		// MCUs against the restart limit.
		if (numScans == 0 && nCh > 1) {
			while (posMCU < MCULen && restartInterval > j++) {				
					doMCUProgrDC(posMCU,cont,blockDisp);
					posMCU++;
			}
		}else{
			while (posMCU < MCULen && restartInterval > j) {
				if (startSpSel == 0) {
					if (highApprox == 0){
						doMCUProgrDC(posMCU,cont,blockDisp);
					}else{
						doMCUApproxProgrDC(posMCU,cont,blockDisp);
					}
				}else{
					if (highApprox == 0){
						doMCUProgrAC(posMCU,cont,blockDisp);
					}else{
						doMCUApproxProgrAC(posMCU,cont,blockDisp);
					}
				}
				posMCU++;
				j++;
				// Colour components with two block rows are walked upper blocks first across the
				// whole width; then posMCU goes back one MCU row and cont selects the lower
				// blocks. For a 2x2 component vDesp is 2: cont goes 0, 2, and at 4 wraps to 0 with
				// posMCU left on the next MCU row.
				if(vFactor > 1){	//Si la MCU tiene bloques verticales
					if(!isGray){	//Si se trata de una imagen en color
						posCol += hDesp;
						if(posCol >= width){	//Cuando se alcanza el último bloque correspondiente a un MCU vertical y se vuelve al inicio
							posCol = 0;
							cont += vDesp;	//Se cambia al siguiente bloque de los MCUs verticales
							if(cont >= numBlocks){
								cont = 0;
								continue;
							}
							posMCU -= mcuColLen;	//Se redefine la posición del MCU como la del primer componente de la siguiente fila				
						}
					}else if(startSpSel != 0){	//Si se trata de una imagen en blanco y negro de segundo o síguiente scan en el que se tratan coeficientes AC
						if(cont == 0){
							col -= hDesp;
							posMCU--;
							cont = 2;
						}else{
							cont = 0;
						}
					}
				}					
			}
		}	
	}

	
	/**
	 * Decodes one interleaved MCU. For each channel, each block gets its DC difference and its
	 * run/size-coded AC values, and is then dequantized and inverse-transformed in place. Once all
	 * channels are done, the whole MCU is converted to colour.
	 */
	private void doMCU() throws Exception {	//Modo intercalado		
		int v, k,  nBl;
		int j, qv[];
		boolean is41=false;
		int[][][][][] bDeco = this.bDeco;
		int[] naturalOrder = this.naturalOrder;
		// 4:1:1 and 4:2:1 blocks go into the nxtRow buffer of bDeco at column posMCU; every other
		// sampling uses the fixed c00..c23 buffers.
		is41 = frame.samplingType == Frame.VALUE_4_1_1 || frame.samplingType == Frame.VALUE_4_2_1;
		for (int i = 0; i < nCh; i++) {
			ch = channels[i];
			Huffman cAC = huffmans[ch.acTable];
			currentDC = huffmans[ch.dcTable];
			// Channel i takes its Huffman tables from the scan header but its block count and
			// quantization table from frame component i, so the scan's channel order must match
			// the frame's.
			cmp = frame.components[i];			
			qv = quantizations[cmp.qTable].prTable;
			int [] coefs;
			nBl = cmp.numBlocks;
			for (j = 0; j < nBl && (wordResult == 0 || bitsLeft >= 0); j++) {
			    v = getHuffVal(true,null);				
				// With refills stopped, a negative bitsLeft means the data ran out inside this
				// MCU, so the remaining blocks are left as they are.
				if (wordResult != 0 && bitsLeft <= -1)
					break;
				if (is41){
					coefs = bDeco[i][j][nxtRow][posMCU];
				}else{
					coefs = getMatrix(i, j);
				}
				// DC values are coded as differences, so this channel's predictor accumulates them
				// and the sum is the coefficient.
				sDC[i] += getNumBitsValue(v, true);
			    // AC positions are cleared first, because only nonzero coefficients are coded.
			    for (k = 1; k < 64; k++) {
			    	coefs[k]=0;
			    }
			    coefs[0] = sDC[i];
			    // Each symbol packs a zero run (high nibble) and a bit size (low nibble); 0 ends
			    // the block. For 0x32, three zeros are skipped and a 2-bit value follows. For 0xF0
			    // the size is 0, so getNumBitsValue returns 0, and that write plus k++ skip 16
			    // positions.
			    for (k=1;k<64&&(wordResult == 0 || bitsLeft >= 0);k++) {
					v = getHuffVal(false,cAC);
					if (wordResult != 0 && bitsLeft < 0 || v==0)
						break;
					k += (v >> 4);
				    v = getNumBitsValue(v & 0xF, true);
				    // A run that passes position 63 still has its bits read, but nothing is
				    // stored.
				    if(k < 64)
					    coefs[naturalOrder[k]] = v;
			    }
			    // idct2 multiplies by the quantization table itself, so the coefficients are
			    // stored still quantized.
			    idct2(qv,coefs);
			    this.deq = coefs;
			}
		}
		// Colour conversion runs once per MCU, after every channel has been decoded.
		convertToRGB();
	}

	
	/**
	 * First DC pass of a progressive scan: each decoded difference is added to the channel's
	 * predictor, and the sum is stored shifted left by Al. With Al = 1 and predictor 5, block[0]
	 * becomes 10. col follows the pixel position, so blocks past the right edge of a
	 * single-channel scan are skipped.
	 */
	private void doMCUProgrDC(int num,int posBlockV,int blockDisp) throws Exception {
		int v;
		for (int i = 0; i < nCh; i++) {
			if(nCh > 1){
				ch = channels[i];
				idCmp = ch.getId() - 1;
				currentDC = huffmans[ch.dcTable];
				// In an interleaved scan the component and its block count change per channel; for
				// a single channel, readScanDataProgr set them.
				nBlocks = frame.components[idCmp].numBlocks;
			}
			for (int j = 0; j < nBlocks; j++) {
                if (nCh > 1)
                	block = progDeco[idCmp][j][posMCU];
                else{
                	block = pgrBlock[posBlockV + j][posMCU];
                }
				if (wordResult != 0 && bitsLeft < 0) 
					break;
				// Single-channel scans code only blocks inside the image, so the loop stops at the
				// right edge. In interleaved scans blockDisp is 0 and col never moves.
				if (col >= width)
					break;
				v = getHuffVal(true,null);
				if (wordResult != 0 && bitsLeft <= -1)
					break;
				v = getNumBitsValue(v, true);
				sDC[i] += v;
				block[0] = sDC[i] << lowApprox;				
				col += blockDisp;
			}
		}
		// Wraps to the first block column after the last one.
		if(col >= width)
			col = 0;
	}

	
	/**
	 * DC refinement: one raw bit per block is ORed in at bit Al, with no Huffman decoding.
	 */
	private void doMCUApproxProgrDC(int num,int posBlockV,int blockDisp) throws Exception {
		for (int i = 0; i < nCh; i++) {	
			if(nCh > 1){
				ch=channels[i];
				idCmp=ch.getId()-1;
				currentDC=huffmans[ch.dcTable];
				nBlocks = frame.components[idCmp].numBlocks;
			}
			for (int j = 0; j < nBlocks; j++) {
                if (nCh > 1)
                	block = progDeco[idCmp][j][posMCU];
                else{
                	block = pgrBlock[posBlockV + j][posMCU];
                }
				if (wordResult != 0 && bitsLeft < 0)
					break;
				if (col >= width)
					break;
				if (getBitValue()>0)
					block[0] |= lowApproxBit;
				col += blockDisp;
			}
		}
		if(col >= width)
			col = 0;
	}

	
	
	/**
	 * First AC pass for one channel. Each block either gets coefficients startSpSel..endSpSel-1,
	 * shifted by Al, or is skipped while an end-of-band run is pending.
	 */
	private void doMCUProgrAC(int num,int posBlockV,int blockDisp) throws Exception {
		int k, v, hValue, lValue;
		for (int j = 0; j<nBlocks; j++) {
			// With posBlockV 0 the block is pgrBlock[j]; otherwise it is pgrBlock[posBlockV],
			// which grows by one per block.
			if(posBlockV == 0)
				block = pgrBlock[j][posMCU];
			else{
				block = pgrBlock[posBlockV][posMCU];
			}	
			if (eobRun < 1 && col < width) {
				for (k = startSpSel;k < endSpSel && (wordResult == 0 || bitsLeft >= 0) ;k++) {
					v = getHuffVal(false,currentAC);
					if (wordResult != 0 && bitsLeft < 0)
						break;
					hValue = v >> 4;
					lValue = v & 0xF;
					// A nonzero size means one coefficient after hValue zeros. In a first pass
					// those positions are still zero, so jumping over them is enough.
					if (lValue != 0) {
						k += hValue;
						if (k >= endSpSel)
							break;
						v = getNumBitsValue(lValue, true);
						v <<= lowApprox;
						if (k > 63)
							break;
						block[naturalOrder[k]]|=v;
					}
					else {
						// Size 0 with run 1..14 starts an end-of-band run of 2^run plus run extra
						// bits, counting this block. For run 2 and bits 01 that is 4 + 1 = 5, so 4
						// more blocks are skipped.
						if (hValue > 0) {
							if (hValue < 15) {
								// The extra bits are fewer than the run's bit position, so OR here
								// works as addition.
								eobRun = 1 << hValue;
								eobRun |= getNumBitsValue(hValue, false);
								eobRun--;
								break;
							}
							else if(hValue == 15)
								k += 15;
							else {
								eobRun = 32766;
								break;
							}
						} else
							break;
					}
				}
				col += blockDisp;
			} else if(col >= width){
				col = 0;
				if(isGray){
					posBlockV--;
					j--;
				}
			}else if (eobRun > 0) {
				col += blockDisp;
				eobRun--;
			}
			posBlockV++;
		}
		if(col >= width)
			col = 0;
	}

	
	/**
	 * Decodes one MCU of a single-component non-interleaved scan into progDeco and transforms each
	 * block at once. Blocks from index blockOver on are not decoded; 11 means every block is.
	 */
	private void doMCUNonInt(int num,int numComp,int blockOver) throws Exception {
		int v, k;
		int j, qv[] = null;
		cmp = frame.components[numComp];			
		qv = quantizations[cmp.qTable].prTable;		
		for (j = 0; j<nBlocks; j++) {
			if(j == blockOver)
				return;
			block = progDeco[numComp][j][num];
			if (wordResult != 0 && bitsLeft < 0)
				break;
		    v = getHuffVal(true,null);				
			if (wordResult != 0 && bitsLeft <= -1)
				break;			
			// Only one channel is present, so predictor 0 is used.
			sDC[0] += getNumBitsValue(v, true);
			block[0] = sDC[0];
			for (k = 1;k < 64 && (wordResult == 0 || bitsLeft >= 0);k++) {
				v = getHuffVal(false,currentAC);
				if (wordResult != 0 && bitsLeft < 0 || v == 0)
					break;
				k += (v >> 4);
				if(k < 64){
					v = getNumBitsValue(v & 0xF, true);
					block[naturalOrder[k]] = v;						
				}						    
			}
			idct2(qv,block);
		}			
	}

	
	/**
	 * Like the three-argument form, but maps blocks of components with two block rows across MCUs.
	 * With numPair 2, blocks below vBlock go to block j of MCU num and the rest to block j -
	 * vBlock of num + 1. With numPair 1 they go to block j + vBlock of num, then block j of num +
	 * 1. For vBlock 1: numPair 2 fills block 0 of both MCUs, numPair 1 fills block 1.
	 */
	private void doMCUNonInt(int num,int numComp, int blockOver, int numPair, int vBlock) throws Exception {	//Imagen no intercalada con bloques verticales en la MCU
		int v, k;
		int j, qv[] = null;
		qv = quantizations[frame.components[numComp].qTable].prTable;		
		for (j = 0; j<nBlocks; j++) {
			if(j == blockOver)
				return;
			if(numPair>0){	//Si el factor vertical es 2
				if(j >= vBlock){	//Cuando se alcanza la segunda mitad del MCU se cambia a la siguiente fila
					if(j == vBlock)
						num++;	//Se obtienen los datos de la siguiente fila
					if(numPair==1){
						block = progDeco[numComp][j][num];					
					}else{
						block = progDeco[numComp][j - vBlock][num];
					}
				}else{
					if(numPair==1){
						block = progDeco[numComp][j + vBlock][num];
					}else{
						block = progDeco[numComp][j][num];
					}
				}
			}else{
				block = progDeco[numComp][j][num];
			}
			if (wordResult != 0 && bitsLeft < 0)
				break;
		    v = getHuffVal(true,null);				
			if (wordResult != 0 && bitsLeft <= -1)
				break;
			sDC[0] += getNumBitsValue(v, true);
			block[0] = sDC[0];
			for (k = 1;k < 64 && (wordResult == 0 || bitsLeft >= 0);k++) {
				v = getHuffVal(false,currentAC);
				if (wordResult != 0 && bitsLeft < 0 || v == 0)
					break;
				k += (v >> 4);
				if(k < 64){
					v = getNumBitsValue(v & 0xF, true);
					block[naturalOrder[k]] = v;
				}else{
					v = getNumBitsValue(v & 0xF, true);
					block[63] = v;						
				}						    
			}
			idct2(qv,block);
		}			
	}

	
	
	/**
	 * Decodes one MCU of a multi-channel non-interleaved scan: every block of every channel, each
	 * into its component plane at posMCU, dequantized and transformed straight away.
	 */
	private void doMCUNonInt() throws Exception {	//Imagen no intercalada
		int v, k;
		int j, id, nBl, qv[] = null;
		for (int i = 0; i < nCh; i++) {
			ch = channels[i];
			id = ch.getId() - 1;
			currentAC = huffmans[ch.acTable];
			currentDC = huffmans[ch.dcTable];
			cmp = frame.components[id];
			nBl = frame.components[id].numBlocks;
			qv = quantizations[cmp.qTable].prTable;
			for (j = 0; j<nBl; j++) {
				block = progDeco[id][j][posMCU];
				if (wordResult != 0 && bitsLeft < 0)
					break;
			    v = getHuffVal(true,null);				
				if (wordResult != 0 && bitsLeft <= -1)
					break;				
				sDC[i] += getNumBitsValue(v, true);
				block[0] = sDC[i];
			    for (k = 1; k < 64 && (wordResult == 0 || bitsLeft >= 0); k++) {
					v = getHuffVal(false,currentAC);
					if (wordResult != 0 && bitsLeft < 0 || v == 0)
						break;
					k += (v >> 4);
					if(k < 64){
					    v = getNumBitsValue(v & 0xF, true);
					    block[naturalOrder[k]] = v;
					}						    
			    }
			    idct2(qv,block);
			}
		}	
			
	}

	
	
	/**
	 * AC refinement pass. It adds one bit of precision to coefficients that are already nonzero
	 * and places new coefficients of magnitude 1 << Al. It works on a local copy of eobRun and
	 * writes it back at the end.
	 */
	private void doMCUApproxProgrAC(int num,int posBlockV,int blockDisp) throws Exception {	//Imagenes progresivas
		int k, v, hValue, lValue;
		int eob = eobRun;
		for (int j = 0; j < nBlocks; j++) {			
			if(posBlockV == 0)
				block = pgrBlock[j][posMCU];
			else{
				block = pgrBlock[posBlockV][posMCU];
			}				
			if (eob < 1 && col < width) {
				for (k = startSpSel; k < endSpSel && (wordResult == 0 || bitsLeft >= 0); k++) {
					v = getHuffVal(false,currentAC);
					if (wordResult != 0 && bitsLeft < 0)
						break;
					hValue = v >> 4;
					lValue = v & 0xF;
					// In a refinement scan a new coefficient always has size 1; any other size
					// means an end of band or a run of zeros.
					if (lValue != 1) {
						// Run 1..14 starts an end-of-band run at this block; the block's remaining
						// positions still receive correction bits below.
						if (hValue > 0) {
							if (hValue < 15) {
								eob = 1 << hValue;
								eob |= getNumBitsValue(hValue, false);
								eob--;
							}else if(hValue == 15){
								k = coefficientCorrection(block,k,15);
								continue;
							}							
						}
						// End of band for this block, also reached with run 0: correction bits are
						// read for every nonzero coefficient left in the band, then the block is
						// done.
						k = coefficientCorrection(block, k, 64);
						break;
					}
					// The sign bit is read before the correction bits of the coefficients passed
					// on the way.
					v = getBitValue();
					// Moves past hValue zero positions to where the new coefficient goes.
					k = coefficientCorrection(block, k, hValue);
					if(v == 1)
						v = lowApproxBit;
					else
						v = -lowApproxBit;
					if (k > 63)
						break;
					block[naturalOrder[k]] += v;
				}
				col += blockDisp;
			} else if(col >= width){
				col = 0;
				if(isGray){
					posBlockV--;
					j--;
				}
			}else if(eob > 0) {
				// Blocks inside the run read only correction bits for their nonzero coefficients.
				coefficientCorrection(block, startSpSel, endSpSel);
				eob--;
				if(col >= width)
					col = 0;
				col += blockDisp;
			}
			posBlockV++;
		}
		eobRun = eob;
		if(col >= width)
			col = 0;
	}

	
	/**
	 * Walks the band from pos. Each nonzero coefficient reads one bit and, when it is 1, moves
	 * lowApproxBit further from zero. Zero positions count jumps down, and the index of the zero
	 * reached with jumps at 0 is returned. For jumps 1 over values 5, 0, 0, the 5 is corrected,
	 * one zero is passed and the second returned. Otherwise it returns endSpSel.
	 */
	private int coefficientCorrection(int[] block,int pos,int jumps) throws Exception {
		int i;
		int value;
		int correct;
		for(i = pos;i < endSpSel;i++){
			value = block[naturalOrder[i]];
			if(value == 0){
				if(jumps<1)
					return i;
				jumps--;
			}else{
				correct = getBitValue();
				if(correct == 1){
					// value is nonzero here, so value > -1 means it is positive.
					if(value>-1)
						value += lowApproxBit;
					else
						value -= lowApproxBit;
					block[naturalOrder[i]] = value;
				}
			}					
		}
		return i;
	}

	
	/**
	 * Runs once after all scans. It allocates the progressive single-vector output, then
	 * dispatches to the whole-image converter for the sampling type and output form. An unknown
	 * sampling type throws.
	 */
	protected void convertAllToRGB() throws Exception {
		if(sngVectorRGB) {
			if(progr) {
				if(intRetType && (iRgb == null || (iRgb != null && iRgb.length != maxSize))) {
					iRgb = new int[maxSize];
				}
				else if(intRetType == false ) {
					// maxSize3 keeps the pixel count and maxSize becomes three bytes per pixel;
					// grey images keep one byte per pixel.
					maxSize3 = maxSize;
					maxSize *= 3;
					if(rgb == null || (rgb != null && ((rgb.length != maxSize && isGray==false) || (maxSize/3 != rgb.length && isGray==true)))) {
						if(isGray==false)
							rgb = new byte[maxSize];
						else
							rgb = new byte[maxSize / 3];
					}
				}
			}
			if(intRetType) {
				if (sampling == Frame.VALUE_1_1_1) 
					convertAllInt111ToOneRGB();
				else if (sampling == Frame.VALUE_2_1_1_HORIZONTAL) 
					convertAllInt211ToOneRGB();
				else if (sampling == Frame.VALUE_2_1_1_VERTICAL) 
					convertAllInt211VerticalToOneRGB();
				else if(sampling == Frame.VALUE_4_2_2_HORIZONTAL) 
					convertAllInt422ToOneRGB();
				else if (sampling == Frame.VALUE_4_2_2_VERTICAL) 
					convertAllInt422VerticalToOneRGB();
				else if(sampling == Frame.VALUE_4_1_1) 
					convertAllInt411ToOneRGB();
				else  if (sampling == Frame.VALUE_4_4_2_VERTICAL) 
					convertAllInt442VerticalToOneRGB();
				else if (sampling == Frame.VALUE_4_2_1) 
					convertAllInt421VerticalToOneRGB();
				else if (sampling == Frame.VALUE_1_1_1_GREY) 
					convertAllInt111ToOneRGBGray();
				else if (sampling == Frame.VALUE_2_2_2_GREY) 
					convertAllInt222ToRGBGray();
				else if (sampling == Frame.VALUE_4_4_4_GREY) 
					convertAll444IntToRGBGray();
				else throw new Exception("Formato Sampling no contemplado.\nSampling format not supported.");
			}
			else {
				if (sampling == Frame.VALUE_1_1_1) 
					convertAll111ToOneRGB();
				else if (sampling == Frame.VALUE_2_1_1_HORIZONTAL) 
					convertAll211ToOneRGB();
				else if (sampling == Frame.VALUE_2_1_1_VERTICAL) 
					convertAll211VerticalToOneRGB();
				else if(sampling == Frame.VALUE_4_2_2_HORIZONTAL) 
					convertAll422ToOneRGB();
				else if (sampling == Frame.VALUE_4_2_2_VERTICAL) 
					convertAll422VerticalToOneRGB();
				else if(sampling == Frame.VALUE_4_1_1) 
					convertAll411ToOneRGB();
				else  if (sampling == Frame.VALUE_4_4_2_VERTICAL) 
					convertAll442VerticalToOneRGB();
				else if (sampling == Frame.VALUE_4_2_1) 
					convertAll421VerticalToOneRGB();
				else if (sampling == Frame.VALUE_1_1_1_GREY) 
					convertAll111ToRGBGray(maxSize3,rgb);
				else if (sampling == Frame.VALUE_2_2_2_GREY) 
					convertAll222ToRGBGray(maxSize3,rgb);
				else if (sampling == Frame.VALUE_4_4_4_GREY) 
					convertAll444ToRGBGray(maxSize3,rgb);
				else throw new Exception("Formato Sampling no contemplado.\nSampling format not supported.");
			}
		}
		else {
			if (sampling == Frame.VALUE_1_1_1) 
				convertAll111ToRGB();
			else if (sampling == Frame.VALUE_2_1_1_HORIZONTAL) 
				convertAll211ToRGB();
			else if (sampling == Frame.VALUE_2_1_1_VERTICAL) 
				convertAll211VerticalToRGB();
			else if(sampling == Frame.VALUE_4_2_2_HORIZONTAL) 
				convertAll422ToRGB();
			else if (sampling == Frame.VALUE_4_2_2_VERTICAL) 
				convertAll422VerticalToRGB();
			else if(sampling == Frame.VALUE_4_1_1) 
				convertAll411ToRGB();
			else  if (sampling == Frame.VALUE_4_4_2_VERTICAL) 
				convertAll442VerticalToRGB();
			else if (sampling == Frame.VALUE_4_2_1) 
				convertAll421VerticalToRGB();
			else if (sampling == Frame.VALUE_1_1_1_GREY) 
				convertAll111ToRGBGray(maxSize,blues);
			else if (sampling == Frame.VALUE_2_2_2_GREY) 
				convertAll222ToRGBGray(maxSize,blues);
			else if (sampling == Frame.VALUE_4_4_4_GREY) 
				convertAll444ToRGBGray(maxSize,blues);
			else throw new Exception("Formato Sampling no contemplado.\nSampling format not supported.");
		}
	}

	/**
	 * Dispatches the MCU just decoded by doMCU to the per-MCU converter for the sampling type and
	 * output form. An unknown sampling type throws.
	 */
	private void convertToRGB() throws Exception {
		if(sngVectorRGB) {
			if(intRetType) {
				if (sampling == Frame.VALUE_1_1_1) {
					convert111IntToOneRGB();
				} else if (sampling == Frame.VALUE_2_1_1_HORIZONTAL) {
					convert211IntToOneRGB();
				} else if (sampling == Frame.VALUE_2_1_1_VERTICAL) {
					convert211IntVerticalToOneRGB();
				} else if(sampling == Frame.VALUE_4_2_2_HORIZONTAL) {
					convert422IntToOneRGB();
				} else if (sampling == Frame.VALUE_4_2_2_VERTICAL) {
					convert422IntVerticalToOneRGB();
				} else if(sampling == Frame.VALUE_4_1_1) {
					convert411IntToOneRGB();
				} else  if (sampling == Frame.VALUE_4_4_2_VERTICAL) {
					convert442IntVerticalToOneRGB();
				} else if (sampling == Frame.VALUE_4_2_1) {
					convert421IntVerticalToOneRGB();
				} //grays
				else if (sampling == Frame.VALUE_1_1_1_GREY) 
					convert111IntToOneRGBGray();
				else if (sampling == Frame.VALUE_2_2_2_GREY) 
					convert222IntToOneRGBGray();
				else if (sampling == Frame.VALUE_4_4_4_GREY) 
					convert444IntToRGBGray();
				else 
					throw new Exception("Formato Sampling no contemplado.\nSampling format not supported.");
			}
			else {
				if (sampling == Frame.VALUE_1_1_1) {
					convert111ToOneRGB();
				} else if (sampling == Frame.VALUE_2_1_1_HORIZONTAL) {
					convert211ToOneRGB();
				} else if (sampling == Frame.VALUE_2_1_1_VERTICAL) {
					convert211VerticalToOneRGB();
				} else if(sampling == Frame.VALUE_4_2_2_HORIZONTAL) {
					convert422ToOneRGB();
				} else if (sampling == Frame.VALUE_4_2_2_VERTICAL) {
					convert422VerticalToOneRGB();
				} else if(sampling == Frame.VALUE_4_1_1) {
					convert411ToOneRGB();
				} else  if (sampling == Frame.VALUE_4_4_2_VERTICAL) {
					convert442VerticalToOneRGB();
				} else if (sampling == Frame.VALUE_4_2_1) {
					convert421VerticalToOneRGB();
				} //grays
				else if (sampling == Frame.VALUE_1_1_1_GREY) 
					convert111ToRGBGray(maxSize3,rgb);
				else if (sampling == Frame.VALUE_2_2_2_GREY) 
					convert222ToRGBGray(maxSize3,rgb);
				else if (sampling == Frame.VALUE_4_4_4_GREY) 
					convert444ToRGBGray(maxSize3,rgb);
				else 
					throw new Exception("Formato Sampling no contemplado.\nSampling format not supported.");
			}
		}
		else {
			if (sampling == Frame.VALUE_1_1_1) {
				convert111ToRGB();
			} else if (sampling == Frame.VALUE_2_1_1_HORIZONTAL) {
				convert211ToRGB();
			} else if (sampling == Frame.VALUE_2_1_1_VERTICAL) {
				convert211VerticalToRGB();
			} else if(sampling == Frame.VALUE_4_2_2_HORIZONTAL) {
				convert422ToRGB();
			} else if (sampling == Frame.VALUE_4_2_2_VERTICAL) {
				convert422VerticalToRGB();
			} else if(sampling == Frame.VALUE_4_1_1) {
				convert411ToRGB();
			} else  if (sampling == Frame.VALUE_4_4_2_VERTICAL) {
				convert442VerticalToRGB();
			} else if (sampling == Frame.VALUE_4_2_1) {
				convert421VerticalToRGB();
			} //grays
			else if (sampling == Frame.VALUE_1_1_1_GREY) 
				convert111ToRGBGray(maxSize,blues);
			else if (sampling == Frame.VALUE_2_2_2_GREY) 
				convert222ToRGBGray(maxSize,blues);
			else if (sampling == Frame.VALUE_4_4_4_GREY) 
				convert444ToRGBGray(maxSize,blues);
			else 
				throw new Exception("Formato Sampling no contemplado.\nSampling format not supported.");
		}
	}

	/**
	 * Converts one 8x8 MCU of 1x1x1 colour data into the three planes at pos, then moves pos, col
	 * and row to the next block: 8 to the right, or to the start of the next block row.
	 */
	private void convert111ToRGB() throws Exception {
		int	i, j, y1;
		int red, green, blue;
		byte[] rds = reds;
		byte[] grs = greens;
		byte[] bls = blues;
		i = 0;
		int nextPos = pos;
		int p = nextPos;
		int c = col;
		int l = row;
		
		// Chroma terms are worked out per pixel in 16.16 fixed point, adding 32768 to round before
		// the shift: red uses c20, blue uses c10, and green uses both.
		for(j=0;j<64;j++) {
			redChroma[j] = (91881 * c20[j] + 32768) >> 16;
			blueChroma[j] = (116130 * c10[j] + 32768) >> 16;
		}
		for(j=0;j<64;j++) {     
			greenChroma[j] = (-22554 * c10[j] + -46802 * c20[j] + 32768) >> 16;
		}
		for(j=0;j<64;j++) {
			// Pixels right of the image, or past the end of the array, are skipped, but the cursor
			// still moves.
			if (p < maxSize && c < width) {
				y1 = c00[j] + 128;
				red = limitColor(y1+redChroma[j]);
				green = limitColor(y1+greenChroma[j]);
				blue = limitColor(y1+blueChroma[j]);
				rds[p] = (byte)red;
				grs[p] = (byte)green;
				bls[p] = (byte)blue;
			}
			if (i < 7) {
				i++;
				c++;
				p++;
			} else {
				i= 0;
				c-=7;
				l++;
				p += rowWidth;
			}
		}
		// c is back at the block's start column here. Below colWidth another block column follows:
		// with width 100 (colWidth 96), a block at 88 moves on to 96, while a block at 96 wraps to
		// column 0 of the next block row, at pos l * width.
		if (c < colWidth) {
			row = l-8;
			col = c+8;
			pos = nextPos+8;
		}
		else {
			col = 0;
			pos = l*width;
			row = l;
		}
	}

	/**
	 * Same walk as convert111ToRGB for the byte vector: three bytes per pixel, so steps are 3,
	 * rows add rowWidth * 3, and pos moves 24 per block.
	 */
	private void convert111ToOneRGB() throws Exception {
		int	i, j, y1;
		int red, green, blue;
		i = 0;
		int nextPos = pos;
		int p = nextPos;
		int c = col;
		int l = row;
		byte[] colours = rgb;
		
		for(j=0;j<64;j++) {
			redChroma[j] = (91881 * c20[j] + 32768) >> 16;
			blueChroma[j] = (116130 * c10[j] + 32768) >> 16;
		}
		for(j=0;j<64;j++) {     
			greenChroma[j] = (-22554 * c10[j] + -46802 * c20[j] + 32768) >> 16;
		}
		for(j=0;j<64;j++) {
			if (p < maxSize && c < width) {
				y1 = c00[j] +128;
				red = limitColor(y1+redChroma[j]);
				green = limitColor(y1+greenChroma[j]);
				blue = limitColor(y1+blueChroma[j]);
				colours[p] = (byte)red;
				colours[p+1] = (byte)green;
				colours[p+2] = (byte)blue;
			}
			if (i < 7) {
				i++;
				c++;
				p += 3;
			} else {
				i= 0;
				c-=7;
				l++;
				p += rowWidth*3;
			}
		}
		if (c < colWidth) {
			row = l-8;
			col = c+8;
			pos = nextPos+24;
		}
		else {
			col = 0;
			pos = l*width*3;
			row = l;
		}
	}

	/**
	 * Same walk as convert111ToRGB, packing each pixel into iRgb as red << 16 | green << 8 | blue.
	 */
	private void convert111IntToOneRGB() throws Exception {
		int	i, j, y1;
		int red, green, blue;
		i = 0;
		int nextPos = pos;
		int p = nextPos;
		int c = col;
		int l = row;
		
		for(j=0;j<64;j++) {
			redChroma[j] = (91881 * c20[j] + 32768) >> 16;
			blueChroma[j] = (116130 * c10[j] + 32768) >> 16;
		}
		for(j=0;j<64;j++) {     
			greenChroma[j] = (-22554 * c10[j] + -46802 * c20[j] + 32768) >> 16;
		}
		for(j=0;j<64;j++) {
			if (p < maxSize && c < width) {
				y1 = c00[j] + 128;
				red = limitColor(y1+redChroma[j]);
				green = limitColor(y1+greenChroma[j]);
				blue = limitColor(y1+blueChroma[j]);
				iRgb[p] = (red << 16) | (green << 8) | blue; 
			}
			if (i < 7) {
				i++;
				c++;
				p ++;
			} else {
				i= 0;
				c-=7;
				l++;
				p += rowWidth;
			}
		}
		if (c < colWidth) {
			row = l-8;
			col = c+8;
			pos = nextPos+8;
		}
		else {
			col = 0;
			pos = l*width;
			row = l;
		}
	}

	/**
	 * Grey 1x1: stores the clamped luma value alone in iRgb for each pixel, using the same block
	 * walk as convert111ToRGB.
	 */
	private void convert111IntToOneRGBGray() throws Exception {
		int	i, j, y1;
		i = 0;
		int nextPos = pos;
		int p = nextPos;
		int c = col;
		int l = row;
		
		for(j=0;j<64;j++) {
			if (p < maxSize && c < width) {
				y1 = c00[j] + 128;
				if(y1<0)
					y1=0;
				if(y1>255)
					y1=255;
				iRgb[p] = y1; 
			}
			if (i < 7) {
				i++;
				c++;
				p ++;
			} else {
				i= 0;
				c-=7;
				l++;
				p += rowWidth;
			}
		}
		if (c < colWidth) {
			row = l-8;
			col = c+8;
			pos = nextPos+8;
		}
		else {
			col = 0;
			pos = l*width;
			row = l;
		}
	}

	/**
	 * Grey 1x1 into a byte array of one byte per pixel; pSize bounds the writes.
	 */
	private void convert111ToRGBGray(int pSize, byte[] pBlues) throws Exception {
		int	i, j, y1;
		i = 0;
		int nextPos = pos;
		int p = nextPos;
		int c = col;
		int l = row;
		
		for(j=0;j<64;j++) {
			if (p < pSize && c < width) {
				y1 = c00[j] + 128;
				if(y1<0)
					y1=0;
				if(y1>255)
					y1=255;
				pBlues[p] = (byte)y1; 
			}
			if (i < 7) {
				i++;
				c++;
				p ++;
			} else {
				i= 0;
				c-=7;
				l++;
				p += rowWidth;
			}
		}
		if (c < colWidth) {
			row = l-8;
			col = c+8;
			pos = nextPos+8;
		}
		else {
			col = 0;
			pos = l*width;
			row = l;
		}
	}

	/**
	 * Grey MCU of two side-by-side blocks, c00 and then c01, written to iRgb.
	 */
	private void convert222IntToOneRGBGray() throws Exception {
		int	i, j, y1;
		int[] in = c00;
		i = 0;
		int nextPos = pos;
		int p = nextPos;
		int c = col;
		int l = row;
		
		for(int n=1;n<3;n++) {
			for(j=0;j<64;j++) {
				if (p < maxSize && c < width) {
					y1 = in[j] + 128;
					if(y1<0)
						y1=0;
					if(y1>255)
						y1=255;
					iRgb[p] = y1;
				}
				if (i < 7) {
					i++;
					c++;
					p ++;
				} else {
					i= 0;
					c-=7;
					l++;
					p += rowWidth;
				}
			}
			
			// After a block, c is back at that block's start column, so adding 8 gives the second
			// block's column.
			l-=8;
			c+=8;
			
			if(n==1) {
				p = nextPos+8;
				in = c01;
				
				// If the second block would start past the last block column, the walk moves to
				// the next block row. nextPos is set 8 back, so the final p = nextPos + 16 lands 8
				// pixels into that row.
				if(c > colWidth) {
					c = 0;
					l += 8;
					p = l*width;
					nextPos = p-8;
				}
			}
			else {
				p = nextPos+16;
			}
		}
		pos = p;
		col = c;
		row = l;
		
		// Once the MCU reaches the right edge, the cursor wraps to column 0 of the next block row.
		if(c >= width) {
			col=0;
			row = l+8;
			pos = row*width;
		}
	}

	
	/**
	 * Byte-array form of convert222IntToOneRGBGray; pSize bounds the writes.
	 */
	private void convert222ToRGBGray(int pSize, byte[] pBlues) throws Exception {
		int	i, j, y1;
		int[] in = c00;
		i = 0;
		int nextPos = pos;
		int p = nextPos;
		int c = col;
		int l = row;
		
		for(int n=1;n<3;n++) {
			for(j=0;j<64;j++) {
				if (p < pSize && c < width) {
					y1 = in[j] + 128;
					if(y1<0)
						y1=0;
					if(y1>255)
						y1=255;
					pBlues[p] =(byte)y1;
				}
				if (i < 7) {
					i++;
					c++;
					p ++;
				} else {
					i= 0;
					c-=7;
					l++;
					p += rowWidth;
				}
			}
			
			l-=8;
			c+=8;
			
			if(n==1) {
				p = nextPos+8;
				in = c01;
				
				if(c > colWidth) {
					c = 0;
					l += 8;
					p = l*width;
					nextPos = p-8;
				}
			}
			else {
				p = nextPos+16;
			}
		}
		pos = p;
		col = c;
		row = l;
		
		if(c >= width) {
			col=0;
			row = l+8;
			pos = row*width;
		}
	}

	/**
	 * Grey MCU of four blocks, c00 to c03, laid out side by side with each 8 columns right of the
	 * last. A block that would start past the last block column goes to the start of the next
	 * block row.
	 */
	private void convert444ToRGBGray(int pSize, byte[] pBlues) throws Exception {
		int	i, j, y1, c;
		i = 0;
		int nextPos = pos;
		int p = nextPos;
		int cols = col;
		int l = row;
		inp = c00;
		
		for(int n=1;n<5;n++) {
			for(j=0;j<64;j++) {
				if (p < pSize && cols < width) {
					c = inp[j];
					y1 = c + 128;
					if(y1<0)
						y1 = 0;
					else if (y1>255)
						y1=255;
					pBlues[p] = (byte)y1; 
				}
				if (i < 7) {
					i++;
					cols++;
					p ++;
				} else {
					i= 0;
					cols-=7;
					l++;
					p += rowWidth;
				}
			}
			if(n==1) 
				inp = c01;
			else if (n==2) 
				inp = c02;
			else if (n==3) 
				inp = c03;
			else inp = null;
			
			if(inp!=null) {
				cols += 8;
				if(cols > colWidth) {
					cols = 0;
					p = l*width;
					nextPos = p;
				}
				else {
					// Moves one block right; l goes back up 8 rows so the next block covers the
					// same image rows.
					p = nextPos+8;
					nextPos = p;
					l -= 8;
				}
			}
		}
		
		// The next MCU starts 8 columns past the last block, or at the next block row once the
		// right edge is reached.
		row = l-8; col = cols+8;
		pos = nextPos+8;
		if(col >= width) {
			col = 0; row = l;
			pos = row * width;
		}
	}

	/**
	 * iRgb form of convert444ToRGBGray, bounded by maxSize.
	 */
	private void convert444IntToRGBGray() throws Exception {
		int	i, j, y1, c;
		i = 0;
		int nextPos = pos;
		int p = nextPos;
		int cols = col;
		int l = row;
		inp = c00;
		
		for(int n=1;n<5;n++) {
			for(j=0;j<64;j++) {
				if (p < maxSize && cols < width) {
					c = inp[j];
					y1 = c + 128;
					if(y1<0)
						y1 = 0;
					else if (y1>255)
						y1=255;
					iRgb[p] = y1; 
				}
				if (i < 7) {
					i++;
					cols++;
					p ++;
				} else {
					i= 0;
					cols-=7;
					l++;
					p += rowWidth;
				}
			}
			if(n==1) 
				inp = c01;
			else if (n==2) 
				inp = c02;
			else if (n==3) 
				inp = c03;
			else inp = null;
			
			if(inp!=null) {
				cols += 8;
				if(cols > colWidth) {
					cols = 0;
					p = l*width;
					nextPos = p;
				}
				else {
					p = nextPos+8;
					nextPos = p;
					l -= 8;
				}
			}
		}
		
		row = l-8; col = cols+8;
		pos = nextPos+8;
		if(col >= width) {
			col = 0; row = l;
			pos = row * width;
		}
	}

	
	/**
	 * Converts a 2:1:1 vertical MCU: luma c00 above c01, with one chroma block stretched over
	 * both, so each chroma row serves two image rows. disp indexes the chroma block and is 32, the
	 * start of its lower half, when the lower luma block begins.
	 */
	private void convert211VerticalToRGB() throws Exception {
		int	i, j, y1;
		int red, green, blue, cB=0, cR=0;
		boolean next = false;
		int disp = 0;
		i = 0;
		int nextPos = pos;
		int p = nextPos;
		int c = col;
		int l = row;
		int[] in = c00;
		
		int n = 1;
		for(n=1;n<3;n++) {
			next = false;
			for(j=0;j<64;j++) {
				if (p < maxSize && c < width) {
					y1 = in[j] + 128;
					cR = c10[disp]; 
					cB = c20[disp];
					red = limitColor(y1+((91881 * cB + 32768) >> 16));
					green = limitColor(y1-((22554 * cR + 46802 * cB + 32768) >> 16));
					blue = limitColor(y1+((116130 * cR + 32768) >> 16));
					reds[p] = (byte)red;
					greens[p] = (byte)green;
					blues[p] = (byte)blue;
				}
				disp++;
				if (i < 7) {
					i++;
					c++;
					p++;
				} else {
					i= 0;
					c-=7;
					l++;
					p += rowWidth;
					// each chroma row serves two luma rows
					next=!next;
					if(next) {
						disp -= 8;
					}
				}
			}
			if(n==1) 
				in = c01;
			
			if(c > colWidth) 
				break;
		}
		// The cursor moves one block right and back up 16 rows, or, at the right edge, wraps to
		// column 0 below the MCU.
		pos = nextPos+8;
		col = c+8;
		row = l-16;
		if(col >= width) {
			col=0;
			row = l;
			pos = row*width;
		}
	}

	/**
	 * Byte-vector form of convert211VerticalToRGB: three bytes per pixel, with pos moving 24 per
	 * MCU.
	 */
	private void convert211VerticalToOneRGB() throws Exception {
		int	i, j, y1;
		int red, green, blue, cB=0, cR=0;
		boolean next = false;
		int disp = 0;
		i = 0;
		int nextPos = pos;
		int p = nextPos;
		int c = col;
		int l = row;
		int[] in = c00;
		
		int n = 1;
		for(n=1;n<3;n++) {
			next = false;
			for(j=0;j<64;j++) {
				if (p < maxSize && c < width) {
					y1 = in[j] + 128;
					cR = c10[disp]; 
					cB = c20[disp];
					red = limitColor(y1+((91881 * cB + 32768) >> 16));
					green = limitColor(y1-((22554 * cR + 46802 * cB + 32768) >> 16));
					blue = limitColor(y1+((116130 * cR + 32768) >> 16));
					rgb[p] = (byte)red;
					rgb[p+1] = (byte)green;
					rgb[p+2] = (byte)blue;
				}
				disp++;
				if (i < 7) {
					i++;
					c++;
					p+=3;
				} else {
					i= 0;
					c-=7;
					l++;
					p += rowWidth*3;
					next=!next;
					if(next) {
						disp -= 8;
					}
				}
			}
			if(n==1) 
				in = c01;
			
			if(c > colWidth) 
				break;
		}
		pos = nextPos+24;
		col = c+8;
		row = l-16;
		if(col >= width) {
			col=0;
			row = l;
			pos = row*width*3;
		}
	}

	
	/**
	 * iRgb form of convert211VerticalToRGB with packed pixels.
	 */
	private void convert211IntVerticalToOneRGB() throws Exception {
		int	i, j, y1;
		int red, green, blue, cB=0, cR=0;
		boolean next = false;
		int disp = 0;
		i = 0;
		int nextPos = pos;
		int p = nextPos;
		int c = col;
		int l = row;
		int[] in = c00;
		
		int n = 1;
		for(n=1;n<3;n++) {
			next = false;
			for(j=0;j<64;j++) {
				if (p < maxSize && c < width) {
					y1 = in[j] + 128;
					cR = c10[disp]; 
					cB = c20[disp];

					red = limitColor(y1+((91881 * cB + 32768) >> 16));
					green = limitColor(y1-((22554 * cR + 46802 * cB + 32768) >> 16));
					blue = limitColor(y1+((116130 * cR + 32768) >> 16));
					iRgb[p] = (red << 16) | (green << 8) | (blue);
				}
				disp++;
				if (i < 7) {
					i++;
					c++;
					p++;
				} else {
					i= 0;
					c-=7;
					l++;
					p += rowWidth;
					next=!next;
					if(next) {
						disp -= 8;
					}
				}
			}
			if(n==1) 
				in = c01;
			
			if(c > colWidth) 
				break;
		}
		pos = nextPos+8;
		col = c+8;
		row = l-16;
		if(col >= width) {
			col=0;
			row = l;
			pos = row*width;
		}
	}

	/**
	 * Converts a 2:1:1 horizontal MCU: luma c00 and c01 side by side under one chroma block.
	 * prepareCoefficients first turns each chroma sample into an even-pixel value (c10, c20) and
	 * an odd-pixel value (c11, c21). Each chroma row holds 8 samples: the left block reads samples
	 * 0..3 and the right block 4..7.
	 */
	private void convert211ToRGB() throws Exception {
		int[] in = c00;
		int disp = 0, cr = 0, cb = 0, idx = 0;
		final int nextPos = pos;
		int p = nextPos, c = col, r = row;
		final int[] c10 = this.c10;
		final int[] c11 = this.c11;
		final int[] c20 = this.c20;
		final int[] c21 = this.c21;

		prepareCoefficients(c, p);
		boolean next;
		idx = 0;
		for (int n = 1; n < 3; n++) {
			next = true;
			for (int i = 0; i < 64; i++) {
				if (p < maxSize && c < width) {
					int y = in[i] + 128;

					if (next) {
						cr = c10[disp];
						cb = c20[disp];
					} else {
						cr = c11[disp];
						cb = c21[disp];
					}

					convertToRGB(p, y, cr, cb);
				}

				// Even pixels read the even-pixel arrays; after each odd pixel the chroma index
				// moves to the next sample.
				next = !next;
				if (next)
					disp++;

				if (idx < 7) {
					p++;
					c++;
					idx++;
				} else {
					c -= 7;
					r++;
					p += rowWidth;
					idx = 0;
					// At the end of a row disp has moved 4 samples; adding 4 more skips the other
					// block's half and lands on the next chroma row.
					disp += 4;
				}
			}
			r -= 8;
			c += 8;
			// The right block starts at sample 4 of chroma row 0.
			disp = 4;
			p = nextPos + (n << 3);
			// The right block is drawn only when its start column is no greater than colWidth.
			if (c <= colWidth) {
				in = c01;
			} else {
				break;
			}
		}

		pos = p;
		col = c;
		row = r;
		// At the right edge the cursor wraps to column 0 of the next block row.
		if (c >= width) {
			col = 0;
			row = r + 8;
			pos = row * width;
		}
	}

	/**
	 * Turns the raw chroma of one MCU into per-pixel values, weighting each sample 3:1 with a
	 * horizontal neighbour: even pixels blend with the left sample and odd pixels with the right.
	 * It also redraws the previous MCU's last column, whose right neighbour is known only now, and
	 * saves this MCU's last column for the next call.
	 */
	private void prepareCoefficients(int pCol, int pPos) throws Exception {
		int idx = 0;
		// isLst is true when this strip reaches the right edge. lCol is the last chroma column
		// that still has pixels; for example, width 31 and pCol 16 give (16 >> 1) - 1 = 7.
		final boolean isLst = pCol + 16 >= width;
		final int lCol = ((width - pCol + 1) >> 1) - 1, len = reds.length;
		final int[] c10 = this.c10;
		final int[] c11 = this.c11;
		final int[] c20 = this.c20;
		final int[] c21 = this.c21;
		final int[] antCr = this.antCr;
		final int[] antCb = this.antCb;
		final int[] antY = this.antY;
		int crAnt = c10[0], cbAnt = c20[0], y, cr, cb;

		// Sample 63 has no right neighbour in this block, so its odd-pixel value is the raw
		// sample, copied before the loop and the final step change c10[63].
		c11[63] = c10[63];
		c21[63] = c20[63];

		// Redraws column pPos - 1 of each of the 8 rows, now blending the saved sample with this
		// MCU's first sample: (3 * saved + first + 2) >> 2.
		if (pCol > 0) {
			for (int i = 0; i < 8; i++) {
				y = antY[i] + 128;
				cr = (antCr[i] * 3 + c10[8 * i] + 2) >> 2;
				cb = (antCb[i] * 3 + c20[8 * i] + 2) >> 2;
				final int n = pPos - 1 + i * width;
				if (n < len) {
					convertToRGB(n, y, cr, cb);
				}
			}
		}

		for (int i = 0; i < 63; i++) {
			cr = c10[i];
			cb = c20[i];
			// crAnt holds the unfiltered previous sample, so in-place filtering never feeds
			// filtered values forward.
			if (idx > 0) {
				c10[i] = (3 * cr + crAnt + 1) >> 2;
				c20[i] = (3 * cb + cbAnt + 1) >> 2;
				// At the last sample of a row, the raw chroma and the luma at column 7 of c01 are
				// saved for the next MCU's redraw.
				if (idx == 7) {
					antY[i >> 3] = c01[i];
					antCr[i >> 3] = cr;
					antCb[i >> 3] = cb;
				}
			} else if (pCol > 0) {
				c10[i] = (3 * cr + antCr[i >> 3] + 1) >> 2;
				c20[i] = (3 * cb + antCb[i >> 3] + 1) >> 2;
			}

			// c10[i + 1] is not yet overwritten, so the odd value blends two raw samples. Rounding
			// adds 2 here and 1 for even values.
			c11[i] = (3 * cr + c10[i + 1] + 2) >> 2;
			c21[i] = (3 * cb + c20[i + 1] + 2) >> 2;

			// The last sample that still has image pixels gets no right neighbour at the image
			// edge.
			if (isLst && idx == lCol) {
				c11[i] = cr;
				c21[i] = cb;
			}
			// The last sample of each row has no right neighbour inside the block; the next MCU
			// redraws that pixel.
			if (idx > 6) {
				c11[i] = cr;
				c21[i] = cb;
				idx = 0;
			} else {
				idx++;
			}

			crAnt = cr;
			cbAnt = cb;
		}

		// Sample 63 is finished outside the loop, because its right neighbour would be index 64.
		antCr[7] = c10[63];
		antCb[7] = c20[63];
		antY[7] = c01[63];
		c10[63] = (3 * c10[63] + crAnt + 1) >> 2;
		c20[63] = (3 * c20[63] + cbAnt + 1) >> 2;
	}

	/**
	 * Byte-vector form of convert211ToRGB: three bytes per pixel, with rows advancing rowWidth *
	 * 3.
	 */
	private void convert211ToOneRGB() throws Exception {
		int[] in = c00;
		int disp = 0, cr = 0, cb = 0, idx = 0, y, r2, g, b;
		final int nextPos = pos;
		int p = nextPos, c = col, r = row;
		final int[] c10 = this.c10;
		final int[] c11 = this.c11;
		final int[] c20 = this.c20;
		final int[] c21 = this.c21;
		final byte[] rgb = this.rgb;

		prepareCoefficientsOne(c, p);
		boolean next;
		idx = 0;
		for (int n = 1; n < 3; n++) {
			next = true;
			for (int i = 0; i < 64; i++) {
				if (p < maxSize && c < width) {
					y = in[i] + 128;

					if (next) {
						cr = c10[disp];
						cb = c20[disp];
					} else {
						cr = c11[disp];
						cb = c21[disp];
					}

					// 16.16 fixed-point colour conversion
					r2 = y + ((91881 * cb + 32768) >> 16);
					r2 = limitColor(r2);

					g = y - ((22554 * cr + 46802 * cb + 32768) >> 16);
					g = limitColor(g);

					b = y + ((116130 * cr + 32768) >> 16);
					b = limitColor(b);

					rgb[p] = (byte) r2;
					rgb[p + 1] = (byte) g;
					rgb[p + 2] = (byte) b;
				}

				next = !next;
				if (next)
					disp++;

				if (idx < 7) {
					p += 3;
					c++;
					idx++;
				} else {
					c -= 7;
					r++;
					p += rowWidth * 3;
					idx = 0;
					disp += 4;
				}
			}
			r -= 8;
			c += 8;
			disp = 4;
			p = nextPos + n * 3 * 8;
			if (c <= colWidth) {
				in = c01;
			} else {
				break;
			}
		}

		pos = p;
		col = c;
		row = r;
		if (c >= width) {
			col = 0;
			row = r + 8;
			pos = row * width * 3;
		}
	}

	/**
	 * Byte-vector form of prepareCoefficients. The redrawn pixel is three bytes back, at pPos - 3,
	 * and rows are width * 3 apart.
	 */
	private void prepareCoefficientsOne(int pCol, int pPos) throws Exception {
		int idx = 0;
		final boolean isLst = pCol + 16 >= width;
		final int lCol = ((width - pCol + 1) >> 1) - 1, len = rgb.length;
		final int[] c10 = this.c10;
		final int[] c11 = this.c11;
		final int[] c20 = this.c20;
		final int[] c21 = this.c21;
		final int[] antCr = this.antCr;
		final int[] antCb = this.antCb;
		final int[] antY = this.antY;
		final byte[] rgb = this.rgb;
		int crAnt = c10[0], cbAnt = c20[0], y, cr, cb, r, g, b;

		c11[63] = c10[63];
		c21[63] = c20[63];

		if (pCol > 0) {
			for (int i = 0; i < 8; i++) {
				y = antY[i] + 128;
				cr = (antCr[i] * 3 + c10[8 * i] + 2) >> 2;
				cb = (antCb[i] * 3 + c20[8 * i] + 2) >> 2;
				r = y + ((91881 * cb + 32768) >> 16);
				r = limitColor(r);
				g = y - ((22554 * cr + 46802 * cb + 32768) >> 16);
				g = limitColor(g);
				b = y + ((116130 * cr + 32768) >> 16);
				b = limitColor(b);
				final int n = pPos - 3 + i * width * 3;
				if (n < len) {
					rgb[n] = (byte) r;
					rgb[n + 1] = (byte) g;
					rgb[n + 2] = (byte) b;
				}
			}
		}

		for (int i = 0; i < 63; i++) {
			cr = c10[i];
			cb = c20[i];
			if (idx > 0) {
				c10[i] = (3 * cr + crAnt + 1) >> 2;
				c20[i] = (3 * cb + cbAnt + 1) >> 2;
				if (idx == 7) {
					antY[i >> 3] = c01[i];
					antCr[i >> 3] = cr;
					antCb[i >> 3] = cb;
				}
			} else if (pCol > 0) {
				c10[i] = (3 * cr + antCr[i >> 3] + 1) >> 2;
				c20[i] = (3 * cb + antCb[i >> 3] + 1) >> 2;
			}

			c11[i] = (3 * cr + c10[i + 1] + 2) >> 2;
			c21[i] = (3 * cb + c20[i + 1] + 2) >> 2;

			if (isLst && idx == lCol) {
				c11[i] = cr;
				c21[i] = cb;
			}
			if (idx > 6) {
				c11[i] = cr;
				c21[i] = cb;
				idx = 0;
			} else {
				idx++;
			}

			crAnt = cr;
			cbAnt = cb;
		}

		antCr[7] = c10[63];
		antCb[7] = c20[63];
		antY[7] = c01[63];
		c10[63] = (3 * c10[63] + crAnt + 1) >> 2;
		c20[63] = (3 * c20[63] + cbAnt + 1) >> 2;
	}

	/**
	 * iRgb form of convert211ToRGB, built on prepareCoefficientsIntToOne.
	 */
	private void convert211IntToOneRGB() throws Exception {
		int[] in = c00;
		int disp = 0, cr = 0, cb = 0, idx = 0, y;
		final int nextPos = pos;
		int p = nextPos, c = col, r = row;
		final int[] c10 = this.c10;
		final int[] c11 = this.c11;
		final int[] c20 = this.c20;
		final int[] c21 = this.c21;

		prepareCoefficientsIntToOne(c, p);
		boolean next;
		idx = 0;
		for (int n = 1; n < 3; n++) {
			next = true;
			for (int i = 0; i < 64; i++) {
				if (p < maxSize && c < width) {
					y = in[i] + 128;

					if (next) {
						cr = c10[disp];
						cb = c20[disp];
					} else {
						cr = c11[disp];
						cb = c21[disp];
					}

					convertIntToOneRGB(p, y, cr, cb, iRgb);
				}

				next = !next;
				if (next)
					disp++;

				if (idx < 7) {
					p++;
					c++;
					idx++;
				} else {
					c -= 7;
					r++;
					p += rowWidth;
					idx = 0;
					disp += 4;
				}
			}
			r -= 8;
			c += 8;
			disp = 4;
			p = nextPos + (n << 3);
			if (c <= colWidth) {
				in = c01;
			} else {
				break;
			}
		}

		pos = p;
		col = c;
		row = r;
		if (c >= width) {
			col = 0;
			row = r + 8;
			pos = row * width;
		}
	}

	/**
	 * iRgb form of prepareCoefficients; the redrawn pixels are packed through convertIntToOneRGB.
	 */
	private void prepareCoefficientsIntToOne(int pCol, int pPos) throws Exception {
		int idx = 0;
		final boolean isLst = pCol + 16 >= width;
		final int lCol = ((width - pCol + 1) >> 1) - 1, len = iRgb.length;
		final int[] c10 = this.c10;
		final int[] c11 = this.c11;
		final int[] c20 = this.c20;
		final int[] c21 = this.c21;
		final int[] antCr = this.antCr;
		final int[] antCb = this.antCb;
		final int[] antY = this.antY;
		int crAnt = c10[0], cbAnt = c20[0], y, cr, cb;

		c11[63] = c10[63];
		c21[63] = c20[63];

		if (pCol > 0) {
			for (int i = 0; i < 8; i++) {
				y = antY[i] + 128;
				cr = (antCr[i] * 3 + c10[8 * i] + 2) >> 2;
				cb = (antCb[i] * 3 + c20[8 * i] + 2) >> 2;
				final int n = pPos - 1 + i * width;
				if (n < len) {
					convertIntToOneRGB(n, y, cr, cb, iRgb);
				}
			}
		}

		for (int i = 0; i < 63; i++) {
			cr = c10[i];
			cb = c20[i];
			if (idx > 0) {
				c10[i] = (3 * cr + crAnt + 1) >> 2;
				c20[i] = (3 * cb + cbAnt + 1) >> 2;
				if (idx == 7) {
					antY[i >> 3] = c01[i];
					antCr[i >> 3] = cr;
					antCb[i >> 3] = cb;
				}
			} else if (pCol > 0) {
				c10[i] = (3 * cr + antCr[i >> 3] + 1) >> 2;
				c20[i] = (3 * cb + antCb[i >> 3] + 1) >> 2;
			}

			c11[i] = (3 * cr + c10[i + 1] + 2) >> 2;
			c21[i] = (3 * cb + c20[i + 1] + 2) >> 2;

			if (isLst && idx == lCol) {
				c11[i] = cr;
				c21[i] = cb;
			}
			if (idx > 6) {
				c11[i] = cr;
				c21[i] = cb;
				idx = 0;
			} else {
				idx++;
			}

			crAnt = cr;
			cbAnt = cb;
		}

		antCr[7] = c10[63];
		antCb[7] = c20[63];
		antY[7] = c01[63];
		c10[63] = (3 * c10[63] + crAnt + 1) >> 2;
		c20[63] = (3 * c20[63] + cbAnt + 1) >> 2;
	}

	/**
	 * Converts one 16x8 strip of a 4:2:2 MCU from luma pY0 and pY1 and the chroma arrays passed
	 * in; pCr1 and pCb1 are overwritten with the odd-pixel values. It leaves pos 8 rows down and
	 * 16 columns right, so convert422ToRGB can step back for the next strip.
	 */
	private void convert211ToRGB(int[] pY0, int[] pY1, int[] pCr0, int[] pCr1, int[] pCb0, int[] pCb1, boolean first) throws Exception {
		int[] in = pY0;
		int disp = 0, cr = 0, cb = 0, idx = 0;
		final int nextPos = pos;
		int p = nextPos, c = col, r = row;

		prepareCoefficients(c, p, pY0, pY1, pCr0, pCr1, pCb0, pCb1, first);
		boolean next;
		idx = 0;
		for (int n = 1; n < 3; n++) {
			next = true;
			for (int i = 0; i < 64; i++) {
				if (p < maxSize && c < width) {
					int y = in[i] + 128;

					if (next) {
						cr = pCr0[disp];
						cb = pCb0[disp];
					} else {
						cr = pCr1[disp];
						cb = pCb1[disp];
					}

					int r2 = y + ((91881 * cb + 32768) >> 16);
					r2 = limitColor(r2);

					int g = y - ((22554 * cr + 46802 * cb + 32768) >> 16);
					g = limitColor(g);

					int b = y + ((116130 * cr + 32768) >> 16);
					b = limitColor(b);

					reds[p] = (byte) r2;
					greens[p] = (byte) g;
					blues[p] = (byte) b;
				}

				next = !next;
				if (next)
					disp++;

				if (idx < 7) {
					p++;
					c++;
					idx++;
				} else {
					c -= 7;
					r++;
					p += rowWidth;
					idx = 0;
					disp += 4;
				}
			}
			r -= 8;
			c += 8;
			disp = 4;
			p = nextPos + (n << 3);
			// If the right luma block lies past the image it is not drawn, but col and p still
			// move as though it were.
			if (c < width || n != 1) {
				in = pY1;
			} else {
				c += 8;
				p += 8;
				break;
			}
		}

		// pos ends one block row (eight image rows) below the strip's start, 16 columns to the
		// right.
		pos = p + widthPer8;
		col = c;
		row = r + 8;
	}

	/**
	 * Same interpolation as prepareCoefficients, on the arrays passed in. first selects antY,
	 * antCr and antCb for the upper strip; otherwise the second set is used, so each strip keeps
	 * its own left-neighbour column.
	 */
	private void prepareCoefficients(int pCol, int pPos, int[] pY0, int[] pY1, int[] pCr0, int[] pCr1, int[] pCb0, int[] pCb1, boolean first) throws Exception {
		int idx = 0;
		final boolean isLst = pCol + 16 >= width;
		final int lCol = ((width - pCol + 1) >> 1) - 1, len = reds.length;
		int[] antCr = antY2;
		int[] antCb = antCr2;
		int[] antY = antCb2;
		if (first) {
			antY = this.antY;
			antCr = this.antCr;
			antCb = this.antCb;
		}
		int crAnt = pCr0[0], cbAnt = pCb0[0], y, cr, cb;

		pCr1[63] = pCr0[63];
		pCb1[63] = pCb0[63];

		if (pCol > 0) {
			for (int i = 0; i < 8; i++) {
				y = antY[i] + 128;
				cr = (antCr[i] * 3 + pCr0[8 * i] + 2) >> 2;
				cb = (antCb[i] * 3 + pCb0[8 * i] + 2) >> 2;
				final int n = pPos - 1 + i * width;
				if (n < len) {
					final int red = y + ((91881 * cb + 32768) >> 16);
					final int red2 = limitColor(red);
					final int g = y - ((22554 * cr + 46802 * cb + 32768) >> 16);
					final int green2 = limitColor(g);
					final int b = y + ((116130 * cr + 32768) >> 16);
					final int blue2 = limitColor(b);
					reds[n] = (byte) red2;
					greens[n] = (byte) green2;
					blues[n] = (byte) blue2;
				}
			}
		}

		for (int i = 0; i < 63; i++) {
			cr = pCr0[i];
			cb = pCb0[i];
			if (idx > 0) {
				pCr0[i] = (3 * cr + crAnt + 1) >> 2;
				pCb0[i] = (3 * cb + cbAnt + 1) >> 2;
				if (idx == 7) {
					antY[i >> 3] = pY1[i];
					antCr[i >> 3] = cr;
					antCb[i >> 3] = cb;
				}
			} else if (pCol > 0) {
				pCr0[i] = (3 * cr + antCr[i >> 3] + 1) >> 2;
				pCb0[i] = (3 * cb + antCb[i >> 3] + 1) >> 2;
			}

			pCr1[i] = (3 * cr + pCr0[i + 1] + 2) >> 2;
			pCb1[i] = (3 * cb + pCb0[i + 1] + 2) >> 2;

			if (isLst && idx == lCol) {
				pCr1[i] = cr;
				pCb1[i] = cb;
			}
			if (idx > 6) {
				pCr1[i] = cr;
				pCb1[i] = cb;
				idx = 0;
			} else {
				idx++;
			}

			crAnt = cr;
			cbAnt = cb;
		}

		antCr[7] = pCr0[63];
		antCb[7] = pCb0[63];
		antY[7] = pY1[63];
		pCr0[63] = (3 * pCr0[63] + crAnt + 1) >> 2;
		pCb0[63] = (3 * pCb0[63] + cbAnt + 1) >> 2;
	}

	/**
	 * iRgb form of the seven-argument convert211ToRGB, clamping each channel inline.
	 */
	private void convert211IntToOneRGB(int[] pY0, int[] pY1, int[] pCr0, int[] pCr1, int[] pCb0, int[] pCb1, boolean first) throws Exception {
		int[] in = pY0;
		int disp = 0, cr = 0, cb = 0, idx = 0;
		final int nextPos = pos;
		int p = nextPos, c = col, r = row;

		prepareCoefficientsIntToOne(c, p, pY0, pY1, pCr0, pCr1, pCb0, pCb1, first);
		boolean next;
		idx = 0;
		for (int n = 1; n < 3; n++) {
			next = true;
			for (int i = 0; i < 64; i++) {
				if (p < maxSize && c < width) {
					int y = in[i] + 128;

					if (next) {
						cr = pCr0[disp];
						cb = pCb0[disp];
					} else {
						cr = pCr1[disp];
						cb = pCb1[disp];
					}

					int r2 = y + ((91881 * cb + 32768) >> 16);

					// Limit the values to the valid range
					if (r2 < 0)
						r2 = 0;
					else if (r2 > 255)
						r2 = 255;

					int g = y - ((22554 * cr + 46802 * cb + 32768) >> 16);

					// Limit the values to the valid range
					if (g < 0)
						g = 0;
					else if (g > 255)
						g = 255;

					int b = y + ((116130 * cr + 32768) >> 16);

					// Limit the values to the valid range
					if (b < 0)
						b = 0;
					else if (b > 255)
						b = 255;

					iRgb[p] = (r2 << 16) | (g << 8) | b;
				}

				next = !next;
				if (next)
					disp++;

				if (idx < 7) {
					p++;
					c++;
					idx++;
				} else {
					c -= 7;
					r++;
					p += rowWidth;
					idx = 0;
					disp += 4;
				}
			}
			r -= 8;
			c += 8;
			disp = 4;
			p = nextPos + (n << 3);
			if (c < width || n != 1) {
				in = pY1;
			} else {
				c += 8;
				p += 8;
				break;
			}
		}

		pos = p + widthPer8;
		col = c;
		row = r + 8;
	}

    /**
     * iRgb form of the nine-argument prepareCoefficients; the redrawn pixels are packed inline.
     */
    private void prepareCoefficientsIntToOne(final int pCol, final int pPos, final int[] pY0, final int[] pY1, final int[] pCr0, final int[] pCr1,
    		final int[] pCb0, final int[] pCb1, final boolean first) throws Exception {
        final boolean isLst = pCol + 16 >= this.width;
        final int lCol = (this.width - pCol + 1 >> 1) - 1;
        final int len = this.iRgb.length;
        int[] antCr = this.antY2;
        int[] antCb = this.antCr2;
        int[] antY = this.antCb2;
        if (first) {
            antY = this.antY;
            antCr = this.antCr;
            antCb = this.antCb;
        }
        int crAnt = pCr0[0];
        int cbAnt = pCb0[0];
        pCr1[63] = pCr0[63];
        pCb1[63] = pCb0[63];
        if (pCol > 0) {
            for (int k = 0; k < 8; k++) {
                final int y = antY[k] + 128;
                final int cOfsCr = (antCr[k] * 3 + pCr0[k * 8] + 2) >> 2;
                final int cOfsCb = (antCb[k] * 3 + pCb0[k * 8] + 2) >> 2;
                int red = y + (91881 * cOfsCb + 32768 >> 16);
                if (red < 0) {
                    red = 0;
                }
                else if (red > 255) {
                    red = 255;
                }
                int green = y - (22554 * cOfsCr + 46802 * cOfsCb + 32768 >> 16);
                if (green < 0) {
                    green = 0;
                }
                else if (green > 255) {
                    green = 255;
                }
                int blue = y + (116130 * cOfsCr + 32768 >> 16);
                if (blue < 0) {
                    blue = 0;
                }
                else if (blue > 255) {
                    blue = 255;
                }
                final int j = pPos - 1 + k * this.width;
                if (j < len) {
                    this.iRgb[j] = (red << 16) | (green << 8) | blue;
                }
            }
        }
        int idx = 0;
        for (int i = 0; i < 63; ++i) {
            final int cr = pCr0[i];
            final int cb = pCb0[i];
            if (idx > 0) {
                pCr0[i] = (cr * 3 + crAnt + 1 >> 2);
                pCb0[i] = (cb * 3 + cbAnt + 1 >> 2);
                if (idx == 7) {
                    antY[i >> 3] = pY1[i];
                    antCr[i >> 3] = cr;
                    antCb[i >> 3] = cb;
                }
            }
            else if (pCol > 0) {
                pCr0[i] = (cr * 3 + antCr[i >> 3] + 1 >> 2);
                pCb0[i] = (cb * 3 + antCb[i >> 3] + 1 >> 2);
            }
            pCr1[i] = (cr * 3 + pCr0[i + 1] + 2 >> 2);
            pCb1[i] = (cb * 3 + pCb0[i + 1] + 2 >> 2);
            if (isLst && idx == lCol) {
                pCr1[i] = cr;
                pCb1[i] = cb;
            }
            if (idx > 6) {
                pCr1[i] = cr;
                pCb1[i] = cb;
                idx = 0;
            }
            else {
                ++idx;
            }
            crAnt = cr;
            cbAnt = cb;
        }
        antCr[7] = pCr0[63];
        antCb[7] = pCb0[63];
        antY[7] = pY1[63];
        pCr0[63] = (pCr0[63] * 3 + crAnt + 1 >> 2);
        pCb0[63] = (pCb0[63] * 3 + cbAnt + 1 >> 2);
    }

    /**
     * Byte-vector form of the seven-argument convert211ToRGB; pos ends eight rows down with three
     * bytes per pixel.
     */
    private void convert211ToOneRGB(final int[] pY0, final int[] pY1, final int[] pCr0, final int[] pCr1,
    		final int[] pCb0, final int[] pCb1, final boolean first) throws Exception {
        int[] in = pY0;
        int disp = 0;
        int cOfsCr = 0;
        int cOfsCb = 0;
        final int nextPos = this.pos;
        int p = nextPos;
        int c = this.col;
        int r = this.row;
        this.prepareCoefficientsOne(c, p, pY0, pY1, pCr0, pCr1, pCb0, pCb1, first);
        int idx = 0;
        for (int n = 1; n < 3; ++n) {
            boolean next = true;
            for (int i = 0; i < 64; ++i) {
                if (p < this.maxSize && c < this.width) {
                    final int y = in[i] + 128;
                    if (next) {
                        cOfsCr = pCr0[disp];
                        cOfsCb = pCb0[disp];
                    }
                    else {
                        cOfsCr = pCr1[disp];
                        cOfsCb = pCb1[disp];
                    }
                    final int red = this.limitColor(y + (91881 * cOfsCb + 32768 >> 16));
                    final int green = this.limitColor(y - (22554 * cOfsCr + 46802 * cOfsCb + 32768 >> 16));
                    final int blue = this.limitColor(y + (116130 * cOfsCr + 32768 >> 16));
                    this.rgb[p] = (byte)red;
                    this.rgb[p + 1] = (byte)green;
                    this.rgb[p + 2] = (byte)blue;
                }
                next = !next;
                if (next) {
                    ++disp;
                }
                if (idx < 7) {
                    ++idx;
                    ++c;
                    p += 3;
                }
                else {
                    idx = 0;
                    c -= 7;
                    ++r;
                    p += this.rowWidth * 3;
                    disp += 4;
                }
            }
            disp = 4;
            r -= 8;
            c += 8;
            p = nextPos + 24;
            in = pY1;
            if (c >= this.width && n == 1) {
                c += 8;
                break;
            }
        }
        this.pos = p + this.widthPer8 * 3;
        this.col = c;
        this.row = r + 8;
    }

    /**
     * Byte-vector form of the nine-argument prepareCoefficients; redrawn pixels are three bytes
     * back and rows are width * 3 apart.
     */
    private void prepareCoefficientsOne(final int pCol, final int pPos, final int[] pY0, final int[] pY1, final int[] pCr0, final int[] pCr1,
    		final int[] pCb0, final int[] pCb1, final boolean first) throws Exception {
        final boolean isLst = pCol + 16 >= this.width;
        final int lCol = (this.width - pCol + 1 >> 1) - 1;
        final int len = this.rgb.length;
        int[] antCr = this.antY2;
        int[] antCb = this.antCr2;
        int[] antY = this.antCb2;
        if (first) {
            antY = this.antY;
            antCr = this.antCr;
            antCb = this.antCb;
        }
        int itPos = 0;
        int crAnt = pCr0[0];
        int cbAnt = pCb0[0];
        pCr1[63] = pCr0[63];
        pCb1[63] = pCb0[63];
        if (pCol > 0) {
            for (int k = 0; k < 8; k++) {
                final int y = antY[k] + 128;
                final int cOfsCr = (antCr[k] * 3 + pCr0[k * 8] + 2) >> 2;
                final int cOfsCb = (antCb[k] * 3 + pCb0[k * 8] + 2) >> 2;
                final int red = this.limitColor(y + (91881 * cOfsCb + 32768 >> 16));
                final int green = this.limitColor(y - (22554 * cOfsCr + 46802 * cOfsCb + 32768 >> 16));
                final int blue = this.limitColor(y + (116130 * cOfsCr + 32768 >> 16));
                final int j = pPos - 3 + k * (this.width * 3);
                if (j < len) {
                    this.rgb[j] = (byte)red;
                    this.rgb[j + 1] = (byte)green;
                    this.rgb[j + 2] = (byte)blue;
                }
            }
        }
        for (int i = 0; i < 63; ++i) {
            final int cr = pCr0[i];
            final int cb = pCb0[i];
            if (itPos > 0) {
                pCr0[i] = (cr * 3 + crAnt + 1 >> 2);
                pCb0[i] = (cb * 3 + cbAnt + 1 >> 2);
                if (itPos == 7) {
                    antY[i >> 3] = pY1[i];
                    antCr[i >> 3] = cr;
                    antCb[i >> 3] = cb;
                }
            }
            else if (pCol > 0) {
                pCr0[i] = (cr * 3 + antCr[i >> 3] + 1 >> 2);
                pCb0[i] = (cb * 3 + antCb[i >> 3] + 1 >> 2);
            }
            // pCr0[i + 1] is still unfiltered here, since it is overwritten only in the next
            // step, and crAnt holds the unfiltered previous sample. The offsets +1 and +2 round
            // differently: 3*8+2 gives 27>>2 = 6 but 28>>2 = 7.
            pCr1[i] = (cr * 3 + pCr0[i + 1] + 2 >> 2);
            pCb1[i] = (cb * 3 + pCb0[i + 1] + 2 >> 2);
            if (isLst && itPos == lCol) {
                pCr1[i] = cr;
                pCb1[i] = cb;
            }
            if (itPos > 6) {
                pCr1[i] = cr;
                pCb1[i] = cb;
                itPos = 0;
            }
            else {
                ++itPos;
            }
            crAnt = cr;
            cbAnt = cb;
        }
        antCr[7] = pCr0[63];
        antCb[7] = pCb0[63];
        antY[7] = pY1[63];
        pCr0[63] = (pCr0[63] * 3 + crAnt + 1 >> 2);
        pCb0[63] = (pCb0[63] * 3 + cbAnt + 1 >> 2);
    }

    /**
     * Converts a 4:2:2 MCU as two 16x8 strips: c00 and c01 with chroma c10 on top, and c02 and c03
     * with chroma c11 below, while c12, c13, c22 and c23 take the odd-pixel values. For an MCU at
     * column c0 and row r0, the steps back put the second strip at c0, row r0 + 8. The cursor then
     * moves to (c0 + 16, r0), or at the edge to the start of row r0 + 16.
     */
    private void convert422ToRGB() throws Exception {
        final int nextPos = this.pos;
        this.convert211ToRGB(this.c00, this.c01, this.c10, this.c12, this.c20, this.c22, true);
        this.col -= 16;
        this.pos -= 16;
        this.convert211ToRGB(this.c02, this.c03, this.c11, this.c13, this.c21, this.c23, false);
        if (this.col <= this.colWidth) {
            this.row -= 16;
            this.pos = nextPos + 16;
        }
        else {
            this.col = 0;
            this.pos = this.row * this.width;
        }
    }

    /**
     * Byte-vector form of convert422ToRGB; the step back is 24 bytes for 8 pixels and the next MCU
     * is 48 bytes on.
     */
    private void convert422ToOneRGB() throws Exception {
        final int nextPos = this.pos;
        this.convert211ToOneRGB(this.c00, this.c01, this.c10, this.c12, this.c20, this.c22, true);
        this.col -= 16;
        this.pos -= 24;
        this.convert211ToOneRGB(this.c02, this.c03, this.c11, this.c13, this.c21, this.c23, false);
        if (this.col <= this.colWidth) {
            this.row -= 16;
            this.pos = nextPos + 48;
        }
        else {
            this.col = 0;
            this.pos = this.row * this.width * 3;
        }
    }

    /**
     * iRgb form of convert422ToRGB.
     */
    private void convert422IntToOneRGB() throws Exception {
        final int nextPos = this.pos;
        this.convert211IntToOneRGB(this.c00, this.c01, this.c10, this.c12, this.c20, this.c22, true);
        this.col -= 16;
        this.pos -= 16;
        this.convert211IntToOneRGB(this.c02, this.c03, this.c11, this.c13, this.c21, this.c23, false);
        if (this.col <= this.colWidth) {
            this.row -= 16;
            this.pos = nextPos + 16;
        }
        else {
            this.col = 0;
            this.pos = this.row * this.width;
        }
    }

    /**
     * Converts a 4:2:2 vertical MCU of four luma blocks in a 2x2 layout: c00 and c01 on top, c02
     * and c03 below. Chroma c10/c20 covers the left column and c11/c21 the right. Each chroma row
     * serves two image rows, and the lower blocks continue at chroma row 4 (disp 32).
     */
    private void convert422VerticalToRGB() throws Exception {
        int disp = 0;
        int cr = 0;
        int cb = 0;
        int idx = 0;
        final int nextPos = this.pos;
        int nextPos2 = 0;
        int p = nextPos;
        int c = this.col;
        int l = this.row;
        this.inp = this.c00;
        this.inpCr = this.c10;
        this.inpCb = this.c20;
        for (int n = 1; n < 5; ++n) {
            boolean next = false;
            for (int k = 0; k < 64; ++k) {
                if (p < this.maxSize && c < this.width) {
                    final int y = this.inp[k] + 128;
                    cr = this.inpCr[disp];
                    cb = this.inpCb[disp];
                    final int red = this.limitColor(y + (91881 * cb + 32768 >> 16));
                    final int green = this.limitColor(y - (22554 * cr + 46802 * cb + 32768 >> 16));
                    final int blue = this.limitColor(y + (116130 * cr + 32768 >> 16));
                    this.reds[p] = (byte)red;
                    this.greens[p] = (byte)green;
                    this.blues[p] = (byte)blue;
                }
                ++disp;
                if (idx < 7) {
                    ++idx;
                    ++c;
                    ++p;
                }
                else {
                    idx = 0;
                    c -= 7;
                    ++l;
                    p += this.rowWidth;
                    next = !next;
                    if (next) {
                        disp -= 8;
                    }
                }
            }
            // After the top-left block the walk moves right and back up 8 rows for c01, restarting
            // the chroma index on the right chroma block.
            if (n == 1) {
                c += 8;
                if (c > this.colWidth) {
                    // no right-hand block: go on with the lower left one
                    n = 2;
                    c -= 8;
                    nextPos2 = p;
                    this.inp = this.c02;
                    this.inpCr = this.c10;
                    this.inpCb = this.c20;
                    continue;
                }
                p = nextPos + 8;
                l -= 8;
                disp = 0;
                this.inp = this.c01;
                this.inpCr = this.c11;
                this.inpCb = this.c21;
            }
            else if (n == 2) {
                c -= 8;
                p -= 8;
                nextPos2 = p;
                this.inp = this.c02;
                this.inpCr = this.c10;
                this.inpCb = this.c20;
            }
            else if (n == 3) {
                disp = 32;
                l -= 8;
                c += 8;
                p = nextPos2 + 8;
                this.inp = this.c03;
                this.inpCr = this.c11;
                this.inpCb = this.c21;
            }
            if (c > this.colWidth) {
                l += 8;
                break;
            }
        }
        this.row = l;
        // Moves one MCU right and back up 16 rows, or wraps to the next 16-row band at the right
        // edge.
        if (c < this.colWidth) {
            this.row -= 16;
            this.col = c + 8;
            this.pos = nextPos + 16;
        }
        else {
            this.col = 0;
            this.pos = this.row * this.width;
        }
    }

    /**
     * Byte-vector form of convert422VerticalToRGB, with every horizontal step tripled.
     */
    private void convert422VerticalToOneRGB() throws Exception {
        int disp = 0;
        int cOfsCr = 0;
        int cOfsCb = 0;
        int idx = 0;
        final int nextPos = this.pos;
        int nextPos2 = 0;
        int p = nextPos;
        int c = this.col;
        int l = this.row;
        this.inp = this.c00;
        this.inpCr = this.c10;
        this.inpCb = this.c20;
        for (int n = 1; n < 5; ++n) {
            boolean next = false;
            for (int z = 0; z < 64; ++z) {
                if (p < this.maxSize && c < this.width) {
                    final int y = this.inp[z] + 128;
                    cOfsCr = this.inpCr[disp];
                    cOfsCb = this.inpCb[disp];
                    final int red = this.limitColor(y + (91881 * cOfsCb + 32768 >> 16));
                    final int green = this.limitColor(y - (22554 * cOfsCr + 46802 * cOfsCb + 32768 >> 16));
                    final int blue = this.limitColor(y + (116130 * cOfsCr + 32768 >> 16));
                    this.rgb[p] = (byte)red;
                    this.rgb[p + 1] = (byte)green;
                    this.rgb[p + 2] = (byte)blue;
                }
                ++disp;
                if (idx < 7) {
                    ++idx;
                    ++c;
                    p += 3;
                }
                else {
                    idx = 0;
                    c -= 7;
                    ++l;
                    p += this.rowWidth * 3;
                    next = !next;
                    if (next) {
                        disp -= 8;
                    }
                }
            }
            if (n == 1) {
                c += 8;
                if (c > this.colWidth) {
                    // no right-hand block: go on with the lower left one
                    n = 2;
                    c -= 8;
                    nextPos2 = p;
                    this.inp = this.c02;
                    this.inpCr = this.c10;
                    this.inpCb = this.c20;
                    continue;
                }
                p = nextPos + 24;
                l -= 8;
                disp = 0;
                this.inp = this.c01;
                this.inpCr = this.c11;
                this.inpCb = this.c21;
            }
            else if (n == 2) {
                c -= 8;
                p -= 24;
                nextPos2 = p;
                this.inp = this.c02;
                this.inpCr = this.c10;
                this.inpCb = this.c20;
            }
            else if (n == 3) {
                disp = 32;
                l -= 8;
                c += 8;
                p = nextPos2 + 24;
                this.inp = this.c03;
                this.inpCr = this.c11;
                this.inpCb = this.c21;
            }
            if (c > this.colWidth) {
                l += 8;
                break;
            }
        }
        this.row = l;
        if (c < this.colWidth) {
            this.row -= 16;
            this.col = c + 8;
            this.pos = nextPos + 48;
        }
        else {
            this.col = 0;
            this.pos = this.row * this.width * 3;
        }
    }

    /**
     * iRgb form of convert422VerticalToRGB.
     */
    private void convert422IntVerticalToOneRGB() throws Exception {
        int disp = 0;
        int cOfsCr = 0;
        int cOfsCb = 0;
        int idx = 0;
        final int nextPos = this.pos;
        int nextPos2 = 0;
        int p = nextPos;
        int c = this.col;
        int l = this.row;
        this.inp = this.c00;
        this.inpCr = this.c10;
        this.inpCb = this.c20;
        for (int n = 1; n < 5; ++n) {
            boolean next = false;
            for (int z = 0; z < 64; ++z) {
                if (p < this.maxSize && c < this.width) {
                    final int y = this.inp[z] + 128;
                    cOfsCr = this.inpCr[disp];
                    cOfsCb = this.inpCb[disp];
                    final int red = this.limitColor(y + (91881 * cOfsCb + 32768 >> 16));
                    final int green = this.limitColor(y - (22554 * cOfsCr + 46802 * cOfsCb + 32768 >> 16));
                    final int blue = this.limitColor(y + (116130 * cOfsCr + 32768 >> 16));
                    this.iRgb[p] = (red << 16) | (green << 8) | blue;
                }
                ++disp;
                if (idx < 7) {
                    ++idx;
                    ++c;
                    p += 1;
                }
                else {
                    idx = 0;
                    c -= 7;
                    ++l;
                    p += this.rowWidth;
                    next = !next;
                    if (next) {
                        disp -= 8;
                    }
                }
            }
            if (n == 1) {
                c += 8;
                if (c > this.colWidth) {
                    // no right-hand block: go on with the lower left one
                    n = 2;
                    c -= 8;
                    nextPos2 = p;
                    this.inp = this.c02;
                    this.inpCr = this.c10;
                    this.inpCb = this.c20;
                    continue;
                }
                p = nextPos + 8;
                l -= 8;
                disp = 0;
                this.inp = this.c01;
                this.inpCr = this.c11;
                this.inpCb = this.c21;
            }
            else if (n == 2) {
                c -= 8;
                p -= 8;
                nextPos2 = p;
                this.inp = this.c02;
                this.inpCr = this.c10;
                this.inpCb = this.c20;
            }
            else if (n == 3) {
                disp = 32;
                l -= 8;
                c += 8;
                p = nextPos2 + 8;
                this.inp = this.c03;
                this.inpCr = this.c11;
                this.inpCb = this.c21;
            }
            if (c > this.colWidth) {
                l += 8;
                break;
            }
        }
        this.row = l;
        if (c < this.colWidth) {
            this.row -= 16;
            this.col = c + 8;
            this.pos = nextPos + 16;
        }
        else {
            this.col = 0;
            this.pos = this.row * this.width;
        }
    }

    /**
     * Each call records one decoded 4:1:1 MCU of 2x2 luma blocks and one block per chroma
     * component. Chroma is blended in two steps: vertically, 3:1 with the chroma row above or
     * below (values four times scale), then horizontally, 3:1 with a neighbour, for a total weight
     * of 16. With every sample 10, (3 * 40 + 40 + 8) >> 4 = 10.
     */
    private void convert411ToRGB() throws Exception {
        int nColCr = 0;
        int nColCb = 0;
        int cBlk = 0;
        int x = 0;
        boolean isLst = this.row + 16 >= this.height;
        final boolean isEnd = this.row == this.height;
        // A band is drawn at the last MCU of its row, once the following MCU row is buffered or
        // when it is the last band, because its top and bottom lines blend chroma from the
        // neighbouring bands.
        if (this.posMCU == this.mcuColLen - 1 && (this.secRow || isLst) && !isEnd) {
            int l = this.pos;
            int cRow = this.curRow;
            final int[][][][][] bDeco = this.bDeco;
            // Converts the pending band, then keeps going while the next band is the image's last,
            // since no later MCU row will arrive to start it.
            for (boolean inProcess = true; inProcess; inProcess = isLst) {
                final int nBlk = 0;
                final int[][] crBlk = bDeco[1][nBlk][cRow];
                final int[][] cbBlk = bDeco[2][nBlk][cRow];
                int nBl = 0;
                int[] c0 = bDeco[0][nBl][cRow][0];
                int[] c1 = crBlk[0];
                int[] c2 = cbBlk[0];
                // c1Ant and c2Ant supply the vertical neighbour. For a band's first row it is the
                // last chroma row (disp 56) of the previous MCU row. At image row 0 disp is 0 and
                // both row-buffer indices are still 0, so the sample blends with itself.
                int[] c1Ant = bDeco[1][nBlk][this.prvRow][0];
                int[] c2Ant = bDeco[2][nBlk][this.prvRow][0];
                boolean next = false;
                int i = 0;
                int idx = 0;
                int nMCU = 0;
                int disp = 56;
                int r = 0;
                if (this.row == 0) {
                    disp = 0;
                }
                for (int n = 0; n < 16; ++n) {
                    // The left and current values start equal, so the first pixel's left blend
                    // uses its own sample.
                    int lColCr = c1[i] * 3 + c1Ant[i + disp];
                    int lColCb = c2[i] * 3 + c2Ant[i + disp];
                    int tColCr = c1[i] * 3 + c1Ant[i + disp];
                    int tColCb = c2[i] * 3 + c2Ant[i + disp];
                    int j = 0;
                    // l must stay below maxSize; an odd width ends on a one-pixel pair.
                    while (j < this.width && l < this.maxSize) {
                        // Fetches the next chroma sample unless this pair is the last in the row.
                        if (j < this.width - 2) {
                            nColCr = c1[i + cBlk + 1] * 3 + c1Ant[i + cBlk + 1 + disp];
                            nColCb = c2[i + cBlk + 1] * 3 + c2Ant[i + cBlk + 1 + disp];
                        }
                        // crT, for the even pixel, blends with the left sample and crN, for the
                        // odd pixel, with the right; rounding adds 8 and 7.
                        final int crT = (tColCr * 3 + lColCr + 8) >> 4;
                        final int crN = (tColCr * 3 + nColCr + 7) >> 4;
                        lColCr = tColCr;
                        tColCr = nColCr;
                        final int cbT = (tColCb * 3 + lColCb + 8) >> 4;
                        final int cbN = (tColCb * 3 + nColCb + 7) >> 4;
                        lColCb = tColCb;
                        tColCb = nColCb;
                        final int yT = c0[r * 8 + x] + 128;
                        final int yN = c0[r * 8 + x + 1] + 128;
                        // first pixel of the pair
                        this.convertToRGB(l, yT, crT, cbT);
                        ++l;
                        if (j + 1 == this.width) {
                            break;
                        }
                        // second pixel of the pair
                        this.convertToRGB(l, yN, crN, cbN);
                        ++l;
                        x += 2;
                        idx += 2;
                        ++cBlk;
                        // After 8 pixels the right luma block of the same MCU is used.
                        if (idx == 8) {
                            c0 = bDeco[0][nBl + 1][cRow][nMCU];
                            x = 0;
                        }
                        // After 14 pixels the chroma source moves to the next MCU; cBlk -1 makes
                        // the next read sample 0 of that block, the right neighbour of pixels 14
                        // and 15. A band's first and last rows take their vertical neighbour from
                        // the previous or next MCU row.
                        if (idx == 14) {
                            if (nMCU < this.mcuColLen - 1) {
                                cBlk = -1;
                                ++nMCU;
                                c1 = crBlk[nMCU];
                                c2 = cbBlk[nMCU];
                                c1Ant = c1;
                                c2Ant = c2;
                                if (n == 0) {
                                    c1Ant = bDeco[1][nBlk][this.prvRow][nMCU];
                                    c2Ant = bDeco[2][nBlk][this.prvRow][nMCU];
                                }
                                else if (n > 14 && !isLst) {
                                    c1Ant = bDeco[1][nBlk][this.nxtRow][nMCU];
                                    c2Ant = bDeco[2][nBlk][this.nxtRow][nMCU];
                                }
                            }
                        }
                        // After 16 pixels the left luma block of the next MCU is used.
                        if (idx == 16) {
                            if (nMCU < this.mcuColLen) {
                                c0 = bDeco[0][nBl][cRow][nMCU];
                            }
                            idx = 0;
                            x = 0;
                        }
                        j += 2;
                    }
                    idx = 0;
                    cBlk = 0;
                    nMCU = 0;
                    x = 0;
                    ++this.row;
                    c1 = crBlk[0];
                    c2 = cbBlk[0];
                    c1Ant = c1;
                    c2Ant = c2;
                    disp = 8;
                    ++r;
                    // After 8 rows the lower luma blocks (2 and 3) are used.
                    if (n == 7) {
                        nBl = 2;
                        r = 0;
                    }
                    // Chroma rows advance every two image rows: the upper row of each pair blends
                    // with the chroma row above (disp -8), the lower with the row below (disp 8).
                    // Rows 0 and 1 use chroma row 0; rows 2 and 3 use chroma row 1.
                    if (next) {
                        disp = -8;
                        i += 8;
                    }
                    next = !next;
                    // When the row about to be drawn is the image's last and is the lower row of a
                    // pair, there is no chroma row below, so disp 0 blends the sample with itself.
                    isLst = this.row + 1 == this.height;
                    if (isLst && next) {
                        disp = 0;
                    }
                    else if (n == 14) {
                        disp = -56;
                        c1Ant = bDeco[1][nBlk][this.nxtRow][0];
                        c2Ant = bDeco[2][nBlk][this.nxtRow][0];
                    }
                    c0 = bDeco[0][nBl][cRow][0];
                }
                // Rotates the buffers: current becomes previous, next becomes current, and nxtRow
                // takes the remaining index, 3 - (prv + cur). For example, 0 and 1 give 2, and
                // both 0 at the start map to 0.
                this.prvRow = cRow;
                cRow = this.nxtRow;
                this.nxtRow = 3 - (this.prvRow + cRow);
                if (this.nxtRow == 3) {
                    this.nxtRow = 0;
                }
                this.posMCU = 0;
                this.pos = l;
                next = false;
                isLst = (this.row + 16 >= this.height && this.row < this.height);
            }
            this.curRow = cRow;
            return;
        }
        // Not the trigger MCU, or the first MCU row is still arriving, so the MCU is only counted.
        // When row 0 completes, secRow is set and the next MCU row goes into buffer 1.
        ++this.posMCU;
        if (this.posMCU >= this.mcuColLen) {
            this.posMCU = 0;
            if (this.row == 0) {
                this.secRow = true;
                this.nxtRow = 1;
            }
        }
    }

    /**
     * Writes one pixel to the three planes in 16.16 fixed point, rounding with 32768 before the
     * shift. Red takes the pCb term and blue the pCr term, as the parameters are named here.
     */
    private void convertToRGB(final int pPos, final int pY, final int pCr, final int pCb) throws Exception {
        final int red = this.limitColor(pY + (91881 * pCb + 32768 >> 16));
        final int green = this.limitColor(pY - (22554 * pCr + 46802 * pCb + 32768 >> 16));
        final int blue = this.limitColor(pY + (116130 * pCr + 32768 >> 16));
        this.reds[pPos] = (byte)red;
        this.greens[pPos] = (byte)green;
        this.blues[pPos] = (byte)blue;
    }

  private int  limitColor( int pC ) throws Exception
  {
    // Clamps to 0..255 without testing the sign directly: pC >> 31 is -1 for negatives and 0
    // otherwise, so the masked complement is 0 or 255. -5 gives 0 and 300 gives 255.
    if( pC > 255 || pC < 0 )  pC = ~(pC >> 31) & 0xFF;

    return pC;
  }

  /**
   * Converts the YCrCb to interleaved RGB, for YCrCb with color subsampling
   * of 4:1:1, and puts the result in a single array.
   * @throws Exception an exception will be thrown in case of any data mal formated
   */
  private void convert411ToOneRGB() throws Exception
  {
    // Same band deferral, buffer rotation and two-step chroma blending as convert411ToRGB, with p
    // advancing 3 per pixel through convertToOneRGB.
    int nColCr = 0;
    int nColCb = 0;

    boolean end = (row+16 >= height);

    boolean finished = row == height;

    // This is to ensure that the second block row is already done, and only if there is more to do
    if( posMCU == mcuColLen-1 && (secRow || end) && !finished )
    {
      int curRow = this.curRow;
      int p = this.pos;
      int[][][][][] bDeco = this.bDeco;
      // Converts the pending band, then repeats while the next band is the image's last.
      do
      {
        int[][][][] src = bDeco[0];
        int[][][][] srcCr = bDeco[1];
        int[][][][] srcCb = bDeco[2];

        int[] c0 = src[0][curRow][0];
        int[][] c2Dim = srcCr[0][curRow];
        int[] c1 = c2Dim[0];
        int[][] c3Dim = srcCb[0][curRow];
        int[] c2 = c3Dim[0];
        int[][] cb2Dim = srcCr[0][prvRow];
        int[] c1Ant = cb2Dim[0];
        int[][] cb3Dim = srcCb[0][prvRow];
        int[] c2Ant = cb3Dim[0];

        int cBl = 0;
        int nMCU = 0;
        int idx = 0;
        int cBlk = 0;
        int lineOff = 0;
        int disp = 56;
        int r = 0;
        boolean odd = false;
        int cx = 0;

        if( this.row == 0 ) disp=0;
        int lColCr = 0, lColCb = 0;

        for( int i=0; i<16; i++ )
        {
          lColCr = c1[lineOff] * 3 + c1Ant[lineOff+disp];
          lColCb = c2[lineOff] * 3 + c2Ant[lineOff+disp];
          int tColCr = c1[lineOff] * 3 + c1Ant[lineOff+disp];
          int tColCb = c2[lineOff] * 3 + c2Ant[lineOff+disp];

          // The row stops once p reaches maxSize - 1.
          for( int j=0; j<width && p<maxSize-1; j += 2 )
          {
            if( j < width-2 )
            {
              nColCr = c1[lineOff+cBlk+1] * 3 + c1Ant[lineOff+cBlk+1+disp];
              nColCb = c2[lineOff+cBlk+1] * 3 + c2Ant[lineOff+cBlk+1+disp];
            }

            int crT = ((tColCr * 3) + lColCr + 8 ) >> 4;
            int crN = ((tColCr * 3) + nColCr + 7 ) >> 4;
            lColCr = tColCr;
            tColCr = nColCr;

            int cbT = ((tColCb * 3) + lColCb + 8 ) >> 4;
            int cbN = ((tColCb * 3) + nColCb + 7 ) >> 4;
            lColCb = tColCb;
            tColCb = nColCb;

            int Y = c0[r*8+cx]   + 128;
            int Yn = c0[r*8+cx+1] + 128;

            convertToOneRGB( p, Y, crT, cbT );
            p += 3;

            if( j+1 == width ) break;

            convertToOneRGB( p, Yn, crN, cbN );
            p += 3;

            cx += 2;
            idx += 2;

            cBlk ++;
            if( idx == 8 )
            {
              cx=0;
              c0 = src[cBl+1][curRow][nMCU];
            }

            if( idx == 14 && nMCU < mcuColLen-1 )
            {
              cBlk = -1;
              nMCU++;
              c1 = c2Dim[nMCU];
              c2 = c3Dim[nMCU];
              c1Ant = c1;
              c2Ant = c2;
              if( i == 0 )
              {
                c1Ant = cb2Dim[nMCU];
                c2Ant = cb3Dim[nMCU];
              }
              else if( i > 14 && !end )
              {
                c1Ant = srcCr[0][nxtRow][nMCU];
                c2Ant = srcCb[0][nxtRow][nMCU];
              }
            }

            if( idx == 16 )
            {
              if( nMCU < mcuColLen ) c0 = src[cBl][curRow][nMCU];
              idx = 0;
              cx=0;
            }
          }

          cBlk = nMCU = idx = cx = 0;
          row++;

          c1 = c2Dim[0];
          c2 = c3Dim[0];
          c1Ant = c1;
          c2Ant = c2;

          disp = 8;
          r ++;
          if( i == 7 ) { cBl = 2; r = 0; }

          // every second line moves on to the next chroma line
          if( odd )
          {
            disp = -8;
            lineOff += 8;
          }
          odd = !odd;

          end = (row+1 == height);
          if( end && odd )
          {
            disp = 0;
          }
          else if( i == 14 )
          {
            disp = -56;
            c1Ant = srcCr[0][nxtRow][0];
            c2Ant = srcCb[0][nxtRow][0];
          }

          c0 = src[cBl][curRow][0];
        }

        prvRow = curRow;
        curRow = nxtRow;
        nxtRow = 3 - (prvRow + curRow );
        if( nxtRow == 3 ) nxtRow = 0;

        posMCU = 0;
        this.pos = p;
        odd = false;

        end = row+16 >= height && row < height;
      }
      while( end );

      // curRow was worked on as a local copy and is stored back once the bands are done.
      this.curRow = curRow;
    }
    else
    {
      posMCU ++;
      if( posMCU >= mcuColLen )
      {
        posMCU = 0;
        if( row == 0 )
        {
          secRow = true;
          nxtRow = 1;
        }
      }
    }
  }

  /**
   * Converts one YCbCr color set to one RGB value.
   *
   * @param pPos the position in the array
   * @param pY the Y value
   * @param pCr the color component Cr
   * @param pCb the color component Cb
   * @throws Exception an exception will be thrown in case of any data mal formated
   */
  private void convertToOneRGB( int pPos, int pY, int pCr, int pCb ) throws Exception
  {
    // Same arithmetic as convertToRGB, storing red, green and blue at pPos, pPos + 1 and pPos + 2.
    int red     = limitColor( pY + ((( 91881 * pCb ) + 32768 ) >> 16) );
    int green   = limitColor( pY - ((( 22554 * pCr ) + ( 46802 * pCb ) + 32768 ) >> 16) );
    int blue    = limitColor( pY + (( 116130 * pCr + 32768 ) >> 16) );

    rgb[pPos  ] = (byte) red;
    rgb[pPos+1] = (byte) green;
    rgb[pPos+2] = (byte) blue;
  }

  /**
   * Converts the YCrCb to packed integer RGB, for YCrCb with color subsampling
   * of 4:1:1, and puts the result in a single array.
   * @throws Exception an exception will be thrown in case of any data mal formated
   */
  private void convert411IntToOneRGB() throws Exception
  {
    // iRgb form of convert411ToRGB: one packed int per pixel, bounded by maxSize.
    int nColCr = 0;
    int nColCb = 0;

    boolean end = (row+16 >= height);

    boolean finished = row == height;

    // This is to ensure that the second block row is already done, and only if there is more to do
    if( posMCU == mcuColLen-1 && (secRow || end) && !finished )
    {
      int curRow = this.curRow;
      int p = this.pos;
      int[][][][][] bDeco = this.bDeco;
      do
      {
        int[][][][] src = bDeco[0];
        int[][][][] srcCr = bDeco[1];
        int[][][][] srcCb = bDeco[2];

        int[] c0 = src[0][curRow][0];
        int[][] c2Dim = srcCr[0][curRow];
        int[] c1 = c2Dim[0];
        int[][] c3Dim = srcCb[0][curRow];
        int[] c2 = c3Dim[0];
        int[][] cb2Dim = srcCr[0][prvRow];
        int[] c1Ant = cb2Dim[0];
        int[][] cb3Dim = srcCb[0][prvRow];
        int[] c2Ant = cb3Dim[0];

        int cBl = 0;
        int nMCU = 0;
        int idx = 0;
        int cBlk = 0;
        int lineOff = 0;
        int disp = 56;
        int r = 0;
        boolean odd = false;
        int cx = 0;

        if( this.row == 0 ) disp=0;
        int lColCr = 0, lColCb = 0;

        for( int i=0; i<16; i++ )
        {
          lColCr = c1[lineOff] * 3 + c1Ant[lineOff+disp];
          lColCb = c2[lineOff] * 3 + c2Ant[lineOff+disp];
          int tColCr = c1[lineOff] * 3 + c1Ant[lineOff+disp];
          int tColCb = c2[lineOff] * 3 + c2Ant[lineOff+disp];

          for( int j=0; j<width && p<maxSize; j += 2 )
          {
            if( j < width-2 )
            {
              nColCr = c1[lineOff+cBlk+1] * 3 + c1Ant[lineOff+cBlk+1+disp];
              nColCb = c2[lineOff+cBlk+1] * 3 + c2Ant[lineOff+cBlk+1+disp];
            }

            int crT = ((tColCr * 3) + lColCr + 8 ) >> 4;
            int crN = ((tColCr * 3) + nColCr + 7 ) >> 4;
            lColCr = tColCr;
            tColCr = nColCr;

            int cbT = ((tColCb * 3) + lColCb + 8 ) >> 4;
            int cbN = ((tColCb * 3) + nColCb + 7 ) >> 4;
            lColCb = tColCb;
            tColCb = nColCb;

            int Y = c0[r*8+cx]   + 128;
            int Yn = c0[r*8+cx+1] + 128;

            convertIntToOneRGB( p, Y, crT, cbT, iRgb );
            p ++;

            if( j+1 == width ) break;

            convertIntToOneRGB( p, Yn, crN, cbN, iRgb );
            p ++;

            cx += 2;
            idx += 2;

            cBlk ++;
            if( idx == 8 )
            {
              cx=0;
              c0 = src[cBl+1][curRow][nMCU];
            }

            if( idx == 14 && nMCU < mcuColLen-1 )
            {
              cBlk = -1;
              nMCU++;
              c1 = c2Dim[nMCU];
              c2 = c3Dim[nMCU];
              c1Ant = c1;
              c2Ant = c2;
              if( i == 0 )
              {
                c1Ant = cb2Dim[nMCU];
                c2Ant = cb3Dim[nMCU];
              }
              else if( i > 14 && !end )
              {
                c1Ant = srcCr[0][nxtRow][nMCU];
                c2Ant = srcCb[0][nxtRow][nMCU];
              }
            }

            if( idx == 16 )
            {
              if( nMCU < mcuColLen ) c0 = src[cBl][curRow][nMCU];
              idx = 0;
              cx=0;
            }
          }

          cBlk = nMCU = idx = cx = 0;
          row++;

          c1 = c2Dim[0];
          c2 = c3Dim[0];
          c1Ant = c1;
          c2Ant = c2;

          disp = 8;
          r ++;
          if( i == 7 ) { cBl = 2; r = 0; }

          // every second line moves on to the next chroma line
          if( odd )
          {
            disp = -8;
            lineOff += 8;
          }
          odd = !odd;

          end = (row+1 == height);
          if( end && odd )
          {
            disp = 0;
          }
          else if( i == 14 )
          {
            disp = -56;
            c1Ant = srcCr[0][nxtRow][0];
            c2Ant = srcCb[0][nxtRow][0];
          }

          c0 = src[cBl][curRow][0];
        }

        prvRow = curRow;
        curRow = nxtRow;
        nxtRow = 3 - (prvRow + curRow );
        if( nxtRow == 3 ) nxtRow = 0;

        posMCU = 0;
        this.pos = p;
        odd = false;

        end = row+16 >= height && row < height;
      }
      while( end );

      this.curRow = curRow;
    }
    else
    {
      posMCU ++;
      if( posMCU >= mcuColLen )
      {
        posMCU = 0;
        if( row == 0 )
        {
          secRow = true;
          nxtRow = 1;
        }
      }
    }
  }

  /**
   * Converts one YCbCr color set to one RGB value.
   *
   * @param pPos the position in the array
   * @param pY the Y value
   * @param pCr the color component Cr
   * @param pCb the color component Cb
   * @param pRgb the array to store the packed RGB value in
   * @throws Exception an exception will be thrown in case of any data mal formated
   */
  private void convertIntToOneRGB( int pPos, int pY, int pCr, int pCb, int pRgb[] ) throws Exception
  {
    int red     = limitColor( pY + ((( 91881 * pCb ) + 32768 ) >> 16) );
    int green   = limitColor( pY - ((( 22554 * pCr ) + ( 46802 * pCb ) + 32768 ) >> 16) );
    int blue    = limitColor( pY + (( 116130 * pCr + 32768 ) >> 16) );

    // Packs the pixel as 0xRRGGBB; the top byte stays 0.
    pRgb[pPos  ] = red << 16 | green << 8 | blue;
  }

  /**
   * Converts the YCrCb to non interleaved RGB.<BR>
   *
   * For YCrCb with color subsampling of 4:4:2 rotated.
   * @throws Exception an exception will be thrown in case of any data mal formated
   */
  private void convert442VerticalToRGB() throws Exception
  {
    // 4:4:2 vertical MCU: four luma blocks walked as in convert422VerticalToRGB. Cr comes from a
    // full-resolution block per luma block (c10..c13), read at the luma index. Cb comes from c20
    // for the left column and c21 for the right, each row used twice.
    int disp = 0;
    int i = 0, p;
    int y, cr = 0, cb = 0;
    int idx = 0;
    int nextPos = pos;
    int nextPos2 = 0;
    p = nextPos;
    int C = this.col;
    int L = this.row;

    inp = c00;
    inpCr = c10;
    inpCb = c20;

    for( int n=1; n<5 ; n++ )
    {
      boolean odd = false;
      for( i=0; i<64; i++ )
      {
        if( p < maxSize  )
          if( C < width )
          {
            y = inp[i] + 128;
            cr = inpCr[i];
            cb = inpCb[disp];
            int R = limitColor( y + (( 91881 * cb + 32768 ) >> 16) );
            int G = limitColor( y - (( 22554 * cr + ( 46802 * cb ) + 32768 ) >> 16) );
            int B = limitColor( y + (( 116130 * cr + 32768 ) >> 16) );

            reds[p] = (byte)R;
            greens[p] = (byte)G;
            blues[p] = (byte)B;
          }

        disp++;

        if (idx < 7)
        {
          p++;
          C++;
          idx++;
        } else
        {
          p += rowWidth;
          idx = 0; C -= 7; L++;
          odd = !odd;
          if( odd ) disp -= 8;
        }
      }

      if( n == 1)
      {
        C += 8;
        if( C > colWidth )
        {
          // When no right-hand block fits, the walk goes straight to the lower-left block; the
          // loop's n++ turns this 2 into 3.
          n = 2;
          C -= 8;
          nextPos2 = p;
          inp = c02;
          inpCr = c12;
          inpCb = c20;
        }
        else
        {
          L-=8;
          p = nextPos+8;
          disp = 0;

          inp = c01;
          inpCr = c11;
          inpCb = c21;
        }
      }
      else if( n == 2 )
      {
        C -= 8;
        p -= 8;
        nextPos2 = p;
        inp = c02;
        inpCr = c12;
        inpCb = c20;
      }
      else if( n == 3 )
      {
        // The lower-right block reads the lower half of the right Cb block, starting at sample 32.
        disp = 32;
        L-=8;
        C += 8;
        p = nextPos2 +8;

        inp = c03;
        inpCr = c13;
        inpCb = c21;
      }

      if( C > colWidth ) { L+=8; break; }
    }

    this.row = L;
    if( C < colWidth )
    {
      this.row -= 16;
      this.col = C+8;
      this.pos = nextPos+16;
    }
    else
    {
      this.col = 0;
      this.pos=this.row*this.width;
    }
  }

  /**
   * Converts the YCrCb to interleaved RGB in a single array.<BR>
   *
   * For YCrCb with color subsampling of 4:4:2 rotated.
   * @throws Exception an exception will be thrown in case of any data mal formated
   */
  private void convert442VerticalToOneRGB() throws Exception
  {
    // Byte-vector form of convert442VerticalToRGB: three bytes per pixel and 48 bytes per MCU
    // step.
    int disp = 0;
    int i = 0, p;
    int y, cr = 0, cb = 0;
    int idx = 0;
    int nextPos = pos;
    int nextPos2 = 0;
    p = nextPos;
    int C = this.col;
    int L = this.row;

    inp = c00;
    inpCr = c10;
    inpCb = c20;

    for( int n=1; n<5 ; n++ )
    {
      boolean odd = false;
      for( i=0; i<64; i++ )
      {
        if( p < maxSize  )
          if( C < width )
          {
            y = inp[i] + 128;
            cr = inpCr[i];
            cb = inpCb[disp];
            int R = limitColor( y + (( 91881 * cb + 32768 ) >> 16) );
            int G = limitColor( y - (( 22554 * cr + ( 46802 * cb ) + 32768 ) >> 16) );
            int B = limitColor( y + (( 116130 * cr + 32768 ) >> 16) );

            rgb[p] = (byte)R;
            rgb[p+1] = (byte)G;
            rgb[p+2] = (byte)B;
          }

        disp++;

        if (idx < 7)
        {
          p += 3;
          C++;
          idx++;
        } else
        {
          p += (rowWidth * 3);
          idx = 0; C -= 7; L++;
          odd = !odd;
          if( odd ) disp -= 8;
        }
      }

      if( n == 1)
      {
        C += 8;
        if( C > colWidth )
        {
          n = 2;
          C -= 8;
          nextPos2 = p;
          inp = c02;
          inpCr = c12;
          inpCb = c20;
        }
        else
        {
          L-=8;
          p = nextPos+24;
          disp = 0;

          inp = c01;
          inpCr = c11;
          inpCb = c21;
        }
      }
      else if( n == 2 )
      {
        C -= 8;
        p -= 24;
        nextPos2 = p;
        inp = c02;
        inpCr = c12;
        inpCb = c20;
      }
      else if( n == 3 )
      {
        disp = 32;
        L-=8;
        C += 8;
        p = nextPos2+24;

        inp = c03;
        inpCr = c13;
        inpCb = c21;
      }

      if( C > colWidth ) { L+=8; break; }
    }

    this.row = L;
    if( C < colWidth )
    {
      this.row -= 16;
      this.col = C+8;
      this.pos = nextPos+48;
    }
    else
    {
      this.col = 0;
      this.pos=this.row*this.width*3;
    }
  }

  /**
   * Converts the YCrCb to packed integer RGB in a single array.<BR>
   *
   * For YCrCb with color subsampling of 4:4:2 rotated.
   * @throws Exception an exception will be thrown in case of any data mal formated
   */
  private void convert442IntVerticalToOneRGB() throws Exception
  {
    // iRgb form of convert442VerticalToRGB.
    int disp = 0;
    int i = 0, p;
    int y, cr = 0, cb = 0;
    int idx = 0;
    int nextPos = pos;
    int nextPos2 = 0;
    p = nextPos;
    int C = this.col;
    int L = this.row;

    inp = c00;
    inpCr = c10;
    inpCb = c20;

    for( int n=1; n<5 ; n++ )
    {
      boolean odd = false;
      for( i=0; i<64; i++ )
      {
        if( p < maxSize  )
          if( C < width )
          {
            y = inp[i] + 128;
            cr = inpCr[i]; cb = inpCb[disp];
            int R = limitColor( y + (( 91881 * cb + 32768 ) >> 16) );
            int G = limitColor( y - (( 22554 * cr + ( 46802 * cb ) + 32768 ) >> 16) );
            int B = limitColor( y + (( 116130 * cr + 32768 ) >> 16) );

            iRgb[p] = (R << 16) | (G << 8 ) | B;
          }

        disp++;
        if (idx < 7)
        {
          p++;
          C++;
          idx++;
        }
        else
        {
          p += rowWidth;
          idx = 0; C -= 7; L++;
          odd = !odd;
          if( odd ) disp -= 8;
        }
      }

      if( n == 1)
      {
        C += 8;
        if( C > colWidth )
        {
          n = 2;
          C -= 8;
          nextPos2 = p;
          inp = c02;
          inpCr = c12;
          inpCb = c20;
        }
        else
        {
          L-=8;
          p = nextPos+8;
          disp = 0;

          inp = c01;
          inpCr = c11;
          inpCb = c21;
        }
      }
      else if( n == 2 )
      {
        C -= 8;
        p -= 8;
        nextPos2 = p;
        inp = c02;
        inpCr = c12;
        inpCb = c20;
      }
      else if( n == 3 )
      {
        disp = 32;
        L-=8;
        C += 8;
        p = nextPos2 + 8;

        inp = c03;
        inpCr = c13;
        inpCb = c21;
      }

      if( C > colWidth ) { L+=8; break; }
    }

    this.row = L;
    if( C < colWidth )
    {
      this.row -= 16;
      this.col = C+8;
      this.pos = nextPos+16;
    }
    else
    {
      this.col = 0;
      this.pos=this.row*this.width;
    }
  }

	// 4:2:1 Vertical
	private void convert421VerticalToRGB() throws Exception {
		// 4:2:1 MCU of 2x2 luma blocks, two Cr blocks (left and right halves) and one Cb block. Cr
		// has full horizontal resolution, so it is blended only vertically, 3:1 with the row above
		// or below; Cb is blended both ways as in convert411ToRGB.
		int nColCb = 0;
		boolean isLst = (row + 16) >= height, isEnd = row == height;

		// An MCU row is converted only once the last MCU of the following row is decoded, because
		// its bottom output row blends chroma from that next row. The final MCU row (isLst) is
		// converted at its own last MCU.
		if (posMCU == mcuColLen - 1 && (secRow || isLst) && !isEnd) {
			int cRow = curRow;
			int p = pos;
			int[][][][][] bDeco = this.bDeco;
			for (boolean inProcess = true; inProcess; inProcess = isLst) {
				int[][] cbBlk = bDeco[2][0][cRow];
				int[] c0 = bDeco[0][0][cRow][0];
				int[] c1 = bDeco[1][0][cRow][0];
				int[] c1Ant = bDeco[1][0][prvRow][0];
				int[] c2 = cbBlk[0];
				int[] c2Ant = bDeco[2][0][prvRow][0];
				boolean next = false;
				int i = 0, idx = 0, nMCU = 0, nBl = 0, disp = 56, r = 0, cBlk = 0, x = 0;
				if (row == 0)
					disp = 0;
				for (int n = 0; n < 8 * 2; n++) {
					int lColCb = (3 * c2[i] + c2Ant[i + disp]);
					int tColCb = lColCb;
					// p is bounded as well as j, so output never passes maxSize.
					for (int j = 0; (j < width && p < maxSize); j += 2) {
						if (j < (width - 2))
							nColCb = 3 * c2[i + cBlk + 1] + c2Ant[i + cBlk + 1 + disp];
						int cbT = (3 * tColCb + lColCb + 8) >> 4, cbN = (3 * tColCb + nColCb + 7) >> 4;
						lColCb = tColCb;
						tColCb = nColCb;

						// Vertical Cr blend for the two pixels of the pair; rounding adds 1 and 2.
						int colCr0 = c1Ant[i + x + disp], colCr1 = c1Ant[i + x + disp + 1];
						int crT = (3 * c1[i + x] + colCr0 + 1) >> 2;
						int crN = (3 * c1[i + x + 1] + colCr1 + 2) >> 2;
						int yT = c0[8 * r + x] + 128;
						int yN = c0[8 * r + x + 1] + 128;
						convertToRGB(p++, yT, crT, cbT);
						if (j + 1 == width)
							break;
						convertToRGB(p++, yN, crN, cbN);
						x += 2;
						idx += 2;
						cBlk++;
						// At 8 pixels the luma and Cr sources both switch to the MCU's right-hand
						// blocks, with the vertical Cr neighbour chosen for the band's first or
						// last row.
						if (idx == 8) {
							c0 = bDeco[0][nBl + 1][cRow][nMCU]; // right Y block
							c1 = bDeco[1][1][cRow][nMCU];
							c1Ant = c1;
							if (n == 0)
								c1Ant = bDeco[1][1][prvRow][nMCU];
							else if (n > 14 && !isLst)
								c1Ant = bDeco[1][1][nxtRow][nMCU];
							x = 0;
						}
						if (idx == 14 && nMCU < mcuColLen - 1) {
							cBlk = -1;
							nMCU++;
							c2 = cbBlk[nMCU];
							c2Ant = c2;
							if (n == 0)
								c2Ant = bDeco[2][0][prvRow][nMCU];
							else if (n > 14 && !isLst)
								c2Ant = bDeco[2][0][nxtRow][nMCU];
						}
						if (idx == 8 * 2) {
							if (nMCU < mcuColLen) {
								c0 = bDeco[0][nBl][cRow][nMCU]; // left Y block
								c1 = bDeco[1][0][cRow][nMCU];
								c1Ant = c1;
								if (n == 0)
									c1Ant = bDeco[1][0][prvRow][nMCU];
								else if (n > 14 && !isLst)
									c1Ant = bDeco[1][0][nxtRow][nMCU];
							}
							idx = 0;
							x = 0;
						}
					}
					idx = cBlk = nMCU = x = 0;
					row++;
					c1 = bDeco[1][0][cRow][0]; // Cr 1st block
					c1Ant = c1;
					c2 = cbBlk[0];
					c2Ant = c2;
					disp = 8;
					r++;
					if (n == 7) {
						nBl = 2;
						r = 0;
					}
					if (next) {
						disp = -8;
						i += 8;
					}
					next = !next;
					isLst = (row + 1) == height;
					if (isLst && next)
						disp = 0;
					else if (n == 14) {
						disp = -56;
						c2Ant = bDeco[2][0][nxtRow][0];
						c1Ant = bDeco[1][0][nxtRow][0];
					}
					c0 = bDeco[0][nBl][cRow][0];
				}
				// rotate the three MCU row buffers
				prvRow = cRow;
				cRow = nxtRow;
				nxtRow = 3 - (prvRow + cRow);
				if (nxtRow == 3)
					nxtRow = 0;
				posMCU = 0;
				pos = p;
				next = false;
				isLst = (row + 16) >= height && row < height;
			}
			curRow = cRow;
			return;
		}
		posMCU++;
		if (posMCU >= mcuColLen) {
			posMCU = 0;
			if (row == 0) {
				secRow = true;
				nxtRow = 1;
			}
		}
	}

	// 4:2:1 Vertical
	private void convert421VerticalToOneRGB() throws Exception {
		// Byte-vector form of convert421VerticalToRGB, with p advancing 3 per pixel.
		int nColCb = 0;
		boolean isLst = (row + 16) >= height, isEnd = row == height;

		if (posMCU == mcuColLen - 1 && (secRow || isLst) && !isEnd) {
			int cRow = curRow;
			int p = pos;
			int[][][][][] bDeco = this.bDeco;
			for (boolean inProcess = true; inProcess; inProcess = isLst) {
				int[][] cbBlk = bDeco[2][0][cRow];
				int[] c0 = bDeco[0][0][cRow][0];
				int[] c1 = bDeco[1][0][cRow][0];
				int[] c1Ant = bDeco[1][0][prvRow][0];
				int[] c2 = cbBlk[0];
				int[] c2Ant = bDeco[2][0][prvRow][0];
				boolean next = false;
				int i = 0, idx = 0, nMCU = 0, nBl = 0, disp = 56, r = 0, cBlk = 0, x = 0;
				if (row == 0)
					disp = 0;
				for (int n = 0; n < 8 * 2; n++) {
					int lColCb = (3 * c2[i] + c2Ant[i + disp]);
					int tColCb = lColCb;
					for (int j = 0; (j < width && p < maxSize - 1); j += 2) {
						if (j < (width - 2))
							nColCb = 3 * c2[i + cBlk + 1] + c2Ant[i + cBlk + 1 + disp];
						int cbT = (3 * tColCb + lColCb + 8) >> 4, cbN = (3 * tColCb + nColCb + 7) >> 4;
						lColCb = tColCb;
						tColCb = nColCb;

						int colCr0 = c1Ant[i + x + disp], colCr1 = c1Ant[i + x + disp + 1];
						int crT = (3 * c1[i + x] + colCr0 + 1) >> 2;
						int crN = (3 * c1[i + x + 1] + colCr1 + 2) >> 2;
						int yT = c0[8 * r + x] + 128;
						int yN = c0[8 * r + x + 1] + 128;
						convertToOneRGB(p, yT, crT, cbT);
						p += 3;
						if (j + 1 == width)
							break;
						convertToOneRGB(p, yN, crN, cbN);
						p += 3;
						x += 2;
						idx += 2;
						cBlk++;
						if (idx == 8) {
							c0 = bDeco[0][nBl + 1][cRow][nMCU]; // right Y block
							c1 = bDeco[1][1][cRow][nMCU];
							c1Ant = c1;
							if (n == 0)
								c1Ant = bDeco[1][1][prvRow][nMCU];
							else if (n > 14 && !isLst)
								c1Ant = bDeco[1][1][nxtRow][nMCU];
							x = 0;
						}
						if (idx == 14 && nMCU < mcuColLen - 1) {
							cBlk = -1;
							nMCU++;
							c2 = cbBlk[nMCU];
							c2Ant = c2;
							if (n == 0)
								c2Ant = bDeco[2][0][prvRow][nMCU];
							else if (n > 14 && !isLst)
								c2Ant = bDeco[2][0][nxtRow][nMCU];
						}
						if (idx == 8 * 2) {
							if (nMCU < mcuColLen) {
								c0 = bDeco[0][nBl][cRow][nMCU]; // left Y block
								c1 = bDeco[1][0][cRow][nMCU];
								c1Ant = c1;
								if (n == 0)
									c1Ant = bDeco[1][0][prvRow][nMCU];
								else if (n > 14 && !isLst)
									c1Ant = bDeco[1][0][nxtRow][nMCU];
							}
							idx = 0;
							x = 0;
						}
					}
					idx = cBlk = nMCU = x = 0;
					row++;
					c1 = bDeco[1][0][cRow][0]; // Cr 1st block
					c1Ant = c1;
					c2 = cbBlk[0];
					c2Ant = c2;
					disp = 8;
					r++;
					if (n == 7) {
						nBl = 2;
						r = 0;
					}
					if (next) {
						disp = -8;
						i += 8;
					}
					next = !next;
					isLst = (row + 1) == height;
					if (isLst && next)
						disp = 0;
					else if (n == 14) {
						disp = -56;
						c2Ant = bDeco[2][0][nxtRow][0];
						c1Ant = bDeco[1][0][nxtRow][0];
					}
					c0 = bDeco[0][nBl][cRow][0];
				}
				// rotate the three MCU row buffers
				prvRow = cRow;
				cRow = nxtRow;
				nxtRow = 3 - (prvRow + cRow);
				if (nxtRow == 3)
					nxtRow = 0;
				posMCU = 0;
				pos = p;
				next = false;
				isLst = (row + 16) >= height && row < height;
			}
			curRow = cRow;
			return;
		}
		posMCU++;
		if (posMCU >= mcuColLen) {
			posMCU = 0;
			if (row == 0) {
				secRow = true;
				nxtRow = 1;
			}
		}
	}

	// 4:2:1 Vertical
	private void convert421IntVerticalToOneRGB() throws Exception {
		// iRgb form of convert421VerticalToRGB.
		int nColCb = 0;
		boolean isLst = (row + 16) >= height, isEnd = row == height;

		if (posMCU == mcuColLen - 1 && (secRow || isLst) && !isEnd) {
			int cRow = curRow;
			int p = pos;
			int[][][][][] bDeco = this.bDeco;
			for (boolean inProcess = true; inProcess; inProcess = isLst) {
				int[][] cbBlk = bDeco[2][0][cRow];
				int[] c0 = bDeco[0][0][cRow][0];
				int[] c1 = bDeco[1][0][cRow][0];
				int[] c1Ant = bDeco[1][0][prvRow][0];
				int[] c2 = cbBlk[0];
				int[] c2Ant = bDeco[2][0][prvRow][0];
				boolean next = false;
				int i = 0, idx = 0, nMCU = 0, nBl = 0, disp = 56, r = 0, cBlk = 0, x = 0;
				if (row == 0)
					disp = 0;
				for (int n = 0; n < 8 * 2; n++) {
					int lColCb = (3 * c2[i] + c2Ant[i + disp]);
					int tColCb = lColCb;
					for (int j = 0; (j < width && p < maxSize); j += 2) {
						if (j < (width - 2))
							nColCb = 3 * c2[i + cBlk + 1] + c2Ant[i + cBlk + 1 + disp];
						int cbT = (3 * tColCb + lColCb + 8) >> 4, cbN = (3 * tColCb + nColCb + 7) >> 4;
						lColCb = tColCb;
						tColCb = nColCb;

						int colCr0 = c1Ant[i + x + disp], colCr1 = c1Ant[i + x + disp + 1];
						int crT = (3 * c1[i + x] + colCr0 + 1) >> 2;
						int crN = (3 * c1[i + x + 1] + colCr1 + 2) >> 2;
						int yT = c0[8 * r + x] + 128;
						int yN = c0[8 * r + x + 1] + 128;
						convertIntToOneRGB(p, yT, crT, cbT, iRgb);
						p++;
						if (j + 1 == width)
							break;
						convertIntToOneRGB(p, yN, crN, cbN, iRgb);
						p++;
						x += 2;
						idx += 2;
						cBlk++;
						if (idx == 8) {
							c0 = bDeco[0][nBl + 1][cRow][nMCU]; // right Y block
							c1 = bDeco[1][1][cRow][nMCU];
							c1Ant = c1;
							if (n == 0)
								c1Ant = bDeco[1][1][prvRow][nMCU];
							else if (n > 14 && !isLst)
								c1Ant = bDeco[1][1][nxtRow][nMCU];
							x = 0;
						}
						if (idx == 14 && nMCU < mcuColLen - 1) {
							cBlk = -1;
							nMCU++;
							c2 = cbBlk[nMCU];
							c2Ant = c2;
							if (n == 0)
								c2Ant = bDeco[2][0][prvRow][nMCU];
							else if (n > 14 && !isLst)
								c2Ant = bDeco[2][0][nxtRow][nMCU];
						}
						if (idx == 8 * 2) {
							if (nMCU < mcuColLen) {
								c0 = bDeco[0][nBl][cRow][nMCU]; // left Y block
								c1 = bDeco[1][0][cRow][nMCU];
								c1Ant = c1;
								if (n == 0)
									c1Ant = bDeco[1][0][prvRow][nMCU];
								else if (n > 14 && !isLst)
									c1Ant = bDeco[1][0][nxtRow][nMCU];
							}
							idx = 0;
							x = 0;
						}
					}
					idx = cBlk = nMCU = x = 0;
					row++;
					c1 = bDeco[1][0][cRow][0]; // Cr 1st block
					c1Ant = c1;
					c2 = cbBlk[0];
					c2Ant = c2;
					disp = 8;
					r++;
					if (n == 7) {
						nBl = 2;
						r = 0;
					}
					if (next) {
						disp = -8;
						i += 8;
					}
					next = !next;
					isLst = (row + 1) == height;
					if (isLst && next)
						disp = 0;
					else if (n == 14) {
						disp = -56;
						c2Ant = bDeco[2][0][nxtRow][0];
						c1Ant = bDeco[1][0][nxtRow][0];
					}
					c0 = bDeco[0][nBl][cRow][0];
				}
				// rotate the three MCU row buffers
				prvRow = cRow;
				cRow = nxtRow;
				nxtRow = 3 - (prvRow + cRow);
				if (nxtRow == 3)
					nxtRow = 0;
				posMCU = 0;
				pos = p;
				next = false;
				isLst = (row + 16) >= height && row < height;
			}
			curRow = cRow;
			return;
		}
		posMCU++;
		if (posMCU >= mcuColLen) {
			posMCU = 0;
			if (row == 0) {
				secRow = true;
				nxtRow = 1;
			}
		}
	}

	// GET Matrix
	private int[] getMatrix(int pComp, int pBlock) throws Exception {

		// Maps a component and block index to its fixed buffer. A block index above 3 returns
		// null, and a component above 2 throws.
		if (pComp == 0) { // Y
			if (pBlock == 0)
				return c00;
			else if (pBlock == 1)
				return c01;
			else if (pBlock == 2)
				return c02;
			else if (pBlock == 3)
				return c03;
		} else if (pComp == 1) { // Cr
			if (pBlock == 0)
				return c10;
			else if (pBlock == 1)
				return c11;
			else if (pBlock == 2)
				return c12;
			else if (pBlock == 3)
				return c13;
		} else if (pComp == 2) { // Cb
			if (pBlock == 0)
				return c20;
			else if (pBlock == 1)
				return c21;
			else if (pBlock == 2)
				return c22;
			else if (pBlock == 3)
				return c23;
		} else
			throw new Exception("N\u00famero de componentes incorrecto:" + pComp + ". \n"
					+ "Incorrect number of components:" + pComp);

		return null;
	}

	/** Fast 2D Inverse Discrete Cosine Transform */
	private void idct(int[] pQ) throws Exception {
		// Two-pass fixed-point inverse DCT on the deq field, dequantizing with pQ during the
		// column pass. Columns after the first that are entirely zero stay zero. Rows whose AC
		// terms are all zero are filled with (DC + 16) >> 5. Results stay centred on 0; the
		// converters add 128.
		int z1, z2, z3, t0, t1, t2, t3, t10, t11, t12, t13, val, p = 0, wA = 8;

		int[] dq = deq;

		for (int i = 0; i < wA; ++i) {
			if (i > 0 && dq[i] == 0 && dq[wA + i] == 0 && dq[wA * 2 + i] == 0 && dq[wA * 3 + i] == 0 && dq[wA * 4 + i] == 0 && dq[wA * 5 + i] == 0
					&& dq[wA * 6 + i] == 0 && dq[wA * 7 + i] == 0) {
				dq[i] = dq[wA + i] = dq[wA * 2 + i] = dq[wA * 3 + i] = dq[wA * 4 + i] = dq[wA * 5 + i] = dq[wA * 6 + i] = dq[wA * 7 + i] = 0;
			} else {
				z2 = dq[wA * 2 + i] * pQ[wA * 2 + i];
				z3 = dq[wA * 6 + i] * pQ[wA * 6 + i];
				z1 = 4433 * (z2 + z3);
				t2 = z1 + 6270 * z2;
				t3 = z1 - 15137 * z3;
				z2 = dq[i] * pQ[i];
				z3 = dq[wA * 4 + i] * pQ[wA * 4 + i];
				z2 = z2 << 13;
				z3 = z3 << 13;
				// Rounding term for the >> 11 at the end of the column pass.
				z2 += 1024;
				t0 = z2 + z3;
				t1 = z2 - z3;
				t10 = t0 + t2;
				t13 = t0 - t2;
				t11 = t1 + t3;
				t12 = t1 - t3;
				t0 = dq[wA * 7 + i] * pQ[wA * 7 + i];
				t1 = dq[wA * 5 + i] * pQ[wA * 5 + i];
				t2 = dq[wA * 3 + i] * pQ[wA * 3 + i];
				t3 = dq[wA + i] * pQ[wA + i];
				z2 = t0 + t2;
				z3 = t1 + t3;
				z1 = 9633 * (z2 + z3);
				z2 *= -16069;
				z3 *= -3196;
				z2 += z1;
				z3 += z1;
				z1 = -7373 * (t0 + t3);
				t0 *= 2446;
				t3 *= 12299;
				t0 += z1 + z2;
				t3 += z1 + z3;
				z1 = -20995 * (t1 + t2);
				t1 *= 16819;
				t2 *= 25172;
				t1 += z1 + z3;
				t2 += z1 + z2;
				dq[i] = (t10 + t3) >> 11;
				dq[wA * 7 + i] = (t10 - t3) >> 11;
				dq[wA + i] = (t11 + t2) >> 11;
				dq[wA * 6 + i] = (t11 - t2) >> 11;
				dq[wA * 2 + i] = (t12 + t1) >> 11;
				dq[wA * 5 + i] = (t12 - t1) >> 11;
				dq[wA * 3 + i] = (t13 + t0) >> 11;
				dq[wA * 4 + i] = (t13 - t0) >> 11;
			}
		}
		for (int i = 0; i < wA; i++) {
			p = i << 3;
			if (dq[p + 1] == 0 && dq[p + 2] == 0 && dq[p + 3] == 0 && dq[p + 4] == 0 && dq[p + 5] == 0 && dq[p + 6] == 0 && dq[p + 7] == 0) {
				val = (dq[p] + 16) >> 5;
				dq[p] = val;
				dq[p + 1] = val;
				dq[p + 2] = val;
				dq[p + 3] = val;
				dq[p + 4] = val;
				dq[p + 5] = val;
				dq[p + 6] = val;
				dq[p + 7] = val;
			} else {
				z2 = dq[p + 2];
				z3 = dq[p + 6];
				z1 = 4433 * (z2 + z3);
				t2 = z1 + 6270 * z2;
				t3 = z1 - 15137 * z3;
				z2 = dq[p] + 16;
				z3 = dq[p + 4];
				t0 = (z2 + z3) << 13;
				t1 = (z2 - z3) << 13;
				t10 = t0 + t2;
				t13 = t0 - t2;
				t11 = t1 + t3;
				t12 = t1 - t3;
				t0 = dq[p + 7];
				t1 = dq[p + 5];
				t2 = dq[p + 3];
				t3 = dq[p + 1];
				z2 = t0 + t2;
				z3 = t1 + t3;
				z1 = 9633 * (z2 + z3);
				z2 *= -16069;
				z3 *= -3196;
				z2 += z1;
				z3 += z1;
				z1 = -7373 * (t0 + t3);
				t0 *= 2446;
				t3 *= 12299;
				t0 += z1 + z2;
				t3 += z1 + z3;
				z1 = -20995 * (t1 + t2);
				t1 *= 16819;
				t2 *= 25172;
				t1 += z1 + z3;
				t2 += z1 + z2;
				dq[p] = (t10 + t3) >> 18;
				dq[p + 1] = (t11 + t2) >> 18;
				dq[p + 2] = (t12 + t1) >> 18;
				dq[p + 3] = (t13 + t0) >> 18;
				dq[p + 4] = (t13 - t0) >> 18;
				dq[p + 5] = (t12 - t1) >> 18;
				dq[p + 6] = (t11 - t2) >> 18;
				dq[p + 7] = (t10 - t3) >> 18;
			}
		}
	}

	// Fixed-point inverse DCT that dequantizes the block with pQ and writes the result back into dq.
	private void idct2(int[] pQ, int[] dq) throws Exception {
		// Column pass: each coefficient is multiplied by its quantization entry, so dequantization
		// and transform happen together. The results keep PASS1_BITS extra fractional bits, and
		// each output adds 1 << 10 before the shift by 11 to round.
		final int CONST_BITS = 13, PASS1_BITS = 2;
		final int F_0_390 = 3196;
		final int F_0_541 = 4433;
		final int F_0_899 = 7373;
		final int F_1_175 = 9633;
		final int F_1_961 = 16069;
		final int F_2_053 = 16819;
		final int F_2_562 = 20995;
		final int F_3_072 = 25172;
		final int CONST_BITS_PASS2 = CONST_BITS + PASS1_BITS + 3;
		int z1, z2, z3, z4, z5;
		int t0, t1, t2, t3, t10, t11, t12, t13;
		int p = 0;
		for (int i = 0; i < 8; i++) {
			int p48 = 48 + i;
			int p16 = 16 + i;
			int p32 = 32 + i;
			t11 = (dq[p16] * pQ[p16]) * F_0_541 - (dq[p48] * pQ[p48]) * 10694;
			t10 = (dq[p16] * pQ[p16]) * 10703 + (dq[p48] * pQ[p48]) * F_0_541;
			t0 = (dq[i] * pQ[i] + dq[p32] * pQ[p32]) << CONST_BITS;
			t1 = (dq[i] * pQ[i] - dq[p32] * pQ[p32]) << CONST_BITS;
			t13 = t0 - t10;
			t10 += t0;
			t12 = t1 - t11;
			t11 += t1;
			t0 = dq[56 + i] * pQ[56 + i];
			t1 = dq[40 + i] * pQ[40 + i];
			t2 = dq[24 + i] * pQ[24 + i];
			t3 = dq[8 + i] * pQ[8 + i];
			z1 = t0 + t3;
			z2 = t1 + t2;
			z3 = t0 + t2;
			z4 = t1 + t3;
			z5 = (z3 + z4) * F_1_175;
			t0 *= 2571;
			t1 *= F_2_053;
			t2 *= F_3_072;
			t3 *= 12298;
			z1 *= -F_0_899;
			z2 *= -F_2_562;
			z3 *= -F_1_961;
			z4 *= -F_0_390;
			z3 += z5;
			z4 += z5;
			t0 += z1 + z3;
			t1 += z2 + z4;
			t2 += z2 + z3;
			t3 += z1 + z4;
			dq[i] = (t10 + t3 + (1 << (CONST_BITS - PASS1_BITS - 1))) >> (CONST_BITS - PASS1_BITS);
			dq[56 + i] = (t10 - t3 + (1 << (CONST_BITS - PASS1_BITS - 1))) >> (CONST_BITS - PASS1_BITS);
			dq[8 + i] = (t11 + t2 + (1 << (CONST_BITS - PASS1_BITS - 1))) >> (CONST_BITS - PASS1_BITS);
			dq[p48] = (t11 - t2 + (1 << (CONST_BITS - PASS1_BITS - 1))) >> (CONST_BITS - PASS1_BITS);
			dq[p16] = (t12 + t1 + (1 << (CONST_BITS - PASS1_BITS - 1))) >> (CONST_BITS - PASS1_BITS);
			dq[40 + i] = (t12 - t1 + (1 << (CONST_BITS - PASS1_BITS - 1))) >> (CONST_BITS - PASS1_BITS);
			dq[24 + i] = (t13 + t0 + (1 << (CONST_BITS - PASS1_BITS - 1))) >> (CONST_BITS - PASS1_BITS);
			dq[p32] = (t13 - t0 + (1 << (CONST_BITS - PASS1_BITS - 1))) >> (CONST_BITS - PASS1_BITS);
		}
		// Row pass. A row whose AC terms are all zero is filled with its DC value, rounded and
		// shifted by 5 (3 + PASS1_BITS). Other rows are shifted by 18, after adding half of 1 <<
		// 18.
		for (int i = 0; i < 8; i++) {
			p = i << 3;
			if (dq[p + 1] == 0
				&& dq[p + 2] == 0
				&& dq[p + 3] == 0
				&& dq[p + 4] == 0
				&& dq[p + 5] == 0
				&& dq[p + 6] == 0
				&& dq[p + 7] == 0) {
				// For example, a row with DC 64 after the column pass becomes (64 + 16) >> 5 = 2
				// in all eight pixels.
				int val = (dq[p] + 16) >> 5;
				dq[p] = val;
				dq[p + 1] = val;
				dq[p + 2] = val;
				dq[p + 3] = val;
				dq[p + 4] = val;
				dq[p + 5] = val;
				dq[p + 6] = val;
				dq[p + 7] = val;
			} else {
				t13 = (dq[p] + dq[p + 4]) << CONST_BITS;
				t10 = t13 + dq[p + 2] * 10723 + dq[p + 6] * 4444;
				t13 = (t13 << 1) - t10;
				t12 = (dq[p] - dq[p + 4]) << CONST_BITS;
				t11 = t12 + dq[p + 2] * 4444 - dq[p + 6] * 10642;
				t12 = (t12 << 1) - t11;
				t0 = dq[p + 7];
				t1 = dq[p + 5];
				t2 = dq[p + 3];
				t3 = dq[p + 1];
				z1 = -F_0_899 * (t0 + t3);
				z2 = -20997 * (t1 + t2);
				z3 = t0 + t2;
				z4 = t1 + t3;
				t0 *= 2609;
				t1 *= F_2_053;
				t2 *= 25165;
				t3 *= 12300;
				z5 = (z3 + z4) * 9634;
				z3 *= -16073;
				z4 *= -F_0_390;
				z3 += z5;
				z4 += z5;
				t0 += z1 + z3;
				t1 += z2 + z4;
				t2 += z2 + z3;
				t3 += z1 + z4;
				dq[p] = (t10 + t3 + (1 << (CONST_BITS_PASS2 - 1))) >> CONST_BITS_PASS2;
				dq[p + 1] = (t11 + t2 + (1 << (CONST_BITS_PASS2 - 1))) >> CONST_BITS_PASS2;
				dq[p + 2] = (t12 + t1 + (1 << (CONST_BITS_PASS2 - 1))) >> CONST_BITS_PASS2;
				dq[p + 3] = (t13 + t0 + (1 << (CONST_BITS_PASS2 - 1))) >> CONST_BITS_PASS2;
				dq[p + 4] = (t13 - t0 + (1 << (CONST_BITS_PASS2 - 1))) >> CONST_BITS_PASS2;
				dq[p + 5] = (t12 - t1 + (1 << (CONST_BITS_PASS2 - 1))) >> CONST_BITS_PASS2;
				dq[p + 6] = (t11 - t2 + (1 << (CONST_BITS_PASS2 - 1))) >> CONST_BITS_PASS2;
				dq[p + 7] = (t10 - t3 + (1 << (CONST_BITS_PASS2 - 1))) >> CONST_BITS_PASS2;
			}
		}
	}

	// Fixed-point inverse DCT of pBlock, dequantized with pQ; columns first, then rows.
	private void idct(int[] pBlock, int[] pQ) throws Exception {
		// Same two-pass transform as idct, on the block passed in, dequantized with pQ. Pass-one
		// rounding comes only from the term added to the DC product.
		final int CONST_BITS = 13, PASS1_BITS = 2;
		final int F_0_390180644 = 3196;
		final int F_0_541196100 = 4433;
		final int F_0_765366865 = 6270;
		final int F_0_899976223 = 7373;
		final int F_1_175875602 = 9633;
		final int F_1_501321110 = 12299;
		final int F_1_847759065 = 15137;
		final int F_1_961570560 = 16069;
		final int F_2_053119869 = 16819;
		final int F_2_562915447 = 20995;
		final int F_3_072711026 = 25172;
		final int CONST_BITS_PASS2 = CONST_BITS + PASS1_BITS + 3;
		int z1, z2, z3;
		int t0, t1, t2, t3,  t10, t11, t12, t13;
		int p = 0;
		for (int i = 0; i < 8; i++) {
			if (i > 0 && pBlock[i] == 0 && pBlock[8 + i] == 0 && pBlock[16 + i] == 0 && pBlock[24 + i] == 0 &&
					pBlock[32 + i] == 0 && pBlock[40 + i] == 0 && pBlock[48 + i] == 0 && pBlock[56 + i] == 0) {
				pBlock[i] = 0;
				pBlock[8 + i] = 0;
				pBlock[16 + i] = 0;
				pBlock[24 + i] = 0;
				pBlock[32 + i] = 0;
				pBlock[40 + i] = 0;
				pBlock[48 + i] = 0;
				pBlock[56 + i] = 0;
			} else {
				z2 = pBlock[16 + i] * pQ[16 + i];
				z3 = pBlock[48 + i] * pQ[48 + i];
				z1 = (z2 + z3) * F_0_541196100;
				t2 = z1 + z2 * F_0_765366865;
				t3 = z1 - z3 * F_1_847759065;
				z2 = pBlock[i] * pQ[i];
				z3 = pBlock[32 + i] * pQ[32 + i];
				z2 <<= CONST_BITS;
				z3 <<= CONST_BITS;
				z2 += (1 << (CONST_BITS - PASS1_BITS - 1));
				t0 = z2 + z3;
				t1 = z2 - z3;
				t10 = t0 + t2;
				t13 = t0 - t2;
				t11 = t1 + t3;
				t12 = t1 - t3;
				t0 = pBlock[56 + i] * pQ[56 + i];
				t1 = pBlock[40 + i] * pQ[40 + i];
				t2 = pBlock[24 + i] * pQ[24 + i];
				t3 = pBlock[8 + i] * pQ[8 + i];
				z2 = t0 + t2;
				z3 = t1 + t3;
				z1 = (z2 + z3) * F_1_175875602;
				z2 *= -F_1_961570560;
				z3 *= -F_0_390180644;
				z2 += z1;
				z3 += z1;
				z1 = (t0 + t3) * -F_0_899976223;
				t0 *= 2446;
				t3 *= F_1_501321110;
				t0 += z1 + z2;
				t3 += z1 + z3;
				z1 = (t1 + t2) * -F_2_562915447;
				t1 *= F_2_053119869;
				t2 *= F_3_072711026;
				t1 += z1 + z3;
				t2 += z1 + z2;
				pBlock[i] = (t10 + t3) >> (CONST_BITS - PASS1_BITS);
				pBlock[56 + i] = (t10 - t3) >> (CONST_BITS - PASS1_BITS);
				pBlock[8 + i] = (t11 + t2) >> (CONST_BITS - PASS1_BITS);
				pBlock[48 + i] = (t11 - t2) >> (CONST_BITS - PASS1_BITS);
				pBlock[16 + i] = (t12 + t1) >> (CONST_BITS - PASS1_BITS);
				pBlock[40 + i] = (t12 - t1) >> (CONST_BITS - PASS1_BITS);
				pBlock[24 + i] = (t13 + t0) >> (CONST_BITS - PASS1_BITS);
				pBlock[32 + i] = (t13 - t0) >> (CONST_BITS - PASS1_BITS);
			}
		}
		for (int i = 0; i < 8; i++) {
			p = i << 3;
			if (pBlock[p + 1] == 0 && pBlock[p + 2] == 0 && pBlock[p + 3] == 0 &&
					pBlock[p + 4] == 0 && pBlock[p + 5] == 0 && pBlock[p + 6] == 0 &&
					pBlock[p + 7] == 0) {
				int val = (pBlock[p] + 16) >> (3 + PASS1_BITS);
				pBlock[p] = val;
				pBlock[p + 1] = val;
				pBlock[p + 2] = val;
				pBlock[p + 3] = val;
				pBlock[p + 4] = val;
				pBlock[p + 5] = val;
				pBlock[p + 6] = val;
				pBlock[p + 7] = val;
			} else {
				z2 = pBlock[p + 2];
				z3 = pBlock[p + 6];
				z1 = (z2 + z3) * F_0_541196100;
				t2 = z1 + z2 * F_0_765366865;
				t3 = z1 - z3 * F_1_847759065;
				z2 = pBlock[p] + 16;
				z3 = pBlock[p + 4];
				t0 = (z2 + z3) << CONST_BITS;
				t1 = (z2 - z3) << CONST_BITS;
				t10 = t0 + t2;
				t13 = t0 - t2;
				t11 = t1 + t3;
				t12 = t1 - t3;
				t0 = pBlock[p + 7];
				t1 = pBlock[p + 5];
				t2 = pBlock[p + 3];
				t3 = pBlock[p + 1];
				z2 = t0 + t2;
				z3 = t1 + t3;
				z1 = (z2 + z3) * F_1_175875602;
				z2 *= -F_1_961570560;
				z3 *= -F_0_390180644;
				z2 += z1;
				z3 += z1;
				z1 = (t0 + t3) * -F_0_899976223;
				t0 *= 2446;
				t3 *= F_1_501321110;
				t0 += z1 + z2;
				t3 += z1 + z3;
				z1 = (t1 + t2) * -F_2_562915447;
				t1 *= F_2_053119869;
				t2 *= F_3_072711026;
				t1 += z1 + z3;
				t2 += z1 + z2;
				pBlock[p] = (t10 + t3) >> CONST_BITS_PASS2;
				pBlock[p + 1] = (t11 + t2) >> CONST_BITS_PASS2;
				pBlock[p + 2] = (t12 + t1) >> CONST_BITS_PASS2;
				pBlock[p + 3] = (t13 + t0) >> CONST_BITS_PASS2;
				pBlock[p + 4] = (t13 - t0) >> CONST_BITS_PASS2;
				pBlock[p + 5] = (t12 - t1) >> CONST_BITS_PASS2;
				pBlock[p + 6] = (t11 - t2) >> CONST_BITS_PASS2;
				pBlock[p + 7] = (t10 - t3) >> CONST_BITS_PASS2;
			}
		}
	}

	
	// Refills the bit buffer when needed and decodes the next Huffman symbol with the given AC table.
	private int getHuffVal(boolean pIsDC, Huffman pAC) throws Exception {
		// Refill only while wordResult is 0: a result of 0 adds 16 bits from word, an odd result 8 bits, any
		// other result none. These methods never clear wordResult, so after a nonzero result they do not
		// refill again.
		if (bitsLeft < 16 && wordResult == 0) {
			wordResult = readDataWord();
			if (wordResult == 0) {
				residue <<= 16;
				residue |= word;
				bitsLeft += 16;
			} else if ((wordResult & 1) == 1) {
				residue <<= 8;
				residue |= word;
				bitsLeft += 8;
			}
		}
		int i = 0;
		// With bitsLeft negative no symbol is decoded and the previous value of the field huffValue is returned
		// again.
		if (bitsLeft > -1) {
			// Peek a 16-bit window: with bitsLeft = 20 the top 16 buffered bits are residue >> 4; with
			// bitsLeft = 10 the bits are shifted left by 6 and zero-padded.
			int l = this.bitsLeft - 16;
			if (l < 0) {
				i = this.residue << (16 - this.bitsLeft);
			} else {
				i = this.residue >> l;
			}
			if (pIsDC) {
				// getCodeValue maps the 16-bit window to an index into the table's categories and
				// lengths; only that code's length is removed from the buffer.
				int p = currentDC.getCodeValue(i);
				huffValue = currentDC.getCategories()[p];
				l = currentDC.getLengths()[p];
			} else {
				int p = pAC.getCodeValue(i);
				huffValue = pAC.getCategories()[p];
				l = pAC.getLengths()[p];
			}
			this.bitsLeft -= l;
			// Integer.MAX_VALUE >> (31 - bitsLeft) equals (1 << bitsLeft) - 1, so only the bitsLeft unread bits stay
			// in residue; for bitsLeft = 5 the mask is 31.
			this.residue &= (Integer.MAX_VALUE >> (31 - this.bitsLeft));
		}
		return huffValue;
	}

	/**
	 * Same as the two-argument form, but takes AC symbols from currentAC.
	 */
	private int getHuffVal(boolean pIsDC) throws Exception {
		if (bitsLeft < 16 && wordResult == 0) {
			wordResult = readDataWord();
			if (wordResult == 0) {
				residue <<= 16;
				residue |= word;
				bitsLeft += 16;
			} else if ((wordResult & 1) == 1) {
				residue <<= 8;
				residue |= word;
				bitsLeft += 8;
			}
		}
		int i = 0;
		if (bitsLeft > -1) {
			int l = this.bitsLeft - 16;
			if (l < 0) {
				i = this.residue << (16 - this.bitsLeft);
			} else {
				i = this.residue >> l;
			}
			if (pIsDC) {
				int p = currentDC.getCodeValue(i);
				huffValue = currentDC.getCategories()[p];
				l = currentDC.getLengths()[p];
			} else {
				int p = currentAC.getCodeValue(i);
				huffValue = currentAC.getCategories()[p];
				l = currentAC.getLengths()[p];
			}
			this.bitsLeft -= l;
			this.residue &= (Integer.MAX_VALUE >> (31 - this.bitsLeft));
		}
		return huffValue;
	}

	// Reads pNumBits bits; with pCheck the value is sign-extended as a JPEG magnitude.
	private int getNumBitsValue(int pNumBits, boolean pCheck)
		throws Exception {
		int res = 0;
		if (bitsLeft < 16 && wordResult == 0) {
			wordResult = readDataWord();
			if (wordResult == 0) {
				residue <<= 16;
				residue |= word;
				bitsLeft += 16;
			} else if ((wordResult & 1) == 1) {
				residue <<= 8;
				residue |= word;
				bitsLeft += 8;
			}
		}
		// bitsLeft is lowered before the check; with too few bits the result is 0 and bitsLeft stays negative,
		// so the Huffman readers then skip decoding too.
		bitsLeft -= pNumBits;
		if (bitsLeft > -1) {
		res = residue >> bitsLeft;
		residue &= (Integer.MAX_VALUE >> (31 - bitsLeft));
			// Sign extension for JPEG magnitudes: values below 2^(n-1) are negative. For n = 3,
			// bits 010 (2) give 2 - 7 = -5, and bits 110 give 6. For n = 0, 1 << -1 is 1 << 31, so
			// the 0 read stays 0.
			if (pCheck) {
				if (res < (1 << (pNumBits - 1)))
					res -= ((1 << pNumBits) - 1);
			}
		}
		return res;
	}

	/**
	 * Reads one bit, refilling by the same rule. The result is the top remaining bit of residue,
	 * which is then removed.
	 */
	private int getBitValue() throws Exception {
		int res = 0;
		if (bitsLeft < 16 && wordResult == 0) {
			wordResult = readDataWord();
			if (wordResult == 0) {
				residue <<= 16;
				residue |= word;
				bitsLeft += 16;
			} else if ((wordResult & 1) == 1) {
				residue <<= 8;
				residue |= word;
				bitsLeft += 8;
			}
		}
		bitsLeft--;
		res = this.residue >> bitsLeft;
		this.residue &= (Integer.MAX_VALUE >> (31 - bitsLeft));
		return res;
	}

	/**
	 * Transforms every block of every component in place with that component's quantization table.
	 * unitLen, taken from component 0, is used as the MCU count for every plane, all of which hold
	 * MCULen entries.
	 */
	protected void dequantizeAndinverseDCTAll() throws Exception {
		int i, j, k, blockLen, unitLen = progDeco[0][0].length, qTable[] = null, compLen = progDeco.length;
		int[][][] tComp;
		for (i = 0; i < compLen; ++i) {
			qTable = quantizations[frame.components[i].qTable].prTable;
			tComp = progDeco[i];
			blockLen = frame.components[i].vFactor * frame.components[i].hFactor;
			for (k = 0; k < blockLen; ++k) {
				for (j = 0; j < unitLen; ++j) {
					deq = tComp[k][j];
					idct2(qTable, deq);
				}
			}
		}
	}

	/**
	 * Whole-image 1x1x1 conversion from progDeco, one MCU block at a time, walking left to right
	 * and wrapping at colWidth as convert111ToRGB does. It repoints c00, c10 and c20 at each MCU's
	 * blocks.
	 */
	private void convertAll111ToRGB() throws Exception {
		int idx = 0, p = 0, c = 0, l = 0;
		int y, cr, cb, mcuLen = progDeco[0][0].length, i, j, nextPos = 0;
		for (i = 0; i < mcuLen; ++i) {
			c00 = progDeco[0][0][i];
			c10 = progDeco[1][0][i];
			c20 = progDeco[2][0][i];
			for (j = 0; j < 64; ++j) {
				if (p < maxSize && c < width) {
					y = c00[j] + 128;
					cr = c10[j];
					cb = c20[j];
					convertToRGB(p, y, cr, cb);
				}
				if (idx < 7) {
					p += 1;
					c += 1;
					idx += 1;
				} else {
					c -= 7;
					++l;
					p += rowWidth;
					idx = 0;
				}
			}
			if (c < colWidth) {
				l -= 8;
				c += 8;
				p = nextPos + 8;
			} else {
				c = 0;
				p = l * width;
			}
			nextPos = p;
		}
	}

	/**
	 * Byte-vector form of convertAll111ToRGB; the block step is 24 bytes and rows are width * 3
	 * apart.
	 */
	private void convertAll111ToOneRGB() throws Exception {
		int idx = 0, p = 0, c = 0, l = 0;
		int y, cr, cb, mcuLen = progDeco[0][0].length, i, j, nextPos = 0, rwX3 = (rowWidth * 3), wX3 = width * 3;
		for (i = 0; i < mcuLen; ++i) {
			c00 = progDeco[0][0][i];
			c10 = progDeco[1][0][i];
			c20 = progDeco[2][0][i];
			for (j = 0; j < 64; ++j) {
				if (p < maxSize && c < width) {
					y = c00[j] + 128;
					cr = c10[j];
					cb = c20[j];
					convertToOneRGB(p, y, cr, cb);
				}
				if (idx < 7) {
					p += 3;
					c += 1;
					idx += 1;
				} else {
					c -= 7;
					++l;
					p += rwX3;
					idx = 0;
				}
			}
			if (c < colWidth) {
				l -= 8;
				c += 8;
				p = nextPos + 24;
			} else {
				c = 0;
				p = l * wX3;
			}
			nextPos = p;
		}
	}

	/**
	 * iRgb form of convertAll111ToRGB.
	 */
	private void convertAllInt111ToOneRGB() throws Exception {
		int idx = 0, p = 0, c = 0, l = 0;
		int y, cr, cb, mcuLen = progDeco[0][0].length, i, j, nextPos = 0, rw = rowWidth, wd = width;
		for (i = 0; i < mcuLen; ++i) {
			c00 = progDeco[0][0][i];
			c10 = progDeco[1][0][i];
			c20 = progDeco[2][0][i];
			for (j = 0; j < 64; ++j) {
				if (p < maxSize && c < width) {
					y = c00[j] + 128;
					cr = c10[j];
					cb = c20[j];
					convertIntToOneRGB(p, y, cr, cb, iRgb);
				}
				if (idx < 7) {
					p += 1;
					c += 1;
					idx += 1;
				} else {
					c -= 7;
					++l;
					p += rw;
					idx = 0;
				}
			}
			if (c < colWidth) {
				l -= 8;
				c += 8;
				p = nextPos + 8;
			} else {
				c = 0;
				p = l * wd;
			}
			nextPos = p;
		}
	}

	// Horizontally subsampled chroma (2:1:1): chroma samples are interpolated between neighbours.
	private void convertAll211ToRGB() throws Exception {
		// Whole-image 2:1:1 horizontal conversion, row by row. For image row i the MCU row is i >>
		// 3 and the chroma row offset disp is 8 * (i % 8). Each pair of pixels shares one chroma
		// sample, blended 3:1 with the left neighbour for the even pixel and with the right
		// neighbour for the odd one.
		int i, j, nMcus, tc1, tc2, lc1, lc2;
		int c1[] = null, c2[] = null, c0[] = null, y, cr, cb, nc1 = 0, nc2 = 0, disp = 0, x = 0, nMcu = 0, ydsp = 0;
		int p = 0;
		nMcus = progDeco[1][0].length;

		for (i = 0; i < height; ++i) {
			nMcu = (i >> 3) * mcuColLen;
			c0 = progDeco[0][0][nMcu];
			c1 = progDeco[1][0][nMcu];
			c2 = progDeco[2][0][nMcu];
			tc1 = c1[disp];
			tc2 = c2[disp];
			lc1 = tc1;
			lc2 = tc2;
			x = 0;
			for (j = 0; j < width; j += 2) {
				// Inside the MCU the right neighbour is the next sample of the row; for the MCU's
				// last pair it is the first sample of the next MCU.
				if (x < 14 && j + 2 < width) {
					nc1 = c1[disp + (x >> 1) + 1];
					nc2 = c2[disp + (x >> 1) + 1];
				} else if (nMcu + 1 < nMcus && j + 2 < width) {
					++nMcu;
					c1 = progDeco[1][0][nMcu];
					c2 = progDeco[2][0][nMcu];
					nc1 = c1[disp];
					nc2 = c2[disp];
				}
				y = c0[disp + x - ydsp] + 128;
				cr = ((3 * tc1) + lc1 + 1) >> 2;
				cb = ((3 * tc2) + lc2 + 1) >> 2;
				convertToRGB(p++, y, cr, cb);
				if (j + 1 >= width)
					break;
				y = c0[disp + x - ydsp + 1] + 128;
				cr = ((3 * tc1) + nc1 + 2) >> 2;
				cb = ((3 * tc2) + nc2 + 2) >> 2;
				lc1 = tc1;
				lc2 = tc2;
				tc1 = nc1;
				tc2 = nc2;
				convertToRGB(p++, y, cr, cb);
				x += 2;
				// Pixel 8 of the MCU starts the right luma block; ydsp subtracts 8 so that x
				// indexes it from 0.
				if (x == 8) {
					ydsp = 8;
					c0 = progDeco[0][1][nMcu];
				}
				// Pixel 16 starts the next MCU's left luma block; nMcu already moved on at x = 14.
				if (x == 16) {
					c0 = progDeco[0][0][nMcu];
					ydsp = x = 0;
				}
			}
			ydsp = 0;
			// Each image row moves one chroma row down; after row 7 of an MCU row, disp wraps back
			// to 0.
			disp += 8;
			if (disp > 63) {
				disp = x = 0;
			}
		}
	}

	/**
	 * Byte-vector form of convertAll211ToRGB, writing three bytes per pixel.
	 */
	private void convertAll211ToOneRGB() throws Exception {
		int i, j, nMcus, tc1, tc2, lc1, lc2;
		int c1[] = null, c2[] = null, c0[] = null, y, cr, cb, r, g, b;
		int nc1 = 0, nc2 = 0, disp = 0, x = 0, nMcu = 0, ydsp = 0;
		int p = 0;
		byte[] rgb = this.rgb;
		nMcus = progDeco[1][0].length;

		for (i = 0; i < height; ++i) {
			nMcu = (i >> 3) * mcuColLen;
			c0 = progDeco[0][0][nMcu];
			c1 = progDeco[1][0][nMcu];
			c2 = progDeco[2][0][nMcu];
			tc1 = c1[disp];
			tc2 = c2[disp];
			lc1 = tc1;
			lc2 = tc2;
			x = 0;
			for (j = 0; j < width; j += 2) {
				if (x < 14 && j + 2 < width) {
					nc1 = c1[disp + (x >> 1) + 1];
					nc2 = c2[disp + (x >> 1) + 1];
				} else if (nMcu + 1 < nMcus && j + 2 < width) {
					++nMcu;
					c1 = progDeco[1][0][nMcu];
					c2 = progDeco[2][0][nMcu];
					nc1 = c1[disp];
					nc2 = c2[disp];
				}
				y = c0[disp + x - ydsp] + 128;
				cr = ((3 * tc1) + lc1 + 1) >> 2;
				cb = ((3 * tc2) + lc2 + 1) >> 2;
				r = limitColor(y + ((91881 * cb) + 32768 >> 16));
				g = limitColor(y - ((22554 * cr + 46802 * cb) + 32768 >> 16));
				b = limitColor(y + ((116130 * cr) + 32768 >> 16));
				rgb[p] = (byte) r;
				rgb[p + 1] = (byte) g;
				rgb[p + 2] = (byte) b;
				p += 3;
				if (j + 1 >= width)
					break;
				y = c0[disp + x - ydsp + 1] + 128;
				cr = ((3 * tc1) + nc1 + 2) >> 2;
				cb = ((3 * tc2) + nc2 + 2) >> 2;
				lc1 = tc1;
				lc2 = tc2;
				tc1 = nc1;
				tc2 = nc2;
				r = limitColor(y + ((91881 * cb) + 32768 >> 16));
				g = limitColor(y - ((22554 * cr + 46802 * cb) + 32768 >> 16));
				b = limitColor(y + ((116130 * cr) + 32768 >> 16));
				rgb[p] = (byte) r;
				rgb[p + 1] = (byte) g;
				rgb[p + 2] = (byte) b;
				p += 3;
				x += 2;
				if (x == 8) {
					ydsp = 8;
					c0 = progDeco[0][1][nMcu];
				}
				if (x == 16) {
					c0 = progDeco[0][0][nMcu];
					ydsp = x = 0;
				}
			}
			ydsp = 0;
			disp += 8;
			if (disp > 63) {
				disp = x = 0;
			}
		}
	}

    /**
     * iRgb form of convertAll211ToRGB.
     */
    private void convertAllInt211ToOneRGB () throws Exception
    {
        int[] c0 = null;
        int[] c1 = null;
	int[] c2 = null;

	int disp = 0;
	int p = 0;
	int x = 0;
	int nMcu = 0;
	int ydsp = 0;
	int nc1=0;
	int nc2=0;
	int cr,cb;
	int lc1,lc2;
	int tc1,tc2;

	int nMcus = progDeco[1][0].length;
	int[] iRgb = this.iRgb;

	for (int r=0;r<height;r++)
	{
		nMcu = (r >> 3)*mcuColLen;
		c0 = progDeco[0][0][nMcu];
		c1 = progDeco[1][0][nMcu];
		c2 = progDeco[2][0][nMcu];

		tc1 = c1[disp];
		tc2 = c2[disp];
		lc1 = tc1;
		lc2 = tc2;
		x=0;

		for (int c=0;c<width;c+=2)
		{
			if ( (x < 14) && (c + 2 < width) )
			{
				// Intermediate
				nc1 = c1[disp+(x>>1)+1];
				nc2 = c2[disp+(x>>1)+1];
			}
			else if ( ((nMcu + 1) < nMcus) && (c + 2 < width) )
			{
				// End of block
				nMcu++;
				c1 = progDeco[1][0][nMcu];
				c2 = progDeco[2][0][nMcu];
				nc1 = c1[disp];
				nc2 = c2[disp];
			}

			int y = c0[disp+x-ydsp] + 128;
			cr = ((tc1 * 3) + lc1 + 1) >> 2;
			cb = ((tc2 * 3) + lc2 + 1) >> 2;
			int red = limitColor(y + (((cb * 91881) + 32768) >> 16));
			int green = limitColor(y - ((((cr * 22554) + (cb * 46802) + 32768)) >> 16));
			int blue = limitColor(y + ((((cr * 116130) + 32768)) >> 16));

			iRgb[p] = ( red << 16) | (green << 8) | blue;
			p++; 
			if (c+1 >= width) break;
			y = c0[disp+x-ydsp+1] + 128;
			cr = ((tc1 * 3) + nc1 + 2) >> 2;
			cb = ((tc2 * 3) + nc2 + 2) >> 2;
			lc1 = tc1;
			lc2 = tc2;
			tc1 = nc1;
			tc2 = nc2;

			red = limitColor(y + (((cb * 91881) + 32768) >> 16));
			green = limitColor(y - ((((cr * 22554) + (cb * 46802) + 32768)) >> 16));
			blue = limitColor(y + ((((cr * 116130) + 32768)) >> 16));

			iRgb[p] = ( red << 16) | (green << 8) | blue;
			p++; x+=2;
			if (x == 8) 
			{
				ydsp = 8;
				// New MCU in Y only
				c0 = progDeco[0][1][nMcu];
			}
			if (x == 16)
			{
				// New MCU, back to normal
				c0 = progDeco[0][0][nMcu]; 
				x=0;ydsp=0;
			}

		}
		ydsp=0;
		disp+=8;
		if (disp > 63)
		{
			disp = 0;
			x = 0;
		}
	}
    }

    /**
     * Converts to RGB a Grayscale or YCbCr 2:1:1 , progressive,
     * walking the blocks column-wise.
     */
    private void convertAll211VerticalToRGB() throws Exception
    {
	int j=0;
	int cr=0,cb=0;
	int idx=0;
	int nextPos=0;
	int p=0;
	int c=0;
	int l=0;

	// Conversion in base 64.
	int mcuLen = progDeco[0][0].length;
	for (j=0;j<mcuLen;j++)
	{
		c01 = progDeco[0][1][j];
		c10 = progDeco[1][0][j];
		c20 = progDeco[2][0][j];
		inp = progDeco[0][0][j];
		idx = 0;
		int disp = 0;

		for (int n=1;n<3;n++)
		{

			boolean next = false;

			// Conversion in base 8 or 16. 
			for (int i=0;i<64;i++)
			{
				if ((p < maxSize) && (c < width))
				{
					int y = inp[i];
					y += 128;
					// Luma is clamped before the chroma terms are added; the byte-vector and int
					// forms add chroma to the unclamped value.
					if (y < 0) y=0;else if (y>255) y = 255;
					cr = c10[disp];
					cb = c20[disp];
					convertToRGB(p,y,cr,cb);
				}
				disp++;

				if (idx<7)
				{
					p++;
					c++;
					idx++;
				}
				else 
				{
					c = c - 7;
					l+=1;
					p+=rowWidth;
					idx = 0;
					next = !next;
					if (next) disp-=8;
				}
			}
			if (n == 1) inp = c01;
			if (c > colWidth) break;
		}
		// The next MCU starts 8 columns right and back up 16 rows, or at the right edge at column
		// 0 of the next 16-row band.
		nextPos+=8;
		p = nextPos;
		c+=8;
		l-=16;
		if (c >= width)
		{
			c=0;l=l+16;
			p = l*width;
			nextPos=p;
		}


	}
    }

    /**
     * Byte-vector form of convertAll211VerticalToRGB.
     */
    private void convertAll211VerticalToOneRGB () throws Exception
    {
	int j=0,r=0,g=0,b=0;
	int cr=0,cb=0;
	int idx=0;
	int nextPos=0;
	int p=0;
	int c=0;
	int l=0;

	// Conversion in base 64.

	int rwX3 = rowWidth * 3;
	int wX3 = width * 3;
	int mcuLen = progDeco[0][0].length;
	for (j=0;j<mcuLen;j++)
	{
		c01 = progDeco[0][1][j];
		c10 = progDeco[1][0][j];
		c20 = progDeco[2][0][j];
		inp = progDeco[0][0][j];
		idx = 0;
		int disp = 0;

		for (int n=1;n<3;n++)
		{

			boolean next = false;

			// Conversion in base 8 or 16. 
			for (int i=0;i<64;i++)
			{
				if ((p < maxSize) && (c < width))
				{
					int y = inp[i];
					y += 128;
					cr = c10[disp];
					cb = c20[disp];

					r = y + (((cb * 91881) + 32768) >> 16);
					g = y - (((cr * 22554) + (cb * 46802) + 32768) >> 16);
					b = y + (((cr * 116130) + 32768) >> 16);
					r = limitColor(r);
					g = limitColor(g);
					b = limitColor(b);

					rgb[p] = (byte) r;
					rgb[p+1] = (byte) g;
					rgb[p+2] = (byte) b;

				}
				disp++;

				if (idx<7)
				{
					p+=3;
					c++;
					idx++;
				}
				else 
				{
					c = c - 7;
					l+=1;
					p+=rwX3;
					idx = 0;
					next = !next;
					if (next) disp-=8;
				}
			}
			if (n == 1) inp = c01;
			if (c > colWidth) break;
		}
		nextPos+=24;
		p = nextPos;
		c+=8;
		l-=16;
		if (c >= width)
		{
			c=0;l=l+16;
			p = l*wX3;
			nextPos=p;
		}


	}
    }

    /**
     * iRgb form of convertAll211VerticalToRGB.
     */
    private void convertAllInt211VerticalToOneRGB () throws Exception
    {
	int j=0;
	int cr=0,cb=0;
	int idx=0;
	int nextPos=0;
	int p=0;
	int c=0;
	int l=0;

	// Conversion in base 64.

	int rw = rowWidth;
	int wd = width;
	int mcuLen = progDeco[0][0].length;
	for (j=0;j<mcuLen;j++)
	{
		c01 = progDeco[0][1][j];
		c10 = progDeco[1][0][j];
		c20 = progDeco[2][0][j];
		inp = progDeco[0][0][j];
		idx = 0;
		int disp = 0;

		for (int n=1;n<3;n++)
		{

			boolean next = false;

			// Conversion in base 8 or 16. 
			for (int i=0;i<64;i++)
			{
				if ((p < maxSize) && (c < width))
				{
					int y = inp[i];
					y += 128;
					cr = c10[disp];
					cb = c20[disp];

					convertIntToOneRGB(p,y,cr,cb, iRgb);
				}
				disp++;

				if (idx<7)
				{
					p+=1;
					c++;
					idx++;
				}
				else 
				{
					c = c - 7;
					l+=1;
					p+=rw;
					idx = 0;
					next = !next;
					if (next) disp-=8;
				}
			}
			if (n == 1) inp = c01;
			if (c > colWidth) break;
		}
		nextPos+=8;
		p = nextPos;
		c+=8;
		l-=16;
		if (c >= width)
		{
			c=0;l=l+16;
			p = l*wd;
			nextPos=p;
		}


	}
    }

    /**
     * Whole-image 4:2:2 conversion, row by row. MCU rows are 16 pixels tall (r >> 4): the top 8
     * rows read luma blocks 0 and 1 with chroma block 0, and the next 8 read luma blocks 2 and 3
     * with chroma block 1, switching each time disp wraps past 63. Horizontal chroma blending
     * matches convertAll211ToRGB.
     */
    private void convertAll422ToRGB() throws Exception
    {
        int[] c0 = null;
        int[] c1 = null;
	int[] c2 = null;

	int disp = 0;
	int p = 0;
	int x = 0;
	int nMcu = 0;
	int ydsp = 0;
	int nc1=0;
	int nc2=0;
	int cr,cb;
	int lc1,lc2;
	int tc1,tc2;

	int nMcus = progDeco[1][0].length;
	boolean next = false;
	int yblk = 0;
	int cblk = 0;

	for (int r=0;r<height;r++)
	{
		nMcu = (r >> 4)*mcuColLen;
		c0 = progDeco[0][yblk][nMcu];
		c1 = progDeco[1][cblk][nMcu];
		c2 = progDeco[2][cblk][nMcu];

		tc1 = c1[disp];
		tc2 = c2[disp];
		lc1 = tc1;
		lc2 = tc2;
		x=0;

		for (int c=0;c<width;c+=2)
		{
			if ( (x < 14) && (c + 2 < width) )
			{
				// Intermediate
				nc1 = c1[disp+(x>>1)+1];
				nc2 = c2[disp+(x>>1)+1];
			}
			else if ( ((nMcu + 1) < nMcus) && (c + 2 < width) )
			{
				// End of block
				nMcu++;
				c1 = progDeco[1][cblk][nMcu];
				c2 = progDeco[2][cblk][nMcu];
				nc1 = c1[disp];
				nc2 = c2[disp];
			}

			int y = c0[disp+x-ydsp] + 128;
			cr = ((tc1 * 3) + lc1 + 1) >> 2;
			cb = ((tc2 * 3) + lc2 + 1) >> 2;
			convertToRGB(p++,y,cr,cb);
			if (c+1 >= width) break;
			y = c0[disp+x-ydsp+1] + 128;
			cr = ((tc1 * 3) + nc1 + 2) >> 2;
			cb = ((tc2 * 3) + nc2 + 2) >> 2;
			lc1 = tc1;
			lc2 = tc2;
			tc1 = nc1;
			tc2 = nc2;
			convertToRGB(p++,y,cr,cb);

			x+=2;
			if (x == 8) 
			{
				ydsp = 8;
				c0 = progDeco[0][yblk+1][nMcu];
			}
			if (x == 16)
			{
				c0 = progDeco[0][yblk][nMcu]; 
				x=0;ydsp=0;
			}

		}
		ydsp=0;
		disp+=8;
		if (disp > 63)
		{
			disp = 0;
			x = 0;
			next = !next;
			yblk = 0;cblk = 0;
			if (next) {yblk = 2; cblk = 1;}
		}
	}
    }

    /**
     * Converts to RGB a Grayscale or YCbCr 4:2:2 , progressive.
     * The result is stored to a array of bytes.
     * The image is decoded all at once.
     */
    private void convertAll422ToOneRGB() throws Exception
    {
        int[] c0 = null;
        int[] c1 = null;
	int[] c2 = null;

	int disp = 0;
	int p = 0;
	int x = 0;
	int nMcu = 0;
	int ydsp = 0;
	int nc1=0;
	int nc2=0;
	int cr,cb;
	int lc1,lc2;
	int tc1,tc2;

	// Byte-vector form of convertAll422ToRGB.
	int[][][][] progDeco = this.progDeco;
	int nMcus = progDeco[1][0].length;
	boolean next = false;
	int yblk = 0;
	int cblk = 0;
	byte[] rgb = this.rgb;

	for (int r=0;r<height;r++)
	{
		nMcu = (r >> 4)*mcuColLen;
		c0 = progDeco[0][yblk][nMcu];
		c1 = progDeco[1][cblk][nMcu];
		c2 = progDeco[2][cblk][nMcu];

		tc1 = c1[disp];
		tc2 = c2[disp];
		lc1 = tc1;
		lc2 = tc2;
		x=0;

		for (int c=0;c<width;c+=2)
		{
			if ( (x < 14) && (c + 2 < width) )
			{
				// Intermediate
				nc1 = c1[disp+(x>>1)+1];
				nc2 = c2[disp+(x>>1)+1];
			}
			else if ( ((nMcu + 1) < nMcus) && (c + 2 < width) )
			{
				// End of block
				nMcu++;
				c1 = progDeco[1][cblk][nMcu];
				c2 = progDeco[2][cblk][nMcu];
				nc1 = c1[disp];
				nc2 = c2[disp];
			}

			int y = c0[disp+x-ydsp] + 128;
			cr = ((tc1 * 3) + lc1 + 1) >> 2;
			cb = ((tc2 * 3) + lc2 + 1) >> 2;
			int red = limitColor(y + (((cb * 91881) + 32768) >> 16));
			int green = limitColor(y - ((((cr * 22554) + (cb * 46802) + 32768)) >> 16));
			int blue = limitColor(y + ((((cr * 116130) + 32768)) >> 16));

			rgb[p] = (byte) red;
			rgb[p+1] = (byte) green;
			rgb[p+2] = (byte) blue;
			p+=3; 

			if (c+1 >= width) break;
			y = c0[disp+x-ydsp+1] + 128;
			cr = ((tc1 * 3) + nc1 + 2) >> 2;
			cb = ((tc2 * 3) + nc2 + 2) >> 2;
			lc1 = tc1;
			lc2 = tc2;
			tc1 = nc1;
			tc2 = nc2;

			red = limitColor(y + (((cb * 91881) + 32768) >> 16));
			green = limitColor(y - ((((cr * 22554) + (cb * 46802) + 32768)) >> 16));
			blue = limitColor(y + ((((cr * 116130) + 32768)) >> 16));

			rgb[p] = (byte) red;
			rgb[p+1] = (byte) green;
			rgb[p+2] = (byte) blue;
			p+=3;
			x+=2;
			if (x == 8) 
			{
				ydsp = 8;
				c0 = progDeco[0][yblk+1][nMcu];
			}
			if (x == 16)
			{
				c0 = progDeco[0][yblk][nMcu]; 
				x=0;ydsp=0;
			}

		}
		ydsp=0;
		disp+=8;
		if (disp > 63)
		{
			disp = 0;
			x = 0;
			next = !next;
			yblk = 0;cblk = 0;
			if (next) {yblk = 2; cblk = 1;}
		}
	}
    }

    /**
     * Converts to RGB a Grayscale or YCbCr 4:2:2 , progressive.
     * The result is stored to a array of integers.
     * The image is decoded all at once.
     */
    private void convertAllInt422ToOneRGB() throws Exception
    {
        int[] c0 = null;
        int[] c1 = null;
	int[] c2 = null;

	int disp = 0;
	int p = 0;
	int x = 0;
	int nMcu = 0;
	int ydsp = 0;
	int nc1=0;
	int nc2=0;
	int cr,cb;
	int lc1,lc2;
	int tc1,tc2;

	// iRgb form of convertAll422ToRGB.
	int[][][][] progDeco = this.progDeco;
	int nMcus = progDeco[1][0].length;
	boolean next = false;
	int yblk = 0;
	int cblk = 0;
	int[] iRgb = this.iRgb;

	for (int r=0;r<height;r++)
	{
		nMcu = (r >> 4)*mcuColLen;
		c0 = progDeco[0][yblk][nMcu];
		c1 = progDeco[1][cblk][nMcu];
		c2 = progDeco[2][cblk][nMcu];

		tc1 = c1[disp];
		tc2 = c2[disp];
		lc1 = tc1;
		lc2 = tc2;
		x=0;

		for (int c=0;c<width;c+=2)
		{
			if ( (x < 14) && (c + 2 < width) )
			{
				// Intermediate
				nc1 = c1[disp+(x>>1)+1];
				nc2 = c2[disp+(x>>1)+1];
			}
			else if ( ((nMcu + 1) < nMcus) && (c + 2 < width) )
			{
				// End of block
				nMcu++;
				c1 = progDeco[1][cblk][nMcu];
				c2 = progDeco[2][cblk][nMcu];
				nc1 = c1[disp];
				nc2 = c2[disp];
			}

			int y = c0[disp+x-ydsp] + 128;
			cr = ((tc1 * 3) + lc1 + 1) >> 2;
			cb = ((tc2 * 3) + lc2 + 1) >> 2;
			int red = limitColor(y + (((cb * 91881) + 32768) >> 16));
			int green = limitColor(y - ((((cr * 22554) + (cb * 46802) + 32768)) >> 16));
			int blue = limitColor(y + ((((cr * 116130) + 32768)) >> 16));

			iRgb[p++] = ( red << 16) | (green << 8) | blue;

			if (c+1 >= width) break;
			y = c0[disp+x-ydsp+1] + 128;
			cr = ((tc1 * 3) + nc1 + 2) >> 2;
			cb = ((tc2 * 3) + nc2 + 2) >> 2;
			lc1 = tc1;
			lc2 = tc2;
			tc1 = nc1;
			tc2 = nc2;

			red = limitColor(y + (((cb * 91881) + 32768) >> 16));
			green = limitColor(y - ((((cr * 22554) + (cb * 46802) + 32768)) >> 16));
			blue = limitColor(y + ((((cr * 116130) + 32768)) >> 16));

			iRgb[p++] = ( red << 16) | (green << 8) | blue;

			x+=2;
			if (x == 8) 
			{
				ydsp = 8;
				c0 = progDeco[0][yblk+1][nMcu];
			}
			if (x == 16)
			{
				c0 = progDeco[0][yblk][nMcu]; 
				x=0;ydsp=0;
			}

		}
		ydsp=0;
		disp+=8;
		if (disp > 63)
		{
			disp = 0;
			x = 0;
			next = !next;
			yblk = 0;cblk = 0;
			if (next) {yblk = 2; cblk = 1;}
		}
	}
    }

    /**
     * Converts to RGB a Grayscale or YCbCr 4:2:2 , progressive,
     * walking the four blocks of each MCU in turn.
     */
    private void convertAll422VerticalToRGB() throws Exception
    {
	int j=0;
	int cr=0,cb=0;
	int idx=0;

	int mcuLen = progDeco[0][0].length;
	int pos   = 0;
	// Local cursors shadow the fields of the same names, so this walk leaves pos, col and row as
	// they were.
	int col=0,row=0;

	for (j=0;j<mcuLen;j++)
	{
		// Regular layout of component 0,0 in place
		c00 = progDeco[0][0][j];
		c01 = progDeco[0][1][j];
		c02 = progDeco[0][2][j];
		c03 = progDeco[0][3][j];
		// Irregular layout for 1,x and 2,x
		c10 = progDeco[1][0][j];
		c11 = progDeco[1][1][j];

		c20 = progDeco[2][0][j];
		c21 = progDeco[2][1][j];

		/*
		 * Note:
		 * The origin (0,0) is hard-coded in top left.
		 */

		int nextPos = pos;
		int nextPos2 = 0;
		int disp =0;

		// Select start
		int [] inp = c00;
		int [] inpCr = c10;
		int [] inpCb = c20;
		idx = 0;

		// There are 4 blocks per MCU
		for (int n=1;n<5;n++)
		{
			boolean next = false;

			// Conversion per block.
			for (int i=0;i<64;i++)
			{
				if ((pos < maxSize) && (col < width))
				{
					int y = inp[i];
					y += 128;
					cr = inpCr[disp];
					cb = inpCb[disp];
					convertToRGB(pos,y,cr,cb);
				}
				disp++;

				if (idx<7)
				{
					pos++;
					col++;
					idx++;
				}
				else 
				{
					col = col - 7;
					row+=1;
					pos+=rowWidth;
					idx = 0;
					// Chroma rows are used twice
					next = !next;
					// Return back to begin of line
					if (next) disp-=8;
				}
			}


			// Each MCU is 4 blocks, in this order:
			// Y00 Y01
			// Y02 Y03
			if (n == 1)
			{
				col += 8;
				if (col > colWidth)
				{
					n = 2; col -= 8;
					// Saves x2 position
					nextPos2 = pos;inp = c02; inpCr = c10; inpCb = c20;
					continue;
				}
				pos=nextPos + 8; 
				row -= 8;disp = 0; inp = c01; inpCr = c11; inpCb = c21;
			}
			else if (n == 2){col -= 8; pos -= 8;
				nextPos2 = pos;inp = c02; inpCr = c10; inpCb = c20;
			}
			else if (n == 3){disp = 32;row-=8; col +=8;
				pos=nextPos2+8;
				inp = c03; inpCr = c11; inpCb = c21;}
			if (col > colWidth){row += 8 ; break;}
		}
		if (col < colWidth)
		{
			row=row-16;col=col+8;
			pos = nextPos+16;
		}
		else
		{
			col = 0;
			pos = row * width;
		}

	}

    }

	/**
	 * Byte-vector form of convertAll422VerticalToRGB: four luma blocks per MCU in a 2x2 walk, left
	 * and right chroma blocks each shared by two rows, with local cursors.
	 */
	private void convertAll422VerticalToOneRGB()
			throws Exception {
		int row1 = 0, cr = 0, cb = 0, numCol = 0;
		int mcuRowLen = progDeco[0][0].length;
		int wrch = rowWidth * 3, wch = width * 3;
		int pos = 0, col = 0, row = 0;
		for (row1 = 0; row1 < mcuRowLen; row1++) {
			c00 = progDeco[0][0][row1];
			c01 = progDeco[0][1][row1];
			c02 = progDeco[0][2][row1];
			c03 = progDeco[0][3][row1];
			c10 = progDeco[1][0][row1];
			c11 = progDeco[1][1][row1];
			c20 = progDeco[2][0][row1];
			c21 = progDeco[2][1][row1];
			int inicio = pos;
			int inicioCol = 0;
			int mc1 = 0;
			int[] ch1 = c00, ch2 = c10, ch3 = c20;
			numCol = 0;
			for (int nblock = 1; nblock < 5; nblock++) {
				boolean chg = false;
				for (int col1 = 0; col1 < 64; col1++) {
					if (pos < maxSize && col < width) {
						int c01Aux = ch1[col1] + 128;
						cr = ch2[mc1];
						cb = ch3[mc1];
						// fixed-point (16.16) colour conversion
						int r = limitColor(c01Aux + (91881 * cb + 32768 >> 16));
						int g = limitColor(c01Aux - (22554 * cr + 46802 * cb + 32768 >> 16));
						int b = limitColor(c01Aux + (116130 * cr + 32768 >> 16));
						rgb[pos] = (byte) r;
						rgb[pos + 1] = (byte) g;
						rgb[pos + 2] = (byte) b;
					}
					mc1++;
					if (numCol < 7) {
						pos += 3;
						col++;
						numCol++;
					} else {
						col -= 7;
						row++;
						pos += wrch;
						numCol = 0;
						chg = !chg;
						// every chroma row is shared by two luma rows
						if (chg) {
							mc1 -= 8;
						}
					}
				}
				if (nblock == 1) {
					col += 8;
					if (col > colWidth) {
						nblock = 2;
						col -= 8;
						inicioCol = pos;
						ch1 = c02;
						ch2 = c10;
						ch3 = c20;
						continue;
					}
					pos = inicio + 24;
					row -= 8;
					mc1 = 0;
					ch1 = c01;
					ch2 = c11;
					ch3 = c21;
				} else if (nblock == 2) {
					col -= 8;
					pos -= 24;
					inicioCol = pos;
					ch1 = c02;
					ch2 = c10;
					ch3 = c20;
				} else if (nblock == 3) {
					mc1 = 32;
					row -= 8;
					col += 8;
					pos = inicioCol + 24;
					ch1 = c03;
					ch2 = c11;
					ch3 = c21;
				}
				if (col > colWidth) {
					row += 8;
					break;
				}
			}
			if (col < colWidth) {
				row -= 16;
				col += 8;
				pos = inicio + 48;
			} else {
				col = 0;
				pos = row * wch;
			}
		}
	}

	/**
	 * iRgb form of convertAll422VerticalToOneRGB. Its MCU count comes from block 1 of component 0,
	 * which holds as many entries as block 0.
	 */
	private void convertAllInt422VerticalToOneRGB()
			throws Exception {
		int row1 = 0, cr = 0, cb = 0, numCol = 0;
		int mcuRowLen = progDeco[0][1].length;
		int wrch = rowWidth, wch = width;
		int pos = 0, col = 0, row = 0;
		for (row1 = 0; row1 < mcuRowLen; row1++) {
			c00 = progDeco[0][0][row1];
			c01 = progDeco[0][1][row1];
			c02 = progDeco[0][2][row1];
			c03 = progDeco[0][3][row1];
			c10 = progDeco[1][0][row1];
			c11 = progDeco[1][1][row1];
			c20 = progDeco[2][0][row1];
			c21 = progDeco[2][1][row1];
			int inicio = pos;
			int inicioCol = 0;
			int mc1 = 0;
			int[] ch1 = c00, ch2 = c10, ch3 = c20;
			numCol = 0;
			for (int nblock = 1; nblock < 5; nblock++) {
				boolean chg = false;
				for (int col1 = 0; col1 < 64; col1++) {
					if (pos < maxSize && col < width) {
						int c01Aux = ch1[col1] + 128;
						cr = ch2[mc1];
						cb = ch3[mc1];
						int r = limitColor(c01Aux + (91881 * cb + 32768 >> 16));
						int g = limitColor(c01Aux - (22554 * cr + 46802 * cb + 32768 >> 16));
						int b = limitColor(c01Aux + (116130 * cr + 32768 >> 16));
						iRgb[pos] = r << 16 | g << 8 | b;
					}
					mc1++;
					if (numCol < 7) {
						pos++;
						col++;
						numCol++;
					} else {
						col -= 7;
						row++;
						pos += wrch;
						numCol = 0;
						chg = !chg;
						if (chg) {
							mc1 -= 8;
						}
					}
				}
				if (nblock == 1) {
					col += 8;
					if (col > colWidth) {
						nblock = 2;
						col -= 8;
						inicioCol = pos;
						ch1 = c02;
						ch2 = c10;
						ch3 = c20;
						continue;
					}
					pos = inicio + 8;
					row -= 8;
					mc1 = 0;
					ch1 = c01;
					ch2 = c11;
					ch3 = c21;
				} else if (nblock == 2) {
					col -= 8;
					pos -= 8;
					inicioCol = pos;
					ch1 = c02;
					ch2 = c10;
					ch3 = c20;
				} else if (nblock == 3) {
					mc1 = 32;
					row -= 8;
					col += 8;
					pos = inicioCol + 8;
					ch1 = c03;
					ch2 = c11;
					ch3 = c21;
				}
				if (col > colWidth) {
					row += 8;
					break;
				}
			}
			if (col < colWidth) {
				row -= 16;
				col += 8;
				pos = inicio + 16;
			} else {
				col = 0;
				pos = row * wch;
			}
		}
	}

	
	/**
	 * Whole-image 4:1:1 conversion, row by row, with the two-step chroma blending of
	 * convert411ToRGB. l is the MCU index: it moves once per MCU across a row and once more at the
	 * row end. Each later row of a band therefore first moves it back mcuColLen; at a new band it
	 * is already on the band's first MCU.
	 */
	private void convertAll411ToRGB()
			throws Exception {
		int c1[][] = progDeco[1][0], c2[][] = progDeco[2][0], c0[] = progDeco[0][0][0];
		int lColCr, lColCb, tColCr, tColCb, nColCr = 0, nColCb = 0, nC = 0;
		int crT, crN, cbT, cbN, yT, yN;
		int x, i = 0, s, upperMCU = 0, disp;
		int j, nBlock = 0, r, l = 0;
		int p = 0, rBlk = 16, rowS = 0;
		boolean next = false, isLast = false;
		int[] auxCb2, auxCr2, auxCb, auxCr;
		int idx;
		for (r = 0; r < height; r++) {
			isLast = r + 1 >= height;
			if (rBlk == 16) {
				c0 = progDeco[0][0][l];
				auxCr2 = c1[l];
				auxCb2 = c2[l];
				// upperMCU is the first MCU of the band above, clamped to 0 for the first band,
				// which supplies the vertical neighbour of a band's first row.
				upperMCU = l - mcuColLen;
				if (upperMCU < 0)
					upperMCU = 0;
				auxCr = c1[upperMCU];
				auxCb = c2[upperMCU];
				next = false;
				i = 0;
				nBlock = 0;
				disp = 56;
				rowS = 0;
				rBlk = 0;
				if (r == 0) {
					disp = 0;
				}
			} else {
				l -= mcuColLen;
				auxCr2 = c1[l];
				auxCb2 = c2[l];
				auxCr = auxCr2;
				auxCb = auxCb2;
				disp = 8;
				rowS++;
				// From the band's ninth row on, the lower luma blocks 2 and 3 are read.
				if (rBlk == 8) {
					nBlock = 2;
					rowS = 0;
				}
				if (next) {
					disp = -8;
					i += 8;
				}
				next = !next;
				if (isLast && next)
					disp = 0;
				else if (rBlk == 15) {
					disp = -56;
					auxCr = c1[l + mcuColLen];
					auxCb = c2[l + mcuColLen];
				}
				c0 = progDeco[0][nBlock][l];
			}
			x = 0;
			idx = 0;
			s = 0;
			nC = 0;
			rBlk++;
			lColCr = (((auxCr2[i]) * 3 + auxCr[i + disp]));
			lColCb = (((auxCb2[i]) * 3 + auxCb[i + disp]));
			tColCr = (((auxCr2[i]) * 3 + auxCr[i + disp]));
			tColCb = (((auxCb2[i]) * 3 + auxCb[i + disp]));
			for (j = 0; j < width && p < maxSize; j += 2) {
				if (j < width - 2) {
					nColCr = (((auxCr2[i + s + 1]) * 3 + auxCr[i + s + 1 + disp]));
					nColCb = (((auxCb2[i + s + 1]) * 3 + auxCb[i + s + 1 + disp]));
				}
				// interpolate chroma for the current and the next pixel
				crT = (tColCr * 3 + lColCr + 8 >> 4);
				crN = (tColCr * 3 + nColCr + 7 >> 4);
				lColCr = tColCr;
				tColCr = nColCr;
				cbT = (tColCb * 3 + lColCb + 8 >> 4);
				cbN = (tColCb * 3 + nColCb + 7 >> 4);
				lColCb = tColCb;
				tColCb = nColCb;
				yT = c0[rowS * 8 + x] + 128;
				yN = c0[rowS * 8 + x + 1] + 128;

				convertToRGB(p, yT, crT, cbT);
				p++;
				if (j + 1 == width)
					break;
				convertToRGB(p, yN, crN, cbN);
				p++;
				x += 2;
				idx += 2;
				s++;

				if (idx == 8) {
					c0 = progDeco[0][nBlock + 1][l];
					x = 0;
				}
				if (idx == 14 && nC < mcuColLen - 1) {
					s = -1;
					nC++;
					l++;
					auxCr2 = c1[l];
					auxCb2 = c2[l];
					auxCr = auxCr2;
					auxCb = auxCb2;
					if (rBlk == 1) {
						auxCr = c1[upperMCU + nC];
						auxCb = c2[upperMCU + nC];
					} else if (rBlk > 15 && !isLast) {
						auxCr = c1[l + mcuColLen];
						auxCb = c2[l + mcuColLen];
					}
				}
				if (idx == 16) {
					if (nC < mcuColLen)
						c0 = progDeco[0][nBlock][l];
					idx = 0;
					x = 0;
				}
			}
			l++;
		}
	}

	/**
	 * Same as convertAll411ToRGB, writing three bytes per pixel through convertToOneRGB.
	 */
	private void convertAll411ToOneRGB()
			throws Exception {
		// Byte-vector form of convertAll411ToRGB, bounded by maxSize - 1.
		int c1[][] = progDeco[1][0], c2[][] = progDeco[2][0], c0[] = progDeco[0][0][0];
		int lColCr, lColCb, tColCr, tColCb, nColCr = 0, nColCb = 0, nC = 0;
		int crT, crN, cbT, cbN, yT, yN;
		int x, i = 0, s, upperMCU = 0, disp;
		int j, nBlock = 0, r, l = 0;
		int p = 0, rBlk = 16, rowS = 0;
		boolean next = false, isLast = false;
		int[] auxCb2, auxCr2, auxCb, auxCr;
		int idx;
		for (r = 0; r < height; r++) {
			isLast = r + 1 >= height;
			if (rBlk == 16) {
				c0 = progDeco[0][0][l];
				auxCr2 = c1[l];
				auxCb2 = c2[l];
				upperMCU = l - mcuColLen;
				if (upperMCU < 0)
					upperMCU = 0;
				auxCr = c1[upperMCU];
				auxCb = c2[upperMCU];
				next = false;
				i = 0;
				nBlock = 0;
				disp = 56;
				rowS = 0;
				rBlk = 0;
				if (r == 0) {
					disp = 0;
				}
			} else {
				l -= mcuColLen;
				auxCr2 = c1[l];
				auxCb2 = c2[l];
				auxCr = auxCr2;
				auxCb = auxCb2;
				disp = 8;
				rowS++;
				if (rBlk == 8) {
					nBlock = 2;
					rowS = 0;
				}
				if (next) {
					disp = -8;
					i += 8;
				}
				next = !next;
				if (isLast && next)
					disp = 0;
				else if (rBlk == 15) {
					disp = -56;
					auxCr = c1[l + mcuColLen];
					auxCb = c2[l + mcuColLen];
				}
				c0 = progDeco[0][nBlock][l];
			}
			x = 0;
			idx = 0;
			s = 0;
			nC = 0;
			rBlk++;
			lColCr = (((auxCr2[i]) * 3 + auxCr[i + disp]));
			lColCb = (((auxCb2[i]) * 3 + auxCb[i + disp]));
			tColCr = (((auxCr2[i]) * 3 + auxCr[i + disp]));
			tColCb = (((auxCb2[i]) * 3 + auxCb[i + disp]));
			for (j = 0; j < width && p < maxSize - 1; j += 2) {
				if (j < width - 2) {
					nColCr = (((auxCr2[i + s + 1]) * 3 + auxCr[i + s + 1 + disp]));
					nColCb = (((auxCb2[i + s + 1]) * 3 + auxCb[i + s + 1 + disp]));
				}
				crT = (tColCr * 3 + lColCr + 8 >> 4);
				crN = (tColCr * 3 + nColCr + 7 >> 4);
				lColCr = tColCr;
				tColCr = nColCr;
				cbT = (tColCb * 3 + lColCb + 8 >> 4);
				cbN = (tColCb * 3 + nColCb + 7 >> 4);
				lColCb = tColCb;
				tColCb = nColCb;
				yT = c0[rowS * 8 + x] + 128;
				yN = c0[rowS * 8 + x + 1] + 128;

				convertToOneRGB(p, yT, crT, cbT);
				p += 3;
				if (j + 1 == width)
					break;
				convertToOneRGB(p, yN, crN, cbN);
				p += 3;
				x += 2;
				idx += 2;
				s++;

				if (idx == 8) {
					c0 = progDeco[0][nBlock + 1][l];
					x = 0;
				}
				if (idx == 14 && nC < mcuColLen - 1) {
					s = -1;
					nC++;
					l++;
					auxCr2 = c1[l];
					auxCb2 = c2[l];
					auxCr = auxCr2;
					auxCb = auxCb2;
					if (rBlk == 1) {
						auxCr = c1[upperMCU + nC];
						auxCb = c2[upperMCU + nC];
					} else if (rBlk > 15 && !isLast) {
						auxCr = c1[l + mcuColLen];
						auxCb = c2[l + mcuColLen];
					}
				}
				if (idx == 16) {
					if (nC < mcuColLen)
						c0 = progDeco[0][nBlock][l];
					idx = 0;
					x = 0;
				}
			}
			l++;
		}
	}

	
	/**
	 * Same as convertAll411ToRGB, writing one int per pixel to iRgb.
	 */
	private void convertAllInt411ToOneRGB()
			throws Exception {
		// iRgb form of convertAll411ToRGB.
		int c1[][] = progDeco[1][0], c2[][] = progDeco[2][0], c0[] = progDeco[0][0][0];
		int lColCr, lColCb, tColCr, tColCb, nColCr = 0, nColCb = 0, nC = 0;
		int crT, crN, cbT, cbN, yT, yN;
		int x, i = 0, s, upperMCU = 0, disp;
		int j, nBlock = 0, r, l = 0;
		int p = 0, rBlk = 16, rowS = 0;
		boolean next = false, isLast = false;
		int[] auxCb2, auxCr2, auxCb, auxCr;
		int idx;
		for (r = 0; r < height; r++) {
			isLast = r + 1 >= height;
			if (rBlk == 16) {
				c0 = progDeco[0][0][l];
				auxCr2 = c1[l];
				auxCb2 = c2[l];
				upperMCU = l - mcuColLen;
				if (upperMCU < 0)
					upperMCU = 0;
				auxCr = c1[upperMCU];
				auxCb = c2[upperMCU];
				next = false;
				i = 0;
				nBlock = 0;
				disp = 56;
				rowS = 0;
				rBlk = 0;
				if (r == 0) {
					disp = 0;
				}
			} else {
				l -= mcuColLen;
				auxCr2 = c1[l];
				auxCb2 = c2[l];
				auxCr = auxCr2;
				auxCb = auxCb2;
				disp = 8;
				rowS++;
				if (rBlk == 8) {
					nBlock = 2;
					rowS = 0;
				}
				if (next) {
					disp = -8;
					i += 8;
				}
				next = !next;
				if (isLast && next)
					disp = 0;
				else if (rBlk == 15) {
					disp = -56;
					auxCr = c1[l + mcuColLen];
					auxCb = c2[l + mcuColLen];
				}
				c0 = progDeco[0][nBlock][l];
			}
			x = 0;
			idx = 0;
			s = 0;
			nC = 0;
			rBlk++;
			lColCr = (((auxCr2[i]) * 3 + auxCr[i + disp]));
			lColCb = (((auxCb2[i]) * 3 + auxCb[i + disp]));
			tColCr = (((auxCr2[i]) * 3 + auxCr[i + disp]));
			tColCb = (((auxCb2[i]) * 3 + auxCb[i + disp]));
			for (j = 0; j < width && p < maxSize; j += 2) {
				if (j < width - 2) {
					nColCr = (((auxCr2[i + s + 1]) * 3 + auxCr[i + s + 1 + disp]));
					nColCb = (((auxCb2[i + s + 1]) * 3 + auxCb[i + s + 1 + disp]));
				}
				crT = (tColCr * 3 + lColCr + 8 >> 4);
				crN = (tColCr * 3 + nColCr + 7 >> 4);
				lColCr = tColCr;
				tColCr = nColCr;
				cbT = (tColCb * 3 + lColCb + 8 >> 4);
				cbN = (tColCb * 3 + nColCb + 7 >> 4);
				lColCb = tColCb;
				tColCb = nColCb;
				yT = c0[rowS * 8 + x] + 128;
				yN = c0[rowS * 8 + x + 1] + 128;

				convertIntToOneRGB(p, yT, crT, cbT, iRgb);
				p += 1;
				if (j + 1 == width)
					break;
				convertIntToOneRGB(p, yN, crN, cbN, iRgb);
				p += 1;
				x += 2;
				idx += 2;
				s++;

				if (idx == 8) {
					c0 = progDeco[0][nBlock + 1][l];
					x = 0;
				}
				if (idx == 14 && nC < mcuColLen - 1) {
					s = -1;
					nC++;
					l++;
					auxCr2 = c1[l];
					auxCb2 = c2[l];
					auxCr = auxCr2;
					auxCb = auxCb2;
					if (rBlk == 1) {
						auxCr = c1[upperMCU + nC];
						auxCb = c2[upperMCU + nC];
					} else if (rBlk > 15 && !isLast) {
						auxCr = c1[l + mcuColLen];
						auxCb = c2[l + mcuColLen];
					}
				}
				if (idx == 16) {
					if (nC < mcuColLen)
						c0 = progDeco[0][nBlock][l];
					idx = 0;
					x = 0;
				}
			}
			l++;
		}
	}

	
	/**
	 * Whole-image 4:4:2 vertical conversion, MCU by MCU. Four luma blocks are walked 2x2; Cr is
	 * read at the luma index from the matching Cr block, and Cb from c20 (left) or c21 (right),
	 * each row used twice.
	 */
	private void convertAll442VerticalToRGB()
			throws Exception {
		int row1 = 0, cr = 0, cb = 0, numCol = 0;
		int mcuRowLen = progDeco[0][0].length;
		int pos = 0, col = 0, row = 0;
		for (row1 = 0; row1 < mcuRowLen; row1++) {
			c01 = progDeco[0][1][row1];
			c02 = progDeco[0][2][row1];
			c03 = progDeco[0][3][row1];
			c11 = progDeco[1][1][row1];
			c12 = progDeco[1][2][row1];
			c13 = progDeco[1][3][row1];
			c20 = progDeco[2][0][row1];
			c21 = progDeco[2][1][row1];
			int inicio = pos;
			int inicioCol = 0;
			int mc1 = 0;
			int[] ch0 = progDeco[0][0][row1], ch1 = progDeco[1][0][row1], ch2 = c20;
			numCol = 0;
			for (int nblock = 1; nblock < 5; nblock++) {
				boolean chg = false;
				for (int col1 = 0; col1 < 64; col1++) {
					if (pos < maxSize && col < width) {
						int c01Aux = ch0[col1] + 128;
						cr = ch1[col1];
						cb = ch2[mc1];
						convertToRGB(pos, c01Aux, cr, cb);
					}
					mc1++;
					if (numCol < 7) {
						pos += 1;
						col++;
						numCol++;
					} else {
						col -= 7;
						row++;
						pos += rowWidth;
						numCol = 0;
						chg = !chg;
						if (chg) {
							mc1 -= 8;
						}
					}
				}
				if (nblock == 1) {
					col += 8;
					if (col > colWidth) {
						nblock = 2;
						col -= 8;
						inicioCol = pos;
						ch0 = c02;
						ch1 = c12;
						ch2 = c20;
						continue;
					}
					pos = inicio + 8;
					row -= 8;
					mc1 = 0;
					ch0 = c01;
					ch1 = c11;
					ch2 = c21;
				} else if (nblock == 2) {
					col -= 8;
					pos -= 8;
					inicioCol = pos;
					ch0 = c02;
					ch1 = c12;
					ch2 = c20;
				} else if (nblock == 3) {
					mc1 = 32;
					row -= 8;
					col += 8;
					pos = inicioCol + 8;
					ch0 = c03;
					ch1 = c13;
					ch2 = c21;
				}
				if (col > colWidth) {
					row += 8;
					break;
				}
			}
			if (col < colWidth) {
				row -= 16;
				col += 8;
				pos = inicio + 16;
			} else {
				col = 0;
				pos = row * width;
			}
		}
	}

    /**
     * Byte-vector form of convertAll442VerticalToRGB.
     */
    private void convertAll442VerticalToOneRGB() throws Exception {
        int nMCU = 0;
        int h, cr = 0, cb = 0;
        int p = 0, row = 0, col = 0;
        int mcuLen = progDeco[0][0].length;
        int rwX3 = rowWidth * 3,wX3 = width * 3;
        for (nMCU = 0; nMCU < mcuLen; nMCU++) {
            c01 = progDeco[0][1][nMCU];
            c02 = progDeco[0][2][nMCU];
            c03 = progDeco[0][3][nMCU];
            c11 = progDeco[1][1][nMCU];
            c12 = progDeco[1][2][nMCU];
            c13 = progDeco[1][3][nMCU];
            c20 = progDeco[2][0][nMCU];
            c21 = progDeco[2][1][nMCU];
            int n, nextPos = p, nextPos2 = 0;
            int pBl;
            boolean next;
            pBl = 0;
            int[] in = progDeco[0][0][nMCU];
            int[] inCr = progDeco[1][0][nMCU];
            int[] inCb = c20;
            h = 0;
            for (n = 1; n < 5; n++) {
                next = false;
                for (int i = 0; i < 64; i++) {
                    if ((p < maxSize) && (col < width) ) {
                        int y = in[i] + 128;
                        cr = inCr[i];
                        cb = inCb[pBl];

                        convertToOneRGB(p, y, cr, cb);
                    }
                    pBl++;
                    if (h < 7) {
                        p += 3;
                        h++;
                        col++;
                    } else {
                        h = 0;
                        col -= 7;
                        row++;
                        p += rwX3;
                        next = !next;
                        if (next) pBl -= 8;
                    }
                }
                if (n == 1) {
                    col += 8;
                    if (col > colWidth) {
                        n = 2;
                        col -= 8;
                        nextPos2 = p;
                        in = c02;
                        inCr = c12;
                        inCb = c20;
                        continue;
                    } else {
                        p = nextPos + 24;
                        row -= 8;
                        pBl = 0;
                        in = c01;
                        inCr = c11;
                        inCb = c21;
                    }
                } else if (n == 2) {
                    col -= 8;
                    p -= 24;
                    nextPos2 = p;
                    in = c02;
                    inCr = c12;
                    inCb = c20;
                } else if (n == 3) {
                    pBl = 32;
                    row -= 8;
                    col += 8;
                    p = nextPos2 + 24;
                    in = c03;
                    inCr = c13;
                    inCb = c21;
                }
                if (col > colWidth) {
                    row += 8;
                    break;
                }
            }
            if (col < colWidth) {
                col += 8;
                row -= 16;
                p = nextPos + 48;
            } else {
                col = 0;
                p = row * wX3;
            }
        }
    }

    /**
     * iRgb form of convertAll442VerticalToRGB.
     */
    private void convertAllInt442VerticalToOneRGB() throws Exception {
        int nMCU = 0;
        int h, cr = 0, cb = 0;
        int p = 0, row = 0, col = 0;
        int mcuLen = progDeco[0][0].length;
        int rw = rowWidth,wd = width;
        for (nMCU = 0; nMCU < mcuLen; nMCU++) {
            c01 = progDeco[0][1][nMCU];
            c02 = progDeco[0][2][nMCU];
            c03 = progDeco[0][3][nMCU];
            c11 = progDeco[1][1][nMCU];
            c12 = progDeco[1][2][nMCU];
            c13 = progDeco[1][3][nMCU];
            c20 = progDeco[2][0][nMCU];
            c21 = progDeco[2][1][nMCU];
            int n, nextPos = p, nextPos2 = 0;
            int pBl;
            boolean next;
            pBl = 0;
            int[] in = progDeco[0][0][nMCU];
            int[] inCr = progDeco[1][0][nMCU];
            int[] inCb = c20;
            h = 0;
            for (n = 1; n < 5; n++) {
                next = false;
                for (int i = 0; i < 64; i++) {
                    if ((p < maxSize) && (col < width) ) {
                        int y = in[i] + 128;
                        cr = inCr[i];
                        cb = inCb[pBl];

                        convertIntToOneRGB(p, y, cr, cb,iRgb);
                    }
                    pBl++;
                    if (h < 7) {
                        p ++;
                        h++;
                        col++;
                    } else {
                        h = 0;
                        col -= 7;
                        row++;
                        p += rw;
                        next = !next;
                        if (next) pBl -= 8;
                    }
                }
                if (n == 1) {
                    col += 8;
                    if (col > colWidth) {
                        n = 2;
                        col -= 8;
                        nextPos2 = p;
                        in = c02;
                        inCr = c12;
                        inCb = c20;
                        continue;
                    } else {
                        p = nextPos + 8;
                        row -= 8;
                        pBl = 0;
                        in = c01;
                        inCr = c11;
                        inCb = c21;
                    }
                } else if (n == 2) {
                    col -= 8;
                    p -= 8;
                    nextPos2 = p;
                    in = c02;
                    inCr = c12;
                    inCb = c20;
                } else if (n == 3) {
                    pBl = 32;
                    row -= 8;
                    col += 8;
                    p = nextPos2 + 8;
                    in = c03;
                    inCr = c13;
                    inCb = c21;
                }
                if (col > colWidth) {
                    row += 8;
                    break;
                }
            }
            if (col < colWidth) {
                col += 8;
                row -= 16;
                p = nextPos + 16;
            } else {
                col = 0;
                p = row * wd;
            }
        }
    }

    /**
     * Whole-image 4:2:1 conversion, row by row, with the chroma rules of convert421VerticalToRGB:
     * Cr blended vertically only, Cb both ways. mcu moves back mcuColLen at each row inside a
     * band, as l does in convertAll411ToRGB.
     */
    private void convertAll421VerticalToRGB() throws Exception {
        int[][] cbBlk = null;
        int[] c0, c1 = null, c1Ant, c2, c2Ant;
        int cBlk, i = 0, m, x, n, mcu = 0, nBl = 0, r = 0;
        int p = 0, h, prvMcu = 0, dMcu;
        int lColCb, nColCb = 0, tColCb, yT = 0, yN = 0, cbT, cbN, colCr0, colCr1, crT, crN;
        boolean next = false,isLst = false;
        int row = 0,disp;
        mcu = 0;
        h = 16;

        for (m = 0; m < height; m++, mcu++) {
            isLst = (m + 1) >= height;
            if (h == 16) {
                prvMcu = mcu - mcuColLen;
                if (prvMcu < 0) prvMcu = 0;
                cbBlk = progDeco[2][0];
                c0 = progDeco[0][0][mcu];
                c1 = progDeco[1][0][mcu];
                c1Ant = progDeco[1][0][prvMcu];

                c2 = cbBlk[mcu];
                c2Ant = progDeco[2][0][prvMcu];

                next = false;
                i = 0;
                nBl = 0;
                disp = 56;
                h = 0;
                r = 0;
                // row stays 0 only during the first band's first row, so disp 0 (no row above)
                // applies only to the image's top band.
                if (row == 0) disp = 0;
            } else {
                mcu -= mcuColLen;
                row++;
                c1 = progDeco[1][0][mcu];
                c1Ant = c1;
                c2 = cbBlk[mcu];
                c2Ant = c2;
                disp = 8;
                if (h == 8) {
                    nBl = 2;
                    r = 0;
                }
                if (next) {
                    disp = -8;

                    i += 8;
                }
                next = !next;
                if (isLst && next) {
                    disp = 0;
                } else if (h == 15) {
                    disp = -56;
                    c2Ant = progDeco[2][0][mcu + mcuColLen];
                    c1Ant = progDeco[1][0][mcu + mcuColLen];
                }

                c0 = progDeco[0][nBl][mcu];
            }
            x = 0;
            cBlk = 0;
            n = 0;
            dMcu = 0;
            h++;
            lColCb = c2[i] * 3 + c2Ant[i + disp];
            tColCb = lColCb;

            for (int j = 0; j < width; j += 2) {
                // The row stops early once p reaches maxSize.
                if (p >= maxSize) break;
                if (j < (width - 2)) {
                    nColCb = c2[i + cBlk + 1] * 3 + c2Ant[i + cBlk + 1 + disp];
                } 

                cbT = (tColCb * 3 + lColCb + 8) >> 4;
                cbN = (tColCb * 3 + nColCb + 7) >> 4;

                lColCb = tColCb;
                tColCb = nColCb;

                colCr0 = c1Ant[i + x + disp];
                colCr1 = c1Ant[i + x + disp + 1];

                crT = (c1[i + x] * 3 + colCr0 + 1) >> 2;
                crN = (c1[i + x + 1] * 3 + colCr1 + 2) >> 2;

                yT = c0[(r * 8) + x] + 128;
                yN = c0[(r * 8) + x + 1] + 128;

                convertToRGB(p, yT, crT, cbT);
                p += 1;
                if (j + 1 == width) break;

                convertToRGB(p, yN, crN, cbN);
                p += 1;
                x += 2;
                n += 2;
                cBlk++;

                if (n == 8) {
                    c0 = progDeco[0][nBl + 1][mcu];
                    c1 = progDeco[1][1][mcu];
                    c1Ant = c1;
                    if (h == 1) {
                        c1Ant = progDeco[1][1][prvMcu + dMcu];
                    } else if ((h > 15) && (!isLst)) {
                        c1Ant = progDeco[1][1][mcu + mcuColLen];
                    }
                    x = 0;
                }
                if ((n == 14) && (dMcu < mcuColLen - 1)) {
                    cBlk = -1;
                    mcu++;
                    dMcu++;
                    c2 = cbBlk[mcu];
                    c2Ant = c2;
                    if (h == 1)
                        c2Ant = progDeco[2][0][prvMcu + dMcu];
                    else if ((h > 15) && (!isLst))
                        c2Ant = progDeco[2][0][mcuColLen + mcu];
                }
                if (n == 16) {
                    if (dMcu < mcuColLen) {
                        c0 = progDeco[0][nBl][mcu];
                        c1 = progDeco[1][0][mcu];
                        c1Ant = c1;
                        if (h == 1) {
                            c1Ant = progDeco[1][0][prvMcu + dMcu];
                        } else if ((h > 15) && (!isLst)) {
                            c1Ant = progDeco[1][0][mcu + mcuColLen];
                        }
                    }
                    n = 0;
                    x = 0;
                }
            }
            r++;
        }
    }

    /**
     * Byte-vector form of convertAll421VerticalToRGB; rows end once p reaches maxSize - 1.
     */
    private void convertAll421VerticalToOneRGB() throws Exception {
        int[][] cbBlk = null;
        int[] c0, c1 = null, c1Ant, c2, c2Ant;
        int cBlk, i = 0, m, x, n, mcu = 0, nBl = 0, r = 0;
        int p = 0, h, prvMcu = 0, dMcu;
        int lColCb, nColCb = 0, tColCb, yT = 0, yN = 0, cbT, cbN, colCr0, colCr1, crT, crN;
        boolean next = false,isLst = false;
        int row = 0,disp;
        mcu = 0;
        h = 16;

        for (m = 0; m < height; m++, mcu++) {
            isLst = (m + 1) >= height;
            if (h == 16) {
                prvMcu = mcu - mcuColLen;
                if (prvMcu < 0) prvMcu = 0;
                cbBlk = progDeco[2][0];
                c0 = progDeco[0][0][mcu];
                c1 = progDeco[1][0][mcu];
                c1Ant = progDeco[1][0][prvMcu];

                c2 = cbBlk[mcu];
                c2Ant = cbBlk[prvMcu];

                next = false;
                i = 0;
                nBl = 0;
                disp = 56;
                h = 0;
                r = 0;
                if (row == 0) disp = 0;
            } else {
                mcu -= mcuColLen;
                row++;
                c1 = progDeco[1][0][mcu];
                c1Ant = c1;
                c2 = cbBlk[mcu];
                c2Ant = c2;
                disp = 8;
                if (h == 8){
                    nBl = 2;
                    r = 0;
                }
                if (next) {
                    disp = -8;

                    i += 8;
                }
                next = !next;
                if (isLst && next) {
                    disp = 0;
                } else if (h == 15) {
                    disp = -56;
                    c2Ant = cbBlk[mcu + mcuColLen];
                    c1Ant = progDeco[1][0][mcu + mcuColLen];
                }

                c0 = progDeco[0][nBl][mcu];
            }
            x = 0;
            cBlk = 0;
            n = 0;
            dMcu = 0;
            h++;
            lColCb = c2[i] * 3 + c2Ant[i + disp];
            tColCb = lColCb;

            for (int j = 0; j < width; j += 2) {
                if (p >= maxSize-1) break;
                if (j < (width - 2)) {
                    nColCb = c2[i + cBlk + 1] * 3 + c2Ant[i + cBlk + 1 + disp];
                } 

                cbT = (tColCb * 3 + lColCb + 8) >> 4;
                cbN = (tColCb * 3 + nColCb + 7) >> 4;

                lColCb = tColCb;
                tColCb = nColCb;

                colCr0 = c1Ant[i + x + disp];
                colCr1 = c1Ant[i + x + disp + 1];

                crT = (c1[i + x] * 3 + colCr0 + 1) >> 2;
                crN = (c1[i + x + 1] * 3 + colCr1 + 2) >> 2;

                yT = c0[(r * 8) + x] + 128;
                yN = c0[(r * 8) + x + 1] + 128;

                convertToOneRGB(p, yT, crT, cbT);
                p += 3;
                if (j + 1 == width) break;

                convertToOneRGB(p, yN, crN, cbN);
                p += 3;
                x += 2;
                n += 2;
                cBlk++;

                if (n == 8) {
                    c0 = progDeco[0][nBl + 1][mcu];
                    c1 = progDeco[1][1][mcu];
                    c1Ant = c1;
                    if (h == 1) {
                        c1Ant = progDeco[1][1][prvMcu + dMcu];
                    } else if ((h > 15) && (!isLst)) {
                        c1Ant = progDeco[1][1][mcu + mcuColLen];
                    }
                    x = 0;
                }
                if ((n == 14) && (dMcu < mcuColLen - 1)) {
                    cBlk = -1;
                    mcu++;
                    dMcu++;
                    c2 = cbBlk[mcu];
                    c2Ant = c2;
                    if (h == 1)
                        c2Ant = cbBlk[prvMcu + dMcu];
                    else if ((h > 15) && (!isLst))
                        c2Ant = cbBlk[mcuColLen + mcu];
                }
                if (n == 16) {
                    if (dMcu < mcuColLen) {
                        c0 = progDeco[0][nBl][mcu];
                        c1 = progDeco[1][0][mcu];
                        c1Ant = c1;
                        if (h == 1) {
                            c1Ant = progDeco[1][0][prvMcu + dMcu];
                        } else if ((h > 15) && (!isLst)) {
                            c1Ant = progDeco[1][0][mcu + mcuColLen];
                        }
                    }
                    n = 0;
                    x = 0;
                }
            }
            r++;
        }
    }

    /**
     * iRgb form of convertAll421VerticalToRGB.
     */
    private void convertAllInt421VerticalToOneRGB() throws Exception {
        int[][] cbBlk = null;
        int[] c0, c1 = null, c1Ant, c2, c2Ant;
        int cBlk, i = 0, m, x, n, mcu = 0, nBl = 0, r = 0;
        int p = 0, h, prvMcu = 0, dMcu;
        int lColCb, nColCb = 0, tColCb, yT = 0, yN = 0, cbT, cbN, colCr0, colCr1, crT, crN;
        boolean next = false,isLst = false;
        int row = 0,disp;
        mcu = 0;
        h = 16;

        for (m = 0; m < height; m++, mcu++) {
            isLst = (m + 1) >= height;
            if (h == 16) {
                prvMcu = mcu - mcuColLen;
                if (prvMcu < 0) prvMcu = 0;
                cbBlk = progDeco[2][0];
                c0 = progDeco[0][0][mcu];
                c1 = progDeco[1][0][mcu];
                c1Ant = progDeco[1][0][prvMcu];

                c2 = cbBlk[mcu];
                c2Ant = cbBlk[prvMcu];

                next = false;
                i = 0;
                nBl = 0;
                disp = 56;
                h = 0;
                r = 0;
                if (row == 0) disp = 0;
            } else {
                mcu -= mcuColLen;
                row++;
                c1 = progDeco[1][0][mcu];
                c1Ant = c1;
                c2 = cbBlk[mcu];
                c2Ant = c2;
                disp = 8;
                if (h == 8){
                    nBl = 2;
                    r = 0;
                }
                if (next) {
                    disp = -8;

                    i += 8;
                }
                next = !next;
                if (isLst && next) {
                    disp = 0;
                } else if (h == 15) {
                    disp = -56;
                    c2Ant = cbBlk[mcu + mcuColLen];
                    c1Ant = progDeco[1][0][mcu + mcuColLen];
                }

                c0 = progDeco[0][nBl][mcu];
            }
            x = 0;
            cBlk = 0;
            n = 0;
            dMcu = 0;
            h++;
            lColCb = c2[i] * 3 + c2Ant[i + disp];
            tColCb = lColCb;

            for (int j = 0; j < width; j += 2) {
                if (p >= maxSize) break;
                if (j < (width - 2)) {
                    nColCb = c2[i + cBlk + 1] * 3 + c2Ant[i + cBlk + 1 + disp];
                } 

                cbT = (tColCb * 3 + lColCb + 8) >> 4;
                cbN = (tColCb * 3 + nColCb + 7) >> 4;

                lColCb = tColCb;
                tColCb = nColCb;

                colCr0 = c1Ant[i + x + disp];
                colCr1 = c1Ant[i + x + disp + 1];

                crT = (c1[i + x] * 3 + colCr0 + 1) >> 2;
                crN = (c1[i + x + 1] * 3 + colCr1 + 2) >> 2;

                yT = c0[(r * 8) + x] + 128;
                yN = c0[(r * 8) + x + 1] + 128;

                convertIntToOneRGB(p, yT, crT, cbT, iRgb);
                p ++;
                if (j + 1 == width) break;

                convertIntToOneRGB(p, yN, crN, cbN, iRgb);
                p ++;
                x += 2;
                n += 2;
                cBlk++;

                if (n == 8) {
                    c0 = progDeco[0][nBl + 1][mcu];
                    c1 = progDeco[1][1][mcu];
                    c1Ant = c1;
                    if (h == 1) {
                        c1Ant = progDeco[1][1][prvMcu + dMcu];
                    } else if ((h > 15) && (!isLst)) {
                        c1Ant = progDeco[1][1][mcu + mcuColLen];
                    }
                    x = 0;
                }
                if ((n == 14) && (dMcu < mcuColLen - 1)) {
                    cBlk = -1;
                    mcu++;
                    dMcu++;
                    c2 = cbBlk[mcu];
                    c2Ant = c2;
                    if (h == 1)
                        c2Ant = cbBlk[prvMcu + dMcu];
                    else if ((h > 15) && (!isLst))
                        c2Ant = cbBlk[mcuColLen + mcu];
                }
                if (n == 16) {
                    if (dMcu < mcuColLen) {
                        c0 = progDeco[0][nBl][mcu];
                        c1 = progDeco[1][0][mcu];
                        c1Ant = c1;
                        if (h == 1) {
                            c1Ant = progDeco[1][0][prvMcu + dMcu];
                        } else if ((h > 15) && (!isLst)) {
                            c1Ant = progDeco[1][0][mcu + mcuColLen];
                        }
                    }
                    n = 0;
                    x = 0;
                }
            }
            r++;
        }
    }

    /**
     * Whole-image grey 1x1 conversion into a byte array: one block per MCU, with luma clamped to
     * 0..255 per pixel.
     */
    private void convertAll111ToRGBGray(int pSize, byte[] pBlues) throws Exception {
        int h;
        int p = 0, nextPos = 0, row = 0, col = 0;
        int mcuLen = progDeco[0][0].length;
        for (int nMCU = 0; nMCU < mcuLen; nMCU++) {
            c00 = progDeco[0][0][nMCU];
            int n = 0;
            nextPos = p;
            h = 0;

            while (n < 64) {
                int i = n;
                n++;
                if ((p < pSize) && (col < width) ) {
                    int y;

                    y = c00[i] + 128;
                    if (y < 0) y = 0;
                    if (y > 255) y = 255;
                    pBlues[p] = (byte)y;
                }
                if (h < 7) {
                    p++;
                    h++;
                    col++;
                } else {
                    h = 0;
                    col -= 7;
                    row++;
                    p += rowWidth;
                }

            }
            if (col < colWidth) {
                col += 8;
                row -= 8;
                p = nextPos + 8;
            } else {
                col = 0;
                p = row * width;
            }
        }
    }

    /**
     * iRgb form of convertAll111ToRGBGray.
     */
    private void convertAllInt111ToOneRGBGray() throws Exception {
        int h;
        int p = 0, nextPos = 0, row = 0, col = 0;
        int mcuLen = progDeco[0][0].length;
        for (int nMCU = 0; nMCU < mcuLen; nMCU++) {
            c00 = progDeco[0][0][nMCU];
            int n = 0;
            nextPos = p;
            h = 0;

            while (n < 64) {
                int i = n;
                n++;
                if ((p < maxSize) && (col < width) ) {
                    int y;

                    y = c00[i] + 128;
                    if (y < 0) y = 0;
                    if (y > 255) y = 255;
                    iRgb[p] = y;
                }
                if (h < 7) {
                    p++;
                    h++;
                    col++;
                } else {
                    h = 0;
                    col -= 7;
                    row++;
                    p += rowWidth;
                }

            }
            if (col < colWidth) {
                col += 8;
                row -= 8;
                p = nextPos + 8;
            } else {
                col = 0;
                p = row * width;
            }
        }
    }

	/**
	 * Whole-image grey conversion with two side-by-side blocks per MCU. A second block that would
	 * start past the last block column goes to the start of the next block row.
	 */
	private void convertAll222ToRGBGray(int pSize, byte[] pBlues) throws Exception{		
		int row = 0;
		int col = 0;
		int next = 0;
		int pos = next;
		int j;
		int i;
		int half;
		int colRow;
		int cb;
		int mcuElem = progDeco[0][0].length;
		int[] in = null;
		for(j = 0;j<mcuElem;j++)
		{
			in = progDeco[0][0][j];
			next = pos;
			colRow = 0;
			//dos cuadros de 8x8 por MCU
			for(half = 1;half<3;half++)
			{
				for(i = 0;i<64;i++)
				{
					if(pos<pSize && col<width)
					{
						cb = 128+in[i];
						if(cb<0)
							cb=0;
						if(cb>255)
							cb=255;
						pBlues[pos] =(byte)cb;
					}
					if(colRow<7)
					{
						pos++;
						col++;
						colRow++;
					}
					else
					{
						col = col-7;
						row++;
						pos = pos + rowWidth;
						colRow=0;
					}
				}
				row-=8;
				col+=8;
				if(half==1)
				{
					pos=next+8;
					in = progDeco[0][1][j];
					if(col>colWidth)
					{
						col=0;
						row+=8;
						pos = row*width;
						next = pos-8;
					}
				}
				else
					pos=next+16;
			}
			if(col>=width)
			{
				col=0;
				row+=8;
				pos = row*width;
			}
		}
	}

	
	/**
	 * iRgb form of convertAll222ToRGBGray.
	 */
	private void convertAllInt222ToRGBGray() throws Exception{		
		int row = 0;
		int col = 0;
		int next = 0;
		int pos = next;
		int j;
		int i;
		int half;
		int colRow;
		int cb;
		int mcuElem = progDeco[0][0].length;
		int[] in = null;
		for(j = 0;j<mcuElem;j++)
		{
			in = progDeco[0][0][j];
			next = pos;
			colRow = 0;
			//dos cuadros de 8x8 por MCU
			for(half = 1;half<3;half++)
			{
				for(i = 0;i<64;i++)
				{
					if(pos<maxSize && col<width)
					{
						cb = 128+in[i];
						if(cb<0)
							cb=0;
						if(cb>255)
							cb=255;
						iRgb[pos] =cb;
					}
					if(colRow<7)
					{
						pos++;
						col++;
						colRow++;
					}
					else
					{
						col = col-7;
						row++;
						pos = pos + rowWidth;
						colRow=0;
					}
				}
				row-=8;
				col+=8;
				if(half==1)
				{
					pos=next+8;
					in = progDeco[0][1][j];
					if(col>colWidth)
					{
						col=0;
						row+=8;
						pos = row*width;
						next = pos-8;
					}
				}
				else
					pos=next+16;
			}
			if(col>=width)
			{
				col=0;
				row+=8;
				pos = row*width;
			}
		}
	}

	/**
	 * Whole-image grey conversion with four side-by-side blocks per MCU; any block that would
	 * start past the last block column goes to the next block row.
	 */
	private void convertAll444ToRGBGray(int pSize, byte[] pBlues) throws Exception{		
		int row = 0;
		int col = 0;
		int pos = 0;
		int j;
		int i;
		int cb;
		int colRow;
		int next = 0;
		int vertHor;
		int mcuElem= progDeco[0][0].length;
		for(j = 0;j<mcuElem;j++)
		{
			inp = progDeco[0][0][j];
			next = pos;
			colRow = 0;
			//cuatro cuadros de 8x8 por MCU
			for(vertHor = 1;vertHor<5;vertHor++)
			{
				for(i = 0;i<64;i++)
				{
					if(pos<pSize && col<width)
					{
						cb = 128+inp[i];
						if(cb<0)
							cb=0;
						else if(cb>255)
							cb=255;
						pBlues[pos] =(byte)cb;
					}
					if(colRow<7)
					{
						pos++;
						col++;
						colRow++;
					}
					else
					{
						col = col-7;
						row++;
						pos = pos + rowWidth;
						colRow=0;
					}
				}
				if(vertHor==1)
					inp = progDeco[0][1][j];
				else if(vertHor==2)
					inp = progDeco[0][2][j];
				else if(vertHor==3)
					inp = progDeco[0][3][j];
				else
					inp=null;
				if(inp!=null)
				{
					col+=8;
					if(col>colWidth)
					{
						col=0;
						pos = row*width;
						next = pos;
					}
					else
					{
						next+=8;
						pos=next;
						row-=8;
					}
				}
			}

			row-=8;
			col+=8;
			pos=next+8;
			if(col>=width)
			{
				col=0;
				row+=8;
				pos = row*width;
			}
		}
	}

	/**
	 * iRgb form of convertAll444ToRGBGray.
	 */
	private void convertAll444IntToRGBGray() throws Exception{
		int row = 0;
		int col = 0;
		int pos = 0;
		int j;
		int i;
		int cb;
		int colRow;
		int next = 0;
		int vertHor;
		int mcuElem= progDeco[0][0].length;
		for(j = 0;j<mcuElem;j++)
		{
			inp = progDeco[0][0][j];
			next = pos;
			colRow = 0;
			//cuatro cuadros de 8x8 por MCU
			for(vertHor = 1;vertHor<5;vertHor++)
			{
				for(i = 0;i<64;i++)
				{
					if(pos<maxSize && col<width)
					{
						cb = 128+inp[i];
						if(cb<0)
							cb=0;
						else if(cb>255)
							cb=255;
						iRgb[pos] =cb;
					}
					if(colRow<7)
					{
						pos++;
						col++;
						colRow++;
					}
					else
					{
						col = col-7;
						row++;
						pos = pos + rowWidth;
						colRow=0;
					}
				}
				if(vertHor==1)
					inp = progDeco[0][1][j];
				else if(vertHor==2)
					inp = progDeco[0][2][j];
				else if(vertHor==3)
					inp = progDeco[0][3][j];
				else
					inp=null;
				if(inp!=null)
				{
					col+=8;
					if(col>colWidth)
					{
						col=0;
						pos = row*width;
						next = pos;
					}
					else
					{
						next+=8;
						pos=next;
						row-=8;
					}
				}
			}

			row-=8;
			col+=8;
			pos=next+8;
			if(col>=width)
			{
				col=0;
				row+=8;
				pos = row*width;
			}
		}
	}

	
	/**lee un word teniendo en cuenta si hay un marcador.
	 * @return: 
	 *<br>-1: no queda el segundo byte del word.
	 *<br>-2: ya no hay más datos a decodificar.
	 *<br>-3: fin de imagen tras un byte de datos.
	 *<br>-4: fin de imagen tras un byte 0xff.
	 *<br>-5: marcador 0xffc4 o 0xffda tras un byte de datos.
	 *<br>-6: marcador 0xffc4 o 0xffda tras un byte 0xff.
	 *<br>5: marcador de reinicio (restart marker) tras un byte de datos.
	 *<br>6: marcador de reinicio (restart marker) tras un byte 0xff.
	 *<br>0: se ha leido un word valido.
	 *@throws Exception si se encuentra un marcador de control no evaluado.*/
	private int readDataWord() throws Exception
	{
		// word is built big-endian: the first data byte is shifted into bits 8-15 before the second
		// is ORed in.
		int result = 0;
		int nextByte;
		int markerByte;
		// With the cursor already at dataLength, nothing is read and word keeps its previous value.
		if(dataLength > dataPos)
		{
			//leemos el primer valor
			word = read8();
			// A first byte other than 0xFF is data: it goes into the high half of word, and the
			// second byte decides the rest.
			if(word != 255)
			{
				//compactamos el dato
				word <<= 8;
				//leemos el segundo valor si hay datos que leer
				if(dataLength>dataPos)
				{
					nextByte = read8();
					// Two plain data bytes: 0x12 and 0x34 give word 0x1234 and result 0.
					if(nextByte != 255)
					{
						//montamos el word con el byte leido
						word |= nextByte;
					}
					else
					{//se ha encontrado otro byte 0xFF
						markerByte = read8();
						// 0xFF followed by a marker keeps only the first byte: 0x12, 0xFF, 0xD9
						// give word 0x12 and result -3. Odd results make the bit readers add those
						// 8 bits.
						if(markerByte==217)
						{//indica final de imagen
							result = -3;
							word>>=8;
						}
						else if(markerByte==0)
						{//0xff00 es un byte 0xff de la imagen.
							//vol a dir: s'ha de tenir en compte el byte ff afegit me
							//el que es trovava abans.
							word |= 0xff;
						}
						//ff196 o ff218; marca el comienzo de un segmento de
						//huffman o de scan; por lo cual debe terminar el actual.
						else if(markerByte==196 || markerByte == 218)
						{
							result = -5;
							word>>=8;
							dataPos-=2;
						}
						else if(markerByte>>4==13)//ff0xd => 1101 0xxx
						{
							result=5;
							word>>=8;
						}
						else
							throw new Exception("En el segmento de datos, se ha encontrado un marcador de control no evaluado:" + (nextByte|markerByte) + ".\n" + "In the data segment, a control marker not avaliable has been found:" + (nextByte|markerByte) + ".");
					}
				}
				else
					result = -1;
			}
			else
			{
				//compactamos el dato
				word <<= 8;
				// The first byte was 0xFF, so word is now 0xFF00. The next byte tells stuffing apart
				// from a marker.
				nextByte = read8();
				// 0xFF 0xD9 at a word boundary is the end of the image. word is left at 0xFF00,
				// but the even result means the bit readers do not use it.
				if(nextByte==217)
				{//indica final de imagen
					result = -4;
				}
				else if(nextByte == 0)
				{//0xff00 es un byte 0xff de la imagen.
					// A stuffed 0xFF fills the high half; the next byte gives the low half, and
					// may itself begin another stuffed byte or a marker.
					nextByte = read8();
					if(nextByte == 255)
					{
						markerByte = read8();
						if(markerByte==217)
						{//indica final de imagen
							result = -3;
							word>>=8;
						}
						else if(markerByte==0)
						{//se ha encontrado 0xff00. Se trata
							//de un byte 0xff de la imagen.
							//vol a dir: s'ha de tenir en compte el byte ff afegit me
							//el que es trovava abans.
							word |= 0xff;
						}
						//ff196 o ff218; marca el comienzo de un segmento de
						//huffman o de scan; por lo cual debe terminar el actual.
						else if(markerByte==196 || markerByte == 218)
						{
							result = -5;
							// Rewind over the marker and keep the stuffed 0xFF data byte in word.
							dataPos -= 2;
							word>>=8;
						}
						else if(markerByte>>4==13)//ff0xd => 1101 0xxx
						{
							result=5;
							word>>=8;
						}
						else
							throw new Exception("En el segmento de datos, se ha encontrado un marcador de control no evaluado:" + (nextByte|markerByte) + ".\n" + "In the data segment, a control marker not avaliable has been found:" + (nextByte|markerByte) + ".");
					}
					else
					{
						//montamos el word con el byte leido
						word |= nextByte;
					}
				}
				//ff196 o ff218; marca el comienzo de un segmento de
				//huffman o de scan; por lo cual debe terminar el actual.
				else if(nextByte==196 || nextByte == 218)
				{
					// Table or scan marker at a word boundary: the cursor rewinds so the marker
					// loop reads it, word is cleared, and the even result adds no bits.
					result = -6;
					dataPos -= 2;
					word = 0;
				}
				else if(nextByte>>4==13)//ff0xd => 1101 0xxx
				{
					// Restart marker at a word boundary: there is no data byte, so no bits are
					// added.
					result=6;
				}
				else
				{
					throw new Exception("En el segmento de datos, se ha encontrado un marcador de control no evaluado:" + (word|nextByte) + ".\n" + "In the data segment, a control marker not avaliable has been found:" + (word|nextByte) + ".");
				}
			}
		}
		else
			result = -2;
		return result;
	}

	
	private int read8() throws Exception
	{
		// Adding 256 and masking turns the signed byte into 0..255. For example, -1 gives 255, and
		// 5 gives 261 & 255 = 5. Requires dataPos < data.length.
		int rs = data[dataPos] + 256;
		rs &= 255;
		dataPos ++;
		return rs;
	}

	
	/**
	 * Reads two bytes big-endian and advances dataPos by two. For example, 0xFF, 0xD8 give 65496.
	 */
	private int read16() throws Exception
	{
		// Reads two bytes through this cursor; data must hold at least two more bytes.
		int rs = data[dataPos];
		if(rs < 0)
			rs += 256;
		dataPos++;
		rs <<= 8;
		int temp = data[dataPos];
		if(temp < 0)
			temp += 256;
		rs = rs | temp;
		dataPos ++;
		return rs;
	}

	
	/**
	 * Returns the raw signed byte and advances dataPos by one.
	 */
	private byte readByte() throws Exception
	{
		// Used for quantization ids and comment bytes, where the sign does not matter or the id
		// check rejects negatives.
		return data[dataPos++];
	}

		
	public void setQuantizationTables(Quantization[] pQuantizations)
	{
		// Replaces the tables used by later decoding; decode and readHeaderFile allocate new ones
		// at their start.
		quantizations=pQuantizations;
	}

	
	public Quantization[] getQuantizationTables()
	{
		return quantizations;
	}

	public void setHuffmans(Huffman[] pHuffman)
	{
		// readScanHeader indexes this array by the DC id and by the AC id + 16, so a replacement
		// must keep that layout and size.
		huffmans=pHuffman;
	}

	
	public Huffman[] getHuffmans()
	{
		return huffmans;
	}

	
	
	public byte[] getReds()
	{
		// Filled only while setSingleVectorRGB(false) is in effect and the image has colour; grey
		// images fill only blues.
		return reds;
	}

	
	
	public byte[] getGreens()
	{
		return greens;
	}

	
	public byte[] getBlues()
	{
		// With separate planes, grey images write their luma here alone.
		return blues;
	}

	/**Se graba toda la información necesaria en 2 ficheros diferentes.
	 * @throws Exception */
	public void writeDataFile(String pImageFile, String pDataFile, String pHeaderFile) throws Exception
	{
		// Splits an image file in two at the end of the first SOS segment, as its length field
		// gives it: all bytes from there on go to pDataFile, all bytes before go to pHeaderFile.
		// Joining the two files gives back the whole image.
		File file = null;
		FileInputStream fis = null;
		int actual;
		boolean remain = true;
		byte[] dataOut;
		FileOutputStream fos = null;
		if(pImageFile != null)
		{
			file = new File(pImageFile);
			// Same marker walk as decode, but only COM and DRI are parsed; frame and table
			// segments are skipped whole and unsupported types throw.
			fis = new FileInputStream(file);
			if(file != null && fis != null)
			{
				data = new byte[(int)file.length()];
				dataLength = fis.read(data);
				fis.close();
				this.dataPos = 0;
				if(dataLength < 0)
					throw new Exception("Error al leer el fichero de imagen.\nError while reading the image file. " + pImageFile);
				//offset correspondiente al inicio del archivo
				actual = this.read16();
				if(actual != 65496)
					throw new Exception("El formato del fichero no es JPEG.\nThe file format is not JPEG.");
				while(dataPos<dataLength&&remain)
				{
					actual = read16();
					switch(actual)
					{
					//COM
					case 65534:
							readComments();
							break;
						//SOFO, identificador del metodo DCT
						case 65472:
							jumpMarker();
							break;
						//SOF1; Extended Sequential DCT
						case 65473:
							jumpMarker();
							break;
					//SOF2; Progresive DCT
						case 65474:
							jumpMarker();
							break;
					//SOF3; Lossless (sequential)
						case 65475:
							throw new Exception("3. No están soportadas las imágenes JPEG del tipo secuencial, no diferencial, sin pérdida de datos (Lossless sequential non-differential).\nThe JPEG images of sequencial type, non differencial, lossless data are not supported.");
					//SOF5; Differential sequential DCT
						case 65477:
							throw new Exception("5. No están soportadas las imágenes JPEG del tipo diferencial secuencial DCT (Differential sequential DCT).\nThe JPEG images of DCT sequencial differencial type are not supported.");
					//SOF6; Differential progresive DCT
						case 65478:
							throw new Exception("6. No están soportadas las imágenes JPEG del tipo diferencial progresivo DCT (Differential progressive DCT).\nThe JPEG images of DCT progressive differencial type are not supported.");
					//SOF7; Differential Lossless (sequential)
						case 65479:
							throw new Exception("7. No están soportadas las imágenes JPEG del tipo diferencial secuencial, sin pérdida de datos (Differential lossless sequential).\nThe JPEG images of sequencial differencial, lossless data, are not supported.");
					//SOF9; Extended sequential, non-differential, arithmetic coding
						case 65481:
							throw new Exception("9. No están soportadas las imágenes JPEG del tipo codificación aritmética, no diferencial, con DCT secuencial extendido (Extended sequential DCT,non-differential, arithmetic coding).\nThe JPEG images encoded with arithmetic, non differencial, extended sequencial DCT, are not supported.");
					//SOF10; Progressive, non-differential, arithmetic coding
						case 65482:
							throw new Exception("10. No están soportadas las imágenes JPEG del tipo codificación aritmética, no diferencial, con DCT progresivo (progressive DCT,non-differential, arithmetic coding).\nThe JPEG images encoded with arithmetic, non differencial, progressive DCT, are not supported.");
					//SOF11; Lossless, non-differential, arithmetic coding
						case 65483:
							throw new Exception("11. No están soportadas las imágenes JPEG del tipo codificación aritmética, no diferencial, sin pérdida de datos (lossless sequential,non-differential, arithmetic coding).\nJPEG images of the arithmetic coding type, non-differential, without loss of data are not supported.");
					//SOF13; Differential sequential (DCT), arithmetic coding
						case 65485:
							throw new Exception("13. No están soportadas las imágenes JPEG del tipo codificación aritmética, diferencial, con DCT secuencial (Differential sequential DCT,arithmetic coding).\nJPEG images with Differential sequential DCT and arithmetic coding are not supported.");
					//SOF14; Differencial Progressive (DCT), arithmetic coding
						case 65486:
							throw new Exception("14. No están soportadas las imágenes JPEG del tipo codificación aritmética, diferencial, con DCT progresivo (Differential progressive DCT,arithmetic coding).\nJPEG images with differential progressive DCT and arithmetic coding are not supported.");
					//SOF15; Differencial Lossless (sequential),/arithmetic coding
						case 65487:
							throw new Exception("15. No están soportadas las imágenes JPEG del tipo codificación aritmética, diferencial, sin pérdida de datos (Differential lossless sequential,arithmetic coding).\nJPEG images with differential lossless sequential and arithmetic coding are not supported.");
					//DHT
						case 65476:
							jumpMarker();
							break;
					//DQT
						case 65499:
							jumpMarker();
							break;
						//APP0 (JFIF)
						case 65504:
							jumpMarker();
							break;
						//APP1
						case 65505:
							jumpMarker();
							break;
						//APP2
						case 65506:
							jumpMarker();
							break;
						//APP3
						case 65507:
							jumpMarker();
							break;
						//APP4
						case 65508:
							jumpMarker();
							break;
						//APP5
						case 65509:
							jumpMarker();
							break;
						//APP6
						case 65510:
							jumpMarker();
							break;
						//APP7
						case 65511:
							jumpMarker();
							break;
						//APP8
						case 65512:
							jumpMarker();
							break;
						//APP9
						case 65513:
							jumpMarker();
							break;
						//APP10
						case 65514:
							jumpMarker();
							break;
						//APP11
						case 65515:
							jumpMarker();
							break;
						//APP12
						case 65516:
							jumpMarker();
							break;
						//APP13
						case 65517:
							jumpMarker();
							break;
						//APP14
						case 65518:
							jumpMarker();
							break;
						//APP15
						case 65519:
							jumpMarker();
							break;
						//DRI
						case 65501:
							readRestartInterval();
							break;
						//SOS
						case 65498:
							try
							{
								// jumpMarker skips the scan header, leaving dataPos on the first
								// byte of entropy-coded data. Everything from there to the end
								// goes to pDataFile, and everything before to pHeaderFile.
								fos = new FileOutputStream(pDataFile);
								jumpMarker();
								dataOut = new byte[data.length - dataPos];
								System.arraycopy(data, dataPos, dataOut, 0, dataOut.length);
								fos.write(dataOut);
								fos.close();
								fos = new FileOutputStream(pHeaderFile);
								dataOut = new byte[dataPos];
								System.arraycopy(data, 0, dataOut, 0, dataPos);
								fos.write(dataOut);
								fos.close();
							}
							catch(Exception ex)
							{
								throw new Exception("Error al grabar la cabecera de la imagen jpeg en el fichero " + pDataFile + ".\n" + "Error while saving the header of jpeg image to file." + pDataFile + ".", ex);
							}
							finally
							{
								if(fos != null)
									fos.close();
							}
							// Returns after the first scan header; all later bytes, including
							// further scans, are part of the data file.
							return;
						//EOI
						case 65497:
							remain = false;
							break;
						default:
							break;
					}
				}
			}
		}
	}

	
	/**se lee un fichero que anteriormente ha sido generado con writeDataFile, y que contiene toda la información 
	 * necesaria para reconstruir la imagen.
	 * @param pHeaderFile
	 * @throws Exception si se produce algún error en el proceso de reconstrucción
	 */
	public String readHeaderFile(String pHeaderFile) throws Exception
	{
		// Parses the header part written by writeDataFile: tables, frame, restart interval and the
		// scan header, stopping at SOS or EOI. COM segments are skipped rather than read. It
		// returns the same coding-process text as decode.
		File file = null;
		FileInputStream fis = null;
		int actual;
		String result = "";
		boolean exit = false;
		try
		{
			if(pHeaderFile!=null && !"".equals(pHeaderFile.trim()))
			{
				file = new File(pHeaderFile);
				fis = new FileInputStream(file);
				if(file != null && fis != null)
				{
					this.dataPos = 0;
					data = new byte[(int)file.length()];
					dataLength = fis.read(data);
					if(dataLength < 0)
						throw new Exception("Error al leer el fichero de cabecera " + pHeaderFile + ".\n" + "Error while reading the header file." + pHeaderFile + ".");
					//offset correspondiente al inicio del archivo
					actual = this.read16();
					if(actual != 65496)
						throw new Exception("El formato del fichero no es JPEG.\nThe file format is not JPEG.");
					//initialize reserved quantizacion tables
					quantizations = new Quantization[2];
					quantizations[0] = new Quantization();
					quantizations[1] = new Quantization();
					//reserve memory Huffman tables
					huffmans = new Huffman[18];
					huffmans[0] = new Huffman();
					huffmans[1] = new Huffman();
					huffmans[16] = new Huffman();
					huffmans[17] = new Huffman();
					numHuffmans = 0;
					while(!exit && dataPos<dataLength)
					{
						actual = read16();
						switch(actual)
						{
							//SOFO, identificador del metodo DCT
							case 65472:
								readFrame();
								result = "0. No diferencial, DCT Básico (Baseline DCT,non-differential). Ancho/width:"+frame.getWidth()+", Alto/height:"+frame.getHeight()+". Sampling:"+frame.samplingType;
								break;
							//SOF1; Extended Sequential DCT
							case 65473:
								readFrame();
								result = "1. No diferencial, DCT secuencial extendido (Extended sequential DCT,non-differential). Ancho/width:"+frame.getWidth()+", Alto/height:"+frame.getHeight()+". Sampling:"+frame.samplingType;
								break;
							//SOF2; Progresive DCT
							case 65474:
								readFrame();
								result = "2. No diferencial, DCT progresivo (Progressive DCT,non-differential).Ancho/width:"+frame.getWidth()+", Alto/height:"+frame.getHeight()+". Sampling:"+frame.samplingType;
								break;
							//DQT; definicion de cuantizacion
							case 65499:
								readQuantization();
								break;
							//DHT; Huffman table
							case 65476:
								readHuffmanTable();
								break;
							//APP0 (JFIF)
							case 65504:
								jumpMarker();
								break;
								//APP1
							case 65505:
								jumpMarker();
								break;
								//APP2
							case 65506:
								jumpMarker();
								break;
								//APP3
							case 65507:
								jumpMarker();
								break;
								//APP4
							case 65508:
								jumpMarker();
								break;
								//APP5
							case 65509:
								jumpMarker();
								break;
								//APP6
							case 65510:
								jumpMarker();
								break;
								//APP7
							case 65511:
								jumpMarker();
								break;
								//APP8
							case 65512:
								jumpMarker();
								break;
								//APP9
							case 65513:
								jumpMarker();
								break;
								//APP10
							case 65514:
								jumpMarker();
								break;
								//APP11
							case 65515:
								jumpMarker();
								break;
								//APP12
							case 65516:
								jumpMarker();
								break;
								//APP13
							case 65517:
								jumpMarker();
								break;
								//APP14
							case 65518:
								jumpMarker();
								break;
								//APP15
							case 65519:
								jumpMarker();
								break;
							//DRI
							case 65501:
								readRestartInterval();
								break;
							//SOS
							case 65498:
									// The scan header ends the header part, so the loop stops
									// after reading it.
									readScanHeader();
									exit = true;
									break;
							//COM
							case 65534:
								jumpMarker();
								break;
							//EOI
							case 65497:
								exit = true;
								break;
							default:
								break;
						}
					}
				}
			}
			else
				throw new Exception("No se ha informado el nombre del fichero de cabecera de la imagen. \nThe name of the header file of the image has not been reported." + pHeaderFile);
		}
		catch(Exception ex)
		{
			throw new Exception("Error leyendo el fichero de cabecera " + pHeaderFile + ".\n" + "Error reading the header file " + pHeaderFile, ex);
		}
		finally
		{
			if(fis != null)
				fis.close();
		}
		return result;
	}

	
	public Frame getFrame()
	{
		return frame;
	}

	
	public boolean isHuffmansCorrect()
	{
		// True only when exactly four Huffman tables were read since the last decode or
		// readHeaderFile, counting redefinitions.
		if(numHuffmans == 4)
			return true;
		return false;
	}

	
	public void  setSingleVectorRGB(boolean pVector)
	{
		// Read when readData allocates output and when the converters are chosen, so it must be
		// set before decode.
		sngVectorRGB = pVector;
	}

	
	public boolean isSingleVectorRGB()
	{
		return sngVectorRGB;
	}

	
	public byte[] getRGB()
	{
		return rgb;
	}

	
	public int[] getIntRGB()
	{
		// Packed 0xRRGGBB per colour pixel, or for grey images the luma value 0..255 alone.
		return iRgb;
	}

	
	public int[] convertToIntRGB()
	{
		// Widens each byte of rgb to 0..255, so -1 becomes 255. The result has one int per byte,
		// three per colour pixel; it throws NullPointerException when rgb was never allocated.
		int len = rgb.length;
		int[] result = new int[len];
		for(int i = 0; i < len; i++)
		{
			if(rgb[i] < 0)
				result[i] = 256 + rgb[i];
			else
				result[i] = rgb[i];
		}
		return result;
	}

	
	/**si pIsInt es true y sngVectorRgb es true, se genera un vector tipo int, 
	 * con las 3 componentes RGB concatenadas. En caso contrario, tipo byte.
	 */
	public void setIntReturnType(boolean pIsInt)
	{
		// Read by readData and convertAllToRGB, so it takes effect only at the next decode.
		intRetType = pIsInt;
	}

	
	public boolean isIntReturnType()
	{
		// True only when int output is requested and a single output vector is used, the only case
		// in which iRgb is filled.
		if(intRetType && sngVectorRGB)
			return true;
		return false;
	}

	public String getJpegType()
	{
		return imgType;
	}

	
	public int getIdSampling()
	{
		return sampling;
	}

	
	/***Returns the components and the sampling for each one.
	 * @return the sampling
	 */
	public String getSampling() {
		// Delegates to frame, so it throws NullPointerException until a frame header has been
		// read.
		return frame.getSampling();
	}

	
	/*
	 * @return boolean true if image is grayscale
	 */
	public boolean isGrayScale()
	{
		// Depends on frame.samplingType, so a frame must have been read first.
		if(frame.samplingType==Frame.VALUE_1_1_1_GREY || frame.samplingType==Frame.VALUE_2_2_2_GREY || frame.samplingType==Frame.VALUE_4_4_4_GREY)
			return true;
		return false;
	}

	
	public boolean isProgressive()
	{
		return progr;
	}

	private void readComments() throws Exception
	{
		// The length field counts itself, so len is the text length; the bytes become a String in
		// the platform default charset.
		int len = this.read16() - 2;
		byte[] comm = new byte[len];
		for(int counter = 0; counter<len; counter++)
		{
			comm[counter] = readByte();
		}
		comments = new String(comm);
	}

	public String getComments()
	{
		return comments;
	}
}
