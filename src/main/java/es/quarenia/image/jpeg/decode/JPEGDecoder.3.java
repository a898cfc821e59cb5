package es.quarenia.image.jpeg.decode;

public class JPEGDecoder {

	private int[]	c00, c01, c02, c03;
	private int[]	c10;
	private int[]	c20;
	private byte[]	reds, greens, blues;
	private byte[]	rgb;
	private int[]	iRgb;
	private int width, row, col, maxSize, pos, rowWidth, colWidth;
	private boolean	progr;
	private int		sampling;
	private int[]	inp;
	// per-block chroma terms (16.16 fixed point) for the 1:1:1 conversions
	private int[]	f1,f2,f3;
	private boolean	sngVectorRGB, intRetType;
	private int		maxSize3;
	private boolean	isGray;
	
	/**
	 * Picks the output form from sngVectorRGB and intRetType: separate reds, greens and blues
	 * arrays, one interleaved byte vector, or packed ints.
	 */
	protected void convertAllToRGB() throws Exception {
		if(sngVectorRGB) {
			if(progr) {
				// Output buffers are reused across calls and are reallocated only when missing or
				// of the wrong length.
				if(intRetType && (iRgb == null || (iRgb != null && iRgb.length != maxSize))) {
					iRgb = new int[maxSize];
				}
				else if(intRetType == false ) {
					// From here on maxSize counts bytes, three per pixel, and maxSize3 keeps the
					// pixel count. The gray byte conversions use maxSize3 as their limit because
					// gray output is one byte per pixel. When progr is false, maxSize3 must
					// already hold that count.
					maxSize3 = maxSize;
					maxSize *= 3;
					// A gray byte vector holds one byte per pixel, so its expected length is
					// maxSize / 3.
					if(rgb == null || (rgb != null && ((rgb.length != maxSize && isGray==false) || (maxSize/3 != rgb.length && isGray==true)))) {
						if(isGray==false)
							rgb = new byte[maxSize];
						else
							rgb = new byte[maxSize / 3];
					}
				}
			}
			if(intRetType) {
				// Codes 8, 9 and 10 take the gray paths and the rest build colour. Any code not
				// listed throws.
				if (sampling == 0) 
					convertAllInt111ToOneRGB();
				else if (sampling == 1) 
					convertAllInt211ToOneRGB();
				else if (sampling == 2) 
					convertAllInt211VerticalToOneRGB();
				else if(sampling == 3) 
					convertAllInt422ToOneRGB();
				else if (sampling == 7) 
					convertAllInt422VerticalToOneRGB();
				else if(sampling == 4) 
					convertAllInt411ToOneRGB();
				else  if (sampling == 5) 
					convertAllInt442VerticalToOneRGB();
				else if (sampling == 6) 
					convertAllInt421VerticalToOneRGB();
				else if (sampling == 8) 
					convertAllInt111ToOneRGBGray();
				else if (sampling == 9) 
					convertAllInt222ToRGBGray();
				else if (sampling == 10) 
					convertAll444IntToRGBGray();
				else throw new Exception("Formato Sampling no contemplado.\nSampling format not supported.");
			}
			else {
				if (sampling == 0) 
					convertAll111ToOneRGB();
				else if (sampling == 1) 
					convertAll211ToOneRGB();
				else if (sampling == 2) 
					convertAll211VerticalToOneRGB();
				else if(sampling == 3) 
					convertAll422ToOneRGB();
				else if (sampling == 7) 
					convertAll422VerticalToOneRGB();
				else if(sampling == 4) 
					convertAll411ToOneRGB();
				else  if (sampling == 5) 
					convertAll442VerticalToOneRGB();
				else if (sampling == 6) 
					convertAll421VerticalToOneRGB();
				else if (sampling == 8) 
					convertAll111ToRGBGray(maxSize3,rgb);
				else if (sampling == 9) 
					convertAll222ToRGBGray(maxSize3,rgb);
				else if (sampling == 10) 
					convertAll444ToRGBGray(maxSize3,rgb);
				else throw new Exception("Formato Sampling no contemplado.\nSampling format not supported.");
			}
		}
		else {
			// Without the single vector, the gray paths write only into blues.
			if (sampling == 0) 
				convertAll111ToRGB();
			else if (sampling == 1) 
				convertAll211ToRGB();
			else if (sampling == 2) 
				convertAll211VerticalToRGB();
			else if(sampling == 3) 
				convertAll422ToRGB();
			else if (sampling == 7) 
				convertAll422VerticalToRGB();
			else if(sampling == 4) 
				convertAll411ToRGB();
			else  if (sampling == 5) 
				convertAll442VerticalToRGB();
			else if (sampling == 6) 
				convertAll421VerticalToRGB();
			else if (sampling == 8) 
				convertAll111ToRGBGray(maxSize,blues);
			else if (sampling == 9) 
				convertAll222ToRGBGray(maxSize,blues);
			else if (sampling == 10) 
				convertAll444ToRGBGray(maxSize,blues);
			else throw new Exception("Formato Sampling no contemplado.\nSampling format not supported.");
		}
	}

	private void convertToRGB() throws Exception {
		if(sngVectorRGB) {
			if(intRetType) {
				if (sampling == 0) {
					convert111IntToOneRGB();
				} else if (sampling == 1) {
					convert211IntToOneRGB();
				} else if (sampling == 2) {
					convert211IntVerticalToOneRGB();
				} else if(sampling == 3) {
					convert422IntToOneRGB();
				} else if (sampling == 7) {
					convert422IntVerticalToOneRGB();
				} else if(sampling == 4) {
					convert411IntToOneRGB();
				} else  if (sampling == 5) {
					convert442IntVerticalToOneRGB();
				} else if (sampling == 6) {
					convert421IntVerticalToOneRGB();
				} //grays
				else if (sampling == 8) 
					convert111IntToOneRGBGray();
				else if (sampling == 9) 
					convert222IntToOneRGBGray();
				else if (sampling == 10) 
					convert444IntToRGBGray();
				else 
					throw new Exception("Formato Sampling no contemplado.\nSampling format not supported.");
			}
			else {
				if (sampling == 0) {
					convert111ToOneRGB();
				} else if (sampling == 1) {
					convert211ToOneRGB();
				} else if (sampling == 2) {
					convert211VerticalToOneRGB();
				} else if(sampling == 3) {
					convert422ToOneRGB();
				} else if (sampling == 7) {
					convert422VerticalToOneRGB();
				} else if(sampling == 4) {
					convert411ToOneRGB();
				} else  if (sampling == 5) {
					convert442VerticalToOneRGB();
				} else if (sampling == 6) {
					convert421VerticalToOneRGB();
				} //grays
				else if (sampling == 8) 
					convert111ToRGBGray(maxSize3,rgb);
				else if (sampling == 9) 
					convert222ToRGBGray(maxSize3,rgb);
				else if (sampling == 10) 
					convert444ToRGBGray(maxSize3,rgb);
				else 
					throw new Exception("Formato Sampling no contemplado.\nSampling format not supported.");
			}
		}
		else {
			if (sampling == 0) {
				convert111ToRGB();
			} else if (sampling == 1) {
				convert211ToRGB();
			} else if (sampling == 2) {
				convert211VerticalToRGB();
			} else if(sampling == 3) {
				convert422ToRGB();
			} else if (sampling == 7) {
				convert422VerticalToRGB();
			} else if(sampling == 4) {
				convert411ToRGB();
			} else  if (sampling == 5) {
				convert442VerticalToRGB();
			} else if (sampling == 6) {
				convert421VerticalToRGB();
			} //grays
			else if (sampling == 8) 
				convert111ToRGBGray(maxSize,blues);
			else if (sampling == 9) 
				convert222ToRGBGray(maxSize,blues);
			else if (sampling == 10) 
				convert444ToRGBGray(maxSize,blues);
			else 
				throw new Exception("Formato Sampling no contemplado.\nSampling format not supported.");
		}
	}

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
		
		for(j=0;j<64;j++) {
			// Chroma terms in 16.16 fixed point: 91881, 116130, 22554 and 46802 are 1.402, 1.772,
			// 0.344 and 0.714 times 65536, and adding 32768 rounds before the shift. For example,
			// c20 = 10 gives (918810 + 32768) >> 16 = 14. The shift is arithmetic, so it floors
			// and c20 = -10 gives -14.
			f1[j] = (91881 * c20[j] + 32768) >> 16;
			f3[j] = (116130 * c10[j] + 32768) >> 16;
		}
		for(j=0;j<64;j++) {     
			f2[j] = (-22554 * c10[j] + -46802 * c20[j] + 32768) >> 16;
		}
		for(j=0;j<64;j++) {
			// Edge blocks are clipped, not skipped: samples outside the image are dropped, but i,
			// c, p and l still advance so the following rows stay aligned.
			if (p < maxSize && c < width) {
				y1 = c00[j] + 128;
				red = limitColor(y1+f1[j]);
				green = limitColor(y1+f2[j]);
				blue = limitColor(y1+f3[j]);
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
				// After seven steps p sits on the block's last column, so adding rowWidth reaches
				// the first column of the next image row only when rowWidth is width - 7.
				p += rowWidth;
			}
		}
		// Here c is back at the block's first column. Below colWidth the next block lies 8 columns
		// right in the same band; otherwise the walk starts a new band at column 0, 8 rows lower.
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
			f1[j] = (91881 * c20[j] + 32768) >> 16;
			f3[j] = (116130 * c10[j] + 32768) >> 16;
		}
		for(j=0;j<64;j++) {     
			f2[j] = (-22554 * c10[j] + -46802 * c20[j] + 32768) >> 16;
		}
		for(j=0;j<64;j++) {
			if (p < maxSize && c < width) {
				y1 = c00[j] +128;
				red = limitColor(y1+f1[j]);
				green = limitColor(y1+f2[j]);
				blue = limitColor(y1+f3[j]);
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
			// pos is a byte offset here, three bytes per pixel.
			pos = l*width*3;
			row = l;
		}
	}

	private void convert111IntToOneRGB() throws Exception {
		int	i, j, y1;
		int red, green, blue;
		i = 0;
		int nextPos = pos;
		int p = nextPos;
		int c = col;
		int l = row;
		
		for(j=0;j<64;j++) {
			f1[j] = (91881 * c20[j] + 32768) >> 16;
			f3[j] = (116130 * c10[j] + 32768) >> 16;
		}
		for(j=0;j<64;j++) {     
			f2[j] = (-22554 * c10[j] + -46802 * c20[j] + 32768) >> 16;
		}
		for(j=0;j<64;j++) {
			if (p < maxSize && c < width) {
				y1 = c00[j] + 128;
				red = limitColor(y1+f1[j]);
				green = limitColor(y1+f2[j]);
				blue = limitColor(y1+f3[j]);
				// Packed as 0xRRGGBB with the top byte zero.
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
				// Stores the bare level from 0 to 255, not a packed triple.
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
			
			// The two luma blocks sit side by side. After the first one, l and c return to its top
			// row, one block to the right.
			l-=8;
			c+=8;
			
			if(n==1) {
				p = nextPos+8;
				in = c01;
				
				// If the second block no longer fits in the band, it starts the next band at
				// column 0. nextPos is set 8 before it so that nextPos + 16 points just past it.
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
		
		// Ending at or beyond width moves the walk to the next band.
		if(c >= width) {
			col=0;
			row = l+8;
			pos = row*width;
		}
	}
	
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
	private void convert444ToRGBGray(int pSize, byte[] pBlues) throws Exception {
		int	i, j, y1, c;
		i = 0;
		int nextPos = pos;
		int p = nextPos;
		int cols = col;
		int l = row;
		inp = c00;
		
		// Four luma blocks, c00 to c03, are laid left to right, and each one may wrap to a new
		// band on its own.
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
				// On a wrap l stays on the row below the band, because the l -= 8 step is skipped.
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
		
		// l is not rewound after the fourth block, hence l - 8.
		row = l-8; col = cols+8;
		pos = nextPos+8;
		if(col >= width) {
			col = 0; row = l;
			pos = row * width;
		}
	}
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
		// Two luma blocks, c00 above c01, share one chroma block. l and p are not reset between
		// them, so c01 lands directly under c00.
		for(n=1;n<3;n++) {
			next = false;
			for(j=0;j<64;j++) {
				if (p < maxSize && c < width) {
					y1 = in[j] + 128;
					cR = c10[disp]; 
					cB = c20[disp];
					// c20 feeds red and green and c10 feeds blue and green, the same as in the
					// 1:1:1 conversion.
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
					// disp is rewound after every second luma row. The upper block therefore reads
					// chroma entries 0 to 31 and the lower block, continuing disp, reads 32 to 63.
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
		// l has grown by 16 across both blocks.
		row = l-16;
		if(col >= width) {
			col=0;
			row = l;
			pos = row*width;
		}
	}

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
}
