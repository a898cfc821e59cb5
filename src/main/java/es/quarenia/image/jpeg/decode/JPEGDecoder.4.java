package es.quarenia.image.jpeg.decode;

public class JPEGDecoder {
	private int[] c00, c01;
	private int[] c10, c11;
	private int[] c20, c21;
	private byte[] reds, greens, blues, rgb;
	private int[] iRgb;

	private int width, row, col;
	private int maxSize;
	private int pos, rowWidth, colWidth, widthPer8;

	private int[] antY, antY2, antCr, antCr2, antCb, antCb2;

	/**
	 * The even pixel of each pair reads c10/c20 and the odd one reads c11/c21, so
	 * prepareCoefficients must run first. Pixels past width or maxSize are skipped, but they still
	 * advance p, c and disp.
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

				next = !next;
				if (next)
					disp++;

				// p moves one pixel at a time, and after the eighth it jumps by rowWidth. rowWidth
				// therefore has to be width minus 7 for p to land on this block's first column in
				// the next row.
				if (idx < 7) {
					p++;
					c++;
					idx++;
				} else {
					c -= 7;
					r++;
					p += rowWidth;
					idx = 0;
					// Eight luma pixels use 4 chroma samples, and the other 4 in this chroma row
					// belong to the second block. For example, row 0 ends at disp 4 and row 1
					// starts at 8.
					disp += 4;
				}
			}
			r -= 8;
			c += 8;
			// The second luma block starts at chroma column 4 of row 0.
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
		// Reaching the right edge wraps to column 0 of the next 8-row band.
		if (c >= width) {
			col = 0;
			row = r + 8;
			pos = row * width;
		}
	}

	/**
	 * Upsamples chroma horizontally in place with a 3:1 filter. c10/c20 become the even-pixel
	 * values (3/4 own sample, 1/4 left neighbour) and c11/c21 the odd-pixel values (3/4 own
	 * sample, 1/4 right neighbour). antY, antCr and antCb carry this strip's last column into the
	 * next call.
	 */
	private void prepareCoefficients(int pCol, int pPos) throws Exception {
		int idx = 0;
		// isLst is true when this strip reaches the right edge. lCol is the last chroma column
		// that still has pixels; for example, width 100 and pCol 96 give (4 >> 1) - 1 = 1.
		final boolean isLst = pCol + 16 >= width;
		final int lCol = ((width - pCol) >> 1) - 1, len = reds.length;
		final int[] c10 = this.c10;
		final int[] c11 = this.c11;
		final int[] c20 = this.c20;
		final int[] c21 = this.c21;
		final int[] antCr = this.antCr;
		final int[] antCb = this.antCb;
		final int[] antY = this.antY;
		int crAnt = c10[0], cbAnt = c20[0], y, cr, cb;

		// The loop below skips entry 63, which ends a row, so its odd value is the unfiltered
		// sample. It is copied before c10[63] is filtered at the end.
		c11[63] = c10[63];
		c21[63] = c20[63];

		// The previous strip's last pixel column was written with unfiltered chroma, because its
		// right neighbour was not yet known. It is rewritten here from the first chroma sample of
		// each row, which must happen before the loop below overwrites c10 and c20.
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
			if (idx > 0) {
				// crAnt holds the left neighbour's unfiltered value, because c10[i - 1] has
				// already been overwritten.
				c10[i] = (3 * cr + crAnt + 1) >> 2;
				c20[i] = (3 * cb + cbAnt + 1) >> 2;
				if (idx == 7) {
					// At a row end, this saves luma column 7 of the second block (without the
					// +128) and the unfiltered chroma for the next strip's left edge.
					antY[i >> 3] = c01[i];
					antCr[i >> 3] = cr;
					antCb[i >> 3] = cb;
				}
			} else if (pCol > 0) {
				c10[i] = (3 * cr + antCr[i >> 3] + 1) >> 2;
				c20[i] = (3 * cb + antCb[i >> 3] + 1) >> 2;
			}

			// c10[i + 1] is still unfiltered here because the loop has only rewritten indices up
			// to i. Example: cr 10 and a right neighbour of 20 give (30 + 20 + 2) >> 2 = 13. At a
			// row end that neighbour belongs to the next row, and the check below overrides it.
			c11[i] = (3 * cr + c10[i + 1] + 2) >> 2;
			c21[i] = (3 * cb + c20[i + 1] + 2) >> 2;

			// A chroma column with no right neighbour inside the image keeps its own sample.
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

		// The loop never reaches row 7's edge values, so they are saved here before c10[63] is
		// filtered.
		antCr[7] = c10[63];
		antCb[7] = c20[63];
		antY[7] = c01[63];
		c10[63] = (3 * c10[63] + crAnt + 1) >> 2;
		c20[63] = (3 * c20[63] + cbAnt + 1) >> 2;
	}

	/**
	 * This is the same walk as convert211ToRGB, but into interleaved rgb bytes, so each pixel
	 * step, rowWidth and pos are scaled by 3.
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
					// The constants are 1.402, 0.344, 0.714 and 1.772 scaled by 65536, and +32768
					// rounds. c20 (cb) drives red and c10 (cr) drives blue. Example: y 128 and cb
					// 10 give 128 + (951578 >> 16) = 142.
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

	private void prepareCoefficientsOne(int pCol, int pPos) throws Exception {
		int idx = 0;
		final boolean isLst = pCol + 16 >= width;
		final int lCol = ((width - pCol) >> 1) - 1, len = rgb.length;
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
				// The left neighbour is 3 bytes back, and each row is width * 3 bytes.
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
	 * This is the same walk as convert211ToRGB, but it writes into iRgb through
	 * convertIntToOneRGB.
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

	private void prepareCoefficientsIntToOne(int pCol, int pPos) throws Exception {
		int idx = 0;
		final boolean isLst = pCol + 16 >= width;
		final int lCol = ((width - pCol) >> 1) - 1, len = iRgb.length;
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
	 * This is the same walk on caller-supplied blocks. It never wraps col to 0: row always moves
	 * down 8 and pos gains widthPer8.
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
			// If the first block already reached width, the second block is skipped, but c and p
			// still advance by its 8 columns.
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
	 * This uses the same filter as the field-based form. first selects the antY/antCr/antCb edge
	 * set; otherwise the arrays antY2, antCr2 and antCb2 are used, so two strip sequences keep
	 * separate left-edge state.
	 */
	private void prepareCoefficients(int pCol, int pPos, int[] pY0, int[] pY1, int[] pCr0, int[] pCr1, int[] pCb0, int[] pCb1, boolean first) throws Exception {
		int idx = 0;
		final boolean isLst = pCol + 16 >= width;
		final int lCol = ((width - pCol) >> 1) - 1, len = reds.length;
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

					// The pixel is packed as 0xRRGGBB with the top byte left 0.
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

}
