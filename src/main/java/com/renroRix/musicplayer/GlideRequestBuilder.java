/*
 * Typed Glide request builder whose load, apply, thumbnail, clone and option calls all return
 * GlideRequestBuilder, so chained calls keep this type. Overridden load and clone methods route
 * through loadResource, loadAny and copyBuilder, and each of those calls super and casts the
 * result. Instances are made by GlideRequests.asType, and the option setters rely on
 * GlideRequestOptions for their typed option methods.
 */
package com.renroRix.musicplayer;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;

/**
 * When getMutableOptions() already yields GlideRequestOptions, each option setter edits that object in requestOptions.
 * Otherwise it first copies requestOptions into a new GlideRequestOptions, so the typed setters are always
 * available. Setters return this for chaining.
 */
public class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable {
   public GlideRequestBuilder<TranscodeType> placeholder(int resourceId) {
      if(this.getMutableOptions() instanceof GlideRequestOptions) {
         this.requestOptions = ((GlideRequestOptions)this.getMutableOptions()).placeholder(resourceId);
      } else {
         // apply copies the existing options into the new typed object first, so settings made
         // earlier, such as a placeholder, are kept when this one is added.
         this.requestOptions = (new GlideRequestOptions()).apply(this.requestOptions).placeholder(resourceId);
      }

      return this;
   }

   public GlideRequestBuilder<TranscodeType> error(int resourceId) {
      if(this.getMutableOptions() instanceof GlideRequestOptions) {
         this.requestOptions = ((GlideRequestOptions)this.getMutableOptions()).error(resourceId);
      } else {
         this.requestOptions = (new GlideRequestOptions()).apply(this.requestOptions).error(resourceId);
      }

      return this;
   }

   public GlideRequestBuilder<TranscodeType> override(int width, int height) {
      if(this.getMutableOptions() instanceof GlideRequestOptions) {
         this.requestOptions = ((GlideRequestOptions)this.getMutableOptions()).override(width, height);
      } else {
         this.requestOptions = (new GlideRequestOptions()).apply(this.requestOptions).override(width, height);
      }

      return this;
   }

   public GlideRequestBuilder<TranscodeType> signature(com.bumptech.glide.load.Key key) {
      if(this.getMutableOptions() instanceof GlideRequestOptions) {
         this.requestOptions = ((GlideRequestOptions)this.getMutableOptions()).signature(key);
      } else {
         this.requestOptions = (new GlideRequestOptions()).apply(this.requestOptions).signature(key);
      }

      return this;
   }

   public GlideRequestBuilder<TranscodeType> centerCrop() {
      if(this.getMutableOptions() instanceof GlideRequestOptions) {
         this.requestOptions = ((GlideRequestOptions)this.getMutableOptions()).centerCrop();
      } else {
         this.requestOptions = (new GlideRequestOptions()).apply(this.requestOptions).centerCrop();
      }

      return this;
   }

   /**
    * Package-private, so callers get builders from GlideRequests rather than constructing them.
    */
   GlideRequestBuilder(Glide glide, com.bumptech.glide.RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
      super(glide, requestManager, transcodeClass, context);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> load(Integer id) {
      // Goes through loadResource, which calls super.load; calling this.load there would come
      // straight back here.
      return this.loadResource(id);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> load(Object o) {
      return this.loadAny(o);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> clone() {
      // clone routes to copyBuilder, which calls super.clone(). If copyBuilder called
      // this.clone(), it would loop.
      return this.copyBuilder();
   }

   @Override
   public GlideRequestBuilder<TranscodeType> load(Uri uri) {
      // Casts the builder returned by super so chained calls keep GlideRequestBuilder.
      return (GlideRequestBuilder)super.load(uri);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> apply(com.bumptech.glide.request.RequestOptions requestOptions) {
      return (GlideRequestBuilder)super.apply(requestOptions);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> thumbnail(com.bumptech.glide.RequestBuilder<TranscodeType> thumbRequest) {
      return (GlideRequestBuilder)super.thumbnail(thumbRequest);
   }

   /**
    * Public named form of load(Integer), called by the override above.
    */
   public GlideRequestBuilder<TranscodeType> loadResource(Integer id) {
      return (GlideRequestBuilder)super.load(id);
   }

   /**
    * Public named form of load(Object), called by the override above.
    */
   public GlideRequestBuilder<TranscodeType> loadAny(Object o) {
      return (GlideRequestBuilder)super.load(o);
   }

   public GlideRequestBuilder<TranscodeType> copyBuilder() {
      return (GlideRequestBuilder)super.clone();
   }
}
