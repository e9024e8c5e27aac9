package com.renvovik.MigosNew;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread and hands the result to the callback. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
   private final DeleteCallback callback;

   public DeleteFileTask(DeleteCallback callback)
   {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(String... paths)
   {
      return (new File(paths[0])).delete();
   }

   @Override
   protected void onPostExecute(Boolean result)
   {
      this.callback.onResult(result);
   }

   public interface DeleteCallback
   {
      void onResult(boolean result);
   }
}
