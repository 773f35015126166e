/*
 * Stand-in for the maker's native engine libNFaceVerificationClient.so, which can't be had here. It exports every
 * native method that NFaceVerificationClient and NOperationResult declare; those that no Java method calls fail.
 *
 * Templates are a four-byte tag ("FV01" FV, "NT01" N, "OF01" old FV, "MC01" MOC, "LM01" legacy MOC) and the
 * 256-byte thumbnail of fvcommon.h. A start operation returns a request: "FVRQ", the operation, its status, an
 * 8-byte count and the template made, if any. finishOperation accepts only the key that the server stand-in
 * computes from the last request: its 64-bit FNV-1a digest, big-endian.
 */
#include "fvcommon.h"

#include <stdlib.h>
#include <string.h>

#define TAG_SIZE 4
#define TEMPLATE_BYTES (TAG_SIZE + FV_TEMPLATE_SIZE)
#define REQUEST_HEADER 14
#define KEY_SIZE 8

static const char FV_TAG[] = "FV01", N_TAG[] = "NT01", OLD_FV_TAG[] = "OF01", MOC_TAG[] = "MC01", LEGACY_MOC_TAG[] = "LM01";

enum { CREATE_TEMPLATE = 1, CREATE_TEMPLATE_FOR_LEGACY_MOC, REEXTRACT_TEMPLATE, REEXTRACT_TEMPLATE_FROM_IMAGE, IMPORT_N_TEMPLATE,
	IMPORT_OLD_FV_TEMPLATE, IMPORT_IMAGE, CHECK_LIVENESS };

static FvEngine engine = { .current = -1 };
static int initialized, logging;
static struct {
	int timeout, useSeparateBlink, usePassiveLiveness, disallowMultipleFaces, enrollToMMAbis;
	unsigned char passiveSensitivity, passiveQuality;
	float blinkThreshold, blinkHysteresis, blinkOcclusion;
	char *customActions, *subjectId;
} settings;
static unsigned char *request;
static int requestLength;
static unsigned long long requestCount;

#define CHECK_INITIALIZED() if (!initialized) return ncore_error(N_E_INVALID_OPERATION, "NFaceVerificationClient is not initialized")

/* Defaults: a 10000 ms capture timeout, passive thresholds 50, blink threshold 0.5, hysteresis 0.1, occlusion 0.3. */
int NFaceVerificationClientInitialize(int applicationId)
{
	if (initialized)
		return ncore_error(N_E_INVALID_OPERATION, "NFaceVerificationClient is already initialized");
	fv_defaults(&engine);
	free(settings.customActions);
	free(settings.subjectId);
	memset(&settings, 0, sizeof(settings));
	settings.timeout = 10000;
	settings.passiveSensitivity = settings.passiveQuality = 50;
	settings.blinkThreshold = 0.5f;
	settings.blinkHysteresis = 0.1f;
	settings.blinkOcclusion = 0.3f;
	settings.customActions = strdup("");
	settings.subjectId = strdup("");
	initialized = 1;
	return N_OK;
}

int NFaceVerificationClientUninitialize(void)
{
	CHECK_INITIALIZED();
	initialized = 0;
	fv_reset(&engine);
	free(request);
	request = NULL;
	return N_OK;
}

void NFaceVerificationClientSetEnableLogging(int enable)
{
	logging = enable;
}

int NFaceVerificationClientGetEnableLogging(void)
{
	return logging;
}

int NFaceVerificationClientGetNativeRevision(int *rValue)
{
	*rValue = 1;
	return N_OK;
}

static int string_out(const char *value, char **rPointer, int *rLength)
{
	*rPointer = strdup(value);
	*rLength = strlen(value);
	return N_OK;
}

static int string_in(const char *value, char **field)
{
	if (!value)
		return ncore_error(N_E_ARGUMENT, "value is null");
	free(*field);
	*field = strdup(value);
	return N_OK;
}

int NFaceVerificationClientGetNativeRevisionString(char **rPointer, int *rLength)
{
	return string_out("1 (stand-in)", rPointer, rLength);
}

#define SETTING(name, type, field) \
	int NFaceVerificationClientGet##name(type *rValue) { *rValue = field; return N_OK; } \
	int NFaceVerificationClientSet##name(type value) { field = value; return N_OK; }
SETTING(CheckIcaoCompliance, int, engine.icaoCheck)
SETTING(UseManualCapturing, int, engine.manual)
SETTING(Timeout, int, settings.timeout)
SETTING(QualityThreshold, unsigned char, engine.qualityThreshold)
SETTING(MatchingThreshold, int, engine.matchingThreshold)
SETTING(LivenessThreshold, unsigned char, engine.livenessThreshold)
SETTING(PassiveLivenessSensitivityThreshold, unsigned char, settings.passiveSensitivity)
SETTING(PassiveLivenessQualityThreshold, unsigned char, settings.passiveQuality)
SETTING(LivenessMode, int, engine.livenessMode)
SETTING(LivenessBlinkTimeout, int, engine.livenessBlinkTimeout)
SETTING(LivenessUseSeparateBlink, int, settings.useSeparateBlink)
SETTING(LivenessSeparateBlinkThreshold, float, settings.blinkThreshold)
SETTING(LivenessSeparateBlinkHysteresis, float, settings.blinkHysteresis)
SETTING(LivenessSeparateBlinkOcclusion, float, settings.blinkOcclusion)
SETTING(LivenessUsePassiveLiveness, int, settings.usePassiveLiveness)
SETTING(IcaoWarningFilter, int, engine.icaoFilter)
SETTING(DisallowMultipleFaces, int, settings.disallowMultipleFaces)
SETTING(EnrollToMMAbis, int, settings.enrollToMMAbis)

int NFaceVerificationClientGetLivenessCustomActionSequence(char **rPointer, int *rLength)
{
	return string_out(settings.customActions, rPointer, rLength);
}

int NFaceVerificationClientSetLivenessCustomActionSequence(const char *value, int length)
{
	return string_in(value, &settings.customActions);
}

int NFaceVerificationClientGetCurrentMMAbisSubjectId(char **rPointer, int *rLength)
{
	return string_out(settings.subjectId, rPointer, rLength);
}

int NFaceVerificationClientSetCurrentMMAbisSubjectId(const char *value, int length)
{
	return string_in(value, &settings.subjectId);
}

/* The index of a warning's bit. */
static int warning_index(int warning)
{
	int i;
	for (i = 0; i < FV_ICAO_WARNINGS; i++)
		if (warning == 1 << i)
			return i;
	return ncore_error(N_E_ARGUMENT, "unknown ICAO warning %d", warning);
}

int NFaceVerificationClientGetIcaoWarningThreshold(int warning, unsigned char *rValue)
{
	int i = warning_index(warning);
	if (i >= 0)
		*rValue = engine.icaoThresholds[i];
	return i < 0 ? i : N_OK;
}

int NFaceVerificationClientSetIcaoWarningThreshold(int warning, unsigned char value)
{
	int i = warning_index(warning);
	if (i >= 0)
		engine.icaoThresholds[i] = value;
	return i < 0 ? i : N_OK;
}

static unsigned long long digest(const unsigned char *data, int length)
{
	unsigned long long hash = 14695981039346656037ULL;
	int i;
	for (i = 0; i < length; i++)
		hash = (hash ^ data[i]) * 1099511628211ULL;
	return hash;
}

static int template_in(const unsigned char *data, int length, const char *tag, unsigned char *thumbnail)
{
	if (!data || length != TEMPLATE_BYTES || memcmp(data, tag, TAG_SIZE))
		return ncore_error(N_E_ARGUMENT, "not a %s template", tag);
	memcpy(thumbnail, data + TAG_SIZE, FV_TEMPLATE_SIZE);
	return N_OK;
}

static void template_out(const char *tag, const unsigned char *thumbnail, unsigned char *to)
{
	memcpy(to, tag, TAG_SIZE);
	memcpy(to + TAG_SIZE, thumbnail, FV_TEMPLATE_SIZE);
}

/* Keeps the request of an operation that ended with status and hands the caller a copy. */
static int make_request(int result, int operation, int status, const char *tag, const unsigned char *thumbnail,
		unsigned char **rPointer, int *rLength)
{
	int i;
	if (result < 0)
		return result;
	free(request);
	requestLength = REQUEST_HEADER + (status == FV_SUCCESS && tag ? TEMPLATE_BYTES : 0);
	request = malloc(requestLength);
	memcpy(request, "FVRQ", 4);
	request[4] = (unsigned char) operation;
	request[5] = (unsigned char) status;
	for (i = 0, requestCount++; i < 8; i++)
		request[6 + i] = (unsigned char) (requestCount >> (56 - 8 * i));
	if (requestLength > REQUEST_HEADER)
		template_out(tag, thumbnail, request + REQUEST_HEADER);
	*rPointer = malloc(requestLength);
	memcpy(*rPointer, request, requestLength);
	*rLength = requestLength;
	return N_OK;
}

static int capture_operation(int operation, const char *tag, unsigned char **rPointer, int *rLength)
{
	unsigned char thumbnail[FV_TEMPLATE_SIZE];
	int status = FV_NONE, result;
	CHECK_INITIALIZED();
	result = fv_capture(&engine, settings.timeout, thumbnail, &status);
	return make_request(result, operation, status, tag, thumbnail, rPointer, rLength);
}

int NFaceVerificationClientStartCreateTemplate(unsigned char **rPointer, int *rLength)
{
	return capture_operation(CREATE_TEMPLATE, FV_TAG, rPointer, rLength);
}

int NFaceVerificationClientStartCreateTemplateForLegacyMoc(unsigned char **rPointer, int *rLength)
{
	return capture_operation(CREATE_TEMPLATE_FOR_LEGACY_MOC, LEGACY_MOC_TAG, rPointer, rLength);
}

int NFaceVerificationClientStartCheckLiveness(unsigned char **rPointer, int *rLength)
{
	return capture_operation(CHECK_LIVENESS, NULL, rPointer, rLength);
}

/* Converts a template of one kind into an FV template. */
static int convert_operation(int operation, const unsigned char *data, int length, const char *tag, unsigned char **rPointer, int *rLength)
{
	unsigned char thumbnail[FV_TEMPLATE_SIZE];
	CHECK_INITIALIZED();
	return make_request(template_in(data, length, tag, thumbnail), operation, FV_SUCCESS, FV_TAG, thumbnail, rPointer, rLength);
}

int NFaceVerificationClientStartReextractTemplate(const unsigned char *fvTemplate, int length, unsigned char **rPointer, int *rLength)
{
	return convert_operation(REEXTRACT_TEMPLATE, fvTemplate, length, FV_TAG, rPointer, rLength);
}

int NFaceVerificationClientStartImportNTemplate(const unsigned char *nTemplate, int length, unsigned char **rPointer, int *rLength)
{
	return convert_operation(IMPORT_N_TEMPLATE, nTemplate, length, N_TAG, rPointer, rLength);
}

int NFaceVerificationClientStartImportOldFVTemplate(const unsigned char *oldTemplate, int length, unsigned char **rPointer, int *rLength)
{
	return convert_operation(IMPORT_OLD_FV_TEMPLATE, oldTemplate, length, OLD_FV_TAG, rPointer, rLength);
}

int NFaceVerificationClientStartImportImage(const unsigned char *image, int length, unsigned char **rPointer, int *rLength)
{
	unsigned char thumbnail[FV_TEMPLATE_SIZE];
	int status = FV_NONE, result;
	CHECK_INITIALIZED();
	result = fv_extract(&engine, image, length, thumbnail, &status);
	return make_request(result, IMPORT_IMAGE, status, FV_TAG, thumbnail, rPointer, rLength);
}

/* A new template from the picture that fvTemplate was made from. */
int NFaceVerificationClientStartReextractTemplateFromImage(const unsigned char *image, int imageLength, const unsigned char *fvTemplate,
		int fvTemplateLength, unsigned char **rPointer, int *rLength)
{
	unsigned char thumbnail[FV_TEMPLATE_SIZE];
	int status = FV_NONE, result;
	CHECK_INITIALIZED();
	result = template_in(fvTemplate, fvTemplateLength, FV_TAG, thumbnail);
	if (result >= 0)
		result = fv_extract(&engine, image, imageLength, thumbnail, &status);
	return make_request(result, REEXTRACT_TEMPLATE_FROM_IMAGE, status, FV_TAG, thumbnail, rPointer, rLength);
}

static void free_template(void *template)
{
	free(template);
}

static NObj *operation_result(int status, const unsigned char *template)
{
	NObj *result = ncore_new("NOperationResult");
	ncore_set(result, "Status", NP_INT, status);
	if (template) {
		result->payload = malloc(TEMPLATE_BYTES);
		memcpy(result->payload, template, TEMPLATE_BYTES);
		result->destroy = free_template;
	}
	return result;
}

int NFaceVerificationClientFinishOperation(const unsigned char *serverKey, int length, NObj **rhValue)
{
	unsigned long long hash;
	int i;
	CHECK_INITIALIZED();
	if (!request)
		return ncore_error(N_E_INVALID_OPERATION, "no operation was started");
	hash = digest(request, requestLength);
	for (i = 0; i < KEY_SIZE; i++)
		if (!serverKey || length != KEY_SIZE || serverKey[i] != (unsigned char) (hash >> (56 - 8 * i)))
			return ncore_error(N_E_ARGUMENT, "the server key does not match the last request");
	*rhValue = operation_result(request[5], requestLength > REQUEST_HEADER ? request + REQUEST_HEADER : NULL);
	free(request);
	request = NULL;
	return N_OK;
}

int NOperationResultGetTemplate(NObj *result, unsigned char **rPointer, int *rLength)
{
	if (!result)
		return ncore_error(N_E_ARGUMENT, "result is null");
	*rPointer = NULL;
	*rLength = result->payload ? TEMPLATE_BYTES : 0;
	if (result->payload) {
		*rPointer = malloc(TEMPLATE_BYTES);
		memcpy(*rPointer, result->payload, TEMPLATE_BYTES);
	}
	return N_OK;
}

int NFaceVerificationClientFVTemplateToMOCTemplate(const unsigned char *fvTemplate, int length, unsigned char **rPointer, int *rLength)
{
	unsigned char thumbnail[FV_TEMPLATE_SIZE];
	int result = template_in(fvTemplate, length, FV_TAG, thumbnail);
	if (result < 0)
		return result;
	*rPointer = malloc(TEMPLATE_BYTES);
	template_out(MOC_TAG, thumbnail, *rPointer);
	*rLength = TEMPLATE_BYTES;
	return N_OK;
}

int NFaceVerificationClientVerify(const unsigned char *fvTemplate, int length, NObj **rhValue)
{
	unsigned char enrolled[FV_TEMPLATE_SIZE], captured[FV_TEMPLATE_SIZE];
	int status = FV_NONE, result;
	CHECK_INITIALIZED();
	result = template_in(fvTemplate, length, FV_TAG, enrolled);
	if (result >= 0)
		result = fv_capture(&engine, settings.timeout, captured, &status);
	if (result < 0)
		return result;
	if (status == FV_SUCCESS && fv_score(enrolled, captured) < engine.matchingThreshold)
		status = FV_MATCH_NOT_FOUND;
	*rhValue = operation_result(status, NULL);
	return N_OK;
}

int NFaceVerificationClientVerifyAgainstNTemplate(const unsigned char *fvTemplate, int fvLength, const unsigned char *nTemplate,
		int nLength, NObj **rhValue)
{
	unsigned char fv[FV_TEMPLATE_SIZE], n[FV_TEMPLATE_SIZE];
	int result = template_in(fvTemplate, fvLength, FV_TAG, fv);
	if (result >= 0)
		result = template_in(nTemplate, nLength, N_TAG, n);
	if (result < 0)
		return result;
	*rhValue = operation_result(fv_score(fv, n) >= engine.matchingThreshold ? FV_SUCCESS : FV_MATCH_NOT_FOUND, NULL);
	return N_OK;
}

/* Without a server, the operations that would end here at once can't be had: the Start operations serve. */
#define SERVERLESS(function, ...) int function(__VA_ARGS__) \
	{ return ncore_error(N_E_INVALID_OPERATION, #function " needs a server: use its Start operation and finishOperation"); }
SERVERLESS(NFaceVerificationClientImportNTemplate, const void *t, int l, NObj **r)
SERVERLESS(NFaceVerificationClientImportOldFVTemplate, const void *t, int l, NObj **r)
SERVERLESS(NFaceVerificationClientImportImage, const void *t, int l, NObj **r)
SERVERLESS(NFaceVerificationClientCreateTemplateForLegacyMoc, NObj **r)
SERVERLESS(NFaceVerificationClientReextractTemplate, const void *t, int l, NObj **r)
SERVERLESS(NFaceVerificationClientReextractTemplateFromImage, const void *i, int il, const void *t, int l, NObj **r)
SERVERLESS(NFaceVerificationClientCreateTemplate, NObj **r)
SERVERLESS(NFaceVerificationClientCheckLiveness, NObj **r)

int NFaceVerificationClientGetCurrentCamera(char **rPointer, int *rLength)
{
	if (engine.current < 0)
		return ncore_error(N_E_INVALID_OPERATION, "no camera");
	return string_out(engine.cameras[engine.current], rPointer, rLength);
}

int NFaceVerificationClientSetCurrentCamera(const char *name, int length)
{
	return fv_set_camera(&engine, name);
}

int NFaceVerificationClientGetAvailableCameraCount(int *rCount)
{
	*rCount = engine.cameraCount;
	return N_OK;
}

int NFaceVerificationClientGetAvailableCamera(int index, char **rPointer, int *rLength)
{
	if (index < 0 || index >= engine.cameraCount)
		return ncore_error(N_E_ARGUMENT, "camera index %d is out of range", index);
	return string_out(engine.cameras[index], rPointer, rLength);
}

/* Video formats are the camera controller's, in Java. */
#define JAVA_ONLY(function, ...) int function(__VA_ARGS__) \
	{ return ncore_error(N_E_INVALID_OPERATION, "video formats are kept by the Java camera controller"); }
JAVA_ONLY(NFaceVerificationClientSetCurrentVideoFormatByValues, int w, int h, int b, int n, int d)
JAVA_ONLY(NFaceVerificationClientGetCurrentVideoFormat, NObj **r)
JAVA_ONLY(NFaceVerificationClientGetAvailableVideoFormats, void **p, int *c)

int NFaceVerificationClientCancel(void)
{
	__atomic_store_n(&engine.cancel, 1, __ATOMIC_SEQ_CST);
	return N_OK;
}

int NFaceVerificationClientForce(void)
{
	__atomic_store_n(&engine.finish, 1, __ATOMIC_SEQ_CST);
	return N_OK;
}

int NFaceVerificationClientSetCapturePreviewCallback(FvPreviewProc proc, void *param)
{
	engine.listeners[0].proc = proc;
	engine.listeners[0].param = param;
	engine.listenerCount = proc ? 1 : 0;
	return N_OK;
}

FV_CAMERA_PROCS(NFaceVerificationClient, engine)
