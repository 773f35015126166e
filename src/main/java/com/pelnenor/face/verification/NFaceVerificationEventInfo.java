/*
 * Wraps a native face verification event handle and exposes its state as Java values. Most getters
 * read a named property through getProperty, while the liveness action, image and two actions call
 * the native library directly with getHandle(). Every native status code goes through
 * NResult.check before any output is read. The static block registers the native methods and a
 * type mapping, and instances are only built through that mapping's factory because the
 * constructor is private.
 */
package com.pelnenor.face.verification;

import com.pelnenor.images.NImage;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.awt.Rectangle;
import java.util.EnumSet;

public final class NFaceVerificationEventInfo extends NObject {

	// ===========================================================
	// Private static field and methods
	// ===========================================================

	private static native int NFaceVerificationEventInfoTypeOf(HNObjectByReference rhValue);

	private static native int NFaceVerificationEventInfoGetLivenessAction(HNObject hEventInfo, IntByReference rValue);

	private static native int NFaceVerificationEventInfoGetImage(HNObject hEventInfo, HNObjectByReference rhValue);

	private static native int NFaceVerificationEventInfoFinishCapturing(HNObject hEventInfo);

	private static native int NFaceVerificationEventInfoMarkForExtraction(HNObject hEventInfo);

	// ===========================================================
	// Static initializer
	// ===========================================================

	static {
		// Binds the private static native methods of this class to the face verification library;
		// it runs in class initialization, before any of them can be called.
		Native.register(NFaceVerificationEventInfo.class, NFaceVerification.NATIVE_LIBRARY);
		// Registers a type-of callback and a handle factory with NTypeMap, so a native handle of
		// this type can be turned into an instance of this class.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NFaceVerificationEventInfoTypeOf(rhValue);
			}
		}, NFaceVerificationEventInfo.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// The factory passes false for claimHandle to the private constructor.
				return new NFaceVerificationEventInfo(handle, false);
			}
		});
	}

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		// The status code is checked before the out-parameter is read, so a failed call never
		// reaches fromHandle.
		NResult.check(NFaceVerificationEventInfoTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		NType value = null;
		try {
			value = fromHandle(hValue, true, true, NType.class);
			return value;
		} finally {
			// A null value means fromHandle did not produce a type, so the native reference is
			// released here; otherwise it stays with the returned NType.
			if (value == null) unref(hValue);
		}
	}

	// ===========================================================
	// Public final field, getter and setter methods
	// ===========================================================

	public final NImage getImage() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NFaceVerificationEventInfoGetImage(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NImage value = fromHandle(hValue, true, true, NImage.class);
			// Clearing hValue after a successful conversion means the finally block releases the
			// native reference only when fromHandle threw.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public final NFaceVerificationStatus getStatus() {
		// The property is looked up by its name string, so the name must match the one the native
		// object exposes.
		return getProperty("Status", NFaceVerificationStatus.class);
	}

	public EnumSet<NFaceVerificationLivenessAction> getLivenessAction() {
		IntByReference rValue = new IntByReference();
		NResult.check(NFaceVerificationEventInfoGetLivenessAction(getHandle(), rValue));
		// The native call fills an int flag mask, which getSet turns into a set of liveness
		// actions.
		return NFaceVerificationLivenessAction.getSet(rValue.getValue());
	}

	public final float getLivenessTargetYaw() {
		return getProperty("LivenessTargetYaw", Float.class);
	}

	public final float getYaw() {
		return getProperty("Yaw", Float.class);
	}

	public final float getRoll() {
		return getProperty("Roll", Float.class);
	}

	public final float getPitch() {
		return getProperty("Pitch", Float.class);
	}

	public final byte getLivenessScore() {
		return getProperty("LivenessScore", Byte.class);
	}

	public Rectangle getBoundingRect() {
		return getProperty("BoundingRect", Rectangle.class);
	}

	public final boolean isExtracting() {
		// The Boolean is auto-unboxed, so a null property value would throw NullPointerException.
		return getProperty("IsExtracting", Boolean.class);
	}

	public final NFaceVerificationStatus getLastExtractionStatus() {
		return getProperty("LastExtractionStatus", NFaceVerificationStatus.class);
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	private NFaceVerificationEventInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public void finishCapturing() {
		// Passes this event's handle to the native capture-finishing call and turns a failing
		// status into whatever NResult.check raises.
		NResult.check(NFaceVerificationEventInfoFinishCapturing(getHandle()));
	}

	public void markForExtraction() {
		NResult.check(NFaceVerificationEventInfoMarkForExtraction(getHandle()));
	}
}
