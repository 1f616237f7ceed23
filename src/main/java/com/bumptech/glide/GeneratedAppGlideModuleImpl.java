// Stands for the class Glide's annotation processor would generate for the app's MyAppGlideModule.
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.renroRix.musicplayer.GlideRequests;
import com.renroRix.musicplayer.MyAppGlideModule;

import java.util.Collections;
import java.util.Set;

final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
   /**
    * Created in the constructor and never replaced, so every delegated call reaches the same
    * module.
    */
   private final MyAppGlideModule appGlideModule;

   // Glide 4.8.0 creates this class reflectively through its no-argument constructor.
   GeneratedAppGlideModuleImpl() {
      appGlideModule = new MyAppGlideModule();
   }

   @Override
   public void applyOptions(Context context, GlideBuilder builder) {
      // Lets the app module change the GlideBuilder's options before Glide is built.
      appGlideModule.applyOptions(context, builder);
   }

   @Override
   public void registerComponents(Context context, Glide glide, Registry registry) {
      appGlideModule.registerComponents(context, glide, registry);
   }

   @Override
   public boolean isManifestParsingEnabled() {
      // Whether Glide also reads modules declared in the manifest is left entirely to the app
      // module.
      return appGlideModule.isManifestParsingEnabled();
   }

   @Override
   Set<Class<?>> getExcludedModuleClasses() {
      // An empty set excludes no module, so any module found by manifest parsing is applied.
      return Collections.emptySet();
   }

   // Makes every request manager Glide builds a GlideRequests, which GlideHelper casts to.
   @Override
   RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
      return new RequestManagerRetriever.RequestManagerFactory() {
         @Override
         public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
            return new GlideRequests(glide, lifecycle, treeNode, context);
         }
      };
   }
}
