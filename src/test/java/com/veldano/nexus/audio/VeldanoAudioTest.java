/*
 * Exercises VeldanoAudio's static API the way the native client calls it, attaching before each
 * test and releasing after it. Effects and music commands are queued on two handlers whose loopers
 * run on worker threads. For that reason, each test drains the named handler's looper before
 * checking the shadowed SoundPool and MediaPlayer state. The private static fields needed for this
 * are read by reflection.
 */
package com.veldano.nexus.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

/** Calls VeldanoAudio as the native client does, then waits for its worker threads to run the commands. */
@RunWith(RobolectricTestRunner.class)
public class VeldanoAudioTest {
    /**
     * Every MediaPlayer created during a test, in creation order, added by the create listener.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /**
     * Reads a private static field of VeldanoAudio; the tests use effects, effectHandler and
     * musicHandler.
     */
    static Object field(String name) throws Exception {
        Field field = VeldanoAudio.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static ShadowSoundPool pool() throws Exception {
        return shadowOf((SoundPool) field("effects"));
    }

    /**
     * Runs the commands queued so far on that handler's looper, so the asserts that follow see
     * their effect.
     */
    static void drain(String handler) throws Exception {
        shadowOf(((Handler) field(handler)).getLooper()).idle();
    }

    /**
     * An existing three-byte file is enough for loadEffect and loadMusic to accept the path here.
     */
    static String sample(String name) throws Exception {
        File file = Files.createTempFile(name, ".ogg").toFile();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file.getPath();
    }

    @Before public void attach() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // A sixty-second length keeps the music from completing during a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        VeldanoAudio.attach(Robolectric.buildActivity(Activity.class).get());
    }

    @After public void release() {
        VeldanoAudio.release();
    }

    @Test public void effectsAndMusicPlayWithGainPanAndVolume() throws Exception {
        String hit = sample("hit");
        assertTrue(VeldanoAudio.loadEffect("hit", hit));
        assertFalse(VeldanoAudio.loadEffect("miss", hit + ".absent"));
        // Played before its load completes, the effect waits for the sample.
        VeldanoAudio.playEffect("hit", -2000, 5000, false);
        drain("effectHandler");
        assertFalse(pool().wasPathPlayed(hit));
        pool().notifyPathLoaded(hit, true);
        ShadowSoundPool.Playback played = pool().getPathPlaybacks(hit).get(0);
        // Gain -2000 gives 0.1 and pan 5000 halves the left side, so left is 0.05 and right is
        // 0.1; loop 0 plays the sample once.
        assertEquals(0.05f, played.leftVolume, 1e-4f);
        assertEquals(0.1f, played.rightVolume, 1e-4f);
        assertEquals(0, played.loop);
        // With the effects volume at 50, gain 0 gives 0.5 and pan -10000 silences the right side,
        // while looping maps to -1. The stops queued after the play leave its recorded playback in
        // place.
        VeldanoAudio.setEffectsVolume(50f);
        VeldanoAudio.playEffect("hit", 0, -10000, true);
        VeldanoAudio.stopEffect("hit");
        VeldanoAudio.stopAllEffects();
        drain("effectHandler");
        played = pool().getPathPlaybacks(hit).get(1);
        assertEquals(0.5f, played.leftVolume, 1e-4f);
        assertEquals(0f, played.rightVolume, 1e-4f);
        assertEquals(-1, played.loop);

        assertTrue(VeldanoAudio.loadMusic("bgm", sample("bgm")));
        // -6 dB gives about 0.501 of full volume.
        VeldanoAudio.playMusic(true, -6);
        drain("musicHandler");
        MediaPlayer music = players.get(0);
        assertTrue(music.isPlaying());
        assertTrue(music.isLooping());
        assertEquals(0.501f, shadowOf(music).getLeftVolume(), 1e-3f);
        // +3 dB is held at 1, and stopMusic leaves the player stopped.
        VeldanoAudio.setMusicVolumeDb(3);
        VeldanoAudio.stopMusic();
        drain("musicHandler");
        assertEquals(1f, shadowOf(music).getLeftVolume(), 0f);
        assertFalse(music.isPlaying());
    }

    @Test public void pauseHoldsEffectsAndMusicUntilResume() throws Exception {
        VeldanoAudio.loadMusic("bgm", sample("bgm"));
        VeldanoAudio.playMusic(false, 0);
        String loop = sample("loop");
        String shot = sample("shot");
        VeldanoAudio.loadEffect("loop", loop);
        VeldanoAudio.loadEffect("shot", shot);
        VeldanoAudio.playEffect("loop", 0, 0, true);
        VeldanoAudio.playEffect("shot", 0, 0, false);
        drain("effectHandler");
        drain("musicHandler");

        // pause stops the music once the music looper runs.
        VeldanoAudio.pause();
        drain("musicHandler");
        assertFalse(players.get(0).isPlaying());
        // Loads completing while paused: the one-shot is dropped, the loop waits.
        pool().notifyPathLoaded(loop, true);
        pool().notifyPathLoaded(shot, true);
        assertFalse(pool().wasPathPlayed(loop));

        // resume restarts the music and plays the loop whose load finished while paused, while the
        // one-shot stays unplayed.
        VeldanoAudio.resume();
        drain("musicHandler");
        assertTrue(players.get(0).isPlaying());
        assertTrue(pool().wasPathPlayed(loop));
        assertFalse(pool().wasPathPlayed(shot));
    }

    @Test public void releaseWaitsForTheOldMusicThreadBeforeAReattachLoadsMusic() throws Exception {
        CountDownLatch loading = new CountDownLatch(1);
        // The first load is slow, so the old music thread is still in it when release() runs.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            if (players.size() == 1) { loading.countDown(); LockSupport.parkNanos(300_000_000L); }
        });
        VeldanoAudio.loadMusic("bgm", sample("old"));
        loading.await();
        // The old looper's thread is kept so it can be joined after the new session has played.
        Thread oldThread = ((Handler) field("musicHandler")).getLooper().getThread();
        VeldanoAudio.release();
        // Reattaching makes new handlers, so the new load and play run on the new music thread and
        // the second player is the one that plays.
        VeldanoAudio.attach(Robolectric.buildActivity(Activity.class).get());
        VeldanoAudio.loadMusic("bgm", sample("new"));
        VeldanoAudio.playMusic(true, 0);
        drain("musicHandler");
        oldThread.join(5_000);
        assertTrue(players.get(1).isPlaying());
        VeldanoAudio.stopMusic();
        drain("musicHandler");
        assertFalse(players.get(1).isPlaying());
    }
}
