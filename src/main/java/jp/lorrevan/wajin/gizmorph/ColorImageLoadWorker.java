/*
 * Runnable whose run passes srcDir, fileName and the three caller-supplied Complex grids unchanged
 * to PsfProcessor.readColorImage, so a worker thread fills the grids in place; the caller shares
 * the arrays by reference and must wait for that thread to finish before reading them.
 */
package jp.lorrevan.wajin.gizmorph;

import jp.lorrevan.wajin.gizmorph.complex.Complex;
import jp.lorrevan.wajin.gizmorph.imaging.PsfProcessor;

/**
 * Loads the color BMP, splitting it into three grids. The transforms run later in TransformWorker.
 */
class ColorImageLoadWorker implements Runnable {
	final GizMorphProcess owner;
	private String srcDir;
	private String fileName;
	private Complex[][] redGrid;
	private Complex[][] greenGrid;
	private Complex[][] blueGrid;

	public ColorImageLoadWorker(GizMorphProcess owner, String srcDir, String fileName, Complex[][] redGrid, Complex[][] greenGrid, Complex[][] blueGrid) {
		this.owner = owner;
		this.srcDir = srcDir;
		this.fileName = fileName;
		this.redGrid = redGrid;
		this.greenGrid = greenGrid;
		this.blueGrid = blueGrid;
	}

	public void run() {
		PsfProcessor.readColorImage(this.srcDir, this.fileName, this.redGrid, this.greenGrid, this.blueGrid);
	}
}
