package com.pelnenor.media;

/**
 * Stand-in for the maker's core library, which can't be had here: the format of a media stream.
 */
public abstract class NMediaFormat implements Cloneable {

	private int mediaSubtype;

	public void setMediaSubtype(int value) {
		mediaSubtype = value;
	}

	@Override
	public NMediaFormat clone() throws CloneNotSupportedException {
		return (NMediaFormat) super.clone();
	}
}
