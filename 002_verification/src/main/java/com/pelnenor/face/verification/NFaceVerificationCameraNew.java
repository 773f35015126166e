package com.pelnenor.face.verification;

/**
 * Package-private subclass of NFaceVerificationCamera that adds no members.
 */
class NFaceVerificationCameraNew extends NFaceVerificationCamera {
}
