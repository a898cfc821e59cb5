package es.quarenia.image.jpeg.decode;

public class JPEGDecoder {

    private int[] c00;
    private int[] c01;
    private int[] c02;
    private int[] c03;
    private int[] c10;
    private int[] c11;
    private int[] c12;
    private int[] c13;
    private int[] c20;
    private int[] c21;
    private int[] c22;
    private int[] c23;
    private byte[] reds;
    private byte[] greens;
    private byte[] blues;
    private byte[] rgb;
    private int[] iRgb;
    private int r;
    private int height;
    private int width;
    private int row;
    private int col;
    private int maxSize;
    private int pos;
    private int rowWidth;
    private int colWidth;
    private int[][][][][] bDeco;
    private int mcuColLen;
    private int widthPer8;
    private int posMCU;
    private int[] inp;
    private int[] inpCr;
    private int[] inpCb;
    private boolean secRow;
    private int[] antY;
    private int[] antY2;
    private int[] antCr;
    private int[] antCr2;
    private int[] antCb;
    private int[] antCb2;
    private int nxtRow;
    private int prvRow;
    private int curRow;

    /**
     * Same as prepareCoefficientsOne, but the left-edge column is written as packed ints into iRgb
     * at pPos - 1, one entry per pixel.
     */
    private void prepareCoefficientsIntToOne(final int pCol, final int pPos, final int[] pY0, final int[] pY1, final int[] pCr0, final int[] pCr1,
    		final int[] pCb0, final int[] pCb1, final boolean first) throws Exception {
        final boolean isLst = pCol + 16 >= this.width;
        final int lCol = (this.width - pCol >> 1) - 1;
        final int len = this.iRgb.length;
        int[] antCr = this.antY2;
        int[] antCb = this.antCr2;
        int[] antY = this.antCb2;
        if (first) {
            antY = this.antY;
            antCr = this.antCr;
            antCb = this.antCb;
        }
        int cr0 = pCr0[0];
        int cb0 = pCb0[0];
        pCr1[63] = pCr0[63];
        pCb1[63] = pCb0[63];
        if (pCol > 0) {
            for (int k = 0; k < 8; k++) {
                final int y = antY[k] + 128;
                final int cOfsCr = (antCr[k] * 3 + pCr0[k * 8] + 2) >> 2;
                final int cOfsCb = (antCb[k] * 3 + pCb0[k * 8] + 2) >> 2;
                // Fixed point: the constants are scaled by 65536, and + binds tighter than >>, so
                // 32768 is added before the shift to round. For example, 91881 * 10 + 32768 >> 16
                // = 14.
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
                    // Packed as 0xRRGGBB; entries past iRgb are dropped.
                    this.iRgb[j] = (red << 16) | (green << 8) | blue;
                }
            }
        }
        int disp = 0;
        for (int sh = 0, sv = 63; sh < sv; ++sh) {
            final int oh = pCr0[sh];
            final int oCbh = pCb0[sh];
            if (disp > 0) {
                pCr0[sh] = (oh * 3 + cr0 + 1 >> 2);
                pCb0[sh] = (oCbh * 3 + cb0 + 1 >> 2);
                if (disp == 7) {
                    antY[sh >> 3] = pY1[sh];
                    antCr[sh >> 3] = oh;
                    antCb[sh >> 3] = oCbh;
                }
            }
            else if (pCol > 0) {
                pCr0[sh] = (oh * 3 + antCr[sh >> 3] + 1 >> 2);
                pCb0[sh] = (oCbh * 3 + antCb[sh >> 3] + 1 >> 2);
            }
            pCr1[sh] = (oh * 3 + pCr0[sh + 1] + 2 >> 2);
            pCb1[sh] = (oCbh * 3 + pCb0[sh + 1] + 2 >> 2);
            if (isLst && disp == lCol) {
                pCr1[sh] = oh;
                pCb1[sh] = oCbh;
            }
            if (disp > 6) {
                pCr1[sh] = oh;
                pCb1[sh] = oCbh;
                disp = 0;
            }
            else {
                ++disp;
            }
            cr0 = oh;
            cb0 = oCbh;
        }
        antCr[7] = pCr0[63];
        antCb[7] = pCb0[63];
        antY[7] = pY1[63];
        pCr0[63] = (pCr0[63] * 3 + cr0 + 1 >> 2);
        pCb0[63] = (pCb0[63] * 3 + cb0 + 1 >> 2);
    }

    /**
     * Draws two luma blocks, pY0 then pY1 eight pixels to its right, sharing one upsampled chroma
     * pair, as byte triples in rgb. Even pixels take pCr0/pCb0 and odd pixels take pCr1/pCb1.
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
                // Pixels past the image are skipped, but the counters still advance so block
                // samples stay aligned.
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
                // At column 7, p has moved 21 bytes. Adding rowWidth*3 lands on the block's left
                // edge one line down only when rowWidth equals width - 7.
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
                    // disp moved 4 over 8 pixels, so +4 skips the other block's half of the chroma
                    // row. The left block uses columns 0-3, then 8-11.
                    disp += 4;
                }
            }
            // The right block starts at chroma column 4.
            disp = 4;
            r -= 8;
            c += 8;
            p = nextPos + 24;
            in = pY1;
            // If the right block lies wholly past the width it is skipped, but col still advances
            // by its 8.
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
     * Upsamples one pair of 8x8 chroma blocks horizontally in place. pCr0/pCb0 become the values
     * for even output pixels and pCr1/pCb1 those for odd ones, each a 3:1 blend with the left or
     * right neighbour. Edge samples of the previous block are carried in the ant arrays, and the
     * pixel column just left of pPos, which needed this block's chroma, is finished here.
     */
    private void prepareCoefficientsOne(final int pCol, final int pPos, final int[] pY0, final int[] pY1, final int[] pCr0, final int[] pCr1,
    		final int[] pCb0, final int[] pCb1, final boolean first) throws Exception {
        final boolean isLst = pCol + 16 >= this.width;
        final int lCol = (this.width - pCol >> 1) - 1;
        final int len = this.rgb.length;
        int[] antCr = this.antY2;
        int[] antCb = this.antCr2;
        int[] antY = this.antCb2;
        // first selects the edge set of the first block pair; the second pair keeps its own set,
        // so neither overwrites the other's carry.
        if (first) {
            antY = this.antY;
            antCr = this.antCr;
            antCb = this.antCb;
        }
        int itPos = 0;
        int cr0 = pCr0[0];
        int cb0 = pCb0[0];
        // Index 63 lies outside the loop, so its odd value is copied before pCr0[63] changes.
        pCr1[63] = pCr0[63];
        pCb1[63] = pCb0[63];
        // The previous block's rightmost column could not be drawn until this block's first chroma
        // column was known. For the first block there is nothing to finish.
        if (pCol > 0) {
            for (int k = 0; k < 8; k++) {
                final int y = antY[k] + 128;
                final int cOfsCr = (antCr[k] * 3 + pCr0[k * 8] + 2) >> 2;
                final int cOfsCb = (antCb[k] * 3 + pCb0[k * 8] + 2) >> 2;
                final int red = this.limitColor(y + (91881 * cOfsCb + 32768 >> 16));
                final int green = this.limitColor(y - (22554 * cOfsCr + 46802 * cOfsCb + 32768 >> 16));
                final int blue = this.limitColor(y + (116130 * cOfsCr + 32768 >> 16));
                // Three bytes per pixel and width*3 per line; writes past rgb are dropped.
                final int j = pPos - 3 + k * (this.width * 3);
                if (j < len) {
                    this.rgb[j] = (byte)red;
                    this.rgb[j + 1] = (byte)green;
                    this.rgb[j + 2] = (byte)blue;
                }
            }
        }
        for (int sh = 0, sv = 63; sh < sv; ++sh) {
            final int oh = pCr0[sh];
            final int oCbh = pCb0[sh];
            // itPos is the column 0..7 within the chroma row. Column 0 blends with the value
            // carried from the previous block, or stays unchanged in the first block.
            if (itPos > 0) {
                pCr0[sh] = (oh * 3 + cr0 + 1 >> 2);
                pCb0[sh] = (oCbh * 3 + cb0 + 1 >> 2);
                // Column 7 is saved unfiltered, together with the right-hand luma, for the next
                // call's left-edge column.
                if (itPos == 7) {
                    antY[sh >> 3] = pY1[sh];
                    antCr[sh >> 3] = oh;
                    antCb[sh >> 3] = oCbh;
                }
            }
            else if (pCol > 0) {
                pCr0[sh] = (oh * 3 + antCr[sh >> 3] + 1 >> 2);
                pCb0[sh] = (oCbh * 3 + antCb[sh >> 3] + 1 >> 2);
            }
            // pCr0[sh + 1] is still unfiltered here, since it is overwritten only in the next
            // step, and cr0 holds the unfiltered previous sample. The offsets +1 and +2 round
            // differently: 3*8+2 gives 27>>2 = 6 but 28>>2 = 7.
            pCr1[sh] = (oh * 3 + pCr0[sh + 1] + 2 >> 2);
            pCb1[sh] = (oCbh * 3 + pCb0[sh + 1] + 2 >> 2);
            // lCol is the last chroma column inside the image on the final block. For example,
            // width 100 at pCol 88 gives (12>>1) - 1 = 5, and that column is not blended with
            // samples past the edge.
            if (isLst && itPos == lCol) {
                pCr1[sh] = oh;
                pCb1[sh] = oCbh;
            }
            // Column 7's odd value has no right neighbour in this block and keeps the sample.
            if (itPos > 6) {
                pCr1[sh] = oh;
                pCb1[sh] = oCbh;
                itPos = 0;
            }
            else {
                ++itPos;
            }
            cr0 = oh;
            cb0 = oCbh;
        }
        // Row 7's carry is stored after the loop, which stops at 62. pCr0[63] is still unfiltered
        // here and is blended last.
        antCr[7] = pCr0[63];
        antCb[7] = pCb0[63];
        antY[7] = pY1[63];
        pCr0[63] = (pCr0[63] * 3 + cr0 + 1 >> 2);
        pCb0[63] = (pCb0[63] * 3 + cb0 + 1 >> 2);
    }

    /**
     * Draws the MCU in two calls, the second starting from the col and pos left by the first,
     * stepped back. If another MCU fits in the band, the rows rewind by 16 and pos moves 16 pixels
     * past where it began; otherwise it wraps to column 0 of the row reached.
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
     * Here pos counts bytes, so 48 is 16 pixels.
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
     * Four luma blocks, with c00 and c01 above c02 and c03. c10/c20 give the chroma for c00 and
     * c02, and c11/c21 for c01 and c03. Output goes to the three separate planes.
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
                    // Each chroma row covers two lines: disp drops back 8 after the first of each
                    // pair, so an upper block reads chroma 0-31 and the block below it 32-63.
                    next = !next;
                    if (next) {
                        disp -= 8;
                    }
                }
            }
            // If the right-hand block is past colWidth, n jumps ahead so the next pass draws c02
            // and the n == 3 step then ends the MCU.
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
                // c01 ended 8 lines down, so stepping back 8 columns puts p below c00. disp is
                // already 32.
                c -= 8;
                p -= 8;
                nextPos2 = p;
                this.inp = this.c02;
                this.inpCr = this.c10;
                this.inpCb = this.c20;
            }
            else if (n == 3) {
                // c03 starts 8 lines up again, beside c02, on the lower half of the right chroma.
                disp = 32;
                l -= 8;
                c += 8;
                p = nextPos2 + 8;
                this.inp = this.c03;
                this.inpCr = this.c11;
                this.inpCb = this.c21;
            }
            // Undoes l -= 8 when c03 is skipped, so the row count ends below the MCU.
            if (c > this.colWidth) {
                l += 8;
                break;
            }
        }
        this.row = l;
        // Moves to the next MCU to the right in the same band, rewinding 16 lines; otherwise wraps
        // to the row reached.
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
     * Same walk as convert422VerticalToRGB, but each pixel is a byte triple in rgb, so every step
     * is 3.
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
     * Same walk as convert422VerticalToRGB, but each pixel is one packed int in iRgb.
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

    private void convert411ToRGB() throws Exception {
        int nColCr = 0;
        int nColCb = 0;
        int cBlk = 0;
        int x = 0;
        boolean isLst = this.row + 16 == this.height;
        final boolean isEnd = this.row == this.height;
        // A band is drawn only once the following MCU row is buffered (the last MCU of a row after
        // the first) or when it is the last band, because its top and bottom lines blend chroma
        // from the neighbouring bands.
        if ((this.secRow && this.posMCU == this.mcuColLen - 1 || isLst) && !isEnd) {
            int l = this.pos;
            int cRow = this.curRow;
            final int[][][][][] bDeco = this.bDeco;
            // For the last band the loop runs again with isLst recomputed, so the band still held
            // in the buffer gets drawn, since no later MCU will trigger it.
            for (boolean inProcess = true; inProcess; inProcess = isLst) {
                final int nBlk = 0;
                final int[][] crBlk = bDeco[1][nBlk][cRow];
                final int[][] cbBlk = bDeco[2][nBlk][cRow];
                int nBl = 0;
                int[] c0 = bDeco[0][nBl][cRow][0];
                int[] c1 = crBlk[0];
                int[] c2 = cbBlk[0];
                int[] c1Ant = bDeco[1][nBlk][this.prvRow][0];
                int[] c2Ant = bDeco[2][nBlk][this.prvRow][0];
                boolean next = false;
                int i = 0;
                int idx = 0;
                int nMCU = 0;
                // disp is the offset from sample i to the neighbouring chroma row. On the band's
                // first line, 56 reaches row 7 of the previous band's block. At the image top
                // there is no previous band, so the row blends with itself.
                int disp = 56;
                int r = 0;
                if (this.row == 0) {
                    disp = 0;
                }
                for (int n = 0; n < 16; ++n) {
                    int lColCr = c1[i] * 3 + c1Ant[i + disp];
                    int lColCb = c2[i] * 3 + c2Ant[i + disp];
                    int tColCr = c1[i] * 3 + c1Ant[i + disp];
                    int tColCb = c2[i] * 3 + c2Ant[i + disp];
                    int j = 0;
                    // Two pixels are written per step, so l must stay below maxSize - 1.
                    while (j < this.width && l < this.maxSize - 1) {
                        // At the last pair there is no sample to the right. nColCr then still
                        // equals the tColCr just used, so the edge sample is repeated.
                        if (j < this.width - 2) {
                            nColCr = c1[i + cBlk + 1] * 3 + c1Ant[i + cBlk + 1 + disp];
                            nColCb = c2[i + cBlk + 1] * 3 + c2Ant[i + cBlk + 1 + disp];
                        }
                        // The vertical blend already weights 3:1 (scale 4), and this horizontal
                        // 3:1 blend scales by 4 again, so the shift by 4 divides by 16. With every
                        // sample 10: 3*10+10 = 40, then (3*40+40+8)>>4 = 10.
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
                        // With an odd width the last pair has only one pixel inside the row.
                        if (j + 1 == this.width) {
                            break;
                        }
                        // second pixel of the pair
                        this.convertToRGB(l, yN, crN, cbN);
                        ++l;
                        x += 2;
                        idx += 2;
                        ++cBlk;
                        // After 8 pixels the luma moves to the right-hand block of the same MCU.
                        if (idx == 8) {
                            c0 = bDeco[0][nBl + 1][cRow][nMCU];
                            x = 0;
                        }
                        // Chroma moves to the next MCU one pair early, at 14, because nColCr reads
                        // one sample ahead. cBlk = -1 makes i + cBlk + 1 point at that MCU's first
                        // sample.
                        if (idx == 14) {
                            if (nMCU < this.mcuColLen - 1) {
                                cBlk = -1;
                                ++nMCU;
                                c1 = crBlk[nMCU];
                                c2 = cbBlk[nMCU];
                                c1Ant = c1;
                                c2Ant = c2;
                                // Only the band's first line blends with the previous band and
                                // only its last line with the next. Inner lines blend within the
                                // same block.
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
                    // Each chroma row serves two output lines: the first of the pair blends with
                    // the row above (-8) and the second with the row below (+8). i steps one
                    // chroma row every two lines.
                    disp = 8;
                    ++r;
                    // Lines 8 to 15 of the band take luma from blocks 2 and 3.
                    if (n == 7) {
                        nBl = 2;
                        r = 0;
                    }
                    if (next) {
                        disp = -8;
                        i += 8;
                    }
                    next = !next;
                    isLst = this.row + 1 == this.height;
                    // On the image's last line there is no row below, so the row blends with
                    // itself.
                    if (isLst && next) {
                        disp = 0;
                    }
                    else if (n == 14) {
                        // Before the band's last line, the neighbour becomes row 0 of the next
                        // band's block. i is 56 there, so 56 - 56 = 0.
                        disp = -56;
                        c1Ant = bDeco[1][nBlk][this.nxtRow][0];
                        c2Ant = bDeco[2][nBlk][this.nxtRow][0];
                    }
                    c0 = bDeco[0][nBl][cRow][0];
                }
                this.prvRow = cRow;
                cRow = this.nxtRow;
                // The three buffer slots rotate: the next slot is whichever of 0, 1 and 2 is
                // neither the previous nor the current one. For example, previous 1 and current 2
                // give 0.
                this.nxtRow = 3 - (this.prvRow + cRow);
                // Previous and current are both 0 only after the first band, where 3 - 0 yields 3,
                // so it wraps to slot 0.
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
        // Until a band can be drawn the call only counts MCUs. Finishing the first MCU row marks
        // that the second row buffers into slot 1.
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
     * Writes one pixel at pPos into the three separate planes, clamped to 0-255.
     */
    private void convertToRGB(final int pPos, final int pY, final int pCr, final int pCb) throws Exception {
        final int red = this.limitColor(pY + (91881 * pCb + 32768 >> 16));
        final int green = this.limitColor(pY - (22554 * pCr + 46802 * pCb + 32768 >> 16));
        final int blue = this.limitColor(pY + (116130 * pCr + 32768 >> 16));
        this.reds[pPos] = (byte)red;
        this.greens[pPos] = (byte)green;
        this.blues[pPos] = (byte)blue;
    }
}
