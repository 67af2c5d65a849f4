/*
 * Robolectric tests that saveAsBmp writes a 24-bit BMP that BitmapFactory decodes to the same
 * pixels, pads rows to 4 bytes, and returns false for a null bitmap, a null path or a missing
 * folder. pattern and assertSamePixels also serve ImageConverterTest.
 */
package jp.lorrevan.wajin.gizmorph.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BmpWriterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static Bitmap pattern(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				bitmap.setPixel(x, y, Color.rgb(x * 40, y * 60, 200 - x * 10 - y * 20));
			}
		}
		return bitmap;
	}

	static void assertSamePixels(Bitmap expected, Bitmap actual) {
		assertEquals(expected.getWidth(), actual.getWidth());
		assertEquals(expected.getHeight(), actual.getHeight());
		for (int y = 0; y < expected.getHeight(); y++) {
			for (int x = 0; x < expected.getWidth(); x++) {
				// Compared as hex strings so a failure shows alpha and each channel.
				assertEquals("pixel " + x + "," + y, Integer.toHexString(expected.getPixel(x, y)), Integer.toHexString(actual.getPixel(x, y)));
			}
		}
	}

	@Test
	public void bitmapRoundTripsThroughBitmapFactory() throws IOException {
		Bitmap bitmap = pattern(4, 3);
		File file = new File(folder.getRoot(), "round.bmp");
		assertTrue(new BmpWriter().saveAsBmp(bitmap, file.getPath()));
		// 54 header bytes plus 3 rows of 4 * 3 = 12 bytes, already a multiple of 4, so no padding.
		assertEquals(54 + 4 * 3 * 3, file.length());
		assertSamePixels(bitmap, BitmapFactory.decodeFile(file.getPath()));
	}

	@Test
	public void rowsOfAWidthOffAMultipleOf4ArePaddedTo4Bytes() throws IOException {
		Bitmap bitmap = pattern(5, 3);
		File file = new File(folder.getRoot(), "padded.bmp");
		assertTrue(new BmpWriter().saveAsBmp(bitmap, file.getPath()));
		// 15 bytes of pixels and 1 of padding a row
		ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(54 + 16 * 3, file.length());
		// Offset 2 holds the total file size and offset 34 the pixel data size, padding included.
		assertEquals(file.length(), header.getInt(2));
		assertEquals(16 * 3, header.getInt(34));
		assertSamePixels(bitmap, BitmapFactory.decodeFile(file.getPath()));
	}

	@Test
	public void nullBitmapPathOrFolderWritesNothing() {
		String path = new File(folder.getRoot(), "none.bmp").getPath();
		assertFalse(new BmpWriter().saveAsBmp(null, path));
		assertFalse(new BmpWriter().saveAsBmp(pattern(4, 1), null));
		// A missing parent folder must make the call return false.
		assertFalse(new BmpWriter().saveAsBmp(pattern(4, 1), folder.getRoot().getPath() + "/missing/none.bmp"));
		// The null-bitmap call left nothing at path.
		assertFalse(new File(path).exists());
	}
}
