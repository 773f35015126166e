package com.pelnenor.face.verification.client.internal;

import com.sun.jna.Pointer;

/**
 * The handle of a native object of the core library.
 */
public class HNObject extends com.pelnenor.jna.HNObject {

	public HNObject() {
	}

	public HNObject(Pointer pointer) {
		super(pointer);
	}
}
