package com.renroRix.musicplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.a.a.e_2;

public class GlideRequests extends com.a.a.l {
   @Override
   protected void a(com.a.a.g.e toSet) {
      // Any other options are wrapped with apply, so they reach the superclass only as
      // GlideRequestOptions.
      if(toSet instanceof GlideRequestOptions) {
         super.a(toSet);
      } else {
         super.a((new GlideRequestOptions()).apply(toSet));
      }

   }

   public GlideRequests(e_2 glide, com.a.a.d.h requestTracker, com.a.a.d.m lifecycle, Context context) {
      super(glide, requestTracker, lifecycle, context);
   }

   @Override
   public com.a.a.k a(Uri uri) {
      return this.loadDrawable(uri);
   }

   @Override
   public com.a.a.k a(Class resourceClass) {
      return this.asType(resourceClass);
   }

   public GlideRequestBuilder<Drawable> loadDrawable(Uri uri) {
      return (GlideRequestBuilder)super.a(uri);
   }

   public <ResourceType> GlideRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
      // Builds the builder directly from the fields a and b, so the result is always a
      // GlideRequestBuilder of the requested type.
      return new GlideRequestBuilder(this.a, this, resourceClass, this.b);
   }

   @Override
   public com.a.a.k f() {
      return this.asBitmap();
   }

   @Override
   public com.a.a.k g() {
      return this.asDrawable();
   }

   public GlideRequestBuilder<Bitmap> asBitmap() {
      return (GlideRequestBuilder)super.f();
   }

   public GlideRequestBuilder<Drawable> asDrawable() {
      return (GlideRequestBuilder)super.g();
   }
}
