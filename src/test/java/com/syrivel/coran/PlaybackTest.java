/*
 * Drives Player and PlayerService together under Robolectric, using PlayerStart to open the
 * screen, advance the main looper and hand started services to one service instance. Each test
 * begins with newProcess, because the service's statics and the broadcast manager's singleton
 * would otherwise carry over between tests in one JVM. All timing is simulated: run moves the
 * looper clock, and the shadow MediaPlayer's position moves with it.
 */
package com.syrivel.coran;

import static com.syrivel.coran.PlayerStart.app;
import static com.syrivel.coran.PlayerStart.icon;
import static com.syrivel.coran.PlayerStart.open;
import static com.syrivel.coran.PlayerStart.run;
import static com.syrivel.coran.PlayerStart.trackLength;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playback, through Player and the real PlayerService as the host joins them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final String[] names = app().getResources().getStringArray(R.array.items_names);

    @Before
    public void newProcess() {
        PlayerStart.newProcess();
    }

    /**
     * The service exists only after a run has served the first command; before that service is
     * null.
     */
    private static MediaPlayer mediaPlayer() {
        return PlayerStart.service.get().player;
    }

    @Test
    public void playButtonPausesAndResumes() {
        Player p = open(0);
        // Gives the play command, which reaches the service a little after stop, time to arrive
        // and start the track.
        run(1000);
        assertEquals(R.drawable.pause, icon(p.playButton));
        assertEquals(View.GONE, p.pauseLayout.getVisibility());

        p.playButton.performClick();
        run(100);
        assertFalse(mediaPlayer().isPlaying());
        assertEquals(R.drawable.play, icon(p.playButton));
        assertEquals(View.VISIBLE, p.pauseLayout.getVisibility());

        int pausedAt = mediaPlayer().getCurrentPosition();
        p.playButton.performClick();
        run(100);
        assertTrue(mediaPlayer().isPlaying());
        // The shadow player moves on with the looper clock, so 100 ms of run puts it past where it
        // paused.
        assertTrue(mediaPlayer().getCurrentPosition() > pausedAt);
        assertEquals(R.drawable.pause, icon(p.playButton));
    }

    @Test
    public void nextAndPreviousGoInOrderAndNotPastEitherEnd() {
        Player p = open(0);
        run(1000);
        // Previous on the first track stays on track 0.
        p.previousButton.performClick();
        run(1000);
        assertEquals(names[0], PlayerService.currentName);
        // The repeated 2 checks that next on the last track stays there; this holds only while the
        // names array ends at index 2.
        for (int index : new int[]{1, 2, 2}) {
            p.nextButton.performClick();
            run(1000);
            assertEquals(names[index], PlayerService.currentName);
            assertEquals(names[index], p.titleText.getText().toString());
        }
        p.previousButton.performClick();
        run(1000);
        assertEquals(names[1], p.titleText.getText().toString());
    }

    @Test
    public void progressFollowsTheServiceAndAUserSeekReachesIt() {
        trackLength(3_700_000);
        Player p = open(0);
        run(3000);
        // 3,700,000 ms is 3700 s, the seek bar's max; 3700 s is 1 h 1 min 40 s, hence 01:01:40.
        assertEquals(3700, p.seekBar.getMax());
        assertEquals("01:01:40", p.fullTimeText.getText().toString());
        // Less than three whole seconds have played, because play reaches the service after the
        // open; truncation shows 00:02.
        assertEquals("00:02", p.reduceTimeText.getText().toString());

        // fromUser true marks a drag by the user; 1800 s reaches the service as a seek to
        // 1,800,000 ms.
        shadowOf(p.seekBar).getOnSeekBarChangeListener().onProgressChanged(p.seekBar, 1800, true);
        run(100);
        assertEquals(1800, mediaPlayer().getCurrentPosition() / 1000);
    }

    @Test
    public void repeatPlaysTheTrackAgainElseTheNextOneFollows() {
        // A two-second track ends during run(3000), so the completion listener runs with repeat
        // on.
        trackLength(2000);
        Player p = open(0);
        p.repeatButton.performClick();
        assertEquals(R.drawable.repeat, icon(p.repeatButton));
        run(3000);
        assertEquals(names[0], PlayerService.currentName);
        assertTrue(mediaPlayer().isPlaying());

        p.repeatButton.performClick();
        assertEquals(R.drawable.repeat_off, icon(p.repeatButton));
        // With repeat off, the next end of track broadcasts next and the second track loads within
        // 2.5 s.
        run(2500);
        assertEquals(names[1], PlayerService.currentName);
    }

    @Test
    public void shuffleDrawsTheTrackAtRandom() {
        Player p = open(0);
        run(1000);
        p.randomButton.performClick();
        assertEquals(R.drawable.shuffle, icon(p.randomButton));
        boolean outOfOrder = false;
        // A random pick can land on the neighbour by chance, so up to 30 presses look for one that
        // does not; at the last index previous is pressed instead of next.
        for (int i = 0; i < 30 && !outOfOrder; i++) {
            int from = p.position;
            boolean next = from < names.length - 1;
            (next ? p.nextButton : p.previousButton).performClick();
            run(100);
            outOfOrder = p.position != (next ? from + 1 : from - 1);
        }
        assertTrue(outOfOrder);
        run(1000);
        // Once the presses settle, the service plays the track at the screen's final position.
        assertEquals(names[p.position], PlayerService.currentName);
    }

    @Test
    public void muteSilencesThePlayerUntilUnmuted() {
        Player p = open(0);
        run(1000);
        // The first click mutes despite the button's name; the shadow reports the volume last set
        // on the player.
        p.unmuteButton.performClick();
        run(100);
        assertEquals(R.drawable.mute, icon(p.unmuteButton));
        assertEquals(0f, shadowOf(mediaPlayer()).getLeftVolume(), 0f);

        p.unmuteButton.performClick();
        run(100);
        assertEquals(R.drawable.unmute, icon(p.unmuteButton));
        assertEquals(1f, shadowOf(mediaPlayer()).getLeftVolume(), 0f);

        // The next track's player keeps the volume.
        p.nextButton.performClick();
        run(1000);
        assertEquals(1f, shadowOf(mediaPlayer()).getLeftVolume(), 0f);
    }

    @Test
    public void stopResetsTheProgress() {
        Player p = open(0);
        run(3000);
        assertEquals("00:02", p.reduceTimeText.getText().toString());
        // A new screen sends stop first; the old screen p hears the stop broadcast and clears its
        // times, seek bar and icon before the delayed play arrives.
        open(1);
        run(100);
        assertEquals("00:00", p.reduceTimeText.getText().toString());
        assertEquals("00:00", p.fullTimeText.getText().toString());
        assertEquals(0, p.seekBar.getProgress());
        assertEquals(R.drawable.play, icon(p.playButton));
    }

    @Test
    public void anAssetThatCannotBeOpenedGivesErrorAndThePlayIcon() {
        Player p = open(0);
        run(1000);
        // openFd fails for a path that is not in the assets, so the service releases and
        // broadcasts error.
        PlayerService.sendCommand(p, "play", "missing", "missing.mp3");
        run(100);
        assertFalse(PlayerService.isPlaying);
        assertEquals(R.drawable.play, icon(p.playButton));
    }
}
