/*
 * Deblurs one image by dividing each colour channel's spectrum by the spectrum of a point-spread
 * image. The constructor derives the directories and names from the two paths. doReshake and
 * doReshakeWithThread then run the same pipeline over the grid and byte-plane fields: convert to
 * BMP, load, forward FFT, divide, inverse FFT, write bytes, combine, resize to JPEG and decode.
 * The threaded variant moves loading, transforming and per-channel finishing onto worker threads,
 * and its joins keep every step after its inputs. A step that reports false makes either method
 * return null. finalize removes both intermediate BMP files.
 */
package jp.lorrevan.wajin.gizmorph;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;

import jp.lorrevan.wajin.gizmorph.complex.Complex;
import jp.lorrevan.wajin.gizmorph.imaging.ImageConverter;
import jp.lorrevan.wajin.gizmorph.imaging.PsfProcessor;

public class GizMorphProcess {
	
	/**
	 * srcDir, fileName and baseName come from srcFilePath. baseDir is the root under which all
	 * four output directories are made.
	 */
	private String srcDir;
	private String baseDir;
	private String psfDir;
	private String fileName;
	private String baseName;
	private int jpgWidth;
	private int jpgHeight;
	
	/**
	 * These fields are reassigned at the start of each reshake call. Workers get the arrays
	 * directly, so a second call replaces what a previous call left.
	 */
	private Complex[][] psfGrid;
	private Complex[][] redGrid;
	private Complex[][] greenGrid;
	private Complex[][] blueGrid;
	private byte[][] outR;
	private byte[][] outG;
	private byte[][] outB;
	
	public GizMorphProcess(String srcFilePath, String saveDirPath, String psfDir, int jpgWidth, int jpgHeight) {
		File saveDir = new File(saveDirPath);
		// baseDir is two levels above saveDirPath: "/a/b/c" gives "/a". A path with fewer than two
		// parents makes getParentFile or getParent yield null and fails here.
		baseDir = saveDir.getParentFile().getParent();
		
		// srcFilePath must contain "/"; otherwise substring gets -1 and throws. A file name without
		// "." is its own baseName. For example, "/x/y/img.jpg" gives srcDir "/x/y", fileName
		// "img.jpg" and baseName "img".
		int index = srcFilePath.lastIndexOf("/");
		srcDir = srcFilePath.substring(0, index);
		fileName = srcFilePath.substring(index+1, srcFilePath.length());
		index = fileName.lastIndexOf(".");
		baseName = index < 0 ? fileName : fileName.substring(0, index);
		this.psfDir = psfDir;
		this.jpgWidth = jpgWidth;
		this.jpgHeight = jpgHeight;
	}

	// reshake ---------------- without multi-threading -----------
	public Bitmap doReshake() {
		Log.d("reshake entire proces without threading start :" + baseName, System.currentTimeMillis()+"");
		// Grid is always power-of-two and 512x512.
		psfGrid = new Complex[PsfProcessor.IMAGE_SIZE][PsfProcessor.IMAGE_SIZE];
		redGrid = new Complex[PsfProcessor.IMAGE_SIZE][PsfProcessor.IMAGE_SIZE];
		greenGrid = new Complex[PsfProcessor.IMAGE_SIZE][PsfProcessor.IMAGE_SIZE];
		blueGrid = new Complex[PsfProcessor.IMAGE_SIZE][PsfProcessor.IMAGE_SIZE];
		outR = new byte[PsfProcessor.IMAGE_SIZE][PsfProcessor.IMAGE_SIZE];
		outG = new byte[PsfProcessor.IMAGE_SIZE][PsfProcessor.IMAGE_SIZE];
		outB = new byte[PsfProcessor.IMAGE_SIZE][PsfProcessor.IMAGE_SIZE];
		
		// output directory
		File dir = new File(baseDir + GizMorphConstants.SHAKE_IMAGES_PATH);
		// The directory is made only when missing, so an existing one is reused as is.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Every later step finds the image by baseName + ".bmp" inside this shake directory.
		if (!ImageConverter.convertToBmp(srcDir, baseDir + GizMorphConstants.SHAKE_IMAGES_PATH, fileName)) {
			return null;
		}
		
		Log.d("reshake process without threading  start :" + baseName, System.currentTimeMillis()+"");
		// The point-spread image is always read from the fixed name "PsfImage.bmp" in psfDir.
		PsfProcessor.readPsfImage(psfDir, "PsfImage.bmp", psfGrid);
		PsfProcessor.readColorImage(baseDir + GizMorphConstants.SHAKE_IMAGES_PATH, baseName + ".bmp", redGrid, greenGrid, blueGrid);
		
		// The transforms work in place, so from here on each grid holds a spectrum rather than
		// pixels.
		PsfProcessor.forwardFft(psfGrid);
		PsfProcessor.forwardFft(redGrid);
		PsfProcessor.forwardFft(greenGrid);
		PsfProcessor.forwardFft(blueGrid);
		
		// All four grids must already be spectra. Each channel is divided by the PSF spectrum in
		// psfGrid, which must stay unchanged because it is reused for every channel.
		PsfProcessor.divideSpectra(redGrid, psfGrid, PsfProcessor.IMAGE_SIZE);
		PsfProcessor.divideSpectra(greenGrid, psfGrid, PsfProcessor.IMAGE_SIZE);
		PsfProcessor.divideSpectra(blueGrid, psfGrid, PsfProcessor.IMAGE_SIZE);
		
		// The inverse result overwrites the same grids, and shiftToBytes then turns each one into
		// its byte plane.
		PsfProcessor.inverseFft(redGrid);
		PsfProcessor.inverseFft(greenGrid);
		PsfProcessor.inverseFft(blueGrid);
		
		PsfProcessor.shiftToBytes(redGrid, outR, PsfProcessor.IMAGE_SIZE);
		PsfProcessor.shiftToBytes(greenGrid, outG, PsfProcessor.IMAGE_SIZE);
		PsfProcessor.shiftToBytes(blueGrid, outB, PsfProcessor.IMAGE_SIZE);

		// reshake output directory
		dir = new File(baseDir + GizMorphConstants.RESHAKE_IMAGES_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// A false result ends the run before any JPEG is made.
		if (!PsfProcessor.combineWithShake(outR, outG, outB, baseDir + GizMorphConstants.SHAKE_IMAGES_PATH, baseDir + GizMorphConstants.RESHAKE_IMAGES_PATH, srcDir, baseName + ".bmp")) {
			return null;
		}
		Log.d("reshake process without threading stop :" + baseName, System.currentTimeMillis()+"");
		
		// jpeg directory
		dir = new File(baseDir + GizMorphConstants.JPG_RESHAKE_IMAGES_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (!ImageConverter.resizeToJpg(baseDir + GizMorphConstants.RESHAKE_IMAGES_PATH, baseDir + GizMorphConstants.JPG_RESHAKE_IMAGES_PATH, baseName + ".bmp", jpgWidth, jpgHeight)) {
			return null;
		}
	
		// decodeFile returns null for a missing or undecodable file, so null can also come from
		// this step.
		Bitmap resultBitmap = BitmapFactory.decodeFile(baseDir + "/" + GizMorphConstants.JPG_RESHAKE_IMAGES_PATH + "/" + baseName + ".jpg");
		Log.d("reshake entire proces without threading stop :" + baseName, System.currentTimeMillis()+"");
		
		return resultBitmap;
	}
	
	// reshake ---------------- with multi-threading -----------
	public Bitmap doReshakeWithThread() {
		// This catch sees InterruptedException from the joins and failures on this thread. An
		// exception inside a worker ends only that worker's thread, and its join still returns
		// normally.
		try {
			Log.d("reshake entire proces start :" + baseName, System.currentTimeMillis()+"");
			// Grid is always power-of-two and 512x512.
			psfGrid = new Complex[PsfProcessor.IMAGE_SIZE][PsfProcessor.IMAGE_SIZE];
			redGrid = new Complex[PsfProcessor.IMAGE_SIZE][PsfProcessor.IMAGE_SIZE];
			greenGrid = new Complex[PsfProcessor.IMAGE_SIZE][PsfProcessor.IMAGE_SIZE];
			blueGrid = new Complex[PsfProcessor.IMAGE_SIZE][PsfProcessor.IMAGE_SIZE];
			outR = new byte[PsfProcessor.IMAGE_SIZE][PsfProcessor.IMAGE_SIZE];
			outG = new byte[PsfProcessor.IMAGE_SIZE][PsfProcessor.IMAGE_SIZE];
			outB = new byte[PsfProcessor.IMAGE_SIZE][PsfProcessor.IMAGE_SIZE];
			
			// output directory
			File dir = new File(baseDir + GizMorphConstants.SHAKE_IMAGES_PATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			if (!ImageConverter.convertToBmp(srcDir, baseDir + GizMorphConstants.SHAKE_IMAGES_PATH, fileName)) {
				return null;
			}
			
			Log.d("reshake process start :" + baseName, System.currentTimeMillis()+"");
			// The two loads write to different grids, so they run side by side.
			Thread imageLoadThread = new Thread(new ImageLoadWorker(this, psfDir, "PsfImage.bmp", psfGrid));
			imageLoadThread.start();
			
			Thread colorImageLoadThread = new Thread(new ColorImageLoadWorker(this, baseDir + GizMorphConstants.SHAKE_IMAGES_PATH, baseName + ".bmp", redGrid, greenGrid, blueGrid));
			colorImageLoadThread.start();
			
			// The PSF transform starts as soon as its own load ends, without waiting for the
			// colour load.
			imageLoadThread.join();
			Thread transformThread0 = new Thread(new TransformWorker(this, psfGrid));
			transformThread0.start();
			
			// One worker fills all three colour grids, so none of their transforms may start
			// before that worker has finished.
			colorImageLoadThread.join();
			Thread transformThread1 = new Thread(new TransformWorker(this, redGrid));
			transformThread1.start();
			
			Thread transformThread2 = new Thread(new TransformWorker(this, greenGrid));
			transformThread2.start();
			
			Thread transformThread3 = new Thread(new TransformWorker(this, blueGrid));
			transformThread3.start();
			
			// Channel R needs both psfGrid's and redGrid's spectra, so both transforms are joined
			// first. The same rule applies to G and B below.
			transformThread0.join();
			transformThread1.join();
			// The three CombineWorkers read psfGrid concurrently, so divideSpectra must never modify
			// its divisor.
			Thread computeThread0 = new Thread(new CombineWorker(this, psfGrid, redGrid, outR));
			computeThread0.start();
			
			// psfGrid's transform was already joined above, so green needs only its own transform.
			transformThread2.join();
			Thread computeThread1 = new Thread(new CombineWorker(this, psfGrid, greenGrid, outG));
			computeThread1.start();
			
			transformThread3.join();
			Thread computeThread2 = new Thread(new CombineWorker(this, psfGrid, blueGrid, outB));
			computeThread2.start();
			
			// combineWithShake reads all three byte planes, so every finishing thread must be done
			// first.
			computeThread0.join();
			computeThread1.join();
			computeThread2.join();
			
			// reshake output directory
			dir = new File(baseDir + GizMorphConstants.RESHAKE_IMAGES_PATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			if (!PsfProcessor.combineWithShake(outR, outG, outB, baseDir + GizMorphConstants.SHAKE_IMAGES_PATH, baseDir + GizMorphConstants.RESHAKE_IMAGES_PATH, srcDir, baseName + ".bmp")) {
				return null;
			}
			Log.d("reshake process stop :" + baseName, System.currentTimeMillis()+"");
			
			// jpeg directory
			dir = new File(baseDir + GizMorphConstants.JPG_RESHAKE_IMAGES_PATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			if (!ImageConverter.resizeToJpg(baseDir + GizMorphConstants.RESHAKE_IMAGES_PATH, baseDir + GizMorphConstants.JPG_RESHAKE_IMAGES_PATH, baseName + ".bmp", jpgWidth, jpgHeight)) {
				return null;
			}
		
			Bitmap resultBitmap = BitmapFactory.decodeFile(baseDir + "/" + GizMorphConstants.JPG_RESHAKE_IMAGES_PATH + "/" + baseName + ".jpg");
			Log.d("reshake entire proces stop :" + baseName, System.currentTimeMillis()+"");
			
			return resultBitmap;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// delete bmp
		File deleteFile = new File(baseDir + GizMorphConstants.SHAKE_IMAGES_PATH ,baseName + ".bmp");
		deleteFile.delete();
		deleteFile = new File(baseDir + GizMorphConstants.RESHAKE_IMAGES_PATH ,baseName + ".bmp");
		deleteFile.delete();
	}
}
