package es.quarenia.image.jpeg.decode;

import es.quarenia.image.jpeg.Huffman;
import es.quarenia.image.jpeg.Quantization;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class JPEGDecoder
{
	//imagen a decodificar
	private byte[] data;
	//word leido
	private int w;
	//identifica el byte de data en el proceso de decodificacion
	private int id;
	//identifica el ultimo byte de data en el proceso de decodificacion
	private int dl;

	//valores de cuantizacion
	private Quantization[] quantizations;
	//informacion de la imagen
	private Frame frame;

	//tablas de Huffman
	private Huffman[] huffmans;
	
	//arrays con las 3 componentes de la imagen
	private byte[] reds;
	private byte[] greens;
	private byte[] blues;
	//array con todas las componentes: la 1 es todos los rojos, luego todos los verdes y luego todos los azules.
	private byte[] rgb;
	private int[] iRgb;
	
	//ancho de la imagen
	private int width;
	//tamaño del array de imagen descomprimida
	private int maxSize;
	//ancho de la fila del array de imagen descomprimida
	private int rowWidth;
	//ancho de los datos a procesar de la fila del array de imagen comprimida
	private int colWidth;
	//marca si la imagen es del tipo progresivo (true) o secuencial (false)
	private boolean progr;
	//estructura para almacenar la imagen decodificada
	protected int[][][][] progDeco;

	//numero de tablas de Huffman
	private int numHuffmans;
	
	private int sampling;

	//bloque de 8x8 decodificado que se esta procesando
	private int[] inp;
	
	//si se debe generar un unico vector con las 3 componentes RGB
	private boolean sngVectorRGB;
	//si se debe generar un unico vector tipo int con las 3 componentes RGB
	private boolean intRetType;
	
	//tipo de imagen jpeg (Baseline, Extended Sequential, Progressive)
	private String imgType;
	
	private String comments;

	/**
	 * Copies a grayscale image from progDeco into pBlues, MCU by MCU, two 8x8 blocks per MCU
	 * placed side by side: progDeco[0][0][j] first, then progDeco[0][1][j].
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
					// Samples past the right edge (col >= width) or past pSize are not written,
					// but the cursor below still advances so the block keeps its shape.
					if(pos<pSize && col<width)
					{
						// Level shift by 128, then clamp to 0..255. For example, -200 gives -72,
						// which becomes 0, and 150 gives 278, which becomes 255.
						cb = 128+in[i];
						if(cb<0)
							cb=0;
						if(cb>255)
							cb=255;
						pBlues[pos] =(byte)cb;
					}
					// Samples come in rows of 8. After the 8th sample, col steps back 7 to the
					// block's first column and pos jumps ahead by rowWidth into the next row.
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
				// A block has now moved row down by 8. Go back to its top row and move one block
				// to the right.
				row-=8;
				col+=8;
				if(half==1)
				{
					pos=next+8;
					in = progDeco[0][1][j];
					// If the second block would start past colWidth, it goes at the left edge of
					// the next block row instead.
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
			// When the MCU ends at or past width, the next MCU starts at column 0, eight rows
			// lower.
			if(col>=width)
			{
				col=0;
				row+=8;
				pos = row*width;
			}
		}
	}
	
	/**
	 * Same walk as convertAll222ToRGBGray, but writes ints into iRgb and is bounded by maxSize
	 * instead of pSize.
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
	 * Copies a grayscale image from progDeco into pBlues with four 8x8 blocks per MCU, taken from
	 * progDeco[0][0..3][j]. Level shift and clamping are the same as in convertAll222ToRGBGray.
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
				// Picks the next block of the same MCU. After the fourth block inp is null, so the
				// placement below is skipped.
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
					// If there is no room to the right, the next block starts at column 0 of the
					// rows just below. Otherwise it goes 8 columns to the right, back at the top
					// row of the current block.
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

			// The MCU is finished. Set the start of the next MCU 8 columns right of next, or on a
			// new block row once width is reached.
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
	 * Same walk as convertAll444ToRGBGray, but writes ints into iRgb and is bounded by maxSize.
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
		// w is built big-endian: the first data byte is shifted into bits 8-15 before the second
		// is ORed in.
		int result = 0;
		int aux;
		int aux2;
		// With the cursor already at dl, nothing is read and w keeps its previous value.
		if(dl > id)
		{
			//leemos el primer valor
			w = read8();
			// A 0xFF byte is never data by itself. It is either stuffing (0xFF00) or the start of
			// a marker, and the else branch handles it.
			if(w != 255)
			{
				//compactamos el dato
				w <<= 8;
				//leemos el segundo valor si hay datos que leer
				if(dl>id)
				{
					aux = read8();
					if(aux != 255)
					{
						//montamos el word con el byte leido
						w |= aux;
					}
					else
					{//se ha encontrado otro byte 0xFF
						// The byte after 0xFF decides: 0x00 means a literal 0xFF data byte, and
						// anything else is a marker.
						aux2 = read8();
						if(aux2==217)
						{//indica final de imagen
							result = -3;
							// Only one data byte came before the end marker, so shift it back down
							// into the low byte.
							w>>=8;
						}
						else if(aux2==0)
						{//0xff00 es un byte 0xff de la imagen.
							//vol a dir: s'ha de tenir en compte el byte ff afegit me
							//el que es trovava abans.
							w |= 0xff;
						}
						//ff196 o ff218; marca el comienzo de un segmento de
						//huffman o de scan; por lo cual debe terminar el actual.
						else if(aux2==196 || aux2 == 218)
						{
							result = -5;
							w>>=8;
							// Step back over the two marker bytes so the segment parser reads this
							// DHT or SOS marker again.
							id-=2;
						}
						else if(aux2>>4==13)//ff0xd => 1101 0xxx
						{
							// Reached for any byte 0xD0..0xDF other than 0xD9, which is checked
							// first. The restart marker bytes are consumed.
							result=5;
							w>>=8;
						}
						else
							throw new Exception("En el segmento de datos, se ha encontrado un marcador de control no evaluado:" + (aux|aux2) + ".\n" + "In the data segment, a control marker not avaliable has been found:" + (aux|aux2) + ".");
					}
				}
				else
					result = -1;
			}
			else
			{
				//compactamos el dato
				w <<= 8;
				// The first byte was 0xFF, so w is now 0xFF00. The next byte tells stuffing apart
				// from a marker.
				aux = read8();
				if(aux==217)
				{//indica final de imagen
					result = -4;
				}
				else if(aux == 0)
				{//0xff00 es un byte 0xff de la imagen.
					// After a stuffed 0xFF, the next byte is the second half of the word. If it is
					// 0xFF as well, it goes through the same check.
					aux = read8();
					if(aux == 255)
					{
						aux2 = read8();
						if(aux2==217)
						{//indica final de imagen
							result = -4;
						}
						else if(aux2==0)
						{//se ha encontrado 0xff00. Se trata
							//de un byte 0xff de la imagen.
							//vol a dir: s'ha de tenir en compte el byte ff afegit me
							//el que es trovava abans.
							w |= 0xff;
						}
						//ff196 o ff218; marca el comienzo de un segmento de
						//huffman o de scan; por lo cual debe terminar el actual.
						else if(aux2==196 || aux2 == 218)
						{
							result = -6;
							// Rewind over the marker and clear w so no partial data from this word
							// is used.
							id -= 2;
							w = 0;
						}
						else if(aux2>>4==13)//ff0xd => 1101 0xxx
						{
							result=6;
						}
						else
							throw new Exception("En el segmento de datos, se ha encontrado un marcador de control no evaluado:" + (aux|aux2) + ".\n" + "In the data segment, a control marker not avaliable has been found:" + (aux|aux2) + ".");
					}
					else
					{
						//montamos el word con el byte leido
						w |= aux;
					}
				}
				//ff196 o ff218; marca el comienzo de un segmento de
				//huffman o de scan; por lo cual debe terminar el actual.
				else if(aux==196 || aux == 218)
				{
					result = -6;
					id -= 2;
					w = 0;
				}
				else if(aux>>4==13)//ff0xd => 1101 0xxx
				{
					result=6;
				}
				else
				{
					throw new Exception("En el segmento de datos, se ha encontrado un marcador de control no evaluado:" + (w|aux) + ".\n" + "In the data segment, a control marker not avaliable has been found:" + (w|aux) + ".");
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
		// 5 gives 261 & 255 = 5. Requires id < data.length.
		int rs = data[id] + 256;
		rs &= 255;
		id ++;
		return rs;
	}
	
	/**
	 * Reads two bytes big-endian and advances id by two. For example, 0xFF, 0xD8 give 65496.
	 */
	private int read16() throws Exception
	{
		int rs = data[id];
		if(rs < 0)
			rs += 256;
		id++;
		rs <<= 8;
		int temp = data[id];
		if(temp < 0)
			temp += 256;
		rs = rs | temp;
		id ++;
		return rs;
	}
	
	/**
	 * Returns the raw signed byte and advances id by one.
	 */
	private byte readByte() throws Exception
	{
		return data[id++];
	}
		
	public void setQuantizationTables(Quantization[] pQuantizations)
	{
		quantizations=pQuantizations;
	}
	
	public Quantization[] getQuantizationTables()
	{
		return quantizations;
	}

	public void setHuffmans(Huffman[] pHuffman)
	{
		huffmans=pHuffman;
	}
	
	public Huffman[] getHuffmans()
	{
		return huffmans;
	}
	
	
	public byte[] getReds()
	{
		return reds;
	}
	
	
	public byte[] getGreens()
	{
		return greens;
	}
	
	public byte[] getBlues()
	{
		return blues;
	}

	/**Se graba toda la información necesaria en 2 ficheros diferentes.
	 * @throws Exception */
	public void writeDataFile(String pImageFile, String pDataFile, String pHeaderFile) throws Exception
	{
		// Splits an image file in two at 12 bytes past the position of the SOS marker's end: all
		// bytes from there on go to pDataFile, all bytes before go to pHeaderFile. Joining the two
		// files gives back the whole image.
		File file = null;
		FileInputStream fis = null;
		int actual;
		boolean remain = true;
		byte[] dataOut;
		FileOutputStream fos = null;
		if(pImageFile != null)
		{
			file = new File(pImageFile);
			fis = new FileInputStream(file);
			if(file != null && fis != null)
			{
				data = new byte[(int)file.length()];
				dl = fis.read(data);
				if(dl < 0)
					throw new Exception("Error al leer el fichero de imagen.\nError while reading the image file. " + pImageFile);
				//offset correspondiente al inicio del archivo
				actual = this.read16();
				// 65496 is 0xFFD8, the start-of-image marker. Anything else is rejected before any
				// segment is parsed.
				if(actual != 65496)
					throw new Exception("El formato del fichero no es JPEG.\nThe file format is not JPEG.");
				while(id<dl&&remain)
				{
					actual = read16();
					switch(actual)
					{
					//COM
					case 65534:
							// Comments are parsed rather than skipped, so getComments returns them
							// after the split.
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
							// Lossless, differential and arithmetic-coded frame types stop the
							// split with an exception, so no files are written.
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
								fos = new FileOutputStream(pDataFile);
								// Both files are written only here. The method returns at the
								// first SOS marker.
								dataOut = new byte[data.length - id - 12];
								System.arraycopy(data, id+12, dataOut, 0, dataOut.length);
								fos.write(dataOut);
								fos.close();
								fos = new FileOutputStream(pHeaderFile);
								dataOut = new byte[id+12];
								System.arraycopy(data, 0, dataOut, 0, id+12);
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
							return;
						//EOI
						case 65497:
							// Reaching EOI before any SOS ends the loop without creating either
							// file.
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
					// The cursor must restart at 0 because data is replaced by the header file's
					// bytes.
					this.id = 0;
					data = new byte[(int)file.length()];
					dl = fis.read(data);
					if(dl < 0)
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
					while(!exit && id<dl)
					{
						actual = read16();
						switch(actual)
						{
							//SOFO, identificador del metodo DCT
							case 65472:
								readFrame();
								// result is set only by a SOF marker. If SOS or EOI comes first,
								// the empty string is returned.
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
									readScanHeader();
									// Parsing stops after the first scan header, because the
									// entropy-coded data that follows is in the data file.
									exit = true;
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
			// Every failure, including the missing-name case, is rethrown wrapped with the file
			// name. The stream is closed in finally.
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
		// Only exactly four tables count as correct.
		if(numHuffmans == 4)
			return true;
		return false;
	}
	
	public void  setSingleVectorRGB(boolean pVector)
	{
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
		return iRgb;
	}
	
	public int[] convertToIntRGB()
	{
		// rgb must have been filled first. Signed bytes are mapped to 0..255, so -1 gives 255.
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
		intRetType = pIsInt;
	}
	
	public boolean isIntReturnType()
	{
		// Int output applies only when a single RGB vector is also requested.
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
		return frame.getSampling();
	}
	
	/*
	 * @return boolean true if image is grayscale
	 */
	public boolean isGrayScale()
	{
		// Needs frame, which is set only after readHeaderFile has seen a SOF marker. Only
		// samplingType 8, 9 or 10 counts as grayscale.
		if(frame.samplingType==8 || frame.samplingType==9 || frame.samplingType==10)
			return true;
		return false;
	}
	
	public boolean isProgressive()
	{
		return progr;
	}

	private void readComments() throws Exception
	{
		// The length field counts its own two bytes. For example, a length of 10 leaves 8 comment
		// bytes.
		int len = this.read16() - 2;
		byte[] comm = new byte[len];
		for(int counter = 0; counter<len; counter++)
		{
			comm[counter] = readByte();
		}
		// The bytes are decoded with the platform default charset.
		comments = new String(comm);
	}

	public String getComments()
	{
		return comments;
	}
}
