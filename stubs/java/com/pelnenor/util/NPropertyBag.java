package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Native;

/**
 * Stand-in for the maker's core library, which can't be had here: named values, kept as the properties of the
 * bag, that applyTo sets on another object. getProperty reads them back.
 */
public final class NPropertyBag extends NObject {

	static {
		Native.register(NPropertyBag.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NPropertyBagCreate(HNObjectByReference rhValue);

	private static native int NPropertyBagApplyTo(HNObject hBag, HNObject hTarget);

	private static HNObject create() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPropertyBagCreate(rhValue));
		return rhValue.getValue();
	}

	public NPropertyBag() {
		super(create(), true);
	}

	private NPropertyBag(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Adds an Integer, an NEnum, a Float, a Byte, a Boolean, a Rectangle or a String.
	 */
	public void add(String name, Object value) {
		setProperty(name, value);
	}

	public void applyTo(NObject target) {
		NResult.check(NPropertyBagApplyTo(getHandle(), target.getHandle()));
	}
}
