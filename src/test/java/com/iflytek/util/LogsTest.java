/*
 * Checks two failure paths of Logs' file saving: a rollover whose new file cannot be opened, and
 * closeFile racing with a thread that keeps logging. Logs' settings are static, so tearDown closes
 * the file and restores the size limit and console printing for later tests.
 */
package com.iflytek.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        Logs.closeFile();
        Logs.setFileSize(2 * 1000 * 1000);
        Logs.setPrintFlag(true);
    }

    @Test
    public void aRolloverThatCannotReopenStopsSavingWithoutThrowing() throws Exception {
        File dir = tmp.newFolder("logs");
        Logs.setSaveFlag(true, dir.getPath());
        // With a limit of 0, every write exceeds the limit, so the next write rolls over to a new
        // file.
        Logs.setFileSize(0);
        Logs.d("t", "first");
        for (File f : dir.listFiles()) assertTrue(f.delete());
        // The log folder becomes a plain file with the same name, so creating the next log file
        // inside it must fail.
        assertTrue(dir.delete() && dir.createNewFile());
        Logs.d("t", "second");
        // The failure is absorbed: no exception reaches the caller, and no file is open
        // afterwards.
        assertNull(Logs.getAccessFile());
    }

    @Test
    public void closingWhileAnotherThreadLogsThrowsNothing() throws Exception {
        String dir = tmp.newFolder("race").getPath();
        // Turned off so the tight loop does not flood the console.
        Logs.setPrintFlag(false);
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread logger = new Thread(() -> {
            try {
                while (!done.get()) Logs.d("t", "m");
            } catch (Throwable t) {
                thrown.set(t);
            }
        });
        logger.start();
        // Each round opens and closes the log file while the other thread writes; the loop stops
        // early on the first Throwable seen.
        for (int i = 0; i < 2000 && thrown.get() == null; i++) {
            Logs.setSaveFlag(true, dir);
            Logs.closeFile();
        }
        done.set(true);
        logger.join();
        assertNull(thrown.get());
    }
}
