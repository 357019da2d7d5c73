/*
 * Stand-in for the recognizer (svc=iat) of libmt_scylla: decodes 16 kHz mono 16-bit PCM with the
 * tone code of ../tonecodec.h. Each tone gives back its text byte; voiced audio that is no tone is
 * described as "[voiced <ms> ms <level> dB]". Text is reported after a pause, end of speech after
 * the eos silence (ms) of the session parameters, the rest when the audio is closed.
 */
#include "engine.h"
#include "../tonecodec.h"

#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MS(n) ((long)(n) * (TONE_RATE / 1000))
#define PAUSE_MS 150      /* silence after which the text so far is reported */
#define SEG_GAP_MS 200    /* voiced runs closer than this form one voiced segment */

typedef struct {
    short *pcm;           /* samples not yet taken by tone_runs, starting at absolute sample base */
    long len, cap, base;
    long total;           /* samples written */
    long scanned;         /* absolute start of the next frame for the silence count */
    long silence;         /* samples since the last voiced frame */
    long eos;             /* end-of-speech silence in samples, 0 = none */
    int spoke, eos_sent;
    char *text;           /* decoded, not yet reported */
    size_t text_len, text_cap;
    int seg_open;         /* voiced segment being collected */
    long seg_start, seg_end;
    double seg_energy;
    long seg_samples;
} asr_state;

static void text_add(asr_state *a, const char *s, size_t n)
{
    if (a->text_len + n + 1 > a->text_cap) {
        a->text_cap = (a->text_len + n + 1) * 2;
        a->text = realloc(a->text, a->text_cap);
    }
    memcpy(a->text + a->text_len, s, n);
    a->text_len += n;
    a->text[a->text_len] = 0;
}

static void seg_flush(asr_state *a)
{
    if (!a->seg_open) return;
    char buf[64];
    double rms = sqrt(a->seg_energy / (a->seg_samples ? a->seg_samples : 1));
    int n = snprintf(buf, sizeof buf, "[voiced %ld ms %d dB]", (a->seg_end - a->seg_start) / MS(1),
                     (int)lround(20 * log10(rms / 32768.0)));
    text_add(a, buf, (size_t)n);
    a->seg_open = 0;
}

typedef struct { asr_state *a; const short *buf; } run_ctx;

static void on_run(const short *pcm, long n, void *arg)
{
    run_ctx *c = arg;
    asr_state *a = c->a;
    long start = a->base + (pcm - c->buf);
    int byte = tone_decode_run(pcm, n);
    a->spoke = 1;
    if (byte >= 0) {
        char ch = (char)byte;
        seg_flush(a);
        text_add(a, &ch, 1);
        return;
    }
    if (a->seg_open && start - a->seg_end > MS(SEG_GAP_MS)) seg_flush(a);
    if (!a->seg_open) {
        a->seg_open = 1;
        a->seg_start = start;
        a->seg_energy = 0;
        a->seg_samples = 0;
    }
    a->seg_end = start + n;
    for (long i = 0; i < n; i++) a->seg_energy += (double)pcm[i] * pcm[i];
    a->seg_samples += n;
}

/* Adds samples, decodes the runs that ended and updates the silence count. */
static void feed(asr_state *a, const short *pcm, long n)
{
    if (a->len + n > a->cap) {
        a->cap = (a->len + n) * 2;
        a->pcm = realloc(a->pcm, a->cap * sizeof(short));
    }
    memcpy(a->pcm + a->len, pcm, n * sizeof(short));
    a->len += n;
    a->total += n;

    for (; a->scanned + TONE_FRAME <= a->base + a->len; a->scanned += TONE_FRAME) {
        if (tone_voiced(a->pcm + (a->scanned - a->base))) a->silence = 0;
        else a->silence += TONE_FRAME;
    }

    run_ctx c = { a, a->pcm };
    long used = tone_runs(a->pcm, a->len, on_run, &c);
    memmove(a->pcm, a->pcm + used, (a->len - used) * sizeof(short));
    a->len -= used;
    a->base += used;
    if (a->seg_open && a->silence > MS(SEG_GAP_MS)) seg_flush(a);
}

/* Length of the text's longest prefix that ends on a whole UTF-8 character. */
static size_t whole_chars(const char *s, size_t n)
{
    size_t i = n;
    while (i > 0 && n - i < 3 && ((unsigned char)s[i - 1] & 0xC0) == 0x80) i--;
    if (i == 0) return n;
    unsigned char lead = (unsigned char)s[i - 1];
    size_t need = lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : lead >= 0xC0 ? 2 : 1;
    return (n - (i - 1) >= need) ? n : i - 1;
}

/* {"result":"<first n bytes of the text>","pgs":1,"ed":<ms>}, and drops those bytes. */
static jstring take_result(JNIEnv *env, asr_state *a, size_t n)
{
    size_t cap = n * 6 + 64, o = 0;
    char *json = malloc(cap);
    o += sprintf(json, "{\"result\":\"");
    for (size_t i = 0; i < n; i++) {
        unsigned char ch = (unsigned char)a->text[i];
        if (ch == '"' || ch == '\\') { json[o++] = '\\'; json[o++] = (char)ch; }
        else if (ch < 0x20) o += sprintf(json + o, "\\u%04x", ch);
        else json[o++] = (char)ch;
    }
    o += sprintf(json + o, "\",\"pgs\":1,\"ed\":%ld}", a->total / MS(1));
    memmove(a->text, a->text + n, a->text_len - n);
    a->text_len -= n;
    jstring s = engine_utf8(env, json, o);
    free(json);
    return s;
}

static int iat_begin(engine_session *s, const char *params)
{
    asr_state *a = calloc(1, sizeof *a);
    a->eos = MS(engine_param_long(params, "eos", 0));
    s->data = a;
    return 0;
}

static void iat_end(engine_session *s)
{
    asr_state *a = s->data;
    free(a->pcm);
    free(a->text);
    free(a);
}

static engine_svc iat_svc = { "iat", iat_begin, iat_end, NULL };
ENGINE_SERVICE(iat_svc)

/*
 * Audio in (status 1 first, 2 more, 4 end). Returns a finished piece of text (recog 0) after a
 * pause, "" with recog 5 once the eos silence follows speech, and "" with recog 2 on the end
 * (the rest then comes from SCYMTGetResultEx).
 */
JNIEXPORT jstring JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYMTAudioWriteEx(JNIEnv *env, jobject self,
    jstring sid, jbyteArray data, jint len, jint status, jintArray ep, jintArray recog, jintArray err, jbyteArray unused)
{
    jstring out = NULL;
    int rec = 0, code = 0;
    engine_lock();
    engine_session *s = engine_find(env, sid, "iat");
    asr_state *a = s ? s->data : NULL;
    if (a == NULL) {
        code = ENGINE_ERR_SESSION;
    } else {
        if (data != NULL && len > 1) {
            jsize n = (*env)->GetArrayLength(env, data);
            if (len > n) len = n;
            jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
            feed(a, (const short *)bytes, len / 2);
            (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
        }
        long pause = a->eos > 0 && a->eos < MS(PAUSE_MS) ? a->eos : MS(PAUSE_MS);
        if (a->silence >= pause) seg_flush(a);
        if (status == 4) {
            short tail[2 * TONE_FRAME] = {0};
            feed(a, tail, 2 * TONE_FRAME);
            seg_flush(a);
            rec = 2;
        } else if (a->text_len && a->silence >= pause) {
            size_t n = whole_chars(a->text, a->text_len);
            if (n) out = take_result(env, a, n);
        } else if (!a->text_len && a->spoke && a->eos > 0 && a->silence >= a->eos && !a->eos_sent) {
            a->eos_sent = 1;
            rec = 5;
        }
    }
    engine_unlock();
    engine_set_int(env, ep, rec == 5 ? 3 : 0);
    engine_set_int(env, recog, rec);
    engine_set_int(env, err, code);
    return out ? out : (*env)->NewStringUTF(env, "");
}

/* The text not yet reported, as the last result (recog 5). */
JNIEXPORT jstring JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYMTGetResultEx(JNIEnv *env, jobject self,
    jstring sid, jintArray recog, jint wait, jintArray err, jbyteArray unused)
{
    jstring out = NULL;
    int code = 0;
    engine_lock();
    engine_session *s = engine_find(env, sid, "iat");
    asr_state *a = s ? s->data : NULL;
    if (a == NULL) {
        code = ENGINE_ERR_SESSION;
    } else {
        seg_flush(a);
        out = take_result(env, a, a->text_len);
    }
    engine_unlock();
    engine_set_int(env, recog, code ? 0 : 5);
    engine_set_int(env, err, code);
    return out ? out : (*env)->NewStringUTF(env, "");
}
