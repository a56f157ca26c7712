/*
 * An Activity that runs the now-playing screen for one bundled audio track, chosen by the name,
 * path and index that arrive in the launching intent. It controls PlayerService by calling its
 * static sendCommand and by reading and flipping its static flags. It learns the service's state
 * from local broadcasts, which update the play button, the seek bar and the time labels. It also
 * copies the track's asset into external storage, either as a download or to register it through
 * MediaStore and RingtoneManager as the ringtone, alarm or notification sound. Favourites live in
 * FavoriteDatabase, keyed by name, path and index. A banner ad and an interstitial ad are loaded
 * when the screen is created.
 */
package com.syrivel.coran;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import database.FavoriteDatabase;
import database.FavoriteItem;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * Every button registered in setClickListeners uses this activity as its listener, so all taps go
 * through onClick to handleClick.
 */
public class Player extends Activity implements View.OnClickListener {

    // ─── Instance fields ──────────────────────────────────────────────────────
    public boolean muted = false;
    /**
     * Stays null until onCreate, so the unregister calls check it before use.
     */
    public LocalBroadcastManager broadcastManager = null;

    /**
     * A cached copy of the saved favourites, re-read from favorites in onCreate, onResume,
     * isFavorite and after each add or remove.
     */
    public ArrayList<FavoriteItem> favoriteList = new ArrayList<>();
    public FavoriteDatabase favorites;

    /**
     * The banner is built in code and added to adContainer, not declared in the layout.
     */
    public AdView bannerAd;
    public InterstitialAd interstitialAd;

    /**
     * Starts as the intent's extra and is replaced with PlayerService.currentName by
     * refreshTrackInfoDelayed; it also names the downloaded file.
     */
    public String trackName;
    public String trackPath;
    /**
     * An index into both itemNames and itemPaths, and the third part of the favourite key; only
     * nextTrack and previousTrack change it.
     */
    public int    position;

    // Player UI
    public RelativeLayout adContainer;
    /**
     * playerIcon is looked up but never gets a click listener.
     */
    public ImageView playerIcon, favButton, unmuteButton, magicButton, miniButton, backButton;
    public TextView   titleText, heroText;
    public ImageView  downloadButton, repeatButton, previousButton, playButton, nextButton, randomButton;
    public RelativeLayout pauseLayout;
    public SeekBar    seekBar;
    public TextView   fullTimeText, reduceTimeText;
    /**
     * Scratch values that every call to formatTime overwrites; no other method reads them.
     */
    public int        seconds, minutes, hours;

    // Options dialog
    public LinearLayout callLayout, notificationLayout, alarmLayout, downloadedLayout;
    /**
     * Holds the most recent options dialog so the option listeners can cancel it.
     */
    public AlertDialog  dialog;

    /**
     * These action strings are matched case-insensitively in playerReceiver and are also handed to
     * PlayerService.sendCommand, so they must agree with the names the service uses.
     */
    private static final String ACTION_LOADED   = "loaded";
    private static final String ACTION_ERROR    = "error";
    private static final String ACTION_BUFFERING = "buffering";
    /**
     * A position broadcast carries the current value in the payload extra and the total in the
     * total extra, both as decimal strings.
     */
    private static final String ACTION_POSITION = "current_pos";
    private static final String ACTION_PLAY     = "play";
    private static final String ACTION_PAUSE    = "pause";
    private static final String ACTION_PREVIOUS = "previous";
    private static final String ACTION_NEXT     = "next";
    private static final String ACTION_STOP     = "stop";
    /**
     * Sent only by sendAction from the seek bar; registerPlayerReceiver does not add it to the
     * filter.
     */
    private static final String ACTION_SEEK     = "seek_to";
    /**
     * Mute and unmute go only to the service through sendCommand and never return as broadcasts
     * here.
     */
    private static final String ACTION_UNMUTE   = "unmute";
    private static final String ACTION_MUTE     = "mute";

    private static final String EXTRA_PAYLOAD = "payload";
    private static final String EXTRA_TOTAL   = "total";

    /**
     * Built fresh by registerPlayerReceiver each time it runs.
     */
    public IntentFilter  filter;
    /**
     * Two parallel string arrays from resources: the same index gives a track's display name and
     * its asset path.
     */
    public String[]      itemNames;
    public String[]      itemPaths;

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initAds and initViews, because both look up views by id.
        super.onCreate(savedInstanceState);
        setContentView(com.syrivel.coran.R.layout.player);

        // Later code calls equals on trackName and trackPath, so the launching intent must supply
        // both extras; a missing position defaults to 0.
        trackName = getIntent().getStringExtra("names");
        trackPath = getIntent().getStringExtra("paths");
        position  = getIntent().getIntExtra("position", 0);

        // Must be set before setupPlayback, which registers the receiver with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // favorites must exist before initViews, because initViews calls isFavorite, which queries
        // it.
        favorites    = new FavoriteDatabase(this);
        favoriteList = favorites.getFavorites();

        // initViews runs before setupPlayback because setupPlayback calls updatePlayButton, which
        // uses playButton and pauseLayout, and because broadcasts from the now-registered receiver
        // touch the views.
        initAds();
        initViews();
        setupPlayback();
    }

    @Override
    public void onDestroy() {
        // finish() from the back button also ends up here.
        super.onDestroy();
        if (broadcastManager != null) {
            // Also reached after finish(); unregistering twice is harmless.
            broadcastManager.unregisterReceiver(playerReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity; the receiver is unregistered here as well as
        // in onDestroy.
        super.onBackPressed();
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(playerReceiver);
        }
    }

    @Override
    public void onResume() {
        // Each time the screen returns to the foreground, favourites are re-read and the download
        // icon is checked against the file on disk; the favourite button icon is left as it was.
        super.onResume();
        favorites    = new FavoriteDatabase(this);
        favoriteList = favorites.getFavorites();
        updateDownloadIcon(trackName);
    }

    // ─── Broadcast receiver ───────────────────────────────────────────────────

    public final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // May be null; only the position branch reads it.
            String payload = intent.getStringExtra(EXTRA_PAYLOAD);

            if (action.equalsIgnoreCase(ACTION_LOADED)) {
                updatePlayButton(true);

            } else if (action.equalsIgnoreCase(ACTION_ERROR)) {
                updatePlayButton(false);

            } else if (action.equalsIgnoreCase(ACTION_PLAY)) {
                // A play broadcast shows the pause icon only while the service's static isPlaying
                // flag is true, and updatePlayButton also checks isPaused.
                if (PlayerService.isPlaying) updatePlayButton(true);

            } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
                updatePlayButton(false);

            } else if (action.equalsIgnoreCase(ACTION_STOP)) {
                // resetProgressViews also calls updatePlayButton(false), so a stop sets the play
                // icon twice.
                updatePlayButton(false);
                resetProgressViews();

            } else if (action.equalsIgnoreCase(ACTION_POSITION)) {
                // Integer.parseInt throws NumberFormatException on a missing or non-numeric total,
                // and the catch swallows it, so a malformed broadcast leaves the views unchanged.
                // Example: payload "75" and total "3725" give a bar max of 3725 and progress 75,
                // with labels "01:02:05" and "01:15".
                try {
                    if (payload != null) {
                        int currentPosition = Integer.parseInt(payload);
                        int totalDuration = Integer.parseInt(intent.getStringExtra(EXTRA_TOTAL));
                        // A total of -100 leaves the bar and the labels exactly as they were.
                        if (totalDuration != -100) {
                            seekBar.setMax(totalDuration);
                            seekBar.setProgress(currentPosition);
                            seekBar.setVisibility(View.VISIBLE);

                            fullTimeText.setText(formatTime(totalDuration));
                            reduceTimeText.setText(formatTime(currentPosition));
                        }
                    } else {
                        // A position broadcast with no payload hides the bar.
                        seekBar.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (action.equalsIgnoreCase(ACTION_NEXT)) {
                // Next and previous broadcasts make the activity move its own position and send a
                // play command for the new index.
                nextTrack();

            } else if (action.equalsIgnoreCase(ACTION_PREVIOUS)) {
                previousTrack();
            }
        }
    };

    // ─── Initialization ──────────────────────────────────────────────────────

    public final void initViews() {
        // Must run after setContentView; each view field is filled here and used by the later
        // methods.
        playerIcon  = findViewById(R.id.icon_player);
        favButton   = findViewById(R.id.unfav);
        downloadButton = findViewById(R.id.download_track);
        repeatButton   = findViewById(R.id.repeat_btn);
        previousButton = findViewById(R.id.previous_btn);
        playButton     = findViewById(R.id.playe_btn);
        nextButton     = findViewById(R.id.next_btn);
        randomButton   = findViewById(R.id.random_btn);
        titleText      = findViewById(R.id.title_playing);
        heroText       = findViewById(R.id.hero);
        pauseLayout    = findViewById(R.id.icon_player_pause);
        unmuteButton   = findViewById(R.id.unmute);
        magicButton    = findViewById(R.id.magic);
        miniButton     = findViewById(R.id.mini);
        backButton     = findViewById(R.id.back);
        fullTimeText   = findViewById(R.id.full_time);
        reduceTimeText = findViewById(R.id.reduce_time);
        seekBar        = findViewById(R.id.player_seekbar);

        // The receiver's setProgress calls arrive with fromUser false, so only a drag by the user
        // sends a seek, and there is no loop back to the service.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Sent as a local broadcast by sendAction, not through PlayerService.sendCommand.
                if (fromUser) sendAction(ACTION_SEEK, String.valueOf(progress));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Sync repeat / random button states from service
        if (PlayerService.isRepeat) repeatButton.setImageResource(com.syrivel.coran.R.drawable.repeat);
        if (PlayerService.isShuffle)  randomButton.setImageResource(com.syrivel.coran.R.drawable.shuffle);

        // Favourite button
        if (isFavorite(trackName, trackPath, position)) {
            favButton.setImageResource(com.syrivel.coran.R.drawable.add_fav);
        } else {
            favButton.setImageResource(com.syrivel.coran.R.drawable.un_fav);
        }

        // Track title
        titleText.setText(trackName);

        // Download icon
        updateDownloadIcon(trackName);

        // itemNames and itemPaths must be loaded before any next or previous broadcast arrives;
        // setupPlayback registers the receiver only after this method returns.
        Resources res = getApplicationContext().getResources();
        itemNames = res.getStringArray(com.syrivel.coran.R.array.items_names);
        itemPaths = res.getStringArray(com.syrivel.coran.R.array.items_paths);

        setClickListeners();
    }

    /**
     * Wires up the broadcast receiver, syncs the play/pause button,
     * and, when the service holds another track, stops it and starts
     * this one after a short delay.
     */
    public final void setupPlayback() {
        // The receiver is registered before any command is sent, so broadcasts that answer those
        // commands reach this screen.
        registerPlayerReceiver();
        updatePlayButton(PlayerService.isPlaying);

        // A stop and restart happens only when both the name and the path differ from what the
        // service currently holds.
        if (!trackName.equals(PlayerService.currentName) && !trackPath.equals(PlayerService.currentPath)) {
            // The play command is posted 500 ms after the stop on a Handler bound to the calling
            // thread's looper; it uses the application context and the trackName and trackPath
            // values at the moment it runs.
            PlayerService.sendCommand(this, ACTION_STOP, trackName, trackPath);
            new Handler().postDelayed(() -> {
                PlayerService.sendCommand(getApplicationContext(), ACTION_PLAY, trackName, trackPath);
            }, 500);
        }
    }

    // ─── Ads ─────────────────────────────────────────────────────────────────

    public void initAds() {
        // The Mobile Ads SDK is initialized before either ad is requested.
        MobileAds.initialize(this);

        adContainer = findViewById(R.id.relative_adView);

        // The banner is created with the application context, given the banner size and the unit
        // id from resources, added to the container, and then asked for an ad.
        bannerAd = new AdView(getApplicationContext());
        bannerAd.setAdSize(AdSize.BANNER);
        bannerAd.setAdUnitId(getString(com.syrivel.coran.R.string.Banner_AdUnit));
        adContainer.addView(bannerAd);
        bannerAd.loadAd(new AdRequest.Builder().build());

        // The interstitial loads now and is shown later by showInterstitial once isLoaded reports
        // true.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(com.syrivel.coran.R.string.Interstitial_AdUnit));

        interstitialAd.loadAd(new AdRequest.Builder().build());

        // Each time the interstitial closes, a fresh request is loaded into interstitialAd.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    public void showInterstitial() {
        // Shows only when the interstitial exists and has loaded.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    // ─── Playback helpers ────────────────────────────────────────────────────

    public final void nextTrack() {
        // Without shuffle, index 3 of 10 moves to 4 and plays itemNames[4]; at the last index (9
        // of 10) no command is sent. With shuffle, any index from 0 to length-1 can be picked,
        // including the current one, but only while the current index is not the last.
        try {
            if (position < itemNames.length - 1) {
                if (PlayerService.isShuffle) {
                    position = randomIndex(itemNames.length);
                } else {
                    position++;
                }
                PlayerService.sendCommand(this, ACTION_PLAY, itemNames[position], itemPaths[position]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs whether or not a command was sent, so the title is always re-read from the service
        // after 500 ms.
        refreshTrackInfoDelayed();
    }

    public final void previousTrack() {
        try {
            // At index 0 nothing is sent; otherwise the index moves down by one, or is picked at
            // random while shuffle is on.
            if (position > 0) {
                if (PlayerService.isShuffle) {
                    position = randomIndex(itemNames.length);
                } else {
                    position--;
                }
                PlayerService.sendCommand(this, ACTION_PLAY, itemNames[position], itemPaths[position]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshTrackInfoDelayed();
    }

    /**
     * Returns a value from 0 up to listSize-1; Random.nextInt throws IllegalArgumentException when
     * listSize is zero or negative.
     */
    public final int randomIndex(int listSize) {
        return new Random().nextInt(listSize);
    }

    @SuppressLint("DefaultLocale")
    public String formatTime(int totalSeconds) {
        // Splits a count of seconds into hours, minutes and seconds with integer division.
        // Example: 3725 gives 1, 2 and 5, so "01:02:05"; 125 gives 0, 2 and 5, so the hours field
        // is dropped and the result is "02:05".
        hours   = totalSeconds / 3600;
        minutes = (totalSeconds % 3600) / 60;
        seconds = totalSeconds % 60;

        if (hours == 0) {
            return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        }
        return String.format("%02d", hours) + ":"
                + String.format("%02d", minutes) + ":"
                + String.format("%02d", seconds);
    }

    public void updateDownloadIcon(String trackName) {
        // The path is <external storage>/<app_name>/Download/<name>.mp3, the same file that
        // downloadTrack writes and downloadIfNeeded checks.
        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + getString(com.syrivel.coran.R.string.app_name) + "/Download/";
        if (new File(savePath + trackName + ".mp3").exists()) {
            downloadButton.setImageResource(com.syrivel.coran.R.drawable.ic_complet_download);
        } else {
            downloadButton.setImageResource(com.syrivel.coran.R.drawable.mixage);
        }
    }

    // ─── Options dialog ───────────────────────────────────────────────────────

    public void showOptionsDialog(final String name, final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The view is inflated with no parent; the option views are then looked up on this view,
        // not on the activity.
        View optionView             = getLayoutInflater().inflate(com.syrivel.coran.R.layout.option, null);

        builder.setView(optionView).setCancelable(true);
        dialog = builder.create();
        dialog.show();
        // The window background is set after show(), so the dialog's own frame is drawn
        // transparent around the option layout.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        callLayout        = optionView.findViewById(com.syrivel.coran.R.id.call);
        notificationLayout = optionView.findViewById(com.syrivel.coran.R.id.notification);
        alarmLayout       = optionView.findViewById(com.syrivel.coran.R.id.alarm);
        downloadedLayout  = optionView.findViewById(com.syrivel.coran.R.id.downloaded);

        // name and path are captured when the dialog is built. Each option performs its action,
        // cancels the dialog, and, except for alarm, then tries to show the interstitial.
        callLayout.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                setAsRingtone(name, path);
                dialog.cancel();
                showInterstitial();
            }
        });

        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                setAsNotification(name, path);
                dialog.cancel();
                showInterstitial();
            }
        });

        alarmLayout.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                setAsAlarm(name, path);
                dialog.cancel();
            }
        });

        downloadedLayout.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                downloadIfNeeded(name, path);
                dialog.cancel();
                showInterstitial();
            }
        });
    }

    // ─── Ringtone / Alarm / Notification ─────────────────────────────────────

    public void setAsRingtone(String nameFile, String pathFile) {
        // pathFile is a path inside the app's assets; the file copied from it is saved as
        // <external storage>/<app_name>/ringtone/<nameFile>.mp3, replacing any earlier copy.
        AssetManager assetManager = getApplicationContext().getAssets();
        InputStream   inputStream  = null;
        OutputStream  outputStream = null;

        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + getString(com.syrivel.coran.R.string.app_name) + "/ringtone/";
        // mkdirs creates any missing parent folders along with the ringtone folder.
        if (!new File(savePath).exists()) {
            new File(savePath).mkdirs();
        }

        // Copies in 1 KB chunks until read returns -1.
        try {
            inputStream  = assetManager.open(pathFile);
            outputStream = new FileOutputStream(savePath + nameFile + ".mp3");
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // Copy failed; the streams are closed below and nothing is set
            return;
        } finally {
            if (inputStream != null)  { try { inputStream.close();  } catch (IOException e) {} }
            if (outputStream != null) { try { outputStream.close(); } catch (IOException e) {} }
        }

        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savePath + nameFile + ".mp3")));

        File file = new File(savePath + nameFile + ".mp3");
        ContentValues cv = new ContentValues();
        // Only IS_RINGTONE is true; this file, its path and the delete-then-insert step are shared
        // with setAsAlarm and setAsNotification, so for a given track the row inserted last
        // carries only its own flag.
        cv.put(MediaStore.MediaColumns.DATA,      file.getAbsolutePath());
        cv.put(MediaStore.MediaColumns.TITLE,     file.getName());
        cv.put(MediaStore.MediaColumns.SIZE,      file.length());
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        cv.put(MediaStore.Audio.Media.ARTIST,     getString(com.syrivel.coran.R.string.app_name));
        cv.put(MediaStore.Audio.Media.IS_RINGTONE,     true);
        cv.put(MediaStore.Audio.Media.IS_ALARM,        false);
        cv.put(MediaStore.Audio.Media.IS_MUSIC,        false);
        cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Removes any MediaStore row with the same DATA path, so the insert that follows adds a
        // fresh row instead of a second one for the same file.
        getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri newUri = getContentResolver().insert(uri, cv);

        // The URI returned by the insert becomes the device's default ringtone.
        RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, newUri);
        Toast.makeText(getApplicationContext(), getString(com.syrivel.coran.R.string.call_is_active), Toast.LENGTH_SHORT).show();
    }

    /**
     * Follows the same steps and uses the same file path as setAsRingtone, but marks only IS_ALARM
     * and sets the default alarm sound.
     */
    public void setAsAlarm(String nameFile, String pathFile) {
        AssetManager assetManager = getApplicationContext().getAssets();
        InputStream   inputStream  = null;
        OutputStream  outputStream = null;

        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + getString(com.syrivel.coran.R.string.app_name) + "/ringtone/";
        if (!new File(savePath).exists()) {
            new File(savePath).mkdirs();
        }

        try {
            inputStream  = assetManager.open(pathFile);
            outputStream = new FileOutputStream(savePath + nameFile + ".mp3");
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // Copy failed; the streams are closed below and nothing is set
            return;
        } finally {
            if (inputStream != null)  { try { inputStream.close();  } catch (IOException e) {} }
            if (outputStream != null) { try { outputStream.close(); } catch (IOException e) {} }
        }

        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savePath + nameFile + ".mp3")));

        File file = new File(savePath + nameFile + ".mp3");
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DATA,      file.getAbsolutePath());
        cv.put(MediaStore.MediaColumns.TITLE,     file.getName());
        cv.put(MediaStore.MediaColumns.SIZE,      file.length());
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        cv.put(MediaStore.Audio.Media.ARTIST,     getString(com.syrivel.coran.R.string.app_name));
        cv.put(MediaStore.Audio.Media.IS_RINGTONE,     false);
        cv.put(MediaStore.Audio.Media.IS_ALARM,        true);
        cv.put(MediaStore.Audio.Media.IS_MUSIC,        false);
        cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri newUri = getContentResolver().insert(uri, cv);

        // The newly inserted row becomes the default for TYPE_ALARM.
        RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM, newUri);
        Toast.makeText(getApplicationContext(), getString(com.syrivel.coran.R.string.alarm_is_active), Toast.LENGTH_SHORT).show();
    }

    /**
     * Follows the same steps and uses the same file path as setAsRingtone, but marks only
     * IS_NOTIFICATION and sets the default notification sound.
     */
    public void setAsNotification(String nameFile, String pathFile) {
        AssetManager assetManager = getApplicationContext().getAssets();
        InputStream   inputStream  = null;
        OutputStream  outputStream = null;

        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + getString(com.syrivel.coran.R.string.app_name) + "/ringtone/";
        if (!new File(savePath).exists()) {
            new File(savePath).mkdirs();
        }

        try {
            inputStream  = assetManager.open(pathFile);
            outputStream = new FileOutputStream(savePath + nameFile + ".mp3");
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // Copy failed; the streams are closed below and nothing is set
            return;
        } finally {
            if (inputStream != null)  { try { inputStream.close();  } catch (IOException e) {} }
            if (outputStream != null) { try { outputStream.close(); } catch (IOException e) {} }
        }

        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savePath + nameFile + ".mp3")));

        File file = new File(savePath + nameFile + ".mp3");
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DATA,      file.getAbsolutePath());
        cv.put(MediaStore.MediaColumns.TITLE,     file.getName());
        cv.put(MediaStore.MediaColumns.SIZE,      file.length());
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        cv.put(MediaStore.Audio.Media.ARTIST,     getString(com.syrivel.coran.R.string.app_name));
        cv.put(MediaStore.Audio.Media.IS_RINGTONE,     false);
        cv.put(MediaStore.Audio.Media.IS_ALARM,        false);
        cv.put(MediaStore.Audio.Media.IS_MUSIC,        false);
        cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri newUri = getContentResolver().insert(uri, cv);

        // The newly inserted row becomes the default for TYPE_NOTIFICATION.
        RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION, newUri);
        Toast.makeText(getApplicationContext(), getString(com.syrivel.coran.R.string.notification_is_active), Toast.LENGTH_SHORT).show();
    }

    // ─── Download ────────────────────────────────────────────────────────────

    public void downloadIfNeeded(String trackName, String trackPath) {
        // If <app_name>/Download/<name>.mp3 already exists, it only marks the icon as downloaded
        // and shows a message; otherwise it copies the asset.
        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + getString(com.syrivel.coran.R.string.app_name) + "/Download/";
        if (new File(savePath + trackName + ".mp3").exists()) {
            downloadButton.setImageResource(com.syrivel.coran.R.drawable.ic_complet_download);
            Toast.makeText(getApplicationContext(), getString(com.syrivel.coran.R.string.isExiste), Toast.LENGTH_SHORT).show();
        } else {
            downloadTrack(trackName, trackPath);
        }
    }

    public void downloadTrack(String nameFile, String pathFile) {
        // The start message is shown before the copy, which then runs on the calling thread.
        Toast.makeText(getApplicationContext(),
                getString(com.syrivel.coran.R.string.download_is_active) + " " + nameFile,
                Toast.LENGTH_SHORT).show();

        AssetManager assetManager = getApplicationContext().getAssets();
        InputStream   inputStream  = null;
        OutputStream  outputStream = null;

        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + getString(com.syrivel.coran.R.string.app_name) + "/Download/";
        if (!new File(savePath).exists()) {
            new File(savePath).mkdirs();
        }

        try {
            // pathFile is read from the assets, and the copy goes to
            // <app_name>/Download/<nameFile>.mp3 in 1 KB chunks.
            inputStream  = assetManager.open(pathFile);
            outputStream = new FileOutputStream(savePath + nameFile + ".mp3");
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // Copy failed; the streams are closed below
        } finally {
            if (inputStream != null)  { try { inputStream.close();  } catch (IOException e) {} }
            // The done message and icon come only when the output stream was opened and closed
            // without error. They appear 7000 ms after the close, even though the copy has already
            // finished by then.
            if (outputStream != null) {
                try {
                    outputStream.close();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(com.syrivel.coran.R.string.download_is_done), Toast.LENGTH_SHORT).show();
                            downloadButton.setImageResource(com.syrivel.coran.R.drawable.ic_complet_download);
                        }
                    }, 7000);
                } catch (IOException e) {}
            }
        }
    }

    // ─── UI refresh ──────────────────────────────────────────────────────────

    /** Returns true if the track exists in the saved favourites list. */
    public final boolean isFavorite(String trackName, String trackPath, int position) {
        // The list is re-read on every call, and the loop checks every item without stopping
        // early. Example: name "A", path "p.mp3" and position 2 match only an item whose key is
        // "Ap.mp32". A null list returns false.
        favoriteList = favorites.getFavorites();
        boolean found = false;
        if (favoriteList != null) {
            for (int i = 0; i < favoriteList.size(); i++) {
                if (favoriteList.get(i).getKey().equals(trackName + trackPath + position)) {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Updates the play/pause button icon and the pause overlay visibility.
     * Call with {@code false} whenever the player stops or pauses.
     */
    public final void updatePlayButton(boolean isPlaying) {
        // A paused service wins over the argument: isPlaying true with PlayerService.isPaused true
        // still shows the play icon and the pause overlay.
        if (isPlaying && !PlayerService.isPaused) {
            playButton.setImageResource(com.syrivel.coran.R.drawable.pause);
            pauseLayout.setVisibility(View.GONE);
        } else {
            playButton.setImageResource(com.syrivel.coran.R.drawable.play);
            pauseLayout.setVisibility(View.VISIBLE);
        }
    }

    /** Resets the seek bar and time labels to zero (used on track stop). */
    public final void resetProgressViews() {
        // Only progress and labels are reset; the bar's max and visibility stay as the last
        // position broadcast left them.
        seekBar.setProgress(0);
        fullTimeText.setText("00:00");
        reduceTimeText.setText("00:00");
        updatePlayButton(false);
    }

    // ─── View helpers ─────────────────────────────────────────────────────────

    public void ViewAnimation(final View v) {
        // A press effect: the view shrinks to 90% at once and returns to full size 80 ms later on
        // a Handler.
        v.setScaleX(0.9f);
        v.setScaleY(0.9f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setScaleX(1.0f);
                v.setScaleY(1.0f);
            }
        }, 80);
    }

    // ─── Click listeners ─────────────────────────────────────────────────────

    public final void setClickListeners() {
        // Eleven controls share this activity as their listener; playerIcon and pauseLayout get
        // none.
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        randomButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        favButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        unmuteButton.setOnClickListener(this);
        magicButton.setOnClickListener(this);
        miniButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        handleClick(view);
    }

    public final void handleClick(View view) {
        // Each case plays the press effect on its button before acting.
        switch (view.getId()) {

            case com.syrivel.coran.R.id.repeat_btn:
                ViewAnimation(repeatButton);
                // The icon is chosen from the state before the flip: if repeat was on, the off
                // icon is shown, and then the service's static flag is inverted.
                if (PlayerService.isRepeat) {
                    repeatButton.setImageResource(com.syrivel.coran.R.drawable.repeat_off);
                } else {
                    repeatButton.setImageResource(com.syrivel.coran.R.drawable.repeat);
                }
                PlayerService.isRepeat = !PlayerService.isRepeat;
                break;

            case com.syrivel.coran.R.id.previous_btn:
                ViewAnimation(previousButton);
                // The activity's own position changes only later, when the receiver gets a
                // previous or next broadcast.
                PlayerService.sendCommand(this, ACTION_PREVIOUS, trackName, trackPath);
                break;

            case com.syrivel.coran.R.id.playe_btn:
                ViewAnimation(playButton);
                // Chooses pause or play from PlayerService.isPaused. The icon is not changed here;
                // it follows the play or pause broadcast that comes back.
                if (!PlayerService.isPaused) {
                    PlayerService.sendCommand(this, ACTION_PAUSE, trackName, trackPath);
                } else {
                    PlayerService.sendCommand(this, ACTION_PLAY, trackName, trackPath);
                }
                break;

            case com.syrivel.coran.R.id.next_btn:
                ViewAnimation(nextButton);
                PlayerService.sendCommand(this, ACTION_NEXT, trackName, trackPath);
                break;

            case com.syrivel.coran.R.id.random_btn:
                ViewAnimation(randomButton);
                // The same pattern as repeat: the icon is picked from the old state, then the
                // service's static shuffle flag is inverted, which nextTrack and previousTrack
                // read.
                if (PlayerService.isShuffle) {
                    randomButton.setImageResource(com.syrivel.coran.R.drawable.shuffle_off);
                } else {
                    randomButton.setImageResource(com.syrivel.coran.R.drawable.shuffle);
                }
                PlayerService.isShuffle = !PlayerService.isShuffle;
                break;

            case com.syrivel.coran.R.id.unfav:
                ViewAnimation(favButton);
                // Removing a favourite sets the empty icon, deletes the entry, re-reads the list,
                // shows the interstitial and shows a toast with the track name; adding does the
                // same without the ad.
                if (isFavorite(trackName, trackPath, position)) {
                    favButton.setImageResource(com.syrivel.coran.R.drawable.un_fav);
                    favorites.removeFavorite(trackName, trackPath, position);
                    favoriteList = favorites.getFavorites();
                    showInterstitial();
                    Toast.makeText(getApplicationContext(), "تم حدف : " + trackName + " من المفضلة", Toast.LENGTH_SHORT).show();
                } else {
                    favButton.setImageResource(com.syrivel.coran.R.drawable.add_fav);
                    favorites.addFavorite(trackName, trackPath, position);
                    favoriteList = favorites.getFavorites();
                    Toast.makeText(getApplicationContext(), "تمت إضافة : " + trackName + " إلى المفضلة", Toast.LENGTH_SHORT).show();
                }
                break;

            case com.syrivel.coran.R.id.download_track:
                ViewAnimation(downloadButton);
                // downloadIfNeeded copies on this thread, so the interstitial is requested after
                // the copy returns.
                downloadIfNeeded(trackName, trackPath);
                showInterstitial();
                break;

            case com.syrivel.coran.R.id.unmute:
                ViewAnimation(unmuteButton);
                // muted starts false on each new screen, whatever the service's state is; the
                // flag, the icon and the command flip together.
                if (muted) {
                    muted = false;
                    unmuteButton.setImageResource(com.syrivel.coran.R.drawable.unmute);
                    PlayerService.sendCommand(this, ACTION_UNMUTE, trackName, trackPath);
                } else {
                    muted = true;
                    PlayerService.sendCommand(this, ACTION_MUTE, trackName, trackPath);
                    unmuteButton.setImageResource(com.syrivel.coran.R.drawable.mute);
                }
                break;

            case com.syrivel.coran.R.id.magic:
                ViewAnimation(magicButton);
                showOptionsDialog(trackName, trackPath);
                break;

            case com.syrivel.coran.R.id.mini:
                ViewAnimation(miniButton);
                // Sends the user to the home screen without finishing this activity, so the
                // receiver stays registered.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
                break;

            case com.syrivel.coran.R.id.back:
                ViewAnimation(backButton);
                // finish() leads to onDestroy, which unregisters the receiver.
                finish();
                break;
        }
    }

    /**
     * After a 500 ms delay, refreshes the track name and path, the title text,
     * download icon, and favourite button from the service's current track.
     * Used by nextTrack() and previousTrack().
     */
    public final void refreshTrackInfoDelayed() {
        // The service's static name and path are read 500 ms after the post, so they reflect
        // whatever the service holds at that moment. The favourite check still uses this
        // activity's position, which the service does not supply.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                trackName = PlayerService.currentName;
                trackPath = PlayerService.currentPath;
                titleText.setText(trackName);
                updateDownloadIcon(trackName);
                if (isFavorite(trackName, trackPath, position)) {
                    favButton.setImageResource(com.syrivel.coran.R.drawable.add_fav);
                } else {
                    favButton.setImageResource(com.syrivel.coran.R.drawable.un_fav);
                }
            }
        }, 500);
    }

    /** Registers the player broadcast receiver. */
    public final void registerPlayerReceiver() {
        // Nine actions are registered, buffering included; seek, mute and unmute are left out, so
        // this receiver never gets them.
        filter = new IntentFilter();
        filter.addAction(ACTION_LOADED);
        filter.addAction(ACTION_ERROR);
        filter.addAction(ACTION_BUFFERING);
        filter.addAction(ACTION_POSITION);
        filter.addAction(ACTION_PLAY);
        filter.addAction(ACTION_PAUSE);
        filter.addAction(ACTION_PREVIOUS);
        filter.addAction(ACTION_NEXT);
        filter.addAction(ACTION_STOP);
        broadcastManager.registerReceiver(playerReceiver, filter);
    }

    // ─── Service send helpers ─────────────────────────────────────────────────

    public final void sendAction(String action, String value) {
        // A local broadcast with the value in the payload extra; only the seek bar uses it.
        Intent i = new Intent(action);
        i.putExtra(EXTRA_PAYLOAD, value);
        broadcastManager.sendBroadcast(i);
    }
}
