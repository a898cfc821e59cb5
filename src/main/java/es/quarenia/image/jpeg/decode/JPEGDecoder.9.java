package es.quarenia.image.jpeg.decode;

/**
 * This excerpt is one part of the JPEG decoder class. It holds the routines that
 * turn decoded luminance and chrominance blocks into RGB pixels for the 2:1:1 and
 * 4:2:2 sampling layouts, in both row-wise and column-wise order, and stores them
 * either as packed integers or as bytes.
 *
 * Members used here and declared in other parts of the class:
 *   private int limitColor(int pC) throws Exception;
 *   private void convertToRGB(int pPos, int pY, int pCr, int pCb) throws Exception;
 *   private void convertIntToOneRGB(int pPos, int pY, int pCr, int pCb, int[] pRgb) throws Exception;
 */
public class JPEGDecoder
{
    private int[] c00;
    private int[] c01;
    private int[] c02;
    private int[] c03;
    private int[] c10;
    private int[] c11;
    private int[] c20;
    private int[] c21;
    private byte[] rgb;
    private int[] iRgb;
    private int r;
    private int height;
    private int width;
    private int maxSize;
    // Used in method converting one RGB.
    private int rowWidth;
    private int colWidth;
    protected int[][][][] progDeco;
    private int mcuColLen;
    private int[] inp;
    private int[] inpCr;
    private int[] inpCb;

    /**
     * Converts a 2:1:1 progressive image row by row into packed integers. Each MCU is two luma
     * blocks side by side with one block per chroma component.
     */
    private void convertAllInt211ToOneRGB () throws Exception
    {
        int[] c0 = null;
        int[] c1 = null;
	int[] c2 = null;

	int disp = 0;
	int p = 0;
	int x = 0;
	int nMcu = 0;
	int ydsp = 0;
	int nc1=0;
	int nc2=0;
	int cr,cb;
	int lc1,lc2;
	int tc1,tc2;

	int nMcus = progDeco[1][0].length;
	int[] iRgb = this.iRgb;

	for (int r=0;r<height;r++)
	{
		nMcu = (r >> 3)*mcuColLen;
		c0 = progDeco[0][0][nMcu];
		c1 = progDeco[1][0][nMcu];
		c2 = progDeco[2][0][nMcu];

		tc1 = c1[disp];
		tc2 = c2[disp];
		lc1 = tc1;
		lc2 = tc2;
		x=0;

		for (int c=0;c<width;c+=2)
		{
			if ( (x < 14) && (c + 2 < width) )
			{
				// Intermediate
				nc1 = c1[disp+(x>>1)+1];
				nc2 = c2[disp+(x>>1)+1];
			}
			else if ( ((nMcu + 1) < nMcus) && (c + 2 < width) )
			{
				// End of block
				nMcu++;
				c1 = progDeco[1][0][nMcu];
				c2 = progDeco[2][0][nMcu];
				nc1 = c1[disp];
				nc2 = c2[disp];
			}

			// Decoded samples are centred on zero, and adding 128 brings them back to the 0..255
			// range.
			int y = (int)c0[disp+x-ydsp] + 128;
			// Chroma is stored at half horizontal resolution, so each pair of pixels shares sample
			// tc. The first pixel blends 3/4 of tc with 1/4 of the sample on its left, and the
			// second blends 3/4 of tc with 1/4 of the next one. With tc=10, lc=2 and nc=20 the
			// pair gets (30+2+1)>>2=8 and (30+20+2)>>2=13.
			cr = ((tc1 * 3) + lc1 + 1) >> 2;
			cb = ((tc2 * 3) + lc2 + 1) >> 2;
			// The factors are fixed point scaled by 65536 (91881/65536 is about 1.402). Adding
			// 32768 before the shift rounds to nearest instead of truncating.
			int red = limitColor(y + (((cb * 91881) + 32768) >> 16));
			int green = limitColor(y - ((((cr * 22554) + (cb * 46802) + 32768)) >> 16));
			int blue = limitColor(y + ((((cr * 116130) + 32768)) >> 16));

			// Packs as 0x00RRGGBB, so each channel has to be within 0..255 or it spills into its
			// neighbour.
			iRgb[p] = ( red << 16) | (green << 8) | blue;
			p++; 
			// With an odd width the row ends on a single pixel, so the second pixel of the pair is
			// skipped.
			if (c+1 >= width) break;
			y = (int)c0[disp+x-ydsp+1] + 128;
			cr = ((tc1 * 3) + nc1 + 2) >> 2;
			cb = ((tc2 * 3) + nc2 + 2) >> 2;
			lc1 = tc1;
			lc2 = tc2;
			tc1 = nc1;
			tc2 = nc2;

			red = limitColor(y + (((cb * 91881) + 32768) >> 16));
			green = limitColor(y - ((((cr * 22554) + (cb * 46802) + 32768)) >> 16));
			blue = limitColor(y + ((((cr * 116130) + 32768)) >> 16));

			iRgb[p] = ( red << 16) | (green << 8) | blue;
			p++; x+=2;
			// The right half of the 16-pixel-wide MCU comes from the second luma block, and ydsp
			// takes 8 off x so indices stay within that block.
			if (x == 8) 
			{
				ydsp = 8;
				// New MCU in Y only
				c0 = progDeco[0][1][nMcu];
			}
			// This is reached just after the look-ahead has advanced nMcu, so it picks up the left
			// luma block of the next MCU.
			if (x == 16)
			{
				// New MCU, back to normal
				c0 = progDeco[0][0][nMcu]; 
				x=0;ydsp=0;
			}

		}
		ydsp=0;
		disp+=8;
		// disp is the start of the current row inside the 8x8 blocks. After eight rows it returns
		// to 0 for the next row of MCUs, which r>>3 selects.
		if (disp > 63)
		{
			disp = 0;
			x = 0;
		}
	}
    }

    /**
     * Converts to RGB a Grayscale or YCbCr 2:1:1 , progressive,
     * walking the blocks column-wise.
     */
    private void convertAll211VerticalToRGB() throws Exception
    {
	int j=0;
	int cr=0,cb=0;
	int idx=0;
	int nextPos=0;
	int p=0;
	int c=0;
	int l=0;

	// Conversion in base 64.
	int mcuLen = progDeco[0][0].length;
	for (j=0;j<mcuLen;j++)
	{
		c01 = progDeco[0][1][j];
		c10 = progDeco[1][0][j];
		c20 = progDeco[2][0][j];
		inp = progDeco[0][0][j];
		idx = 0;
		int disp = 0;

		for (int n=1;n<3;n++)
		{

			boolean next = false;

			// Conversion in base 8 or 16. 
			for (int i=0;i<64;i++)
			{
				// Pixels past the right edge or the buffer end are not written, but every counter
				// still advances so the block layout stays aligned.
				if ((p < maxSize) && (c < width))
				{
					int y = inp[i];
					y += 128;
					if (y < 0) y=0;else if (y>255) y = 255;
					cr = c10[disp];
					cb = c20[disp];
					convertToRGB(p,y,cr,cb);
				}
				disp++;

				if (idx<7)
				{
					p++;
					c++;
					idx++;
				}
				else 
				{
					c = c - 7;
					l+=1;
					// After the eighth pixel of a block row, p has moved 7 places. To land on the
					// first pixel of the next image row, rowWidth has to be width - 7; a width of
					// 100 gives 93.
					p+=rowWidth;
					idx = 0;
					next = !next;
					// Each chroma row serves two luma rows, because disp goes back 8 on every
					// other block row. Block 0 uses chroma samples 0..31, and block 1, stacked
					// below it, continues with 32..63 since disp is not reset between them.
					if (next) disp-=8;
				}
			}
			if (n == 1) inp = c01;
			if (c > colWidth) break;
		}
		// The next MCU starts 8 pixels to the right on the same top row, and l goes back up the 16
		// rows the two stacked blocks covered.
		nextPos+=8;
		p = nextPos;
		c+=8;
		l-=16;
		// Past the right edge, the next row of MCUs starts at column 0, 16 rows lower.
		if (c >= width)
		{
			c=0;l=l+16;
			p = l*width;
			nextPos=p;
		}


	}
    }
    private void convertAll211VerticalToOneRGB () throws Exception
    {
	int j=0,r=0,g=0,b=0;
	int cr=0,cb=0;
	int idx=0;
	int nextPos=0;
	int p=0;
	int c=0;
	int l=0;

	// Conversion in base 64.

	int rwX3 = rowWidth * 3;
	int wX3 = width * 3;
	int mcuLen = progDeco[0][0].length;
	for (j=0;j<mcuLen;j++)
	{
		c01 = progDeco[0][1][j];
		c10 = progDeco[1][0][j];
		c20 = progDeco[2][0][j];
		inp = progDeco[0][0][j];
		idx = 0;
		int disp = 0;

		for (int n=1;n<3;n++)
		{

			boolean next = false;

			// Conversion in base 8 or 16. 
			for (int i=0;i<64;i++)
			{
				if ((p < maxSize) && (c < width))
				{
					int y = inp[i];
					y += 128;
					cr = c10[disp];
					cb = c20[disp];

					r = y + (((cb * 91881) + 32768) >> 16);
					g = y - (((cr * 22554) + (cb * 46802) + 32768) >> 16);
					b = y + (((cr * 116130) + 32768) >> 16);
					r = limitColor(r);
					g = limitColor(g);
					b = limitColor(b);

					rgb[p] = (byte) r;
					rgb[p+1] = (byte) g;
					rgb[p+2] = (byte) b;

				}
				disp++;

				if (idx<7)
				{
					p+=3;
					c++;
					idx++;
				}
				else 
				{
					c = c - 7;
					l+=1;
					// Same rule as rowWidth, counted in bytes: rwX3 must be (width - 7) * 3.
					p+=rwX3;
					idx = 0;
					next = !next;
					if (next) disp-=8;
				}
			}
			if (n == 1) inp = c01;
			if (c > colWidth) break;
		}
		// 8 pixels of 3 bytes each.
		nextPos+=24;
		p = nextPos;
		c+=8;
		l-=16;
		if (c >= width)
		{
			c=0;l=l+16;
			p = l*wX3;
			nextPos=p;
		}


	}
    }


    private void convertAllInt211VerticalToOneRGB () throws Exception
    {
	int j=0;
	int cr=0,cb=0;
	int idx=0;
	int nextPos=0;
	int p=0;
	int c=0;
	int l=0;

	// Conversion in base 64.

	int rw = rowWidth;
	int wd = width;
	int mcuLen = progDeco[0][0].length;
	for (j=0;j<mcuLen;j++)
	{
		c01 = progDeco[0][1][j];
		c10 = progDeco[1][0][j];
		c20 = progDeco[2][0][j];
		inp = progDeco[0][0][j];
		idx = 0;
		int disp = 0;

		for (int n=1;n<3;n++)
		{

			boolean next = false;

			// Conversion in base 8 or 16. 
			for (int i=0;i<64;i++)
			{
				if ((p < maxSize) && (c < width))
				{
					int y = inp[i];
					y += 128;
					cr = c10[disp];
					cb = c20[disp];

					convertIntToOneRGB(p,y,cr,cb, iRgb);
				}
				disp++;

				if (idx<7)
				{
					p+=1;
					c++;
					idx++;
				}
				else 
				{
					c = c - 7;
					l+=1;
					p+=rw;
					idx = 0;
					next = !next;
					if (next) disp-=8;
				}
			}
			if (n == 1) inp = c01;
			if (c > colWidth) break;
		}
		nextPos+=8;
		p = nextPos;
		c+=8;
		l-=16;
		if (c >= width)
		{
			c=0;l=l+16;
			p = l*wd;
			nextPos=p;
		}


	}
    }

    private void convertAll422ToRGB() throws Exception
    {
        int[] c0 = null;
        int[] c1 = null;
	int[] c2 = null;

	int disp = 0;
	int p = 0;
	int x = 0;
	int nMcu = 0;
	int ydsp = 0;
	int nc1=0;
	int nc2=0;
	int cr,cb;
	int lc1,lc2;
	int tc1,tc2;

	int nMcus = progDeco[1][0].length;
	boolean next = false;
	int yblk = 0;
	int cblk = 0;

	for (int r=0;r<height;r++)
	{
		// MCUs here are 16 rows tall. Luma blocks 0 and 1 cover the top 8 rows and 2 and 3 the
		// bottom 8, with chroma block 0 above and chroma block 1 below.
		nMcu = (r >> 4)*mcuColLen;
		c0 = progDeco[0][yblk][nMcu];
		c1 = progDeco[1][cblk][nMcu];
		c2 = progDeco[2][cblk][nMcu];

		tc1 = c1[disp];
		tc2 = c2[disp];
		lc1 = tc1;
		lc2 = tc2;
		x=0;

		for (int c=0;c<width;c+=2)
		{
			if ( (x < 14) && (c + 2 < width) )
			{
				// Intermediate
				nc1 = c1[disp+(x>>1)+1];
				nc2 = c2[disp+(x>>1)+1];
			}
			else if ( ((nMcu + 1) < nMcus) && (c + 2 < width) )
			{
				// End of block
				nMcu++;
				c1 = progDeco[1][cblk][nMcu];
				c2 = progDeco[2][cblk][nMcu];
				nc1 = c1[disp];
				nc2 = c2[disp];
			}

			int y = (int)c0[disp+x-ydsp] + 128;
			cr = ((tc1 * 3) + lc1 + 1) >> 2;
			cb = ((tc2 * 3) + lc2 + 1) >> 2;
			convertToRGB(p++,y,cr,cb);
			if (c+1 >= width) break;
			y = (int)c0[disp+x-ydsp+1] + 128;
			cr = ((tc1 * 3) + nc1 + 2) >> 2;
			cb = ((tc2 * 3) + nc2 + 2) >> 2;
			lc1 = tc1;
			lc2 = tc2;
			tc1 = nc1;
			tc2 = nc2;
			convertToRGB(p++,y,cr,cb);

			x+=2;
			if (x == 8) 
			{
				ydsp = 8;
				// yblk+1 is the right-hand luma block of the current half.
				c0 = progDeco[0][yblk+1][nMcu];
			}
			if (x == 16)
			{
				c0 = progDeco[0][yblk][nMcu]; 
				x=0;ydsp=0;
			}

		}
		ydsp=0;
		disp+=8;
		if (disp > 63)
		{
			disp = 0;
			x = 0;
			next = !next;
			yblk = 0;cblk = 0;
			// Every 8 rows the walk toggles between the top and bottom half of the MCU. After 16
			// rows next is false again and r>>4 has moved to the next row of MCUs.
			if (next) {yblk = 2; cblk = 1;}
		}
	}
    }

    /**
     * Converts to RGB a Grayscale or YCbCr 4:2:2 , progressive.
     * The result is stored to a array of bytes.
     * The image is decoded all at once.
     */
    private void convertAll422ToOneRGB() throws Exception
    {
        int[] c0 = null;
        int[] c1 = null;
	int[] c2 = null;

	int disp = 0;
	int p = 0;
	int x = 0;
	int nMcu = 0;
	int ydsp = 0;
	int nc1=0;
	int nc2=0;
	int cr,cb;
	int lc1,lc2;
	int tc1,tc2;

	int[][][][] progDeco = this.progDeco;
	int nMcus = progDeco[1][0].length;
	boolean next = false;
	int yblk = 0;
	int cblk = 0;
	byte[] rgb = this.rgb;

	for (int r=0;r<height;r++)
	{
		nMcu = (r >> 4)*mcuColLen;
		c0 = progDeco[0][yblk][nMcu];
		c1 = progDeco[1][cblk][nMcu];
		c2 = progDeco[2][cblk][nMcu];

		tc1 = c1[disp];
		tc2 = c2[disp];
		lc1 = tc1;
		lc2 = tc2;
		x=0;

		for (int c=0;c<width;c+=2)
		{
			if ( (x < 14) && (c + 2 < width) )
			{
				// Intermediate
				nc1 = c1[disp+(x>>1)+1];
				nc2 = c2[disp+(x>>1)+1];
			}
			else if ( ((nMcu + 1) < nMcus) && (c + 2 < width) )
			{
				// End of block
				nMcu++;
				c1 = progDeco[1][cblk][nMcu];
				c2 = progDeco[2][cblk][nMcu];
				nc1 = c1[disp];
				nc2 = c2[disp];
			}

			int y = (int)c0[disp+x-ydsp] + 128;
			cr = ((tc1 * 3) + lc1 + 1) >> 2;
			cb = ((tc2 * 3) + lc2 + 1) >> 2;
			int red = limitColor(y + (((cb * 91881) + 32768) >> 16));
			int green = limitColor(y - ((((cr * 22554) + (cb * 46802) + 32768)) >> 16));
			int blue = limitColor(y + ((((cr * 116130) + 32768)) >> 16));

			rgb[p] = (byte) red;
			rgb[p+1] = (byte) green;
			rgb[p+2] = (byte) blue;
			p+=3; 

			if (c+1 >= width) break;
			y = (int)c0[disp+x-ydsp+1] + 128;
			cr = ((tc1 * 3) + nc1 + 2) >> 2;
			cb = ((tc2 * 3) + nc2 + 2) >> 2;
			lc1 = tc1;
			lc2 = tc2;
			tc1 = nc1;
			tc2 = nc2;

			red = limitColor(y + (((cb * 91881) + 32768) >> 16));
			green = limitColor(y - ((((cr * 22554) + (cb * 46802) + 32768)) >> 16));
			blue = limitColor(y + ((((cr * 116130) + 32768)) >> 16));

			rgb[p] = (byte) red;
			rgb[p+1] = (byte) green;
			rgb[p+2] = (byte) blue;
			p+=3;
			x+=2;
			if (x == 8) 
			{
				ydsp = 8;
				c0 = progDeco[0][yblk+1][nMcu];
			}
			if (x == 16)
			{
				c0 = progDeco[0][yblk][nMcu]; 
				x=0;ydsp=0;
			}

		}
		ydsp=0;
		disp+=8;
		if (disp > 63)
		{
			disp = 0;
			x = 0;
			next = !next;
			yblk = 0;cblk = 0;
			if (next) {yblk = 2; cblk = 1;}
		}
	}
    }

    /**
     * Converts to RGB a Grayscale or YCbCr 4:2:2 , progressive.
     * The result is stored to a array of integers.
     * The image is decoded all at once.
     */
    private void convertAllInt422ToOneRGB() throws Exception
    {
        int[] c0 = null;
        int[] c1 = null;
	int[] c2 = null;

	int disp = 0;
	int p = 0;
	int x = 0;
	int nMcu = 0;
	int ydsp = 0;
	int nc1=0;
	int nc2=0;
	int cr,cb;
	int lc1,lc2;
	int tc1,tc2;

	int[][][][] progDeco = this.progDeco;
	int nMcus = progDeco[1][0].length;
	boolean next = false;
	int yblk = 0;
	int cblk = 0;
	int[] iRgb = this.iRgb;

	for (int r=0;r<height;r++)
	{
		nMcu = (r >> 4)*mcuColLen;
		c0 = progDeco[0][yblk][nMcu];
		c1 = progDeco[1][cblk][nMcu];
		c2 = progDeco[2][cblk][nMcu];

		tc1 = c1[disp];
		tc2 = c2[disp];
		lc1 = tc1;
		lc2 = tc2;
		x=0;

		for (int c=0;c<width;c+=2)
		{
			if ( (x < 14) && (c + 2 < width) )
			{
				// Intermediate
				nc1 = c1[disp+(x>>1)+1];
				nc2 = c2[disp+(x>>1)+1];
			}
			else if ( ((nMcu + 1) < nMcus) && (c + 2 < width) )
			{
				// End of block
				nMcu++;
				c1 = progDeco[1][cblk][nMcu];
				c2 = progDeco[2][cblk][nMcu];
				nc1 = c1[disp];
				nc2 = c2[disp];
			}

			int y = (int)c0[disp+x-ydsp] + 128;
			cr = ((tc1 * 3) + lc1 + 1) >> 2;
			cb = ((tc2 * 3) + lc2 + 1) >> 2;
			int red = limitColor(y + (((cb * 91881) + 32768) >> 16));
			int green = limitColor(y - ((((cr * 22554) + (cb * 46802) + 32768)) >> 16));
			int blue = limitColor(y + ((((cr * 116130) + 32768)) >> 16));

			iRgb[p++] = ( red << 16) | (green << 8) | blue;

			if (c+1 >= width) break;
			y = (int)c0[disp+x-ydsp+1] + 128;
			cr = ((tc1 * 3) + nc1 + 2) >> 2;
			cb = ((tc2 * 3) + nc2 + 2) >> 2;
			lc1 = tc1;
			lc2 = tc2;
			tc1 = nc1;
			tc2 = nc2;

			red = limitColor(y + (((cb * 91881) + 32768) >> 16));
			green = limitColor(y - ((((cr * 22554) + (cb * 46802) + 32768)) >> 16));
			blue = limitColor(y + ((((cr * 116130) + 32768)) >> 16));

			iRgb[p++] = ( red << 16) | (green << 8) | blue;

			x+=2;
			if (x == 8) 
			{
				ydsp = 8;
				c0 = progDeco[0][yblk+1][nMcu];
			}
			if (x == 16)
			{
				c0 = progDeco[0][yblk][nMcu]; 
				x=0;ydsp=0;
			}

		}
		ydsp=0;
		disp+=8;
		if (disp > 63)
		{
			disp = 0;
			x = 0;
			next = !next;
			yblk = 0;cblk = 0;
			if (next) {yblk = 2; cblk = 1;}
		}
	}
    }
    /**
     * Converts to RGB a Grayscale or YCbCr 4:2:2 , progressive,
     * walking the four blocks of each MCU in turn.
     */
    private void convertAll422VerticalToRGB() throws Exception
    {
	int j=0;
	int cr=0,cb=0;
	int idx=0;

	int mcuLen = progDeco[0][0].length;
	int pos   = 0;
	int col=0,row=0;

	for (j=0;j<mcuLen;j++)
	{
		// Regular layout of component 0,0 in place
		c00 = progDeco[0][0][j];
		c01 = progDeco[0][1][j];
		c02 = progDeco[0][2][j];
		c03 = progDeco[0][3][j];
		// Irregular layout for 1,x and 2,x
		c10 = progDeco[1][0][j];
		c11 = progDeco[1][1][j];

		c20 = progDeco[2][0][j];
		c21 = progDeco[2][1][j];

		/*
		 * Note:
		 * The origin (0,0) is hard-coded in top left.
		 */

		int nextPos = pos;
		int nextPos2 = 0;
		int disp =0;

		// Select start
		int [] inp = c00;
		int [] inpCr = c10;
		int [] inpCb = c20;
		idx = 0;

		// There are 4 blocks per MCU
		for (int n=1;n<5;n++)
		{
			boolean next = false;

			// Conversion per block.
			for (int i=0;i<64;i++)
			{
				if ((pos < maxSize) && (col < width))
				{
					int y = inp[i];
					y += 128;
					cr = inpCr[disp];
					cb = inpCb[disp];
					convertToRGB(pos,y,cr,cb);
				}
				disp++;

				if (idx<7)
				{
					pos++;
					col++;
					idx++;
				}
				else 
				{
					col = col - 7;
					row+=1;
					pos+=rowWidth;
					idx = 0;
					// Chroma rows are used twice
					next = !next;
					// Return back to begin of line
					if (next) disp-=8;
				}
			}


			// Each MCU is 4 blocks, in this order:
			// Y00 Y01
			// Y02 Y03
			if (n == 1)
			{
				col += 8;
				if (col > colWidth)
				{
					// The right column is off the image, so n jumps ahead and the loop goes
					// straight to Y02 below Y00, taking the left chroma from sample 32 on.
					n = 2; col -= 8;
					// Saves x2 position
					nextPos2 = pos;inp = c02; inpCr = c10; inpCb = c20;
					continue;
				}
				// Y01 sits to the right of Y00, so the walk goes back up 8 rows and restarts the
				// right-hand chroma blocks at 0.
				pos=nextPos + 8; 
				row -= 8;disp = 0; inp = c01; inpCr = c11; inpCb = c21;
			}
			else if (n == 2){col -= 8; pos -= 8;
				nextPos2 = pos;inp = c02; inpCr = c10; inpCb = c20;
			}
			else if (n == 3){disp = 32;row-=8; col +=8;
				pos=nextPos2+8;
				inp = c03; inpCr = c11; inpCb = c21;}
			if (col > colWidth){row += 8 ; break;}
		}
		// With more MCUs to the right, the walk goes back to the top row, 16 columns further on.
		if (col < colWidth)
		{
			row=row-16;col=col+8;
			pos = nextPos+16;
		}
		else
		{
			col = 0;
			// row now points just below this MCU, so the next row of MCUs starts there at column
			// 0.
			pos = row * width;
		}

	}

    }

}
