package com.pelnenor.images;

import com.pelnenor.jna.HNObject;
import com.pelnenor.lang.NObject;

/**
 * Stand-in for the maker's core library, which can't be had here: the properties of an image, such as its
 * Transform and ViewTransform.
 */
public final class NImageInfo extends NObject {

	private NImageInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public void setTransform(NImageRotateFlipType value) {
		setProperty("Transform", value);
	}
}
