/*
 * Processes 512 by 512 images as grids of Complex values for frequency-domain work. The readers
 * fill caller-allocated arrays from BMP files, putting each byte in real with imag 0. forwardFft
 * and inverseFft transform a grid in place, and multiplySpectra and divideSpectra combine it cell
 * by cell with a PSF spectrum. The shift methods turn magnitudes back into bytes while swapping
 * quadrants, and the writers emit a 24-bit BMP whose header is copied from the source file. State
 * is shared only through the caller's arrays, which are overwritten in place, and file rows run
 * bottom-up when reading and writing.
 */
package jp.lorrevan.wajin.gizmorph.imaging;

import android.util.Log;

import jp.lorrevan.wajin.gizmorph.complex.Complex;
import jp.lorrevan.wajin.gizmorph.complex.Direction;
import jp.lorrevan.wajin.gizmorph.complex.FourierTransform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PsfProcessor {
	
	private static final String LOG_TAG = "PSF Processing";
	/**
	 * The readers, writers and maxMagnitude assume arrays of at least this size on each side; the
	 * loops starting at 511 use IMAGE_SIZE - 1.
	 */
	public static final int IMAGE_SIZE = 512;
	
	/**
	 * Fills image from a grayscale BMP with one byte per pixel; any exception, such as a missing
	 * file, is printed and turns into false.
	 */
	public static boolean readPsfImage(String fileDirectory, String fileName, Complex[][] image) {

		try {

			Log.d("psf image read start", "" + System.currentTimeMillis());

			File file = new File(fileDirectory, fileName);

			RandomAccessFile rafFile = new RandomAccessFile(file, "r");

			// skip the 8-bit BMP header and palette
			rafFile.seek(1078);

			// One byte per pixel and no row padding, since a 512-byte row is already a multiple of
			// 4.
			byte[] imageRgbBytes = new byte[IMAGE_SIZE * IMAGE_SIZE];

			rafFile.read(imageRgbBytes);

			int index = 0;

			// The file's first row is the image's bottom row, so i counts down from 511 while j
			// runs left to right.
			for (int i = 511; i >= 0; i--) {
				for (int j = 0; j < IMAGE_SIZE; j++) {
					image[i][j] = new Complex();
					// & 0xFF reads the signed byte as unsigned, so a stored -1 becomes 255.
					image[i][j].real = imageRgbBytes[index++] & 0xFF;
					image[i][j].imag = 0;
				}
			}
			rafFile.close();

			Log.d("psf image read stop", "" + System.currentTimeMillis());

			return true;

		} catch (Exception e) {

			e.printStackTrace();
			return false;

		}

	}

	/**
	 * Splits a 24-bit BMP into three grids: each triplet's first byte goes to red, the second to
	 * green and the third to blue. writeColorImage writes them back in the same order, so each
	 * byte returns to its position.
	 */
	public static boolean readColorImage(String fileDirectory, String fileName, Complex[][] red, Complex[][] green, Complex[][] blue) {

		try {

			Log.d("color image read start", "" + System.currentTimeMillis());

			File file = new File(fileDirectory, fileName);

			RandomAccessFile rafFile = new RandomAccessFile(file, "r");

			// skip the 24-bit BMP header
			rafFile.seek(54);

			// 512 pixels times 3 bytes is 1536 per row, a multiple of 4, so rows carry no padding.
			byte[] imageRgbBytes = new byte[IMAGE_SIZE * IMAGE_SIZE * 3];

			rafFile.read(imageRgbBytes);

			int index = 0;

			for (int i = 511; i >= 0; i--) {
				for (int j = 0; j < IMAGE_SIZE; j++) {
					red[i][j] = new Complex();
					red[i][j].real = imageRgbBytes[index++] & 0xFF;
					red[i][j].imag = 0;
					green[i][j] = new Complex();
					green[i][j].real = imageRgbBytes[index++] & 0xFF;
					green[i][j].imag = 0;
					blue[i][j] = new Complex();
					blue[i][j].real = imageRgbBytes[index++] & 0xFF;
					blue[i][j].imag = 0;
				}
			}
			rafFile.close();
			Log.d("color image read start", "" + System.currentTimeMillis());

			return true;

		} catch (Exception e) {

			e.printStackTrace();
			return false;

		}

	}

	/**
	 * Transforms image in place through FourierTransform.fft2d; the result is always true because
	 * nothing here reports failure.
	 */
	public static boolean forwardFft(Complex[][] image) {

		Log.d("forward fft start", "" + System.currentTimeMillis());

		FourierTransform.fft2d(image, Direction.Forward);

		Log.d("forward fft stop", "" + System.currentTimeMillis());

		return true;
	}

	/**
	 * Replaces each complex cell with its product by the matching psf cell, (a+bi)(c+di) = (ac-bd)
	 * + (ad+bc)i; 1+2i times 3+4i gives -5+10i. psf is only read, and both arrays need at least
	 * dimension by dimension cells.
	 */
	public static void multiplySpectra(Complex[][] complex, Complex[][] psf, int dimension) {

		for (int i = 0; i < dimension; i++) {
			for (int j = 0; j < dimension; j++) {
				float psfReal = psf[i][j].real;
				float psfImag = psf[i][j].imag;
				float realTerm1 = complex[i][j].real * psfReal;
				float realTerm2 = complex[i][j].imag * psfImag;
				float imagTerm1 = complex[i][j].real * psfImag;
				float imagTerm2 = complex[i][j].imag * psfReal;
				float mulReal = realTerm1 - realTerm2;
				float mulImag = imagTerm1 + imagTerm2;
				complex[i][j].real = mulReal;
				complex[i][j].imag = mulImag;
			}
		}

	}

	/**
	 * Divides each complex cell by the matching psf cell as (a+bi)(c-di)/(c²+d²), undoing
	 * multiplySpectra. For -5+10i over 3+4i the divisor is 25, real is (-15+40)/25 = 1 and imag is
	 * (30+20)/25 = 2, which gives back 1+2i.
	 */
	public static void divideSpectra(Complex[][] complex, Complex[][] psf, int dimension) {

		Log.d("reshake start", "" + System.currentTimeMillis());

		for (int i = 0; i < dimension; i++) {
			for (int j = 0; j < dimension; j++) {
				float psfReal = psf[i][j].real;
				float psfImag = psf[i][j].imag;
				float divReal1 = psfReal * psfReal;
				float divReal2 = psfImag * psfImag;
				// divReal is the squared magnitude of the psf cell, so it is never negative.
				float divReal = divReal1 + divReal2;
				float mulReal1 = complex[i][j].real * psfReal;
				float mulReal2 = complex[i][j].imag * psfImag;
				float divImag1 = complex[i][j].imag * psfReal;
				float divImag2 = complex[i][j].real * psfImag;
				float mulReal = mulReal1 + mulReal2;
				float mulImag = divImag1 - divImag2;
				// values with a zero divisor are left unchanged
				if (Math.abs(divReal) != 0) {
					complex[i][j].real = mulReal / divReal;
					complex[i][j].imag = mulImag / divReal;
				}
			}
		}
		
		Log.d("reshake stop", "" + System.currentTimeMillis());
		
	}

	/**
	 * Mirror of forwardFft using Direction.Backward, also in place and always returning true.
	 */
	public static boolean inverseFft(Complex[][] complex) {

		Log.d("inverse fft start", "" + System.currentTimeMillis());

		FourierTransform.fft2d(complex, Direction.Backward);

		Log.d("inverse fft stop", "" + System.currentTimeMillis());

		return true;
	}

	/**
	 * Scans only the fixed IMAGE_SIZE square, whatever the array's size; because it starts from 0,
	 * an all-zero grid yields 0.
	 */
	public static float maxMagnitude(Complex[][] complex) {

		float max = 0;

		for (int row = 0; row < IMAGE_SIZE; row++) {
			for (int col = 0; col < IMAGE_SIZE; col++) {
				float absVal = Math.abs(complex[row][col].abs());
				if (absVal > max) {
					max = absVal;
				}
			}
		}

		return max;
	}

	public static byte magnitudeToByte(Complex val, float max) {

		// Scales the magnitude relative to max into 0..255: abs 0.5 with max 2 gives 63.75, which
		// the last branch truncates to 63. With max 0, a nonzero value gives Infinity and clamps
		// to 0xFF, while 0/0 gives NaN, fails both tests and casts to 0.
		float floatValue = Math.abs(val.abs() / max) * 255;

		if (floatValue > 255) {
			return (byte) 0xFF;
		} else if (floatValue < 1.0f) {
			return 0;
		} else {
			// Values from 128 to 255 come out as negative bytes with the same bits;
			// combineWithShake masks them back with & 0xFF.
			return (byte) ((int) floatValue);
		}

	}

	/**
	 * Like magnitudeToByte but without a reference maximum, so abs() is read on a 0..1 scale: 0.4
	 * gives 102, and 1.0 or more gives 255.
	 */
	public static byte valueToByte(Complex val) {
		float floatValue = val.abs() * 255;
		if (floatValue > 255) {
			return (byte) 0xFF;
		} else if (floatValue < 1.0f) {
			return 0;
		} else {
			return (byte) ((int) floatValue);
		}
	}

	// swaps the quadrants so that the zero frequency ends up in the center
	public static boolean shiftToBytesScaled(Complex[][] complex, byte[][] rgb,
			int dimension, float maxA) {

		// With an even dimension the four loops write every rgb cell exactly once. For 512, half
		// is 256: complex[0][0] lands at rgb[256][256] and complex[256][0] at rgb[0][256].
		int half = dimension / 2;

		for (int row = 0; row < half; row++) {
			for (int col = 0; col < half; col++) {
				rgb[half + row][half + col] = magnitudeToByte(complex[row][col], maxA);
			}
		}

		for (int row = half; row < dimension; row++) {
			for (int col = 0; col < half; col++) {
				rgb[row - half][col + half] = magnitudeToByte(complex[row][col], maxA);
			}
		}

		for (int row = 0; row < half; row++) {
			for (int col = half; col < dimension; col++) {
				rgb[row + half][col - half] = magnitudeToByte(complex[row][col], maxA);
			}
		}

		for (int row = half; row < dimension; row++) {
			for (int col = half; col < dimension; col++) {
				rgb[row - half][col - half] = magnitudeToByte(complex[row][col], maxA);
			}
		}

		return true;
	}

	// swaps the quadrants so that the zero frequency ends up in the center
	public static boolean shiftToBytes(Complex[][] complex, byte[][] rgb, int dimension) {

		Log.d("space change start", "" + System.currentTimeMillis());
		
		// Same quadrant swap as shiftToBytesScaled, but through valueToByte, so magnitudes are
		// taken on a 0..1 scale.
		int half = dimension / 2;

		for (int row = 0; row < half; row++) {
			for (int col = 0; col < half; col++) {
				rgb[half + row][half + col] = valueToByte(complex[row][col]);
			}
		}

		for (int row = half; row < dimension; row++) {
			for (int col = 0; col < half; col++) {
				rgb[row - half][col + half] = valueToByte(complex[row][col]);
			}
		}

		for (int row = 0; row < half; row++) {
			for (int col = half; col < dimension; col++) {
				rgb[row + half][col - half] = valueToByte(complex[row][col]);
			}
		}

		for (int row = half; row < dimension; row++) {
			for (int col = half; col < dimension; col++) {
				rgb[row - half][col - half] = valueToByte(complex[row][col]);
			}
		}

		Log.d("space change stop", "" + System.currentTimeMillis());
		
		return true;
	}

	/**
	 * Writes three byte planes as a 24-bit BMP named fileName in targetDirectory. The first 54
	 * bytes of the same-named source file become the header, so the source must be a 512 by 512
	 * 24-bit BMP for the header to fit the data.
	 */
	public static boolean writeColorImage(byte[][] red, byte[][] green,
			byte[][] blue, String sourceDirectory, String targetDirectory,
			String fileName) {

		try {

			File sourceFile = new File(sourceDirectory, fileName);

			File dirFile = new File(targetDirectory);

			if (!dirFile.exists()) {
				// mkdir creates only the last path level; if that fails, opening the target below
				// throws FileNotFoundException and the method returns false.
				dirFile.mkdir();
			}

			File targetFile = new File(targetDirectory, fileName);

			RandomAccessFile srcFile = new RandomAccessFile(sourceFile, "r");

			RandomAccessFile tarFile = new RandomAccessFile(targetFile, "rw");

			// copy the BMP header of the source image
			byte[] headerBytes = new byte[54];

			srcFile.read(headerBytes);

			tarFile.write(headerBytes);

			byte[] imageRgbBytes = new byte[IMAGE_SIZE * IMAGE_SIZE * 3];

			int index = 0;

			// Uses the same bottom-up row order and channel order as readColorImage, so the file
			// layout matches what was read.
			for (int i = 511; i >= 0; i--) {
				for (int j = 0; j < IMAGE_SIZE; j++) {
					imageRgbBytes[index++] = red[i][j];
					imageRgbBytes[index++] = green[i][j];
					imageRgbBytes[index++] = blue[i][j];
				}
			}

			tarFile.write(imageRgbBytes);

			srcFile.close();
			tarFile.close();

			return true;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Matches each channel's mean and standard deviation to targets read from a text file, then
	 * writes the planes the same way as writeColorImage. The arrays are overwritten before the
	 * source and target files are opened, so a later failure still leaves the caller with changed
	 * planes.
	 */
	public static boolean combineWithShake(byte[][] red, byte[][] green,
			byte[][] blue, String sourceDirectory, String targetDirectory,
			String shakeDirectory, String fileName) {

		try {

			double sumRed = 0.0f;
			double sumRedSq = 0.0f;
			double meanRedSq = 0.0f;
			double meanRed = 0.0f;
			double varRed = 0.0f;
			double deviationRed = 0.0f;

			double sumGreen = 0.0f;
			double sumGreenSq = 0.0f;
			double meanGreenSq = 0.0f;
			double meanGreen = 0.0f;
			double varGreen = 0.0f;
			double deviationGreen = 0.0f;

			double sumBlue = 0.0f;
			double sumBlueSq = 0.0f;
			double meanBlueSq = 0.0f;
			double meanBlue = 0.0f;
			double varBlue = 0.0f;
			double deviationBlue = 0.0f;

			for (int i = 0; i < IMAGE_SIZE; i++) {
				for (int j = 0; j < IMAGE_SIZE; j++) {
					sumRed += red[i][j] & 0xFF;
					sumRedSq += (red[i][j] & 0xFF) * (red[i][j] & 0xFF);
					sumGreen += green[i][j] & 0xFF;
					sumGreenSq += (green[i][j] & 0xFF) * (green[i][j] & 0xFF);
					sumBlue += blue[i][j] & 0xFF;
					sumBlueSq += (blue[i][j] & 0xFF) * (blue[i][j] & 0xFF);
				}
			}

			meanRed = sumRed / (IMAGE_SIZE * IMAGE_SIZE);
			meanRedSq = sumRedSq / (IMAGE_SIZE * IMAGE_SIZE);
			// Population variance as E[x²] - E[x]²; the sums are doubles, so adding 262144 squared
			// bytes cannot overflow.
			varRed = meanRedSq - (meanRed * meanRed);
			deviationRed = Math.sqrt(varRed);

			meanGreen = sumGreen / (IMAGE_SIZE * IMAGE_SIZE);
			meanGreenSq = sumGreenSq / (IMAGE_SIZE * IMAGE_SIZE);
			varGreen = meanGreenSq - (meanGreen * meanGreen);
			deviationGreen = Math.sqrt(varGreen);

			meanBlue = sumBlue / (IMAGE_SIZE * IMAGE_SIZE);
			meanBlueSq = sumBlueSq / (IMAGE_SIZE * IMAGE_SIZE);
			varBlue = meanBlueSq - (meanBlue * meanBlue);
			deviationBlue = Math.sqrt(varBlue);

			// A fileName without a dot is its own basename.
			int dotPos = fileName.lastIndexOf(".");

			File shakeFile = new File(shakeDirectory, (dotPos < 0 ? fileName : fileName.substring(0,
					dotPos)) + ".txt");

			FileReader reader = new FileReader(shakeFile);
			BufferedReader buffer = new BufferedReader(reader);

			// the shake file holds the target means, then the target deviations
			String targetMeanRedStr = buffer.readLine();
			String targetMeanGreenStr = buffer.readLine();
			String targetMeanBlueStr = buffer.readLine();
			String targetDeviationRedStr = buffer.readLine();
			String targetDeviationGreenStr = buffer.readLine();
			String targetDeviationBlueStr = buffer.readLine();

			buffer.close();

			Log.d("values from shake file", targetMeanRedStr + " " + targetMeanGreenStr + "  "
					+ targetMeanBlueStr + "   " + targetDeviationRedStr + "  " + targetDeviationGreenStr + "  "
					+ targetDeviationBlueStr);

			// A missing line yields null, and a non-numeric line yields bad text; either way
			// parseDouble throws an unchecked exception that is not caught here, so it reaches the
			// caller instead of returning false.
			double targetMeanRed = Double.parseDouble(targetMeanRedStr);
			double targetMeanGreen = Double.parseDouble(targetMeanGreenStr);
			double targetMeanBlue = Double.parseDouble(targetMeanBlueStr);
			double targetDeviationRed = Double.parseDouble(targetDeviationRedStr);
			double targetDeviationGreen = Double.parseDouble(targetDeviationGreenStr);
			double targetDeviationBlue = Double.parseDouble(targetDeviationBlueStr);

			for (int i = 0; i < IMAGE_SIZE; i++) {
				for (int j = 0; j < IMAGE_SIZE; j++) {
					// A linear remap plus 0.5, so the int cast rounds non-negative results. With
					// value 100, mean 80, deviation 10, target deviation 20 and target mean 128,
					// the result is 40 + 128 + 0.5, stored as 168. A channel with deviation 0
					// gives 0/0 = NaN, which casts to 0.
					double afterNorm = (((red[i][j] & 0xFF) - meanRed) * targetDeviationRed)
							/ deviationRed + targetMeanRed + 0.5;
					int redInt = (int) (afterNorm);
					if (redInt < 0) {
						redInt = 0;
					}
					if (redInt > 255) {
						redInt = 255;
					}
					red[i][j] = (byte) redInt;

					afterNorm = (((green[i][j] & 0xFF) - meanGreen) * targetDeviationGreen)
							/ deviationGreen + targetMeanGreen + 0.5;
					int greenInt = (int) (afterNorm);
					if (greenInt < 0) {
						greenInt = 0;
					}
					if (greenInt > 255) {
						greenInt = 255;
					}
					green[i][j] = (byte) greenInt;

					afterNorm = (((blue[i][j] & 0xFF) - meanBlue) * targetDeviationBlue)
							/ deviationBlue + targetMeanBlue + 0.5;
					int blueInt = (int) (afterNorm);
					if (blueInt < 0) {
						blueInt = 0;
					}
					if (blueInt > 255) {
						blueInt = 255;
					}
					blue[i][j] = (byte) blueInt;
				}
			}

			Log.d("combine start", "" + System.currentTimeMillis());

			File sourceFile = new File(sourceDirectory, fileName);

			File dirFile = new File(targetDirectory);

			if (!dirFile.exists()) {
				dirFile.mkdir();
			}

			File targetFile = new File(targetDirectory, fileName);

			RandomAccessFile srcFile = new RandomAccessFile(sourceFile, "r");

			RandomAccessFile tarFile = new RandomAccessFile(targetFile, "rw");

			// copy the BMP header of the source image
			byte[] headerBytes = new byte[54];

			// Only the 54 header bytes are copied, the same count readColorImage skips.
			srcFile.read(headerBytes);

			tarFile.write(headerBytes);

			byte[] imageRgbBytes = new byte[IMAGE_SIZE * IMAGE_SIZE * 3];

			int index = 0;

			for (int i = 511; i >= 0; i--) {
				for (int j = 0; j < IMAGE_SIZE; j++) {
					imageRgbBytes[index++] = red[i][j];
					imageRgbBytes[index++] = green[i][j];
					imageRgbBytes[index++] = blue[i][j];
				}
			}

			tarFile.write(imageRgbBytes);

			srcFile.close();
			tarFile.close();

			Log.d("combine stop", "" + System.currentTimeMillis());

			return true;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

}
