/*
 * Alpha falls linearly with distance from the front: a page at position 0.25 gets alpha 0.75, and
 * a page at 1 or beyond is fully transparent.
 */
package com.renroRix.musicplayer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Fades pages in and out while the theme pager scrolls. position is 0 for the page in front and
 * -1 or 1 one full page to either side.
 */
public class PageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            page.setAlpha(0f);
        } else {
            page.setAlpha(1f - Math.abs(position));
        }
    }
}
