package com.pelnenor.images;

import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Native;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;

/**
 * Stand-in for the maker's core library, which can't be had here: a native image of 8-bit pixels, with Width and
 * Height properties and an info object.
 */
public final class NImage extends NObject {

	static {
		Native.register(NImage.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NImageCreate(int pixelFormat, int width, int height, int stride, HNObjectByReference rhValue);

	private static native int NImageGetInfo(HNObject hImage, HNObjectByReference rhValue);

	private static native int NImageGetPixels(HNObject hImage, PointerByReference rpValue);

	private static native int NImageCopyFromYCbCrData(HNObject hImage, HNObject hY, int yRowStride, int yPixelStride,
			HNObject hCb, int cbRowStride, int cbPixelStride, HNObject hCr, int crRowStride, int crPixelStride);

	private NImage(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NImage create(NPixelFormat pixelFormat, int width, int height, int stride) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NImageCreate(pixelFormat.getValue(), width, height, stride, rhValue));
		return fromHandle(rhValue.getValue(), true, true, NImage.class);
	}

	/**
	 * Fills this RGB image from 4:2:0 YCbCr planes with the given strides.
	 */
	public void copyFromYCbCrData(NBuffer y, int yRowStride, int yPixelStride, NBuffer cb, int cbRowStride, int cbPixelStride,
			NBuffer cr, int crRowStride, int crPixelStride) {
		NResult.check(NImageCopyFromYCbCrData(getHandle(), y.getHandle(), yRowStride, yPixelStride, cb.getHandle(), cbRowStride,
				cbPixelStride, cr.getHandle(), crRowStride, crPixelStride));
	}

	public NImageInfo getInfo() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NImageGetInfo(getHandle(), rhValue));
		return fromHandle(rhValue.getValue(), true, true, NImageInfo.class);
	}

	/**
	 * The pixels of this RGB image, row after row, while the image lives.
	 */
	public ByteBuffer getPixels() {
		PointerByReference rpValue = new PointerByReference();
		NResult.check(NImageGetPixels(getHandle(), rpValue));
		int width = getProperty("Width", Integer.class);
		return rpValue.getValue().getByteBuffer(0, (long) width * getProperty("Height", Integer.class) * 3);
	}
}
