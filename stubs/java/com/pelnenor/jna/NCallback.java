package com.pelnenor.jna;

import com.sun.jna.Callback;

/**
 * Stand-in for the maker's core library, which can't be had here: a callback that native code calls.
 */
public interface NCallback extends Callback {
}
