/*
 * Maps a native liveness action type to a Java enum whose constants carry int flag values. The
 * static block binds the native type-of method and registers the enum with NTypeMap. get turns one
 * int into a constant, and getSet turns an int mask into an EnumSet, both through the same lookup
 * map built from the constants.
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

import java.util.EnumSet;
import java.util.Map;

public enum NFaceVerificationLivenessAction implements NEnum {

	// ===========================================================
	// Public static final field, getter and setter methods
	// ===========================================================

	KEEP_STILL(1),
	/**
	 * Each value is a distinct power of two (1, 2, 4, 8), so several actions fit in one int; for
	 * example 1 | 4 = 5 holds KEEP_STILL and ROTATE_YAW.
	 */
	BLINK(2),
	ROTATE_YAW(4),
	KEEP_ROTATING_YAW(8),
	;

	// ===========================================================
	// Private static field and methods
	// ===========================================================

	private static native int NFaceVerificationLivenessActionTypeOf(HNObjectByReference rhValue);

	// ===========================================================
	// Static initializer
	// ===========================================================

	static {
		// Enum constants are created before this block runs, so the registration below already
		// sees all four of them.
		Native.register(NFaceVerificationLivenessAction.class, NFaceVerification.NATIVE_LIBRARY);
		// Registers the enum through addEnum; no handle factory is passed here.
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NFaceVerificationLivenessActionTypeOf(rhValue);
			}
		}, NFaceVerificationLivenessAction.class);
	}

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NFaceVerificationLivenessActionTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Once conversion succeeds, hValue is nulled so the finally block releases the native
			// reference only when fromHandle threw.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NFaceVerificationLivenessAction get(int value) {
		// Looks up a single constant by its exact int value in the lookup map.
		return NTypes.getEnum(value, lookup);
	}

	public static EnumSet<NFaceVerificationLivenessAction> getSet(int value) {
		// Decodes an int mask into the matching constants using the same lookup map, returning
		// them as an EnumSet of this enum.
		return NTypes.getEnumSet(value, lookup, NFaceVerificationLivenessAction.class);
	}

	// ===========================================================
	// Private final field, getter and setter methods
	// ===========================================================

	private int value;

	/**
	 * The map is initialized after the constants and the static block, in textual order, so get
	 * and getSet are usable once class initialization finishes.
	 */
	private static final Map<Integer, NFaceVerificationLivenessAction> lookup = NTypes.getEnumMap(NFaceVerificationLivenessAction.class);

	// ===========================================================
	// Public final field, getter and setter methods
	// ===========================================================

	@Override
	public int getValue() {
		// Returns the flag value given at construction, which is also the key of this constant in
		// the lookup map.
		return value;
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	private NFaceVerificationLivenessAction(int value) {
		this.value = value;
	}
}
