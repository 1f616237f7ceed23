/*
 * Glide request manager that hands out GlideRequestBuilder instead of the plain builder.
 * setRequestOptions wraps any plain RequestOptions in GlideRequestOptions, so the stored options
 * are always the typed class that GlideRequestBuilder's setters look for. load(Uri) and as go
 * through loadDrawable and asType, which call super or build the builder directly. GlideHelper
 * gets instances by casting the result of Glide.with.
 */
package com.renroRix.musicplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;

public class GlideRequests extends com.bumptech.glide.RequestManager {
   @Override
   protected void setRequestOptions(com.bumptech.glide.request.RequestOptions toSet) {
      if(toSet instanceof GlideRequestOptions) {
         super.setRequestOptions(toSet);
      } else {
         // apply copies every setting of toSet into the new typed object, so nothing is lost in
         // the conversion.
         super.setRequestOptions((new GlideRequestOptions()).apply(toSet));
      }

   }

   public GlideRequests(Glide glide, com.bumptech.glide.manager.Lifecycle lifecycle, com.bumptech.glide.manager.RequestManagerTreeNode treeNode, Context context) {
      super(glide, lifecycle, treeNode, context);
   }

   @Override
   public GlideRequestBuilder<Drawable> load(Uri uri) {
      // Goes through loadDrawable, which calls super.load; calling this.load there would loop.
      return this.loadDrawable(uri);
   }

   @Override
   public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
      // Goes through asType, which builds the builder itself instead of calling super.as.
      return this.asType(resourceClass);
   }

   public GlideRequestBuilder<Drawable> loadDrawable(Uri uri) {
      return (GlideRequestBuilder)super.load(uri);
   }

   public <ResourceType> GlideRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
      // Builds the builder directly from the fields glide and context, so the result is always a
      // GlideRequestBuilder of the requested type.
      return new GlideRequestBuilder(this.glide, this, resourceClass, this.context);
   }

   @Override
   public GlideRequestBuilder<Bitmap> asBitmap() {
      return (GlideRequestBuilder)super.asBitmap();
   }

   @Override
   public GlideRequestBuilder<Drawable> asDrawable() {
      return (GlideRequestBuilder)super.asDrawable();
   }
}
