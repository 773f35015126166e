/*
 * Captures preview frames from an android.hardware.Camera and converts them to RGB NImage frames.
 * initialize opens the camera briefly to list its preview sizes and record the active one.
 * startCapturing reopens it with a preview callback that stores each frame under mFrameLock.
 * getFrame blocks until a frame arrives, takes it, and converts it with the orientation saved with
 * it.
 */
package com.pelnenor.face.verification;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.pelnenor.images.NImage;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.NRational;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NVideoFormat;
import com.pelnenor.util.NPropertyBag;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Legacy android.hardware.Camera capture. NV21 preview frames arrive through the preview callback, and
 * getFrame blocks until a new one is available.
 */
public class NFaceVerificationCameraOld extends NFaceVerificationCamera {

	private static final int BYTES_PER_RGB_PIXEL = 3;
	// FourCC "NV21"
	private static final int NV21_MEDIA_SUBTYPE = 0x3132564E;

	private final Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
	private final List<NVideoFormat> mFormats = new ArrayList<NVideoFormat>();
	private NVideoFormat mCurrentFormat;
	private Camera mCamera;
	/**
	 * Copied from mCurrentFormat at start, so getFrame decodes at the size the preview was opened
	 * with, even if setCurrentFormat runs during capture.
	 */
	private int mFrameWidth;
	private int mFrameHeight;
	/**
	 * Guards mFrame and mFrameOrientation between the preview callback and getFrame.
	 */
	private final Object mFrameLock = new Object();
	private byte[] mFrame;
	private int mFrameOrientation;

	private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			synchronized (mFrameLock) {
				// Only the newest frame is kept, with the orientation at capture time.
				mFrame = data;
				// Reading mOrientation here makes the transform match the orientation when the
				// frame was delivered, not when it is consumed.
				mFrameOrientation = mOrientation;
				// Wakes any getFrame waiting for a non-null frame.
				mFrameLock.notifyAll();
			}
		}
	};

	public NFaceVerificationCameraOld(String id) {
		super(id);
	}

	/**
	 * Reads the camera's facing, orientation and preview sizes; its preview size is the current format.
	 */
	void initialize() {
		// The id must be a numeric camera index, or parseInt throws NumberFormatException.
		int cameraId = Integer.parseInt(getId());
		Camera.getCameraInfo(cameraId, mCameraInfo);
		Camera camera = Camera.open(cameraId);
		try {
			Camera.Parameters parameters = camera.getParameters();
			for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
				// Every size gets the same, currently set frame rate.
				mFormats.add(toFormat(size, parameters.getPreviewFrameRate()));
			}
			mCurrentFormat = toFormat(parameters.getPreviewSize(), parameters.getPreviewFrameRate());
		} finally {
			// Released even if reading parameters throws; startCapturing opens the camera again.
			camera.release();
		}
	}

	private static NVideoFormat toFormat(Camera.Size size, int frameRate) {
		NVideoFormat format = new NVideoFormat();
		format.setWidth(size.width);
		format.setHeight(size.height);
		format.setFrameRate(new NRational(frameRate, 1));
		format.setMediaSubtype(NV21_MEDIA_SUBTYPE);
		return format;
	}

	private boolean isLensFacingFront() {
		// Any facing other than back counts as front.
		return mCameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_BACK;
	}

	@Override
	String getDisplayName() {
		return isLensFacingFront() ? FRONT_FACING_CAMERA_NAME : BACK_FACING_CAMERA_NAME;
	}

	@Override
	void startCapturing() {
		mFrameWidth = mCurrentFormat.getWidth();
		mFrameHeight = mCurrentFormat.getHeight();
		mCamera = Camera.open(Integer.parseInt(getId()));
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setPreviewSize(mFrameWidth, mFrameHeight);
		parameters.setPreviewFormat(ImageFormat.NV21);
		mCamera.setParameters(parameters);
		try {
			// The preview runs only with a surface to show it on.
			mCamera.setPreviewTexture(new SurfaceTexture(0));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		mCamera.setPreviewCallback(mPreviewCallback);
		mCamera.startPreview();
		setCapturing(true);
		orientationListener.enable();
	}

	@Override
	void stopCapturing() {
		orientationListener.disable();
		if (mCamera != null) {
			// Removed before stopping, so no later frame reaches mFrame.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		synchronized (mFrameLock) {
			// Clearing it makes the first getFrame of the next session wait for fresh data.
			mFrame = null;
		}
		setCapturing(false);
	}

	@Override
	NImage getFrame() {
		byte[] data;
		int orientation;
		try {
			synchronized (mFrameLock) {
				while (mFrame == null) {
					mFrameLock.wait();
				}
				data = mFrame;
				orientation = mFrameOrientation;
				// The next getFrame waits for a fresh frame.
				mFrame = null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			// An interrupt ends the wait with null instead of a frame.
			return null;
		}
		// Y plane length, for example 307200 for 640x480, where interleaved chroma starts.
		int size = mFrameWidth * mFrameHeight;
		// Cb is read from size + 1 and Cr from size, each with step 2, matching NV21's V-then-U
		// order. For 640x480, V starts at 307200 and U at 307201.
		NImage frame = NImage.create(NPixelFormat.RGB_8U, mFrameWidth, mFrameHeight, mFrameWidth * BYTES_PER_RGB_PIXEL);
		// NV21 is the Y plane followed by one V and U pair for each 2x2 block.
		frame.copyFromYCbCrData(new NBuffer(ByteBuffer.wrap(data, 0, size)), mFrameWidth, 1,
				new NBuffer(ByteBuffer.wrap(data, size + 1, size / 2 - 1)), mFrameWidth, 2,
				new NBuffer(ByteBuffer.wrap(data, size, size / 2 - 1)), mFrameWidth, 2);

		NPropertyBag imageProperties = new NPropertyBag();
		// ViewTransform uses only sensor mounting and facing, while the transform below also uses
		// the saved device orientation.
		imageProperties.add("ViewTransform", getViewFlipType(mCameraInfo.orientation, isLensFacingFront()));
		imageProperties.applyTo(frame.getInfo());

		frame.getInfo().setTransform(getFlipType(orientation, mCameraInfo.orientation, isLensFacingFront()));
		return frame;
	}

	@Override
	NMediaFormat getCurrentFormat() {
		return mCurrentFormat;
	}

	@Override
	void setCurrentFormat(NVideoFormat format) {
		// Takes effect at the next startCapturing.
		mCurrentFormat = format;
	}

	@Override
	List<NVideoFormat> getFormats() {
		return mFormats;
	}
}
