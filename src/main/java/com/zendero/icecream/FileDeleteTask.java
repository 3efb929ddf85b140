package com.zendero.icecream;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files of the given paths in the background, then tells its callback whether they
 * were all deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    /**
     * Told whether the files were deleted
     */
    public interface DeleteCallback
    {
        void onDeleted(boolean ok);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean ok = true;
        for (String path : paths) {
            ok &= new File(path).delete();
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok)
    {
        if (callback != null) {
            callback.onDeleted(ok);
        }
    }
}
