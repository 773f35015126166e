package com.pelnenor.face.verification.client.internal;

/**
 * A boolean (a C int) that native code writes.
 */
public class BooleanByReference extends com.pelnenor.jna.ptr.BooleanByReference {
}
