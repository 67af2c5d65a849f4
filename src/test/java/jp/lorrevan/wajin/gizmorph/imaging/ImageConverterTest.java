/*
 * Robolectric tests that ImageConverter turns a photo into a BMP of the same base name and a BMP
 * into a JPEG of a requested size, including a name with no extension, and closes the JPEG it
 * writes.
 */
package jp.lorrevan.wajin.gizmorph.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageConverterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void photoBecomesBmpAndBmpBecomesResizedJpg() throws IOException {
		File source = folder.newFolder("in");
		File target = folder.newFolder("out");
		Bitmap photo = BmpWriterTest.pattern(8, 4);
		try (FileOutputStream out = new FileOutputStream(new File(source, "photo.png"))) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// Reads in/photo.png and writes out/photo.bmp, keeping the base name and swapping the
		// extension.
		ImageConverter.convertToBmp(source.getPath(), target.getPath(), "photo.png");
		File bmp = new File(target, "photo.bmp");
		// 54 header bytes plus 4 rows of 8 * 3 = 24 bytes, needing no padding.
		assertEquals(54 + 8 * 4 * 3, bmp.length());
		BmpWriterTest.assertSamePixels(photo, BitmapFactory.decodeFile(bmp.getPath()));

		// 6x10 from an 8x4 bitmap changes both sizes and the aspect ratio, so the JPEG must take
		// exactly the requested size.
		ImageConverter.resizeToJpg(target.getPath(), source.getPath(), "photo.bmp", 6, 10);
		File jpgFile = new File(source, "photo.jpg");
		Bitmap jpg = BitmapFactory.decodeFile(jpgFile.getPath());
		assertEquals(6, jpg.getWidth());
		assertEquals(10, jpg.getHeight());
		// No file descriptor of this process is left open on the JPEG.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(jpgFile.getCanonicalPath(), fd.getCanonicalPath());
		}
	}

	@Test
	public void aFileNameWithoutExtensionIsItsOwnBasename() throws IOException {
		File source = folder.newFolder("in");
		try (FileOutputStream out = new FileOutputStream(new File(source, "photo"))) {
			BmpWriterTest.pattern(8, 4).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// With no extension the whole name is the base, so the BMP is photo.bmp beside the source.
		assertTrue(ImageConverter.convertToBmp(source.getPath(), source.getPath(), "photo"));
		assertEquals(54 + 8 * 4 * 3, new File(source, "photo.bmp").length());
		assertTrue(ImageConverter.resizeToJpg(source.getPath(), source.getPath(), "photo", 6, 10));
		assertEquals(6, BitmapFactory.decodeFile(new File(source, "photo.jpg").getPath()).getWidth());
	}
}
