/*
 * Runs as an Android service that keeps an audio cache, a map from source uri to local file, and
 * carries out downloads, deletions, saves and loads of that map by starting other services and
 * listening to their broadcasts. The CacheStore calls are forwarded to the current map, and they
 * fall back to empty defaults once onDestroy has dropped it. Downloads go to FileDownloader. Its
 * result broadcasts come back to an inner receiver, which updates the item status and sends the
 * result again under the AudioCache action names. Saves and loads go through AudioCacheSaver and
 * AudioCacheLoader: pendingSaveName and pendingLoadName match their replies to the current
 * request, and a queued load starts once the running save ends.
 */
package com.renvovik.MigosNew;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore itself, so a client that reaches the service through ServiceBinder can use
 * it as the cache while the map behind it is swapped by a load.
 */
public class AudioCacheService extends Service implements CacheStore
{
   private final Handler handler = new Handler();
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private boolean saving;
   private boolean loading;
   /**
    * Name of the cache file whose load last completed. onDestroy saves the map back under this
    * name, and while it is empty no save happens on destroy.
    */
   String loadedName = "";
   /**
    * Load waiting for the running save to end. The saver receiver starts it and clears it, and
    * loadCache also clears it when that same name is loaded directly.
    */
   String queuedLoadName = "";
   /**
    * File name of the save in progress, or empty. A second save for the same name is skipped while
    * it is set, and saver replies for any other name are ignored.
    */
   private String pendingSaveName;
   /**
    * File name of the load in progress, or empty, used the same way as pendingSaveName but for
    * loader replies.
    */
   private String pendingLoadName;
   /**
    * A completed load replaces this map and onDestroy sets it to null, which is why every
    * CacheStore method below checks it for null first.
    */
   CacheStore cache = new AudioCacheMap();
   /**
    * Outside listener, called after the STATUS_CHANGE broadcast for every status change of the
    * current map.
    */
   private StatusListener statusListener;
   private FileDownloaderReceiver downloaderReceiver;

   /**
    * Like the other forwarders, it returns CacheItem.empty() instead of failing after onDestroy
    * has nulled the map.
    */
   @Override
   public final CacheItem getItem(String uri)
   {
      if (this.cache != null)
         return this.cache.getItem(uri);
      else
         return CacheItem.empty();
   }

   @Override
   public final String getDirectory()
   {
      if (this.cache != null)
         return this.cache.getDirectory();
      else
         return "";
   }

   @Override
   public final void setStatusListener(StatusListener listener)
   {
      this.statusListener = listener;
   }

   @Override
   public final void setProgress(String uri, int progress)
   {
      if (this.cache != null)
         this.cache.setProgress(uri, progress);
   }

   @Override
   public final void setProgressAndStatus(String uri, int progress, CacheItem.Status status)
   {
      if (this.cache != null)
         this.cache.setProgressAndStatus(uri, progress, status);
   }

   @Override
   public final void setStatus(String uri, CacheItem.Status status)
   {
      if (this.cache != null)
         this.cache.setStatus(uri, status);
   }

   @Override
   public final void setPath(String uri, String path)
   {
      if (this.cache != null)
         this.cache.setPath(uri, path);
   }

   @Override
   public final void setComplete(String uri, boolean complete)
   {
      if (this.cache != null)
         this.cache.setComplete(uri, complete);
   }

   /**
    * Returns true when the file is already on disk or a download was started. Returns false when
    * the map is gone, the uri is null or empty, or ConnectivityUtil reports no network. Example:
    * overwrite false, hasFile true, but the file was removed from disk; the shortcut is skipped
    * and the item goes to QUEUED with a new FileDownloader run.
    */
   public final boolean startDownload(final String uri, boolean overwrite, final boolean autoplay)
   {
      if (this.cache != null)
      {
         if (uri != null && uri.length() > 0)
         {
            String path;
            if (!overwrite && this.cache.hasFile(uri))
            {
               path = this.cache.getFilePath(uri);
               // hasFile alone is not relied on; the stored path must still exist on disk before
               // the shortcut is taken.
               if ((new File(path)).exists())
               {
                  // No download is needed. ALREADY_IN_CACHE carries the uri, the existing path and
                  // the autoplay flag, so a listener can use the file at once.
                  this.cache.setStatus(uri, CacheItem.Status.READY);
                  Intent intent = new Intent();
                  intent.setAction("com.renvovik.MigosNew.AudioCache.broadcast.ALREADY_IN_CACHE");
                  intent.addCategory("android.intent.category.DEFAULT");
                  intent.putExtra("com.renvovik.MigosNew.extra.FROM_URI", uri);
                  intent.putExtra("com.renvovik.MigosNew.extra.TO_PATH", path);
                  intent.putExtra("com.renvovik.MigosNew.extra.AUTOPLAY", autoplay);
                  this.sendBroadcast(intent);
                  return true;
               }
            }

            if (ConnectivityUtil.isAvailable())
            {
               // QUEUED is set before the downloader starts; its DOWNLOADING broadcast later moves
               // the item on.
               this.cache.setStatus(uri, CacheItem.Status.QUEUED);
               // The directory is created first so the downloader can write into it. The mkdirs
               // result is not checked, and it is false whenever the directory already exists.
               path = this.cache.getDirectory();
               (new File(path)).mkdirs();
               // The new path is stored in the map before the intent is built, and TO_PATH is then
               // read back through getFilePath instead of using the allocated value directly.
               path = this.cache.allocatePath(uri);
               this.cache.setPath(uri, path);
               Intent intent = new Intent(this, FileDownloader.class);
               intent.putExtra("com.renvovik.MigosNew.extra.FROM_URI", uri);
               intent.putExtra("com.renvovik.MigosNew.extra.TO_PATH", this.cache.getFilePath(uri));
               intent.putExtra("com.renvovik.MigosNew.extra.ACCEPT_HEADER", "audio/*");
               intent.putExtra("com.renvovik.MigosNew.extra.AUTOPLAY", autoplay);
               // The downloader always gets OVERWRITE false. The caller's overwrite flag only
               // decides whether the existing-file shortcut above is skipped.
               intent.putExtra("com.renvovik.MigosNew.extra.OVERWRITE", false);
               ArrayList<String> unacceptableTypes = new ArrayList<>();
               unacceptableTypes.add("text/html");
               intent.putStringArrayListExtra("com.renvovik.MigosNew.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
               this.startService(intent);
               return true;
            }
         }
         return false;
      }
      else
          return false;
   }

   /**
    * Generic error with an empty FILE extra and no ERROR_MESSAGE. It is used for loader and saver
    * errors and for downloader errors that arrive without a message.
    */
   final void sendErrorBroadcast()
   {
      Intent intent = new Intent();
      intent.setAction("com.renvovik.MigosNew.AudioCache.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.renvovik.MigosNew.extra.FILE", "");
      this.sendBroadcast(intent);
   }

   /**
    * The status travels as the enum constant's name string, not as the enum value.
    */
   final void sendStatusBroadcast(String uri, CacheItem.Status status)
   {
      Intent intent = new Intent();
      intent.setAction("com.renvovik.MigosNew.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.renvovik.MigosNew.extra.STATUS", status.name());
      intent.putExtra("com.renvovik.MigosNew.extra.FILE", uri);
      this.sendBroadcast(intent);
   }

   /**
    * Like the forwarders above, these return false, NONE or an empty string once the map has been
    * dropped.
    */
   @Override
   public final boolean hasItem(String uri)
   {
      return this.cache != null ? this.cache.hasItem(uri) : false;
   }

   @Override
   public final boolean hasFile(String uri)
   {
      return this.cache != null ? this.cache.hasFile(uri) : false;
   }

   @Override
   public final CacheItem.Status getStatus(String uri)
   {
      return this.cache != null ? this.cache.getStatus(uri) : CacheItem.Status.NONE;
   }

   @Override
   public final String getFilePath(String uri)
   {
      return this.cache != null ? this.cache.getFilePath(uri) : "";
   }

   @Override
   public final String getFileNameFor(String uri)
   {
      return this.cache != null ? this.cache.getFileNameFor(uri) : "";
   }

   @Override
   public final String allocatePath(String uri)
   {
      return this.cache != null ? this.cache.allocatePath(uri) : "";
   }

   /**
    * Starts AudioCacheSaver with the whole map as an extra. Nothing happens for a null or empty
    * name, after destroy, or when the same name is already being saved. Example: two SAVE_CACHE
    * commands for the default file in a row start one save, and another is accepted only after the
    * saver's reply clears pendingSaveName. A different name replaces pendingSaveName, so replies
    * for the earlier name are then dropped.
    */
   final void saveCache(String name)
   {
      if (name != null && name.length() > 0 && this.cache != null)
      {
         if (!name.equals(this.pendingSaveName))
         {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast needs the current store to be an AudioCacheMap. That holds for the map set
            // in the field, the one made in onCreate, and the one a completed load delivers.
            intent.putExtra("com.renvovik.MigosNew.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
            intent.putExtra("com.renvovik.MigosNew.extra.FILENAME", name);
            this.saving = true;
            this.pendingSaveName = name;
            this.startService(intent);
         }
      }
   }

   /**
    * Starts AudioCacheLoader for the named file, with the same guards and duplicate rule as
    * saveCache. The map itself arrives later through the loader receiver.
    */
   final void loadCache(String name)
   {
      if (name != null && name.length() > 0 && this.cache != null)
         if (!name.equals(this.pendingLoadName))
         {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.renvovik.MigosNew.extra.FILENAME", name);
            this.loading = true;
            this.pendingLoadName = name;
            this.startService(intent);
            // Loading the queued name directly removes it from the queue, so the saver receiver
            // does not start it a second time.
            if (name.equals(this.queuedLoadName))
               this.queuedLoadName = "";
         }
   }

   /**
    * Returns false unless the map exists, the uri is non-empty, the network is available and the
    * item has a file. Otherwise it returns true, even when the stored path is null or empty and
    * nothing changes. The delete runs in DeleteFileTask, and the callback reports the result. A
    * file already missing on disk is only marked incomplete and READY, without a broadcast.
    */
   public final boolean deleteCachedFile(final String uri)
   {
      if (this.cache != null && uri != null && uri.length() > 0 && ConnectivityUtil.isAvailable() && this.cache.hasFile(uri))
      {
         final String path = this.cache.getFilePath(uri);
         if (path != null && path.length() > 0)
            if ((new File(path)).exists())
            {
               DeleteFileTask.DeleteCallback callback = new DeleteFileTask.DeleteCallback()
               {
                  @Override
                  public final void onResult(boolean result)
                  {
                     if (result)
                     {
                        // The item stays in the cache, marked incomplete with status READY, so a
                        // later startDownload fetches it again. These go through the service's own
                        // setters, which do nothing once onDestroy has set cache to null.
                        setComplete(uri, false);
                        setStatus(uri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.renvovik.MigosNew.AudioCache.broadcast.DELETED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.renvovik.MigosNew.extra.FROM_URI", uri);
                        intent.putExtra("com.renvovik.MigosNew.extra.TO_PATH", path);
                        sendBroadcast(intent);
                     }
                     else
                     {
                        // The error text is built from the string resource with the file path
                        // filled in.
                        String message = getString(R.string.unable_to_delete_file, path);
                        Intent intent = new Intent();
                        intent.setAction("com.renvovik.MigosNew.AudioCache.broadcast.ERROR");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.renvovik.MigosNew.extra.ERROR_MESSAGE", message);
                        intent.putExtra("com.renvovik.MigosNew.extra.FILE", uri);
                        sendBroadcast(intent);
                     }
                  }
               };
               (new DeleteFileTask(callback)).execute(path);
            }
            else
            {
               this.cache.setComplete(uri, false);
               this.cache.setStatus(uri, CacheItem.Status.READY);
            }
      }
      else
         return false;
      return true;
   }

   final void sendCancelledBroadcast(String name)
   {
      Intent intent = new Intent();
      intent.setAction("com.renvovik.MigosNew.AudioCache.broadcast.CANCELLED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.renvovik.MigosNew.extra.FILENAME", name);
      this.sendBroadcast(intent);
   }

   /**
    * The RECEIVER_NOT_EXPORTED flag exists only from API 33. On those versions it keeps broadcasts
    * from other apps away from these receivers; older versions use the plain two-argument
    * registration.
    */
   private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
         this.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
      else
         this.registerReceiver(receiver, intentFilter);
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      // Each bind gets a new ServiceBinder over this same instance, through which clients call the
      // service directly.
      return new ServiceBinder<AudioCacheService>(AudioCacheService.this);
   }

   @Override
   public void onCreate()
   {
      // The static context is set before any command can reach startDownload or deleteCachedFile,
      // and both call ConnectivityUtil.isAvailable.
      ConnectivityUtil.context = this.getApplicationContext();
      // A null map or the shared EMPTY instance is replaced with a fresh map, so updates do not go
      // to a missing or shared store.
      if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
         this.cache = new AudioCacheMap();

      // Each status change of this map becomes a STATUS_CHANGE broadcast and is then passed to the
      // outside listener, if one is set. A completed load replaces this map, so the loader
      // receiver attaches the same listener again.
      this.cache.setStatusListener(new CacheStore.StatusListener() {

         @Override
         public final void onStatusChanged(String uri, CacheItem.Status status)
         {
            sendStatusBroadcast(uri, status);
            if (statusListener != null)
               statusListener.onStatusChanged(uri, status);
         }
      });

      // Each receiver is created and registered only if none is held. onDestroy unregisters it and
      // sets it back to null.
      if (this.downloaderReceiver == null)
      {
         // Covers all four FileDownloader outcomes handled by FileDownloaderReceiver, in the
         // DEFAULT category that the downloader broadcasts are expected to carry.
         IntentFilter intentFilter = new IntentFilter("com.renvovik.MigosNew.FileDownloader.broadcast.DOWNLOADED");
         intentFilter.addAction("com.renvovik.MigosNew.FileDownloader.broadcast.DOWNLOADING");
         intentFilter.addAction("com.renvovik.MigosNew.FileDownloader.broadcast.CANCELLED");
         intentFilter.addAction("com.renvovik.MigosNew.FileDownloader.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.downloaderReceiver = new FileDownloaderReceiver();
         if (this.downloaderReceiver != null)
            this.registerLocalReceiver(this.downloaderReceiver, intentFilter);
      }

      if (this.saverReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.renvovik.MigosNew.AudioCacheSaver.broadcast.SAVED");
         intentFilter.addAction("com.renvovik.MigosNew.AudioCacheSaver.broadcast.CANCELLED");
         intentFilter.addAction("com.renvovik.MigosNew.AudioCacheSaver.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.saverReceiver = new AudioCacheSaverReceiver();
         if (this.saverReceiver != null)
         {
            this.registerLocalReceiver(this.saverReceiver, intentFilter);
            // Registering the saver receiver also starts the save state empty, with no save
            // pending.
            this.saving = false;
            this.pendingSaveName = "";
         }
      }

      if (this.loaderReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.renvovik.MigosNew.AudioCacheLoader.broadcast.LOADED");
         intentFilter.addAction("com.renvovik.MigosNew.AudioCacheLoader.broadcast.CANCELLED");
         intentFilter.addAction("com.renvovik.MigosNew.AudioCacheLoader.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.loaderReceiver = new AudioCacheLoaderReceiver();
         if (this.loaderReceiver != null)
         {
            this.registerLocalReceiver(loaderReceiver, intentFilter);
            this.loading = false;
            this.pendingLoadName = "";
         }
      }
   }

   @Override
   public void onDestroy()
   {
      // Receivers are unregistered first, so the reply to the save started below never reaches
      // this instance.
      if (this.downloaderReceiver != null)
      {
         this.unregisterReceiver(this.downloaderReceiver);
         this.downloaderReceiver = null;
      }

      if (this.saverReceiver != null)
      {
         this.unregisterReceiver(this.saverReceiver);
         this.saverReceiver = null;
         this.saving = false;
         this.pendingSaveName = "";
      }

      if (this.loaderReceiver != null)
      {
         this.unregisterReceiver(this.loaderReceiver);
         this.loaderReceiver = null;
         this.loading = false;
         this.pendingLoadName = "";
      }

      // The save runs while the map is still set, since saveCache does nothing once it is null.
      // pendingSaveName was just cleared, so this save is not skipped as a duplicate. If no load
      // ever completed, loadedName is empty and nothing is saved.
      this.saveCache(this.loadedName);
      if (this.cache != null)
         this.cache.setStatusListener(null);
      // From here on the CacheStore getters return their empty defaults and the setters do
      // nothing.
      this.cache = null;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // START and SET_ITEM do nothing beyond having the service started, and an unknown action is
      // ignored.
      String action = intent.getAction();
      if (!action.equals("com.renvovik.MigosNew.AudioCache.action.START"))
      {
         if (action.equals("com.renvovik.MigosNew.AudioCache.action.SAVE_CACHE"))
         {
            String name = intent.getStringExtra("com.renvovik.MigosNew.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name; the same
            // holds for LOAD_CACHE below.
            if (name == null || name.length() == 0)
               name = "com.renvovik.MigosNew_cache.dat";
            this.saveCache(name);
         }
         else if (action.equals("com.renvovik.MigosNew.AudioCache.action.LOAD_CACHE"))
         {
            String name = intent.getStringExtra("com.renvovik.MigosNew.extra.FILENAME");
            if (name == null || name.length() == 0)
               name = "com.renvovik.MigosNew_cache.dat";
            this.loadCache(name);
         }
         else if (!action.equals("com.renvovik.MigosNew.AudioCache.action.SET_ITEM"))
            if (action.equals("com.renvovik.MigosNew.AudioCache.action.DOWNLOAD"))
            {
               String uri = intent.getStringExtra("com.renvovik.MigosNew.extra.FROM_URI");
               boolean overwrite = intent.getBooleanExtra("com.renvovik.MigosNew.extra.OVERWRITE", false);
               boolean autoplay = intent.getBooleanExtra("com.renvovik.MigosNew.extra.AUTOPLAY", false);
               // The sender never gets the return value. Results are seen only through the
               // broadcasts these methods send, and a false return, such as having no network,
               // sends none.
               startDownload(uri, overwrite, autoplay);
            }
            else if (action.equals("com.renvovik.MigosNew.AudioCache.action.DELETE"))
            {
               String uri = intent.getStringExtra("com.renvovik.MigosNew.extra.FROM_URI");
               deleteCachedFile(uri);
            }
      }
      // After the process is killed, the system does not restart the service until a new command
      // arrives.
      return START_NOT_STICKY;
   }

   @Override
   public boolean onUnbind(Intent intent)
   {
      // Returning true makes Android call onRebind instead of onBind when clients bind again after
      // all had unbound.
      return true;
   }

   /**
    * Applies FileDownloader broadcasts to the current map. Only uris that the map has an item for
    * are handled, so results for unknown uris are dropped.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.renvovik.MigosNew.FileDownloader.broadcast.DOWNLOADING".equals(action))
         {
            String uri = intent.getStringExtra("com.renvovik.MigosNew.extra.FROM_URI");
            // The file path is passed on as the downloader reported it, not read from the map.
            if (uri != null && uri.length() > 0 && cache.hasItem(uri))
            {
               String path = intent.getStringExtra("com.renvovik.MigosNew.extra.TO_PATH");
               cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
               Intent broadcast = new Intent();
               broadcast.setAction("com.renvovik.MigosNew.AudioCache.broadcast.DOWNLOADING");
               broadcast.addCategory("android.intent.category.DEFAULT");
               broadcast.putExtra("com.renvovik.MigosNew.extra.FROM_URI", uri);
               broadcast.putExtra("com.renvovik.MigosNew.extra.TO_PATH", path);
               sendBroadcast(broadcast);
            }
         }

         if ("com.renvovik.MigosNew.FileDownloader.broadcast.DOWNLOADED".equals(action))
         {
            String uri = intent.getStringExtra("com.renvovik.MigosNew.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && cache.hasItem(uri))
            {
               String path = intent.getStringExtra("com.renvovik.MigosNew.extra.TO_PATH");
               // setComplete runs before setStatus, so the item is already complete when its
               // status becomes DOWNLOADED.
               cache.setComplete(uri, true);
               cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
               // The autoplay flag sent with the download request comes back from the downloader
               // and is passed on unchanged.
               boolean autoplay = intent.getBooleanExtra("com.renvovik.MigosNew.extra.AUTOPLAY", false);
               Intent broadcast = new Intent();
               broadcast.setAction("com.renvovik.MigosNew.AudioCache.broadcast.DOWNLOADED");
               broadcast.addCategory("android.intent.category.DEFAULT");
               broadcast.putExtra("com.renvovik.MigosNew.extra.FROM_URI", uri);
               broadcast.putExtra("com.renvovik.MigosNew.extra.TO_PATH", path);
               broadcast.putExtra("com.renvovik.MigosNew.extra.AUTOPLAY", autoplay);
               sendBroadcast(broadcast);
            }
         }
         else if ("com.renvovik.MigosNew.FileDownloader.broadcast.CANCELLED".equals(action))
         {
            String uri = intent.getStringExtra("com.renvovik.MigosNew.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && cache.hasItem(uri))
               cache.setStatus(uri, CacheItem.Status.CANCELLED);
         }
         else if ("com.renvovik.MigosNew.FileDownloader.broadcast.ERROR".equals(action))
         {
            String uri = intent.getStringExtra("com.renvovik.MigosNew.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && cache.hasItem(uri))
            {
               cache.setStatus(uri, CacheItem.Status.ERROR);
               String msg = intent.getStringExtra("com.renvovik.MigosNew.extra.ERROR_MESSAGE");
               // The downloader's message is forwarded as ERROR_MESSAGE, with the uri as FILE,
               // when present. Otherwise the plain error broadcast with an empty FILE is sent.
               if (msg != null && msg.length() > 0)
               {
                  Intent broadcast = new Intent();
                  broadcast.setAction("com.renvovik.MigosNew.AudioCache.broadcast.ERROR");
                  broadcast.addCategory("android.intent.category.DEFAULT");
                  broadcast.putExtra("com.renvovik.MigosNew.extra.ERROR_MESSAGE", msg);
                  broadcast.putExtra("com.renvovik.MigosNew.extra.FILE", uri);
                  sendBroadcast(broadcast);
               }
               else
                  sendErrorBroadcast();
            }
         }
      }
   }

   /**
    * Accepts loader replies only for the name in pendingLoadName. A reply for an earlier load that
    * a newer loadCache call replaced is ignored, and so is any reply after onDestroy cleared the
    * name.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         String name;
         if ("com.renvovik.MigosNew.AudioCacheLoader.broadcast.LOADED".equals(action))
         {
            name = intent.getStringExtra("com.renvovik.MigosNew.extra.FILENAME");
            if (name != null)
            {
               if (name.equals(pendingLoadName))
               {
                  loadedName = name;
                  // The loaded map replaces the current one outright, together with any statuses
                  // and paths set on the old map in the meantime. loadedName is the name onDestroy
                  // later saves under.
                  cache = (AudioCacheMap) intent.getParcelableExtra("com.renvovik.MigosNew.extra.AUDIO_CACHE");
                  if (name.equals(queuedLoadName))
                     queuedLoadName = "";
                  // The new map has none of the listener set in onCreate, so the same forwarding
                  // to broadcasts and the outside listener is attached again.
                  cache.setStatusListener(new StatusListener() {

                     @Override
                     public final void onStatusChanged(String uri, CacheItem.Status status)
                     {
                        sendStatusBroadcast(uri, status);
                        if (statusListener != null)
                           statusListener.onStatusChanged(uri, status);
                     }
                  });
                  Intent broadcast = new Intent();
                  broadcast.setAction("com.renvovik.MigosNew.AudioCache.broadcast.LOADED");
                  broadcast.addCategory("android.intent.category.DEFAULT");
                  broadcast.putExtra("com.renvovik.MigosNew.extra.FILENAME", name);
                  sendBroadcast(broadcast);
                  loading = false;
                  pendingLoadName = "";
               }
            }
         }
         else if ("com.renvovik.MigosNew.AudioCacheLoader.broadcast.CANCELLED".equals(action))
         {
            name = intent.getStringExtra("com.renvovik.MigosNew.extra.FILENAME");
            if (name != null && name.equals(pendingLoadName))
            {
               sendCancelledBroadcast(name);
               loading = false;
               pendingLoadName = "";
            }
         }
         else if ("com.renvovik.MigosNew.AudioCacheLoader.broadcast.ERROR".equals(action))
         {
            name = intent.getStringExtra("com.renvovik.MigosNew.extra.FILENAME");
            if (name != null && name.equals(pendingLoadName))
            {
               sendErrorBroadcast();
               loading = false;
               pendingLoadName = "";
            }
         }
      }
   }

   /**
    * Every save outcome (saved, cancelled or error) for the pending name clears the pending save
    * and then starts the queued load, if any. Example: with queuedLoadName "b.dat", a SAVED reply
    * sends SAVED and then calls loadCache("b.dat").
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         String name;
         if ("com.renvovik.MigosNew.AudioCacheSaver.broadcast.SAVED".equals(action))
         {
            name = intent.getStringExtra("com.renvovik.MigosNew.extra.FILENAME");
            if (name != null && name.equals(pendingSaveName))
            {
               Intent broadcast = new Intent();
               broadcast.setAction("com.renvovik.MigosNew.AudioCache.broadcast.SAVED");
               broadcast.addCategory("android.intent.category.DEFAULT");
               broadcast.putExtra("com.renvovik.MigosNew.extra.FILENAME", name);
               sendBroadcast(broadcast);
               saving = false;
               pendingSaveName = "";
               if (queuedLoadName != null && queuedLoadName.length() > 0)
               {
                  loadCache(queuedLoadName);
                  // Cleared here as well, because loadCache skips and leaves the queue alone when
                  // the same name is already loading.
                  queuedLoadName = "";
               }
            }
         }
         else if ("com.renvovik.MigosNew.AudioCacheSaver.broadcast.CANCELLED".equals(action))
         {
            name = intent.getStringExtra("com.renvovik.MigosNew.extra.FILENAME");
            if (name != null && name.equals(pendingSaveName))
            {
               sendCancelledBroadcast(name);
               saving = false;
               pendingSaveName = "";
               if (queuedLoadName != null && queuedLoadName.length() > 0)
               {
                  // Same hand-off as after a successful save, so a cancelled save does not hold up
                  // the queued load.
                  loadCache(queuedLoadName);
                  queuedLoadName = "";
               }
            }
         }
         else if ("com.renvovik.MigosNew.AudioCacheSaver.broadcast.ERROR".equals(action))
         {
            name = intent.getStringExtra("com.renvovik.MigosNew.extra.FILENAME");
            if (name != null && name.equals(pendingSaveName))
            {
               sendErrorBroadcast();
               saving = false;
               pendingSaveName = "";
               if (queuedLoadName != null && queuedLoadName.length() > 0)
               {
                  // After a failed save the queued load still starts, but it reads whatever that
                  // file held before.
                  loadCache(queuedLoadName);
                  queuedLoadName = "";
               }
            }
         }
      }
   }
}
