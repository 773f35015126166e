package com.pelnenor.face.verification;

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
 * Every native call here takes no instance handle, so all instances of this class drive one shared
 * native state. Construction initializes that state and disposal uninitializes it.
 */
public final class NFaceVerification extends NAbstractDisposable {

	private interface NFaceVerificationCapturePreviewCallback extends NCallback {
		int invoke(HNObject hEventInfo, Pointer pParam);
	}

	/**
	 * A read, remove and clear view over the native user list. The handle argument is ignored
	 * because the native user functions take none. Capacity, add, set, range removal, bulk reads
	 * and change notification all throw UnsupportedOperationException.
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

		public int indexOf(String id) {
			if (id == null) throw new NullPointerException("id");
			IntByReference rValue = new IntByReference();
			NStringWrapper hId = new NStringWrapper(id);
			try {
				NResult.check(NFaceVerificationGetUserIndexByIdN(hId.getHandle(), rValue));
			} finally {
				hId.dispose();
			}
			// A result of -1 is what contains treats as "not present".
			return rValue.getValue();
		}

		public boolean contains(int id) {
			// The int id is matched by its decimal text. For example, 7 finds only the id "7",
			// never "07" or " 7".
			return indexOf(String.valueOf(id)) != -1;
		}

		public NFaceVerificationUser getById(String id) {
			if (id == null) throw new NullPointerException("id");
			HNObjectByReference rhValue = new HNObjectByReference();
			NStringWrapper hId = new NStringWrapper(id);
			try {
				NResult.check(NFaceVerificationGetUserByIdN(hId.getHandle(), rhValue));
				HNObject hValue = rhValue.getValue();
				try {
					// The wrapper claims the reference. Nulling hValue afterwards leaves the
					// finally block to unref only when fromHandle threw.
					NFaceVerificationUser value = NObject.fromHandle(hValue, true, true, NFaceVerificationUser.class);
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

	// ===========================================================
	// Private static field and methods
	// ===========================================================

	private static native int NFaceVerificationModuleOf(HNObjectByReference rhValue);

	private static native int NFaceVerificationTypeOf(HNObjectByReference rhValue);

	private static native int NFaceVerificationInitializeN(HNString dbName, HNString password);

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

	private static native int NFaceVerificationSetCameraN(HNString name);

	private static native int NFaceVerificationGetAvailableCameraNamesN(PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NFaceVerificationEnrollN(HNString id, int timeout, HNObject hMetadata, IntByReference rStatus);

	private static native int NFaceVerificationVerifyN(HNString id, int timeout, IntByReference rStatus);

	private static native int NFaceVerificationCancel();

	private static native int NFaceVerificationAddCapturePreview(HNCallback hCapturePreviewCallback);

	private static native int NFaceVerificationRemoveCapturePreview(HNCallback hCapturePreviewCallback);

	private static native int NFaceVerificationCapturePreviewCallbackTypeOf(HNObjectByReference rhValue);

	private static final NFaceVerificationCapturePreviewCallback capturePreviewCallback;

	// ===========================================================
	// Static initializer
	// ===========================================================

	static {
		// NATIVE_LIBRARY must be assigned and registered before anything below calls into it.
		// DLL_NAME is a compile-time constant, so it is already usable here despite being declared
		// further down.
		try {
			// Make sure the core library is loaded first.
			NCore.NATIVE_LIBRARY.getClass();
			NATIVE_LIBRARY = NativeLibrary.getInstance(NFaceVerification.DLL_NAME, NTypes.API_OPTIONS);
			Native.register(NFaceVerification.class, NFaceVerification.NATIVE_LIBRARY);
			// Maps the preview listener type to a single shared callback. Each listener is carried
			// in the callback's parameter rather than getting a callback of its own.
			NTypeMap.add(new NCore.NativeTypeOf() {
				@Override
				public int typeOf(HNObjectByReference rhValue) {
					return NFaceVerificationCapturePreviewCallbackTypeOf(rhValue);
				}
			}, NFaceVerificationCapturePreviewListener.class, capturePreviewCallback = new NFaceVerificationCapturePreviewCallback() {

				@Override
				public int invoke(HNObject hEventInfo, Pointer pParam) {
					try {
						// pParam is the listener object bound by NTypes.createCallback in
						// addCapturePreviewListener.
						NFaceVerificationCapturePreviewListener listener = (NFaceVerificationCapturePreviewListener)
								NTypes.getObjectFromPointer(pParam);
						// The handle is not claimed, so the native side keeps ownership of the
						// event info.
						NFaceVerificationEventInfo eventInfo = NObject.fromHandle(hEventInfo, false, true, NFaceVerificationEventInfo.class);
						listener.capturePreview(new NFaceVerificationCapturePreviewEvent(eventInfo));
						return 0;
					} catch (Throwable th) {
						// Throwables must not cross into native code, so they are stored as the
						// last error and returned as a result code.
						return NResult.setLastError(th);
					}
				}
			});
		} catch (Throwable th) {
			// Any failure while loading or registering leaves the class unusable.
			throw new ExceptionInInitializerError(th);
		}
	}

	// ===========================================================
	// Public static final field, getter and setter methods
	// ===========================================================

	public static final NativeLibrary NATIVE_LIBRARY;
	public static final String DLL_NAME = "NFaceVerification";
	public static final int MAX_USER_COUNT = 10;

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static NModule nativeModuleOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NFaceVerificationModuleOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NModule value = NObject.fromHandle(hValue, true, true, NModule.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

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

	// ===========================================================
	// Private final field, getter and setter methods
	// ===========================================================

	private final UserCollection users;

	// ===========================================================
	// Private and package methods
	// ===========================================================

	private NFaceVerification(NStringWrapper nameWrapper, NStringWrapper passwordWrapper) {
		// These checks reject only null wrappers. The public constructors always pass non-null
		// wrappers.
		if (nameWrapper == null) throw new NullPointerException("nameWrapper");
		if (passwordWrapper == null) throw new NullPointerException("passwordWrapper");
		// Both wrappers are disposed whether initialization succeeds or throws. The users
		// collection is created only after a successful initialization.
		try {
			NResult.check(NFaceVerificationInitializeN(nameWrapper.getHandle(), passwordWrapper.getHandle()));
		} finally {
			nameWrapper.dispose();
			passwordWrapper.dispose();
		}
		users = new UserCollection();
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	public NFaceVerification(String dbName, String password) {
		this(new NStringWrapper(dbName), new NStringWrapper(password));
	}

	public NFaceVerification(char[] dbName, char[] password) {
		this(new NStringWrapper(dbName), new NStringWrapper(password));
	}

	@Override
	protected void dispose(boolean disposing) {
		// The native state is uninitialized regardless of the disposing flag.
		NResult.check(NFaceVerificationUninitialize());
	}

	public NFaceVerificationStatus enroll(String id, int timeout, NPropertyBag metadata) {
		if (id == null) throw new NullPointerException("id");
		IntByReference rStatus = new IntByReference();
		NStringWrapper idWrapper = new NStringWrapper(id);
		try {
			// Metadata is optional and is passed as a null handle when absent. The timeout is
			// forwarded unchanged.
			NResult.check(NFaceVerificationEnrollN(idWrapper.getHandle(), timeout, metadata == null ? null : metadata.getHandle(), rStatus));
			return NFaceVerificationStatus.get(rStatus.getValue());
		} finally {
			idWrapper.dispose();
		}
	}

	public NFaceVerificationStatus verify(String id, int timeout) {
		if (id == null) throw new NullPointerException("id");
		IntByReference rStatus = new IntByReference();
		NStringWrapper idWrapper = new NStringWrapper(id);
		try {
			NResult.check(NFaceVerificationVerifyN(idWrapper.getHandle(), timeout, rStatus));
			// The native status integer is mapped to the enum. A failing result throws before this
			// mapping happens.
			return NFaceVerificationStatus.get(rStatus.getValue());
		} finally {
			idWrapper.dispose();
		}
	}

	public void cancel() {
		NResult.check(NFaceVerificationCancel());
	}

	public byte getQualityThreshold() {
		ByteByReference rValue = new ByteByReference();
		NResult.check(NFaceVerificationGetQualityThreshold(rValue));
		return rValue.getValue();
	}

	public void setQualityThreshold(byte value) {
		NResult.check(NFaceVerificationSetQualityThreshold(value));
	}

	public int getMatchingThreshold() {
		IntByReference rValue = new IntByReference();
		NResult.check(NFaceVerificationGetMatchingThreshold(rValue));
		return rValue.getValue();
	}

	public void setMatchingThreshold(int value) {
		NResult.check(NFaceVerificationSetMatchingThreshold(value));
	}

	public NFaceVerificationLivenessMode getLivenessMode() {
		IntByReference rValue = new IntByReference();
		NResult.check(NFaceVerificationGetLivenessMode(rValue));
		return NFaceVerificationLivenessMode.get(rValue.getValue());
	}

	public byte getLivenessThreshold() {
		ByteByReference rValue = new ByteByReference();
		NResult.check(NFaceVerificationGetLivenessThreshold(rValue));
		return rValue.getValue();
	}

	public void setLivenessThreshold(byte value) {
		NResult.check(NFaceVerificationSetLivenessThreshold(value));
	}

	public void setLivenessMode(NFaceVerificationLivenessMode value) {
		// A null mode throws NullPointerException here, before any native call.
		NResult.check(NFaceVerificationSetLivenessMode(value.getValue()));
	}

	public boolean getUseManualExtraction() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NFaceVerificationGetUseManualExtraction(rValue));
		return rValue.getValue();
	}

	public void setUseManualExtraction(boolean value) {
		NResult.check(NFaceVerificationSetUseManualExtraction(value));
	}

	public int getLivenessBlinkTimeout() {
		IntByReference rValue = new IntByReference();
		NResult.check(NFaceVerificationGetLivenessBlinkTimeout(rValue));
		return rValue.getValue();
	}

	public void setLivenessBlinkTimeout(int value) {
		NResult.check(NFaceVerificationSetLivenessBlinkTimeout(value));
	}

	public final String[] getAvailableCameraNames() {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(NFaceVerificationGetAvailableCameraNamesN(rarhValues, rValueCount));
		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			// StringArray takes ownership of the native array. Clearing arhValues and valueCount
			// means the outer finally frees the array only when construction threw.
			StringArray values = new StringArray(arhValues, valueCount, true, true);
			arhValues = null;
			valueCount = 0;
			try {
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			NTypes.freeStringArray(arhValues, valueCount);
		}
	}

	public final String getCamera() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NFaceVerificationGetCameraN(rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			// The native string is freed even when conversion throws.
			NTypes.free(rhValue.getValue());
		}
	}

	public void setCamera(String name) {
		NStringWrapper nameWrapper = new NStringWrapper(name);
		try {
			NResult.check(NFaceVerificationSetCameraN(nameWrapper.getHandle()));
		} finally {
			nameWrapper.dispose();
		}
	}

	public UserCollection getUsers() {
		// This is the only accessor here that calls check() before returning.
		check();
		return users;
	}

	public final void addCapturePreviewListener(NFaceVerificationCapturePreviewListener listener) {
		if (listener == null) throw new NullPointerException("listener");
		// The callback handle is temporary and is freed once registration returns. Removal builds
		// a fresh handle from the same callback and listener instead of reusing this one.
		HNCallback hCapturePreviewCallback = NTypes.createCallback(capturePreviewCallback, listener);
		try {
			NResult.check(NFaceVerificationAddCapturePreview(hCapturePreviewCallback));
		} finally {
			NTypes.free(hCapturePreviewCallback);
		}
	}

	public final void removeCapturePreviewListener(NFaceVerificationCapturePreviewListener listener) {
		if (listener == null) throw new NullPointerException("listener");
		HNCallback hCapturePreviewCallback = NTypes.createCallback(capturePreviewCallback, listener);
		try {
			NResult.check(NFaceVerificationRemoveCapturePreview(hCapturePreviewCallback));
		} finally {
			NTypes.free(hCapturePreviewCallback);
		}
	}
}
