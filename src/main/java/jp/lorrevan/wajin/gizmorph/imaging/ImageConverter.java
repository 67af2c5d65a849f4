/*
 * Converts a named image file between formats. convertToBmp decodes the file and passes the Bitmap
 * to BmpWriter for a .bmp copy. resizeToJpg scales the file with ImageResizer and saves a
 * quality-100 JPEG. Both name the output after the filename minus its last extension.
 */
package jp.lorrevan.wajin.gizmorph.imaging;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;

import com.svenkapudija.imageresizer.ImageResizer;
import com.svenkapudija.imageresizer.operations.ResizeMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageConverter {
	
	public static boolean convertToBmp(String sourcePath, String targetPath, String filename) {
		
		// decode source image to bitmap
		Bitmap in = BitmapFactory.decodeFile(sourcePath + "/" + filename);
		// A filename without a dot is its own basename.
		String basename = filename.lastIndexOf(".") < 0 ? filename : filename.substring(0, filename.lastIndexOf("."));
		BmpWriter writer = new BmpWriter();
		// decodeFile yields null for an undecodable file; saveAsBmp then returns false.
		return writer.saveAsBmp(in, targetPath + "/" + basename + ".bmp");
	}
	
    public static boolean resizeToJpg(String sourcePath, String targetPath, String filename, int width, int height) {
    	
		try {
			Bitmap in = ImageResizer.resize(new File(sourcePath + "/" + filename), width, height, ResizeMode.FIT_EXACT);
			// "shot.v2.png" becomes "shot.v2", because only the last extension is removed.
			String basename = filename.lastIndexOf(".") < 0 ? filename : filename.substring(0, filename.lastIndexOf("."));
			FileOutputStream out = new FileOutputStream(targetPath + "/" + basename + ".jpg");
			try {
				// Returns compress's own success flag; the finally closes the stream on either
				// outcome, and an IOException from opening or closing gives false.
				return in.compress(CompressFormat.JPEG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
				
    }
	
}
