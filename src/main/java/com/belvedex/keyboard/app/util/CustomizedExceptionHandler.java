package com.belvedex.keyboard.app.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Customized Exception Handler
 * Writes the stack trace of an uncaught exception to a log file and then
 * passes the exception on to the previous default handler.
 */
public class CustomizedExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultUEH;
    private String localPath;

    public CustomizedExceptionHandler(String localPath) {
        this.localPath = localPath;
        // The current default handler is captured at construction, so this must be built before it
        // is installed as the default.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        // The trace is turned into a string first so the file write and the handler chain both use
        // the same text.
        printWriter.close();

        // A null path turns off file writing; otherwise the log folder is made under the path.
        if (localPath != null) {
            writeToFile(stacktrace);
        }

        // Passing on to the previous handler keeps the platform's normal crash behaviour; this
        // throws if none was set.
        defaultUEH.uncaughtException(t, e);
    }

    private void writeToFile(String currentStacktrace){
        try{
            File logRoot = new File(localPath, "jkss_log");
            if (!logRoot.exists())
                logRoot.mkdirs();

            DateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            Date date = new Date();
            // One file per crash named by time to the second, for example 2024_01_31_13_05_09.txt;
            // two crashes in the same second overwrite.
            String fName = df.format(date) + ".txt";

            File logFile = new File(logRoot, fName);

            FileWriter buf = new FileWriter(logFile);
            buf.append(currentStacktrace);
            buf.flush();
            buf.close();
        }catch (Exception e){
            // String.valueOf keeps a null message, which some exceptions have, from making Log.e throw.
            Log.e("ExceptionHandler", String.valueOf(e.getMessage()));
        }
    }
}
