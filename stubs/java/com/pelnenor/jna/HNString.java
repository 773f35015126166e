package com.pelnenor.jna;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * Stand-in for the maker's core library, which can't be had here: the handle of a NUL-terminated UTF-8 string.
 */
public class HNString extends PointerType {

	public HNString() {
	}

	public HNString(Pointer pointer) {
		super(pointer);
	}
}
