/*
 * Capture loop, templates and pictures shared by the stand-ins of both native engines; see fvcommon.h.
 */
#include "fvcommon.h"

#include <ctype.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

void fv_defaults(FvEngine *e)
{
	e->qualityThreshold = 50;
	e->matchingThreshold = 50;
	e->livenessMode = 0;
	e->livenessThreshold = 50;
	e->livenessBlinkTimeout = 5000;
	e->manual = 0;
	e->icaoCheck = 0;
	e->icaoFilter = (1 << FV_ICAO_WARNINGS) - 1;
	memset(e->icaoThresholds, 50, sizeof(e->icaoThresholds));
}

static void free_names(char **names, int count)
{
	int i;
	for (i = 0; i < count; i++)
		free(names[i]);
	free(names);
}

void fv_reset(FvEngine *e)
{
	free_names(e->cameras, e->cameraCount);
	e->cameras = NULL;
	e->cameraCount = 0;
	e->current = -1;
	e->listenerCount = 0;
	e->startCapturing = e->stopCapturing = NULL;
	e->getFrame = NULL;
	e->getCameraNames = NULL;
}

int fv_update_cameras(FvEngine *e)
{
	char **names = NULL;
	int count = 0, result;
	if (!e->getCameraNames)
		return ncore_error(N_E_INVALID_OPERATION, "the camera procs are not set");
	result = e->getCameraNames(&names, &count);
	if (result < 0)
		return result;
	free_names(e->cameras, e->cameraCount);
	e->cameras = names;
	e->cameraCount = names ? count : 0;
	e->current = e->cameraCount > 0 ? 0 : -1;
	return N_OK;
}

int fv_set_camera(FvEngine *e, const char *name)
{
	int i;
	for (i = 0; name && i < e->cameraCount; i++)
		if (!strcmp(e->cameras[i], name)) {
			e->current = i;
			return N_OK;
		}
	return ncore_error(N_E_ARGUMENT, "unknown camera: %s", name ? name : "(null)");
}

int fv_camera_names(FvEngine *e, char ***names, int *count)
{
	int i;
	*names = malloc(sizeof(char *) * (e->cameraCount ? e->cameraCount : 1));
	for (i = 0; i < e->cameraCount; i++)
		(*names)[i] = strdup(e->cameras[i]);
	*count = e->cameraCount;
	return N_OK;
}

int fv_add_listener(FvEngine *e, const FvListener *listener)
{
	if (!listener || !listener->proc)
		return ncore_error(N_E_ARGUMENT, "callback is null");
	if (e->listenerCount == FV_MAX_LISTENERS)
		return ncore_error(N_E_INVALID_OPERATION, "too many listeners");
	e->listeners[e->listenerCount++] = *listener;
	return N_OK;
}

int fv_remove_listener(FvEngine *e, const FvListener *listener)
{
	int i;
	for (i = 0; listener && i < e->listenerCount; i++)
		if (e->listeners[i].proc == listener->proc && e->listeners[i].param == listener->param) {
			memmove(e->listeners + i, e->listeners + i + 1, sizeof(FvListener) * (--e->listenerCount - i));
			return N_OK;
		}
	return ncore_error(N_E_ARGUMENT, "the listener was not added");
}

int fv_thumbnail(NObj *image, unsigned char *template)
{
	int cy, cx, x, y;
	if (!image || !image->data || (image->format != N_PF_GRAYSCALE_8U && image->format != N_PF_RGB_8U))
		return ncore_error(N_E_ARGUMENT, "not an image");
	if (image->width < 16 || image->height < 16)
		return ncore_error(N_E_ARGUMENT, "the picture is smaller than 16x16");
	for (cy = 0; cy < 16; cy++)
		for (cx = 0; cx < 16; cx++) {
			long sum = 0, count = 0;
			for (y = cy * image->height / 16; y < (cy + 1) * image->height / 16; y++)
				for (x = cx * image->width / 16; x < (cx + 1) * image->width / 16; x++, count++) {
					const unsigned char *p = image->data + (size_t) y * image->stride + (size_t) x * image->format;
					sum += image->format == N_PF_RGB_8U ? (p[0] * 299 + p[1] * 587 + p[2] * 114 + 500) / 1000 : p[0];
				}
			template[cy * 16 + cx] = (unsigned char) ((sum + count / 2) / count);
		}
	return N_OK;
}

static double mean(const unsigned char *t)
{
	double sum = 0;
	int i;
	for (i = 0; i < FV_TEMPLATE_SIZE; i++)
		sum += t[i];
	return sum / FV_TEMPLATE_SIZE;
}

int fv_quality(const unsigned char *template)
{
	double m = mean(template), variance = 0;
	int i;
	for (i = 0; i < FV_TEMPLATE_SIZE; i++)
		variance += (template[i] - m) * (template[i] - m);
	return (int) fmin(100, 2 * sqrt(variance / FV_TEMPLATE_SIZE));
}

static double difference(const unsigned char *a, const unsigned char *b)
{
	double sum = 0;
	int i;
	for (i = 0; i < FV_TEMPLATE_SIZE; i++)
		sum += abs(a[i] - b[i]);
	return sum / FV_TEMPLATE_SIZE;
}

int fv_score(const unsigned char *a, const unsigned char *b)
{
	return (int) fmax(0, 100 - 2 * difference(a, b));
}

/* ICAO compliance from the brightness: TOO_DARK scores dark frames low, TOO_LIGHT bright ones. */
static int icao_passes(FvEngine *e, const unsigned char *template)
{
	double m = mean(template);
	double scores[FV_ICAO_WARNINGS] = { fmin(100, m * 200 / 255), fmin(100, (255 - m) * 200 / 255) };
	int i;
	for (i = 0; e->icaoCheck && i < FV_ICAO_WARNINGS; i++)
		if ((e->icaoFilter & (1 << i)) && scores[i] < e->icaoThresholds[i])
			return 0;
	return 1;
}

int fv_decode(const unsigned char *data, size_t size, NObj **image)
{
	size_t at = 2, i;
	long v[3] = { 0, 0, 0 };
	int n, channels;
	if (!data || size < 2 || data[0] != 'P' || (data[1] != '5' && data[1] != '6'))
		return ncore_error(N_E_ARGUMENT, "not a binary PGM or PPM picture");
	channels = data[1] == '5' ? 1 : 3;
	for (n = 0; n < 3; n++) {
		while (at < size && (isspace(data[at]) || data[at] == '#'))
			if (data[at++] == '#')
				while (at < size && data[at] != '\n')
					at++;
		if (at >= size || !isdigit(data[at]))
			return ncore_error(N_E_ARGUMENT, "bad PGM or PPM header");
		while (at < size && isdigit(data[at]) && v[n] < 100000)
			v[n] = v[n] * 10 + data[at++] - '0';
	}
	at++;
	if (v[0] < 1 || v[0] > 10000 || v[1] < 1 || v[1] > 10000 || v[2] < 1 || v[2] > 255
			|| at > size || size - at < (size_t) (v[0] * v[1] * channels))
		return ncore_error(N_E_ARGUMENT, "bad or truncated PGM or PPM picture");
	*image = ncore_image(channels, v[0], v[1], v[0] * channels);
	for (i = 0; i < (*image)->size; i++)
		(*image)->data[i] = (unsigned char) (data[at + i] * 255 / v[2]);
	return N_OK;
}

int fv_extract(FvEngine *e, const unsigned char *data, size_t size, unsigned char *template, int *status)
{
	NObj *image;
	int result = fv_decode(data, size, &image);
	if (result < 0)
		return result;
	result = fv_thumbnail(image, template);
	ncore_unref(image);
	*status = fv_quality(template) < e->qualityThreshold || !icao_passes(e, template) ? FV_BAD_QUALITY : FV_SUCCESS;
	return result;
}

static long now(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000L + t.tv_nsec / 1000000;
}

static NObj *event_info(FvEngine *e, NObj *image, int status, int score, int extracting, int lastExtraction)
{
	NObj *info = ncore_new("NFaceVerificationEventInfo");
	ncore_ref(image);
	info->child = image;
	info->payload = e;
	ncore_set(info, "Status", NP_INT, status);
	ncore_set(info, "LivenessAction", NP_INT, e->livenessMode == 0 ? 0 : e->livenessMode == 1 ? 1 : 2);
	ncore_set(info, "LivenessScore", NP_BYTE, score);
	ncore_set_rect(info, "BoundingRect", 0, 0, image->width, image->height);
	ncore_set_float(info, "Yaw", 0);
	ncore_set_float(info, "Roll", 0);
	ncore_set_float(info, "Pitch", 0);
	ncore_set_float(info, "LivenessTargetYaw", 0);
	ncore_set(info, "IsExtracting", NP_BOOLEAN, extracting);
	ncore_set(info, "LastExtractionStatus", NP_INT, lastExtraction);
	return info;
}

int fv_capture(FvEngine *e, int timeout, unsigned char *template, int *status)
{
	unsigned char previous[FV_TEMPLATE_SIZE], current[FV_TEMPLATE_SIZE];
	const char *name;
	int result, stopResult, i, first = 1, live = 0, lastExtraction = FV_NONE;
	long start;
	if (e->current < 0 || !e->startCapturing || !e->stopCapturing || !e->getFrame)
		return ncore_error(N_E_INVALID_OPERATION, "no camera to capture from");
	name = e->cameras[e->current];
	e->cancel = e->finish = 0;
	result = e->startCapturing(name);
	if (result < 0)
		return result;
	start = now();
	*status = FV_NONE;
	while (*status == FV_NONE) {
		NObj *image = NULL, *info;
		int frameStatus, score, extracting = !e->manual;
		result = e->getFrame(name, &image);
		if (result >= 0 && !image)
			result = ncore_error(N_E_FAILED, "the camera gave no frame");
		if (result >= 0)
			result = fv_thumbnail(image, current);
		if (result < 0) {
			ncore_unref(image);
			break;
		}
		score = first ? 0 : (int) fmin(100, 4 * difference(previous, current));
		memcpy(previous, current, sizeof(current));
		first = 0;
		live |= score >= e->livenessThreshold;
		frameStatus = fv_quality(current) < e->qualityThreshold || !icao_passes(e, current) ? FV_BAD_QUALITY
				: e->livenessMode == 0 || live ? FV_SUCCESS : FV_NONE;
		info = event_info(e, image, frameStatus, score, extracting, lastExtraction);
		__atomic_store_n(&e->mark, 0, __ATOMIC_SEQ_CST);
		for (i = 0; i < e->listenerCount && result >= 0; i++)
			result = e->listeners[i].proc(info, e->listeners[i].param);
		info->payload = NULL;
		ncore_unref(info);
		ncore_unref(image);
		if (result < 0)
			break;
		if (__atomic_load_n(&e->finish, __ATOMIC_SEQ_CST))
			*status = frameStatus == FV_NONE ? FV_LIVENESS_CHECK_FAILED : frameStatus;
		else if ((extracting || __atomic_load_n(&e->mark, __ATOMIC_SEQ_CST)) && frameStatus != FV_NONE)
			*status = (lastExtraction = frameStatus) == FV_SUCCESS ? FV_SUCCESS : FV_NONE;
		if (*status != FV_NONE)
			break;
		if (__atomic_load_n(&e->cancel, __ATOMIC_SEQ_CST))
			*status = FV_CANCELED;
		else if (e->livenessMode != 0 && !live && now() - start >= e->livenessBlinkTimeout)
			*status = FV_LIVENESS_CHECK_FAILED;
		else if (now() - start >= timeout)
			*status = FV_TIMEOUT;
	}
	if (*status == FV_SUCCESS)
		memcpy(template, current, sizeof(current));
	stopResult = e->stopCapturing(name);
	return result < 0 ? result : stopResult;
}

/* The event info that every preview listener gets; valid while the listener runs. */
int NFaceVerificationEventInfoGetLivenessAction(NObj *info, int *rValue)
{
	return NObjectGetPropertyN(info, "LivenessAction", NP_INT, rValue);
}

int NFaceVerificationEventInfoGetImage(NObj *info, NObj **rhValue)
{
	if (!info || !info->child)
		return ncore_error(N_E_ARGUMENT, "not an event info");
	ncore_ref(info->child);
	*rhValue = info->child;
	return N_OK;
}

static int event_flag(NObj *info, int finish)
{
	FvEngine *e = info ? info->payload : NULL;
	if (!e)
		return ncore_error(N_E_INVALID_OPERATION, "the capture of this event is over");
	__atomic_store_n(finish ? &e->finish : &e->mark, 1, __ATOMIC_SEQ_CST);
	return N_OK;
}

int NFaceVerificationEventInfoFinishCapturing(NObj *info)
{
	return event_flag(info, 1);
}

int NFaceVerificationEventInfoMarkForExtraction(NObj *info)
{
	return event_flag(info, 0);
}
