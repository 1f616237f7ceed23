package com.renroRix.musicplayer;

import android.content.Context;

import com.a.a.e_2;

public final class GlideHelper {
   /**
    * Both overloads cast the returned object to GlideRequests, and any other type throws
    * ClassCastException.
    */
   public static GlideRequests with(Context context) {
      return (GlideRequests)e_2.b(context);
   }

   public static GlideRequests with(android.support.v4.app.FragmentActivity activity) {
      return (GlideRequests)e_2.a(activity);
   }

}
