package com.pelnenor.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's core library, which can't be had here: how an object of each native type is made
 * from its handle (NObject.FromHandle), or the callback that serves a listener type.
 */
public final class NTypeMap {

	private static final Map<Class<?>, Object> makers = new ConcurrentHashMap<Class<?>, Object>();

	private NTypeMap() {
	}

	public static void add(NCore.NativeTypeOf nativeTypeOf, Class<?> type, Object fromHandleOrCallback) {
		makers.put(type, fromHandleOrCallback);
	}

	/**
	 * Enums need no maker: NTypes maps their values.
	 */
	public static void addEnum(NCore.NativeTypeOf nativeTypeOf, Class<?> type) {
	}

	static NObject.FromHandle getFromHandle(Class<?> type) {
		Object maker = makers.get(type);
		return maker instanceof NObject.FromHandle ? (NObject.FromHandle) maker : null;
	}
}
