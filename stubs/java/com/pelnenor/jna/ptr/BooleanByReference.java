package com.pelnenor.jna.ptr;

import com.sun.jna.ptr.ByReference;

/**
 * Stand-in for the maker's core library, which can't be had here: a boolean (a C int) that native code writes.
 */
public class BooleanByReference extends ByReference {

	public BooleanByReference() {
		super(4);
	}

	public boolean getValue() {
		return getPointer().getInt(0) != 0;
	}
}
