package com.renvovik.MigosNew;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.nio.file.Files;

/**
 * Reads the app's private file FILENAME, as written by AudioCacheSaver, back into an AudioCacheMap
 * off the main thread, then broadcasts LOADED with it in AUDIO_CACHE, or ERROR when the file is
 * missing or unreadable; both with FILENAME.
 */
public class AudioCacheLoader extends IntentService
{
   public AudioCacheLoader()
   {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      String name = intent.getStringExtra("com.renvovik.MigosNew.extra.FILENAME");
      Parcel parcel = Parcel.obtain();
      Intent broadcast = new Intent("com.renvovik.MigosNew.AudioCacheLoader.broadcast.LOADED");
      try
      {
         byte[] data = Files.readAllBytes(this.getFileStreamPath(name).toPath());
         parcel.unmarshall(data, 0, data.length);
         parcel.setDataPosition(0);
         broadcast.putExtra("com.renvovik.MigosNew.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
      }
      catch (Exception e)
      {
         broadcast.setAction("com.renvovik.MigosNew.AudioCacheLoader.broadcast.ERROR");
      }
      parcel.recycle();
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.renvovik.MigosNew.extra.FILENAME", name);
      this.sendBroadcast(broadcast);
   }
}
