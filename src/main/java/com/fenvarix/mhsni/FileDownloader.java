/*
 * Downloads one request at a time on the IntentService worker and sends each answer at once
 * through LocalBroadcastManager. Every answer comes from reply, so a listener can tell requests
 * apart by extras such as FROM_URI. The steps are these: refuse an existing file without
 * OVERWRITE, announce DOWNLOADING, reject HTTP errors and unacceptable content types, stream to
 * TO_PATH with throttled PROGRESS, then send DOWNLOADED. Any IOException deletes the file and
 * sends ERROR.
 */
package com.fenvarix.mhsni;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH on its worker thread and answers with local broadcasts that carry
 * the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED, or CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.fenvarix.mhsni.extra.TO_PATH"));
        // an existing file is kept unless it may be overwritten
        if (file.exists() && !intent.getBooleanExtra(
                "com.fenvarix.mhsni.extra.OVERWRITE", false)) {
            // CANCELLED is sent before DOWNLOADING, so a refused request produces no other
            // broadcast.
            send(reply(intent, "com.fenvarix.mhsni.FileDownloader.broadcast.CANCELLED"));
            return;
        }
        send(reply(intent, "com.fenvarix.mhsni.FileDownloader.broadcast.DOWNLOADING"));
        try {
            URLConnection connection = new URL(intent.getStringExtra(
                "com.fenvarix.mhsni.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(
                "com.fenvarix.mhsni.extra.ACCEPT_HEADER"));
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection)connection;
                // getResponseCode connects and reads the status line; 4xx and 5xx fail, while 3xx
                // and 2xx go on to the body.
                if (http.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + http.getResponseCode() + " "
                        + http.getResponseMessage());
                }
            }
            // refuse an answer of an unacceptable type, such as an HTML page
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                "com.fenvarix.mhsni.extra.UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptable != null) &&
                unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("unacceptable type " + type);
            }
            // -1 when the server gives no length; it is passed on in TOTAL_BYTES as it is.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always report progress.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    // report progress at most four times a second
                    if (System.currentTimeMillis() - lastProgress >= 250) {
                        // With 250 ms between reports, a 10 s transfer sends about 40 PROGRESS
                        // broadcasts, however many chunks arrive.
                        lastProgress = System.currentTimeMillis();
                        send(reply(intent, "com.fenvarix.mhsni.FileDownloader.broadcast.PROGRESS")
                            .putExtra("com.fenvarix.mhsni.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.fenvarix.mhsni.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // Sent after try-with-resources has closed the file, so it is complete when DOWNLOADED
            // arrives.
            send(reply(intent, "com.fenvarix.mhsni.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException e) {
            // leave no partial file
            file.delete();
            // ERROR_MESSAGE holds e.toString(), for example "java.io.IOException: HTTP 404 Not
            // Found".
            send(reply(intent, "com.fenvarix.mhsni.FileDownloader.broadcast.ERROR")
                .putExtra("com.fenvarix.mhsni.extra.ERROR_MESSAGE", e.toString()));
        }
    }

    // a reply to a request: the request's extras under the given action
    static Intent reply(Intent request, String action) {
        Intent reply = new Intent(action);
        // Under IntentFilter matching, a receiver must list CATEGORY_DEFAULT in its filter to get
        // these replies, as AndroidHost does.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all request extras; PROGRESS and ERROR add theirs on top.
        reply.putExtras(request);
        return reply;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
