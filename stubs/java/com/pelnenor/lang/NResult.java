package com.pelnenor.lang;

import com.sun.jna.Native;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the maker's core library, which can't be had here: turns a negative native result into an
 * exception, and a Java exception into a result that native code hands back.
 */
public final class NResult {

	private static final int ERROR_ARGUMENT = -2;
	private static final int ERROR_INVALID_OPERATION = -3;
	private static final int FIRST_KEPT_ERROR = -1000;

	private static final Map<Integer, Throwable> keptErrors = new ConcurrentHashMap<Integer, Throwable>();
	private static final AtomicInteger keptCount = new AtomicInteger();

	static {
		Native.register(NResult.class, NCore.NATIVE_LIBRARY);
	}

	private static native String NErrorGetLast();

	private NResult() {
	}

	public static int check(int result) {
		if (result >= 0) {
			return result;
		}
		Throwable th = keptErrors.remove(result);
		if (th != null) {
			throw NResult.<RuntimeException>rethrow(th);
		}
		String message = NErrorGetLast();
		switch (result) {
		case ERROR_ARGUMENT:
			throw new IllegalArgumentException(message);
		case ERROR_INVALID_OPERATION:
			throw new IllegalStateException(message);
		default:
			throw new RuntimeException(message);
		}
	}

	/**
	 * Keeps th and returns the result that check turns back into it.
	 */
	public static int setLastError(Throwable th) {
		int result = FIRST_KEPT_ERROR - (keptCount.getAndIncrement() & 0xFFFFF);
		keptErrors.put(result, th);
		return result;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T rethrow(Throwable th) throws T {
		throw (T) th;
	}
}
