package com.pelnenor.lang;

/**
 * Stand-in for the maker's core library, which can't be had here: an enum with the value that native code uses.
 */
public interface NEnum {
	int getValue();
}
