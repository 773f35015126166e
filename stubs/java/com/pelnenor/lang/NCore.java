package com.pelnenor.lang;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.NativeLibrary;

/**
 * Stand-in for the maker's core library, which can't be had here: loads the native core (stubs/native/ncore.c)
 * and holds the Android context.
 */
public final class NCore {

	public static final NativeLibrary NATIVE_LIBRARY = NativeLibrary.getInstance("NCore", NTypes.API_OPTIONS);

	private static Context context;

	public interface NativeTypeOf {
		int typeOf(HNObjectByReference rhValue);
	}

	private NCore() {
	}

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context value) {
		context = value;
	}

	public static void checkPermission(String permission) {
		if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
			throw new SecurityException(permission + " permission is denied");
		}
	}
}
