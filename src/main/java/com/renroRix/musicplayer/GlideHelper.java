/*
 * Wraps Glide.with for a Context or a FragmentActivity and casts the manager it returns to
 * GlideRequests, so callers get the typed builder methods.
 */
package com.renroRix.musicplayer;

import android.content.Context;

import com.bumptech.glide.Glide;

public final class GlideHelper {
   public static GlideRequests with(Context context) {
      return (GlideRequests)Glide.with(context);
   }

   public static GlideRequests with(android.support.v4.app.FragmentActivity activity) {
      return (GlideRequests)Glide.with(activity);
   }

}
