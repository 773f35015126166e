package com.pelnenor.face.verification;

import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.StringArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NAbstractDisposable;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NObjectCollection;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * The NFaceVerification class provides enrollment and verification of faces,
 * including liveness detection.
 * Every native call here takes no instance handle, so all instances of this class drive one shared
 * native state. Construction initializes that state and disposal uninitializes it.
 */
public final class NFaceVerification extends NAbstractDisposable {

	/**
	 * Assigned once in the static initializer; every native method below is bound to this library.
	 */
	public static final NativeLibrary NATIVE_LIBRARY;

	public static final String DLL_NAME = "NFaceVerification";

	public static final int MAX_USER_COUNT = 10;

	/**
	 * Native return convention: 0 for success, otherwise an error code.
	 */
	private interface NFaceVerificationCapturePreviewCallback extends NCallback {
		int invoke(HNObject hEventInfo, Pointer pParam);
	}

	/**
	 * One shared instance serves every listener; the listener itself travels as pParam in each
	 * callback handle built by createCallback.
	 */
	private static final NFaceVerificationCapturePreviewCallback capturePreviewCallback = new NFaceVerificationCapturePreviewCallback() {

		@Override
		public int invoke(HNObject hEventInfo, Pointer pParam) {
			try {
				// pParam is the listener object bound by NTypes.createCallback in
				// addCapturePreviewListener.
				NFaceVerificationCapturePreviewListener listener = (NFaceVerificationCapturePreviewListener)
						NTypes.getObjectFromPointer(pParam);
				// Unlike the other fromHandle calls in this class, this passes false and never
				// unrefs the event info handle.
				// The handle is not claimed, so the native side keeps ownership of the
				// event info.
				NFaceVerificationEventInfo eventInfo = NObject.fromHandle(hEventInfo, false, true, NFaceVerificationEventInfo.class);
				listener.capturePreview(new NFaceVerificationCapturePreviewEvent(eventInfo));
				return 0;
			} catch (Throwable th) {
				// No exception may escape into native code, so any failure, including a bad
				// listener cast, becomes an error code.
				return NResult.setLastError(th);
			}
		}
	};

	static {
		// NATIVE_LIBRARY must be assigned and registered before anything below calls into it.
		try {
			// make sure the core library is loaded first
			NCore.NATIVE_LIBRARY.getClass();
			// If this or any later step throws, the class fails to initialize and every later use
			// of it fails too.
			NATIVE_LIBRARY = NativeLibrary.getInstance(DLL_NAME, NTypes.API_OPTIONS);
			// Binds the private static native methods of this class to NATIVE_LIBRARY; must follow
			// loading the library.
			Native.register(NFaceVerification.class, NATIVE_LIBRARY);
			// Maps the listener type to the shared callback so NTypes.createCallback can build
			// native callbacks for listeners.
			NTypeMap.add(new NCore.NativeTypeOf() {

				@Override
				public int typeOf(HNObjectByReference rhValue) {
					return NFaceVerificationCapturePreviewCallbackTypeOf(rhValue);
				}
			}, NFaceVerificationCapturePreviewListener.class, capturePreviewCallback);
		} catch (Throwable th) {
			throw new ExceptionInInitializerError(th);
		}
	}

	private static native int NFaceVerificationModuleOf(HNObjectByReference rhValue);

	public static NModule nativeModuleOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NFaceVerificationModuleOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NModule value = NObject.fromHandle(hValue, true, true, NModule.class);
			// Cleared once the wrapper owns the reference, so the finally unrefs only when
			// fromHandle threw.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * A view over the module's single user list: the handle argument is ignored by every native
	 * call. Only reading, removing and clearing are supported; users are added through enroll, and
	 * every other operation throws UnsupportedOperationException.
	 */
	public final class UserCollection extends NObjectCollection<NFaceVerificationUser> {

		UserCollection() {
			super(NFaceVerificationUser.class, null);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NFaceVerificationClearUsers();
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NFaceVerificationGetUser(index, rhValue);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference rValue) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NFaceVerificationGetUserCount(rValue);
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return NFaceVerificationRemoveUserAt(index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NFaceVerificationUser> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setNative(HNObject handle, int index, HNObject hValue) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, HNObject hValue, IntByReference rIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, HNObject hValue) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNObject hValue, IntByReference rIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Returns -1 when no user has this id, as contains relies on.
		 */
		public int indexOf(String id) {
			if (id == null) {
				throw new NullPointerException("id");
			}
			IntByReference rValue = new IntByReference();
			NStringWrapper hId = new NStringWrapper(id);
			try {
				NResult.check(NFaceVerificationGetUserIndexByIdN(hId.getHandle(), rValue));
			} finally {
				hId.dispose();
			}
			return rValue.getValue();
		}

		public boolean contains(int id) {
			// The number is matched as its decimal text, so 42 looks up the id "42".
			return indexOf(String.valueOf(id)) != -1;
		}

		public NFaceVerificationUser getById(String id) {
			if (id == null) {
				throw new NullPointerException("id");
			}
			HNObjectByReference rhValue = new HNObjectByReference();
			NStringWrapper hId = new NStringWrapper(id);
			try {
				NResult.check(NFaceVerificationGetUserByIdN(hId.getHandle(), rhValue));
				HNObject hValue = rhValue.getValue();
				try {
					NFaceVerificationUser value = NObject.fromHandle(hValue, true, true, NFaceVerificationUser.class);
					// Ownership moves to the wrapper here; the finally then unrefs nothing unless
					// wrapping failed.
					hValue = null;
					return value;
				} finally {
					NObject.unref(hValue);
				}
			} finally {
				hId.dispose();
			}
		}
	}

	private static native int NFaceVerificationTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NFaceVerificationTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	private static native int NFaceVerificationInitializeN(HNString hName, HNString hPassword);

	private static native int NFaceVerificationUninitialize();

	private static native int NFaceVerificationGetQualityThreshold(ByteByReference rValue);

	private static native int NFaceVerificationSetQualityThreshold(byte value);

	private static native int NFaceVerificationGetMatchingThreshold(IntByReference rValue);

	private static native int NFaceVerificationSetMatchingThreshold(int value);

	private static native int NFaceVerificationGetLivenessMode(IntByReference rValue);

	private static native int NFaceVerificationSetLivenessMode(int value);

	private static native int NFaceVerificationGetLivenessThreshold(ByteByReference rValue);

	private static native int NFaceVerificationSetLivenessThreshold(byte value);

	private static native int NFaceVerificationGetUseManualExtraction(BooleanByReference rValue);

	private static native int NFaceVerificationSetUseManualExtraction(boolean value);

	private static native int NFaceVerificationGetLivenessBlinkTimeout(IntByReference rValue);

	private static native int NFaceVerificationSetLivenessBlinkTimeout(int value);

	private static native int NFaceVerificationGetUserCount(IntByReference rValue);

	private static native int NFaceVerificationGetUser(int index, HNObjectByReference rhValue);

	private static native int NFaceVerificationRemoveUserAt(int index);

	private static native int NFaceVerificationClearUsers();

	private static native int NFaceVerificationGetUserIndexByIdN(HNString hId, IntByReference rValue);

	private static native int NFaceVerificationGetUserByIdN(HNString hId, HNObjectByReference rhValue);

	private static native int NFaceVerificationGetCameraN(HNStringByReference rhValue);

	private static native int NFaceVerificationSetCameraN(HNString hName);

	private static native int NFaceVerificationGetAvailableCameraNamesN(PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NFaceVerificationEnrollN(HNString hId, int timeout, HNObject hMetadata, IntByReference rStatus);

	private static native int NFaceVerificationEnrollFromMemoryN(HNString hId, HNObject hMetadata, HNObject hBuffer, IntByReference rStatus);

	private static native int NFaceVerificationVerifyN(HNString hId, int timeout, IntByReference rStatus);

	private static native int NFaceVerificationCancel();

	private static native int NFaceVerificationAddCapturePreview(HNCallback hCallback);

	private static native int NFaceVerificationRemoveCapturePreview(HNCallback hCallback);

	private static native int NFaceVerificationCapturePreviewCallbackTypeOf(HNObjectByReference rhValue);

	public static NType NFaceVerificationCapturePreviewCallbackNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NFaceVerificationCapturePreviewCallbackTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	private static native int NFaceVerificationSetStopCapturingProc(Pointer pProc);

	private static native int NFaceVerificationSetStartCapturingProc(Pointer pProc);

	private static native int NFaceVerificationSetGetFrameProc(Pointer pProc);

	private static native int NFaceVerificationSetGetCameraNamesProc(Pointer pProc);

	private static native int NFaceVerificationUpdateAndroidCameraList();

	private final UserCollection users;

	/**
	 * Holds the camera procs for as long as the native module may call them.
	 */
	private NFaceVerificationCameraContoller controller;

	private NFaceVerification(NStringWrapper nameWrapper, NStringWrapper passwordWrapper) {
		// These checks reject only null wrappers. The public constructors always pass non-null
		// wrappers.
		if (nameWrapper == null) {
			throw new NullPointerException("nameWrapper");
		}
		if (passwordWrapper == null) {
			throw new NullPointerException("passwordWrapper");
		}
		try {
			// The wrappers are disposed whether or not initialization succeeds. On failure the
			// exception leaves before users is set and without uninitializing.
			NResult.check(NFaceVerificationInitializeN(nameWrapper.getHandle(), passwordWrapper.getHandle()));
		} finally {
			nameWrapper.dispose();
			passwordWrapper.dispose();
		}
		// Created only after native initialization has succeeded.
		users = new UserCollection();
		boolean success = false;
		try {
			// set camera controller function pointers
			controller = new NFaceVerificationCameraContoller();
			NResult.check(NFaceVerificationSetStopCapturingProc(controller.pStopCapturingProc));
			NResult.check(NFaceVerificationSetStartCapturingProc(controller.pStartCapturingProc));
			NResult.check(NFaceVerificationSetGetFrameProc(controller.pGetFrameProc));
			NResult.check(NFaceVerificationSetGetCameraNamesProc(controller.pGetCameraNamesProc));

			// update camera list after setting camera controller function pointers
			NResult.check(NFaceVerificationUpdateAndroidCameraList());

			// From here on the module is initialized, so any failure in the camera setup above
			// must undo it.
			success = true;
		} finally {
			if (!success) {
				// Uninitializes the native module before the exception propagates.
				dispose();
			}
		}
	}

	/**
	 * Creates a new instance of the NFaceVerification object.
	 *
	 * @param dbName a database name.
	 * @param password an access password to the database.
	 */
	public NFaceVerification(String dbName, String password) {
		this(new NStringWrapper(dbName), new NStringWrapper(password));
	}

	/**
	 * Creates a new instance of the NFaceVerification object.
	 *
	 * @param dbName a database name.
	 * @param password an access password to the database.
	 */
	public NFaceVerification(char[] dbName, char[] password) {
		this(new NStringWrapper(dbName), new NStringWrapper(password));
	}

	@Override
	protected void dispose(boolean disposing) {
		// Uninitializes regardless of the disposing flag; a native error here is thrown from
		// dispose.
		NResult.check(NFaceVerificationUninitialize());
	}

	/**
	 * Enrolls a user.
	 *
	 * @param id a user ID.
	 * @param timeout capture timeout.
	 * @param metadata a property bag with options, or <em>null</em>.
	 * @return status of the operation.
	 */
	public NFaceVerificationStatus enroll(String id, int timeout, NPropertyBag metadata) {
		if (id == null) {
			throw new NullPointerException("id");
		}
		IntByReference rStatus = new IntByReference();
		NStringWrapper idWrapper = new NStringWrapper(id);
		try {
			// Metadata is optional and is passed as a null handle when absent. The timeout is
			// forwarded unchanged.
			NResult.check(NFaceVerificationEnrollN(idWrapper.getHandle(), timeout, metadata == null ? null : metadata.getHandle(), rStatus));
			// A failing call throws through NResult.check; a completed call reports its outcome
			// only through this status code.
			return NFaceVerificationStatus.get(rStatus.getValue());
		} finally {
			idWrapper.dispose();
		}
	}

	/**
	 * Enrolls a user from memory.
	 *
	 * @param id a user ID.
	 * @param metadata a property bag with options, or <em>null</em>.
	 * @param buffer a memory object.
	 * @return status of the operation.
	 */
	public NFaceVerificationStatus enroll(String id, NPropertyBag metadata, NBuffer buffer) {
		if (id == null) {
			throw new NullPointerException("id");
		}
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		IntByReference rStatus = new IntByReference();
		NStringWrapper idWrapper = new NStringWrapper(id);
		try {
			// The buffer is required, but metadata may be null and is then sent as a null handle.
			NResult.check(NFaceVerificationEnrollFromMemoryN(idWrapper.getHandle(), metadata == null ? null : metadata.getHandle(), buffer.getHandle(), rStatus));
			return NFaceVerificationStatus.get(rStatus.getValue());
		} finally {
			idWrapper.dispose();
		}
	}

	/**
	 * Verifies the user.
	 *
	 * @param id an ID of the user in a database.
	 * @param timeout capture timeout.
	 * @return status of the operation.
	 */
	public NFaceVerificationStatus verify(String id, int timeout) {
		if (id == null) {
			throw new NullPointerException("id");
		}
		IntByReference rStatus = new IntByReference();
		NStringWrapper idWrapper = new NStringWrapper(id);
		try {
			NResult.check(NFaceVerificationVerifyN(idWrapper.getHandle(), timeout, rStatus));
			// Check the returned status: a verification that completes without a native error
			// still returns normally here.
			return NFaceVerificationStatus.get(rStatus.getValue());
		} finally {
			idWrapper.dispose();
		}
	}

	/**
	 * Cancels running operations.
	 */
	public void cancel() {
		NResult.check(NFaceVerificationCancel());
	}

	/**
	 * Gets a quality threshold.
	 *
	 * @return a quality threshold value.
	 */
	public byte getQualityThreshold() {
		ByteByReference rValue = new ByteByReference();
		NResult.check(NFaceVerificationGetQualityThreshold(rValue));
		// Java bytes are signed, so a native value above 127 reads as negative; 200 comes back as
		// -56.
		return rValue.getValue();
	}

	/**
	 * Sets a quality threshold.
	 *
	 * @param value a quality threshold value.
	 */
	public void setQualityThreshold(byte value) {
		NResult.check(NFaceVerificationSetQualityThreshold(value));
	}

	/**
	 * Gets a matching threshold.
	 *
	 * @return a matching threshold value.
	 */
	public int getMatchingThreshold() {
		IntByReference rValue = new IntByReference();
		NResult.check(NFaceVerificationGetMatchingThreshold(rValue));
		return rValue.getValue();
	}

	/**
	 * Sets a matching threshold.
	 *
	 * @param value a matching threshold value.
	 */
	public void setMatchingThreshold(int value) {
		NResult.check(NFaceVerificationSetMatchingThreshold(value));
	}

	/**
	 * Gets a liveness mode.
	 *
	 * @return a liveness mode.
	 */
	public NFaceVerificationLivenessMode getLivenessMode() {
		IntByReference rValue = new IntByReference();
		NResult.check(NFaceVerificationGetLivenessMode(rValue));
		return NFaceVerificationLivenessMode.get(rValue.getValue());
	}

	/**
	 * Gets a liveness threshold.
	 *
	 * @return a liveness threshold value.
	 */
	public byte getLivenessThreshold() {
		ByteByReference rValue = new ByteByReference();
		NResult.check(NFaceVerificationGetLivenessThreshold(rValue));
		return rValue.getValue();
	}

	/**
	 * Sets a liveness threshold.
	 *
	 * @param value a liveness threshold value.
	 */
	public void setLivenessThreshold(byte value) {
		// The same signed byte range applies: to pass 200, cast it, giving -56.
		NResult.check(NFaceVerificationSetLivenessThreshold(value));
	}

	/**
	 * Sets a liveness mode.
	 *
	 * @param value a liveness mode.
	 */
	public void setLivenessMode(NFaceVerificationLivenessMode value) {
		// A null mode fails here with NullPointerException before any native call.
		NResult.check(NFaceVerificationSetLivenessMode(value.getValue()));
	}

	/**
	 * Gets a value indicating whether manual extraction is used.
	 *
	 * @return <em>true</em> if manual extraction is used; otherwise <em>false</em>.
	 */
	public boolean getUseManualExtraction() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NFaceVerificationGetUseManualExtraction(rValue));
		return rValue.getValue();
	}

	/**
	 * Sets a value indicating whether manual extraction is used.
	 *
	 * @param value <em>true</em> if manual extraction is used; otherwise <em>false</em>.
	 */
	public void setUseManualExtraction(boolean value) {
		NResult.check(NFaceVerificationSetUseManualExtraction(value));
	}

	/**
	 * Gets a liveness blink timeout.
	 *
	 * @return a timeout value.
	 */
	public int getLivenessBlinkTimeout() {
		IntByReference rValue = new IntByReference();
		NResult.check(NFaceVerificationGetLivenessBlinkTimeout(rValue));
		return rValue.getValue();
	}

	/**
	 * Sets a liveness blink timeout.
	 *
	 * @param value a timeout value.
	 */
	public void setLivenessBlinkTimeout(int value) {
		NResult.check(NFaceVerificationSetLivenessBlinkTimeout(value));
	}

	/**
	 * Gets a list of available camera names.
	 *
	 * @return a list of available camera names.
	 */
	public final String[] getAvailableCameraNames() {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(NFaceVerificationGetAvailableCameraNamesN(rarhValues, rValueCount));
		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			StringArray values = new StringArray(arhValues, valueCount, true, true);
			// Cleared once StringArray owns the native array, so the outer finally hands
			// freeStringArray no array to free a second time.
			arhValues = null;
			valueCount = 0;
			try {
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			// Reached with the original pointer only if StringArray could not be constructed.
			NTypes.freeStringArray(arhValues, valueCount);
		}
	}

	/**
	 * Gets a current camera name.
	 *
	 * @return a current camera name.
	 */
	public final String getCamera() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NFaceVerificationGetCameraN(rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			// The native string is freed after it is copied into a Java string, including when the
			// copy throws.
			NTypes.free(rhValue.getValue());
		}
	}

	/**
	 * Sets a current camera name.
	 *
	 * @param name a current camera name.
	 */
	public void setCamera(String name) {
		NStringWrapper nameWrapper = new NStringWrapper(name);
		try {
			NResult.check(NFaceVerificationSetCameraN(nameWrapper.getHandle()));
		} finally {
			nameWrapper.dispose();
		}
	}

	/**
	 * Gets the collection of users.
	 *
	 * @return collection of users.
	 */
	public UserCollection getUsers() {
		// The collection is a view of module-wide state, so check() runs first on every request.
		// This is the only accessor here that calls check() before returning.
		check();
		return users;
	}

	/**
	 * Adds listener for the capture preview event.
	 *
	 * @param listener the listener to add.
	 */
	public final void addCapturePreviewListener(NFaceVerificationCapturePreviewListener listener) {
		if (listener == null) {
			throw new NullPointerException("listener");
		}
		// Builds a new callback handle pairing the shared callback with this listener.
		HNCallback hCapturePreviewCallback = NTypes.createCallback(capturePreviewCallback, listener);
		try {
			NResult.check(NFaceVerificationAddCapturePreview(hCapturePreviewCallback));
		} finally {
			// Freed right after registration; this method keeps no handle of its own.
			NTypes.free(hCapturePreviewCallback);
		}
	}

	/**
	 * Removes listener for the capture preview event.
	 *
	 * @param listener the listener to remove.
	 */
	public final void removeCapturePreviewListener(NFaceVerificationCapturePreviewListener listener) {
		if (listener == null) {
			throw new NullPointerException("listener");
		}
		// Built from the same static callback and listener that add used, since the earlier handle
		// was not kept.
		HNCallback hCapturePreviewCallback = NTypes.createCallback(capturePreviewCallback, listener);
		try {
			NResult.check(NFaceVerificationRemoveCapturePreview(hCapturePreviewCallback));
		} finally {
			NTypes.free(hCapturePreviewCallback);
		}
	}
}
