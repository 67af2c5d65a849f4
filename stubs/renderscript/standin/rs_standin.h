/*
 * Stand-in: not RenderScript's own header. The RenderScript runtime stand-in (RenderScriptStandIn)
 * force-includes it when it compiles a kernel with the machine's C compiler, so that the
 * RenderScript C that the project's kernels use builds as plain C.
 */
#include <math.h>
#include <stdbool.h>
#include <stdint.h>

typedef uint16_t ushort;
typedef uint32_t uint;

/* An allocation is a pointer to its memory. */
typedef void *rs_allocation;

static inline float rsGetElementAt_float(rs_allocation a, uint32_t x) {
	return ((float *) a)[x];
}

static inline void rsSetElementAt_float(rs_allocation a, float value, uint32_t x) {
	((float *) a)[x] = value;
}

/* The kernel attribute means nothing to plain C: __attribute__((kernel)) becomes __attribute__(()). */
#define kernel
