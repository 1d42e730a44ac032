/*
 * Plays game sound effects through one SoundPool and background music through one MediaPlayer,
 * with all state held in static fields. attach() starts two HandlerThreads: effect commands are
 * posted to the effect thread and run under the class lock, while music commands run on the music
 * thread without it. Each posted command carries the epoch current when it was posted, so commands
 * still queued when release() bumps the epoch are dropped. A play request for a sample that has
 * not finished loading is parked and later started by the load-complete listener or by resume().
 * pause() and resume() share the paused flag with the effect path, and the music thread remembers
 * whether music has to restart.
 */
package com.veldano.nexus.audio;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class VeldanoAudio {
    private static final String LOG_TAG = "VeldanoAudio";
    /**
     * Maps a caller's key to the SoundPool sample id; the entry exists from the moment load() is
     * issued, before loading finishes.
     */
    private static final Map<String, Integer> samples = new HashMap<>();
    /**
     * At most one tracked stream per key, since playEffectLocked stops the old stream before it
     * records a new one.
     */
    private static final Map<String, ActiveEffect> streams = new HashMap<>();
    /**
     * Reverse of samples, so the load callback, which gets only a sample id, can find the key.
     */
    private static final Map<Integer, String> sampleKeys = new HashMap<>();
    private static final Set<String> readySamples = new HashSet<>();
    /**
     * Holds one parked request per key; a later request for the same key replaces the earlier one.
     */
    private static final Map<String, PendingEffect> pendingEffects = new HashMap<>();
    private static SoundPool effects;
    private static HandlerThread effectThread;
    /**
     * Read without the lock by queueEffect, so release() clears it as a volatile write before it
     * tears down the pool.
     */
    private static volatile Handler effectHandler;
    private static volatile int effectEpoch;
    private static MediaPlayer music;
    private static HandlerThread musicThread;
    private static volatile Handler musicHandler;
    private static volatile int musicEpoch;
    private static boolean paused;
    /**
     * Only touched on the music thread, by the jobs that pause(), resume(), stopMusicOnWorker and
     * release() post there.
     */
    private static boolean resumeMusic;
    /**
     * Linear factor from 0 to 1 applied on top of each effect's decibel volume.
     */
    private static float effectsVolume = 1.0f;

    // Commands posted before a release() belong to an older epoch and are dropped.
    private static void queueEffect(final Runnable command) {
        // Handler and epoch are captured at post time; a command posted before release() still
        // carries the old epoch when it runs.
        final Handler handler = effectHandler;
        final int epoch = effectEpoch;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override public void run() {
                synchronized (VeldanoAudio.class) {
                    // The check runs under the same lock as release(), so a command never touches
                    // a pool that release() has already freed.
                    if (epoch != effectEpoch || effects == null) return;
                    command.run();
                }
            }
        });
    }

    /**
     * Unlike queueEffect this takes no lock, because the music player is only used from jobs on
     * the music thread.
     */
    private static void queueMusic(final Runnable command) {
        final Handler handler = musicHandler;
        final int epoch = musicEpoch;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override public void run() {
                if (epoch != musicEpoch) return;
                command.run();
            }
        });
    }

    private VeldanoAudio() {}

    public static synchronized void attach(Activity activity) {
        // A second attach() while the pool exists does nothing, so the threads and pool are
        // created only once per release().
        if (effects != null) return;
        musicThread = new HandlerThread("HB-BGM");
        musicThread.start();
        musicHandler = new Handler(musicThread.getLooper());
        effectThread = new HandlerThread("HB-SFX");
        effectThread.start();
        effectHandler = new Handler(effectThread.getLooper());
        // Up to 32 effect streams can play at the same time.
        effects = new SoundPool.Builder().setMaxStreams(32).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        effects.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                synchronized (VeldanoAudio.class) {
                    // Ignores callbacks from a pool that release() has already replaced or
                    // cleared.
                    if (soundPool != effects) return;
                    String key = sampleKeys.get(sampleId);
                    if (key == null) return;
                    // A non-zero status is a failed load: the key is forgotten, so playEffect
                    // ignores it and a later loadEffect can try again.
                    if (status != 0) {
                        samples.remove(key);
                        sampleKeys.remove(sampleId);
                        pendingEffects.remove(key);
                        return;
                    }
                    readySamples.add(key);
                    if (!paused) {
                        PendingEffect effect = pendingEffects.remove(key);
                        if (effect != null) playEffectLocked(key, effect.volume, effect.pan, effect.loop);
                    } else {
                        PendingEffect effect = pendingEffects.get(key);
                        if (effect == null || effect.loop) return;
                        pendingEffects.remove(key);
                    }
                }
            }
        });
    }

    public static synchronized boolean loadEffect(String key, String path) {
        if (effects == null || path == null || !new File(path).isFile()) return false;
        // Returns true for a key that already has a sample id, even if that sample is still
        // loading.
        if (samples.get(key) != null) return true;
        int id = effects.load(path, 1);
        // SoundPool.load returns 0 when it cannot start the load.
        if (id == 0) return false;
        samples.put(key, id);
        sampleKeys.put(id, key);
        return true;
    }

    public static void playEffect(final String key, final int legacyVolume, final int pan, final boolean loop) {
        queueEffect(new Runnable() {
            @Override public void run() { playEffectQueued(key, legacyVolume, pan, loop); }
        });
    }

    private static void playEffectQueued(String key, int volume, int pan, boolean loop) {
        if (effects == null) return;
        Integer id = samples.get(key);
        if (id == null) return;
        // Until the load callback marks the key ready, the request is parked instead of played.
        if (!readySamples.contains(key)) {
            pendingEffects.put(key, new PendingEffect(volume, pan, loop));
            return;
        }
        // A request for a ready sample that comes in while paused is dropped, whether it loops or
        // not.
        if (paused) return;
        playEffectLocked(key, volume, pan, loop);
    }

    private static void playEffectLocked(String key, int volume, int pan, boolean loop) {
        if (effects == null) return;
        Integer id = samples.get(key);
        if (id == null) return;
        ActiveEffect active = streams.get(key);
        if (active != null) {
            // Repeating a looping request for a key that is already looping keeps the running
            // stream, with its old volume and pan.
            if (loop && active.loop) return;
            effects.stop(active.streamId);
            streams.remove(key);
        }
        float[] gain = channelGain(volume, pan);
        // Loop count -1 repeats forever and 0 plays once; play returns 0 on failure, and then
        // nothing is tracked.
        int stream = effects.play(id, gain[0], gain[1], 1, loop ? -1 : 0, 1.0f);
        if (stream != 0) streams.put(key, new ActiveEffect(stream, volume, pan, loop));
    }

    // Volume is in hundredths of a decibel (<= 0), pan in -10000..10000 (negative = left).
    private static float[] channelGain(int volume, int pan) {
        // Example: volume -2000 gives 10^(-1) = 0.1, and pan 5000 gives balance 0.5, so left =
        // 0.05 and right = 0.1 at full effects volume. Positive volumes are clamped to 0, which
        // gives gain 1.
        float base = (float) Math.pow(10.0, Math.min(0, volume) / 2000.0) * effectsVolume;
        float balance = Math.max(-1f, Math.min(1f, pan / 10000f));
        float left = base * (balance > 0 ? 1f - balance : 1f);
        float right = base * (balance < 0 ? 1f + balance : 1f);
        return new float[] { left, right };
    }

    public static void stopEffect(final String key) {
        queueEffect(new Runnable() {
            @Override public void run() { stopEffectQueued(key); }
        });
    }

    private static void stopEffectQueued(String key) {
        // Also cancels a parked request, so a sample that finishes loading later does not start.
        pendingEffects.remove(key);
        ActiveEffect active = streams.remove(key);
        SoundPool pool = effects;
        if (pool != null && active != null) pool.stop(active.streamId);
    }

    public static void stopAllEffects() {
        queueEffect(new Runnable() {
            @Override public void run() { stopAllEffectsQueued(); }
        });
    }

    private static void stopAllEffectsQueued() {
        pendingEffects.clear();
        if (effects != null) {
            for (ActiveEffect active : streams.values()) {
                effects.stop(active.streamId);
            }
        }
        streams.clear();
    }

    public static void setEffectsVolume(final float volume) {
        queueEffect(new Runnable() {
            @Override public void run() { setEffectsVolumeQueued(volume); }
        });
    }

    private static void setEffectsVolumeQueued(float volume) {
        // The argument is a percentage clamped to 0..100, so 50 becomes 0.5 and 150 becomes 1.0.
        effectsVolume = Math.max(0f, Math.min(100f, volume)) / 100f;
        if (effects == null) return;
        // Running streams are re-gained from their stored decibel volume and pan; later plays pick
        // up the new factor through channelGain.
        for (ActiveEffect active : streams.values()) {
            float[] gain = channelGain(active.legacyVolume, active.pan);
            effects.setVolume(active.streamId, gain[0], gain[1]);
        }
    }

    /**
     * Returns true as soon as the load is queued; a failure on the worker is only logged.
     */
    public static boolean loadMusic(final String ignored, final String filename) {
        if (musicHandler == null || filename == null || !new File(filename).isFile()) return false;
        queueMusic(new Runnable() {
            @Override public void run() {
                if (!loadMusicOnWorker(ignored, filename)) {
                    Log.w(LOG_TAG, "BGM_ASYNC_LOAD_FAILED");
                }
            }
        });
        return true;
    }

    public static void playMusic(final boolean loop, final int volumeDb) {
        queueMusic(new Runnable() {
            @Override public void run() { playMusicOnWorker(loop, volumeDb); }
        });
    }
    public static void stopMusic() {
        queueMusic(new Runnable() {
            @Override public void run() { stopMusicOnWorker(); }
        });
    }
    public static void setMusicVolumeDb(final int db) {
        queueMusic(new Runnable() {
            @Override public void run() { setMusicVolumeDbOnWorker(db); }
        });
    }

    private static boolean loadMusicOnWorker(String ignored, String filename) {
        // Each stage is timed separately, and the breakdown is logged only when the whole load
        // takes 8 ms or more.
        long start = SystemClock.elapsedRealtimeNanos();
        String stage = "check";
        long exists = 0L;
        long release = 0L;
        long source = 0L;
        long prepare = 0L;
        boolean ok = false;
        try {
            long t0 = SystemClock.elapsedRealtimeNanos();
            // The file is checked again here, since it may have gone away between queueing and
            // running.
            boolean haveFile = filename != null && new File(filename).isFile();
            exists = SystemClock.elapsedRealtimeNanos() - t0;
            if (!haveFile) {
                ok = false;
                return false;
            }

            stage = "release";
            long t1 = SystemClock.elapsedRealtimeNanos();
            // Any previous player is released before a new one is built, so only one player is
            // held at a time.
            if (music != null) {
                music.release();
                music = null;
            }
            release = SystemClock.elapsedRealtimeNanos() - t1;

            stage = "source";
            long t2 = SystemClock.elapsedRealtimeNanos();
            music = new MediaPlayer();
            music.setDataSource(filename);
            source = SystemClock.elapsedRealtimeNanos() - t2;

            stage = "prepare";
            long t3 = SystemClock.elapsedRealtimeNanos();
            try {
                // Synchronous prepare; it blocks only the music thread.
                music.prepare();
            } finally {
                prepare = SystemClock.elapsedRealtimeNanos() - t3;
            }
            ok = true;
            return true;
        } catch (Exception e) {
            // The stage string tells which step threw.
            Log.w(LOG_TAG, "BGM_LOAD_ERROR stage=" + stage
                    + " exception=" + e.getClass().getSimpleName());
            // A player that failed part way is released, leaving music null, so later play calls
            // do nothing.
            if (music != null) {
                music.release();
                music = null;
            }
            return false;
        } finally {
            double totalMs = (SystemClock.elapsedRealtimeNanos() - start) / 1_000_000.0;
            if (totalMs >= 8.0) {
                Log.w(LOG_TAG, String.format(Locale.US,
                        "BGM_LOAD total=%.2f exists=%.2f release=%.2f source=%.2f prepare=%.2f ok=%b",
                        totalMs,
                        exists / 1_000_000.0,
                        release / 1_000_000.0,
                        source / 1_000_000.0,
                        prepare / 1_000_000.0,
                        ok));
            }
        }
    }

    private static void playMusicOnWorker(boolean loop, int volumeDb) {
        long start = SystemClock.elapsedRealtimeNanos();
        // Does nothing without a loaded player or while paused.
        if (music == null || paused) return;
        try {
            music.setLooping(loop);
            setMusicVolumeDbOnWorker(volumeDb);
            // start() is skipped if the player is already playing, so a repeated call only updates
            // looping and volume.
            if (!music.isPlaying()) music.start();
            double milliseconds = (SystemClock.elapsedRealtimeNanos() - start) / 1_000_000.0;
            if (milliseconds >= 8.0) {
                Log.w(LOG_TAG, String.format(
                        Locale.US,
                        "BGM_PLAY elapsed=%.2f",
                        milliseconds));
            }
        } catch (IllegalStateException e) {
            Log.w(LOG_TAG, "BGM_PLAY_STATE_ERROR");
        }
    }
    private static void stopMusicOnWorker() {
        try {
            // pause() rather than stop(), so a later playMusic can start the player again without
            // preparing it.
            if (music != null && music.isPlaying()) music.pause();
            // A stop while paused also cancels the restart that pause() remembered.
            resumeMusic = false;
        } catch (IllegalStateException ignored) {}
    }

    // Attenuation in decibels (<= 0) converted to a linear gain.
    private static void setMusicVolumeDbOnWorker(int db) {
        if (music == null) return;
        // Example: -20 dB gives 10^(-1) = 0.1 and -6 dB gives about 0.5; positive values are
        // clamped to full volume.
        float value = (float) Math.pow(10.0, Math.min(0, db) / 20.0);
        music.setVolume(value, value);
    }

    public static synchronized void pause() {
        paused = true;
        // Parked one-shots are dropped and parked loops are kept for resume(); a copy of the keys
        // is iterated because entries are removed.
        for (String key : new HashSet<>(pendingEffects.keySet())) {
            PendingEffect effect = pendingEffects.get(key);
            if (effect != null && !effect.loop) pendingEffects.remove(key);
        }
        // autoPause pauses every active stream of the pool.
        if (effects != null) effects.autoPause();
        queueMusic(new Runnable() {
            @Override public void run() {
                // Remembers whether music was playing, so resume() restarts only what pause()
                // stopped.
                resumeMusic = music != null && music.isPlaying();
                if (resumeMusic) music.pause();
            }
        });
    }

    public static synchronized void resume() {
        paused = false;
        if (effects != null) effects.autoResume();
        // This runs on the caller's thread under the class lock, not on the effect thread. Ready
        // loops are started; ready one-shots are discarded; requests for samples still loading
        // stay parked.
        for (Map.Entry<String, PendingEffect> entry : new HashMap<>(pendingEffects).entrySet()) {
            if (!readySamples.contains(entry.getKey())) continue;
            pendingEffects.remove(entry.getKey());
            PendingEffect effect = entry.getValue();
            if (effect.loop) playEffectLocked(entry.getKey(), effect.volume, effect.pan, effect.loop);
        }
        queueMusic(new Runnable() {
            @Override public void run() {
                // paused is checked again in case another pause() came in before this job ran.
                if (resumeMusic && music != null && !paused) music.start();
                resumeMusic = false;
            }
        });
    }

    public static synchronized void release() {
        // The epoch is bumped first, so effect commands that are already running past
        // removeCallbacks are dropped once they get the lock.
        effectEpoch++;
        Handler effectPoster = effectHandler;
        effectHandler = null;
        if (effectPoster != null) effectPoster.removeCallbacksAndMessages(null);
        HandlerThread stoppingEffectThread = effectThread;
        effectThread = null;
        if (stoppingEffectThread != null) stoppingEffectThread.quitSafely();
        if (effects != null) { effects.release(); effects = null; }
        samples.clear();
        sampleKeys.clear();
        readySamples.clear();
        pendingEffects.clear();
        streams.clear();
        Handler poster = musicHandler;
        musicHandler = null;
        musicEpoch++;
        if (poster != null) {
            poster.removeCallbacksAndMessages(null);
            // Posted straight to the handler rather than through queueMusic, whose epoch check
            // would drop it; quitSafely still lets this already-queued job run.
            poster.post(new Runnable() {
                @Override public void run() {
                    if (music != null) { try { music.release(); } catch (Exception ignored) {} music = null; }
                    resumeMusic = false;
                }
            });
        }
        HandlerThread stoppingThread = musicThread;
        musicThread = null;
        if (stoppingThread != null) {
            stoppingThread.quitSafely();
            // Waits for the old thread's release job, so a later attach() never shares the player
            // with it.
            try { stoppingThread.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        // Cleared so that the next attach() starts unpaused.
        paused = false;
    }

    /**
     * A play request parked until its sample loads or until resume().
     */
    private static final class PendingEffect {
        final int volume; final int pan; final boolean loop;
        PendingEffect(int volume, int pan, boolean loop) { this.volume = volume; this.pan = pan; this.loop = loop; }
    }

    /**
     * Stores the decibel volume and pan a stream was started with, so setEffectsVolumeQueued can
     * work out its gain again.
     */
    private static final class ActiveEffect {
        final int streamId; final int legacyVolume; final int pan; final boolean loop;
        ActiveEffect(int streamId, int volume, int pan, boolean loop) { this.streamId = streamId; this.legacyVolume = volume; this.pan = pan; this.loop = loop; }
    }
}
