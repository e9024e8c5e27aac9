/*
 * Keeps one CacheItem per uri in a HashMap. Every setter goes through itemFor, so writing to an
 * unknown uri creates its item, while every getter goes through getItem, which never stores
 * anything. setStatus calls the StatusListener only when the status really changes. writeToParcel
 * writes a count followed by five fields per entry, and CREATOR reads them back in the same order.
 * The listener is not parceled, so a map built by CREATOR has none until setStatusListener is
 * called.
 */
package com.renvovik.MigosNew;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The CacheStore behind AudioCacheService: a map from uri to CacheItem. The setters create the item
 * of a new uri, and a status change is passed to the StatusListener. Parcelable, so that it can be
 * handed to AudioCacheSaver and back from AudioCacheLoader.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
   public static final AudioCacheMap EMPTY = new AudioCacheMap();

   public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
   {
      @Override
      public AudioCacheMap createFromParcel(Parcel parcel)
      {
         AudioCacheMap map = new AudioCacheMap();
         // The count comes first, as writeToParcel puts it; a count of zero or less yields an
         // empty map.
         for (int count = parcel.readInt(); count > 0; count--)
         {
            CacheItem item = new CacheItem();
            String uri = parcel.readString();
            item.path = parcel.readString();
            item.progress = parcel.readInt();
            // valueOf throws on a name that matches no Status, and AudioCacheLoader turns that
            // into its ERROR broadcast.
            item.status = CacheItem.Status.valueOf(parcel.readString());
            item.complete = parcel.readInt() != 0;
            map.items.put(uri, item);
         }
         return map;
      }

      @Override
      public AudioCacheMap[] newArray(int size)
      {
         return new AudioCacheMap[size];
      }
   };

   private final HashMap<String, CacheItem> items = new HashMap<>();
   /**
    * Null means status changes are applied without notifying anyone.
    */
   private StatusListener statusListener;

   public AudioCacheMap()
   {
   }

   /** The item of uri, created when the uri is new. */
   private CacheItem itemFor(String uri)
   {
      CacheItem item = this.items.get(uri);
      if (item == null)
      {
         item = new CacheItem();
         this.items.put(uri, item);
      }
      return item;
   }

   @Override
   public CacheItem getItem(String uri)
   {
      CacheItem item = this.items.get(uri);
      // The fresh item is not stored, so an unknown uri reads as path "", progress 0 and status
      // NONE, and hasItem stays false.
      return item != null ? item : CacheItem.empty();
   }

   @Override
   public String getDirectory()
   {
      return (new File(Environment.getExternalStorageDirectory(), "com.renvovik.MigosNew")).getPath();
   }

   @Override
   public void setStatusListener(StatusListener listener)
   {
      this.statusListener = listener;
   }

   @Override
   public void setProgress(String uri, int progress)
   {
      this.itemFor(uri).progress = progress;
   }

   @Override
   public void setProgressAndStatus(String uri, int progress, CacheItem.Status status)
   {
      // Progress is stored first, so a listener called from setStatus already sees the new
      // progress.
      this.setProgress(uri, progress);
      this.setStatus(uri, status);
   }

   @Override
   public void setStatus(String uri, CacheItem.Status status)
   {
      CacheItem item = this.itemFor(uri);
      // Setting READY twice on the same uri gives only one onStatusChanged call.
      if (item.status != status)
      {
         item.status = status;
         if (this.statusListener != null)
            this.statusListener.onStatusChanged(uri, status);
      }
   }

   @Override
   public void setPath(String uri, String path)
   {
      this.itemFor(uri).path = path;
   }

   @Override
   public void setComplete(String uri, boolean complete)
   {
      this.itemFor(uri).complete = complete;
   }

   @Override
   public boolean hasItem(String uri)
   {
      return this.items.containsKey(uri);
   }

   @Override
   public boolean hasFile(String uri)
   {
      CacheItem item = this.getItem(uri);
      // A complete item still needs a non-empty path; "" is the default of an item that never got
      // one.
      return item.complete && item.path.length() > 0;
   }

   @Override
   public CacheItem.Status getStatus(String uri)
   {
      return this.getItem(uri).status;
   }

   @Override
   public String getFilePath(String uri)
   {
      return this.getItem(uri).path;
   }

   /** The last segment of the uri's path. */
   @Override
   public String getFileNameFor(String uri)
   {
      return uri.substring(uri.lastIndexOf('/') + 1);
   }

   /** The file name in getDirectory(), prefixed with a number while an existing file takes it. */
   @Override
   public String allocatePath(String uri)
   {
      String name = this.getFileNameFor(uri);
      File file = new File(this.getDirectory(), name);
      // If b.mp3 and 1_b.mp3 both exist, the loop stops at 2_b.mp3.
      for (int number = 1; file.exists(); number++)
         file = new File(this.getDirectory(), number + "_" + name);
      return file.getPath();
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags)
   {
      parcel.writeInt(this.items.size());
      for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
      {
         CacheItem item = entry.getValue();
         parcel.writeString(entry.getKey());
         parcel.writeString(item.path);
         parcel.writeInt(item.progress);
         // The status is stored by name, so files written earlier still load if the order of the
         // enum constants changes.
         parcel.writeString(item.status.name());
         parcel.writeInt(item.complete ? 1 : 0);
      }
   }
}
