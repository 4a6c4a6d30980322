/*
 * Checks that an uncaught exception is written to a crash log before the previous default handler
 * runs. The test installs a recording handler, then calls CrashUtils.init so that this handler is
 * the one CrashUtils passes on to. It lets a worker thread die and reads the crash directory from
 * inside the recording handler. The finally block restores the app's handler for later tests.
 */
package com.melvovel.ih5tobapp.util.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melvovel.ih5tobapp.AppTestBase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CrashLogTest extends AppTestBase {

    /**
     * Joins every file in the external "crash" directory; if listFiles gives null (no directory),
     * the result is "".
     */
    private String crashLogs() throws IOException {
        StringBuilder logs = new StringBuilder();
        File[] files = mApp.getExternalFilesDir("crash").listFiles();
        for (File file : files == null ? new File[0] : files) {
            logs.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return logs.toString();
    }

    /**
     * The app installs the crash handler; a thread that dies of an uncaught exception has
     * it written to a crash log before the handler that was there before (which ends the app) runs.
     */
    @Test
    public void uncaughtExceptionIsLoggedBeforeTheAppDies() throws Exception {
        // The app's startup must already have made CrashUtils the default handler.
        assertSame(CrashUtils.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        List<String> logsWhenDying = new ArrayList<>();
        // Stands in for the handler that ends the app; it records the logs present when it runs,
        // which proves the log was written first.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                logsWhenDying.add(crashLogs());
            } catch (IOException io) {
                throw new AssertionError(io);
            }
        });
        try {
            CrashUtils.getInstance().init();
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom in worker");
            }, "worker");
            thread.start();
            thread.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
            // Clearing the default and calling init again puts CrashUtils back in place.
            CrashUtils.getInstance().init();
        }
        // One recorded call means the chain ran once for the single dying thread.
        assertEquals(1, logsWhenDying.size());
        String log = logsWhenDying.get(0);
        assertTrue(log, log.contains("java.lang.IllegalStateException: boom in worker")
                && log.contains("Thread: worker"));
    }
}
