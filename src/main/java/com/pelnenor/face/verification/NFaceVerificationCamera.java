/*
 * Serves as the base for cameras that give frames, each known by an id and a display name.
 * Subclasses supply capture start and stop, frame fetching and video format choice. The base keeps
 * a capturing flag and follows device orientation through a sensor listener. Two static helpers
 * turn the lens's natural orientation into an image rotate and flip type; the frame helper also
 * uses the device orientation.
 */
package com.pelnenor.face.verification;

import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.pelnenor.images.NImage;
import com.pelnenor.images.NImageRotateFlipType;
import com.pelnenor.lang.NCore;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NVideoFormat;

import java.util.List;

abstract class NFaceVerificationCamera {

	static final String FRONT_FACING_CAMERA_NAME = "FrontCamera";
	static final String BACK_FACING_CAMERA_NAME = "BackCamera";

	/**
	 * Last known angle, reused when a reading is unknown; it stays -1 until the first known
	 * reading arrives.
	 */
	private int previousmPrientation = -1;
	int mOrientation = -1;
	
	/**
	 * Android sends readings to this listener only after enable() is called on it.
	 */
	OrientationEventListener orientationListener = new OrientationEventListener(NCore.getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
        @Override
        public void onOrientationChanged(int orientation) {
        	// An unknown reading does not overwrite the angle; mOrientation keeps the last known
        	// value instead.
        	if (orientation == ORIENTATION_UNKNOWN) {
        		mOrientation = previousmPrientation; 
        	} else {
        		mOrientation = orientation;
            	previousmPrientation = orientation;
        	}
        }
    };

	private String mId = null;
	private boolean isCapturing = false;
	
	protected NFaceVerificationCamera(String id) {
		mId = id;
	}
	
	abstract String getDisplayName();
	
	protected String getId() {
		return mId;
	}
	
	protected boolean isCapturing() {
		return isCapturing;
	}

	/**
	 * The base never changes this flag itself; only this setter does.
	 */
	protected void setCapturing(boolean isCapturing) {
		this.isCapturing = isCapturing;
	}

	abstract void startCapturing();
	
	abstract void stopCapturing();
	
	abstract NImage getFrame();

	abstract NMediaFormat getCurrentFormat();

	abstract void setCurrentFormat(NVideoFormat format);

	abstract List<NVideoFormat> getFormats();

	static NImageRotateFlipType getViewFlipType(int naturalOrientation, boolean lensFacingFront) {
		int rotation = 0;
		
		// Front lens subtracts and back lens adds; the sign is then dropped. So a front lens with
		// natural 270 gives -270, then 270, then ROTATE_270_FLIP_X.
		if (lensFacingFront)
			rotation -= naturalOrientation;
		else
			rotation += naturalOrientation;
		
		if (rotation < 0) {
			rotation *= -1;
		}
		rotation %= 360;
		
		NImageRotateFlipType rotateFlipType;
		switch (rotation) {
		case 0:
			rotateFlipType = lensFacingFront ? NImageRotateFlipType.ROTATE_NONE_FLIP_X : NImageRotateFlipType.ROTATE_NONE_FLIP_NONE;
			break;
		case 90:
			rotateFlipType = lensFacingFront ? NImageRotateFlipType.ROTATE_90_FLIP_X : NImageRotateFlipType.ROTATE_90_FLIP_NONE;
			break;
		case 180:
			rotateFlipType = lensFacingFront ? NImageRotateFlipType.ROTATE_180_FLIP_X : NImageRotateFlipType.ROTATE_180_FLIP_NONE;
			break;
		case 270:
			rotateFlipType = lensFacingFront ? NImageRotateFlipType.ROTATE_270_FLIP_X : NImageRotateFlipType.ROTATE_270_FLIP_NONE;
			break;
		// Angles that are not a multiple of 90 fall back to no rotation, still mirrored for a
		// front lens.
		default:
			rotateFlipType = lensFacingFront ? NImageRotateFlipType.ROTATE_NONE_FLIP_X : NImageRotateFlipType.ROTATE_NONE_FLIP_NONE;
		}

		return rotateFlipType;
	}

	static NImageRotateFlipType getFlipType(int orientation, int naturalOrientation, boolean lensFacingFront) {
		// Stays 0 when no branch below matches, which is the case for readings of 315 to 359 and
		// for -1.
		int rotation = 0;
		
		// Snap the device orientation to the nearest quarter turn
		if (orientation < 315 && (orientation >= 0 && orientation < 45)) {
			rotation = 0;
        } else if (orientation >= 45 && orientation < 135) {
        	rotation = 90;
        } else if (orientation >= 135 && orientation < 225) {
        	rotation = 180;
        } else if (orientation >= 225 && orientation < 315) {
        	rotation = 270;
        }
		
		// Reverses the turn for a front lens; 0 becomes 360, and the modulo below wraps it back.
		// Reading 100 snaps to 90, a front lens turns it to 270, natural 270 gives 540, and the
		// modulo gives 180, so ROTATE_180_FLIP_NONE.
		if (lensFacingFront)
			rotation = 360 - rotation;
		
		rotation += naturalOrientation;
		rotation %= 360;
		
		NImageRotateFlipType rotateFlipType;
		// Unlike getViewFlipType, no case mirrors the image.
		switch (rotation) {
		case 0:
			rotateFlipType = NImageRotateFlipType.ROTATE_NONE_FLIP_NONE;
			break;
		case 90:
			rotateFlipType = NImageRotateFlipType.ROTATE_90_FLIP_NONE;
			break;
		case 180:
			rotateFlipType = NImageRotateFlipType.ROTATE_180_FLIP_NONE;
			break;
		case 270:
			rotateFlipType = NImageRotateFlipType.ROTATE_270_FLIP_NONE;
			break;
		default:
			rotateFlipType = NImageRotateFlipType.ROTATE_NONE_FLIP_NONE;
		}

		return rotateFlipType;
	}
}
