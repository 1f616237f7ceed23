package com.renroRix.musicplayer;

/**
 * Adds nothing; all its behaviour comes from the superclass.
 */
public final class MyAppGlideModule extends com.a.a.e.a_2 {
}
