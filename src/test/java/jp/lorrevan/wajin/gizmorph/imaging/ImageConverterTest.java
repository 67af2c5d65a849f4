package jp.lorrevan.wajin.gizmorph.imaging;

import static org.junit.Assert.assertEquals;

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

		ImageConverter.convertToBmp(source.getPath(), target.getPath(), "photo.png");
		File bmp = new File(target, "photo.bmp");
		assertEquals(54 + 8 * 4 * 3, bmp.length());
		BmpWriterTest.assertSamePixels(photo, BitmapFactory.decodeFile(bmp.getPath()));

		ImageConverter.resizeToJpg(target.getPath(), source.getPath(), "photo.bmp", 6, 10);
		Bitmap jpg = BitmapFactory.decodeFile(new File(source, "photo.jpg").getPath());
		assertEquals(6, jpg.getWidth());
		assertEquals(10, jpg.getHeight());
	}
}
