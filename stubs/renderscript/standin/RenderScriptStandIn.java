/*
 * Stand-in for the RenderScript runtime, which Robolectric lacks: a Robolectric shadow of the native
 * rsn* calls of android.renderscript.RenderScript that FftScript and FourierTransform.fft2d reach.
 * Allocations are native memory. A ScriptC's source is compiled with the machine's C compiler, with
 * rs_standin.h force-included, and run through JNA. Not RenderScript's own runtime.
 */
package standin;

import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.RenderScriptCacheDir;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = RenderScript.class, isInAndroidSdk = false)
public class RenderScriptStandIn {

	/** An allocation: its memory and its cells. */
	private static class Cells {
		final Memory memory;
		final int dimX;
		final int dimY;
		final int elementSize;

		Cells(int dimX, int dimY, int elementSize) {
			this.dimX = Math.max(dimX, 1);
			this.dimY = Math.max(dimY, 1);
			this.elementSize = elementSize;
			memory = new Memory((long) this.dimX * this.dimY * elementSize);
			memory.clear();
		}
	}

	/** A compiled kernel source: its library and its global variables in slot order. */
	private static class Kernel {
		final NativeLibrary library;
		final List<String> globals;

		Kernel(NativeLibrary library, List<String> globals) {
			this.library = library;
			this.globals = globals;
		}
	}

	/** A ScriptC: its kernel and its own variable values, byte[] or an allocation's id, by slot. */
	private static class Script {
		final Kernel kernel;
		final Map<Integer, Object> vars = new ConcurrentHashMap<>();

		Script(Kernel kernel) {
			this.kernel = kernel;
		}
	}

	private static final AtomicLong ids = new AtomicLong();
	private static final Map<Long, Integer> elementSizes = new ConcurrentHashMap<>();
	private static final Map<Long, int[]> types = new ConcurrentHashMap<>();
	private static final Map<Long, Cells> allocations = new ConcurrentHashMap<>();
	private static final Map<Long, Script> scripts = new ConcurrentHashMap<>();
	private static final Map<String, Kernel> kernels = new HashMap<>();
	/** The libraries' globals are shared by every script of a source, so one kernel runs at a time. */
	private static final Object runLock = new Object();

	@Implementation
	protected long rsnContextCreate(long dev, int ver, int sdkVer, int contextType) {
		// A device's host sets the code cache directory when the app starts.
		RenderScriptCacheDir.setupDiskCache(RuntimeEnvironment.getApplication().getCacheDir());
		return ids.incrementAndGet();
	}

	@Implementation
	protected long rsnElementCreate(long con, long type, int kind, boolean norm, int vecSize) {
		int size = 0;
		for (Element.DataType dataType : Element.DataType.values()) {
			if ((int) ReflectionHelpers.getField(dataType, "mID") == type) {
				size = ReflectionHelpers.getField(dataType, "mSize");
			}
		}
		long id = ids.incrementAndGet();
		// Vectors of three take the room of four.
		elementSizes.put(id, size * (vecSize == 3 ? 4 : vecSize));
		return id;
	}

	@Implementation
	protected long rsnTypeCreate(long con, long eid, int x, int y, int z, boolean mips, boolean faces, int yuv) {
		long id = ids.incrementAndGet();
		types.put(id, new int[] { x, y, elementSizes.get(eid) });
		return id;
	}

	@Implementation
	protected long rsnAllocationCreateTyped(long con, long type, int mip, int usage, long pointer) {
		int[] dims = types.get(type);
		long id = ids.incrementAndGet();
		allocations.put(id, new Cells(dims[0], dims[1], dims[2]));
		return id;
	}

	@Implementation
	protected void rsnAllocationData1D(long con, long id, int off, int mip, int count, Object d, int sizeBytes, int dt, int mSize, boolean usePadding) {
		Cells cells = allocations.get(id);
		long offset = (long) off * cells.elementSize;
		if (d instanceof float[]) {
			cells.memory.write(offset, (float[]) d, 0, sizeBytes / Float.BYTES);
		} else if (d instanceof short[]) {
			cells.memory.write(offset, (short[]) d, 0, sizeBytes / Short.BYTES);
		} else {
			throw new UnsupportedOperationException("stand-in copies float[] and short[] only");
		}
	}

	@Implementation
	protected void rsnAllocationRead(long con, long id, Object d, int dt, int mSize, boolean usePadding) {
		Cells cells = allocations.get(id);
		long size = cells.memory.size();
		if (d instanceof float[]) {
			float[] array = (float[]) d;
			cells.memory.read(0, array, 0, (int) Math.min(array.length, size / Float.BYTES));
		} else if (d instanceof short[]) {
			short[] array = (short[]) d;
			cells.memory.read(0, array, 0, (int) Math.min(array.length, size / Short.BYTES));
		} else {
			throw new UnsupportedOperationException("stand-in reads float[] and short[] only");
		}
	}

	/** Frees an allocation's memory, or forgets a script, when the app destroys it. */
	@Implementation
	protected void rsnObjDestroy(long con, long id) {
		Cells cells = allocations.remove(id);
		if (cells != null) {
			cells.memory.close();
		}
		scripts.remove(id);
	}

	@Implementation
	protected long rsnScriptCCreate(long con, String resName, String cacheDir, byte[] script, int length) {
		byte[] source = Arrays.copyOf(script, length);
		try {
			String key = resName + "-" + new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(source)).toString(16);
			long id = ids.incrementAndGet();
			scripts.put(id, new Script(kernel(new File(cacheDir), key, source)));
			return id;
		} catch (IOException | InterruptedException | NoSuchAlgorithmException e) {
			e.printStackTrace();
			// ScriptC turns 0 into "Loading of ScriptC script failed."
			return 0;
		}
	}

	/** The kernel of this source, compiled and loaded the first time that the source comes. */
	private static synchronized Kernel kernel(File dir, String key, byte[] source) throws IOException, InterruptedException {
		if (kernels.containsKey(key)) {
			return kernels.get(key);
		}
		dir.mkdirs();
		File header = new File(dir, "rs_standin.h");
		try (InputStream in = RenderScriptStandIn.class.getResourceAsStream("rs_standin.h")) {
			Files.copy(in, header.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		File src = new File(dir, key + ".rs");
		Files.write(src.toPath(), source);
		File lib = new File(dir, "lib" + key + ".so");
		Process cc = new ProcessBuilder("cc", "-shared", "-fPIC", "-O2", "-include", header.getPath(),
				"-x", "c", src.getPath(), "-o", lib.getPath(), "-lm").redirectErrorStream(true).start();
		String output = new String(cc.getInputStream().readAllBytes());
		if (cc.waitFor() != 0) {
			throw new IOException("cc failed on " + src + ":\n" + output);
		}
		Kernel kernel = new Kernel(NativeLibrary.getInstance(lib.getAbsolutePath()), globals(new String(source)));
		kernels.put(key, kernel);
		return kernel;
	}

	/** The names of the source's global variables in their order, which is their slot order. */
	static List<String> globals(String source) {
		String code = source.replaceAll("(?ms)/\\*.*?\\*/|//[^\\n]*|^\\s*#[^\\n]*", "");
		// Keeps what stands outside braces; a closing brace ends a statement.
		StringBuilder top = new StringBuilder();
		int depth = 0;
		for (char c : code.toCharArray()) {
			if (c == '{') {
				depth++;
			} else if (c == '}') {
				depth--;
				top.append(depth == 0 ? ";" : "");
			} else if (depth == 0) {
				top.append(c);
			}
		}
		List<String> names = new ArrayList<>();
		Pattern declaration = Pattern.compile("\\s*(?!static\\b)[\\w\\s]+?\\s(\\w+)\\s*");
		for (String statement : top.toString().split(";")) {
			Matcher matcher = declaration.matcher(statement.split("=")[0]);
			if (matcher.matches()) {
				names.add(matcher.group(1));
			}
		}
		return names;
	}

	@Implementation
	protected void rsnScriptSetVarV(long con, long id, int slot, byte[] val) {
		scripts.get(id).vars.put(slot, val.clone());
	}

	@Implementation
	protected void rsnScriptSetVarObj(long con, long id, int slot, long val) {
		scripts.get(id).vars.put(slot, val);
	}

	@Implementation
	protected long rsnScriptFieldIDCreate(long con, long sid, int slot) {
		return ids.incrementAndGet();
	}

	@Implementation
	protected long rsnScriptKernelIDCreate(long con, long sid, int slot, int sig) {
		return ids.incrementAndGet();
	}

	/**
	 * Runs kernel slot 0, root, with the signature that FftScript gives (59: in, out, x, y): a ushort
	 * in, a ushort out, for every cell of the input allocation.
	 */
	@Implementation
	protected void rsnScriptForEach(long con, long id, int slot, long[] ains, long aout, byte[] params, int[] limits) {
		Script script = scripts.get(id);
		Cells in = allocations.get(ains[0]);
		Cells out = allocations.get(aout);
		synchronized (runLock) {
			for (Map.Entry<Integer, Object> var : script.vars.entrySet()) {
				Pointer global = script.kernel.library.getGlobalVariableAddress(script.kernel.globals.get(var.getKey()));
				if (var.getValue() instanceof byte[]) {
					byte[] bytes = (byte[]) var.getValue();
					global.write(0, bytes, 0, bytes.length);
				} else {
					global.setPointer(0, allocations.containsKey(var.getValue()) ? allocations.get(var.getValue()).memory : null);
				}
			}
			Function root = script.kernel.library.getFunction("root");
			for (int y = 0; y < in.dimY; y++) {
				for (int x = 0; x < in.dimX; x++) {
					long offset = ((long) y * in.dimX + x) * Short.BYTES;
					Object result = root.invoke(Short.class, new Object[] { in.memory.getShort(offset), x, y });
					out.memory.setShort(offset, (Short) result);
				}
			}
		}
	}
}
