/*
 * Maps the native library's face-verification liveness modes to enum constants, each holding its
 * native integer code. The static initializer builds a code-to-constant lookup, binds the native
 * method to the face verification library and registers the enum's native type with the shared
 * type map.
 */
package com.pelnenor.face.verification;

import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

public enum NFaceVerificationLivenessMode implements NEnum {

	NONE(0),

	PASSIVE(1),

	ACTIVE(2),

	PASSIVE_AND_ACTIVE(3),

	SIMPLE(4);

	private static final Map<Integer, NFaceVerificationLivenessMode> lookup;

	private static native int NFaceVerificationLivenessModeTypeOf(com.pelnenor.jna.ptr.HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		com.pelnenor.jna.ptr.HNObjectByReference rhValue = new com.pelnenor.jna.ptr.HNObjectByReference();
		com.pelnenor.lang.NResult.check(NFaceVerificationLivenessModeTypeOf(rhValue));
		com.pelnenor.jna.HNObject hValue = rhValue.getValue();
		try {
			com.pelnenor.lang.NType value = com.pelnenor.lang.NObject.fromHandle(hValue, true, true, com.pelnenor.lang.NType.class);
			// Nulling the handle after wrapping stops the finally block from releasing the
			// reference the returned NType now holds; if wrapping throws, the handle is released.
			hValue = null;
			return value;
		} finally {
			com.pelnenor.lang.NObject.unref(hValue);
		}
	}

	static {
		lookup = NTypes.getEnumMap(NFaceVerificationLivenessMode.class);
		Native.register(NFaceVerificationLivenessMode.class, NFaceVerification.NATIVE_LIBRARY);
		com.pelnenor.lang.NTypeMap.addEnum(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NFaceVerificationLivenessModeTypeOf(rhValue);
			}
		}, NFaceVerificationLivenessMode.class);
	}

	/**
	 * Resolves a native code through the lookup map, e.g. 3 yields PASSIVE_AND_ACTIVE.
	 */
	public static NFaceVerificationLivenessMode get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private int value;

	private NFaceVerificationLivenessMode(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

}
