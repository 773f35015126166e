package com.pelnenor.face.verification;

/**
 * Public subclass of NFaceVerificationCamera that adds no members.
 */
public class NFaceVerificationCameraOld extends NFaceVerificationCamera {
}
