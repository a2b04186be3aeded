/*
 * Checks two logging paths. CustomizedExceptionHandler writes a crash trace to a time-named file
 * under jkss_log and passes the throwable on to the default handler that was set before it.
 * Utilities.e appends timestamped lines to jkss_log.txt, while Utilities.v does not.
 */
package com.belvedex.keyboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.belvedex.keyboard.app.util.CustomizedExceptionHandler;
import com.belvedex.keyboard.app.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    private final File logDir = new File(Environment.getExternalStorageDirectory(), "jkss_log");

    @Test
    public void crashTraceIsWrittenToTimedFileAndHandedOn() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before the handler is built, so this lambda is the handler that assertSame
        // later proves received the crash.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        try {
            RuntimeException crash = new IllegalStateException("boom");
            // Passed the parent of logDir, and the trace is expected inside jkss_log beneath it.
            new CustomizedExceptionHandler(logDir.getParent()).uncaughtException(Thread.currentThread(), crash);

            assertSame(crash, handedOn[0]);
            // Matches names shaped NNNN_NN_NN_NN_NN_NN.txt, four digits then five two-digit fields
            // separated by underscores.
            File[] logs = logDir.listFiles((dir, name) -> name.matches("\\d{4}(_\\d\\d){5}\\.txt"));
            assertEquals(1, logs.length);
            assertTrue(Files.readString(logs[0].toPath()).startsWith("java.lang.IllegalStateException: boom"));
        } finally {
            // Restores the JVM-wide handler so other tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void errorLinesAreAppendedWithTimestamps() throws Exception {
        Utilities.e("Tag", "first");
        Utilities.v("Tag", "second");

        List<String> lines = Files.readAllLines(new File(logDir, "jkss_log.txt").toPath());
        assertEquals(1, lines.size()); // verbose lines stay out of the shared file
        // The expected line is a timestamp with milliseconds and a zone offset, then " : ", then
        // the tag and the message.
        assertTrue(lines.get(0).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4} : Tag first"));
    }
}
