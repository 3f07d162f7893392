/*
 * Deletes one file on AsyncTask's background thread and reports the result of File.delete to the
 * listener back on the main thread. Only the first path given is used.
 */
package com.mivorio.dev241278.app329489;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file path it is given off the main thread and tells the listener whether it was
 * deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onDeleteFinished(boolean success);
    }

    private final DeleteListener listener;

    public DeleteFileTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // delete returns false for a missing file as well as for a failed delete, so the listener
        // cannot tell the two apart.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onDeleteFinished(success);
        }
    }
}
