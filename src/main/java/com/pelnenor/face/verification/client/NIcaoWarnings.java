package com.pelnenor.face.verification.client;

import com.pelnenor.lang.NEnum;

/**
 * The ICAO compliance warnings that the client checks, one bit each.
 */
public enum NIcaoWarnings implements NEnum {
	TOO_DARK(1),
	TOO_LIGHT(2);

	private final int value;

	private NIcaoWarnings(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
