package com.pelnenor.face.verification;

import java.util.EventObject;

/**
 * A captured frame: its event info, valid while the listener runs.
 */
public final class NFaceVerificationCapturePreviewEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public NFaceVerificationCapturePreviewEvent(NFaceVerificationEventInfo eventInfo) {
		super(eventInfo);
	}

	public NFaceVerificationEventInfo getEventInfo() {
		return (NFaceVerificationEventInfo) getSource();
	}
}
