/*
 * Serializes an Android Bitmap into an uncompressed 24-bit BMP file. saveAsBmp reads every pixel
 * as a packed int and sizes one ByteBuffer for the whole file. It writes the 14-byte file header
 * and the 40-byte DIB header through the little-endian helpers, then appends rows bottom-up, each
 * padded to a multiple of four bytes. The buffer goes to disk in a single write, and alpha is
 * dropped.
 */
package jp.lorrevan.wajin.gizmorph.imaging;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class BmpWriter {
	
	/**
	 * Every BMP pixel row must take a multiple of this many bytes; channels is the bytes written
	 * per pixel.
	 */
	private final int alignment = 4;
	private final int channels = 3;	

	public boolean saveAsBmp(Bitmap image, String path) {

		if (image == null) {
			return false;
		}

		if (path == null) {
			return false;
		}

		// Stays true unless writing throws IOException; a null image or path returns false before
		// any work.
		boolean isSuccess = true;
		
		int width = image.getWidth();
		int height = image.getHeight();

		boolean needsPadding = false;
		int paddingChannels = 0;
		byte[] paddingBytes = null;
		// width*3 is a multiple of 4 exactly when width is, so testing width alone decides whether
		// rows need padding.
		if (needsPadding(width)) {
			needsPadding = true;
			// Width 5: a row holds 15 bytes, so 1 byte of 0xFF pads it to 16, a multiple of 4.
			paddingChannels = alignment - (width * channels % alignment);
			paddingBytes = new byte[paddingChannels];
			for (int i = 0; i < paddingBytes.length; i++) {
				paddingBytes[i] = -1;
			}
		}

		int[] intPixels = new int[width * height];
		int intPixelBytes = intPixels.length * channels;
		int paddingBytesTotal = height * paddingChannels;

		// Worked size: width 5 and height 2 give 30 pixel bytes plus 2 padding bytes, so dataBytes
		// is 32 and fileBytes is 86.
		int dataBytes = intPixelBytes + paddingBytesTotal;
		// 14 bytes of file header (2+4+2+2+4) plus 40 of DIB header, matching the puts below.
		int headerBytes = 54;
		int fileBytes = headerBytes + dataBytes;
		
		image.getPixels(intPixels, 0, width, 0, 0, width, height);
		
		// Sized to the exact file length, so the puts below must fill it byte for byte.
		ByteBuffer buffer = ByteBuffer.allocate(fileBytes);

		try {

			// BMP file header
			buffer.put((byte) 66);
			buffer.put((byte) 77);
			// Total file size, then two zero shorts, then the offset where pixel data starts.
			buffer.put(intToBytes(fileBytes));
			buffer.put(shortToBytes((short) 0));
			buffer.put(shortToBytes((short) 0));
			buffer.put(intToBytes(headerBytes));

			// DIB header, 24 bits per pixel, uncompressed
			buffer.put(intToBytes(40));
			buffer.put(intToBytes(width));
			// A positive height tells readers that rows run bottom-up, matching the loop below.
			buffer.put(intToBytes(height));
			buffer.put(shortToBytes((short) 1));
			buffer.put(shortToBytes((short) 24));
			// Compression 0, then the pixel data size; the last four ints leave resolution and
			// palette counts at zero.
			buffer.put(intToBytes(0));
			buffer.put(intToBytes(dataBytes));
			buffer.put(intToBytes(0));
			buffer.put(intToBytes(0));
			buffer.put(intToBytes(0));
			buffer.put(intToBytes(0));

			int from = 0;
			int to = width;

			// rows are stored bottom-up
			for (int y = height; y > 0; y--) {
				// For y = height, from and to cover the last row of intPixels, which getPixels
				// filled top-down.
				from = (y - 1) * width;
				to = y * width;
				for (int x = from; x < to; x++) {
					buffer.put(pixelToBytes(intPixels[x]));
					// x indexes the whole pixel array, so isRowEnd tests x+1 against width; width
					// 5 pads after x = 4, 9 and so on.
					if (needsPadding && isRowEnd(width, x)) {
						buffer.put(paddingBytes);
					}
				}
			}

			// write data to file
			FileOutputStream fos = new FileOutputStream(path);
			try {
				// ByteBuffer.allocate is heap-backed, so array() returns the complete file image
				// in order.
				fos.write(buffer.array());
			} finally {
				fos.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
			isSuccess = false;
		}

		return isSuccess;
	}

	private boolean isRowEnd(int lineSize, int counter) {
		if ((counter + 1) % lineSize == 0) {
			return true;
		} else {
			return false;
		}
	}

	private boolean needsPadding(int width) {
		if (width % alignment > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Little-endian, lowest byte first, as the BMP header fields require; 54 becomes 54, 0, 0, 0.
	 */
	private byte[] intToBytes(int val) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (val & 0x000000FF);
		bytes[1] = (byte) ((val & 0x0000FF00) >> 8);
		bytes[2] = (byte) ((val & 0x00FF0000) >> 16);
		bytes[3] = (byte) ((val & 0xFF000000) >> 24);
		return bytes;
	}

	/**
	 * Keeps the low three bytes of a packed ARGB color in low-to-high order, giving blue, green,
	 * red and discarding alpha.
	 */
	private byte[] pixelToBytes(int pixel) {
		byte[] bytes = new byte[3];
		bytes[0] = (byte) (pixel & 0x000000FF);
		bytes[1] = (byte) ((pixel & 0x0000FF00) >> 8);
		bytes[2] = (byte) ((pixel & 0x00FF0000) >> 16);
		return bytes;
	}

	/**
	 * Little-endian two-byte form; 24 becomes 24, 0.
	 */
	private byte[] shortToBytes(short val) {
		byte[] bytes = new byte[2];
		bytes[0] = (byte) (val & 0x00FF);
		bytes[1] = (byte) ((val & 0xFF00) >> 8);
		return bytes;
	}

}
