/*
 * Checks the queue screen's jump, drag, swipe and overflow actions against the shared
 * AudioPlayService. open() loads a queue into the service, starts index 0 when the queue has one,
 * then forces a chosen position before building the activity, so each screen starts from a known
 * state. Drags and swipes are real touch sequences sent to the RecyclerView. Each is followed by
 * advancing time and drawing a frame so the touch helper's animations finish. Assertions read the
 * service queue and position, the header title, the row views and the store.
 */
package com.renroRix.musicplayer.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.renroRix.musicplayer.AudioPlayService;
import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.TestLibrary;
import com.renroRix.musicplayer.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import host.FolderDocumentsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QueueActivityTest {

    private TestLibrary lib;
    private AudioPlayService service;
    private ActivityController<QueueActivity> controller;
    private QueueActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary();
        service = lib.service;
    }

    /**
     * The position is set after playSongAt(0), so it can point anywhere, even past the end, while
     * song 0 stays the loaded one.
     */
    private void open(ArrayList<Song> queue, int position) {
        service.setQueue(queue);
        if (!queue.isEmpty()) {
            service.getMediaPlayer().reset();
            service.playSongAt(0);
        }
        service.setSongPosition(position);
        controller = Robolectric.buildActivity(QueueActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recycler_view);
        idle();
    }

    // A stale position resets, a tap jumps, the handle drags, swipes remove down to a harmless empty queue.
    @Test
    public void jumpDragAndSwipe() {
        // Position 7 is beyond the three-song queue, and the screen is expected to reset it to 0.
        open(MediaUtils.queryAllSongs(lib.app, MediaStore.Audio.Media.TITLE), 7);
        assertEquals(0, service.getSongPosition());
        assertEquals("Evening Tide", text(R.id.textView4));
        row(2).performClick();
        idle();
        assertEquals(2, service.getSongPosition());
        assertEquals("River Song", text(R.id.textView4));
        assertTrue(service.getMediaPlayer().isPlaying());
        activity.findViewById(R.id.imageButton_play).performClick();
        assertFalse(service.getMediaPlayer().isPlaying());

        // Dragging row 0 below row 2 gives Morning Light, River Song, Evening Tide. The current
        // song, River Song, follows from index 2 to 1.
        drag(0, 2);
        assertEquals("Morning Light, River Song, Evening Tide", titles(service.getQueue()));
        assertEquals(1, service.getSongPosition());

        // Swiping row 0 removes Morning Light, and River Song's position shifts from 1 to 0.
        swipe(0);
        assertEquals("River Song, Evening Tide", titles(service.getQueue()));
        assertEquals(0, service.getSongPosition());
        // Removing the current song makes Evening Tide current and keeps playback going.
        swipe(0);
        assertEquals("Evening Tide", service.getQueue().get(service.getSongPosition()).getTitle());
        assertTrue(service.getMediaPlayer().isPlaying());
        // The last swipe empties the queue and stops playback without throwing.
        swipe(0);
        assertTrue(service.getQueue().isEmpty());
        assertFalse(service.getMediaPlayer().isPlaying());

        // A fresh screen over the empty queue refuses play with a toast instead of starting
        // anything.
        controller.pause().stop().destroy();
        open(service.getQueue(), 0);
        activity.findViewById(R.id.imageButton_play).performClick();
        assertEquals(activity.getString(R.string.toast_empty_queue), ShadowToast.getTextOfLatestToast());
    }

    // Overflow edit hands the song to the tag editor and shows its result; delete asks for the tree first.
    @Test
    public void overflowActions() {
        open(MediaUtils.queryAllSongs(lib.app, MediaStore.Audio.Media.TITLE), 0);
        ShadowActivity screen = shadowOf(activity);
        Song river = service.getQueue().get(2);
        // onOverflowAction is called directly with a menu item, the row and its index, instead of
        // opening the popup.
        activity.onOverflowAction(river, new RoboMenuItem(R.id.overflow_edit), row(2), 2);
        ShadowActivity.IntentForResult edit = screen.getNextStartedActivityForResult();
        assertEquals(96, edit.requestCode);
        assertEquals(river, edit.intent.getParcelableExtra("SONG"));
        controller.pause();
        // The result carries the new title, album and artist. It is delivered between pause and
        // resume, as the framework does, and the row then shows River Road.
        screen.receiveResult(edit.intent, 96, new Intent().putExtra("TITLE", "River Road")
                .putExtra("ALBUM", "Live at the Hall").putExtra("ARTIST", "Mara Quist"));
        controller.resume();
        idle();
        assertEquals("River Road", ((TextView) row(2).findViewById(R.id.txt_title)).getText().toString());

        activity.onOverflowAction(river, new RoboMenuItem(R.id.overflow_share), row(2), 2);
        assertEquals(Intent.ACTION_CHOOSER, screen.getNextStartedActivity().getAction());

        // Delete needs two confirmations and then a document-tree pick. The tree URI returned
        // comes from FolderDocumentsProvider.install for the library's music folder.
        activity.onOverflowAction(river, new RoboMenuItem(R.id.overflow_delete), row(2), 2);
        positive();
        positive();
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        controller.pause();
        screen.receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(FolderDocumentsProvider.install(lib.music)));
        controller.resume();
        idle();
        // The file, its store row and its queue entry are all gone, and the other two songs stay
        // in order.
        assertFalse(new File(river.getPath()).exists());
        assertNull(MediaUtils.findSongByPath(lib.app, river.getPath()));
        assertEquals("Evening Tide, Morning Light", titles(service.getQueue()));
    }

    /**
     * Presses the centre of row from's handle and moves straight down to one pixel above row to's
     * bottom edge in ten equal steps. It idles after each move so the drag helper can swap rows as
     * the touch passes them.
     */
    private void drag(int from, int to) {
        View handle = row(from).findViewById(R.id.handle);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = row(from).getTop() + handle.getTop() + handle.getHeight() / 2f;
        float target = row(to).getBottom() - 1;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + (target - y) * i / 10, 0));
            idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, target, 0));
        settle();
    }

    /**
     * Moves from the row's centre one full row width to the right, a tenth of the width per step.
     * It releases 110 ms after the down event, far enough to count as a swipe.
     */
    private void swipe(int position) {
        View row = row(position);
        float y = row.getTop() + row.getHeight() / 2f;
        float x = row.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + row.getWidth() * i / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + row.getWidth(), y, 0));
        settle();
    }

    /**
     * Advances the main looper clock by one second so pending swipe and settle animations run to
     * completion.
     */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A frame is drawn, as on a device: the touch helper drops its finished animations there.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String titles(ArrayList<Song> songs) {
        ArrayList<String> titles = new ArrayList<>();
        for (Song song : songs)
            titles.add(song.getTitle());
        return String.join(", ", titles);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
