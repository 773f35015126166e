package com.pelnenor.jna.ptr;

import com.pelnenor.jna.HNObject;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;

/**
 * Stand-in for the maker's core library, which can't be had here: an object handle that native code writes.
 */
public class HNObjectByReference extends ByReference {

	public HNObjectByReference() {
		super(Native.POINTER_SIZE);
	}

	public HNObject getValue() {
		Pointer value = getPointer().getPointer(0);
		return value == null ? null : new HNObject(value);
	}

	public void setValue(HNObject value) {
		getPointer().setPointer(0, value == null ? null : value.getPointer());
	}
}
