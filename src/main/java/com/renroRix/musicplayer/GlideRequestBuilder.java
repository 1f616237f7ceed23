package com.renroRix.musicplayer;

import android.content.Context;
import android.net.Uri;

import com.a.a.e_2;

/**
 * When a() already yields GlideRequestOptions, each option setter edits that object in b.
 * Otherwise it first copies b into a new GlideRequestOptions, so the typed setters are always
 * available. Setters return this for chaining.
 */
public class GlideRequestBuilder<TranscodeType> extends com.a.a.k<TranscodeType> implements Cloneable {
   public GlideRequestBuilder<TranscodeType> placeholder(int resourceId) {
      if(this.a() instanceof GlideRequestOptions) {
         this.b = ((GlideRequestOptions)this.a()).placeholder(resourceId);
      } else {
         this.b = (new GlideRequestOptions()).apply(this.b).placeholder(resourceId);
      }

      return this;
   }

   public GlideRequestBuilder<TranscodeType> error(int resourceId) {
      if(this.a() instanceof GlideRequestOptions) {
         this.b = ((GlideRequestOptions)this.a()).error(resourceId);
      } else {
         this.b = (new GlideRequestOptions()).apply(this.b).error(resourceId);
      }

      return this;
   }

   public GlideRequestBuilder<TranscodeType> override(int width, int height) {
      if(this.a() instanceof GlideRequestOptions) {
         this.b = ((GlideRequestOptions)this.a()).override(width, height);
      } else {
         this.b = (new GlideRequestOptions()).apply(this.b).override(width, height);
      }

      return this;
   }

   public GlideRequestBuilder<TranscodeType> priority(com.a.a.c.h priority) {
      if(this.a() instanceof GlideRequestOptions) {
         this.b = ((GlideRequestOptions)this.a()).priority(priority);
      } else {
         this.b = (new GlideRequestOptions()).apply(this.b).priority(priority);
      }

      return this;
   }

   public GlideRequestBuilder<TranscodeType> noTransition() {
      if(this.a() instanceof GlideRequestOptions) {
         this.b = ((GlideRequestOptions)this.a()).f();
      } else {
         this.b = (new GlideRequestOptions()).apply(this.b).f();
      }

      return this;
   }

   /**
    * Package-private, so instances come from GlideRequests.asType in this package.
    */
   GlideRequestBuilder(e_2 glide, com.a.a.l requestManager, Class<TranscodeType> transcodeClass, Context context) {
      super(glide, requestManager, transcodeClass, context);
   }

   @Override
   public com.a.a.k a(Uri uri) {
      return this.load(uri);
   }

   @Override
   public com.a.a.k a(com.a.a.g.e requestOptions) {
      return this.apply(requestOptions);
   }

   @Override
   public com.a.a.k a(com.a.a.k thumbRequest) {
      return this.thumbnail(thumbRequest);
   }

   @Override
   public com.a.a.k a(Integer id) {
      return this.loadResource(id);
   }

   @Override
   public com.a.a.k a(Object o) {
      return this.loadAny(o);
   }

   @Override
   public com.a.a.k b() {
      // b() and clone both route to copyBuilder, which calls super.b(). If copyBuilder called
      // this.b(), it would loop.
      return this.copyBuilder();
   }

   @Override
   public Object clone() {
      return this.copyBuilder();
   }

   public GlideRequestBuilder<TranscodeType> load(Uri uri) {
      return (GlideRequestBuilder)super.a(uri);
   }

   public GlideRequestBuilder<TranscodeType> apply(com.a.a.g.e requestOptions) {
      return (GlideRequestBuilder)super.a(requestOptions);
   }

   public GlideRequestBuilder<TranscodeType> thumbnail(com.a.a.k<TranscodeType> thumbRequest) {
      return (GlideRequestBuilder)super.a(thumbRequest);
   }

   public GlideRequestBuilder<TranscodeType> loadResource(Integer id) {
      return (GlideRequestBuilder)super.a(id);
   }

   public GlideRequestBuilder<TranscodeType> loadAny(Object o) {
      return (GlideRequestBuilder)super.a(o);
   }

   public GlideRequestBuilder<TranscodeType> copyBuilder() {
      return (GlideRequestBuilder)super.b();
   }
}
