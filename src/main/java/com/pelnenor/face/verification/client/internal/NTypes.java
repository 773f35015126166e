/*
 * Moves strings and enums between Java and native code. Strings become NUL-terminated UTF-8
 * blocks, and enum maps and bit sets are handed to the core library's NTypes.
 */
package com.pelnenor.face.verification.client.internal;

import com.pelnenor.lang.NEnum;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Map;

/**
 * Strings and enums between the client and native code.
 */
public final class NTypes {

	/**
	 * The class has only static helpers and is never instantiated.
	 */
	private NTypes() {
	}

	/**
	 * A NUL-terminated UTF-8 copy of value.
	 */
	public static Pointer stringToPointer(String value) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// One byte more than the UTF-8 length holds the terminating NUL. For example, "aé" encodes
		// to 3 bytes, so the block is 4 bytes long. JNA frees a Memory block once it is
		// unreachable, so the caller must keep the returned pointer while native code uses it.
		Memory memory = new Memory(bytes.length + 1);
		memory.write(0, bytes, 0, bytes.length);
		memory.setByte(bytes.length, (byte) 0);
		return memory;
	}

	public static <E extends NEnum> Map<Integer, E> getEnumMap(Class<E> enumClass) {
		return com.pelnenor.lang.NTypes.getEnumMap(enumClass);
	}

	public static <E extends Enum<E>> EnumSet<E> getEnumSet(int value, Map<Integer, E> map, Class<E> enumClass) {
		return com.pelnenor.lang.NTypes.getEnumSet(value, map, enumClass);
	}
}
