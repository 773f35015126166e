/*
 * Drives one camera through the camera2 API and hands its preview frames out as RGB images.
 * openCamera takes a one-permit lock, starts a handler thread and opens the device; the device
 * callback then builds a YUV ImageReader and a repeating preview session, marks the camera as
 * capturing and gives the lock back. On the handler thread the reader listener keeps only the
 * newest image and signals a condition variable; getFrame waits for that signal, converts the
 * image to RGB, sets orientation transforms and closes the image. closeCamera tears this down in
 * reverse under the same lock, so startCapturing must come before getFrame or the wait times out.
 */
package com.pelnenor.face.verification;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageReader.OnImageAvailableListener;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;

import com.pelnenor.images.NImage;
import com.pelnenor.images.NImageRotateFlipType;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NRational;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NVideoFormat;
import com.pelnenor.util.NPropertyBag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class NFaceVerificationCameraNew extends  NFaceVerificationCamera{
	
	private static final boolean DEBUG = false;
	private static final String TAG = NFaceVerificationCameraNew.class.getSimpleName();
	
	/**
	 * Used as the row stride of the RGB output: a 640-pixel-wide frame gets 640 * 3 = 1920 bytes
	 * per row.
	 */
	private static final int BYTES_PER_RGB_PIXEL = 3;
	/**
	 * Divides a minimum frame duration in nanoseconds to get frames per second in getFormats.
	 */
	private static final long NANOSECONDS_PER_SECOND = 1000000000;
	
	private static final int CAMERA_PREVIEW_FORMAT = ImageFormat.YUV_420_888;
	/**
	 * Buffer count for the ImageReader; the listener uses acquireLatestImage, which skips older
	 * queued images.
	 */
	private static final int MAX_NUM_IMAGES = 20;
	
	private static final String DEFAULT_CAMERA_NAME = "AndroidCamera";
	private static final String EXTERNAL_CAMERA_NAME = "ExternalCamera";
	
	private static final int STATE_PREVIEW = 0;
	/**
	 * getFrame fails when no frame comes within this many milliseconds, as when the camera is
	 * stopped or its session failed. It is the bound that openCamera waits for the lock.
	 */
	private static final long FRAME_TIMEOUT = 10000;
	
	/**
	 * getCurrentFormat accepts only an exact 640x480 match. If the camera lists no such size, the
	 * first size that it lists is used.
	 */
	private static final Size DEFAULT_PREVIEW_RESOLUTION = new Size(640, 480);
	
	private CameraManager mCameraManager;
	private CameraDevice mCameraDevice;
	private ImageReader mImageReader;
	/**
	 * Newest unconsumed image, written by the listener and cleared by getFrame or closeCamera,
	 * always under mImageProcessLock.
	 */
	private Image mImage;
	/**
	 * Orientation sampled when the image arrived, so the transform matches that frame rather than
	 * the orientation at conversion time.
	 */
	private int mImageOrientation;
	private ConditionVariable mImageWaitingLock;
	private Object mImageLock;
	
	private HandlerThread mCapturingThread;
	private Handler mCapturingHandler;
	
	private CameraCaptureSession mCaptureSession;
	/**
	 * Held from openCamera until the session is requested or opening fails, and for the whole of
	 * closeCamera, so an open and a close never overlap.
	 */
	private Semaphore mCameraOpenCloseLock = new Semaphore(1);
	/**
	 * Guards mImage between the handler thread and the thread calling getFrame.
	 */
	private Semaphore mImageProcessLock = new Semaphore(1);
	private CaptureRequest.Builder mPreviewRequestBuilder;
	private CaptureRequest mPreviewRequest;
	private int mState = STATE_PREVIEW;
	private NVideoFormat mCurrentPreviewFormat = null;
	
	private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

		@Override
		public void onOpened(CameraDevice camera) {
			mCameraDevice = camera;
			try {
				createCameraPreviewSession(mCameraDevice);
			} catch (CameraAccessException e) {
				if (DEBUG) e.printStackTrace();
				mCameraOpenCloseLock.release();
			}			
		}

		@Override
		public void onDisconnected(CameraDevice camera) {
			// Once capturing, the lock was already released when the session was requested.
			if (!isCapturing())
				mCameraOpenCloseLock.release();
			camera.close();
			mCameraDevice = null;
		}

		@Override
		public void onError(CameraDevice camera, int error) {
			if (!isCapturing())
				mCameraOpenCloseLock.release();
			camera.close();
			mCameraDevice = null;
		}
		
	};
	
	private final OnImageAvailableListener mOnImageAvailableListener = new OnImageAvailableListener() {
		
		@Override
		public void onImageAvailable(ImageReader reader) {
			try {
				// Any image getFrame has not consumed is closed before the next is taken, so at
				// most one is held. acquireLatestImage can return null; getFrame then finds null
				// and waits again.
				mImageProcessLock.acquire();
				if (mImage != null) {
					mImage.close();
					mImage = null;
				}
				mImage = reader.acquireLatestImage();
				mImageOrientation = mOrientation;				
				mImageWaitingLock.open();
				mImageProcessLock.release();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}
	};
		
	private CaptureCallback mCaptureCallback = new CaptureCallback() {

		private void process(CaptureResult result) {
	        switch (mState) {
	            case STATE_PREVIEW: {
	                break;
	            }
	        }
	    }
		
		
		@Override
		public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
			process(partialResult);
		}
		
		@Override
		public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
			process(result);
		}
	};
	
	protected NFaceVerificationCameraNew(String deviceId) {
		super(deviceId);
		
		mCameraManager = (CameraManager) NCore.getContext().getSystemService(Context.CAMERA_SERVICE);
		mImageWaitingLock = new ConditionVariable();
		mImageLock = new Object();
	}

	@Override
	NImage getFrame() {
		NImage frame = null;
		try {
			// Wait until the image listener has delivered a frame
			do {
				// Closing before blocking makes the wait need a signal that arrives after this
				// call, not one left over from an earlier frame.
				mImageWaitingLock.close();
				if (!mImageWaitingLock.block(FRAME_TIMEOUT)) {
					throw new RuntimeException("Time out waiting for a camera frame.");
				}
				// On break the loop exits still holding this lock, and it is released only after
				// the image has been converted and closed.
				mImageProcessLock.acquire();
				if (mImage != null) {
					break;
				}
				mImageProcessLock.release();
			} while (true);

			frame = NImage.create(NPixelFormat.RGB_8U, mImage.getWidth(), mImage.getHeight(),
					mImage.getWidth() * BYTES_PER_RGB_PIXEL);
			
			// The three planes are Y, Cb and Cr, passed with their own row and pixel strides
			// because camera2 may pad rows or interleave chroma samples.
			frame.copyFromYCbCrData(new NBuffer(mImage.getPlanes()[0].getBuffer()), 
					mImage.getPlanes()[0].getRowStride(), mImage.getPlanes()[0].getPixelStride(), 
					new NBuffer(mImage.getPlanes()[1].getBuffer()), 
					mImage.getPlanes()[1].getRowStride(), mImage.getPlanes()[1].getPixelStride(), 
					new NBuffer(mImage.getPlanes()[2].getBuffer()), 
					mImage.getPlanes()[2].getRowStride(), mImage.getPlanes()[2].getPixelStride());			
			
			NPropertyBag imageProperties = new NPropertyBag();
			imageProperties.add("ViewTransform", getViewFlipType());
			imageProperties.applyTo(frame.getInfo());

			frame.getInfo().setTransform(getFlipType(mImageOrientation));
			
		
			// Closing returns the buffer to the ImageReader; the field is cleared so the next call
			// waits for a fresh image.
			mImage.close();
			mImage = null;
			mImageProcessLock.release();
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        return frame;
	}

	@Override
	void startCapturing() {
		try {
			openCamera();
		} catch (CameraAccessException e) {
			throw new RuntimeException(e);
		}
		orientationListener.enable();
	}

	@Override
	void stopCapturing() {
		closeCamera();
		orientationListener.disable();
	}

	@Override
	String getDisplayName() {
		String displayName = DEFAULT_CAMERA_NAME;		
		try {
			CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(getId());
			Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
			if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
				displayName = FRONT_FACING_CAMERA_NAME;
			} else if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
				displayName = BACK_FACING_CAMERA_NAME;
			} else {
				displayName = EXTERNAL_CAMERA_NAME;
			}
		} catch (CameraAccessException e) {
		}

		return displayName;
	}

	/**
	 * Logs the error and returns an empty array on failure, so the controller then builds an empty
	 * list.
	 */
	public static String[] getCameraIdList() {
		try {
			return ((CameraManager) NCore.getContext().getSystemService(Context.CAMERA_SERVICE)).getCameraIdList();
		} catch (CameraAccessException e) {
			Log.e(TAG, e.getMessage(), e);
			return new String[0];
		}
	}

	private void startCapturingThread() {
		mCapturingThread = new HandlerThread("CameraBackground");
		mCapturingThread.start();
		mCapturingHandler = new Handler(mCapturingThread.getLooper());
	}
	
	/**
	 * quit is followed by join so no callback runs on the thread afterwards; the fields are
	 * cleared only when join completes.
	 */
	private void stopCapturingThread() {
		if (mCapturingThread != null) {
			mCapturingThread.quit();
			try {
				mCapturingThread.join();
				mCapturingThread = null;
				mCapturingHandler = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void openCamera() throws CameraAccessException {

		try {
			// The pending interrupt flag is cleared so it cannot abort tryAcquire, then restored
			// once the open request has been made.
			final boolean intterupted = Thread.interrupted();
			if (!mCameraOpenCloseLock.tryAcquire(10000, TimeUnit.MILLISECONDS)) {
				throw new RuntimeException("Time out waiting to lock camera opening.");
			}
			
			startCapturingThread();
			try {
				// On success the lock stays held; the device callback releases it in onOpened,
				// onDisconnected or onError.
				mCameraManager.openCamera(getId(), mStateCallback, mCapturingHandler);
			} catch (CameraAccessException e) {
				// Nothing was opened, so the thread stops and the lock is given back.
				stopCapturingThread();
				mCameraOpenCloseLock.release();
				throw e;
			}
			
			if (intterupted) {
				Thread.currentThread().interrupt();
			}
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
		}
	}
	
	/**
	 * Reader size comes from the current format, so a format set with setCurrentFormat takes
	 * effect only at the next open. The session is configured asynchronously, and capturing is set
	 * and the lock released right after the request, before onConfigured runs.
	 */
	private void createCameraPreviewSession(CameraDevice cameraDevice) throws CameraAccessException {
		NVideoFormat currentFormat = (NVideoFormat) getCurrentFormat();
		mImageReader = prepareImageReader(currentFormat.getWidth(), currentFormat.getHeight(), 
				CAMERA_PREVIEW_FORMAT, mOnImageAvailableListener, MAX_NUM_IMAGES);
		mPreviewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
		mPreviewRequestBuilder.addTarget(mImageReader.getSurface());

		mCameraDevice.createCaptureSession(Arrays.asList(mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {

			@Override
			public void onConfigured(CameraCaptureSession cameraCaptureSession) {
				mCaptureSession = cameraCaptureSession;
                // Continuous picture autofocus is set on the builder before building the repeating
                // request.
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                mPreviewRequest = mPreviewRequestBuilder.build();
                try {
					mCaptureSession.setRepeatingRequest(mPreviewRequest, mCaptureCallback, mCapturingHandler);
				} catch (CameraAccessException e) {
					if (DEBUG) e.printStackTrace();
				}
			}

			@Override
			public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
				
			}
			
		}, mCapturingHandler);
		
		setCapturing(true);
		mCameraOpenCloseLock.release();
	}
	
	@Override
	NMediaFormat getCurrentFormat() {
		if (mCurrentPreviewFormat == null) {
			for (NMediaFormat format : getFormats()) {
				if (((NVideoFormat) format).getWidth() == DEFAULT_PREVIEW_RESOLUTION.getWidth()
						&& ((NVideoFormat) format).getHeight() == DEFAULT_PREVIEW_RESOLUTION.getHeight()) {
					try {
						mCurrentPreviewFormat = (NVideoFormat) format.clone();
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}
			}
			if (mCurrentPreviewFormat == null && !getFormats().isEmpty()) {
				mCurrentPreviewFormat = getFormats().get(0);
			}
		}
		NVideoFormat format = null;
		try {
			if (mCurrentPreviewFormat != null) {
				format = (NVideoFormat) mCurrentPreviewFormat.clone();
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return format;
	}
	
	@Override
	void setCurrentFormat(NVideoFormat format) {
		// Stores the caller's object as given; it is not cloned here.
		mCurrentPreviewFormat = format;
	}

	@Override
	List<NVideoFormat> getFormats() {
		String cameraId = getId();
		
		List<NVideoFormat> mCameraFormats = new ArrayList<NVideoFormat>();	
		try {
			CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(cameraId);
			StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			if (configurationMap != null) {
				Size[] availableSizes = configurationMap.getOutputSizes(CAMERA_PREVIEW_FORMAT);
				for (int i = 0; i < availableSizes.length; i++) {
					NVideoFormat videoFormat = new NVideoFormat();
					videoFormat.setWidth(availableSizes[i].getWidth());
					videoFormat.setHeight(availableSizes[i].getHeight());
					
					if (configurationMap.getOutputMinFrameDuration(CAMERA_PREVIEW_FORMAT, availableSizes[i]) == 0) {
						videoFormat.setFrameRate(new NRational(30, 1));
					} else {
						videoFormat.setFrameRate(new NRational((int)(NANOSECONDS_PER_SECOND / configurationMap.getOutputMinFrameDuration(CAMERA_PREVIEW_FORMAT, availableSizes[i])), 1));
					}
					
					// FourCC "I420"
					videoFormat.setMediaSubtype(808596553);
					mCameraFormats.add(videoFormat);
				}
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
		return mCameraFormats;
	}

	private ImageReader prepareImageReader(int width, int height, int format, OnImageAvailableListener listener, int maxImages) {
		ImageReader imageReader;
		imageReader = ImageReader.newInstance(width, height, format, maxImages);
		// Listener callbacks run on mCapturingHandler, so this must be called after
		// startCapturingThread.
		imageReader.setOnImageAvailableListener(listener, mCapturingHandler);
		return imageReader;
	}
	
	private void closeCamera() {
		try {
			final boolean intterupted = Thread.interrupted();
			// Waits for any pending open to finish; then session, device and reader are closed
			// before the thread stops, and the held image is released under the image lock.
			mCameraOpenCloseLock.acquire();
			if (null != mCaptureSession) {
				mCaptureSession.close();
				mCaptureSession = null;
			}
			if (null != mCameraDevice) {
				mCameraDevice.close();
				mCameraDevice = null;
			}
			if (null != mImageReader) {
				mImageReader.close();
				mImageReader = null;
			}
			stopCapturingThread();
			mImageProcessLock.acquire();
			if (mImage != null) {
				mImage.close();
				mImage = null;
			}
			mImageProcessLock.release();
			setCapturing(false);
			mCameraOpenCloseLock.release();
			if (intterupted) {
				Thread.currentThread().interrupt();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private NImageRotateFlipType getViewFlipType() {
		int naturalOrientation = 0;
		boolean lensFacingFront = false;
		try {
			CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(getId());
			naturalOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
			// Any lens that is not back-facing, external included, counts as front; if the
			// characteristics cannot be read, orientation 0 and not-front are used.
			lensFacingFront = characteristics.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_BACK;
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
		return getViewFlipType(naturalOrientation, lensFacingFront);
	}

	private NImageRotateFlipType getFlipType(int orientation) {
		int naturalOrientation = 0;
		boolean lensFacingFront = false;
		try {
			CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(getId());
			naturalOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
			lensFacingFront = characteristics.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_BACK;
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}		
		return getFlipType(orientation, naturalOrientation, lensFacingFront);
	}
}
