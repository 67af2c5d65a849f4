/*
 * Wraps the RenderScript script loaded from the raw resource "fft" and gives Java access to its
 * globals and its default kernel. The input and output allocations, the forward flag, the length
 * and the levels are each sent to the script with setVar. Scalar values go through reusable
 * FieldPackers. Each setter also caches its value, so a getter returns the last value set from
 * Java and does not read the script. Set the globals first, then call runForEach. It checks that
 * both allocations hold U16-compatible elements and have identical shapes before it launches the
 * kernel.
 */
package jp.lorrevan.wajin.gizmorph;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

/**
 * RenderScript wrapper class.
 *
 */
public class FftScript extends ScriptC {
    private static final String KERNEL_RESOURCE = "fft";
    private Element elementAllocation;
    private Element elementBoolean;
    private Element elementU32;
    private Element elementU16;
    /**
     * The boolean and 32-bit packers are created on first use and then reused. Calling reset
     * before each add leaves only the new value in the buffer.
     */
    private FieldPacker packer;
    private FieldPacker boolPacker;
    private FieldPacker longPacker;

    private static final int inSlot = 0;
    private Allocation inAllocation;
	/**
	 * Binds the allocation to script global slot 0 and keeps a reference that getInAllocation
	 * returns.
	 */
	public synchronized void setInAllocation(Allocation ain) {
		setVar(inSlot, ain);
		inAllocation = ain;
	}
	public Allocation getInAllocation() {
		return inAllocation;
	}
	public Script.FieldID getInAllocationFieldId() {
		return createFieldID(inSlot, null);
	}
	    
    private static final int outSlot = 1;
    private Allocation outAllocation;
	public synchronized void setOutAllocation(Allocation aout) {
		setVar(outSlot, aout);
		outAllocation = aout;
	}
	public Allocation getOutAllocation() {
		return outAllocation;
	}
	public Script.FieldID getOutAllocationFieldId() {
		return createFieldID(outSlot, null);
	}
	    
    private static final int forwardSlot = 2;
    private boolean forward;
	/**
	 * A one-byte packer is enough for the boolean, and it is rewound on every call after the
	 * first.
	 */
	public synchronized void setForward(boolean value) {
		if (boolPacker != null) {
			boolPacker.reset();
		} else {
			boolPacker = new FieldPacker(1);
		}
		boolPacker.addBoolean(value);
		setVar(forwardSlot, boolPacker);
		forward = value;
	}
	public boolean getForward() {
		return forward;
	}
	public Script.FieldID getForwardFieldId() {
		return createFieldID(forwardSlot, null);
	}
    
    private static final int lengthSlot = 3;
    private long length;
	/**
	 * The value is packed as an unsigned 32-bit integer into a four-byte packer, so only 0 to
	 * 4294967295 fits, even though the parameter is a long.
	 */
	public synchronized void setLength(long value) {
		if (longPacker != null) {
			longPacker.reset();
		} else {
			longPacker = new FieldPacker(4);
		}
		longPacker.addU32(value);
		setVar(lengthSlot, longPacker);
		length = value;
	}
	public long getLength() {
		return length;
	}
	public Script.FieldID getLengthFieldId() {
		return createFieldID(lengthSlot, null);
	}
    
    private static final int levelsSlot = 4;
    private long levels;
	/**
	 * This method shares longPacker with setLength. Both are synchronized on this object, so one
	 * call's reset and addU32 cannot interleave with the other's.
	 */
	public synchronized void setLevels(long value) {
		if (longPacker != null) {
			longPacker.reset();
		} else {
			longPacker = new FieldPacker(4);
		}
		longPacker.addU32(value);
		setVar(levelsSlot, longPacker);
		levels = value;
	}
	public long getLevels() {
		return levels;
	}
	public Script.FieldID getLevelsFieldId() {
		return createFieldID(levelsSlot, null);
	}
    
    /**
     * Kernel slots are numbered apart from global-variable slots, so this 0 does not clash with
     * inSlot.
     */
    private static final int defaultSlot = 0;

    public Script.KernelID getForEachKernelId() {
        return createKernelID(defaultSlot, 59, null, null);
    }
	    
    /**
     * Same launch with no LaunchOptions, so the kernel covers the whole allocation.
     */
    public void runForEach(Allocation inputAllocation, Allocation outputAllocation) {
        runForEach(inputAllocation, outputAllocation, null);
    }

    public void runForEach(Allocation inputAllocation,
                           Allocation outputAllocation,
                           Script.LaunchOptions options) {
        // Both sides must hold elements compatible with U16. The same check is applied to input
        // and output.
        if (!inputAllocation.getType().getElement().isCompatible(elementU16)) {
            throw new RSRuntimeException("Type mismatch with U16!");
        }
        if (!outputAllocation.getType().getElement().isCompatible(elementU16)) {
            throw new RSRuntimeException("Type mismatch with U16!");
        }

        Type inputType = inputAllocation.getType();
        Type outputType = outputAllocation.getType();
        // The element count, X, Y, Z, faces and mipmaps must all match, because the kernel pairs
        // each input cell with the cell at the same place in the output.
        if ((inputType.getCount() != outputType.getCount()) ||
            (inputType.getX() != outputType.getX()) ||
            (inputType.getY() != outputType.getY()) ||
            (inputType.getZ() != outputType.getZ()) ||
            (inputType.hasFaces() != outputType.hasFaces()) ||
            (inputType.hasMipmaps() != outputType.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        // The null argument passes no user data to the kernel.
        forEach(defaultSlot, inputAllocation, outputAllocation, null, options);
    }
	    
    public FftScript(RenderScript rs) {
        // The resource ID is looked up by name in the application's own package. getIdentifier
        // returns 0 when no raw resource named "fft" exists.
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier(KERNEL_RESOURCE, "raw", rs.getApplicationContext().getPackageName()));
    }

    public FftScript(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        // runForEach compares the caller's allocations against elementU16.
        elementAllocation = Element.ALLOCATION(rs);
        elementBoolean = Element.BOOLEAN(rs);
        elementU32 = Element.U32(rs);
        elementU16 = Element.U16(rs);
    }
}
