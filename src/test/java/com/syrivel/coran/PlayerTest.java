/*
 * Checks what Player does when it opens and what it writes: favourites in the database, copies of
 * the asset under external storage, default sounds through RingtoneManager and the media store,
 * and how the screen is left. Where a test calls run, started services reach the real
 * PlayerService; where it does not, the intents stay queued and startedActions reads them.
 * newProcess runs before each test, so no service, statics or receivers remain from the one
 * before.
 */
package com.syrivel.coran;

import static com.syrivel.coran.PlayerStart.app;
import static com.syrivel.coran.PlayerStart.icon;
import static com.syrivel.coran.PlayerStart.open;
import static com.syrivel.coran.PlayerStart.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** Opening the screen, and what keeps files: favourites, download, options; leaving. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final String[] names = app().getResources().getStringArray(R.array.items_names);
    private final String[] paths = app().getResources().getStringArray(R.array.items_paths);

    @Before
    public void newProcess() {
        PlayerStart.newProcess();
    }

    /**
     * Lists the actions of intents still queued; serve takes intents off this list as it hands
     * them on.
     */
    private static List<String> startedActions() {
        return shadowOf(app()).getAllStartedServices().stream()
                .map(Intent::getAction).collect(Collectors.toList());
    }

    /**
     * External storage, then the app name, the folder, and the track name with .mp3.
     */
    private static File appFile(String folder, String name) {
        return new File(Environment.getExternalStorageDirectory(),
                app().getString(R.string.app_name) + "/" + folder + "/" + name + ".mp3");
    }

    @Test
    public void opensTheTrackAndTheServiceStopsThenPlaysIt() {
        Player p = open(1);
        assertEquals(names[1], p.titleText.getText().toString());
        assertEquals(R.drawable.un_fav, icon(p.favButton));
        assertEquals(R.drawable.mixage, icon(p.downloadButton));
        assertTrue(p.adContainer.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        // Right after open only stop is queued; play follows on a delay.
        assertEquals(List.of("stop"), startedActions());
        // idleFor moves the clock without serve, so both intents are still queued for the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of("stop", "play"), startedActions());
        run(100);
        assertEquals(paths[1], PlayerService.currentPath);
        assertTrue(PlayerService.isPlaying);

        // The service already holds this track: a new screen leaves it playing.
        open(1);
        run(1000);
        assertTrue(startedActions().isEmpty());
    }

    @Test
    public void favouriteIsAddedKeptOnDiskPerPositionAndRemoved() {
        Player p = open(0);
        p.favButton.performClick();
        // The icon and the toast change at once, without running the looper.
        assertEquals(R.drawable.add_fav, icon(p.favButton));
        assertEquals("تمت إضافة : " + names[0] + " إلى المفضلة", ShadowToast.getTextOfLatestToast());
        // A new screen for the same track reads the saved favourite back from disk.
        assertEquals(R.drawable.add_fav, icon(open(0).favButton));
        // The same name and path at position 1 is not a favourite, because the key includes the
        // position.
        assertEquals(R.drawable.un_fav, icon(open(names[0], paths[0], 1).favButton));

        p.favButton.performClick();
        assertEquals(R.drawable.un_fav, icon(p.favButton));
        assertEquals("تم حدف : " + names[0] + " من المفضلة", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.un_fav, icon(open(0).favButton));
    }

    @Test
    public void downloadCopiesTheAssetOnceThenSaysItExists() throws IOException {
        Player p = open(2);
        p.downloadButton.performClick();
        assertEquals(p.getString(R.string.download_is_active) + " " + names[2],
                ShadowToast.getTextOfLatestToast());
        // The copy is complete right after the click, byte for byte equal to the asset.
        assertArrayEquals(app().getAssets().open(paths[2]).readAllBytes(),
                Files.readAllBytes(appFile("Download", names[2]).toPath()));
        // The done toast and the finished icon come only after time passes; 7 s is enough here.
        run(7000);
        assertEquals(p.getString(R.string.download_is_done), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_complet_download, icon(p.downloadButton));

        p.downloadButton.performClick();
        assertEquals(p.getString(R.string.isExiste), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsSetTheDefaultSoundsAndDownload() {
        Player p = open(1);
        File copy = appFile("ringtone", names[1]);
        // Each row holds the dialog item id, the RingtoneManager type, the toast string and the
        // media store flag expected true.
        Object[][] options = {
                {R.id.call, RingtoneManager.TYPE_RINGTONE, R.string.call_is_active, MediaStore.Audio.Media.IS_RINGTONE},
                {R.id.notification, RingtoneManager.TYPE_NOTIFICATION, R.string.notification_is_active, MediaStore.Audio.Media.IS_NOTIFICATION},
                {R.id.alarm, RingtoneManager.TYPE_ALARM, R.string.alarm_is_active, MediaStore.Audio.Media.IS_ALARM}};
        for (Object[] option : options) {
            // There is no default of this type before the click, so the later non-null shows that
            // this option set it.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(p, (int) option[1]));
            p.magicButton.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.findViewById((int) option[0]).performClick();
            // Choosing an item closes the dialog.
            assertFalse(dialog.isShowing());
            assertEquals(p.getString((int) option[2]), ShadowToast.getTextOfLatestToast());
            List<ShadowContentResolver.InsertStatement> inserts =
                    shadowOf(p.getContentResolver()).getInsertStatements();
            // Only the latest insert is checked; all three options insert rows for the same
            // ringtone copy.
            ContentValues row = inserts.get(inserts.size() - 1).getContentValues();
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(row.getAsBoolean((String) option[3]));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(p, (int) option[1]));
        }
        assertTrue(copy.exists());

        p.magicButton.performClick();
        // The downloaded item writes the Download copy, not the ringtone one.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.downloaded).performClick();
        assertTrue(appFile("Download", names[1]).exists());
    }

    @Test
    public void miniGoesHomeWhilePlayingAndBackLeaves() {
        Player p = open(0);
        run(1000);
        p.miniButton.performClick();
        // Mini opens the home screen and leaves Player alive, with playback going on.
        assertTrue(shadowOf(p).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(p.isFinishing());
        run(1000);
        assertTrue(PlayerService.isPlaying);
        p.backButton.performClick();
        assertTrue(p.isFinishing());
        // run serves, which destroys the finishing screen; after that its time text no longer
        // changes.
        run(100);
        String left = p.reduceTimeText.getText().toString();
        run(2000);
        assertEquals(left, p.reduceTimeText.getText().toString());

        Player again = open(0);
        // Back before any time has passed: the next serve closes the screen and its time stays at
        // 00:00.
        again.onBackPressed();
        run(3000);
        assertEquals("00:00", again.reduceTimeText.getText().toString());
    }
}
