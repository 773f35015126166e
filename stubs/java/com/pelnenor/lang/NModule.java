package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;

/**
 * Stand-in for the maker's core library, which can't be had here: a native Module object; its Name property
 * names it.
 */
public final class NModule extends NObject {

	private NModule(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
