/*
 * Robolectric tests of PsfProcessor: spectrum multiply and divide in place, quadrant shifting into
 * bytes, magnitude scaling, normalising three channels to a statistics file and writing a 24-bit
 * BMP, and reading 8-bit and 24-bit BMPs bottom-up into Complex grids.
 */
package jp.lorrevan.wajin.gizmorph.imaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.lorrevan.wajin.gizmorph.complex.Complex;

@RunWith(RobolectricTestRunner.class)
public class PsfProcessorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static Complex[][] grid(int size, float real, float imag) {
		Complex[][] g = new Complex[size][size];
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				// Every element differs by row and column, so swapped indices would change the
				// results.
				g[i][j] = new Complex(real + i, imag - j);
			}
		}
		return g;
	}

	@Test
	public void divideSpectraUndoesMultiplySpectraAndSkipsAZeroDivisor() {
		Complex[][] spectrum = grid(2, 1, 2);
		Complex[][] psf = grid(2, 3, -1);
		PsfProcessor.multiplySpectra(spectrum, psf, 2);
		// (1+2i)(3-i) = 3 - i + 6i + 2 = 5 + 5i
		assertEquals(5f, spectrum[0][0].real, 1e-5f);
		assertEquals(5f, spectrum[0][0].imag, 1e-5f);
		// Dividing by the same PSF must restore every element and leave the PSF grid as it was.
		PsfProcessor.divideSpectra(spectrum, psf, 2);
		Complex[][] original = grid(2, 1, 2);
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				assertEquals(original[i][j].real, spectrum[i][j].real, 1e-5f);
				assertEquals(original[i][j].imag, spectrum[i][j].imag, 1e-5f);
			}
		}
		assertEquals(3f, psf[0][0].real, 0f);

		psf[1][1] = new Complex();
		spectrum[1][1] = new Complex(7, 8);
		// A zero PSF element leaves that spectrum element unchanged instead of dividing by zero.
		PsfProcessor.divideSpectra(spectrum, psf, 2);
		assertEquals(7f, spectrum[1][1].real, 0f);
		assertEquals(8f, spectrum[1][1].imag, 0f);
	}

	@Test
	public void shiftToBytesMovesTheQuadrants() {
		Complex[][] values = new Complex[4][4];
		for (Complex[] row : values) {
			java.util.Arrays.setAll(row, i -> new Complex());
		}
		values[0][0].real = 1f;
		values[0][3].real = 0.5f;
		values[3][0].imag = 0.25f;
		values[3][3].real = 2f;
		byte[][] rgb = new byte[4][4];
		PsfProcessor.shiftToBytes(values, rgb, 4);
		// Index i moves to (i + 2) % 4, so [0][0] lands at [2][2] and [3][3] at [1][1]; the bytes
		// fit a scale where 1 maps to 255, larger values clamp and fractions truncate: 0.5 gives
		// 127, and the imaginary 0.25 gives 63.
		assertEquals((byte) 255, rgb[2][2]);
		assertEquals((byte) 127, rgb[2][1]);
		assertEquals((byte) 63, rgb[1][2]);
		assertEquals((byte) 255, rgb[1][1]);
		assertEquals(0, rgb[0][0]);
	}

	@Test
	public void magnitudeToByteScalesByTheMaximum() {
		// |3 + 4i| = 5 over a maximum of 5 gives 255; |-5i| = 5 over 10 gives 127.5, truncated to
		// 127.
		assertEquals((byte) 255, PsfProcessor.magnitudeToByte(new Complex(3, 4), 5f));
		assertEquals((byte) 127, PsfProcessor.magnitudeToByte(new Complex(0, -5), 10f));
		// A magnitude above the maximum clamps to 255, and 0.01 / 5 * 255 = 0.51 truncates to 0.
		assertEquals((byte) 255, PsfProcessor.magnitudeToByte(new Complex(10, 0), 5f));
		assertEquals(0, PsfProcessor.magnitudeToByte(new Complex(0.01f, 0), 5f));
		assertEquals(0, PsfProcessor.magnitudeToByte(new Complex(), 0f));
	}

	private File shakeFiles(String... lines) throws IOException {
		File dir = folder.newFolder();
		// Only 54 zero bytes; the output length below shows combineWithShake writes 54 bytes ahead
		// of the pixels.
		Files.write(new File(dir, "photo.bmp").toPath(), new byte[54]);
		try (FileWriter writer = new FileWriter(new File(dir, "photo.txt"))) {
			for (String line : lines) {
				// The six lines are the target means of the three byte arrays in argument order,
				// then their target deviations, as the test below reads them.
				writer.write(line + "\n");
			}
		}
		return dir;
	}

	@Test
	public void combineWithShakeNormalisesToTheShakeFile() throws IOException {
		// Mean 100 and deviation 20: per 16 pixels, five pairs of 90 and 110 and three of 70 and 130.
		int[] pattern = { 90, 110, 90, 110, 90, 110, 90, 110, 90, 110, 70, 130, 70, 130, 70, 130 };
		byte[][] red = new byte[512][512];
		byte[][] green = new byte[512][512];
		byte[][] blue = new byte[512][512];
		for (int i = 0; i < 512; i++) {
			for (int j = 0; j < 512; j++) {
				red[i][j] = (byte) pattern[j % 16];
				green[i][j] = (byte) pattern[j % 16];
				blue[i][j] = (byte) 50;
			}
		}
		File dir = shakeFiles("128", "10", "7", "40", "20", "30");
		File target = new File(dir, "out");
		// Source and shake directories are both dir; the output folder out does not exist yet, so
		// the call must create it.
		PsfProcessor.combineWithShake(red, green, blue, dir.getPath(), target.getPath(), dir.getPath(), "photo.bmp");

		// v' = (v - 100) * 40 / 20 + 128, rounded: 110 gives 148, 130 gives 188, 70 gives 68.
		assertEquals(148, red[0][1] & 0xFF);
		assertEquals(188, red[5][11] & 0xFF);
		assertEquals(68, red[5][10] & 0xFF);
		// Green's targets push 70 below 0 and clamp it: (70 - 100) * 20 / 20 + 10 = -20.
		assertEquals(0, green[0][10] & 0xFF);
		// (110 - 100) * 20 / 20 + 10 = 20.
		assertEquals(20, green[0][1] & 0xFF);
		// A flat channel has deviation 0 and becomes 0.
		assertEquals(0, blue[3][3]);

		byte[] written = Files.readAllBytes(new File(target, "photo.bmp").toPath());
		// 54 header bytes and no padding, as 512 * 3 bytes a row is a multiple of 4.
		assertEquals(54 + 512 * 512 * 3, written.length);
		// The first row written is row 511, red then green then blue.
		assertArrayEquals(new byte[] { (byte) 148, 20, 0 }, new byte[] { written[54 + 3], written[54 + 4], written[54 + 5] });
	}

	@Test
	public void combineWithShakeFailsOnAShakeFileWithAMissingLine() throws IOException {
		File dir = shakeFiles("128", "128", "128", "40", "40");
		try {
			PsfProcessor.combineWithShake(new byte[512][512], new byte[512][512], new byte[512][512], dir.getPath(), dir.getPath() + "/out", dir.getPath(), "photo.bmp");
			fail("a missing line must reach the caller");
		} catch (NullPointerException expected) {
		}
		assertEquals(false, new File(dir, "out/photo.bmp").exists());
	}

	@Test
	public void readPsfImageReadsRowsBottomUp() throws IOException {
		File dir = folder.newFolder();
		// 8-bit layout: 1078 bytes of header and palette, then one byte a pixel; the header is all
		// zeros, so the reader takes pixels from offset 1078 whatever the header says.
		byte[] bmp = new byte[1078 + 512 * 512];
		bmp[1078] = 9;
		bmp[1078 + 511] = 8;
		bmp[1078 + 512] = 7;
		bmp[bmp.length - 1] = (byte) 200;
		Files.write(new File(dir, "PsfImage.bmp").toPath(), bmp);
		Complex[][] image = new Complex[512][512];
		assertEquals(true, PsfProcessor.readPsfImage(dir.getPath(), "PsfImage.bmp", image));
		// The file's first row fills grid row 511, its second row 510, and its last byte lands at
		// [0][511]; imaginary parts are 0.
		assertEquals(9f, image[511][0].real, 0f);
		assertEquals(8f, image[511][511].real, 0f);
		assertEquals(7f, image[510][0].real, 0f);
		assertEquals(200f, image[0][511].real, 0f);
		assertEquals(0f, image[0][0].imag, 0f);

		assertEquals(false, PsfProcessor.readPsfImage(dir.getPath(), "missing.bmp", image));
	}

	@Test
	public void readColorImageReadsRowsBottomUpInFileByteOrder() throws IOException {
		File dir = folder.newFolder();
		// 24-bit layout: 54 header bytes, then 3 bytes a pixel and 1536 a row, needing no padding.
		byte[] bmp = new byte[54 + 512 * 512 * 3];
		bmp[54] = 1;
		bmp[55] = 2;
		bmp[56] = 3;
		bmp[54 + 512 * 3] = 4;
		bmp[bmp.length - 1] = (byte) 250;
		try (RandomAccessFile file = new RandomAccessFile(new File(dir, "photo.bmp"), "rw")) {
			file.write(bmp);
		}
		Complex[][] first = new Complex[512][512];
		Complex[][] second = new Complex[512][512];
		Complex[][] third = new Complex[512][512];
		// The three grids take each pixel's bytes in file order; byte 54 + 1536 starts the file's
		// second row, grid row 510.
		assertEquals(true, PsfProcessor.readColorImage(dir.getPath(), "photo.bmp", first, second, third));
		assertEquals(1f, first[511][0].real, 0f);
		assertEquals(2f, second[511][0].real, 0f);
		assertEquals(3f, third[511][0].real, 0f);
		assertEquals(4f, first[510][0].real, 0f);
		assertEquals(250f, third[0][511].real, 0f);
	}
}
