package com.pelnenor.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's core library, which can't be had here: a native array of strings, each one and
 * the array allocated with libc malloc, so that whoever owns them frees them with free.
 */
public final class StringArray {

	private Pointer array;
	private int count;
	private final boolean ownsStrings;
	private final boolean ownsArray;

	public StringArray(Pointer array, int count, boolean ownsStrings, boolean ownsArray) {
		this.array = array;
		this.count = count;
		this.ownsStrings = ownsStrings;
		this.ownsArray = ownsArray;
	}

	/**
	 * Copies the values, which may be null (no strings), into a new native array.
	 */
	public StringArray(String[] values) {
		this(new Pointer(Native.malloc(Math.max(1, values == null ? 0 : values.length) * (long) Native.POINTER_SIZE)),
				values == null ? 0 : values.length, true, true);
		for (int i = 0; i < count; i++) {
			byte[] bytes = values[i].getBytes(StandardCharsets.UTF_8);
			Pointer value = new Pointer(Native.malloc(bytes.length + 1));
			value.write(0, bytes, 0, bytes.length);
			value.setByte(bytes.length, (byte) 0);
			array.setPointer((long) i * Native.POINTER_SIZE, value);
		}
	}

	public String[] getObjectArray() {
		String[] values = new String[count];
		for (int i = 0; i < count; i++) {
			Pointer value = array.getPointer((long) i * Native.POINTER_SIZE);
			values[i] = value == null ? null : value.getString(0, "UTF-8");
		}
		return values;
	}

	/**
	 * Hands the array and its count to the caller, who then owns them.
	 */
	public void detach(PointerByReference rArray, IntByReference rCount) {
		rArray.setValue(array);
		rCount.setValue(count);
		array = null;
		count = 0;
	}

	public void dispose() {
		if (array != null) {
			if (ownsStrings) {
				for (int i = 0; i < count; i++) {
					Native.free(Pointer.nativeValue(array.getPointer((long) i * Native.POINTER_SIZE)));
				}
			}
			if (ownsArray) {
				Native.free(Pointer.nativeValue(array));
			}
			array = null;
		}
	}
}
