/*
 * Shows free and pro themes on two tabs and lets the user unlock a pro theme by watching a
 * rewarded video ad. onCreate applies the stored theme, connects a ViewPager using
 * ThemePagerAdapter to the tabs, opens the page holding the current theme index and starts loading
 * an ad. adReady tracks the ad listener callbacks. onLockedThemeClicked stores the theme in
 * selectedTheme and offers the ad only while adReady is true, and onRewarded passes selectedTheme
 * to the pro fragment's unlockTheme. A theme change on one page refreshes the other through the
 * adapter's fragment cache.
 */
package com.renroRix.musicplayer.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.renroRix.musicplayer.PageTransformer;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.ThemeUtils;
import com.renroRix.musicplayer.adapters.ThemeAdapter;
import com.renroRix.musicplayer.fragments.FreeThemesFragment;
import com.renroRix.musicplayer.fragments.ProThemesFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class ThemeChooserActivity extends AppCompatActivity
		implements ThemeAdapter.ThemeListener, RewardedVideoAdListener {

	/**
	 * Obtained in onCreate; resume, pause and destroy are forwarded to it from the matching
	 * activity callbacks.
	 */
	private RewardedVideoAd rewardedVideoAd;
	private static final String TAG = ThemeChooserActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int currentTheme = sp.getInt("theme_index", 0);
		ThemeUtils.applyWindowTheme(this, currentTheme);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_theme);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout_theme);
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);

		viewPager.setPageTransformer(true, new PageTransformer());
		viewPager.setAdapter(new ThemePagerAdapter(getSupportFragmentManager()));
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

		// themes beyond the free list live on the second (pro) page
		TypedArray themes = getResources().obtainTypedArray(R.array.theme_array);
		// Indexes below the array's length open page 0, and the rest open page 1. For example,
		// with 10 entries, index 4 opens the free page and index 12 opens the pro page.
		if (currentTheme < themes.length()) {
			viewPager.setCurrentItem(0);
		} else {
			viewPager.setCurrentItem(1);
		}
		// A TypedArray from obtainTypedArray has to be recycled once read.
		themes.recycle();

		rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
		rewardedVideoAd.setRewardedVideoAdListener(this);
		loadAd();

	}

	private void loadAd() {
		rewardedVideoAd.loadAd("YOUR_AD_UNIT_ID",
				new AdRequest.Builder().build());
	}


	@Override
	public void onRewarded(RewardItem reward) {
		// The pager is looked up again because no field keeps it. If page 1 is not cached, the
		// unlock is skipped but the dialog still appears.
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		Fragment fragment = ((ThemePagerAdapter) viewPager.getAdapter()).getFragment(1);
		if (fragment!=null && fragment instanceof ProThemesFragment){
			((ProThemesFragment)fragment).unlockTheme(selectedTheme);
		}
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setTitle("Congratulations");
		builder.setMessage("You have unlocked theme successfully");
		builder.setCancelable(true);
		builder.setPositiveButton(getResources().getString(android.R.string.ok), null);
		builder.show();
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {

	}

	@Override
	public void onRewardedVideoAdClosed() {
		// Requests the next ad once this one closes; adReady stays false until
		// onRewardedVideoAdLoaded fires.
		adReady = false;
		loadAd();
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int i) {
		// adReady stays false until a later load succeeds, so locked themes show the no-ads dialog
		// meanwhile.
		adReady = false;
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		adReady = true;
	}

	@Override
	public void onRewardedVideoAdOpened() {
		// An ad that is opening or playing is no longer offered to new clicks.
		adReady = false;
	}

	@Override
	public void onRewardedVideoStarted() {
		adReady = false;
	}

	@Override
	public void onRewardedVideoCompleted() {

	}

	@Override
	public void onResume() {
		// The ad is resumed before the superclass call, and onPause and onDestroy forward in the
		// same order.
		rewardedVideoAd.resume(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		rewardedVideoAd.pause(this);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		rewardedVideoAd.destroy(this);
		super.onDestroy();
	}

	/**
	 * Set when the Watch dialog is built and read in onRewarded, so the reward unlocks the theme
	 * clicked last.
	 */
	private int selectedTheme;

	@Override
	public void onLockedThemeClicked(int theme) {
		Log.d(TAG, "onThemeClick: loaded? "+rewardedVideoAd.isLoaded() );
		// adReady decides whether the ad is offered; isLoaded() is only logged here and is checked
		// again when Watch is pressed.
		if (!adReady){
			AlertDialog.Builder builder= new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
			builder.setTitle("Sorry!");
			builder.setMessage("No advertisements available");
			builder.setCancelable(true);
			builder.setPositiveButton(getResources().getString(android.R.string.ok), null);
			builder.show().getButton(-1).setTextColor(-1);
			return;
		}
		selectedTheme=theme;
		Log.d(TAG, "onThemeClick: ");
		AlertDialog.Builder builder= new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
		builder.setTitle("Free To Unlock Theme");
		builder.setMessage("Watch Video Ad to unlock this theme.");
		builder.setCancelable(true);

		builder.setPositiveButton("Watch", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

				// If the ad is no longer loaded by the time Watch is pressed, the dialog just
				// closes.
				if (rewardedVideoAd.isLoaded()) {
					rewardedVideoAd.show();
				}
				dialogInterface.dismiss();
			}
		});
		builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		builder.show().getButton(-1).setTextColor(-1);
	}

	/**
	 * Starts false. It is true only from onRewardedVideoAdLoaded until the next open, start, close
	 * or failed load.
	 */
	private boolean adReady;

	@Override
	public void onThemeChanged(boolean isPro) {
		// Only the other page is refreshed, so its tick follows the new theme.
		if (!isPro) {
			// A change on the free page refreshes page 1, and a pro change refreshes page 0. A
			// page missing from the cache is skipped.
			ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
			Fragment fragment = ((ThemePagerAdapter) viewPager.getAdapter()).getFragment(1);
			if (fragment!=null && fragment instanceof ProThemesFragment){
				((ProThemesFragment)fragment).refreshThemes();
			}
		} else {
			ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
			Fragment fragment = ((ThemePagerAdapter) viewPager.getAdapter()).getFragment(0);
			if (fragment!=null && fragment instanceof FreeThemesFragment)
				((FreeThemesFragment) fragment).refreshThemes();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * There are two pages: 0 holds free themes and 1 holds pro themes. fragmentCache stores the
	 * fragment returned for each position and drops it in the destroyItem override. So
	 * getFragment returns null for a page that is not currently cached.
	 */
	private class ThemePagerAdapter extends FragmentPagerAdapter {

		public ThemePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super may return a fragment the FragmentManager restored rather than a new getItem
			// result, so the cache holds the instance actually shown.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragmentCache.put(position, fragment);
			return fragment;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return new FreeThemesFragment();
				case 1:
					return new ProThemesFragment();
				default:
					// Unreachable while getCount() returns 2.
					return null;
			}
		}

		public SparseArray<Fragment> fragmentCache = new SparseArray<Fragment>();


		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			fragmentCache.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getString(R.string.free);
				case 1:
					return getString(R.string.pro);
				default:
					return " ";
			}
		}

		public Fragment getFragment(int key) {
			return fragmentCache.get(key);
		}
	}
}
