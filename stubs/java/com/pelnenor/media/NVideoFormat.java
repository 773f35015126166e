package com.pelnenor.media;

import com.pelnenor.lang.NRational;

/**
 * Stand-in for the maker's core library, which can't be had here: the size and frame rate of a video stream.
 */
public final class NVideoFormat extends NMediaFormat {

	private int width;
	private int height;
	private NRational frameRate;

	public int getWidth() {
		return width;
	}

	public void setWidth(int value) {
		width = value;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int value) {
		height = value;
	}

	public void setFrameRate(NRational value) {
		frameRate = value;
	}
}
