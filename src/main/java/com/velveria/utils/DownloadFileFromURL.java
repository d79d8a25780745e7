/*
 * Downloads a URL to a local file on a background thread and shows a horizontal percentage dialog
 * when an Activity is supplied. onPreExecute builds the dialog, doInBackground copies the response
 * into the output file and publishes percentages, and onProgressUpdate moves the bar.
 * onPostExecute dismisses the dialog and hands the output path, or null after an error, to the
 * listener. Cancelling the dialog flags and cancels the task, deletes the partial file and
 * navigates back.
 */
package com.velveria.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileFromURL extends
        AsyncTask<Void, String, String> {
    private DownloadFileFromURLCompletedListener listener;
    private String outputFileFullPathAndName;
    private String labelText;
    private String fileUrl;
    private Activity activity;
    private ProgressDialog pDialog;
    /**
     * Set only by the dialog's cancel handler.
     */
    private boolean cancelled;

    public interface DownloadFileFromURLCompletedListener {
        void DownloadFileFromURLCompleted(String outputFileFullPathAndName);
    }

    public DownloadFileFromURL(Activity activity, DownloadFileFromURLCompletedListener listener, String labelText, String fileUrl,
                               String outputFileFullPathAndName) {
        this.outputFileFullPathAndName = outputFileFullPathAndName;
        this.activity = activity;
        this.labelText = labelText;
        this.listener = listener;
        this.fileUrl = fileUrl;
    }

    private void createProgressDialog() {
        pDialog = new ProgressDialog(activity);

        pDialog.setMessage(labelText);

        pDialog.setIndeterminate(false);

        pDialog.setMax(100);

        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        pDialog.setCancelable(true);

        final DownloadFileFromURL task = this;
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                task.cancelled = true;
                // cancel(true) interrupts the worker and makes isCancelled true; AsyncTask then
                // calls onCancelled instead of onPostExecute, so the listener is not called on
                // this path.
                task.cancel(true);
                File theFile = new File(outputFileFullPathAndName);
                if (theFile.exists()) theFile.delete();
                // onBackPressed leaves the screen, so cancelling the dialog also closes the
                // current activity.
                activity.onBackPressed();
            }
        });

        pDialog.show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (activity != null) {
            createProgressDialog();
        }
    }

    @Override
    protected String doInBackground(Void... f_url) {
        int count;
        try {
            URL url = new URL(fileUrl);
            URLConnection conection = url.openConnection();
            conection.connect();
            // this will be useful so that you can show a tipical 0-100% progress bar
            int lenghtOfFile = conection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream(), 8192);

            // Output stream
            OutputStream output = new FileOutputStream(outputFileFullPathAndName);

            byte data[] = new byte[1024];

            long total = 0;

            while ((count = input.read(data)) != -1) {
                // The percentage is computed in long arithmetic so it cannot overflow; e.g. 512000
                // of 1024000 bytes gives 51200000 / 1024000 = 50, published as the string "50".
                total += count;
                // publishing the progress, when the length is known....
                if (lenghtOfFile > 0)
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                // writing data to file
                output.write(data, 0, count);
                // Checked after each chunk is written, so a cancel stops the loop, but the streams
                // are still flushed and closed.
                if (isCancelled()) break;
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();

        } catch (Exception e) {
            Log.e("Error: ", e.getMessage());
            // Any failure, including a malformed URL or an I/O error, returns null, which
            // onPostExecute forwards to the listener.
            return null;
        }

        return outputFileFullPathAndName;
    }

    /**
     * Updating progress bar
     */
    @Override
    protected void onProgressUpdate(String... progress) {
        // setting progress percentage
        if (activity != null) {
            // Runs on the UI thread and parses back the integer string published by the worker.
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }
    }

    /**
     * After completing background task Dismiss the progress dialog *
     */
    @Override
    protected void onPostExecute(String outputAbsolutePath) {
        // dismiss the dialog after the file was downloaded
        if (activity != null) {
            pDialog.dismiss();
        }
        if (cancelled) {
            activity.deleteFile(fileUrl);
        }
        listener.DownloadFileFromURLCompleted(outputAbsolutePath);
    }

}
