/*
 * Stand-in speech "codec" shared by the native engine stand-ins (mt_scylla, local_ivw).
 * It is not speech: the synthesizer stand-in turns each UTF-8 byte of a text into a short sine tone
 * (300 Hz + 25 Hz per byte value) followed by a short silence, and the recognizer stand-ins find the
 * voiced runs of 16 kHz mono 16-bit PCM and take each run's dominant tone back to its byte.
 * A voiced run that is no such tone is reported as a plain voiced segment.
 */
#ifndef TONECODEC_H
#define TONECODEC_H

#include <math.h>
#include <stdlib.h>
#include <string.h>

#define TONE_RATE 16000
#define TONE_BASE_HZ 300.0
#define TONE_STEP_HZ 25.0
#define TONE_GAP_MS 15
#define TONE_FRAME 80           /* 5 ms analysis frame */
#define TONE_VOICED_RMS 300.0

/* Tone length in ms for a speed 0..100 (50 = normal, 60 ms; faster speed, shorter tones). */
static int tone_ms(int speed)
{
    if (speed < 0) speed = 0;
    if (speed > 100) speed = 100;
    return 60 * (150 - speed) / 100;
}

/* Samples needed for len bytes of text at speed. */
static long tone_samples(long len, int speed)
{
    return len * (long)(tone_ms(speed) + TONE_GAP_MS) * (TONE_RATE / 1000);
}

/* Writes the tones of text into out (tone_samples(len, speed) samples); volume 0..100 (50 = normal). */
static void tone_encode(const unsigned char *text, long len, int speed, int volume, short *out)
{
    int n = tone_ms(speed) * (TONE_RATE / 1000), gap = TONE_GAP_MS * (TONE_RATE / 1000);
    double amp = 16000.0 * (volume < 0 ? 0 : volume > 100 ? 100 : volume) / 100.0;
    for (long i = 0; i < len; i++) {
        double f = TONE_BASE_HZ + TONE_STEP_HZ * text[i];
        for (int k = 0; k < n; k++) {
            double ramp = k < 40 ? k / 40.0 : (n - k < 40 ? (n - k) / 40.0 : 1.0);
            *out++ = (short)(amp * ramp * sin(2 * M_PI * f * k / TONE_RATE));
        }
        memset(out, 0, gap * sizeof(short));
        out += gap;
    }
}

/* Goertzel power of pcm[0..n) at frequency f. */
static double tone_power(const short *pcm, long n, double f)
{
    double c = 2 * cos(2 * M_PI * f / TONE_RATE), s1 = 0, s2 = 0;
    for (long i = 0; i < n; i++) {
        double s = pcm[i] + c * s1 - s2;
        s2 = s1;
        s1 = s;
    }
    return s1 * s1 + s2 * s2 - c * s1 * s2;
}

/* Is the 5 ms frame at pcm voiced? */
static int tone_voiced(const short *pcm)
{
    double e = 0;
    for (int i = 0; i < TONE_FRAME; i++) e += (double)pcm[i] * pcm[i];
    return sqrt(e / TONE_FRAME) > TONE_VOICED_RMS;
}

/*
 * Decodes one voiced run: returns its byte (0..255) when the run is one of the tones,
 * else -1 (a plain voiced segment).
 */
static int tone_decode_run(const short *pcm, long n)
{
    double energy = 0, best = 0;
    int byte = -1;
    for (long i = 0; i < n; i++) energy += (double)pcm[i] * pcm[i];
    if (energy <= 0) return -1;
    for (int b = 0; b < 256; b++) {
        double p = tone_power(pcm, n, TONE_BASE_HZ + TONE_STEP_HZ * b);
        if (p > best) {
            best = p;
            byte = b;
        }
    }
    /* a pure tone puts about all of the run's energy in its bin: |X|^2 = (n/2) * energy */
    return best / (n / 2.0 * energy) > 0.5 ? byte : -1;
}

/*
 * Finds the voiced runs of pcm[0..n): calls run(start, length, arg) for each run that has ended,
 * that is, that is followed by at least one unvoiced frame. Returns the number of samples consumed
 * (the start of a run still open at the end, or the whole length), so a caller may keep the rest
 * for its next call.
 */
static long tone_runs(const short *pcm, long n, void (*run)(const short *, long, void *), void *arg)
{
    long start = -1, i;
    for (i = 0; i + TONE_FRAME <= n; i += TONE_FRAME) {
        if (tone_voiced(pcm + i)) {
            if (start < 0) start = i;
        } else if (start >= 0) {
            run(pcm + start, i - start, arg);
            start = -1;
        }
    }
    return start >= 0 ? start : i;
}

#endif
