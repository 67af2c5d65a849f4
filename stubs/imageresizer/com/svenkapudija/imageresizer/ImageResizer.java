/*
 * Stand-in for the image-resizer library's ImageResizer, which no package registry serves. It holds
 * only the call that this project makes.
 */
package com.svenkapudija.imageresizer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.svenkapudija.imageresizer.operations.ResizeMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageResizer {

	/**
	 * Decodes the file and scales it to exactly width x height (FIT_EXACT, the one mode there is).
	 * Returns null when the file can't be read or decoded.
	 */
	public static Bitmap resize(File original, int width, int height, ResizeMode mode) {
		Bitmap decoded;
		try (InputStream in = new FileInputStream(original)) {
			decoded = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
		if (decoded == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(decoded, width, height, true);
	}
}
