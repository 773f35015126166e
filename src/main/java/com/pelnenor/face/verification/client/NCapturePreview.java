package com.pelnenor.face.verification.client;

import com.pelnenor.face.verification.client.internal.HNObject;
import com.pelnenor.lang.NObject;

/**
 * A frame that the client captured, with its properties (Status, LivenessAction, LivenessScore, BoundingRect,
 * IsExtracting, LastExtractionStatus); valid while the listener runs.
 */
public final class NCapturePreview extends NObject {

	NCapturePreview(HNObject handle) {
		super(handle, false);
	}
}
