package com.pelnenor.face.verification.client.internal;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * Results and values of the client's native functions: errors go through the core library's NResult, and
 * the strings and bytes that native code allocates are copied and freed.
 */
public final class NResult {

	private NResult() {
	}

	public static int check(int result) {
		return com.pelnenor.lang.NResult.check(result);
	}

	public static int setLastError(Throwable th) {
		return com.pelnenor.lang.NResult.setLastError(th);
	}

	public static String pointerByRefToString(PointerByReference rPointer) {
		Pointer value = rPointer.getValue();
		try {
			return value == null ? null : value.getString(0, "UTF-8");
		} finally {
			Native.free(Pointer.nativeValue(value));
		}
	}

	public static byte[] pointerByRefToByteArray(PointerByReference rPointer, int length) {
		Pointer value = rPointer.getValue();
		try {
			return value == null ? null : value.getByteArray(0, length);
		} finally {
			Native.free(Pointer.nativeValue(value));
		}
	}
}
