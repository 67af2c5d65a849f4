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
	private Complex[][] gridA;
	private Complex[][] gridB;
	private Complex[][] gridC;

	public ColorImageLoadWorker(GizMorphProcess owner, String srcDir, String fileName, Complex[][] gridA, Complex[][] gridB, Complex[][] gridC) {
		this.owner = owner;
		this.srcDir = srcDir;
		this.fileName = fileName;
		this.gridA = gridA;
		this.gridB = gridB;
		this.gridC = gridC;
	}

	public void run() {
		PsfProcessor.readColorImage(this.srcDir, this.fileName, this.gridA, this.gridB, this.gridC);
	}
}
