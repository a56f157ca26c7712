/*
 * Shared helpers for the test classes, plus a printing run, all under Robolectric, which starts no
 * services by itself. State lives in two statics: service, created lazily by serve when the first
 * started intent arrives, and screen, the Player opened last. Call newProcess first, then open,
 * then run to advance time. run calls serve every 100 ms, so queued commands reach the service in
 * the order they were sent and finishing screens are destroyed.
 */
package com.syrivel.coran;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The start: Robolectric is the host. It opens the real Player for one track as the host does,
 * hands each Intent that PlayerService.sendCommand starts on to one real PlayerService, taps
 * views and prints what the screen shows. Surefire's default run skips it (its name is no test's):
 *
 *   mvn -B -q test -Dtest=PlayerStart -Dposition=0 -Dtap=playe_btn,next_btn -Dseconds=3
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    static ServiceController<PlayerService> service;
    static ActivityController<Player> screen;

    /**
     * A new process: no service yet, PlayerService's statics and the local broadcast manager as
     * at class load, tracks one minute long.
     */
    static void newProcess() {
        // With the controllers dropped, serve builds a fresh service on the next command.
        service = null;
        screen = null;
        try {
            // Clears androidx LocalBroadcastManager's static instance, so receivers from an
            // earlier test's screen or service are gone, and the next getInstance builds one for
            // the current application.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // These statics outlive any service instance, so they are reset by hand.
        PlayerService.isPlaying = PlayerService.isPaused = false;
        PlayerService.isRepeat = PlayerService.isShuffle = false;
        PlayerService.currentName = PlayerService.currentPath = null;
        trackLength(60_000);
    }

    /** Robolectric's MediaPlayer decodes no audio: it is told how long every track lasts. */
    static void trackLength(int ms) {
        // The second MediaInfo argument is the preparation delay, and 0 lets prepare finish at
        // once; every data source gets the same duration.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /** Opens Player for the track at position in the app's own arrays. */
    static Player open(int position) {
        Resources res = app().getResources();
        return open(res.getStringArray(R.array.items_names)[position],
                res.getStringArray(R.array.items_paths)[position], position);
    }

    static Player open(String name, String path, int position) {
        Intent intent = new Intent(app(), Player.class)
                .putExtra("names", name).putExtra("paths", path).putExtra("position", position);
        // setup takes the activity through create, start and resume, as the system does when it
        // opens a screen.
        screen = Robolectric.buildActivity(Player.class, intent).setup();
        return screen.get();
    }

    /** Lets the main looper run for ms, handing started services on as they come. */
    static void run(long ms) {
        // Steps of 100 ms, rounded up: run(150) idles twice, 200 ms in all, while run(0) only
        // serves.
        for (long t = 0; t < ms; t += 100) {
            serve();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A last serve hands on intents started during the final step.
        serve();
    }

    static void serve() {
        // As the system does, a finished screen is destroyed.
        if (screen != null && screen.get().isFinishing() && !screen.get().isDestroyed()) {
            // Robolectric does not destroy a finishing activity by itself; without this step the
            // screen's destroy callbacks would never run.
            screen.pause().stop().destroy();
        }
        Intent intent;
        // getNextStartedService takes each queued intent off the list, in the order started.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // One service for the whole test, created on the first intent and kept afterwards;
            // nothing here destroys it, so its onDestroy never runs.
            if (service == null) service = Robolectric.buildService(PlayerService.class).create();
            // startCommand(0, 0) passes no flags and startId 0.
            service.withIntent(intent).startCommand(0, 0);
        }
    }

    /** The drawable resource that an ImageView shows. */
    static int icon(ImageView view) {
        // Compares by resource id, so the tests check which drawable was set, not how it looks.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void start() {
        newProcess();
        // seconds may be fractional: "1.5" gives 1500 ms per step.
        long ms = (long) (Double.parseDouble(System.getProperty("seconds", "3")) * 1000);
        Player player = open(Integer.parseInt(System.getProperty("position", "0")));
        show(player, "open", ms);
        for (String name : System.getProperty("tap", "").split(",")) {
            if (name.isEmpty()) continue;
            // Tap names are view id names; a view missing from the screen is looked for in the
            // latest dialog still showing.
            int id = app().getResources().getIdentifier(name.trim(), "id", app().getPackageName());
            View view = player.findViewById(id);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (view == null && dialog != null && dialog.isShowing()) view = dialog.findViewById(id);
            if (view == null) throw new IllegalArgumentException("no view " + name + " on the screen");
            view.performClick();
            show(player, "tap " + name, ms);
        }
    }

    /**
     * Counts the toasts already printed, across all show calls.
     */
    private static int toastsSeen;

    private static void show(Player player, String step, long ms) {
        System.out.println("== " + step);
        // The toast check comes before the break, so a toast raised by the last run(100) still
        // prints; ms = 3000 gives 30 steps. When several toasts come in one step, only the latest
        // text is printed.
        for (long t = 0; ; t += 100) {
            if (ShadowToast.shownToastCount() > toastsSeen) {
                toastsSeen = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (t >= ms) break;
            run(100);
        }
        System.out.println("title: " + player.titleText.getText()
                + " | button: " + (icon(player.playButton) == R.drawable.pause ? "pause" : "play")
                + " | time: " + player.reduceTimeText.getText() + " / " + player.fullTimeText.getText()
                + (player.isFinishing() ? " | screen closed" : ""));
    }
}
