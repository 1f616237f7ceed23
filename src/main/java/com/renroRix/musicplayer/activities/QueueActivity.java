/*
 * Shows the music service's play queue as a reorderable list, with a now-playing bar holding the
 * title, artist, album art and previous, play and next buttons. AudioPlayService is bound in
 * onResume and unbound in onPause. Each connection either builds the QueueAdapter and drag helper,
 * or swaps in the service's current queue. Local broadcasts refresh the bar only while the screen
 * is resumed. Row overflow actions cover playlists, ringtone, share, delete and tag editing.
 * Delete may first go through a folder picker (request 92), and tag editing returns through
 * request 96. Both carry their target row across the round trip in the pending fields.
 */
package com.renroRix.musicplayer.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroRix.musicplayer.AudioPlayService;
import com.renroRix.musicplayer.GlideHelper;
import com.renroRix.musicplayer.GridSpacingDecoration;
import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.QueueAdapter;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.ThemeUtils;
import com.renroRix.musicplayer.adapters.SdCardAdapter;
import com.renroRix.musicplayer.itemtouch.DragStarter;
import com.renroRix.musicplayer.itemtouch.SwipeDragCallback;
import com.renroRix.musicplayer.model.Song;

import java.io.File;
import java.util.ArrayList;

public class QueueActivity extends AppCompatActivity implements View.OnClickListener, DragStarter, QueueAdapter.QueueListener {

    /**
     * Gets the adapter and drag helper only once the service connects, not in onCreate.
     */
    private RecyclerView recyclerView;
    /**
     * Kept so the first connection can scroll the list to the song that is playing.
     */
    private LinearLayoutManager layoutManager;

    private TextView titleView;
    private TextView artistView;
    private ImageView albumArtView;
    private ImageButton playButton;
    /**
     * Non-null only from onServiceConnected until onPause. Click handlers, queue edits and
     * isQueueEditable all check it first.
     */
    private AudioPlayService audioService;
    /**
     * Built on the first service connection. startDrag relies on it, so drags can only start once
     * rows exist.
     */
    private ItemTouchHelper itemTouchHelper;
    /**
     * Created once per activity instance. Later reconnections reuse it and only replace its song
     * list.
     */
    private QueueAdapter queueAdapter;

    /**
     * Song waiting to be deleted while the user grants folder access. It is consumed when the
     * service reconnects.
     */
    private Song pendingSong;
    /**
     * Row index shared by two round trips: the deferred delete and the tag-edit result, which uses
     * it to find the edited row.
     */
    private int pendingPosition;
    /**
     * Set by a granted folder pick and cleared by the next onServiceConnected, which then runs the
     * delete.
     */
    private boolean deletePending;

    /**
     * Wires the now-playing bar. The whole bar is also clickable and opens the full play screen
     * through onClick.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.textView4);
        artistView = (TextView) findViewById(R.id.textView5);
        albumArtView = (ImageView) findViewById(R.id.imageView2);
        RelativeLayout includeLayout = (RelativeLayout) findViewById(R.id.include);
        includeLayout.setOnClickListener(this);
        playButton = (ImageButton) findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.imageButton_next);
        nextButton.setOnClickListener(this);
        ImageButton previousButton = (ImageButton) findViewById(R.id.imageButton_previous);
        previousButton.setOnClickListener(this);

        int themeIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index", 0);
        TypedArray ta = getResources().obtainTypedArray(R.array.theme_tool_color);
        // The bar's background follows the saved theme index, with 0 when none is stored.
        findViewById(R.id.include).setBackgroundResource(ThemeUtils.getToolColorRes(this, themeIndex));
        ta.recycle();
    }

    /**
     * The list stays empty here because its data lives in the service, which is only bound from
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The index is stored in the static field on MainActivity, so the other screens read the
        // same value.
        MainActivity.themeIndex = prefs.getInt("theme_index", 0);
        ThemeUtils.applyWindowTheme(this, MainActivity.themeIndex);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        toolbar.setTitle(R.string.now_playing);
        setSupportActionBar(toolbar);

        // Cannot be null, because the toolbar was installed as the action bar on the line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Binding is asynchronous, so the bar and list are filled later, in onServiceConnected, not
     * here.
     */
    @Override
    protected void onResume() {
        if (audioService == null) {
            bindAudioService();
        }
        super.onResume();

        // The two actions handled by updateReceiver: a full now-playing refresh, and a play/pause
        // icon change only.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.scn.activity_update_broadcast");
        filter.addAction("com.scn.activity_update_play_button_broadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
    }

    /**
     * Unbinds and clears the reference on every pause. Controls and queue edits are ignored until
     * the next resume reconnects.
     */
    @Override
    protected void onPause() {
        if (audioService != null) {
            unbindService(serviceConnection);
            audioService = null;
        }
        super.onPause();
        // Unregistered here to mirror the registration in onResume, so broadcasts never reach a
        // paused screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    private void bindAudioService() {
        bindService(new Intent(this, AudioPlayService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unbound clicks do nothing. With an empty queue, all four targets (including the bar that
     * opens the play screen) only show a toast.
     */
    @Override
    public void onClick(View v) {
        if (audioService == null) {
            return;
        }

        if (audioService.getQueue().isEmpty()) {
            Toast.makeText(QueueActivity.this, getResources().getString(R.string.toast_empty_queue),
                Toast.LENGTH_SHORT).show();
            return;
        }

        switch (v.getId()) {
            case R.id.imageButton_previous:
                audioService.playPrevious();
                break;

            case R.id.imageButton_play:
                // Pausing always works. Starting only happens if the service grants audio focus;
                // if focus is refused, neither the player nor the icon changes.
                if (audioService.getMediaPlayer().isPlaying()) {
                    audioService.getMediaPlayer().pause();
                    ImageButton b = (ImageButton) v;
                    b.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    audioService.pause();
                } else if (audioService.requestFocus()) {
                    audioService.getMediaPlayer().start();
                    ImageButton b = (ImageButton) v;
                    b.setImageResource(R.drawable.ic_pause_white_36dp);
                    audioService.play();
                }
                break;

            case R.id.imageButton_next:
                audioService.playNext();
                break;

            case R.id.include:
                startActivity(new Intent(QueueActivity.this, PlayScreenActivity.class));
                break;
        }
    }

    /**
     * Reads the current song from the service queue at getSongPosition. Does nothing while unbound
     * or with an empty queue.
     */
    private void updateNowPlaying() {
        if (audioService == null || audioService.getQueue().isEmpty()) return;

        // Shows the pause icon whatever the real state is. onServiceConnected corrects it right
        // after calling this method.
        playButton.setImageResource(R.drawable.ic_pause_white_36dp);

        titleView.setText(audioService.getQueue().get(audioService.getSongPosition()).getTitle());
        artistView.setText(audioService.getQueue().get(audioService.getSongPosition()).getArtist());

        //Cover album
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                audioService.getQueue().get(audioService.getSongPosition()).getAlbumId());
        String path = audioService.getQueue().get(audioService.getSongPosition()).getPath();
        // The activity-destroyed check exists only from API 17, so older devices skip loading
        // album art altogether.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed())
            GlideHelper.with(QueueActivity.this).load(uri)
                .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform()).signature(new com.bumptech.glide.signature.ObjectKey(String.valueOf(path != null ? new File(path).lastModified() : "blank")))
                .placeholder(R.drawable.ic_audiotrack_white_48dp)
                .error(R.drawable.ic_audiotrack_white_48dp)
                .into(albumArtView);

        // Null before the first connection. In that case the adapter later receives the position
        // through its constructor instead.
        if (queueAdapter != null) {
            queueAdapter.setCurrent(audioService.getSongPosition(), audioService.getQueue().get(audioService.getSongPosition()));
        }
    }

    /**
     * Active only between onResume and onPause. A play-button broadcast without the isPlaying
     * extra counts as paused and shows the play icon.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.scn.activity_update_broadcast".equals(intent.getAction())) {
                updateNowPlaying();
            } else if ("com.scn.activity_update_play_button_broadcast".equals(intent.getAction())) {
                boolean isPlaying = intent.getBooleanExtra("isPlaying", false);
                if (isPlaying) {
                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                } else {
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                }
            }
        }
    };

    /**
     * Runs on every bind, so it runs again after each pause/resume cycle, not just once.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) service;
            audioService = binder.getService();

            // The queue does not contains the current played song
            try {
                // An out-of-range position makes get throw, and the catch falls back to the first
                // song. For example, position 3 in a two-song queue becomes 0.
                audioService.getQueue().get(audioService.getSongPosition());
            } catch (IndexOutOfBoundsException e) {
                audioService.setSongPosition(0);
            }

            updateNowPlaying();
            // Reflects the player's real state, overriding the pause icon that updateNowPlaying
            // always sets.
            if (audioService.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }

            // On the first connection, builds the adapter around the service's queue list and the
            // current position, and attaches swipe and drag to the list.
            if (queueAdapter == null) {
                queueAdapter = new QueueAdapter(QueueActivity.this, audioService.getQueue(),
                    QueueActivity.this, audioService.getSongPosition(), QueueActivity.this);
                recyclerView.setAdapter(queueAdapter);
                layoutManager.scrollToPosition(audioService.getSongPosition());

                SwipeDragCallback callback = new SwipeDragCallback(queueAdapter, true);
                itemTouchHelper = new ItemTouchHelper(callback);
                itemTouchHelper.attachToRecyclerView(recyclerView);
            } else {
                // On a later connection, only points the existing adapter at the service's current
                // queue and redraws every row.
                queueAdapter.setSongs(audioService.getQueue()).notifyDataSetChanged();
            }
            // Runs only after the adapter exists, so the removeItem call inside deleteSong has an
            // adapter to act on.
            if (deletePending) {
                deletePending = false;
                deleteSong(pendingSong, pendingPosition);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {}
    };

    @Override
    public void onSongSelected(int position) {
        if (audioService != null) {
            audioService.getMediaPlayer().reset();
            audioService.playSongAt(position);
        }
    }

    @Override
    public void onQueueEmpty() {
        audioService.resetProgress();

        audioService.stopForeground(true);
        audioService.setServiceStarted(false);
        audioService.getMediaPlayer().pause();
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public boolean isQueueEditable() {
        return audioService != null;
    }

    @Override
    public void onSongRemoved(Song song) {
        if (audioService != null && audioService.isShuffled()) {
            audioService.removeFromQueue(song);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled folder pick leaves deletePending false, so the stored song is not deleted.
        if (requestCode == 92) {
            if (resultCode != Activity.RESULT_OK) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Uri treeUri = resultData.getData();
                DocumentFile.fromTreeUri(this, treeUri);

                // get write permission
                grantUriPermission(getPackageName(), treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // A persisted grant survives restarts. After it, getPersistedUriPermissions is no
                // longer empty, so later deletes skip the picker.
                getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Retries the delete that was paused for the folder pick, once the service is
                // bound again: the queue cannot be edited before onResume.
                deletePending = true;
            }
        } else if (requestCode == 96 && resultData != null) {
            // Copies the edited tags into the Song at the row saved in onOverflowAction, then
            // redraws only that row.
            String title = resultData.getExtras().getString("TITLE");
            String album = resultData.getExtras().getString("ALBUM");
            String artist = resultData.getExtras().getString("ARTIST");

            queueAdapter.getSongs().get(pendingPosition).setTitle(title);
            queueAdapter.getSongs().get(pendingPosition).setAlbum(album);
            queueAdapter.getSongs().get(pendingPosition).setArtist(artist);

            queueAdapter.refreshItem(pendingPosition);
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * A null song does nothing. The row is removed only when MediaUtils reports that the file was
     * deleted.
     */
    private void deleteSong(Song song, int position) {
        if (song != null) {
            if (MediaUtils.deleteSong(this, song)) {
                queueAdapter.removeItem(position);
                Toast.makeText(this, getResources().getString(R.string.toast_single_song_delete),
                    Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.toast_single_song_failed_delete, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onOverflowAction(final Song song, MenuItem item, View view, final int position) {
        switch (item.getItemId()) {
            case R.id.overflow_add_to_playlist:
                ContextThemeWrapper context = new ContextThemeWrapper(this, R.style.PopupMenu);
                PopupMenu popup = new PopupMenu(context, view);
                final String[] playlistNames = MediaUtils.getPlaylistNames(this);
                // Menu item ids equal array indexes. Id 0 opens the create-playlist dialog instead
                // of adding to playlistNames[0]; any other id adds to the playlist with that name.
                for (int i = 0; i < playlistNames.length; i++) {
                    popup.getMenu().add(0, i, 0, playlistNames[i]);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == 0) {
                            MediaUtils.showCreatePlaylistDialog(QueueActivity.this, toSongList(song));
                        } else {
                            MediaUtils.addSongsToPlaylist(QueueActivity.this,
                                MediaUtils.findPlaylistId(QueueActivity.this,
                                    playlistNames[item.getItemId()]),
                                toSongList(song), getResources().getString(R.string.song_added_to_playlist)
                                    + playlistNames[item.getItemId()]);
                        }
                        return true;
                    }
                });
                popup.show();
                break;
            case R.id.overflow_set_ringtone:
                // Sets the ringtone only if the write-settings permission check passes.
                if (MediaUtils.checkWriteSettingsPermission(this)) {
                    MediaUtils.setAsRingtone(this, song);
                }
                break;
            case R.id.overflow_delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.dialog_title_delete));
                builder.setMessage(getResources().getString(R.string.dialog_msg_delete));
                builder.setCancelable(true);
                builder.setPositiveButton(getResources().getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // On Lollipop and later, with no persisted folder grant, a hint dialog
                            // asks for SD-card access first. Otherwise, and always below Lollipop,
                            // the song is deleted at once.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                                getContentResolver().getPersistedUriPermissions().isEmpty()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(QueueActivity.this);
                                View sdDialog = LayoutInflater.from(QueueActivity.this)
                                    .inflate(R.layout.sd_dialog, null);
                                RecyclerView dialogRecycler = (RecyclerView) sdDialog
                                    .findViewById(R.id.dialog_recyclerView);
                                dialogRecycler.setLayoutManager(new
                                    GridLayoutManager(QueueActivity.this, 2));
                                // The two columns match the layout manager's span count of 2.
                                dialogRecycler.addItemDecoration(new GridSpacingDecoration(2,
                                    10, true));
                                builder.setView(sdDialog);
                                builder.setTitle(R.string.dialog_title_hint);
                                builder.setMessage(R.string.dialog_permission_msg);
                                builder.setPositiveButton(R.string.dialog_select_button,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface
                                                                dialog, int which) {
                                            // Saved before the picker starts because the result
                                            // arrives later, in onActivityResult with request 92.
                                            pendingSong = song;
                                            pendingPosition = position;
                                            Intent pickIntent = new Intent
                                                (Intent.ACTION_OPEN_DOCUMENT_TREE);
                                            startActivityForResult(pickIntent,
                                                92);
                                            dialog.dismiss();
                                        }
                                    });
                                builder.setNegativeButton(android.R.string.cancel, null);
                                Dialog hintDialog = builder.create();
                                // The picture adapter is attached before the hint dialog is shown.
                                dialogRecycler.setAdapter(new SdCardAdapter(
                                    new int[]{R.drawable.sdcard1, R.drawable.sdcard2,
                                        R.drawable.sdcard3, R.drawable.sdcard4}));
                                hintDialog.show();
                            } else {
                                deleteSong(song, position);
                            }
                            // Closes the confirmation dialog in both branches, whether or not the
                            // hint dialog followed.
                            dialog.dismiss();
                        }
                    });
                builder.setNegativeButton(getResources().getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                builder.show();
                break;
            case R.id.overflow_share:
                MediaUtils.shareSongs(this, toSongList(song));
                break;

            case R.id.overflow_edit:
                // Remembers the row so the request 96 result updates the right entry.
                pendingPosition = position;
                Intent editIntent = new Intent(this, TagEditActivity.class);
                editIntent.putExtra("SONG", song);
                startActivityForResult(editIntent, 96);
                break;
        }
    }

    /**
     * Wraps one song in a new list for the MediaUtils helpers that expect a list.
     */
    private ArrayList<Song> toSongList(Song s) {
        ArrayList<Song> songs = new ArrayList<>();
        songs.add(s);
        return songs;
    }

    @Override
    public void playPosition(int position, boolean start) {
        audioService.setSongPosition(position);
        audioService.resetProgress();
        if (start) {
            audioService.getMediaPlayer().reset();
            audioService.playSongAt(position);
        }
    }
}
