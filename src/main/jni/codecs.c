/* libcodecs: G.711 mu-law and Speex narrowband (Debian's libspeex) for com.telnobex.codecs; contexts are int handles */
#include <jni.h>
#include <stdlib.h>
#include <speex/speex.h>

#define FRAME 160
#define SLOTS 64

struct speex_ctx { void *state; SpeexBits bits; };
static struct speex_ctx *slots[SLOTS];

static jint new_slot(struct speex_ctx *c)
{
	for (int i = 1; i < SLOTS; i++)
		if (!__sync_val_compare_and_swap(&slots[i], NULL, c))
			return i;
	return 0;
}

static struct speex_ctx *slot(jint h)
{
	return (h > 0 && h < SLOTS) ? slots[h] : NULL;
}

static jint new_speex(int encoder, jint quality)
{
	struct speex_ctx *c = calloc(1, sizeof(*c));
	c->state = encoder ? speex_encoder_init(&speex_nb_mode) : speex_decoder_init(&speex_nb_mode);
	if (encoder) {
		int q = quality;
		speex_encoder_ctl(c->state, SPEEX_SET_QUALITY, &q);
	}
	speex_bits_init(&c->bits);
	jint h = new_slot(c);
	if (!h) {
		if (encoder) speex_encoder_destroy(c->state); else speex_decoder_destroy(c->state);
		speex_bits_destroy(&c->bits);
		free(c);
	}
	return h;
}

static jint free_speex(int encoder, jint h)
{
	struct speex_ctx *c = slot(h);
	if (!c)
		return -1;
	slots[h] = NULL;
	if (encoder) speex_encoder_destroy(c->state); else speex_decoder_destroy(c->state);
	speex_bits_destroy(&c->bits);
	free(c);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_telnobex_codecs_SpeexEncoder_create(JNIEnv *env, jobject o, jint quality) { return new_speex(1, quality); }
JNIEXPORT jint JNICALL Java_com_telnobex_codecs_SpeexEncoder_destroy(JNIEnv *env, jobject o, jint h) { return free_speex(1, h); }
JNIEXPORT jint JNICALL Java_com_telnobex_codecs_SpeexDecoder_create(JNIEnv *env, jobject o, jint quality) { return new_speex(0, quality); }
JNIEXPORT jint JNICALL Java_com_telnobex_codecs_SpeexDecoder_destroy(JNIEnv *env, jobject o, jint h) { return free_speex(0, h); }

/* each 160-sample frame on its own, byte-aligned; the bytes written */
JNIEXPORT jint JNICALL Java_com_telnobex_codecs_SpeexEncoder_encode(JNIEnv *env, jobject o, jint h, jshortArray from, jint from_off, jint from_len, jbyteArray to, jint to_off, jint to_len)
{
	struct speex_ctx *c = slot(h);
	if (!c)
		return -1;
	jshort pcm[FRAME];
	char out[200];
	int written = 0;
	for (int i = 0; i + FRAME <= from_len; i += FRAME) {
		(*env)->GetShortArrayRegion(env, from, from_off + i, FRAME, pcm);
		speex_bits_reset(&c->bits);
		speex_encode_int(c->state, pcm, &c->bits);
		int n = speex_bits_write(&c->bits, out, sizeof(out));
		if (written + n > to_len)
			break;
		(*env)->SetByteArrayRegion(env, to, to_off + written, n, (jbyte *)out);
		written += n;
	}
	return written;
}

/* one frame in, 160 samples out */
JNIEXPORT jint JNICALL Java_com_telnobex_codecs_SpeexDecoder_decode(JNIEnv *env, jobject o, jint h, jbyteArray from, jint from_off, jint from_len, jshortArray to, jint to_off, jint to_len)
{
	struct speex_ctx *c = slot(h);
	if (!c || from_len <= 0 || from_len > 200 || to_len < FRAME)
		return -1;
	char in[200];
	jshort pcm[FRAME];
	(*env)->GetByteArrayRegion(env, from, from_off, from_len, (jbyte *)in);
	speex_bits_read_from(&c->bits, in, from_len);
	speex_decode_int(c->state, &c->bits, pcm);
	(*env)->SetShortArrayRegion(env, to, to_off, FRAME, pcm);
	return FRAME;
}

/* G.711 mu-law */
static unsigned char ulaw_encode(int pcm)
{
	int sign = (pcm < 0) ? 0x80 : 0;
	if (sign)
		pcm = -pcm;
	if (pcm > 32635)
		pcm = 32635;
	pcm += 0x84;
	int exponent = 7;
	for (int mask = 0x4000; !(pcm & mask) && exponent > 0; mask >>= 1)
		exponent--;
	int mantissa = (pcm >> (exponent + 3)) & 0x0f;
	return ~(sign | (exponent << 4) | mantissa);
}

static short ulaw_decode(unsigned char u)
{
	u = ~u;
	int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
	return (u & 0x80) ? (0x84 - t) : (t - 0x84);
}

JNIEXPORT jint JNICALL Java_com_telnobex_codecs_PCMUEncoder_create(JNIEnv *env, jobject o) { return 1; }
JNIEXPORT jint JNICALL Java_com_telnobex_codecs_PCMUEncoder_destroy(JNIEnv *env, jobject o, jint h) { return 0; }
JNIEXPORT jint JNICALL Java_com_telnobex_codecs_PCMUDecoder_create(JNIEnv *env, jobject o) { return 1; }
JNIEXPORT jint JNICALL Java_com_telnobex_codecs_PCMUDecoder_destroy(JNIEnv *env, jobject o, jint h) { return 0; }

JNIEXPORT jint JNICALL Java_com_telnobex_codecs_PCMUEncoder_encode(JNIEnv *env, jobject o, jint h, jshortArray from, jint from_off, jint from_len, jbyteArray to, jint to_off, jint to_len)
{
	int n = from_len < to_len ? from_len : to_len;
	jshort *pcm = (*env)->GetShortArrayElements(env, from, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, to, NULL);
	for (int i = 0; i < n; i++)
		out[to_off + i] = ulaw_encode(pcm[from_off + i]);
	(*env)->ReleaseByteArrayElements(env, to, out, 0);
	(*env)->ReleaseShortArrayElements(env, from, pcm, JNI_ABORT);
	return n;
}

JNIEXPORT jint JNICALL Java_com_telnobex_codecs_PCMUDecoder_decode(JNIEnv *env, jobject o, jint h, jbyteArray from, jint from_off, jint from_len, jshortArray to, jint to_off, jint to_len)
{
	int n = from_len < to_len ? from_len : to_len;
	jbyte *in = (*env)->GetByteArrayElements(env, from, NULL);
	jshort *pcm = (*env)->GetShortArrayElements(env, to, NULL);
	for (int i = 0; i < n; i++)
		pcm[to_off + i] = ulaw_decode(in[from_off + i]);
	(*env)->ReleaseShortArrayElements(env, to, pcm, 0);
	(*env)->ReleaseByteArrayElements(env, from, in, JNI_ABORT);
	return n;
}
