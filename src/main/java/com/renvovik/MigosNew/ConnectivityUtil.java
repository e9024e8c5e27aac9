package com.renvovik.MigosNew;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtil
{
   /** The application context, set by AudioCacheService.onCreate. */
   static Context context;

   /** True when Android's ConnectivityManager reports a connected network. */
   public static boolean isAvailable()
   {
      ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = manager.getActiveNetworkInfo();
      return info != null && info.isConnected();
   }
}
