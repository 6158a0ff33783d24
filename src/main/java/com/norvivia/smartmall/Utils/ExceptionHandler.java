/*
 * Replaces the default handling of uncaught exceptions with one that saves a crash report and ends
 * the process. uncaughtException builds the report with prepareLogs and stores it through
 * ExceptionHelper.writeToStacktraceFile, where a later launch can find it. It then shows a short
 * toast and kills the process. prepareLogs is static and joins the stack trace, a timestamp in
 * seconds, and device and build fields into one string.
 */
package com.norvivia.smartmall.Utils;

import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Error Handler
 *
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private Context context;

    /**
     * Keeps the context and remembers the previous default handler
     * @param context
     */
    public ExceptionHandler(Context context)
    {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * On an uncaught crash the report is written to the stacktrace file and the process is killed
     * @param thread
     * @param e
     */
    @Override
    public void uncaughtException(Thread thread, Throwable e)
    {
        StringWriter stackTrace = new StringWriter();
        PrintWriter writer = new PrintWriter(stackTrace);
        e.printStackTrace(writer);
        writer.close();

        String trace = prepareLogs(e);

        // Saving comes before the toast and the kill, so the report is on disk before the process
        // ends.
        ExceptionHelper.writeToStacktraceFile(context, trace);

        Toast.makeText(context, "Could not start App", Toast.LENGTH_SHORT).show();

        // Killing the process and then exiting with status 10 ends the app rather than returning
        // control to the crashed thread.
        Process.killProcess(Process.myPid());
        System.exit(10);
    }

    public static String prepareLogs(Throwable ex) {

        //get the stack trace
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);
        String stacktrace = result.toString();

        // The timestamp is whole seconds since the epoch, so 12345678 ms becomes 12345. It follows
        // the marker line with no separator between them.
        String logs = "************ CAUSE OF ERROR FOR Shop360 ************" + LINE_SEPARATOR +
                stacktrace +
                "************ Timestamp ************" + String.valueOf(System.currentTimeMillis()/1000L);


        // The device and build sections are appended one field per line, each ended with the
        // system line separator.
        logs += LINE_SEPARATOR;
        logs += "************ DEVICE INFORMATION ***********" + LINE_SEPARATOR;
        logs += "Brand: " + Build.BRAND;
        logs += LINE_SEPARATOR;
        logs += "Device: " + Build.DEVICE;
        logs += LINE_SEPARATOR;
        logs += "Model: " + Build.MODEL;
        logs += LINE_SEPARATOR;
        logs += "Id: " + Build.ID;
        logs += LINE_SEPARATOR;
        logs += "Product: " + Build.PRODUCT;
        logs += LINE_SEPARATOR;
        logs += LINE_SEPARATOR;
        logs += "************ BUILD INFO ************";
        logs += LINE_SEPARATOR;
        logs += "SDK: " + Build.VERSION.SDK;
        logs += LINE_SEPARATOR;
        logs += "Release: " + Build.VERSION.RELEASE;
        logs += LINE_SEPARATOR;
        logs += "Incremental: " + Build.VERSION.INCREMENTAL;
        logs += LINE_SEPARATOR;

        return logs;
    }
}
