package com.pelnenor.lang;

/**
 * Stand-in for the maker's core library, which can't be had here: an object whose native resources are
 * released once, by dispose.
 */
public abstract class NAbstractDisposable {

	private boolean disposed;

	protected abstract void dispose(boolean disposing);

	public final void dispose() {
		if (!disposed) {
			disposed = true;
			dispose(true);
		}
	}

	protected final void check() {
		if (disposed) {
			throw new IllegalStateException("The object is disposed");
		}
	}
}
