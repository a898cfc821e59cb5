package es.quarenia.image.jpeg.decode;

/**
 * JPEG decoder. The routines below walk the decoded MCU blocks and turn their
 * Y, Cr and Cb samples into RGB pixels, for several chroma layouts and for
 * gray output.
 */
public class JPEGDecoder {
    private int[] c00, c01, c02, c03, c11, c12, c13, c20, c21;
    private int[] iRgb;
    /**
     * After seven steps along a block row, adding rowWidth (times 3 for byte output) lands on the
     * next pixel row at the block's left edge only when rowWidth is width - 7.
     */
    private int height,width, maxSize, rowWidth, colWidth;
    /**
     * Indexed [component][block within the MCU][MCU][sample], where each sample array is one 8x8
     * block in row order. Component 0 is luma and has 128 added before conversion; 1 is passed as
     * cr and 2 as cb.
     */
    protected int[][][][] progDeco;
    /**
     * Number of MCUs per MCU row. Adding or subtracting it moves to the MCU directly below or
     * above.
     */
    private int mcuColLen;

    /**
     * Each MCU covers 16x16 pixels and p advances 3 per pixel. Luma and Cr blocks 0 to 3 run
     * top-left, top-right, bottom-left, bottom-right at full resolution. The two Cb blocks, left
     * and right, are 8 samples wide and each serves 16 rows. MCUs are walked left to right, then
     * 16 rows down.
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
                    // Positions past the buffer or past the image width, such as padding in edge
                    // MCUs, are walked but not written.
                    if ((p < maxSize) && (col < width) ) {
                        int y = in[i] + 128;
                        cr = inCr[i];
                        // Cb uses its own index, which falls back 8 after every second pixel row,
                        // so each Cb row serves two pixel rows and 64 pixels use 32 Cb samples.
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
                    // When the right half of the MCU lies past colWidth, only the left blocks are
                    // drawn. n is set to 2 so the loop increment goes straight to the bottom-left
                    // block, where p already is, and the check after n == 3 breaks before block 3.
                    if (col > colWidth) {
                        n = 2;
                        col -= 8;
                        nextPos2 = p;
                        in = c02;
                        inCr = c12;
                        inCb = c20;
                        continue;
                    } else {
                        // Top-right block: 8 pixels (24 bytes) right of the MCU start, 8 rows back
                        // up, using the right Cb block from its first sample.
                        p = nextPos + 24;
                        row -= 8;
                        pBl = 0;
                        in = c01;
                        inCr = c11;
                        inCb = c21;
                    }
                } else if (n == 2) {
                    // Bottom-left block: the top-right block left p 8 rows down, so moving 8
                    // pixels left reaches it. Cb continues in the left block at sample 32, where
                    // block 0 stopped.
                    col -= 8;
                    p -= 24;
                    nextPos2 = p;
                    in = c02;
                    inCr = c12;
                    inCb = c20;
                } else if (n == 3) {
                    // Bottom-right block uses the lower half of the right Cb block, from sample
                    // 32.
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
            // Here col is 8 past the MCU's left edge. If another MCU fits, move 16 pixels right
            // and back up to the MCU's top row; otherwise row has advanced 16 and p restarts at
            // column 0 of the next MCU row.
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
     * Same walk as convertAll442VerticalToOneRGB, but into iRgb with one int per pixel, so offsets
     * count pixels (8 and 16 instead of 24 and 48).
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
     * Converts one pixel row per pass, one position per pixel. A 16x16 MCU has four luma blocks,
     * two Cr blocks side by side (each 8 columns by 8 rows covering 16 pixel rows), and one Cb
     * block whose 8x8 samples cover all 16x16 pixels.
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
        // Starting at 16 makes the first pass set up the first MCU row.
        h = 16;

        for (m = 0; m < height; m++, mcu++) {
            isLst = (m + 1) >= height;
            // A new MCU row starts every 16 pixel rows. prvMcu is the MCU directly above, clamped
            // to 0 on the top MCU row; there disp is also 0, so the first row blends with itself.
            // Otherwise disp 56 reaches the last chroma row of the MCU above.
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
                if (row == 0) disp = 0;
            } else {
                mcu -= mcuColLen;
                row++;
                c1 = progDeco[1][0][mcu];
                c1Ant = c1;
                c2 = cbBlk[mcu];
                c2Ant = c2;
                disp = 8;
                // From the ninth row on, luma comes from the lower blocks 2 and 3, and r restarts
                // at their first row.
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
                // The row stops early once p reaches maxSize - 1.
                if (p >= maxSize-1) break;
                if (j < (width - 2)) {
                    nColCb = c2[i + cBlk + 1] * 3 + c2Ant[i + cBlk + 1 + disp];
                } 

                // Cb is smoothed in both directions. Each column value is 3 times this chroma row
                // plus the neighbouring row, and each pixel takes 3 times its column plus the left
                // (cbT) or right (cbN) column, so the weights total 16 and >> 4 divides back, with
                // rounding 8 and 7. With every sample 100 the columns are 400 and cbT = (1200 +
                // 400 + 8) >> 4 = 100.
                cbT = (tColCb * 3 + lColCb + 8) >> 4;
                cbN = (tColCb * 3 + nColCb + 7) >> 4;

                lColCb = tColCb;
                tColCb = nColCb;

                colCr0 = c1Ant[i + x + disp];
                colCr1 = c1Ant[i + x + disp + 1];

                // Cr is blended only vertically: 3 parts this chroma row to 1 part the
                // neighbouring one, with >> 2 dividing by 4 and biases 1 and 2 on the two pixels.
                // With 100 and 60: (300 + 60 + 1) >> 2 = 90.
                crT = (c1[i + x] * 3 + colCr0 + 1) >> 2;
                crN = (c1[i + x + 1] * 3 + colCr1 + 2) >> 2;

                yT = c0[(r * 8) + x] + 128;
                yN = c0[(r * 8) + x + 1] + 128;

                convertToRGB(p, yT, crT, cbT);
                p += 1;
                // With an odd width the last pair holds one pixel, so the second is neither
                // converted nor counted.
                if (j + 1 == width) break;

                convertToRGB(p, yN, crN, cbN);
                p += 1;
                x += 2;
                n += 2;
                cBlk++;

                // Halfway across the MCU, luma and Cr move to the right-hand blocks. On the MCU's
                // first and last rows the neighbouring Cr row is taken from the MCU above or
                // below, except on the image's last row.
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
                // The Cb source moves to the next MCU one pair before the block ends because
                // nColCb reads one sample ahead. Setting cBlk to -1 makes that lookahead land on
                // column 0 of the new MCU. The last MCU of the row has no successor and is not
                // switched.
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
                // At 16 pixels the next MCU's left blocks are taken; the Cb switch has already
                // advanced mcu.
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
     * Same as convertAll421VerticalToRGB, but p advances 3 per pixel through convertToOneRGB.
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
     * Same as convertAll421VerticalToRGB, writing one int per pixel into iRgb.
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
     * One 8x8 luma block per MCU, written one byte per pixel into pBlues; only indices below pSize
     * are written.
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
                    // Clamp after the +128 shift: -140 gives -12 and stores 0, and 150 gives 278
                    // and stores 255. The byte cast keeps the low 8 bits, so 200 is stored as -56.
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
            // If more MCUs fit in this row, move 8 pixels right and back up to the block's top
            // row; otherwise start the next MCU row at column 0.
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
     * Same walk as convertAll111ToRGBGray, storing the clamped level as an int in iRgb, bounded by
     * maxSize.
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

}
