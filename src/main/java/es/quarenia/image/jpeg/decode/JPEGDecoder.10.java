package es.quarenia.image.jpeg.decode;

/**
 * Turns decoded 8x8 sample blocks in progDeco into pixels. Output is either three bytes per pixel
 * in rgb or one packed int per pixel in iRgb, and there is one method per chroma layout.
 */
public class JPEGDecoder
{
	private int[] c00, c01, c02, c03, c10, c11, c12, c13, c20, c21;
	
	private byte rgb[];
	private int iRgb[];
	private int height, width, maxSize, rowWidth, colWidth;
	/**
	 * Indexed as [component][block within the MCU][MCU][sample], with component 0 as luma and 64
	 * samples per block in row order. Luma is stored centred on zero, hence the +128 before
	 * conversion.
	 */
	protected int progDeco[][][][];
	private int mcuColLen;
	private int[] inp, inpCr, inpCb;

	/**
	 * Each MCU is 2x2 luma blocks (c00 c01 on top, c02 c03 below). Each chroma component has two
	 * 8x8 blocks, and each chroma row covers two luma rows. Blocks are written top-left,
	 * top-right, bottom-left, bottom-right.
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
						// After a block row's eighth sample, col returns to the block's first
						// column. pos has already stepped seven pixels, so adding wrch lands one
						// row down only when rowWidth equals width minus 7.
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
				// Block 1 is done: move right to the top-right block, back up 8 rows and restart
				// the chroma index.
				if (nblock == 1) {
					col += 8;
					// With no room for a right block, nblock becomes 2 so the loop increment jumps
					// to the bottom-left block. mc1 stays at 32, so that block reads the lower
					// chroma rows.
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
				// Past colWidth no further block of this MCU is drawn. row is set to the MCU's
				// bottom so the wrap below starts the next MCU row there.
				if (col > colWidth) {
					row += 8;
					break;
				}
			}
			// Either back up 16 rows to the next MCU on the right (16 pixels, 48 bytes on), or
			// wrap to column 0 of the next MCU row.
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
	 * Same walk as convertAll422VerticalToOneRGB, but one int per pixel, so every step counts
	 * pixels instead of bytes.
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
						// Red goes in bits 16-23, green in 8-15 and blue in 0-7; no alpha byte is
						// set.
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
	 * Each MCU has four luma blocks (nBlock 0,1 on top, 2,3 below) and one 8x8 chroma block per
	 * component. Each chroma sample therefore covers 2x2 pixels and is upsampled by 3:1 weighting
	 * both ways. Pixels are written one value each through convertToRGB.
	 */
	private void convertAll411ToRGB()
			throws Exception {
		int c1[][] = progDeco[1][0], c2[][] = progDeco[2][0], c0[] = progDeco[0][0][0];
		int lColCr, lColCb, tColCr, tColCb, nColCr = 0, nColCb = 0, nC = 0;
		int aux, aux2, aux5, aux6, aux7, aux8;
		int x, i = 0, s, aux0 = 0, aux4;
		int j, nBlock = 0, r, l = 0;
		int p = 0, rBlk = 16, rowS = 0;
		boolean next = false, isLast = false;
		int[] auxCb2, auxCr2, auxCb, auxCr;
		int idx;
		for (r = 0; r < height; r++) {
			isLast = r + 1 >= height;
			// rBlk counts pixel rows within the MCU row. At 16 the next MCU row starts, and l,
			// left unrewound, already points at its first MCU.
			if (rBlk == 16) {
				c0 = progDeco[0][0][l];
				auxCr2 = c1[l];
				auxCb2 = c2[l];
				// This is the MCU directly above, clamped to 0 so the first MCU row reads its own
				// block.
				aux0 = l - mcuColLen;
				if (aux0 < 0)
					aux0 = 0;
				auxCr = c1[aux0];
				auxCb = c2[aux0];
				next = false;
				i = 0;
				nBlock = 0;
				// For an MCU's first pixel row, the neighbour chroma row is row 7 of the block
				// above (offset 56). On image row 0 it is the row itself.
				aux4 = 56;
				rowS = 0;
				rBlk = 0;
				if (r == 0) {
					aux4 = 0;
				}
			} else {
				// The row loop advanced l across every MCU in the row, so step back to the row's
				// first MCU.
				l -= mcuColLen;
				auxCr2 = c1[l];
				auxCb2 = c2[l];
				auxCr = auxCr2;
				auxCb = auxCb2;
				aux4 = 8;
				rowS++;
				// Rows 8-15 come from the bottom luma blocks.
				if (rBlk == 8) {
					nBlock = 2;
					rowS = 0;
				}
				// Pixel row 2k pairs chroma row k with row k-1 (offset -8), while row 2k+1 pairs
				// it with row k+1 (offset +8).
				if (next) {
					aux4 = -8;
					i += 8;
				}
				next = !next;
				// On the image's last row the chroma row pairs with itself. On the MCU's last row,
				// i is 56 and offset -56 reaches row 0 of the block below.
				if (isLast && next)
					aux4 = 0;
				else if (rBlk == 15) {
					aux4 = -56;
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
			// The 3:1 vertical sum is 4x the chroma, and the horizontal step makes it 16x, which
			// >> 4 removes. With all chroma at 10: 3*10+10 = 40, then 3*40+40+8 >> 4 = 10. lColCr
			// starts equal to tColCr, so the left edge repeats its own column.
			lColCr = (((auxCr2[i]) * 3 + auxCr[i + aux4]));
			lColCb = (((auxCb2[i]) * 3 + auxCb[i + aux4]));
			tColCr = (((auxCr2[i]) * 3 + auxCr[i + aux4]));
			tColCb = (((auxCb2[i]) * 3 + auxCb[i + aux4]));
			for (j = 0; j < width && p < maxSize - 1; j += 2) {
				// On the last pair nColCr keeps its previous value, which equals tColCr, so the
				// right edge repeats the current sample.
				if (j < width - 2) {
					nColCr = (((auxCr2[i + s + 1]) * 3 + auxCr[i + s + 1 + aux4]));
					nColCb = (((auxCb2[i + s + 1]) * 3 + auxCb[i + s + 1 + aux4]));
				}
				// interpolate chroma for the current and the next pixel
				aux = (tColCr * 3 + lColCr + 8 >> 4);
				// The left pixel rounds with +8, the right one with +7.
				aux2 = (tColCr * 3 + nColCr + 7 >> 4);
				lColCr = tColCr;
				tColCr = nColCr;
				aux5 = (tColCb * 3 + lColCb + 8 >> 4);
				aux6 = (tColCb * 3 + nColCb + 7 >> 4);
				lColCb = tColCb;
				tColCb = nColCb;
				aux7 = c0[rowS * 8 + x] + 128;
				aux8 = c0[rowS * 8 + x + 1] + 128;

				convertToRGB(p, aux7, aux, aux5);
				p++;
				// With an odd width the second pixel of the last pair is not written.
				if (j + 1 == width)
					break;
				convertToRGB(p, aux8, aux2, aux6);
				p++;
				x += 2;
				idx += 2;
				s++;

				// Halfway across the MCU, switch to the right luma block.
				if (idx == 8) {
					c0 = progDeco[0][nBlock + 1][l];
					x = 0;
				}
				// Pixels 14-15 still belong to this MCU, but their lookahead needs chroma column 0
				// of the next MCU. The chroma blocks therefore move on early, and s = -1 makes i +
				// s + 1 point at that column. The row's last MCU keeps its blocks.
				if (idx == 14 && nC < mcuColLen - 1) {
					s = -1;
					nC++;
					l++;
					auxCr2 = c1[l];
					auxCb2 = c2[l];
					auxCr = auxCr2;
					auxCb = auxCb2;
					if (rBlk == 1) {
						auxCr = c1[aux0 + nC];
						auxCb = c2[aux0 + nC];
					} else if (rBlk > 15 && !isLast) {
						auxCr = c1[l + mcuColLen];
						auxCb = c2[l + mcuColLen];
					}
				}
				// l was already advanced at idx 14, so this loads the next MCU's luma block.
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
	 * Same as convertAll411ToRGB, writing three bytes per pixel through convertToOneRGB; here
	 * isLast covers the last two rows.
	 */
	private void convertAll411ToOneRGB()
			throws Exception {
		int c1[][] = progDeco[1][0], c2[][] = progDeco[2][0], c0[] = progDeco[0][0][0];
		int lColCr, lColCb, tColCr, tColCb, nColCr = 0, nColCb = 0, nC = 0;
		int aux, aux2, aux5, aux6, aux7, aux8;
		int x, i = 0, s, aux0 = 0, aux4;
		int j, nBlock = 0, r, l = 0;
		int p = 0, rBlk = 16, rowS = 0;
		boolean next = false, isLast = false;
		int[] auxCb2, auxCr2, auxCb, auxCr;
		int idx;
		for (r = 0; r < height; r++) {
			isLast = r + 2 >= height;
			if (rBlk == 16) {
				c0 = progDeco[0][0][l];
				auxCr2 = c1[l];
				auxCb2 = c2[l];
				aux0 = l - mcuColLen;
				if (aux0 < 0)
					aux0 = 0;
				auxCr = c1[aux0];
				auxCb = c2[aux0];
				next = false;
				i = 0;
				nBlock = 0;
				aux4 = 56;
				rowS = 0;
				rBlk = 0;
				if (r == 0) {
					aux4 = 0;
				}
			} else {
				l -= mcuColLen;
				auxCr2 = c1[l];
				auxCb2 = c2[l];
				auxCr = auxCr2;
				auxCb = auxCb2;
				aux4 = 8;
				rowS++;
				if (rBlk == 8) {
					nBlock = 2;
					rowS = 0;
				}
				if (next) {
					aux4 = -8;
					i += 8;
				}
				next = !next;
				if (isLast && next)
					aux4 = 0;
				else if (rBlk == 15) {
					aux4 = -56;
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
			lColCr = (((auxCr2[i]) * 3 + auxCr[i + aux4]));
			lColCb = (((auxCb2[i]) * 3 + auxCb[i + aux4]));
			tColCr = (((auxCr2[i]) * 3 + auxCr[i + aux4]));
			tColCb = (((auxCb2[i]) * 3 + auxCb[i + aux4]));
			for (j = 0; j < width && p < maxSize - 1; j += 2) {
				if (j < width - 2) {
					nColCr = (((auxCr2[i + s + 1]) * 3 + auxCr[i + s + 1 + aux4]));
					nColCb = (((auxCb2[i + s + 1]) * 3 + auxCb[i + s + 1 + aux4]));
				}
				aux = (tColCr * 3 + lColCr + 8 >> 4);
				aux2 = (tColCr * 3 + nColCr + 7 >> 4);
				lColCr = tColCr;
				tColCr = nColCr;
				aux5 = (tColCb * 3 + lColCb + 8 >> 4);
				aux6 = (tColCb * 3 + nColCb + 7 >> 4);
				lColCb = tColCb;
				tColCb = nColCb;
				aux7 = c0[rowS * 8 + x] + 128;
				aux8 = c0[rowS * 8 + x + 1] + 128;

				convertToOneRGB(p, aux7, aux, aux5);
				p += 3;
				if (j + 1 == width)
					break;
				convertToOneRGB(p, aux8, aux2, aux6);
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
						auxCr = c1[aux0 + nC];
						auxCb = c2[aux0 + nC];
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
	 * Same as convertAll411ToRGB, writing one int per pixel to iRgb; here isLast covers the last
	 * two rows.
	 */
	private void convertAllInt411ToOneRGB()
			throws Exception {
		int c1[][] = progDeco[1][0], c2[][] = progDeco[2][0], c0[] = progDeco[0][0][0];
		int lColCr, lColCb, tColCr, tColCb, nColCr = 0, nColCb = 0, nC = 0;
		int aux, aux2, aux5, aux6, aux7, aux8;
		int x, i = 0, s, aux0 = 0, aux4;
		int j, nBlock = 0, r, l = 0;
		int p = 0, rBlk = 16, rowS = 0;
		boolean next = false, isLast = false;
		int[] auxCb2, auxCr2, auxCb, auxCr;
		int idx;
		for (r = 0; r < height; r++) {
			isLast = r + 2 >= height;
			if (rBlk == 16) {
				c0 = progDeco[0][0][l];
				auxCr2 = c1[l];
				auxCb2 = c2[l];
				aux0 = l - mcuColLen;
				if (aux0 < 0)
					aux0 = 0;
				auxCr = c1[aux0];
				auxCb = c2[aux0];
				next = false;
				i = 0;
				nBlock = 0;
				aux4 = 56;
				rowS = 0;
				rBlk = 0;
				if (r == 0) {
					aux4 = 0;
				}
			} else {
				l -= mcuColLen;
				auxCr2 = c1[l];
				auxCb2 = c2[l];
				auxCr = auxCr2;
				auxCb = auxCb2;
				aux4 = 8;
				rowS++;
				if (rBlk == 8) {
					nBlock = 2;
					rowS = 0;
				}
				if (next) {
					aux4 = -8;
					i += 8;
				}
				next = !next;
				if (isLast && next)
					aux4 = 0;
				else if (rBlk == 15) {
					aux4 = -56;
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
			lColCr = (((auxCr2[i]) * 3 + auxCr[i + aux4]));
			lColCb = (((auxCb2[i]) * 3 + auxCb[i + aux4]));
			tColCr = (((auxCr2[i]) * 3 + auxCr[i + aux4]));
			tColCb = (((auxCb2[i]) * 3 + auxCb[i + aux4]));
			for (j = 0; j < width && p < maxSize - 1; j += 2) {
				if (j < width - 2) {
					nColCr = (((auxCr2[i + s + 1]) * 3 + auxCr[i + s + 1 + aux4]));
					nColCb = (((auxCb2[i + s + 1]) * 3 + auxCb[i + s + 1 + aux4]));
				}
				aux = (tColCr * 3 + lColCr + 8 >> 4);
				aux2 = (tColCr * 3 + nColCr + 7 >> 4);
				lColCr = tColCr;
				tColCr = nColCr;
				aux5 = (tColCb * 3 + lColCb + 8 >> 4);
				aux6 = (tColCb * 3 + nColCb + 7 >> 4);
				lColCb = tColCb;
				tColCb = nColCb;
				aux7 = c0[rowS * 8 + x] + 128;
				aux8 = c0[rowS * 8 + x + 1] + 128;

				convertIntToOneRGB(p, aux7, aux, aux5, iRgb);
				p += 1;
				if (j + 1 == width)
					break;
				convertIntToOneRGB(p, aux8, aux2, aux6, iRgb);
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
						auxCr = c1[aux0 + nC];
						auxCb = c2[aux0 + nC];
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
	 * Same walk as convertAll422VerticalToOneRGB, one value per pixel. The first chroma component
	 * has four blocks matching the luma blocks sample for sample (indexed by col1). The second has
	 * two blocks, each row shared by two luma rows (indexed by mc1).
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

}
