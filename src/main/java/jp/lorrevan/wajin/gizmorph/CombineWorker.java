package jp.lorrevan.wajin.gizmorph;

import jp.lorrevan.wajin.gizmorph.complex.Complex;
import jp.lorrevan.wajin.gizmorph.imaging.PsfProcessor;

/**
 * Finishes one channel. It divides that channel's spectrum by the PSF spectrum, inverse-transforms
 * it and writes bytes. gridB is overwritten.
 */
class CombineWorker implements Runnable {
	final GizMorphProcess owner;
	private Complex[][] gridA;
	private Complex[][] gridB;
	private byte[][] outBytes;

	public CombineWorker(GizMorphProcess owner, Complex[][] gridA, Complex[][] gridB, byte[][] outBytes) {
		this.owner = owner;
		this.gridA = gridA;
		this.gridB = gridB;
		this.outBytes = outBytes;
	}

	public void run() {
		PsfProcessor.divideSpectra(this.gridB, this.gridA, 512);
		
		PsfProcessor.inverseFft(this.gridB);
		PsfProcessor.shiftToBytes(gridB, outBytes, 512);
	}
}
