/*
 * Exposes an owner's native list as a Java List: get, size, remove and clear pass the owner's
 * handle (null when there is no owner) to the subclass's native functions and check each result.
 * add and set are not overridden, so AbstractList throws UnsupportedOperationException for them.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.AbstractList;

/**
 * Stand-in for the maker's core library, which can't be had here: a list of native objects that an owner
 * object holds, read and changed through the native functions that a subclass gives.
 */
public abstract class NObjectCollection<E extends NObject> extends AbstractList<E> {

	private final Class<E> elementClass;
	private final NObject owner;

	protected NObjectCollection(Class<E> elementClass, NObject owner) {
		this.elementClass = elementClass;
		this.owner = owner;
	}

	private HNObject getOwnerHandle() {
		return owner == null ? null : owner.getHandle();
	}

	@Override
	public E get(int index) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(getNative(getOwnerHandle(), index, rhValue));
		return NObject.fromHandle(rhValue.getValue(), true, true, elementClass);
	}

	@Override
	public int size() {
		IntByReference rValue = new IntByReference();
		NResult.check(sizeNative(getOwnerHandle(), rValue));
		return rValue.getValue();
	}

	@Override
	public E remove(int index) {
		E value = get(index);
		NResult.check(removeNative(getOwnerHandle(), index));
		return value;
	}

	@Override
	public void clear() {
		NResult.check(clearNative(getOwnerHandle()));
	}

	protected abstract int clearNative(HNObject handle);

	protected abstract int getNative(HNObject handle, int index, HNObjectByReference rhValue);

	protected abstract int getCapacityNative(HNObject handle, IntByReference rValue);

	protected abstract int setCapacityNative(HNObject handle, int value);

	protected abstract int sizeNative(HNObject handle, IntByReference rValue);

	protected abstract int removeNative(HNObject handle, int index);

	protected abstract int removeRangeNative(HNObject handle, int index, int count);

	protected abstract int getAllNative(HNObject handle, NObjectArray<E> values, int valuesLength);

	protected abstract int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);

	protected abstract int setNative(HNObject handle, int index, HNObject hValue);

	protected abstract int addWithOutIndexNative(HNObject handle, HNObject hValue, IntByReference rIndex);

	protected abstract int addNative(HNObject handle, int index, HNObject hValue);

	protected abstract int removeWithOutIndexNative(HNObject handle, HNObject hValue, IntByReference rIndex);

	protected abstract int addCollectionChangedNative(HNObject hObject, HNCallback hCallback);

	protected abstract int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback);

	protected abstract NTypes.TargetTransform getObjectToCollection();
}
