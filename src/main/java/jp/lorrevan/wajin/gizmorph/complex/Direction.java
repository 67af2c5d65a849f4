package jp.lorrevan.wajin.gizmorph.complex;

/**
 * Direction of a Fourier transform, or of FourierTransform.rotateHalf.
 */
public enum Direction {
	Forward,
	Backward
}
