/*
 * Typed version of Glide's RequestOptions. GlideRequests and GlideRequestBuilder turn plain
 * options into this type, so option calls on a request keep returning GlideRequestOptions. Each
 * method passes the work to RequestOptions and casts the result back. Five inherited methods are
 * routed through a second, named method that does the call to super.
 */
package com.renroRix.musicplayer;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;

/**
 * Every option method returns GlideRequestOptions, so chained calls keep this type. The named
 * methods call super, while the overrides that carry another name call the named ones. If a named
 * method called this instead of super, it would recurse without end.
 */
public final class GlideRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {
   /**
    * clone routes here. copy must stay on super.clone(), because clone() is overridden to call
    * copy.
    */
   public final GlideRequestOptions copy() {
      return (GlideRequestOptions)super.clone();
   }

   @Override
   public final GlideRequestOptions optionalCenterCrop() {
      return (GlideRequestOptions)super.optionalCenterCrop();
   }

   @Override
   public final GlideRequestOptions centerCrop() {
      return (GlideRequestOptions)super.centerCrop();
   }

   @Override
   public final GlideRequestOptions optionalFitCenter() {
      return (GlideRequestOptions)super.optionalFitCenter();
   }

   @Override
   public final GlideRequestOptions optionalCenterInside() {
      return (GlideRequestOptions)super.optionalCenterInside();
   }

   @Override
   public final GlideRequestOptions dontAnimate() {
      return (GlideRequestOptions)super.dontAnimate();
   }

   @Override
   public final GlideRequestOptions lock() {
      return (GlideRequestOptions)super.lock();
   }

   @Override
   public final GlideRequestOptions autoClone() {
      return (GlideRequestOptions)super.autoClone();
   }

   @Override
   public GlideRequestOptions priority(Priority priority) {
      // Delegates to withPriority, which calls super.priority.
      return this.withPriority(priority);
   }

   @Override
   public GlideRequestOptions useAnimationPool(boolean useAnimation) {
      // Delegates to useAnimation, which calls super.useAnimationPool.
      return this.useAnimation(useAnimation);
   }

   @Override
   public GlideRequestOptions clone() {
      return this.copy();
   }

   @Override
   public GlideRequestOptions decode(Class<?> resourceClass) {
      // Delegates to resourceClass, which calls super.decode.
      return this.resourceClass(resourceClass);
   }

   @Override
   public GlideRequestOptions skipMemoryCache(boolean skip) {
      // Delegates to withSkipMemoryCache, which calls super.skipMemoryCache.
      return this.withSkipMemoryCache(skip);
   }

   @Override
   public final GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
      return (GlideRequestOptions)super.sizeMultiplier(sizeMultiplier);
   }

   @Override
   public final GlideRequestOptions override(int width, int height) {
      // GlideRequestBuilder.override forwards here when its options are already of this type.
      return (GlideRequestOptions)super.override(width, height);
   }

   @Override
   public final GlideRequestOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
      return (GlideRequestOptions)super.downsample(strategy);
   }

   /**
    * The generic signature ties value to the option's type.
    */
   @Override
   public final <T> GlideRequestOptions set(com.bumptech.glide.load.Option<T> option, T value) {
      return (GlideRequestOptions)super.set(option, value);
   }

   @Override
   public final GlideRequestOptions apply(com.bumptech.glide.request.RequestOptions toApply) {
      // Merges toApply into this object; GlideRequests and GlideRequestBuilder call it on a fresh
      // instance to convert plain options into this type.
      return (GlideRequestOptions)super.apply(toApply);
   }

   public final GlideRequestOptions withPriority(Priority priority) {
      // Must call super.priority: the priority override above calls this method, so this.priority
      // would recurse.
      return (GlideRequestOptions)super.priority(priority);
   }

   @Override
   public final GlideRequestOptions placeholder(int resourceId) {
      // GlideRequestBuilder.placeholder forwards here.
      return (GlideRequestOptions)super.placeholder(resourceId);
   }

   @Override
   public final GlideRequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
      return (GlideRequestOptions)super.diskCacheStrategy(diskCacheStrategy);
   }

   @Override
   public final GlideRequestOptions signature(com.bumptech.glide.load.Key key) {
      return (GlideRequestOptions)super.signature(key);
   }

   /**
    * Only a transformation over Bitmap is accepted here.
    */
   @Override
   public final GlideRequestOptions transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
      return (GlideRequestOptions)super.transform(transformation);
   }

   public final GlideRequestOptions resourceClass(Class<?> resourceClass) {
      // Must call super.decode, because decode above calls this method.
      return (GlideRequestOptions)super.decode(resourceClass);
   }

   public final GlideRequestOptions useAnimation(boolean useAnimation) {
      // Must call super.useAnimationPool, because useAnimationPool above calls this method.
      return (GlideRequestOptions)super.useAnimationPool(useAnimation);
   }

   @Override
   public final GlideRequestOptions error(int resourceId) {
      return (GlideRequestOptions)super.error(resourceId);
   }

   public final GlideRequestOptions withSkipMemoryCache(boolean skip) {
      // Must call super.skipMemoryCache, because skipMemoryCache above calls this method.
      return (GlideRequestOptions)super.skipMemoryCache(skip);
   }
}
