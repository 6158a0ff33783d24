/*
 * A caller sets the url, params and listeners, then calls start. The target URL is fixed inside
 * start, but params are read later by the worker thread, so they should not change after start.
 * The dialog and finish both run through a Handler on the main looper, so listeners may update
 * views.
 */
package com.norvivia.smartmall.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.norvivia.smartmall.Global;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POSTs form fields (UTF-8, urlencoded) to the server on a background thread. Exactly one of the
 * complete/error listeners is then called on the main thread, after the progress dialog is gone.
 */
public class InternetReader {
    public static String defaultHost = "http://127.0.0.1:8080/";
    /**
     * These are built from defaultHost once, when the class loads, so assigning a new defaultHost
     * later does not change them.
     */
    public static String defimagedir = defaultHost + "images/";
    public static String blogfilehost = defaultHost + "files/";
    public static String blogimagedir = defaultHost + "images/";

    private static final String CONNECT_ERROR = "Could not connect. Please check your internet connection";

    public interface OnInternetCompleteListener {
        void onComplete(String response);
    }

    public interface OnErrorListener {
        void onError(String error);
    }

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Insertion order is kept, so fields are sent in the order they were added; adding a key again
     * keeps its first position but takes the new value.
     */
    private Map<String, String> params = new LinkedHashMap<>();
    private String url = "";
    private boolean fullUrl = false;
    private boolean showProgress = true;
    private String progressMessage = "Please wait...";
    private OnInternetCompleteListener onInternetCompleteListener;
    private OnErrorListener onErrorListener;
    private ProgressDialog progressDialog;

    public InternetReader(Activity activity) {
        this.activity = activity;
    }

    public void addParams(String key, String value) {
        params.put(key, value);
    }

    public void setParams(Map<String, String> params) {
        // The map is copied, so later changes to the caller's map do not reach this request.
        this.params = new LinkedHashMap<>(params);
    }

    public void setUrl(String relativeUrl) {
        // fullUrl tells start whether to put the connection address in front of url; whichever of
        // setUrl and setFullUrl ran last wins.
        this.url = relativeUrl;
        this.fullUrl = false;
    }

    public void setFullUrl(String absoluteUrl) {
        this.url = absoluteUrl;
        this.fullUrl = true;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setProgressMessage(String progressMessage) {
        this.progressMessage = progressMessage;
    }

    public void setOnInternetCompleteListener(OnInternetCompleteListener listener) {
        this.onInternetCompleteListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        this.onErrorListener = listener;
    }

    /** Returns at once; the request runs on its own thread. */
    public void start() {
        // For example, the relative "smartmall.php?viewnotification=true" becomes the connection
        // address followed by that path.
        final String target = fullUrl ? url : Global.getInstance().getConnectionIPAddress() + url;
        if (showProgress) {
            // This post is queued before the worker can queue finish, so progressDialog is already
            // set when finish checks it, and start may be called from any thread.
            mainHandler.post(() -> {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(progressMessage);
                progressDialog.setCancelable(false);
                try {
                    progressDialog.show();
                } catch (Exception ignored) {
                    // the activity is gone
                }
            });
        }
        new Thread(() -> {
            // Exactly one of body and error ends up non-null: success clears error, and any
            // exception leaves body null.
            String body = null;
            String error;
            try {
                body = post(target);
                error = null;
            } catch (SocketTimeoutException e) {
                error = "Could not connect. The connection timed out";
            } catch (HttpError e) {
                error = e.getMessage();
            } catch (Exception e) {
                error = CONNECT_ERROR;
            }
            final String result = body, message = error;
            // Copies into final locals for the lambda; finish then runs on the main thread.
            mainHandler.post(() -> finish(result, message));
        }).start();
    }

    private void finish(String result, String error) {
        // progressDialog stays null when showProgress was false, so there is nothing to dismiss.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
                // the activity is gone
            }
        }
        // A null error means success; if there is no error listener, a short generic toast is
        // shown instead.
        if (error == null) {
            onInternetCompleteListener.onComplete(result);
        } else if (onErrorListener != null) {
            onErrorListener.onError(error);
        } else {
            Toast.makeText(activity.getApplicationContext(), "Could not connect", Toast.LENGTH_LONG).show();
        }
    }

    private String post(String target) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // For example, id 5 and shopid 2 encode as id=5&shopid=2, and a null value is sent as
            // an empty field, as in id=.
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        byte[] data = form.toString().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            // The connect timeout is 15 s and the read timeout 60 s; going past either throws
            // SocketTimeoutException, which start turns into the timed-out message.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Content-Length is set from the encoded byte count, and the body is streamed without
            // being buffered.
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            // For example, a 404 becomes an HttpError whose text, ending in "error 404", reaches
            // the error listener.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new HttpError("Could not connect. The server replied with error " + code);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            }
            // The reply is trimmed, so listeners never see leading or trailing whitespace.
            return new String(bytes.toByteArray(), "UTF-8").trim();
        } finally {
            // Runs on both the success and failure paths.
            connection.disconnect();
        }
    }

    /**
     * Carries text for the user that start passes through unchanged, apart from the generic
     * connect message.
     */
    private static class HttpError extends Exception {
        HttpError(String message) {
            super(message);
        }
    }
}
