/*
 * Runs AudioCacheService under Robolectric against a local HttpServer, driving it through the same
 * action intents Android would deliver. send calls startCommand on the controller directly, so the
 * service's own handling runs at once, while the services it starts only queue up until settle
 * runs them and delivers their broadcasts. Each test then checks the cache through the service's
 * getters and through the AudioCache broadcasts recorded on the application, which sent filters by
 * action suffix.
 */
package com.renvovik.MigosNew;

import static com.renvovik.MigosNew.AudioCacheExample.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
   /**
    * Prefix shared by every extra key that the services read and write.
    */
   private static final String EXTRA = "com.renvovik.MigosNew.extra.";
   private final Application app = RuntimeEnvironment.getApplication();
   private HttpServer server;
   private ServiceController<AudioCacheService> controller;
   private AudioCacheService service;

   @Before
   public void setUp() throws Exception
   {
      // Serves "audio of <path>" as audio/mpeg, or as text/html for paths ending in .html.
      this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      this.server.createContext("/", exchange -> {
         String path = exchange.getRequestURI().getPath();
         byte[] body = ("audio of " + path).getBytes();
         exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
         // A length of 0 makes HttpServer use chunked encoding, so a broken path can stop mid-body
         // without the client seeing a short Content-Length.
         exchange.sendResponseHeaders(200, path.contains("broken") ? 0 : body.length);
         exchange.getResponseBody().write(body);
         exchange.getResponseBody().flush();
         // A path with "broken" in it breaks off in the middle of the chunked body.
         if (path.contains("broken"))
            throw new IOException("broken off");
         exchange.close();
      });
      this.server.start();
      // create() runs onCreate; the field holds the instance the controller drives, so calls on it
      // see the state left by send.
      this.controller = Robolectric.buildService(AudioCacheService.class).create();
      this.service = this.controller.get();
   }

   @After
   public void tearDown()
   {
      this.server.stop(0);
   }

   private String url(String path)
   {
      // The server was bound to port 0, so the system chose a free port and it is read back here.
      return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
   }

   /** Sends the service an action with one extra; flag sets both AUTOPLAY and OVERWRITE. */
   private void send(String action, String key, String value, boolean flag)
   {
      Intent intent = new Intent("com.renvovik.MigosNew.AudioCache.action." + action).putExtra(EXTRA + key, value);
      // The start id is always 1; flag true sets both AUTOPLAY and OVERWRITE.
      this.controller.withIntent(intent.putExtra(EXTRA + "AUTOPLAY", flag).putExtra(EXTRA + "OVERWRITE", flag)).startCommand(0, 1);
   }

   private List<Intent> sent(String broadcast)
   {
      return shadowOf(this.app).getBroadcastIntents().stream()
            .filter(intent -> intent.getAction().equals("com.renvovik.MigosNew.AudioCache.broadcast." + broadcast))
            .collect(Collectors.toList());
   }

   private void download(String... uris) throws Exception
   {
      for (String uri : uris)
         this.send("DOWNLOAD", "FROM_URI", uri, false);
      // All downloads are queued first, then settle runs the queued FileDownloaders in order.
      settle();
   }

   @Test
   public void downloadPutsFilesIntoTheCache() throws Exception
   {
      String a = this.url("/a.mp3");
      String b = this.url("/music/b.mp3");
      // This start is not settled on its own; download(b) settles it together with b, which is why
      // a comes first in DOWNLOADED.
      this.send("DOWNLOAD", "FROM_URI", a, true);
      this.download(b);

      for (String uri : List.of(a, b))
      {
         File file = new File(this.service.getFilePath(uri));
         assertEquals(this.service.getDirectory(), file.getParent());
         assertEquals("audio of " + uri.substring(uri.indexOf('/', 7)), Files.readString(file.toPath()));
         assertEquals(CacheItem.Status.DOWNLOADED, this.service.getStatus(uri));
         assertTrue(this.service.hasFile(uri));
      }
      assertEquals(2, this.sent("DOWNLOADING").size());
      List<Intent> downloaded = this.sent("DOWNLOADED");
      assertEquals(a, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
      assertTrue(downloaded.get(0).getBooleanExtra(EXTRA + "AUTOPLAY", false));
      assertEquals(this.service.getFilePath(b), downloaded.get(1).getStringExtra(EXTRA + "TO_PATH"));
      assertFalse(downloaded.get(1).getBooleanExtra(EXTRA + "AUTOPLAY", true));
      List<String> statuses = new ArrayList<>();
      for (Intent intent : this.sent("STATUS_CHANGE"))
         if (intent.getStringExtra(EXTRA + "FILE").equals(a))
            statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
      // Only the broadcasts for a are kept; they must show exactly these three steps in this
      // order.
      assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
   }

   @Test
   public void refusedDownloadsLeaveNoFile() throws Exception
   {
      // The .html page is served as text/html and the broken path fails mid-body; the test expects
      // each to end in ERROR with neither the file nor its ".part" left.
      for (String uri : List.of(this.url("/page.html"), this.url("/broken.mp3")))
      {
         this.download(uri);
         assertEquals(CacheItem.Status.ERROR, this.service.getStatus(uri));
         assertFalse(new File(this.service.getFilePath(uri)).exists());
         assertFalse(new File(this.service.getFilePath(uri) + ".part").exists());
      }
      assertEquals(2, this.sent("ERROR").size());

      // Told not to overwrite, the downloader leaves a file at TO_PATH as it is.
      File existing = new File(this.app.getFilesDir(), "a.mp3");
      Files.writeString(existing.toPath(), "old");
      // Started directly with no OVERWRITE extra, which defaults to false, so the existing file
      // makes the downloader fail before it connects.
      this.app.startService(new Intent(this.app, FileDownloader.class)
            .putExtra(EXTRA + "FROM_URI", this.url("/a.mp3"))
            .putExtra(EXTRA + "TO_PATH", existing.getPath())
            .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>()));
      settle();
      List<Intent> broadcasts = shadowOf(this.app).getBroadcastIntents();
      // The newest broadcast is the FileDownloader's own ERROR.
      assertEquals("com.renvovik.MigosNew.FileDownloader.broadcast.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
      assertEquals("old", Files.readString(existing.toPath()));
   }

   @Test
   public void cachedUriIsDownloadedAgainOnlyWithOverwrite() throws Exception
   {
      String a = this.url("/a.mp3");
      this.download(a);
      String path = this.service.getFilePath(a);

      this.send("DOWNLOAD", "FROM_URI", a, false);
      // A cached uri without OVERWRITE queues no download; the service answers ALREADY_IN_CACHE
      // with the existing path and sets the status to READY.
      assertNull(shadowOf(this.app).getNextStartedService());
      assertEquals(path, this.sent("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
      assertEquals(CacheItem.Status.READY, this.service.getStatus(a));

      this.send("DOWNLOAD", "FROM_URI", a, true);
      settle();
      // With OVERWRITE the old file still exists when the new download starts, so the new copy
      // lands at a different path.
      assertNotEquals(path, this.service.getFilePath(a));
      assertEquals("audio of /a.mp3", Files.readString(new File(this.service.getFilePath(a)).toPath()));
      assertEquals(CacheItem.Status.DOWNLOADED, this.service.getStatus(a));
   }

   @Test
   public void downloadNeedsUriAndConnectivity()
   {
      // An empty uri is refused straight away.
      assertFalse(this.service.startDownload("", false, false));
      ConnectivityManager manager = (ConnectivityManager) this.app.getSystemService(Context.CONNECTIVITY_SERVICE);
      // A null active network makes ConnectivityUtil.isAvailable return false.
      shadowOf(manager).setActiveNetworkInfo(null);
      assertFalse(this.service.startDownload(this.url("/a.mp3"), false, false));
      assertNull(shadowOf(this.app).getNextStartedService());
      // A refused download must not create an item for the uri.
      assertFalse(this.service.hasItem(this.url("/a.mp3")));
   }

   @Test
   public void deleteRemovesTheFileAndKeepsTheItem() throws Exception
   {
      String a = this.url("/a.mp3");
      this.download(a);
      String path = this.service.getFilePath(a);
      this.send("DELETE", "FROM_URI", a, false);
      settle();

      assertFalse(new File(path).exists());
      Intent deleted = this.sent("DELETED").get(0);
      assertEquals(a, deleted.getStringExtra(EXTRA + "FROM_URI"));
      assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
      // Deleting drops the file but keeps the item, which goes back to READY and no longer counts
      // as having a file.
      assertEquals(CacheItem.Status.READY, this.service.getStatus(a));
      assertFalse(this.service.hasFile(a));
      this.download(a);
      assertEquals(CacheItem.Status.DOWNLOADED, this.service.getStatus(a));
      assertTrue(new File(this.service.getFilePath(a)).exists());

      // A delete still running when the service is destroyed ends without touching the cache.
      CompletableFuture<Void> hold = new CompletableFuture<>();
      // The blocking job holds AsyncTask's serial executor, so the DeleteFileTask queued by send
      // cannot run until after destroy.
      AsyncTask.SERIAL_EXECUTOR.execute(hold::join);
      this.send("DELETE", "FROM_URI", a, false);
      this.controller.destroy();
      hold.complete(null);
      settle();
      assertFalse(new File(path).exists());
      // The held delete still runs after destroy: the file is gone and a second DELETED broadcast
      // is recorded.
      assertEquals(2, this.sent("DELETED").size());
   }

   @Test
   public void deleteFailures() throws Exception
   {
      // An empty uri and a uri without a cached file both return false without starting anything.
      assertFalse(this.service.deleteCachedFile(""));
      assertFalse(this.service.deleteCachedFile(this.url("/a.mp3")));

      // A folder that holds a file cannot be deleted.
      File folder = new File(this.service.getDirectory(), "full");
      // mkdirs makes "file" a subfolder, so "full" is a non-empty folder that File.delete cannot
      // remove.
      new File(folder, "file").mkdirs();
      // Setting path and complete directly makes "uri" count as cached without a download.
      this.service.setPath("uri", folder.getPath());
      this.service.setComplete("uri", true);
      // True only means the deletion was started; its failure arrives later as an ERROR broadcast.
      assertTrue(this.service.deleteCachedFile("uri"));
      settle();
      Intent error = this.sent("ERROR").get(0);
      assertEquals("Unable to delete file " + folder.getPath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
      // After a failed delete the item still counts as having its file.
      assertTrue(this.service.hasFile("uri"));
   }

   @Test
   public void savedCacheLoadsIntoANewService() throws Exception
   {
      String a = this.url("/a.mp3");
      String b = this.url("/b.mp3");
      this.download(a, b);
      List<String> paths = List.of(this.service.getFilePath(a), this.service.getFilePath(b));
      this.send("SAVE_CACHE", "FILENAME", "test.dat", false);
      settle();
      assertEquals("test.dat", this.sent("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
      this.controller.destroy();

      ServiceController<AudioCacheService> next = Robolectric.buildService(AudioCacheService.class).create();
      AudioCacheService loaded = next.get();
      // A fresh service is told to load the file that the destroyed one saved.
      next.withIntent(new Intent("com.renvovik.MigosNew.AudioCache.action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "test.dat")).startCommand(0, 1);
      settle();
      assertEquals(1, this.sent("LOADED").size());
      assertEquals(paths, List.of(loaded.getFilePath(a), loaded.getFilePath(b)));
      assertTrue(loaded.hasFile(a) && loaded.hasFile(b));
      assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(b));
      List<String> changes = new ArrayList<>();
      loaded.setStatusListener((uri, status) -> changes.add(uri + " " + status));
      loaded.setStatus(a, CacheItem.Status.READY);
      // The repeated status is ignored, so the listener records a single change.
      loaded.setStatus(a, CacheItem.Status.READY);
      // Runs any work posted to the main thread before the listener's record is checked.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(List.of(a + " READY"), changes);
      List<Intent> statusChanges = this.sent("STATUS_CHANGE");
      // The change is also broadcast, with the status sent by name.
      assertEquals("READY", statusChanges.get(statusChanges.size() - 1).getStringExtra(EXTRA + "STATUS"));

      // Destroyed, the service saves the cache back under the name it was loaded from.
      this.app.deleteFile("test.dat");
      next.destroy();
      settle();
      // The file exists again only because destroying the service wrote it.
      assertTrue(this.app.getFileStreamPath("test.dat").exists());
   }

   @Test
   public void failedSaveAndLoadGiveError() throws Exception
   {
      CacheStore cache = this.service.cache;
      this.send("LOAD_CACHE", "FILENAME", "missing.dat", false);
      // openFileOutput refuses a name containing a path separator, so the saver broadcasts ERROR.
      this.send("SAVE_CACHE", "FILENAME", "no/such/folder.dat", false);
      settle();
      assertEquals(2, this.sent("ERROR").size());
      // A failed load must leave the service's cache object as it was.
      assertSame(cache, this.service.cache);
   }
}
