package com.renvovik.MigosNew;

import android.os.Binder;

/** The Binder that a service returns from onBind: a bound client gets the service back from it. */
public class ServiceBinder<T> extends Binder
{
   private final T service;

   public ServiceBinder(T service)
   {
      this.service = service;
   }

   public T getService()
   {
      return this.service;
   }
}
