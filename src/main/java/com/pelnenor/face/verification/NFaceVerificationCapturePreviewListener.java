package com.pelnenor.face.verification;

import java.util.EventListener;

/**
 * Receives each frame that NFaceVerification captures, while the capture runs.
 */
public interface NFaceVerificationCapturePreviewListener extends EventListener {

	void capturePreview(NFaceVerificationCapturePreviewEvent event);
}
