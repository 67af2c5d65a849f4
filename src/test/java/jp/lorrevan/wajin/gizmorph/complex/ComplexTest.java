/*
 * Tests Complex arithmetic, magnitude, argument, conjugate, exp, log, trig and pow against
 * identities with hand-checked values, and that static operations leave their arguments unchanged
 * while instance methods change the receiver.
 */
package jp.lorrevan.wajin.gizmorph.complex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ComplexTest {

	/**
	 * One absolute tolerance for every comparison, including the 5 and 25 of the magnitude test.
	 */
	private static final float DELTA = 1e-5f;

	static void assertComplex(float real, float imag, Complex actual) {
		assertEquals("real", real, actual.real, DELTA);
		assertEquals("imag", imag, actual.imag, DELTA);
	}

	@Test
	public void arithmetic() {
		Complex z = new Complex(1, 2);
		Complex w = new Complex(3, 4);
		assertComplex(4, 6, Complex.add(z, w));
		assertComplex(-2, -2, Complex.subtract(z, w));
		// (1+2i)(3+4i) = 3 + 4i + 6i + 8i² = -5 + 10i
		assertComplex(-5, 10, Complex.multiply(z, w));
		// (1+2i)/(3+4i) = (1+2i)(3-4i)/25 = (11 + 2i)/25
		assertComplex(0.44f, 0.08f, Complex.divide(z, w));
		// z is unchanged after the four static calls, which return new values.
		assertComplex(1, 2, z);

		Complex v = new Complex(1, 2);
		v.divide(w);
		assertComplex(0.44f, 0.08f, v);
		v = new Complex(2, -4);
		v.multiply(0.5f);
		// (2 - 4i) * 0.5 = 1 - 2i; add(1) then raises only the real part, giving 2 - 2i.
		v.add(1);
		assertComplex(2, -2, v);
	}

	@Test
	public void magnitudeArgumentAndConjugate() {
		Complex w = new Complex(3, 4);
		assertEquals(5f, w.abs(), DELTA);
		assertEquals(25f, w.normSquared(), DELTA);
		assertEquals(5f, Complex.magnitude(w), DELTA);
		// -1 + i lies in the second quadrant, so the argument is 3π/4; a plain atan(imag / real)
		// would give -π/4.
		assertEquals((float) Math.PI * 3 / 4, new Complex(-1, 1).arg(), DELTA);
		assertComplex(3, -4, Complex.conjugate(w));
	}

	@Test
	public void functions() {
		// exp(iπ) = -1
		assertComplex(-1, 0, Complex.exp(new Complex(0, (float) Math.PI)));
		// log(-1) = iπ, log(2i) = ln 2 + iπ/2, log(e) = 1
		assertComplex(0, (float) Math.PI, Complex.log(new Complex(-1, 0)));
		assertComplex((float) Math.log(2), (float) Math.PI / 2, Complex.log(new Complex(0, 2)));
		assertComplex(1, 0, Complex.log(new Complex((float) Math.E, 0)));
		// sin(iy) = i sinh y, cos(iy) = cosh y, tan(iy) = i tanh y
		assertComplex(0, (float) Math.sinh(1), Complex.sin(new Complex(0, 1)));
		assertComplex((float) Math.cosh(1), 0, Complex.cos(new Complex(0, 1)));
		assertComplex(0, (float) Math.tanh(1), Complex.tan(new Complex(0, 1)));
		// sin(π/2 + i) = cosh 1, cos(π/2 + i) = -i sinh 1
		assertComplex((float) Math.cosh(1), 0, Complex.sin(new Complex((float) Math.PI / 2, 1)));
		assertComplex(0, (float) -Math.sinh(1), Complex.cos(new Complex((float) Math.PI / 2, 1)));
		assertComplex(1, 0, Complex.tan(new Complex((float) Math.PI / 4, 0)));
	}

	@Test
	public void powTurnsByTheExponentTimesTheArgument() {
		// (1+i)² = 2i; (1+i)^0.5 = 2^0.25 (cos π/8 + i sin π/8)
		assertComplex(0, 2, Complex.pow(new Complex(1, 1), 2));
		assertComplex((float) (Math.pow(2, 0.25) * Math.cos(Math.PI / 8)), (float) (Math.pow(2, 0.25) * Math.sin(Math.PI / 8)), Complex.pow(new Complex(1, 1), 0.5f));
		// Exponent 1 must return each value, one in each quadrant.
		for (Complex z : new Complex[] { new Complex(1, 1), new Complex(-1, 1), new Complex(-2, -3), new Complex(3, -1) }) {
			assertComplex(z.real, z.imag, Complex.pow(z, 1));
		}
		Complex w = new Complex(-1, 1);
		// In place: (-1 + i)² = 1 - 2i + i² = -2i.
		w.pow(2);
		assertComplex(0, -2, w);
	}
}
