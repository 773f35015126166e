/*
 * Wraps a captured NCapturePreview as the event source, and getCapturePreview casts that source
 * back to its type.
 */
package com.pelnenor.face.verification.client;

import java.util.EventObject;

/**
 * The event of a captured frame.
 */
public final class NCapturePreviewEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public NCapturePreviewEvent(NCapturePreview capturePreview) {
		super(capturePreview);
	}

	public NCapturePreview getCapturePreview() {
		return (NCapturePreview) getSource();
	}
}
