/*
 * Turns media-button broadcasts into commands for AudioPlayService, starting the service with an
 * action string for each command. Only key-down events are handled, so each physical press is
 * counted once. A headset-hook press within 500 ms of the previous one sends next instead of
 * play/pause. The last press time is static, so it carries over between receiver instances.
 */
package com.renroRix.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteClientReceiver extends BroadcastReceiver {

    private static final String TAG = "RemoteClientReceiver";

    /**
     * Starts at 0, so the very first hook press is always treated as a single press.
     */
    static long lastPressTime;

    private boolean doublePressed;

    public RemoteClientReceiver() {
        doublePressed = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final String intentAction = intent.getAction();

        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (event == null) {
            return;
        }

        final int action = event.getAction();

        if (action == KeyEvent.ACTION_DOWN) {
            Intent serviceIntent;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK: {
                    long pressTime = System.currentTimeMillis();
                    // For example, presses at 1000 and 1300 ms are 300 ms apart, so the second
                    // sends next. The first has already sent play/pause, and because the time is
                    // updated either way, a third quick press also counts as a double.
                    if (pressTime - lastPressTime < 500) {
                        doublePressed = true;

                        serviceIntent = new Intent(context, AudioPlayService.class);
                        serviceIntent.setAction("com.scn.next");
                        context.startService(serviceIntent);
                    } else {
                        serviceIntent = new Intent(context, AudioPlayService.class);
                        serviceIntent.setAction("com.scn.play_pause");
                        context.startService(serviceIntent);
                    }
                    lastPressTime = pressTime;
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    serviceIntent = new Intent(context, AudioPlayService.class);
                    serviceIntent.setAction("com.scn.next");
                    context.startService(serviceIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    serviceIntent = new Intent(context, AudioPlayService.class);
                    serviceIntent.setAction("com.scn.previous");
                    context.startService(serviceIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                    serviceIntent = new Intent(context, AudioPlayService.class);
                    serviceIntent.setAction("com.scn.play_pause");
                    context.startService(serviceIntent);
                }
            }
        }
    }
}
