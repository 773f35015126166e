package com.pelnenor.face.verification;

/**
 * Empty abstract base class; it declares no fields or methods.
 */
abstract class NFaceVerificationCamera {
}
