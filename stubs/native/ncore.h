/*
 * Stand-in for the maker's native core library (libNCore.so), which can't be had here: reference-counted
 * objects with a type, named typed properties on any object, property bags, buffers, images, type and module
 * objects and the last error message. The Java classes in stubs/java and both engine stand-ins share it.
 */
#ifndef NCORE_H
#define NCORE_H

#include <stddef.h>

/* Results: 0 on success, a negative code on failure (NResult.check turns them into exceptions). */
#define N_OK 0
#define N_E_FAILED (-1)
#define N_E_ARGUMENT (-2)
#define N_E_INVALID_OPERATION (-3)

/* Property kinds, as the Java NObject names them. */
#define NP_INT 0
#define NP_FLOAT 1
#define NP_BYTE 2
#define NP_BOOLEAN 3
#define NP_RECT 4
#define NP_STRING 5

/* Pixel formats: the value is the number of 8-bit channels. */
#define N_PF_GRAYSCALE_8U 1
#define N_PF_RGB_8U 3

typedef struct NProp {
	char *name;
	int kind;
	int i[4]; /* int, byte, boolean and rectangle (x, y, width, height) */
	float f;
	char *s;
	struct NProp *next;
} NProp;

typedef struct NObj NObj;
struct NObj {
	int refs;
	const char *type;
	NProp *props;
	unsigned char *data; /* a buffer's bytes or an image's pixels */
	size_t size;
	int width, height, stride, format; /* images */
	NObj *child; /* an image's info, an event's image */
	void *payload; /* an engine's own data, released by destroy */
	void (*destroy)(void *payload);
};

NObj *ncore_new(const char *type);
void ncore_ref(NObj *o);
void ncore_unref(NObj *o);
/* Sets the last error message and returns code. */
int ncore_error(int code, const char *format, ...);
void ncore_set(NObj *o, const char *name, int kind, int value);
void ncore_set_float(NObj *o, const char *name, float value);
void ncore_set_rect(NObj *o, const char *name, int x, int y, int width, int height);
void ncore_copy_props(NObj *from, NObj *to);
/* One line of text ("k<hex name>=<value> ..."), malloc'd, and back. */
char *ncore_props_save(NObj *o);
void ncore_props_load(NObj *o, const char *text);
/* Lower-case hex of length bytes, NUL-terminated, and back (malloc'd, NUL-terminated). */
void ncore_hex(char *to, const unsigned char *from, size_t length);
char *ncore_unhex(const char *from, size_t length);
NObj *ncore_image(int format, int width, int height, int stride);
/* A type or module object named name, with a Name property; the caller owns the reference. */
NObj *ncore_named(const char *type, const char *name);

int NObjectGetPropertyN(NObj *o, const char *name, int kind, void *value);
int NObjectRef(NObj *o);
int NObjectUnref(NObj *o);

#endif
