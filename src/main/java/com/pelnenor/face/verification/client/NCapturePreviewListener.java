package com.pelnenor.face.verification.client;

import java.util.EventListener;

/**
 * Receives each frame that NFaceVerificationClient captures, while the capture runs.
 */
public interface NCapturePreviewListener extends EventListener {

	void capturePreview(NCapturePreviewEvent event);
}
