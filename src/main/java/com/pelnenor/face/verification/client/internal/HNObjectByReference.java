package com.pelnenor.face.verification.client.internal;

import com.sun.jna.Pointer;

/**
 * An object handle that native code writes.
 */
public class HNObjectByReference extends com.pelnenor.jna.ptr.HNObjectByReference {

	@Override
	public HNObject getValue() {
		Pointer value = getPointer().getPointer(0);
		return value == null ? null : new HNObject(value);
	}
}
