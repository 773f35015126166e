package com.pelnenor.images;

import com.pelnenor.lang.NEnum;

/**
 * Stand-in for the maker's core library, which can't be had here: how an image is turned (clockwise) and
 * mirrored to be seen upright.
 */
public enum NImageRotateFlipType implements NEnum {
	ROTATE_NONE_FLIP_NONE(0),
	ROTATE_90_FLIP_NONE(1),
	ROTATE_180_FLIP_NONE(2),
	ROTATE_270_FLIP_NONE(3),
	ROTATE_NONE_FLIP_X(4),
	ROTATE_90_FLIP_X(5),
	ROTATE_180_FLIP_X(6),
	ROTATE_270_FLIP_X(7);

	private final int value;

	private NImageRotateFlipType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
