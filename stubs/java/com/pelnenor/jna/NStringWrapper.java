package com.pelnenor.jna;

import com.sun.jna.Memory;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's core library, which can't be had here: a Java string as a native UTF-8 string
 * that lives until dispose.
 */
public final class NStringWrapper {

	private Memory memory;

	public NStringWrapper(String value) {
		if (value != null) {
			byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
			memory = new Memory(bytes.length + 1);
			memory.write(0, bytes, 0, bytes.length);
			memory.setByte(bytes.length, (byte) 0);
		}
	}

	public NStringWrapper(char[] value) {
		this(value == null ? null : new String(value));
	}

	public HNString getHandle() {
		return memory == null ? null : new HNString(memory);
	}

	public void dispose() {
		if (memory != null) {
			memory.close();
			memory = null;
		}
	}
}
