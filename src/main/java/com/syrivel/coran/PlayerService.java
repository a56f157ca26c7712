/*
 * Plays one MediaPlayer at a time for a track in the app's assets. It is driven by start intents
 * that sendCommand builds, and it reports back by local broadcast. play either resumes the paused
 * player for the same path or releases it and prepares a new one. release is the single teardown:
 * it stops the ticker and clears the flags. The public statics outlive any service instance, last
 * as long as the process and are read from outside, as the tests do; seeks arrive by a separate
 * receiver rather than a start command.
 */
package com.syrivel.coran;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Plays one track from the app's assets. Commands arrive through sendCommand; state goes back to
 * Player as local broadcasts under the same action names.
 */
public class PlayerService extends Service {

    /**
     * Set by play and cleared by release; isRepeat is only read here, by the completion listener,
     * and nothing in this class sets it.
     */
    public static boolean isPlaying = false;
    public static boolean isPaused  = false;
    public static boolean isRepeat  = false;
    public static boolean isShuffle = false;
    public static String  currentName;
    public static String  currentPath;

    private static final String ACTION_LOADED   = "loaded";
    private static final String ACTION_ERROR    = "error";
    /**
     * loaded, error and current_pos are only ever sent; onStartCommand has no branch for them, so
     * as commands they do nothing.
     */
    private static final String ACTION_POSITION = "current_pos";
    private static final String ACTION_PLAY     = "play";
    private static final String ACTION_PAUSE    = "pause";
    private static final String ACTION_PREVIOUS = "previous";
    private static final String ACTION_NEXT     = "next";
    private static final String ACTION_STOP     = "stop";
    private static final String ACTION_SEEK     = "seek_to";
    private static final String ACTION_UNMUTE   = "unmute";
    private static final String ACTION_MUTE     = "mute";

    private static final String EXTRA_NAME    = "name";
    private static final String EXTRA_PATH    = "path";
    private static final String EXTRA_PAYLOAD = "payload";
    private static final String EXTRA_TOTAL   = "total";

    /**
     * Null whenever nothing is loaded; package-private, and the tests read it through the service
     * controller.
     */
    MediaPlayer player;
    /**
     * Kept across players: play applies it to each new MediaPlayer, so a mute lasts into the next
     * track.
     */
    private float volume = 1f;
    private LocalBroadcastManager broadcastManager;
    /**
     * Main-looper handler, so the ticker runs on the same thread as onStartCommand and the seek
     * receiver.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Broadcasts the position and duration, in seconds, once a second while a track is loaded. */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // While paused the broadcast is skipped but the ticker still reschedules, so it
            // carries on after a resume without a new post.
            if (!isPaused) {
                Intent i = new Intent(ACTION_POSITION);
                // Whole seconds, truncated: 2,999 ms gives "2", and a 3,700,000 ms track gives
                // total "3700".
                i.putExtra(EXTRA_PAYLOAD, String.valueOf(player.getCurrentPosition() / 1000));
                i.putExtra(EXTRA_TOTAL, String.valueOf(player.getDuration() / 1000));
                broadcastManager.sendBroadcast(i);
            }
            handler.postDelayed(this, 1000);
        }
    };

    /** Player.sendAction sends seek_to through the local broadcast manager, in seconds. */
    private final BroadcastReceiver seekReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Payload seconds become milliseconds: "1800" seeks to 1,800,000 ms; with no player
            // the seek is dropped.
            if (player != null) player.seekTo(Integer.parseInt(intent.getStringExtra(EXTRA_PAYLOAD)) * 1000);
        }
    };

    /**
     * Each call starts the service if it is not running and delivers one onStartCommand; name and
     * path are put even for actions that ignore them.
     */
    public static void sendCommand(Context context, String action, String name, String path) {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_PATH, path);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered here and removed in onDestroy, so seeks are heard only while a service
        // instance exists.
        broadcastManager.registerReceiver(seekReceiver, new IntentFilter(ACTION_SEEK));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent.getStringExtra(EXTRA_NAME), intent.getStringExtra(EXTRA_PATH));
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause and stop do nothing without a player, and then nothing is broadcast either.
            if (player != null) {
                player.pause();
                isPaused = true;
                broadcast(ACTION_PAUSE);
            }
        } else if (ACTION_STOP.equals(action)) {
            if (player != null) {
                // After release both isPlaying and isPaused are false before the stop broadcast
                // goes out.
                player.stop();
                release();
                broadcast(ACTION_STOP);
            }
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            // The list and the index live in Player, whose receiver picks the track.
            broadcast(action);
        } else if (ACTION_MUTE.equals(action) || ACTION_UNMUTE.equals(action)) {
            // Only the volume changes and playback continues; with no player the value waits in
            // the field for the next play.
            volume = ACTION_MUTE.equals(action) ? 0f : 1f;
            if (player != null) player.setVolume(volume, volume);
        }
        // Not sticky: if the process is killed the system does not restart the service to replay a
        // command.
        return START_NOT_STICKY;
    }

    private void play(String name, String path) {
        // Resume happens only for a paused player on the same path; the same path while playing
        // falls through and starts the track again from zero.
        if (player != null && isPaused && path.equals(currentPath)) {
            player.start();
            isPaused = false;
            broadcast(ACTION_PLAY);
            return;
        }
        // Drops any earlier player and its ticker first, so only one ticker chain ever runs.
        release();
        player = new MediaPlayer();
        // The descriptor is closed when the block ends, after the synchronous prepare has read it,
        // so the player is ready by the time setVolume runs.
        try (AssetFileDescriptor afd = getAssets().openFd(path)) {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.prepare();
        } catch (Exception e) {
            // currentName and currentPath keep the earlier track's values, while isPlaying is now
            // false.
            release();
            broadcast(ACTION_ERROR);
            return;
        }
        player.setVolume(volume, volume);
        // At the end of a track, repeat restarts the same player in place; otherwise the service
        // only broadcasts next and leaves the choice of track to the receiver.
        player.setOnCompletionListener(mp -> {
            if (isRepeat) {
                mp.seekTo(0);
                mp.start();
            } else {
                broadcast(ACTION_NEXT);
            }
        });
        player.start();
        currentName = name;
        currentPath = path;
        isPlaying = true;
        isPaused = false;
        // The first tick runs at once on the main looper, then one runs every second until
        // release.
        handler.post(positionTicker);
        broadcast(ACTION_LOADED);
    }

    /** Releases the player, if any; nothing is playing afterwards. */
    private void release() {
        // Removed first: a tick arriving after player is null would call getCurrentPosition on
        // null.
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        isPlaying = false;
        isPaused = false;
    }

    private void broadcast(String action) {
        broadcastManager.sendBroadcast(new Intent(action));
    }

    @Override
    public void onDestroy() {
        release();
        broadcastManager.unregisterReceiver(seekReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding: the service is used only as a started service.
        return null;
    }
}
