package es.quarenia.image.jpeg.decode;

import es.quarenia.image.jpeg.Huffman;
import es.quarenia.image.jpeg.Quantization;

public class JPEGDecoder {
	private Quantization[] quantizations;
	private Frame frame;

	// Fixed-point inverse DCT that dequantizes the block with pQ and writes the result back into dq.
	private void idct2(int[] pQ, int[] dq) throws Exception {
		final int CONST_BITS = 13, PASS1_BITS = 2;
		// Constants are fractions scaled by 2^CONST_BITS = 8192; 4433 / 8192 is about 0.541.
		final int F_0_390 = 3196;
		final int F_0_541 = 4433;
		final int F_0_899 = 7373;
		final int F_1_175 = 9633;
		final int F_1_961 = 16069;
		final int F_2_053 = 16819;
		final int F_2_562 = 20995;
		final int F_3_072 = 25172;
		// Pass 2 shifts by 13 + 2 + 3 = 18, removing the constant scale, the PASS1_BITS kept by
		// pass 1 and 3 further bits.
		final int CONST_BITS_PASS2 = CONST_BITS + PASS1_BITS + 3;
		int z1, z2, z3, z4, z5;
		int t0, t1, t2, t3, t10, t11, t12, t13;
		int p = 0;
		// Pass 1 transforms column i (stride 8), dequantizing each coefficient as it is read;
		// results keep PASS1_BITS extra bits.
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
			// Adding 1 << 10 before >> 11 rounds to nearest instead of toward minus infinity.
			dq[i] = (t10 + t3 + (1 << (CONST_BITS - PASS1_BITS - 1))) >> (CONST_BITS - PASS1_BITS);
			dq[56 + i] = (t10 - t3 + (1 << (CONST_BITS - PASS1_BITS - 1))) >> (CONST_BITS - PASS1_BITS);
			dq[8 + i] = (t11 + t2 + (1 << (CONST_BITS - PASS1_BITS - 1))) >> (CONST_BITS - PASS1_BITS);
			dq[p48] = (t11 - t2 + (1 << (CONST_BITS - PASS1_BITS - 1))) >> (CONST_BITS - PASS1_BITS);
			dq[p16] = (t12 + t1 + (1 << (CONST_BITS - PASS1_BITS - 1))) >> (CONST_BITS - PASS1_BITS);
			dq[40 + i] = (t12 - t1 + (1 << (CONST_BITS - PASS1_BITS - 1))) >> (CONST_BITS - PASS1_BITS);
			dq[24 + i] = (t13 + t0 + (1 << (CONST_BITS - PASS1_BITS - 1))) >> (CONST_BITS - PASS1_BITS);
			dq[p32] = (t13 - t0 + (1 << (CONST_BITS - PASS1_BITS - 1))) >> (CONST_BITS - PASS1_BITS);
		}
		for (int i = 0; i < 8; i++) {
			p = i << 3;
			// With all AC terms of the row zero every output equals the DC term; (x + 16) >> 5
			// rounds x / 32, so 64 gives 2.
			if (dq[p + 1] == 0
				&& dq[p + 2] == 0
				&& dq[p + 3] == 0
				&& dq[p + 4] == 0
				&& dq[p + 5] == 0
				&& dq[p + 6] == 0
				&& dq[p + 7] == 0) {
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
				// All eight row inputs are read into locals before any store, because results go
				// back into the same row.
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
			// Column 0 always takes the full path; an all-zero column 1..7 already transforms to
			// zeros.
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
				// The rounding bias for the pass-1 >> 11 is added once here; it reaches all eight
				// outputs through t0 and t1, so the stores below need no extra term.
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
				t0 *= 2447;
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
				// 3 + PASS1_BITS is 5, the same rounding as in idct2: (x + 16) >> 5.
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
				t3 = z1 - z3 * 15134;
				// Adding 16 before the << 13 contributes 16 << 13 = 1 << 17, half of 1 << 18,
				// which rounds every >> CONST_BITS_PASS2 below.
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
				t0 *= 2449;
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

	private int residue, lr, rc, w, r;
	private Huffman currentAC, currentDC;
	private int[] deq, c00, c10, c20, iRgb;
	private byte[] rgb;

	private int height, width, maxSize;
	private int rowWidth, colWidth, mcuColLen;
	protected int[][][][] progDeco;
	
	// Refills the bit buffer when needed and decodes the next Huffman symbol with the given AC table.
	private int getHuffVal2(boolean pIsDC, Huffman pAC) throws Exception {
		// Refill only while rc is 0: a result of 0 adds 16 bits from w, an odd result 8 bits, any
		// other result none. These methods never clear rc, so after a nonzero result they do not
		// refill again.
		if (lr < 16 && rc == 0) {
			rc = readDataWord();
			if (rc == 0) {
				residue <<= 16;
				residue |= w;
				lr += 16;
			} else if ((rc & 1) == 1) {
				residue <<= 8;
				residue |= w;
				lr += 8;
			}
		}
		int i = 0;
		// With lr negative no symbol is decoded and the previous value of the field r is returned
		// again.
		if (lr > -1) {
			// Peek a 16-bit window: with lr = 20 the top 16 buffered bits are residue >> 4; with
			// lr = 10 the bits are shifted left by 6 and zero-padded.
			int l = this.lr - 16;
			if (l < 0) {
				i = this.residue << (16 - this.lr);
			} else {
				i = this.residue >> l;
			}
			if (pIsDC) {
				int p = currentDC.getCodeValue(i);
				r = currentDC.getCategories()[p];
				l = currentDC.getLengths()[p];
			} else {
				int p = pAC.getCodeValue(i);
				r = pAC.getCategories()[p];
				l = pAC.getLengths()[p];
			}
			this.lr -= l;
			// Integer.MAX_VALUE >> (31 - lr) equals (1 << lr) - 1, so only the lr unread bits stay
			// in residue; for lr = 5 the mask is 31.
			this.residue &= (Integer.MAX_VALUE >> (31 - this.lr));
		}
		return r;
	}
	private int getHuffVal(boolean pIsDC) throws Exception {
		if (lr < 16 && rc == 0) {
			rc = readDataWord();
			if (rc == 0) {
				residue <<= 16;
				residue |= w;
				lr += 16;
			} else if ((rc & 1) == 1) {
				residue <<= 8;
				residue |= w;
				lr += 8;
			}
		}
		int i = 0;
		if (lr > -1) {
			int l = this.lr - 16;
			if (l < 0) {
				i = this.residue << (16 - this.lr);
			} else {
				i = this.residue >> l;
			}
			if (pIsDC) {
				int p = currentDC.getCodeValue(i);
				r = currentDC.getCategories()[p];
				l = currentDC.getLengths()[p];
			} else {
				int p = currentAC.getCodeValue(i);
				r = currentAC.getCategories()[p];
				l = currentAC.getLengths()[p];
			}
			this.lr -= l;
			this.residue &= (Integer.MAX_VALUE >> (31 - this.lr));
		}
		return r;
	}
	// Reads pNumBits bits; with pCheck the value is sign-extended as a JPEG magnitude.
	private int getNumBitsValue(int pNumBits, boolean pCheck)
		throws Exception {
		int res = 0;
		if (lr < 16 && rc == 0) {
			rc = readDataWord();
			if (rc == 0) {
				residue <<= 16;
				residue |= w;
				lr += 16;
			} else if ((rc & 1) == 1) {
				residue <<= 8;
				residue |= w;
				lr += 8;
			}
		}
		// lr is lowered before the check; with too few bits the result is 0 and lr stays negative,
		// so the Huffman readers then skip decoding too.
		lr -= pNumBits;
		if (lr > -1) {
		res = residue >> lr;
		residue &= (Integer.MAX_VALUE >> (31 - lr));
			if (pCheck) {
				// JPEG sign extension: a value below 2^(n-1) is negative. For n = 3, bits 010 give
				// 2 - 7 = -5 and 110 stays 6. For n = 0 the shift distance -1 acts as 31 in Java,
				// the test is false and 0 is returned.
				if (res < (1 << (pNumBits - 1)))
					res -= ((1 << pNumBits) - 1);
			}
		}
		return res;
	}

	private int getBitValue() throws Exception {
		int res = 0;
		if (lr < 16 && rc == 0) {
			rc = readDataWord();
			if (rc == 0) {
				residue <<= 16;
				residue |= w;
				lr += 16;
			} else if ((rc & 1) == 1) {
				residue <<= 8;
				residue |= w;
				lr += 8;
			}
		}
		lr--;
		res = this.residue >> lr;
		this.residue &= (Integer.MAX_VALUE >> (31 - lr));
		return res;
	}

	protected void dequantizeAndinverseDCTAll() throws Exception {
		// Layout is progDeco[component][block in MCU][unit][64 coefficients]; component 0's unit
		// count is used for all components, and each needs vFactor * hFactor block entries.
		int i, j, k, blockLen, unitLen = progDeco[0][0].length, qTable[] = null, compLen = progDeco.length;
		int[][][] tComp;
		for (i = 0; i < compLen; ++i) {
			qTable = quantizations[frame.components[i].qTable].prTable;
			tComp = progDeco[i];
			blockLen = frame.components[i].vFactor * frame.components[i].hFactor;
			for (k = 0; k < blockLen; ++k) {
				for (j = 0; j < unitLen; ++j) {
					deq = tComp[k][j];
					// Dequantization and transform overwrite the block in place, so each block
					// must pass through here only once.
					idct2(qTable, deq);
				}
			}
		}
	}

	/**
	 * Each unit holds one 8x8 block per component, written in raster order; p is the output index,
	 * c the column, l the row.
	 */
	private void convertAll111ToRGB() throws Exception {
		int idx = 0, p = 0, c = 0, l = 0;
		int y, cr, cb, mcuLen = progDeco[0][0].length, i, j, nextPos = 0;
		for (i = 0; i < mcuLen; ++i) {
			c00 = progDeco[0][0][i];
			c10 = progDeco[1][0][i];
			c20 = progDeco[2][0][i];
			for (j = 0; j < 64; ++j) {
				// Samples past width or maxSize are edge padding and skipped, but the position
				// still advances.
				if (p < maxSize && c < width) {
					// +128 undoes the level shift of the signed samples.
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
					// c rose 7 times in this row, so this returns it to the block's first column.
					c -= 7;
					++l;
					p += rowWidth;
					idx = 0;
				}
			}
			// c is the block's first column again and l is 8 rows lower: step 8 columns right, or
			// past colWidth start the next block row at l * width.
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
					// Three bytes per pixel; the next block starts 8 * 3 = 24 bytes further.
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
		int i, j, nMcus, tc1, tc2, lc1, lc2;
		int c1[] = null, c2[] = null, c0[] = null, y, cr, cb, nc1 = 0, nc2 = 0, disp = 0, x = 0, nMcu = 0, ydsp = 0;
		int p = 0;
		nMcus = progDeco[1][0].length;

		for (i = 0; i < height; ++i) {
			// First MCU of the MCU row holding image row i; disp is this row's offset in the 8x8
			// chroma block and wraps to 0 after 8 rows.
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
				// x is the luma column 0..15 in the MCU and chroma sample x / 2 covers the pair;
				// the look-ahead sample comes from this MCU up to x = 12 and from the next MCU at
				// x = 14.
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
				// Weights 3:1 lean the first pixel of a pair toward the previous sample and the
				// second toward the next; tc = 100, lc = 60 gives (300 + 60 + 1) >> 2 = 90. At a
				// row start lc equals tc.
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
				// Luma columns 8..15 come from the MCU's second block, progDeco[0][1], with offset
				// ydsp = 8. At x = 16 the look-ahead has already advanced nMcu, so luma continues
				// in the next MCU.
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
				// + binds tighter than >>, so 32768, half of 2^16, is added before the shift and
				// rounds it.
				r = limitColor(y + ((91881 * cb) + 32768 >> 16));
				g = limitColor(y - ((22554 * cr + 46802 * cb) + 32768 >> 16));
				b = limitColor(y + ((116130 * cr) + 32768 >> 16));
				// The byte cast keeps the low 8 bits, so 0..255 are stored as unsigned bit
				// patterns.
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

}
