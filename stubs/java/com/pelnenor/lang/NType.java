package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;

/**
 * Stand-in for the maker's core library, which can't be had here: a native Type object; its Name property
 * names it.
 */
public final class NType extends NObject {

	private NType(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
