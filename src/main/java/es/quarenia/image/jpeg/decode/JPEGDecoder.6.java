package es.quarenia.image.jpeg.decode;

public class JPEGDecoder
{
  /** The current 8x8 reconstructed bock pointer for component 0 */
  private int c00[];
  private int c01[];
  private int c02[];
  private int c03[];
  /** The current 8x8 reconstructed bock pointer for component 1 */
  private int c10[];
  private int c11[];
  private int c12[];
  private int c13[];
  /** The current 8x8 reconstructed bock pointer for component 2 */
  private int c20[];
  private int c21[];

  /** The decoded red values */
  private byte reds[];
  /** The decoded green values */
  private byte greens[];
  /** The decoded blue values */
  private byte blues[];
  /** The decoded rgb values */
  private byte rgb[];
  /** The decoded integer rgb values */
  private int iRgb[];

  /** The current block row number */
  private int r;
  /** The current height */
  private int height;
  /** The current width */
  private int width;
  /** The current row */
  private int row;
  /** The current column */
  private int col;
  /** To store the maximum size */
  private int maxSize;
  /** The current position in the result */
  private int pos;
  /** To store the width of a row */
  private int rowWidth;
  /** To store the width of a col */
  private int colWidth;
  /** The decoded blocks by component, block, block row and MCU */
  private int bDeco[][][][][];
  /** To store the length of a MCU-Col in blocks */
  private int mcuColLen;
  /** To store the current position in a MCU-Col */
  private int posMCU;

  /** To store the current component */
  private int inp[];
  /** To store the current component of CR */
  private int inpCr[];
  /** To store the current component of CB */
  private int inpCb[];

  /** To store second row already processed */
  private boolean secRow;
  /** The next row */
  private int nxtRow;
  /** The previous row */
  private int prvRow;
  /** The current row */
  private int curRow;

  private int  limitColor( int pC ) throws Exception
  {
    // Clamps to 0..255 without a branch per bound: pC >> 31 is -1 for negatives and 0 otherwise,
    // so -5 becomes 0 and 300 becomes 255.
    if( pC > 255 || pC < 0 )  pC = ~(pC >> 31) & 0xFF;

    return pC;
  }

  /**
   * Converts the YCrCb to interleaved RGB, for YCrCb with color subsampling
   * of 4:1:1, and puts the result in a single array.
   * @throws Exception an exception will be thrown in case of any data mal formated
   */
  private void convert411ToOneRGB() throws Exception
  {
    int nColCr = 0;
    int nColCb = 0;

    boolean end = (row+16 == height);

    boolean finished = row == height;

    // This is to ensure that the second block row is already done, and only if there is more to do
    if( ((secRow && posMCU == mcuColLen-1) || end) && !finished )
    {
      int curRow = this.curRow;
      int p = this.pos;
      int[][][][][] bDeco = this.bDeco;
      do
      {
        int[][][][] src = bDeco[0];
        int[][][][] srcCr = bDeco[1];
        int[][][][] srcCb = bDeco[2];

        int[] c0 = src[0][curRow][0];
        int[][] c2Dim = srcCr[0][curRow];
        int[] c1 = c2Dim[0];
        int[][] c3Dim = srcCb[0][curRow];
        int[] c2 = c3Dim[0];
        int[][] cb2Dim = srcCr[0][prvRow];
        int[] c1Ant = cb2Dim[0];
        int[][] cb3Dim = srcCb[0][prvRow];
        int[] c2Ant = cb3Dim[0];

        int cBl = 0;
        int nMCU = 0;
        int idx = 0;
        int cBlk = 0;
        int lineOff = 0;
        // disp is the offset from lineOff to the chroma line used as vertical neighbour. 56
        // reaches the last line of the block row above; on the first image row the line itself is
        // reused.
        int disp = 56;
        int r = 0;
        boolean odd = false;
        int cx = 0;

        if( this.row == 0 ) disp=0;
        int lColCr = 0, lColCb = 0;

        for( int i=0; i<16; i++ )
        {
          lColCr = c1[lineOff] * 3 + c1Ant[lineOff+disp];
          lColCb = c2[lineOff] * 3 + c2Ant[lineOff+disp];
          int tColCr = c1[lineOff] * 3 + c1Ant[lineOff+disp];
          int tColCb = c2[lineOff] * 3 + c2Ant[lineOff+disp];

          // Bounds writes by maxSize. With an odd width, the last pair writes only its first
          // pixel.
          for( int j=0; j<width && p<maxSize-1; j += 2 )
          {
            if( j < width-2 )
            {
              nColCr = c1[lineOff+cBlk+1] * 3 + c1Ant[lineOff+cBlk+1+disp];
              nColCb = c2[lineOff+cBlk+1] * 3 + c2Ant[lineOff+cBlk+1+disp];
            }

            // Chroma is interpolated with weights 9:3:3:1 over 16. Each tColCr already holds 3
            // times this chroma line plus 1 times its vertical neighbour, and here 3 parts of the
            // current column are added to 1 part of the left one. With every sample at 10,
            // (120+40+8)>>4 gives 10. The +8 here and the +7 below split the rounding between the
            // two pixels of a pair.
            int crT = ((tColCr * 3) + lColCr + 8 ) >> 4;
            int crN = ((tColCr * 3) + nColCr + 7 ) >> 4;
            lColCr = tColCr;
            tColCr = nColCr;

            int cbT = ((tColCb * 3) + lColCb + 8 ) >> 4;
            int cbN = ((tColCb * 3) + nColCb + 7 ) >> 4;
            lColCb = tColCb;
            tColCb = nColCb;

            int Y = c0[r*8+cx]   + 128;
            int Yn = c0[r*8+cx+1] + 128;

            convertToOneRGB( p, Y, crT, cbT );
            p += 3;

            if( j+1 == width ) break;

            convertToOneRGB( p, Yn, crN, cbN );
            p += 3;

            cx += 2;
            idx += 2;

            cBlk ++;
            // After 8 pixels, luma continues in the right-hand block of the pair; after 16 it
            // moves to the next MCU's left block.
            if( idx == 8 )
            {
              cx=0;
              c0 = src[cBl+1][curRow][nMCU];
            }

            // At the last pair of an MCU the right neighbour must come from the next MCU. The
            // chroma pointers therefore switch two pixels early, and cBlk is set so that
            // lineOff+cBlk+1 reads that MCU's first column. On the first and last lines the
            // vertical neighbour must also come from that MCU's block above or below.
            if( idx == 14 && nMCU < mcuColLen-1 )
            {
              cBlk = -1;
              nMCU++;
              c1 = c2Dim[nMCU];
              c2 = c3Dim[nMCU];
              c1Ant = c1;
              c2Ant = c2;
              if( i == 0 )
              {
                c1Ant = cb2Dim[nMCU];
                c2Ant = cb3Dim[nMCU];
              }
              else if( i > 14 && !end )
              {
                c1Ant = srcCr[0][nxtRow][nMCU];
                c2Ant = srcCb[0][nxtRow][nMCU];
              }
            }

            if( idx == 16 )
            {
              if( nMCU < mcuColLen ) c0 = src[cBl][curRow][nMCU];
              idx = 0;
              cx=0;
            }
          }

          cBlk = nMCU = idx = cx = 0;
          row++;

          c1 = c2Dim[0];
          c2 = c3Dim[0];
          c1Ant = c1;
          c2Ant = c2;

          // Odd lines pair with the chroma line below (disp 8). Even lines pair with the line
          // above (disp -8, after lineOff has moved on), so each chroma line serves two output
          // lines.
          disp = 8;
          r ++;
          // Lines 8 to 15 read luma from the lower pair of blocks, starting again at their first
          // line.
          if( i == 7 ) { cBl = 2; r = 0; }

          // every second line moves on to the next chroma line
          if( odd )
          {
            disp = -8;
            lineOff += 8;
          }
          odd = !odd;

          end = (row+1 == height);
          // The last image line has no line below, so its chroma line is paired with itself.
          if( end && odd )
          {
            disp = 0;
          }
          else if( i == 14 )
          {
            // Before line 15, lineOff is 56, so -56 lands on the first line of the next block row,
            // held in buffer nxtRow.
            disp = -56;
            c1Ant = srcCr[0][nxtRow][0];
            c2Ant = srcCb[0][nxtRow][0];
          }

          c0 = src[cBl][curRow][0];
        }

        prvRow = curRow;
        curRow = nxtRow;
        // The three block-row buffers rotate through 0, 1 and 2: prv 0 and cur 1 give next 2, and
        // prv 1 and cur 2 give 0. If both are 0 the result is 3, which is folded back to 0 below.
        nxtRow = 3 - (prvRow + curRow );
        if( nxtRow == 3 ) nxtRow = 0;

        posMCU = 0;
        this.pos = p;
        odd = false;

        // Keeps going while the remaining lines fit into one more band, so the final block rows
        // are flushed without waiting for further MCUs.
        end = row+16 >= height && row < height;
      }
      while( end );

      this.curRow = curRow;
    }
    else
    {
      // Until a band can be converted, only the MCU count advances. Wrapping it while row is still
      // 0 marks the first block row as buffered and points nxtRow at buffer 1.
      posMCU ++;
      if( posMCU >= mcuColLen )
      {
        posMCU = 0;
        if( row == 0 )
        {
          secRow = true;
          nxtRow = 1;
        }
      }
    }
  }

  /**
   * Converts one YCbCr color set to one RGB value.
   *
   * @param pPos the position in the array
   * @param pY the Y value
   * @param pCr the color component Cr
   * @param pCb the color component Cb
   * @throws Exception an exception will be thrown in case of any data mal formated
   */
  private void convertToOneRGB( int pPos, int pY, int pCr, int pCb ) throws Exception
  {
    // Coefficients are fixed point scaled by 65536, and adding 32768 rounds to nearest: for 10,
    // (918810+32768)>>16 gives 14.
    int red     = limitColor( pY + ((( 91881 * pCb ) + 32768 ) >> 16) );
    int green   = limitColor( pY - ((( 22554 * pCr ) + ( 46802 * pCb ) + 32768 ) >> 16) );
    int blue    = limitColor( pY + (( 116130 * pCr + 32768 ) >> 16) );

    rgb[pPos  ] = (byte) red;
    rgb[pPos+1] = (byte) green;
    rgb[pPos+2] = (byte) blue;
  }

  /**
   * Converts the YCrCb to packed integer RGB, for YCrCb with color subsampling
   * of 4:1:1, and puts the result in a single array.
   * @throws Exception an exception will be thrown in case of any data mal formated
   */
  private void convert411IntToOneRGB() throws Exception
  {
    int nColCr = 0;
    int nColCb = 0;

    // Same band logic as convert411ToOneRGB, but one packed int is written per pixel, so p
    // advances by 1.
    boolean end = (row+16 == height);

    boolean finished = row == height;

    // This is to ensure that the second block row is already done, and only if there is more to do
    if( ((secRow && posMCU == mcuColLen-1) || end) && !finished )
    {
      int curRow = this.curRow;
      int p = this.pos;
      int[][][][][] bDeco = this.bDeco;
      do
      {
        int[][][][] src = bDeco[0];
        int[][][][] srcCr = bDeco[1];
        int[][][][] srcCb = bDeco[2];

        int[] c0 = src[0][curRow][0];
        int[][] c2Dim = srcCr[0][curRow];
        int[] c1 = c2Dim[0];
        int[][] c3Dim = srcCb[0][curRow];
        int[] c2 = c3Dim[0];
        int[][] cb2Dim = srcCr[0][prvRow];
        int[] c1Ant = cb2Dim[0];
        int[][] cb3Dim = srcCb[0][prvRow];
        int[] c2Ant = cb3Dim[0];

        int cBl = 0;
        int nMCU = 0;
        int idx = 0;
        int cBlk = 0;
        int lineOff = 0;
        int disp = 56;
        int r = 0;
        boolean odd = false;
        int cx = 0;

        if( this.row == 0 ) disp=0;
        int lColCr = 0, lColCb = 0;

        for( int i=0; i<16; i++ )
        {
          lColCr = c1[lineOff] * 3 + c1Ant[lineOff+disp];
          lColCb = c2[lineOff] * 3 + c2Ant[lineOff+disp];
          int tColCr = c1[lineOff] * 3 + c1Ant[lineOff+disp];
          int tColCb = c2[lineOff] * 3 + c2Ant[lineOff+disp];

          for( int j=0; j<width && p<maxSize-1; j += 2 )
          {
            if( j < width-2 )
            {
              nColCr = c1[lineOff+cBlk+1] * 3 + c1Ant[lineOff+cBlk+1+disp];
              nColCb = c2[lineOff+cBlk+1] * 3 + c2Ant[lineOff+cBlk+1+disp];
            }

            int crT = ((tColCr * 3) + lColCr + 8 ) >> 4;
            int crN = ((tColCr * 3) + nColCr + 7 ) >> 4;
            lColCr = tColCr;
            tColCr = nColCr;

            int cbT = ((tColCb * 3) + lColCb + 8 ) >> 4;
            int cbN = ((tColCb * 3) + nColCb + 7 ) >> 4;
            lColCb = tColCb;
            tColCb = nColCb;

            int Y = c0[r*8+cx]   + 128;
            int Yn = c0[r*8+cx+1] + 128;

            convertIntToOneRGB( p, Y, crT, cbT, iRgb );
            p ++;

            if( j+1 == width ) break;

            convertIntToOneRGB( p, Yn, crN, cbN, iRgb );
            p ++;

            cx += 2;
            idx += 2;

            cBlk ++;
            if( idx == 8 )
            {
              cx=0;
              c0 = src[cBl+1][curRow][nMCU];
            }

            if( idx == 14 && nMCU < mcuColLen-1 )
            {
              cBlk = -1;
              nMCU++;
              c1 = c2Dim[nMCU];
              c2 = c3Dim[nMCU];
              c1Ant = c1;
              c2Ant = c2;
              if( i == 0 )
              {
                c1Ant = cb2Dim[nMCU];
                c2Ant = cb3Dim[nMCU];
              }
              else if( i > 14 && !end )
              {
                c1Ant = srcCr[0][nxtRow][nMCU];
                c2Ant = srcCb[0][nxtRow][nMCU];
              }
            }

            if( idx == 16 )
            {
              if( nMCU < mcuColLen ) c0 = src[cBl][curRow][nMCU];
              idx = 0;
              cx=0;
            }
          }

          cBlk = nMCU = idx = cx = 0;
          row++;

          c1 = c2Dim[0];
          c2 = c3Dim[0];
          c1Ant = c1;
          c2Ant = c2;

          disp = 8;
          r ++;
          if( i == 7 ) { cBl = 2; r = 0; }

          // every second line moves on to the next chroma line
          if( odd )
          {
            disp = -8;
            lineOff += 8;
          }
          odd = !odd;

          end = (row+1 == height);
          if( end && odd )
          {
            disp = 0;
          }
          else if( i == 14 )
          {
            disp = -56;
            c1Ant = srcCr[0][nxtRow][0];
            c2Ant = srcCb[0][nxtRow][0];
          }

          c0 = src[cBl][curRow][0];
        }

        prvRow = curRow;
        curRow = nxtRow;
        nxtRow = 3 - (prvRow + curRow );
        if( nxtRow == 3 ) nxtRow = 0;

        posMCU = 0;
        this.pos = p;
        odd = false;

        end = row+16 >= height && row < height;
      }
      while( end );

      this.curRow = curRow;
    }
    else
    {
      posMCU ++;
      if( posMCU >= mcuColLen )
      {
        posMCU = 0;
        if( row == 0 )
        {
          secRow = true;
          nxtRow = 1;
        }
      }
    }
  }

  /**
   * Converts one YCbCr color set to one RGB value.
   *
   * @param pPos the position in the array
   * @param pY the Y value
   * @param pCr the color component Cr
   * @param pCb the color component Cb
   * @param pRgb the array to store the packed RGB value in
   * @throws Exception an exception will be thrown in case of any data mal formated
   */
  private void convertIntToOneRGB( int pPos, int pY, int pCr, int pCb, int pRgb[] ) throws Exception
  {
    int red     = limitColor( pY + ((( 91881 * pCb ) + 32768 ) >> 16) );
    int green   = limitColor( pY - ((( 22554 * pCr ) + ( 46802 * pCb ) + 32768 ) >> 16) );
    int blue    = limitColor( pY + (( 116130 * pCr + 32768 ) >> 16) );

    // Packs 0xRRGGBB into the low 24 bits with the top byte 0; R 255, G 128, B 0 gives 0xFF8000.
    pRgb[pPos  ] = red << 16 | green << 8 | blue;
  }

  /**
   * Converts the YCrCb to non interleaved RGB.<BR>
   *
   * For YCrCb with color subsampling of 4:4:2 rotated.
   * @throws Exception an exception will be thrown in case of any data mal formated
   */
  private void convert442VerticalToRGB() throws Exception
  {
    // Writes four 8x8 blocks as a 2x2 square: c00 top left, c01 top right, c02 bottom left, c03
    // bottom right, each with its own c1x block. c20 serves both left blocks and c21 both right
    // blocks. C and L are the pixel column and row, and p is the output index.
    int disp = 0;
    int i = 0, p;
    int y, cr = 0, cb = 0;
    int idx = 0;
    int nextPos = pos;
    int nextPos2 = 0;
    p = nextPos;
    int C = this.col;
    int L = this.row;

    inp = c00;
    inpCr = c10;
    inpCb = c20;

    for( int n=1; n<5 ; n++ )
    {
      boolean odd = false;
      for( i=0; i<64; i++ )
      {
        if( p < maxSize  )
          if( C < width )
          {
            y = inp[i] + 128;
            cr = inpCr[i];
            // disp advances one per pixel but steps back 8 after every second line, so each line
            // of the shared block serves two output lines. Eight lines use 32 entries, and the
            // lower block starts at 32.
            cb = inpCb[disp];
            int R = limitColor( y + (( 91881 * cb + 32768 ) >> 16) );
            int G = limitColor( y - (( 22554 * cr + ( 46802 * cb ) + 32768 ) >> 16) );
            int B = limitColor( y + (( 116130 * cr + 32768 ) >> 16) );

            reds[p] = (byte)R;
            greens[p] = (byte)G;
            blues[p] = (byte)B;
          }

        disp++;

        if (idx < 7)
        {
          p++;
          C++;
          idx++;
        } else
        {
          // rowWidth must be the step from the last pixel of one block line to the first pixel of
          // the next.
          p += rowWidth;
          idx = 0; C -= 7; L++;
          odd = !odd;
          if( odd ) disp -= 8;
        }
      }

      if( n == 1)
      {
        C += 8;
        if( C > colWidth )
        {
          // If only one block column fits, the right-hand block is skipped. n jumps ahead so the
          // loop continues with the lower-left block, which starts where p now points.
          n = 2;
          C -= 8;
          nextPos2 = p;
          inp = c02;
          inpCr = c12;
          inpCb = c20;
        }
        else
        {
          // Back to the top line, 8 pixels right of the square's start.
          L-=8;
          p = nextPos+8;
          disp = 0;

          inp = c01;
          inpCr = c11;
          inpCb = c21;
        }
      }
      else if( n == 2 )
      {
        // After the right-hand block, C and p sit one block column right and 8 lines down;
        // stepping back 8 puts them at the lower-left block.
        C -= 8;
        p -= 8;
        nextPos2 = p;
        inp = c02;
        inpCr = c12;
        inpCb = c20;
      }
      else if( n == 3 )
      {
        disp = 32;
        L-=8;
        C += 8;
        p = nextPos2 +8;

        inp = c03;
        inpCr = c13;
        inpCb = c21;
      }

      // Past colWidth the right-hand block is skipped, and adding 8 undoes the step back to the
      // top, so L ends below the square.
      if( C > colWidth ) { L+=8; break; }
    }

    this.row = L;
    // With columns left, the next call starts on the same 16 lines, 16 pixels to the right.
    // Otherwise it starts at column 0 of the next band, so pos is row*width.
    if( C < colWidth )
    {
      this.row -= 16;
      this.col = C+8;
      this.pos = nextPos+16;
    }
    else
    {
      this.col = 0;
      this.pos=this.row*this.width;
    }
  }

  /**
   * Converts the YCrCb to interleaved RGB in a single array.<BR>
   *
   * For YCrCb with color subsampling of 4:4:2 rotated.
   * @throws Exception an exception will be thrown in case of any data mal formated
   */
  private void convert442VerticalToOneRGB() throws Exception
  {
    int disp = 0;
    int i = 0, p;
    int y, cr = 0, cb = 0;
    int idx = 0;
    int nextPos = pos;
    int nextPos2 = 0;
    p = nextPos;
    int C = this.col;
    int L = this.row;

    inp = c00;
    inpCr = c10;
    inpCb = c20;

    for( int n=1; n<5 ; n++ )
    {
      boolean odd = false;
      for( i=0; i<64; i++ )
      {
        if( p < maxSize  )
          if( C < width )
          {
            y = inp[i] + 128;
            cr = inpCr[i];
            cb = inpCb[disp];
            int R = limitColor( y + (( 91881 * cb + 32768 ) >> 16) );
            int G = limitColor( y - (( 22554 * cr + ( 46802 * cb ) + 32768 ) >> 16) );
            int B = limitColor( y + (( 116130 * cr + 32768 ) >> 16) );

            rgb[p] = (byte)R;
            rgb[p+1] = (byte)G;
            rgb[p+2] = (byte)B;
          }

        disp++;

        if (idx < 7)
        {
          // Three bytes per pixel, so each pixel step, block offset (24) and end offset (48) is
          // the step of convert442VerticalToRGB times 3.
          p += 3;
          C++;
          idx++;
        } else
        {
          p += (rowWidth * 3);
          idx = 0; C -= 7; L++;
          odd = !odd;
          if( odd ) disp -= 8;
        }
      }

      if( n == 1)
      {
        C += 8;
        if( C > colWidth )
        {
          n = 2;
          C -= 8;
          nextPos2 = p;
          inp = c02;
          inpCr = c12;
          inpCb = c20;
        }
        else
        {
          L-=8;
          p = nextPos+24;
          disp = 0;

          inp = c01;
          inpCr = c11;
          inpCb = c21;
        }
      }
      else if( n == 2 )
      {
        C -= 8;
        p -= 24;
        nextPos2 = p;
        inp = c02;
        inpCr = c12;
        inpCb = c20;
      }
      else if( n == 3 )
      {
        disp = 32;
        L-=8;
        C += 8;
        p = nextPos2+24;

        inp = c03;
        inpCr = c13;
        inpCb = c21;
      }

      if( C > colWidth ) { L+=8; break; }
    }

    this.row = L;
    if( C < colWidth )
    {
      this.row -= 16;
      this.col = C+8;
      this.pos = nextPos+48;
    }
    else
    {
      this.col = 0;
      this.pos=this.row*this.width*3;
    }
  }

  /**
   * Converts the YCrCb to packed integer RGB in a single array.<BR>
   *
   * For YCrCb with color subsampling of 4:4:2 rotated.
   * @throws Exception an exception will be thrown in case of any data mal formated
   */
  private void convert442IntVerticalToOneRGB() throws Exception
  {
    int disp = 0;
    int i = 0, p;
    int y, cr = 0, cb = 0;
    int idx = 0;
    int nextPos = pos;
    int nextPos2 = 0;
    p = nextPos;
    int C = this.col;
    int L = this.row;

    inp = c00;
    inpCr = c10;
    inpCb = c20;

    for( int n=1; n<5 ; n++ )
    {
      boolean odd = false;
      for( i=0; i<64; i++ )
      {
        if( p < maxSize  )
          if( C < width )
          {
            y = inp[i] + 128;
            cr = inpCr[i]; cb = inpCb[disp];
            int R = limitColor( y + (( 91881 * cb + 32768 ) >> 16) );
            int G = limitColor( y - (( 22554 * cr + ( 46802 * cb ) + 32768 ) >> 16) );
            int B = limitColor( y + (( 116130 * cr + 32768 ) >> 16) );

            // Same layout as convert442VerticalToRGB, with one packed 0xRRGGBB int per pixel.
            iRgb[p] = (R << 16) | (G << 8 ) | B;
          }

        disp++;
        if (idx < 7)
        {
          p++;
          C++;
          idx++;
        }
        else
        {
          p += rowWidth;
          idx = 0; C -= 7; L++;
          odd = !odd;
          if( odd ) disp -= 8;
        }
      }

      if( n == 1)
      {
        C += 8;
        if( C > colWidth )
        {
          n = 2;
          C -= 8;
          nextPos2 = p;
          inp = c02;
          inpCr = c12;
          inpCb = c20;
        }
        else
        {
          L-=8;
          p = nextPos+8;
          disp = 0;

          inp = c01;
          inpCr = c11;
          inpCb = c21;
        }
      }
      else if( n == 2 )
      {
        C -= 8;
        p -= 8;
        nextPos2 = p;
        inp = c02;
        inpCr = c12;
        inpCb = c20;
      }
      else if( n == 3 )
      {
        disp = 32;
        L-=8;
        C += 8;
        p = nextPos2 + 8;

        inp = c03;
        inpCr = c13;
        inpCb = c21;
      }

      if( C > colWidth ) { L+=8; break; }
    }

    this.row = L;
    if( C < colWidth )
    {
      this.row -= 16;
      this.col = C+8;
      this.pos = nextPos+16;
    }
    else
    {
      this.col = 0;
      this.pos=this.row*this.width;
    }
  }
}
