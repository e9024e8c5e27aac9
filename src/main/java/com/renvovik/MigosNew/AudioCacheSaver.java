package com.renvovik.MigosNew;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE, as a marshalled Parcel, to the app's private file
 * FILENAME off the main thread, then broadcasts SAVED, or ERROR when it cannot be written; both
 * with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
   public AudioCacheSaver()
   {
      super("AudioCacheSaver");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      String name = intent.getStringExtra("com.renvovik.MigosNew.extra.FILENAME");
      AudioCacheMap map = intent.getParcelableExtra("com.renvovik.MigosNew.extra.AUDIO_CACHE");
      Parcel parcel = Parcel.obtain();
      Intent broadcast = new Intent("com.renvovik.MigosNew.AudioCacheSaver.broadcast.SAVED");
      try (FileOutputStream out = this.openFileOutput(name, MODE_PRIVATE))
      {
         map.writeToParcel(parcel, 0);
         out.write(parcel.marshall());
      }
      catch (Exception e)
      {
         broadcast.setAction("com.renvovik.MigosNew.AudioCacheSaver.broadcast.ERROR");
      }
      parcel.recycle();
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.renvovik.MigosNew.extra.FILENAME", name);
      this.sendBroadcast(broadcast);
   }
}
