/*
 * Loads the image fileName from psfDir into grid on a separate thread. GizMorphProcess joins this
 * thread before it starts the forward transform on that grid.
 */
package jp.lorrevan.wajin.gizmorph;

import jp.lorrevan.wajin.gizmorph.complex.Complex;
import jp.lorrevan.wajin.gizmorph.imaging.PsfProcessor;

class ImageLoadWorker implements Runnable {
	final GizMorphProcess owner;
	private String psfDir;
	private String fileName;
	private Complex[][] grid;

	public ImageLoadWorker(GizMorphProcess owner, String psfDir, String fileName, Complex[][] grid) {
		this.owner = owner;
		this.psfDir = psfDir;
		this.fileName = fileName;
		this.grid = grid;
	}

	public void run() {
		PsfProcessor.readPsfImage(this.psfDir, this.fileName, this.grid);
	}
}
