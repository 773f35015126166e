/*
 * Stand-in for the maker's native core library (libNCore.so); see ncore.h.
 */
#include "ncore.h"

#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static __thread char last_error[512];
static pthread_mutex_t named_lock = PTHREAD_MUTEX_INITIALIZER;
static NObj *named[64];
static int named_count;

int ncore_error(int code, const char *format, ...)
{
	va_list args;
	va_start(args, format);
	vsnprintf(last_error, sizeof(last_error), format, args);
	va_end(args);
	return code;
}

const char *NErrorGetLast(void)
{
	return last_error;
}

NObj *ncore_new(const char *type)
{
	NObj *o = calloc(1, sizeof(NObj));
	o->refs = 1;
	o->type = type;
	return o;
}

void ncore_ref(NObj *o)
{
	if (o)
		__atomic_add_fetch(&o->refs, 1, __ATOMIC_SEQ_CST);
}

void ncore_unref(NObj *o)
{
	if (!o || __atomic_sub_fetch(&o->refs, 1, __ATOMIC_SEQ_CST) > 0)
		return;
	while (o->props) {
		NProp *p = o->props;
		o->props = p->next;
		free(p->name);
		free(p->s);
		free(p);
	}
	if (o->destroy)
		o->destroy(o->payload);
	ncore_unref(o->child);
	free(o->data);
	free(o);
}

int NObjectRef(NObj *o)
{
	if (!o)
		return ncore_error(N_E_ARGUMENT, "object is null");
	ncore_ref(o);
	return N_OK;
}

int NObjectUnref(NObj *o)
{
	ncore_unref(o);
	return N_OK;
}

static NProp *find(NObj *o, const char *name, int create)
{
	NProp *p;
	for (p = o->props; p; p = p->next)
		if (!strcmp(p->name, name))
			return p;
	if (!create)
		return NULL;
	p = calloc(1, sizeof(NProp));
	p->name = strdup(name);
	p->next = o->props;
	o->props = p;
	return p;
}

void ncore_set(NObj *o, const char *name, int kind, int value)
{
	NProp *p = find(o, name, 1);
	p->kind = kind;
	p->i[0] = value;
}

void ncore_set_float(NObj *o, const char *name, float value)
{
	NProp *p = find(o, name, 1);
	p->kind = NP_FLOAT;
	p->f = value;
}

void ncore_set_rect(NObj *o, const char *name, int x, int y, int width, int height)
{
	NProp *p = find(o, name, 1);
	p->kind = NP_RECT;
	p->i[0] = x;
	p->i[1] = y;
	p->i[2] = width;
	p->i[3] = height;
}

static void set_prop(NObj *o, const NProp *from)
{
	NProp *p = find(o, from->name, 1);
	free(p->s);
	p->kind = from->kind;
	memcpy(p->i, from->i, sizeof(p->i));
	p->f = from->f;
	p->s = from->s ? strdup(from->s) : NULL;
}

void ncore_copy_props(NObj *from, NObj *to)
{
	NProp *p;
	for (p = from->props; p; p = p->next)
		set_prop(to, p);
}

/* value points to an int (int, enum, boolean), a float, a byte, four ints or a char * (string). */
int NObjectGetPropertyN(NObj *o, const char *name, int kind, void *value)
{
	NProp *p;
	if (!o || !name || !value)
		return ncore_error(N_E_ARGUMENT, "object, name or value is null");
	p = find(o, name, 0);
	if (!p)
		return ncore_error(N_E_ARGUMENT, "%s has no property %s", o->type, name);
	if (p->kind != kind)
		return ncore_error(N_E_ARGUMENT, "property %s has another type", name);
	switch (kind) {
	case NP_FLOAT:
		*(float *) value = p->f;
		break;
	case NP_BYTE:
		*(unsigned char *) value = (unsigned char) p->i[0];
		break;
	case NP_RECT:
		memcpy(value, p->i, sizeof(p->i));
		break;
	case NP_STRING:
		*(char **) value = p->s ? strdup(p->s) : NULL;
		break;
	default:
		*(int *) value = p->i[0];
	}
	return N_OK;
}

int NObjectSetPropertyN(NObj *o, const char *name, int kind, const void *value)
{
	NProp p = { (char *) name, kind, { 0 }, 0, NULL, NULL };
	if (!o || !name || !value)
		return ncore_error(N_E_ARGUMENT, "object, name or value is null");
	switch (kind) {
	case NP_FLOAT:
		p.f = *(const float *) value;
		break;
	case NP_BYTE:
		p.i[0] = *(const unsigned char *) value;
		break;
	case NP_RECT:
		memcpy(p.i, value, sizeof(p.i));
		break;
	case NP_STRING:
		p.s = *(char *const *) value;
		break;
	default:
		p.i[0] = *(const int *) value;
	}
	set_prop(o, &p);
	return N_OK;
}

void ncore_hex(char *to, const unsigned char *from, size_t length)
{
	size_t i;
	*to = '\0';
	for (i = 0; i < length; i++)
		sprintf(to + 2 * i, "%02x", from[i]);
}

char *ncore_unhex(const char *from, size_t length)
{
	char *to = calloc(length / 2 + 1, 1);
	size_t i;
	unsigned int c;
	for (i = 0; i + 1 < length && sscanf(from + i, "%2x", &c) == 1; i += 2)
		to[i / 2] = (char) c;
	return to;
}

char *ncore_props_save(NObj *o)
{
	size_t length = 1;
	NProp *p;
	char *text, *at;
	for (p = o->props; p; p = p->next)
		length += 2 * strlen(p->name) + (p->s ? 2 * strlen(p->s) : 0) + 64;
	at = text = calloc(length, 1);
	for (p = o->props; p; p = p->next) {
		at += sprintf(at, "%d", p->kind);
		ncore_hex(at, (const unsigned char *) p->name, strlen(p->name));
		at += strlen(at);
		*at++ = '=';
		if (p->kind == NP_STRING)
			ncore_hex(at, (const unsigned char *) (p->s ? p->s : ""), p->s ? strlen(p->s) : 0);
		else if (p->kind == NP_FLOAT)
			sprintf(at, "%.9g", p->f);
		else if (p->kind == NP_RECT)
			sprintf(at, "%d,%d,%d,%d", p->i[0], p->i[1], p->i[2], p->i[3]);
		else
			sprintf(at, "%d", p->i[0]);
		at += strlen(at);
		*at++ = ' ';
	}
	return text;
}

void ncore_props_load(NObj *o, const char *text)
{
	while (*text) {
		NProp p = { NULL, 0, { 0 }, 0, NULL, NULL };
		const char *equals = strchr(text, '='), *end;
		if (!equals)
			return;
		end = equals + strcspn(equals, " \n");
		p.kind = *text - '0';
		p.name = ncore_unhex(text + 1, equals - text - 1);
		if (p.kind == NP_STRING)
			p.s = ncore_unhex(equals + 1, end - equals - 1);
		else if (p.kind == NP_FLOAT)
			p.f = strtof(equals + 1, NULL);
		else
			sscanf(equals + 1, "%d,%d,%d,%d", &p.i[0], &p.i[1], &p.i[2], &p.i[3]);
		set_prop(o, &p);
		free(p.name);
		free(p.s);
		text = *end ? end + 1 : end;
	}
}

NObj *ncore_named(const char *type, const char *name)
{
	NObj *o = NULL;
	int i;
	pthread_mutex_lock(&named_lock);
	for (i = 0; i < named_count && !o; i++)
		if (named[i]->type == type && !strcmp(find(named[i], "Name", 0)->s, name))
			o = named[i];
	if (!o && named_count < 64) {
		NProp p = { "Name", NP_STRING, { 0 }, 0, (char *) name, NULL };
		o = named[named_count++] = ncore_new(type);
		set_prop(o, &p);
	}
	ncore_ref(o);
	pthread_mutex_unlock(&named_lock);
	return o;
}

int NPropertyBagCreate(NObj **rhValue)
{
	*rhValue = ncore_new("NPropertyBag");
	return N_OK;
}

int NPropertyBagApplyTo(NObj *bag, NObj *target)
{
	if (!bag || !target)
		return ncore_error(N_E_ARGUMENT, "bag or target is null");
	ncore_copy_props(bag, target);
	return N_OK;
}

int NBufferCreateN(const void *data, int size, NObj **rhValue)
{
	NObj *o;
	if (size < 0)
		return ncore_error(N_E_ARGUMENT, "size is negative");
	o = ncore_new("NBuffer");
	o->data = malloc(size ? size : 1);
	memcpy(o->data, data, size);
	o->size = size;
	*rhValue = o;
	return N_OK;
}

NObj *ncore_image(int format, int width, int height, int stride)
{
	NObj *o = ncore_new("NImage");
	o->format = format;
	o->width = width;
	o->height = height;
	o->stride = stride;
	o->size = (size_t) stride * height;
	o->data = calloc(o->size ? o->size : 1, 1);
	o->child = ncore_new("NImageInfo");
	ncore_set(o, "Width", NP_INT, width);
	ncore_set(o, "Height", NP_INT, height);
	return o;
}

int NImageCreate(int format, int width, int height, int stride, NObj **rhValue)
{
	if ((format != N_PF_GRAYSCALE_8U && format != N_PF_RGB_8U) || width <= 0 || height <= 0 || stride < width * format)
		return ncore_error(N_E_ARGUMENT, "invalid image format, size or stride");
	*rhValue = ncore_image(format, width, height, stride);
	return N_OK;
}

int NImageGetInfo(NObj *image, NObj **rhValue)
{
	if (!image || !image->child)
		return ncore_error(N_E_ARGUMENT, "not an image");
	ncore_ref(image->child);
	*rhValue = image->child;
	return N_OK;
}

int NImageGetPixels(NObj *image, unsigned char **rValue)
{
	if (!image || !image->data)
		return ncore_error(N_E_ARGUMENT, "not an image");
	*rValue = image->data;
	return N_OK;
}

static unsigned char clamp(double value)
{
	return value < 0 ? 0 : value > 255 ? 255 : (unsigned char) (value + 0.5);
}

/* 4:2:0 YCbCr (full range, as cameras give it) to the image's RGB pixels. */
int NImageCopyFromYCbCrData(NObj *image, NObj *y, int yRowStride, int yPixelStride, NObj *cb, int cbRowStride, int cbPixelStride,
		NObj *cr, int crRowStride, int crPixelStride)
{
	int row, col, w, h;
	if (!image || image->format != N_PF_RGB_8U || !y || !cb || !cr)
		return ncore_error(N_E_ARGUMENT, "an RGB image and three planes are required");
	w = image->width;
	h = image->height;
	if ((size_t) (h - 1) * yRowStride + (size_t) (w - 1) * yPixelStride >= y->size
			|| (size_t) (h - 1) / 2 * cbRowStride + (size_t) (w - 1) / 2 * cbPixelStride >= cb->size
			|| (size_t) (h - 1) / 2 * crRowStride + (size_t) (w - 1) / 2 * crPixelStride >= cr->size)
		return ncore_error(N_E_ARGUMENT, "a plane is smaller than the image");
	for (row = 0; row < h; row++) {
		unsigned char *to = image->data + (size_t) row * image->stride;
		for (col = 0; col < w; col++, to += 3) {
			double l = y->data[row * yRowStride + col * yPixelStride];
			double u = cb->data[row / 2 * cbRowStride + col / 2 * cbPixelStride] - 128.0;
			double v = cr->data[row / 2 * crRowStride + col / 2 * crPixelStride] - 128.0;
			to[0] = clamp(l + 1.402 * v);
			to[1] = clamp(l - 0.344136 * u - 0.714136 * v);
			to[2] = clamp(l + 1.772 * u);
		}
	}
	return N_OK;
}
