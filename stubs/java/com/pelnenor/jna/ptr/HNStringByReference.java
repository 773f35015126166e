package com.pelnenor.jna.ptr;

import com.pelnenor.jna.HNString;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;

/**
 * Stand-in for the maker's core library, which can't be had here: a string that native code returns, to be
 * freed with NTypes.free.
 */
public final class HNStringByReference extends ByReference {

	public HNStringByReference() {
		super(Native.POINTER_SIZE);
	}

	public HNString getValue() {
		Pointer value = getPointer().getPointer(0);
		return value == null ? null : new HNString(value);
	}
}
