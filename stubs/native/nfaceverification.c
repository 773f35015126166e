/*
 * Stand-in for the maker's native engine libNFaceVerification.so, which can't be had here. It exports every
 * native method that the Java classes of com.pelnenor.face.verification declare.
 *
 * The database is a text file named by dbName: a first line "NFVDB <password in hex>", then one line a user:
 * "<id in hex> <template in hex> <metadata properties>". At most MAX_USER_COUNT (10) users.
 */
#include "fvcommon.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_USER_COUNT 10

typedef struct {
	char *id;
	unsigned char template[FV_TEMPLATE_SIZE];
	NObj *metadata;
} User;

static FvEngine engine = { .current = -1 };
static int initialized;
static char *dbName, *dbPassword;
static NObj *users[MAX_USER_COUNT];
static int userCount;

#define CHECK_INITIALIZED() if (!initialized) return ncore_error(N_E_INVALID_OPERATION, "NFaceVerification is not initialized")

#define TYPE_OF(function, name) int function(NObj **rhValue) { *rhValue = ncore_named("NType", name); return N_OK; }
TYPE_OF(NFaceVerificationTypeOf, "NFaceVerification")
TYPE_OF(NFaceVerificationUserTypeOf, "NFaceVerificationUser")
TYPE_OF(NFaceVerificationEventInfoTypeOf, "NFaceVerificationEventInfo")
TYPE_OF(NFaceVerificationLivenessActionTypeOf, "NFaceVerificationLivenessAction")
TYPE_OF(NFaceVerificationLivenessModeTypeOf, "NFaceVerificationLivenessMode")
TYPE_OF(NFaceVerificationStatusTypeOf, "NFaceVerificationStatus")
TYPE_OF(NFaceVerificationCapturePreviewCallbackTypeOf, "NFaceVerificationCapturePreviewCallback")

int NFaceVerificationModuleOf(NObj **rhValue)
{
	*rhValue = ncore_named("NModule", "NFaceVerification");
	return N_OK;
}

#define SETTING(name, type, field) \
	int NFaceVerificationGet##name(type *rValue) { *rValue = engine.field; return N_OK; } \
	int NFaceVerificationSet##name(type value) { engine.field = value; return N_OK; }
SETTING(QualityThreshold, unsigned char, qualityThreshold)
SETTING(MatchingThreshold, int, matchingThreshold)
SETTING(LivenessMode, int, livenessMode)
SETTING(LivenessThreshold, unsigned char, livenessThreshold)
SETTING(UseManualExtraction, int, manual)
SETTING(LivenessBlinkTimeout, int, livenessBlinkTimeout)

static void user_destroy(void *payload)
{
	User *user = payload;
	free(user->id);
	ncore_unref(user->metadata);
	free(user);
}

static NObj *user_new(const char *id, const unsigned char *template, NObj *metadata)
{
	NObj *o = ncore_new("NFaceVerificationUser");
	User *user = calloc(1, sizeof(User));
	user->id = strdup(id);
	memcpy(user->template, template, FV_TEMPLATE_SIZE);
	user->metadata = ncore_new("NPropertyBag");
	if (metadata)
		ncore_copy_props(metadata, user->metadata);
	o->payload = user;
	o->destroy = user_destroy;
	return o;
}

static int save(void)
{
	FILE *file = fopen(dbName, "w");
	char *text;
	int i;
	if (!file)
		return ncore_error(N_E_FAILED, "can't write the database %s", dbName);
	text = malloc(2 * strlen(dbPassword) + 2 * FV_TEMPLATE_SIZE + 1);
	ncore_hex(text, (const unsigned char *) dbPassword, strlen(dbPassword));
	fprintf(file, "NFVDB %s\n", text);
	for (i = 0; i < userCount; i++) {
		User *user = users[i]->payload;
		char *metadata = ncore_props_save(user->metadata);
		text = realloc(text, 2 * strlen(user->id) + 2 * FV_TEMPLATE_SIZE + 1);
		ncore_hex(text, (const unsigned char *) user->id, strlen(user->id));
		fprintf(file, "%s ", text);
		ncore_hex(text, user->template, FV_TEMPLATE_SIZE);
		fprintf(file, "%s %s\n", text, metadata);
		free(metadata);
	}
	free(text);
	return fclose(file) ? ncore_error(N_E_FAILED, "can't write the database %s", dbName) : N_OK;
}

static int load(FILE *file)
{
	char *line = NULL, *password, *template;
	size_t capacity = 0;
	ssize_t length;
	int result = N_OK;
	if (getline(&line, &capacity, file) < 6 || strncmp(line, "NFVDB ", 6))
		result = ncore_error(N_E_FAILED, "%s is not a face database", dbName);
	else {
		password = ncore_unhex(line + 6, strcspn(line + 6, "\n"));
		if (strcmp(password, dbPassword))
			result = ncore_error(N_E_ARGUMENT, "wrong password for the database %s", dbName);
		free(password);
	}
	while (result == N_OK && userCount < MAX_USER_COUNT && (length = getline(&line, &capacity, file)) > 0) {
		char *id, *space = strchr(line, ' '), *next = space ? strchr(space + 1, ' ') : NULL;
		NObj *user;
		if (!next || next - space - 1 != 2 * FV_TEMPLATE_SIZE)
			continue;
		id = ncore_unhex(line, space - line);
		template = ncore_unhex(space + 1, next - space - 1);
		user = users[userCount++] = user_new(id, (unsigned char *) template, NULL);
		ncore_props_load(((User *) user->payload)->metadata, next + 1);
		free(id);
		free(template);
	}
	free(line);
	return result;
}

static void clear_users(void)
{
	while (userCount > 0)
		ncore_unref(users[--userCount]);
}

int NFaceVerificationInitializeN(const char *name, const char *password)
{
	FILE *file;
	int result = N_OK;
	if (initialized)
		return ncore_error(N_E_INVALID_OPERATION, "NFaceVerification is already initialized");
	if (!name || !password)
		return ncore_error(N_E_ARGUMENT, "dbName and password are required");
	dbName = strdup(name);
	dbPassword = strdup(password);
	fv_defaults(&engine);
	file = fopen(dbName, "r");
	if (file) {
		result = load(file);
		fclose(file);
	} else
		result = save();
	if (result < 0) {
		clear_users();
		free(dbName);
		free(dbPassword);
		return result;
	}
	initialized = 1;
	return N_OK;
}

int NFaceVerificationUninitialize(void)
{
	CHECK_INITIALIZED();
	initialized = 0;
	clear_users();
	fv_reset(&engine);
	free(dbName);
	free(dbPassword);
	return N_OK;
}

static int index_of(const char *id)
{
	int i;
	for (i = 0; id && i < userCount; i++)
		if (!strcmp(((User *) users[i]->payload)->id, id))
			return i;
	return -1;
}

int NFaceVerificationGetUserCount(int *rValue)
{
	CHECK_INITIALIZED();
	*rValue = userCount;
	return N_OK;
}

int NFaceVerificationGetUser(int index, NObj **rhValue)
{
	CHECK_INITIALIZED();
	if (index < 0 || index >= userCount)
		return ncore_error(N_E_ARGUMENT, "user index %d is out of range", index);
	ncore_ref(users[index]);
	*rhValue = users[index];
	return N_OK;
}

int NFaceVerificationRemoveUserAt(int index)
{
	CHECK_INITIALIZED();
	if (index < 0 || index >= userCount)
		return ncore_error(N_E_ARGUMENT, "user index %d is out of range", index);
	ncore_unref(users[index]);
	memmove(users + index, users + index + 1, sizeof(NObj *) * (--userCount - index));
	return save();
}

int NFaceVerificationClearUsers(void)
{
	CHECK_INITIALIZED();
	clear_users();
	return save();
}

int NFaceVerificationGetUserIndexByIdN(const char *id, int *rValue)
{
	CHECK_INITIALIZED();
	*rValue = index_of(id);
	return N_OK;
}

int NFaceVerificationGetUserByIdN(const char *id, NObj **rhValue)
{
	int index;
	CHECK_INITIALIZED();
	index = index_of(id);
	*rhValue = index < 0 ? NULL : users[index];
	ncore_ref(*rhValue);
	return N_OK;
}

int NFaceVerificationUserGetId(NObj *user, char **rValue)
{
	if (!user || !user->payload)
		return ncore_error(N_E_ARGUMENT, "not a user");
	*rValue = strdup(((User *) user->payload)->id);
	return N_OK;
}

int NFaceVerificationUserGetMetadata(NObj *user, NObj **rhValue)
{
	if (!user || !user->payload)
		return ncore_error(N_E_ARGUMENT, "not a user");
	*rhValue = ((User *) user->payload)->metadata;
	ncore_ref(*rhValue);
	return N_OK;
}

int NFaceVerificationGetCameraN(char **rValue)
{
	*rValue = engine.current < 0 ? NULL : strdup(engine.cameras[engine.current]);
	return N_OK;
}

int NFaceVerificationSetCameraN(const char *name)
{
	return fv_set_camera(&engine, name);
}

int NFaceVerificationGetAvailableCameraNamesN(char ***rarValues, int *rValueCount)
{
	return fv_camera_names(&engine, rarValues, rValueCount);
}

/* USER_EXISTS, DATABASE_FULL or 0 when id may be enrolled. */
static int enroll_status(const char *id)
{
	return index_of(id) >= 0 ? FV_USER_EXISTS : userCount >= MAX_USER_COUNT ? FV_DATABASE_FULL : FV_NONE;
}

static int add_user(const char *id, const unsigned char *template, NObj *metadata)
{
	users[userCount++] = user_new(id, template, metadata);
	return save();
}

int NFaceVerificationEnrollN(const char *id, int timeout, NObj *metadata, int *rStatus)
{
	unsigned char template[FV_TEMPLATE_SIZE];
	int result;
	CHECK_INITIALIZED();
	if (!id)
		return ncore_error(N_E_ARGUMENT, "id is null");
	if ((*rStatus = enroll_status(id)) != FV_NONE)
		return N_OK;
	result = fv_capture(&engine, timeout, template, rStatus);
	if (result < 0 || *rStatus != FV_SUCCESS)
		return result;
	if ((*rStatus = enroll_status(id)) != FV_NONE)
		return N_OK;
	*rStatus = FV_SUCCESS;
	return add_user(id, template, metadata);
}

int NFaceVerificationEnrollFromMemoryN(const char *id, NObj *metadata, NObj *buffer, int *rStatus)
{
	unsigned char template[FV_TEMPLATE_SIZE];
	int result;
	CHECK_INITIALIZED();
	if (!id || !buffer)
		return ncore_error(N_E_ARGUMENT, "id or buffer is null");
	if ((*rStatus = enroll_status(id)) != FV_NONE)
		return N_OK;
	result = fv_extract(&engine, buffer->data, buffer->size, template, rStatus);
	if (result < 0 || *rStatus != FV_SUCCESS)
		return result;
	return add_user(id, template, metadata);
}

int NFaceVerificationVerifyN(const char *id, int timeout, int *rStatus)
{
	unsigned char enrolled[FV_TEMPLATE_SIZE], template[FV_TEMPLATE_SIZE];
	int index, result;
	CHECK_INITIALIZED();
	index = index_of(id);
	if (index < 0) {
		*rStatus = FV_USER_NOT_FOUND;
		return N_OK;
	}
	memcpy(enrolled, ((User *) users[index]->payload)->template, FV_TEMPLATE_SIZE);
	result = fv_capture(&engine, timeout, template, rStatus);
	if (result >= 0 && *rStatus == FV_SUCCESS && fv_score(enrolled, template) < engine.matchingThreshold)
		*rStatus = FV_MATCH_NOT_FOUND;
	return result;
}

int NFaceVerificationCancel(void)
{
	__atomic_store_n(&engine.cancel, 1, __ATOMIC_SEQ_CST);
	return N_OK;
}

int NFaceVerificationAddCapturePreview(const FvListener *hCallback)
{
	return fv_add_listener(&engine, hCallback);
}

int NFaceVerificationRemoveCapturePreview(const FvListener *hCallback)
{
	return fv_remove_listener(&engine, hCallback);
}

FV_CAMERA_PROCS(NFaceVerification, engine)
