package com.renvovik.MigosNew;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH off the main thread, sending the Accept header ACCEPT_HEADER and
 * refusing a response whose content type is in UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING when
 * it starts, then DOWNLOADED or ERROR. The body is written to a ".part" file beside TO_PATH and
 * renamed once complete, so a failed download leaves no partial file; with OVERWRITE false an
 * existing file at TO_PATH is never replaced.
 */
public class FileDownloader extends IntentService
{
   public FileDownloader()
   {
      super("FileDownloader");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      String uri = intent.getStringExtra("com.renvovik.MigosNew.extra.FROM_URI");
      String path = intent.getStringExtra("com.renvovik.MigosNew.extra.TO_PATH");
      Intent broadcast = new Intent("com.renvovik.MigosNew.FileDownloader.broadcast.DOWNLOADING");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.renvovik.MigosNew.extra.FROM_URI", uri);
      broadcast.putExtra("com.renvovik.MigosNew.extra.TO_PATH", path);
      this.sendBroadcast(broadcast);

      File file = new File(path);
      File part = new File(path + ".part");
      broadcast = new Intent();
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.renvovik.MigosNew.extra.FROM_URI", uri);
      try
      {
         boolean overwrite = intent.getBooleanExtra("com.renvovik.MigosNew.extra.OVERWRITE", false);
         if (!overwrite && file.exists())
            throw new IOException("File already exists: " + path);
         URLConnection connection = (new URL(uri)).openConnection();
         connection.setRequestProperty("Accept", intent.getStringExtra("com.renvovik.MigosNew.extra.ACCEPT_HEADER"));
         String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
         ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.renvovik.MigosNew.extra.UNACCEPTABLE_MIME_TYPES");
         if (unacceptableTypes.contains(type))
            throw new IOException("Unacceptable content type " + type + ": " + uri);
         try (InputStream in = connection.getInputStream())
         {
            Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
         }
         if (!part.renameTo(file))
            throw new IOException("Unable to write " + path);
         broadcast.setAction("com.renvovik.MigosNew.FileDownloader.broadcast.DOWNLOADED");
         broadcast.putExtra("com.renvovik.MigosNew.extra.TO_PATH", path);
         broadcast.putExtra("com.renvovik.MigosNew.extra.AUTOPLAY", intent.getBooleanExtra("com.renvovik.MigosNew.extra.AUTOPLAY", false));
      }
      catch (IOException e)
      {
         part.delete();
         broadcast.setAction("com.renvovik.MigosNew.FileDownloader.broadcast.ERROR");
         broadcast.putExtra("com.renvovik.MigosNew.extra.ERROR_MESSAGE", e.toString());
      }
      this.sendBroadcast(broadcast);
   }
}
