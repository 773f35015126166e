package com.pelnenor.jna;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * Stand-in for the maker's core library, which can't be had here: the handle of a callback: a function and its parameter.
 */
public class HNCallback extends PointerType {

	public HNCallback() {
	}

	public HNCallback(Pointer pointer) {
		super(pointer);
	}
}
