/*
 * Installs the crash handler and carries crash reports from one run of the app to the next. The
 * handler calls writeToStacktraceFile, which stores the report in the app-private file
 * stacktrace.txt and also copies it to error.txt in public external storage. On a later start,
 * checkForCrash calls getCrashReport, which puts version, last-update date and device status in
 * front of the saved text and deletes the file. checkForCrash then offers a dialog that copies the
 * report and sends it to the support line. An empty report means no crash was found.
 */
package com.norvivia.smartmall.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.anthonycr.grant.PermissionsManager;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExceptionHelper {


    /**
     * SimpleDateFormat is not thread-safe; in the code shown, this shared instance is used only by
     * getCrashReport.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public static void init(Context context) {
        // The instanceof check stops repeated init calls from installing a second
        // ExceptionHandler, so the handler never captures another ExceptionHandler as the previous
        // default.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(context));
        }
    }

    public static String getCrashReport(ManagedActivity myActivity) {
        StringBuilder errorReport = new StringBuilder();
        try {
            // If no crash file exists, openFileInput throws, and the outer catch returns an empty
            // report, which checkForCrash treats as no crash.
            FileInputStream fis = myActivity.openFileInput("stacktrace.txt");
            InputStreamReader inputStreamReader = new InputStreamReader(fis);
            BufferedReader reader = new BufferedReader(inputStreamReader);

            PackageManager pm = myActivity.getPackageManager();
            PackageInfo pi;
            try {
                pi = pm.getPackageInfo(myActivity.getPackageName(),
                        PackageManager.GET_SIGNATURES);

                errorReport.append("Version: " + pi.versionName + "\n");
                errorReport.append("Last Update: " + DATE_FORMAT.format(new Date(pi.lastUpdateTime)) + "\n");

                errorReport.append("Phone Info: " + getAppStatus(myActivity) + "\n");

                errorReport.append('\n');
            } catch (Exception e) {

                e.printStackTrace();
                // If package info cannot be read, an empty string is returned and the crash file
                // is left in place.
                return "";
            }

            String line = "";

            while ((line = reader.readLine()) != null) {
                errorReport.append(line);
                errorReport.append('\n');
            }

            fis.close();

            // Deleting the file after reading it means each saved crash is reported only once.
            myActivity.deleteFile("stacktrace.txt");
        } catch (Exception e) {

        }
        return errorReport.toString();
    }

    public static boolean checkForCrash(ManagedActivity activityRef) {
        AlertDialog alertDialog;
        try {
            String errorReport = getCrashReport(activityRef);
            if (TextUtils.isEmpty(errorReport)) {
                return false;
            }

            activityRef.deleteFile("stacktrace.txt");

            alertDialog = new AlertDialog.Builder(activityRef)
                    .create();
            alertDialog.setTitle("Shop360 Crashed");
            alertDialog.setMessage(activityRef.getText(R.string.crash_report_message) + " Shop360");
            // Touches outside the dialog do not dismiss it.
            alertDialog.setCanceledOnTouchOutside(false);

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Send Now",
                    (dialog, which) -> {

                        // The button copies the report to the clipboard, asks the user to paste
                        // it, and opens a message with the report to the support number held in
                        // the activity's global settings.
                        activityRef.copyToClipBoard(errorReport, "Crash log copied to clipboard");
                        activityRef.toast("Paste on whatsapp chat");
                        activityRef.sendWhatsAppMessage(activityRef.global.techCareLine, errorReport);

                    });
        } catch (Exception e) {
            return false;
        }
        try {
            // If the dialog cannot be shown, the error is ignored and true is still returned,
            // since a report was found.
            alertDialog.show();
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Builds the Android release, the manufacturer, model and product, and, when package info
     * loads, whether PermissionsManager reports every permission the app requests as granted.
     */
    static String getAppStatus(Activity activityRef) {
        StringBuilder builder = new StringBuilder();
        builder.append("Android version is " + android.os.Build.VERSION.RELEASE
                + "\n");

        builder.append("Manufacturer details: " + android.os.Build.MANUFACTURER
                + " - " + android.os.Build.MODEL + " - " + android.os.Build.PRODUCT + "\n");


        PackageInfo info = null;
        try {
            info = activityRef.getPackageManager().getPackageInfo(activityRef.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {

        }
        if (info != null) {
            builder.append("Has all permissions --> " +  PermissionsManager.hasAllPermissions(activityRef, info.requestedPermissions) + "\n");
        }

        return builder.toString();
    }

    public static void writeToStacktraceFile(Context context, String report) {

        try {
            FileOutputStream trace = context.openFileOutput(
                    "stacktrace.txt", Context.MODE_PRIVATE);
            // getBytes uses the platform default charset for the saved text.
            trace.write(report.getBytes());
            trace.flush();
            trace.close();


            // A second copy goes to error.txt in a public external storage folder. If that file
            // cannot be opened, the catch ends the method, but the private copy has already been
            // written.
            File file = new File(Environment.getExternalStoragePublicDirectory("E-LEARNING.NG"), "error.txt");


            InputStream inputStream = new ByteArrayInputStream(report.getBytes());
            OutputStream outputStream = new FileOutputStream(file);

            int read = 0;
            byte[] bytes = new byte[1024];

            // Copies in 1024-byte chunks. The last read may return fewer bytes, and only that many
            // are written.
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }


            outputStream.flush();
            outputStream.close();
            inputStream.close();


        } catch (IOException e) {

        }
    }
}
