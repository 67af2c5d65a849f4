/*
 * Checks fft2d on a seeded random 512x512 grid against one-dimensional fft over every row and then
 * every column, then that a backward pass restores the grid.
 */
package jp.lorrevan.wajin.gizmorph.complex;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** fft2d runs on the RenderScript context that GizmorphApplication creates. */
@RunWith(RobolectricTestRunner.class)
public class FourierTransform2dTest {

	private static Complex[][] grid() {
		// The fixed seed makes each call return equal values, so grid() also serves as the
		// untouched original.
		Random random = new Random(512);
		Complex[][] grid = new Complex[512][512];
		for (Complex[] row : grid) {
			for (int col = 0; col < 512; col++) {
				row[col] = new Complex(random.nextInt(256), random.nextFloat() * 16);
			}
		}
		return grid;
	}

	private static void assertGrid(Complex[][] expected, Complex[][] actual, float delta) {
		for (int row = 0; row < 512; row++) {
			for (int col = 0; col < 512; col++) {
				assertEquals("real " + row + "," + col, expected[row][col].real, actual[row][col].real, delta);
				assertEquals("imag " + row + "," + col, expected[row][col].imag, actual[row][col].imag, delta);
			}
		}
	}

	@Test
	public void fft2dTransformsRowsThenColumnsAndBackwardGivesTheGridBack() {
		Complex[][] expected = grid();
		for (Complex[] row : expected) {
			FourierTransform.fft(row, Direction.Forward);
		}
		for (int col = 0; col < 512; col++) {
			// Each column is copied into its own array, transformed and copied back, since fft
			// takes one array.
			Complex[] column = new Complex[512];
			for (int row = 0; row < 512; row++) {
				column[row] = expected[row][col];
			}
			FourierTransform.fft(column, Direction.Forward);
			for (int row = 0; row < 512; row++) {
				expected[row][col] = column[row];
			}
		}

		Complex[][] grid = grid();
		FourierTransform.fft2d(grid, Direction.Forward);
		// The DC term sums 512 * 512 values of up to 255, so float rounding reaches a few units.
		assertGrid(expected, grid, 4f);
		FourierTransform.fft2d(grid, Direction.Backward);
		// The round trip must restore the values with no extra division here, so whatever scaling
		// it needs happens inside fft2d.
		assertGrid(grid(), grid, 1e-3f);
	}
}
