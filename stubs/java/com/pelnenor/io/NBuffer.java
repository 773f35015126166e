package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Native;

import java.nio.ByteBuffer;

/**
 * Stand-in for the maker's core library, which can't be had here: a native copy of bytes.
 */
public final class NBuffer extends NObject {

	static {
		Native.register(NBuffer.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NBufferCreateN(byte[] data, int size, HNObjectByReference rhValue);

	private static HNObject create(ByteBuffer buffer) {
		byte[] data = new byte[buffer.remaining()];
		buffer.duplicate().get(data);
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NBufferCreateN(data, data.length, rhValue));
		return rhValue.getValue();
	}

	/**
	 * Copies the bytes from the buffer's position to its limit.
	 */
	public NBuffer(ByteBuffer buffer) {
		super(create(buffer), true);
	}

	private NBuffer(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
