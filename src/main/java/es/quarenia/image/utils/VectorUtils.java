/*
 * Widens per-pixel arrays to three values per pixel: two methods copy each gray value into all
 * three slots, and one unpacks packed ints into red, green and blue.
 */
package es.quarenia.image.utils;

public class VectorUtils {
	
	public byte[] obtainByteRGBGray(byte[] pRGB) throws Exception {
		int len = 0, i = 0, j = 0;
		byte[] result = null;
		
		// Null or empty input returns null, not an empty array.
		if (pRGB != null && pRGB.length > 0) {
			len = pRGB.length;
			result = new byte[len * 3];
			
			for (i = 0; i < len; i++, j+=3) {
				byte temp = pRGB[i];
				result[j+2] = temp;
				result[j+1] = temp;
				result[j] = temp;						
			}
		}
		return result;
	}

	public int[] obtainIntRGBGray(int[] pRGB) throws Exception {
		int len = 0, i = 0, j = 0;
		int[] result = null;		
		// Unlike the byte version, null input throws here.
		len = pRGB.length;
		result = new int[len * 3];
		for (j = 0; j < len; j++, i+=3) {
			int temp = pRGB[j];
			result[i] = result[i+1] = result[i+2] = temp;
		}
		return result;
	}
	
	public int[] obtainIntRGB(int[] pRGB) throws Exception {
		int len = 0, i = 0, j = 0;
		int[] result = null;		
		len = pRGB.length;
		result = new int[len * 3];
		for (j = 0; j < len; j++, i+=3) {
			int temp = pRGB[j];
			// Example: 0x00123456 yields 0x12, 0x34, 0x56; the masks drop the top byte.
			result[i] = (temp >> 16) & 0x000000ff; // R
			result[i+1] = (temp >> 8) & 0x000000ff; // G
			result[i+2] = temp & 0x000000ff; // B
		}
		return result;
	}

}
