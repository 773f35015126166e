/*
 * Exposes the device's cameras to native code through four callbacks whose function pointers are
 * published in public fields. Each callback turns the native string handle into a Java string,
 * looks up the camera whose display name matches it, and delegates to that camera object. Any
 * throwable is turned into the int returned by NResult.setLastError, and success returns 0. The
 * constructor must succeed first: it fills the camera list that every callback and format method
 * reads.
 */
package com.pelnenor.face.verification;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.preference.PreferenceManager;

import com.pelnenor.images.NImage;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.StringArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NVideoFormat;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.List;

public class NFaceVerificationCameraContoller {

	/**
	 * Native code calls this with a display name, not a numeric id, because every lookup goes
	 * through getCameraByDisplayName.
	 */
	private NFaceVerificationCameraContollerStopCapturingProc stopCapturingProc = new NFaceVerificationCameraContollerStopCapturingProc() {
		@Override
		public int invoke(HNString hDeviceId) {
			try {
				stopCapturing(NTypes.toString(hDeviceId));
			} catch (Throwable t) {
				return NResult.setLastError(t);
			}
			return 0;
		}
	};

	private NFaceVerificationCameraContollerStartCapturingProc startCapturingProc = new NFaceVerificationCameraContollerStartCapturingProc() {
		@Override
		public int invoke(HNString hDeviceId) {
			try {
				startCapturing(NTypes.toString(hDeviceId));
			} catch (Throwable t) {
				return NResult.setLastError(t);
			}
			return 0;
		}
	};

	private NFaceVerificationCameraContollerGetFrameProc getFrameProc = new NFaceVerificationCameraContollerGetFrameProc() {
		@Override
		public int invoke(HNString hDeviceId, HNObjectByReference rhValue) {
			try {
				NImage image = getFrame(NTypes.toString(hDeviceId));
				// The handle goes into the out parameter and is then passed to NImage.ref, so the
				// caller receives it with a reference beyond the one held by the Java image
				// object.
				rhValue.setValue(image.getHandle());
				NImage.ref(image.getHandle());
			} catch (Throwable t) {
				return NResult.setLastError(t);
			}
			return 0;
		}
	};

	private NFaceVerificationCameraContollerGetCameraNamesProc getCameraNamesProc = new NFaceVerificationCameraContollerGetCameraNamesProc() {
		@Override
		public int invoke(PointerByReference rarhValues, IntByReference rValue) {
			try {
				String[] values = getCameraNames();
				StringArray array = new StringArray(values);
				try {
					// detach writes the array pointer and element count into the two out
					// parameters, and dispose runs in finally whether detach succeeds or throws.
					array.detach(rarhValues, rValue);
				} finally {
					array.dispose();
				}
			} catch (Throwable t) {
				return NResult.setLastError(t);
			}
			return 0;
		}
	};
	
	private static final boolean DEBUG = false;
	private static final String TAG = NFaceVerificationCameraContoller.class.getSimpleName();

	/**
	 * Shared preference key read once in the constructor; camera2 is chosen only when it is true
	 * and the SDK is at least LOLLIPOP (21), so on API 19 a true value still selects the old API.
	 */
	private static final String NEW_CAMERA_API = "use-camera2-api";
	
	private List<NFaceVerificationCamera> mCameraList = null;
	
	/**
	 * Field initializers run in textual order, so the callback objects above already exist when
	 * their pointers are taken; the fields also keep those objects reachable while the controller
	 * lives.
	 */
	public Pointer pStopCapturingProc = NTypes.getPointerForCallback(stopCapturingProc);
	public Pointer pStartCapturingProc = NTypes.getPointerForCallback(startCapturingProc);
	public Pointer pGetFrameProc = NTypes.getPointerForCallback(getFrameProc);
	public Pointer pGetCameraNamesProc = NTypes.getPointerForCallback(getCameraNamesProc);
	
	boolean mUseNewApi = false;

	/**
	 * Checks run before any camera work: a missing context, an API level below 19 or a failed
	 * permission check stops construction before the list is built.
	 */
	public NFaceVerificationCameraContoller() {
		super();
		if (NCore.getContext() == null)
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		if (Build.VERSION.SDK_INT < 19) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API 19");
		}
		NCore.checkPermission("android.permission.CAMERA");
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(NCore.getContext());
		mUseNewApi = pref.getBoolean(NEW_CAMERA_API, false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		mCameraList = new ArrayList<NFaceVerificationCamera>();
		updateCameraList();
	}
	
	/**
	 * Returns null rather than an empty array when no camera was found; otherwise names follow
	 * list order.
	 */
	private String[] getCameraNames() {
		if (mCameraList.isEmpty())
			return null;
		String[] names = new String[mCameraList.size()];
		for (int i = 0 ; i < mCameraList.size(); i++) {
			names[i] = mCameraList.get(i).getDisplayName();
		}
		return names;
	}

	private void startCapturing(String deviceId) {
		NFaceVerificationCamera camera = getCameraByDisplayName(deviceId);
		camera.startCapturing();
	}

	private void stopCapturing(String deviceId) {
		NFaceVerificationCamera camera = getCameraByDisplayName(deviceId);
		camera.stopCapturing();
	}

	private NImage getFrame(String deviceId) {
		NFaceVerificationCamera camera = getCameraByDisplayName(deviceId);
		return camera.getFrame();
	}

	public NVideoFormat getCurrentVideoFormat(String cameraName) {
		return (NVideoFormat) getCameraByDisplayName(cameraName).getCurrentFormat();
	}

	public void setCurrentVideoFormat(String cameraName, NVideoFormat format) {
		getCameraByDisplayName(cameraName).setCurrentFormat(format);
	}

	public NVideoFormat[] getVideoFormats(String cameraName) {
		return getCameraByDisplayName(cameraName).getFormats().toArray(new NVideoFormat[0]);
	}

	/**
	 * Fills the list only while it is empty, so a repeat call adds no duplicates. Old-API cameras
	 * get ids "0" to count-1 and are initialized here, while camera2 cameras use the system id
	 * list and are not.
	 */
	private synchronized void updateCameraList() {
		if (mCameraList.isEmpty()) {
            if (!mUseNewApi) {
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
					NFaceVerificationCameraOld camera = new NFaceVerificationCameraOld(Integer.toString(i));
					camera.initialize();
					mCameraList.add(camera);
                }
            } else {
            	String[] availableCameras = NFaceVerificationCameraNew.getCameraIdList();
				for (String cameraId : availableCameras) {
					NFaceVerificationCamera camera = new NFaceVerificationCameraNew(cameraId);
					mCameraList.add(camera);					
				}
            }
        }
	}
	
	/**
	 * Linear scan where the first camera with an equal display name wins, so a later camera
	 * sharing that name is never returned; with no match the result is null.
	 */
	private NFaceVerificationCamera getCameraByDisplayName(String name) {
		for (NFaceVerificationCamera camera : mCameraList) {
		    if (camera.getDisplayName().equals(name)) {
		        return camera;
		    }
		}

		return null;
	}

	/**
	 * Signatures the native side invokes; each returns 0 on success or the error code from
	 * NResult.setLastError.
	 */
	private interface NFaceVerificationCameraContollerStopCapturingProc extends NCallback {
		int invoke(HNString hDeviceId);
	}

	private interface NFaceVerificationCameraContollerStartCapturingProc extends NCallback {
		int invoke(HNString hDeviceId);
	}

	private interface NFaceVerificationCameraContollerGetFrameProc extends NCallback {
		int invoke(HNString hDeviceId, HNObjectByReference rhValue);
	}

	private interface NFaceVerificationCameraContollerGetCameraNamesProc extends NCallback {
		int invoke(PointerByReference rarhValues, IntByReference rValue);
	}

}
