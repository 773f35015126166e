/*
 * Wraps a native face verification user behind a Java object and exposes its id and metadata
 * through JNA-registered native functions. A static initializer binds the native methods and
 * registers the class with NTypeMap, so raw handles can be turned into instances. Each getter
 * passes a by-reference holder to a native call, checks the result code with NResult.check, then
 * converts what came back.
 */
package com.pelnenor.face.verification;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Native;

public final class NFaceVerificationUser extends NObject {

	static {
		// Binds the native methods to the library named by NFaceVerification.NATIVE_LIBRARY; this
		// has to happen before any of them is called.
		Native.register(NFaceVerificationUser.class, NFaceVerification.NATIVE_LIBRARY);
		// Registers a type-of callback and a handle factory, so code working from a raw handle can
		// build an NFaceVerificationUser.
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference type) {
				return NFaceVerificationUserTypeOf(type);
			}
		}, NFaceVerificationUser.class, new FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NFaceVerificationUser(handle, false);
			}
		});
	}

	private static native int NFaceVerificationUserTypeOf(HNObjectByReference type);

	private static native int NFaceVerificationUserGetId(HNObject handle, HNStringByReference id);

	private static native int NFaceVerificationUserGetMetadata(HNObject handle, HNObjectByReference metadata);

	public static NType nativeTypeOf() {
		HNObjectByReference typeRef = new HNObjectByReference();
		// The result code is checked before typeRef is read, so a failing call throws here without
		// using the handle.
		NResult.check(NFaceVerificationUserTypeOf(typeRef));
		HNObject handle = typeRef.getValue();
		NType value = null;
		try {
			value = fromHandle(handle, true, true, NType.class);
			return value;
		} finally {
			// release the native handle if it could not be wrapped
			if (value == null) {
				unref(handle);
			}
		}
	}

	/**
	 * Constructs new {@code NFaceVerificationUser} instance
	 * @param handle native object handle
	 */
	private NFaceVerificationUser(HNObject handle, boolean reference) {
		super(handle, reference);
	}

	public final String getId() {
		HNStringByReference valueRef = new HNStringByReference();
		NResult.check(NFaceVerificationUserGetId(getHandle(), valueRef));
		try {
			return NTypes.toString(valueRef.getValue());
		} finally {
			// Frees the native string in finally, so it is released after conversion even if
			// toString throws.
			NTypes.free(valueRef.getValue());
		}
	}

	public final NPropertyBag getMetadata() {
		HNObjectByReference valueRef = new HNObjectByReference();
		NResult.check(NFaceVerificationUserGetMetadata(getHandle(), valueRef));
		HNObject handle = valueRef.getValue();
		NPropertyBag value = null;
		try {
			// Same wrap-or-release pattern as nativeTypeOf, applied to the metadata property bag
			// handle.
			value = fromHandle(handle, true, true, NPropertyBag.class);
			return value;
		} finally {
			// release the native handle if it could not be wrapped
			if (value == null) {
				unref(handle);
			}
		}
	}

}
