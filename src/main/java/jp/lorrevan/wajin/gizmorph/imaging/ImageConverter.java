package jp.lorrevan.wajin.gizmorph.imaging;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;

import com.svenkapudija.imageresizer.ImageResizer;
import com.svenkapudija.imageresizer.operations.ResizeMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ImageConverter {
	
	public static void convertToBmp(String sourcePath, String targetPath, String filename) {
		
		// decode source image to bitmap
		Bitmap in = BitmapFactory.decodeFile(sourcePath + "/" + filename);
		// Throws StringIndexOutOfBoundsException if filename has no dot, since lastIndexOf then
		// returns -1.
		String basename = filename.substring(0, filename.lastIndexOf("."));
		BmpWriter writer = new BmpWriter();
		// decodeFile yields null for an undecodable file; saveAsBmp then returns false, and that
		// result is not used here.
		writer.saveAsBmp(in, targetPath + "/" + basename + ".bmp");
	}
	
    public static void resizeToJpg(String sourcePath, String targetPath, String filename, int width, int height) {
    	
		try {
			Bitmap in;
			in = ImageResizer.resize(new File(sourcePath + "/" + filename), width, height, ResizeMode.FIT_EXACT);
			String basename = filename.substring(0, filename.lastIndexOf("."));
			FileOutputStream out = new FileOutputStream(targetPath + "/" + basename + ".jpg");
			// Quality 100 is the highest JPEG setting.
			in.compress(CompressFormat.JPEG, 100, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
				
    }
	
}
