/*
 * Wraps the handle of a native core object and reads and writes its named properties. A wrapper
 * built with claimHandle registers a Cleaner action that unrefs the handle. That action runs once,
 * either through dispose or when the wrapper is collected; without claimHandle nothing is
 * released. Property values pass through a 16-byte buffer tagged with a kind code chosen from the
 * Java class, and Integer and NEnum values both go as an int.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.awt.Rectangle;
import java.lang.ref.Cleaner;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's core library, which can't be had here: a native object of the core
 * (stubs/native/ncore.c) with its named typed properties. A wrapper that claims its handle owns one reference
 * and gives it back when it is disposed or collected.
 */
public class NObject extends NAbstractDisposable {

	public interface FromHandle {
		NObject fromHandle(HNObject handle);
	}

	private static final int KIND_INT = 0;
	private static final int KIND_FLOAT = 1;
	private static final int KIND_BYTE = 2;
	private static final int KIND_BOOLEAN = 3;
	private static final int KIND_RECTANGLE = 4;
	private static final int KIND_STRING = 5;

	private static final Cleaner CLEANER = Cleaner.create();

	static {
		Native.register(NObject.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NObjectRef(HNObject hObject);

	private static native int NObjectUnref(HNObject hObject);

	private static native int NObjectGetPropertyN(HNObject hObject, String name, int kind, Pointer pValue);

	private static native int NObjectSetPropertyN(HNObject hObject, String name, int kind, Pointer pValue);

	private final HNObject handle;
	private Cleaner.Cleanable cleanable;

	protected NObject(HNObject handle, boolean claimHandle) {
		if (handle == null) {
			throw new NullPointerException("handle");
		}
		this.handle = handle;
		if (claimHandle) {
			claim();
		}
	}

	private void claim() {
		final Pointer pointer = handle.getPointer();
		cleanable = CLEANER.register(this, new Runnable() {
			@Override
			public void run() {
				NObjectUnref(new HNObject(pointer));
			}
		});
	}

	/**
	 * Wraps handle in an object of objectClass; with claimHandle the object owns the caller's reference.
	 */
	public static <T extends NObject> T fromHandle(HNObject handle, boolean claimHandle, boolean allowNull, Class<T> objectClass) {
		if (handle == null) {
			if (allowNull) {
				return null;
			}
			throw new NullPointerException("handle");
		}
		T value;
		try {
			Class.forName(objectClass.getName(), true, objectClass.getClassLoader());
			FromHandle fromHandle = NTypeMap.getFromHandle(objectClass);
			if (fromHandle != null) {
				value = objectClass.cast(fromHandle.fromHandle(handle));
			} else {
				Constructor<T> constructor = objectClass.getDeclaredConstructor(HNObject.class, boolean.class);
				constructor.setAccessible(true);
				value = constructor.newInstance(handle, false);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(objectClass + " can't wrap a handle", e);
		}
		if (claimHandle) {
			((NObject) value).claim();
		}
		return value;
	}

	public static void ref(HNObject handle) {
		NResult.check(NObjectRef(handle));
	}

	public static void unref(HNObject handle) {
		if (handle != null) {
			NObjectUnref(handle);
		}
	}

	public final HNObject getHandle() {
		return handle;
	}

	@Override
	protected void dispose(boolean disposing) {
		if (cleanable != null) {
			cleanable.clean();
		}
	}

	private static int kindOf(Class<?> valueClass) {
		if (valueClass == Float.class) {
			return KIND_FLOAT;
		} else if (valueClass == Byte.class) {
			return KIND_BYTE;
		} else if (valueClass == Boolean.class) {
			return KIND_BOOLEAN;
		} else if (valueClass == Rectangle.class) {
			return KIND_RECTANGLE;
		} else if (valueClass == String.class) {
			return KIND_STRING;
		}
		return KIND_INT;
	}

	/**
	 * Reads a property as an Integer, an NEnum, a Float, a Byte, a Boolean, a Rectangle or a String.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> T getProperty(String name, Class<T> valueClass) {
		int kind = kindOf(valueClass);
		Memory value = new Memory(16);
		NResult.check(NObjectGetPropertyN(handle, name, kind, value));
		switch (kind) {
		case KIND_FLOAT:
			return valueClass.cast(value.getFloat(0));
		case KIND_BYTE:
			return valueClass.cast(value.getByte(0));
		case KIND_BOOLEAN:
			return valueClass.cast(value.getInt(0) != 0);
		case KIND_RECTANGLE:
			return valueClass.cast(new Rectangle(value.getInt(0), value.getInt(4), value.getInt(8), value.getInt(12)));
		case KIND_STRING:
			Pointer string = value.getPointer(0);
			try {
				return valueClass.cast(string == null ? null : string.getString(0, "UTF-8"));
			} finally {
				Native.free(Pointer.nativeValue(string));
			}
		default:
			if (NEnum.class.isAssignableFrom(valueClass)) {
				return (T) NTypes.getEnum(value.getInt(0), NTypes.getEnumMap((Class) valueClass));
			}
			return valueClass.cast(value.getInt(0));
		}
	}

	/**
	 * Sets a property from an Integer, an NEnum, a Float, a Byte, a Boolean, a Rectangle or a String.
	 */
	protected void setProperty(String name, Object value) {
		int kind = kindOf(value.getClass());
		Memory memory = new Memory(16);
		Memory string = null;
		switch (kind) {
		case KIND_FLOAT:
			memory.setFloat(0, (Float) value);
			break;
		case KIND_BYTE:
			memory.setByte(0, (Byte) value);
			break;
		case KIND_BOOLEAN:
			memory.setInt(0, (Boolean) value ? 1 : 0);
			break;
		case KIND_RECTANGLE:
			Rectangle rectangle = (Rectangle) value;
			memory.write(0, new int[] { rectangle.x, rectangle.y, rectangle.width, rectangle.height }, 0, 4);
			break;
		case KIND_STRING:
			byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
			string = new Memory(bytes.length + 1);
			string.write(0, bytes, 0, bytes.length);
			string.setByte(bytes.length, (byte) 0);
			memory.setPointer(0, string);
			break;
		default:
			memory.setInt(0, value instanceof NEnum ? ((NEnum) value).getValue() : (Integer) value);
		}
		NResult.check(NObjectSetPropertyN(handle, name, kind, memory));
	}
}
