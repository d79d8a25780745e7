/*
 * Reads or writes one text file in the app's internal files directory on a background thread and
 * reports back through OnTaskCompleted. The constructor fixes the operation and the file name; for
 * Write, execute receives the text to store as its first argument. doInBackground routes to
 * loadFile or saveFile and keeps any IOException in a field. onPostExecute checks that field on
 * the UI thread to choose between the listener and an error toast. readTextFileFromAssets is a
 * separate synchronous helper for bundled assets.
 */
package com.velveria.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.velveria.mydespar.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileIO extends AsyncTask<String, Void, String> {
    public static enum OperationTypeEnum {
        Read, Write
    }

    public interface OnTaskCompleted {
        void onReadCompleted(String content);

        void onSaveCompleted();
    }

    private Context context;
    private String fileName;
    private OnTaskCompleted listener;
    private OperationTypeEnum operationType;
    /**
     * Set by doInBackground on failure; when it is non-null, no listener method is called and a
     * toast shows the exception instead.
     */
    private Exception e;

    public FileIO(Context context, OperationTypeEnum operationType, String fileName, OnTaskCompleted listener) {
        this.context = context;
        this.operationType = operationType;
        this.fileName = fileName;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... data) {
        File f = getTarget(fileName, false);
        String result = null;
        try {
            if (operationType == OperationTypeEnum.Read) {
                result = loadFile(f);
            } else {
                // Write needs at least one execute argument, and data[0] is the whole content to
                // store.
                saveFile(data[0], f);
            }
        } catch (IOException e) {
            this.e = e;
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            e.printStackTrace();
        }

        return result;
    }

    public File getTarget(String fileName, boolean isExternalStorage) {
        File root;
        if (isExternalStorage) {
            root = this.context.getExternalFilesDir(null);
        } else {
            root = this.context.getFilesDir();
        }

        return new File(root, fileName);
    }

    /**
     * The file is replaced, not appended to. Flushing the writer and then syncing the descriptor
     * forces the bytes to storage before close. The platform default charset is used.
     */
    private void saveFile(String content, File f) throws IOException {
        FileOutputStream fos = new FileOutputStream(f);
        OutputStreamWriter out = new OutputStreamWriter(fos);
        out.write(content);
        out.flush();
        fos.getFD().sync();
        out.close();
    }

    public String loadFile(File f) throws IOException {
        String ret = "";
        try {
            InputStream inputStream = new FileInputStream(f);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // readLine drops line terminators and each line is re-terminated with \n, so
                // "a\r\nb" becomes "a\nb\n", ending in a newline even when the file had none.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString).append("\n");
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            // A missing file is logged and yields an empty result instead of reaching the error
            // toast; other IOExceptions still propagate to doInBackground.
            Log.e(this.getClass().getSimpleName(), "Exception reading file", e);
        }
        return ret;
    }

    @Override
    protected void onPostExecute(String contents) {
        if (e == null) {
            if (operationType == OperationTypeEnum.Read) {
                listener.onReadCompleted(contents);
            } else {
                listener.onSaveCompleted();
            }
        } else {
            Toast.makeText(this.context.getApplicationContext(),
                    context.getResources().getString(R.string.error_save_file) + ": " + e.toString(),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    public static String readTextFileFromAssets(Context context, String fileToRead) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(context.getAssets().open(fileToRead)));
            StringBuilder buffer = new StringBuilder();
            String line;
            // Same line handling as loadFile. On IOException the method logs and falls through to
            // return an empty string, and the finally block closes the reader while ignoring close
            // errors.
            while ((line = in.readLine()) != null) {
                buffer.append(line).append('\n');
            }
            return buffer.toString();
        } catch (IOException e) {
            Log.e("readTextFileFromAssets", "Error readind file " + fileToRead, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return "";
    }
}
