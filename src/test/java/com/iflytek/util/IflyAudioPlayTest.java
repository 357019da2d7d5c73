/*
 * Plays PCM through IflyAudioPlay under Robolectric and captures every byte written to an
 * AudioTrack with a ShadowAudioTrack listener, so each test compares the bytes played with the
 * source. Playback runs on another thread, and played waits for it to end before reading the
 * capture. The callback passed to setAudioPlalyListener either records each reported position or
 * stops or stalls playback at a chosen position.
 */
package com.iflytek.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import testutil.ToneAudio;

@RunWith(RobolectricTestRunner.class)
public class IflyAudioPlayTest {
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Runs on the playback thread while the test thread reads and resets the stream, so both sides
     * lock on played.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener capture = (AudioTrack t, byte[] d, AudioFormat f) -> {
        synchronized (played) {
            played.write(d, 0, d.length);
        }
    };
    private final List<Integer> positions = Collections.synchronizedList(new ArrayList<>());

    @After
    public void tearDown() {
        // The data listener is held statically by ShadowAudioTrack; removing it keeps one test's
        // capture from collecting another test's audio.
        ShadowAudioTrack.removeAudioDataListener(capture);
    }

    /**
     * Polls IsRun until playback ends, then sleeps and idles the main looper so that pending
     * writes land in the capture before it is read and cleared for the next play.
     */
    private byte[] played(IflyAudioPlay play) throws InterruptedException {
        while (play.IsRun()) Thread.sleep(5);
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        byte[] out = played.toByteArray();
        played.reset();
        return out;
    }

    @Test
    public void playsDataStreamsAndFilesWithTheirPositionsUntilStopped() throws Exception {
        ShadowAudioTrack.addAudioDataListener(capture);
        IflyAudioPlay play = IflyAudioPlay.getInstance();
        assertEquals(0, play.InitAudioPlay(Robolectric.buildActivity(Activity.class).get()));
        play.setAudioPlalyListener(positions::add);
        byte[] pcm = ToneAudio.pcm("play", 10);

        play.PlayData(pcm, pcm.length);
        assertArrayEquals(pcm, played(play));
        // Positions advance by 320 bytes, so the second report is 320; the last report is
        // pcm.length - 640.
        assertEquals(320, (int) positions.get(1));
        assertEquals(pcm.length - 640, (int) positions.get(positions.size() - 1));

        play.PlayStream(new ByteArrayInputStream(pcm));
        assertArrayEquals(pcm, played(play));

        File file = File.createTempFile("play", ".pcm");
        Files.write(file.toPath(), pcm);
        // FileInputStream does not support mark, and with such a stream nothing starts, so IsRun
        // is false straight after the call.
        try (FileInputStream noMark = new FileInputStream(file)) {
            play.PlayStream(noMark);
        }
        assertFalse(play.IsRun());
        assertEquals(0, play.PlayFile(file.getPath()));
        assertArrayEquals(pcm, played(play));
        // A missing file is refused with -1 instead of being started.
        assertEquals(-1, play.PlayFile(file.getPath() + ".missing"));

        play.setAudioPlalyListener(pos -> {
            // Stop is called from the report for position 3200, yet the chunk at that position
            // still plays: 11 chunks of 320 bytes make 3200 + 320.
            if (pos == 3200) play.Stop();
        });
        play.PlayData(pcm, pcm.length);
        assertEquals(3200 + 320, played(play).length);
        assertFalse(play.IsRun());
        assertTrue(file.delete());
    }

    @Test
    public void aSecondPlayStopsTheFirstThenPlaysItsOwnBufferWhole() throws Exception {
        ShadowAudioTrack.addAudioDataListener(capture);
        IflyAudioPlay play = IflyAudioPlay.getInstance();
        assertEquals(0, play.InitAudioPlay(Robolectric.buildActivity(Activity.class).get()));
        CountDownLatch playing = new CountDownLatch(1);
        // The first report of 320 blocks the playback thread for 200 ms, which gives the test time
        // to start the second play midway; the count check keeps the second play's 320 from
        // blocking again.
        play.setAudioPlalyListener(pos -> {
            if (pos == 320 && playing.getCount() > 0) {
                playing.countDown();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        byte[] first = ToneAudio.pcm("first", 10), second = ToneAudio.pcm("second", 10);
        play.PlayData(first, first.length);
        playing.await();
        play.PlayData(second, second.length);
        byte[] out = played(play);
        // Only the first two 320-byte chunks of the first tone are heard, while the second tone is
        // heard from start to end.
        assertArrayEquals(Arrays.copyOf(first, 640), Arrays.copyOf(out, 640));
        assertArrayEquals(second, Arrays.copyOfRange(out, 640, out.length));
    }
}
