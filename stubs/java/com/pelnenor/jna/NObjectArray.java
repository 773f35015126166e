package com.pelnenor.jna;

import com.pelnenor.lang.NObject;

/**
 * Stand-in for the maker's core library, which can't be had here: a native array of objects, which this
 * project names only in signatures.
 */
public final class NObjectArray<T extends NObject> {
}
