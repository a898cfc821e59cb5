package es.quarenia.image.jpeg.decode;

import es.quarenia.image.jpeg.Component;
import es.quarenia.image.jpeg.Huffman;
import es.quarenia.image.jpeg.Quantization;

import java.io.File;
import java.io.FileInputStream;

public class JPEGDecoder {
	
	private byte[] data;
	private int dl;
	private int id;
	private int nCh;
	private int rc;
	private int lr;
	private int[] sDC,deq;
	private int[] c00,c01,c02,c03;
	private int[] c10,c11,c12,c13;
	private int[] c20,c21,c22,c23;
	private int[] block,inp,inpCr,inpCb;
	private ScanChannel ch;
	private ScanChannel[] channels;
	private Component cmp;
	private int width,height;
	private int maxSize,maxSize3;
	private int r;
	private int pos;
	private byte[] reds,greens,blues,rgb;
	private int[] iRgb;
	private int rowWidth,colWidth;
	private int mcuColLen;
	private int sampling;
	private boolean progr;
	private boolean nonInt,secRow;
	private int numScans,numHuffmans,MCULen,eobRun,posMCU;
	private Frame frame;
	private Huffman[] huffmans;
	private Huffman currentAC,currentDC;
	private Quantization[] quantizations;
	private int col,row,residue,widthPer8;
	private int startSpSel,endSpSel;
	private int lowApprox,highApprox;
	private int numMCUs,w;
	private int[] izzi=new int[]{0,1,8,16,9,2,3,10,17,24,32,25,18,11,4,5,12,19,26,33,40,48,41,34,27,20,13,6,7,14,21,28,35,42,49,56,57,50,43,36,29,22,15,23,30,37,44,51,58,59,52,45,38,31,39,46,53,60,61,54,47,55,62,63};
	private int[] f1,f2,f3;
	private int lapprx2;
	private int nBlocks;
	private int[][][][][] bDeco;
	protected int[][][][] progDeco;
	private boolean sngVectorRGB=true;
	private boolean intRetType=true;
	private String comments;
	private String imgType;
	private int[][][] pgrBlock;
	private int idCmp=-1;
	private boolean isGray=false;
	private int[] antY=new int[8];
	private int[] antY2=new int[8];
	private int[] antCr=new int[8];
	private int[] antCr2=new int[8];
	private int[] antCb=new int[8];
	private int[] antCb2=new int[8];
	private int nxtRow=0;
	private int prvRow=0;
	private int curRow=0;
	
	
	public JPEGDecoder(){
		quantizations=null;
		frame=null;
		numMCUs=268435455;
		rc=5;
		r=-1;
		f1=new int[64];
		f2=new int[64];
		f3=new int[64];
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
			if(pFile==null){
				throw new Exception("No se ha encontrado la imagen. "+pFile+".\n" +
						"Image not found "+pFile+".");
			}
			inputFile=new File(pFile);
			input=new FileInputStream(inputFile);
			if(inputFile!=null){
				if(input!=null){
					id=0;
					numScans=0;
					numMCUs=268435455;
					if(data==null || (data!=null && data.length!=inputFile.length())){
						data=new byte[(int)inputFile.length()];
					}
					dl=input.read(data);
					if(dl>=0){
						int actual=read16();
						if(actual==0xFFD8){
							quantizations=new Quantization[2];
							quantizations[0]=new Quantization();
							quantizations[1]=new Quantization();
							huffmans=new Huffman[18];
							huffmans[0]=new Huffman();
							huffmans[1]=new Huffman();
							huffmans[16]=new Huffman();
							huffmans[17]=new Huffman();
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
							while(id<dl && rt){
								actual=read16();
								switch(actual){
									case 0xFFC0:
										{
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
											progr=true;
											readFrame();
											
											toRet="2. No diferencial, DCT progresivo (Progressive DCT,non-differential)."+
												"Ancho/width:"+frame.getWidth()+", Alto/height:"+frame.getHeight()+". Sampling:"+frame.samplingType;
											imgType="Progressive DCT,non-differential";
										}
										break;
									case 0xFFC3:
										{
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
											readData();
											numScans++;
											rt=progr || nonInt?true:false;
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
							if(progr){
								row=0;
								col=0;
								dequantizeAndinverseDCTAll();
								convertAllToRGB();
							}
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
			throw new Exception("Error en la decodificación de la imagen/Error decoding image "+pFile,e);
		}finally{
			if(input!=null){
				input.close();
			}
		}
		return toRet;
	}
	
	private void jumpMarker() throws Exception{
		int len=read16();
		id+=len-2; 
	}
	private void readQuantization() throws Exception{
		int len,qtableLen;
		len=read16()-2;
		qtableLen=65;
		int c=0;
		while(c<len){
			byte tp=readByte();
			if(tp<0 || tp>=quantizations.length){
				throw new Exception("Identificador no válido de la tabla de cuantización. Id:"+tp+
						"\nInvalid quantization table identifier. Id:"+tp);
			}
			quantizations[tp].setTable(getQuantizations());
			quantizations[tp].setOTable(quantizations[tp].getTable());
			quantizations[tp].enhanceTable();
			c+=qtableLen;
		}
	}
	
	private int[] getQuantizations() throws Exception {
		int[] tToRet=new int[64];
		for(int i=0;i<64;i++){
			tToRet[i]=read8();
		}
		return tToRet;
	}

	private void readFrame() throws Exception{
		int len,comp,size;
		len=read16();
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
				ccomp.setHorizontalFactor(size>>4);
				ccomp.setVerticalFactor(size&0xF);
				ccomp.setNumBlocks(ccomp.getVerticalFactor()*ccomp.getHorizontalFactor());
				ccomp.setQuantizationTable(read8());
			}
			frame.calcComponentsSizes();
		}else{
			throw new Exception("El tamaño de la cabecera del Frame no coincide con el tamaño esperado.\nThe frame header size does not match the expected size.");
		}
	}
	
	private void readHuffmanTable() throws Exception {
		int len;
		len=read16()-2;
		int count=0;
		int code,catLen;
		while(count<len){
			int id=read8();
			if((id&0x0F)<=3 && id<huffmans.length && huffmans[id]!=null){//Debe ser valor entre 0..3 y 16..19
				int[] counters=huffmans[id].getCounters();
				catLen=0;
				for(int k=1;k<17;k++){
					counters[k]=read8();
					catLen+=counters[k];
				}
				huffmans[id].setId(id);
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
				for(int k=1;k<=16;k++){
					veces=counters[k];
					for(int j=1;j<=veces;j++){
						codeTable[contCod]=code;
						lengthTable[contCod]=k;
						code++;
						contCod++;
					}
					if(contCod>=len){
						break;
					}
					code<<=1;
				}
				int indx=lengthTable.length-1;
				lengthTable[0]=lengthTable[indx]+1; 
				huffmans[id].prepareTable();
				numHuffmans++;
			}else{
				throw new Exception("Identificador no válido de la tabla de Huffman. Id:"+id+
						"\nInvalid Huffman table identifier. Id:"+id);
			}
		}
	}
	
	private void readRestartInterval() throws Exception{
		int len=read16();
		if(len==4){
			numMCUs=read16();
		}else{
			throw new Exception("Error en la longitud del marcador Restart Interval. Su valor no es 4.\nRestart Interval marker length error. Its value is not 4.");
		}
	}
	
	private void readData() throws Exception{
		int rest;
		readScanHeader();
		width=frame.getWidth();
		height=frame.getHeight();
		rowWidth=width-7;
		maxSize=Math.multiplyExact(width,height);
		widthPer8=8*width;
		rest=width%8;
		isGray=isGrayScale();
		if(rest==0){
			colWidth=width-8;
		}else{
			colWidth=width-rest;
		}
		
		if(sDC==null){
			sDC=new int[channels.length];
		}
		if(sngVectorRGB && !progr){
			if(intRetType && (iRgb==null||(iRgb!=null && iRgb.length!=maxSize))){
				iRgb=new int[maxSize];
				reds=null;
				greens=null;
				blues=null;
				rgb=null;
			}else if(!intRetType){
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
			if(blues==null || (reds!=null && reds.length!=maxSize && !isGray) || (blues!=null && maxSize!=blues.length && isGray)){
				if(!isGray){
					reds=new byte[maxSize];
					greens=new byte[maxSize];
				}
				blues=new byte[maxSize];
			}
		}
		rc=0;
		lr=0;
		residue=0;
		w=0;
		nonInt=channels.length<3 && !progr && frame.numComp>1?true:false;
		maxSize3=(maxSize/3);
		if(!progr && !nonInt){
			mcuColLen=((frame.getWidth()+8*frame.components[0].getHorizontalFactor()-1)/(8*frame.components[0].getHorizontalFactor()));
			if((frame.samplingType==4 && ((bDeco!=null && bDeco[0][0][0].length!=mcuColLen) || bDeco==null))){
				bDeco=new int[3][][][][];
				bDeco[0]=new int[4][3][mcuColLen][64];
				bDeco[1]=new int[1][3][mcuColLen][64];
				bDeco[2]=new int[1][3][mcuColLen][64];
			}else if((frame.samplingType==6 && ((bDeco!=null && bDeco[0][0][0].length!=mcuColLen) || bDeco==null))){
				bDeco=new int[3][][][][];
				bDeco[0]=new int[4][3][mcuColLen][64];
				bDeco[1]=new int[2][3][mcuColLen][64];
				bDeco[2]=new int[1][3][mcuColLen][64];
			}
			while(rc>-1){
				readScanData();
			}
		}else if(nonInt){
			mcuColLen=((frame.getWidth()+8*frame.components[0].getHorizontalFactor()-1)/(8*frame.components[0].getHorizontalFactor()));
			MCULen=(mcuColLen)*((frame.getHeight()+8*frame.components[0].getVerticalFactor()-1)/(8*frame.components[0].getVerticalFactor()));
			if(progDeco==null || numScans==0 ){
				progDeco=new int[3][][][];
			}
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
			sDC=new int[channels.length];
			while(rc>-1){
				readScanDataNonInt();
			}
		}else if(progr){
			mcuColLen=((frame.getWidth()+8*frame.components[0].getHorizontalFactor()-1)/(8*frame.components[0].getHorizontalFactor()));
			MCULen=(mcuColLen)*((frame.getHeight()+8*frame.components[0].getVerticalFactor()-1)/(8*frame.components[0].getVerticalFactor()));
			if(progDeco==null || progDeco.length!=channels.length && numScans==0){
				progDeco=new int[channels.length][][][];
			}
			if(numScans==0){
				for(int i=0;i<channels.length;i++){
					progDeco[i]=new int[frame.components[i].vFactor*frame.components[i].hFactor][MCULen][64];
				}
			}
			posMCU=0;
			col=0;
			row=0;
			pos=0;
			eobRun=0;
			while(rc>-1){
				readScanDataProgr();
			}
		}
	}
}
