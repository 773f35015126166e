package com.pelnenor.face.verification;

import com.pelnenor.images.NImage;

abstract class NFaceVerificationCamera {

	private String mId = null;
	/**
	 * Only recorded here; subclasses set it, and this class never checks it.
	 */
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

	protected void setCapturing(boolean isCapturing) {
		this.isCapturing = isCapturing;
	}

	abstract void startCapturing();
	
	abstract void stopCapturing();
	
	abstract NImage getFrame();
}
