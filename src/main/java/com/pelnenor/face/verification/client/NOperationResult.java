/*
 * Wraps the native handle of an operation result. The status is read as a named property. The
 * template comes from a native function that is bound when the class loads; it returns a pointer
 * and a length, which are copied into a Java array before the native buffer is freed.
 */
package com.pelnenor.face.verification.client;

import com.pelnenor.face.verification.NFaceVerificationStatus;
import com.pelnenor.face.verification.client.internal.HNObject;
import com.pelnenor.face.verification.client.internal.NResult;
import com.pelnenor.lang.NObject;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * The outcome of a finished operation or of a verification.
 */
public final class NOperationResult extends NObject {

	static {
		// This binds the static native method below to the client library, so it runs before that
		// method can be called.
		Native.register(NOperationResult.class, NFaceVerificationClient.NATIVE_LIBRARY);
	}

	private static native int NOperationResultGetTemplate(com.pelnenor.jna.HNObject hResult, PointerByReference rPointer, IntByReference rInt);

	NOperationResult(HNObject handle) {
		super(handle, true);
	}

	public NFaceVerificationStatus getStatus() {
		return getProperty("Status", NFaceVerificationStatus.class);
	}

	/**
	 * The template that the operation made, or null when it made none.
	 */
	public byte[] getTemplate() {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		// The code is checked first, so a native failure throws before the pointer and length are
		// read.
		NResult.check(NOperationResultGetTemplate(getHandle(), rPointer, rInt));
		// This copies length bytes and frees the native buffer; a null pointer gives null.
		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}
}
