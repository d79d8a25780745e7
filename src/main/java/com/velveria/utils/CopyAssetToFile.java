/*
 * Copies one bundled asset into the app's internal files directory on a background thread, then
 * notifies a listener. doInBackground calls CopyAsset, which opens the asset, streams it through
 * copyFile in 1 KB chunks and closes both streams before invoking the callback.
 */
package com.velveria.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyAssetToFile extends AsyncTask<Void, Void, Void> {

    private String fileName;
    private String destPath;
    private Context context;
    private OnCopyAssetToFileCompleted listener;

    public interface OnCopyAssetToFileCompleted {
        void onCopyAssetToFileCompleted();
    }

    public CopyAssetToFile(Context context, String fileName, String destPath, OnCopyAssetToFileCompleted listener) {
        this.context = context;
        this.fileName = fileName;
        this.destPath = destPath;
        this.listener = listener;
    }

    private void CopyAsset() {
        AssetManager assetManager = context.getAssets();

        System.out.println("File name => "+fileName);
        try {
            InputStream in = assetManager.open(fileName);

            // destPath is joined to fileName by plain concatenation, so it needs a trailing
            // separator; e.g. "data/" + "pdv-data.json" targets data/pdv-data.json under the files
            // directory.
            OutputStream out = new FileOutputStream(getTarget(destPath + fileName, false));

            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
            // Runs on the background thread; on any exception the callback is skipped and only the
            // message is logged.
            listener.onCopyAssetToFileCompleted();
        } catch(Exception e) {
            Log.e("tag", e.getMessage());
        }

    }

    private File getTarget(String fileName, boolean isExternalStorage) {
        File root;
        if (isExternalStorage) {
            root = this.context.getExternalFilesDir(null);
        } else {
            root = this.context.getFilesDir();
        }

        return new File(root, fileName);
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // read returns -1 at end of stream; each pass writes only the bytes actually read, which
        // may be fewer than 1024.
        while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        CopyAsset();
        return null;
    }
}
