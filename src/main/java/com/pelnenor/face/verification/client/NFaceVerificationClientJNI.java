package com.pelnenor.face.verification.client;

import android.content.Context;
import android.content.res.AssetManager;

import com.pelnenor.lang.NCore;

/**
 * Hands the Android context to the core library, where the camera controller reads it.
 */
final class NFaceVerificationClientJNI {

	private NFaceVerificationClientJNI() {
	}

	static Context getContext() {
		return NCore.getContext();
	}

	/**
	 * The engine reads no assets here; the context serves the cameras and the permission checks.
	 */
	static void setContext(Context context, AssetManager assets) {
		NCore.setContext(context);
	}
}
