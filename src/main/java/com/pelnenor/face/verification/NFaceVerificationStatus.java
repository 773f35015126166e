/*
 * Maps native face verification status codes to Java constants and registers the enum's native
 * type with the core library. The static block binds the native type-of function and registers it
 * with NTypeMap. nativeTypeOf returns the native type object as an NType. get and getValue convert
 * between a constant and its integer code through a lookup map built from the enum's constants.
 */
package com.pelnenor.face.verification;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

/**
 * The outcome of an enrollment or a verification, and the status of each captured frame.
 */
public enum NFaceVerificationStatus implements NEnum {

	// ===========================================================
	// Public static final field, getter and setter methods
	// ===========================================================

	NONE(0),
	/**
	 * Each constant carries the integer code used on the native side: getValue returns it, and get
	 * maps it back to the constant.
	 */
	SUCCESS(1),
	BAD_QUALITY(2),
	MATCH_NOT_FOUND(3),
	CANCELED(4),
	TIMEOUT(5),
	LIVENESS_CHECK_FAILED(6),
	USER_EXISTS(7),
	USER_NOT_FOUND(8),
	DATABASE_FULL(9),
	;

	// ===========================================================
	// Private static field and methods
	// ===========================================================

	private static native int NFaceVerificationStatusTypeOf(HNObjectByReference rhValue);

	// ===========================================================
	// Static initializer
	// ===========================================================

	static {
		// Native.register binds the native method declared in this class to the library named by
		// NFaceVerification.NATIVE_LIBRARY, so it must run before nativeTypeOf calls that method.
		Native.register(NFaceVerificationStatus.class, NFaceVerification.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NFaceVerificationStatusTypeOf(rhValue);
			}
		}, NFaceVerificationStatus.class);
	}

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NFaceVerificationStatusTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Once fromHandle has wrapped the handle, clearing hValue leaves the finally block
			// nothing to release. If fromHandle throws, hValue is still set and the handle is
			// unreferenced.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NFaceVerificationStatus get(int value) {
		// Looks the code up in the map keyed by each constant's value; for example, get(3) yields
		// MATCH_NOT_FOUND.
		return NTypes.getEnum(value, lookup);
	}

	// ===========================================================
	// Private final field, getter and setter methods
	// ===========================================================

	private int value;

	private static final Map<Integer, NFaceVerificationStatus> lookup = NTypes.getEnumMap(NFaceVerificationStatus.class);

	// ===========================================================
	// Public final field, getter and setter methods
	// ===========================================================

	@Override
	public int getValue() {
		return value;
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	private NFaceVerificationStatus(int value) {
		this.value = value;
	}
}
