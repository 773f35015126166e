package com.pelnenor.images;

import com.pelnenor.lang.NEnum;

/**
 * Stand-in for the maker's core library, which can't be had here: the pixel formats that this project uses.
 */
public enum NPixelFormat implements NEnum {
	RGB_8U(3);

	private final int value;

	private NPixelFormat(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
