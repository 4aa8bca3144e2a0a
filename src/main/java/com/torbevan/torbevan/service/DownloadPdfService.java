/*
 * Downloads the file named by an intent's File extra, writes its bytes into a hidden folder at the
 * root of external storage, and broadcasts the saved path locally. An empty string is broadcast
 * when the write fails, the name escapes the folder, or recovery fails. onHandleIntent resets the
 * per-intent fields and sends a request only when activation data with an email exists.
 * executeRequest queues a GET whose listeners either save the bytes or, on a 403 or a 400, refresh
 * the token or the timestamp and re-send once. The product flag decides which of two actions the
 * result goes out under.
 */
package com.torbevan.torbevan.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torbevan.torbevan.app.AppController;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.model.ActivationData;
import com.torbevan.torbevan.model.File;
import com.torbevan.torbevan.network.CustomRequest;
import com.torbevan.torbevan.network.GetTimestamp;
import com.torbevan.torbevan.network.GetToken;
import com.torbevan.torbevan.util.AppConstants;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class DownloadPdfService extends IntentService {

    /**
     * Extra carrying the absolute path of the saved file, or an empty string when nothing was
     * saved.
     */
    public static final String EXTRA_PARAM_PDF_PATH = "com.torbevan.torbevan.service.extra.PATH";
    public static final String BROADCAST_ACTION_DOWNLOAD_PDF = "com.torbevan.torbevan.service.broadcast_action.DOWNLOAD_PDF";
    public static final String BROADCAST_ACTION_DOWNLOAD_PDF_PRODUCT = "com.torbevan.torbevan.service.broadcast_action.DOWNLOAD_PDF_PRODUCT";

    private Context context;
    private File fileForDownload;
    private boolean isFileProduct;
    /**
     * Per-intent guards that let each recovery path re-send at most once; onHandleIntent clears
     * them, and the error listener sets them before the re-send.
     */
    private boolean tokenRetried;
    private boolean timestampRetried;

    public DownloadPdfService() {
        super(DownloadPdfService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        context = this;
        // This File is the app's model; the file on disk is always written as java.io.File below
        // to keep the two apart.
        fileForDownload = (File) intent.getSerializableExtra(AppConstants.EXTRA_FILE);
        isFileProduct = intent.getBooleanExtra(AppConstants.EXTRA_FILE_IS_PRODUCT, false);
        tokenRetried = false;
        timestampRetried = false;

        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        ActivationData activationData = dbh.fetchActivationData();

        // When either check fails, no request is made and no broadcast is sent, so a receiver
        // waiting for a path hears nothing.
        if (fileForDownload != null && activationData != null && activationData.getEmail() != null) {
            executeRequest();
        }
    }

    private void executeRequest() {


        // A null body and null params make this a plain GET of the model's URL; the listener
        // receives the raw response bytes.
        final CustomRequest downloadRequest = new CustomRequest(Request.Method.GET, fileForDownload.getUrl(), null, null, context, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                byte[] responseBody = response.data;

                // The folder name begins with a dot, making it a hidden directory directly under
                // the external storage root.
                java.io.File cacheDir = new java.io.File(Environment.getExternalStorageDirectory(), AppConstants.FILE_DIR);

                if (!cacheDir.exists()) {
                    // The result of mkdir is not checked; if the folder is still missing, opening
                    // the stream below throws and the path stays empty.
                    cacheDir.mkdir();
                }
                // The name comes from the model, so it is checked against the folder before
                // anything is deleted or written.
                java.io.File file = new java.io.File(cacheDir, fileForDownload.getName());

                String filePath = "";
                if (!isInsideDirectory(cacheDir, file)) {
                    Log.d("path", filePath);
                    broadcastFilePath(filePath);
                    return;
                }

                // An older copy with the same name is removed so the new bytes replace it.
                if (file.exists()) {
                    file.delete();
                }

                try {
                    // filePath is set only after the bytes are written, so a failed open or write
                    // broadcasts an empty path.
                    FileOutputStream fos = new FileOutputStream(file.getPath());
                    try {
                        fos.write(responseBody);
                    } finally {
                        fos.close();
                    }
                    filePath = file.getPath();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Log.d("path", filePath);

                broadcastFilePath(filePath);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                NetworkResponse errorResponse = error.networkResponse;

                // A 403 fetches a new token and re-sends only if that returned 201; a 400 syncs
                // the clock and re-sends. Each is tried once, off the main thread that this runs
                // on, and each re-send goes through these same listeners. Any other end is
                // broadcast as an empty path.
                if (errorResponse != null && errorResponse.statusCode == 403 && !tokenRetried) {
                    tokenRetried = true;
                    // A new thread is used because isUpdatedToken waits for the token task and so
                    // cannot run here.
                    new Thread() {
                        @Override
                        public void run() {
                            if (isUpdatedToken()) {
                                executeRequest();
                            } else {
                                broadcastFilePath("");
                            }
                        }
                    }.start();
                } else if (errorResponse != null && errorResponse.statusCode == 400 && !timestampRetried) {
                    timestampRetried = true;
                    // The returned timestamp is ignored; executeRequest runs in onPostExecute
                    // whatever value came back, including null.
                    new GetTimestamp(context) {
                        @Override
                        protected void onPostExecute(Long timestamp) {
                            executeRequest();
                        }
                    }.execute();
                } else {
                    broadcastFilePath("");
                }

                Log.d("error", error.toString());
            }
        });
        // The timeout is 5000 ms with 1 retry and a backoff of 1.0, so both tries wait 5 s: at
        // most two attempts before the error listener runs.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(5000, 1, 1.0f);
        downloadRequest.setRetryPolicy(retryPolicy);
        // Caching is off so every download goes to the network.
        downloadRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(downloadRequest, "file-download");
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test, so a name like
     * "../x.pdf" lands outside dir and fails. The appended separator keeps a sibling such as
     * "/sdcard/.TorbevanDownloadsX" from matching "/sdcard/.TorbevanDownloads". Returns
     * false if either path cannot be resolved.
     */
    private static boolean isInsideDirectory(java.io.File dir, java.io.File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String targetPath = file.getCanonicalPath();
            // For example, "/sdcard/.TorbevanDownloads/a.pdf" starts with
            // "/sdcard/.TorbevanDownloads/" and passes, while a name that resolves to the folder
            // itself, such as ".", lacks the trailing separator and fails.
            return targetPath.startsWith(dirPath + java.io.File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void broadcastFilePath(String filePath) {
        String broadcastAction = "";
        // The flag comes from the intent being handled, so the product screen and the other screen
        // each hear only their own downloads.
        if (isFileProduct) {
            broadcastAction = BROADCAST_ACTION_DOWNLOAD_PDF_PRODUCT;
        } else {
            broadcastAction = BROADCAST_ACTION_DOWNLOAD_PDF;
        }
        Intent intent = new Intent(broadcastAction);
        intent.putExtra(EXTRA_PARAM_PDF_PATH, filePath);
        // A local broadcast reaches only receivers registered inside this app's process.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        bm.sendBroadcast(intent);
    }

    /**
     * True only when GetToken reports 201. Interruption, a task failure or no result yields false.
     * It waits for the token task, so it must not run on the main thread.
     */
    public boolean isUpdatedToken() {

        try {
            // get() blocks until GetToken's task finishes and returns its Integer status code.
            Integer responseCode = new GetToken(context).execute().get();
            if (responseCode != null && responseCode == 201) {
                return true;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return false;
    }
}
