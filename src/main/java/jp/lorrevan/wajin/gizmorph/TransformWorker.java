/*
 * Runs the in-place forward FFT on one grid on its own thread. The grid's owner joins it before
 * dividing the spectra.
 */
package jp.lorrevan.wajin.gizmorph;

import jp.lorrevan.wajin.gizmorph.complex.Complex;
import jp.lorrevan.wajin.gizmorph.imaging.PsfProcessor;

class TransformWorker implements Runnable {
	final GizMorphProcess owner;
	private Complex[][] grid;

	public TransformWorker(GizMorphProcess owner, Complex[][] grid) {
		this.owner = owner;
		this.grid = grid;
	}

	public void run() {
		PsfProcessor.forwardFft(this.grid);
	}
}
