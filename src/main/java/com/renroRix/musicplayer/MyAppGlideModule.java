/*
 * Registers an app Glide module with default settings, since nothing is overridden.
 */
package com.renroRix.musicplayer;

public final class MyAppGlideModule extends com.bumptech.glide.module.AppGlideModule {
}
