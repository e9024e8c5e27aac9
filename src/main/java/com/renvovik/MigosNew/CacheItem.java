package com.renvovik.MigosNew;

/**
 * One cached uri: the path of its file, the download progress, the status and whether the file is
 * complete.
 */
public class CacheItem
{
   public enum Status
   {
      NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
   }

   String path = "";
   int progress;
   Status status = Status.NONE;
   boolean complete;

   /** The item of a uri that is not in the cache. */
   public static CacheItem empty()
   {
      return new CacheItem();
   }
}
