/*
 * Wraps a native face verification library for Android through JNA direct mapping. A static
 * initializer loads the library with platform-dependent string options and binds the private
 * static native methods. The public methods are thin wrappers: they pass arguments in, hand the
 * returned status to NResult.check, and turn pointer/length outputs or object handles into byte
 * arrays, strings, NOperationResult, enum values or enum sets. Construction initializes the native
 * side, registers a preview callback that forwards events to a settable listener, and installs
 * four function pointers from an NFaceVerificationCameraContoller. checkPermission reads the
 * Context that setContext stores, and video format calls go to that controller, keyed by the
 * current camera name that the native side reports.
 */
package com.pelnenor.face.verification.client;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pelnenor.face.verification.NFaceVerificationCameraContoller;
import com.pelnenor.face.verification.NFaceVerificationLivenessMode;
import com.pelnenor.face.verification.client.internal.BooleanByReference;
import com.pelnenor.face.verification.client.internal.HNObject;
import com.pelnenor.face.verification.client.internal.HNObjectByReference;
import com.pelnenor.face.verification.client.internal.NResult;
import com.pelnenor.face.verification.client.internal.NTypes;
import com.pelnenor.media.NVideoFormat;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIFunctionMapper;
import com.sun.jna.win32.W32APIOptions;
import com.sun.jna.win32.W32APITypeMapper;

import java.io.Closeable;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Each construction calls the native initialize, and close calls the native uninitialize, so
 * try-with-resources pairs the two calls.
 */
public final class NFaceVerificationClient implements Closeable {

	/**
	 * Written only by setCapturePreviewListener and read inside the native preview callback below;
	 * null is the starting value and is also accepted later.
	 */
	private NCapturePreviewListener listener = null;

	/**
	 * Kept in an instance field because JNA requires a callback object to stay strongly reachable
	 * for as long as native code may call it; a callback that has been garbage collected leaves
	 * native code holding a dead function pointer. The constructor passes it to the native
	 * preview-callback registration.
	 */
	private final NFaceVerificationClientCapturePreviewCallback capturePreviewCallback = new NFaceVerificationClientCapturePreviewCallback() {

		// hEventInfo - HNObject* Specifies the capture preview event arguments handle
		// pParam
		// Not used.
		@Override
		public int invoke(HNObject hEventInfo, Pointer pParam) {
			// The try covers listener code, so any exception or error it throws is caught here
			// rather than unwinding into the native caller.
			try {

				// The listener is read again on every preview event. While it is null, preview
				// frames are dropped and the callback still reports success.
				// Read once, so another thread that clears it cannot make it null after the check.
				NCapturePreviewListener listener = NFaceVerificationClient.this.listener;
				if (listener != null) {
					// Each event gets a new NCapturePreview wrapper around the handle that native
					// code supplied, and a new event object wraps it for the listener.
					NCapturePreview eventInfo = new NCapturePreview(hEventInfo);
					listener.capturePreview(new NCapturePreviewEvent(eventInfo));
				}

				// Zero is the value returned when the listener finished normally or when no
				// listener was set.
				return 0;
			} catch (Throwable th) {
				// Any Throwable is turned into an int through NResult.setLastError, and that int
				// is returned to native code as the callback result.
				return NResult.setLastError(th);
			}
		}

	};

	/**
	 * Only setContext checks these permissions, and it logs a missing one without throwing, so a
	 * client can still be constructed without them.
	 */
	private static final String[] REQUIRED_PERMISSIONS = new String[] { Manifest.permission.CAMERA,
		Manifest.permission.INTERNET };

	///////////
	// Constants

	/**
	 * Name of the library.
	 */
	public static final String DLL_NAME = "NFaceVerificationClient";
	/**
	 * {NativeLibrary} instance holding loaded native library.
	 */
	public static final NativeLibrary NATIVE_LIBRARY;
	/**
	 * Filled once in the static initializer. On Windows it is a map with Unicode type and function
	 * mappers, plus a calling-convention entry on 32-bit builds. Elsewhere it is JNA's ASCII
	 * option set. It is the option map used to load the native library.
	 */
	static Map<String, Object> API_OPTIONS;
	/**
	 * Decides how setCurrentCamera encodes a camera name: as a wide string when true, or as a byte
	 * array from Native.toByteArray when false.
	 */
	static final boolean WCHAR_API;
	static {
		try {
			// Platform.isWindows is false on Android and Linux, so on those platforms the ASCII
			// branch is taken.
			WCHAR_API = Platform.isWindows();
			if (WCHAR_API) {
				// Windows loads WCHAR API as default
				// Windows loads 64 bit code as default
				API_OPTIONS = new HashMap<String, Object>() {
					{
						put(Library.OPTION_TYPE_MAPPER, W32APITypeMapper.UNICODE);
						put(Library.OPTION_FUNCTION_MAPPER, W32APIFunctionMapper.UNICODE);
					}
				};
				// The calling-convention entry is added only for 32-bit Windows; 64-bit Windows
				// keeps the Unicode map as built above.
				if (!Platform.is64Bit())
					// 32 bit code on Windows needs "__stdcall" calling convention
					API_OPTIONS.put(Library.OPTION_CALLING_CONVENTION, 0x3F);
			} else {
				// Linux and OS X loads ASCII API as default
				API_OPTIONS = W32APIOptions.ASCII_OPTIONS;
			}

			// JNA turns the bare name into the platform's file name, for example
			// libNFaceVerificationClient.so on Android or Linux, and loads it with the option map
			// chosen above.
			NATIVE_LIBRARY = NativeLibrary.getInstance(DLL_NAME, API_OPTIONS);
			// Binds every private static native method in this class to the exported library
			// function of the same name, so the library must be loaded first.
			Native.register(NFaceVerificationClient.class, NATIVE_LIBRARY);
		} catch (Throwable throwable) {
			// Wrapping the failure makes class initialization fail. The first use of the class
			// then throws ExceptionInInitializerError, and later uses throw NoClassDefFoundError.
			throw new ExceptionInInitializerError(throwable);
		}
	}

	/**
	 * Each native function returns an int status that its public wrapper passes to NResult.check.
	 * The logging getter and setter are the exception: they return a value directly or return
	 * nothing. Output values come back through the ByReference arguments.
	 */
	private static native int NFaceVerificationClientInitialize(int applicationId);

	private static native int NFaceVerificationClientUninitialize();

	private static native void NFaceVerificationClientSetEnableLogging(boolean enable);

	private static native boolean NFaceVerificationClientGetEnableLogging();

	private static native int NFaceVerificationClientGetNativeRevision(IntByReference rValue);

	private static native int NFaceVerificationClientGetNativeRevisionString(PointerByReference rPointer, IntByReference rInt);

	private static native int NFaceVerificationClientGetCheckIcaoCompliance(BooleanByReference rValue);

	private static native int NFaceVerificationClientSetCheckIcaoCompliance(boolean value);

	private static native int NFaceVerificationClientGetUseManualCapturing(BooleanByReference rValue);

	private static native int NFaceVerificationClientSetUseManualCapturing(boolean value);

	private static native int NFaceVerificationClientGetTimeout(IntByReference rValue);

	private static native int NFaceVerificationClientSetTimeout(int value);

	private static native int NFaceVerificationClientGetQualityThreshold(ByteByReference rValue);

	private static native int NFaceVerificationClientSetQualityThreshold(byte value);

	private static native int NFaceVerificationClientGetMatchingThreshold(IntByReference rValue);

	private static native int NFaceVerificationClientSetMatchingThreshold(int value);

	private static native int NFaceVerificationClientGetLivenessThreshold(ByteByReference rValue);

	private static native int NFaceVerificationClientSetLivenessThreshold(byte value);

	private static native int NFaceVerificationClientGetPassiveLivenessSensitivityThreshold(ByteByReference rValue);

	private static native int NFaceVerificationClientSetPassiveLivenessSensitivityThreshold(byte value);

	private static native int NFaceVerificationClientGetPassiveLivenessQualityThreshold(ByteByReference rValue);

	private static native int NFaceVerificationClientSetPassiveLivenessQualityThreshold(byte value);

	private static native int NFaceVerificationClientGetLivenessMode(IntByReference rValue);

	private static native int NFaceVerificationClientSetLivenessMode(int value);

	private static native int NFaceVerificationClientGetLivenessBlinkTimeout(IntByReference rValue);

	private static native int NFaceVerificationClientSetLivenessBlinkTimeout(int value);

	private static native int NFaceVerificationClientGetLivenessCustomActionSequence(PointerByReference rPointer, IntByReference rInt);

	private static native int NFaceVerificationClientSetLivenessCustomActionSequence(Pointer pointer, int length);

	private static native int NFaceVerificationClientGetLivenessUseSeparateBlink(BooleanByReference rValue);

	private static native int NFaceVerificationClientSetLivenessUseSeparateBlink(boolean value);

	private static native int NFaceVerificationClientGetLivenessSeparateBlinkThreshold(FloatByReference rValue);

	private static native int NFaceVerificationClientSetLivenessSeparateBlinkThreshold(float value);

	private static native int NFaceVerificationClientGetLivenessSeparateBlinkHysteresis(FloatByReference rValue);

	private static native int NFaceVerificationClientSetLivenessSeparateBlinkHysteresis(float value);

	private static native int NFaceVerificationClientGetLivenessSeparateBlinkOcclusion(FloatByReference rValue);

	private static native int NFaceVerificationClientSetLivenessSeparateBlinkOcclusion(float value);

	private static native int NFaceVerificationClientGetLivenessUsePassiveLiveness(BooleanByReference rValue);

	private static native int NFaceVerificationClientSetLivenessUsePassiveLiveness(boolean value);

	private static native int NFaceVerificationClientGetIcaoWarningThreshold(int warning, ByteByReference rValue);

	private static native int NFaceVerificationClientSetIcaoWarningThreshold(int warning, byte value);

	private static native int NFaceVerificationClientGetIcaoWarningFilter(IntByReference rValue);

	private static native int NFaceVerificationClientSetIcaoWarningFilter(int filter);

	private static native int NFaceVerificationClientGetDisallowMultipleFaces(BooleanByReference rValue);

	private static native int NFaceVerificationClientSetDisallowMultipleFaces(boolean value);

	private static native int NFaceVerificationClientGetEnrollToMMAbis(BooleanByReference rValue);

	private static native int NFaceVerificationClientSetEnrollToMMAbis(boolean value);

	private static native int NFaceVerificationClientGetCurrentMMAbisSubjectId(PointerByReference rPointer, IntByReference rInt);

	private static native int NFaceVerificationClientSetCurrentMMAbisSubjectId(Pointer pointer, int length);

	/**
	 * The Start functions return their output as a pointer plus a byte count, written into
	 * rPointer and rInt, which the wrappers turn into a byte array.
	 */
	private static native int NFaceVerificationClientStartImportImage(Buffer imageBuffer, int imageBufferLength, PointerByReference rPointer,
			IntByReference rInt);

	private static native int NFaceVerificationClientStartImportNTemplate(Buffer nTemplateBuffer, int nTemplateBufferLength, PointerByReference rPointer,
			IntByReference rInt);

	private static native int NFaceVerificationClientStartImportOldFVTemplate(Buffer oldFVTemplateBuffer, int oldFVTemplateBufferLength, PointerByReference rPointer,
			IntByReference rInt);

	private static native int NFaceVerificationClientStartCreateTemplateForLegacyMoc(PointerByReference rPointer, IntByReference rInt);

	private static native int NFaceVerificationClientStartCreateTemplate(PointerByReference rPointer, IntByReference rInt);

	private static native int NFaceVerificationClientStartReextractTemplate(Buffer fvTemplateBuffer, int fvTemplateBufferLength, PointerByReference rPointer,
			IntByReference rInt);

	private static native int NFaceVerificationClientStartReextractTemplateFromImage(Buffer imageBuffer, int imageBufferLength, Buffer fvTemplateBuffer, int fvTemplateBufferLength,
			PointerByReference rPointer, IntByReference rInt);

	/**
	 * FinishOperation, Verify and the other HNObjectByReference functions return an object handle,
	 * which the wrappers wrap as NOperationResult.
	 */
	private static native int NFaceVerificationClientFinishOperation(Buffer serverKey, int serverKeyLength, HNObjectByReference rValue);

	private static native int NFaceVerificationClientFVTemplateToMOCTemplate(Buffer fvTemplateBuffer, int fvTemplateBufferLength,
			PointerByReference rPointer, IntByReference rInt);

	private static native int NFaceVerificationClientVerify(Buffer fvTemplateBuffer, int fvTemplateBufferLength, HNObjectByReference rValue);

	private static native int NFaceVerificationClientVerifyAgainstNTemplate(Buffer fvTemplateBuffer, int fvTemplateBufferLength, Buffer nTemplateBuffer,
			int nTemplateBufferLength, HNObjectByReference rValue);

	private static native int NFaceVerificationClientStartCheckLiveness(PointerByReference rPointer, IntByReference rInt);

	private static native int NFaceVerificationClientImportNTemplate(Buffer nTemplateBuffer, int nTemplateBufferLength, HNObjectByReference rValue);

	private static native int NFaceVerificationClientImportOldFVTemplate(Buffer oldFVTemplateBuffer, int oldFVTemplateBufferLength, HNObjectByReference rValue);

	private static native int NFaceVerificationClientImportImage(Buffer imageBuffer, int imageBufferLength, HNObjectByReference rValue);

	private static native int NFaceVerificationClientCreateTemplateForLegacyMoc(HNObjectByReference rValue);

	private static native int NFaceVerificationClientReextractTemplate(Buffer fvTemplateBuffer, int fvTemplateBufferLength, HNObjectByReference rValue);

	private static native int NFaceVerificationClientReextractTemplateFromImage(Buffer imageBuffer, int imageBufferLength, Buffer fvTemplateBuffer, int fvTemplateBufferLength,
			HNObjectByReference rValue);

	private static native int NFaceVerificationClientCreateTemplate(HNObjectByReference rValue);

	private static native int NFaceVerificationClientCheckLiveness(HNObjectByReference rValue);

	// Camera methods
	private static native int NFaceVerificationClientGetCurrentCamera(PointerByReference rPointer, IntByReference rInt);

	private static native int NFaceVerificationClientSetCurrentCamera(Pointer pointer, int length);

	private static native int NFaceVerificationClientGetAvailableCameraCount(IntByReference rCount);

	private static native int NFaceVerificationClientGetAvailableCamera(int index, PointerByReference rPointer, IntByReference rInt);

	private static native int NFaceVerificationClientSetCurrentVideoFormatByValues(int width, int height, int bitsPerPixel, int fpsNumerator, int fpsDenominator);

	private static native int NFaceVerificationClientGetCurrentVideoFormat(HNObjectByReference rValue);

	private static native int NFaceVerificationClientGetAvailableVideoFormats(PointerByReference rPointer, IntByReference rInt);

	// Other native methods
	private static native int NFaceVerificationClientCancel();

	private static native int NFaceVerificationClientForce();

	/**
	 * The constructor calls this with a null pParam, which matches the callback ignoring its
	 * second argument.
	 */
	private static native int NFaceVerificationClientSetCapturePreviewCallback(Callback capturePreviewCallback, Pointer pParam);

	/**
	 * This setter and the three below each take a function pointer that comes from the camera
	 * controller created in the constructor.
	 */
	private static native int NFaceVerificationClientSetStopCapturingProc(Pointer stopCapturingProcPointer);

	private static native int NFaceVerificationClientSetStartCapturingProc(Pointer startCapturingProcPointer);

	private static native int NFaceVerificationClientSetGetFrameProc(Pointer getFrameProcPointer);

	private static native int NFaceVerificationClientSetGetCameraNamesProc(Pointer getCameraNamesProcPointer);

	private static native int NFaceVerificationClientUpdateAndroidCameraList();

	// ===========================================================
	// Public constructor
	// ===========================================================

	public NFaceVerificationClient(int applicationId) {
		// Initialization comes first and sits outside the try. If it fails, the constructor throws
		// before any cleanup path is set up.
		NResult.check(NFaceVerificationClientInitialize(applicationId));
		// Registers the callback field declared above so that preview events reach the listener.
		NResult.check(NFaceVerificationClientSetCapturePreviewCallback(capturePreviewCallback, null));

		// The success flag marks whether the camera setup below completed. If any step throws, the
		// finally block uninitializes the library and the exception still leaves the constructor.
		boolean success = false;
		try {
			// The controller is created here and stored in the field used later by the
			// video-format methods. Its four proc pointers are installed one at a time below.
			controller = new NFaceVerificationCameraContoller();
			NResult.check(NFaceVerificationClientSetStopCapturingProc(controller.pStopCapturingProc));
			NResult.check(NFaceVerificationClientSetStartCapturingProc(controller.pStartCapturingProc));
			NResult.check(NFaceVerificationClientSetGetFrameProc(controller.pGetFrameProc));
			NResult.check(NFaceVerificationClientSetGetCameraNamesProc(controller.pGetCameraNamesProc));
			// The camera list update runs only after all four procs are set, including the one
			// that supplies camera names.
			NResult.check(NFaceVerificationClientUpdateAndroidCameraList());
			success = true;
		} finally {
			if (!success) {
				dispose();
			}
		}
	}

	// ===========================================================
	// Public methods for action
	// ===========================================================

	protected static void checkPermission(String value) {
		// A null permission name fails here with a named NullPointerException, before any Context
		// is used.
		if (value == null)
			throw new NullPointerException("value");

		// The Context comes from NFaceVerificationClientJNI, which is where setContext stores it.
		int result = getContext().checkCallingOrSelfPermission(value);
		// Only PERMISSION_DENIED throws; any other result lets the method return normally.
		if (result == PackageManager.PERMISSION_DENIED)
			throw new SecurityException(String.format("%s permission is denied", value));
	}

	@Override
	public void close() throws IOException {
		// Nothing records that the client was closed, so each call to close reaches the native
		// uninitialize again.
		dispose();
	}

	// ===========================================================
	// Private methods for action
	// ===========================================================

	private void dispose() {
		// The uninitialize status goes through NResult.check, the same error path used by every
		// other wrapped call.
		NResult.check(NFaceVerificationClientUninitialize());
	}

	public static Context getContext() {
		return NFaceVerificationClientJNI.getContext();
	}

	public static void setContext(Context value) {
		// A null Context fails at value.getAssets() before anything is stored, because the
		// argument is evaluated before the JNI setter runs.
		NFaceVerificationClientJNI.setContext(value, value.getAssets());
		// Each required permission is checked separately. A failure, including a SecurityException
		// from checkPermission, is only logged with Log.e, so setContext always returns normally
		// after storing the Context.
		for (String perm : REQUIRED_PERMISSIONS) {
			try {
				checkPermission(perm);
			} catch (Exception e) {
				Log.e(NFaceVerificationClient.class.getSimpleName(), "Error: permission \"" + perm + "\" was not granted. Please make sure this permission is defined in AndroidManifest.xml file."
						);
			}
		}
	}

	/**
	 * This and the other start methods share one pattern: fresh reference holders, one native
	 * call, a status check, and then conversion of the pointer and length into a byte array. A
	 * non-zero status is handled by NResult.check before any conversion happens.
	 */
	public byte[] startCreateTemplate() {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(NFaceVerificationClientStartCreateTemplate(rPointer, rInt));

		// The byte count reported by native code through rInt sets the length of the returned
		// array.
		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	public byte[] startReextractTemplate(byte[] fvTemplateBuffer) {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		// A null array fails at ByteBuffer.wrap with a NullPointerException before the native
		// call; otherwise the length passed is the whole array length.
		NResult.check(NFaceVerificationClientStartReextractTemplate(ByteBuffer.wrap(fvTemplateBuffer), fvTemplateBuffer.length, rPointer, rInt));

		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	public byte[] startReextractTemplateFromImage(byte[] imageBuffer, byte[] fvTemplateBuffer) {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		// Both buffers are wrapped in argument order, so a null imageBuffer fails before
		// fvTemplateBuffer is looked at.
		NResult.check(NFaceVerificationClientStartReextractTemplateFromImage(ByteBuffer.wrap(imageBuffer), imageBuffer.length, ByteBuffer.wrap(fvTemplateBuffer), fvTemplateBuffer.length, rPointer, rInt));

		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	public byte[] startCreateTemplateForLegacyMoc() {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(NFaceVerificationClientStartCreateTemplateForLegacyMoc(rPointer, rInt));

		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	public byte[] startImportNTemplate(byte[] nTemplateBuffer) {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(NFaceVerificationClientStartImportNTemplate(ByteBuffer.wrap(nTemplateBuffer), nTemplateBuffer.length, rPointer, rInt));

		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	public byte[] startImportOldFVTemplate(byte[] oldFVTemplateBuffer) {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(NFaceVerificationClientStartImportOldFVTemplate(ByteBuffer.wrap(oldFVTemplateBuffer), oldFVTemplateBuffer.length, rPointer, rInt));

		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	public byte[] startImportImage(byte[] imageBuffer) {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(NFaceVerificationClientStartImportImage(ByteBuffer.wrap(imageBuffer), imageBuffer.length, rPointer, rInt));

		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	/**
	 * The server key is passed as a wrapped buffer with its full length, and the native handle
	 * that comes back becomes an NOperationResult; a null key fails at ByteBuffer.wrap.
	 */
	public NOperationResult finishOperation(byte[] serverKey) {
		HNObjectByReference rValue = new HNObjectByReference();
		NResult.check(NFaceVerificationClientFinishOperation(ByteBuffer.wrap(serverKey), serverKey.length, rValue));

		return new NOperationResult(rValue.getValue());
	}

	/**
	 * Has the same shape as the start methods: one input buffer in, one byte array out. The
	 * conversion result is returned directly.
	 */
	public byte[] fvTemplateToMOCTemplate(byte[] fvTemplateBuffer) {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(NFaceVerificationClientFVTemplateToMOCTemplate(ByteBuffer.wrap(fvTemplateBuffer), fvTemplateBuffer.length, rPointer, rInt));

		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	/**
	 * Takes no input buffer; the output bytes are produced on the native side.
	 */
	public byte[] startCheckLiveness() {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(NFaceVerificationClientStartCheckLiveness(rPointer, rInt));

		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	/**
	 * The explicit null check gives the exception the parameter name instead of letting
	 * ByteBuffer.wrap fail without one.
	 */
	public NOperationResult verify(byte[] fvTemplate) {
		if (fvTemplate == null)
			throw new NullPointerException("fvTemplate");

		HNObjectByReference rValue = new HNObjectByReference();
		NResult.check(NFaceVerificationClientVerify(ByteBuffer.wrap(fvTemplate), fvTemplate.length, rValue));

		return new NOperationResult(rValue.getValue());
	}

	/**
	 * fvTemplate is checked before nTemplate, so when both are null the exception names
	 * fvTemplate.
	 */
	public NOperationResult verify(byte[] fvTemplate, byte[] nTemplate) {
		if (fvTemplate == null)
			throw new NullPointerException("fvTemplate");

		if (nTemplate == null)
			throw new NullPointerException("nTemplate");

		HNObjectByReference rValue = new HNObjectByReference();
		// Both arrays are passed whole: each length is its full array length.
		NResult.check(NFaceVerificationClientVerifyAgainstNTemplate(ByteBuffer.wrap(fvTemplate), fvTemplate.length, ByteBuffer.wrap(nTemplate), nTemplate.length, rValue));

		return new NOperationResult(rValue.getValue());
	}

	/**
	 * Only the native status is checked; no state on the Java side changes.
	 */
	public void cancel() {
		NResult.check(NFaceVerificationClientCancel());
	}

	/**
	 * Same shape as cancel: one native call with its status passed to NResult.check, and no state
	 * on the Java side.
	 */
	public void force() {
		NResult.check(NFaceVerificationClientForce());
	}

	// ===========================================================
	// Getters and setters
	// ===========================================================

	@Deprecated
	public static int getNativeRevision() {
		// Static, so it needs only the loaded library, not a constructed client.
		IntByReference rValue = new IntByReference();
		NResult.check(NFaceVerificationClientGetNativeRevision(rValue));

		return rValue.getValue();
	}

	public static String getNativeRevisionString() {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(NFaceVerificationClientGetNativeRevisionString(rPointer, rInt));

		// The length written into rInt is not used; pointerByRefToString reads the string from the
		// pointer alone.
		return NResult.pointerByRefToString(rPointer);
	}

	/**
	 * Calls straight through with no status check, so a native failure here cannot raise an
	 * exception.
	 */
	public static boolean getEnableLogging() {
		return NFaceVerificationClientGetEnableLogging();
	}

	/**
	 * Static and unchecked like the getter, so it changes the library setting without any client
	 * instance.
	 */
	public static void setEnableLogging(boolean value) {
		NFaceVerificationClientSetEnableLogging(value);
	}

	public byte getQualityThreshold() {
		ByteByReference rValue = new ByteByReference();
		NResult.check(NFaceVerificationClientGetQualityThreshold(rValue));

		// Java bytes are signed, so a stored bit pattern of 0xC8 comes back as -56; mask with 0xFF
		// to read it as 200.
		return rValue.getValue();
	}

	public void setQualityThreshold(byte value) {
		NResult.check(NFaceVerificationClientSetQualityThreshold(value));
	}

	public int getMatchingThreshold() {
		IntByReference rValue = new IntByReference();
		NResult.check(NFaceVerificationClientGetMatchingThreshold(rValue));

		return rValue.getValue();
	}

	public void setMatchingThreshold(int value) {
		NResult.check(NFaceVerificationClientSetMatchingThreshold(value));
	}

	public byte getLivenessThreshold() {
		ByteByReference rValue = new ByteByReference();
		NResult.check(NFaceVerificationClientGetLivenessThreshold(rValue));

		return rValue.getValue();
	}

	public void setLivenessThreshold(byte value) {
		NResult.check(NFaceVerificationClientSetLivenessThreshold(value));
	}

	public byte getPassiveLivenessSensitivityThreshold() {
		ByteByReference rValue = new ByteByReference();
		NResult.check(NFaceVerificationClientGetPassiveLivenessSensitivityThreshold(rValue));

		return rValue.getValue();
	}

	public void setPassiveLivenessSensitivityThreshold(byte value) {
		NResult.check(NFaceVerificationClientSetPassiveLivenessSensitivityThreshold(value));
	}

	public byte getPassiveLivenessQualityThreshold() {
		ByteByReference rValue = new ByteByReference();
		NResult.check(NFaceVerificationClientGetPassiveLivenessQualityThreshold(rValue));

		return rValue.getValue();
	}

	public void setPassiveLivenessQualityThreshold(byte value) {
		NResult.check(NFaceVerificationClientSetPassiveLivenessQualityThreshold(value));
	}

	public int getTimeout() {
		IntByReference rValue = new IntByReference();
		NResult.check(NFaceVerificationClientGetTimeout(rValue));

		return rValue.getValue();
	}

	public void setTimeout(int value) {
		NResult.check(NFaceVerificationClientSetTimeout(value));
	}

	public NFaceVerificationLivenessMode getLivenessMode() {
		IntByReference rValue = new IntByReference();
		NResult.check(NFaceVerificationClientGetLivenessMode(rValue));

		// The raw native int is mapped back to an NFaceVerificationLivenessMode constant through
		// NFaceVerificationLivenessMode.get.
		return NFaceVerificationLivenessMode.get(rValue.getValue());
	}

	public void setLivenessMode(NFaceVerificationLivenessMode value) {
		// A null mode fails at value.getValue() before the native call.
		NResult.check(NFaceVerificationClientSetLivenessMode(value.getValue()));
	}

	public void setCheckIcaoCompliance(boolean value) {
		NResult.check(NFaceVerificationClientSetCheckIcaoCompliance(value));
	}

	public boolean getCheckIcaoCompliance() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NFaceVerificationClientGetCheckIcaoCompliance(rValue));

		return rValue.getValue();
	}

	/**
	 * The public name speaks of extraction, but the call reads the native manual-capturing
	 * setting, and the setter below writes the same setting.
	 */
	public boolean getUseManualExtraction() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NFaceVerificationClientGetUseManualCapturing(rValue));

		return rValue.getValue();
	}

	public void setUseManualExtraction(boolean value) {
		NResult.check(NFaceVerificationClientSetUseManualCapturing(value));
	}

	public int getLivenessBlinkTimeout() {
		IntByReference rValue = new IntByReference();
		NResult.check(NFaceVerificationClientGetLivenessBlinkTimeout(rValue));

		return rValue.getValue();
	}

	public void setLivenessBlinkTimeout(int value) {
		NResult.check(NFaceVerificationClientSetLivenessBlinkTimeout(value));
	}

	public String getLivenessCustomActionSequence() {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(NFaceVerificationClientGetLivenessCustomActionSequence(rPointer, rInt));
		// As with the revision string, the length in rInt is ignored and the text is read from the
		// pointer.
		return NResult.pointerByRefToString(rPointer);
	}

	public void setLivenessCustomActionSequence(String sequence) {
		// NTypes.stringToPointer does the encoding; the setter below then passes a separate length
		// alongside the pointer.
		Pointer pointer = NTypes.stringToPointer(sequence);
		// The length is the Java character count of sequence; a null sequence fails at
		// sequence.length() at the latest.
		NResult.check(NFaceVerificationClientSetLivenessCustomActionSequence(pointer, sequence.length()));
	}

	@Deprecated
	public boolean getLivenessUseSeparateBlink() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NFaceVerificationClientGetLivenessUseSeparateBlink(rValue));

		return rValue.getValue();
	}

	@Deprecated
	public void setLivenessUseSeparateBlink(boolean value) {
		NResult.check(NFaceVerificationClientSetLivenessUseSeparateBlink(value));
	}

	@Deprecated
	public float getLivenessSeparateBlinkThreshold() {
		FloatByReference rValue = new FloatByReference();
		NResult.check(NFaceVerificationClientGetLivenessSeparateBlinkThreshold(rValue));

		return rValue.getValue();
	}

	@Deprecated
	public void setLivenessSeparateBlinkThreshold(float value) {
		NResult.check(NFaceVerificationClientSetLivenessSeparateBlinkThreshold(value));
	}

	@Deprecated
	public float getLivenessSeparateBlinkHysteresis() {
		FloatByReference rValue = new FloatByReference();
		NResult.check(NFaceVerificationClientGetLivenessSeparateBlinkHysteresis(rValue));

		return rValue.getValue();
	}

	@Deprecated
	public void setLivenessSeparateBlinkHysteresis(float value) {
		NResult.check(NFaceVerificationClientSetLivenessSeparateBlinkHysteresis(value));
	}

	@Deprecated
	public float getLivenessSeparateBlinkOcclusion() {
		FloatByReference rValue = new FloatByReference();
		NResult.check(NFaceVerificationClientGetLivenessSeparateBlinkOcclusion(rValue));

		return rValue.getValue();
	}

	@Deprecated
	public void setLivenessSeparateBlinkOcclusion(float value) {
		NResult.check(NFaceVerificationClientSetLivenessSeparateBlinkOcclusion(value));
	}

	@Deprecated
	public boolean getLivenessUsePassiveLiveness() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NFaceVerificationClientGetLivenessUsePassiveLiveness(rValue));

		return rValue.getValue();
	}

	@Deprecated
	public void setLivenessUsePassiveLiveness(boolean value) {
		NResult.check(NFaceVerificationClientSetLivenessUsePassiveLiveness(value));
	}

	/**
	 * The warning's int value picks which threshold is read; a null warning fails at getValue().
	 */
	public byte getIcaoWarningThreshold(NIcaoWarnings warning) {
		ByteByReference rValue = new ByteByReference();
		NResult.check(NFaceVerificationClientGetIcaoWarningThreshold(warning.getValue(), rValue));

		return rValue.getValue();
	}

	public void setIcaoWarningThreshold(NIcaoWarnings warning, byte value) {
		NResult.check(NFaceVerificationClientSetIcaoWarningThreshold(warning.getValue(), value));
	}

	public EnumSet<NIcaoWarnings> getIcaoWarningFilter() {
		IntByReference rValue = new IntByReference();
		NResult.check(NFaceVerificationClientGetIcaoWarningFilter(rValue));

		// The native int is treated as a bitmask: NTypes maps each NIcaoWarnings value and builds
		// the set of members found in it.
		return NTypes.getEnumSet(rValue.getValue(), NTypes.getEnumMap(NIcaoWarnings.class), NIcaoWarnings.class);
	}

	public void setIcaoWarningFilter(EnumSet<NIcaoWarnings> warnings) {
		// Starts from zero, so an empty set sends 0. If two chosen warnings had values 1 and 4,
		// the loop would send 1 | 4 = 5. A null set fails when the loop starts.
		int value = 0;
		for (NIcaoWarnings warning : warnings)
			value |= warning.getValue();

		NResult.check(NFaceVerificationClientSetIcaoWarningFilter(value));
	}

	public boolean getDisallowMultipleFaces() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NFaceVerificationClientGetDisallowMultipleFaces(rValue));

		return rValue.getValue();
	}

	public void setDisallowMultipleFaces(boolean value) {
		NResult.check(NFaceVerificationClientSetDisallowMultipleFaces(value));
	}

	public boolean getEnrollToMMAbis() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NFaceVerificationClientGetEnrollToMMAbis(rValue));

		return rValue.getValue();
	}

	public void setEnrollToMMAbis(boolean value) {
		NResult.check(NFaceVerificationClientSetEnrollToMMAbis(value));
	}

	public String getCurrentMMAbisSubjectId() {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(NFaceVerificationClientGetCurrentMMAbisSubjectId(rPointer, rInt));

		// The reported length is ignored again; only the pointer is converted to a String.
		return NResult.pointerByRefToString(rPointer);
	}

	public void setCurrentMMAbisSubjectId(String sequence) {
		Pointer pointer = NTypes.stringToPointer(sequence);
		// Like setLivenessCustomActionSequence, this passes the Java character count of the string
		// together with the converted pointer.
		NResult.check(NFaceVerificationClientSetCurrentMMAbisSubjectId(pointer, sequence.length()));
	}

	// Camera methods

	/**
	 * Gets loaded camera in NFaceVerificationClient instance.
	 * 
	 * @return Camera name.
	 */
	public String getCurrentCamera() {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(NFaceVerificationClientGetCurrentCamera(rPointer, rInt));

		return NResult.pointerByRefToString(rPointer);
	}

	/**
	 * Sets current camera to NFaceVerificationClient instance.
	 * 
	 * @param cameraName Name of the camera.
	 */
	public void setCurrentCamera(String cameraName) {
		Pointer pointer = null;
		// One slot is reserved for a terminator. For "Front" this gives 6, so on Windows the
		// buffer is 6 * Native.WCHAR_SIZE bytes.
		int length = cameraName.length() + 1;
		if (WCHAR_API) {
			// setWideString writes the characters and a wide zero terminator, which is why the
			// extra slot was reserved.
			pointer = new Memory(length * Native.WCHAR_SIZE);
			pointer.setWideString(0, cameraName);
		} else {
			// Native.toByteArray encodes with JNA's default encoding and appends a zero byte, so
			// the buffer is sized from the encoded bytes rather than from length.
			byte[] data = Native.toByteArray(cameraName);
			pointer = new Memory(data.length);
			pointer.write(0, data, 0, data.length);
		}
		// length - 1 is the character count without the terminator; for "Front" that is 5 in both
		// branches, even when the encoded byte count differs.
		NResult.check(NFaceVerificationClientSetCurrentCamera(pointer, length - 1));
	}

	/**
	 * Gets camera names available on this device.
	 * 
	 * @return String array of camera names.
	 */
	public String[] getAvailableCameraNames() {
		IntByReference rCount = new IntByReference();
		// The count is read once into the array size; the loop bound re-reads the same holder,
		// which no call changes afterwards.
		NResult.check(NFaceVerificationClientGetAvailableCameraCount(rCount));

		// Collect camera names
		String[] cameras = new String[rCount.getValue()];
		// A count of zero gives an empty array and no per-index calls.
		for (int i = 0; i < rCount.getValue(); i++) {
			PointerByReference rPointer = new PointerByReference();
			IntByReference rInt = new IntByReference();
			NResult.check(NFaceVerificationClientGetAvailableCamera(i, rPointer, rInt));
			// Each name is fetched by its index, and its reported length is ignored in the same
			// way as the other string getters.
			cameras[i] = NResult.pointerByRefToString(rPointer);
		}

		return cameras;
	}

	/**
	 * Gets the current video format that is used on preview image and for capturing images.<br>
	 * If this device has multiple cameras (for example front and back), different values will be returned.
	 * 
	 * @return NVideoFormat instance.
	 */
	public NVideoFormat getCurrentVideoFormat() {
		// The format comes from the Java camera controller, keyed by the camera name that the
		// native side reports as current, so changing the current camera changes what is returned.
		return controller.getCurrentVideoFormat(getCurrentCamera());

	}

	/**
	 * Sets the current video format that is used on preview image and for capturing images.
	 * 
	 * @param format NVideoFormat instance.
	 */
	public void setCurrentVideoFormat(NVideoFormat format) {
		// Like the getter, this looks up the current camera name on each call and hands the format
		// to the controller for that camera.
		controller.setCurrentVideoFormat(getCurrentCamera(), format);
	}

	/**
	 * Gets available video formats on selected camera.
	 * 
	 * @return NVideoFormat array.
	 */
	public NVideoFormat[] getAvailableVideoFormats() {
		// The formats listed are those the controller reports for whichever camera is current at
		// the time of the call.
		return controller.getVideoFormats(getCurrentCamera());
	}

	/**
	 * Sets handler that will handle capture preview images.
	 * 
	 * @param listener
	 *            NCapturePreviewListener for handling captured preview.
	 */
	public final void setCapturePreviewListener(NCapturePreviewListener listener) {
		// No native registration happens here; the callback installed by the constructor stays in
		// place and simply picks up the new value on a later event.
		this.listener = listener;
	}

	// private fields
	private NFaceVerificationCameraContoller controller;

	/**
	 * JNA calls the single method of a Callback interface, so invoke is the entry point that
	 * native code reaches.
	 */
	private static interface NFaceVerificationClientCapturePreviewCallback extends Callback {

		/**
		 * The parameter and return types have to match what the native side passes to the
		 * registered preview callback.
		 */
		int invoke(HNObject hEventInfo, Pointer pParam);

	}

	/**
	 * Public string constants with fixed spellings; nothing in this class builds or parses action
	 * sequences from them.
	 */
	public static final String CUSTOM_ACTION_STRING_BLINK = "blink";
	public static final String CUSTOM_ACTION_STRING_TURN_LEFT = "turnLeft";
	public static final String CUSTOM_ACTION_STRING_TURN_RIGHT = "turnRight";
	public static final String CUSTOM_ACTION_STRING_TURN_UP = "turnUp";
	public static final String CUSTOM_ACTION_STRING_TURN_DOWN = "turnDown";
	public static final String CUSTOM_ACTION_STRING_TURN_WITH_TARGETS = "turnWithTargets";
	public static final String CUSTOM_ACTION_STRING_KEEP_STILL = "keepStill";
	public static final String CUSTOM_ACTION_STRING_MOVE_CLOSER = "moveCloser";
	public static final String CUSTOM_ACTION_STRING_MOVE_BACK = "moveBack";
	/**
	 * Holds a single space character, not an empty string.
	 */
	public static final String CUSTOM_ACTION_STRING_EMPTY = " ";
	/**
	 * A comma; the class does not split or join any string with it.
	 */
	public static final String CUSTOM_ACTION_STRING_SEPARATOR = ",";

}
