package es.quarenia.image.jpeg.decode;

import es.quarenia.image.jpeg.Component;
import es.quarenia.image.jpeg.Huffman;
import es.quarenia.image.jpeg.Quantization;

public class JPEGDecoder {

	private int[] izzi;
	private int id;
	private Quantization[] quantizations;
	private Frame frame;
	private ScanChannel[] channels;
	private int startSpSel;
	private int endSpSel;
	private int highApprox;
	private int lowApprox;
	private int numMCUs;
	private int residue;	//Bit buffer para los datos de la imagen
	private int lr;
	private int rc;
	private Huffman[] huffmans;
	private Huffman currentAC;
	private Huffman currentDC;
	private int nCh;	//Número de componentes para los que hay datos en el scan
	private int[] sDC;
	private int[] deq;
	private Component cmp;
	private ScanChannel ch;
	private int width;
	private int col;
	private int colWidth;
	protected int[][][][] progDeco;
	private int[][][][][] bDeco;
	private int numScans;	//Número de scans procesados en una imagen progresiva
	private int eobRun;
	private int MCULen;
	private int mcuColLen;
	private int posMCU;
	private int sampling;
	private int[] block;
	private int lapprx2;
	private int nBlocks;
	private int idCmp;
	private int[][][] pgrBlock;
	private boolean isGray;
	private int nxtRow;
	
	private void readScanHeader() throws Exception {
		/**
		* <p>Lee la información del StartOfScan</p>
		* <p>Read the Start of Scan information</p>
		*/
		int len = read16();
		int numComp = read8(); 
		int value;
		channels = new ScanChannel[numComp];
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
			if (compId < 1 || compId > frame.components.length) {
				throw new Exception("Error leyendo la cabecera de Start Of Scan. El identificador de componente no es correcto.\nError reading the Start of Scan header. The component identifier is not correct.");
			}
			channel.setId(compId);
			value = read8();
			int dcTable = value >> 4;
			int acTable = (value & 0xF) + 16;
			if (dcTable >= huffmans.length || acTable >= huffmans.length || huffmans[dcTable] == null || huffmans[acTable] == null) {
				throw new Exception("Error leyendo la cabecera de Start Of Scan. La tabla de Huffman no es correcta.\nError reading the Start of Scan header. The Huffman table is not correct.");
			}
			channel.setDcTable(dcTable);
			channel.setAcTable(acTable);
			if (huffmans[channel.getAcTable()].getCategories() == null) {
				huffmans[channel.getAcTable()].createEmptyTables();
			}
		}
		startSpSel = read8();
		endSpSel = read8();
		if (startSpSel > 63 || endSpSel > 63) {
			throw new Exception("Error leyendo la cabecera de Start Of Scan. La selección espectral no es correcta.\nError reading the Start of Scan header. The spectral selection is not correct.");
		}
		endSpSel ++;
		value = read8();
		highApprox = value >> 4;
		lowApprox = value & 0x0F;
		lapprx2  = 1 << lowApprox;
		sampling = frame.samplingType;
	}
	
	private void readScanData() throws Exception {
		/**
		* Lee los datos de imagen correspondientes al scan actual
		* Read the image data relevant to the current scan
		*/
		nCh = channels.length;
		lr = 0;
		residue = 0;
		int j = 0;
		for (j = 0; j < nCh; j++) {
			sDC[j] = 0;
		}
		j = 0;
		rc = 0;
		while ((rc > -1 || lr > 0) && numMCUs > j++) {
				doMCU();
		}			
	}	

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
		lr = 0;
		residue = 0;
		posMCU = 0;
		for (int i = 0; i < nCh; i++)
			sDC[i] = 0;
		rc = 0;
		if (channels.length==1) {	//En una imagen no intercalada sólo hay un canal
			numComp = channels[0].id - 1;
			comp = frame.components[numComp];
			numBlocks = comp.getNumBlocks();
			vFactor = comp.vFactor;
			if(vFactor == 2 && (numBlocks == 2) && frame.maxNumBlocks > 2){
				hDesp = 32;
			}else{
				hDesp = numBlocks * 8;
			}			
			numMCUs = mcuColLen / vFactor;
			if (mcuColLen % vFactor > 0)
				numMCUs++;
			if(vFactor == 2 && (numBlocks == 2) && frame.maxNumBlocks > 2){
				nBlock = numBlocks - (((numMCUs * hDesp) - frame.getWidth()) / 16);
			}else{
				nBlock = numBlocks - (((numMCUs * hDesp) - frame.getWidth()) / 8);
			}				
			if(nBlock==0){
				nBlock = 11;
			}
			hasVFactor = vFactor > 1;
			if (hasVFactor) {
				vBlock = numBlocks / vFactor;
				numPair = 2;
			}
			ch = channels[0];
			currentAC = huffmans[ch.acTable];
			currentDC = huffmans[ch.dcTable];
			nBlocks = comp.numBlocks;
			if((hDesp==8) && !hasVFactor){	//Factor de muestreo de 1x1 y mcu sin bloques verticales
				while (posMCU < MCULen || rc == 0) {
					doMCUNonInt(posMCU,numComp,11);
					posMCU++;
				}
				return;
			}
			if((hDesp > 8) && !hasVFactor){	//Factor de muestreo horizontal y mcu sin bloques verticales
				while (posMCU < MCULen || rc == 0) {
					posCol += hDesp;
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
			while (posMCU < MCULen || rc == 0) {
				posCol += hDesp;
				if (posCol > colWidth) {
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
		while (posMCU < MCULen || rc == 0) {
			doMCUNonInt();
			posMCU++;
		}
	}	
	
	private void readScanDataProgr() throws Exception {	
		int posCol = 0;
		int vFactor = 1;
		int cont = 0;
		int hDesp = 0;
		int vDesp = 0;
		int blockDisp = 8;
		int numBlocks = 0;	
		int idComp = 0;
		Component comp = null;
		ScanChannel chan = null;
		nCh = sDC.length;
		lr = 0;
		residue = 0;
		int j = 0;
		if(channels.length==1){	//En una imagen progresiva no intercalada sólo hay un canal
			idComp = channels[0].id - 1;
			comp = frame.components[idComp];
			vFactor = comp.vFactor;
			hDesp = comp.hFactor * 8 * (frame.getMaxHorizontal() / comp.hFactor);
			blockDisp = hDesp / comp.hFactor;
			if(blockDisp==0)
				blockDisp = 8;
			numBlocks = comp.getNumBlocks();
			vDesp = numBlocks / vFactor;
			chan = channels[0];
			idCmp = chan.getId() - 1;			
			currentAC=huffmans[chan.acTable];
			nBlocks = frame.components[idCmp].hFactor;
			if(isGray && startSpSel == 0){
				nBlocks *= frame.components[idCmp].vFactor;
			}
			pgrBlock = progDeco[idComp];
		}else{
			for (j = 0; j < nCh; j++) {
				sDC[j] = 0;
			}
			j = 0;
		}
		if(posMCU >= MCULen)
			posMCU = 0;
		rc = 0;
		if (numScans == 0) {
			while (posMCU < MCULen && numMCUs > j++) {				
					doMCUProgrDC(posMCU);
					posMCU++;
			}
		}else{
			while (posMCU < MCULen && numMCUs > j) {
				if (startSpSel == 0) {
					if (highApprox == 0){
						doMCUProgrDC(posMCU);
					}else{
						doMCUApproxProgrDC(posMCU);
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
	
	private void doMCU() throws Exception {	//Modo intercalado		
		int v, k,  nBl;
		int j, qv[];
		boolean is41=false;
		int[][][][][] bDeco = this.bDeco;
		int[] izzi = this.izzi;
		is41 = frame.samplingType == 4 || frame.samplingType == 6;
		for (int i = 0; i < nCh; i++) {
			ch = channels[i];
			Huffman cAC = huffmans[ch.acTable];
			currentDC = huffmans[ch.dcTable];
			cmp = frame.components[i];			
			qv = quantizations[cmp.qTable].prTable;
			int [] coefs;
			nBl = cmp.numBlocks;
			for (j = 0; j < nBl && (rc == 0 || lr >= 0); j++) {
			    v = getHuffVal2(true,null);				
				if (rc != 0 && lr <= -1)
					break;
				if (is41){
					coefs = bDeco[i][j][nxtRow][posMCU];
				}else{
					coefs = getMatrix(i, j);
				}
				sDC[i] += getNumBitsValue(v, true);
			    for (k = 1; k < 64; k++) {
			    	coefs[k]=0;
			    }
			    coefs[0] = sDC[i];
			    for (k=1;k<64&&(rc == 0 || lr >= 0);k++) {
					v = getHuffVal2(false,cAC);
					if (rc != 0 && lr < 0 || v==0)
						break;
					k += (v >> 4);
				    v = getNumBitsValue(v & 0xF, true);
				    if(k < 64)
					    coefs[izzi[k]] = v;
			    }
			    idct2(qv,coefs);
			    this.deq = coefs;
			}
		}
		convertToRGB();
	}
	
	private void doMCUProgrDC(int num) throws Exception {
		int v;
		for (int i = 0; i < nCh; i++) {
			if(nCh > 0){
				ch = channels[i];
				idCmp = ch.getId() - 1;
				currentDC = huffmans[ch.dcTable];
				nBlocks = frame.components[i].numBlocks;
			}
			for (int j = 0; j < nBlocks; j++) {
                if (nCh > 0)
                	block = progDeco[idCmp][j][posMCU];
                else{
                	block = pgrBlock[j][posMCU];
                }
				if (rc != 0 && lr < 0) 
					break;
				v = getHuffVal2(true,null);
				if (rc != 0 && lr <= -1)
					break;
				v = getNumBitsValue(v, true);
				sDC[i] += v;
				block[0] = sDC[i] << lowApprox;				
			}
		}
	}
	
	private void doMCUApproxProgrDC(int num) throws Exception {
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
                	block = pgrBlock[j][posMCU];
                }
				if (rc != 0 && lr < 0)
					break;
				if (getBitValue()>0)
					block[0] |= lapprx2;
			}
		}
	}	
	
	private void doMCUProgrAC(int num,int posBlockV,int blockDisp) throws Exception {
		int k, v, hValue, lValue;
		for (int j = 0; j<nBlocks; j++) {
			if(posBlockV == 0)
				block = pgrBlock[j][posMCU];
			else{
				block = pgrBlock[posBlockV][posMCU];
			}	
			if (eobRun < 1 && col < width) {
				for (k = startSpSel;k < endSpSel && (rc == 0 || lr >= 0) ;k++) {
					v = getHuffVal2(false,currentAC);
					if (rc != 0 && lr < 0)
						break;
					hValue = v >> 4;
					lValue = v & 0xF;
					if (lValue != 0) {
						k += hValue;
						if (k >= endSpSel)
							break;
						v = getNumBitsValue(lValue, true);
						v <<= lowApprox;
						if (k > 63)
							break;
						block[izzi[k]]|=v;
					}
					else {
						if (hValue > 0) {
							if (hValue < 15) {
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
	
	private void doMCUNonInt(int num,int numComp,int blockOver) throws Exception {
		int v, k;
		int j, qv[] = null;
		cmp = frame.components[numComp];			
		qv = quantizations[cmp.qTable].prTable;		
		for (j = 0; j<nBlocks; j++) {
			if(j == blockOver)
				return;
			block = progDeco[numComp][j][num];
			if (rc != 0 && lr < 0)
				break;
		    v = getHuffVal2(true,null);				
			if (rc != 0 && lr <= -1)
				break;			
			sDC[0] += getNumBitsValue(v, true);
			block[0] = sDC[0];
			for (k = 1;k < 64 && (rc == 0 || lr >= 0);k++) {
				v = getHuffVal2(false,currentAC);
				if (rc != 0 && lr < 0 || v == 0)
					break;
				k += (v >> 4);
				if(k < 64){
					v = getNumBitsValue(v & 0xF, true);
					block[izzi[k]] = v;						
				}						    
			}
			idct2(qv,block);
		}			
	}
	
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
			if (rc != 0 && lr < 0)
				break;
		    v = getHuffVal2(true,null);				
			if (rc != 0 && lr <= -1)
				break;
			sDC[0] += getNumBitsValue(v, true);
			block[0] = sDC[0];
			for (k = 1;k < 64 && (rc == 0 || lr >= 0);k++) {
				v = getHuffVal2(false,currentAC);
				if (rc != 0 && lr < 0 || v == 0)
					break;
				k += (v >> 4);
				if(k < 64){
					v = getNumBitsValue(v & 0xF, true);
					block[izzi[k]] = v;
				}else{
					v = getNumBitsValue(v & 0xF, true);
					block[63] = v;						
				}						    
			}
			idct2(qv,block);
		}			
	}	
	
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
				if (rc != 0 && lr < 0)
					break;
			    v = getHuffVal2(true,null);				
				if (rc != 0 && lr <= -1)
					break;				
				sDC[i] += getNumBitsValue(v, true);
				block[0] = sDC[i];
			    for (k = 1; k < 64 && (rc == 0 || lr >= 0); k++) {
					v = getHuffVal2(false,currentAC);
					if (rc != 0 && lr < 0 || v == 0)
						break;
					k += (v >> 4);
					if(k < 64){
					    v = getNumBitsValue(v & 0xF, true);
					    block[izzi[k]] = v;
					}						    
			    }
			    idct2(qv,block);
			}
		}	
			
	}	
	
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
				for (k = startSpSel; k < endSpSel && (rc == 0 || lr >= 0); k++) {
					v = getHuffVal2(false,currentAC);
					if (rc != 0 && lr < 0)
						break;
					hValue = v >> 4;
					lValue = v & 0xF;
					if (lValue != 1) {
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
						k = coefficientCorrection(block, k, 64);
						break;
					}
					v = getBitValue();
					k = coefficientCorrection(block, k, hValue);
					if(v == 1)
						v = lapprx2;
					else
						v = -lapprx2;
					if (k > 63)
						break;
					block[izzi[k]] += v;
				}
				col += blockDisp;
			} else if(col >= width){
				col = 0;
				if(isGray){
					posBlockV--;
					j--;
				}
			}else if(eob > 0) {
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
	
	private int coefficientCorrection(int[] block,int pos,int jumps) throws Exception {
		int i;
		int value;
		int correct;
		for(i = pos;i < endSpSel;i++){
			value = block[izzi[i]];
			if(value == 0){
				if(jumps<1)
					return i;
				jumps--;
			}else{
				correct = getBitValue();
				if(correct == 1){
					if(value>-1)
						value += lapprx2;
					else
						value -= lapprx2;
					block[izzi[i]] = value;
				}
			}					
		}
		return i;
	}	
		
}
