package com.renvovik.MigosNew;

/**
 * A cache of audio files keyed by uri: each uri has a CacheItem with its file path, progress,
 * status and whether its file is complete.
 */
public interface CacheStore
{
   CacheItem getItem(String uri);

   /** The folder the audio files go to. */
   String getDirectory();

   void setStatusListener(StatusListener listener);

   void setProgress(String uri, int progress);

   void setProgressAndStatus(String uri, int progress, CacheItem.Status status);

   void setStatus(String uri, CacheItem.Status status);

   void setPath(String uri, String path);

   void setComplete(String uri, boolean complete);

   boolean hasItem(String uri);

   /** True when the item's file is complete and has a path; the file itself is not checked. */
   boolean hasFile(String uri);

   CacheItem.Status getStatus(String uri);

   String getFilePath(String uri);

   /** The file name the uri is stored under. */
   String getFileNameFor(String uri);

   /** A path in getDirectory() for the uri's file name that no existing file takes. */
   String allocatePath(String uri);

   interface StatusListener
   {
      void onStatusChanged(String uri, CacheItem.Status status);
   }
}
