package es.quarenia.image.jpeg.decode;

public class JPEGDecoder {

	private int[] deq;
	private int[] c00; // Y 1st block
	private int[] c01; // Y 2nd block
	private int[] c02; // Y 3rd block
	private int[] c03; // Y 4th block
	private int[] c10; // Cr 1st block
	private int[] c11; // Cr 2nd block
	private int[] c12; // Cr 3rd block
	private int[] c13; // Cr 4th block
	private int[] c20; // Cb 1st block
	private int[] c21; // Cb 2nd block
	private int[] c22; // Cb 3rd block
	private int[] c23; // Cb 4th block
	private int[] iRgb;
	private int r;
	private int height, width, row;
	private int maxSize;
	private int pos;
	/**
	 * Indexed as [component 0=Y, 1=Cr, 2=Cb][block within MCU][row buffer 0..2][MCU column], each
	 * entry an 8x8 block of 64 samples.
	 */
	private int[][][][][] bDeco;
	private int mcuColLen, posMCU;
	private boolean secRow;
	/**
	 * Row-buffer indices 0..2: the MCU row above, the one being converted and the one below, so
	 * vertical chroma interpolation can reach both neighbours.
	 */
	private int nxtRow, prvRow, curRow;

	// 4:2:1 Vertical
	private void convert421VerticalToRGB() throws Exception {
		int nColCb = 0;
		boolean isLst = (row + 16) == height, isEnd = row == height;

		// An MCU row is converted only once the last MCU of the following row is decoded, because
		// its bottom output row blends chroma from that next row. The final MCU row (isLst) is
		// converted without waiting.
		if (((secRow && posMCU == mcuColLen - 1) || isLst) && !isEnd) {
			int cRow = curRow;
			int p = pos;
			int[][][][][] bDeco = this.bDeco;
			// The loop repeats while isLst holds, so the buffered last MCU row is flushed in the
			// same call as the row before it.
			for (boolean inProcess = true; inProcess; inProcess = isLst) {
				int[][] cbBlk = bDeco[2][0][cRow];
				int[] c0 = bDeco[0][0][cRow][0];
				int[] c1 = bDeco[1][0][cRow][0];
				int[] c1Ant = bDeco[1][0][prvRow][0];
				int[] c2 = cbBlk[0];
				int[] c2Ant = bDeco[2][0][prvRow][0];
				boolean next = false;
				int i = 0, idx = 0, nMCU = 0, nBl = 0, disp = 56, r = 0, cBlk = 0, x = 0;
				// At the top of the image the neighbour row is the row itself. Otherwise index 56
				// (block row 7) of the MCU above is used.
				if (row == 0)
					disp = 0;
				for (int n = 0; n < 8 * 2; n++) {
					// Vertical 3:1 blend of the current and neighbouring Cb rows, scaled by 4. For
					// example, 3*100 + 60 = 360.
					int lColCb = (3 * c2[i] + c2Ant[i + disp]);
					int tColCb = lColCb;
					// p is bounded as well as j, so output never passes maxSize - 1.
					for (int j = 0; (j < width && p < maxSize - 1); j += 2) {
						// Past the last pair nColCb keeps its previous value, which replicates the
						// right edge sample, just as lColCb = tColCb replicates the left edge.
						if (j < (width - 2))
							nColCb = 3 * c2[i + cBlk + 1] + c2Ant[i + cBlk + 1 + disp];
						// Horizontal 3:1 blend on top of the vertical one gives a total scale of
						// 16. With 360 on all sides, (3*360 + 360 + 8) >> 4 = 90.
						int cbT = (3 * tColCb + lColCb + 8) >> 4, cbN = (3 * tColCb + nColCb + 7) >> 4;
						lColCb = tColCb;
						tColCb = nColCb;

						int colCr0 = c1Ant[i + x + disp], colCr1 = c1Ant[i + x + disp + 1];
						// Cr is blended only vertically: each MCU has two Cr blocks side by side
						// at full width. For example, (3*100 + 60 + 1) >> 2 = 90.
						int crT = (3 * c1[i + x] + colCr0 + 1) >> 2;
						int crN = (3 * c1[i + x + 1] + colCr1 + 2) >> 2;
						// Y is level-shifted by 128 here. r is the row inside the 8x8 Y block and
						// x the column.
						int yT = c0[8 * r + x] + 128;
						int yN = c0[8 * r + x + 1] + 128;
						convertToRGB(p++, yT, crT, cbT);
						// For an odd width the second pixel of the final pair lies outside the
						// image.
						if (j + 1 == width)
							break;
						convertToRGB(p++, yN, crN, cbN);
						x += 2;
						idx += 2;
						cBlk++;
						// After 8 pixels, switch to the right Y and Cr blocks of the same MCU.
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
						// Cb switches to the next MCU one pair early (at pixel 14, not 16),
						// because the lookahead for pixels 14 and 15 needs sample 0 of the next
						// block. cBlk = -1 makes that lookahead read index 0.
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
					// Each output row restarts at the leftmost MCU.
					idx = cBlk = nMCU = x = 0;
					row++;
					c1 = bDeco[1][0][cRow][0]; // Cr 1st block
					c1Ant = c1;
					c2 = cbBlk[0];
					c2Ant = c2;
					disp = 8;
					r++;
					// After 8 output rows, the lower pair of Y blocks (2 and 3) is used.
					if (n == 7) {
						nBl = 2;
						r = 0;
					}
					// Each chroma row serves two output rows: the even row blends with the row
					// above (disp -8), the odd row with the row below (disp +8). i advances by 8
					// every second row.
					if (next) {
						disp = -8;
						i += 8;
					}
					next = !next;
					isLst = (row + 1) == height;
					// The image's last row has no row below, so its own chroma is reused.
					if (isLst && next)
						disp = 0;
					else if (n == 14) {
						// Output row 15 blends chroma row 7 (i = 56) with row 0 of the next MCU
						// row: 56 - 56 = 0.
						disp = -56;
						c2Ant = bDeco[2][0][nxtRow][0];
						c1Ant = bDeco[1][0][nxtRow][0];
					}
					c0 = bDeco[0][nBl][cRow][0];
				}
				// rotate the three MCU row buffers
				prvRow = cRow;
				cRow = nxtRow;
				// The three indices sum to 3, so the free buffer is 3 minus the other two. For
				// example, prv 1 and cur 2 give 0. The result is 3 only when both are 0.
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
		// Not converting yet: count decoded MCUs in the current row.
		posMCU++;
		if (posMCU >= mcuColLen) {
			posMCU = 0;
			// The first MCU row is only buffered, and the next one is decoded into buffer 1.
			if (row == 0) {
				secRow = true;
				nxtRow = 1;
			}
		}
	}

	// 4:2:1 Vertical
	private void convert421VerticalToOneRGB() throws Exception {
		int nColCb = 0;
		boolean isLst = (row + 16) == height, isEnd = row == height;

		if (((secRow && posMCU == mcuColLen - 1) || isLst) && !isEnd) {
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
						// Same walk as convert421VerticalToRGB, but p advances by 3 entries per
						// pixel, so pos counts array entries, not pixels.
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
		int nColCb = 0;
		boolean isLst = (row + 16) == height, isEnd = row == height;

		if (((secRow && posMCU == mcuColLen - 1) || isLst) && !isEnd) {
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
						convertIntToOneRGB(p, yT, crT, cbT, iRgb);
						// Same walk as convert421VerticalToRGB, with one iRgb entry per pixel.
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

		// pComp selects Y, Cr or Cb and pBlock selects one of four blocks. Any other component
		// throws an exception.
		if (pComp == (byte) 0x00) { // Y
			if (pBlock == 0)
				return c00;
			else if (pBlock == 1)
				return c01;
			else if (pBlock == 2)
				return c02;
			else if (pBlock == 3)
				return c03;
		} else if (pComp == (byte) 0x01) { // Cr
			if (pBlock == 0)
				return c10;
			else if (pBlock == 1)
				return c11;
			else if (pBlock == 2)
				return c12;
			else if (pBlock == 3)
				return c13;
		} else if (pComp == (byte) 0x02) { // Cb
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

		// Reached for a valid component with pBlock outside 0..3.
		return null;
	}

	/** Fast 2D Inverse Discrete Cosine Transform */
	private void idct(int[] pQ) throws Exception {
		// Fixed-point integer IDCT with 13 fractional bits in its constants. It works in place on
		// deq, dequantizing each coefficient by the matching pQ entry. Output is not
		// level-shifted.
		int z1, z2, z3, t0, t1, t2, t3, t10, t11, t12, t13, val, p = 0, wA = 8;

		int[] dq = deq;

		for (int i = 0; i < wA; ++i) {
			// A column that is entirely zero (except column 0) is left as zero.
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
				// 1024 = 1 << 10 rounds the >> 11 at the end of this pass.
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
				t0 *= 2447;
				t3 *= 12299;
				t0 += z1 + z2;
				t3 += z1 + z3;
				z1 = -20995 * (t1 + t2);
				t1 *= 16819;
				t2 *= 25172;
				t1 += z1 + z3;
				t2 += z1 + z2;
				// >> 11 keeps 2 extra fraction bits (13 - 2) for the row pass.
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
			// DC-only row shortcut: >> 5 removes the 2 extra bits plus the 1/8 scale. For example,
			// DC 80 times quant 1 becomes 320 after the column pass, and (320 + 16) >> 5 = 10.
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
				t3 = z1 - 15134 * z3;
				// 16 << 13 = 1 << 17 rounds the final >> 18.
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
				t0 *= 2449;
				t3 *= 12299;
				t0 += z1 + z2;
				t3 += z1 + z3;
				z1 = -20995 * (t1 + t2);
				t1 *= 16819;
				t2 *= 25172;
				t1 += z1 + z3;
				t2 += z1 + z2;
				// >> 18 = 13 constant bits + 2 pass bits + 3 for the 1/8 scale.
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
}
