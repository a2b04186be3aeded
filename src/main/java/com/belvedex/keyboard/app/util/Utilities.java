/*
 * Groups logging and connectivity helpers. Static v writes only to the system log, while e also
 * appends a timestamped line to jkss_log.txt in the jkss_log folder on external storage.
 * writeToFile appends to a per-day file in that same folder. isOnline is the only member that
 * needs the Context given to the constructor.
 */
package com.belvedex.keyboard.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utilities {
    public final static String TAG = "Utilities";

    private final Context context;

    public Utilities(Context context) {
        this.context = context;
    }

    /**
     * Returns false when the connectivity service is unavailable or there is no active network; it
     * returns true only when the active network reports that it is connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                 return true;
            }
        }
        return false;
    }

    @SuppressWarnings("UnusedReturnValue")
    public static int v(String tag, String msg) {
        // Verbose messages, such as device identifiers, go to the system log only and stay out of
        // the shared file on external storage.
        return Log.v(tag, msg);
    }

    @SuppressWarnings("UnusedReturnValue")
    public static int e(String tag, String msg) {
        // The file line is written before the system log call, and an IOException while writing it
        // is caught inside appendLog, so Log.e still runs.
        appendLog(tag + " " + msg);

        return Log.e(tag, msg);
    }

    public static void writeToFile(String currentStacktrace){
        try{
            File logRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "jkss_log");
            if (!logRoot.exists())
                logRoot.mkdirs();

            // Named by day only and opened in append mode, so each call adds to that day's file.
            DateFormat df = new SimpleDateFormat("yyyy_MM_dd");
            Date date = new Date();
            String fName = df.format(date) + ".txt";

            File logFile = new File(logRoot, fName);

            FileWriter buf = new FileWriter(logFile, true);
            // Each entry gets a " : " prefix and no line break, so consecutive calls run together
            // on one line of the day's file.
            buf.append(" : " + currentStacktrace);
            buf.flush();
            buf.close();
        }catch (Exception e){
            Log.e("ExceptionHandler", String.valueOf(e.getMessage()));
        }
    }

    public static void appendLog(String msg) {
        File logRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "jkss_log");
        if (!logRoot.exists())
            logRoot.mkdirs();

        // Lines carry a millisecond timestamp with the zone offset; unlike writeToFile, every
        // message goes into the single file jkss_log.txt.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        Date date = new Date();

        File logFile = new File(logRoot, "jkss_log.txt");

        // If creating the file fails, the error is only printed, and the FileWriter below still
        // tries to open the file in append mode.
        if (!logFile.exists())
        {
            try
            {
                logFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        //BufferedWriter for performance, true to set append to file flag
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)))
        {
            buf.append(df.format(date) + " : " + msg);
            buf.newLine();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
