package com.pelnenor.lang;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.StringArray;
import com.sun.jna.Callback;
import com.sun.jna.CallbackReference;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stand-in for the maker's core library, which can't be had here: strings, callbacks and enums between Java
 * and native code. Native strings and arrays are allocated with libc malloc and freed with free.
 */
public final class NTypes {

	public static final Map<String, Object> API_OPTIONS = Collections.emptyMap();

	/**
	 * How a collection turns its native objects into Java ones.
	 */
	public interface TargetTransform {
	}

	private static final Map<Object, Long> parameters = new IdentityHashMap<Object, Long>();
	private static final Map<Long, Object> objects = new HashMap<Long, Object>();

	private NTypes() {
	}

	/**
	 * A native pair of the callback's function and a parameter that getObjectFromPointer turns back into object;
	 * the same object always gets the same parameter. Freed with free.
	 */
	public static synchronized HNCallback createCallback(Callback callback, Object object) {
		Long parameter = parameters.get(object);
		if (parameter == null) {
			parameter = (long) parameters.size() + 1;
			parameters.put(object, parameter);
			objects.put(parameter, object);
		}
		Pointer pair = new Pointer(Native.malloc(2L * Native.POINTER_SIZE));
		pair.setPointer(0, getPointerForCallback(callback));
		pair.setPointer(Native.POINTER_SIZE, new Pointer(parameter));
		return new HNCallback(pair);
	}

	public static synchronized Object getObjectFromPointer(Pointer pointer) {
		return objects.get(Pointer.nativeValue(pointer));
	}

	public static Pointer getPointerForCallback(Callback callback) {
		return CallbackReference.getFunctionPointer(callback);
	}

	public static String toString(HNString value) {
		return value == null ? null : value.getPointer().getString(0, "UTF-8");
	}

	public static void free(PointerType value) {
		if (value != null) {
			Native.free(Pointer.nativeValue(value.getPointer()));
		}
	}

	public static void freeStringArray(Pointer array, int count) {
		new StringArray(array, count, true, true).dispose();
	}

	public static <E extends NEnum> Map<Integer, E> getEnumMap(Class<E> enumClass) {
		Map<Integer, E> map = new HashMap<Integer, E>();
		for (E value : enumClass.getEnumConstants()) {
			map.put(value.getValue(), value);
		}
		return map;
	}

	public static <E> E getEnum(int value, Map<Integer, E> map) {
		E result = map.get(value);
		if (result == null) {
			throw new IllegalArgumentException("Unknown value " + value);
		}
		return result;
	}

	/**
	 * The values whose bits are all set in value.
	 */
	public static <E extends Enum<E>> EnumSet<E> getEnumSet(int value, Map<Integer, E> map, Class<E> enumClass) {
		EnumSet<E> set = EnumSet.noneOf(enumClass);
		for (Map.Entry<Integer, E> entry : map.entrySet()) {
			if (entry.getKey() != 0 && (value & entry.getKey()) == entry.getKey()) {
				set.add(entry.getValue());
			}
		}
		return set;
	}
}
