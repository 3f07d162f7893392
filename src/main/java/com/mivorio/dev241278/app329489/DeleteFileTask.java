package com.mivorio.dev241278.app329489;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file paths it is given off the main thread and tells the listener whether all of
 * them were deleted.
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
        boolean success = paths.length > 0;
        for (String path : paths) {
            success &= path != null && new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onDeleteFinished(success);
        }
    }
}
