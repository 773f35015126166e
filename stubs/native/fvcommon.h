/*
 * Capture loop, templates and pictures shared by the stand-ins of the maker's native engines
 * libNFaceVerification.so and libNFaceVerificationClient.so, which can't be had here.
 *
 * A template is the face sample reduced to a 16x16 grayscale thumbnail (the mean of each cell).
 * Quality (0-100) is twice the thumbnail's standard deviation; a match score (0-100) is 100 less twice the
 * mean absolute difference of two thumbnails; the liveness score (0-100) is four times the mean absolute
 * difference of the thumbnails of two consecutive frames, so a still picture scores 0.
 */
#ifndef FVCOMMON_H
#define FVCOMMON_H

#include "ncore.h"

/* NFaceVerificationStatus values */
#define FV_NONE 0
#define FV_SUCCESS 1
#define FV_BAD_QUALITY 2
#define FV_MATCH_NOT_FOUND 3
#define FV_CANCELED 4
#define FV_TIMEOUT 5
#define FV_LIVENESS_CHECK_FAILED 6
#define FV_USER_EXISTS 7
#define FV_USER_NOT_FOUND 8
#define FV_DATABASE_FULL 9

#define FV_TEMPLATE_SIZE 256
#define FV_MAX_LISTENERS 16
/* ICAO warnings that the client checks, one bit each: TOO_DARK, TOO_LIGHT */
#define FV_ICAO_WARNINGS 2

typedef int (*FvCameraProc)(const char *name);
typedef int (*FvGetFrameProc)(const char *name, NObj **image);
typedef int (*FvGetCameraNamesProc)(char ***names, int *count);
typedef int (*FvPreviewProc)(NObj *eventInfo, void *param);

/* The layout of an HNCallback: a function and its parameter. */
typedef struct {
	FvPreviewProc proc;
	void *param;
} FvListener;

typedef struct {
	unsigned char qualityThreshold, livenessThreshold;
	int matchingThreshold, livenessMode, livenessBlinkTimeout, manual;
	int icaoCheck, icaoFilter;
	unsigned char icaoThresholds[FV_ICAO_WARNINGS];
	FvCameraProc startCapturing, stopCapturing;
	FvGetFrameProc getFrame;
	FvGetCameraNamesProc getCameraNames;
	char **cameras;
	int cameraCount, current;
	FvListener listeners[FV_MAX_LISTENERS];
	int listenerCount;
	int cancel, finish, mark;
} FvEngine;

/* The functions through which an engine gets the camera procs and its camera list. */
#define FV_CAMERA_PROCS(prefix, e) \
	int prefix##SetStopCapturingProc(FvCameraProc proc) { e.stopCapturing = proc; return N_OK; } \
	int prefix##SetStartCapturingProc(FvCameraProc proc) { e.startCapturing = proc; return N_OK; } \
	int prefix##SetGetFrameProc(FvGetFrameProc proc) { e.getFrame = proc; return N_OK; } \
	int prefix##SetGetCameraNamesProc(FvGetCameraNamesProc proc) { e.getCameraNames = proc; return N_OK; } \
	int prefix##UpdateAndroidCameraList(void) { return fv_update_cameras(&e); }

/* Default settings: quality 50, matching 50, liveness NONE with threshold 50 and a 5000 ms blink timeout,
 * automatic extraction, no ICAO check (filter: all warnings, thresholds 50). */
void fv_defaults(FvEngine *e);
/* Forgets the cameras, procs and listeners. */
void fv_reset(FvEngine *e);
int fv_update_cameras(FvEngine *e);
int fv_set_camera(FvEngine *e, const char *name);
int fv_camera_names(FvEngine *e, char ***names, int *count);
int fv_add_listener(FvEngine *e, const FvListener *listener);
int fv_remove_listener(FvEngine *e, const FvListener *listener);
/* Captures from the current camera until a frame is extracted or the capture ends; status is one of the
 * FV_ values and template is filled on FV_SUCCESS. */
int fv_capture(FvEngine *e, int timeout, unsigned char *template, int *status);
int fv_thumbnail(NObj *image, unsigned char *template);
int fv_quality(const unsigned char *template);
int fv_score(const unsigned char *a, const unsigned char *b);
/* A binary PGM (P5) or PPM (P6) picture to a grayscale or RGB image. */
int fv_decode(const unsigned char *data, size_t size, NObj **image);
/* Template from a picture: FV_SUCCESS or FV_BAD_QUALITY in status. */
int fv_extract(FvEngine *e, const unsigned char *data, size_t size, unsigned char *template, int *status);

#endif
