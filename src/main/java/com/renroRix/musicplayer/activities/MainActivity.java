/*
 * Home screen and launcher. onCreate builds the toolbar and drawer and starts the measurement
 * client and rate prompt once per launch. It loads the library grid when storage may be read,
 * otherwise after the permission is granted. While resumed it binds AudioPlayService, applies the
 * stored theme and listens for local broadcasts that refresh the now-playing bar; onPause undoes
 * all three. The bar's buttons drive the bound service's MediaPlayer directly, then tell the
 * service.
 */
package com.renroRix.musicplayer.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.internal.measurement.MeasurementManager;
import com.renroRix.musicplayer.AppRater;
import com.renroRix.musicplayer.AudioPlayService;
import com.renroRix.musicplayer.GlideHelper;
import com.renroRix.musicplayer.MainAdapter;
import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.ThemeUtils;
import com.renroRix.musicplayer.adapters.ThemeAdapter;
import com.renroRix.musicplayer.model.Song;

import java.io.File;

/**
 * The launcher: a grid of the library (the songs header, then albums, artists, favorites,
 * playlists, folders and recently added, each with its count), a drawer for what no tile opens,
 * and the now-playing bar. Every screen opened from the grid or the bar is started with request
 * 147, and the favorites and playlist counts are refreshed when it returns.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        ThemeAdapter.ThemeListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * The current theme index. Every screen sets it from the "theme_index" preference.
     */
    public static int themeIndex;

    // Grid icons by position, matching the labels of R.array.home_labels.
    private static final int[] HOME_ICONS = {R.drawable.ic_audiotrack_white_48dp, R.drawable.ic_album_white_48dp,
            R.drawable.artist_icon, R.drawable.ic_favorite_white_24dp, R.drawable.ic_queue_music_white_48dp,
            R.drawable.ic_folder_white_36dp, R.drawable.ic_play_circle_outline_white_48dp};

    /**
     * Request code matching the storage prompt to its answer in onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE = 1;

    /**
     * Set by serviceConnection and cleared in onPause; while null, the bar's controls do nothing.
     */
    private AudioPlayService playService;
    private MainAdapter mainAdapter;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    private TextView titleView;
    private TextView artistView;
    private ImageView albumArtView;
    private ImageButton playButton;

    /**
     * Registered only between onResume and onPause; one action redraws the bar, the other sets the
     * play icon from the isPlaying extra, showing play when the extra is missing.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.scn.activity_update_broadcast".equals(intent.getAction())) {
                updateNowPlaying();
            } else if ("com.scn.activity_update_play_button_broadcast".equals(intent.getAction())) {
                if (intent.getBooleanExtra("isPlaying", false)) {
                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                } else {
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                }
            }
        }
    };

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because the service's binder is its LocalBinder, so calls stay in
            // this process.
            AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) service;
            playService = binder.getService();
            updateNowPlaying();
            // updateNowPlaying always shows the pause icon, so the real state is set after it.
            if (playService.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Must run after setContentView and before binding, since the connection callback writes to
     * these views.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.textView4);
        artistView = (TextView) findViewById(R.id.textView5);
        albumArtView = (ImageView) findViewById(R.id.imageView2);
        playButton = (ImageButton) findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.imageButton_next);
        nextButton.setOnClickListener(this);
        ImageButton previousButton = (ImageButton) findViewById(R.id.imageButton_previous);
        previousButton.setOnClickListener(this);
        // The whole bar is clickable too; its id routes the tap to the play screen in onClick.
        RelativeLayout nowPlayingBar = (RelativeLayout) findViewById(R.id.include);
        nowPlayingBar.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_screen);

        // The measurement client starts once a launch and reports this screen.
        if (savedInstanceState == null) {
            // Example: a first launch reports the app name with the class name MainActivity; a
            // rotation passes a saved state and skips both.
            MeasurementManager measurement = new MeasurementManager(this, "app", getPackageName(), null);
            measurement.setCurrentScreen(this, getString(R.string.app_name), MainActivity.class.getSimpleName());
        }

        initViews();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.app_name));

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The toggle ties the toolbar's home button to the drawer; syncState shows the icon for
        // the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.home_drawer_open, R.string.home_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // The rate prompt counts launches, so it runs once per launch and not on recreation.
        if (savedInstanceState == null) {
            AppRater.maybeShowRatePrompt(this);
        }

        // The library counts need the storage permission; without it the grid waits for the grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            loadHome();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    /**
     * Builds the grid. Position 0 is the songs header, a tile across the whole width that opens the
     * songs tab; MainAdapter opens the others.
     */
    private void loadHome() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.home_recycler_view);
        // Two columns: the span lookup gives position 0 both, so the header fills a row and the
        // six other tiles sit two by two.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Example: position 0 returns 2 and takes the full row; position 3 returns 1 and
                // takes half.
                return position == 0 ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        String[] labels = getResources().getStringArray(R.array.home_labels);
        // Counts are indexed like labels, so index 0 is the figure shown in the songs header.
        String[] counts = MediaUtils.getLibraryCounts(this);

        // MainAdapter leaves the header untouched, so it is filled here.
        View header = getLayoutInflater().inflate(R.layout.main_grid, recyclerView, false);
        ((TextView) header.findViewById(R.id.textView)).setText(labels[0]);
        ((ImageView) header.findViewById(R.id.imageView)).setImageResource(HOME_ICONS[0]);
        ((TextView) header.findViewById(R.id.textView2)).setText(counts[0]);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, TabActivity.class);
                intent.putExtra("SELECT_TAB", 0);
                // Started for result 147 like the tiles, so returning refreshes the counts.
                startActivityForResult(intent, 147);
            }
        });

        mainAdapter = new MainAdapter(this, header, labels, HOME_ICONS, counts);
        recyclerView.setAdapter(mainAdapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are left to the superclass call above.
        if (requestCode != REQUEST_STORAGE) return;
        // Only the first result, READ_EXTERNAL_STORAGE, is checked, in the order requested in
        // onCreate; an interrupted prompt gives an empty array and shows the toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadHome();
        } else {
            // After a denial the grid stays empty until a later onCreate asks again.
            Toast.makeText(this, getString(R.string.home_storage_permission), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any screen opened from the grid may have changed the favorites or the playlists.
        if (requestCode == 147 && mainAdapter != null) {
            // mainAdapter is null when the grid never loaded, for instance after a denial, so
            // nothing is refreshed then.
            mainAdapter.refreshCounts();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        // Since onPause always clears the field, every resume binds again.
        if (playService == null) {
            bindService(new Intent(this, AudioPlayService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
        super.onResume();
        // The theme may have been changed on another screen, so it is applied on every resume.
        applyTheme();
        // Paired with unregisterReceiver in onPause, so the bar is not updated while hidden;
        // onServiceConnected refreshes it on return.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.scn.activity_update_broadcast");
        intentFilter.addAction("com.scn.activity_update_play_button_broadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        // Clearing the field makes onResume bind again and stops onClick from using the service.
        if (playService != null) {
            unbindService(serviceConnection);
            playService = null;
        }
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    /**
     * Reloads the index and recolours the window, the drawer and the now-playing bar, whose
     * background is the theme's tool colour.
     */
    private void applyTheme() {
        themeIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index", 0);
        ThemeUtils.applyWindowTheme(this, themeIndex);
        ThemeUtils.applyDrawerTheme(this, themeIndex);
        findViewById(R.id.include).setBackgroundResource(ThemeUtils.getToolColorRes(this, themeIndex));
    }

    public NavigationView getNavigationView() {
        return navigationView;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer is closed for every item, including unknown ones that return false.
        drawerLayout.closeDrawer(GravityCompat.START);
        switch (item.getItemId()) {
            case R.id.nav_search:
                startActivity(new Intent(this, SearchActivity.class));
                return true;
            case R.id.nav_equalizer:
                startActivity(new Intent(this, EqualizerActivity.class));
                return true;
            case R.id.nav_settings:
                startActivity(new Intent(this, SetActivity.class));
                return true;
            case R.id.nav_themes:
                showThemeDialog();
                return true;
            case R.id.nav_share:
                startActivity(MediaUtils.createShareAppIntent());
                return true;
            case R.id.nav_feedback:
                MediaUtils.showFeedbackDialog(this);
                return true;
        }
        return false;
    }

    /**
     * The free themes in a dialog. ThemeAdapter saves the pick, recolours the window and the drawer,
     * calls onThemeChanged and dismisses the dialog.
     */
    private void showThemeDialog() {
        AppCompatDialog dialog = new AppCompatDialog(this);
        dialog.setTitle(R.string.pref_theme_title);
        dialog.setContentView(R.layout.theme_page);
        RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.theme_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(new ThemeAdapter(this, dialog));
        dialog.show();
    }

    @Override
    public void onThemeChanged(boolean isPro) {
        // Rereads the saved index so the static themeIndex matches the pick before the bar is
        // recoloured.
        themeIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index", 0);
        findViewById(R.id.include).setBackgroundResource(ThemeUtils.getToolColorRes(this, themeIndex));
    }

    @Override
    public void onLockedThemeClicked(int position) {
        // The free themes shown here are never locked.
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a second press leaves the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps before the service connects are ignored without feedback.
        if (playService == null) return;

        // An empty queue stops every button, including opening the play screen from the bar.
        if (playService.getQueue().isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_empty_queue), Toast.LENGTH_SHORT).show();
            return;
        }

        switch (v.getId()) {
            case R.id.imageButton_play:
                // The MediaPlayer is paused before the service's pause is called, and the icon
                // changes here without waiting for a broadcast.
                if (playService.getMediaPlayer().isPlaying()) {
                    playService.getMediaPlayer().pause();
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    playService.pause();
                } else {
                    // When requestFocus returns false nothing starts and the icon is left
                    // unchanged.
                    if (!playService.requestFocus()) return;
                    playService.getMediaPlayer().start();
                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                    playService.play();
                }
                break;
            case R.id.imageButton_next:
                // Next and previous leave the bar to the service's update broadcasts.
                playService.playNext();
                break;
            case R.id.imageButton_previous:
                playService.playPrevious();
                break;
            case R.id.include:
                // Opened for result 147, so favorites changed on the play screen refresh the
                // counts on return.
                startActivityForResult(new Intent(this, PlayScreenActivity.class), 147);
                break;
        }
    }

    /**
     * Shows the current song of the service in the now-playing bar. Does nothing while unbound or
     * with an empty queue.
     */
    private void updateNowPlaying() {
        if (playService == null || playService.getQueue().isEmpty()) return;
        // The song position indexes the queue, so it must stay within 0..size-1 whenever the queue
        // is non-empty.
        Song song = playService.getQueue().get(playService.getSongPosition());
        playButton.setImageResource(R.drawable.ic_pause_white_36dp);
        titleView.setText(song.getTitle());
        artistView.setText(song.getArtist());

        // Builds the album art URI by appending the song's album ID to the media store's album art
        // path.
        Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), song.getAlbumId());
        // The file's modification time keys the cached artwork.
        String path = song.getPath();
        // isDestroyed needs API 17, so older devices never load artwork here; on newer ones a
        // destroyed activity is skipped, since Glide rejects loads for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed()) {
            GlideHelper.with(this)
                    .load(albumArtUri)
                    .apply(new RequestOptions()
                            .signature(new ObjectKey(String.valueOf(path != null ? new File(path).lastModified() : "blank")))
                            .placeholder(R.drawable.ic_audiotrack_white_48dp)
                            .error(R.drawable.ic_audiotrack_white_48dp))
                    .into(albumArtView);
        }
    }
}
