/*
 * Robolectric tests that run the reshake end to end on files in a temporary folder: input blurs a
 * sharp image with a cross-shaped PSF, then writes the blurred photo, the sharp image's statistics
 * and the PSF BMP. They check the shown size, that the written BMP is over four times closer to
 * the sharp image than the photo, that doReshake writes the same bytes, and the extensionless and
 * missing-photo cases.
 */
package jp.lorrevan.wajin.gizmorph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.Reference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GizMorphActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A sharp 512x512 image of blocks and stripes: channel 0 red, 1 green, 2 blue. */
	private static int sharp(int x, int y, int channel) {
		// Wraps coordinates into 0..511, so the blur in input reads across edges: x = -1 reads
		// column 511.
		x = (x + 512) % 512;
		y = (y + 512) % 512;
		// Red is a 32-pixel checkerboard of 40 and 200, green repeats 20, 100, 180 every 8
		// columns, and blue runs in diagonal bands 16 wide of 30 and 230; at (40, 0) red is (1 +
		// 0) % 2 * 160 + 40 = 200.
		return channel == 0 ? (x / 32 + y / 32) % 2 * 160 + 40 : channel == 1 ? x / 8 % 3 * 80 + 20 : (x + y) / 16 % 2 * 200 + 30;
	}

	/** Sum over every channel of every pixel of |bitmap - sharp|. */
	private static long distanceToSharp(Bitmap bitmap) {
		long sum = 0;
		for (int y = 0; y < 512; y++) {
			for (int x = 0; x < 512; x++) {
				int pixel = bitmap.getPixel(x, y);
				sum += Math.abs(Color.red(pixel) - sharp(x, y, 0)) + Math.abs(Color.green(pixel) - sharp(x, y, 1)) + Math.abs(Color.blue(pixel) - sharp(x, y, 2));
			}
		}
		return sum;
	}

	/**
	 * Writes the sharp image blurred by the PSF (255 at the centre, 32 at each of its four
	 * neighbours) as in/photo.png with its photo.txt, and the PSF as psf/PsfImage.bmp; returns the
	 * extras for the photo of that name.
	 */
	private Intent input(String photoName) throws IOException {
		File base = folder.getRoot();
		Bitmap blurred = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		int[] rgb = new int[3];
		double[] sum = new double[3];
		double[] sumSq = new double[3];
		for (int y = 0; y < 512; y++) {
			for (int x = 0; x < 512; x++) {
				for (int c = 0; c < 3; c++) {
					int centre = sharp(x, y, c);
					int around = sharp(x - 1, y, c) + sharp(x + 1, y, c) + sharp(x, y - 1, c) + sharp(x, y + 1, c);
					// The weights 255 and four 32s sum to 383, so a flat area keeps its value: a
					// pixel and neighbours all 200 give (51000 + 25600) / 383 = 200.
					rgb[c] = Math.round((255f * centre + 32f * around) / 383f);
					sum[c] += centre;
					sumSq[c] += centre * centre;
				}
				blurred.setPixel(x, y, Color.rgb(rgb[0], rgb[1], rgb[2]));
			}
		}
		File in = new File(base, "in");
		in.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(in, "photo.png"))) {
			blurred.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// readColorImage reads the BMP's bytes in the order blue, green, red.
		try (PrintWriter txt = new PrintWriter(new File(in, "photo.txt"))) {
			for (int c = 2; c >= 0; c--) {
				// Three means first, then three deviations, each in that blue, green, red order.
				txt.println(sum[c] / (512 * 512));
			}
			for (int c = 2; c >= 0; c--) {
				// Population deviation, sqrt(mean of squares - square of mean): red's equal parts
				// of 40 and 200 give mean 120 and sqrt(20800 - 14400) = 80.
				txt.println(Math.sqrt(sumSq[c] / (512 * 512) - Math.pow(sum[c] / (512 * 512), 2)));
			}
		}

		// 1078 = 14-byte file header + 40-byte info header + 256 palette entries of 4 bytes,
		// followed by one byte per pixel.
		ByteBuffer psf = ByteBuffer.allocate(1078 + 512 * 512).order(ByteOrder.LITTLE_ENDIAN);
		psf.put((byte) 'B').put((byte) 'M').putInt(psf.capacity()).putInt(0).putInt(1078);
		// Positive height 512 means rows run bottom-up; then 1 plane, 8 bits per pixel, no
		// compression and 256 palette colors.
		psf.putInt(40).putInt(512).putInt(512).putShort((short) 1).putShort((short) 8).putInt(0).putInt(512 * 512).putInt(0).putInt(0).putInt(256).putInt(0);
		for (int i = 0; i < 256; i++) {
			psf.putInt(i * 0x010101);
		}
		// Rows are stored bottom-up, so the centre row 256 is the file's row 255.
		int centre = 1078 + 255 * 512 + 256;
		// All other PSF pixels stay 0, so the PSF is the same cross, with the same weights, that
		// input blurred the photo with.
		psf.put(centre, (byte) 255);
		for (int offset : new int[] { -1, 1, -512, 512 }) {
			psf.put(centre + offset, (byte) 32);
		}
		File psfDir = new File(base, "psf");
		psfDir.mkdirs();
		Files.write(new File(psfDir, "PsfImage.bmp").toPath(), psf.array());

		return new Intent().putExtra(GizMorphActivity.EXTRA_SRC_FILE_PATH, new File(in, photoName).getPath())
				.putExtra(GizMorphActivity.EXTRA_SAVE_DIR_PATH, new File(base, "save/dir").getPath())
				.putExtra(GizMorphActivity.EXTRA_PSF_DIR, psfDir.getPath());
	}

	@Test
	public void activityShowsTheReshakenPhotoAndDoReshakeWritesTheSameBmp() throws Exception {
		// A 300x200 size, unlike the 512 defaults, shows that the activity's bitmap follows the
		// extras.
		Intent extras = input("photo.png").putExtra(GizMorphActivity.EXTRA_JPG_WIDTH, 300).putExtra(GizMorphActivity.EXTRA_JPG_HEIGHT, 200);
		File reshaken = new File(folder.getRoot(), "reshake_images/photo.bmp");
		Bitmap shown = GizMorphStart.start(extras);
		byte[] threaded = Files.readAllBytes(reshaken.toPath());
		assertEquals(300, shown.getWidth());
		assertEquals(200, shown.getHeight());
		long blurredDistance = distanceToSharp(BitmapFactory.decodeFile(extras.getStringExtra(GizMorphActivity.EXTRA_SRC_FILE_PATH)));
		long reshakenDistance = distanceToSharp(BitmapFactory.decodeByteArray(threaded, 0, threaded.length));
		// The reshake must bring the summed channel error against the sharp image below a quarter
		// of the blurred photo's.
		assertTrue(reshakenDistance + " against " + blurredDistance, reshakenDistance * 4 < blurredDistance);

		// Deleting the BMP first means the byte comparison below shows that doReshake wrote it
		// again.
		reshaken.delete();
		GizMorphProcess process = new GizMorphProcess(extras.getStringExtra(GizMorphActivity.EXTRA_SRC_FILE_PATH),
				extras.getStringExtra(GizMorphActivity.EXTRA_SAVE_DIR_PATH), extras.getStringExtra(GizMorphActivity.EXTRA_PSF_DIR), 300, 200);
		assertEquals(300, process.doReshake().getWidth());
		assertArrayEquals(threaded, Files.readAllBytes(reshaken.toPath()));
		// The process deletes its BMPs once it is collected.
		Reference.reachabilityFence(process);
	}

	@Test
	public void aPhotoNamedWithoutExtensionIsReshaken() throws Exception {
		Intent extras = input("photo");
		// input wrote in/photo.png, but the extras already name in/photo, the renamed file.
		new File(folder.getRoot(), "in/photo.png").renameTo(new File(folder.getRoot(), "in/photo"));
		assertEquals(512, GizMorphStart.start(extras).getWidth());
	}

	@Test
	public void aMissingPhotoGivesNullAndTheMessage() throws Exception {
		Intent extras = input("missing.png");
		assertNull(new GizMorphProcess(extras.getStringExtra(GizMorphActivity.EXTRA_SRC_FILE_PATH),
				extras.getStringExtra(GizMorphActivity.EXTRA_SAVE_DIR_PATH), extras.getStringExtra(GizMorphActivity.EXTRA_PSF_DIR), 512, 512).doReshakeWithThread());
		// Through the activity the same failure leaves no bitmap and shows the reshake_failed
		// toast.
		assertNull(GizMorphStart.start(extras));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.reshake_failed), ShadowToast.getTextOfLatestToast());
	}
}
