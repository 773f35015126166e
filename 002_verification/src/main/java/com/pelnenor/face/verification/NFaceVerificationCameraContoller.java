package com.pelnenor.face.verification;

/**
 * Package-private class with no fields or methods.
 */
class NFaceVerificationCameraContoller {
}
