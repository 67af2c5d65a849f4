package jp.lorrevan.wajin.gizmorph;

import jp.lorrevan.wajin.gizmorph.complex.Complex;
import jp.lorrevan.wajin.gizmorph.imaging.PsfProcessor;

/**
 * Finishes one channel. It divides that channel's spectrum by the PSF spectrum, inverse-transforms
 * it and writes bytes. channelGrid is overwritten.
 */
class CombineWorker implements Runnable {
	final GizMorphProcess owner;
	private Complex[][] psfGrid;
	private Complex[][] channelGrid;
	private byte[][] outBytes;

	public CombineWorker(GizMorphProcess owner, Complex[][] psfGrid, Complex[][] channelGrid, byte[][] outBytes) {
		this.owner = owner;
		this.psfGrid = psfGrid;
		this.channelGrid = channelGrid;
		this.outBytes = outBytes;
	}

	public void run() {
		PsfProcessor.divideSpectra(this.channelGrid, this.psfGrid, PsfProcessor.IMAGE_SIZE);
		
		PsfProcessor.inverseFft(this.channelGrid);
		PsfProcessor.shiftToBytes(channelGrid, outBytes, PsfProcessor.IMAGE_SIZE);
	}
}
