#pragma version(1)
#pragma rs java_package_name(jp.lorrevan.wajin.gizmorph)

/*
 * Radix-2 FFTs of many rows at once. FftScript sets the globals by slot, in this order.
 */

// Real parts of all rows, transformed in place.
rs_allocation in;
// Imaginary parts of all rows, transformed in place.
rs_allocation out;
// true: forward, with e^(-2πi·jk/n); false: backward, with e^(+2πi·jk/n) and divided by n.
bool forward;
// n, the length of one row; a power of two.
uint32_t length;
// log2 n, the number of radix-2 stages.
uint32_t levels;

static void swap(uint32_t i, uint32_t j) {
	float re = rsGetElementAt_float(in, i);
	float im = rsGetElementAt_float(out, i);
	rsSetElementAt_float(in, rsGetElementAt_float(in, j), i);
	rsSetElementAt_float(out, rsGetElementAt_float(out, j), i);
	rsSetElementAt_float(in, re, j);
	rsSetElementAt_float(out, im, j);
}

// Cell x transforms row x, the values at x*n to x*n+n-1, and returns v unchanged.
ushort __attribute__((kernel)) root(ushort v, uint32_t x, uint32_t y) {
	uint32_t base = x * length;

	// Bit-reversed addressing permutation
	for (uint32_t i = 0; i < length; i++) {
		uint32_t j = 0;
		for (uint32_t bit = 0; bit < levels; bit++) {
			j |= ((i >> bit) & 1) << (levels - 1 - bit);
		}
		if (j > i) {
			swap(base + i, base + j);
		}
	}

	// Cooley-Tukey decimation-in-time butterflies
	float sign = forward ? -1.0f : 1.0f;
	for (uint32_t size = 2; size <= length; size *= 2) {
		uint32_t half = size / 2;
		for (uint32_t k = 0; k < half; k++) {
			float angle = sign * 2.0f * M_PI * k / size;
			float c = cos(angle);
			float s = sin(angle);
			for (uint32_t i = base + k; i < base + length; i += size) {
				float re = rsGetElementAt_float(in, i + half);
				float im = rsGetElementAt_float(out, i + half);
				float tre = re * c - im * s;
				float tim = re * s + im * c;
				float ure = rsGetElementAt_float(in, i);
				float uim = rsGetElementAt_float(out, i);
				rsSetElementAt_float(in, ure - tre, i + half);
				rsSetElementAt_float(out, uim - tim, i + half);
				rsSetElementAt_float(in, ure + tre, i);
				rsSetElementAt_float(out, uim + tim, i);
			}
		}
	}

	if (!forward) {
		for (uint32_t i = base; i < base + length; i++) {
			rsSetElementAt_float(in, rsGetElementAt_float(in, i) / length, i);
			rsSetElementAt_float(out, rsGetElementAt_float(out, i) / length, i);
		}
	}
	return v;
}
