package com.renroRix.musicplayer;

import android.graphics.Bitmap;

import com.a.a.i_2;

/**
 * Every option method returns GlideRequestOptions, so chained calls keep this type. The named
 * methods call super, while the overridden one-letter methods call the named ones. If a named
 * method called this instead of super, it would recurse without end.
 */
public final class GlideRequestOptions extends com.a.a.g.e implements Cloneable {
   /**
    * clone and b() both route here. copy must stay on super.b(), because b() is overridden to call
    * copy.
    */
   public final GlideRequestOptions copy() {
      return (GlideRequestOptions)super.b();
   }

   @Override
   public final GlideRequestOptions e() {
      return (GlideRequestOptions)super.e();
   }

   @Override
   public final GlideRequestOptions f() {
      return (GlideRequestOptions)super.f();
   }

   @Override
   public final GlideRequestOptions g() {
      return (GlideRequestOptions)super.g();
   }

   @Override
   public final GlideRequestOptions h() {
      return (GlideRequestOptions)super.h();
   }

   @Override
   public final GlideRequestOptions i() {
      return (GlideRequestOptions)super.i();
   }

   @Override
   public final GlideRequestOptions j() {
      return (GlideRequestOptions)super.j();
   }

   @Override
   public final GlideRequestOptions k() {
      return (GlideRequestOptions)super.k();
   }

   @Override
   public com.a.a.g.e a(float sizeMultiplier) {
      return this.sizeMultiplier(sizeMultiplier);
   }

   @Override
   public com.a.a.g.e a(int resourceId) {
      return this.placeholder(resourceId);
   }

   @Override
   public com.a.a.g.e a(int width, int height) {
      return this.override(width, height);
   }

   @Override
   public com.a.a.g.e a(com.a.a.c.d.a.k strategy) {
      return this.downsample(strategy);
   }

   @Override
   public com.a.a.g.e a(com.a.a.c.i option, Object value) {
      return this.set(option, value);
   }

   @Override
   public com.a.a.g.e a(com.a.a.g.e toApply) {
      return this.apply(toApply);
   }

   @Override
   public com.a.a.g.e a(i_2 parent) {
      return this.transformWith(parent);
   }

   @Override
   public com.a.a.g.e a(boolean useAnimation) {
      return this.useAnimation(useAnimation);
   }

   @Override
   public com.a.a.g.e b() {
      return this.copy();
   }

   @Override
   public com.a.a.g.e b(int resourceId) {
      return this.error(resourceId);
   }

   @Override
   public com.a.a.g.e b(com.a.a.c.b.i diskCacheStrategy) {
      return this.diskCacheStrategy(diskCacheStrategy);
   }

   @Override
   public com.a.a.g.e b(com.a.a.c.h priority) {
      return this.priority(priority);
   }

   @Override
   public com.a.a.g.e b(com.a.a.c.m transformation) {
      return this.transform(transformation);
   }

   @Override
   public com.a.a.g.e b(Class resourceClass) {
      return this.resourceClass(resourceClass);
   }

   @Override
   public com.a.a.g.e b(boolean onlyUseFallback) {
      return this.fallbackOnly(onlyUseFallback);
   }

   @Override
   public Object clone() {
      return this.copy();
   }

   public final GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
      return (GlideRequestOptions)super.a(sizeMultiplier);
   }

   public final GlideRequestOptions override(int width, int height) {
      return (GlideRequestOptions)super.a(width, height);
   }

   public final GlideRequestOptions downsample(com.a.a.c.d.a.k strategy) {
      return (GlideRequestOptions)super.a(strategy);
   }

   /**
    * The generic signature ties value to the option's type. The raw override of a(option, value)
    * passes any Object through unchecked.
    */
   public final <T> GlideRequestOptions set(com.a.a.c.i<T> option, T value) {
      return (GlideRequestOptions)super.a(option, value);
   }

   public final GlideRequestOptions apply(com.a.a.g.e toApply) {
      return (GlideRequestOptions)super.a(toApply);
   }

   public final GlideRequestOptions transformWith(i_2 parent) {
      return (GlideRequestOptions)super.a(parent);
   }

   public final GlideRequestOptions placeholder(int resourceId) {
      return (GlideRequestOptions)super.a(resourceId);
   }

   public final GlideRequestOptions diskCacheStrategy(com.a.a.c.b.i diskCacheStrategy) {
      return (GlideRequestOptions)super.b(diskCacheStrategy);
   }

   public final GlideRequestOptions priority(com.a.a.c.h priority) {
      return (GlideRequestOptions)super.b(priority);
   }

   /**
    * Only a transformation over Bitmap is accepted here, while the raw override of
    * b(transformation) forwards any kind.
    */
   public final GlideRequestOptions transform(com.a.a.c.m<Bitmap> transformation) {
      return (GlideRequestOptions)super.b(transformation);
   }

   public final GlideRequestOptions resourceClass(Class<?> resourceClass) {
      return (GlideRequestOptions)super.b(resourceClass);
   }

   public final GlideRequestOptions useAnimation(boolean useAnimation) {
      return (GlideRequestOptions)super.a(useAnimation);
   }

   public final GlideRequestOptions error(int resourceId) {
      return (GlideRequestOptions)super.b(resourceId);
   }

   public final GlideRequestOptions fallbackOnly(boolean onlyUseFallback) {
      return (GlideRequestOptions)super.b(onlyUseFallback);
   }
}
