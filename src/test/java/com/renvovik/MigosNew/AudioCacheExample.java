package com.renvovik.MigosNew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * The example: plays Android's part for AudioCacheService under Robolectric. It sends the service
 * the actions given in the system property "actions", one word each (START, DOWNLOAD,uri[,OVERWRITE]
 * [,AUTOPLAY], DELETE,uri, SAVE_CACHE[,name], LOAD_CACHE[,name]), runs the services that it starts,
 * prints each broadcast that it sends, and at the end each uri's status and path. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
{
   @Test
   public void run() throws Exception
   {
      ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
      Set<String> uris = new LinkedHashSet<>();
      int printed = 0;
      int startId = 0;
      for (String word : System.getProperty("actions", "").trim().split("\\s+"))
      {
         List<String> parts = List.of(word.split(",", -1));
         Intent intent = new Intent("com.renvovik.MigosNew.AudioCache.action." + parts.get(0));
         boolean named = parts.get(0).endsWith("_CACHE");
         if (parts.size() > 1)
         {
            intent.putExtra("com.renvovik.MigosNew.extra." + (named ? "FILENAME" : "FROM_URI"), parts.get(1));
            if (!named && parts.get(1).length() > 0)
               uris.add(parts.get(1));
         }
         intent.putExtra("com.renvovik.MigosNew.extra.OVERWRITE", parts.contains("OVERWRITE"));
         intent.putExtra("com.renvovik.MigosNew.extra.AUTOPLAY", parts.contains("AUTOPLAY"));
         controller.withIntent(intent).startCommand(0, ++startId);
         settle();
         List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
         for (; printed < broadcasts.size(); printed++)
         {
            Intent broadcast = broadcasts.get(printed);
            if (broadcast.getAction().startsWith("com.renvovik.MigosNew.AudioCache.broadcast."))
               System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
         }
      }
      @SuppressWarnings("unchecked")
      AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
      for (String uri : uris)
         System.out.println(uri + " " + service.getStatus(uri) + " " + service.getFilePath(uri));
      controller.destroy();
      settle();
   }

   /**
    * Runs each service that was started, as Android would, until it stops itself, waits for the
    * AsyncTasks, and delivers the broadcasts; again while that starts more services.
    */
   static void settle() throws Exception
   {
      do
      {
         Intent intent;
         while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
         {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            for (long end = System.currentTimeMillis() + 20000; !shadowOf(controller.get()).isStoppedBySelf(); Thread.sleep(10))
               if (System.currentTimeMillis() > end)
                  throw new IllegalStateException(type.getSimpleName() + " did not stop");
            controller.destroy();
         }
         // AsyncTask.execute runs its tasks in turn: once this one runs, the earlier ones are done.
         CountDownLatch tasksDone = new CountDownLatch(1);
         AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
         tasksDone.await();
         shadowOf(Looper.getMainLooper()).idle();
      }
      while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
   }
}
