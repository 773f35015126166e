package com.pelnenor.jna;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * Stand-in for the maker's core library, which can't be had here: the handle of a native object.
 */
public class HNObject extends PointerType {

	public HNObject() {
	}

	public HNObject(Pointer pointer) {
		super(pointer);
	}
}
