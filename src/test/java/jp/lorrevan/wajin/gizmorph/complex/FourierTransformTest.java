/*
 * Tests fft against the direct dft at a power-of-two and another length, forward-then-backward
 * round trips of both, the impulse case, rotateHalf at even and odd lengths on float and Object
 * arrays, and dft2d on a non-square grid.
 */
package jp.lorrevan.wajin.gizmorph.complex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class FourierTransformTest {

	private static Complex[] sequence(int n) {
		Complex[] z = new Complex[n];
		for (int i = 0; i < n; i++) {
			// Deterministic and not symmetric, with nonzero imaginary parts, so sign and ordering
			// errors change the result.
			z[i] = new Complex((float) Math.sin(i * 0.7) + i % 3, (float) Math.cos(i * 1.3) - 0.5f);
		}
		return z;
	}

	private static Complex[] copy(Complex[] z) {
		Complex[] c = new Complex[z.length];
		for (int i = 0; i < z.length; i++) {
			// Copies each element, not just the array, so a transform that changes the Complex
			// objects of one array leaves the other's alone.
			c[i] = new Complex(z[i]);
		}
		return c;
	}

	static void assertClose(Complex[] expected, Complex[] actual, float delta) {
		assertEquals(expected.length, actual.length);
		for (int i = 0; i < expected.length; i++) {
			assertEquals("real " + i, expected[i].real, actual[i].real, delta);
			assertEquals("imag " + i, expected[i].imag, actual[i].imag, delta);
		}
	}

	@Test
	public void fftMatchesDftAtAPowerOfTwoAndAtAnotherLength() {
		// 12 is not a power of two, so fft must handle it too.
		for (int n : new int[] { 16, 12 }) {
			Complex[] fast = sequence(n);
			Complex[] slow = copy(fast);
			FourierTransform.fft(fast, Direction.Forward);
			FourierTransform.dft(slow, Direction.Forward);
			assertClose(slow, fast, 1e-3f);
		}
	}

	@Test
	public void dftOfAnImpulseIsFlat() {
		Complex[] z = { new Complex(1, 0), new Complex(), new Complex(), new Complex() };
		FourierTransform.dft(z, Direction.Forward);
		// Forward carries no 1/n scaling: every term of the impulse's sum is 1.
		assertClose(new Complex[] { new Complex(1, 0), new Complex(1, 0), new Complex(1, 0), new Complex(1, 0) }, z, 1e-6f);
	}

	@Test
	public void backwardAfterForwardGivesTheInputBack() {
		for (int n : new int[] { 8, 7 }) {
			Complex[] original = sequence(n);
			Complex[] fast = copy(original);
			FourierTransform.fft(fast, Direction.Forward);
			FourierTransform.fft(fast, Direction.Backward);
			assertClose(original, fast, 1e-4f);
			Complex[] slow = copy(original);
			FourierTransform.dft(slow, Direction.Forward);
			FourierTransform.dft(slow, Direction.Backward);
			assertClose(original, slow, 1e-4f);
		}
	}

	@Test
	public void rotateHalfSwapsTheHalvesOfAnEvenLength() {
		float[] values = { 1, 2, 3, 4, 5, 6 };
		FourierTransform.rotateHalf(values, Direction.Forward);
		// Forward moves the second half to the front: index i goes to (i + 3) % 6.
		assertArrayEquals(new float[] { 4, 5, 6, 1, 2, 3 }, values, 0f);
		FourierTransform.rotateHalf(values, Direction.Backward);
		assertArrayEquals(new float[] { 1, 2, 3, 4, 5, 6 }, values, 0f);

		Object[] objects = { "a", "b", "c", "d" };
		FourierTransform.rotateHalf(objects, Direction.Forward);
		assertArrayEquals(new Object[] { "c", "d", "a", "b" }, objects);
	}

	@Test
	public void rotateHalfBackwardUndoesForwardAtAnOddLength() {
		float[] values = { 1, 2, 3, 4, 5 };
		FourierTransform.rotateHalf(values, Direction.Forward);
		// At length 5 forward moves the last two to the front and backward moves the first two to
		// the end, so a second forward would give 2, 3, 4, 5, 1 instead.
		assertArrayEquals(new float[] { 4, 5, 1, 2, 3 }, values, 0f);
		FourierTransform.rotateHalf(values, Direction.Backward);
		assertArrayEquals(new float[] { 1, 2, 3, 4, 5 }, values, 0f);

		Object[] objects = { "d", "e", "a", "b", "c" };
		FourierTransform.rotateHalf(objects, Direction.Backward);
		assertArrayEquals(new Object[] { "a", "b", "c", "d", "e" }, objects);
	}

	@Test
	public void dft2dOfANonSquareGridTransformsRowsThenColumns() {
		Complex[] values = sequence(8);
		Complex[][] grid = { Arrays.copyOfRange(values, 0, 4), Arrays.copyOfRange(values, 4, 8) };
		Complex[][] expected = { copy(grid[0]), copy(grid[1]) };
		FourierTransform.dft(expected[0], Direction.Forward);
		FourierTransform.dft(expected[1], Direction.Forward);
		for (int col = 0; col < 4; col++) {
			// column holds expected's Complex objects, not copies, so expected gets the column
			// transform only because dft changes those objects in place.
			Complex[] column = { expected[0][col], expected[1][col] };
			FourierTransform.dft(column, Direction.Forward);
		}
		FourierTransform.dft2d(grid, Direction.Forward);
		assertClose(expected[0], grid[0], 1e-4f);
		assertClose(expected[1], grid[1], 1e-4f);
	}
}
