package com.pelnenor.lang;

/**
 * Stand-in for the maker's core library, which can't be had here: a fraction, such as a frame rate.
 */
public final class NRational {

	public final int numerator;
	public final int denominator;

	public NRational(int numerator, int denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}
}
